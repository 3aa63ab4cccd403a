package io.galdeno.lanzador;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Las ventanas que dibuja la app con los datos que trae cada cambio del mando. */
final class VentanasPropiasGaldeNo {
    /** Las ventanas de alto fijo y su multiplicador, para recalcularlas al cambiar el suelo. */
    private final Map altosFijos = new LinkedHashMap();

    /** Las ventanas que se actualizan con los datos que llegan bajo su clave. */
    private final Map sueltas = new LinkedHashMap<>();
    private final MedidasGaldeNo medidas;

    /** El marco de cada ventana: la propia vista o el ScrollView que la envuelve. */
    private final Map marcos = new HashMap();
    private final FrameLayout zona;

    /** La escala con la que se miden las ventanas. */
    private final float escala;
    private final PopupJuegoGaldeNo popup;
    private final AjustesPartyGaldeNo ajustes;
    private final DividirMontonGaldeNo dividir;

    /** El alto disponible para la zona de las ventanas. */
    private int altoLibre;

    private VentanasPropiasGaldeNo(Activity act, FrameLayout capa, MedidasGaldeNo m,
                              int altoLibre, CanalVentanas ventanas, String raizApp) {
        medidas = m;
        escala = m.escalaVentana;
        // Nunca por encima del alto real de la pantalla.
        this.altoLibre = Math.max(1, Math.min(altoLibre, m.alto));
        zona = new FrameLayout(act);
        capa.addView(zona, new FrameLayout.LayoutParams(
                MATCH_PARENT, this.altoLibre, Gravity.TOP));

        boolean espanol = "es".equals(IdiomaJuego.codigoConsejos(act));
        EstiloVentana.idioma(act);
        popup = new PopupJuegoGaldeNo(act, escala, espanol, raizApp, ventanas);
        ajustes = new AjustesPartyGaldeNo(act, escala, espanol, ventanas);
        dividir = new DividirMontonGaldeNo(act, escala, espanol, ventanas);
        colocaFija(popup, ancho(400, 0.62f), 470);
        sueltaFija("autopocion",   new AutoPocionGaldeNo(act, escala, espanol, ventanas),   ancho(330, 0.80f), 470);
        sueltaFija("partyBuscar",  new PartyBuscarGaldeNo(act, escala, espanol, ventanas),  ancho(640, 0.94f), 470);
        suelta("partyFormar", new PartyFormarGaldeNo(act, escala, espanol, ventanas), ancho(320, 0.80f), WRAP_CONTENT);
        suelta("partyAuto",   new PartyAutoGaldeNo(act, escala, espanol, ventanas),   ancho(320, 0.80f), WRAP_CONTENT);
        suelta("partyUnion",  new UnionPartyGaldeNo(act, escala, espanol),          ancho(320, 0.80f), WRAP_CONTENT);
        suelta("partyPeticion", new PartyPeticionGaldeNo(act, escala, espanol, ventanas), ancho(340, 0.80f), WRAP_CONTENT);
        suelta("practica", new PracticaGaldeNo(act, escala, espanol, raizApp, ventanas), ancho(320, 0.80f), WRAP_CONTENT);
        sueltaFija("misionesLista", new MisionesListaGaldeNo(act, escala, espanol, ventanas), ancho(560, 0.92f), 470);
        sueltaFija("misionDetalle", new MisionDetalleGaldeNo(act, escala, espanol, ventanas), ancho(380, 0.85f), 400);
        coloca(ajustes, ancho(310, 0.80f), WRAP_CONTENT);
        coloca(dividir, ancho(300, 0.80f), WRAP_CONTENT);
        suelta("confirmar", new ConfirmarGaldeNo(act, escala, espanol, ventanas), ancho(300, 0.80f), WRAP_CONTENT);
        // Esta va arriba y centrada en horizontal, no en el centro de la zona.
        InvitacionPartyGaldeNo inv = new InvitacionPartyGaldeNo(act, escala, espanol, ventanas);
        // This entry goes into sueltas directly instead of through suelta. It keeps its own
        // top-centred layout, gets no ScrollView, and is not in altosFijos, so cambiaSuelo never
        // resizes it.
        sueltas.put("partyInvitacion", inv);
        FrameLayout.LayoutParams invLp = new FrameLayout.LayoutParams(
                ancho(420, 0.70f), WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // The offset is 12% of the screen height, not of the zone. For example, a height of 2400
        // gives 288.
        invLp.topMargin = Math.round(m.alto * 0.12f);
        pon(inv.vista(), inv.vista(), invLp);

    }

    /** Aplica un cambio a las ventanas: se ven las que traen datos y se esconden las demás. */
    private void alCambiar(JSONObject datos) {
        JSONObject datosPopup = datos.optJSONObject("popup");
        // If several keys are present, the first one in this order wins. The result is null when
        // none of them is present.
        String origen   = datos.has("personaje")  ? "personaje"
                         : datos.has("acciones")  ? "acciones"
                         : datos.has("party")     ? "party"
                         : datos.has("habilidades") ? "habilidades"
                         : datos.has("misiones")  ? "misiones" : null;
        if (datosPopup != null) {
            popup.muestra(datosPopup, origen,
                    origen == null ? null : datos.optJSONObject(origen));
        }
        ve(popup, datosPopup != null);

        JSONObject datosAjustes = datos.optJSONObject("ajustes");
        if (datosAjustes != null) ajustes.actualiza(datosAjustes);
        ve(ajustes, datosAjustes != null);

        JSONObject datosDividir = datos.optJSONObject("dividir");
        if (datosDividir != null) dividir.actualiza(datosDividir);
        ve(dividir, datosDividir != null);

        // A loose window is visible only while its own key is in the change. A change without that
        // key hides it.
        for (Map.Entry e : (Set<Map.Entry>) sueltas.entrySet()) {
            JSONObject v = datos.optJSONObject((String) e.getKey());
            if (v != null) ((ContenidoVentana) e.getValue()).actualiza(v);
            ve(((ContenidoVentana) e.getValue()).vista(), v != null);
        }
    }

    /** Un alto: el multiplicador por la escala, sin pasar del 97% del alto libre. */
    private int alto(float mult) {
        // For example, mult 470 at escala 2.0 gives 940, but with altoLibre 800 the cap
        // round(776.0) = 776 wins.
        return Math.min(Math.round(mult * escala), Math.round(altoLibre * 0.97f));
    }

    /** Un ancho: el que pide la ventana a la escala, sin pasarse de esa fracción del ancho de pantalla. */
    private int ancho(float dp, float tope) {
        // For example, ancho(400, 0.62f) at escala 2.0 gives 800, but on a 1080-wide screen the
        // cap round(669.6) = 670 wins.
        return Math.min(Math.round(dp * escala), Math.round(medidas.ancho * tope));
    }

    /** Mete la ventana en la zona, del tamaño pedido. Las de alto por contenido van
     *  dentro de un ScrollView. */
    private void coloca(View vista, int w, int h) {
        View metida = vista;
        // A window sized by its content is wrapped in a ScrollView so it can scroll inside the
        // zone. The ScrollView, not the view, becomes the frame that ve and cambiaSuelo act on.
        if (h == WRAP_CONTENT) {
            ScrollView s = new ScrollView(vista.getContext());
            s.setVerticalScrollBarEnabled(false);
            s.setOverScrollMode(View.OVER_SCROLL_NEVER);
            s.addView(vista, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            metida = s;
        }
        pon(vista, metida,
                new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
    }

    /** Una ventana de alto fijo, que se recalcula en cambiaSuelo. */
    private void colocaFija(View vista, int w, float mult) {
        // The multiplier is stored under the same view key that marcos uses, so cambiaSuelo can
        // find the frame and recompute its height.
        altosFijos.put(vista, mult);
        coloca(vista, w, alto(mult));
    }

    static VentanasPropiasGaldeNo instala(Activity act, FrameLayout capa,
                                            MedidasGaldeNo m, int altoLibre,
                                            CanalMando canal, String raizApp) {
        CanalVentanas ventanas = new CanalVentanas(canal);
        VentanasPropiasGaldeNo vp = new VentanasPropiasGaldeNo(act, capa, m, altoLibre, ventanas, raizApp);
        // The listener is attached before arranca, and only after the constructor has placed every
        // window, so ve finds a frame for each window from the first change on.
        ventanas.escucha(vp::alCambiar);
        MascotasGaldeNo.instala(act, capa, m, ventanas);
        ventanas.arranca();   // arranca ya con el oyente puesto
        return vp;
    }

    /** Añade el marco a la zona, oculto, y lo recuerda para la vista. */
    private void pon(View vista, View metida, FrameLayout.LayoutParams lp) {
        // Every frame starts hidden with no tag. The first ve call always sets the tag, even when
        // hiding.
        metida.setVisibility(View.GONE);
        zona.addView(metida, lp);
        marcos.put(vista, metida);
    }

    private void suelta(String llave, ContenidoVentana ventana, int w, int h) {
        sueltas.put(llave, ventana);
        coloca(ventana.vista(), w, h);
    }

    private void sueltaFija(String llave, ContenidoVentana ventana, int w, float mult) {
        sueltas.put(llave, ventana);
        colocaFija(ventana.vista(), w, mult);
    }

    /** Muestra u oculta el marco de la ventana con un fundido corto. */
    private void ve(View vista, boolean on) {
        View metida = (View) marcos.get(vista);
        if (metida == null) return;
        Object antes = metida.getTag();
        // The tag holds the last requested state. Asking again for the same state does nothing, so
        // a fade already under way is not restarted on every change.
        if (Boolean.valueOf(on).equals(antes)) return;
        metida.setTag(Boolean.valueOf(on));
        metida.animate().cancel();          // si estaba a medio fundir, gira para el otro lado
        if (on) {
            metida.setAlpha(0f);
            metida.setVisibility(View.VISIBLE);
            metida.animate().alpha(1f).setDuration(120);
        } else {
            // The view only becomes GONE if the fade ends normally. A cancel() from a later show
            // skips this end action, so that view stays VISIBLE.
            metida.animate().alpha(0f).setDuration(120).withEndAction(
                    () -> metida.setVisibility(View.GONE));
        }
    }

    /** Cambia el alto libre: ajusta la zona y el alto de las ventanas fijas. */
    void cambiaSuelo(int altoLibreNuevo) {
        // Same clamp as in the constructor.
        int nuevo = Math.max(1, Math.min(altoLibreNuevo, medidas.alto));
        if (nuevo == altoLibre) return;      // nada que mover
        altoLibre = nuevo;

        ViewGroup.LayoutParams zonaLp = zona.getLayoutParams();
        zonaLp.height = altoLibre;
        zona.setLayoutParams(zonaLp);

        for (Object ent : altosFijos.entrySet()) {
            Map.Entry e = (Map.Entry) ent;
            View vista = (View) marcos.get(e.getKey());
            if (vista == null) continue;
            ViewGroup.LayoutParams lp = vista.getLayoutParams();
            lp.height = alto(((Float) e.getValue()).floatValue());
            vista.setLayoutParams(lp);
        }
    }
}
