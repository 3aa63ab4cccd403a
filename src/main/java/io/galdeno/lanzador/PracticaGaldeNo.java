/*
 * Shows a detail card for a single power: an icon slot, name, level, mastery, description,
 * next-level text, the points needed, and Learn and Cancel buttons. The constructor lays these out
 * in a vertical column, with sizes scaled by escala through px. actualiza fills every text from
 * the JSON, falling back to English or Spanish labels. When the power id changes, it clears the
 * icon, asks FichasPoderes for the power's record and paints the icon once that record is
 * available. The two buttons send code 10 on the window channel, with 0 for Learn and 1 for
 * Cancel.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;

import org.json.JSONObject;

final class PracticaGaldeNo extends FrameLayout implements ContenidoVentana {

    private final float escala;
    private final boolean espanol;
    private final ImageView icono;
    private final TextView nombre;
    private final TextView nivel;
    private final TextView maestria;
    private final TextView descripcion;
    private final TextView siguiente;
    private final TextView puntos;
    private final TextView confirmar, cancelar;
    private final FichasPoderes fichas;

    /**
     * The client directory is passed both to FichasPoderes and to AssetsMando.icono when the icon
     * is loaded.
     */
    private final String dirCliente;

    /**
     * Starts at -1, so the first actualiza requests the icon even when a missing "id" makes
     * optLong return 0.
     */
    private long idPintado = -1;

    PracticaGaldeNo(Context context, float escala, boolean espanol,
                      String dirCliente, CanalVentanas ventanas) {
        super(context);
        this.escala = escala;
        this.espanol = espanol;
        this.dirCliente = dirCliente;
        this.fichas = new FichasPoderes(context, dirCliente);
        setBackground(EstiloVentana.panel(escala));
        // Being clickable makes the card consume taps instead of passing them to the views behind
        // it.
        setClickable(true);
        int m = EstiloVentana.px(escala, 10);
        setPadding(m, m, m, m);

        LinearLayout columna = new LinearLayout(context);
        columna.setOrientation(LinearLayout.VERTICAL);
        addView(columna, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // Cabecera: el icono del poder en su ranura, el nombre y, debajo, el nivel.
        LinearLayout fila = new LinearLayout(context);
        fila.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout ranura = new FrameLayout(context);
        GradientDrawable hueco = new GradientDrawable();
        hueco.setColor(0x66000000);
        hueco.setCornerRadius(3 * escala);
        // The border is 0.75 of the scale, with a minimum of 1 px, around a translucent black slot
        // whose corner radius is 3 × escala.
        hueco.setStroke(Math.max(1, Math.round(escala * 0.75f)), 0x59D9A441);
        ranura.setBackground(hueco);
        icono = new ImageView(context);
        icono.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ranura.addView(icono, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        fila.addView(ranura, new LinearLayout.LayoutParams(px(32), px(32)));

        LinearLayout bloque = new LinearLayout(context);
        bloque.setOrientation(LinearLayout.VERTICAL);
        nombre = EstiloVentana.titulo(context, escala, "");
        bloque.addView(nombre);
        nivel = EstiloVentana.valor(context, escala, "");
        bloque.addView(nivel);
        // Width 0 with weight 1 lets the name and level block take the width left beside the
        // 32-unit icon slot.
        LinearLayout.LayoutParams lbloque = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        lbloque.leftMargin = px(8);
        fila.addView(bloque, lbloque);
        columna.addView(fila);

        maestria = EstiloVentana.rotulo(context, escala, "");
        columna.addView(maestria, conMargen(6));

        descripcion = EstiloVentana.texto(context, escala, "", 11, 0xFFF6EFE0,
                Marca.texto(context));
        descripcion.setSingleLine(false);
        // The description wraps to at most 10 lines.
        descripcion.setMaxLines(10);
        columna.addView(descripcion, conMargen(6));

        // Lo que falta para el siguiente nivel.
        siguiente = EstiloVentana.rotulo(context, escala, "");
        siguiente.setSingleLine(false);
        siguiente.setMaxLines(3);
        columna.addView(siguiente, conMargen(6));

        puntos = EstiloVentana.valor(context, escala, "");
        puntos.setTextColor(0xFFF0C870);
        columna.addView(puntos, conMargen(6));

        // Botones de aprender y cancelar.
        LinearLayout botones = new LinearLayout(context);
        botones.setGravity(Gravity.CENTER);
        // Each button reports only its code on the channel. Enabling Learn is controlled from
        // actualiza.
        confirmar = EstiloVentana.boton(context, escala, "", true, () -> ventanas.pulsa(10, 0, 0L));
        cancelar = EstiloVentana.boton(context, escala, "", false, () -> ventanas.pulsa(10, 1, 0L));
        LinearLayout.LayoutParams lup = new LinearLayout.LayoutParams(px(90), px(26));
        lup.rightMargin = px(8);
        botones.addView(confirmar, lup);
        botones.addView(cancelar, new LinearLayout.LayoutParams(px(90), px(26)));
        columna.addView(botones, conMargen(12));
    }

    /** Ancho completo con margen superior. */
    private LinearLayout.LayoutParams conMargen(float separar) {
        // separar is in scale units and goes through px, so conMargen(6) gives the same scaled gap
        // as the other spacings here.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = px(separar);
        return lp;
    }

    private void pintaIcono(long id) {
        JSONObject f = fichas.de(id);
        // The method returns when the record has not arrived yet, or when a different power is now
        // on show, so a late callback for an earlier id cannot overwrite the current icon.
        if (f == null || id != idPintado) {
            return;
        }
        // The icon name comes from the record's "icono" field, and the bitmap is set through a
        // callback.
        AssetsMando.icono(getContext(), dirCliente, f.optString("icono"),
                icono::setImageBitmap);
    }

    private int px(float v) {
        return EstiloVentana.px(escala, v);
    }

    @Override
    public void actualiza(JSONObject p) {
        nombre.setText(p.optString("nombre"));
        // The level text is the label plus the number, such as "Lv 5", and "Lv" or "Nv" is the
        // fallback label.
        nivel.setText(EstiloVentana.nuestro(p.optString("rNivel"), espanol, "Lv", "Nv")
                + " " + p.optString("nivel"));
        maestria.setText(p.optString("maestria"));
        descripcion.setText(EstiloVentana.largo(p, "descripcion"));
        siguiente.setText(p.optString("siguiente"));
        puntos.setText(EstiloVentana.nuestro(p.optString("rPuntos"), espanol, "SP needed", "SP necesarios")
                + "  " + p.optString("puntos"));
        confirmar.setText(EstiloVentana.nuestro(p.optString("confirmar"), espanol, "Learn", "Aprender"));
        // A missing "bConfirmar" defaults to 1, which enables Learn, while 0 disables it. This
        // method never changes whether Cancel is enabled.
        confirmar.setEnabled(p.optInt("bConfirmar", 1) != 0);
        cancelar.setText(EstiloVentana.nuestro(p.optString("cancelar"), espanol, "Cancel", "Cancelar"));

        // Se pide la ficha del poder y, cuando llega, se pinta su icono.
        long id = p.optLong("id");
        if (id != idPintado) {
            idPintado = id;
            // The old icon is cleared so the previous power's image does not stay up while the new
            // one loads.
            icono.setImageBitmap(null);
            fichas.pide(Collections.singletonList(id), () -> pintaIcono(id));
            // This call paints at once when fichas.de already has the record. Otherwise pintaIcono
            // returns early and the request's callback paints later.
            pintaIcono(id);
        }
    }

    @Override
    public View vista() {
        // The card is itself the view that a container attaches.
        return this;
    }
}
