package io.galdeno.lanzador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import io.galdeno.Dispositivo;
import io.galdeno.xserver.Pointer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** G1–G6: touches on the game screen become the mouse, the wheel walks, a quick tap attacks. */
@RunWith(RobolectricTestRunner.class)
public class MandoTactilTest extends EnElJuego {

    private static final Pointer.Button IZQ = Pointer.Button.BUTTON_LEFT, DER = Pointer.Button.BUTTON_RIGHT;

    private int veces(Pointer.Button b) {
        return xServer.pointer.getPressCount(b);
    }

    private boolean apretado(Pointer.Button b) {
        return xServer.pointer.isButtonPressed(b);
    }

    private void enElPunto(float x, float y) {
        assertEquals(xJuego(x), xServer.pointer.getX());
        assertEquals(yJuego(y), xServer.pointer.getY());
    }

    /** G1: a tap clicks where the finger lifts (a slip under 10 dp is still a tap); holding still right-clicks. */
    @Test
    public void unToqueClicaYMantenerDaElDerecho() throws Exception {
        entra();
        int izq = veces(IZQ), der = veces(DER);
        toca(tactil, MotionEvent.ACTION_DOWN, 600, 200);
        toca(tactil, MotionEvent.ACTION_MOVE, 606, 204);
        toca(tactil, MotionEvent.ACTION_UP, 606, 204);
        assertEquals(izq + 1, veces(IZQ));
        assertFalse(apretado(IZQ));
        enElPunto(606, 204);

        toca(tactil, MotionEvent.ACTION_DOWN, 300, 250);
        Dispositivo.pasa(800);
        assertEquals(der + 1, veces(DER));
        enElPunto(300, 250);
        toca(tactil, MotionEvent.ACTION_UP, 300, 250);
        assertEquals("no left click after the right one", izq + 1, veces(IZQ));
    }

    /** G2: a drag turns the camera with the right button held until the lift; a pinch turns the wheel. */
    @Test
    public void arrastrarGiraLaCamaraYPellizcarHaceZoom() throws Exception {
        entra();
        int izq = veces(IZQ), der = veces(DER);
        int x0 = xServer.pointer.getX();
        toca(tactil, MotionEvent.ACTION_DOWN, 500, 300);
        toca(tactil, MotionEvent.ACTION_MOVE, 560, 300);
        toca(tactil, MotionEvent.ACTION_MOVE, 620, 300);
        assertTrue(apretado(DER));
        assertTrue("the camera did not turn", xServer.pointer.getX() > x0);
        toca(tactil, MotionEvent.ACTION_UP, 620, 300);
        assertFalse(apretado(DER));
        assertEquals(der + 1, veces(DER));
        assertEquals("a drag is no click", izq, veces(IZQ));

        // A second finger ends the turn first, then pinches: 40 dp of spread is one wheel step.
        int arriba = veces(Pointer.Button.BUTTON_SCROLL_UP), abajo = veces(Pointer.Button.BUTTON_SCROLL_DOWN);
        toca(tactil, MotionEvent.ACTION_DOWN, 500, 300);
        toca(tactil, MotionEvent.ACTION_MOVE, 540, 300);
        assertTrue(apretado(DER));
        int segundo = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        tocaDos(tactil, segundo, 540, 300, 640, 300);
        assertFalse("the second finger keeps the turn", apretado(DER));
        float paso = 40 * actividad.getResources().getDisplayMetrics().density;
        tocaDos(tactil, MotionEvent.ACTION_MOVE, 540, 300, 640 + 2 * paso + 5, 300);
        assertEquals(arriba + 2, veces(Pointer.Button.BUTTON_SCROLL_UP));
        tocaDos(tactil, MotionEvent.ACTION_MOVE, 540, 300, 640 + paso, 300);
        assertEquals(abajo + 1, veces(Pointer.Button.BUTTON_SCROLL_DOWN));
        tocaDos(tactil, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                540, 300, 640 + paso, 300);
        toca(tactil, MotionEvent.ACTION_UP, 540, 300);
        assertEquals(izq, veces(IZQ));
        assertEquals(der + 2, veces(DER));
    }

    /** G3: holding 350 ms before moving drags with the left button, from the start to the lift; a cancel or a second finger lets go. */
    @Test
    public void mantenerYArrastrarLlevaElIzquierdo() throws Exception {
        entra();
        int izq = veces(IZQ), der = veces(DER);
        toca(tactil, MotionEvent.ACTION_DOWN, 400, 300);
        tocaTras(tactil, MotionEvent.ACTION_MOVE, 450, 320, 400);
        assertTrue(apretado(IZQ));
        enElPunto(400, 300);
        toca(tactil, MotionEvent.ACTION_MOVE, 500, 340);
        enElPunto(500, 340);
        toca(tactil, MotionEvent.ACTION_UP, 520, 350);
        assertFalse(apretado(IZQ));
        enElPunto(520, 350);
        assertEquals(izq + 1, veces(IZQ));
        assertEquals(der, veces(DER));

        toca(tactil, MotionEvent.ACTION_DOWN, 400, 300);
        tocaTras(tactil, MotionEvent.ACTION_MOVE, 450, 320, 400);
        assertTrue(apretado(IZQ));
        toca(tactil, MotionEvent.ACTION_CANCEL, 450, 320);
        assertFalse("a cancel keeps the item held", apretado(IZQ));

        toca(tactil, MotionEvent.ACTION_DOWN, 400, 300);
        tocaTras(tactil, MotionEvent.ACTION_MOVE, 450, 320, 400);
        assertTrue(apretado(IZQ));
        tocaDos(tactil, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 450, 320, 600, 320);
        assertFalse("a second finger keeps the item held", apretado(IZQ));
    }

    /** G3: with a game window open a quick drag moves things with the left button instead of turning. */
    @Test
    public void conUnaVentanaAbiertaArrastraEnVezDeGirar() throws Exception {
        entra();
        abreGuia();
        int der = veces(DER);
        toca(tactil, MotionEvent.ACTION_DOWN, 600, 300);
        toca(tactil, MotionEvent.ACTION_MOVE, 660, 300);
        assertTrue(apretado(IZQ));
        assertFalse(apretado(DER));
        toca(tactil, MotionEvent.ACTION_UP, 680, 300);
        assertFalse(apretado(IZQ));
        enElPunto(680, 300);
        assertEquals(der, veces(DER));
    }

    /** G4: in cursor mode the pad moves the pointer; a double tap clicks, holding right-clicks, a cancel lets go. */
    @Test
    public void elJoystickDeCursorLlevaElPuntero() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("galdeno", 0).edit()
                .putString("modo_control", "cursor").commit();
        entra();
        JoystickGaldeNo pad = hijo(JoystickGaldeNo.class, 0);
        float cx = pad.getWidth() / 2f, cy = pad.getHeight() / 2f;
        int izq = veces(IZQ), der = veces(DER);
        int x0 = xServer.pointer.getX(), y0 = xServer.pointer.getY();
        toca(pad, MotionEvent.ACTION_DOWN, cx, cy);
        toca(pad, MotionEvent.ACTION_MOVE, cx + 30, cy);
        toca(pad, MotionEvent.ACTION_MOVE, cx + 60, cy);
        toca(pad, MotionEvent.ACTION_UP, cx + 60, cy);
        assertTrue("the pointer did not follow the pad", xServer.pointer.getX() > x0 + 60);
        assertEquals(y0, xServer.pointer.getY());
        assertEquals(izq, veces(IZQ));

        tap(pad, cx, cy);
        tap(pad, cx, cy);
        assertEquals(izq + 1, veces(IZQ));

        Dispositivo.pasa(400);
        toca(pad, MotionEvent.ACTION_DOWN, cx, cy);
        Dispositivo.pasa(800);
        toca(pad, MotionEvent.ACTION_UP, cx, cy);
        assertEquals(der + 1, veces(DER));

        // A second tap held grabs the left button; a cancel always lets it go.
        Dispositivo.pasa(400);
        tap(pad, cx, cy);
        toca(pad, MotionEvent.ACTION_DOWN, cx, cy);
        Dispositivo.pasa(300);
        assertTrue(apretado(IZQ));
        toca(pad, MotionEvent.ACTION_CANCEL, cx, cy);
        assertFalse(apretado(IZQ));
    }

    /** G5: pushing the wheel walks that way (north 0, east a quarter turn); letting go stops. */
    @Test
    public void laRuedaAndaYAlSoltarPara() throws Exception {
        entra();
        JoystickMarcha rueda = hijo(JoystickMarcha.class, 0);
        float cx = rueda.getWidth() / 2f, cy = rueda.getHeight() / 2f, r = rueda.getWidth() / 2f;
        toca(rueda, MotionEvent.ACTION_DOWN, cx, cy - r * 0.8f);
        assertTrue(mando().optBoolean("andando"));
        assertEquals(0, mando().optInt("rumbo"));
        toca(rueda, MotionEvent.ACTION_MOVE, cx + r * 0.8f, cy);
        assertEquals(0x4000, mando().optInt("rumbo"));
        Dispositivo.pasa(600);
        assertTrue(mando().optBoolean("andando"));
        toca(rueda, MotionEvent.ACTION_UP, cx + r * 0.8f, cy);
        assertFalse(mando().optBoolean("andando"));
    }

    /** G5: while a game window is open the wheel takes no touches. */
    @Test
    public void laRuedaNoAndaConUnaVentanaAbierta() throws Exception {
        entra();
        abreGuia();
        JoystickMarcha rueda = hijo(JoystickMarcha.class, 0);
        float cx = rueda.getWidth() / 2f, cy = rueda.getHeight() / 2f;
        toca(rueda, MotionEvent.ACTION_DOWN, cx, cy - cx * 0.8f);
        Dispositivo.pasa(300);
        assertFalse(mando().optBoolean("andando"));
        toca(rueda, MotionEvent.ACTION_UP, cx, cy - cx * 0.8f);
    }

    /** G6: a quick tap in the wheel's dead zone attacks; a touch that left the dead zone does not. */
    @Test
    public void unToqueRapidoEnLaRuedaAtaca() throws Exception {
        entra();
        JoystickMarcha rueda = hijo(JoystickMarcha.class, 0);
        float cx = rueda.getWidth() / 2f, cy = rueda.getHeight() / 2f;
        toca(rueda, MotionEvent.ACTION_DOWN, cx, cy);
        toca(rueda, MotionEvent.ACTION_MOVE, cx, cy - cx * 0.8f);
        toca(rueda, MotionEvent.ACTION_MOVE, cx, cy);
        toca(rueda, MotionEvent.ACTION_UP, cx, cy);
        assertFalse(mando().optBoolean("atacando"));

        tap(rueda, cx + 3, cy);
        assertTrue(mando().optBoolean("atacando"));
        assertFalse(mando().optBoolean("andando"));
    }
}
