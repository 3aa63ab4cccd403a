/*
 * Builds the Actions window content: a scroll view around a vertical column that actualiza fills
 * with up to four titled six-column grids of tiles. actualiza turns the incoming JSON into a
 * signature and calls pinta only when it differs from the last painted one, so identical updates
 * leave the views untouched. pinta clears the column and regroups the actions by their "sec"
 * field. Each tile sends its "dato" through the channel on tap. vista returns the same scroll view
 * from construction, so it can be attached before any data arrives.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * contenido de la ventana de Acciones: cuatro secciones, cada una una
 * rejilla de casillas con icono y nombre. Un toque manda la acción por el
 * canal; uno largo muestra su nombre.
 */
final class AccionesVentanaGaldeNo implements ContenidoVentana {

    /** los títulos de cada sección, en (inglés, español). */
    private static final String[][] SECCIONES = {
        {"Character", "Personaje"},
        {"Created monster", "Monstruo creado"},
        {"Summoned monster", "Monstruo invocado"},
        {"Emotes", "Gestos"}};

    private final Context c;
    private final float escala;
    private final boolean es;
    private final String dirCliente;
    private final CanalVentanas canal;
    private final ScrollView raiz;
    private final LinearLayout col;
    /** firma de los datos pintados: si no cambia, no se repinta. */
    private String firma = "";

    AccionesVentanaGaldeNo(Context c, float escala, boolean es, String dirCliente,
            CanalVentanas canal) {
        this.c = c;
        this.escala = escala;
        this.es = es;
        this.dirCliente = dirCliente;
        this.canal = canal;
        col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = EstiloVentana.px(escala, 6f);
        col.setPadding(pad, pad, pad, pad);
        raiz = new ScrollView(c);
        raiz.setVerticalScrollBarEnabled(false);
        raiz.addView(col);
    }

    @Override
    public View vista() {
        return raiz;
    }

    @Override
    public void actualiza(JSONObject datos) {
        JSONArray acciones = datos.optJSONArray("acciones");
        // A missing "acciones" array is treated as empty, which ends in the "No actions." label.
        if (acciones == null) {
            acciones = new JSONArray();
        }
        // The signature covers only the four section labels and each action's dato and nombre. A
        // change to just "icono" or "sec" does not trigger a repaint.
        StringBuilder firma = new StringBuilder();
        for (int s = 0; s < 4; s++) {
            firma.append(datos.optString("s" + s)).append('|');
        }
        for (int i = 0; i < acciones.length(); i++) {
            JSONObject a = acciones.optJSONObject(i);
            if (a != null) {
                firma.append(a.optLong("dato")).append(':')
                        .append(a.optString("nombre")).append(';');
            }
        }
        // The built signature always holds four '|' separators, so it never matches the initial
        // field value and the first update always paints.
        if (firma.toString().equals(this.firma)) return;
        this.firma = firma.toString();
        pinta(datos, acciones);
    }

    /** reconstruye las cuatro rejillas con sus casillas. */
    private void pinta(JSONObject datos, JSONArray acciones) {
        // Rebuilding from scratch keeps the column's children equal to the current data; the
        // margin check below relies on it being empty here.
        col.removeAllViews();
        int casilla = EstiloVentana.px(escala, 40f);
        for (int sec = 0; sec < 4; sec++) {
            GridLayout rejilla = new GridLayout(c);
            rejilla.setColumnCount(6);
            int cuantas = 0;
            for (int i = 0; i < acciones.length(); i++) {
                JSONObject a = acciones.optJSONObject(i);
                // optInt returns 0 when "sec" is absent, so such an action lands in the first
                // section. Values outside 0 to 3 are never shown.
                if (a != null && a.optInt("sec") == sec) {
                    rejilla.addView(casilla(a, casilla));
                    cuantas++;
                }
            }
            // The grid is filled before its title is added, so a section with no tiles is dropped
            // entirely, title and separator included.
            if (cuantas == 0) continue;
            String[] rotulos = SECCIONES[sec];
            // The heading text comes from the "sN" label in datos, passed to EstiloVentana.nuestro
            // with the English and Spanish defaults from SECCIONES.
            TextView titulo = EstiloVentana.titulo(c, escala,
                    EstiloVentana.nuestro(datos.optString("s" + sec), es,
                            rotulos[0], rotulos[1]));
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only the first visible section sees an empty column, so it gets no top gap; later
            // ones get 8 scaled units.
            tp.topMargin = EstiloVentana.px(escala, col.getChildCount() == 0 ? 0f : 8f);
            col.addView(titulo, tp);
            // línea separadora bajo el título, de al menos un píxel
            View linea = EstiloVentana.linea(c);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.max(1, Math.round(escala * 0.75f)));
            lp.topMargin = EstiloVentana.px(escala, 3f);
            lp.bottomMargin = EstiloVentana.px(escala, 3f);
            col.addView(linea, lp);
            col.addView(rejilla);
        }
        // The column is still empty only when all four sections had no actions.
        if (col.getChildCount() == 0) {
            col.addView(EstiloVentana.rotulo(c, escala,
                    IdiomaJuego.tr("No actions.", "No hay acciones.")));
        }
    }

    /** una casilla: el hueco con su icono y su nombre; un toque manda la
     * acción por el canal, uno largo muestra el nombre. */
    private View casilla(JSONObject a, int tam) {
        long dato = a.optLong("dato");
        String nombre = a.optString("nombre");
        LinearLayout b = new LinearLayout(c);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        int pad = EstiloVentana.px(escala, 3f);
        b.setPadding(pad, pad, pad, pad);

        FrameLayout cuadro = new FrameLayout(c);
        Bitmap hueco = AssetsMando.de(c, "ventana/hueco.png");
        if (hueco != null) {
            cuadro.setBackground(new BitmapDrawable(c.getResources(), hueco));
        }
        ImageView icono = new ImageView(c);
        icono.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // margen del icono dentro del hueco, proporcional al tamaño de la casilla
        int margen = Math.round(tam * 0.13f);
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ip.setMargins(margen, margen, margen, margen);
        cuadro.addView(icono, ip);
        // The bitmap reaches the ImageView through the setImageBitmap callback, so the tile is
        // shown before its icon is set.
        AssetsMando.icono(c, dirCliente, a.optString("icono"), icono::setImageBitmap);
        b.addView(cuadro, new LinearLayout.LayoutParams(tam, tam));

        TextView n = EstiloVentana.texto(c, escala, nombre, 11f, -2568778,
                Marca.texto(c));
        n.setGravity(android.view.Gravity.CENTER);
        // The label is 10 scaled units wider than the tile so short names fit under it.
        b.addView(n, new LinearLayout.LayoutParams(tam + EstiloVentana.px(escala, 10f),
                ViewGroup.LayoutParams.WRAP_CONTENT));

        b.setOnClickListener(v -> {
            v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
            canal.pulsa(2, 0, dato);
        });
        b.setOnLongClickListener(v -> {
            // The long press returns true even for an empty name, which consumes the touch so no
            // tap is sent.
            if (!nombre.isEmpty()) {
                android.widget.Toast.makeText(c, nombre,
                        android.widget.Toast.LENGTH_SHORT).show();
            }
            return true;
        });
        return b;
    }
}
