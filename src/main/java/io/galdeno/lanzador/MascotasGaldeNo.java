/*
 * Lays invisible touch zones over pets reported by the game and opens a popup of pet commands for
 * the zone tapped. alCambiar receives each payload from the window channel, compares the "v17"
 * object's JSON text with the last one seen, and on any change removes the old zones and rebuilds
 * them. Game coordinates are mapped to layer pixels with one uniform fit scale, centering the game
 * area. Tapping a zone opens a popup of that pet's command types; tapping a button sends
 * canal.pulsa(17, tipo, uid) and closes the popup, and abierto tracks the single open popup.
 */
package io.galdeno.lanzador;

import android.app.Activity;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class MascotasGaldeNo {
    private final Activity actividad;
    private final FrameLayout capa;
    private final MedidasGaldeNo medidas;
    private final CanalVentanas canal;
    private final boolean es;
    /**
     * Zone views currently in capa, kept so the next change can remove them.
     */
    private final List zonas = new ArrayList();
    /**
     * Text of the last "v17" object seen; an absent object is recorded as an empty string, so
     * repeated absences are skipped.
     */
    private String ultimo = "";
    private PopupWindow abierto;

    private MascotasGaldeNo(
            Activity actividad,
            FrameLayout capa,
            MedidasGaldeNo medidas,
            CanalVentanas canal
    ) {
        this.actividad = actividad;
        this.capa = capa;
        this.medidas = medidas;
        this.canal = canal;
        es = IdiomaJuego.es(actividad);
    }

    static void instala(
            Activity actividad,
            FrameLayout capa,
            MedidasGaldeNo medidas,
            CanalVentanas canal
    ) {
        MascotasGaldeNo lista = new MascotasGaldeNo(actividad, capa, medidas, canal);
        // Hands alCambiar to canal.escucha; the created instance lives on through that reference.
        canal.escucha(lista::alCambiar);
    }

    private void alCambiar(JSONObject datos) {
        JSONObject mascotas = datos.optJSONObject("v17");
        String firma = mascotas == null ? "" : mascotas.toString();
        // Identical text rebuilds nothing, so zones and an open popup survive unchanged payloads.
        if (firma.equals(ultimo)) return;
        ultimo = firma;

        // Old zones go before the rebuild; when "v17" disappears the popup is also closed.
        for (Iterator it = zonas.iterator(); it.hasNext(); ) capa.removeView((View) it.next());
        zonas.clear();
        if (mascotas == null) {
            cierra();
            return;
        }

        int anchoJuego = mascotas.optInt("ancho");
        int altoJuego = mascotas.optInt("alto");
        // Zero or negative game dimensions leave no zones at all, since the old ones are already
        // removed.
        if (anchoJuego <= 0 || altoJuego <= 0) return;
        // Example: a 2400x1080 layer and a 1600x900 game give min(1.5, 1.2) = 1.2, so x0 = (2400 -
        // 1920) / 2 = 240 and y0 = 0.
        float proporcion = Math.min(
                medidas.ancho / (float) anchoJuego,
                medidas.alto / (float) altoJuego
        );
        float x0 = (medidas.ancho - anchoJuego * proporcion) / 2f;
        float y0 = (medidas.alto - altoJuego * proporcion) / 2f;

        JSONArray cosas = mascotas.optJSONArray("cos");
        if (cosas == null) return;
        for (int i = 0; i < cosas.length(); i++) {
            JSONObject cosa = cosas.optJSONObject(i);
            // Entries hidden by a 0 or missing "visible", or without commands, get no zone.
            if (cosa == null || cosa.optInt("visible") == 0) continue;
            JSONArray ordenes = cosa.optJSONArray("ordenes");
            if (ordenes == null || ordenes.length() == 0) continue;
            long uid = cosa.optLong("uid");
            // Command types are captured per zone for its popup; null command entries are skipped.
            List tipos = new ArrayList();
            for (int j = 0; j < ordenes.length(); j++) {
                JSONObject orden = ordenes.optJSONObject(j);
                if (orden != null) tipos.add(orden.optInt("tipo"));
            }

            View zona = new View(actividad);
            // Transparent, so the zone only catches taps over the game image.
            zona.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            zona.setContentDescription(IdiomaJuego.tr("Pet commands", "Órdenes de la mascota"));
            zona.setOnClickListener(v -> {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                abre(v, uid, tipos);
            });
            // Width, height and margins are the game rectangle scaled by proporcion and rounded to
            // pixels.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    Math.round(cosa.optInt("w") * proporcion),
                    Math.round(cosa.optInt("h") * proporcion),
                    Gravity.TOP | Gravity.START
            );
            params.leftMargin = Math.round(x0 + cosa.optInt("x") * proporcion);
            params.topMargin = Math.round(y0 + cosa.optInt("y") * proporcion);
            capa.addView(zona, params);
            zonas.add(zona);
        }
    }

    /**
     * Any previous popup is closed first, so at most one is open.
     */
    private void abre(View ancla, long uid, List ordenes) {
        cierra();
        float escala = medidas.escalaJuego;
        LinearLayout contenido = new LinearLayout(actividad);
        contenido.setOrientation(LinearLayout.VERTICAL);
        contenido.setBackground(EstiloVentana.panel(escala));
        int milimetro = medidas.dp(6);
        contenido.setPadding(milimetro, milimetro, milimetro, milimetro);

        // The last argument makes the popup focusable, so it takes input while shown.
        PopupWindow ventana = new PopupWindow(contenido, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        for (Iterator it = ordenes.iterator(); it.hasNext(); ) {
            // Elements are the boxed ints added in alCambiar.
            int tipo = (Integer) it.next();
            TextView boton = EstiloVentana.texto(
                    actividad,
                    escala,
                    nombre(tipo),
                    13f,
                    0xFFF6EFE0,
                    Marca.texto(actividad)
            );
            boton.setMinHeight(medidas.dp(48));
            boton.setGravity(Gravity.CENTER_VERTICAL);
            boton.setPadding(medidas.dp(12), 0, medidas.dp(12), 0);
            boton.setBackground(EstiloVentana.franja(escala));
            boton.setOnClickListener(v -> {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Sends code 17 with the command type and the pet's uid, then closes the popup.
                canal.pulsa(17, tipo, uid);
                cierra();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = medidas.dp(2);
            contenido.addView(boton, lp);
        }
        ventana.setOutsideTouchable(true);
        // Clears abierto only if it still points at this popup, so dismissing an older one cannot
        // clear a newer one.
        ventana.setOnDismissListener(() -> {
            if (abierto == ventana) abierto = null;
        });
        abierto = ventana;
        ventana.showAsDropDown(ancla, 0, medidas.dp(4), Gravity.END);
    }

    private void cierra() {
        if (abierto == null) return;
        PopupWindow ventana = abierto;
        // Cleared before dismiss, so the dismiss listener finds a different reference and leaves
        // abierto alone.
        abierto = null;
        ventana.dismiss();
    }

    /**
     * Unknown types show "?" but still get a button that sends their type.
     */
    private String nombre(int tipo) {
        switch (tipo) {
            case 0:
                return IdiomaJuego.tr("Info", "Información");
            case 1:
                return IdiomaJuego.tr("Ride / dismount", "Montar / desmontar");
            case 2:
                return IdiomaJuego.tr("Attack target", "Atacar al objetivo");
            case 3:
                return IdiomaJuego.tr("Follow me", "Seguirme");
            case 4:
                return IdiomaJuego.tr("Unsummon", "Guardar");
            case 5:
                return IdiomaJuego.tr("Dismiss", "Despedir");
            case 6:
                return IdiomaJuego.tr("Attack mode", "Modo de ataque");
            default:
                return "?";
        }
    }
}
