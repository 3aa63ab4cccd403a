/*
 * Holds screen and game-resolution sizes and the scale factors derived from them. The constructor
 * orders the screen sides so ancho is the longer, then reads the game resolution as "WxH" from
 * ArranqueGaldeNo.resolucion, falling back to the screen size when a part is missing or bad.
 * escalaJuego is the uniform fit scale, floored at 1, and escalaVentana boosts it by a density
 * ratio held between 1.2 and 1.5.
 */
package io.galdeno.lanzador;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;

final class MedidasGaldeNo {
    final int ancho;
    final int alto;
    final int ladoCorto;
    final int anchoJuego;
    final int altoJuego;
    final float escalaJuego;
    final float escalaVentana;

    private final DisplayMetrics metricas;

    MedidasGaldeNo(Activity actividad, int ladoLargo, int ladoCorto) {
        metricas = actividad.getResources().getDisplayMetrics();
        // Sides are sorted, so the sizes are always landscape whatever order the caller passes.
        ancho = Math.max(ladoLargo, ladoCorto);
        alto = Math.min(ladoLargo, ladoCorto);
        this.ladoCorto = alto;

        int jAncho = ancho;
        int jAlto = alto;
        String[] partes = ArranqueGaldeNo.resolucion(actividad).split("x");
        try {
            int w = Integer.parseInt(partes[0]);
            int h = Integer.parseInt(partes[1]);
            if (w > 0 && h > 0) {
                jAncho = w;
                jAlto = h;
            }
        } catch (RuntimeException ignored) {}
        anchoJuego = jAncho;
        altoJuego = jAlto;
        // Example: a 2400x1080 screen and an 800x600 game give min(3, 1.8) = 1.8.
        escalaJuego = Math.max(1f, Math.min(
                ancho / (float) anchoJuego,
                alto / (float) altoJuego
        ));
        // With density 2.75 and escalaJuego 1.8 the ratio 1.53 clamps to 1.5, so escalaVentana is
        // 2.7.
        float compensacion = Math.max(1.2f, Math.min(
                1.5f,
                metricas.density / escalaJuego
        ));
        escalaVentana = escalaJuego * compensacion;
    }

    int dp(float valor) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                valor,
                metricas
        ));
    }

    /**
     * Capped by the height-to-width ratio of the given box.
     */
    float escalaVentana(float ancho, float alto) {
        return Math.min(escalaVentana, alto / ancho);
    }

    /**
     * Same centered fit mapping as escalaJuego but without its floor of 1.
     */
    DistribucionMando.Caja deJuego(float x, float y, float ancho, float alto) {
        float escala = Math.min(this.ancho / (float) anchoJuego, this.alto / (float) altoJuego);
        float x0 = (this.ancho - anchoJuego * escala) / 2f;
        float y0 = (this.alto - altoJuego * escala) / 2f;
        return new DistribucionMando.Caja(
                x0 + x * escala,
                y0 + y * escala,
                ancho * escala,
                alto * escala
        );
    }
}
