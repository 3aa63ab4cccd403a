package io.galdeno.lanzador;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

/**
 * Rueda de marcha táctil: basta señalar HACIA DÓNDE andar y la rueda manda el rumbo por el canal.
 * Soltar o volver a la zona muerta del centro para la marcha; un toque rápido sin moverse pide atacar.
 */
final class JoystickMarcha extends View {

    /** Intervalo con que se repite el rumbo mientras va andando. */
    private static final long REFRESCO = 250L;

    /**
     * Scales an alpha by factor and clamps it to 0..255; for example 217 × 0.22 = 47.74 rounds to
     * 48.
     */
    private static int alfa(int base, float factor) {
        return Math.max(0, Math.min(255, Math.round(base * factor)));
    }

    /** Versión de {@code color} con el alfa de su opacidad multiplicado por un {@code factor} de 0..1. */
    private static int conAlfa(int color, float factor) {
        // The >>> 24 reads the alpha as 0..255 without sign extension, and the low 24 bits keep
        // the RGB unchanged.
        return (color & 0x00FFFFFF) | (alfa(color >>> 24, factor) << 24);
    }

    /**
     * Diferencia mínima, en grados, entre dos rumbos de la rueda de 16 bits, tomada por el camino corto
     * del círculo. Si no hay rumbo anterior, devuelve 360.
     */
    private static float diferenciaGrados(int rumbo, int otroRumbo) {
        // A negative previous heading means there is none. 360 is above every threshold in sigue,
        // so the next heading is always sent.
        if (otroRumbo < 0) return 360f;
        // The mask and the fold past 0x8000 take the short way round the circle. For example,
        // 0xFFF0 against 0x0010 gives 0xFFE0, which folds to 0x20, about 0.18°.
        int paso = Math.abs(rumbo - otroRumbo) & 0xFFFF;
        if (paso > 0x8000) paso = 0x10000 - paso;
        return paso * 360f / 0x10000;
    }

    private final CanalMando canal;

    /**
     * This uses the main looper, so the heartbeat runs on the same thread as touch handling and
     * drawing.
     */
    private final Handler hilo = new Handler(Looper.getMainLooper());

    private final Paint pintaBase = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pintaFilo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pintaFiloInterior = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pintaMarcas = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pintaRumbo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pintaPomo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pintaPomoFilo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pintaSello = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF arco = new RectF();

    /** Si es false la rueda no acepta toques nuevos. */
    private boolean habilitado = true;
    /** Si hay un dedo sobre la rueda. */
    private boolean tocando;
    /** Si el dedo está fuera de la zona muerta central y la rueda va marchando. */
    private boolean andando;
    /** Id del dedo que controla la rueda ahora. */
    private int dedo = -1;
    /** Cuándo bajó el dedo que ahora controla la rueda. */
    private long bajoT;
    /** Si el dedo de la rueda ha salido alguna vez de la zona muerta en este toque. */
    private boolean anduvo;
    /** Último rumbo (16 bits, 0 al norte, sentido horario) enviado. */
    private int enviado = -1;
    /** Rumbo pendiente: el del último toque mientras va andando, sea o no distinto de {@link #enviado}. */
    private int pendiente = -1;
    /** Cuándo se envió {@link #enviado}, para espaciar los rumbos nuevos. */
    private long enviadoT;

    /** Desplazamiento del dedo respecto al centro de la rueda. */
    private float dx;
    private float dy;

    /** Manda {@link #pendiente} cada {@link #REFRESCO} mientras la rueda va andando. */
    private final Runnable latido = this::late;

    JoystickMarcha(Context contexto, CanalMando canal) {
        super(contexto);
        this.canal = canal;
        float densidad = contexto.getResources().getDisplayMetrics().density;

        pintaFilo.setStyle(Paint.Style.STROKE);
        pintaFilo.setStrokeWidth(Math.max(1.5f, 1.5f * densidad));

        pintaFiloInterior.setStyle(Paint.Style.STROKE);
        pintaFiloInterior.setStrokeWidth(Math.max(1f, 1f * densidad));

        pintaMarcas.setStyle(Paint.Style.STROKE);
        pintaMarcas.setStrokeCap(Paint.Cap.ROUND);
        pintaMarcas.setStrokeWidth(Math.max(1.5f, 1.5f * densidad));

        pintaRumbo.setStyle(Paint.Style.STROKE);
        pintaRumbo.setStrokeCap(Paint.Cap.ROUND);
        pintaRumbo.setStrokeWidth(Math.max(3f, 3f * densidad));

        pintaPomoFilo.setStyle(Paint.Style.STROKE);
        pintaPomoFilo.setStrokeWidth(Math.max(1.5f, 1.5f * densidad));

        setHapticFeedbackEnabled(true);
    }

    /** Suelta la rueda y para la marcha si la había. */
    private void cancela() {
        // Stops the march before dropping the finger, so the channel never keeps a heading after
        // release.
        if (andando) para();
        tocando = false;
        dedo = -1;
        dx = dy = 0f;
        invalidate();
    }

    private float radio() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    /** Sigue el dedo: fuera de la zona muerta central manda el rumbo; dentro, para la marcha. */
    private void sigue(float x, float y) {
        dx = x - getWidth() / 2f;
        dy = y - getHeight() / 2f;

        // The dead zone is 20% of the radius. A 200 px view has radio 100, so the dead zone is 20
        // px.
        if (Math.hypot(dx, dy) > radio() * 0.20f) {
            // Rumbo del dedo desde el centro, contado desde el norte en sentido horario: 0 a 16 bits.
            double grados = Math.toDegrees(Math.atan2(dx, -dy));
            if (grados < 0) grados += 360;
            // 90° gives 16384 (0x4000). A value that rounds to 0x10000 wraps to 0 through the
            // mask.
            int rumbo = (int) Math.round(grados / 360 * 0x10000) & 0xFFFF;
            // On the first exit from the dead zone the heading is sent at once and the heartbeat
            // starts. Later moves never post it again.
            if (!andando) {
                andando = true;
                anduvo = true;
                performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                envia(rumbo);
                hilo.postDelayed(latido, REFRESCO);
            } else {
                // Un cambio de 30° o más se envía en el acto; a partir de 2° basta con 33 ms entre
                // envíos para ir girando.
                float giro = diferenciaGrados(rumbo, enviado);
                long ahora = SystemClock.uptimeMillis();
                // 1000 / 30 is integer division, so the spacing is 33 ms.
                if (giro >= 30 || (giro >= 2 && ahora - enviadoT >= 1000 / 30)) {
                    envia(rumbo);
                }
            }
            // Always updated, so the heartbeat repeats the latest finger heading even when the
            // throttle skipped sending it.
            pendiente = rumbo;
        } else if (andando) {
            para();
        }

        invalidate();
    }

    /** Habilita o inhabilita la rueda; al inhabilitarla se suelta. */
    void habilitado(boolean activa) {
        habilitado = activa;
        if (!activa) cancela();
    }

    @Override
    protected void onDraw(Canvas lienzo) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The stroke width is subtracted so the outer ring stays inside the view. Views too small
        // to fit draw nothing.
        float radio = radio() - pintaFilo.getStrokeWidth();
        if (radio <= 0) return;

        float intensidad = tocando ? 0.38f : 0.22f;
        float aBorde = tocando ? 0.95f : 0.55f;

        pintaBase.setAlpha(alfa(255, intensidad));
        lienzo.drawCircle(cx, cy, radio, pintaBase);

        pintaFilo.setColor(conAlfa(andando ? 0xFFD9A441 : 0xD9C8A868, intensidad));
        lienzo.drawCircle(cx, cy, radio, pintaFilo);

        pintaFiloInterior.setColor(conAlfa(0x40C8A868, intensidad));
        float anillo = radio * 0.62f;
        lienzo.drawCircle(cx, cy, anillo, pintaFiloInterior);

        // Las cuatro marcas cardinales.
        pintaMarcas.setColor(conAlfa(andando ? 0x99F0C870 : 0x66C8A868, intensidad));
        for (int i = 0; i < 4; i++) {
            // Marks sit at 0, 90, 180 and 270° from north. Using sin for x and -cos for y matches
            // the heading convention in sigue.
            double angulo = Math.PI / 2 * i;
            float ejeX = (float) Math.sin(angulo);
            float ejeY = (float) -Math.cos(angulo);
            lienzo.drawLine(cx + ejeX * radio * 0.80f, cy + ejeY * radio * 0.80f,
                    cx + ejeX * radio * 0.92f, cy + ejeY * radio * 0.92f, pintaMarcas);
        }

        float px = cx;
        float py = cy;
        if (tocando) {
            float distancia = (float) Math.hypot(dx, dy);
            // The knob is clamped to the inner ring. A 100 px offset with anillo 62 gives a scale
            // of 0.62.
            float escala = distancia > anillo ? anillo / distancia : 1f;
            px = cx + dx * escala;
            py = cy + dy * escala;

            if (andando) {
                pintaRumbo.setColor(conAlfa(0xFFF0C870, aBorde));
                // Canvas arcs count clockwise from east, which atan2(dy, dx) already gives in
                // screen coordinates. The arc spans 22° on each side of the finger.
                float angulo = (float) Math.toDegrees(Math.atan2(dy, dx));
                arco.set(cx - radio, cy - radio, cx + radio, cy + radio);
                lienzo.drawArc(arco, angulo - 22f, 44f, false, pintaRumbo);
            }
        }

        float tamano = radio() * 0.38f;
        lienzo.save();
        // The knob gradient is built around the view center in onSizeChanged. Translating the
        // canvas moves that gradient along with the knob.
        lienzo.translate(px - cx, py - cy);
        pintaPomo.setAlpha(alfa(255, aBorde));
        lienzo.drawCircle(cx, cy, tamano, pintaPomo);
        lienzo.restore();

        pintaPomoFilo.setColor(conAlfa(andando ? 0xFFF0C870 : 0xFFEADCB4, aBorde));
        lienzo.drawCircle(px, py, tamano, pintaPomoFilo);
        pintaSello.setColor(conAlfa(0xFFB8331F, aBorde));
        lienzo.drawCircle(px, py, tamano * 0.18f, pintaSello);
    }

    @Override
    protected void onSizeChanged(int ancho, int alto, int viejoAncho, int viejoAlto) {
        float radio = Math.min(ancho, alto) / 2f;

        // The radius is floored at 1 because RadialGradient rejects a zero radius, which a
        // zero-sized view would produce.
        pintaBase.setShader(new RadialGradient(ancho / 2f, alto / 2f * 0.85f, Math.max(1f, radio),
                new int[]{0x5C28221A, 0x8C0A0907}, null, Shader.TileMode.CLAMP));

        pintaPomo.setShader(new RadialGradient(ancho / 2f, alto / 2f, Math.max(1f, radio * 0.38f),
                new int[]{0xE02A2218, 0xF00D0B08}, null, Shader.TileMode.CLAMP));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                // The gesture is consumed even when disabled. tocando stays false, so MOVE and UP
                // do nothing beyond cancela.
                if (!habilitado) return true;
                tocando = true;
                // Only the first finger steers. Its id is kept so that later fingers are ignored.
                dedo = ev.getPointerId(0);
                bajoT = SystemClock.uptimeMillis();
                anduvo = false;
                sigue(ev.getX(), ev.getY());
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP -> {
                // If the steering finger lifts while others stay down, the wheel is released and
                // no other finger takes over.
                if (ev.getPointerId(ev.getActionIndex()) == dedo) cancela();
                return true;
            }
            case MotionEvent.ACTION_MOVE -> {
                int indice = tocando ? ev.findPointerIndex(dedo) : -1;
                if (indice >= 0) sigue(ev.getX(indice), ev.getY(indice));
                return true;
            }
            case MotionEvent.ACTION_UP -> {
                // Un toque rápido sin salirse de la zona muerta pide atacar.
                if (tocando && !anduvo && SystemClock.uptimeMillis() - bajoT <= 300) {
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    canal.autoAtaca();
                }
                cancela();
                return true;
            }
            case MotionEvent.ACTION_CANCEL -> {
                cancela();
                return true;
            }
            default -> {
                return true;
            }
        }
    }

    private void envia(int rumbo) {
        canal.marcha(rumbo);
        enviado = rumbo;
        // This timestamp drives the 33 ms spacing in sigue.
        enviadoT = SystemClock.uptimeMillis();
    }

    /** Repite el rumbo pendiente mientras la rueda va andando. */
    private void late() {
        if (!andando) return;
        if (pendiente >= 0) envia(pendiente);
        hilo.postDelayed(latido, REFRESCO);
    }

    /** Para la marcha y quita su latido. */
    private void para() {
        andando = false;
        hilo.removeCallbacks(latido);
        canal.paraMarcha();
        // Resetting to -1 makes the next start compare against no previous heading.
        pendiente = -1;
        enviado = -1;
    }
}
