package io.galdeno.lanzador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import io.galdeno.Dispositivo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** What shows over the game by itself: the fortress-war scoreboard and the version notice, jobs G21, G22. */
@RunWith(RobolectricTestRunner.class)
// The same sandbox as the start's: the native core loads once per JVM.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvisosJuegoTest extends EnPartida {

    @Before
    @After
    public void sinOferta() throws Exception {
        // The launcher's update watcher and its last offer live for the whole JVM.
        System.clearProperty("nucleo.actualizacion_codigo");
        System.clearProperty("nucleo.actualizacion_version");
        UsuarioLanzador.limpia();
    }

    /** The texts the view draws. */
    private static List<String> dibujado(View v) {
        List<String> r = new ArrayList<>();
        Canvas c = new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String s, float x, float y, Paint p) {
                r.add(s);
            }

            @Override public void drawText(CharSequence s, int a, int b, float x, float y, Paint p) {
                r.add(s.subSequence(a, b).toString());
            }
        };
        v.draw(c);
        return r;
    }

    @Test
    public void marcadorDeLaGuerra() throws Exception {
        entra();
        View marcador = busca(capa, v -> v instanceof MarcadorFtwGaldeNo);
        Dispositivo.pasa(500);
        assertFalse("no war, no board", seVe(marcador));
        // No newer version on offer: no version notice either (G22).
        assertNull(aviso());

        ajusta("ftw", "1");
        assertTrue(Dispositivo.hasta(() -> seVe(marcador), 3000));
        List<String> primero = dibujado(marcador);
        assertEquals("FORTRESS WAR", primero.get(0));
        assertTrue(primero.toString(), primero.get(1).matches("(19|20):[0-5][0-9]"));
        // It follows the war's score as the core reports it.
        String[] visto = new String[1];
        assertTrue(Dispositivo.hasta(() -> {
            try {
                JSONObject m = new JSONObject(Nucleo.ftw(Long.MIN_VALUE)).getJSONObject("marcador");
                if (m.getLong("primero") == 0) return false;
                List<String> esperado = new ArrayList<>();
                esperado.add("1st " + m.getLong("primero") + "  ·  2nd " + m.getLong("segundo"));
                JSONArray filas = m.getJSONArray("filas");
                for (int i = 0; i < filas.length(); i++) {
                    esperado.add(String.valueOf(filas.getJSONObject(i).getLong("puntos")));
                    esperado.add(filas.getJSONObject(i).getString("nombre"));
                }
                List<String> d = dibujado(marcador);
                visto[0] = d + " / " + esperado;
                // As many teams as fit in the board's corner, from the top.
                return d.size() >= 5 && d.subList(2, d.size()).equals(esperado.subList(0, d.size() - 2));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10_000) || fail(visto[0]));

        // The war ends: the board goes.
        System.clearProperty("nucleo.ftw");
        assertTrue(Dispositivo.hasta(() -> !seVe(marcador), 3000));
    }

    private static boolean fail(String s) {
        throw new AssertionError(s);
    }

    private TextView aviso() {
        return (TextView) busca(raiz(), v -> v instanceof TextView && seVe(v)
                && String.valueOf(((TextView) v).getText()).startsWith("A new version of Sand & Steel is out"));
    }

    @Test
    public void avisoDeVersion() throws Exception {
        // The launcher's update check finds version 2.0; the game tells the player, who taps it away.
        ajusta("actualizacion_codigo", "200");
        ajusta("actualizacion_version", "2.0");
        entra();
        assertTrue(Dispositivo.hasta(() -> aviso() != null, 3000));
        assertEquals("A new version of Sand & Steel is out · 2.0\nUpdate it from the launcher after playing. Tap to close.",
                String.valueOf(aviso().getText()));
        TextView aviso = aviso();
        aviso.performClick();
        Dispositivo.pasa(100);
        assertNull(aviso());
    }
}
