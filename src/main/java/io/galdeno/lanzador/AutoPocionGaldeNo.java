/*
 * Builds the auto-potion panel: a header with its close cross, two check boxes and two steppers in
 * label rows, and a line with the bag's contents. No control changes its own display. Each press
 * only sends a value to canal, and the state shown comes back through actualiza as a JSON object.
 * actualiza also stores the two on/off flags that the next box press inverts.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Auto-potion window. Every press goes out through pulsa(18, …): 0 on/off and 3 pills with 0|1,
 * 1 and 2 the HP and MP thresholds in %, 4 closes.
 */
final class AutoPocionGaldeNo extends FrameLayout implements ContenidoVentana {

    /**
     * Scale factor for every EstiloVentana size; also kept for fila and actualiza.
     */
    private final float escala;
    private final TextView activa, pildoras, bolsa;
    private final PasoGaldeNo vida, mana;
    /**
     * Both stay false until the first actualiza, so a press before then sends 1.
     */
    private boolean encendida, conPildoras;

    AutoPocionGaldeNo(Context contexto, float escala, boolean espanol, CanalVentanas canal) {
        super(contexto);
        this.escala = escala;
        setBackground(EstiloVentana.panel(escala));
        setClickable(true);
        int pad = EstiloVentana.px(escala, 10);
        setPadding(pad, pad, pad, pad);

        LinearLayout col = new LinearLayout(contexto);
        col.setOrientation(LinearLayout.VERTICAL);
        addView(col, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout cabecera = new LinearLayout(contexto);
        cabecera.setGravity(Gravity.CENTER_VERTICAL);
        TextView titulo = EstiloVentana.titulo(contexto, escala, IdiomaJuego.tr("Auto-potion", "Autopoción"));
        cabecera.addView(titulo, new LinearLayout.LayoutParams(0, -2, 1));
        TextView cerrar = EstiloVentana.cruz(contexto, escala);
        cerrar.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            // Only sends index 4 with value 0; the panel does not remove itself here.
            canal.pulsa(18, 4, 0L);
        });
        cabecera.addView(cerrar, new LinearLayout.LayoutParams(
                EstiloVentana.px(escala, 26), EstiloVentana.px(escala, 22)));
        col.addView(cabecera);

        // The boxes send the opposite of the last state received; the mark follows actualiza.
        activa = EstiloVentana.casilla(contexto, escala, () -> canal.pulsa(18, 0, encendida ? 0L : 1L));
        fila(col, IdiomaJuego.tr("Use potions by itself", "Tomar pociones solo"), activa, 24);
        // Shows the value as "N %" and sends the chosen value with index 1, or index 2 for mana
        // below.
        vida = new PasoGaldeNo(contexto, escala, v -> v + " %", v -> canal.pulsa(18, 1, v));
        fila(col, IdiomaJuego.tr("HP potion below", "Poción de vida bajo"), vida, 96);
        mana = new PasoGaldeNo(contexto, escala, v -> v + " %", v -> canal.pulsa(18, 2, v));
        fila(col, IdiomaJuego.tr("MP potion below", "Poción de maná bajo"), mana, 96);
        pildoras = EstiloVentana.casilla(contexto, escala, () -> canal.pulsa(18, 3, conPildoras ? 0L : 1L));
        fila(col, IdiomaJuego.tr("Cure pills", "Píldoras de cura"), pildoras, 24);

        // The divider's height is escala rounded, at least 1 px: escala 0.4 rounds to 0 and
        // becomes 1 px, and escala 2.6 gives 3 px.
        LinearLayout.LayoutParams lLinea = new LinearLayout.LayoutParams(-1, Math.max(1, Math.round(escala)));
        lLinea.topMargin = EstiloVentana.px(escala, 12);
        col.addView(EstiloVentana.linea(contexto), lLinea);
        // Empty until the first actualiza fills it.
        bolsa = EstiloVentana.parrafo(contexto, escala, "", 13, 0xFFD8CDB6, Marca.texto(contexto));
        LinearLayout.LayoutParams lBolsa = new LinearLayout.LayoutParams(-1, -2);
        lBolsa.topMargin = EstiloVentana.px(escala, 8);
        col.addView(bolsa, lBolsa);
    }

    /** Label on the left, the control on the right. */
    private void fila(LinearLayout col, String etiqueta, View control, float anchoDp) {
        // The label takes the spare width through weight 1, and the control gets a fixed scaled
        // width (24 for boxes, 96 for steppers) and a height of 22.
        LinearLayout fila = new LinearLayout(getContext());
        fila.setGravity(Gravity.CENTER_VERTICAL);
        TextView rotulo = EstiloVentana.rotulo(getContext(), escala, etiqueta);
        fila.addView(rotulo, new LinearLayout.LayoutParams(0, -2, 1));
        fila.addView(control, new LinearLayout.LayoutParams(
                EstiloVentana.px(escala, anchoDp), EstiloVentana.px(escala, 22)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = EstiloVentana.px(escala, 10);
        col.addView(fila, lp);
    }

    @Override
    public void actualiza(JSONObject s) {
        // Missing keys read as 0, so an empty object shows both boxes off and zero thresholds.
        encendida = s.optInt("activa") != 0;
        conPildoras = s.optInt("pildoras") != 0;
        EstiloVentana.marca(activa, escala, encendida, true);
        EstiloVentana.marca(pildoras, escala, conPildoras, true);
        vida.muestra(s.optLong("vida"), 0, 100, 5, true);
        mana.muestra(s.optLong("mana"), 0, 100, 5, true);
        // With pociones_vida 12 and pociones_mana 7, it reads "In the bag: 12 HP potions · 7 MP
        // potions".
        bolsa.setText(IdiomaJuego.tr("In the bag: ", "En la bolsa: ")
                + s.optLong("pociones_vida") + IdiomaJuego.tr(" HP potions · ", " pociones de vida · ")
                + s.optLong("pociones_mana") + IdiomaJuego.tr(" MP potions", " pociones de maná"));
    }

    @Override
    public View vista() { return this; }
}
