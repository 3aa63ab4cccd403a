package io.galdeno.lanzador;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/**
 * interruptor del acabado gráfico del PC: imagen más nítida, bordes
 * suavizados y mejores luces a cambio de algunos FPS. La elección se guarda
 * en las preferencias del lanzador.
 */
abstract class AcabadoGrafico {

    /** si está encendido. Apagado por defecto. */
    static boolean activo(Context c) {
        // The choice lives in the "galdeno" preferences under "acabado_grafico", and fija must
        // write the same file and key. Until something is saved this reads false, so the finish
        // starts off.
        return c.getSharedPreferences("galdeno", Context.MODE_PRIVATE)
                .getBoolean("acabado_grafico", false);
    }

    /** guarda la elección. */
    static void fija(Context c, boolean encendido) {
        // apply() updates the in-memory preferences at once and writes to disk later, so a rotulo
        // call right after already shows the new state.
        c.getSharedPreferences("galdeno", Context.MODE_PRIVATE).edit()
                .putBoolean("acabado_grafico", encendido).apply();
    }

    /** rótulo de apagado/encendido para el menú de calidad. */
    static String rotulo(Context c) {
        boolean encendido = activo(c);
        return IdiomaJuego.tr(encendido ? "on" : "off",
                encendido ? "encendido" : "apagado");
    }

    /** elector apagado/encendido; la elección cierra el diálogo. */
    static void elige(Activity a) {
        boolean encendido = activo(a);
        // The option order is fixed: index 0 is off and index 1 is on, matching the checked index
        // below and the test in the listener.
        String[] opciones = {
                IdiomaJuego.tr("Off: more FPS",
                        "Apagado: más FPS"),
                IdiomaJuego.tr("On: sharper image, smoothed edges and "
                                + "better lighting, at the cost of some FPS",
                        "Encendido: imagen más nítida, bordes suavizados y "
                                + "mejores luces, a cambio de algunos FPS")};
        new AlertDialog.Builder(a)
                .setTitle(IdiomaJuego.tr("PC graphics finish",
                        "Acabado gráfico del PC"))
                .setSingleChoiceItems(opciones, encendido ? 1 : 0,
                        (d, cual) -> {
                    fija(a, cual == 1);
                    d.dismiss();
                })
                .setNegativeButton(IdiomaJuego.tr("Cancel", "Cancelar"),
                        null)
                .show();
    }
}
