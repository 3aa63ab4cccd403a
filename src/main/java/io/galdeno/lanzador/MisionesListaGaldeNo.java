/*
 * Shows a framed panel listing missions in progress; this FrameLayout is itself the view. Each row
 * has a tracking checkbox, a title, a state line with the time, and Map and Details buttons.
 * actualiza refreshes the title and scroll arrows on every call, but rebuilds the rows only when
 * the missions array's text changes. Scrolling is requested rather than done here: the arrows call
 * mueve, which clamps the target and sends it through canal.pulsa with code 13, and the new
 * position returns in a later actualiza. Every tap uses code 13 with an action index 0 to 4.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lista de misiones en curso. Cada fila lleva una casilla de seguimiento, el título, el estado
 * con el tiempo y los botones «Mapa» y «Detalle».
 */
final class MisionesListaGaldeNo extends FrameLayout implements ContenidoVentana {

    private final float escala;
    private final boolean espanol;
    private final CanalVentanas canal;
    private final TextView titulo;
    private final TextView vacia;
    private final LinearLayout lista;
    private final TextView sube;
    private final TextView baja;

    /** Firma de lo pintado; mientras no cambie, la lista no se repinta. */
    private String pintado = "";
    /**
     * Scroll position and its bounds, copied on every actualiza and read by mueve. Before the
     * first update all three are 0, so mueve clamps to 0, finds no change and sends nothing.
     */
    private long desliza;
    private long deslizaMin;
    private long deslizaMax;

    MisionesListaGaldeNo(Context contexto, float escala, boolean espanol, CanalVentanas canal) {
        super(contexto);
        this.escala = escala;
        this.espanol = espanol;
        this.canal = canal;
        setBackground(EstiloVentana.panel(escala));
        // A clickable view consumes the touches it receives, so taps on the panel's background do
        // not reach views behind it.
        setClickable(true);
        int margen = EstiloVentana.px(escala, 8);
        setPadding(margen, margen, margen, margen);

        LinearLayout cuerpo = new LinearLayout(contexto);
        cuerpo.setOrientation(LinearLayout.VERTICAL);
        addView(cuerpo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout cabecera = new LinearLayout(contexto);
        cabecera.setGravity(Gravity.CENTER_VERTICAL);
        titulo = EstiloVentana.titulo(contexto, escala, "");
        cabecera.addView(titulo, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        // Flechas que desplazan la lista.
        sube = EstiloVentana.boton(contexto, escala, "▲", false, () -> mueve(-10));
        baja = EstiloVentana.boton(contexto, escala, "▼", false, () -> mueve(+10));
        cabecera.addView(sube, new LinearLayout.LayoutParams(px(28), px(22)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px(28), px(22));
        lp.leftMargin = px(4);
        cabecera.addView(baja, lp);
        TextView cruz = EstiloVentana.cruz(contexto, escala);
        cruz.setGravity(Gravity.CENTER);
        // The close cross sends action 4 with argument 0, because it acts on the whole panel
        // rather than on one mission.
        cruz.setOnClickListener(v -> { v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); canal.pulsa(13, 4, 0); });
        cabecera.addView(cruz, new LinearLayout.LayoutParams(px(26), px(22)));
        cuerpo.addView(cabecera);

        vacia = EstiloVentana.rotulo(contexto, escala,
                IdiomaJuego.tr("You have no quests in progress.",
                        "No tienes misiones en curso."));
        cuerpo.addView(vacia, conMargen(8));

        lista = new LinearLayout(contexto);
        lista.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(contexto);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(lista);
        // Height 0 with weight 1 gives the scroll view only the height left below the header and
        // message. The list therefore scrolls inside the panel instead of stretching it.
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        slp.topMargin = px(6);
        cuerpo.addView(scroll, slp);
    }

    private LinearLayout.LayoutParams conMargen(float en) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = px(en);
        return lp;
    }

    private int px(float dp) { return EstiloVentana.px(escala, dp); }

    @Override
    public void actualiza(JSONObject estado) {
        titulo.setText(EstiloVentana.nuestro(estado.optString("titulo"), espanol,
                "Quests", "Misiones"));
        desliza = estado.optLong("desliza");
        deslizaMin = estado.optLong("deslizaMin");
        deslizaMax = estado.optLong("deslizaMax");
        // The arrows appear only for a non-empty range. Example: min 0, max 30, desliza 0 shows
        // both, disables up and enables down.
        boolean hayQueDeslizar = deslizaMax > deslizaMin;
        sube.setVisibility(hayQueDeslizar ? View.VISIBLE : View.GONE);
        baja.setVisibility(hayQueDeslizar ? View.VISIBLE : View.GONE);
        sube.setEnabled(desliza > deslizaMin);
        baja.setEnabled(desliza < deslizaMax);

        JSONArray misiones = estado.optJSONArray("misiones");
        // The signature covers only the missions. The title and arrows above are set before this
        // early return, so they refresh even when the rows are kept.
        String firma = misiones == null ? "" : misiones.toString();
        if (firma.equals(pintado)) return;
        pintado = firma;

        lista.removeAllViews();
        int n = misiones == null ? 0 : misiones.length();
        vacia.setVisibility(n == 0 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < n; i++)
            lista.addView(fila(misiones.optJSONObject(i)), conMargen(i == 0 ? 0 : 4));
    }

    /** Una fila por misión. */
    private View fila(JSONObject m) {
        Context c = getContext();
        long id = m.optLong("id");
        LinearLayout f = new LinearLayout(c);
        f.setGravity(Gravity.CENTER_VERTICAL);
        f.setBackground(EstiloVentana.franja(escala));
        f.setPadding(px(5), px(4), px(5), px(4));

        // La casilla marca la misión seguida.
        TextView marca = EstiloVentana.casilla(c, escala, () -> canal.pulsa(13, 0, id));
        // The checkbox's two flags are each true only when their key is exactly 1. A tap sends
        // action 0 with the mission id.
        EstiloVentana.marca(marca, escala, m.optInt("seguida") == 1, m.optInt("seguir") == 1);
        f.addView(marca, new LinearLayout.LayoutParams(px(22), px(20)));

        LinearLayout texto = new LinearLayout(c);
        texto.setOrientation(LinearLayout.VERTICAL);
        TextView nombre = EstiloVentana.valor(c, escala, m.optString("titulo"));
        nombre.setSingleLine(false);
        nombre.setMaxLines(2);
        texto.addView(nombre);
        String tiempo = m.optString("tiempo");
        // The time is appended after a separator only when present. State "A" with time "5m" gives
        // "A  ·  5m", and with no time just "A".
        texto.addView(EstiloVentana.texto(c, escala,
                m.optString("estado") + (tiempo.isEmpty() ? "" : "  ·  " + tiempo),
                11, -2568778, Marca.texto(c)));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        tp.leftMargin = px(6);
        f.addView(texto, tp);

        TextView mapa = EstiloVentana.boton(c, escala, IdiomaJuego.tr("Map", "Mapa"),
                false, () -> canal.pulsa(13, 1, id));
        // Map and Details are enabled only when "mapa" and "detalle" are 1. They send actions 1
        // and 2 with the mission id.
        mapa.setEnabled(m.optInt("mapa") == 1);
        f.addView(mapa, margen(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, px(22))));
        TextView detalle = EstiloVentana.boton(c, escala,
                IdiomaJuego.tr("Details", "Detalle"), true,
                () -> canal.pulsa(13, 2, id));
        detalle.setEnabled(m.optInt("detalle") == 1);
        f.addView(detalle, margen(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, px(22))));
        return f;
    }

    /**
     * Sets a 4 dp left margin on the given params and returns the same object, so it can wrap a
     * constructor call.
     */
    private LinearLayout.LayoutParams margen(LinearLayout.LayoutParams lp) {
        lp.leftMargin = px(4);
        return lp;
    }

    /**
     * Pide desplazar la lista, sin salir de sus límites.
     */
    private void mueve(long paso) {
        // Example: desliza 25, min 0, max 30, step +10 gives min(30, 35) = 30, so 30 is sent.
        // Pressing again at 30 clamps back to 30, which equals desliza, so nothing is sent.
        long destino = Math.max(deslizaMin, Math.min(deslizaMax, desliza + paso));
        if (destino != desliza) canal.pulsa(13, 3, destino);
    }

    /**
     * The panel returns itself, since it is both the content object and its own view.
     */
    @Override
    public View vista() { return this; }
}
