/*
 * Builds a confirmation panel: a vertical column with a centred title, a multi-line message and a
 * row of two buttons, all sized from escala through EstiloVentana.px. The constructor only creates
 * empty views. actualiza fills in the texts and visibility from each JSON state that arrives, so
 * one panel can show different prompts. Both buttons report through CanalVentanas.pulsa with code
 * 14, and vista hands back the frame itself.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Mensaje con botones de respuesta. */
final class ConfirmarGaldeNo extends FrameLayout implements ContenidoVentana
{
    private final TextView titulo, mensaje, si, no;
    /**
     * Passed to EstiloVentana.del so it can pick between the English and Spanish default button
     * texts.
     */
    private final boolean  es;

    ConfirmarGaldeNo (Context c, float escala, boolean es, CanalVentanas canal)
    {
        super (c);
        this.es = es;
        setBackground (EstiloVentana.panel (escala));
        // A clickable view consumes touch events, so touches on the panel do not fall through to
        // views behind it.
        setClickable (true);
        int p = EstiloVentana.px (escala, 12);
        setPadding (p, p, p, p);

        LinearLayout col = new LinearLayout (c);   // título, texto y botones apilados
        col.setOrientation (LinearLayout.VERTICAL);
        addView (col, new LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT));

        titulo = EstiloVentana.titulo (c, escala, "");
        titulo.setGravity (Gravity.CENTER);
        col.addView (titulo, new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,
                                                       ViewGroup.LayoutParams.WRAP_CONTENT));

        mensaje = EstiloVentana.texto (c, escala, "", 13f, 0xFFF6EFE0, Marca.texto (c));
        mensaje.setSingleLine (false);
        mensaje.setGravity (Gravity.CENTER);
        LinearLayout.LayoutParams lm = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,
                                                                      ViewGroup.LayoutParams.WRAP_CONTENT);
        lm.topMargin = EstiloVentana.px (escala, 10);
        col.addView (mensaje, lm);

        LinearLayout fila = new LinearLayout (c);   // Sí y No en la misma línea
        fila.setGravity (Gravity.CENTER);
        // Both buttons send the same code 14, with 0 for the first button and 1 for the second.
        // The last argument is always 0L.
        si = EstiloVentana.boton (c, escala, "", true,  () -> canal.pulsa (14, 0, 0L));
        no = EstiloVentana.boton (c, escala, "", false, () -> canal.pulsa (14, 1, 0L));
        LinearLayout.LayoutParams lb = new LinearLayout.LayoutParams (EstiloVentana.px (escala, 90),
                                                                      EstiloVentana.px (escala, 26));
        lb.leftMargin = EstiloVentana.px (escala, 4); lb.rightMargin = EstiloVentana.px (escala, 4);
        // The second button gets a copy of lb, so both share the same size and margins without
        // sharing one params object.
        fila.addView (si, lb); fila.addView (no, new LinearLayout.LayoutParams (lb));
        LinearLayout.LayoutParams lf = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,
                                                                      ViewGroup.LayoutParams.WRAP_CONTENT);
        lf.topMargin = EstiloVentana.px (escala, 14);
        col.addView (fila, lf);
    }

    @Override public void actualiza (JSONObject state)
    {
        titulo.setText (state.optString ("titulo"));
        // optString returns "" for a missing key, so an absent or empty title collapses with GONE
        // and takes no space.
        titulo.setVisibility (state.optString ("titulo").isEmpty () ? GONE : VISIBLE);
        mensaje.setText  (EstiloVentana.largo (state, "mensaje"));
        // Only the exact value 1 shows a button. A missing key or any other number hides it, so a
        // state without either flag shows no buttons at all.
        boolean bSi = state.optInt ("bSi", 0) == 1, bNo = state.optInt ("bNo", 0) == 1;

        si.setText (EstiloVentana.del (state.optString ("si"), es, "Yes", "Sí"));
        si.setVisibility (bSi ? VISIBLE : GONE);
        no.setText (EstiloVentana.del (state.optString ("no"), es, "No", "No"));
        no.setVisibility (bNo ? VISIBLE : GONE);
    }

    @Override public View vista () { return this; }
}
