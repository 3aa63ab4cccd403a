package io.galdeno.core;

import android.content.Context;
import android.util.Log;

import com.github.luben.zstd.ZstdInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Extrae archivos tar comprimidos de los assets de la app. */
public abstract class TarCompressorUtils {

    public enum Type { ZSTD }

    /** Decide dónde va cada entrada: el fichero a escribir, o null para saltarla. */
    public interface OnExtractFileListener {
        File onExtractFile(File destination, long size);
    }

    /** Extrae el asset en destino; sin listener se extrae todo. true si salió bien. */
    public static boolean extract(Type tipo, Context contexto, String asset, File destino,
                                  OnExtractFileListener listener) {
        // ZSTD is the only compression the assets use.
        try (InputStream in = contexto.getAssets().open(asset);
             TarArchiveInputStream tar = new TarArchiveInputStream(
                     new ZstdInputStream(new BufferedInputStream(in, 65536)))) {
            byte[] buf = new byte[65536];
            TarArchiveEntry entrada;
            while ((entrada = tar.getNextEntry()) != null) {
                File f = new File(destino, entrada.getName());
                if (listener != null) f = listener.onExtractFile(f, entrada.getSize());
                if (f == null) continue;
                if (entrada.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                f.getParentFile().mkdirs();
                if (entrada.isSymbolicLink()) {
                    Files.deleteIfExists(f.toPath());
                    Files.createSymbolicLink(f.toPath(), Paths.get(entrada.getLinkName()));
                    continue;
                }
                try (OutputStream salida = new FileOutputStream(f)) {
                    int n;
                    while ((n = tar.read(buf)) > 0) salida.write(buf, 0, n);
                }
                // Owner execute bit → executable, as programs in the system image need.
                if ((entrada.getMode() & 0100) != 0) f.setExecutable(true, false);
            }
            return true;
        } catch (IOException e) {
            Log.w("GaldeNo", "no se pudo extraer " + asset, e);
            return false;
        }
    }
}
