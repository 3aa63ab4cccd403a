/*
 * Builds a window with a header and close cross, four rows of option buttons (goal, race,
 * experience sharing, item sharing) and a confirm/cancel footer. Every press goes to canal.pulsa
 * with code 15 and a sub-code: the group index plus the option index for option buttons, 4 for
 * confirm, 5 for cancel and 6 for close. The constructor creates the views with empty text.
 * actualiza then fills in texts, visibility, highlighting and enabled state from one JSONObject,
 * so it must run before the window shows anything useful.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Ventana de emparejamiento automático de grupo: objetivo, raza, reparto de experiencia y de objetos. */
final class PartyAutoGaldeNo extends FrameLayout implements ContenidoVentana {
    /**
     * Each row holds three keys for one group: the key of the selected index, the key of the array
     * of per-option states, and a prefix that is joined to the option index to form the key of
     * that option's text. For example, "o" and 2 give "o2". The row position is also the group
     * code sent through the channel.
     */
    private static final String[][] GRUPOS = {
            {"objetivo", "oOpciones", "o"},
            {"raza", "rOpciones", "r"},
            {"exp", "eOpciones", "e"},
            {"item", "iOpciones", "i"}};
    /**
     * Gives the number of buttons per group, in GRUPOS order. It must have the same length as
     * GRUPOS, because the constructor indexes it by group.
     */
    private static final int[] OPCIONES = {4, 3, 2, 2};
    private final CanalVentanas canal;
    private final float escala;
    private final boolean espanol;
    private final TextView titulo, rTipo, confirmar, cancelar;
    private final TextView[] rotulos = new TextView[GRUPOS.length];
    private final TextView[][] opciones = new TextView[GRUPOS.length][];

    PartyAutoGaldeNo(Context contexto, float escala, boolean espanol, CanalVentanas canal) {
        super(contexto);
        this.escala = escala;
        this.espanol = espanol;
        this.canal = canal;
        setBackground(EstiloVentana.panel(escala));
        setClickable(true);
        int p = px(10f);
        setPadding(p, p, p, p);

        LinearLayout raiz = new LinearLayout(contexto);
        raiz.setOrientation(LinearLayout.VERTICAL);
        addView(raiz, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout cabecera = new LinearLayout(contexto);
        cabecera.setGravity(Gravity.CENTER_VERTICAL);
        titulo = EstiloVentana.titulo(contexto, escala, "");
        titulo.setGravity(Gravity.CENTER);
        cabecera.addView(titulo, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // Sub-code 6 keeps the close action apart from the group codes 0–3 and the confirm and
        // cancel codes 4 and 5.
        cabecera.addView(cierre(contexto, escala, () -> canal.pulsa(15, 6, 0L)),
                new LinearLayout.LayoutParams(px(26f), px(22f)));
        raiz.addView(cabecera, ancho());

        rTipo = EstiloVentana.cabecera(contexto, escala, "");
        for (int g = 0; g < GRUPOS.length; g++) {
            // The shared heading is inserted right before the third group, so the experience and
            // item rows sit under it. Those two groups use the smaller rotulo style with a 3dp
            // gap, while the first two use cabecera with 8dp.
            if (g == 2) raiz.addView(rTipo, conMargen(8f));
            rotulos[g] = g < 2 ? EstiloVentana.cabecera(contexto, escala, "")
                    : EstiloVentana.rotulo(contexto, escala, "");
            raiz.addView(rotulos[g], conMargen(g < 2 ? 8f : 3f));
            LinearLayout fila = new LinearLayout(contexto);
            opciones[g] = new TextView[OPCIONES[g]];
            for (int o = 0; o < opciones[g].length; o++) {
                // These are per-iteration copies, because the click lambda can only capture
                // effectively final variables.
                final int grupo = g;
                final int valor = o;
                TextView boton = EstiloVentana.ajustado(contexto, escala, "", 13f,
                        0xFFF6EFE0,
                        Marca.texto(contexto));
                boton.setGravity(Gravity.CENTER);
                boton.setOnClickListener(v -> {
                    // Ignores presses on a button that actualiza has disabled.
                    if (!v.isEnabled()) return;
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    // Sends the group and the option index. For example, the second race button
                    // sends pulsa(15, 1, 1).
                    canal.pulsa(15, grupo, valor);
                });
                LinearLayout.LayoutParams pesoBoton = new LinearLayout.LayoutParams(0, px(22f), 1f);
                // The margin goes only between buttons, so the first button in each row stays
                // flush with the left edge.
                if (valor > 0) pesoBoton.leftMargin = px(3f);
                fila.addView(boton, pesoBoton);
                opciones[g][o] = boton;
            }
            raiz.addView(fila, conMargen(3f));
        }

        LinearLayout pie = new LinearLayout(contexto);
        pie.setGravity(Gravity.CENTER);
        confirmar = EstiloVentana.boton(contexto, escala, "", true, () -> canal.pulsa(15, 4, 0L));
        cancelar = EstiloVentana.boton(contexto, escala, "", false, () -> canal.pulsa(15, 5, 0L));
        LinearLayout.LayoutParams espacio = new LinearLayout.LayoutParams(px(90f), px(26f));
        espacio.rightMargin = px(8f);
        pie.addView(confirmar, espacio);
        pie.addView(cancelar, new LinearLayout.LayoutParams(px(90f), px(26f)));
        raiz.addView(pie, conMargen(12f));
    }

    private static LinearLayout.LayoutParams ancho() {
        return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Runs haptic feedback before the given action. Being static, it needs no panel instance.
     */
    static TextView cierre(Context contexto, float escala, Runnable alPulsar) {
        TextView cerrar = EstiloVentana.cruz(contexto, escala);
        cerrar.setGravity(Gravity.CENTER);
        cerrar.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            alPulsar.run();
        });
        return cerrar;
    }

    private LinearLayout.LayoutParams conMargen(float dp) {
        LinearLayout.LayoutParams lp = ancho();
        lp.topMargin = px(dp);
        return lp;
    }

    /**
     * The goal and race labels receive the index unchanged. The two-option sharing groups reduce
     * it to a boolean that is true only for the first option.
     */
    private String opcion(String estado, int grupo, int indice) {
        switch (grupo) {
            case 0: return RotulosParty.objetivo(estado, espanol, indice);
            case 1: return RotulosParty.raza(estado, espanol, indice);
            case 2: return RotulosParty.opcionExp(estado, espanol, indice == 0);
            default: return RotulosParty.opcionObjetos(estado, espanol, indice == 0);
        }
    }

    private int px(float dp) { return EstiloVentana.px(escala, dp); }

    @Override
    public void actualiza(JSONObject datos) {
        titulo.setText(EstiloVentana.nuestro(datos.optString("titulo"), espanol, "Auto match", "Emparejar solo"));
        rTipo.setText(EstiloVentana.nuestro(datos.optString("rTipo"), espanol, "Sharing", "Reparto"));
        rotulos[0].setText(EstiloVentana.nuestro(datos.optString("rObjetivo"), espanol, "Goal", "Objetivo"));
        rotulos[1].setText(EstiloVentana.nuestro(datos.optString("rRaza"), espanol, "Race", "Raza"));
        rotulos[2].setText(RotulosParty.cabeceraExp(datos.optString("rExp"), espanol));
        rotulos[3].setText(RotulosParty.cabeceraObjetos(datos.optString("rItem"), espanol));

        for (int g = 0; g < GRUPOS.length; g++) {
            // The -1 default means that when the key is missing, no button matches and none is
            // highlighted.
            int seleccionada = datos.optInt(GRUPOS[g][0], -1);
            JSONArray estados = datos.optJSONArray(GRUPOS[g][1]);
            for (int o = 0; o < opciones[g].length; o++) {
                // A button is shown only if the state array has an object at its index, so a
                // missing or shorter array hides the remaining buttons. optInt yields 0 when "hab"
                // is absent, which leaves the option disabled. Hidden buttons still get their text
                // and style refreshed.
                JSONObject opcion = estados == null ? null : estados.optJSONObject(o);
                boolean visible = opcion != null;
                boolean habilitada = visible && opcion.optInt("hab") == 1;
                TextView boton = opciones[g][o];
                boton.setVisibility(visible ? View.VISIBLE : View.GONE);
                boton.setText(opcion(datos.optString(GRUPOS[g][2] + o), g, o));
                boton.setBackground(EstiloVentana.pestana(escala, o == seleccionada));
                boton.setTextColor(o == seleccionada ? 0xFFF0C870 : 0xFFF6EFE0);
                boton.setEnabled(habilitada);
                boton.setAlpha(habilitada ? 1f : 0.4f);
            }
        }
        confirmar.setText(EstiloVentana.nuestro(datos.optString("confirmar"), espanol, "Find", "Buscar"));
        // Each flag must equal exactly 1, so a missing flag leaves the button disabled.
        confirmar.setEnabled(datos.optInt("bConfirmar", 0) == 1);
        cancelar.setText(EstiloVentana.nuestro(datos.optString("cancelar"), espanol, "Cancel", "Cancelar"));
        cancelar.setEnabled(datos.optInt("bCancelar", 0) == 1);
    }

    @Override public View vista() { return this; }
}
