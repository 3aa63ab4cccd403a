/*
 * Builds the split-stack panel, where the user picks how many items to take from a stack using −/+
 * buttons or a seek bar, then sends that amount or a cancel through the window channel. actualiza
 * fills the texts from a JSON object and, when the stack changes, sets new limits. elige is the
 * single path that clamps a candidate amount and updates the count label, the bar position and the
 * confirm button's enabled state. The bar's progress is stored as an offset from primera(), and
 * both the listener and elige convert between position and amount the same way.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;

final class DividirMontonGaldeNo extends FrameLayout {
    private final float escala;
    private final boolean espanol;
    private final CanalVentanas canal;
    private final TextView titulo;
    private final TextView nombre;
    private final TextView actual;
    private final TextView cantidad;
    private final TextView confirmar;
    private final TextView cancelar;
    private final SeekBar barra;
    /**
     * Bounds and the current pick start at 1 so elige works before the first update. firma starts
     * empty, and a built signature always contains "|" separators, so the first actualiza always
     * applies its limits.
     */
    private long minimo = 1;
    private long maximo = 1;
    private long elegida = 1;
    private String firma = "";

    DividirMontonGaldeNo(Context contexto, float escala, boolean espanol, CanalVentanas canal) {
        super(contexto);
        this.escala = escala;
        this.espanol = espanol;
        this.canal = canal;
        setBackground(EstiloVentana.panel(escala));
        // A clickable view consumes touches on empty areas of the panel instead of passing them to
        // views underneath.
        setClickable(true);
        int margen = EstiloVentana.px(escala, 10f);
        setPadding(margen, margen, margen, margen);

        LinearLayout raiz = new LinearLayout(contexto);
        raiz.setOrientation(LinearLayout.VERTICAL);
        addView(raiz, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        titulo = EstiloVentana.titulo(contexto, escala, "");
        titulo.setGravity(Gravity.CENTER);
        raiz.addView(titulo, ancho());
        nombre = EstiloVentana.valor(contexto, escala, "");
        nombre.setGravity(Gravity.CENTER);
        raiz.addView(nombre, conMargen(8));
        actual = EstiloVentana.rotulo(contexto, escala, "");
        actual.setGravity(Gravity.CENTER);
        raiz.addView(actual, conMargen(4));

        LinearLayout fila = new LinearLayout(contexto);
        fila.setGravity(Gravity.CENTER_VERTICAL);
        // The buttons pass elegida ± 1 without checking it; elige clamps the value, so pressing −
        // at the lower bound leaves the amount unchanged.
        TextView menos = EstiloVentana.boton(contexto, escala, "−", false, () -> elige(elegida - 1));
        TextView mas = EstiloVentana.boton(contexto, escala, "+", false, () -> elige(elegida + 1));
        cantidad = EstiloVentana.texto(contexto, escala, "1", 16, 0xFFF0C870, Marca.titulos(contexto));
        cantidad.setGravity(Gravity.CENTER);
        fila.addView(menos, new LinearLayout.LayoutParams(
                EstiloVentana.px(escala, 30), EstiloVentana.px(escala, 26)));
        fila.addView(cantidad, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        fila.addView(mas, new LinearLayout.LayoutParams(
                EstiloVentana.px(escala, 30), EstiloVentana.px(escala, 26)));
        raiz.addView(fila, conMargen(10));

        barra = new SeekBar(contexto);
        barra.setProgressTintList(ColorStateList.valueOf(0xFFD9A441));
        barra.setThumbTintList(ColorStateList.valueOf(0xFFF0C870));
        barra.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progreso, boolean porUsuario) {
                // Only drags by the user are handled, because setProgress called from elige
                // reports porUsuario as false and cannot loop back. Progress 0 maps to primera():
                // with min 3, progress 4 selects 7.
                if (porUsuario) elige(primera() + progreso);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        raiz.addView(barra, conMargen(6));

        LinearLayout botones = new LinearLayout(contexto);
        botones.setGravity(Gravity.CENTER);
        confirmar = EstiloVentana.boton(contexto, escala, "", true,
                () -> canal.pulsa(5, 0, elegida));
        cancelar = EstiloVentana.boton(contexto, escala, "", false,
                () -> canal.pulsa(5, 1, 0L));
        LinearLayout.LayoutParams bancho = new LinearLayout.LayoutParams(
                EstiloVentana.px(escala, 90), EstiloVentana.px(escala, 26));
        bancho.rightMargin = EstiloVentana.px(escala, 8);
        botones.addView(confirmar, bancho);
        botones.addView(cancelar, new LinearLayout.LayoutParams(
                EstiloVentana.px(escala, 90), EstiloVentana.px(escala, 26)));
        raiz.addView(botones, conMargen(12));
    }

    private static LinearLayout.LayoutParams ancho() {
        return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    private LinearLayout.LayoutParams conMargen(float dp) {
        LinearLayout.LayoutParams p = ancho();
        p.topMargin = EstiloVentana.px(escala, dp);
        return p;
    }

    /**
     * Math.min is applied before Math.max, so when maximo is below primera() the result is
     * primera() and confirm is disabled. Example: min 1, max 10, parte 12 gives 10 and bar
     * progress 9; max 0 gives 1 with confirm disabled.
     */
    private void elige(long parte) {
        elegida = Math.max(primera(), Math.min(maximo, parte));
        cantidad.setText(String.valueOf(elegida));
        barra.setProgress((int) (elegida - primera()));
        confirmar.setEnabled(maximo >= primera());
    }

    /**
     * The lower bound is never below 1, even when the data sends min as 0 or a negative number.
     */
    private long primera() { return Math.max(1, minimo); }

    void actualiza(JSONObject datos) {
        titulo.setText(EstiloVentana.nuestro(datos.optString("titulo"), espanol,
                "Split stack", "Dividir montón"));
        nombre.setText(datos.optString("nombre"));
        String cantidadTxt = datos.optString("cantidad");
        String rangoDesc = datos.optString("rDesc");
        String rActual = datos.optString("rActual");
        String piezas = "";
        // The detail line is only built when rActual is present, giving "rDesc  ·  rActual
        // cantidad", or no prefix when rDesc is empty. Whether this server text or the local "in
        // the stack" text is shown is decided by nuestro.
        if (!rActual.isEmpty()) {
            piezas = (rangoDesc.isEmpty() ? "" : rangoDesc + "  ·  ")
                    + rActual + " " + cantidadTxt;
        }
        actual.setText(EstiloVentana.nuestro(piezas, espanol,
                cantidadTxt + " in the stack", cantidadTxt + " en el montón"));
        confirmar.setText(EstiloVentana.nuestro(datos.optString("confirmar"), espanol,
                "Split", "Dividir"));
        cancelar.setText(EstiloVentana.nuestro(datos.optString("cancelar"), espanol,
                "Cancel", "Cancelar"));

        // A missing min or max defaults to 1, which allows exactly one item.
        long min = datos.optLong("min", 1);
        long max = datos.optLong("max", 1);
        // Solo se reinicia la selección si cambia el montón o sus límites
        String firma = datos.optString("nombre") + "|" + datos.optString("cantidad")
                + "|" + min + "|" + max;
        // Texts above are refreshed on every call, but an identical name, count and limits keep
        // the user's current selection instead of resetting it to the minimum.
        if (firma.equals(this.firma)) return;
        this.firma = firma;
        minimo = min;
        maximo = max;
        // SeekBar takes an int, so the span from primera() to max is clamped into
        // 0..Integer.MAX_VALUE; min 1 and max 20 give 19 steps.
        barra.setMax((int) Math.max(0, Math.min(Integer.MAX_VALUE, max - primera())));
        elige(primera());
    }
}
