/*
 * Plays through each mode screen the panel offers, starting from either the panel's rail or a menu
 * cell, and checks that each action changes the rows and buttons as expected. Several tests switch
 * a value with ajusta, reset the window with ajusta("ventana", "reinicia"), let half a second
 * pass, and then revisit a tab so that it redraws under the new condition. The custom mode test
 * follows the skill bubbles view through the mode's start and its two ends.
 */
package io.galdeno.lanzador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import io.galdeno.Dispositivo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The panel's game modes: Roc Horde, duels, fortress war, Hardcore, Moba and Custom mode, jobs G44–G49. */
@RunWith(RobolectricTestRunner.class)
// The same sandbox as the start's: the native core loads once per JVM.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanelModosTest extends EnPartida {

    @Test
    public void horda() throws Exception {
        abrePanel();
        toca("Events");
        // The leaderboard row lists rank and name, phase, then time and score.
        assertEquals(List.of("1.  Calla", "P3", "24:40 · 41200"), fila("1.  Calla"));
        toca("Start run");
        // The run's HUD over the game, and its stats in the panel.
        espera("Roc Horde · Phase 1");
        assertEquals(List.of("Run level", "1 / 99"), fila("Run level"));
        // A level every 6 s of the run brings three augments to choose from.
        assertTrue(pantalla(), Dispositivo.hasta(() -> texto("Choose") != null, 120_000));
        espera("Level up! Choose an augment");
        View titulo = texto("Level up! Choose an augment");
        // The cards are the second child of the title's parent; three are expected.
        ViewGroup cartas = (ViewGroup) ((ViewGroup) titulo.getParent()).getChildAt(1);
        assertEquals(3, cartas.getChildCount());
        // Choose with no card picked only shows a prompt.
        toca("Choose");
        espera("Pick an augment first.");
        // The first text of the first card is its name, which must reappear beside rank 1 after it
        // is picked.
        String aumento = Dispositivo.textos(cartas.getChildAt(0)).get(0);
        cartas.getChildAt(0).performClick();
        espera("rank 1");
        assertEquals(List.of(aumento, "rank 1"), fila("rank 1"));
        toca("Leave run");
        espera("Start run");
        assertNull(texto("Roc Horde · Phase 1"));
        assertTrue(pantalla(), pantalla().contains(".  Lirio"));
    }

    @Test
    public void duelos() throws Exception {
        entra();
        menu("duelos");
        espera("DUELS   ·   the Jangan arena, for silk");
        // Alone: no rail, no tabs.
        assertNull(texto("Adventure"));
        assertEquals(List.of("Your silk", "1500"), fila("Your silk"));
        // The incoming challenge row shows the stake and status, with accept and counter buttons
        // beside it.
        assertEquals(List.of("#1  Torvald  vs  Lirio  · challenged", "200", "Challenged"), fila("#1  Torvald  vs  Lirio  · challenged"));
        assertNotNull(texto("Accept 200"));
        assertNotNull(texto("Counter 100"));
        toca("Reject");
        espera("Challenge Brenna");
        assertNull(texto("#1  Torvald  vs  Lirio  · challenged"));
        toca("Challenge Brenna");
        espera("#3  Lirio  vs  Brenna  · you challenge");
        // The new outgoing challenge carries a stake of 100 and can be withdrawn.
        assertEquals("100", fila("#3  Lirio  vs  Brenna  · you challenge").get(1));
        assertNotNull(texto("Withdraw"));

        // No player tapped in the world: nobody to challenge.
        ajusta("duelo_objetivo", "");
        // The window is reset so the duel screen redraws with the empty target.
        ajusta("ventana", "reinicia");
        Dispositivo.pasa(500);
        toca("Close");
        menu("duelos");
        espera("Reject");
        toca("Reject");
        espera("Challenge");
        // With no target the challenge button is shown but disabled.
        assertFalse(texto("Challenge").isEnabled());
    }

    @Test
    public void guerra() throws Exception {
        abrePanel();
        toca("PvP");
        toca("Fortress war");
        assertEquals(List.of("Your side", "Not in the war"), fila("Your side"));
        assertEquals(List.of("Status", "Open, waiting for the next assault"), fila("Status"));
        toca("Request assault");
        // Requesting an assault queues the player, and the rival guild's name appears on the
        // screen.
        esperaFila("Your side", "Your side", "Queued for the next assault");
        assertTrue(pantalla().contains("Iron Lotus"));
        toca("Leave queue");
        esperaFila("Your side", "Your side", "Not in the war");
        assertNotNull(texto("Request assault"));

        // Without a guild there is nothing to do in the war.
        ajusta("clan", "");
        ajusta("ventana", "reinicia");
        Dispositivo.pasa(500);
        toca("Hardcore");
        toca("Fortress war");
        // With the guild set empty, the side row explains why, and no request button is offered.
        esperaFila("Your side", "Your side", "You have no guild");
        assertNull(texto("Request assault"));
    }

    @Test
    public void hardcore() throws Exception {
        abrePanel();
        toca("PvP");
        toca("Hardcore");
        // Entering raises the count inside from 23 to 24 and records 1 of 3 daily entries; leaving
        // brings the count back to 23.
        assertEquals(List.of("Inside now", "23 / 50"), fila("Inside now"));
        toca("Enter Hardcore");
        espera("HARDCORE WORLD   ·   you are inside");
        assertEquals(List.of("Inside now", "24 / 50"), fila("Inside now"));
        assertEquals(List.of("Your entries today", "1 / 3"), fila("Your entries today"));
        toca("Leave Hardcore");
        espera("Enter Hardcore");
        assertEquals(List.of("Inside now", "23 / 50"), fila("Inside now"));
    }

    @Test
    public void moba() throws Exception {
        entra();
        menu("moba");
        // The Moba screen opens alone, without the rail, and its queue button only answers Coming
        // soon.
        espera("MOBA   ·   COMING SOON");
        assertNull(texto("Adventure"));
        toca("Join queue");
        espera("Coming soon");
    }

    @Test
    public void modoCustom() throws Exception {
        abrePanel();
        // The bubbles view is fetched once and then checked across the mode's start and its two
        // ways of ending.
        BurbujasGaldeNo burbuja = (BurbujasGaldeNo) busca(capa, v -> v instanceof BurbujasGaldeNo);
        toca("Close");
        assertTrue(seVe(burbuja));
        menu("ss");
        toca("Social");
        toca("Custom mode");
        // The panel gives way to the game's free mode: the controls clear.
        assertNull(texto("Points: 350"));
        // The panel's state reports the custom flag while the mode runs.
        assertTrue(panel().optBoolean("custom"));
        Dispositivo.pasa(300);
        assertFalse(seVe(burbuja));
        // The back coin ends it.
        imagen("menu/volver.png").performClick();
        Dispositivo.pasa(600);
        assertFalse(panel().optBoolean("custom"));
        assertTrue(seVe(burbuja));
        // It also ends when the game turns it off.
        menu("ss");
        toca("Custom mode");
        Dispositivo.pasa(300);
        assertFalse(seVe(burbuja));
        // Resetting the window from the game's side ends the mode; up to 3 s is allowed for the
        // bubbles to show again.
        ajusta("ventana", "reinicia");
        assertTrue(Dispositivo.hasta(() -> seVe(burbuja), 3000));
    }
}
