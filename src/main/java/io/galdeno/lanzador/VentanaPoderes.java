/*
 * Builds a modal panel for filling 11 hotbar slots. The constructor lays out a tiled frame with
 * layer tabs, the slot row, category tabs, a scrolling grid and a button bar, all sized by the
 * scale e. Clicking a slot or tab changes seleccion, capaBuff or clase and calls pintaRanuras,
 * which redraws the slot icons from canal.estado() and then rebuilds the grid. Skill and item data
 * are read 350 ms after canal.refresca(), resolved by Nucleo on a worker thread, and posted back
 * through hilo before any view is touched. Grid cells send assignments through canal, using
 * absoluta to turn a visible slot into its absolute position.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Ventana de habilidades: 11 ranuras, pestañas de capa (1 y BUFF) y una
 * rejilla de habilidades, objetos o acciones para asignar a la ranura marcada.
 */
final class VentanaPoderes extends FrameLayout {

    /**
     * Source of slot contents, learned skills, inventory and actions through estado(), and the
     * target of every assignment call.
     */
    private final CanalMando canal;
    /**
     * Passed unchanged to Nucleo and AssetsMando.icono so that names and icons are resolved from
     * this client's data.
     */
    private final String dirCliente;
    /**
     * Scale from MedidasGaldeNo.escalaVentana that multiplies every pixel size in the panel,
     * including those from px().
     */
    private final float e;

    /**
     * Index 0..9 are the normal slots and 10 is the imbue slot, matching the values of seleccion.
     */
    private final ImageView[] ranuras = new ImageView[11];
    private final TextView[] pestanas = new TextView[2];
    private final TextView[] clases = new TextView[VentanaPoderes.CLASES.length];
    private final TextView aviso;
    private final GridLayout rejilla;

    /**
     * Holds the JSON objects returned by Nucleo.poderes. pintaRejilla reads their keys imbue,
     * familia, id, icono and nombre.
     */
    private final java.util.List poderes = new java.util.ArrayList();
    /** Objetos del inventario del personaje, tal como los devuelve el núcleo. */
    private final java.util.List objetos = new java.util.ArrayList();
    /** 0..9 = ranuras normales; 10 = la del imbue. */
    private int seleccion;
    /**
     * Runs once each time cierra is called, after the panel has been detached.
     */
    private final Runnable alCerrar;
    /**
     * Bound to the main looper. Delayed repaints and the results from worker threads come back
     * through it, because views may only be changed on that thread.
     */
    private final android.os.Handler hilo =
        new android.os.Handler(android.os.Looper.getMainLooper());

    /** true = se edita la capa BUFF; false = la capa 1. */
    private boolean capaBuff;

    /** Clases de ranura: habilidades, objetos, acciones. */
    private static final String[][] CLASES = {
        {"Skills", "Habilidades"},
        {"Items", "Objetos"},
        {"Actions", "Acciones"}};
    /**
     * Index into CLASES: 0 shows skills, 1 shows inventory items and 2 shows actions. pintaRejilla
     * and the aviso text branch on it.
     */
    private int clase = 0;

    private final boolean es;

    VentanaPoderes(Context ctx, MedidasGaldeNo m, CanalMando canal,
                   String dirCliente, boolean consolaActiva, int seleccion,
                   Runnable alCerrar) {
        super(ctx);
        this.canal = canal;
        this.dirCliente = dirCliente;
        // La ventana entera escala con el alto de la pantalla.
        this.e = m.escalaVentana(400f, m.alto * 0.94f);
        // Starts on the BUFF layer when the console is active, otherwise on layer 1.
        this.capaBuff = consolaActiva;
        this.seleccion = seleccion;
        this.alCerrar = alCerrar;
        es = "es".equals(IdiomaJuego.codigoConsejos(ctx));
        // Taps on the dimmed area outside the frame close the panel. marco is made clickable
        // below, so taps inside it are consumed and never reach this listener.
        setClickable(true);
        setOnClickListener(v -> cierra());

        // Clamps the frame to 80% of the screen width and 94% of its height, and to 620×470 scaled
        // by e, whichever is smaller.
        int ancho = Math.round(Math.min(m.ancho * 0.80f, 620f * e));
        int alto = Math.round(Math.min(m.alto * 0.94f, 470f * e));
        FrameLayout marco = new FrameLayout(ctx);
        marco.setClickable(true);
        marco.addView(new Marco(ctx, e), new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams plMarco =
            new FrameLayout.LayoutParams(ancho, alto, Gravity.CENTER);
        addView(marco, plMarco);

        TextView titulo = texto(ctx, IdiomaJuego.tr("Skills", "Habilidades"), 14, 0xFFEADCB4);
        titulo.setTypeface(Marca.titulos(ctx));
        FrameLayout.LayoutParams plT = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, Math.round(22 * e), Gravity.TOP);
        plT.topMargin = Math.round(4 * e);
        titulo.setGravity(Gravity.CENTER);
        marco.addView(titulo, plT);

        // Cuerpo: pestañas de capa arriba, rejilla abajo
        LinearLayout cuerpo = new LinearLayout(ctx);
        cuerpo.setOrientation(LinearLayout.VERTICAL);
        cuerpo.setBackgroundColor(0xFA100F0C);
        int pad = Math.round(4 * e);
        cuerpo.setPadding(pad, pad, pad, pad);
        // The body is inset 40 on each side, 68 from the top and 48 from the bottom (116 - 68),
        // all scaled, so it sits inside the painted frame edges.
        FrameLayout.LayoutParams plC = new FrameLayout.LayoutParams(
            ancho - Math.round(80 * e), alto - Math.round(116 * e), Gravity.TOP | Gravity.START);
        plC.leftMargin = Math.round(40 * e);
        plC.topMargin = Math.round(68 * e);
        marco.addView(cuerpo, plC);
        // The usable inner width. The slot size and the grid column count are both derived from
        // it.
        int dentro = plC.width - pad * 2;

        LinearLayout fila = new LinearLayout(ctx);
        for (int i = 0; i < 2; i++) {
            final boolean capa = i == 1;
            pestanas[i] = texto(ctx, capa ? IdiomaJuego.tr("BUFF layer", "Capa BUFF") : IdiomaJuego.tr("Layer 1", "Capa 1"), 11, 0xFFF6EFE0);
            pestanas[i].setGravity(Gravity.CENTER);
            // Only the layer flag changes. The same seleccion then points at the matching slot of
            // the other layer through absoluta.
            pestanas[i].setOnClickListener(v -> { capaBuff = capa; pintaRanuras(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                Math.round(120 * e), Math.round(24 * e));
            lp.rightMargin = Math.round(4 * e);
            fila.addView(pestanas[i], lp);
        }
        cuerpo.addView(fila);

        // Las 11 ranuras (10 normales + la del imbue)
        LinearLayout grupo = new LinearLayout(ctx);
        int sep = Math.round(3 * e);
        // With e = 1 and a 620-wide frame: plC.width = 540, dentro = 532, and (532 - 30) / 11 =
        // 45, so lado = min(40, 45) = 40. On narrow screens the division wins, so 11 slots and 10
        // gaps still fit.
        int lado = Math.min(Math.round(40 * e), (dentro - sep * 10) / 11);
        for (int i = 0; i < 11; i++) {
            final int pos = i;
            ImageView ranura = new ImageView(ctx);
            ranura.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ranura.setPadding(sep, sep, sep, sep);
            ranura.setOnClickListener(v -> { this.seleccion = pos; pintaRanuras(); });
            LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(lado, lado);
            // The last slot has no right margin, so the row uses exactly 11 × lado + 10 × sep.
            lp.rightMargin = i < 10 ? sep : 0;
            lp.topMargin = sep * 2;
            grupo.addView(ranura, lp);
            ranuras[i] = ranura;
        }
        cuerpo.addView(grupo);

        aviso = texto(ctx, "", 11, 0xFFD8CDB6);
        LinearLayout.LayoutParams plA = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        plA.topMargin = sep * 2;
        cuerpo.addView(aviso, plA);

        // Las tres clases de la ranura, junto a su aviso.
        LinearLayout modos = new LinearLayout(ctx);
        for (int i = 0; i < CLASES.length; i++) {
            final int c = i;
            clases[i] = texto(ctx, IdiomaJuego.tr(CLASES[i][0], CLASES[i][1]), 11, 0xFFF6EFE0);
            clases[i].setGravity(Gravity.CENTER);
            clases[i].setOnClickListener(v -> {
                clase = c;
                // La página de objetos pide el inventario; la de acciones
                // refresca el estado del canal.
                if (c == 1) cargaObjetos();
                else if (c == 2) canal.refresca();
                // The tab highlight and the grid are redrawn at once. For items the grid fills
                // again later, when cargaObjetos posts its result.
                pintaRanuras();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                Math.round(90 * e), Math.round(22 * e));
            lp.rightMargin = Math.round(4 * e);
            modos.addView(clases[i], lp);
        }
        LinearLayout.LayoutParams plM = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        plM.topMargin = sep * 2;
        cuerpo.addView(modos, plM);

        ScrollView scroll = new ScrollView(ctx);
        rejilla = new GridLayout(ctx);
        // Columns are the inner width divided by a full cell with its margins, at least 1. With e
        // = 1: 532 / 74 = 7 columns.
        rejilla.setColumnCount(Math.max(1, dentro / anchoCelda()));
        scroll.addView(rejilla);
        scroll.setBackgroundColor(0x59000000);
        // Zero height with weight 1 lets the scrolling grid take whatever vertical space is left
        // after the tabs, slots, text and button bar.
        LinearLayout.LayoutParams plS = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        plS.topMargin = sep * 2;
        cuerpo.addView(scroll, plS);

        LinearLayout barra = new LinearLayout(ctx);
        barra.setGravity(Gravity.END);
        barra.addView(boton(ctx, IdiomaJuego.tr("Clear", "Quitar"), () -> {
            // Sends id 0 for the selected slot of the active layer. The repaint waits 350 ms so
            // that estado() can reflect the change.
            canal.asigna(absoluta(this.seleccion), 0);
            hilo.postDelayed(this::pintaRanuras, 350);
        }));
        barra.addView(boton(ctx, "OK", this::cierra));
        LinearLayout.LayoutParams plB = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        plB.topMargin = sep * 2;
        cuerpo.addView(barra, plB);

        // The slot row is drawn from the current state straight away. The skill list arrives later
        // through cargaPoderes.
        pintaRanuras();
        cargaPoderes();
    }

    /**
     * Convierte la ranura visible (0..10) en la posición absoluta. Las
     * ranuras 0..9 salen de la base de la capa activa (41 en BUFF); la del
     * imbue es la 40 fija.
     */
    private int absoluta(int vista) {
        if (vista == 10) return 40;
        // Example: in BUFF, visible slot 3 maps to 41 + 3 = 44. On layer 1 the base comes from
        // baseCapa1 and the current state, so it can change with estado().
        int base = capaBuff ? 41 : CanalMando.baseCapa1(canal.estado());
        return base + vista;
    }

    /**
     * Cell width of 70 plus the 2-unit margin on each side. It must stay in step with the size and
     * margins set in celda, otherwise the column count and section width drift.
     */
    private int anchoCelda() { return px(70) + px(2) * 2; }

    private TextView boton(Context ctx, String rotulo, Runnable accion) {
        TextView b = texto(ctx, rotulo, 11, 0xFFF6EFE0);
        b.setGravity(Gravity.CENTER);
        Bitmap fondo = AssetsMando.de(ctx, "ventana/boton.png");
        // If the asset is missing, the button keeps no background but still works.
        if (fondo != null) b.setBackground(new BitmapDrawable(getResources(), fondo));
        b.setOnClickListener(v -> accion.run());
        LinearLayout.LayoutParams lp =
            new LinearLayout.LayoutParams(Math.round(76 * e), Math.round(24 * e));
        lp.leftMargin = Math.round(4 * e);
        // The params are set on the view itself, so the plain addView calls on barra keep this
        // size and margin.
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Pide al cliente su inventario por el canal del mando y deja que el
     * núcleo resuelva cada par hueco:id en nombre e ícono.
     */
    private void cargaObjetos() {
        // After requesting a refresh, the state is read 350 ms later. Anything reported after that
        // delay is only seen on the next click of the Items tab.
        canal.refresca();
        hilo.postDelayed(() -> {
            java.util.List<CanalMando.Objeto> crudos = canal.estado().objetos;
            // With nothing reported, the old list is dropped and the grid repainted first. The
            // notice is set after pintaRanuras, so the repaint does not overwrite it.
            if (crudos.isEmpty()) {
                objetos.clear();
                pintaRanuras();
                aviso.setText(IdiomaJuego.tr(
                    "The game has not reported your inventory yet — try again in a moment.",
                    "El juego aún no ha contado tu inventario: prueba otra vez en un momento."));
                return;
            }
            // Builds "hueco:id" pairs joined by commas. For example, slots 3 and 5 holding ids 57
            // and 80 give "3:57,5:80".
            StringBuilder pares = new StringBuilder();
            for (CanalMando.Objeto o : crudos) {
                if (pares.length() > 0) pares.append(',');
                pares.append(o.hueco).append(':').append(o.id);
            }
            String idioma = io.galdeno.lanzador.ArranqueGaldeNo.idiomaDelCliente(getContext());
            // Nucleo.objetos runs off the main thread. Only the list built here is passed back,
            // through hilo.
            java.util.concurrent.ExecutorService ejecutor =
                java.util.concurrent.Executors.newSingleThreadExecutor();
            ejecutor.execute(() -> {
                java.util.List<org.json.JSONObject> aceptados = new java.util.ArrayList<org.json.JSONObject>();
                String json = Nucleo.objetos(dirCliente, pares.toString(),
                    idioma == null ? "" : idioma);
                String err = null;
                try {
                    // Anything other than a JSON array lands in the catch. Entries parsed before a
                    // bad element are still kept.
                    org.json.JSONArray arr = new org.json.JSONArray(json);
                    for (int i = 0; i < arr.length(); i++)
                        aceptados.add(arr.getJSONObject(i));
                } catch (Exception noEsArreglo) {
                    // El núcleo cuenta el error como {error}: se muestra.
                    String raw = json;
                    try {
                        raw = new org.json.JSONObject(json).optString("error", json);
                    } catch (Exception quizá) { /* no era JSON: tal cual */ }
                    err = String.valueOf(raw);
                }
                String fErr = err;
                // The result is applied on the main looper. The error text is set after
                // pintaRanuras because pintaRanuras rewrites aviso.
                hilo.post(() -> {
                    objetos.clear();
                    objetos.addAll(aceptados);
                    pintaRanuras();
                    if (fErr != null) aviso.setText(IdiomaJuego.tr(
                        "Could not read your items: ", "No se pudieron leer tus objetos: ") + fErr);
                });
            });
            ejecutor.shutdown();
        }, 350);
    }

    /**
     * Pide al núcleo los datos de las habilidades aprendidas (por id) y
     * rehace la rejilla.
     */
    private void cargaPoderes() {
        canal.refresca();
        hilo.postDelayed(() -> {
            java.util.List<Long> ids = canal.estado().poderes;
            // Unlike the item path, the previous skill list is kept here and only the notice
            // changes.
            if (ids.isEmpty()) {
                aviso.setText(IdiomaJuego.tr(
                    "The game has not reported your skills yet — try again in a moment.",
                    "El juego aún no ha contado tus habilidades: prueba otra vez en un momento."));
                return;
            }
            StringBuilder csv = new StringBuilder();
            // Ids are joined with commas. For example, [12, 345] becomes "12,345".
            for (Long id : ids) { if (csv.length() > 0) csv.append(','); csv.append(id); }
            // Idioma del cliente para los nombres de las habilidades.
            String idioma = io.galdeno.lanzador.ArranqueGaldeNo.idiomaDelCliente(getContext());
            java.util.concurrent.ExecutorService ejecutor =
                java.util.concurrent.Executors.newSingleThreadExecutor();
            ejecutor.execute(() -> {
                java.util.List<org.json.JSONObject> aceptados = new java.util.ArrayList<org.json.JSONObject>();
                String json = Nucleo.poderes(dirCliente, csv.toString(),
                    idioma == null ? "" : idioma);
                // Los errores del núcleo vuelven como {error}: se muestran.
                String err = null;
                try {
                    // A JSON array is taken as the skill list. Anything else is read as an object
                    // with an error field, or else shown as raw text.
                    org.json.JSONArray r = new org.json.JSONArray(json);
                    for (int i = 0; i < r.length(); i++)
                        aceptados.add(r.getJSONObject(i));
                } catch (Exception noEsArreglo) {
                    String raw = json;
                    try {
                        raw = new org.json.JSONObject(json).optString("error", json);
                    } catch (Exception quizá) { /* no era JSON: tal cual */ }
                    err = String.valueOf(raw);
                }
                String fErr = err;
                hilo.post(() -> {
                    poderes.clear();
                    poderes.addAll(aceptados);
                    pintaRanuras();
                    if (fErr != null) aviso.setText(IdiomaJuego.tr(
                        "Could not read your skills: ", "No se pudieron leer tus habilidades: ") + fErr);
                    else if (aceptados.isEmpty()) aviso.setText(IdiomaJuego.tr(
                        "None of your skills is in this client's data.",
                        "Ninguna de tus habilidades está en los datos de este cliente."));
                });
            });
            ejecutor.shutdown();
        }, 350);
    }

    /** Una celda: ícono + nombre; click asigna y avanza a la siguiente ranura. */
    private void celda(String icono, String nombre, Runnable asignar) {
        Context ctx = getContext();
        LinearLayout c = new LinearLayout(ctx);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        // Cells are built at call time and added straight to rejilla, so the callers must have
        // cleared it first.
        c.setPadding(px(2), px(4), px(2), px(2));
        c.setBackground(EstiloVentana.franja(e));
        ImageView ico = new ImageView(ctx);
        ico.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The icon is filled in through the callback once AssetsMando.icono supplies the bitmap.
        AssetsMando.icono(ctx, dirCliente, icono, ico::setImageBitmap);
        c.addView(ico, new LinearLayout.LayoutParams(px(32), px(32)));
        TextView txt = texto(ctx, nombre, 11, 0xFFF6EFE0);
        // Tamaño en píxeles, escalado con la ventana.
        txt.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 9.5f * e);
        txt.setSingleLine(false);
        txt.setMaxLines(2);
        txt.setGravity(Gravity.CENTER_HORIZONTAL);
        txt.setPadding(0, px(2), 0, 0);
        c.addView(txt, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        c.setOnClickListener(v -> {
            asignar.run();
            // Tras cada asignación la selección avanza a la siguiente ranura.
            if (this.seleccion < 9) this.seleccion++;
            // Repinta tras un margen para que salga el ícono nuevo.
            hilo.postDelayed(this::pintaRanuras, 350);
        });
        GridLayout.LayoutParams gp = new GridLayout.LayoutParams();
        gp.width = px(70);
        gp.height = px(66);
        gp.setMargins(px(2), px(2), px(2), px(2));
        rejilla.addView(c, gp);
    }

    private void cierra() {
        // The view is removed only when it is attached to a ViewGroup. alCerrar runs in either
        // case.
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        alCerrar.run();
    }

    /** "backstab_lower_body.png" → "backstab lower body". */
    private static String nombreDeIcono(String nombreIcono) {
        // Example: "skills\fire_ball.png" becomes "skills/fire_ball.png", then "fire_ball.png",
        // then "fire_ball", then "fire ball". A name whose only dot is at position 0 keeps its
        // dot.
        String base = nombreIcono.replace('\\', '/');
        base = base.substring(base.lastIndexOf('/') + 1);
        int punto = base.lastIndexOf('.');
        if (punto > 0) base = base.substring(0, punto);
        return base.replace('_', ' ');
    }

    /** Acciones del juego: el nombre sale de su imagen (CanalMando.Accion). */
    private void pintaAcciones() {
        for (CanalMando.Accion a : canal.estado().acciones) {
            // The action's dato value is the id sent through asignaAccion.
            final long id = a.dato;
            celda(a.icono, nombreDeIcono(a.icono),
                () -> canal.asignaAccion(absoluta(seleccion), id));
        }
    }

    /** Objetos del inventario; cada celda asigna su hueco. */
    private void pintaObjetos() {
        // The imbue slot gets an empty grid here. The notice set by pintaRanuras explains why.
        if (seleccion == 10) return; // el imbue no es objeto
        for (org.json.JSONObject o : (java.util.List<org.json.JSONObject>) objetos) {
            // The inventory slot number from the core result. optInt gives 0 if the key is absent.
            final int hueco = o.optInt("hueco");
            celda(o.optString("icono"), o.optString("nombre"),
                () -> canal.asignaObjeto(absoluta(seleccion), hueco));
        }
    }

    private void pintaRanuras() {
        for (int i = 0; i < 2; i++) {
            Bitmap p = AssetsMando.de(getContext(),
                (i == 1) == capaBuff ? "ventana/pestana_on.png" : "ventana/pestana_off.png");
            if (p != null) pestanas[i].setBackground(new BitmapDrawable(getResources(), p));
        }
        for (int i = 0; i < clases.length; i++) {
            Bitmap p = AssetsMando.de(getContext(), i == clase
                ? "ventana/pestana_on.png" : "ventana/pestana_off.png");
            if (p != null) clases[i].setBackground(new BitmapDrawable(getResources(), p));
        }
        // Read once, so all 11 slots are drawn from the same snapshot.
        CanalMando.Estado estado = canal.estado();
        for (int i = 0; i < 11; i++) {
            ImageView imagen = ranuras[i];
            // El vidrio marca la ranura a la que va la asignación.
            imagen.setBackground(i == seleccion
                ? EstiloMando.vidrio(Math.round(2 * e), i != 10 && capaBuff)
                : EstiloMando.hueco(Math.round(1 * e)));
            CanalMando.Ranura r = estado.ranura(absoluta(i));
            // Se borra el ícono viejo antes de pedir el nuevo.
            imagen.setImageBitmap(null);
            if (r != null && !r.vacia())
                AssetsMando.icono(getContext(), dirCliente, r.icono, imagen::setImageBitmap);
        }
        // The first argument holds the English text and the second the Spanish text. Both follow
        // the same branches on clase and on whether the imbue slot is selected.
        aviso.setText(IdiomaJuego.tr(
            clase == 1
                ? (seleccion == 10
                    ? "The imbue slot takes only imbues: pick another slot for an item."
                    : "Pick an item from your inventory for the selected slot.")
                : clase == 2
                    ? "Pick an action (sit, pick up, attack…) for the selected slot."
                    : (seleccion == 10
                        ? "Imbue: only your learned imbues are offered."
                        : "Pick a learned skill for the selected slot."),
            clase == 1
                ? (seleccion == 10
                    ? "La ranura del imbue solo admite imbues: elige otra para un objeto."
                    : "Elige un objeto de tu inventario para la ranura marcada.")
                : clase == 2
                    ? "Elige una acción (sentarse, recoger, atacar…) para la ranura marcada."
                    : (seleccion == 10
                        ? "Imbue: solo salen los imbues que has aprendido."
                        : "Elige una habilidad aprendida para la ranura marcada.")));
        // Every slot, layer or category click therefore also rebuilds the grid.
        pintaRejilla();
    }

    /**
     * Rejilla según la clase: habilidades (la ranura del imbue solo admite
     * imbues; las demás, todo menos imbues), objetos o acciones.
     */
    private void pintaRejilla() {
        // Every rebuild starts from an empty grid, because celda and seccion only add views.
        rejilla.removeAllViews();
        if (clase == 1) { pintaObjetos(); return; }
        if (clase == 2) { pintaAcciones(); return; }
        // Al cambiar de familia se pinta su nombre como sección.
        String familia = null;
        for (Object o : poderes) {
            org.json.JSONObject p = (org.json.JSONObject) o;
            boolean imbue = p.optBoolean("imbue");
            // The imbue slot lists only imbues, and the other slots list everything except imbues.
            if (imbue != (seleccion == 10)) continue;
            String f = p.optString("familia");
            // A heading is added whenever familia differs from the previous entry's, so families
            // that are not contiguous in the core's order get repeated headings.
            if (!f.equals(familia)) { familia = f; seccion(f); }
            final long id = p.optLong("id");
            celda(p.optString("icono"), p.optString("nombre"),
                () -> canal.asigna(absoluta(seleccion), id));
        }
    }

    /**
     * Scales by e only, not by display density.
     */
    private int px(float dp) { return Math.round(dp * e); }

    /** Título de familia a todo el ancho de la rejilla. */
    private void seccion(String titulo) {
        TextView t = texto(getContext(), titulo, 11, 0xFFEADCB4);
        t.setTypeface(Marca.titulos(getContext()));
        t.setSingleLine(true);
        int cols = rejilla.getColumnCount();
        GridLayout.LayoutParams gp = new GridLayout.LayoutParams(
            GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(0, cols));
        // Ancho de las celdas juntas menos el margen de 2 por lado
        gp.width = cols * anchoCelda() - px(2) * 2;
        gp.setMargins(px(2), px(4), px(2), px(2));
        rejilla.addView(t, gp);
    }

    /** Texto de la ventana, con la fuente de la marca y sombra. */
    private static TextView texto(Context c, String s, float sp, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        // The size is in sp, so it follows the system font scale unless a caller sets it again in
        // pixels.
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setTypeface(Marca.texto(c));
        t.setShadowLayer(3f, 0f, 1f, 0xCC000000);
        return t;
    }

    /** Marco tileado de la ventana. */
    private static final class Marco extends View {
        /**
         * Frame pieces in the order of the names array: corners at 0, 2, 5 and 7, top and bottom
         * middles at 1 and 6, sides at 3 and 4.
         */
        private final Bitmap[] piezas = new Bitmap[8];
        private final Paint pluma = new Paint(Paint.FILTER_BITMAP_FLAG);
        /**
         * Reused for every destination rectangle, so drawing allocates nothing for it.
         */
        private final Rect r = new Rect();
        private final float e;

        Marco(Context ctx, float escala) {
            super(ctx);
            e = escala;
            String[] n = {"left_up", "mid_up", "right_up", "left_side",
                "right_side", "left_down", "mid_down", "right_down"};
            for (int i = 0; i < 8; i++) piezas[i] = AssetsMando.de(ctx, "ventana/marco_" + n[i] + ".png");
        }

        /**
         * Pieces are drawn at a quarter of their bitmap size times e. For example, a 64-pixel
         * corner at e = 1 becomes 16.
         */
        private int ancho(Bitmap b) { return Math.round(b.getWidth() / 4f * e); }
        private int alto(Bitmap b) { return Math.round(b.getHeight() / 4f * e); }

        @Override protected void onDraw(Canvas canvas) {
            // If any piece failed to load, nothing at all is drawn.
            for (Bitmap b : piezas) if (b == null) return;
            int W = getWidth(), H = getHeight();
            int eL = ancho(piezas[0]), eT = alto(piezas[0]);
            // The bottom height comes from the lower-left corner and the right width from the
            // upper-right corner. The lower-right corner reuses both.
            int eB = alto(piezas[5]), eR = ancho(piezas[2]);
            dibuja(canvas, piezas[0], 0, 0, eL, eT);
            dibuja(canvas, piezas[2], W - eR, 0, eR, eT);
            dibuja(canvas, piezas[5], 0, H - eB, eL, eB);
            dibuja(canvas, piezas[7], W - eR, H - eB, eR, eB);
            int mT = ancho(piezas[1]);
            // The top and bottom edges are tiled between the corners. The last tile is shortened
            // so it stops where the right corner begins.
            for (int x = eL; x < W - eR; x += mT) {
                // Example: if 10 pixels remain and a tile is 16 wide, ww = 10.
                int ww = Math.min(mT, W - eR - x);
                recorta(canvas, piezas[1], x, 0, ww, eT, mT);
                recorta(canvas, piezas[6], x, H - eB, ww, eB, mT);
            }
            int mS = alto(piezas[3]);
            // The sides are tiled the same way down the gap between the top and bottom corners.
            for (int y = eT; y < H - eB; y += mS) {
                int hh = Math.min(mS, H - eB - y);
                recortaY(canvas, piezas[3], 0, y, eL, hh, mS);
                recortaY(canvas, piezas[4], W - eR, y, eR, hh, mS);
            }
        }

        private void dibuja(Canvas canvas, Bitmap b, int x, int y, int w, int h) {
            r.set(x, y, x + w, y + h);
            canvas.drawBitmap(b, null, r, pluma);
        }
        private void recorta(Canvas canvas, Bitmap b, int x, int y, int w, int h, int nat) {
            // Takes the matching left part of the source. With nat 16 and w 10 on a 64-wide
            // bitmap, the source is 64 × 10 / 16 = 40 pixels wide, so the tile is cropped rather
            // than squeezed.
            Rect src = new Rect(0, 0, Math.round(b.getWidth() * ((float) w / nat)), b.getHeight());
            r.set(x, y, x + w, y + h);
            canvas.drawBitmap(b, src, r, pluma);
        }
        private void recortaY(Canvas canvas, Bitmap b, int x, int y, int w, int h, int nat) {
            // Same cropping as recorta, but vertical: only the top part of the side piece is taken
            // when the last tile is short.
            Rect src = new Rect(0, 0, b.getWidth(), Math.round(b.getHeight() * ((float) h / nat)));
            r.set(x, y, x + w, y + h);
            canvas.drawBitmap(b, src, r, pluma);
        }
    }
}
