/*
 * Shows a quest's detail panel: a header with the title and a close cross, a description that
 * scrolls, and a single action button. actualiza fills all three from a JSONObject every time it
 * is called, and vista returns the panel itself. Both buttons report through canal.pulsa with 12
 * as the first argument: the cross sends 1 and the action sends 0.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/** Detalle de una misión: título, descripción y el botón que la cobra o la abandona. */
final class MisionDetalleGaldeNo extends FrameLayout implements ContenidoVentana {

    private final TextView titulo;
    private final TextView descripcion;
    private final TextView accion;
    /**
     * Passed to EstiloVentana.del together with the English and Spanish fallback labels.
     */
    private final boolean es;

    MisionDetalleGaldeNo(Context ctx, float unidad, boolean es, CanalVentanas canal) {
        super(ctx);
        this.es = es;
        setBackground(EstiloVentana.panel(unidad));
        setClickable(true);
        int pad = EstiloVentana.px(unidad, 10);
        setPadding(pad, pad, pad, pad);

        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        addView(col, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout cabecera = new LinearLayout(ctx);
        cabecera.setGravity(Gravity.CENTER_VERTICAL);
        titulo = EstiloVentana.titulo(ctx, unidad, "");
        titulo.setSingleLine(false); // hasta dos líneas
        titulo.setMaxLines(2);
        // The title has weight 1 and takes the width beside the 26 × 22 cross.
        cabecera.addView(titulo, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView cerrar = EstiloVentana.cruz(ctx, unidad);
        cerrar.setGravity(Gravity.CENTER);
        cerrar.setOnClickListener(v -> {
            v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
            canal.pulsa(12, 1, 0L);
        });
        cabecera.addView(cerrar, new LinearLayout.LayoutParams(
                EstiloVentana.px(unidad, 26), EstiloVentana.px(unidad, 22)));
        col.addView(cabecera);

        // La descripción se desplaza si es larga.
        descripcion = EstiloVentana.texto(ctx, unidad, "", 13f,
                0xFFF6EFE0, Marca.texto(ctx));
        descripcion.setSingleLine(false);
        descripcion.setMaxLines(Integer.MAX_VALUE);
        ScrollView scroll = new ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(descripcion);
        LinearLayout.LayoutParams lpScroll =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        lpScroll.topMargin = EstiloVentana.px(unidad, 8);
        col.addView(scroll, lpScroll);

        accion = EstiloVentana.boton(ctx, unidad, "", true,
                () -> canal.pulsa(12, 0, 0L));
        LinearLayout.LayoutParams lpAccion = new LinearLayout.LayoutParams(
                EstiloVentana.px(unidad, 140), EstiloVentana.px(unidad, 26));
        lpAccion.gravity = Gravity.CENTER_HORIZONTAL;
        lpAccion.topMargin = EstiloVentana.px(unidad, 10);
        col.addView(accion, lpAccion);
    }

    @Override
    public void actualiza(JSONObject mision) {
        titulo.setText(mision.optString("titulo"));
        descripcion.setText(EstiloVentana.largo(mision, "descripcion"));
        // Only a tipo of 2 selects Reward/Cobrar. Any other value, including a missing one (optInt
        // returns 0), selects Give up/Abandonar, and this label is paired with the mission's
        // "boton" text.
        boolean listo = mision.optInt("tipo") == 2;
        accion.setText(EstiloVentana.del(mision.optString("boton"), es,
                listo ? "Reward" : "Give up", listo ? "Cobrar" : "Abandonar"));
        // A missing bAccion defaults to 1, so the button stays enabled unless the value is exactly
        // 0.
        accion.setEnabled(mision.optInt("bAccion", 1) != 0);
    }

    @Override
    public View vista() {
        return this;
    }
}
