package io.galdeno.lanzador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import io.galdeno.Dispositivo;
import io.galdeno.Partida;
import io.galdeno.XServerDisplayActivity;
import io.galdeno.renderer.GLRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

/** G24 game cursors: the app's cursor drawn where the pointer is, as the game screen shows it. */
@RunWith(RobolectricTestRunner.class)
public class CursoresJuegoTest {

    @Test
    public void cursorSigueAlPuntero() throws Exception {
        Activity lanzador = Partida.listo();
        ActivityController<XServerDisplayActivity> juego = Partida.juego(EnJuego.otraPartida(lanzador), 1000);
        Activity a = juego.get();
        EnJuego.sinCortina(a);

        // The setting "Game cursor" starts hidden: nothing is drawn over the game.
        EnJuego.toca(a, 600, 150, 100);
        Dispositivo.pasa(500);
        ShadowCanvas trazos = dibuja(a);
        assertEquals(0, trazos.getRectPaintHistoryCount() + trazos.getPathPaintHistoryCount());

        // Shown from the game's Controls page: the game's cursor is where the pointer is, and follows it.
        a.onBackPressed();
        Dispositivo.pasa(300);
        assertTrue(Dispositivo.toca(a.getWindow().getDecorView(), "Controls"));
        assertTrue(Dispositivo.toca(a.getWindow().getDecorView(), "Hidden"));
        a.onBackPressed();
        assertTrue("no cursor at the pointer", Dispositivo.hasta(() -> propio(a, 600, 150), 10_000));
        EnJuego.toca(a, 800, 300, 100);
        assertTrue(propio(a, 800, 300));
        ((XServerDisplayActivity) a).saleDelJuego();
        juego.pause().stop().destroy();

        // With the HD pack the app's cursors are not loaded: the X server's arrow shows instead.
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("galdeno", Context.MODE_PRIVATE).edit().putString("cliente", "hd").commit();
        juego = Partida.juego(EnJuego.otraPartida(lanzador), 1000);
        Activity hd = juego.get();
        EnJuego.sinCortina(hd);
        EnJuego.toca(hd, 600, 150, 100);
        Dispositivo.pasa(1000);
        trazos = dibuja(hd);
        assertEquals(0, trazos.getRectPaintHistoryCount());
        assertEquals(1, trazos.getPathPaintHistoryCount());
        assertEquals(Color.WHITE, trazos.getDrawnPathPaint(0).getColor());
    }

    /** What the game view draws in a frame, as the canvas recorded it. */
    private static ShadowCanvas dibuja(Activity a) {
        View vista = EnJuego.una(a, v -> v instanceof GLRenderer);
        Canvas c = new Canvas(Bitmap.createBitmap(vista.getWidth(), vista.getHeight(), Bitmap.Config.ARGB_8888));
        vista.draw(c);
        return Shadow.extract(c);
    }

    /** The app's cursor is drawn with its top-left corner (its hot spot, 0,0 for the normal one) at x, y. */
    private static boolean propio(Activity a, int x, int y) {
        ShadowCanvas trazos = dibuja(a);
        if (trazos.getRectPaintHistoryCount() != 1 || trazos.getPathPaintHistoryCount() != 0) return false;
        ShadowCanvas.RectPaintHistoryEvent r = trazos.getDrawnRect(0);
        return Math.abs(r.left - x) <= 2 && Math.abs(r.top - y) <= 2 && r.right - r.left > 10;
    }
}
