package io.galdeno.lanzador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.galdeno.Dispositivo;
import io.galdeno.renderer.GLRenderer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The three-bar menu's game windows and the ESC menu: jobs G25, G27, G28, G29. */
@RunWith(RobolectricTestRunner.class)
// The same sandbox as the start's: the native core loads once per JVM.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuJuegoTest extends EnPartida {

    private static final List<String> ESC = Arrays.asList("Back to the game", "Game options", "Controls", "Leave the game");

    @Before
    @After
    public void olvidaSensibilidad() throws Exception {
        // The camera sensitivity is read once per process; each test's app starts from its prefs.
        Field f = SensibilidadCamara.class.getDeclaredField("porcentaje");
        f.setAccessible(true);
        f.setInt(null, -1);
    }

    /** The windows the game draws itself report open in ventana(); the others in the core's log. */
    private static boolean abierta(String clave) throws Exception {
        JSONObject v = new JSONObject(Nucleo.ventana(Long.MIN_VALUE)).optJSONObject("ventanas");
        return v != null && v.has(clave);
    }

    @Test
    public void celdasAbrenSusVentanas() throws Exception {
        entra();
        // cell, window id, key in ventana() when the game's window is one the app draws
        Object[][] celdas = {{"char", 6, "personaje"}, {"bag", 7, null}, {"skills", 8, "habilidades"},
                {"party", 83, "party"}, {"quest", 111, "misiones"}, {"guild", 96, null}, {"commu", 108, null},
                {"academy", 99, null}, {"action", 105, "acciones"}, {"alchemy", 114, null}, {"stall", 117, null},
                {"partymatch", 93, "partyBuscar"}, {"recovery", 123, null}};
        for (Object[] c : celdas) {
            String linea = "[nucleo] game window " + c[1] + " open";
            menu((String) c[0]);
            if (c[2] == null) assertEquals(c[0] + " sends {3," + c[1] + "} once", 1, veces(linea));
            else assertTrue(c[0] + " opens " + c[2], abierta((String) c[2]));
            // The game took it: no key of its own is also pressed.
            assertEquals(c[0] + " pressed a key", List.of(), xServer.keyboard.getRecentEvents());
            assertTrue(c[0] + ": the app sees the window", mando().optBoolean("ventana"));
            // The player closes it with the back coin (the game's own back) before the next cell.
            Dispositivo.pasa(600);
            imagen("menu/volver.png").performClick();
            Dispositivo.pasa(600);
            assertFalse(c[0] + ": still open", mando().optBoolean("ventana"));
        }

        // A dead character: the game refuses its windows, so a cell presses the window's key instead.
        ajusta("muerto", "1");
        assertTrue(Dispositivo.hasta(() -> busca(capa, v -> v instanceof CajaRevivirGaldeNo && seVe(v)) != null, 3000));
        menu("bag");
        assertEquals(List.of("press KEY_I", "release KEY_I"), xServer.keyboard.getRecentEvents());
        // A window without a key of its own sends nothing more.
        menu("commu");
        assertEquals(List.of("press KEY_I", "release KEY_I"), xServer.keyboard.getRecentEvents());
        assertEquals(1, veces("[nucleo] game window 7 open"));
    }

    /** The ESC menu's page: its entries, when it is open. */
    private List<String> esc() {
        View atras = texto("Back to the game");
        if (atras == null) return List.of();
        return Dispositivo.textos((View) atras.getParent());
    }

    @Test
    public void menuEsc() throws Exception {
        entra();
        menu("system");
        assertEquals(List.of("Menu", "Back to the game", "Game options", "Controls", "Leave the game"), esc());
        toca("Back to the game");
        assertEquals(List.of(), esc());

        // Android's Back opens it and closes it.
        actividad.onBackPressed();
        Dispositivo.pasa(200);
        assertTrue(esc().containsAll(ESC));
        actividad.onBackPressed();
        Dispositivo.pasa(200);
        assertEquals(List.of(), esc());

        // The back coin opens it too while no game window is open.
        imagen("menu/volver.png").performClick();
        Dispositivo.pasa(200);
        assertTrue(esc().containsAll(ESC));
        toca("Back to the game");

        // Its pages go back to it, and a touch outside the menu closes it.
        actividad.onBackPressed();
        toca("Controls");
        assertTrue(pantalla(), texto("Camera sensitivity") != null);
        toca("Back");
        toca("Leave the game");
        espera("Leave the game?");
        toca("Keep playing");
        assertTrue(esc().containsAll(ESC));
        View velo = (View) texto("Back to the game").getParent().getParent().getParent();
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0);
        velo.dispatchTouchEvent(e);
        e.recycle();
        Dispositivo.pasa(100);
        assertEquals(List.of(), esc());
        assertTrue("the game is still running", !actividad.isFinishing());
    }

    @Test
    public void opcionesDelJuego() throws Exception {
        entra();
        assertFalse(mando().optBoolean("ventana"));
        menu("system");
        toca("Game options");
        // The menu closes and the game opens its own options window, once, with no key pressed.
        assertEquals(List.of(), esc());
        assertEquals(1, veces("[nucleo] game window 240 open"));
        assertEquals(List.of(), xServer.keyboard.getRecentEvents());
        assertTrue(mando().optBoolean("ventana"));
    }

    /** The value shown in a Controls row, and its − and + buttons. */
    private View[] control(String etiqueta) {
        ViewGroup fila = (ViewGroup) texto(etiqueta).getParent();
        return new View[]{fila.getChildAt(1), fila.getChildAt(2), fila.getChildAt(3)};
    }

    private String valor(String etiqueta) {
        return String.valueOf(((TextView) control(etiqueta)[1]).getText());
    }

    /** The label of the game cursor's button. */
    private String cursor() {
        return String.valueOf(((TextView) control("Game cursor")[0]).getText());
    }

    private void pulsa(String etiqueta, int boton) {
        control(etiqueta)[boton].performClick();
        Dispositivo.pasa(100);
    }

    /** A camera drag of 80 px to the right on the game; how far the game's pointer moved. */
    private int giro() {
        View renderer = busca(raiz(), v -> v instanceof GLRenderer);
        ViewGroup r = (ViewGroup) renderer.getParent();
        View tactil = r.getChildAt(r.indexOfChild(renderer) + 1);
        int x = xServer.pointer.getX();
        long t = SystemClock.uptimeMillis();
        float y = tactil.getHeight() * 0.4f, x0 = tactil.getWidth() * 0.5f;
        for (int[] paso : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 80}, {MotionEvent.ACTION_UP, 80}}) {
            MotionEvent e = MotionEvent.obtain(t, t + paso[1], paso[0], x0 + paso[1], y, 0);
            tactil.dispatchTouchEvent(e);
            e.recycle();
        }
        Dispositivo.pasa(50);
        return xServer.pointer.getX() - x;
    }

    private boolean cursorVisible() throws Exception {
        Field f = GLRenderer.class.getDeclaredField("cursorVisible");
        f.setAccessible(true);
        return f.getBoolean(busca(raiz(), v -> v instanceof GLRenderer));
    }

    @Test
    public void controles() throws Exception {
        entra();
        SharedPreferences prefs = actividad.getSharedPreferences("galdeno", Context.MODE_PRIVATE);
        int antes = giro();
        BurbujasGaldeNo burbuja = (BurbujasGaldeNo) busca(capa, v -> v instanceof BurbujasGaldeNo);
        int ancho = burbuja.getLayoutParams().width;
        Field opacidad = BurbujasGaldeNo.class.getDeclaredField("opacidad");
        opacidad.setAccessible(true);
        assertFalse(cursorVisible());

        actividad.onBackPressed();
        toca("Controls");
        assertEquals("100 %", valor("Camera sensitivity"));
        assertEquals("100 %", valor("Skill buttons size"));
        assertEquals("100 %", valor("Skill buttons opacity"));
        assertEquals("Hidden", cursor());

        // Camera sensitivity, 25–300 % in steps of 25.
        pulsa("Camera sensitivity", 2);
        assertEquals("125 %", valor("Camera sensitivity"));
        assertEquals(125, prefs.getInt("sensibilidad_camara", 0));
        for (int i = 0; i < 12; i++) pulsa("Camera sensitivity", 2);
        assertEquals("300 %", valor("Camera sensitivity"));
        for (int i = 0; i < 8; i++) pulsa("Camera sensitivity", 0);
        assertEquals("100 %", valor("Camera sensitivity"));
        for (int i = 0; i < 4; i++) pulsa("Camera sensitivity", 0);
        assertEquals("25 %", valor("Camera sensitivity"));
        for (int i = 0; i < 5; i++) pulsa("Camera sensitivity", 2);
        assertEquals("150 %", valor("Camera sensitivity"));

        // Skill buttons: bigger and fainter at once.
        pulsa("Skill buttons size", 2);
        assertEquals("105 %", valor("Skill buttons size"));
        assertTrue(burbuja.getLayoutParams().width > ancho);
        pulsa("Skill buttons opacity", 0);
        assertEquals("90 %", valor("Skill buttons opacity"));
        assertEquals(230, opacidad.getInt(burbuja));

        // The game cursor, shown at once.
        control("Game cursor")[0].performClick();
        Dispositivo.pasa(100);
        assertEquals("Shown", cursor());
        assertTrue(cursorVisible());
        assertTrue(prefs.getBoolean("cursor_a_la_vista", false));

        // Back in the game, the camera turns half as much again with each drag.
        toca("Back");
        toca("Back to the game");
        int despues = giro();
        assertTrue(antes + " then " + despues, Math.abs(despues - antes * 1.5) <= 2 && despues > antes);

        // With the cursor joystick (launcher's controls mode), the cursor row can't be changed.
        prefs.edit().putString("modo_control", "cursor").commit();
        actividad.onBackPressed();
        toca("Controls");
        assertFalse(control("Game cursor")[0].isEnabled());
        assertEquals("Shown", cursor());
    }
}
