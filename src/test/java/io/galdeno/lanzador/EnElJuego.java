package io.galdeno.lanzador;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import io.galdeno.Dispositivo;
import io.galdeno.Partida;
import io.galdeno.XServerDisplayActivity;
import io.galdeno.renderer.GLRenderer;
import io.galdeno.xserver.XServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** The game screen as a player reaches it (launcher, sign in, Play, Lirio), in the world. */
abstract class EnElJuego {

    ActivityController<XServerDisplayActivity> juego;
    XServerDisplayActivity actividad;
    XServer xServer;
    /** The view over the game that takes the touches. */
    View tactil;
    /** The controller's layer. */
    FrameLayout capa;

    /** Starts the game and waits until the character is in the world and the app has seen it. */
    void entra() throws Exception {
        // No window of the game's own left open by an earlier game.
        System.setProperty("nucleo.ventana", "reinicia");
        juego = Partida.juego();
        actividad = juego.get();
        Field f = XServerDisplayActivity.class.getDeclaredField("xServer");
        f.setAccessible(true);
        xServer = (XServer) f.get(actividad);
        View renderer = busca(actividad.getWindow().getDecorView(), v -> v instanceof GLRenderer);
        ViewGroup raiz = (ViewGroup) renderer.getParent();
        tactil = raiz.getChildAt(raiz.indexOfChild(renderer) + 1);
        assertTrue("never in the world", Dispositivo.hasta(() -> {
            JSONObject m = mando();
            return m.optBoolean("conectado") && m.optBoolean("listo");
        }, 20_000));
        // The app reads the state 150 ms after each 400 ms poll.
        Dispositivo.pasa(700);
        capa = (FrameLayout) busca(actividad.getWindow().getDecorView(), v -> v instanceof BurbujasGaldeNo).getParent();
    }

    @After
    public void sale() {
        if (juego != null) juego.pause().stop().destroy();
        Dispositivo.pasa(100);
        System.clearProperty("nucleo.ventana");
    }

    /** The core's controller state, as mando() reports it. */
    static JSONObject mando() {
        try {
            return new JSONObject(Nucleo.mando());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the app poll the core and apply the new state. */
    static void sondea() {
        Dispositivo.pasa(700);
    }

    static View busca(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View e = busca(g.getChildAt(i), p);
                if (e != null) return e;
            }
        }
        return null;
    }

    /** The controller's child of that class, the n-th one (0 first). */
    <T extends View> T hijo(Class<T> clase, int n) {
        for (int i = 0; i < capa.getChildCount(); i++) {
            View v = capa.getChildAt(i);
            if (clase.isInstance(v) && n-- == 0) return clase.cast(v);
        }
        throw new AssertionError("no " + clase.getSimpleName());
    }

    /** The controller's first child that matches. */
    View hijoQue(Predicate<View> p) {
        for (int i = 0; i < capa.getChildCount(); i++) {
            View v = capa.getChildAt(i);
            if (p.test(v)) return v;
        }
        throw new AssertionError("no such view");
    }

    /** The bubble with that number ("1".."0"). */
    BurbujasGaldeNo burbuja(String numero) {
        for (int i = 0; i < capa.getChildCount(); i++) {
            View v = capa.getChildAt(i);
            if (v instanceof BurbujasGaldeNo && numero.equals(((BurbujasGaldeNo) v).numero)) return (BurbujasGaldeNo) v;
        }
        throw new AssertionError("no bubble " + numero);
    }

    /** Whether the view is an image that shows that image of assets/mando. */
    private boolean muestra(View v, String imagen) {
        Bitmap b = AssetsMando.de(actividad, imagen);
        return b != null && v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap() == b;
    }

    /** The coin that shows that image of assets/mando. */
    ImageView moneda(String imagen) {
        return (ImageView) hijoQue(v -> muestra(v, imagen));
    }

    /** The player opens the three-bar menu and taps the cell that shows that image. */
    void menu(String celda) {
        Dispositivo.pulsa(hijoQue(v -> v.getClass().getSimpleName().equals("TresBarras")), "TresBarras");
        Dispositivo.pasa(200);
        View v = busca(capa, h -> seVe(h) && muestra(h, "menu/" + celda + ".png"));
        assertNotNull("no menu cell " + celda, v);
        Dispositivo.pulsa(v, "menu cell " + celda);
        sondea();
    }

    /** The player opens the game's guide with its coin; the app sees the window open. */
    void abreGuia() {
        assertFalse(mando().optBoolean("ventana"));
        Dispositivo.pulsa(moneda("menu/guia.png"), "menu/guia.png");
        sondea();
        assertTrue("the guide did not open", mando().optBoolean("ventana"));
    }

    /** Whether a player sees the view: shown, not faded out, and its parents shown. */
    static boolean seVe(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.getVisibility() != View.VISIBLE || p.getAlpha() == 0f) return false;
        }
        return true;
    }

    // ---- touches ----

    private long bajo;

    /** A one-finger touch event at (x, y) in the view's own coordinates, sent to the view. */
    void toca(View v, int accion, float x, float y) {
        long t = SystemClock.uptimeMillis();
        if (accion == MotionEvent.ACTION_DOWN) bajo = t;
        MotionEvent e = MotionEvent.obtain(bajo, t, accion, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A one-finger event that happens ms after the finger went down, without the looper running. */
    void tocaTras(View v, int accion, float x, float y, long ms) {
        MotionEvent e = MotionEvent.obtain(bajo, bajo + ms, accion, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A two-finger event: action (with the pointer index for POINTER_DOWN/UP) and both points. */
    void tocaDos(View v, int accion, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
        float[][] p = {{x0, y0}, {x1, y1}};
        for (int i = 0; i < 2; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = p[i][0];
            pc[i].y = p[i][1];
            pc[i].pressure = 1f;
            pc[i].size = 1f;
        }
        MotionEvent e = MotionEvent.obtain(bajo, SystemClock.uptimeMillis(), accion, 2, pp, pc, 0, 0, 1f, 1f, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A quick tap at (x, y). */
    void tap(View v, float x, float y) {
        toca(v, MotionEvent.ACTION_DOWN, x, y);
        Dispositivo.pasa(50);
        toca(v, MotionEvent.ACTION_UP, x, y);
    }

    /** The game pixel under the touch view's pixel, as the X screen measures it. */
    int xJuego(float x) {
        return (int) (x * xServer.getScreenWidth() / tactil.getWidth());
    }

    int yJuego(float y) {
        return (int) (y * xServer.getScreenHeight() / tactil.getHeight());
    }

    /** What a view drew: its arcs, rounded boxes and texts, in order. */
    static final class Trazo extends Canvas {
        static final class Caja { RectF rect; Paint paint; }
        static final class Texto { String text; float x, y; }
        private int arcos;
        private final List<Caja> cajas = new ArrayList<>();
        private final List<Texto> textos = new ArrayList<>();

        Trazo(Bitmap b) { super(b); }

        @Override
        public void drawArc(float l, float t, float r, float b, float ini, float barrido, boolean centro, Paint p) {
            arcos++;
            super.drawArc(l, t, r, b, ini, barrido, centro, p);
        }

        @Override
        public void drawRoundRect(float l, float t, float r, float b, float rx, float ry, Paint p) {
            Caja c = new Caja();
            c.rect = new RectF(l, t, r, b);
            c.paint = new Paint(p);
            cajas.add(c);
            super.drawRoundRect(l, t, r, b, rx, ry, p);
        }

        private void texto(CharSequence t, float x, float y) {
            Texto e = new Texto();
            e.text = t.toString();
            e.x = x;
            e.y = y;
            textos.add(e);
        }

        @Override
        public void drawText(String t, float x, float y, Paint p) { texto(t, x, y); super.drawText(t, x, y, p); }

        @Override
        public void drawText(String t, int i, int f, float x, float y, Paint p) {
            texto(t.substring(i, f), x, y);
            super.drawText(t, i, f, x, y, p);
        }

        @Override
        public void drawText(CharSequence t, int i, int f, float x, float y, Paint p) {
            texto(t.subSequence(i, f), x, y);
            super.drawText(t, i, f, x, y, p);
        }

        @Override
        public void drawText(char[] t, int i, int n, float x, float y, Paint p) {
            texto(new String(t, i, n), x, y);
            super.drawText(t, i, n, x, y, p);
        }

        int getArcPaintHistoryCount() { return arcos; }
        int getRoundRectPaintHistoryCount() { return cajas.size(); }
        Caja getDrawnRoundRect(int i) { return cajas.get(i); }
        Caja getLastDrawnRoundRect() { return cajas.get(cajas.size() - 1); }
        int getTextHistoryCount() { return textos.size(); }
        Texto getDrawnTextEvent(int i) { return textos.get(i); }
    }

    /** Draws the view as the screen would and returns what it drew. */
    static Trazo pinta(View v) {
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        Trazo c = new Trazo(b);
        v.draw(c);
        return c;
    }

    /** The texts the view draws, in order. */
    static List<String> dibuja(View v) {
        Trazo s = pinta(v);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < s.getTextHistoryCount(); i++) r.add(s.getDrawnTextEvent(i).text);
        return r;
    }
}
