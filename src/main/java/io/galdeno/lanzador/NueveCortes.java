package io.galdeno.lanzador;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Dibujable de nueve partes: las esquinas conservan su tamaño (escalado como mucho por
 * {@code escala}) y los bordes y el centro se estiran para llenar el marco.
 */
final class NueveCortes extends Drawable {

    /**
     * Bitmap filtering smooths the stretched edges and centre.
     */
    private final Paint pinta = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused on every draw to avoid allocating in draw.
     */
    private final Rect fuente = new Rect();
    private final Rect destino = new Rect();
    private final Bitmap original;
    private final int bi, ba, bd, bb;
    private final float escala;

    /**
     * @param piel la imagen que se reparte
     * @param bi ba bd bb los bordes fijos izquierdo, superior, derecho e inferior, en píxeles de la imagen
     * @param escala la escala máxima que se aplica a los bordes
     */
    NueveCortes(Bitmap piel, int bi, int ba, int bd, int bb, float escala) {
        this.original = piel;
        this.bi = bi;
        this.ba = ba;
        this.bd = bd;
        this.bb = bb;
        this.escala = escala;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect limites = getBounds();
        int ancho = limites.width();
        int alto = limites.height();
        // Empty bounds draw nothing.
        if (ancho > 0 && alto > 0) {
            // Los bordes se encogen si no caben en el marco.
            float factor = Math.min(escala, Math.min((float) ancho / (bi + bd), (float) alto / (ba + bb)));
            int izq = Math.round(bi * factor);
            int arr = Math.round(ba * factor);
            int der = Math.round(bd * factor);
            int aba = Math.round(bb * factor);
            int anchoImagen = original.getWidth();
            int altoImagen = original.getHeight();
            // Slice edges in the image. Borders wider than the image make the middle slice empty,
            // and the check below skips it.
            int[] fuenteX = {0, bi, anchoImagen - bd, anchoImagen};
            int[] fuenteY = {0, ba, altoImagen - bb, altoImagen};
            int[] destinoX = {limites.left, izq + limites.left, limites.right - der, limites.right};
            int[] destinoY = {limites.top, arr + limites.top, limites.bottom - aba, limites.bottom};
            for (int fila = 0; fila < 3; fila++) {
                for (int columna = 0; columna < 3; columna++) {
                    int siguienteColumna = columna + 1;
                    int siguienteFila = fila + 1;
                    // Slices with no width or height, in the image or on screen, are skipped. This
                    // covers zero borders and middles collapsed by rounding.
                    if (fuenteX[siguienteColumna] > fuenteX[columna]
                            && fuenteY[siguienteFila] > fuenteY[fila]
                            && destinoX[siguienteColumna] > destinoX[columna]
                            && destinoY[siguienteFila] > destinoY[fila]) {
                        fuente.set(fuenteX[columna], fuenteY[fila], fuenteX[siguienteColumna], fuenteY[siguienteFila]);
                        destino.set(destinoX[columna], destinoY[fila], destinoX[siguienteColumna], destinoY[siguienteFila]);
                        canvas.drawBitmap(original, fuente, destino, pinta);
                    }
                }
            }
        }
    }

    @Override
    public int getOpacity() {
        // Always translucent, so views behind are still drawn through transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alfa) {
        pinta.setAlpha(alfa);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filtro) {
        pinta.setColorFilter(filtro);
        invalidateSelf();
    }
}
