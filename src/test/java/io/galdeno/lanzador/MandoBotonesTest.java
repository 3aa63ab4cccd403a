package io.galdeno.lanzador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import io.galdeno.Dispositivo;
import io.galdeno.xserver.XKeycode;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** G7–G20, G31: the bubbles, pages, coins and buttons of the controller, and typing into the game. */
@RunWith(RobolectricTestRunner.class)
public class MandoBotonesTest extends EnElJuego {

    @After
    public void limpia() {
        System.clearProperty("nucleo.muerto");
        System.clearProperty("nucleo.party");
    }

    private static JSONObject ranura(int hueco) {
        return mando().optJSONArray("ranuras").optJSONObject(hueco);
    }

    private static long enfriamiento(int hueco) {
        return ranura(hueco).optLong("enfriamiento");
    }

    private List<String> teclas() {
        return xServer.keyboard.getRecentEvents();
    }

    /** G7: a bubble uses the slot it shows and then draws its cooldown; an empty one opens the configurator. */
    @Test
    public void unaBurbujaUsaSuRanura() throws Exception {
        entra();
        Dispositivo.toca(capa, "F1");
        sondea();
        int hueco = 2;
        BurbujasGaldeNo dos = burbuja("2");
        assertEquals(0, pinta(dos).getArcPaintHistoryCount());
        dos.performClick();
        assertTrue("slot " + hueco + " not used", enfriamiento(hueco) > 0);
        sondea();
        assertTrue("no cooldown shown", pinta(dos).getArcPaintHistoryCount() > 0);
        assertNull(busca(capa, v -> v instanceof VentanaPoderes));

        JSONArray r = mando().optJSONArray("ranuras");
        int base = mando().optInt("pagina") * 10 + 1;
        int vacia = 0;
        while (vacia < 10 && !r.optJSONObject(base + vacia).optString("icono").isEmpty()) vacia++;
        assertTrue("no empty slot on this page", vacia < 10);
        burbuja(String.valueOf((vacia + 1) % 10)).performClick();
        assertNotNull("an empty bubble opens the configurator", busca(capa, v -> v instanceof VentanaPoderes));
    }

    /** G8: F2 shows page 2, whose first bubble uses slot 11; F1 goes back. */
    @Test
    public void f1AF4CambianDePagina() throws Exception {
        entra();
        Dispositivo.toca(capa, "F2");
        assertEquals(1, mando().optInt("pagina"));
        sondea();
        burbuja("1").performClick();
        assertTrue("page 2's first bubble did not use slot 11", enfriamiento(11) > 0);
        Dispositivo.toca(capa, "F1");
        assertEquals(0, mando().optInt("pagina"));
    }

    /** G9: BUFF shows slots 41–50 with a blue halo. */
    @Test
    public void laCapaBuffMuestraLasRanuras41A50() throws Exception {
        entra();
        BurbujasGaldeNo uno = burbuja("1");
        assertFalse(halo(uno));
        Dispositivo.toca(capa, "BUFF");
        assertTrue("no buff halo", Dispositivo.hasta(() -> halo(uno), 10_000));
        uno.performClick();
        assertTrue("the buff layer did not use slot 41", enfriamiento(41) > 0);
    }

    private static boolean halo(View burbuja) {
        EnElJuego.Trazo c = pinta(burbuja);
        for (int i = 0; i < c.getRoundRectPaintHistoryCount(); i++) {
            if ((c.getDrawnRoundRect(i).paint.getColor() & 0xFFFFFF) == 0x7FB6D9) return true;
        }
        return false;
    }

    /** G10: the auto-select bubble picks the next target. */
    @Test
    public void laAutoseleccionEligeObjetivo() throws Exception {
        entra();
        long antes = mando().optLong("objetivo");
        BurbujasGaldeNo auto = null;
        for (int i = 0, vacias = 0; i < capa.getChildCount(); i++) {
            View v = capa.getChildAt(i);
            // The imbue comes first, then the auto-select.
            if (v instanceof BurbujasGaldeNo && ((BurbujasGaldeNo) v).numero.isEmpty() && vacias++ == 1) auto = (BurbujasGaldeNo) v;
        }
        auto.performClick();
        long despues = mando().optLong("objetivo");
        assertNotEquals(antes, despues);
        assertTrue(despues > 0);
    }

    /** G11: a long press opens the configurator; a skill, an item and an action go into slots, Clear empties one. */
    @Test
    public void elConfiguradorAsignaYQuita() throws Exception {
        entra();
        Dispositivo.toca(capa, "F1");
        sondea();
        burbuja("8").performLongClick();
        VentanaPoderes v = (VentanaPoderes) busca(capa, h -> h instanceof VentanaPoderes);
        assertNotNull(v);
        assertTrue(Dispositivo.hasta(() -> Dispositivo.vista(v, "Sword Fury") != null, 5000));
        Dispositivo.toca(v, "Sword Fury");
        assertEquals(3003, ranura(8).optLong("dato"));

        Dispositivo.toca(v, "Items");
        assertTrue(Dispositivo.hasta(() -> Dispositivo.vista(v, "MP Potion (grade 1)") != null, 5000));
        Dispositivo.toca(v, "MP Potion (grade 1)");
        assertEquals(2, ranura(9).optInt("tipo"));
        assertEquals(110, ranura(9).optLong("dato"));

        Dispositivo.toca(v, "Actions");
        assertTrue(Dispositivo.hasta(() -> Dispositivo.vista(v, "greet") != null, 5000));
        Dispositivo.toca(v, "greet");
        assertEquals(3, ranura(10).optInt("tipo"));
        assertEquals(5, ranura(10).optLong("dato"));

        // The slot row: the eighth box, then Clear.
        LinearLayout fila = (LinearLayout) busca(v, h -> h instanceof LinearLayout && ((LinearLayout) h).getChildCount() == 11
                && ((LinearLayout) h).getChildAt(0) instanceof ImageView);
        fila.getChildAt(7).performClick();
        Dispositivo.toca(v, "Clear");
        assertEquals(0, ranura(8).optInt("tipo"));
        Dispositivo.toca(v, "OK");
        assertNull(busca(capa, h -> h instanceof VentanaPoderes));

        // After the next state the bar shows it: the item's bubble uses its slot, the cleared one opens the configurator.
        sondea();
        burbuja("9").performClick();
        assertTrue(enfriamiento(9) > 0);
        assertNull(busca(capa, h -> h instanceof VentanaPoderes));
        burbuja("8").performClick();
        assertNotNull(busca(capa, h -> h instanceof VentanaPoderes));
    }

    /** G12: the box top-left presses Tab; a game window over it hides it. */
    @Test
    public void elBerserkerPulsaTab() throws Exception {
        entra();
        View berserker = hijoQue(h -> h.getClass() == View.class && h.hasOnClickListeners());
        berserker.performClick();
        assertTrue(teclas().toString(), teclas().containsAll(List.of("press KEY_TAB", "release KEY_TAB")));
        assertFalse(xServer.keyboard.isKeyPressed(XKeycode.KEY_TAB));
        menu("guild");
        assertEquals(View.GONE, berserker.getVisibility());
    }

    /** G13: the guide coin opens the game's guide, so no H is pressed; when the game refuses it, H opens it. */
    @Test
    public void laGuiaAbreLaVentanaDelJuego() throws Exception {
        entra();
        abreGuia();
        assertFalse(teclas().toString(), teclas().contains("press KEY_H"));
        moneda("menu/volver.png").performClick();

        // A dead character's game takes no window command.
        System.setProperty("nucleo.muerto", "1");
        sondea();
        moneda("menu/guia.png").performClick();
        assertFalse(mando().optBoolean("ventana"));
        assertTrue(teclas().toString(), teclas().containsAll(List.of("press KEY_H", "release KEY_H")));
    }

    /** G14: with no window the back coin opens the ESC menu; with the game's window open it closes it. */
    @Test
    public void volverCierraLaVentanaOAbreElMenu() throws Exception {
        entra();
        ImageView volver = moneda("menu/volver.png");
        volver.performClick();
        Dispositivo.pasa(200);
        assertNotNull(Dispositivo.vista(actividad.getWindow().getDecorView(), "Back to the game"));
        Dispositivo.toca(actividad.getWindow().getDecorView(), "Back to the game");

        abreGuia();
        volver.performClick();
        assertFalse("the window stayed open", mando().optBoolean("ventana"));
        assertFalse(teclas().contains("press KEY_ESC"));
    }

    /** G15: with a shop open Ctrl and Alt latch until tapped again; closing it lets go before they hide. */
    @Test
    public void ctrlYAltSeQuedanApretados() throws Exception {
        entra();
        View ctrl = Dispositivo.vista(capa, "Ctrl");
        assertNull(ctrl);
        menu("stall");
        assertTrue(mando().optBoolean("tienda"));
        ctrl = Dispositivo.vista(capa, "Ctrl");
        View alt = Dispositivo.vista(capa, "Alt");
        assertNotNull(ctrl);
        assertNotNull(alt);
        ctrl.performClick();
        assertTrue(xServer.keyboard.isKeyPressed(XKeycode.KEY_CTRL_L));
        ctrl.performClick();
        assertFalse(xServer.keyboard.isKeyPressed(XKeycode.KEY_CTRL_L));
        alt.performClick();
        assertTrue(xServer.keyboard.isKeyPressed(XKeycode.KEY_ALT_L));

        moneda("menu/volver.png").performClick();
        sondea();
        assertFalse("Alt kept held after its button hid", xServer.keyboard.isKeyPressed(XKeycode.KEY_ALT_L));
        assertEquals(View.GONE, alt.getVisibility());
        assertEquals(View.GONE, ctrl.getVisibility());
    }

    /** G16: holding the eye hides the other players; sliding up clears the screen until the next tap. */
    @Test
    public void elOjoOcultaJugadoresYDespeja() throws Exception {
        entra();
        OjoGaldeNo ojo = hijo(OjoGaldeNo.class, 0);
        View menu = hijoQue(h -> h.getClass().getSimpleName().equals("TresBarras"));
        float cx = ojo.getWidth() / 2f, cy = ojo.getHeight() / 2f;
        toca(ojo, MotionEvent.ACTION_DOWN, cx, cy);
        assertEquals(1, mando().optInt("vision"));
        toca(ojo, MotionEvent.ACTION_UP, cx, cy);
        assertEquals(0, mando().optInt("vision"));

        toca(ojo, MotionEvent.ACTION_DOWN, cx, cy);
        toca(ojo, MotionEvent.ACTION_MOVE, cx, cy - ojo.getHeight());
        toca(ojo, MotionEvent.ACTION_UP, cx, cy - ojo.getHeight());
        assertEquals(2, mando().optInt("vision"));
        Dispositivo.pasa(400);
        assertFalse("the menu stayed on a cleared screen", seVe(menu));
        assertTrue(seVe(burbuja("1")));

        tap(ojo, cx, cy);
        assertEquals(0, mando().optInt("vision"));
        Dispositivo.pasa(400);
        assertTrue(seVe(menu));
    }

    /** G18: when the character dies the box offers the ways back; tapping a plate revives. */
    @Test
    public void alMorirSeEligeComoRevivir() throws Exception {
        entra();
        CajaRevivirGaldeNo caja = hijo(CajaRevivirGaldeNo.class, 0);
        assertEquals(View.GONE, caja.getVisibility());
        System.setProperty("nucleo.muerto", "1");
        sondea();
        assertTrue(seVe(caja));
        List<String> textos = dibuja(caja);
        // Each label is drawn wrapped to its plate.
        assertTrue(textos.toString(), String.join(" ", textos).contains("Resurrect in the nearest town"));
        // Two plates, 214×132 of the image's 1024, the last ending at 892, centred on y 119.
        float s = caja.getWidth() / 1024f, x = (892 - 2 * 214 - 10 + 107) * s, y = 119 * s;
        toca(caja, MotionEvent.ACTION_DOWN, x, y);
        toca(caja, MotionEvent.ACTION_UP, x, y);
        sondea();
        assertFalse(mando().has("revivir"));
        assertEquals(View.GONE, caja.getVisibility());
    }

    /** G19: in a party the ally slot shows the first ally; the handle opens the list and another ally takes the slot. */
    @Test
    public void elAliadoRapidoSeElige() throws Exception {
        entra();
        PartyRapidaGaldeNo party = hijo(PartyRapidaGaldeNo.class, 0);
        assertEquals(View.GONE, party.getVisibility());
        System.setProperty("nucleo.party", "1");
        Dispositivo.pasa(300);
        assertTrue(seVe(party));
        assertTrue(dibuja(party).contains("Tariq"));
        // The handle is the last box drawn while the list is closed.
        EnElJuego.Trazo.Caja tirador = pinta(party).getLastDrawnRoundRect();
        toca(party, MotionEvent.ACTION_DOWN, tirador.rect.centerX(), tirador.rect.centerY());
        toca(party, MotionEvent.ACTION_UP, tirador.rect.centerX(), tirador.rect.centerY());
        EnElJuego.Trazo c = pinta(party);
        EnElJuego.Trazo.Texto amira = null;
        for (int i = 0; i < c.getTextHistoryCount(); i++) if (c.getDrawnTextEvent(i).text.equals("Amira")) amira = c.getDrawnTextEvent(i);
        assertNotNull("no ally list", amira);
        toca(party, MotionEvent.ACTION_DOWN, amira.x + 2, amira.y - 2);
        toca(party, MotionEvent.ACTION_UP, amira.x + 2, amira.y - 2);
        Dispositivo.pasa(300);
        List<String> textos = dibuja(party);
        assertTrue(textos.toString(), textos.contains("Amira") && !textos.contains("Tariq"));
    }

    /** G20: the bar shows the level, the EXP percent and the SP, and follows them. */
    @Test
    public void laBarraMuestraNivelExpYSp() throws Exception {
        entra();
        BarraProgresoGaldeNo barra = hijo(BarraProgresoGaldeNo.class, 0);
        assertTrue(dibuja(barra).toString(), dibuja(barra).containsAll(textosDe(mando())));
        // The character chosen at Play: Lirio, Lv 87.
        assertTrue(dibuja(barra).toString(), dibuja(barra).get(0).startsWith("Lv 87  ·  "));
        long exp = mando().optJSONObject("progreso").optLong("exp");
        // An attack from the wheel earns EXP.
        JoystickMarcha rueda = hijo(JoystickMarcha.class, 0);
        tap(rueda, rueda.getWidth() / 2f, rueda.getHeight() / 2f);
        sondea();
        assertNotEquals(exp, mando().optJSONObject("progreso").optLong("exp"));
        assertTrue(dibuja(barra).toString(), dibuja(barra).containsAll(textosDe(mando())));
    }

    private static List<String> textosDe(JSONObject m) {
        JSONObject p = m.optJSONObject("progreso");
        return List.of(String.format(Locale.US, "Lv %d  ·  %.2f%%", p.optInt("nivel"),
                        100.0 * p.optLong("exp") / p.optLong("expNivel")),
                String.format(Locale.US, "SP %,d", p.optLong("sp")).replace(',', '.'));
    }

    /** G31: with a game window open the keyboard button types a text into the game; an empty one types nothing. */
    @Test
    public void elTecladoEscribeEnElJuego() throws Exception {
        entra();
        View boton = busca(capa, h -> "Type".contentEquals(String.valueOf(h.getContentDescription())));
        assertFalse(seVe(boton));
        abreGuia();
        assertTrue(seVe(boton));
        boton.performClick();
        EditText campo = (EditText) busca(capa, h -> h instanceof EditText && "Text for the game box".equals(String.valueOf(((EditText) h).getHint())));
        assertNotNull(campo);
        campo.setText("hola 7");
        Dispositivo.toca(capa, "Type");
        Dispositivo.pasa(500);
        assertEquals("hola 7", xServer.keyboard.getTypedText());

        boton.performClick();
        Dispositivo.toca(capa, "Type");
        Dispositivo.pasa(300);
        assertEquals("hola 7", xServer.keyboard.getTypedText());
    }
}
