/*
 * A code-built party settings panel with a title, a message, two columns (EXP sharing and item
 * sharing) each holding a header and two options, an "any member can invite" check mark, and apply
 * and cancel buttons. Every option, mark and button tap is sent to CanalVentanas as pulsa(4,
 * control, value). The panel never changes its own selection. It is repainted only when actualiza
 * receives a JSON state, which also decides whether the mark responds. All sizes go through
 * EstiloVentana.px with the given scale.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Ventana propia de ajustes de party. */
final class AjustesPartyGaldeNo extends FrameLayout {
    private final CanalVentanas canal;
    private final float escala;
    private final boolean es;
    /**
     * Control codes sent with pulsa(4, …): 0 for EXP options and 1 for item options (value is
     * option 0 or 1), 2 for the invite mark, 3 for apply, 4 for cancel.
     */
    private final TextView titulo, mensaje, metodoExp, metodoItem, invitarTexto, marca, si, no;
    private final TextView[] exp = new TextView[2];
    private final TextView[] item = new TextView[2];
    /**
     * Both mirror the last state given to actualiza and are read by the mark's click handler.
     */
    private boolean habilitada;
    private boolean marcada;

    AjustesPartyGaldeNo(Context contexto, float escala, boolean es, CanalVentanas canal) {
        super(contexto);
        this.escala = escala;
        this.es = es;
        this.canal = canal;
        setBackground(EstiloVentana.panel(escala));
        // A clickable panel takes the touches itself instead of letting them reach views
        // underneath.
        setClickable(true);
        int medio = EstiloVentana.px(escala, 10);
        setPadding(medio, medio, medio, medio);

        LinearLayout cuerpo = new LinearLayout(contexto);
        cuerpo.setOrientation(LinearLayout.VERTICAL);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        addView(cuerpo, new FrameLayout.LayoutParams(-1, -2));
        titulo = EstiloVentana.titulo(contexto, escala, "");
        titulo.setGravity(Gravity.CENTER);
        cuerpo.addView(titulo, ancho());
        mensaje = EstiloVentana.rotulo(contexto, escala, "");
        mensaje.setSingleLine(false);
        mensaje.setMaxLines(3);
        mensaje.setGravity(Gravity.CENTER);
        cuerpo.addView(mensaje, conMargen(6));

        LinearLayout opciones = new LinearLayout(contexto);
        metodoExp = EstiloVentana.cabecera(contexto, escala, "");
        metodoItem = EstiloVentana.cabecera(contexto, escala, "");
        opciones.addView(grupo(contexto, metodoExp, exp, 0), new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams derecha = new LinearLayout.LayoutParams(0, -2, 1);
        derecha.leftMargin = EstiloVentana.px(escala, 8);
        opciones.addView(grupo(contexto, metodoItem, item, 1), derecha);
        cuerpo.addView(opciones, conMargen(8));

        LinearLayout fila = new LinearLayout(contexto);
        fila.setGravity(Gravity.CENTER_VERTICAL);
        invitarTexto = EstiloVentana.rotulo(contexto, escala, "");
        invitarTexto.setSingleLine(false);
        invitarTexto.setMaxLines(2);
        fila.addView(invitarTexto, new LinearLayout.LayoutParams(0, -2, 1));
        // Uses the same text colour that pinta gives a selected cell.
        marca = EstiloVentana.texto(contexto, escala, "", 13, -997264, Marca.titulos(contexto));
        marca.setGravity(Gravity.CENTER);
        // Ignored while disabled. It sends the opposite of the current state (0 when marked, 1
        // when not); the tick only changes after the next actualiza.
        marca.setOnClickListener(v -> {
            if (!habilitada) return;
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            canal.pulsa(4, 2, marcada ? 0L : 1L);
        });
        fila.addView(marca, new LinearLayout.LayoutParams(EstiloVentana.px(escala, 24), EstiloVentana.px(escala, 22)));
        cuerpo.addView(fila, conMargen(10));

        LinearLayout botones = new LinearLayout(contexto);
        botones.setGravity(Gravity.CENTER);
        // Apply and cancel send codes 3 and 4, always with value 0.
        si = EstiloVentana.boton(contexto, escala, "", true, () -> canal.pulsa(4, 3, 0L));
        no = EstiloVentana.boton(contexto, escala, "", false, () -> canal.pulsa(4, 4, 0L));
        LinearLayout.LayoutParams entre = new LinearLayout.LayoutParams(EstiloVentana.px(escala, 84), EstiloVentana.px(escala, 26));
        entre.rightMargin = EstiloVentana.px(escala, 8);
        botones.addView(si, entre);
        botones.addView(no, new LinearLayout.LayoutParams(EstiloVentana.px(escala, 84), EstiloVentana.px(escala, 26)));
        cuerpo.addView(botones, conMargen(12));
    }

    private static LinearLayout.LayoutParams ancho() {
        return new LinearLayout.LayoutParams(-1, -2);
    }

    private LinearLayout.LayoutParams conMargen(float dp) {
        LinearLayout.LayoutParams params = ancho();
        params.topMargin = EstiloVentana.px(escala, dp);
        return params;
    }

    /**
     * Builds one column and stores its two cells in destinos so actualiza can repaint them. indice
     * (0 for EXP, 1 for items) is the control code sent when a cell is tapped.
     */
    private LinearLayout grupo(Context contexto, TextView titulo, TextView[] destinos, int indice) {
        LinearLayout caja = new LinearLayout(contexto);
        caja.setOrientation(LinearLayout.VERTICAL);
        caja.setBackground(EstiloVentana.franja(escala));
        int pad = EstiloVentana.px(escala, 5);
        caja.setPadding(pad, pad, pad, pad);
        caja.addView(titulo);
        for (int i = 0; i < 2; i++) {
            final int opcion = i;
            TextView boton = EstiloVentana.ajustado(contexto, escala, "", 13, -593952, Marca.texto(contexto));
            boton.setGravity(Gravity.CENTER_VERTICAL);
            boton.setPadding(EstiloVentana.px(escala, 6), 0, EstiloVentana.px(escala, 6), 0);
            boton.setOnClickListener(v -> {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                canal.pulsa(4, indice, opcion);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, EstiloVentana.px(escala, 22));
            params.topMargin = EstiloVentana.px(escala, 3);
            caja.addView(boton, params);
            destinos[opcion] = boton;
        }
        return caja;
    }

    /**
     * A filled diamond, the highlight colour and the selected tab background mark the chosen
     * option; the others get a hollow diamond.
     */
    private void pinta(TextView celda, String texto, boolean seleccionada) {
        celda.setText((seleccionada ? "◆" : "◇") + "  " + texto);
        celda.setTextColor(seleccionada ? -997264 : -593952);
        celda.setBackground(EstiloVentana.pestana(escala, seleccionada));
    }

    /**
     * Labels pass the received text to EstiloVentana.nuestro together with English and Spanish
     * alternatives, chosen by es.
     */
    void actualiza(JSONObject s) {
        titulo.setText(EstiloVentana.nuestro(s.optString("titulo"), es, "Party settings", "Ajustes de la party"));
        mensaje.setText(EstiloVentana.nuestro(s.optString("mensaje"), es,
                "Choose how the party shares EXP and loot", "Elige cómo se reparten la EXP y los objetos"));
        metodoExp.setText(RotulosParty.cabeceraExp(s.optString("metodoExp"), es));
        metodoItem.setText(RotulosParty.cabeceraObjetos(s.optString("metodoItem"), es));
        // A missing "exp" or "item" reads as -1, which matches no index, so no cell in that column
        // is selected.
        int activoExp = s.optInt("exp", -1), activoItem = s.optInt("item", -1);
        for (int i = 0; i < 2; i++) {
            // Option texts come from keys "exp0"/"exp1" and "item0"/"item1"; i == 0 tells
            // RotulosParty which of the two options it is labelling.
            pinta(exp[i], RotulosParty.opcionExp(s.optString("exp" + i), es, i == 0), i == activoExp);
            pinta(item[i], RotulosParty.opcionObjetos(s.optString("item" + i), es, i == 0), i == activoItem);
        }
        invitarTexto.setText(EstiloVentana.nuestro(s.optString("rInvitar"), es,
                "Any member can invite", "Cualquiera puede invitar"));
        // A missing "invitar" reads as 0, so the mark is unticked. A missing "invitarActivo"
        // disables the mark, which is then drawn at 45% opacity and ignores taps.
        marcada = s.optInt("invitar") != 0;
        habilitada = s.optInt("invitarActivo") != 0;
        marca.setText(marcada ? "✓" : "");
        marca.setBackground(EstiloVentana.pestana(escala, marcada));
        marca.setAlpha(habilitada ? 1f : .45f);
        si.setText(EstiloVentana.nuestro(s.optString("si"), es, "Apply", "Aplicar"));
        no.setText(EstiloVentana.nuestro(s.optString("no"), es, "Cancel", "Cancelar"));
    }
}
