package io.galdeno.lanzador;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

/**
 * Marcadores de reintento automático del arranque y frases que se muestran
 * mientras tanto. Todo el estado vive en SharedPreferences ("galdeno")
 * bajo las claves reintento_arranque_* y reintento_por_*.
 */
abstract class ReintentoArranque {
    private static final Random AZAR = new Random();
    // Frases mientras se reintenta ([inglés, español]).
    private static final String[][] REINTENTO = {
        {"The desert wind slammed the gates shut. Opening them again…", "El viento del desierto cerró las puertas. Las abrimos otra vez…"},
        {"The caravan stumbled on its way out. Back on the road…", "La caravana tropezó al salir. De vuelta al camino…"},
        {"A sandstorm got in the way. Setting off again…", "Una tormenta de arena se cruzó. Salimos de nuevo…"},
    };

    // @formatter:off
    // Frases al abrir, pares [inglés, español] por renglón.
    private static final String[][] ABRIENDO = {
        {"Saddling the camels…",              "Ensillando los camellos…"},
        {"Lighting the temple torches…",      "Encendiendo las antorchas del templo…"},
        {"Sharpening your blades…",           "Afilando tus espadas…"},
        {"Clearing the Silk Road for you…",   "Despejando la Ruta de la Seda…"},
        {"Waking up the merchants of Jangan…","Despertando a los mercaderes de Jangan…"},
    };
    // @formatter:on
    static String mensajeAlAbrir() {
        // ABRIENDO must stay non-empty, because nextInt rejects a bound of 0.
        String[] par = ABRIENDO[AZAR.nextInt(ABRIENDO.length)];
        return IdiomaJuego.tr(par[0], par[1]);
    }
    static String mensajeDeReintento() {
        String[] par = REINTENTO[AZAR.nextInt(REINTENTO.length)];
        return IdiomaJuego.tr(par[0], par[1]);
    }
    static String mensajeDeVuelta() {
        return IdiomaJuego.tr("Welcome back. Reopening your game…",
                "Bienvenido de vuelta. Reabriendo tu partida…");
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("galdeno", Context.MODE_PRIVATE);
    }

    /**
     * Toma el reintento pendiente y lo consume de una vez, para no entrar
     * en bucle. Devuelve true si había uno.
     */
    static boolean toma(Context ctx) {
        SharedPreferences p = prefs(ctx);
        if (!p.getBoolean("reintento_arranque_pendiente", false)) {
            return false;
        }
        // The flag is cleared before returning true, so each armed retry fires once and a relaunch
        // that dies again reads false.
        p.edit().putBoolean("reintento_arranque_pendiente", false).apply();
        return true;
    }

    /**
     * Toma el marcador de reintento por cuelgue y lo consume. Devuelve true
     * si estaba puesto.
     */
    static boolean tomaPorCuelgue(Context ctx) {
        SharedPreferences p = prefs(ctx);
        if (!p.getBoolean("reintento_por_cuelgue", false)) {
            return false;
        }
        p.edit().putBoolean("reintento_por_cuelgue", false).apply();
        return true;
    }

    /**
     * Toma el marcador de reintento por la vuelta y lo consume. Devuelve
     * true si estaba puesto.
     */
    static boolean tomaPorLaVuelta(Context ctx) {
        SharedPreferences p = prefs(ctx);
        if (!p.getBoolean("reintento_por_vuelta", false)) {
            return false;
        }
        p.edit().putBoolean("reintento_por_vuelta", false).apply();
        return true;
    }

    /**
     * Marca un reintento por cuelgue, como mucho una vez cada 5 min, con el
     * mismo umbral anti-bucle que {@link #trasLaVuelta}. Devuelve true si se
     * llegó a marcar.
     */
    static boolean trasCuelgue(Context ctx) {
        SharedPreferences p = prefs(ctx);
        long ahora = System.currentTimeMillis();
        // A missing timestamp reads as 0, so the first call always passes. After that, at most one
        // mark is set per 300,000 ms.
        if (ahora - p.getLong("reintento_por_cuelgue_en", 0) < 5 * 60_000L) {
            return false;   // ya se probó hace poco: que se rinda en paz
        }
        // Only the crash marker is set here. Unlike trasLaVuelta, reintento_arranque_pendiente is
        // left untouched.
        p.edit().putBoolean("reintento_por_cuelgue", true)
         .putLong("reintento_por_cuelgue_en", ahora).apply();
        return true;
    }

    /**
     * Pide un reintento por la vuelta: deja pendiente el reintento del
     * arranque y el marcador de la vuelta. Con umbral anti-bucle de 5 min.
     */
    static void trasLaVuelta(Context ctx) {
        SharedPreferences p = prefs(ctx);
        long ahora = System.currentTimeMillis();
        // This uses a timestamp separate from trasCuelgue's, so a recent crash retry does not
        // block this one.
        if (ahora - p.getLong("reintento_por_vuelta_en", 0) < 5 * 60_000L) {
            return;   // ya probamos hace poco: que se rinda en paz
        }
        // Both flags are set here. toma and tomaPorLaVuelta each consume their own, so either may
        // be read first.
        p.edit().putBoolean("reintento_arranque_pendiente", true)
         .putBoolean("reintento_por_vuelta", true)
         .putLong("reintento_por_vuelta_en", ahora).apply();
    }

    /**
     * Registra el desenlace de un proceso del juego y decide si se arma el
     * reintento automático:
     * - Con sesiones de 8 s o más se borra el reintento y la racha.
     * - Por debajo, solo con código de salida 137: se arma como mucho 2
     *   veces seguidas; al siguiente se desarma y la racha vuelve a 0.
     */
    static void alTerminar(Context ctx, Integer codigoSalida, long duracionMs) {
        SharedPreferences p = prefs(ctx);
        // The check is inclusive: exactly 8000 ms counts as a healthy session and clears the
        // streak.
        if (duracionMs >= 8_000L) {
            p.edit().putBoolean("reintento_arranque_pendiente", false)
             .putInt("reintento_arranque_intentos", 0).apply();
            return;
        }
        // A null exit code, or any code other than 137, leaves the flag and the streak as they
        // were.
        if (codigoSalida == null || codigoSalida != 137) {
            return;
        }
        // This counts consecutive short exits with code 137. Counts 1 and 2 arm the retry, and 3
        // disarms it and stores 0, so the cycle repeats 1, 2, 0.
        int intentos = p.getInt("reintento_arranque_intentos", 0) + 1;
        p.edit().putBoolean("reintento_arranque_pendiente", intentos <= 2)
         .putInt("reintento_arranque_intentos", intentos <= 2 ? intentos : 0).apply();
    }
}
