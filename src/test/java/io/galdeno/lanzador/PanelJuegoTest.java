/*
 * Drives the in-game panel through the match fixture inherited from EnPartida: most tests call
 * abrePanel, tap labels with toca, and compare the texts of a row, as fila returns them, with the
 * values the core serves. ajusta changes a named value first, and the screens checked afterwards
 * show its effect, such as a character's level or an extra section. espera and esperaFila wait for
 * a text or a row to appear, so they stand between an action and any check of what the action
 * changed. The Points: 350 text serves as a marker that the panel is on screen.
 */
package io.galdeno.lanzador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.galdeno.Dispositivo;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The Sand & Steel panel from the menu: its rail and the sections of the first categories, jobs G34–G43. */
@RunWith(RobolectricTestRunner.class)
// The same sandbox as the start's: the native core loads once per JVM.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanelJuegoTest extends EnPartida {

    @Test
    public void abreYCambiaDeSeccion() throws Exception {
        // Set before the panel opens, so the extra section name is already among the Events tabs
        // checked further down.
        ajusta("panel_nueva", "Sky Races");
        abrePanel();
        // The first row is the category rail, the second the Adventure tabs; TOWER, the first
        // tab's heading, is what shows on opening.
        assertEquals(List.of("Adventure", "Rewards", "Social", "PvP", "Events"), fila("Adventure"));
        assertEquals(List.of("Tower", "Ladder", "Dungeons", "Uniques"), fila("Ladder"));
        assertNotNull(texto("TOWER"));
        toca("PvP");
        // Duels and Moba open from their own menu cells, not as tabs.
        assertEquals(List.of("Battle arena", "Fortress war", "Hardcore"), fila("Fortress war"));
        assertNotNull(texto("BATTLE ARENA"));
        toca("Events");
        assertEquals(List.of("Roc Horde", "Sky Races"), fila("Roc Horde"));
        // A section the server offers that this app doesn't know yet.
        toca("Sky Races");
        assertNotNull(pantalla(), texto("Nothing here yet. This section is on its way."));

        // Without the core's d3d9 layer the cell opens the game's own window instead.
        toca("Close");
        // The points text is gone once Close has taken effect, which must hold before the switch
        // is changed.
        assertNull(texto("Points: 350"));
        ajusta("panel_dll", "0");
        // Lets 1.5 s of device time pass so the new value is in place before the ss cell is tapped
        // again.
        Dispositivo.pasa(1500);
        menu("ss");
        assertNull(texto("Points: 350"));
        // One log line for window 129 and an empty key list show that the cell opened a game
        // window and pressed no key.
        assertEquals(1, veces("[nucleo] game window 129 open"));
        assertEquals(List.of(), xServer.keyboard.getRecentEvents());
    }

    @Test
    public void torre() throws Exception {
        abrePanel();
        assertNotNull(texto("The Endless Tower"));
        // A dash means no floor yet this week; after entering, both the current floor and the
        // weekly best read 1.
        assertEquals(List.of("Best floor this week", "—"), fila("Best floor this week"));
        toca("Enter the Tower");
        espera("You are on floor");
        assertEquals(List.of("You are on floor", "1"), fila("You are on floor"));
        assertEquals(List.of("Best floor this week", "1"), fila("Best floor this week"));
        // On a floor there is only Leave.
        assertNull(texto("Enter the Tower"));
        // Leave brings back the entry button and drops the floor row before the Ladder tab is
        // checked.
        toca("Leave");
        espera("Enter the Tower");
        assertNull(texto("You are on floor"));
        toca("Ladder");
        // A ladder row holds the rank and name, then two numbers from the served data.
        assertEquals(List.of("1.  Brenna", "18", "2100"), fila("1.  Brenna"));
    }

    @Test
    public void mazmorras() throws Exception {
        // A character below Hollow Keep's levels.
        ajusta("nivel", "42");
        abrePanel();
        toca("Dungeons");
        // With level 42 the 1–40 dungeon reads Available and the 60–90 one reads Level too low.
        assertEquals(List.of("Sunken Crypt", "1–40", "Available"), fila("Sunken Crypt"));
        assertEquals(List.of("Hollow Keep", "60–90", "Level too low"), fila("Hollow Keep"));
        // The tower has its own section.
        assertNull(texto("Endless Tower"));
        // Enter with no row selected only shows a prompt, so a dungeon has to be picked before
        // entering.
        toca("Enter");
        espera("Pick a dungeon first.");
        toca("Sunken Crypt");
        toca("Enter");
        // The row's status turns to Inside after entering and back to Available after Leave;
        // esperaFila waits for each change.
        esperaFila("Sunken Crypt", "Sunken Crypt", "1–40", "Inside");
        toca("Leave");
        esperaFila("Sunken Crypt", "Sunken Crypt", "1–40", "Available");
    }

    @Test
    public void unicos() throws Exception {
        abrePanel();
        toca("Uniques");
        // Names of mobs and regions from the client's catalogue.
        espera("Young Tiger   65%");
        assertEquals(List.of("Young Tiger", "Red Canyon", "65%"), fila("Red Canyon"));
        assertEquals(List.of("Oasis Serpent", "Dune Sea · East", "30%"), fila("Dune Sea · East"));
        assertEquals(List.of("1.  Brenna  · aggro", "54500"), fila("1.  Brenna  · aggro"));
        // Refresh changes both the percentage, 65% to 50%, and the top score, 54500 to 67000.
        toca("Refresh");
        espera("Young Tiger   50%");
        assertEquals(List.of("1.  Brenna  · aggro", "67000"), fila("1.  Brenna  · aggro"));
    }

    @Test
    public void logros() throws Exception {
        abrePanel();
        toca("Rewards");
        assertEquals(List.of("Achievements", "Titles", "Points shop", "Daily gift"), fila("Achievements"));
        // The points row is found by its value text, not by its label.
        assertEquals(List.of("Points", "350   (earned in total: 1200)"), fila("350   (earned in total: 1200)"));
        toca("Realm First");
        assertNotNull(texto("First on the server to kill this unique."));
        assertEquals(List.of("Reward", "100 points"), fila("100 points"));
        toca("Back");
        assertNull(texto("First on the server to kill this unique."));
        // Titles are the game's own screen: the panel gives way to it.
        toca("Titles");
        assertNull(texto("Points: 350"));
    }

    @Test
    public void tiendaDePuntos() throws Exception {
        abrePanel();
        toca("Rewards");
        toca("Points shop");
        // The client's names and icons for the rewards.
        espera("Return Scroll (grade 1)  x5");
        List<String> fila = fila("Return Scroll (grade 1)  x5");
        assertEquals(List.of("Return Scroll (grade 1)  x5", "250"), fila);
        ImageView icono = (ImageView) ((ViewGroup) texto("Return Scroll (grade 1)  x5").getParent()).getChildAt(0);
        // The icon may arrive later than the row, so its drawable is polled for up to 2 s.
        assertTrue(Dispositivo.hasta(() -> icono.getDrawable() != null, 2000));
        toca("Redeem");
        espera("Pick a reward first.");
        toca("Sword (grade 6)");
        toca("Redeem");
        // The sword is refused and the balance stays 350; the potion then takes 100 points, 350 −
        // 100 = 250, shown both in the header and in the points row.
        espera("Not enough points");
        assertNotNull(texto("Points: 350"));
        toca("HP Potion (grade 3)  x10");
        toca("Redeem");
        espera("Points: 250");
        assertEquals(List.of("Your points", "250   (earned in total: 1200)"), fila("Your points"));
    }

    @Test
    public void buscarGrupo() throws Exception {
        abrePanel();
        toca("Social");
        assertEquals(List.of("Group finder", "Mercenaries", "Custom mode"), fila("Group finder"));
        assertEquals(List.of("Sunken Crypt", "1–40", "2"), fila("Sunken Crypt"));
        // Join with nothing selected only prompts; a destination row has to be tapped first.
        toca("Join");
        espera("Pick a destination first.");
        toca("Sunken Crypt");
        toca("Join");
        espera("Vote Yes");
        assertEquals(List.of("Lirio  · leader", "87", "—"), fila("Lirio  · leader"));
        // The room line counts three people and shows a vote; voting Yes brings the count to 3/3.
        assertTrue(pantalla(), pantalla().contains("Sunken Crypt — 3 in the room   ·   VOTE: "));
        toca("Vote Yes");
        espera("Vote passed — going in now (3/3)");
    }

    @Test
    public void arena() throws Exception {
        // A character within the arena's levels.
        ajusta("nivel", "42");
        abrePanel();
        toca("PvP");
        assertEquals(List.of("Your team", "—"), fila("Your team"));
        // At level 42 the sign-up button starts enabled, and after signing up the count reads 6 /
        // 16.
        assertTrue(texto("Sign up").isEnabled());
        toca("Sign up");
        espera("Red");
        assertEquals(List.of("Signed up", "6 / 16"), fila("Signed up"));
        toca("Leave");
        espera("Sign up");
        assertEquals(List.of("Your team", "—"), fila("Your team"));

        // A character above the arena's level band can't sign up, and is told why.
        ajusta("nivel", "70");
        // After the window is reset and half a second passes, switching to Hardcore and back
        // reloads the arena tab with level 70.
        ajusta("ventana", "reinicia");
        Dispositivo.pasa(500);
        toca("Hardcore");
        toca("Battle arena");
        espera("Sign up");
        // At level 70 the button stays disabled and a message gives the reason.
        assertFalse(texto("Sign up").isEnabled());
        espera("Your level is outside the band");
    }

    @Test
    public void mercenarios() throws Exception {
        abrePanel();
        toca("Social");
        toca("Mercenaries");
        assertEquals(List.of("Garrick", "40", "10–25%"), fila("Garrick"));
        toca("Garrick");
        espera("Garrick, the Bold");
        assertEquals(List.of("Class", "Warrior"), fila("Class"));
        assertEquals(List.of("Share of the loot", "10–25%   (asks 17%)"), fila("Share of the loot"));
        espera("Dune Sea · North");
        assertEquals(List.of("Rival", "Selene"), fila("Rival"));
        toca("Back");
        assertEquals(List.of("Vasha", "61", "20–40%"), fila("Vasha"));
    }

    @Test
    public void premioDiario() throws Exception {
        abrePanel();
        toca("Rewards");
        toca("Daily gift");
        espera("Day 1    HP Potion (grade 1)  x20");
        assertNotNull(texto("TODAY"));
        assertTrue(texto("Claim").isEnabled());
        toca("Claim");
        espera("Claimed");
        // Claimed once: the button stays off until tomorrow.
        assertFalse(texto("Claimed").isEnabled());
        assertNull(texto("TODAY"));
        assertTrue(pantalla().contains("   ·   come back tomorrow"));
        // Today's day of the month, from the device calendar, must be in the comma-separated list
        // of days claimed this month.
        String hoy = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        assertTrue(fila("Claimed this month").get(1), List.of(fila("Claimed this month").get(1).split(", ")).contains(hoy));
    }
}
