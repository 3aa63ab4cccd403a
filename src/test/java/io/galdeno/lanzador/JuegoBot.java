package io.galdeno.lanzador;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.galdeno.Dispositivo;
import io.galdeno.Partida;
import io.galdeno.XServerDisplayActivity;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.android.controller.ActivityController;

/** The bot tests' way in: the game screen of a character, its menu's bot cell, the bot notices. */
final class JuegoBot {

    private JuegoBot() {}

    /** Launcher, sign-in, Play with that character: the game screen once the loading screen has left. */
    static ActivityController<XServerDisplayActivity> juego(String personaje) throws Exception {
        iconoDelBot();
        ActivityController<XServerDisplayActivity> c = Partida.juego(Partida.juega(Partida.listo(), personaje), 1000);
        View raiz = c.get().getWindow().getDecorView();
        assertTrue("still loading:\n" + Dispositivo.pantalla(c.get()), Dispositivo.hasta(() -> menu(raiz) != null
                && Dispositivo.vista(raiz, "Starting the game…") == null && Dispositivo.vista(raiz, "Connecting to the server…") == null
                && Dispositivo.vista(raiz, "Almost there…") == null, 30_000));
        return c;
    }

    /** What the menu's bot cell shows. */
    private static Bitmap iconoBot;

    /** The menu's bot cell shows the app's assets/mando/menu/bot.png: without it, the test fails. */
    private static void iconoDelBot() throws Exception {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        try (InputStream in = app.getAssets().open("mando/menu/bot.png")) {
            iconoBot = BitmapFactory.decodeStream(in);
        }
    }

    private static View menu(View raiz) {
        ArrayList<View> r = new ArrayList<>();
        raiz.findViewsWithText(r, IdiomaJuego.tr("Menu", "Menú"), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View v : r) if (v.isShown()) return v;
        return null;
    }

    /** Opens the three-bar menu and taps its bot cell; the window's root view. */
    static View abreVentanaBot(Activity a) {
        View raiz = a.getWindow().getDecorView();
        Dispositivo.pulsa(menu(raiz), "Menu");
        Dispositivo.pasa(200);
        List<ImageView> iconos = new ArrayList<>();
        iconos(raiz, iconos);
        ImageView celda = null;
        for (ImageView i : iconos) {
            if (i.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) i.getDrawable()).getBitmap() != null && ((BitmapDrawable) i.getDrawable()).getBitmap().sameAs(iconoBot)) celda = i;
        }
        assertTrue("no bot cell in the menu", celda != null);
        Dispositivo.pulsa(celda, "menu/bot.png");
        String titulo = "Bot · " + AjustesBot.ultimoPersonaje(a);
        assertTrue("no bot window:\n" + Dispositivo.pantalla(a), Dispositivo.hasta(() -> Dispositivo.vista(raiz, titulo) != null, 5_000));
        return raiz;
    }

    private static void iconos(View v, List<ImageView> r) {
        if (!v.isShown()) return;
        if (v instanceof ImageView) r.add((ImageView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) iconos(((ViewGroup) v).getChildAt(i), r);
        }
    }

    /** Taps "Start the bot" and waits until the window shows it running. */
    static void arranca(Activity a) {
        View raiz = a.getWindow().getDecorView();
        assertTrue(Dispositivo.toca(raiz, "Start the bot"));
        assertTrue("the bot did not start:\n" + Dispositivo.pantalla(a),
                Dispositivo.hasta(() -> Dispositivo.vista(raiz, "Stop the bot") != null && empieza(raiz, "Botting · Time left: "), 15_000));
    }

    /** Like Dispositivo.hasta, but bounded by real time, for app threads that sleep for real. */
    static boolean hastaReal(BooleanSupplier cond, long maxMs) throws InterruptedException {
        long tope = System.currentTimeMillis() + maxMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > tope) return false;
            Thread.sleep(50);
            Dispositivo.pasa(50);
        }
        return true;
    }

    /** A shown text under raiz starts with that prefix. */
    static boolean empieza(View raiz, String prefijo) {
        for (String t : Dispositivo.textos(raiz)) if (t.startsWith(prefijo)) return true;
        return false;
    }

    /** Runs the main looper through that much of its clock at once (the game screen gone). */
    static void pasanMinutos(long minutos) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutos));
    }

    /** The character's bot notice, or null. */
    static Notification aviso(Context c, String personaje) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if ((personaje + " · Bot").equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        return null;
    }

    static String texto(Notification n) {
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static String largo(Notification n) {
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
    }
}
