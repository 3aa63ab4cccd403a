package io.galdeno.lanzador;

import android.content.Context;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/** Trabajo periódico, cada hora, que consulta los bots en marcha y avisa de su
 *  progreso. Lo mantiene WorkManager aunque la app esté cerrada. */
public final class TrabajoBot extends Worker {

    /**
     * programa and cancela must share this name so that cancelling reaches the job already
     * scheduled.
     */
    private static final String UNICO = "galdeno_bot_progreso";

    public TrabajoBot(Context ctx, WorkerParameters params) {
        super(ctx, params);
    }

    /** Programa la consulta horaria; la primera llega una hora después. */
    static void programa(Context ctx) {
        // Any failure to schedule is only logged. The caller carries on with no hourly notices.
        try {
            PeriodicWorkRequest peticion = new PeriodicWorkRequest.Builder(
                    TrabajoBot.class, 1, TimeUnit.HOURS)
                    // Solo corre con red.
                    .setConstraints(new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build())
                    .setInitialDelay(1, TimeUnit.HOURS)
                    .build();
            // KEEP leaves an existing schedule and its next run as they are. Calling this again
            // never pushes the first check back.
            WorkManager.getInstance(ctx.getApplicationContext()).enqueueUniquePeriodicWork(
                    UNICO, ExistingPeriodicWorkPolicy.KEEP, peticion);
        } catch (Throwable t) {
            Log.w("GaldeNo", "bot: no se pudo programar la notificación horaria", t);
        }
    }

    static void cancela(Context ctx) {
        try {
            WorkManager.getInstance(ctx.getApplicationContext()).cancelUniqueWork(UNICO);
        } catch (Throwable ignorado) {
        }
    }

    /**
     * Each result of the query leads to one outcome. A dropped bot is cleared and reported. A
     * finished bot is reported with its reason and then cleared. A running bot updates the
     * progress notice.
     */
    private static void revisa(Context ctx, TestigosBot.Testigo t) throws JSONException {
        JSONObject r = new JSONObject(Nucleo.botConsulta(t.testigo));
        if (!r.optBoolean("ok")) return;     // fallo transitorio: el siguiente ciclo prueba otra vez
        if (!r.optBoolean("existe")) {
            // Sin rastro del bot: se da por caído a los 15 min de lanzarlo.
            if (System.currentTimeMillis() - t.desdeMs < 15 * 60 * 1000L) return;
            TestigosBot.borra(ctx, t.personaje, t.testigo);
            AjustesBot.marcaApagado(ctx, t.personaje);
            AvisoBot.yaNoCorre(ctx, t.personaje);
        } else if ("Terminado".equals(r.optString("estado"))) {
            // Sin motivo_fin, motivo vacío.
            String motivo = r.isNull("motivo_fin") ? "" : r.optString("motivo_fin", "");
            // The notice is built from r before the testigo is deleted and the character is marked
            // off.
            AvisoBot.fin(ctx, t.personaje, motivo, r);
            TestigosBot.borra(ctx, t.personaje, t.testigo);
            AjustesBot.marcaApagado(ctx, t.personaje);
        } else {
            AvisoBot.progreso(ctx, t.personaje, t.testigo, r);
        }
    }

    /** Sin testigos se desprograma; si no, consulta cada uno. */
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        Map<?, TestigosBot.Testigo> todos = TestigosBot.todos(ctx);
        if (todos.isEmpty()) {
            cancela(ctx);
            return Result.success();
        }
        for (TestigosBot.Testigo t : todos.values()) {
            // A failure on one testigo is logged and the loop moves on to the rest. The work
            // always reports success.
            try { revisa(ctx, t); } catch (Throwable fallo) {
                Log.w("GaldeNo", "bot: la consulta de " + t.personaje + " falló", fallo);
            }
        }
        // Si ninguno sigue corriendo, fuera el despertador.
        if (TestigosBot.todos(ctx).isEmpty()) cancela(ctx);
        return Result.success();
    }
}
