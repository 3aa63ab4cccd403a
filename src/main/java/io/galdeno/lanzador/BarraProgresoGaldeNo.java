package io.galdeno.lanzador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.util.Locale;

/**
 * Barra de nivel/EXP y SP del mando, dibujada bajo el marco PNG.
 */
final class BarraProgresoGaldeNo extends View {

    private final Paint pinta = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint texto = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint contorno = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();
    private final Bitmap marco;
    private CanalMando.Progreso progreso;

    BarraProgresoGaldeNo(Context ctx) {
        super(ctx);
        marco = AssetsMando.de(ctx, "ventana/barra_marco.png");
        texto.setTypeface(Marca.titulos(ctx));
        texto.setColor(0xFFF6EFE0);
        texto.setTextAlign(Paint.Align.CENTER);
        texto.setShadowLayer(3f, 0, 1, 0xE0000000);
        contorno.setTypeface(Marca.titulos(ctx));
        contorno.setColor(0xF0100A04);
        contorno.setTextAlign(Paint.Align.CENTER);
        contorno.setStyle(Paint.Style.STROKE);
        contorno.setStrokeJoin(Paint.Join.ROUND);

        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /** Texto centrado en {@code cx} con contorno, a la altura de la franja
     *  entre {@code cSup} y {@code cInf}. */
    private void escribe(Canvas c, String s, float cx, float cSup, float cInf) {
        // Text fills 90% of the strip height, with a stroke of 14% and at least 2 px. Example: a
        // 30 px strip gives size 27 and stroke 3.78.
        float tamano = (cInf - cSup) * 0.9f;
        texto.setTextSize(tamano);
        contorno.setTextSize(tamano);
        contorno.setStrokeWidth(Math.max(2f, tamano * 0.14f));
        Paint.FontMetrics f = texto.getFontMetrics();
        // ascent is negative, so this centres the glyph box in the strip.
        float y = (cSup + cInf) / 2f - (f.ascent + f.descent) / 2f;
        c.drawText(s, cx, y, contorno);
        c.drawText(s, cx, y, texto);
    }

    /** Relleno hasta {@code fraccion} (0..1) del ancho, con rampa vertical. */
    private void relleno(Canvas c, float x0, float arriba, float x1, float abajo,
                          float fraccion, int cSup, int cInf) {
        // Nothing is drawn for a fraction of zero or less or an empty band; fractions above 1 are
        // clamped.
        if (fraccion <= 0f || abajo <= arriba) return;
        float hX = x0 + (x1 - x0) * Math.min(1f, fraccion);
        pinta.setShader(new LinearGradient(0, arriba, 0, abajo, cSup, cInf, Shader.TileMode.CLAMP));
        r.set(x0, arriba, hX, abajo);
        c.drawRect(r, pinta);
        pinta.setShader(null);
    }

    /** null: no se pinta nada. */
    void muestra(CanalMando.Progreso p) {
        // Equal progress skips the redraw.
        if (p == null ? progreso == null : p.equals(progreso)) return;
        progreso = p;
        invalidate();
    }

    @Override protected void onDraw(Canvas c) {
        CanalMando.Progreso p = progreso;
        if (p == null) return;

        /* Medidas sobre un ancho de referencia de 960. */
        float sx = getWidth() / 960f;
        float iz = 104 * sx, der = 856 * sx;
        float ari = 43 * sx, bajo = 122 * sx;
        // At sx 1 this is 43 + 79 × 0.56 = 87.24.
        float mitad = ari + (bajo - ari) * 0.56f;   // separa la fila de EXP de la de SP

        pinta.setShader(null); pinta.setColor(0xB3100C08);            // fondo de la barra
        r.set(iz, ari, der, bajo); c.drawRect(r, pinta);
        pinta.setAlpha(255);                                           // rellenos y marco, opacos

        float fX = p.fraccionExp(), fSP = p.fraccionSp();
        // One reference pixel is left free on each side of mitad, so the two rows never touch.
        float hueco = sx;
        // A negative EXP fraction means no EXP is known: the row stays empty and the text shows
        // only the level.
        relleno(c, iz, ari, der, mitad - hueco, Math.max(0f, fX), 0xFFF0C870, 0xFFA8701C); // EXP
        relleno(c, iz, mitad + hueco, der, bajo, fSP, 0xFFA8E2FF, 0xFF2E78B8);   // SP
        // The frame is drawn after the fills so they sit beneath it.
        if (marco != null) { r.set(0, 0, getWidth(), getHeight()); c.drawBitmap(marco, null, r, pinta); }

        String txt = fX >= 0f
                ? String.format(Locale.US, "Lv %d  ·  %.2f%%", p.nivel, fX * 100f)
                : String.format(Locale.US, "Lv %d", p.nivel);
        // Separador de miles con punto.
        String txtSP = "SP " + String.format(Locale.US, "%,d", p.sp).replace(',', '.');
        float cx = (iz + der) / 2f;
        escribe(c, txt, cx, ari, mitad);     // fila superior: nivel · EXP%
        escribe(c, txtSP, cx, mitad, bajo);  // fila inferior: SP
    }

}
