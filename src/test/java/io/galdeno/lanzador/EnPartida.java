package io.galdeno.lanzador;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import io.galdeno.Dispositivo;
import io.galdeno.Partida;
import io.galdeno.XServerDisplayActivity;
import io.galdeno.xserver.XServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.android.controller.ActivityController;

/** The game screen as a player reaches it (launcher, sign in, Play, Lirio), in the world; the player's taps. */
abstract class EnPartida {

    ActivityController<XServerDisplayActivity> juego;
    XServerDisplayActivity actividad;
    XServer xServer;
    /** The controller's layer. */
    FrameLayout capa;
    private final List<String> ajustes = new ArrayList<>();

    /** A setting of the core's stand-in for this test (cleared after it). */
    void ajusta(String clave, String valor) {
        ajustes.add("nucleo." + clave);
        System.setProperty("nucleo." + clave, valor);
    }

    /** Starts the game and waits until the character is in the world and the app has seen it. */
    void entra() throws Exception {
        // No window or panel state left by an earlier game.
        ajusta("ventana", "reinicia");
        juego = Partida.juego();
        actividad = juego.get();
        Field f = XServerDisplayActivity.class.getDeclaredField("xServer");
        f.setAccessible(true);
        xServer = (XServer) f.get(actividad);
        assertTrue("never in the world: " + Nucleo.mando(), Dispositivo.hasta(() -> {
            JSONObject m = mando();
            return m.optBoolean("conectado") && m.optBoolean("listo");
        }, 20_000));
        capa = (FrameLayout) busca(actividad.getWindow().getDecorView(), v -> v instanceof BurbujasGaldeNo).getParent();
        // The app reads the state 150 ms after each 400 ms poll; the panel polls each second.
        Dispositivo.pasa(1200);
    }

    @After
    public void sale() {
        if (juego != null) juego.pause().stop().destroy();
        juego = null;
        Dispositivo.pasa(100);
        for (String k : ajustes) System.clearProperty(k);
        ajustes.clear();
    }

    /** The core's controller state, as mando() reports it. */
    static JSONObject mando() {
        try {
            return new JSONObject(Nucleo.mando());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The panel's whole snapshot as the core has it now. */
    static JSONObject panel() throws Exception {
        return new JSONObject(Nucleo.panel(Long.MIN_VALUE));
    }

    static View busca(View v, Predicate<View> p) {
        return EnElJuego.busca(v, p);
    }

    /** Whether a player sees the view: it and its parents shown. */
    static boolean seVe(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }

    View raiz() {
        return actividad.getWindow().getDecorView();
    }

    /** Every text on the screen. */
    String pantalla() {
        return Dispositivo.pantalla(actividad);
    }

    /** The shown text view with exactly that text, or null. */
    TextView texto(String texto) {
        return (TextView) Dispositivo.vista(raiz(), texto);
    }

    /** Waits (up to 5 s of the looper's clock) until that text shows. */
    void espera(String texto) {
        assertTrue("no \"" + texto + "\" on screen:\n" + pantalla(), Dispositivo.hasta(() -> texto(texto) != null, 5000));
    }

    /** Taps the shown text (or its clickable row) and lets the app read the answer. */
    void toca(String texto) {
        assertTrue("nothing to tap with \"" + texto + "\":\n" + pantalla(), Dispositivo.toca(raiz(), texto));
        Dispositivo.pasa(600);
    }

    /** Whether the view shows that image of assets/mando. */
    private boolean muestra(View v, String imagen) {
        Bitmap b = AssetsMando.de(actividad, imagen);
        return b != null && v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap() == b;
    }

    /** The shown button of the controller with that image of assets/mando. */
    View imagen(String imagen) {
        View v = busca(capa, h -> seVe(h) && muestra(h, imagen));
        assertNotNull("no " + imagen + " shown", v);
        return v;
    }

    /** Opens the three-bar menu and taps the cell that shows that image (menu/<celda>.png). */
    void menu(String celda) {
        View barras = busca(capa, v -> v.getClass().getSimpleName().equals("TresBarras"));
        assertTrue("the menu button is not shown", seVe(barras));
        Dispositivo.pulsa(barras, "TresBarras");
        Dispositivo.pasa(150);
        Dispositivo.pulsa(imagen("menu/" + celda + ".png"), "menu/" + celda + ".png");
        Dispositivo.pasa(600);
    }

    /** In the world, the player opens the panel from the menu cell "ss". */
    void abrePanel() throws Exception {
        entra();
        menu("ss");
        espera("Points: 350");
    }

    /** The texts of the row (or card) that shows that text. */
    List<String> fila(String texto) {
        View v = texto(texto);
        assertNotNull("no \"" + texto + "\":\n" + pantalla(), v);
        return Dispositivo.textos((View) v.getParent());
    }

    /** Waits until the row that shows that text reads so. */
    void esperaFila(String texto, String... textos) {
        assertTrue(pantalla(), Dispositivo.hasta(() -> texto(texto) != null && fila(texto).equals(List.of(textos)), 5000));
    }

    /** The core's log (files/nucleo.log). */
    String registro() throws Exception {
        return new String(Files.readAllBytes(new File(actividad.getFilesDir(), "nucleo.log").toPath()));
    }

    /** How many times the log has that line. */
    int veces(String linea) throws Exception {
        return registro().split(java.util.regex.Pattern.quote(linea + "\n"), -1).length - 1;
    }
}
