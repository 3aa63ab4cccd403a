/*
 * Opens a game for one character, opens the bot window from the menu, and checks both sides of
 * starting a bot: Lirio's hunting radius is raised and kept for her alone, and her bot is reported
 * "Activo" by Nucleo.botConsulta; Brisa's bot is refused, and the window shows the reason.
 * Settings are read back with AjustesBot.de, and a running bot is found through TestigosBot.de.
 */
package io.galdeno.lanzador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import io.galdeno.Dispositivo;
import io.galdeno.XServerDisplayActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** G26: the menu's bot cell opens the bot window, which keeps each character's settings and starts its bot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VentanaBotTest {

    @Test
    public void laCeldaDelBotAbreLaVentanaYArrancaElBot() throws Exception {
        ActivityController<XServerDisplayActivity> c = JuegoBot.juego("Lirio");
        Activity a = c.get();
        View raiz = JuegoBot.abreVentanaBot(a);
        assertNotNull(Dispositivo.pantalla(a), Dispositivo.vista(raiz, "The bot is off."));

        // Hunting radius 150 → 155: kept for Lirio only.
        View fila = (View) Dispositivo.vista(raiz, "Hunting radius").getParent();
        ((ViewGroup) ((ViewGroup) fila).getChildAt(1)).getChildAt(2).performClick();
        // One tap on the third control of the row's second child moves 150 to 155.
        assertNotNull(Dispositivo.vista(fila, "155"));
        assertEquals(155, AjustesBot.de(a, "Lirio").radio);
        // Brisa still holds 150, so the change is per character.
        assertEquals(150, AjustesBot.de(a, "Brisa").radio);

        JuegoBot.arranca(a);
        // A running bot leaves a testigo for its character; its value is what the core is queried
        // with.
        TestigosBot.Testigo t = TestigosBot.de(a, "Lirio");
        assertNotNull(t);
        JSONObject bot = new JSONObject(Nucleo.botConsulta(t.testigo));
        assertEquals("Activo", bot.getString("estado"));
        assertTrue(AjustesBot.de(a, "Lirio").on);

        // Closed and opened again: the same settings, the bot still running.
        assertTrue(Dispositivo.toca(raiz, "Close"));
        // With the window closed, its title is no longer on screen.
        assertNull(Dispositivo.vista(raiz, "Bot · Lirio"));
        JuegoBot.abreVentanaBot(a);
        fila = (View) Dispositivo.vista(raiz, "Hunting radius").getParent();
        assertNotNull(Dispositivo.vista(fila, "155"));
        // The stop button comes back on reopening, which shows the bot kept running; it may take
        // up to 5 000 ms to appear.
        assertTrue(Dispositivo.hasta(() -> Dispositivo.vista(raiz, "Stop the bot") != null, 5_000));
    }

    @Test
    public void siElNucleoNoLoArrancaLaVentanaDiceElMotivo() throws Exception {
        // Brisa carries no potions: the core refuses her bot.
        ActivityController<XServerDisplayActivity> c = JuegoBot.juego("Brisa");
        Activity a = c.get();
        View raiz = JuegoBot.abreVentanaBot(a);
        assertTrue(Dispositivo.toca(raiz, "Start the bot"));
        // The expected reason is built from the code "sin_pociones", so it follows the current
        // wording.
        String motivo = TextosBot.motivo(a, "sin_pociones", "");
        // Both must show: the reason, and the start button back in place.
        assertTrue(Dispositivo.pantalla(a), Dispositivo.hasta(() -> Dispositivo.vista(raiz, motivo) != null
                && Dispositivo.vista(raiz, "Start the bot") != null, 10_000));
        assertNotNull(Dispositivo.vista(raiz, "The bot is off."));
        // A refused bot leaves no testigo and its on setting stays false.
        assertNull(TestigosBot.de(a, "Brisa"));
        assertFalse(AjustesBot.de(a, "Brisa").on);
    }
}
