/*
 * Stores the hand side in the private "galdeno" preferences under "lado"; zurdo is true only when
 * the stored text is "derecha", so the default "izquierda" gives false.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.content.SharedPreferences;

/** Preferencia del lado de la mano, guardada como «derecha» o «izquierda». */
abstract class ManoGaldeNo {

    private static SharedPreferences prefs(Context contexto) {
        return contexto.getSharedPreferences("galdeno", Context.MODE_PRIVATE);
    }

    static boolean zurdo(Context contexto) {
        return "derecha".equals(prefs(contexto).getString("lado", "izquierda"));
    }

    static void fija(Context contexto, boolean zurdo) {
        prefs(contexto).edit()
                .putString("lado", zurdo ? "derecha" : "izquierda")
                .apply();
    }

    static void fijaPorLado(Context contexto, String lado) {
        // Null, or any trimmed text other than "derecha", stores izquierda.
        fija(contexto, "derecha".equals(lado == null ? null : lado.trim()));
    }
}
