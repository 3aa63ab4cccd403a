/*
 * Handles the broadcast that stops one character's bot without opening the app. onReceive checks
 * the action and both extras, shows an unconfirmed notice right away, then moves the Nucleo call
 * onto a worker thread. On success it clears that character's testigo and settings, and cancels
 * the bot job once no testigos remain. On failure it posts a notice with the reason.
 */
package io.galdeno.lanzador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Recibe la orden de detener el bot de un personaje y la ejecuta en segundo plano
 * con el núcleo, sin abrir la app. Si la parada falla, se avisa con la razón.
 */
public final class ReceptorBot extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Any other action, or a null intent, is ignored, so the receiver does nothing for
        // broadcasts it does not own.
        if (intent == null || !"io.galdeno.lanzador.BOT_DETENER".equals(intent.getAction()))
            return;

        String personaje = intent.getStringExtra("personaje");
        String testigo = intent.getStringExtra("testigo");
        if (personaje == null || testigo == null)
            return;

        Context app = context.getApplicationContext();
        
        // Aviso inmediato, aún sin confirmar la parada
        AvisoBot.detenido(app, personaje, false);

        // goAsync keeps the broadcast alive after onReceive returns; the finally block must call
        // finish on every path, or the system treats the receiver as stuck.
        final PendingResult espera = goAsync();
        new Thread(() -> {
            try
            {
                // The core answers with a JSON string; a parse failure lands in the catch and is
                // reported as not stopped.
                JSONObject resultado = new JSONObject(Nucleo.botDetiene(testigo));
                String motivo = resultado.optString("motivo", "");
                
                // A testigo the core no longer recognises counts as stopped, so the stale entry is
                // cleaned up instead of failing forever.
                if (resultado.optBoolean("ok") || "testigo_invalido".equals(motivo))
                {
                    TestigosBot.borra(app, personaje, testigo);
                    AjustesBot.marcaApagado(app, personaje);
                    AvisoBot.detenido(app, personaje, true);
                    
                    // Si no quedan testigos, se cancela el trabajo del bot.
                    if (TestigosBot.todos(app).isEmpty())
                        TrabajoBot.cancela(app);
                }
                else
                    AvisoBot.noSeDetuvo(app, personaje, testigo, TextosBot.motivo(app, motivo, resultado.optString("error", "")));
            }
            catch (Throwable error) { AvisoBot.noSeDetuvo(app, personaje, testigo, String.valueOf(error.getMessage())); }
            finally { espera.finish(); }
        }, "ss-bot-detener").start();
    }
}
