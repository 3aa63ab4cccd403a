/*
 * Builds the party search panel and turns taps and field edits into calls on CanalVentanas for
 * window 7, each with an action code and a value. All displayed state arrives through actualiza as
 * one JSON object. The constructor lays out a header with a close cross, a filter bar (name, goal,
 * level range, search, refresh), twelve result rows inside a ScrollView, a footer with page and
 * scroll arrows, and a row of action buttons that start disabled. actualiza rewrites every text
 * and enabled flag, caches the goal index, goal count and scroll bounds, then repaints each row
 * from the "filas" array. The panel holds no result data of its own: the cached fields only let
 * the goal and arrow buttons work out the next value to send.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Buscar una party: filtro por nombre, objetivo y nivel, 12 filas de
 * resultados con paginado y desplazamiento, y botones de accion.
 */
final class PartyBuscarGaldeNo extends FrameLayout implements ContenidoVentana {

    private final float scale;
    private final boolean spanish;
    private final CanalVentanas canal;

    private final TextView titulo;
    private final CampoGaldeNo nombre;
    private final TextView objetivo;
    /**
     * Goal index and goal count from the last state. The goal button cycles with them; objetivos
     * starts at 5 so the button works before the first actualiza.
     */
    private int objetivoActual;
    private int objetivos = 5;
    private final CampoGaldeNo nivMin;
    private final CampoGaldeNo nivMax;
    private final TextView buscar;
    private final TextView refrescar;
    /**
     * Fixed at twelve rows; actualiza hides any row without data, so fewer results show fewer
     * rows.
     */
    private final Fila[] filas = new Fila[12];
    private final LinearLayout lista;
    private final TextView atras;
    private final TextView adelante;
    private final TextView pagina;
    private final TextView sube;
    private final TextView baja;
    /**
     * Scroll offset and its bounds, copied from the last state; mueve clamps against them and
     * never changes them itself.
     */
    private long desliza;
    private long deslizaMin;
    private long deslizaMax;
    private final TextView[] botones = new TextView[BOTONES.length];
    private final TextView rNivel;

    PartyBuscarGaldeNo(Context context, float scale, boolean spanish, CanalVentanas canal) {
        super(context);
        this.scale = scale;
        this.spanish = spanish;
        this.canal = canal;
        setBackground(EstiloVentana.panel(scale));
        setClickable(true);
        int p = EstiloVentana.px(scale, 8);
        setPadding(p, p, p, p);

        LinearLayout columna = new LinearLayout(context);
        columna.setOrientation(LinearLayout.VERTICAL);
        addView(columna, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout cabecera = fila(context);
        titulo = EstiloVentana.titulo(context, scale, "");
        cabecera.addView(titulo, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView cruz = EstiloVentana.cruz(context, scale);
        cruz.setGravity(Gravity.CENTER);
        cruz.setOnClickListener(view -> {
            view.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
            // The close cross sends action 16 with value 0.
            canal.pulsa(7, 16, 0L);
        });
        cabecera.addView(cruz, new LinearLayout.LayoutParams(px(26), px(22)));
        columna.addView(cabecera);

        LinearLayout barra = fila(context);
        barra.setBackground(EstiloVentana.franja(scale));
        barra.setPadding(px(5), px(4), px(5), px(4));
        nombre = new CampoGaldeNo(context, scale,
                IdiomaJuego.tr("Name", "Nombre"), 12, false,
                v -> canal.escribe(7, 0, v));
        barra.addView(nombre, new LinearLayout.LayoutParams(0, px(22), 1.4f));
        objetivo = EstiloVentana.boton(context, scale, "", false, () -> {
            // With zero goals the modulo would divide by zero, so the tap is ignored. Example:
            // current 4 of 5 sends (4+1)%5 = 0, wrapping back to the first goal.
            if (objetivos > 0)
                canal.pulsa(7, 15,
                        (objetivoActual + 1) % objetivos);
        });
        barra.addView(objetivo, margen(new LinearLayout.LayoutParams(
                0, px(22), 1.2f)));
        rNivel = EstiloVentana.rotulo(context, scale, "");
        barra.addView(rNivel, margen(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)));
        // Both level fields go through nivel, the minimum as action 13 and the maximum as action
        // 14; "1" and "110" are the hints shown in the fields.
        nivMin = new CampoGaldeNo(context, scale, "1", 3, true,
                v -> nivel(13, v));
        barra.addView(nivMin, margen(new LinearLayout.LayoutParams(
                px(34), px(22))));
        barra.addView(EstiloVentana.rotulo(context, scale, "~"));
        nivMax = new CampoGaldeNo(context, scale, "110", 3, true,
                v -> nivel(14, v));
        barra.addView(nivMax, new LinearLayout.LayoutParams(px(34), px(22)));
        buscar = EstiloVentana.boton(context, scale, "", true,
                () -> canal.pulsa(7, 6, 0L));
        barra.addView(buscar, margen(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, px(22))));
        refrescar = EstiloVentana.boton(context, scale, "", false,
                () -> canal.pulsa(7, 7, 0L));
        barra.addView(refrescar, margen(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, px(22))));
        columna.addView(barra, conMargen(5));

        lista = new LinearLayout(context);
        lista.setOrientation(LinearLayout.VERTICAL);
        // Each row is given its index so that a tap on it can report which row was chosen.
        for (int i = 0; i < filas.length; i++) {
            filas[i] = new Fila(context, i);
            lista.addView(filas[i].vista, conMargen(2));
        }
        ScrollView scroll = new ScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(lista);
        // Zero height with weight 1 makes the result list take all the space left between the
        // filter bar and the footer.
        columna.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout pie = fila(context);
        pie.setGravity(Gravity.CENTER);
        atras = EstiloVentana.boton(context, scale, "\u25C0", false,
                () -> canal.pulsa(7, 9, 0L));
        adelante = EstiloVentana.boton(context, scale, "\u25B6", false,
                () -> canal.pulsa(7, 10, 0L));
        pagina = EstiloVentana.valor(context, scale, "");
        pagina.setGravity(Gravity.CENTER);
        // The up and down arrows step the offset by 12, one full set of rows, through mueve.
        sube = EstiloVentana.boton(context, scale, "\u25B2", false,
                () -> mueve(-12));
        baja = EstiloVentana.boton(context, scale, "\u25BC", false,
                () -> mueve(12));
        // The № button sends action 12.
        pie.addView(EstiloVentana.boton(context, scale, "\u2116", false,
                () -> canal.pulsa(7, 12, 0L)),
                new LinearLayout.LayoutParams(px(28), px(22)));
        pie.addView(atras, margen(new LinearLayout.LayoutParams(px(28), px(22))));
        pie.addView(pagina, margen(new LinearLayout.LayoutParams(px(70), LinearLayout.LayoutParams.WRAP_CONTENT)));
        pie.addView(adelante, margen(new LinearLayout.LayoutParams(px(28), px(22))));
        pie.addView(sube, margen(new LinearLayout.LayoutParams(px(28), px(22))));
        pie.addView(baja, margen(new LinearLayout.LayoutParams(px(28), px(22))));
        columna.addView(pie, conMargen(4));

        LinearLayout acciones = fila(context);
        acciones.setGravity(Gravity.CENTER);
        // Action buttons are built from BOTONES; accion is copied into a local so that each lambda
        // sends its own code. Only the first gets the true style flag, and all stay disabled until
        // actualiza reads their enable key.
        for (int i = 0; i < BOTONES.length; i++) {
            int accion = (Integer) BOTONES[i][0];
            botones[i] = EstiloVentana.boton(context, scale, "", i == 0,
                    () -> canal.pulsa(7, accion, 0L));
            botones[i].setEnabled(false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, px(24), 1f);
            // Only buttons after the first get a left gap, so the row starts flush.
            if (i > 0) lp.leftMargin = px(4);
            acciones.addView(botones[i], lp);
        }
        columna.addView(acciones, conMargen(5));
    }

    /**
     * Converts dp to pixels with this panel's scale.
     */
    private int px(float dp) {
        return EstiloVentana.px(scale, dp);
    }

    /**
     * Full-width, wrap-height params with a top margin, used to stack sections in the column.
     */
    private LinearLayout.LayoutParams conMargen(float dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = px(dp);
        return lp;
    }

    /**
     * Horizontal row (LinearLayout's default orientation) with children centred vertically; it is
     * static because it needs no scale.
     */
    private static LinearLayout fila(Context context) {
        LinearLayout l = new LinearLayout(context);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    // {accion, clave de habilitado, clave de texto, texto ingles, texto espanol}
    private static final Object[][] BOTONES = {
            {0, "bUnir", "unir", "Join", "Unirse"},
            {1, "bSusurro", "susurro", "Whisper", "Susurrar"},
            {2, "bAuto", "auto", "Auto match", "Emparejar"},
            {3, "bFormar", "formar", "Post", "Anunciar"},
            {4, "bCambiar", "cambiar", "Edit", "Editar"},
            {5, "bBorrar", "borrar", "Remove", "Quitar"},
    };

    /**
     * Adds a 4dp left gap to the given params and returns the same object.
     */
    private LinearLayout.LayoutParams margen(LinearLayout.LayoutParams lp) {
        lp.leftMargin = px(4);
        return lp;
    }

    /**
     * Clamps desliza+paso into [deslizaMin, deslizaMax] and sends action 11 only if the value
     * changes. Example: desliza 30, max 36, paso 12 gives 42, clamped to 36, so 36 is sent; at 36
     * a further tap sends nothing.
     */
    private void mueve(long paso) {
        long v = Math.max(deslizaMin, Math.min(deslizaMax, desliza + paso));
        if (v != desliza) canal.pulsa(7, 11, v);
    }

    /**
     * Trims and parses the text and sends it only if it lies within 1–110; "0", "abc" or an empty
     * string send nothing.
     */
    private void nivel(int accion, String v) {
        try {
            int n = Integer.parseInt(v.trim());
            if (n >= 1 && n <= 110) canal.pulsa(7, accion, n);
        } catch (NumberFormatException ignore) { }
    }

    /**
     * Reads the label under key "o" plus the index (index 2 reads "o2") and passes it with the
     * index to RotulosParty.
     */
    private String objetivo(JSONObject estado, int i) {
        return RotulosParty.objetivo(estado.optString("o" + i), spanish, i);
    }

    // bit 0: experiencia repartida; bit 1: objetos repartidos
    private String tipo(JSONObject e, int modo) {
        // Example: modo 3 sets both bits and reads expRep and itemRep; modo 0 reads expSolo and
        // itemSolo.
        boolean exp = (modo & 1) != 0;
        boolean item = (modo & 2) != 0;
        return RotulosParty.exp(e.optString(exp ? "expRep" : "expSolo"),
                spanish, exp)
                + "  \u00b7  "
                + RotulosParty.objetos(e.optString(item ? "itemRep" : "itemSolo"),
                        spanish, item);
    }

    @Override
    public View vista() {
        return this;
    }

    @Override
    public void actualiza(JSONObject estado) {
        // Each text passes the state's string together with English and Spanish defaults to
        // EstiloVentana.nuestro.
        titulo.setText(EstiloVentana.nuestro(estado.optString("titulo"),
                spanish, "Find a party", "Buscar party"));
        for (int i = 0; i < BOTONES.length; i++) {
            botones[i].setText(EstiloVentana.nuestro(estado.optString((String) BOTONES[i][2]),
                    spanish, (String) BOTONES[i][3], (String) BOTONES[i][4]));
            // A button is enabled only when its key equals 1; a missing key defaults to 0, which
            // leaves it disabled.
            botones[i].setEnabled(estado.optInt((String) BOTONES[i][1], 0) == 1);
        }
        buscar.setText(EstiloVentana.nuestro(estado.optString("buscar"),
                spanish, "Search", "Buscar"));
        buscar.setEnabled(estado.optInt("bBuscar", 0) == 1);
        refrescar.setText(EstiloVentana.nuestro(estado.optString("refrescar"),
                spanish, "Refresh", "Actualizar"));
        refrescar.setEnabled(estado.optInt("bRefrescar", 0) == 1);
        rNivel.setText(EstiloVentana.nuestro(estado.optString("rNivel"),
                spanish, "Level", "Nivel"));
        // A missing index reads as 0 and a missing count as 5, the same default as the field.
        objetivoActual = estado.optInt("bObjetivo");
        objetivos = estado.optInt("bObjetivos", 5);
        objetivo.setText(objetivo(estado, objetivoActual));
        nombre.delJuego(estado.optString("bNombre"));
        nivMin.delJuego(estado.optString("bNivMin"));
        nivMax.delJuego(estado.optString("bNivMax"));
        long pg = estado.optLong("pagina");
        long max = estado.optLong("paginaMax");
        long min = estado.optLong("paginaMin");
        // Pages are shown one-based: pg 0 with max 3 reads "1 / 4". Back is enabled above
        // paginaMin and forward below paginaMax.
        pagina.setText((pg + 1) + " / " + (max + 1));
        atras.setEnabled(pg > min);
        adelante.setEnabled(pg < max);
        desliza = estado.optLong("desliza");
        deslizaMin = estado.optLong("deslizaMin");
        deslizaMax = estado.optLong("deslizaMax");
        // Both arrows are hidden when there is no scroll range (max ≤ min); otherwise each is
        // disabled at its own end.
        sube.setVisibility(deslizaMax > deslizaMin ? View.VISIBLE : View.GONE);
        baja.setVisibility(deslizaMax > deslizaMin ? View.VISIBLE : View.GONE);
        sube.setEnabled(desliza > deslizaMin);
        baja.setEnabled(desliza < deslizaMax);
        // A missing array, or one shorter than twelve, gives null for those rows, and pinta hides
        // them.
        JSONArray planas = estado.optJSONArray("filas");
        for (int i = 0; i < filas.length; i++) {
            JSONObject d = planas == null ? null : planas.optJSONObject(i);
            filas[i].pinta(estado, d);
        }
    }

    /**
     * One result row: the leader name in gold and the title on the first line, then a details line
     * and a sharing line.
     */
    private final class Fila {
        final LinearLayout vista;
        final TextView lider;
        final TextView titulo;
        final TextView datos;
        final TextView tipo;

        Fila(Context context, int fila) {
            vista = new LinearLayout(context);
            vista.setOrientation(LinearLayout.VERTICAL);
            vista.setPadding(px(6), px(3), px(6), px(3));
            LinearLayout linea = fila(context);
            lider = EstiloVentana.valor(context, scale, "");
            lider.setTextColor(0xFFF0C870);
            linea.addView(lider);
            titulo = EstiloVentana.rotulo(context, scale, "");
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            tp.leftMargin = px(8);
            linea.addView(titulo, tp);
            vista.addView(linea);
            datos = EstiloVentana.texto(context, scale, "", 11, 0xFFD8CDB6,
                    io.galdeno.lanzador.Marca.texto(context));
            vista.addView(datos);
            tipo = EstiloVentana.texto(context, scale, "", 11, 0xFFC9C0AE,
                    io.galdeno.lanzador.Marca.texto(context));
            vista.addView(tipo);
            // A tap sends action 8 with the row index (0–11), whatever the row shows.
            vista.setOnClickListener(view -> {
                view.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                canal.pulsa(7, 8, fila);
            });
        }

        void pinta(JSONObject estado, JSONObject d) {
            // A row shows only when "con" equals 1; otherwise it is set to GONE and keeps its old
            // texts.
            boolean con = d != null && d.optInt("con") == 1;
            vista.setVisibility(con ? View.VISIBLE : View.GONE);
            if (!con) return;
            boolean sel = d.optInt("sel") == 1;
            // The selected row gets the highlighted tab background, and the others get the plain
            // strip.
            vista.setBackground(sel
                    ? EstiloVentana.pestana(scale, true)
                    : EstiloVentana.franja(scale));
            lider.setText(d.optString("nombre"));
            titulo.setText(d.optString("titulo"));
            // The race label is looked up in the outer state under "raza" plus the row's race
            // index; race 1 reads "raza1".
            String raza = RotulosParty.raza(estado.optString("raza"
                    + d.optInt("raza")), spanish, d.optInt("raza"));
            // Joins goal, race, members/capacity, level range and number with middle dots, e.g. "…
            // · 3/6 · 10~20 · №42".
            datos.setText(objetivo(estado, d.optInt("objetivo"))
                    + "  \u00b7  " + raza
                    + "  \u00b7  " + d.optInt("miembros") + "/"
                    + d.optInt("cabida")
                    + "  \u00b7  " + d.optInt("nivMin") + "~"
                    + d.optInt("nivMax")
                    + "  \u00b7  \u2116" + d.optLong("num"));
            tipo.setText(tipo(estado, d.optInt("modo")));
        }

    }
}
