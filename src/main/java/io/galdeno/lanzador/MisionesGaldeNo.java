/*
 * Builds a scrolling list of missions from the JSON state given to actualiza. Each mission becomes
 * a box with a header row and, when its "abierta" flag is 1, one indented row per objective.
 * actualiza rebuilds everything only when a signature of the selected id and the missions array
 * changes. Taps change nothing locally: they go to canal.pulsa with code 11, an action index and
 * the mission id, so folding, unfolding or selecting shows up only when a later actualiza brings
 * the new state.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Misiones desplegables: cada una con su tiempo y su estado y, abierta, la lista de sus objetivos.
 */
final class MisionesGaldeNo implements ContenidoVentana {

    private final Context contexto;
    private final float escala;
    private final boolean espanol;
    private final CanalVentanas canal;
    private final ScrollView raiz;
    private final TextView vacia;
    private final LinearLayout lista;

    /**
     * Signature of the last painted state. Every signature contains "|", so it never matches this
     * initial value and the first actualiza always builds. For example, elegida 0 with no missions
     * gives "0|", which shows the empty message.
     */
    private String pintado = "";
    /**
     * Id of the highlighted mission. actualiza copies it here before building the boxes, and
     * mision compares each box's id against it.
     */
    private long elegida;

    MisionesGaldeNo(Context contexto, float escala, boolean espanol, CanalVentanas canal) {
        this.contexto = contexto;
        this.escala = escala;
        this.espanol = espanol;
        this.canal = canal;

        LinearLayout cuerpo = new LinearLayout(contexto);
        cuerpo.setOrientation(LinearLayout.VERTICAL);
        // 6 dp of padding on every side of the scrolling body.
        int m = px(6); cuerpo.setPadding(m, m, m, m);

        vacia = EstiloVentana.rotulo(contexto, escala,
                IdiomaJuego.tr("You have no quests in progress.",
                        "No tienes misiones en curso."));
        // Lets the empty-state message wrap instead of being cut to one line.
        vacia.setSingleLine(false);
        cuerpo.addView(vacia);
        lista = new LinearLayout(contexto);
        lista.setOrientation(LinearLayout.VERTICAL);
        cuerpo.addView(lista);

        raiz = new ScrollView(contexto);
        raiz.setVerticalScrollBarEnabled(false);
        raiz.addView(cuerpo);
    }

    private int px(float dp) { return EstiloVentana.px(escala, dp); }

    private LinearLayout.LayoutParams conMargen(float en) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = px(en);
        return lp;
    }

    @Override
    public void actualiza(JSONObject p) {
        JSONArray misiones = p.optJSONArray("misiones");
        long elegida = p.optLong("elegida");
        // Because the selected id is part of the signature, changing only the selection still
        // repaints. Example: elegida 7 with [{"id":7}] gives "7|[{"id":7}]".
        String firma = elegida + "|" + (misiones == null ? "" : misiones.toString());
        if (firma.equals(pintado)) return;
        pintado = firma;
        // This must be set before the loop below, because mision reads it to choose each box's
        // background.
        this.elegida = elegida;
        lista.removeAllViews();
        int n = misiones == null ? 0 : misiones.length();
        // The empty message and the rows exclude each other: with n == 0 only the message shows.
        vacia.setVisibility(n == 0 ? View.VISIBLE : View.GONE);
        // The first box has no top margin and each later one has 5 dp.
        for (int i = 0; i < n; i++)
            lista.addView(mision(misiones.optJSONObject(i)), conMargen(i == 0 ? 0 : 5));
    }

    /** Una misión: cabecera y, desplegada, cada objetivo con su estado. */
    private View mision(JSONObject m) {
        // A mission without "id" reads 0. It is highlighted whenever elegida is also 0 or absent.
        long id = m.optLong("id");
        // The box opens only when "abierta" is exactly 1. Any other value, or a missing key,
        // counts as closed.
        boolean abierta = m.optInt("abierta") == 1;
        LinearLayout caja = new LinearLayout(contexto);
        caja.setOrientation(LinearLayout.VERTICAL);
        caja.setBackground(id == elegida
                ? EstiloVentana.pestana(escala, true) : EstiloVentana.franja(escala));
        caja.setPadding(px(5), px(4), px(5), px(4));

        LinearLayout cabecera = new LinearLayout(contexto);
        cabecera.setGravity(Gravity.CENTER_VERTICAL);
        // Flecha que despliega o pliega la misión.
        TextView flecha = EstiloVentana.texto(contexto, escala, abierta ? "▾" : "▸",
                16, -997264, Marca.titulos(contexto));
        flecha.setGravity(Gravity.CENTER);
        // The arrow has its own listener and consumes the tap, so tapping it sends action 0 rather
        // than the header's action 2.
        flecha.setOnClickListener(v -> { v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); canal.pulsa(11, 0, id); });
        cabecera.addView(flecha, new LinearLayout.LayoutParams(px(24), px(24)));
        LinearLayout texto = new LinearLayout(contexto);
        texto.setOrientation(LinearLayout.VERTICAL);
        TextView tit = EstiloVentana.valor(contexto, escala, m.optString("titulo"));
        tit.setSingleLine(false); tit.setMaxLines(2);
        texto.addView(tit);
        String tiempo = m.optString("tiempo");
        // The time line is added only when non-empty, so the header does not reserve a blank line.
        if (!tiempo.isEmpty())
            texto.addView(EstiloVentana.texto(contexto, escala, tiempo, 11,
                    -2568778, Marca.texto(contexto)));
        // Weight 1 with width 0 gives the title column all the width left over, which pushes the
        // state label or button to the right edge.
        cabecera.addView(texto, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        String estadoTexto = m.optString("estadoTexto");
        // With "contenido" == 1 the header gets a button. Its label is estadoTexto, falling back
        // to a translated "Details". Its flag is true only when "estado" is 2, and tapping it
        // sends action 1.
        if (m.optInt("contenido") == 1) {
            TextView det = EstiloVentana.boton(contexto, escala, estadoTexto.isEmpty()
                    ? IdiomaJuego.tr("Details", "Detalle") : estadoTexto,
                    m.optInt("estado") == 2, () -> canal.pulsa(11, 1, id));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, px(22));
            lp.leftMargin = px(6);
            cabecera.addView(det, lp);
        } else if (!estadoTexto.isEmpty()) {
            cabecera.addView(EstiloVentana.rotulo(contexto, escala, estadoTexto));
        }
        cabecera.setOnClickListener(v -> { v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); canal.pulsa(11, 2, id); });
        caja.addView(cabecera);

        JSONArray objetivos = m.optJSONArray("objetivos");
        // abierta is part of the loop condition, so closed missions, and missions without
        // "objetivos", get no objective rows.
        for (int i = 0; abierta && objetivos != null && i < objetivos.length(); i++) {
            JSONObject o = objetivos.optJSONObject(i);
            LinearLayout fila = new LinearLayout(contexto);
            fila.setGravity(Gravity.CENTER_VERTICAL);
            TextView t = EstiloVentana.texto(contexto, escala, "·  " + o.optString("texto"),
                    11, -593952, Marca.texto(contexto));
            t.setSingleLine(false); t.setMaxLines(3);
            fila.addView(t, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            fila.addView(EstiloVentana.texto(contexto, escala, o.optString("estado"),
                    11, -997264, Marca.titulos(contexto)));
            // Objective rows are indented 18 dp, which lines them up past the 24 dp arrow column,
            // and spaced 3 dp apart.
            LinearLayout.LayoutParams lp = conMargen(3);
            lp.leftMargin = px(18);
            caja.addView(fila, lp);
        }
        return caja;
    }

    @Override
    public View vista() { return raiz; }
}
