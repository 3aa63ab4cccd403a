/*
 * Builds the skills panel as a scrolling column of views once, then refreshes it each time
 * actualiza receives a JSON response, which it keeps in ultimo for every helper to read. The
 * mastery grid and the rows of power slots are rebuilt only when a signature string made from the
 * relevant parts of the response changes. The labels at the top and the board line are overwritten
 * on every update. Taps are reported to canal.pulsa with first argument 9, a sub-action number and
 * an id; when the response says the step is not allowed, the tap shows a reason in the detail text
 * instead. Power names, icons and prerequisite names come from the FichasPoderes cache, which
 * actualiza asks for the needed ids and which triggers a slot repaint when it answers.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

// Pestaña de habilidades GaldeNo: maestrías agrupadas por pestaña, el tablero actual y las filas de
// ranuras de poderes, todo pintado a partir de la respuesta recibida.
final class HabilidadesGaldeNo implements ContenidoVentana {

    /**
     * The scroll view returned by vista(); everything built in the constructor hangs from its
     * single column child.
     */
    private final ScrollView raiz;
    /**
     * Rebuilt by pintaMaestrias, which clears it with removeAllViews before each repaint.
     */
    private final LinearLayout maestrias;
    /**
     * Rebuilt by pintaFilas, with one horizontal strip for each entry of the response's "filas"
     * array.
     */
    private final LinearLayout filas;
    private final TextView puntos;
    private final TextView total;
    private final TextView pocion;
    private final TextView tNombre;
    private final TextView tNivel;
    private final TextView tSube;
    /**
     * Shared text line that tap handlers overwrite with a slot summary or a refusal reason; the
     * constructor caps it at three lines.
     */
    private final TextView detalle;
    /**
     * Cache of power data keyed by power id: de() is read while painting, and pide() is called
     * from actualiza with the ids of the current response.
     */
    private final FichasPoderes fichas;
    private final Context contexto;
    private final float escala;
    private final boolean espanol;
    private final CanalVentanas canal;
    private final String dirCliente;

    /**
     * Last response passed to actualiza, null until the first call; lv(), requisito(),
     * maestriaActual(), nombreMaestria() and signo() check for null, while pintaMaestrias and
     * cabeceraPestana assume it is set.
     */
    private JSONObject ultimo;
    // firma de lo último pintado: redibuja sólo cuando la respuesta trae datos nuevos o llegan fichas
    private String maestriasPintadas = "";
    /**
     * Both signatures always contain at least one "|", so they never equal the initial empty
     * string, which makes the first actualiza paint everything.
     */
    private String filasPintadas = "";

    /**
     * Builds the static layout from top to bottom: mastery container, points line, optional potion
     * line, board line, detail text and slot rows; no data appears until actualiza runs.
     */
    HabilidadesGaldeNo(Context contexto, float escala, boolean espanol, String dirCliente,
                         CanalVentanas canal) {
        this.contexto = contexto;
        this.escala = escala;
        this.espanol = espanol;
        this.canal = canal;
        this.dirCliente = dirCliente;
        fichas = new FichasPoderes(contexto, dirCliente);

        LinearLayout columna = new LinearLayout(contexto);
        columna.setOrientation(LinearLayout.VERTICAL);
        int m = px(6);
        columna.setPadding(m, m, m, m);

        // maestrías agrupadas por pestaña, dos por fila
        maestrias = new LinearLayout(contexto);
        maestrias.setOrientation(LinearLayout.VERTICAL);
        columna.addView(maestrias, ancho());

        LinearLayout linea = new LinearLayout(contexto);
        linea.setGravity(Gravity.CENTER_VERTICAL);
        puntos = EstiloVentana.valor(contexto, escala, "");
        puntos.setTextColor(0xFFF0C870);
        // Zero width with weight 1 lets the points label take the free space, which pushes the
        // total label to the right end of the line.
        linea.addView(puntos, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        total = EstiloVentana.rotulo(contexto, escala, "");
        linea.addView(total);
        columna.addView(linea, conMargen(6));
        pocion = EstiloVentana.rotulo(contexto, escala, "");
        // Stays hidden until a response carries a non-empty "pocion" value.
        pocion.setVisibility(View.GONE);
        columna.addView(pocion, conMargen(2));

        // tablero: nombre · nivel · botón
        LinearLayout tablero = new LinearLayout(contexto);
        tablero.setGravity(Gravity.CENTER_VERTICAL);
        tablero.setBackground(EstiloVentana.franja(escala));
        tablero.setPadding(px(6), px(4), px(6), px(4));
        tNombre = EstiloVentana.valor(contexto, escala, "");
        tNombre.setTextColor(0xFFF0C870);
        tablero.addView(tNombre, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        tNivel = EstiloVentana.valor(contexto, escala, "");
        tablero.addView(tNivel);
        // The board button starts as "+"; actualiza then sets its sign, visibility and dimming.
        tSube = EstiloVentana.boton(contexto, escala, "+", true, this::subeTablero);
        tSube.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams parSube = new LinearLayout.LayoutParams(px(26), px(20));
        parSube.leftMargin = px(6);
        tablero.addView(tSube, parSube);
        columna.addView(tablero, conMargen(6));

        // detalle del poder o la maestría tocados (hasta tres líneas)
        detalle = EstiloVentana.texto(contexto, escala, "", 11, 0xFFF6EFE0, Marca.texto(contexto));
        detalle.setSingleLine(false);
        detalle.setMaxLines(3);
        columna.addView(detalle, conMargen(3));

        filas = new LinearLayout(contexto);
        filas.setOrientation(LinearLayout.VERTICAL);
        columna.addView(filas, conMargen(3));

        raiz = new ScrollView(contexto);
        raiz.setVerticalScrollBarEnabled(false);
        raiz.addView(columna);
    }

    /**
     * Returns a new object on each call, because conMargen and other callers change its margins
     * afterwards.
     */
    private static LinearLayout.LayoutParams ancho() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * For example, conMargen(6) gives full width with a 6 dp top gap converted to pixels through
     * px.
     */
    private LinearLayout.LayoutParams conMargen(float arriba) {
        LinearLayout.LayoutParams par = ancho();
        par.topMargin = px(arriba);
        return par;
    }

    /**
     * Converts dp to pixels with the scale given to the constructor; every size in this class goes
     * through it.
     */
    private int px(float dp) {
        return EstiloVentana.px(escala, dp);
    }

    // ---- datos de la respuesta ----

    private String lv() {
        // Level word for the current language: the server's "rNivel" text goes to nuestro together
        // with the built-in "Lv"/"Nv" pair.
        String rNivel = ultimo == null ? "" : ultimo.optString("rNivel");
        return EstiloVentana.nuestro(rNivel, espanol, "Lv", "Nv");
    }

    /**
     * Joins the server's phrase for a requirement with its value, so phrase P and value 120 give
     * "P : 120". With no data or no phrase, the empty string goes to nuestro along with the two
     * built-in wordings.
     */
    private String requisito(String campo, String valor, String ingles, String castellano) {
        String frase = ultimo == null ? "" : ultimo.optString(campo);
        String completa = frase.isEmpty() ? "" : frase + " : " + valor;
        return EstiloVentana.nuestro(completa, espanol, ingles, castellano);
    }

    /**
     * Returns the first mastery flagged actual == 1. It returns null when there is no data, no
     * "maestrias" array or no flagged entry, and the board button depends on that result.
     */
    private JSONObject maestriaActual() {
        if (ultimo == null) return null;
        JSONArray ms = ultimo.optJSONArray("maestrias");
        for (int i = 0; ms != null && i < ms.length(); i++) {
            JSONObject m = ms.optJSONObject(i);
            if (m != null && m.optInt("actual") == 1) return m;
        }
        return null;
    }

    /**
     * Finds a mastery's display name by id for prerequisite text; returns "" when there is no data
     * or no match.
     */
    private String nombreMaestria(long id) {
        JSONArray ms = ultimo == null ? null : ultimo.optJSONArray("maestrias");
        for (int i = 0; ms != null && i < ms.length(); i++) {
            JSONObject m = ms.optJSONObject(i);
            if (m != null && m.optLong("maestria") == id) return m.optString("nombre");
        }
        return "";
    }

    // ---- pintado ----

    private View cabeceraPestana(JSONObject datos, int indice) {
        // Highlights the chip of the tab that the response marks as selected in "pestana". It
        // reads ultimo without a null check, so it may only run from pintaMaestrias after
        // actualiza.
        boolean actual = ultimo.optInt("pestana") == indice;
        String nombre = datos == null ? "" : datos.optString("nombre");
        // An unnamed tab falls back to its 1-based position, so index 0 reads "1".
        if (nombre.isEmpty()) nombre = String.valueOf(indice + 1);
        TextView chip = EstiloVentana.texto(contexto, escala, nombre, 11,
                actual ? 0xFFF0C870 : 0xFFD8CDB6, Marca.titulos(contexto));
        chip.setPadding(px(4), px(2), px(4), px(2));
        chip.setOnClickListener(v -> {
            v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
            // Tapping a tab sends sub-action 0 with the tab's index as the id.
            canal.pulsa(9, 0, indice);
        });
        return chip;
    }

    // celda de una maestría: "Nombre Lv n  [+]" y debajo el coste o el motivo; al tocarla, si no es la actual, avisa al canal
    private View celdaMaestria(JSONObject m) {
        long id = m.optLong("maestria");
        boolean actual = m.optInt("actual") == 1;
        int nivel = m.optInt("nivel");
        int motivo = m.optInt("motivo");

        LinearLayout celda = new LinearLayout(contexto);
        celda.setOrientation(LinearLayout.VERTICAL);
        celda.setBackground(EstiloVentana.pestana(escala, actual));
        celda.setPadding(px(5), px(3), px(4), px(3));

        LinearLayout linea = new LinearLayout(contexto);
        linea.setGravity(Gravity.CENTER_VERTICAL);
        TextView nombre = EstiloVentana.valor(contexto, escala, m.optString("nombre"));
        nombre.setTextColor(nivel > 0 ? 0xFFF0C870 : 0xFFD8CDB6);
        linea.addView(nombre, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        linea.addView(EstiloVentana.valor(contexto, escala, lv() + " " + nivel));

        // casilla más / etiqueta MAX, con el mismo signo que el resto de botones (subir o bajar)
        if (motivo == 1) {
            LinearLayout.LayoutParams parMax = new LinearLayout.LayoutParams(px(30), px(18));
            parMax.leftMargin = px(4);
            linea.addView(etiquetaMax(), parMax);
        } else {
            // puede and id are captured when the cell is painted, so the tap acts on the response
            // this cell was drawn from.
            boolean puede = m.optInt("puede") == 1;
            String signo = signo();
            TextView mas = EstiloVentana.boton(contexto, escala, signo, true, () -> {
                // When allowed, sends sub-action 1 with the mastery id; otherwise the tap only
                // writes the name and reason into the detail line.
                if (puede) canal.pulsa(9, 1, id);
                else detalle.setText(m.optString("nombre") + "  ·  " + motivo(m));
            });
            mas.setPadding(0, 0, 0, 0);
            // A disabled button is dimmed but stays clickable, so it can still explain why.
            mas.setAlpha(puede ? 1f : 0.4f);
            LinearLayout.LayoutParams parMas = new LinearLayout.LayoutParams(px(22), px(18));
            parMas.leftMargin = px(4);
            linea.addView(mas, parMas);
        }
        celda.addView(linea);

        String pie = "";
        // Motivos 0 and 1 show the SP cost under the name when "sp" is positive; any other motivo
        // shows its reason instead. For example, motivo 7 with req 40 shows the level-40
        // requirement.
        if (motivo == 0 || motivo == 1) {
            pie = m.optLong("sp") > 0 ? coste(m.optLong("sp")) : "";
        } else {
            pie = motivo(m);
        }
        if (!pie.isEmpty()) {
            celda.addView(EstiloVentana.texto(contexto, escala, pie, 11, 0xFFC9C0AE, Marca.texto(contexto)));
        }
        // Tapping the cell body sends sub-action 3 to select a mastery that is not current; on the
        // current one, only the haptic feedback happens.
        celda.setOnClickListener(v -> {
            v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
            if (!actual) canal.pulsa(9, 3, id);
        });
        return celda;
    }

    /**
     * Builds a new label on each call, because a view can have only one parent.
     */
    private TextView etiquetaMax() {
        TextView etiqueta = EstiloVentana.texto(contexto, escala, "MAX", 11, 0xFFF0C870, Marca.titulos(contexto));
        etiqueta.setGravity(Gravity.CENTER);
        etiqueta.setBackground(EstiloVentana.pestana(escala, false));
        return etiqueta;
    }

    /**
     * Turns the motivo code into requirement text using "req" and "reqId"; 0 and unknown codes
     * give "". Case 2 names the required mastery from the response. Case 3 names the required
     * power from the fichas cache, so its text lacks the name until that power's data is cached.
     */
    private String motivo(JSONObject m) {
        long req = m.optLong("req");
        long reqId = m.optLong("reqId");
        switch (m.optInt("motivo")) {
            case 1:
                return "MAX";
            case 6:
                return requisito("rReqSp", String.valueOf(req), "Needs " + req + " SP", "Necesita " + req + " SP");
            case 7:
                return requisito("rReqNivel", String.valueOf(req), "Needs level " + req, "Necesita nivel " + req);
            case 4:
                return requisito("rFue", String.valueOf(req), "Needs " + req + " STR", "Necesita " + req + " de fuerza");
            case 5:
                return requisito("rInt", String.valueOf(req), "Needs " + req + " INT", "Necesita " + req + " de inteligencia");
            case 2:
                String maestria = nombreMaestria(reqId) + " " + lv() + " " + req;
                return requisito("rReqMaestria", maestria, "Needs " + maestria, "Necesita " + maestria);
            case 3: {
                JSONObject ficha = fichas.de(reqId);
                // For example, a cached power named N at rank 2 gives "N Lv 2" in English mode.
                String previo = ficha == null ? "" : ficha.optString("nombre") + " " + lv() + " " + ficha.optInt("rango");
                return requisito("rReqPrevio", previo, "Needs " + previo, "Necesita " + previo);
            }
            default:
                return "";
        }
    }

    /**
     * The cost uses the same server phrase as the SP requirement: 120 gives "phrase : 120", or the
     * fallback "120 SP".
     */
    private String coste(long sp) {
        return requisito("rReqSp", String.valueOf(sp), sp + " SP", sp + " SP");
    }

    // detalle de la ranura tocada: nombre · nivel · coste, y debajo el motivo si no se puede subir
    private String detalleDe(JSONObject ranura) {
        // ficha is null until the cache answers, which leaves the name empty.
        JSONObject ficha = fichas.de(ranura.optLong("poder"));
        StringBuilder t = new StringBuilder(ficha == null ? "" : ficha.optString("nombre"));
        // estado 0 counts as learned, and only learned slots show their rank.
        boolean aprendida = ranura.optInt("estado") == 0;
        if (aprendida) t.append("  ·  ").append(lv()).append(" ").append(ranura.optInt("rango"));
        // A maxed slot returns here, so no cost or reason follows.
        if (ranura.optInt("max") == 1) return t.append("  ·  MAX").toString();
        boolean puede = ranura.optInt("puede") == 1;
        int motivo = ranura.optInt("motivo");
        // The cost is left out when the slot is blocked by motivo 6, because the reason line
        // already holds the SP figure. For example, rank 3 with sp 120, puede 0 and motivo 6 gives
        // "name · Lv 3", then a new line with the SP requirement.
        if (ranura.optLong("sp") > 0 && (puede || motivo != 6)) t.append("  ·  ").append(coste(ranura.optLong("sp")));
        if (!puede && motivo != 0) t.append("\n").append(motivo(ranura));
        return t.toString();
    }

    // signo de los botones: "+" en el modo 1 (o sin datos), "−" en cualquier otro modo
    private String signo() {
        // A missing "modo" defaults to 1, so the sign stays "+".
        boolean bajando = ultimo != null && ultimo.optInt("modo", 1) != 1;
        return bajando ? "−" : "+";
    }

    /**
     * Handler for the board button. It checks the response's "tPuede" rather than the mastery's
     * own "puede", then sends the current mastery's id with sub-action 1. With no current mastery
     * it does nothing.
     */
    private void subeTablero() {
        JSONObject m = maestriaActual();
        if (m == null) return;
        if (ultimo.optInt("tPuede") == 1) {
            canal.pulsa(9, 1, m.optLong("maestria"));
        } else {
            detalle.setText(m.optString("nombre") + "  ·  " + motivo(m));
        }
    }

    // rehace las filas sólo si cambian las filas recibidas o el modo
    private void pintaFilas() {
        if (ultimo == null) return;
        JSONArray arbol = ultimo.optJSONArray("filas");
        // The signature joins the raw JSON text of "filas" with the mode, because a mode change
        // flips every button's sign even when the rows are identical.
        String firma = (arbol == null ? "" : arbol.toString()) + "|" + ultimo.optInt("modo");
        if (firma.equals(filasPintadas)) return;
        filasPintadas = firma;
        filas.removeAllViews();
        for (int f = 0; arbol != null && f < arbol.length(); f++) {
            // optJSONObject(f) is dereferenced directly, so each entry of "filas" must be an
            // object.
            JSONArray ranuras = arbol.optJSONObject(f).optJSONArray("poderes");
            LinearLayout fila = new LinearLayout(contexto);
            fila.setBackground(EstiloVentana.franja(escala));
            fila.setPadding(px(3), px(3), px(3), px(3));
            for (int i = 0; ranuras != null && i < ranuras.length(); i++) {
                // Each slot gets a fixed 32 dp column, with 4 dp gaps after the first one.
                LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(px(32), LinearLayout.LayoutParams.WRAP_CONTENT);
                if (i > 0) par.leftMargin = px(4);
                fila.addView(ranura(ranuras.optJSONObject(i)), par);
            }
            filas.addView(fila, conMargen(f == 0 ? 0 : 3));
        }
    }

    // una ranura cuadrada con el icono del poder, su rango y un chip único (+ / − / MAX)
    private View ranura(JSONObject ranura) {
        long poder = ranura.optLong("poder");
        boolean aprendida = ranura.optInt("estado") == 0;
        boolean max = ranura.optInt("max") == 1;
        boolean puede = ranura.optInt("puede") == 1;
        JSONObject ficha = fichas.de(poder);

        LinearLayout celda = new LinearLayout(contexto);
        celda.setOrientation(LinearLayout.VERTICAL);

        FrameLayout base = new FrameLayout(contexto);
        GradientDrawable hueco = new GradientDrawable();
        hueco.setColor(0x66000000);
        // The corner radius and stroke scale with escala, and the stroke never drops below 1 px.
        hueco.setCornerRadius(3 * escala);
        hueco.setStroke(Math.max(1, Math.round(0.75f * escala)), 0x59D9A441);
        base.setBackground(hueco);
        celda.addView(base, new LinearLayout.LayoutParams(px(32), px(32)));

        // Power id 0 marks an empty slot.
        if (poder == 0) {
            // ranura vacía: sólo el hueco y un relleno en lugar del chip
            celda.addView(new View(contexto), new LinearLayout.LayoutParams(px(32), px(18)));
            return celda;
        }

        ImageView icono = new ImageView(contexto);
        icono.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Unlearned powers show a faded icon.
        icono.setAlpha(aprendida ? 1f : 0.35f);
        base.addView(icono, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        if (ficha != null) {
            // AssetsMando loads the icon and hands the bitmap to the callback. Nothing is
            // requested while ficha is missing; the slot is redrawn when the cache answers.
            AssetsMando.icono(contexto, dirCliente, ficha.optString("icono"), icono::setImageBitmap);
        }

        // el rango sólo se muestra si la habilidad está aprendida
        if (aprendida) {
            TextView nivel = EstiloVentana.texto(contexto, escala, String.valueOf(ranura.optInt("rango")),
                    11, 0xFFF0C870, Marca.titulos(contexto));
            base.addView(nivel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM));
        }

        // A short tap fills the detail line; a long press opens the full card dialog.
        base.setOnClickListener(v -> detalle.setText(detalleDe(ranura)));
        base.setOnLongClickListener(v -> {
            v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
            muestraFicha(poder, ranura);
            // Returning true consumes the long press, so the short-tap listener does not also
            // fire.
            return true;
        });

        LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(px(32), px(16));
        par.topMargin = px(2);
        View chip;
        if (max) {
            chip = etiquetaMax();
        } else {
            TextView botonPunto = EstiloVentana.boton(contexto, escala, signo(), true, () -> {
                // Raising a slot sends its "clave" field, not the power id, with sub-action 2.
                if (puede) canal.pulsa(9, 2, ranura.optLong("clave"));
                else detalle.setText(detalleDe(ranura));
            });
            botonPunto.setPadding(0, 0, 0, 0);
            botonPunto.setAlpha(puede ? 1f : 0.4f);
            chip = botonPunto;
        }
        celda.addView(chip, par);
        return celda;
    }

    // ficha completa del poder en un diálogo
    private void muestraFicha(long poder, JSONObject ranura) {
        JSONObject ficha = fichas.de(poder);
        if (ficha == null) {
            return;
        }
        android.app.Dialog dlg = new android.app.Dialog(contexto);
        dlg.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        LinearLayout columna = new LinearLayout(contexto);
        columna.setOrientation(LinearLayout.VERTICAL);
        columna.setBackground(EstiloVentana.panel(escala));
        int margen = px(12);
        columna.setPadding(margen, margen, margen, margen);

        columna.addView(EstiloVentana.titulo(contexto, escala,
                ficha.optString("nombre") + "  " + lv() + " " + ficha.optInt("rango")), ancho());

        LinearLayout cuerpoFicha = new LinearLayout(contexto);
        cuerpoFicha.setOrientation(LinearLayout.VERTICAL);

        android.text.SpannableStringBuilder uso = new android.text.SpannableStringBuilder();
        // The type line is always added, so the Usage section is never empty.
        dato(uso, IdiomaJuego.tr("Type", "Tipo"),
                IdiomaJuego.tr(ficha.optBoolean("pasivo") ? "Passive" : "Active",
                        ficha.optBoolean("pasivo") ? "Pasiva" : "Activa"));
        // A non-zero estado means not learned, the same rule ranura() uses to fade the icon.
        if (ranura.optInt("estado") != 0) {
            dato(uso, IdiomaJuego.tr("Status", "Estado"), IdiomaJuego.tr("not learned", "sin aprender"));
        }
        if (ficha.optInt("mp") > 0) {
            dato(uso, IdiomaJuego.tr("MP cost", "MP consumido"), String.valueOf(ficha.optInt("mp")));
        }
        if (ficha.optInt("nivelMaestria") > 0) {
            dato(uso, IdiomaJuego.tr("Mastery level", "Nivel de maestría"), String.valueOf(ficha.optInt("nivelMaestria")));
        }
        seccion(cuerpoFicha, IdiomaJuego.tr("Usage", "Uso"), uso);

        android.text.SpannableStringBuilder tiempos = new android.text.SpannableStringBuilder();
        if (ficha.optInt("lanzamientoMs") > 0) {
            dato(tiempos, IdiomaJuego.tr("Cast time", "Lanzamiento"),
                    decimal(ficha.optInt("lanzamientoMs") / 1000f) + " s");
        }
        if (ficha.optInt("enfriamientoMs") > 0) {
            dato(tiempos, IdiomaJuego.tr("Cooldown", "Enfriamiento"),
                    decimal(ficha.optInt("enfriamientoMs") / 1000f) + " s");
        }
        if (ficha.optInt("alcance") > 0) {
            // Divides the range by 10 before showing metres: 35 gives "3.5 m".
            dato(tiempos, IdiomaJuego.tr("Range", "Alcance"), decimal(ficha.optInt("alcance") / 10f) + " m");
        }
        seccion(cuerpoFicha, IdiomaJuego.tr("Timing and range", "Tiempos y alcance"), tiempos);

        android.text.SpannableStringBuilder combate = new android.text.SpannableStringBuilder();
        JSONObject ataque = ficha.optJSONObject("ataque");
        if (ataque != null) {
            dato(combate,
                    IdiomaJuego.tr(ataque.optBoolean("fisico") ? "Physical attack power" : "Magical attack power",
                            ataque.optBoolean("fisico") ? "Poder físico de ataque" : "Poder mágico de ataque"),
                    ataque.optInt("min") + "~" + ataque.optInt("max") + " (" + ataque.optInt("pct") + "%)");
        }
        JSONObject area = ficha.optJSONObject("area");
        if (area != null) {
            // The radius is also divided by 10, and it is shown whenever an "area" object exists,
            // even when it is zero.
            dato(combate, IdiomaJuego.tr("Surrounding radius", "Radio alrededor"),
                    decimal(area.optInt("radio") / 10f) + " m");
            if (area.optInt("objetivos") > 0) {
                dato(combate, IdiomaJuego.tr("Simultaneous targets", "Ataque simultáneo"), String.valueOf(area.optInt("objetivos")));
            }
        }
        seccion(cuerpoFicha, IdiomaJuego.tr("Combat", "Combate"), combate);

        String desc = ficha.optString("descripcion");
        if (!desc.isEmpty()) {
            seccion(cuerpoFicha, IdiomaJuego.tr("Description", "Descripción"),
                    new android.text.SpannableStringBuilder(desc.replace("\\n", "\n")));
        }

        // el cuerpo desplazable no pasa del 55 % del alto de la pantalla
        int tope = Math.round(contexto.getResources().getDisplayMetrics().heightPixels * 0.55f);
        ScrollView scroll = new ScrollView(contexto) {
            @Override
            protected void onMeasure(int anchoMedida, int altoMedida) {
                // AT_MOST lets short cards keep their natural height, while longer ones scroll
                // inside the cap.
                super.onMeasure(anchoMedida, MeasureSpec.makeMeasureSpec(tope, MeasureSpec.AT_MOST));
            }
        };
        scroll.addView(cuerpoFicha);
        LinearLayout.LayoutParams pscroll = ancho();
        pscroll.topMargin = px(8);
        columna.addView(scroll, pscroll);

        LinearLayout.LayoutParams pboton = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pboton.gravity = Gravity.END;
        pboton.topMargin = px(10);
        columna.addView(EstiloVentana.boton(contexto, escala, "OK", true, dlg::dismiss), pboton);

        dlg.setContentView(columna);
        if (dlg.getWindow() != null) {
            // A transparent window background leaves only the panel drawable visible.
            dlg.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            // The dialog gets a fixed width of 300 dp and wraps its height.
            dlg.getWindow().setLayout(px(300), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        dlg.show();
    }

    /**
     * Appends a header, a divider and a paragraph, and skips the section entirely when its text is
     * empty; the first section added gets no top gap.
     */
    private void seccion(LinearLayout cuerpo, String titulo, CharSequence texto) {
        if (texto.length() == 0) {
            return;
        }
        LinearLayout.LayoutParams ptitulo = ancho();
        ptitulo.topMargin = cuerpo.getChildCount() == 0 ? 0 : px(10);
        cuerpo.addView(EstiloVentana.cabecera(contexto, escala, titulo), ptitulo);
        LinearLayout.LayoutParams plinea = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, Math.round(escala)));
        plinea.topMargin = px(2);
        plinea.bottomMargin = px(4);
        cuerpo.addView(EstiloVentana.linea(contexto), plinea);
        cuerpo.addView(EstiloVentana.parrafo(contexto, escala, texto, 11, 0xFFF6EFE0, Marca.texto(contexto)), ancho());
    }

    /**
     * Adds a "label: value" line, with a newline before every entry except the first, and colours
     * only the label and colon. For example, adding an MP cost of 20 after "Type: Active" gives
     * "Type: Active\nMP cost: 20", with "MP cost: " coloured.
     */
    private static void dato(android.text.SpannableStringBuilder texto, String rotulo, String valor) {
        if (texto.length() > 0) {
            texto.append('\n');
        }
        int ini = texto.length();
        texto.append(rotulo).append(": ");
        texto.setSpan(new android.text.style.ForegroundColorSpan(0xFFF0C870), ini, texto.length(),
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        texto.append(valor);
    }

    /**
     * Whole values lose the decimal part, so 2.0 gives "2"; other values get one decimal, and
     * Locale.ROOT keeps the separator a dot whatever the device locale.
     */
    private static String decimal(float valor) {
        return valor == Math.round(valor) ? String.valueOf(Math.round(valor))
                : String.format(java.util.Locale.ROOT, "%.1f", valor);
    }

    @Override
    public View vista() {
        return raiz;
    }

    @Override
    public void actualiza(JSONObject datos) {
        ultimo = datos;
        puntos.setText(EstiloVentana.nuestro(datos.optString("rPuntos"), espanol,
                "Skill points", "Puntos de habilidad") + "  " + datos.optString("puntos"));
        total.setText(EstiloVentana.nuestro(datos.optString("rTotal"), espanol,
                "Mastery total", "Suma de maestrías") + "  " + datos.optString("total"));
        String neutra = datos.optString("pocion");
        pocion.setVisibility(neutra.isEmpty() ? View.GONE : View.VISIBLE);
        // The text is set even while the line is hidden.
        pocion.setText(neutra + "  " + datos.optString("pocionCuantas"));

        tNombre.setText(datos.optString("tNombre"));
        tNivel.setText(datos.optString("tNivel"));
        JSONObject actual = maestriaActual();
        boolean tPuede = datos.optInt("tPuede") == 1;
        int tMotivo = actual == null ? 0 : actual.optInt("motivo");
        tSube.setText(signo());
        // The board button shows only when the response has "tMaestria" and the current mastery is
        // not at motivo 1; it is dimmed unless "tPuede" is 1.
        tSube.setVisibility(datos.has("tMaestria") && tMotivo != 1 ? View.VISIBLE : View.GONE);
        tSube.setAlpha(tPuede ? 1f : 0.4f);

        // las fichas nuevas repintan las ranuras en cuanto llegan
        java.util.List<Long> ids = new java.util.ArrayList<>();
        JSONArray arbol = datos.optJSONArray("filas");
        for (int f = 0; arbol != null && f < arbol.length(); f++) {
            JSONArray ranuras = arbol.optJSONObject(f).optJSONArray("poderes");
            for (int i = 0; ranuras != null && i < ranuras.length(); i++) {
                JSONObject r = ranuras.optJSONObject(i);
                ids.add(r.optLong("poder"));
                if (r.optInt("motivo") == 3) {
                    ids.add(r.optLong("reqId"));
                }
            }
        }
        fichas.pide(ids, () -> {
            // Clearing the signature forces a repaint even when "filas" and the mode are
            // unchanged, so names and icons from newly cached data appear.
            filasPintadas = "";
            pintaFilas();
        });

        // Both painters run only after ultimo has been set above, which they rely on.
        pintaMaestrias();
        pintaFilas();
    }

    /**
     * Requires ultimo to be set. The signature covers the selected tab, the tabs, the masteries
     * and the mode, so any of them changing triggers a rebuild.
     */
    private void pintaMaestrias() {
        JSONArray ms = ultimo.optJSONArray("maestrias");
        JSONArray tabs = ultimo.optJSONArray("pestanas");
        String firma = ultimo.optInt("pestana") + "|" + tabs + "|" + ms + "|" + ultimo.optInt("modo");
        if (firma.equals(maestriasPintadas)) return;
        maestriasPintadas = firma;
        maestrias.removeAllViews();
        int numTabs = tabs == null ? 0 : tabs.length();
        // With no tabs array the loop still runs once: t = 0 takes every mastery and draws no
        // header. With tabs, each mastery goes under the tab matching its "pestana" value.
        for (int t = 0; t < Math.max(numTabs, 1); t++) {
            java.util.List<JSONObject> deLaPestana = new java.util.ArrayList<>();
            for (int i = 0; ms != null && i < ms.length(); i++) {
                JSONObject m = ms.optJSONObject(i);
                if (m != null && (numTabs == 0 || m.optInt("pestana") == t)) deLaPestana.add(m);
            }
            if (numTabs > 0) maestrias.addView(cabeceraPestana(tabs.optJSONObject(t), t), conMargen(t == 0 ? 0 : 5));
            // Lays the masteries out in pairs: 5 masteries give three rows, and the last row gets
            // an empty filler so its single cell keeps half the width.
            for (int i = 0; i < deLaPestana.size(); i += 2) {
                LinearLayout fila = new LinearLayout(contexto);
                fila.addView(celdaMaestria(deLaPestana.get(i)), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                par.leftMargin = px(4);
                if (i + 1 < deLaPestana.size()) {
                    fila.addView(celdaMaestria(deLaPestana.get(i + 1)), par);
                } else {
                    fila.addView(new View(contexto), par);
                }
                maestrias.addView(fila, conMargen(3));
            }
        }
    }
}
