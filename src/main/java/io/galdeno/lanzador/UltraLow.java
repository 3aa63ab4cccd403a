/*
 * Keeps one boolean under the key "ultralow" in the "galdeno" SharedPreferences and forwards it to
 * Nucleo.perfil. declara re-sends the saved value, fija saves and then forwards, and elige shows a
 * two-option dialog that routes the choice through fija.
 */
package io.galdeno.lanzador;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/** ULTRALOW: perfil de gráficos mínimos del jugador, guardado en las preferencias. */
abstract class UltraLow {

    /**
     * A missing key reads as false, so the profile stays off until chosen.
     */
    static boolean activo(Context ctx) {
        return ctx.getSharedPreferences("galdeno", Context.MODE_PRIVATE)
                .getBoolean("ultralow", false);
    }

    /** Comunica al núcleo el perfil guardado. */
    static void declara(Context ctx) {
        Nucleo.perfil(activo(ctx));
    }

    /** Guarda la elección y la aplica. */
    static void fija(Context ctx, boolean on) {
        ctx.getSharedPreferences("galdeno", Context.MODE_PRIVATE)
                .edit().putBoolean("ultralow", on).apply();
        Nucleo.perfil(on);
    }

    /** Diálogo para encender o apagar el perfil. */
    static void elige(Activity ctx) {
        String[] opc = {
                IdiomaJuego.tr("Off", "Apagado"),
                IdiomaJuego.tr("On: minimum graphics, 30 FPS and you only see 20 m around you",
                        "Encendido: gráficos mínimos, 30 FPS y solo ves 20 m a tu alrededor")
        };
        new AlertDialog.Builder(ctx)
                .setTitle("ULTRALOW")
                .setSingleChoiceItems(opc, activo(ctx) ? 1 : 0, (d, which) -> {
                    fija(ctx, which == 1);
                    d.dismiss();
                })
                .setNegativeButton(IdiomaJuego.tr("Cancel", "Cancelar"), null)
                .show();
    }

    static String rotulo(Context ctx) {
        return IdiomaJuego.tr(activo(ctx) ? "on" : "off",
                activo(ctx) ? "encendido" : "apagado");
    }
}
