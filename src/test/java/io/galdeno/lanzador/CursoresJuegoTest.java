package io.galdeno.lanzador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import io.galdeno.Dispositivo;
import io.galdeno.Partida;
import io.galdeno.XServerDisplayActivity;
import io.galdeno.renderer.GLRenderer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** G24 game cursors: the app's cursor drawn where the pointer is, as the game screen shows it. */
@RunWith(RobolectricTestRunner.class)
public class CursoresJuegoTest {

    private ActivityController<XServerDisplayActivity> juego;

    @Before
    public void limpia() {
        // No window of the game's own left open by an earlier game.
        System.setProperty("nucleo.ventana", "reinicia");
    }

    @After
    public void deja() {
        Jugador.cierra(juego);
        System.clearProperty("nucleo.ventana");
    }

    @Test
    public void cursorSigueAlPuntero() throws Exception {
        Activity lanzador = Partida.listo();
        juego = Partida.juego(Partida.juega(lanzador, "Lirio"), 1000);
        Activity a = juego.get();
        Jugador.enElMundo(a);

        // The setting "Game cursor" starts hidden: nothing is drawn over the game.
        Jugador.toca(a, 600, 150, 100);
        Dispositivo.pasa(500);
        Trazos trazos = dibuja(a);
        assertEquals(0, trazos.rects.size() + trazos.flechas);

        // Shown from the game's Controls page: the game's cursor is where the pointer is, and follows it.
        a.onBackPressed();
        Dispositivo.pasa(300);
        assertTrue(Dispositivo.toca(a.getWindow().getDecorView(), "Controls"));
        assertTrue(Dispositivo.toca(a.getWindow().getDecorView(), "Hidden"));
        a.onBackPressed();
        assertTrue("no cursor at the pointer", Dispositivo.hasta(() -> propio(a, 600, 150), 10_000));
        Jugador.toca(a, 800, 300, 100);
        assertTrue(propio(a, 800, 300));
        Jugador.cierra(juego);

        // With the HD pack the app's cursors are not loaded: the X server's arrow shows instead.
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("galdeno", Context.MODE_PRIVATE).edit().putString("cliente", "hd").commit();
        juego = Partida.juego(Partida.juega(lanzador, "Lirio"), 1000);
        Activity hd = juego.get();
        Jugador.enElMundo(hd);
        Jugador.toca(hd, 600, 150, 100);
        Dispositivo.pasa(1000);
        trazos = dibuja(hd);
        assertEquals(0, trazos.rects.size());
        assertEquals(1, trazos.flechas);
    }

    /** What the game view draws over the game's picture: the rectangles and paths, with their paints. */
    private static final class Trazos extends Canvas {
        final List<RectF> rects = new ArrayList<>();
        int flechas;

        Trazos(Bitmap b) {
            super(b);
        }

        @Override
        public void drawRect(float l, float t, float r, float b, Paint p) {
            rects.add(new RectF(l, t, r, b));
            super.drawRect(l, t, r, b, p);
        }

        @Override
        public void drawPath(Path camino, Paint p) {
            if (p.getColor() == Color.WHITE) flechas++;
            super.drawPath(camino, p);
        }
    }

    /** A frame of the game view, as the canvas got it. */
    private static Trazos dibuja(Activity a) {
        View vista = Jugador.una(a, v -> v instanceof GLRenderer);
        Trazos c = new Trazos(Bitmap.createBitmap(vista.getWidth(), vista.getHeight(), Bitmap.Config.ARGB_8888));
        vista.draw(c);
        return c;
    }

    /** The app's cursor is drawn with its top-left corner (its hot spot, 0,0 for the normal one) at x, y. */
    private static boolean propio(Activity a, int x, int y) {
        Trazos t = dibuja(a);
        if (t.rects.size() != 1 || t.flechas != 0) return false;
        RectF r = t.rects.get(0);
        return Math.abs(r.left - x) <= 2 && Math.abs(r.top - y) <= 2 && r.width() > 10;
    }
}
