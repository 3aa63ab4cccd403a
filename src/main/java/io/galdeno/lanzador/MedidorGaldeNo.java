/*
 * Draws a rounded bar whose filled part is fraccion of the width, with a thin outline and a
 * centered label. muestra clamps the value into -1..1, maps NaN to 0, and invalidates only when
 * the value or label changed.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

final class MedidorGaldeNo extends View {
    private final Paint fondo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint relleno = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint filo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint letra = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();
    private float fraccion;
    private String texto = "";

    MedidorGaldeNo(Context contexto, float escala, int color) {
        super(contexto);
        fondo.setColor(0x99000000);
        relleno.setColor(color);
        filo.setStyle(Paint.Style.STROKE);
        filo.setStrokeWidth(Math.max(1, escala * 0.75f));
        filo.setColor(0x59D9A441);
        letra.setColor(0xFFF6EFE0);
        letra.setTypeface(Marca.titulos(contexto));
        letra.setTextAlign(Paint.Align.CENTER);
        letra.setShadowLayer(2, 0, 1, 0xE0000000);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    void muestra(float nueva, String etiqueta) {
        nueva = Float.isNaN(nueva) ? 0 : Math.max(-1, Math.min(1, nueva));
        if (etiqueta == null) etiqueta = "";
        // Unchanged input skips the redraw.
        if (nueva == fraccion && etiqueta.equals(texto)) return;
        fraccion = nueva;
        texto = etiqueta;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radio = getHeight() / 2f;
        r.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(r, radio, radio, fondo);
        // Zero or negative fractions draw no fill, only the background.
        if (fraccion > 0) {
            r.set(0, 0, getWidth() * fraccion, getHeight());
            canvas.drawRoundRect(r, radio, radio, relleno);
        }

        r.set(0, 0, getWidth(), getHeight());
        // Inset by half the stroke, so the outline stays inside the view.
        r.inset(filo.getStrokeWidth() / 2f, filo.getStrokeWidth() / 2f);
        canvas.drawRoundRect(r, radio, radio, filo);
        if (texto.isEmpty()) return;
        letra.setTextSize(Math.max(8, getHeight() * 0.68f));
        // Centers the text vertically from its ascent and descent.
        float y = getHeight() / 2f - (letra.descent() + letra.ascent()) / 2f;
        canvas.drawText(texto, getWidth() / 2f, y, letra);
    }
}
