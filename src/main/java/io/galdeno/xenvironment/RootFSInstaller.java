package io.galdeno.xenvironment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.luben.zstd.Zstd;

import io.galdeno.core.TarCompressorUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** Instala el sistema (assets/imagefs.tzst) cuando falta o es de otra versión. */
public abstract class RootFSInstaller {

    /** Versión de imagefs.tzst; súbela cuando cambie la imagen. */
    static final int VERSION = 1;

    private static final String ASSET = "imagefs.tzst";

    /**
     * progreso recibe el tanto por ciento entero (0–100) desde cualquier hilo; fin recibe
     * en el hilo principal si el sistema quedó listo.
     */
    public static void instalaSiHaceFalta(Context contexto, IntConsumer progreso, Consumer<Boolean> fin) {
        Context app = contexto.getApplicationContext();
        Handler ui = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean ok = instalado(app) || instala(app, progreso);
            ui.post(() -> fin.accept(ok));
        }, "galdeno-rootfs").start();
    }

    /** El fichero de versión; se escribe al final, así una instalación a medias no cuenta. */
    private static File marca(Context c) {
        return new File(RootFS.find(c).getRootDir(), ".galdeno_version");
    }

    private static boolean instalado(Context c) {
        try {
            return String.valueOf(VERSION).equals(
                    new String(Files.readAllBytes(marca(c).toPath()), StandardCharsets.UTF_8).trim());
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean instala(Context c, IntConsumer progreso) {
        // Extracted over the old system: the containers under home/ stay in place.
        long total = talla(c);
        long[] hecho = {0};
        int[] dicho = {0};
        progreso.accept(0);
        boolean ok = TarCompressorUtils.extract(TarCompressorUtils.Type.ZSTD, c, ASSET,
                RootFS.find(c).getRootDir(), (f, talla) -> {
                    hecho[0] += talla;
                    // Headers and padding are not counted, so 100 is only said at the end.
                    int p = total > 0 ? (int) Math.min(99, hecho[0] * 100 / total) : 0;
                    if (p != dicho[0]) progreso.accept(dicho[0] = p);
                    return f;
                });
        if (!ok) return false;
        try (FileOutputStream salida = new FileOutputStream(marca(c))) {
            salida.write(String.valueOf(VERSION).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return false;
        }
        progreso.accept(100);
        return true;
    }

    /** Tamaño del tar sin comprimir, de la cabecera zstd del asset; ≤0 si no lo dice. */
    private static long talla(Context c) {
        byte[] cabecera = new byte[18];
        try (InputStream in = c.getAssets().open(ASSET)) {
            int n = in.read(cabecera);
            return n > 0 ? Zstd.getFrameContentSize(cabecera, 0, n) : -1;
        } catch (IOException e) {
            return -1;
        }
    }
}
