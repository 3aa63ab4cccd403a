/*
 * Stores the user's client choice, HD or light, in private preferences and measures the screen to
 * judge whether HD is worth it. Any stored value other than "hd" reads as the light client, and
 * rotulo builds the translated label from that choice.
 */
package io.galdeno.lanzador;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.StatFs;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Elección de cliente: ligero (d12, por defecto) o paquete HD (hd), guardada
 * en las preferencias; y las medidas de la pantalla para valorar el HD.
 */
abstract class ClienteGaldeNo {

    // ── El dispositivo, medido ──────────────────────────────────────────

    /** Tamaño de la pantalla en píxeles reales y su diagonal en pulgadas,
     *  a partir de los ppp que declara el sistema (o de la densidad si los
     *  ppp no son creíbles). */
    @SuppressWarnings("deprecation")
    static final class Pantalla {
        final int    largo, corto;
        final double pulgadas;

        private Pantalla(int anchoPx, int altoPx, double pulgadas) {
            // Sorting the two sides makes the result the same in either orientation.
            largo     = Math.max(anchoPx, altoPx);
            corto     = Math.min(anchoPx, altoPx);
            this.pulgadas = pulgadas;
        }

        /** Mide la pantalla de una Activity. */
        static Pantalla de(Activity act) {
            DisplayMetrics dm = new DisplayMetrics();
            act.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            // A reported dpi of 50 or less is replaced by densityDpi.
            float xdpi = dm.xdpi > 50 ? dm.xdpi : dm.densityDpi;
            float ydpi = dm.ydpi > 50 ? dm.ydpi : dm.densityDpi;
            // Example: 2560 × 1600 at 320 dpi on both axes gives 8 by 5 inches and a diagonal of
            // about 9.43.
            return new Pantalla(dm.widthPixels, dm.heightPixels,
                    Math.hypot(dm.widthPixels / xdpi,
                               dm.heightPixels / ydpi));
        }

        String describe() {
            return String.format(Locale.US, "%d × %d, %.1f\"",
                    largo, corto, pulgadas);
        }

        /** ¿Tiene la pantalla resolución y tamaño para sacarle partido al
         *  paquete HD? */
        boolean luceElHd() {
            // Example: 1440 on the short side qualifies at any size; 1080 qualifies only at 10
            // inches or more, so a 6.5-inch 2400 × 1080 phone does not.
            return corto >= 1440
                    || (corto >= 1080 && pulgadas >= 10.0);
        }
    }

    // ── La decisión ─────────────────────────────────────────────────────

    static boolean esHd(Context c) { return "hd".equals(elegido(c)); }

    /** El cliente guardado: "hd" si se eligió el HD, "d12" en cualquier
     *  otro caso. */
    static String elegido(Context c) {
        return "hd".equals(prefs(c).getString("cliente", "d12")) ? "hd" : "d12";
    }

    static void fija(Context c, boolean hd) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs(c).edit()
                .putString  ("cliente", hd ? "hd" : "d12")
                .apply();
    }

    static double gbLibres(Context c) {
        // Free space on the volume holding the app's files directory, in decimal gigabytes.
        return new StatFs(c.getFilesDir().getPath()).getAvailableBytes() / 1e9;
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("galdeno", Context.MODE_PRIVATE);
    }

    /** El rótulo del paquete elegido, con su tamaño, en el idioma del juego. */
    static String rotulo(Context c) {
        // Se consulta el idioma con el contexto antes de traducir.
        IdiomaJuego.es(c);
        // Only the pack name is translated; the size text is appended unchanged.
        if (esHd(c)) return IdiomaJuego.tr(
                "HD pack · ",
                "Paquete HD · "
        ) + "18 GB  ⇄";
        return IdiomaJuego.tr(
                "Light pack · 4.5 GB  ⇄",
                "Paquete ligero · 4,5 GB  ⇄"
        );
    }
}
