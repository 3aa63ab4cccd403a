package io.galdeno.lanzador;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/** Vuelve a encender el bot 30 s después de entrar en el mundo, si se paró antes de reabrir el juego. */
abstract class BotTrasLaVuelta {

    private static final Handler HILO = new Handler(Looper.getMainLooper());
    private static volatile boolean programado;
    /** Si ya estábamos listos en el último estado: solo cuenta el paso a estar dentro del mundo. */
    private static volatile boolean listoAntes = false;

    /**
     * Called on each state change. Schedules the pending restart only when the state moves into
     * connected-and-ready.
     */
    static void alEstado(Context ctx, CanalMando.Estado e) {
        boolean ahora = e.conectado && e.listo;
        boolean acabaDeEntrar = ahora && !listoAntes;
        // Updated before the early returns so that every state counts, even when nothing is
        // pending.
        listoAntes = ahora;
        if (!acabaDeEntrar || programado) return;
        SharedPreferences p = prefs(ctx);
        String personaje = p.getString(KEY, "");
        if (personaje.isEmpty()) return;
        // A pending restart older than VIGENCIA (10 min) is dropped instead of applied.
        if (System.currentTimeMillis() - p.getLong(KEY_DESDE, 0) > VIGENCIA) {
            olvida(ctx);
            return;
        }
        // Set before posting, so another transition during the 30 s wait schedules nothing more.
        programado = true;
        // The delay runs on the main looper. The restart runs on its own thread, off the main
        // thread.
        HILO.postDelayed(() -> new Thread(() -> enciende(ctx, personaje), "ss-bot-vuelta").start(), ESPERA_EN_EL_MUNDO);
    }

    /** Enciende el bot con su configuración guardada y deja constancia en el registro. */
    private static void enciende(Context ctx, String personaje) {
        try {
            AjustesBot a = AjustesBot.de(ctx, personaje);
            JSONObject r = new JSONObject(Nucleo.botMovil(a.json(true).toString()));
            if (r.optBoolean("ok")) {
                a.on = true;
                a.guarda(ctx);
                String testigo = r.isNull("testigo") ? "" : r.optString("testigo", "");
                if (!testigo.isEmpty()) {
                    TestigosBot.guarda(ctx, personaje, testigo);
                    TrabajoBot.programa(ctx);
                }
                RegistroJuego.evento("[bot] back on after reopening the game");
            } else {
                RegistroJuego.evento("[bot] could not turn it back on: " + r.optString("motivo", r.optString("error", "")));
            }
        } catch (Throwable t) {
            RegistroJuego.evento("[bot] could not turn it back on: " + t.getClass().getSimpleName());
        } finally {
            // The pending key is cleared whether the restart succeeded, failed or threw, so each
            // pending restart is tried once.
            olvida(ctx);
            programado = false;
        }
    }

    private static void olvida(Context ctx) {
        prefs(ctx).edit().remove(KEY).remove(KEY_DESDE).apply();
    }

    /** Para el bot y, si de verdad estaba andando, deja pendiente el encendido de vuelta. */
    static void paraAntesDeReabrir(Context ctx, String personaje) {
        // Nothing is left pending unless the stop reports that the bot was running.
        if (!TestigosBot.detieneYEspera(ctx, personaje)) return;
        prefs(ctx).edit().putString(KEY, personaje).putLong(KEY_DESDE, System.currentTimeMillis()).apply();
        RegistroJuego.evento("[bot] stopped to reopen the game: back on 30 s after entering the world");
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("galdeno", Context.MODE_PRIVATE);
    }

    private static final String KEY = "bot_tras_la_vuelta";
    /** Cuándo se dejó pendiente el encendido: pasada la VIGENCIA se descarta. */
    private static final String KEY_DESDE = "bot_tras_la_vuelta_desde";
    private static final long VIGENCIA = 10 * 60 * 1000L;
    private static final long ESPERA_EN_EL_MUNDO = 30000L;
}
