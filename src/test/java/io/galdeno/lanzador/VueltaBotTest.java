/*
 * Robolectric tests of the bot restart that is left pending when the launcher reopens a hung game.
 * The first test runs a bot for "Lirio" and forces a reopen through ReintentoArranque. It then
 * signs in if the launcher asks, catches the game Intent the launcher started, and checks that the
 * old bot ended as stopped with a pending bot_tras_la_vuelta pref. In the reopened game the bot
 * must come back only after the world view and about 30 s, under a new testigo, with the pref
 * cleared. The second test seeds a pending restart eleven minutes old and checks that it is
 * dropped and no bot starts.
 */
package io.galdeno.lanzador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import io.galdeno.Dispositivo;
import io.galdeno.Partida;
import io.galdeno.XServerDisplayActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** B8: after an automatic reopen of the game, the bot that was running is stopped and turned on again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VueltaBotTest {

    @Test
    public void trasReabrirSoloElBotSeParaYVuelveAEncenderseEnElMundo() throws Exception {
        ActivityController<XServerDisplayActivity> c = JuegoBot.juego("Lirio");
        Context app = RuntimeEnvironment.getApplication();
        JuegoBot.abreVentanaBot(c.get());
        JuegoBot.arranca(c.get());
        // The running bot's testigo, kept so its final state can be queried after the reopen and
        // the new bot told apart from it.
        String antes = TestigosBot.de(app, "Lirio").testigo;

        // The game hung: the watchdog marks one reopen (L18), Wine goes and the launcher opens fresh.
        assertTrue(ReintentoArranque.trasCuelgue(c.get()));
        c.pause().stop().destroy();
        Activity l = Partida.lanzador();
        // Signs in only when the launcher shows a SIGN IN view; otherwise the test goes straight
        // to waiting for the launch.
        if (Dispositivo.vista(l.getWindow().getDecorView(), "SIGN IN") != null) Partida.entra(l, "prueba", "clave123");
        // A one-slot array lets the lambda below hand back the Intent it found, since a captured
        // local must be effectively final.
        Intent[] lanzado = new Intent[1];
        // Polls for up to 60 s; on timeout the failure message is what Dispositivo.pantalla gives
        // for the launcher.
        assertTrue(Dispositivo.pantalla(l), Dispositivo.hasta(
                () -> (lanzado[0] = juegoLanzado(l)) != null, 60_000));
        // Before the reopen the bot was stopped, and its turning on again is pending.
        JSONObject viejo = new JSONObject(Nucleo.botConsulta(antes));
        assertEquals("Terminado", viejo.getString("estado"));
        assertEquals("detenido", viejo.getString("motivo_fin"));
        // No testigo and a switched-off setting: the stop before the reopen cleared the bot's
        // state, so only the pref checked next still names it.
        assertNull(TestigosBot.de(app, "Lirio"));
        assertFalse(AjustesBot.de(app, "Lirio").on);
        assertEquals("Lirio", prefs(app).getString("bot_tras_la_vuelta", ""));

        // The reopened game enters the world; 30 s later the bot is on again.
        ActivityController<XServerDisplayActivity> c2 = Partida.juego(lanzado[0], 1000);
        View raiz = c2.get().getWindow().getDecorView();
        // Waits up to 20 s for the "Almost there…" view, which the test takes as the game entering
        // the world.
        assertTrue(Dispositivo.hasta(() -> Dispositivo.vista(raiz, "Almost there…") != null, 20_000));
        Dispositivo.pasa(25_000);
        // Still off after 25 s, then on within the next 10 s: the restart lands between 25 and 35
        // s after the world view.
        assertNull(TestigosBot.de(app, "Lirio"));
        assertTrue(Dispositivo.hasta(() -> TestigosBot.de(app, "Lirio") != null, 10_000));
        String nuevo = TestigosBot.de(app, "Lirio").testigo;
        // The restarted bot gets a new testigo, not the old one back.
        assertNotEquals(antes, nuevo);
        assertEquals("Activo", new JSONObject(Nucleo.botConsulta(nuevo)).getString("estado"));
        assertTrue(AjustesBot.de(app, "Lirio").on);
        // Polled for up to 5 s rather than checked once.
        assertTrue(Dispositivo.hasta(() -> !prefs(app).contains("bot_tras_la_vuelta"), 5_000));
    }

    @Test
    public void unEncendidoPendienteDeHaceMasDeDiezMinutosSeOlvida() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        prefs(app).edit().putString("bot_tras_la_vuelta", "Lirio")
                .putLong("bot_tras_la_vuelta_desde", System.currentTimeMillis() - 11 * 60_000L).commit();
        JuegoBot.juego("Lirio");
        // 35 s covers the roughly 30 s restart delay seen in the first test plus margin, so an
        // honoured request would have started a bot by now.
        Dispositivo.pasa(35_000);
        assertNull(TestigosBot.de(app, "Lirio"));
        assertFalse(prefs(app).contains("bot_tras_la_vuelta"));
    }

    /** The game screen the launcher started by itself, past other started activities. */
    private static Intent juegoLanzado(Activity l) {
        // Drains the launcher's started activities in order, and each getNextStartedActivity call
        // consumes one, so intents skipped here are gone for later polls.
        for (Intent i; (i = shadowOf(l).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && XServerDisplayActivity.class.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    private static SharedPreferences prefs(Context app) {
        // Both tests seed and read the pending restart through this preferences file.
        return app.getSharedPreferences("galdeno", Context.MODE_PRIVATE);
    }
}
