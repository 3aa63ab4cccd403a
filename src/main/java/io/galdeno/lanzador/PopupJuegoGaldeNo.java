/*
 * Shows a popup panel with a title bar, a close cross and a body that holds one of five in-game
 * window contents. The constructor builds the header, a rule and a weighted body frame, and
 * creates all five content instances up front. Each muestra call takes the frame JSON, a panel
 * name and the content JSON. It re-titles only when the frame's serialized text changes, swaps the
 * body's child only when the target panel changes, and then passes the content to that panel's
 * actualiza. The cross reports a close press through the shared CanalVentanas.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class PopupJuegoGaldeNo extends FrameLayout {

    /** Rotulos por defecto de cada pestana, en ingles y en espanol. */
    private static final String[][] PESTANAS = {
        {"Character", "Personaje"},
        {"Inventory", "Inventario"},
        {"Skills", "Habilidades"},
        {"Actions", "Acciones"},
        {"Party", "Party"},
        {"Quests", "Misiones"},
    };

    private final float escala;
    private final boolean espanol;
    private final TextView titulo;
    private final FrameLayout cuerpo;

    private final ContenidoVentana personaje;
    private final ContenidoVentana habilidades;
    private final ContenidoVentana misiones;
    private final ContenidoVentana acciones;
    private final ContenidoVentana party;
    /**
     * The content currently attached to cuerpo, or null while the body is empty.
     */
    private ContenidoVentana actual;
    /**
     * JSONObject.toString gives at least "{}", so this initial empty string makes the first
     * muestra call always paint the title.
     */
    private String marcoPintado = "";

    PopupJuegoGaldeNo(Context context, float escala, boolean espanol,
                        String dirCliente,
                        CanalVentanas ventanas) {
        super(context);
        this.escala = escala;
        this.espanol = espanol;
        setBackground(EstiloVentana.panel(escala));
        // A clickable view consumes touches, so taps on the panel do not fall through to the views
        // behind it.
        setClickable(true);
        int m = EstiloVentana.px(escala, 6);
        setPadding(m, m, m, m);

        LinearLayout columna = new LinearLayout(context);
        columna.setOrientation(LinearLayout.VERTICAL);
        addView(columna, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Cabecera: a la izquierda un hueco, el titulo y la cruz a la derecha.
        // Los dos de un ancho para que el titulo quede centrado.
        LinearLayout cabecera = new LinearLayout(context);
        cabecera.setGravity(Gravity.CENTER_VERTICAL);
        // This spacer is the same 26 by 22 size as the cross, so the weighted title between them
        // is centred.
        cabecera.addView(new View(context), new LinearLayout.LayoutParams(
                EstiloVentana.px(escala, 26), EstiloVentana.px(escala, 22)));
        titulo = EstiloVentana.texto(context, escala, "", 16, 0xFFF0C870, Marca.titulos(context));
        titulo.setGravity(Gravity.CENTER);
        titulo.setSingleLine(true);
        // Width 0 with weight 1 gives the title all the width the spacer and the cross leave.
        cabecera.addView(titulo, new LinearLayout.LayoutParams(
                0, EstiloVentana.px(escala, 22), 1f));
        TextView cruz = EstiloVentana.cruz(context, escala);
        // El toque que cierra el popup vibra.
        cruz.setGravity(Gravity.CENTER);
        cruz.setOnClickListener(v -> {
            v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
            // It only reports the press as pulsa(0, 0, 0L) on the channel. Nothing here hides or
            // removes the popup.
            ventanas.pulsa(0, 0, 0L);
        });
        cabecera.addView(cruz, new LinearLayout.LayoutParams(
                EstiloVentana.px(escala, 26), EstiloVentana.px(escala, 22)));
        columna.addView(cabecera);

        View regla = EstiloVentana.linea(context);
        LinearLayout.LayoutParams hr = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, Math.round(escala * 0.75f)));
        hr.topMargin = EstiloVentana.px(escala, 4);
        columna.addView(regla, hr);

        cuerpo = new FrameLayout(context);
        // Height 0 with weight 1 lets the body fill whatever the header and the rule leave in the
        // column.
        columna.addView(cuerpo, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // All five contents are built once and reused by muestra, so their state survives
        // switching between panels. Only habilidades and acciones also receive dirCliente.
        personaje = new FichaPersonajeGaldeNo(context, escala, espanol, ventanas);
        habilidades = new HabilidadesGaldeNo(context, escala, espanol, dirCliente, ventanas);
        misiones = new MisionesGaldeNo(context, escala, espanol, ventanas);
        acciones = new AccionesVentanaGaldeNo(context, escala, espanol, dirCliente, ventanas);
        party = new PartyVentanaGaldeNo(context, escala, espanol, ventanas);
    }

    void muestra(JSONObject marco, String panel, JSONObject contenido) {
        // El titulo solo se repinta cuando cambia el marco.
        String copia = marco.toString();
        if (!copia.equals(marcoPintado)) {
            marcoPintado = copia;
            // A missing "pestana" gives -1, which blanks the title. For pestana 2 the label key is
            // "rotulo3", because the keys are 1-based, and the default is "Skills" or
            // "Habilidades".
            int p = marco.optInt("pestana", -1);
            titulo.setText((p >= 0 && p < PESTANAS.length)
                    ? EstiloVentana.nuestro(marco.optString("rotulo" + (p + 1)), espanol,
                            PESTANAS[p][0], PESTANAS[p][1])
                    : "");
        }

        ContenidoVentana destino = null;
        // Names are compared with the literal first, so a null panel simply matches nothing; an
        // unknown name also leaves destino null.
        if ("personaje".equals(panel)) {
            destino = personaje;
        } else if ("acciones".equals(panel)) {
            destino = acciones;
        } else if ("party".equals(panel)) {
            destino = party;
        } else if ("habilidades".equals(panel)) {
            destino = habilidades;
        } else if ("misiones".equals(panel)) {
            destino = misiones;
        }
        if (destino == null || contenido == null) {
            // Sin panel o sin contenido no se pinta nada, pero las instancias se conservan.
            if (actual != null) {
                // Views are removed only when something is attached.
                cuerpo.removeAllViews();
            }
            actual = null;
            return;
        }
        // Se conserva la instancia entre aperturas.
        if (destino != actual) {
            // The old content is detached before the new one is added, so the body never holds two
            // panels.
            cuerpo.removeAllViews();
            cuerpo.addView(destino.vista(), new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            actual = destino;
        }
        // actualiza runs on every call, even when the panel did not change, so the content always
        // reflects the latest JSON.
        destino.actualiza(contenido);
    }
}
