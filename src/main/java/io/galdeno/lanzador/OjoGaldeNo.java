package io.galdeno.lanzador;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Botón flotante con forma de ojo tachado. Mientras se mantiene pulsado oculta a los demás
 * jugadores; si durante la pulsación el dedo sube más del 80 % del alto de la vista, la pantalla
 * queda despejada hasta el siguiente toque. Al pulsar se muestra una pista animada que invita a
 * deslizar hacia arriba.
 */
final class OjoGaldeNo extends View {

    interface AlDespejar {
        void despeje(boolean on);
    }

    private final CanalMando mando;
    private final AlDespejar alDespejar;
    private final Pista pista;
    private final Paint brocha = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path ojo = new Path();

    private boolean apretado;
    private boolean despejado;
    private boolean despejadoEnEsteToque;
    private float toqueInicialY;

    OjoGaldeNo(Activity context, CanalMando mando, AlDespejar alDespejar) {
        super(context);
        this.mando = mando;
        this.alDespejar = alDespejar;
        pista = new Pista(context);
        setContentDescription(IdiomaJuego.tr("Hide other players (slide up to clear the screen)",
                "Ocultar a los demás jugadores (desliza hacia arriba para despejar la pantalla)"));
    }

    @Override
    protected void onDraw(Canvas lienzo) {
        float lado = Math.min(getWidth(), getHeight());
        float cx = getWidth() * 0.5f;
        float cy = getHeight() * 0.5f;

        // Disco de fondo translúcido.
        brocha.setStyle(Paint.Style.FILL);
        brocha.setColor(0x8C000000);
        lienzo.drawCircle(cx, cy, lado * 0.5f - 1f, brocha);

        // Anillo cuyo color indica el estado: despejado, apretado o en reposo.
        brocha.setStyle(Paint.Style.STROKE);
        brocha.setStrokeWidth(Math.max(1.5f, lado * 0.04f));
        brocha.setColor(despejado ? 0xFFB8331F : (apretado ? 0xFFF0C870 : 0x80C9C0AE));
        // The radius shrinks by half the stroke width so the ring is drawn fully inside the disc
        // and the view bounds.
        lienzo.drawCircle(cx, cy, lado * 0.5f - 1f - brocha.getStrokeWidth() / 2f, brocha);

        // Contorno del ojo: claro en reposo; dorado al apretar o con la pantalla despejada.
        int colorOjo = apretado || despejado ? 0xFFF0C870 : 0xD9F6EFE0;
        float semiAncho = lado * 0.28f;
        float semiAlto = lado * 0.3f;
        ojo.reset();
        ojo.moveTo(cx - semiAncho, cy);
        ojo.quadTo(cx, cy - semiAlto, cx + semiAncho, cy);
        ojo.quadTo(cx, cy + semiAlto, cx - semiAncho, cy);
        ojo.close();
        brocha.setStrokeWidth(Math.max(1.5f, lado * 0.05f));
        brocha.setStrokeJoin(Paint.Join.ROUND);
        brocha.setStrokeCap(Paint.Cap.ROUND);
        brocha.setColor(colorOjo);
        lienzo.drawPath(ojo, brocha);

        // Pupila y barra diagonal que tacha el ojo.
        brocha.setStyle(Paint.Style.FILL);
        lienzo.drawCircle(cx, cy, lado * 0.075f, brocha);
        brocha.setStyle(Paint.Style.STROKE);
        float r = lado * 0.27f;
        lienzo.drawLine(cx - r, cy + r, cx + r, cy - r, brocha);
    }

    @Override
    public boolean onTouchEvent(MotionEvent evento) {
        switch (evento.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                apretado = true;
                // This is reset on every press. Only the touch that triggers the clearing sets it,
                // so that touch's release keeps the screen clear and a later touch's release
                // restores it.
                despejadoEnEsteToque = false;
                toqueInicialY = evento.getY();
                // With the screen already clear, a press neither sends vision(1) nor shows the
                // hint, so vision(2) stays in effect through the whole touch.
                if (!despejado) {
                    mando.vision(1);
                    pista.ensena(true);
                }
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                invalidate();
                // Returning true on down is what lets this view receive the following move, up and
                // cancel events.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Screen y grows downward, so start minus current y is the upward travel. It must
                // exceed 80% of the view height. In a 100 px tall view pressed at y=50, the finger
                // has to pass y=-30, which is above the button's own top edge.
                if (apretado && !despejado && toqueInicialY - evento.getY() > getHeight() * 0.8f) {
                    despejado = true;
                    despejadoEnEsteToque = true; // al soltar este mismo toque no se libera
                    pista.ensena(false);
                    mando.vision(2);
                    alDespejar.despeje(true);
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An up or cancel with no recorded press changes nothing, for example after
                // suelta() ran in the middle of a touch.
                if (!apretado) return true;
                apretado = false;
                pista.ensena(false);
                if (despejado && !despejadoEnEsteToque) {
                    despejado = false; // toque nuevo con la pantalla despejada: vuelve a la visión normal
                    mando.vision(0);
                    alDespejar.despeje(false);
                } else if (!despejado) {
                    mando.vision(0);
                }
                // Si el despeje se activó en este mismo toque, se mantiene.
                invalidate();
                return true;
        }
        return super.onTouchEvent(evento);
    }

    /** Vista de la pista animada, para añadirla al layout. */
    View pista() {
        return pista;
    }

    /** Restablece el estado y devuelve la visión normal. */
    void suelta() {
        // This does nothing when idle, so repeated calls don't resend vision(0) or despeje(false).
        // It still sends despeje(false) when only pressed, not cleared.
        if (!despejado && !apretado) return;
        despejado = false;
        apretado = false;
        pista.ensena(false);
        mando.vision(0);
        alDespejar.despeje(false);
        invalidate();
    }

    /**
     * Pista animada: tres flechas hacia arriba que se iluminan por turnos y, encima, un candado.
     */
    private static final class Pista extends View {
        private final Paint brocha = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path trazo = new Path();
        private final ValueAnimator tiempo;

        Pista(Activity context) {
            super(context);
            tiempo = ValueAnimator.ofFloat(0f, 1f);
            tiempo.setDuration(900L);
            tiempo.setRepeatCount(ValueAnimator.INFINITE);
            tiempo.setInterpolator(new LinearInterpolator());
            tiempo.addUpdateListener(anim -> invalidate());
            setVisibility(GONE);
        }

        void ensena(boolean on) {
            if (on) {
                setVisibility(View.VISIBLE);
                // The guard keeps repeated ensena(true) calls from restarting the cycle and
                // jumping the highlight back to the bottom arrow.
                if (!tiempo.isStarted()) tiempo.start();
            } else {
                tiempo.cancel();
                setVisibility(View.GONE);
            }
        }

        @Override
        protected void onDraw(Canvas lienzo) {
            float w = getWidth();
            float h = getHeight();
            float cx = w * 0.5f;
            float anchoEje = w * 0.20f; // mitad; la flecha entera mide el doble
            brocha.setStyle(Paint.Style.STROKE);
            brocha.setStrokeWidth(Math.max(2f, w * 0.07f));
            brocha.setStrokeCap(Paint.Cap.ROUND);
            brocha.setStrokeJoin(Paint.Join.ROUND);
            float fase = ((Float) tiempo.getAnimatedValue()) * 3f; // posición de la flecha más brillante
            for (int i = 0; i < 3; i++) {
                float sep = Math.abs(fase - i);
                // This is the circular distance to fase, so the brightness wraps from the top
                // arrow back to the bottom one. For fase 2.5, arrow 0 has sep 2.5, a wrapped
                // distance of 0.5, fuerza 0.5 and alfa round(255 × 0.625) = 159.
                float fuerza = Math.max(0f, 1f - Math.min(sep, 3f - sep));
                // Alpha stays within 64..255, so dim arrows remain faintly visible.
                int alfa = Math.round(255f * (0.25f + 0.75f * fuerza));
                brocha.setColor((alfa << 24) | 0xF0C870); // dorado
                // Arrows sit at 92%, 72% and 52% of the height, and the padlock occupies the space
                // above them.
                float y = h * (0.92f - i * 0.20f);        // cada flecha más arriba que la anterior
                trazo.reset();
                trazo.moveTo(cx - anchoEje, y);
                trazo.lineTo(cx, y - anchoEje * 0.75f);
                trazo.lineTo(cx + anchoEje, y);
                lienzo.drawPath(trazo, brocha);
            }
            // Candado: cuerpo redondeado y arco superior.
            brocha.setColor(0xD9F6EFE0);
            float lado = w * 0.3f;
            float arriba = h * 0.2f;
            float mitad = lado / 2f;
            float radio = lado * 0.15f;
            lienzo.drawRoundRect(cx - mitad, arriba, cx + mitad, arriba + lado * 0.8f, radio, radio, brocha);
            float asa = lado * 0.32f;
            lienzo.drawArc(cx - asa, arriba - lado * 0.5f, cx + asa, arriba + lado * 0.3f, 180f, 180f, false, brocha);
        }
    }
}
