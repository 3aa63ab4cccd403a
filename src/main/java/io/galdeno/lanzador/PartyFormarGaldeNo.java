/*
 * Builds the form that posts a party ad or edits an existing one, sending each choice over
 * CanalVentanas as a window 8 action. The constructor lays out a header with a close control, four
 * goal buttons, a level range, a read-only sharing line, a title field, and Confirm and Cancel
 * buttons. actualiza picks post or edit wording from "modo", highlights the chosen goal, enables
 * each goal according to its "hab" flag and refills the fields from state. The form keeps no
 * values of its own, so what it shows after a tap depends on the next state it receives.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Anunciar una party o editar el anuncio: objetivo, niveles, tipo de
 * reparto y titulo.
 */
final class PartyFormarGaldeNo extends FrameLayout implements ContenidoVentana {

    private final float scale;
    private final boolean spanish;
    private final CanalVentanas canal;

    private final TextView titulo;
    private final TextView rObjetivo;
    private final TextView[] opciones = new TextView[4];
    private final TextView rNivel;
    private final TextView rMin;
    private final CampoGaldeNo nivMin;
    private final TextView rMax;
    private final CampoGaldeNo nivMax;
    private final TextView rTipo;
    private final TextView tipo;
    private final TextView rTitulo;
    private final CampoGaldeNo texto;
    private final TextView confirmar;
    private final TextView cancelar;

    PartyFormarGaldeNo(Context context, float scale, boolean spanish,
                         CanalVentanas canal) {
        super(context);
        this.scale = scale;
        this.spanish = spanish;
        this.canal = canal;
        setBackground(EstiloVentana.panel(scale));
        setClickable(true);
        int p = EstiloVentana.px(scale, 10);
        setPadding(p, p, p, p);

        LinearLayout col = new LinearLayout(context);
        col.setOrientation(LinearLayout.VERTICAL);
        addView(col, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout cabecera = new LinearLayout(context);
        cabecera.setGravity(Gravity.CENTER_VERTICAL);
        titulo = EstiloVentana.titulo(context, scale, "");
        titulo.setGravity(Gravity.CENTER);
        cabecera.addView(titulo, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        // The close control from PartyAutoGaldeNo sends action 5.
        cabecera.addView(PartyAutoGaldeNo.cierre(context, scale,
                        () -> canal.pulsa(8, 5, 0L)),
                new LinearLayout.LayoutParams(px(26), px(22)));
        col.addView(cabecera, ancho());

        rObjetivo = EstiloVentana.cabecera(context, scale, "");
        col.addView(rObjetivo, conMargen(8));
        LinearLayout objetivos = new LinearLayout(context);
        // Goal buttons send action 0 with their index. The listener returns early on a disabled
        // button, so dimmed goals send nothing.
        for (int i = 0; i < opciones.length; i++) {
            final int idx = i;
            TextView b = EstiloVentana.ajustado(context, scale, "",
                    13, 0xFFF6EFE0, io.galdeno.lanzador.Marca.texto(context));
            b.setGravity(Gravity.CENTER);
            b.setOnClickListener(v -> {
                if (!v.isEnabled()) return;
                v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                canal.pulsa(8, 0, idx);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, px(22), 1f);
            if (i > 0) lp.leftMargin = px(3);
            objetivos.addView(b, lp);
            opciones[i] = b;
        }
        col.addView(objetivos, conMargen(3));

        rNivel = EstiloVentana.cabecera(context, scale, "");
        col.addView(rNivel, conMargen(8));
        LinearLayout niveles = new LinearLayout(context);
        niveles.setGravity(Gravity.CENTER_VERTICAL);
        rMin = EstiloVentana.rotulo(context, scale, "");
        niveles.addView(rMin);
        // The minimum goes through nivel as action 1 and the maximum as action 2.
        nivMin = new CampoGaldeNo(context, scale, "1", 3, true,
                v -> nivel(1, v));
        niveles.addView(nivMin, separado(new LinearLayout.LayoutParams(
                px(46), px(22))));
        rMax = EstiloVentana.rotulo(context, scale, "");
        niveles.addView(rMax, separado(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)));
        nivMax = new CampoGaldeNo(context, scale, "110", 3, true,
                v -> nivel(2, v));
        niveles.addView(nivMax, separado(new LinearLayout.LayoutParams(
                px(46), px(22))));
        col.addView(niveles, conMargen(3));

        rTipo = EstiloVentana.cabecera(context, scale, "");
        col.addView(rTipo, conMargen(8));
        // The sharing type is only a label here; no control on this form changes it.
        tipo = EstiloVentana.rotulo(context, scale, "");
        tipo.setTextColor(0xFFF6EFE0);
        col.addView(tipo, conMargen(2));

        rTitulo = EstiloVentana.cabecera(context, scale, "");
        col.addView(rTitulo, conMargen(8));
        // The title text is sent as write 0 on window 8.
        texto = new CampoGaldeNo(context, scale, "", 50, false,
                v -> canal.escribe(8, 0, v));
        col.addView(texto, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px(24)));

        LinearLayout acciones = new LinearLayout(context);
        acciones.setGravity(Gravity.CENTER);
        confirmar = EstiloVentana.boton(context, scale, "", true, this::confirma);
        cancelar = EstiloVentana.boton(context, scale, "", false,
                () -> canal.pulsa(8, 4, 0L));
        LinearLayout.LayoutParams lpConfirmar = new LinearLayout.LayoutParams(
                px(90), px(26));
        lpConfirmar.rightMargin = px(8);
        acciones.addView(confirmar, lpConfirmar);
        acciones.addView(cancelar, new LinearLayout.LayoutParams(
                px(90), px(26)));
        col.addView(acciones, conMargen(12));
    }

    private int px(float dp) {
        return EstiloVentana.px(scale, dp);
    }

    /**
     * Returns new full-width params on each call, so that conMargen can set a margin without
     * affecting other views.
     */
    private static LinearLayout.LayoutParams ancho() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private LinearLayout.LayoutParams conMargen(float dp) {
        LinearLayout.LayoutParams lp = ancho();
        lp.topMargin = px(dp);
        return lp;
    }

    /**
     * Adds a 6dp left gap to the given params and returns the same object.
     */
    private LinearLayout.LayoutParams separado(LinearLayout.LayoutParams lp) {
        lp.leftMargin = px(6);
        return lp;
    }

    /**
     * Clears focus from the title and both level fields, so none of them is still being edited
     * when confirm action 3 is sent.
     */
    private void confirma() {
        texto.clearFocus();
        nivMin.clearFocus();
        nivMax.clearFocus();
        canal.pulsa(8, 3, 0L);
    }

    /**
     * Same 1–110 rule as the search panel; text that is out of range or not a number is dropped
     * without a message.
     */
    private void nivel(int accion, String v) {
        try {
            int n = Integer.parseInt(v.trim());
            if (n >= 1 && n <= 110) canal.pulsa(8, accion, n);
        } catch (NumberFormatException ignore) { }
    }

    @Override
    public View vista() {
        return this;
    }

    @Override
    public void actualiza(JSONObject estado) {
        // Only modo 1 means editing; any other value, including a missing key, gives the posting
        // texts.
        boolean edicion = estado.optInt("modo") == 1;
        titulo.setText(EstiloVentana.nuestro(estado.optString("titulo"),
                spanish, edicion ? "Edit your ad" : "Post your party",
                edicion ? "Editar el anuncio" : "Anunciar tu party"));
        rObjetivo.setText(EstiloVentana.nuestro(estado.optString("rObjetivo"),
                spanish, "Goal", "Objetivo"));
        // A default of -1 means no goal is highlighted when the key is missing.
        int objetivo = estado.optInt("objetivo", -1);
        JSONArray o = estado.optJSONArray("opciones");
        for (int i = 0; i < opciones.length; i++) {
            // A goal with no entry in "opciones" is hidden. One present but without hab 1 is
            // disabled and dimmed to 40% alpha.
            JSONObject d = o == null ? null : o.optJSONObject(i);
            boolean visible = d != null;
            boolean hab = visible && d.optInt("hab") == 1;
            opciones[i].setVisibility(visible ? View.VISIBLE : View.GONE);
            opciones[i].setText(RotulosParty.objetivo(estado.optString("o" + i),
                    spanish, i));
            // The chosen goal gets the highlighted tab background and gold text, and the others
            // get plain text.
            opciones[i].setBackground(EstiloVentana.pestana(scale, i == objetivo));
            opciones[i].setTextColor(i == objetivo
                    ? 0xFFF0C870 : 0xFFF6EFE0);
            opciones[i].setEnabled(hab);
            opciones[i].setAlpha(hab ? 1f : 0.4f);
        }
        rNivel.setText(EstiloVentana.nuestro(estado.optString("rNivel"),
                spanish, "Levels", "Niveles"));
        rMin.setText(EstiloVentana.nuestro(estado.optString("rMin"),
                spanish, "From", "Desde"));
        rMax.setText(EstiloVentana.nuestro(estado.optString("rMax"),
                spanish, "to", "hasta"));
        nivMin.delJuego(estado.optString("nivMin"));
        nivMax.delJuego(estado.optString("nivMax"));
        rTipo.setText(EstiloVentana.nuestro(estado.optString("rTipo"),
                spanish, "Sharing", "Reparto"));
        // A nonzero modoExp or modoItem marks that part as shared when the labels are built.
        tipo.setText(RotulosParty.exp(estado.optString("tExp"), spanish,
                estado.optInt("modoExp") != 0)
                + "  \u00b7  "
                + RotulosParty.objetos(estado.optString("tItem"), spanish,
                        estado.optInt("modoItem") != 0));
        rTitulo.setText(EstiloVentana.nuestro(estado.optString("rTitulo"),
                spanish, "Title", "Título"));
        texto.delJuego(estado.optString("texto"));
        confirmar.setText(EstiloVentana.nuestro(estado.optString("confirmar"),
                spanish, edicion ? "Save" : "Post", edicion ? "Guardar" : "Anunciar"));
        // Confirm and Cancel are enabled only when their key equals 1; a missing key leaves them
        // disabled.
        confirmar.setEnabled(estado.optInt("bConfirmar", 0) == 1);
        cancelar.setText(EstiloVentana.nuestro(estado.optString("cancelar"),
                spanish, "Cancel", "Cancelar"));
        cancelar.setEnabled(estado.optInt("bCancelar", 0) == 1);
    }

}
