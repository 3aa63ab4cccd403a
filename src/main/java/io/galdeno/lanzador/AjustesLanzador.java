package io.galdeno.lanzador;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Menú de AJUSTES del lanzador: junta los accesos a la resolución, el idioma, los controles, el
 * cursor, los gráficos, la estabilidad y el informe a soporte.
 *
 * Cada utilidad sigue teniendo su clase; este menú solo agrupa sus ACCESOS.
 */
abstract class AjustesLanzador {

    /**
     * Abre el menú sobre el lanzador. onGrafico se pasa tal cual a la elección de gráficos.
     */
    static void abre(Activity activity, Runnable onGrafico) {
        boolean es = "es".equals(IdiomaJuego.codigoConsejos(activity));
        List<String> opciones = new ArrayList<>();
        List<Runnable> acciones = new ArrayList<>();

        // Cada opción lleva delante su estado actual.
        opciones.add(IdiomaJuego.tr("Game resolution", "Resolución del juego")
                + "  ·  " + ArranqueGaldeNo.resolucion(activity).replace("x", " × "));
        acciones.add(() -> ResolucionJuego.elige(activity));

        opciones.add(IdiomaJuego.tr("Game language", "Idioma del juego")
                + "  ·  " + IdiomaJuego.rotuloActual(activity));
        acciones.add(() -> IdiomaJuego.elige(activity));

        opciones.add(IdiomaJuego.tr("Controls", "Control")
                + "  ·  " + CursorJuego.rotulo(activity));
        acciones.add(() -> CursorJuego.elige(activity));

        opciones.add(IdiomaJuego.tr("Game cursor", "Cursor del juego")
                + "  ·  " + CursorALaVista.rotulo(activity));
        acciones.add(() -> CursorALaVista.elige(activity));

        opciones.add(IdiomaJuego.tr("Graphics", "Gráficos")
                + "  ·  " + GraficosJuego.rotulo(activity));
        // onGrafico is passed only to the graphics choice.
        acciones.add(() -> GraficosJuego.elige(activity, onGrafico));

        opciones.add(IdiomaJuego.tr("PC graphics finish", "Acabado gráfico del PC")
                + "  ·  " + AcabadoGrafico.rotulo(activity));
        acciones.add(() -> AcabadoGrafico.elige(activity));

        opciones.add("ULTRALOW"
                + "  ·  " + UltraLow.rotulo(activity));
        acciones.add(() -> UltraLow.elige(activity));

        opciones.add(IdiomaJuego.tr("Crash reduction", "Reducción de crashes")
                + "  ·  " + EstabilidadJuego.rotulo(activity));
        acciones.add(() -> EstabilidadJuego.elige(activity));

        opciones.add(IdiomaJuego.tr("Send a report to support", "Enviar un informe a soporte"));
        acciones.add(() -> RegistroApp.comparte(activity));

        // Choosing an item runs its action after the list dialog closes. Close only dismisses it.
        new AlertDialog.Builder(activity)
                .setTitle(IdiomaJuego.tr("Settings", "Ajustes"))
                .setItems(opciones.toArray(new String[0]), (d, i) -> acciones.get(i).run())
                .setNegativeButton(IdiomaJuego.tr("Close", "Cerrar"), null)
                .show();
    }
}
