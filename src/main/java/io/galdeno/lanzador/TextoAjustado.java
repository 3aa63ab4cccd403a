package io.galdeno.lanzador;

import android.content.Context;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Un texto que encoge cuando no cabe en su ancho, sin bajar nunca de {@code minimo} ni pasar de
 * {@code base}. Se mide a mano: la anchura que pide el texto baja el tamaño antes de dibujar.
 */
final class TextoAjustado extends TextView {

    private final float base;
    private final float minimo;
    private final TextPaint medidor = new TextPaint();

    TextoAjustado(Context context, float base, float minimo) {
        super(context);
        this.base = base;
        // Capped at base so the two clamps never cross.
        this.minimo = Math.min(minimo, base);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, base);
    }

    /** La cifra más grande (en píxeles) con la que el texto cabe en {@code ancho}. */
    private float letraQueCabe(int ancho) {
        CharSequence texto = getText();
        if (ancho <= 0 || texto == null || texto.length() == 0) return base;
        medidor.set(getPaint());
        medidor.setTextSize(base);
        float pide = medidor.measureText(texto, 0, texto.length());
        if (pide <= ancho) return base;
        // Scales in proportion and rounds down. Base 40 px for a 500 px text in 400 px gives 32
        // px. It never goes below minimo, so the text can still overflow.
        return Math.max(minimo, (float) Math.floor(base * ancho / pide));
    }

    @Override
    protected void onMeasure(int anchoMax, int altoMax) {
        // An UNSPECIFIED width has no limit, so the size is kept.
        if (MeasureSpec.getMode(anchoMax) != MeasureSpec.UNSPECIFIED) {
            float letra = letraQueCabe(MeasureSpec.getSize(anchoMax) - getCompoundPaddingLeft()
                    - getCompoundPaddingRight());
            // The 0.5 px tolerance avoids setting the same size, and asking for layout again, on
            // every measure.
            if (Math.abs(getTextSize() - letra) > 0.5f) setTextSize(TypedValue.COMPLEX_UNIT_PX, letra);
        }
        super.onMeasure(anchoMax, altoMax);
    }
}
