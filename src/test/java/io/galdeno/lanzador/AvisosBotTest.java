/*
 * Tests the hourly bot check and its notices, under Robolectric with native graphics. A bot is
 * started either through the game's bot window (JuegoBot) or by arrancaComoLaVentana, which calls
 * Nucleo.botMovil, saves the returned testigo with TestigosBot and schedules TrabajoBot.
 * JuegoBot.pasanMinutos moves time on and JuegoBot.aviso reads a character's notice. Stop is a
 * broadcast to ReceptorBot carrying personaje and testigo; on success the notice reads "Stopped"
 * and the testigo is dropped, on failure it shows the reason and keeps the Stop action. limpia
 * clears the two nucleo.bot_* properties after each test.
 */
package io.galdeno.lanzador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import io.galdeno.Dispositivo;
import io.galdeno.XServerDisplayActivity;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** B6: the hourly bot check and its notices; B7: the notice's Stop. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvisosBotTest {

    @After
    public void limpia() {
        // Tests set these to make a run end at once or the server unreachable; clearing both keeps
        // them from reaching the next test.
        System.clearProperty("nucleo.bot_duracion_s");
        System.clearProperty("nucleo.bot_red");
    }

    @Test
    public void alCaboDeUnaHoraAvisaDelProgresoConLaAccionDeDetener() throws Exception {
        // Lirio's bot started from the game's bot window, the game left, an hour gone by.
        ActivityController<XServerDisplayActivity> c = JuegoBot.juego("Lirio");
        JuegoBot.abreVentanaBot(c.get());
        JuegoBot.arranca(c.get());
        // The game screen is torn down before time passes, so the notice has to come from the
        // scheduled work.
        c.pause().stop().destroy();
        Context app = RuntimeEnvironment.getApplication();
        JuegoBot.pasanMinutos(50);
        // No notice at 50 minutes and one at 61: the first hourly check falls between them.
        assertNull(JuegoBot.aviso(app, "Lirio"));
        JuegoBot.pasanMinutos(11);
        Notification n = JuegoBot.aviso(app, "Lirio");
        assertNotNull("no notice", n);
        assertTrue(JuegoBot.texto(n), JuegoBot.texto(n).startsWith("Botting · Time left: 5 h "));
        // The expanded text has three lines: the status, the level line and the counts, with
        // digits and commas only.
        String[] lineas = JuegoBot.largo(n).split("\n");
        assertEquals(3, lineas.length);
        assertTrue(lineas[1], lineas[1].startsWith("Lv 87 · "));
        assertTrue(lineas[2], lineas[2].matches("[0-9,]+ mobs · [0-9,]+ gold · [0-9,]+ items"));
        assertEquals(1, n.actions.length);
        assertEquals("Stop", n.actions[0].title.toString());
        Intent detener = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertTrue(shadowOf(n.actions[0].actionIntent).isBroadcast());
        assertEquals("io.galdeno.lanzador.BOT_DETENER", detener.getAction());
        assertEquals("Lirio", detener.getStringExtra("personaje"));
        // The Stop broadcast carries the same testigo saved for Lirio;
        // unaParadaFallidaDiceElMotivoYGuardaLaAccion shows a broadcast without it changes
        // nothing.
        assertEquals(TestigosBot.de(app, "Lirio").testigo, detener.getStringExtra("testigo"));
    }

    @Test
    public void elTrabajoAvisaDelFinYDelBotPerdidoYSeQuitaSinTestigos() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Signs in as prueba first; parsing the reply as JSON fails the test if it is not JSON.
        new JSONObject(Nucleo.login("prueba", "clave123", "en"));
        // Cardo's bot runs out of time; Lirio's and Brisa's testigos are unknown to the core, Lirio's
        // for 20 min, Brisa's since now.
        System.setProperty("nucleo.bot_duracion_s", "0");
        // With the duration property at 0, Cardo's run is over by the first check.
        arrancaComoLaVentana(app, "Cardo");
        testigoDesconocido(app, "Lirio", 20);
        testigoDesconocido(app, "Brisa", 0);
        JuegoBot.pasanMinutos(61);

        assertEquals("Its time is up (6 h per run, or your 10 h a day).", JuegoBot.texto(JuegoBot.aviso(app, "Cardo")));
        assertTrue(JuegoBot.largo(JuegoBot.aviso(app, "Cardo")).startsWith("Its time is up (6 h per run, or your 10 h a day).\nLv 12 · "));
        // A finished bot's notice has no actions, so no Stop.
        assertNull(JuegoBot.aviso(app, "Cardo").actions);
        assertEquals("That bot is no longer running.", JuegoBot.texto(JuegoBot.aviso(app, "Lirio")));
        // Within 15 min of its start a bot the core doesn't know yet is not declared gone.
        assertNull(JuegoBot.aviso(app, "Brisa"));
        // Cardo's testigo (ended) and Lirio's (gone) are removed; Brisa's, still within the grace
        // period, is the only one kept.
        assertEquals("[Brisa]", TestigosBot.todos(app).keySet().toString());

        // Moving Brisa's start 20 minutes back puts it past the 15-minute grace, so the next check
        // declares it gone and empties the store.
        testigoDesconocido(app, "Brisa", 20);
        JuegoBot.pasanMinutos(60);
        assertEquals("That bot is no longer running.", JuegoBot.texto(JuegoBot.aviso(app, "Brisa")));
        assertTrue(TestigosBot.todos(app).isEmpty());

        // No testigo left: the hourly work is gone, so a bot kept without scheduling it gets no notice.
        System.clearProperty("nucleo.bot_duracion_s");
        JSONObject r = new JSONObject(Nucleo.botMovil(AjustesBot.de(app, "Lirio").json(true).toString()));
        TestigosBot.guarda(app, "Lirio", r.getString("testigo"));
        JuegoBot.pasanMinutos(120);
        // The notice is still the earlier "no longer running", not a progress notice for the newly
        // saved bot.
        assertEquals("That bot is no longer running.", JuegoBot.texto(JuegoBot.aviso(app, "Lirio")));
    }

    @Test
    public void detenerDesdeElAvisoParaElBot() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        new JSONObject(Nucleo.login("prueba", "clave123", "en"));
        arrancaComoLaVentana(app, "Lirio");
        JuegoBot.pasanMinutos(61);
        String testigo = TestigosBot.de(app, "Lirio").testigo;
        PendingIntent detener = JuegoBot.aviso(app, "Lirio").actions[0].actionIntent;
        // The stop's worker thread waits on the testigos while the first notice is read.
        synchronized (candado()) {
            detener.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Stopping…", JuegoBot.texto(JuegoBot.aviso(app, "Lirio")));
        }
        assertTrue(JuegoBot.texto(JuegoBot.aviso(app, "Lirio")),
                Dispositivo.hasta(() -> "Stopped".equals(JuegoBot.texto(JuegoBot.aviso(app, "Lirio"))), 5_000));
        assertNull(JuegoBot.aviso(app, "Lirio").actions);
        assertNull(TestigosBot.de(app, "Lirio"));
        // The core must report the bot finished, with "detenido" as the reason.
        JSONObject bot = new JSONObject(Nucleo.botConsulta(testigo));
        assertEquals("Terminado", bot.getString("estado"));
        assertEquals("detenido", bot.getString("motivo_fin"));
    }

    @Test
    public void unaParadaFallidaDiceElMotivoYGuardaLaAccion() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        new JSONObject(Nucleo.login("prueba", "clave123", "en"));
        arrancaComoLaVentana(app, "Lirio");
        String testigo = TestigosBot.de(app, "Lirio").testigo;
        JuegoBot.pasanMinutos(61);
        PendingIntent detener = JuegoBot.aviso(app, "Lirio").actions[0].actionIntent;

        // A broadcast of another action, or without its testigo, changes nothing.
        app.sendBroadcast(new Intent("io.galdeno.lanzador.BOT_DETENER").setClass(app, ReceptorBot.class)
                .putExtra("personaje", "Lirio"));
        // Right testigo but another action; after both, the notice must still be a progress
        // notice.
        app.sendBroadcast(new Intent("io.galdeno.lanzador.OTRA").setClass(app, ReceptorBot.class)
                .putExtra("personaje", "Lirio").putExtra("testigo", testigo));
        Dispositivo.pasa(500);
        assertTrue(JuegoBot.texto(JuegoBot.aviso(app, "Lirio")).startsWith("Botting · "));

        // "0" for nucleo.bot_red makes the server unreachable, which yields the failure text
        // below.
        System.setProperty("nucleo.bot_red", "0");
        detener.send();
        String fallo = "Couldn't stop it: Could not reach the server. Check your connection.";
        assertTrue(JuegoBot.texto(JuegoBot.aviso(app, "Lirio")),
                Dispositivo.hasta(() -> fallo.equals(JuegoBot.texto(JuegoBot.aviso(app, "Lirio"))), 5_000));
        // After a failed stop the testigo stays saved, and the new Stop action still carries it.
        assertEquals(testigo, TestigosBot.de(app, "Lirio").testigo);
        Notification n = JuegoBot.aviso(app, "Lirio");
        assertEquals("Stop", n.actions[0].title.toString());
        assertEquals(testigo, shadowOf(n.actions[0].actionIntent).getSavedIntent().getStringExtra("testigo"));

        // Stop again, with the server back.
        System.clearProperty("nucleo.bot_red");
        n.actions[0].actionIntent.send();
        assertTrue(Dispositivo.hasta(() -> "Stopped".equals(JuegoBot.texto(JuegoBot.aviso(app, "Lirio"))), 5_000));
        assertNull(TestigosBot.de(app, "Lirio"));
        // optString gives "" when estado is missing, so any state but Activo passes.
        assertFalse(new JSONObject(Nucleo.botConsulta(testigo)).optString("estado").equals("Activo"));
    }

    /** What the bot window does on Start: botMovil, the testigo kept, the hourly work queued. */
    private static void arrancaComoLaVentana(Context app, String personaje) throws Exception {
        JSONObject r = new JSONObject(Nucleo.botMovil(AjustesBot.de(app, personaje).json(true).toString()));
        // ok must be true before the testigo is saved and the hourly work scheduled.
        assertTrue(r.toString(), r.optBoolean("ok"));
        TestigosBot.guarda(app, personaje, r.getString("testigo"));
        TrabajoBot.programa(app);
    }

    /** A testigo the core has no trace of, kept since that many minutes ago. */
    private static void testigoDesconocido(Context app, String personaje, int minutos) throws Exception {
        // The testigos key holds one JSON object, keyed by the lower-cased character name, each
        // entry with personaje, testigo and desde in milliseconds.
        android.content.SharedPreferences p = app.getSharedPreferences("galdeno_bot", Context.MODE_PRIVATE);
        JSONObject todos = new JSONObject(p.getString("testigos", "{}"));
        todos.put(personaje.toLowerCase(), new JSONObject().put("personaje", personaje)
                .put("testigo", "0123456789abcdef01234567").put("desde", System.currentTimeMillis() - minutos * 60_000L));
        p.edit().putString("testigos", todos.toString()).commit();
    }

    private static Object candado() throws Exception {
        // CANDADO is a private static field, so it is read by reflection to hold the same lock.
        Field f = TestigosBot.class.getDeclaredField("CANDADO");
        f.setAccessible(true);
        return f.get(null);
    }
}
