/*
 * Checks Wine's three registry files in the container's .wine folder by their first bytes. When
 * one fails, it re-extracts only those files from container_pattern.tzst into the container root.
 * It then checks all three again; only if they all pass are the listed container extras set to
 * null. The boolean result tells the caller whether a repair happened.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.util.Log;

import io.galdeno.container.Container;
import io.galdeno.core.TarCompressorUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Comprueba los ficheros del registro de Wine por su cabecera y, si alguno
 * está roto, los repone del patrón del contenedor.
 */
public abstract class RegistroWine {

    /**
     * Checked in this order, so primeroRoto reports system.reg before user.reg when both fail.
     */
    static final String[] FICHEROS = {"system.reg", "user.reg", "userdef.reg"};

    /** Ajustes del contenedor que se borran al reponer el registro. */
    static final String[] AJUSTES_DEL_MOTOR = {
            "appVersion", "rfsVersion", "wincomponents", "desktopTheme",
            "startupSelection", "openAndroidBrowserFromWine", "userRegLastModified",
    };

    /** El primer fichero del registro sin cabecera válida, o null si están todos bien. */
    static String primeroRoto(File dir) {
        for (String nombre : FICHEROS) {
            if (!esValido(new File(dir, nombre))) return nombre;
        }
        return null;
    }

    static boolean empiezaPor(byte[] datos, byte[] prefijo) {
        // False when datos is shorter than prefijo; an empty prefijo always matches.
        if (datos.length < prefijo.length) return false;
        for (int i = 0; i < prefijo.length; i++) if (datos[i] != prefijo[i]) return false;
        return true;
    }

    /** ¿Es uno de los ficheros del registro dentro de .wine? */
    static boolean esDelRegistro(File entrada) {
        File carpeta = entrada.getParentFile();
        if (carpeta == null || !".wine".equals(carpeta.getName())) return false;
        for (String nombre : FICHEROS) {
            if (nombre.equals(entrada.getName())) return true;
        }
        return false;
    }

    /** ¿Empieza el fichero por la cabecera del registro de Wine? */
    static boolean esValido(File archivo) {
        // Only the first 23 bytes, the length of this ASCII header, are compared; nothing after
        // the header is checked.
        byte[] cabecera = "WINE REGISTRY Version 2".getBytes(StandardCharsets.US_ASCII);
        byte[] trozo = new byte[cabecera.length];
        try (InputStream in = new FileInputStream(archivo)) {
            int leidos = 0;
            // read may return fewer bytes than asked for, so it loops; reaching end of file before
            // 23 bytes makes the file invalid.
            while (leidos < trozo.length) {
                int n = in.read(trozo, leidos, trozo.length - leidos);
                if (n < 0) return false;
                leidos += n;
            }
        } catch (IOException e) {
            return false; // no está o no se puede leer
        }
        return empiezaPor(trozo, cabecera);
    }

    public static boolean reponSiRoto(Context c, Container contenedor) {
        File dir = new File(contenedor.getRootDir(), ".wine");
        String roto = primeroRoto(dir);
        if (roto == null) return false;

        Log.w("GaldeNo", "registro de Wine roto (" + roto + "): se repone del patrón del contenedor");
        // Del patrón solo se extraen los ficheros del registro.
        boolean saco = TarCompressorUtils.extract(TarCompressorUtils.Type.ZSTD, c,
                "container_pattern.tzst", contenedor.getRootDir(), (entrada, talla) ->
                        esDelRegistro(entrada) ? entrada : null);
        // Checked again because extraction can succeed without leaving a valid file; the log names
        // the file that is still broken, or "extracción" when extraction itself failed.
        String aunRoto = primeroRoto(dir);
        if (!saco || aunRoto != null) {
            Log.e("GaldeNo", "no se pudo reponer el registro de Wine (" + (aunRoto == null ? "extracción" : aunRoto) + ")");
            return false;
        }
        // These extras are cleared only after a repair that passed the second check.
        for (String clave : AJUSTES_DEL_MOTOR) contenedor.putExtra(clave, null);
        return true;
    }

}
