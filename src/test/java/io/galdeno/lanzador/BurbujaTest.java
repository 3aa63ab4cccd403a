package io.galdeno.lanzador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;

import io.galdeno.Dispositivo;
import io.galdeno.XServerDisplayActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** B9: the floating bubble outside the game. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BurbujaTest {

    @Test
    public void laBurbujaVuelveAlJuegoODejaAlBotJugandoYCierraElJuego() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<XServerDisplayActivity> c = JuegoBot.juego("Lirio");
        Context app = RuntimeEnvironment.getApplication();
        assertNull(burbuja());

        // The game goes to the background: the bubble shows over other apps; a tap brings the game back.
        c.pause().stop();
        View sello = burbuja();
        assertNotNull("no bubble", sello);
        toca(sello, 50);
        Intent vuelta = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(XServerDisplayActivity.class.getName(), vuelta.getComponent().getClassName());
        assertTrue((vuelta.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        c.restart().resume();
        assertNull(burbuja());

        // Out again; a long press opens the card, and two taps leave the bot playing.
        c.pause().stop();
        sello = burbuja();
        toca(sello, ViewConfiguration.getLongPressTimeout() + 100);
        View tarjeta = sello.getRootView();
        String dejar = "TURN ON THE BOT AND CLOSE THE GAME\nLirio";
        assertTrue(String.join("|", Dispositivo.textos(tarjeta)), Dispositivo.hasta(() -> Dispositivo.vista(tarjeta, dejar) != null, 5_000));
        assertNotNull(Dispositivo.vista(tarjeta, "BACK TO THE GAME"));
        assertTrue(Dispositivo.toca(tarjeta, dejar));
        assertTrue(Dispositivo.toca(tarjeta, "TAP AGAIN TO CLOSE THE GAME"));
        // The bubble waits for the core to report the bot started, polling every 2.5 s of real time.
        assertTrue(String.join("|", Dispositivo.textos(tarjeta)), JuegoBot.hastaReal(() -> c.get().isFinishing(), 30_000));
        assertNull(burbuja());
        TestigosBot.Testigo t = TestigosBot.de(app, "Lirio");
        assertNotNull(t);
        assertEquals("Activo", new JSONObject(Nucleo.botConsulta(t.testigo)).getString("estado"));
        assertTrue(AjustesBot.de(app, "Lirio").on);
    }

    @Test
    public void sinPermisoSeOfreceComoMuchoUnaVezAlDia() throws Exception {
        ActivityController<XServerDisplayActivity> c = JuegoBot.juego("Lirio");
        c.pause().stop();
        assertNull(burbuja());
        c.restart().resume();
        View cartel = Dispositivo.dialogo();
        assertNotNull("no offer", cartel);
        assertNotNull(Dispositivo.vista(cartel, "Floating bubble"));
        assertTrue(String.join("|", Dispositivo.textos(cartel)), Dispositivo.toca(cartel, "OPEN SETTINGS"));
        Intent ajustes = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ajustes.getAction());
        assertEquals("package:io.galdeno", String.valueOf(ajustes.getData()));

        // Still no permission: out and back again the same day, no second offer.
        c.pause().stop();
        c.restart().resume();
        assertNull(Dispositivo.dialogo());
    }

    /** The bubble's emblem, while the bubble is on screen. */
    private static View burbuja() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0
                    && ((ViewGroup) v).getChildAt(0).getClass().getSimpleName().equals("Sello")) {
                return ((ViewGroup) v).getChildAt(0);
            }
        }
        return null;
    }

    /** A finger down on v for ms of the main looper's clock, then up where it went down. */
    private static void toca(View v, long ms) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Dispositivo.pasa(ms);
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
