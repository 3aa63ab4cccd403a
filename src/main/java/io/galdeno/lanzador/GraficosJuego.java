package io.galdeno.lanzador;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/** La elección del traductor de Direct3D. */

abstract class GraficosJuego {

    /** Diálogo para elegir el traductor; la elección vale la próxima vez que se juegue. */
    static void elige(final Activity act, final Runnable alCambiar) {
        final boolean es = IdiomaJuego.es(act);
        // A manual choice that is not among the current candidates is appended, so it can still be
        // shown and marked.
        List candidatos = TraductorD3D.candidatos(act);
        TraductorD3D conservado = manual(act);
        if (conservado != null && !candidatos.contains(conservado)) candidatos.add(conservado);
        final ResultadoBanco banco = BancoGrafico.ultimo(act);

        // La primera fila es "automático": el ganador de la prueba o, sin él, el de por defecto.
        String[] items = new String[candidatos.size() + 1];
        TraductorD3D automatico = BancoGrafico.ganador(act);
        if (automatico == null) automatico = TraductorD3D.porDefecto(act);
        items[0] = IdiomaJuego.tr("Automatic (recommended)  ·  ", "Automático (recomendado)  ·  ")
                + automatico.rotulo(es);

        String sinProbar = IdiomaJuego.tr("not tested", "sin probar");
        int marcado = 0;
        for (int i = 0; i < candidatos.size(); i++) {
            TraductorD3D t = (TraductorD3D) candidatos.get(i);
            items[i + 1] = t.rotulo(es) + "  ·  "
                    + (banco != null ? banco.linea(t, es) : sinProbar);
            // Compared by identity. With no manual choice, row 0 (automatic) stays marked.
            if (t == conservado) marcado = i + 1;
        }

        new AlertDialog.Builder(act)
                .setTitle(IdiomaJuego.tr("Graphics · changes next time you play",
                                              "Gráficos · cambia la próxima vez que juegues"))
                .setSingleChoiceItems(items, marcado, (d, which) -> {
                    // The choice is saved at once and the dialog closes. Picking row 0 clears the
                    // manual choice.
                    fija(act, which == 0 ? null : (TraductorD3D) candidatos.get(which - 1));
                    d.dismiss();
                })
                .setNeutralButton(IdiomaJuego.tr(
                        banco != null ? "Run the test again" : "Run the test",
                        banco != null ? "Repetir la prueba" : "Hacer la prueba"),
                        (d, w) -> alCambiar.run())
                .setPositiveButton(IdiomaJuego.tr("Details", "Detalles"),
                        (d, w) -> detalles(act, candidatos, banco, alCambiar))
                .setNegativeButton(IdiomaJuego.tr("Close", "Cerrar"), null)
                .show();
    }

    /** Cada traductor con su detalle y, si la prueba dio una razón, la razón al final. */
    private static void detalles(Activity act, List candidatos, ResultadoBanco banco, Runnable alCambiar) {
        boolean es = IdiomaJuego.es(act);
        StringBuilder msg = new StringBuilder();
        for (Object obj : candidatos) {
            TraductorD3D t = (TraductorD3D) obj;
            if (msg.length() > 0) msg.append('\n');
            msg.append(banco != null ? banco.detalle(t, es)
                                     : t.rotulo(es) + "  ·  " + t.tecnico());
        }
        if (banco != null && !banco.razon.isEmpty()) {
            msg.append("\n\n").append(banco.razon);
        }
        new AlertDialog.Builder(act)
                .setTitle(IdiomaJuego.tr("Graphics details", "Detalles de los gráficos"))
                .setMessage(msg.toString())
                .setPositiveButton(IdiomaJuego.tr("Back", "Volver"),
                        (d, w) -> elige(act, alCambiar))
                .show();
    }

    /** Fija uno a mano (null = volver al automático). */
    static void fija(Context ctx, TraductorD3D t) {
        // The graficos_rapidos mark is dropped on every choice, so from then on only
        // graficos_traductor decides.
        SharedPreferences.Editor ed = prefs(ctx).edit().remove("graficos_rapidos");
        if (t != null) ed.putString("graficos_traductor", t.id);
        else ed.remove("graficos_traductor");
        ed.apply();
    }

    /** El elegido a mano, o null si va en automático. Respeta también la marca graficos_rapidos. */
    static TraductorD3D manual(Context ctx) {
        SharedPreferences prefs = prefs(ctx);
        // A saved translator id takes precedence. Only without one does the old graficos_rapidos
        // mark select DXVK_1_10_3.
        TraductorD3D t = TraductorD3D.deId(prefs.getString("graficos_traductor", null));
        if (t != null) return t;
        if (prefs.getBoolean("graficos_rapidos", false)) return TraductorD3D.DXVK_1_10_3;
        return null;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("galdeno", Context.MODE_PRIVATE);
    }

    /** Texto corto con el traductor en uso: el elegido a mano o el automático del dispositivo. */
    static String rotulo(Context ctx) {
        boolean es = IdiomaJuego.es(ctx);
        TraductorD3D fijo = manual(ctx);
        if (fijo != null) return fijo.rotulo(es);
        // The automatic label here comes from PerfilDispositivo. The automatic row in the chooser
        // shows the test winner or the default instead.
        return IdiomaJuego.tr("Automatic · ", "Automático · ")
                + PerfilDispositivo.traductor(ctx).rotulo(es);
    }
}
