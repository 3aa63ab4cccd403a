package io.galdeno.lanzador;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Tamaño y opacidad de los iconos de los poderes, guardados en las
 * preferencias de la app.
 */
abstract class AjustesPoderes {

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("galdeno", Context.MODE_PRIVATE);
    }

    /** Un ajuste en porcentaje que cambia de paso en paso, acotado y guardado en el teléfono. */
    static final class Ajuste {
        private final String clave;
        final int minimo;
        final int maximo;
        final int paso;
        final int deSerie;

        Ajuste(String clave, int minimo, int maximo, int paso, int deSerie) {
            this.clave = clave;
            this.minimo = minimo;
            this.maximo = maximo;
            this.paso = paso;
            this.deSerie = deSerie;
        }

        /**
         * Clamps to [minimo, maximo], so no value outside the range is ever returned or saved.
         */
        private int acota(int v) {
            return Math.max(minimo, Math.min(maximo, v));
        }

        int porcentaje(Context c) {
            // A stored value outside the current range is clamped on read; with no stored value it
            // starts from deSerie.
            return acota(prefs(c).getInt(clave, deSerie));
        }

        /** Suma tantos pasos como diga la diferencia; lo devuelve acotado y guardado. */
        int cambia(Context c, int diferencia) {
            // Example for TAMANO at 100 with diferencia -2: 100 - 2*5 = 90. At 70 with -1 the
            // result 65 is clamped to 70, and only the clamped value is saved.
            int nuevo = acota(porcentaje(c) + diferencia * paso);
            prefs(c).edit().putInt(clave, nuevo).apply();
            return nuevo;
        }

        /** El porcentaje como factor (1 = 100 %). */
        float factor(Context c) {
            return porcentaje(c) / 100f;
        }
    }

    /**
     * Size runs 70–125 in steps of 5 and opacity 40–100 in steps of 10, both 100 by default.
     */
    static final Ajuste TAMANO = new Ajuste("tamano_poderes", 70, 125, 5, 100);
    static final Ajuste OPACIDAD = new Ajuste("opacidad_poderes", 40, 100, 10, 100);
}
