package io.galdeno.lanzador;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import io.galdeno.core.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Prepara el siguiente arranque limpio del juego.
 */
public abstract class PreparadorArranque {

    /**
     * Mata los procesos de Wine que quedaron colgados sin tocar la app, y espera como mucho
     * tres segundos a que desaparezcan.
     *
     * @return cuantos procesos se mataron.
     */
    public static int barreHuerfanos(Context ctx) {
        String miPaquete = ctx.getPackageName();
        int matados = ProcesoJuego.mataWineSinTocarLaApp(miPaquete);
        // If nothing was killed, the wait and the log line are skipped.
        if (matados == 0) {
            return 0;
        }
        // The deadline uses uptimeMillis, so wall-clock changes do not affect it. Polling every
        // 100 ms gives about 30 checks before it gives up.
        long limite = SystemClock.uptimeMillis() + 3000;
        while (ProcesoJuego.quedanDeWine(miPaquete) > 0
                && SystemClock.uptimeMillis() < limite) {
            SystemClock.sleep(100);
        }
        RegistroJuego.evento("[clean] " + matados + " leftover Wine processes killed before starting");
        // This returns the number killed, even if some processes were still there when the 3 s ran
        // out.
        return matados;
    }

    /**
     * Barre los procesos huerfanos de Wine y reinicia la aplicacion.
     *
     * @param actividad la actividad desde la que se reinicia.
     */
    public static void cierraReapertura(Activity actividad) {
        // Orphans are swept before the restart so the new process does not start alongside them.
        barreHuerfanos(actividad);
        AppUtils.restartApplication(actividad);
    }

    /**
     * Si esta actividad la volvio a abrir Android con el intent de un lanzamiento ya atendido.
     * La primera vez que se ve una marca se guarda en un fichero; si vuelve la misma, es una reapertura.
     */
    public static boolean esReaperturaDeAndroid(Activity actividad) {
        Intent intent = actividad.getIntent();
        // Sin marca de sesion y de lanzamiento no hay nada que comprobar.
        if (!intent.getBooleanExtra("galdeno_sesion", false)
                || !intent.hasExtra(EXTRA_LANZAMIENTO)) {
            return false;
        }

        // The extra is known to be present here, so the 0 default is never used. The mark is
        // compared as decimal text.
        String firma = String.valueOf(intent.getLongExtra(EXTRA_LANZAMIENTO, 0L));
        File marca = new File(actividad.getFilesDir(), FICHERO_FIRMA);
        if (firma.equals(BancoGrafico.leeTexto(marca))) {
            Log.w("GaldeNo", "partida " + firma + ": Android rehízo su pantalla tras matar la app; no se relanza");
            return true;
        }

        // Si no se puede escribir la marca, se sigue igual.
        try (FileOutputStream salida = new FileOutputStream(marca)) {
            salida.write(firma.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignorada) {
        }
        return false;
    }

    /**
     * Pone en el intent la marca con la que esReaperturaDeAndroid reconoce una reapertura.
     */
    static void marcaLanzamiento(Intent intent) {
        // Mixing the wall clock with nanoTime makes the mark differ between launches. It may be
        // negative.
        intent.putExtra(EXTRA_LANZAMIENTO, System.currentTimeMillis() ^ System.nanoTime());
    }

    /** Registro de DXVK del juego. */
    private static final String LOG_D3D9 = "Sand & Steel_d3d9.log";

    /**
     * Renombra el registro de DXVK del arranque anterior para que el siguiente no lo pise.
     *
     * @param dirCliente el directorio donde esta el registro.
     */
    public static void rotaRegistroDxvk(String dirCliente) {
        if (dirCliente == null) {
            return;
        }
        File log = new File(dirCliente, LOG_D3D9);
        // Sin registro no hay nada que rotar.
        if (!log.isFile()) {
            return;
        }
        File anterior = new File(dirCliente, "Sand & Steel_d3d9.anterior.log");
        // The old copy is deleted first because File.renameTo can fail when the target exists.
        if (anterior.exists() && !anterior.delete()) {
            // Si no se puede borrar el anterior, no se rota.
            return;
        }
        // If the rename fails, the log stays where it is.
        if (!log.renameTo(anterior)) {
            Log.w("GaldeNo", "no se pudo rotar el registro de DXVK");
        }
    }

    /** Extra con la marca del lanzamiento. */
    private static final String EXTRA_LANZAMIENTO = "io.galdeno.lanzamiento";

    /** Donde guarda la marca del ultimo lanzamiento ya atendido. */
    private static final String FICHERO_FIRMA = "juego_lanzamiento.txt";
}
