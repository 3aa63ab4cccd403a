package io.galdeno.lanzador;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Tipografías de la marca.
 * Cinzel y Cormorant se cargan como fuentes variables a distintos pesos;
 * Marcellus SC se carga como fuente fija. Si alguna no se puede cargar,
 * se usa una equivalente del sistema.
 */
abstract class Marca {
    private static Typeface cormorant;
    private static Typeface cormorantFuerte;
    private static Typeface cinzel;
    private static Typeface cinzelNegra;
    private static Typeface marcellus;

    /** Cinzel a peso 700. */
    static synchronized Typeface titulos(Context contexto) {
        // Lazily loaded under the class lock. The fallback is cached too, so a failed asset is not
        // retried.
        if (cinzel == null) cinzel = variable(contexto, "fonts/cinzel.ttf", 700, Typeface.SERIF);
        return cinzel;
    }

    /** Cinzel a peso 900. */
    static synchronized Typeface negra(Context contexto) {
        if (cinzelNegra == null) cinzelNegra = variable(contexto, "fonts/cinzel.ttf", 900, Typeface.SERIF);
        return cinzelNegra;
    }

    /** Cormorant a peso 600. */
    static synchronized Typeface texto(Context contexto) {
        if (cormorant == null) cormorant = variable(contexto, "fonts/cormorant.ttf", 600, Typeface.SERIF);
        return cormorant;
    }

    /** Cormorant a peso 700. */
    static synchronized Typeface fuerte(Context contexto) {
        // This one falls back to DEFAULT_BOLD rather than SERIF.
        if (cormorantFuerte == null) cormorantFuerte = variable(contexto, "fonts/cormorant.ttf", 700, Typeface.DEFAULT_BOLD);
        return cormorantFuerte;
    }

    /** Marcellus SC, fuente fija. */
    static synchronized Typeface etiquetas(Context contexto) {
        if (marcellus == null) marcellus = fija(contexto, "fonts/marcellussc.ttf", Typeface.SERIF);
        return marcellus;
    }

    /** Una fuente fija —no variable— de assets, con respaldo si no está. */
    private static Typeface fija(Context contexto, String ruta, Typeface respaldo) {
        try {
            // A missing or unreadable asset throws a RuntimeException here, which selects the
            // fallback.
            return Typeface.createFromAsset(contexto.getAssets(), ruta);
        } catch (RuntimeException e) {
            return respaldo;
        }
    }

    /** Una instancia de fuente variable a su peso, con respaldo si algo falla en el camino. */
    private static Typeface variable(Context contexto, String ruta, int peso, Typeface respaldo) {
        try {
            // The same file is loaded once per weight. Each weight is a separate Typeface kept in
            // its own field.
            return new Typeface.Builder(contexto.getAssets(), ruta)
                    .setFontVariationSettings("'wght' " + peso)
                    .build();
        } catch (RuntimeException e) {
            return respaldo;
        }
    }
}
