/*
 * Turns one finger on a circular view into relative pointer moves and clicks on the RatonGaldeNo
 * it is given. onTouchEvent drives each gesture. A down records the origin and posts a delayed
 * runnable on the main looper. A move past the dead zone becomes a drag: it cancels that runnable
 * and feeds each sample to sigue. An up or cancel settles the click and clears the state. The
 * delayed runnables and onDraw read the same tocando, arrastrando and segundo flags the touch
 * handler sets, so each runnable re-checks them when it fires.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import io.galdeno.xserver.Pointer;

/**
 * Joystick táctil que conduce el ratón sobre una superficie circular:
 *
 * <ul>
 *   <li>Arrastre relativo con aceleración por velocidad del gesto.</li>
 *   <li>Doble toque: clic izquierdo.</li>
 *   <li>Mantener quieto: clic derecho.</li>
 *   <li>Doble toque manteniendo o arrastrando el segundo: botón izquierdo apretado hasta levantar el dedo.</li>
 *   <li>A pantalla completa no se dibuja.</li>
 * </ul>
 */
final class JoystickGaldeNo extends View {
    private final RatonGaldeNo raton;
    private final float densidad;
    /**
     * Ten dp converted to pixels; the finger must move farther than this from its down point
     * before the touch counts as a drag.
     */
    private final float quietoPx;

    private final Handler hilo = new Handler(Looper.getMainLooper());
    private final Paint pintaBase = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pintaBorde = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pintaPomo = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float origenX;
    private float origenY;
    private float ultimoX;
    private float ultimoY;
    private long ultimoT;
    /**
     * Event time of the last quick tap's release, or 0 when no tap is waiting to pair with a
     * second one.
     */
    private long ultimoToque;
    private boolean tocando;
    private boolean arrastrando;
    private boolean segundo;
    private boolean derechoPorMantener;
    private boolean pantallaCompleta;

    /**
     * Kept as fields so removeCallbacks can match the same instances that were posted.
     */
    private final Runnable alMantener = this::clicDerechoPorMantener;
    private final Runnable alSostenerSegundo = this::agarra;

    JoystickGaldeNo(Context contexto, RatonGaldeNo raton) {
        super(contexto);
        this.raton = raton;
        densidad = contexto.getResources().getDisplayMetrics().density;
        quietoPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                10,
                contexto.getResources().getDisplayMetrics()
        );

        pintaBase.setColor(0x12FFFFFF);

        pintaBorde.setStyle(Paint.Style.STROKE);
        pintaBorde.setColor(0x40EADCB4);
        pintaBorde.setStrokeWidth(Math.max(1.5f, densidad));

        pintaPomo.setColor(0x33EADCB4);

        setHapticFeedbackEnabled(true);
    }

    private void agarra() {
        // Runs late from a timer or at drag start, so it returns early if the finger lifted, the
        // touch is not a second tap, or the button is already held; the last check stops a timer
        // and a drag from pressing twice.
        if (!tocando || !segundo || raton.izquierdoApretado()) return;
        raton.aprietaIzquierdo();
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    private void clicDerechoPorMantener() {
        if (!tocando || arrastrando || segundo) return;
        raton.clic(Pointer.Button.BUTTON_RIGHT);
        // Marks the hold so that the later release is not stored as the first tap of a double tap.
        derechoPorMantener = true;
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    private void quitaTemporizadores() {
        hilo.removeCallbacks(alMantener);
        hilo.removeCallbacks(alSostenerSegundo);
    }

    private float radio() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    private void sigue(float x, float y, long milis) {
        float dx = x - ultimoX;
        float dy = y - ultimoY;
        // At least 1 ms, so samples with equal timestamps do not divide by zero.
        long dt = Math.max(1L, milis - ultimoT);
        // Aceleración con curva suave (smoothstep) sobre la velocidad del gesto en dp/ms:
        // lento da precisión, rápido avanza más.
        float vel = (float) Math.hypot(dx, dy) / densidad / dt;
        // Speeds up to 0.15 dp/ms give t = 0 and a gain of 1.21. From 1.5 dp/ms, t = 1 and the
        // gain is 4.2. At 0.825 dp/ms, t = 0.5, smoothstep gives 0.5 and the gain is about 2.70.
        float t = Math.min(1f, Math.max(0f, (vel - 0.15f) / 1.35f));
        float factor = 1.21f + 2.9899998f * t * t * (3 - 2 * t);
        raton.mueve(dx * factor, dy * factor);
        ultimoX = x;
        ultimoY = y;
        ultimoT = milis;
    }

    private void suelta() {
        segundo = false;
        arrastrando = false;
        tocando = false;
        // Redraws so the knob returns to the centre now that arrastrando is false.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas lienzo) {
        if (pantallaCompleta) return;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radio = radio();
        lienzo.drawCircle(cx, cy, radio - pintaBorde.getStrokeWidth(), pintaBase);
        lienzo.drawCircle(cx, cy, radio - pintaBorde.getStrokeWidth(), pintaBorde);

        float px = cx;
        float py = cy;
        if (arrastrando) {
            float dx = ultimoX - origenX;
            float dy = ultimoY - origenY;
            float distancia = (float) Math.hypot(dx, dy);
            // The knob's offset is capped at 64% of the radius; with radius 100 and a 120 px drag
            // to the right, it sits 64 px right of centre.
            float maximo = radio * 0.64f;
            if (distancia > maximo) {
                dx = dx / distancia * maximo;
                dy = dy / distancia * maximo;
            }
            px = cx + dx;
            py = cy + dy;
        }

        float tamanoPomo = radio * 0.36f;
        lienzo.drawCircle(px, py, tamanoPomo, pintaPomo);
        lienzo.drawCircle(px, py, tamanoPomo, pintaBorde);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                ultimoX = ev.getX();
                ultimoY = ev.getY();
                origenX = ultimoX;
                origenY = ultimoY;
                ultimoT = ev.getEventTime();
                tocando = true;
                derechoPorMantener = false;
                arrastrando = false;
                // A second tap is a down less than 300 ms after a quick tap's release. It waits
                // 220 ms before holding the left button, while a plain touch waits 750 ms before
                // the hold right-click.
                segundo = ultimoToque != 0 && ev.getEventTime() - ultimoToque < 300;
                // Cleared so that a third tap cannot chain onto the same first tap.
                ultimoToque = 0;
                raton.reinicia();
                hilo.postDelayed(segundo ? alSostenerSegundo : alMantener, segundo ? 220 : 750);
                return true;
            }
            case MotionEvent.ACTION_MOVE -> {
                if (!arrastrando && Math.hypot(ev.getX() - origenX, ev.getY() - origenY) > quietoPx) {
                    arrastrando = true;
                    quitaTemporizadores();
                    if (segundo) agarra();
                }
                if (arrastrando) {
                    // Historical samples are replayed in order, so each step's speed, and hence
                    // its gain, is measured over its own interval.
                    for (int i = 0; i < ev.getHistorySize(); i++) {
                        sigue(ev.getHistoricalX(i), ev.getHistoricalY(i), ev.getHistoricalEventTime(i));
                    }
                    sigue(ev.getX(), ev.getY(), ev.getEventTime());
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_UP -> {
                quitaTemporizadores();
                // Order matters: a button held by a grab is released first, an undragged second
                // tap becomes a left click, and only a plain quick tap opens the double-tap
                // window.
                if (raton.izquierdoApretado()) {
                    raton.sueltaIzquierdo();
                } else if (segundo && !arrastrando) {
                    raton.clic(Pointer.Button.BUTTON_LEFT);
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                } else if (!arrastrando && !derechoPorMantener) {
                    ultimoToque = ev.getEventTime();
                }
                suelta();
                return true;
            }
            case MotionEvent.ACTION_CANCEL -> {
                quitaTemporizadores();
                // Releases the left button whatever its state and drops any pending first tap.
                raton.sueltaIzquierdo();
                ultimoToque = 0;
                suelta();
                return true;
            }
            default -> {
                return true;
            }
        }
    }

    void pantallaCompleta(boolean activa) {
        // Redraws only when the mode actually changes.
        if (activa == pantallaCompleta) return;
        pantallaCompleta = activa;
        invalidate();
    }
}
