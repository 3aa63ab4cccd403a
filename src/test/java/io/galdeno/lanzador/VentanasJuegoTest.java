/*
 * Drives the game screen under Robolectric to check each window the app draws for the game,
 * tapping real views the way a player would. Each test calls entra() first, which fills the shared
 * fields juego and a. A window is then opened either through menu(icon) or by setting the
 * nucleo.ventana property with abrePorElJuego. Taps go through pulsa, which sends a down and an up
 * MotionEvent to the root view. Results are polled with hasta, or with hastaReal for waits on the
 * wall clock. version() reads the core's window version before and after a tap to prove that a
 * disabled control sent no command.
 */
package io.galdeno.lanzador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import io.galdeno.Dispositivo;
import io.galdeno.Partida;
import io.galdeno.XServerDisplayActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

/**
 * The game's windows that the app draws itself (G51–G68), on the game screen as a player meets
 * them: a menu cell opens a window, or the game opens it by itself (nucleo.ventana); each tap
 * goes through the window's real controls and the core's next ventana() answer is redrawn.
 */
@RunWith(RobolectricTestRunner.class)
public class VentanasJuegoTest {

    /**
     * Kept so cierra can take the activity down. It stays null until entra runs, so a test that
     * fails before entering leaves nothing to close.
     */
    private ActivityController<XServerDisplayActivity> juego;
    /**
     * The game activity taken from juego. Every view lookup starts from its decor view through
     * raiz().
     */
    private XServerDisplayActivity a;

    @Before
    public void reinicia() {
        // The core's windows start over with the next game (consumed at its first ventana()).
        System.setProperty("nucleo.ventana", "reinicia");
        // The windows' rules below are worked out for a character of level 42.
        System.setProperty("nucleo.nivel", "42");
    }

    /**
     * Runs after each test. It also clears the key that abrePorElJuego set during the test, so a
     * later test or class does not start with a window already queued.
     */
    @After
    public void cierra() {
        System.clearProperty("nucleo.ventana");
        System.clearProperty("nucleo.nivel");
        // Winds the activity back through its lifecycle in reverse order: pause, then stop, then
        // destroy.
        if (juego != null) juego.pause().stop().destroy();
    }

    // ---------------------------------------------------------------- G51 popup frame

    @Test
    public void g51MarcoDelPopupConSuPestanaYLaCruzQueCierra() throws Exception {
        entra();
        menu("char");
        assertTrue(pantalla(), hasta(() -> ve("Character") && ve("Stat points")));
        // The frame's cross is found by its text "Close". The next wait holds until the character
        // rows have left the screen.
        toca(la("Close"));
        assertTrue(pantalla(), hasta(() -> !ve("Stat points")));
        menu("quest");
        assertTrue(pantalla(), hasta(() -> ve("Quests") && ve("Wolves at the Gate")));
        // Opening the quest window put the character window away, so only the quest window is
        // shown.
        assertFalse(ve("Character"));
    }

    // ---------------------------------------------------------------- G52 stat points

    @Test
    public void g52ElMasGastaUnPuntoSoloMientrasQuedan() throws Exception {
        entra();
        menu("char");
        assertTrue(pantalla(), hasta(() -> ve("Stat points")));
        // The core's starting values at this level are 6 unspent points and Strength 62. One +
        // should turn them into 5 and 63.
        assertEquals("6", valor("Stat points"));
        assertEquals("62", valor("Strength"));
        toca(junto("Strength", "+"));
        assertTrue(pantalla(), hasta(() -> "5".equals(valor("Stat points")) && "63".equals(valor("Strength"))));
        // Spends the five points left on Intelligence. With i from 5 down to 1, the expected
        // remainder is i−1: 4, 3, 2, 1, 0. quedan is a final copy because the lambda needs an
        // effectively final value.
        for (int i = 5; i > 0; i--) {
            final String quedan = String.valueOf(i - 1);
            toca(junto("Intelligence", "+"));
            assertTrue(pantalla(), hasta(() -> quedan.equals(valor("Stat points"))));
        }
        // Five taps brought Intelligence to 46, so it started at 41.
        assertEquals("46", valor("Intelligence"));
        View mas = junto("Strength", "+");
        assertFalse("+ stays enabled without points", mas.isEnabled());
        // With 0 points left the + is disabled. An unchanged version after tapping it shows the
        // tap produced no command.
        long v = version();
        toca(mas);
        assertEquals("a + without points reached the core", v, version());
        assertEquals("63", valor("Strength"));
    }

    // ---------------------------------------------------------------- G53 actions

    @Test
    public void g53UnaAccionVaAlJuegoYElToqueLargoDiceSuNombre() throws Exception {
        entra();
        menu("action");
        assertTrue(pantalla(), hasta(() -> ve("Actions") && ve("Emotes") && ve("Sit")));
        toca(la("Sit"));
        // Sit toggles to Stand: the same cell now shows the other action.
        assertTrue(pantalla(), hasta(() -> ve("Stand") && !ve("Sit")));
        long v = version();
        // The 800 ms hold is a long press. It must only show the action's name as a toast; the
        // unchanged version shows nothing was sent.
        mantiene(la("Greet"));
        assertEquals("Greet", ShadowToast.getTextOfLatestToast());
        assertEquals("a long press sent the action", v, version());
    }

    // ---------------------------------------------------------------- G54 party and settings

    @Test
    public void g54VentanaDePartyYSusAjustes() throws Exception {
        entra();
        menu("party");
        assertTrue(pantalla(), hasta(() -> ve("You are not in a party")));
        // The summary line before any change: shared EXP and shared loot.
        assertTrue(ve("Shared EXP   ·   Shared loot"));
        toca(la("Settings"));
        assertTrue(pantalla(), hasta(() -> ve("Party settings") && ve("◆  Shared")));
        // Picking Own marks it with ◆. The invite switch is the last child of its row, found with
        // control().
        toca(la("◇  Own"));
        assertTrue(pantalla(), hasta(() -> ve("◆  Own")));
        toca(control("Any member can invite"));
        // Apply closes the settings and redraws the summary with Own EXP and the header with
        // "invites open".
        toca(la("Apply"));
        assertTrue(pantalla(), hasta(() -> !ve("Party settings") && ve("Own EXP   ·   Shared loot")
                && ve("Party  ·  invites open")));
        // Invite adds Brenna, which replaces the "not in a party" text.
        toca(la("Invite"));
        assertTrue(pantalla(), hasta(() -> ve("Brenna") && !ve("You are not in a party")));
        // Once in a party, Settings is disabled and a tap on it must leave the version as it was.
        View ajustes = la("Settings");
        assertFalse("Settings enabled in a party", ajustes.isEnabled());
        long v = version();
        toca(ajustes);
        assertEquals("a disabled Settings reached the core", v, version());
        assertFalse(ve("Party settings"));
        // Kick removes Brenna, and the window returns to its empty-party text.
        toca(la("Kick"));
        assertTrue(pantalla(), hasta(() -> !ve("Brenna") && ve("You are not in a party")));
    }

    // ---------------------------------------------------------------- G55 split a stack

    @Test
    public void g55DividirUnMontonEntreUnoYElMaximo() throws Exception {
        entra();
        abrePorElJuego("dividir");
        assertTrue(pantalla(), hasta(() -> ve("Split stack") && ve("50 in the stack")));
        // Searched inside the split window only, so a "1" shown elsewhere is not taken for the
        // quantity.
        TextView cantidad = (TextView) en(ventana(DividirMontonGaldeNo.class), "1");
        // At 1, − stays at 1, the lower bound max(1, min).
        toca(la("−"));
        assertEquals("below max(1, min)", "1", cantidad.getText().toString());
        SeekBar barra = (SeekBar) busca(raiz(), x -> x instanceof SeekBar && x.isShown());
        // A tap one pixel from the bar's right end sets the maximum. That is 49 for a stack of 50,
        // since at least one item must stay.
        tocaEn(barra, barra.getWidth() - 1);
        assertEquals("49", cantidad.getText().toString());
        // + at the maximum keeps 49.
        toca(la("+"));
        assertEquals("past max", "49", cantidad.getText().toString());
        toca(la("Split"));
        assertTrue(pantalla(), hasta(() -> !ve("Split stack")));
        // After 49 are split off, the stack holds 1, so Split is disabled when the window opens
        // again.
        abrePorElJuego("dividir");
        assertTrue(pantalla(), hasta(() -> ve("1 in the stack")));
        assertFalse("a stack of one can be split", la("Split").isEnabled());
    }

    // ---------------------------------------------------------------- G56 find a party

    @Test
    public void g56BuscarPartyConPaginasNivelesUnirseYSusurrar() throws Exception {
        entra();
        menu("partymatch");
        // Two pages of ads. On the first page ◀ is disabled, and on the last page ▶ is.
        assertTrue(pantalla(), hasta(() -> ve("Find a party") && ve("1 / 2")));
        assertFalse(la("◀").isEnabled());
        toca(la("▶"));
        assertTrue(pantalla(), hasta(() -> ve("2 / 2")));
        assertFalse(la("▶").isEnabled());
        toca(la("◀"));
        assertTrue(pantalla(), hasta(() -> ve("1 / 2")));

        // Shown EditTexts in tree order: the name at 0, the lowest level at 1, the highest level
        // at 2.
        List<EditText> campos = campos();
        long v = version();
        escribe(campos.get(1), "0", true);
        escribe(campos.get(2), "111", true);
        // Levels 0 and 111 lie outside 1–110, so confirming them must send nothing. The unchanged
        // version proves it.
        assertEquals("a level outside 1–110 reached the core", v, version());
        escribe(campos.get(2), "30", true);
        escribe(campos.get(0), "Yun", true);
        toca(la("Search"));
        assertTrue(pantalla(), hasta(() -> !ve("Brenna") && ve("1 / 1")));
        // The rejected 0 did not stick: the lowest-level field shows 1 again, while the accepted
        // 30 remains in the other field.
        assertEquals("1", campos.get(1).getText().toString());
        assertEquals("30", campos.get(2).getText().toString());
        // A row's full text joins the party fields with "  ·  ", which is why it is matched whole
        // in the list of texts.
        assertTrue(pantalla(), textos().contains("Thieves  ·  European  ·  3/8  ·  2~22  ·  №149"));
        // Join stays disabled until a row is selected.
        assertFalse(la("Join").isEnabled());

        // The name field also holds "Yun" (an EditText is a TextView), so ultima takes the last
        // match in tree order.
        toca(ultima("Yun"));
        assertTrue(pantalla(), hasta(() -> la("Join").isEnabled() && la("Whisper").isEnabled()));
        toca(la("Whisper"));
        toca(la("Join"));
        assertTrue(pantalla(), hasta(() -> ve("Joining party")));
        // The join completes on the core's wall clock, hence hastaReal. Both the wait window and
        // the find window must be gone.
        assertTrue(pantalla(), hastaReal(() -> !ve("Joining party") && !ve("Find a party")));
        // With the windows gone the chat is back, with the leader's whisper.
        assertTrue(pantalla(), hasta(() -> pantalla().contains("Hi! Want to join our party?")));
        menu("party");
        // The party window marks the leader with ★ and lists Lirio as a member.
        assertTrue(pantalla(), hasta(() -> ve("★ Yun") && ve("Lirio")));
    }

    // ---------------------------------------------------------------- G57 post / edit an ad

    @Test
    public void g57AnunciarYEditarUnaPartyConSuTitulo() throws Exception {
        entra();
        menu("partymatch");
        assertTrue(pantalla(), hasta(() -> ve("Find a party") && la("Post").isEnabled()));
        assertFalse(la("Edit").isEnabled());
        toca(la("Post"));
        assertTrue(pantalla(), hasta(() -> ve("Post your party")));
        // The post window sits over the find window, so its title field is the last shown
        // EditText.
        EditText titulo = campos().get(campos().size() - 1);
        // Typed, not confirmed: Post must flush the field first.
        escribe(titulo, "Tower run tonight", false);
        // ultima picks the post window's own Post button, not the find window's button of the same
        // name.
        toca(ultima("Post"));
        assertTrue(pantalla(), hasta(() -> !ve("Post your party") && ve("Tower run tonight")));
        // After posting, Edit turns on and Post turns off, since the player already has an ad.
        assertTrue(la("Edit").isEnabled());
        assertFalse(la("Post").isEnabled());

        toca(la("Edit"));
        assertTrue(pantalla(), hasta(() -> ve("Edit your ad") && ve("Save")));
        // The edit window opens with the current title already filled in.
        EditText otro = campos().get(campos().size() - 1);
        assertEquals("Tower run tonight", otro.getText().toString());
        escribe(otro, "Tower run at nine", false);
        toca(la("Save"));
        assertTrue(pantalla(), hasta(() -> !ve("Edit your ad") && ve("Tower run at nine") && !ve("Tower run tonight")));
    }

    // ---------------------------------------------------------------- G58 auto match

    @Test
    public void g58EmparejarSoloUneAUnaPartyQueEncaja() throws Exception {
        entra();
        menu("partymatch");
        assertTrue(pantalla(), hasta(() -> ve("Find a party") && la("Auto match").isEnabled()));
        toca(la("Auto match"));
        assertTrue(pantalla(), hasta(() -> ve("Race") && ve("Find")));
        // ultima takes the auto-match window's choices, not the same words shown elsewhere on
        // screen. Find turns on only after they are picked.
        toca(ultima("Quests"));
        toca(ultima("Any"));
        assertTrue(pantalla(), hasta(() -> la("Find").isEnabled()));
        toca(la("Find"));
        // Find swaps the match window for the joining wait.
        assertTrue(pantalla(), hasta(() -> ve("Joining party") && !ve("Race")));
        assertTrue(pantalla(), hastaReal(() -> !ve("Joining party")));
        menu("party");
        // The matched party is the one led by Hao.
        assertTrue(pantalla(), hasta(() -> ve("★ Hao")));
    }

    // ---------------------------------------------------------------- G59 join request

    @Test
    public void g59PeticionDeUnirseSeAceptaOSeRechaza() throws Exception {
        entra();
        abrePorElJuego("partyPeticion");
        assertTrue(pantalla(), hasta(() -> ve("Join request") && ve("Brenna wants to join your party")));
        // valor is read inside the request window, so a "Level" or "Race" label elsewhere cannot
        // answer.
        View peticion = ventana(PartyPeticionGaldeNo.class);
        assertEquals("40", valor(peticion, "Level"));
        assertEquals("Chinese", valor(peticion, "Race"));
        assertEquals("Westgate", valor(peticion, "Location"));
        assertEquals("Iron Lotus", valor(peticion, "Guild"));
        assertEquals("Blade  ·  Fire", valor(peticion, "Masteries"));
        toca(la("Accept"));
        assertTrue(pantalla(), hasta(() -> !ve("Join request")));
        abrePorElJuego("partyPeticion");
        assertTrue(pantalla(), hasta(() -> ve("Torvald wants to join your party")));
        toca(la("Refuse"));
        assertTrue(pantalla(), hasta(() -> !ve("Join request")));
        menu("party");
        // Brenna was accepted and Torvald refused, leaving Lirio as leader with Brenna.
        assertTrue(pantalla(), hasta(() -> ve("Brenna") && ve("★ Lirio")));
        assertFalse(ve("Torvald"));
    }

    // ---------------------------------------------------------------- G60 joining

    @Test
    public void g60EsperaParaUnirseConSuBarra() throws Exception {
        entra();
        abrePorElJuego("partyUnion");
        assertTrue(pantalla(), hasta(() -> ve("Joining party") && ve("Waiting for the party leader to answer…")));
        // The bar is searched only inside the joining window.
        MedidorGaldeNo barra = (MedidorGaldeNo) busca(ventana(UnionPartyGaldeNo.class),
                x -> x instanceof MedidorGaldeNo);
        float antes = relleno(barra);
        // The fill is read through reflection and must grow within hasta's wait, showing the bar
        // moves.
        assertTrue("the bar stands still at " + antes, hasta(() -> relleno(barra) > antes));
        // The answer arrives on the core's wall clock, hence hastaReal.
        assertTrue(pantalla(), hastaReal(() -> !ve("Joining party")));
        menu("party");
        assertTrue(pantalla(), hasta(() -> ve("★ Brenna")));
    }

    // ---------------------------------------------------------------- G61 invitation

    @Test
    public void g61InvitacionSeAceptaOSeRechaza() throws Exception {
        entra();
        abrePorElJuego("partyInvitacion");
        // The invitation states the inviter's party rules in one line.
        assertTrue(pantalla(), hasta(() -> ve("Brenna invites you to a party")
                && ve("Own EXP  ·  Free-for-all loot  ·  invites open")));
        toca(la("Accept"));
        assertTrue(pantalla(), hasta(() -> !ve("Brenna invites you to a party")));
        abrePorElJuego("partyInvitacion");
        assertTrue(pantalla(), hasta(() -> ve("Torvald invites you to a party")));
        toca(la("Refuse"));
        assertTrue(pantalla(), hasta(() -> !ve("Torvald invites you to a party")));
        menu("party");
        // Accepting put Lirio in Brenna's party with her rules. Torvald's refusal added nobody.
        assertTrue(pantalla(), hasta(() -> ve("★ Brenna") && ve("Party  ·  invites open")));
        assertFalse(ve("Torvald"));
    }

    // ---------------------------------------------------------------- G62 skills

    @Test
    public void g62HabilidadesSubeUnaMaestriaYBloqueadaDiceElMotivo() throws Exception {
        entra();
        menu("skills");
        // Blade needs level 43 while the character is 42. 5000 skill points are available at the
        // start.
        assertTrue(pantalla(), hasta(() -> ve("Skills") && ve("Needs level 43") && ve("Skill points  5000")));
        long v = version();
        // A + on a blocked mastery only shows the reason in the row, and the version proves
        // nothing was sent.
        toca(junto("Blade", "+"));
        assertTrue(pantalla(), hasta(() -> ve("Blade  ·  Needs level 43")));
        assertEquals("a blocked + reached the core", v, version());
        toca(junto("Spear", "+"));
        // Spear's + spends 315 points (5000 → 4685) and shows Lv 21 beside Spear.
        assertTrue(pantalla(), hasta(() -> ve("Skill points  4685") && "Lv 21".equals(valor("Spear"))));
    }

    // ---------------------------------------------------------------- G63 trainer

    @Test
    public void g63AprenderConElMaestro() throws Exception {
        entra();
        abrePorElJuego("practica");
        assertTrue(pantalla(), hasta(() -> ve("Learn") && ve("SP needed  100") && ve("Sword Storm")));
        toca(la("Learn"));
        // After Learn, the trainer window no longer shows the cost line.
        assertTrue(pantalla(), hasta(() -> !ve("SP needed  100")));
        menu("skills");
        // 5000 − 100 = 4900 points left after learning.
        assertTrue(pantalla(), hasta(() -> ve("Skill points  4900")));
        // The skill learned is the fifth of the first mastery's row, now at rank 1, by the same name.
        List<View> ranuras = new ArrayList<>();
        // Gathers every long-clickable FrameLayout of the popup in tree order. The predicate
        // returns false so busca visits the whole tree.
        busca(ventana(PopupJuegoGaldeNo.class), v -> {
            if (v instanceof FrameLayout && v.isLongClickable()) ranuras.add(v);
            return false;
        });
        // Index 4 is the fifth slot; tapping it shows the learned skill's name and rank.
        toca(ranuras.get(4));
        assertTrue(pantalla(), hasta(() -> pantalla().contains("Sword Storm  ·  Lv 1")));
    }

    // ---------------------------------------------------------------- G64 quests

    @Test
    public void g64MisionesYSuListaCuyasFlechasNoPasanDelTope() throws Exception {
        entra();
        menu("quest");
        assertTrue(pantalla(), hasta(() -> ve("Letters for the Harbour")));
        // A quest's steps stay hidden until its ▸ is tapped.
        assertFalse(ve("·  Deliver the letters"));
        toca(junto("Letters for the Harbour", "▸"));
        assertTrue(pantalla(), hasta(() -> ve("·  Deliver the letters")));
        // Tapping a quest's name opens the quest list with its Map buttons and arrows.
        toca(la("Wolves at the Gate"));
        assertTrue(pantalla(), hasta(() -> ve("Map") && ve("▲")));
        View sube = la("▲");
        // At the top, ▲ is disabled and a tap on it must leave the version unchanged.
        assertFalse("▲ enabled at the top", sube.isEnabled());
        long v = version();
        toca(sube);
        assertEquals("▲ at the top reached the core", v, version());
        toca(la("▼"));
        // A single ▼ reaches the bottom here, which turns ▼ off.
        assertTrue(pantalla(), hasta(() -> !la("▼").isEnabled()));
        View lista = ventana(MisionesListaGaldeNo.class);
        // At the bottom the last quest is shown and the first has scrolled out of the list.
        assertNotNull(Dispositivo.vista(lista, "A Song for the Road"));
        assertNull(Dispositivo.vista(lista, "Wolves at the Gate"));
        v = version();
        toca(la("▼"));
        assertEquals("▼ at the bottom reached the core", v, version());
        // Map is searched beside Tiger Hunt inside the list window only.
        toca(junto(ventana(MisionesListaGaldeNo.class), "Tiger Hunt", "Map"));
        assertTrue(pantalla(), hasta(() -> ve("In progress · on the map")));
    }

    // ---------------------------------------------------------------- G65 reward / give up

    @Test
    public void g65CobrarUnaMisionYAbandonarOtra() throws Exception {
        entra();
        menu("quest");
        assertTrue(pantalla(), hasta(() -> ve("Wolves at the Gate")));
        // Reward beside a finished quest opens its details with the hunt at 10/10.
        toca(junto("Wolves at the Gate", "Reward"));
        assertTrue(pantalla(), hasta(() -> ve("Hunt grey wolves: 10/10")));
        // The details window's Reward is the last one in tree order, over the row's Reward.
        toca(ultima("Reward"));
        assertTrue(pantalla(), hasta(() -> !ve("Wolves at the Gate")));
        toca(junto("Letters for the Harbour", "Details"));
        assertTrue(pantalla(), hasta(() -> ve("Deliver the letters: 0/1") && ve("Give up")));
        toca(la("Give up"));
        assertTrue(pantalla(), hasta(() -> ve("Give up \"Letters for the Harbour\"?")));
        toca(la("Yes"));
        // Giving up removes the quest, and Bandit Trouble appears in the list.
        assertTrue(pantalla(), hasta(() -> !ve("Letters for the Harbour") && ve("Bandit Trouble")));
        menu("char");
        // Experience reflects the reward collected above.
        assertTrue(pantalla(), hasta(() -> "33.56 %".equals(valor("Experience"))));
    }

    // ---------------------------------------------------------------- G66 confirm

    @Test
    public void g66ConfirmarDiceNoOSi() throws Exception {
        entra();
        menu("party");
        assertTrue(pantalla(), hasta(() -> ve("Invite")));
        toca(la("Invite"));
        // Leave is only enabled once in a party.
        assertTrue(pantalla(), hasta(() -> ve("Brenna") && la("Leave").isEnabled()));
        toca(la("Leave"));
        assertTrue(pantalla(), hasta(() -> ve("Leave the party?")));
        // No closes the question and keeps the party, so Brenna is still listed.
        toca(la("No"));
        assertTrue(pantalla(), hasta(() -> !ve("Leave the party?")));
        assertTrue(ve("Brenna"));
        toca(la("Leave"));
        assertTrue(pantalla(), hasta(() -> ve("Leave the party?")));
        // Yes leaves the party, and the empty-party text returns.
        toca(la("Yes"));
        assertTrue(pantalla(), hasta(() -> !ve("Leave the party?") && ve("You are not in a party")));
    }

    // ---------------------------------------------------------------- G67 pets

    @Test
    public void g67OrdenesDeUnaMascota() throws Exception {
        entra();
        abrePorElJuego("v17");
        List<View> zonas = new ArrayList<>();
        // Pet zones are the shown views described "Pet commands". mascotas refills zonas on each
        // poll.
        assertTrue(hasta(() -> mascotas(zonas) == 2));
        toca(zonas.get(1));
        // The second pet's menu in its current mode offers Attack mode but not Follow me.
        View menu = emergente();
        assertNotNull(en(menu, "Attack mode"));
        assertNull(Dispositivo.vista(menu, "Follow me"));
        // Left margin before the order, used to see the pet's zone move.
        int antes = ((FrameLayout.LayoutParams) zonas.get(1).getLayoutParams()).leftMargin;
        // Attack target moves the second zone right. The wait re-reads zonas so it checks the view
        // now shown.
        toca(en(menu, "Attack target"));
        assertTrue(hasta(() -> mascotas(zonas) == 2
                && ((FrameLayout.LayoutParams) zonas.get(1).getLayoutParams()).leftMargin > antes));
        toca(zonas.get(1));
        menu = emergente();
        // After that order the menu offers Follow me instead of Attack target.
        assertNotNull(en(menu, "Follow me"));
        assertNull(Dispositivo.vista(menu, "Attack target"));
    }

    // ---------------------------------------------------------------- G68 auto-potion

    @Test
    public void g68AutoPocion() throws Exception {
        entra();
        abrePorElJuego("autopocion");
        // Starting thresholds are 50 % for HP and 30 % for MP.
        assertTrue(pantalla(), hasta(() -> ve("Auto-potion") && ve("50 %") && ve("30 %")));
        assertTrue(ve("In the bag: 120 HP potions · 80 MP potions"));
        // Each switch is the last child of its row. The steppers are found inside their rows' last
        // child.
        toca(control("Use potions by itself"));
        toca(en(control("HP potion below"), "+"));
        toca(en(control("MP potion below"), "−"));
        toca(control("Cure pills"));
        // One + raised HP to 55 and one − lowered MP to 25, so a step is 5. A switch shows "✓"
        // when on and "" when off.
        assertTrue(pantalla(), hasta(() -> "✓".equals(marca("Use potions by itself")) && "".equals(marca("Cure pills"))
                && ve("55 %") && ve("25 %")));
        toca(la("Close"));
        assertTrue(pantalla(), hasta(() -> !ve("Auto-potion")));
        // Reopened, the window keeps every value set before Close.
        abrePorElJuego("autopocion");
        assertTrue(pantalla(), hasta(() -> ve("Auto-potion") && ve("55 %") && ve("25 %")
                && "✓".equals(marca("Use potions by itself")) && "".equals(marca("Cure pills"))));
    }

    // ---------------------------------------------------------------- helpers

    /** Plays with Lirio and waits until the loading curtain has left: the character is in the world. */
    private void entra() throws Exception {
        // Partida.juego() starts the game activity. "HOW TO PLAY" belongs to the loading curtain,
        // which gets up to 30 s to leave.
        juego = Partida.juego();
        a = juego.get();
        assertTrue("the curtain never left:\n" + pantalla(),
                Dispositivo.hasta(() -> !pantalla().contains("HOW TO PLAY"), 30_000));
    }

    private View raiz() {
        return a.getWindow().getDecorView();
    }

    private String pantalla() {
        return Dispositivo.pantalla(a);
    }

    /**
     * True when a shown view with exactly that text is found under the root.
     */
    private boolean ve(String texto) {
        return Dispositivo.vista(raiz(), texto) != null;
    }

    private static boolean hasta(BooleanSupplier c) {
        // Waits on the condition with a 5_000 limit handed to Dispositivo.hasta.
        return Dispositivo.hasta(c, 5_000);
    }

    /** For what the core does on its own clock (the wall clock): a party joined after a wait. */
    private static boolean hastaReal(BooleanSupplier c) {
        // The deadline is 8 s of real time, since 8_000_000_000 ns = 8 s.
        long fin = System.nanoTime() + 8_000_000_000L;
        while (!c.getAsBoolean()) {
            if (System.nanoTime() > fin) return false;
            // Each round lets the test clock run 50 ms, then sleeps 20 ms so the core's own clock
            // moves too.
            Dispositivo.pasa(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and reports the wait as failed.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** The shown view with exactly that text; fails when there is none. */
    private View la(String texto) {
        View v = Dispositivo.vista(raiz(), texto);
        assertNotNull("no \"" + texto + "\" on screen:\n" + pantalla(), v);
        return v;
    }

    /** The shown view with that text under v; fails when there is none. */
    private View en(View v, String texto) {
        View e = Dispositivo.vista(v, texto);
        assertNotNull("no \"" + texto + "\" in " + Dispositivo.textos(v), e);
        return e;
    }

    /** The last shown view with that text (the window on top). */
    private View ultima(String texto) {
        // A one-cell array, because the lambda cannot assign a local variable.
        View[] r = new View[1];
        busca(raiz(), v -> {
            // Overwrites r[0] on every match, so the last one in tree order wins. Returning false
            // keeps busca walking the whole tree.
            if (v.isShown() && v instanceof TextView && texto.equals(((TextView) v).getText().toString())) r[0] = v;
            return false;
        });
        assertNotNull("no \"" + texto + "\" on screen:\n" + pantalla(), r[0]);
        return r[0];
    }

    /** The view with that text nearest to the label: in its row or the row's own box. */
    private View junto(String rotulo, String texto) {
        return junto(raiz(), rotulo, texto);
    }

    /** The same within one window. */
    private View junto(View ventana, String rotulo, String texto) {
        // Climbs from the label's parent, searching each box in turn, so the first box holding
        // texto is the nearest. For "Strength" and "+" the row itself already holds the +. The
        // loop stops at ventana so a match outside that window is never taken.
        for (ViewParent p = en(ventana, rotulo).getParent(); p instanceof View; p = p.getParent()) {
            View e = Dispositivo.vista((View) p, texto);
            if (e != null) return e;
            if (p == ventana) break;
        }
        throw new AssertionError("no \"" + texto + "\" by \"" + rotulo + "\":\n" + pantalla());
    }

    /** The control at the end of the label's row. */
    private View control(String rotulo) {
        // Takes the row to be the label's parent and the control to be the row's last child.
        ViewGroup fila = (ViewGroup) la(rotulo).getParent();
        return fila.getChildAt(fila.getChildCount() - 1);
    }

    /** The text right after the label in its row. */
    private String valor(String rotulo) {
        return valor(raiz(), rotulo);
    }

    /**
     * Returns null when the label is absent, so polling lambdas keep waiting instead of failing.
     * The value is the label's next sibling in the row.
     */
    private static String valor(View ventana, String rotulo) {
        View r = Dispositivo.vista(ventana, rotulo);
        if (r == null) return null;
        ViewGroup fila = (ViewGroup) r.getParent();
        return ((TextView) fila.getChildAt(fila.indexOfChild(r) + 1)).getText().toString();
    }

    private String marca(String rotulo) {
        // The switch's text: "✓" when on, "" when off.
        return ((TextView) control(rotulo)).getText().toString();
    }

    private List<String> textos() {
        return Dispositivo.textos(raiz());
    }

    /** The shown window drawn by that class. */
    private View ventana(Class<?> clase) {
        // The first shown instance in tree order.
        View v = busca(raiz(), x -> clase.isInstance(x) && x.isShown());
        assertNotNull("no " + clase.getSimpleName() + " shown:\n" + pantalla(), v);
        return v;
    }

    private List<EditText> campos() {
        List<EditText> r = new ArrayList<>();
        busca(raiz(), v -> {
            // Collects every shown field in tree order; the tests index this list by position.
            if (v instanceof EditText && v.isShown()) r.add((EditText) v);
            return false;
        });
        return r;
    }

    /** Taps the field, types the text and, when listo, presses the keyboard's Done. */
    private void escribe(EditText campo, String texto, boolean listo) {
        // Tapped first so the field takes focus as it would under a finger.
        toca(campo);
        assertTrue("the field took no focus", campo.hasFocus());
        campo.setText(texto);
        // Without listo the text is left unconfirmed, so the window's own button must take it up.
        if (listo) campo.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Gives the UI 150 ms to handle the change.
        Dispositivo.pasa(150);
    }

    /** The game opens the window by itself (a trainer talked to, a stack dragged, a request…). */
    private static void abrePorElJuego(String clave) {
        // Sets the key the core consumes at its next ventana(), just as "reinicia" is consumed in
        // reinicia.
        System.setProperty("nucleo.ventana", clave);
    }

    private int mascotas(List<View> zonas) {
        zonas.clear();
        ArrayList<View> r = new ArrayList<>();
        // Matches on content description. Only the shown matches count as pet zones.
        raiz().findViewsWithText(r, "Pet commands", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View v : r) if (v.isShown()) zonas.add(v);
        return zonas.size();
    }

    /** The popup menu shown last. */
    private static View emergente() {
        // Robolectric's shadow of the application records the last popup window.
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("no popup shown", p != null && p.isShowing());
        return p.getContentView();
    }

    /** How full the bar is drawn. */
    private static float relleno(MedidorGaldeNo barra) {
        try {
            // The fill fraction is a private field, so it is read through reflection. A missing
            // field fails the test.
            Field f = MedidorGaldeNo.class.getDeclaredField("fraccion");
            f.setAccessible(true);
            return f.getFloat(barra);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The three bars, then the menu's cell with that icon. */
    private void menu(String icono) {
        ArrayList<View> r = new ArrayList<>();
        // The menu button is found by its content description; the first match is tapped.
        raiz().findViewsWithText(r, "Menu", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse("no menu button", r.isEmpty());
        toca(r.get(0));
        // Bitmaps are compared by identity, so a cell matches only when it draws the same Bitmap
        // object that AssetsMando.de returns for that icon.
        View celda = busca(raiz(), v -> v instanceof ImageView && v.isShown()
                && ((ImageView) v).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap()
                        == AssetsMando.de(a, "menu/" + icono + ".png"));
        assertNotNull("no menu cell " + icono, celda);
        toca(celda);
    }

    /**
     * Depth-first, parent before children. It returns the first view that passes, or null.
     */
    private static View busca(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View e = busca(((ViewGroup) v).getChildAt(i), p);
                if (e != null) return e;
            }
        }
        return null;
    }

    /** A finger's tap on the view: brought into sight, then down and up through the window. */
    private void toca(View v) {
        // A 60 ms press counts as a tap.
        pulsa(v, 60);
    }

    /** A finger held on the view for a long press. */
    private void mantiene(View v) {
        // Held for 800 ms, longer than Android's default 500 ms long-press timeout.
        pulsa(v, 800);
    }

    /** A tap at x (from the view's left) on its middle line. */
    private void tocaEn(View v, float x) {
        pulsa(v, x, 60);
    }

    private void pulsa(View v, long ms) {
        // Scrolls the whole view into sight at once, then lets 50 ms pass before touching it.
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        Dispositivo.pasa(50);
        pulsa(v, v.getWidth() / 2f, ms);
    }

    private void pulsa(View v, float dx, long ms) {
        int[] p = new int[2];
        v.getLocationInWindow(p);
        // Converts to window coordinates: dx from the view's left edge, on the view's vertical
        // middle.
        float x = p[0] + dx, y = p[1] + v.getHeight() / 2f;
        // Dispatched from the root view so the window's own touch routing reaches the view.
        View raiz = v.getRootView();
        long t = SystemClock.uptimeMillis();
        raiz.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        Dispositivo.pasa(ms);
        // Down and up share the down time t. The up's event time is taken after the hold, so the
        // gap between them is the press length.
        raiz.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Lets 150 ms pass so the click and any redraw complete before the next check.
        Dispositivo.pasa(150);
    }

    /** The core's window version: a command the core took makes a new one. */
    private static long version() throws Exception {
        // Reads the core's current window answer as JSON. Equal versions before and after a tap
        // mean the core took no command.
        return new JSONObject(Nucleo.ventana(0)).getLong("version");
    }
}
