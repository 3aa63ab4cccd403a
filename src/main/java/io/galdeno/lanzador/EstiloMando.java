/*
 * Builds oval drawables for on-screen controls: a dim hollow slot, a radial-gradient glass button
 * that switches to a blue scheme for toggles, and a page-button variant of the plain glass. When
 * lit, the page button turns warmer and gets a thicker light border.
 */
package io.galdeno.lanzador;

import android.graphics.drawable.GradientDrawable;

abstract class EstiloMando {

    static GradientDrawable hueco(int px) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(0x380A0907);
        d.setStroke(px, 0x73C8A868);
        return d;
    }

    static GradientDrawable vidrio(int px, boolean conmutador) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        d.setColors(conmutador
                ? new int[]{0x8C46687C, 0x9E0E1A22}
                : new int[]{0x6B28221A, 0x8C0A0907});
        d.setGradientCenter(0.5f, 0.38f);
        d.setGradientRadius(1f);
        d.setUseLevel(false);
        d.setStroke(px, conmutador ? 0xFF7FB6D9 : 0xD9C8A868);
        return d;
    }

    static GradientDrawable vidrioPagina(int px, boolean encendida) {
        GradientDrawable d = vidrio(px, false);
        if (encendida) {
            d.setColors(new int[]{0x9E6E5A36, 0xB0201A10});
            // The lit border is 1.5 times the base width, so 2 px becomes 3.
            d.setStroke(Math.round(px * 1.5f), 0xFFEADCB4);
        }
        return d;
    }
}
