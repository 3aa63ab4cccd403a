package io.galdeno.lanzador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.View;

/** Una burbuja del mando con su número: pinta el icono de la ranura o, sin icono, un "+" sobre el hueco. */
final class BurbujasGaldeNo extends View {

    interface Accion { void en(BurbujasGaldeNo burbuja); }

    final String numero;
    private final long refresco;
    private final Paint pintaIcono = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG), pintaNumero = new Paint(Paint.ANTI_ALIAS_FLAG),
            pintaMas = new Paint(Paint.ANTI_ALIAS_FLAG), pintaHalo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF caja = new RectF();
    private final Path redondeo = new Path();
    private final GradientDrawable hueco;
    /** Sombra y cuenta atrás del enfriamiento. */
    private final Paint pintaSombra = new Paint(Paint.ANTI_ALIAS_FLAG), pintaCuenta = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arco = new RectF();
    /** Fin (SystemClock.uptimeMillis) y duración del enfriamiento en curso: se repinta solo hasta acabar. */
    private long finEnfriamiento, duracionEnfriamiento;
    private Bitmap icono;
    private boolean capaBuff;
    /** Alfa de 0 a 255. */
    private int opacidad = 255;

    BurbujasGaldeNo(Context ctx, String numero, Accion pulsacion, Accion mantenido) {
        super(ctx);
        this.numero = numero;
        float dp = ctx.getResources().getDisplayMetrics().density;

        hueco = EstiloMando.hueco(Math.round(1.5f * dp));

        pintaNumero.setColor(0xFFEADCB4);
        pintaNumero.setTypeface(Typeface.DEFAULT_BOLD);
        pintaNumero.setShadowLayer(3 * dp, 0, dp, 0xCC000000);

        pintaMas.setColor(0xBFEADCB4);
        pintaMas.setTextAlign(Paint.Align.CENTER);

        // El halo marca la capa de buff.
        pintaHalo.setStyle(Paint.Style.STROKE);
        pintaHalo.setColor(0xFF7FB6D9);
        pintaHalo.setShadowLayer(8 * dp, 0, 0, 0x997FB6D9);

        pintaSombra.setColor(0xB3000000);

        pintaCuenta.setColor(0xFFEADCB4);
        pintaCuenta.setTypeface(Typeface.DEFAULT_BOLD);
        pintaCuenta.setTextAlign(Paint.Align.CENTER);
        boolean gamaBaja = PerfilDispositivo.esGamaBaja(ctx);
        // Intervalo de repintado de la cuenta atrás: más espaciado en gama baja.
        refresco = gamaBaja ? 90 : 36;
        // En gama baja, la cuenta va sin sombra.
        if (!gamaBaja) pintaCuenta.setShadowLayer(3 * dp, 0, dp, 0xCC000000);

        setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            (icono != null ? pulsacion : mantenido).en(this);
        });
        setOnLongClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            mantenido.en(this);
            return true;
        });
    }

    /**
     * Scales a base alpha by the current opacity. For example, 0xBF (191) at opacidad 128 gives
     * 95.
     */
    private int scaleOpacity(int a) { return a * opacidad / 255; }

    private void dibujaEnfriamiento(Canvas canvas, float lado) {
        if (finEnfriamiento == 0) return;
        long resto = finEnfriamiento - SystemClock.uptimeMillis();
        // An expired countdown clears itself, which also ends the repaint loop below.
        if (resto <= 0) { finEnfriamiento = 0; return; }
        // Fraction still left, capped at 1. For example, 4500 ms left of 9000 gives 0.5.
        float quedan = Math.min(1f, (float) resto / duracionEnfriamiento);
        arco.set(caja.centerX() - lado, caja.centerY() - lado, caja.centerX() + lado, caja.centerY() + lado);
        // The shaded wedge covers the part left and always ends at 12 o'clock, so it shrinks as
        // time passes.
        canvas.drawArc(arco, -90 + 360 * (1 - quedan), 360 * quedan, true, pintaSombra);
        String txt = String.valueOf((resto + 999) / 1000); // redondea hacia arriba: el último segundo se lee 1, no 0
        // Three or more digits get a smaller size so they fit inside the icon.
        pintaCuenta.setTextSize(lado * (txt.length() > 2 ? 0.30f : 0.38f));
        canvas.drawText(txt, caja.centerX(), caja.centerY() + pintaCuenta.getTextSize() * 0.36f, pintaCuenta);
        postInvalidateDelayed(refresco); // sigue repintando hasta que acabe
    }

    /** Pone la cuenta atrás del enfriamiento; con resto o duración a cero la quita. */
    void enfriamiento(long restanteMs, long duracionMs) {
        if (restanteMs <= 0 || duracionMs <= 0) {
            if (finEnfriamiento != 0) { finEnfriamiento = 0; invalidate(); }
            return;
        }
        // Kept as an uptime deadline, so the countdown runs on between calls without new updates.
        long fin = SystemClock.uptimeMillis() + restanteMs;
        // Diferencias de menos de 150 ms con la misma duración no repintan.
        if (Math.abs(fin - finEnfriamiento) < 150 && duracionMs == duracionEnfriamiento) return;
        finEnfriamiento = fin;
        // La duración nunca es menor que lo que resta.
        duracionEnfriamiento = Math.max(duracionMs, restanteMs);
        invalidate();
    }

    void muestra(int ranura, Bitmap nuevo, boolean buff) {
        // Bitmaps are compared by reference. The same slot, instance and buff flag cause no
        // repaint.
        if (ranura == this.ranura && nuevo == icono && buff == capaBuff) return;
        this.ranura = ranura;
        icono = nuevo;
        capaBuff = buff;
        invalidate();
    }

    /** La ranura que muestra esta burbuja. */
    int ranura() { return ranura; }

    private int ranura;

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // Alphas are set again on every frame because opacity can change between frames.
        pintaIcono.setAlpha(opacidad);
        pintaNumero.setAlpha(opacidad);
        // The plus sign and the shadow keep their own translucency, scaled by the opacity.
        pintaMas.setAlpha(scaleOpacity(0xBF));
        pintaHalo.setAlpha(opacidad);
        pintaSombra.setAlpha(scaleOpacity(0xB3));
        pintaCuenta.setAlpha(opacidad);
        hueco.setAlpha(opacidad);

        if (icono == null) {
            // The empty slot fills the whole view. The icon below uses 84% of the shorter side,
            // centered.
            hueco.setBounds(0, 0, (int) w, (int) h);
            hueco.draw(canvas);
            pintaMas.setTextSize(h * 0.42f);
            canvas.drawText("+", w / 2, h / 2 + h * 0.15f, pintaMas);
        } else {
            float lado = Math.min(w, h) * 0.84f, radio = lado * 0.14f;
            caja.set((w - lado) / 2, (h - lado) / 2, (w + lado) / 2, (h + lado) / 2);
            if (capaBuff) {
                pintaHalo.setStrokeWidth(Math.max(2f, lado * 0.03f));
                canvas.drawRoundRect(caja, radio, radio, pintaHalo);
            }
            canvas.save(); // el recorte no alcanza al número de abajo
            redondeo.reset();
            redondeo.addRoundRect(caja, radio, radio, Path.Direction.CW);
            canvas.clipPath(redondeo);
            canvas.drawBitmap(icono, null, caja, pintaIcono);
            // Drawn inside the clip, so the wedge stays within the rounded icon. With no icon
            // there is no countdown.
            dibujaEnfriamiento(canvas, lado);
            canvas.restore();
        }

        pintaNumero.setTextSize(h * 0.20f);
        float nw = pintaNumero.measureText(numero);
        // Right-aligned at 94% of the width with the baseline at 97% of the height, outside the
        // clip.
        canvas.drawText(numero, w * 0.94f - nw, h * 0.97f, pintaNumero);
    }

    /** Opacidad en tanto por cien, de 0 a 100. */
    void opacidad(int pct) {
        // Clamped to 0..100 and then mapped to alpha. For example, 50 gives 128 (127.5 rounded).
        int nueva = Math.round(Math.max(0, Math.min(100, pct)) * 255 / 100f);
        if (nueva == opacidad) return;
        opacidad = nueva;
        invalidate();
    }
}
