/*
 * Builds an overlay window over the game and keeps it in step with JSON snapshots that it polls
 * from the core. Each snapshot describes categories and sections, and the window repaints the
 * visible section as rows, data lines and action buttons. instala attaches the overlay, subscribes
 * to connection state and starts the lee loop on the main-thread Handler; that loop reposts itself
 * on every cycle. Each new snapshot replaces datos, starts background name and icon lookups on the
 * single LECTOR thread, and calls pinta when the window is open. pinta rebuilds the rail, tabs,
 * headers, list and footer from scratch for the section picked by categoria and seccion. Button
 * presses send commands through pide and usually set nota, and the selection fields elegido and
 * perfil are cleared whenever another section is chosen.
 */
package io.galdeno.lanzador;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Panel de Sand &amp; Steel: lee del núcleo el estado de las secciones y lo pinta
 * con el estilo de la ventana del lanzador.
 */
final class PanelGaldeNo {

    /**
     * Host activity. It is the Context for every view built here and the source for the language
     * code and typefaces.
     */
    private final Activity activity;
    private final MedidasGaldeNo medidas;
    /**
     * True when IdiomaJuego.codigoConsejos reports "es". It is read only to send the "idioma"
     * request as 1 or 0; visible texts go through t instead.
     */
    private final boolean es;
    /**
     * The value of medidas.dp(1). It is passed to every EstiloVentana drawable and gives the
     * height of the divider under the title bar.
     */
    private final float unidad;
    /**
     * Set once at construction by probing the core. When false, no poll is ever posted and every
     * open path refuses.
     */
    private final boolean soportado;

    /**
     * Full-screen backdrop that holds the window. Opening and closing the panel work only on its
     * visibility and alpha.
     */
    private final FrameLayout raiz;
    private final TextView subtitulo;
    private final TextView puntosTexto;
    /**
     * Column of category buttons, rebuilt by pintaRail on each repaint.
     */
    private final LinearLayout rail;
    /**
     * Tab row for the sections of the current category, rebuilt by pintaPestanas on each repaint.
     */
    private final LinearLayout pestanas;
    /**
     * Column titles above the list. pinta empties it and columnas fills it.
     */
    private final LinearLayout cabecera;
    /**
     * Scrollable body. pinta empties it, and every section painter then appends its rows in order.
     */
    private final LinearLayout lista;
    private final ScrollView desliza;
    private final TextView estadoTexto;
    /**
     * Footer button row. boton appends to it, so buttons appear left to right in call order.
     */
    private final LinearLayout acciones;
    /**
     * Scroll wrapper of the rail. It is hidden together with the tabs in single-section mode.
     */
    private ScrollView railDesliza;

    /** Lo último leído, o NULL. */
    private JSONObject datos;

    /**
     * Mob names keyed by reference, filled on the main thread from the client lookup. nombreMob
     * falls back to the server name or "#ref" when a name is missing.
     */
    private final Map<Long, String> nombresMob = new HashMap<>();

    /**
     * Region names keyed by region number, filled the same way as nombresMob and read by
     * nombreRegion.
     */
    private final Map<Integer, String> nombresRegion = new HashMap<>();

    /**
     * Catalog objects keyed by their "id" field. They give names and icons to shop offers, daily
     * rewards and duel gear, and entries are only ever added here.
     */
    private final Map<Long, JSONObject> objetos = new HashMap<>();

    /**
     * Every "m:", "r:" and "index:ref" key already sent to the client lookup. anota records a key
     * before the request goes out, so the same key is not sent twice.
     */
    private final Set<String> pedidosAlCliente = new HashSet<>();

    /**
     * True while the duel detail shows a fighter's gear card instead of the betting view. It
     * matters only while duelDetalle is non-zero.
     */
    private boolean cartaAbierta;

    /**
     * Number of the duel whose betting view is open, or 0 for the duel list. pintaDuelos sets it
     * back to 0 when that duel is missing from the snapshot.
     */
    private long duelDetalle;

    /** Ruta del cliente del juego, o null. */
    private final String dirCliente;

    /** Un solo hilo para las lecturas del cliente. */
    private static final ExecutorService LECTOR = Executors.newSingleThreadExecutor();

    /** Última versión recibida del núcleo. */
    private long version = -1;
    /** Categoría elegida en el rail. */
    private int categoria;
    /** Sección visible dentro de su categoría. */
    private int seccion;
    /** Fila seleccionada en la sección visible. */
    private long elegido = -1;
    /** Logro abierto en ficha, índice en la lista. */
    private int perfil = -1;
    /** Panel abierto con una sola sección, sin rail ni pestañas. */
    private boolean solo;
    /** Texto del pie. */
    private String nota;
    /**
     * True from abre until cierra. While it is true, each snapshot repaints the window and polling
     * runs at the fast rate.
     */
    private boolean abierto;
    /**
     * Connected and ready, according to the last CanalMando state. Every open path requires it.
     */
    private boolean enMundo;
    /**
     * The previous connected flag. It lets alEstado send "pinta" only on the edge from
     * disconnected to connected.
     */
    private boolean conectadoAntes;
    /**
     * Set by mira. It keeps the fast polling rate while the window is closed, for example while
     * the custom view is open.
     */
    private boolean mirando;
    /**
     * Listener that is given true or false each time ponCustom changes the custom state.
     */
    private Consumer alCustom;
    /**
     * Whether the custom view is open. It is cleared by cierraCustom, by leaving the world, or by
     * a snapshot whose "custom" flag is false.
     */
    private boolean customAbierta;
    /**
     * Run after each parsed snapshot and after each catalog lookup lands, so that other screens
     * reading estado or objeto can refresh.
     */
    private Runnable alCambiar;
    /**
     * Main-looper Handler. It runs the polling loop and receives LECTOR results, so every map and
     * view here is only touched on the main thread.
     */
    private final Handler hilo = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance. removeCallbacks(lee) can therefore drop the pending poll before
     * a new one is posted, which keeps only one loop queued.
     */
    private final Runnable lee = this::lee;
    /** Silk elegido para retar o apostar. */
    private long silkDuelo = 100;
    /**
     * Time of the last "horda" request. lee uses it to ask at most once per second while the horde
     * section is open.
     */
    private long hordaPreguntada;
    /**
     * Time of the last duel, war or hardcore state request, which limits lee to one request every
     * three seconds. Actions reset it to 0 so the next poll asks at once.
     */
    private long fotoPreguntada;

    /** Cuándo se repintó el reloj por última vez. */
    private long relojPintado;

    /**
     * Creates the panel, adds its backdrop to raiz so that it fills it, and subscribes alEstado to
     * connection changes. The first poll is posted only when the core supports the panel.
     */
    static PanelGaldeNo instala(Activity activity, FrameLayout raiz, MedidasGaldeNo medidas,
                                  CanalMando canal, String dirCliente) {
        final PanelGaldeNo p = new PanelGaldeNo(activity, medidas, dirCliente);
        raiz.addView(p.raiz, new FrameLayout.LayoutParams(-1, -1));
        canal.escucha(p::alEstado);
        if (p.soportado) p.hilo.post(p.lee);
        // Polling stops while the panel is off the window and starts again when it comes back.
        p.raiz.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Clearing first ensures that re-attaching never leaves two polls queued.
                p.hilo.removeCallbacks(p.lee);
                if (p.soportado) p.hilo.post(p.lee);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                p.hilo.removeCallbacks(p.lee);
            }
        });
        return p;
    }

    /**
     * Builds the whole view tree once. The window holds a title bar and divider, then a body with
     * the category rail on the left and a column of tabs, headers, scrollable list and footer on
     * the right. All content is filled in later by pinta.
     */
    private PanelGaldeNo(Activity activity, MedidasGaldeNo medidas, String dirCliente) {
        this.activity = activity;
        this.medidas = medidas;
        this.dirCliente = dirCliente;
        this.es = "es".equals(IdiomaJuego.codigoConsejos(activity));
        this.unidad = medidas.dp(1);
        // Called before any of the EstiloVentana.panel, cruz, linea, pestana or texto calls below.
        EstiloVentana.carga(activity);

        boolean soportado = false;
        try {
            // Only whether this call throws matters; its result is discarded. Catching Throwable
            // means errors as well as exceptions leave soportado false.
            Nucleo.panel(Long.MAX_VALUE);
            soportado = true;
        } catch (Throwable ignorada) {
            // Sin soporte en el núcleo el panel no se usa.
        }
        this.soportado = soportado;

        raiz = new FrameLayout(activity);
        raiz.setBackgroundColor(0x99000000);
        // Every touch on the backdrop is consumed, and a press outside the window closes the
        // panel. The window is clickable, so presses inside it stop there and never reach this
        // listener.
        raiz.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) cierra();
            return true;
        });
        // Hidden until abre shows it.
        raiz.setVisibility(View.GONE);

        LinearLayout ventana = new LinearLayout(activity);
        ventana.setOrientation(LinearLayout.VERTICAL);
        ventana.setBackground(EstiloVentana.panel(unidad));
        ventana.setClickable(true);
        int padPx = medidas.dp(12);
        ventana.setPadding(padPx, medidas.dp(2), padPx, medidas.dp(8));
        // The window takes the smaller of dp(820) and 97% of medidas.ancho, and the smaller of
        // dp(480) and 98% of medidas.alto. It is centered in the backdrop.
        int anchoPx = Math.min(medidas.dp(820), Math.round(medidas.ancho * 0.97f));
        int altoPx = Math.min(medidas.dp(480), Math.round(medidas.alto * 0.98f));
        raiz.addView(ventana, new FrameLayout.LayoutParams(anchoPx, altoPx, Gravity.CENTER));

        LinearLayout barra = fila();
        barra.addView(texto("Sand & Steel", 16f, -997264, Marca.negra(activity)),
                new LinearLayout.LayoutParams(-2, -2));
        subtitulo = texto("", 12f, -3555154, Marca.etiquetas(activity));
        subtitulo.setPadding(medidas.dp(12), 0, 0, 0);
        // Zero width with weight 1 lets the subtitle take all free space, which pushes the points
        // and close button to the right edge.
        barra.addView(subtitulo, new LinearLayout.LayoutParams(0, -2, 1f));
        // Shop points balance. pintaPuntos fills it after each snapshot, whether or not the window
        // is open.
        puntosTexto = texto("", 13f, -997264, Marca.titulos(activity));
        puntosTexto.setPadding(0, 0, medidas.dp(10), 0);
        barra.addView(puntosTexto, new LinearLayout.LayoutParams(-2, -2));
        TextView cerrar = EstiloVentana.cruz(activity, unidad);
        cerrar.setGravity(Gravity.CENTER);
        // Close goes through pulsa, so it gives haptic feedback before calling cierra.
        cerrar.setOnClickListener(pulsa(this::cierra));
        cerrar.setContentDescription(t("Close", "Cerrar"));
        barra.addView(cerrar, new LinearLayout.LayoutParams(medidas.dp(34), medidas.dp(34)));
        ventana.addView(barra);
        // The divider is one dp tall after rounding, and never less than one pixel.
        ventana.addView(EstiloVentana.linea(activity),
                new LinearLayout.LayoutParams(-1, Math.max(1, Math.round(unidad))));

        LinearLayout cuerpo = new LinearLayout(activity);
        cuerpo.setOrientation(LinearLayout.HORIZONTAL);
        cuerpo.setPadding(0, medidas.dp(4), 0, 0);
        // Zero height with weight 1 gives the body all the height left under the title bar.
        ventana.addView(cuerpo, new LinearLayout.LayoutParams(-1, 0, 1f));

        rail = new LinearLayout(activity);
        rail.setOrientation(LinearLayout.VERTICAL);
        railDesliza = new ScrollView(activity);
        railDesliza.setVerticalScrollBarEnabled(false);
        railDesliza.addView(rail);
        // The rail has a fixed width of dp(112) and scrolls vertically when the categories
        // overflow.
        cuerpo.addView(railDesliza, new LinearLayout.LayoutParams(medidas.dp(112), -1));

        LinearLayout central = new LinearLayout(activity);
        central.setOrientation(LinearLayout.VERTICAL);
        central.setPadding(medidas.dp(8), 0, 0, 0);
        cuerpo.addView(central, new LinearLayout.LayoutParams(0, -1, 1f));

        pestanas = fila();
        // Tabs get a fixed row height of dp(38), whatever their text.
        central.addView(pestanas, new LinearLayout.LayoutParams(-1, medidas.dp(38)));

        cabecera = fila();
        cabecera.setPadding(medidas.dp(10), medidas.dp(3), medidas.dp(10), medidas.dp(1));
        central.addView(cabecera);

        desliza = new ScrollView(activity);
        // setFillViewport lets short content, such as the centered empty message, stretch to the
        // visible height.
        desliza.setFillViewport(true);
        lista = new LinearLayout(activity);
        lista.setOrientation(LinearLayout.VERTICAL);
        desliza.addView(lista);
        central.addView(desliza, new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout pie = fila();
        pie.setPadding(0, medidas.dp(3), 0, 0);
        estadoTexto = texto("", 13f, -2568778, Marca.texto(activity));
        // The footer may wrap to two lines, so longer server messages fit beside the buttons.
        estadoTexto.setSingleLine(false);
        estadoTexto.setMaxLines(2);
        pie.addView(estadoTexto, new LinearLayout.LayoutParams(0, -2, 1f));
        acciones = fila();
        pie.addView(acciones);
        central.addView(pie);
    }

    // ===== control desde el exterior =====

    /** Abre el panel completo si el núcleo lo admite y se está en el mundo. */
    boolean abreSiPuede() {
        // Applies the same four checks as puedeAbrirse: core support, being in the world, a
        // snapshot, and its "dll" flag.
        if (!soportado || !enMundo || datos == null || !datos.optBoolean("dll", false)) return false;
        // Leaving single-section mode brings back the rail and the tabs.
        solo = false;
        // Duels and moba have no tab. If one is still current from single mode, the first regular
        // section of the current category replaces it.
        if (esAparte(seccionActual())) eligeCategoria(categoria);
        abre();
        return true;
    }

    /** Abre el panel con una sola sección, buscada por su feed. */
    void abreSolo(String feedBuscado) {
        // feedBuscado must not be null, since equals is called on it. Nothing happens when no
        // section carries that feed.
        if (!soportado || !enMundo || datos == null || !datos.optBoolean("dll", false)) return;
        JSONArray sec = secciones();
        for (int i = 0; i < sec.length(); i++) {
            JSONObject s = sec.optJSONObject(i);
            if (s == null || !feedBuscado.equals(s.optString("feed"))) continue;
            solo = true;
            // The section's own category becomes current, so a later abreSiPuede reselects within
            // it when this section is a separate one.
            categoria = s.optInt("categoria");
            // Duel detail, gear card and row selection are cleared, so the section opens at its
            // list view.
            duelDetalle = 0;
            cartaAbierta = false;
            elegido = -1;
            seccion = i;
            abre();
            return;
        }
    }

    /**
     * Marks the window open, asks for the shop list and language, and fades in over 120 ms. It
     * then requests the section's data, paints at once from the current snapshot and restarts
     * polling immediately.
     */
    private void abre() {
        abierto = true;
        // The shop list is requested on every open, whatever the section, so the points counter in
        // the title bar has data.
        pide("shopList", 0);
        // An open achievement card and the footer note never survive a close and reopen.
        perfil = -1;
        nota = null;
        // Sends 1 for Spanish and 0 otherwise, as decided by es at construction.
        pide("idioma", es ? 1 : 0);
        raiz.setVisibility(View.VISIBLE);
        // bringToFront raises the backdrop above its siblings in the same parent.
        raiz.bringToFront();
        raiz.setAlpha(0f);
        raiz.animate().cancel();
        raiz.animate().alpha(1f).setDuration(120);
        pideSeccion();
        pinta();
        // Dropping the queued poll and posting again makes the next read happen now instead of
        // after the slow delay.
        hilo.removeCallbacks(lee);
        hilo.post(lee);
    }

    /** Cambia el ritmo del sondeo y relee en seguida. */
    void mira(boolean mira) {
        // lee chooses its delay on every cycle, so the new rate applies from the read posted here.
        mirando = mira;
        hilo.removeCallbacks(lee);
        hilo.post(lee);
    }

    /**
     * Hands off to the core's titles screen: the window closes and "abreTitulos" is sent. It is
     * refused under the same conditions as puedeAbrirse.
     */
    void abreTitulos() {
        if (!puedeAbrirse()) return;
        cierra();
        pide("abreTitulos", 0);
    }

    /**
     * Opens the custom view: the window closes, "custom" 1 is sent, and ponCustom raises the
     * polling rate and notifies alCustom.
     */
    void abreCustom() {
        if (!puedeAbrirse()) return;
        cierra();
        pide("custom", 1);
        ponCustom(true);
    }

    /**
     * Does nothing unless custom is open. Otherwise it sends "custom" 0 and lowers the polling
     * rate through ponCustom.
     */
    void cierraCustom() {
        if (!customAbierta) return;
        pide("custom", 0);
        ponCustom(false);
    }

    void alCustom(Consumer cb) { alCustom = cb; }

    /**
     * Returns early when the state is unchanged, so mira and the listener fire only on real
     * transitions.
     */
    private void ponCustom(boolean si) {
        if (customAbierta == si) return;
        customAbierta = si;
        mira(si);
        if (alCustom != null) alCustom.accept(si);
    }

    /**
     * A snapshot without "dll" set to true counts as unavailable.
     */
    boolean puedeAbrirse() { return soportado && enMundo && datos != null && datos.optBoolean("dll", false); }

    /**
     * Returns the snapshot object this panel holds, or null before the first successful read.
     */
    JSONObject estado() { return datos; }

    /** Objeto del catálogo ya resuelto, NULL si aún no se conoce. */
    JSONObject objeto(long ref) { return objetos.get(ref); }

    /**
     * Entry point to pide for other screens, with the same silent handling of failures.
     */
    void pideAlServidor(String accion, long argumento) { pide(accion, argumento); }

    /**
     * Sends an action name and a long argument to the core. Any Throwable is swallowed, so a
     * failed request shows nothing here and the UI only changes with later snapshots.
     */
    private void pide(String accion, long argumento) {
        try {
            Nucleo.panelPide(accion, argumento);
        } catch (Throwable ignorada) {
        }
    }

    private void alEstado(CanalMando.Estado estado) {
        // "pinta" goes out only on the edge from disconnected to connected, and only with core
        // support.
        if (soportado && estado.conectado && !conectadoAntes) pide("pinta", 1);
        conectadoAntes = estado.conectado;
        // Being in the world needs both a connection and the ready flag.
        enMundo = estado.conectado && estado.listo;
        if (!enMundo) {
            // Dropping out of the world closes both the window and the custom view.
            cierra();
            cierraCustom();
        }
    }

    /**
     * Does nothing if already closed. abierto drops at once, so the next poll uses the slow rate,
     * while the backdrop fades for 90 ms before becoming GONE.
     */
    void cierra() {
        if (!abierto) return;
        abierto = false;
        raiz.animate().cancel();
        raiz.animate().alpha(0f).setDuration(90).withEndAction(() -> raiz.setVisibility(View.GONE));
    }

    void alCambiar(Runnable cb) { alCambiar = cb; }

    // ===== lectura =====

    /** Sondea el núcleo y repinta lo que haga falta. */
    private void lee() {
        // crudo stays null when the core call throws, and that case is handled like "no new data".
        String crudo = null;
        try { crudo = Nucleo.panel(version); } catch (Throwable ignorada) { }

        // A non-empty answer counts as a new snapshot. Its "version" is sent back on the next
        // call, or the old version is kept when the field is missing.
        if (crudo != null && !crudo.isEmpty()) {
            try {
                // datos is replaced before the remaining steps run, so the new snapshot stays even
                // if a later step throws.
                datos = new JSONObject(crudo);
                version = datos.optLong("version", version);
                // The core's "custom" flag wins: when it reads false, the local custom state
                // follows it and closes.
                if (customAbierta && !datos.optBoolean("custom", false)) ponCustom(false);
                // Starts background lookups for any names or items in this snapshot that have not
                // been requested yet.
                resuelveDelCliente();
                // Points are refreshed even while the window is closed, because the title bar
                // counter reads the shop data.
                pintaPuntos();
                if (abierto) pinta();
                if (alCambiar != null) alCambiar.run();
            } catch (Exception ignorada) { }
        } else if (abierto && votando()) {
            // With no new data, an open voting room still repaints its footer on every cycle so
            // the vote countdown keeps ticking.
            pintaEstado();
        } else if (abierto && ("arena".equals(feed()) || "horda".equals(feed())
                || "duelos".equals(feed()) || "guerra".equals(feed())
                || "hardcore".equals(feed()))
                && System.currentTimeMillis() - relojPintado >= 1000) {
            // Las secciones con reloj se repintan cada segundo aunque no haya datos nuevos.
            relojPintado = System.currentTimeMillis();
            pinta();
        }
        // This check is independent of the branch above: the horde section asks for fresh state
        // once per second while it is open.
        if (abierto && "horda".equals(feed())
                && System.currentTimeMillis() - hordaPreguntada >= 1000) {
            hordaPreguntada = System.currentTimeMillis();
            pide("horda", 0);
        }
        // Duels, war and hardcore each ask for their own state at most every three seconds. The
        // action name is picked from the visible feed.
        if (abierto && ("duelos".equals(feed()) || "guerra".equals(feed()) || "hardcore".equals(feed()))
                && System.currentTimeMillis() - fotoPreguntada >= 3000) {
            fotoPreguntada = System.currentTimeMillis();
            pide("duelos".equals(feed()) ? "duelState"
                    : "guerra".equals(feed()) ? "warState" : "hcState", 0);
        }

        // 250 ms abierto o mirando, 1 s en reposo.
        hilo.postDelayed(lee, RitmoSesion.sondeo(abierto || mirando ? 250 : 1000));
    }

    /**
     * Makes cat current and opens its first section that is not separate, custom or titles. If no
     * section qualifies, only categoria changes and nothing is repainted here.
     */
    private void eligeCategoria(int cat) {
        categoria = cat;
        JSONArray sec = secciones();
        for (int i = 0; i < sec.length(); i++) {
            JSONObject s = sec.optJSONObject(i);
            if (s != null && s.optInt("categoria") == cat && !esAparte(s) && !esCustom(s) && !esTitulos(s)) {
                eligeSeccion(i);
                return;
            }
        }
    }

    /**
     * Custom and titles sections hand off to their own screens instead of becoming current. Any
     * other section clears the selection, card and note, scrolls to the top, requests its data and
     * repaints.
     */
    private void eligeSeccion(int indice) {
        JSONObject s = secciones().optJSONObject(indice);
        if (s != null && esCustom(s)) { abreCustom(); return; }
        if (s != null && esTitulos(s)) { abreTitulos(); return; }
        seccion = indice;
        elegido = -1;
        perfil = -1;
        nota = null;
        desliza.scrollTo(0, 0);
        pideSeccion();
        pinta();
    }

    /** Pide al núcleo los datos que necesita la sección visible. */
    private void pideSeccion() {
        // Unknown feeds, including "ninguno" for a missing section, request nothing.
        switch (feed()) {
            case "torre":
                pide("tower", 0);
                break;
            case "mazmorras":
                pide("dungeons", 0);
                // The dungeon list hides the tower's world, so tower data is also requested while
                // the snapshot has none.
                if (datos == null || datos.optJSONObject("torre") == null) pide("tower", 0);
                break;
            case "unicos":
                pide("uniques", 0);
                break;
            case "tienda":
                pide("shopList", 0);
                break;
            case "logros":
                pide("awards", 0);
                break;
            case "grupo":
                pide("lfgDestinations", 0);
                break;
            case "arena":
                pide("arenaState", 0);
                break;
            case "mercenarios":
                pide("mercs", 0);
                break;
            case "diario":
                pide("dailyList", 0);
                pide("dailyRefs", 0);
                // The argument is the year times 100 plus the month number. Calendar.MONTH counts
                // from 0, hence the added 1; March, whose MONTH is 2, gives the year times 100
                // plus 3.
                Calendar hoy = Calendar.getInstance();
                pide("dailyMonth", hoy.get(Calendar.YEAR) * 100L
                        + hoy.get(Calendar.MONTH) + 1L);
                break;
            case "horda":
                // Stamping the time before asking stops lee from sending a second request within
                // the same second.
                hordaPreguntada = System.currentTimeMillis();
                pide("horda", 0);
                break;
            case "duelos":
                // Stamping here holds back lee's three-second state request right after this one.
                fotoPreguntada = System.currentTimeMillis();
                pide("duelState", 0);
                break;
            case "guerra":
                fotoPreguntada = System.currentTimeMillis();
                pide("warState", 0);
                break;
            case "hardcore":
                fotoPreguntada = System.currentTimeMillis();
                pide("hcState", 0);
                break;
            default:
                break;
        }
    }

    // ===== pintura =====

    private void pinta() {
        // Needs a snapshot; before the first read the window is left as it is.
        if (datos == null) return;
        // Single-section mode hides the navigation, leaving only the section's own content.
        railDesliza.setVisibility(solo ? View.GONE : View.VISIBLE);
        pestanas.setVisibility(solo ? View.GONE : View.VISIBLE);
        pintaRail();
        pintaPestanas();
        // Header, list and buttons are emptied here. Each section painter therefore builds on an
        // empty window and may stop early after a Loading line.
        cabecera.removeAllViews();
        lista.removeAllViews();
        acciones.removeAllViews();
        // The subtitle is the section label in upper case, using a Locale built from
        // IdiomaJuego.iso.
        subtitulo.setText(rotulo(seccionActual()).toUpperCase(new Locale(IdiomaJuego.iso())));

        // An open achievement card replaces the section view. When pintaPerfil cannot show it,
        // perfil is dropped and the normal view is painted.
        if (perfil >= 0 && pintaPerfil()) {
            pintaEstado();
            return;
        }
        perfil = -1;

        switch (feed()) {
            case "torre":
                // The tower shows its info card when the section has "info" set to true, and the
                // weekly ladder otherwise.
                if (ficha()) pintaTorre();
                else pintaEscalera();
                break;
            case "mazmorras":
                pintaMazmorras();
                break;
            case "unicos":
                pintaUnicos();
                break;
            case "logros":
                pintaLogros();
                break;
            case "tienda":
                pintaTienda();
                break;
            case "grupo":
                pintaGrupo();
                break;
            case "arena":
                pintaArena();
                break;
            case "mercenarios":
                pintaMercenarios();
                break;
            case "diario":
                pintaDiario();
                break;
            case "duelos":
                pintaDuelos();
                break;
            case "guerra":
                pintaGuerra();
                break;
            case "hardcore":
                pintaHardcore();
                break;
            case "horda":
                pintaHorda();
                break;
            case "moba":
                pintaMoba();
                break;
            default:
                // Any feed without a painter shows this message.
                vacio(t("Nothing here yet. This section is on its way.",
                        "Aún no hay nada aquí. Esta sección está en camino."));
                break;
        }
        pintaEstado();
    }

    /**
     * Shows the chosen mercenary's details once the snapshot's "merc" carries that id. Until then
     * it shows the list with a Loading line at the end.
     */
    private void pintaMercenarios() {
        JSONObject m = datos.optJSONObject("merc");
        if (elegido >= 0 && m != null && m.optLong("id") == elegido) {
            parrafo(m.optString("nombre") + (m.optString("epiteto").isEmpty() ? ""
                    : ", " + m.optString("epiteto")), -997264, 17f,
                    Marca.titulos(activity));
            filaDato(t("Level", "Nivel"), String.valueOf(m.optInt("nivel")));
            filaDato(t("Race", "Raza"), m.optString("raza"));
            filaDato(t("Class", "Clase"), m.optString("clase"));
            filaDato(t("Temper", "Carácter"), m.optString("temple"));
            // Share of the loot reads min–max percent, then the opening ask. For min 10, max 30
            // and abre 20 it shows "10–30%   (asks 20%)".
            filaDato(t("Share of the loot", "Parte del botín"),
                    m.optInt("min") + "–" + m.optInt("max") + "%   ("
                            + t("asks ", "pide ") + m.optInt("abre") + "%)");
            filaDato(t("Where", "Dónde"), nombreRegion(m.optInt("region")));
            // Each tie adds one more line, labelled with its type.
            JSONArray lazos = m.optJSONArray("lazos");
            for (int i = 0; lazos != null && i < lazos.length(); i++) {
                JSONObject l = lazos.optJSONObject(i);
                if (l != null) filaDato(l.optString("tipo"), l.optString("nombre"));
            }
            // Back clears the selection. The snapshot's "merc" still holds the details but no
            // longer matches elegido, so the list returns.
            boton(t("Back", "Volver"), true, () -> { elegido = -1; pinta(); });
            return;
        }
        columnas(t("Mercenary", "Mercenario"), t("Level", "Nivel"), t("Share", "Parte"));
        JSONArray mercs = datos.optJSONArray("mercs");
        int n = mercs == null ? 0 : mercs.length();
        for (int i = 0; i < n; i++) {
            JSONObject x = mercs.optJSONObject(i);
            if (x == null) continue;
            long id = x.optLong("id");
            filaLista(x.optString("nombre"), String.valueOf(x.optInt("nivel")),
                    x.optInt("min") + "–" + x.optInt("max") + "%",
                    -593952, -997264, false, () -> {
                        // Tapping stores the id, asks for that mercenary's details and repaints at
                        // once, so the trailing Loading line appears right away.
                        elegido = id;
                        pide("mercDetail", id);
                        pinta();
                    });
        }
        if (n == 0) vacio(datos.optBoolean("esperando") ? t("Loading…", "Cargando…")
                : t("No mercenaries for hire right now.",
                "Ahora mismo no hay mercenarios para contratar."));
        if (elegido >= 0) vacio(t("Loading…", "Cargando…"));
    }

    /**
     * Tower ladder: the enter or leave buttons, then one row per entry with its rank, floor and
     * points. Ranks 1 to 3 each have their own name color.
     */
    private void pintaEscalera() {
        botonesTorre(torre());
        columnas(t("Player", "Jugador"), t("Floor", "Piso"), t("Points", "Puntos"));
        JSONArray esc = torre().optJSONArray("escalera");
        int n = esc == null ? 0 : esc.length();
        for (int i = 0; i < n; i++) {
            JSONObject f = esc.optJSONObject(i);
            if (f == null) continue;
            int color = i == 0 ? -997264
                    : i == 1 ? -3555154
                    : i == 2 ? -3309774
                    : -593952;
            // Java adds left to right, so i + 1 is summed before the text is joined; index 0 shows
            // "1.  name".
            filaLista(i + 1 + ".  " + f.optString("nombre"),
                    String.valueOf(f.optInt("piso")),
                    String.valueOf(f.optLong("puntos")), color, -593952, false, null);
        }
        if (n == 0)
            vacio(datos.optBoolean("esperando") ? t("Loading…", "Cargando…")
                    : t("Nobody has climbed the tower this week yet.",
                    "Nadie ha subido la Torre esta semana todavía."));
    }

    /**
     * Info card: a description, best floor (a dash at 0), weekly points and current floor when
     * above 0, followed by the same buttons as the ladder.
     */
    private void pintaTorre() {
        JSONObject t = torre();
        parrafo(t("The Endless Tower", "La Torre sin fin"), -997264, 17f,
                Marca.titulos(activity));
        parrafo(t("Every floor is harder than the last. Clear the waves to climb, with a boss "
                        + "every five floors. Every floor pays points: get as far as you can this "
                        + "week.",
                "Cada piso es más duro que el anterior. Limpia las oleadas para subir, con un jefe "
                        + "cada cinco pisos. Cada piso da puntos: llega lo más alto que puedas esta "
                        + "semana."), -593952, 14f, Marca.texto(activity));
        int mejor = t.optInt("miPiso", 0);
        filaDato(t("Best floor this week", "Mejor piso de la semana"),
                mejor > 0 ? String.valueOf(mejor) : "—");
        filaDato(t("Points this week", "Puntos de la semana"),
                String.valueOf(t.optLong("misPuntos", 0)));
        int en = t.optInt("pisoActual", 0);
        if (en > 0) filaDato(t("You are on floor", "Estás en el piso"), String.valueOf(en));
        botonesTorre(t);
    }

    /**
     * A positive "pisoActual" means the player is inside, so Leave is offered. Enter appears only
     * outside, and only when the snapshot names the tower's world, which is the argument sent with
     * "enter".
     */
    private void botonesTorre(JSONObject t) {
        int en = t.optInt("pisoActual", 0);
        if (en > 0)
            boton(t("Leave", "Salir"), false, () -> {
                pide("exit", 0);
                nota = t("Leaving…", "Saliendo…");
                pintaEstado();
            });
        final long mundo = t.optLong("mundo", 0);
        if (en == 0 && mundo != 0)
            boton(t("Enter the Tower", "Entrar a la Torre"), true, () -> {
                pide("enter", mundo);
                nota = t("Entering the Tower…", "Entrando a la Torre…");
                pintaEstado();
            });
    }

    /**
     * With a room ("sala"), shows its members and their votes; without one, shows the destination
     * list with a Join button.
     */
    private void pintaGrupo() {
        JSONObject g = grupo();
        JSONObject sala = g.optJSONObject("sala");
        if (sala != null) {
            columnas(t("Member", "Miembro"), t("Level", "Nivel"), t("Vote", "Voto"));
            JSONArray miembros = sala.optJSONArray("miembros");
            for (int i = 0; miembros != null && i < miembros.length(); i++) {
                JSONObject m = miembros.optJSONObject(i);
                if (m == null) continue;
                // Vote 1 shows Yes and 2 shows No, each with its own color; any other value shows
                // a dash.
                int v = m.optInt("voto");
                filaLista(m.optString("nombre")
                                + (m.optBoolean("lider") ? t("  · leader", "  · líder") : ""),
                        String.valueOf(m.optInt("nivel")),
                        v == 1 ? t("Yes", "Sí") : v == 2 ? t("No", "No") : "—",
                        -593952,
                        v == 1 ? -9448544
                                : v == 2 ? -3592397 : -3555154, false, null);
            }
            // During a vote only the two vote buttons appear. Outside a vote, Leave and a disabled
            // Waiting button appear.
            if (votando()) {
                boton(t("Vote No", "Votar no"), false, () -> pide("lfgVote", 0));
                boton(t("Vote Yes", "Votar sí"), true, () -> pide("lfgVote", 1));
            } else {
                boton(t("Leave", "Salir"), false, () -> {
                    pide("lfgLeave", 0);
                    elegido = -1;
                });
                boton(t("Waiting", "Esperando"), true, () -> {
                }).setEnabled(false);
            }
            return;
        }
        columnas(t("Destination", "Destino"), t("Level", "Nivel"), t("Waiting", "Esperando"));
        JSONArray dest = g.optJSONArray("destinos");
        int n = dest == null ? 0 : dest.length();
        for (int i = 0; i < n; i++) {
            JSONObject d = dest.optJSONObject(i);
            if (d == null) continue;
            final long id = d.optLong("id");
            // Destinations above the player's level stay tappable but are shown in grey, with
            // "Level too low" in place of the waiting count.
            final boolean apto = d.optBoolean("apto");
            String nombre = d.optString("nombre") + (d.optBoolean("torre")
                    ? t("  · tower", "  · torre") : "");
            // The level range reads min–max, for example "20–40".
            String rango = d.optInt("min") + "–" + d.optInt("max");
            String derecha = apto ? String.valueOf(d.optLong("esperando"))
                    : t("Level too low", "Nivel bajo");
            filaLista(nombre, rango, derecha,
                    apto ? -593952 : -3555154,
                    apto ? -997264 : -3555154, id == elegido, () -> {
                        elegido = id;
                        nota = null;
                        pinta();
                    });
        }
        if (n == 0) vacio(datos.optBoolean("esperando") ? t("Loading…", "Cargando…")
                : t("No destinations right now.", "Ahora mismo no hay destinos."));
        // Join sends the destination id stored in elegido. Without a choice it only sets a hint
        // note.
        boton(t("Join", "Unirse"), true, () -> {
            long sel = elegido;
            if (sel < 0) {
                nota = t("Pick a destination first.", "Elige primero un destino.");
                pintaEstado();
                return;
            }
            pide("lfgQueue", sel);
        });
    }

    private void pintaArena() {
        JSONObject a = datos.optJSONObject("arena");
        if (a == null) {
            vacio(t("Loading…", "Cargando…"));
            return;
        }
        // Mode, sign-up and phase codes index these arrays through etiqueta, so an unknown code
        // shows as "#code" instead of failing.
        String[] modos = {t("Battle", "Batalla"), t("Flag", "Bandera"), t("Occupation", "Ocupación")};
        String[] apuntes = {t("Random", "Aleatorio"), t("Party", "Grupo"),
                t("Guild", "Clan"), t("Job", "Oficio")};
        String[] fases = {t("Asleep", "En reposo"), t("Sign-up open", "Inscripción abierta"),
                t("Fighting", "En combate")};
        int fase = a.optInt("fase");
        parrafo(t("BATTLE ARENA", "BATTLE ARENA") + "   "
                        + etiqueta(modos, a.optInt("modo")) + " / "
                        + etiqueta(apuntes, a.optInt("inscripcion")),
                -997264, 17f, Marca.titulos(activity));
        filaDato(t("Status", "Estado"), etiqueta(fases, fase));
        String cuando = fase == 1 ? t("Sign-up closes in", "La inscripción cierra en")
                : fase == 2 ? t("Round ends in", "La ronda acaba en")
                : t("Next round in", "La próxima ronda en");
        // Time left is the server's seconds minus the whole seconds since "recibido", never below
        // 0. With 120 seconds received 30,500 ms ago: 120 − 30 = 90, shown as "1:30".
        long quedan = Math.max(0, a.optLong("segundos")
                - (System.currentTimeMillis() - a.optLong("recibido")) / 1000);
        filaDato(cuando, cuentaAtras(quedan));
        filaDato(t("Level band", "Niveles"),
                a.optInt("nivelMin") + "–" + a.optInt("nivelMax"));
        // Capacity is two teams of "porEquipo" each, so 5 per team shows "n / 10".
        filaDato(t("Signed up", "Apuntados"),
                a.optInt("apuntados") + " / " + a.optInt("porEquipo") * 2);
        // Team 1 is blue, 2 is red, and 0 means not signed up.
        int mio = a.optInt("miEquipo");
        filaDato(t("Your team", "Tu equipo"),
                mio == 1 ? t("Blue", "Azul") : mio == 2 ? t("Red", "Rojo") : "—");
        filaDato(t("Score", "Marcador"),
                t("Blue ", "Azul ") + a.optLong("azul") + "   ·   "
                        + t("Red ", "Rojo ") + a.optLong("rojo"));
        filaDato(t("Next round", "Próxima ronda"),
                etiqueta(modos, a.optInt("sigModo")) + " / "
                        + etiqueta(apuntes, a.optInt("sigInscripcion")));
        // A player on a team gets only Leave. Otherwise Sign up appears, enabled by "puedo"; the
        // reason it is off reaches the footer through motivoDeLaSeccion.
        if (mio != 0) {
            boton(t("Leave", "Salir"), false, () -> {
                pide("arenaLeave", 0);
                nota = t("Leaving…", "Saliendo…");
            });
        } else {
            TextView unirse = boton(t("Sign up", "Apuntarse"), true, () -> {
                pide("arenaJoin", 0);
                nota = t("Signing up…", "Apuntándote…");
            });
            unirse.setEnabled(a.optBoolean("puedo"));
        }
    }

    /**
     * Returns the name at index i, or "#" followed by i when i is outside the array. With three
     * names, 5 gives "#5".
     */
    private static String etiqueta(String[] nombres, int i) {
        return i >= 0 && i < nombres.length ? nombres[i] : "#" + i;
    }

    /**
     * Two views: without an active run, an intro, the top ten and a Start button; during a run,
     * any augment offer, the run stats and the run buttons.
     */
    private void pintaHorda() {
        JSONObject h = datos.optJSONObject("horda");
        if (h == null) {
            vacio(t("Loading…", "Cargando…"));
            return;
        }
        if (!h.optBoolean("activa")) {
            parrafo(t("Roc Horde", "Horda de Roc"), -997264, 17f,
                    Marca.titulos(activity));
            parrafo(t("Endless waves on Mt. Roc: basic attacks fire on their own. Every level, "
                            + "pick 1 of 3 augments (legendaries at 30/60/90). Phase 1, a boss at "
                            + "10 minutes, phase 2 with elites, another boss, and phase 3 with "
                            + "uniques and then immortals, that only die to executions. Your "
                            + "character keeps its own level and items.",
                    "Oleadas sin fin en el monte Roc: el ataque básico sale solo. Cada nivel, "
                            + "elige 1 de 3 aumentos (legendarios en 30/60/90). Fase 1, un jefe a "
                            + "los 10 minutos, fase 2 con élites, otro jefe, y fase 3 con únicos y "
                            + "luego inmortales, que solo mueren ejecutados. Tu personaje conserva "
                            + "su nivel y su equipo."), -593952, 14f, Marca.texto(activity));
            columnas(t("Top 10", "Top 10"), t("Phase", "Fase"),
                    t("Time · score", "Tiempo · puntos"));
            JSONArray tope = h.optJSONArray("top");
            for (int i = 0; tope != null && i < tope.length(); i++) {
                JSONObject t = tope.optJSONObject(i);
                if (t == null) continue;
                int color = i == 0 ? -997264
                        : i == 1 ? -3555154
                        : i == 2 ? -3309774
                        : -593952;
                // Phase shows as "P" plus the stage number, and time and score share the right
                // column.
                filaLista(i + 1 + ".  " + t.optString("nombre"),
                        "P" + t.optInt("etapa"),
                        cuentaAtras(t.optLong("segundos")) + " · " + t.optLong("puntos"),
                        color, -593952, false, null);
            }
            boton(t("Start run", "Empezar"), true, () -> {
                pide("hordaEnter", 0);
                nota = t("Starting a run…", "Empezando la corrida…");
            });
            return;
        }
        // During a run, a pending augment offer is listed first, and elegido holds the offer index
        // here.
        JSONArray oferta = h.optJSONArray("oferta");
        int nOferta = oferta == null ? 0 : oferta.length();
        if (nOferta > 0) {
            columnas(t("Pick an augment", "Elige un aumento"), "", t("Rank", "Rango"));
            for (int i = 0; i < nOferta; i++) {
                JSONObject a = oferta.optJSONObject(i);
                if (a == null) continue;
                // Rank 0 marks a new augment. Any other rank shows its next step, so rank 2 gives
                // "2 → 3".
                int rango = a.optInt("rango");
                // Augments flagged "dios" get a star before the name and their own color.
                String des = (a.optBoolean("dios") ? "★ " : "")
                        + a.optString("nombre") + "  —  " + a.optString("texto");
                String la = rango == 0 ? t("NEW", "NUEVO") : rango + " → " + (rango + 1);
                final int indice = i;
                filaLista(des, "", la,
                        a.optBoolean("dios") ? -997264
                                : -593952, -997264,
                        i == elegido, () -> {
                            elegido = indice;
                            pinta();
                        });
            }
        }
        // Survived time is the server's seconds plus the seconds since "recibido", clamped to
        // 0..5. The clock therefore runs on for at most five seconds without fresh data: 100 sent
        // 3,400 ms ago shows 103, "1:43".
        long seg = h.optLong("segundos")
                + Math.max(0, Math.min(5, (System.currentTimeMillis()
                - h.optLong("recibido")) / 1000));
        filaDato(t("Run level", "Nivel"),
                h.optInt("nivel") + " / " + h.optInt("nivelMax"));
        filaDato(t("Phase", "Fase"), String.valueOf(h.optInt("etapa")));
        filaDato(t("Kills", "Muertes"), String.valueOf(h.optLong("muertes")));
        filaDato(t("Time survived", "Tiempo"), cuentaAtras(seg));
        filaDato(t("Score", "Puntos"), String.valueOf(h.optLong("puntos")));
        // The barrier line appears only with a positive maximum, and the boss line only when
        // "jefe" is non-zero.
        if (h.optLong("escudoMax") > 0)
            filaDato(t("Barrier", "Barrera"),
                    h.optLong("escudo") + " / " + h.optLong("escudoMax"));
        if (h.optInt("jefe") != 0)
            filaDato(t("Boss", "Jefe"),
                    h.optInt("jefePct") + "%   ·   " + cuentaAtras(h.optLong("jefeSeg")));
        filaDato(t("Augments to pick", "Aumentos por elegir"),
                String.valueOf(h.optInt("pendientes")));
        JSONArray builds = h.optJSONArray("build");
        for (int i = 0; builds != null && i < builds.length(); i++) {
            JSONObject b = builds.optJSONObject(i);
            if (b != null) filaDato(b.optString("nombre"),
                    t("rank ", "rango ") + b.optInt("rango"));
        }
        boton(t("Leave run", "Abandonar"), false, () -> {
            pide("hordaLeave", 0);
            nota = t("Leaving the run…", "Saliendo de la corrida…");
        });
        boton(t("Blink", "Salto"), false, () -> pide("hordaDash", 0));
        // Choose sends the selected index only when it lies in 0..nOferta−1, then clears the
        // selection.
        if (nOferta > 0)
            boton(t("Choose", "Elegir"), true, () -> {
                long pick = elegido;
                if (pick < 0 || pick >= nOferta) {
                    nota = t("Pick an augment first.", "Elige primero un aumento.");
                    return;
                }
                pide("hordaPick", pick);
                elegido = -1;
            });
    }

    /**
     * With a duel open, shows its bets or a fighter card. Otherwise shows the stake stepper, the
     * duel list, the ranking, the player's record and buttons chosen from the player's pending
     * duel and selection.
     */
    private void pintaDuelos() {
        JSONObject d = datos.optJSONObject("duelos");
        if (d == null) {
            vacio(t("Loading…", "Cargando…"));
            return;
        }
        // Con un duelo abierto se muestran sus apuestas o la carta del luchador.
        if (duelDetalle != 0) {
            // Finds the open duel by number. If numbers repeat, the last match wins.
            JSONArray todos = d.optJSONArray("duelos");
            JSONObject este = null;
            for (int i = 0; todos != null && i < todos.length(); i++) {
                JSONObject x = todos.optJSONObject(i);
                if (x != null && x.optLong("n") == duelDetalle) este = x;
            }
            if (este != null) {
                if (cartaAbierta) pintaCartaDuelo();
                else pintaApuestas(d, este);
                return;
            }
            // The open duel is no longer in the snapshot, so the detail closes and the list is
            // shown.
            duelDetalle = 0;
            cartaAbierta = false;
        }
        parrafo(t("DUELS   ·   the Jangan arena, for silk",
                        "DUELOS   ·   la arena de Jangan, por silk"),
                -997264, 17f, Marca.titulos(activity));
        filaDato(t("Your silk", "Tu silk"), String.valueOf(d.optLong("silk")));
        filaDato(t("Challenges today", "Retos de hoy"),
                d.optInt("retosHoy") + " / " + d.optInt("retosDia")
                        + "   ·   " + t("level ", "nivel ") + d.optInt("nivelMin") + "+"
                        + "   ·   " + t("house fee ", "comisión ") + d.optInt("comision") + "%");

        // Each step is added, then the result is kept between max(1, silkMin) and 999,999. With
        // 100 and silkMin 50, pressing −100 gives 0, which is raised to 50.
        filaCantidad(t("Silk to put up", "Silk en juego"), String.valueOf(silkDuelo),
                new long[]{-100, -10, 10, 100}, s -> {
                    silkDuelo = Math.max(Math.max(1, d.optLong("silkMin")),
                            Math.min(999_999, silkDuelo + s));
                    pinta();
                });

        long recibido = d.optLong("recibido");
        // pasados holds the whole seconds elapsed since the snapshot and is subtracted from each
        // duel's countdown.
        long pasados = Math.max(0, (System.currentTimeMillis() - recibido) / 1000);
        columnas(t("PvP", "PvP"), t("Silk", "Silk"), t("Status", "Estado"));
        JSONArray duelos = d.optJSONArray("duelos");
        int n = duelos == null ? 0 : duelos.length();
        JSONObject pendiente = null, miro = null;
        for (int i = 0; i < n; i++) {
            JSONObject x = duelos.optJSONObject(i);
            if (x == null) continue;
            long id = x.optLong("n");
            int papel = x.optInt("papel");
            // pendiente is the first duel in which the player challenges (papel 1) or is
            // challenged (papel 2); miro is the row currently selected.
            if ((papel == 1 || papel == 2) && pendiente == null) pendiente = x;
            if (id == elegido) miro = x;
            long falta = Math.max(0, x.optLong("segundos") - pasados);
            int gana = x.optInt("ganador");
            // A decided duel names its winner, where 1 means the challenger and any other non-zero
            // value the challenged. An open duel shows its phase and any time left.
            String estado = gana != 0
                    ? t("Won: ", "Ganó: ") + x.optString(gana == 1 ? "retador" : "retado")
                    : faseDuelo(x.optInt("fase")) + (falta > 0 ? "  " + cuentaAtras(falta) : "");
            String quien = "#" + id + "  " + x.optString("retador") + "  vs  " + x.optString("retado")
                    + (papel == 1 ? t("  · you challenge", "  · retas tú")
                    : papel == 2 ? t("  · challenged", "  · te retan")
                    : papel == 3 ? t("  · watching", "  · mirando") : "");
            // Rows of duels involving the player, and rows whose "turno" is set, use different
            // colors.
            filaLista(quien, String.valueOf(x.optLong("monto")), estado,
                    papel == 0 ? -593952 : -997264,
                    x.optBoolean("turno") ? -9448544 : -2568778,
                    id == elegido, () -> {
                        elegido = id;
                        // Selecting a duel puts its betting-pool summary in the footer.
                        nota = pozo(x);
                        pinta();
                    });
        }
        if (n == 0) vacio(t("No duels right now. Tap a player in the world and challenge them "
                + "from here.", "Ahora mismo no hay duelos. Toca a un jugador en el mundo y "
                + "rétalo desde aquí."));
        JSONArray rating = d.optJSONArray("ranking");
        if (rating != null && rating.length() > 0) {
            parrafo(t("RANKING   ·   by win rate", "RANKING   ·   por % de victorias"),
                    -997264, 15f, Marca.titulos(activity));
            for (int i = 0; i < rating.length(); i++) {
                JSONObject r = rating.optJSONObject(i);
                if (r == null) continue;
                // Win rate truncates: 2 wins and 1 loss give 200 / 3 = 66%, and no games give 0%.
                long gano = r.optLong("wins"), perdio = r.optLong("losses");
                filaDato((i + 1) + ".  " + r.optString("nombre"),
                        gano + "W / " + perdio + "L   " + (gano + perdio > 0
                                ? (gano * 100 / (gano + perdio)) : 0) + "%");
            }
        }
        filaDato(t("Your record", "Tu marca"),
                d.optLong("misWins") + "W / " + d.optLong("misLosses") + "L");

        // When the pending duel waits for this player's answer, only Reject, Counter with the
        // current stake and Accept with the asked amount are shown.
        if (pendiente != null && pendiente.optBoolean("turno")) {
            boton(t("Reject", "Rechazar"), false, () -> duelo("duelReject", 0, 0));
            boton(t("Counter ", "Contrapujar ") + silkDuelo, false,
                    () -> duelo("duelCounter", 0, silkDuelo));
            boton(t("Accept ", "Aceptar ") + pendiente.optLong("monto"), true,
                    () -> duelo("duelAccept", 0, 0));
            return;
        }
        // Counts the secondary buttons placed so far.
        int usados = 0;
        // A duel still in phase 1 or 2 can be withdrawn; this uses the same action as rejecting.
        if (pendiente != null && pendiente.optInt("fase") <= 2) {
            boton(t("Withdraw", "Retirar"), false, () -> duelo("duelReject", 0, 0));
            usados++;
        }
        // With a row selected, a Bets button opens that duel's detail, and no challenge button
        // follows.
        if (miro != null) {
            final long idDuelo = miro.optLong("n");
            boton(t("Bets", "Apuestas"), true, () -> {
                duelDetalle = idDuelo;
                nota = null;
                pinta();
            });
            return;
        }
        // papel 3 in any listed duel means the player is in the arena as a spectator.
        boolean enArena = false;
        for (int i = 0; i < n; i++) {
            JSONObject x = duelos.optJSONObject(i);
            if (x != null && x.optInt("papel") == 3) enArena = true;
        }
        if (enArena) {
            boton(t("Leave the arena", "Salir de la arena"), false, () -> duelo("duelLeave", 0, 0));
            usados++;
        }
        // A finished pending duel (phase 7) offers a way back out of the arena.
        if (pendiente != null && pendiente.optInt("fase") == 7 && usados < 3) {
            boton(t("Go back", "Volver"), false, () -> duelo("duelLeave", 0, 0));
            usados++;
        }
        // Se reta al jugador pulsado en el mundo.
        String rival = d.optString("objetivo");
        // A new challenge is possible only with no pending duel or a finished one. Its button
        // stays disabled until the snapshot names a target in "objetivo".
        if ((pendiente == null || pendiente.optInt("fase") == 7) && usados < 3) {
            TextView reta = boton(rival.isEmpty()
                    ? t("Challenge", "Retar") : t("Challenge ", "Retar a ") + rival,
                    true, () -> {
                if (rival.isEmpty()) {
                    nota = t("Tap a player in the world first.",
                            "Toca primero a un jugador en el mundo.");
                    return;
                }
                duelo("duelChallenge", 0, silkDuelo);
            });
            reta.setEnabled(!rival.isEmpty());
        }
    }

    /** Acción de duelo: el id va en los 32 bits altos y la cantidad en los bajos. */
    private void duelo(String accion, long id, long cantidad) {
        // Packs the id into the high 32 bits and the amount into the low 32 bits. Id 5 and amount
        // 250 give 21474836480 + 250 = 21474836730; the mask stops a large amount from spilling
        // into the id.
        pide(accion, (id << 32) | (cantidad & 0xFFFFFFFFL));
        nota = t("Sent. The answer comes in the chat.",
                "Enviado. La respuesta llega al chat.");
        // Zeroing the timestamp makes the next poll ask for fresh duel state right away.
        fotoPreguntada = 0;
    }

    /**
     * Back is added first so it shows even while loading. The card is used only when its "n"
     * matches the open duel, so a card belonging to another duel never shows.
     */
    private void pintaCartaDuelo() {
        JSONObject c = datos.optJSONObject("duelCarta");
        boton(t("Back", "Volver"), false, () -> { cartaAbierta = false; pinta(); });
        if (c == null || c.optLong("n") != duelDetalle) {
            vacio(t("Loading…", "Cargando…"));
            return;
        }
        if (!c.optBoolean("hay")) {
            vacio(t("This fighter's gear can no longer be seen.",
                    "Ya no se puede ver el equipo de este luchador."));
            return;
        }
        parrafo(c.optString("nombre"), -997264, 20f,
                Marca.titulos(activity));
        // Race 1 shows European and any other value shows Chinese.
        filaDato(t("Race", "Raza"),
                c.optInt("raza") == 1 ? t("European", "Europeo") : t("Chinese", "Chino"));
        filaDato(t("Guild", "Clan"),
                c.optString("clan").isEmpty() ? t("No guild", "Sin clan") : c.optString("clan"));
        filaDato(t("Union", "Unión"),
                c.optString("union").isEmpty() ? t("No union", "Sin unión") : c.optString("union"));
        JSONArray maes = c.optJSONArray("maestrias");
        StringBuilder txt = new StringBuilder();
        for (int i = 0; maes != null && i < maes.length(); i++) {
            JSONObject m = maes.optJSONObject(i);
            if (m == null) continue;
            if (txt.length() > 0) txt.append("   ·   ");
            // Masteries are joined as "name level" pairs separated by dots; with none the value is
            // "-".
            txt.append(maestria(m.optLong("id"))).append(' ').append(m.optInt("nivel"));
        }
        filaDato(t("Masteries", "Maestrías"), txt.length() == 0 ? "-" : txt.toString());
        rejillaPiezas(t("Equipment", "Equipo"), c.optJSONArray("equipo"));
        rejillaPiezas(t("Avatar", "Avatar"), c.optJSONArray("avatares"));
    }

    /**
     * Maps the mastery codes listed here to names, some of them translated through t. Any other
     * code shows "?".
     */
    private String maestria(long clase) {
        switch ((int) clase) {
            case 0x101: return "Bicheon";
            case 0x102: return "Heuksal";
            case 0x103: return "Pacheon";
            case 0x111: return t("Cold", "Hielo");
            case 0x112: return t("Lightning", "Rayo");
            case 0x113: return t("Fire", "Fuego");
            case 0x114: return t("Force", "Fuerza");
            case 0x201: return t("Warrior", "Guerrero");
            case 0x202: return t("Wizard", "Mago");
            case 0x203: return t("Rogue", "Pícaro");
            case 0x204: return t("Warlock", "Brujo");
            case 0x205: return t("Bard", "Bardo");
            case 0x206: return t("Cleric", "Clérigo");
            default:    return "?";
        }
    }

    /**
     * Multi-line paragraph added to the list: up to six lines, no ellipsis, 1.1 line spacing.
     */
    private void parrafo(String frase, int color, float tamano,
                         Typeface letra) {
        TextView p = texto(frase, tamano, color, letra);
        p.setSingleLine(false);
        p.setMaxLines(6);
        p.setEllipsize(null);
        p.setLineSpacing(0, 1.1f);
        p.setPadding(medidas.dp(10), medidas.dp(4), medidas.dp(10), medidas.dp(8));
        lista.addView(p);
    }

    /**
     * Seven-day login cycle: one row per day with its reward and state, the days already claimed
     * this month, and a Claim button.
     */
    private void pintaDiario() {
        JSONObject d = datos.optJSONObject("diario");
        if (d == null) {
            vacio(t("Loading…", "Cargando…"));
            return;
        }
        int dia = d.optInt("dia");
        boolean cobrado = d.optBoolean("cobrado");
        parrafo(t("DAILY LOGIN   Day ", "PREMIO DIARIO   Día ") + dia + t(" of 7", " de 7")
                        + (cobrado ? t("   ·   come back tomorrow", "   ·   vuelve mañana") : ""),
                -997264, 17f, Marca.titulos(activity));
        JSONArray ciclo = d.optJSONArray("ciclo");
        for (int i = 0; ciclo != null && i < ciclo.length(); i++) {
            JSONObject c = ciclo.optJSONObject(i);
            if (c == null) continue;
            int n = i + 1;
            // Days before "dia" show claimed, days after it show locked, and the current day shows
            // claimed or TODAY according to "cobrado". With dia 3 unclaimed: days 1–2 claimed, day
            // 3 TODAY, days 4–7 locked.
            String estado = n < dia ? t("claimed", "cobrado")
                    : n > dia ? t("locked", "bloqueado")
                    : cobrado ? t("claimed", "cobrado") : t("TODAY", "HOY");
            // Nombre e icono del catálogo si ya se conocen; si no, el nombre que manda el servidor.
            JSONObject cat = null;
            JSONArray refsDia = datos.optJSONArray("diarioRefs");
            // Reward i is matched to the catalog through element i of diarioRefs. Without a
            // catalog entry the row uses the server's name and has no icon.
            if (refsDia != null) cat = objetos.get(refsDia.optLong(i));
            String nombre = cat != null && !cat.optString("nombre").isEmpty()
                    ? cat.optString("nombre") : c.optString("nombre");
            filaConIcono(cat == null ? null : cat.optString("icono"),
                    t("Day ", "Día ") + n + "    " + nombre + "  x" + c.optInt("cantidad"), estado,
                    n == dia ? -997264 : -593952,
                    n == dia && !cobrado ? -9448544 : -3555154,
                    n == dia, null);
        }
        JSONObject cal = datos.optJSONObject("calendario");
        JSONArray extra = cal == null ? null : cal.optJSONArray("dias");
        if (extra != null && extra.length() > 0) {
            // Claimed days this month are joined with commas, for example "1, 2, 5".
            StringBuilder dias = new StringBuilder();
            for (int i = 0; i < extra.length(); i++) {
                JSONObject e = extra.optJSONObject(i);
                if (e == null) continue;
                if (dias.length() > 0) dias.append(", ");
                dias.append(e.optInt("dia"));
            }
            filaDato(t("Claimed this month", "Cobrados este mes"), dias.toString());
        }
        // Once the reward is claimed the button keeps its place but is disabled.
        TextView cobra = boton(cobrado ? t("Claimed", "Cobrado") : t("Claim", "Cobrar"), true, () -> {
            pide("dailyClaim", 0);
            nota = t("Claiming…", "Cobrando…");
        });
        cobra.setEnabled(!cobrado);
    }

    /**
     * Shop: the balance line, then one row per offer with its catalog icon and name when known,
     * then Redeem.
     */
    private void pintaTienda() {
        JSONObject t = datos.optJSONObject("tienda");
        if (t == null) {
            vacio(t("Loading…", "Cargando…"));
            return;
        }
        filaDato(t("Your points", "Tus puntos"),
                t.optLong("saldo") + "   " + t("(earned in total: ", "(ganados en total: ")
                        + t.optLong("ganado") + ")");
        columnas(t("Reward", "Premio"), "", t("Cost", "Coste"));
        JSONArray ofertas = t.optJSONArray("ofertas");
        int n = ofertas == null ? 0 : ofertas.length();
        for (int i = 0; i < n; i++) {
            JSONObject o = ofertas.optJSONObject(i);
            if (o == null) continue;
            JSONObject cat = objetos.get(o.optLong("ref"));
            String nombre = cat != null && !cat.optString("nombre").isEmpty()
                    ? cat.optString("nombre") : o.optString("nombre");
            // Quantities above one add "  xN" after the name.
            if (o.optInt("cantidad") > 1) nombre += "  x" + o.optInt("cantidad");
            // Offers the player cannot afford stay selectable but use other colors.
            boolean alcanza = o.optBoolean("alcanza");
            String icono = cat == null ? null : cat.optString("icono");
            final int indice = i;
            filaConIcono(icono, nombre, String.valueOf(o.optLong("coste")),
                    alcanza ? -593952 : -3555154,
                    alcanza ? -997264 : -3555154,
                    i == elegido, () -> {
                        elegido = indice;
                        nota = null;
                        pinta();
                    });
        }
        if (n == 0) vacio(t("There are no rewards right now.",
                "Ahora mismo no hay premios."));
        // Redeem sends the offer's position in the list, not its ref. With nothing chosen it only
        // sets a note.
        boton(t("Redeem", "Canjear"), true, () -> {
            long sel = elegido;
            if (sel < 0) {
                nota = t("Pick a reward first.", "Elige primero un premio.");
                return;
            }
            pide("shopRedeem", sel);
            nota = t("Redeeming…", "Canjeando…");
        });
    }

    /**
     * Hardcore world: status, occupancy, queue, daily entries, fee, supply countdown, the player's
     * stats, the best players, and one enter/leave button.
     */
    private void pintaHardcore() {
        JSONObject h = datos.optJSONObject("hardcore");
        if (h == null) {
            vacio(t("Loading…", "Cargando…"));
            return;
        }
        // pasados is the whole seconds since the snapshot, subtracted from the supply countdown
        // below.
        long pasados = Math.max(0, (System.currentTimeMillis() - h.optLong("recibido")) / 1000);
        boolean dentro = h.optBoolean("dentro");
        parrafo(dentro ? t("HARDCORE WORLD   ·   you are inside", "MUNDO HARDCORE   ·   estás dentro")
                        : t("HARDCORE WORLD", "MUNDO HARDCORE"),
                -997264, 17f, Marca.titulos(activity));
        filaDato(t("Status", "Estado"),
                h.optBoolean("abierto") ? t("Open", "Abierto") : t("Closed", "Cerrado"));
        filaDato(t("Inside now", "Dentro ahora"),
                h.optInt("ahora") + " / " + h.optInt("tope"));
        // With a queue place the value reads "place / total"; without one, only the total.
        filaDato(t("In queue", "En cola"),
                h.optInt("sitio") > 0
                        ? h.optInt("sitio") + " / " + h.optInt("enCola")
                        : String.valueOf(h.optInt("enCola")));
        filaDato(t("Your entries today", "Tus entradas de hoy"),
                h.optInt("hoy") + " / " + h.optInt("topeHoy"));
        filaDato(t("Entry fee", "Peaje"),
                h.optLong("peaje") + t(" gold", " de oro"));
        // Supply countdown minus the elapsed seconds; a dash once it reaches 0.
        long supply = Math.max(0, h.optLong("supply") - pasados);
        filaDato(t("Next supply drop", "Próximo supply drop"),
                supply > 0 ? cuentaAtras(supply) : "—");
        filaDato(t("Your PvP / deaths", "Tu PvP / muertes"),
                h.optLong("kills") + " / " + h.optLong("muertes"));
        filaDato(t("Mobs / supply drops", "Mobs / supply drops"),
                h.optLong("mobs") + " / " + h.optLong("supplies"));
        JSONArray top = h.optJSONArray("top");
        if (top != null && top.length() > 0) {
            parrafo(t("BEST IN PVP", "MEJORES EN PVP"), -997264,
                    15f, Marca.titulos(activity));
            for (int i = 0; i < top.length(); i++) {
                JSONObject t = top.optJSONObject(i);
                if (t != null) filaDato((i + 1) + ".  " + t.optString("nombre"),
                        String.valueOf(t.optLong("kills")));
            }
        }
        // The single action "hcCruzar" both enters and leaves; only the label follows "dentro".
        boton(dentro ? t("Leave Hardcore", "Salir de Hardcore")
                : t("Enter Hardcore", "Entrar a Hardcore"), true, () -> {
            pide("hcCruzar", 0);
            nota = t("Sent. The answer comes in the chat.",
                    "Enviado. La respuesta llega al chat.");
            fotoPreguntada = 0;
        });
    }

    /**
     * Fortress war: a rules paragraph while closed, status and countdowns, owner and tax, the
     * player's side, the guild table, and buttons that depend on the player's state.
     */
    private void pintaGuerra() {
        JSONObject w = datos.optJSONObject("guerra");
        if (w == null) {
            vacio(t("Loading…", "Cargando…"));
            return;
        }
        // Whole seconds since the snapshot, subtracted from both the phase countdown and the
        // war-window countdown.
        long pasados = Math.max(0, (System.currentTimeMillis() - w.optLong("recibido")) / 1000);
        int fase = w.optInt("fase");
        parrafo(t("FORTRESS WAR   ·   Jangan", "GUERRA DE FORTALEZA   ·   Jangan"),
                -997264, 17f, Marca.titulos(activity));
        // The rules paragraph shows only while the phase is 0.
        if (fase == 0)
            parrafo(t("Every Saturday from 16:00 to 24:00, server time. Every few minutes an "
                            + "assault opens: the guilds that asked for it fight whoever holds the "
                            + "city. Points for every kill and for every moment inside. The guild "
                            + "with the most points at midnight keeps the fortress.",
                    "Cada sábado de 16:00 a 24:00, hora del servidor. Cada pocos minutos se abre "
                            + "un asalto: los clanes que lo pidieron pelean contra quien tiene la "
                            + "ciudad. Puntos por cada muerte y por cada momento dentro. El clan con "
                            + "más puntos a medianoche se queda la fortaleza."),
                    -593952, 14f, Marca.texto(activity));
        filaDato(t("Status", "Estado"), faseGuerra(fase));
        long faltan = Math.max(0, w.optLong("faseSegundos") - pasados);
        if (faltan > 0)
            filaDato(t("This phase ends in", "Esta fase acaba en"), cuentaAtras(faltan));
        long ventana = Math.max(0, w.optLong("ventanaSegundos") - pasados);
        // The window countdown uses duracionLarga, so spans of a day or more show days.
        filaDato(w.optBoolean("ventanaAbierta")
                        ? t("The war closes in", "La guerra cierra en")
                        : t("Next war in", "Próxima guerra en"),
                duracionLarga(ventana));
        String dueno = w.optString("dueno");
        filaDato(t("Fortress owner", "Dueño de la fortaleza"),
                dueno.isEmpty() ? "—" : dueno);
        filaDato(t("Tax", "Impuesto"), w.optInt("impuesto") + "%");
        boolean conClan = w.optBoolean("conClan");
        boolean enJuego = w.optBoolean("enJuego");
        boolean enCola = w.optBoolean("enCola");
        // Side status is checked in order: no guild, eliminated, in the war, queued, then outside.
        filaDato(t("Your side", "Tu bando"), !conClan
                ? t("You have no guild", "No tienes clan")
                : w.optBoolean("eliminado")
                ? t("You fell this round", "Caíste en esta ronda")
                : enJuego ? t("In the war", "En la guerra")
                : enCola ? t("Queued for the next assault", "En cola para el próximo asalto")
                : t("Not in the war", "Fuera de la guerra"));
        columnas(t("Guild", "Clan"), t("Kills", "Muertes"), t("Points", "Puntos"));
        JSONArray filas = w.optJSONArray("filas");
        int n = filas == null ? 0 : filas.length();
        for (int i = 0; i < n; i++) {
            JSONObject f = filas.optJSONObject(i);
            if (f == null) continue;
            String nombre = f.optString("clan");
            String bando = f.optString("bando");
            filaLista((i + 1) + ".  " + nombre + (bando.isEmpty() ? "" : "  · " + bando),
                    String.valueOf(f.optLong("kills")),
                    String.valueOf(f.optLong("puntos")),
                    f.optBoolean("mio") ? -997264 : -593952,
                    -593952, false, null);
        }
        if (n == 0) vacio(t("No guild is in the war right now.",
                "Ahora mismo no hay ningún clan en la guerra."));
        // Buttons need a guild and a phase other than 0 or 4. Inside: Leave, Bring my side and
        // Enter, with Enter disabled after elimination. Queued: Leave queue. Otherwise: Request
        // assault.
        if (conClan && fase != 0 && fase != 4) {
            if (enJuego) {
                boton(t("Leave war", "Abandonar"), false, () -> guerra("warLeave"));
                boton(t("Bring my side", "Traer a mi bando"), false, () -> guerra("warSummon"));
                boolean vivo = !w.optBoolean("eliminado");
                boton(t("Enter", "Entrar"), true, () -> guerra("warJoin")).setEnabled(vivo);
            } else if (enCola) {
                boton(t("Leave queue", "Salir de la cola"), false, () -> guerra("warCancel"));
            } else {
                boton(t("Request assault", "Pedir asalto"), true, () -> guerra("warAttack"));
            }
        }
    }

    /** Acción de la guerra, sin argumento; la respuesta llega por el chat. */
    private void guerra(String accion) {
        pide(accion, 0);
        nota = t("Sent. The answer comes in the chat.",
                "Enviado. La respuesta llega al chat.");
        fotoPreguntada = 0;
    }

    /** Duración con días a partir de 24 horas. */
    private String duracionLarga(long s) {
        // Below 86,400 seconds uses cuentaAtras. Otherwise shows days, hours and minutes and drops
        // the seconds: 90,061 s is 1 day with 3,661 left, giving "1d 1:01".
        if (s < 86_400) return cuentaAtras(s);
        return String.format(Locale.ROOT, "%d%s %d:%02d", s / 86_400,
                t("d", "d"), (s % 86_400) / 3_600, (s % 3_600) / 60);
    }

    /**
     * Phases 0 to 4 have labels; any other value shows a dash.
     */
    private String faseGuerra(int fase) {
        switch (fase) {
            case 0:  return t("Closed until Saturday", "Cerrada hasta el sábado");
            case 1:  return t("Open, waiting for the next assault",
                    "Abierta, esperando el próximo asalto");
            case 2:  return t("ASSAULT", "ASALTO");
            case 3:  return t("CONSOLIDATION", "CONSOLIDACIÓN");
            case 4:  return t("Over for this week", "Terminada esta semana");
            default: return "—";
        }
    }

    private void pintaUnicos() {
        // A watched unique, when present, heads the list with its health and a damage ranking of
        // its attackers, with aggro marked.
        JSONObject w = datos.optJSONObject("vigilado");
        if (w != null) {
            parrafo(nombreMob(w.optLong("ref"), w.optString("nombre")) + "   "
                            + pct(w.optLong("vida"), w.optLong("max")),
                    -997264, 17f, Marca.titulos(activity));
            JSONArray top = w.optJSONArray("top");
            for (int i = 0; top != null && i < top.length(); i++) {
                JSONObject t = top.optJSONObject(i);
                if (t == null) continue;
                filaDato((i + 1) + ".  " + t.optString("nombre")
                                + (t.optBoolean("aggro") ? t("  · aggro", "  · aggro") : ""),
                        String.valueOf(t.optLong("dano")));
            }
        }
        columnas(t("Unique", "Único"), t("Where", "Dónde"), t("Health", "Vida"));
        JSONArray vivos = datos.optJSONArray("unicosVivos");
        int n = vivos == null ? 0 : vivos.length();
        for (int i = 0; i < n; i++) {
            JSONObject u = vivos.optJSONObject(i);
            if (u == null) continue;
            // Names come from the client catalog when known, and otherwise show as "#ref".
            filaLista(nombreMob(u.optLong("ref"), null),
                    nombreRegion(u.optInt("region")),
                    pct(u.optLong("vida"), u.optLong("max")),
                    -593952, -997264, false, null);
        }
        if (n == 0) vacio(datos.optBoolean("esperando") ? t("Loading…", "Cargando…")
                : t("No unique is alive right now.", "Ahora mismo no hay ningún único vivo."));
        // Refresh asks for the list again; the answer arrives with a later snapshot.
        boton(t("Refresh", "Actualizar"), true, () -> pide("uniques", 0));
    }

    private void pintaMazmorras() {
        columnas(t("Dungeon", "Mazmorra"), t("Level", "Nivel"), t("Status", "Estado"));
        JSONArray maz = datos.optJSONArray("mazmorras");
        // A current world of 0 means not inside a dungeon. Here elegido holds a world id, not a
        // list index.
        long actual = datos.optLong("mundoActual", 0);
        long torre = torre().optLong("mundo", 0);
        int n = 0;
        for (int i = 0; maz != null && i < maz.length(); i++) {
            JSONObject m = maz.optJSONObject(i);
            if (m == null) continue;
            long mundo = m.optLong("mundo");
            // La torre tiene su propia sección.
            if (torre != 0 && mundo == torre) continue;
            n++;
            boolean apto = m.optBoolean("apto");
            // "Inside" takes priority over availability when labelling the current dungeon.
            String estado = mundo == actual ? t("Inside", "Dentro")
                    : apto ? t("Available", "Disponible") : t("Level too low", "Nivel bajo");
            filaLista(nombreODe(m.optString("nombre"), t("Dungeon", "Mazmorra")),
                    m.optInt("min") + "–" + m.optInt("max"), estado,
                    mundo == actual ? -9448544
                            : apto ? -593952 : -3555154,
                    apto ? -593952 : -3555154, mundo == elegido, () -> {
                        elegido = mundo;
                        nota = null;
                        pinta();
                    });
        }
        if (n == 0) vacio(datos.optBoolean("esperando") ? t("Loading…", "Cargando…")
                : t("This server has no dungeons available.",
                "Este servidor no tiene mazmorras disponibles."));
        if (actual != 0)
            boton(t("Leave", "Salir"), false, () -> {
                pide("exit", 0);
                nota = t("Leaving…", "Saliendo…");
                pintaEstado();
            });
        // Enter sends the chosen world id with "enter", the same action the tower uses. Without a
        // choice it only sets a note.
        boton(t("Enter", "Entrar"), true, () -> {
            long sel = elegido;
            if (sel < 0) {
                nota = t("Pick a dungeon first.", "Elige primero una mazmorra.");
            } else {
                pide("enter", sel);
                nota = t("Entering…", "Entrando…");
            }
            pintaEstado();
        });
    }

    /**
     * Fixed card with dashes for every value. Its button only sets a note and sends nothing.
     */
    private void pintaMoba() {
        parrafo(t("MOBA   ·   COMING SOON", "MOBA   ·   PRÓXIMAMENTE"),
                -997264, 17f, Marca.titulos(activity));
        filaDato(t("Mode", "Modo"), "5 vs 5");
        filaDato(t("Players in queue", "Jugadores en cola"), "--");
        filaDato(t("Your place", "Tu puesto"), "--");
        filaDato(t("Estimated wait", "Espera estimada"), "--");
        boton(t("Join queue", "Entrar en cola"), true, () -> {
            nota = t("Coming soon", "Próximamente");
            pintaEstado();
        });
    }

    /**
     * Points line, achievement rows with their dates, and a Titles button; tapping a row opens its
     * card through perfil.
     */
    private void pintaLogros() {
        JSONObject g = datos.optJSONObject("logros");
        if (g != null) {
            filaDato(t("Points", "Puntos"),
                    g.optLong("saldo") + "   "
                            + t("(earned in total: ", "(ganados en total: ") + g.optLong("ganado") + ")");
        }
        columnas(t("Achievement", "Logro"), "", t("Date", "Fecha"));
        // Without "logros" the list is empty, so the Loading or empty message shows.
        JSONArray lista = g == null ? null : g.optJSONArray("lista");
        int n = lista == null ? 0 : lista.length();
        for (int i = 0; i < n; i++) {
            JSONObject l = lista.optJSONObject(i);
            if (l == null) continue;
            int indice = i;
            filaLista(tituloLogro(l.optString("codigo")), "",
                    fecha(l.optLong("fecha")),
                    -997264, -2568778, false, () -> {
                        // Stores the row index in perfil; pinta then draws the card in place of
                        // the list.
                        perfil = indice;
                        pinta();
                    });
        }
        if (n == 0) vacio(datos.optBoolean("esperando") ? t("Loading…", "Cargando…")
                : t("No achievements yet. Be the first on the server to kill a unique to "
                + "earn \u201cRealm First\u201d.", "Aún no tienes logros. Sé el primero del "
                + "servidor en matar a un único para ganar \u00abPrimero del reino\u00bb."));
        // Titles closes the window and opens the titles screen.
        boton(t("Titles", "Títulos"), true, this::abreTitulos);
    }

    /** Ficha del logro elegido; false si no hay logro que mostrar. */
    private boolean pintaPerfil() {
        JSONObject g = datos.optJSONObject("logros");
        JSONArray lista = g == null ? null : g.optJSONArray("lista");
        JSONObject logro = lista == null ? null : lista.optJSONObject(perfil);
        // perfil is an index into the current list, so the card shows only while that index exists
        // and the achievements section is visible.
        if (logro == null || !"logros".equals(feed())) return false;

        parrafo(tituloLogro(logro.optString("codigo")), -997264, 17f,
                Marca.titulos(activity));
        parrafo(descripcionLogro(logro.optString("codigo")), -593952, 14f,
                Marca.texto(activity));
        // The unique appears as its raw ref.
        filaDato(t("Unique", "Único"), "#" + logro.optLong("ref"));
        filaDato(t("Earned", "Conseguido"), fecha(logro.optLong("fecha")));
        long puntos = logro.optLong("puntos");
        filaDato(t("Reward", "Recompensa"),
                puntos > 0 ? puntos + t(" points", " puntos") : "—");
        filaDato(t("Your points balance", "Tus puntos"), String.valueOf(g.optLong("saldo")));
        filaDato(t("Points earned in total", "Puntos ganados en total"),
                String.valueOf(g.optLong("ganado")));
        boton(t("Back", "Volver"), true, () -> {
            perfil = -1;
            pinta();
        });
        return true;
    }

    /**
     * Only REALM_FIRST_KILL has a translated title.
     */
    private String tituloLogro(String codigo) {
        if ("REALM_FIRST_KILL".equals(codigo)) return t("Realm First", "Primero del reino");
        return codigo;        // un código desconocido se muestra tal cual
    }

    /**
     * Only REALM_FIRST_KILL has a description; every other code gets the same fallback text.
     */
    private String descripcionLogro(String codigo) {
        if ("REALM_FIRST_KILL".equals(codigo))
            return t("First on the server to kill this unique.",
                    "El primero del servidor en matar a este único.");
        return t("No description for this achievement yet.",
                "Este logro aún no tiene descripción.");
    }

    // ===== pestañas =====

    private void pintaPestanas() {
        pestanas.removeAllViews();
        JSONArray sec = secciones();
        for (int i = 0; i < sec.length(); i++) {
            JSONObject s = sec.optJSONObject(i);
            if (s == null) continue;
            // Only sections of the current category that are not separate become tabs. Each tab
            // keeps its section's position in the full array.
            if (s.optInt("categoria") != categoria) continue;
            if (esAparte(s)) continue;
            final int pos = i;
            boolean activa = i == seccion;
            TextView pestana = texto(rotulo(s), 13f,
                    activa ? -997264 : -2568778, Marca.titulos(activity));
            pestana.setGravity(Gravity.CENTER);
            pestana.setPadding(medidas.dp(10), 0, medidas.dp(10), 0);
            pestana.setBackground(EstiloVentana.pestana(unidad, activa));
            // Custom and titles tabs go through eligeSeccion, which opens their own screens
            // instead.
            pestana.setOnClickListener(pulsa(() -> eligeSeccion(pos)));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -1);
            p.rightMargin = medidas.dp(6);
            pestanas.addView(pestana, p);
        }
    }

    private void pintaRail() {
        rail.removeAllViews();
        JSONArray cats = datos.optJSONArray("categorias");
        for (int i = 0; cats != null && i < cats.length(); i++) {
            JSONObject c = cats.optJSONObject(i);
            if (c == null) continue;
            final int pos = i;
            // Button i selects category i; categoria is matched by position.
            boolean activa = i == categoria;
            TextView boton = texto(rotulo(c), 13f,
                    activa ? -997264 : -593952, Marca.titulos(activity));
            boton.setGravity(Gravity.CENTER_VERTICAL);
            boton.setPadding(medidas.dp(8), 0, medidas.dp(4), 0);
            boton.setBackground(EstiloVentana.pestana(unidad, activa));
            boton.setOnClickListener(pulsa(() -> eligeCategoria(pos)));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, medidas.dp(40));
            p.bottomMargin = medidas.dp(4);
            rail.addView(boton, p);
        }
    }

    // ===== cabecera, pie y filas =====

    private void pintaPuntos() {
        // Uses Locale.US grouping, so 12345 shows as "12,345". Without shop data the text is
        // empty.
        JSONObject t = datos == null ? null : datos.optJSONObject("tienda");
        puntosTexto.setText(t == null ? "" : t("Points", "Puntos") + ": "
                + String.format(Locale.US, "%,d", t.optLong("saldo")));
    }

    /**
     * Footer priority, highest first: group notice, group room summary, the section's server
     * error, the local note, then Loading or empty.
     */
    private void pintaEstado() {
        JSONObject g = grupo();
        JSONObject aviso = g.optJSONObject("aviso");
        String pie;
        if ("grupo".equals(feed()) && aviso != null) {
            // A vote notice shows passed or failed with yes/total, for example "(3/5)"; any other
            // notice shows its text.
            pie = "voto".equals(aviso.optString("tipo"))
                    ? (aviso.optBoolean("paso")
                    ? t("Vote passed — going in now", "Votación aprobada: entrando ya")
                    : t("Vote failed", "Votación rechazada"))
                    + " (" + aviso.optLong("si") + "/" + aviso.optLong("total") + ")"
                    : aviso.optString("texto");
        } else if ("grupo".equals(feed()) && g.optJSONObject("sala") != null) {
            JSONObject sala = g.optJSONObject("sala");
            JSONArray miembros = sala.optJSONArray("miembros");
            pie = sala.optString("nombreDestino") + " — "
                    + (miembros == null ? 0 : miembros.length()) + t(" in the room", " en la sala");
            // During a vote, the seconds left are appended to the room line.
            if (votando())
                pie += "   ·   " + t("VOTE: ", "VOTACIÓN: ") + segundosVoto() + " s";
        } else if (motivoDeLaSeccion() != null) {
            pie = motivoDeLaSeccion();
        } else if (nota != null) {
            pie = nota;
        } else {
            pie = datos != null && datos.optBoolean("esperando") ? t("Loading…", "Cargando…") : "";
        }
        estadoTexto.setText(pie);
    }

    /** El error que el servidor devolvió para la sección visible, traducido. */
    private String motivoDeLaSeccion() {
        // Only shop, daily and arena have error texts. Code 0, unknown codes and other sections
        // give null, so the footer falls through to the note.
        if (datos == null) return null;
        switch (feed()) {
            case "tienda":
                return textoTienda(datos.optInt("tiendaError"));
            case "diario":
                return textoDiario(datos.optInt("diarioError"));
            case "arena":
                int m = datos.optInt("arenaError");
                JSONObject a = datos.optJSONObject("arena");
                // With no explicit arena error, a player off a team who cannot sign up sees the
                // reason from the "motivo" field.
                if (m == 0 && a != null && a.optInt("miEquipo") == 0 && !a.optBoolean("puedo"))
                    m = a.optInt("motivo");
                return textoArena(m);
        }
        return null;
    }

    /**
     * Codes 1 to 4 have texts; any other code returns null.
     */
    private String textoTienda(int motivo) {
        switch (motivo) {
            case 1:  return t("Not enough points", "No tienes puntos suficientes");
            case 2:  return t("No free bag slot", "No te queda hueco en la bolsa");
            case 3:  return t("That reward no longer exists", "Ese premio ya no existe");
            case 4:  return t("The server could not reach its database",
                    "El servidor no pudo llegar a su base de datos");
            default: return null;
        }
    }

    private String textoDiario(int motivo) {
        switch (motivo) {
            case 1:  return t("Already claimed today", "Ya lo cobraste hoy");
            case 2:  return t("No free bag slot", "No te queda hueco en la bolsa");
            case 3:  return t("That day's gift is unavailable",
                    "El regalo de hoy no está disponible");
            case 4:  return t("The server could not reach its database",
                    "El servidor no pudo llegar a su base de datos");
            default: return null;
        }
    }

    /**
     * Codes 1 to 6 have texts; any other code returns null.
     */
    private String textoArena(int motivo) {
        switch (motivo) {
            case 1:  return t("Sign-up is closed", "La inscripción está cerrada");
            case 2:  return t("The round already started", "La ronda ya empezó");
            case 3:  return t("Your level is outside the band", "Tu nivel está fuera de la franja");
            case 4:  return t("You are already signed up", "Ya estás apuntado");
            case 5:  return t("Job round: you need a job suit", "Ronda de oficio: necesitas el traje de oficio");
            case 6:  return t("You were not in", "No estabas apuntado");
            default: return null;
        }
    }

    /**
     * A vote is running while a room exists and "votoHasta" is non-zero.
     */
    private boolean votando() {
        JSONObject g = grupo();
        return g.optJSONObject("sala") != null && g.optLong("votoHasta", 0) != 0;
    }

    /**
     * Seconds until "votoHasta", compared with the clock in milliseconds and clamped to 0..600. A
     * deadline 45,900 ms ahead shows 45.
     */
    private long segundosVoto() {
        long hasta = grupo().optLong("votoHasta", 0);
        return Math.max(0, Math.min(600, (hasta - System.currentTimeMillis()) / 1000));
    }

    /**
     * Horizontal row whose children are centered vertically; it is the base of every row and bar
     * here.
     */
    private LinearLayout fila() {
        LinearLayout f = new LinearLayout(activity);
        f.setOrientation(LinearLayout.HORIZONTAL);
        f.setGravity(Gravity.CENTER_VERTICAL);
        return f;
    }

    /**
     * The size is passed as medidas.dp(sp + 1), so a 14f request becomes dp(15).
     */
    private TextView texto(String s, float sp, int color, Typeface fuente) {
        TextView t = EstiloVentana.texto(activity, 1f, s, medidas.dp(sp + 1), color, fuente);
        t.setGravity(Gravity.CENTER_VERTICAL);
        return t;
    }

    /**
     * Centered message spanning the list, up to four lines, used for loading and empty states.
     */
    private void vacio(String motivo) {
        TextView t = texto(motivo, 14f, -3555154, Marca.texto(activity));
        t.setSingleLine(false);
        t.setMaxLines(4);
        t.setGravity(Gravity.CENTER);
        t.setPadding(medidas.dp(16), medidas.dp(24), medidas.dp(16), medidas.dp(24));
        lista.addView(t, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Each press runs the action and then repaints the footer, so a note set by the action shows
     * at once. The returned view lets callers disable the button.
     */
    private TextView boton(String rotulo, boolean primario, Runnable accion) {
        TextView b = EstiloVentana.boton(activity, unidad, rotulo, primario,
                () -> { accion.run(); pintaEstado(); });
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, medidas.dp(15));
        b.setMinWidth(medidas.dp(120));
        b.setPadding(medidas.dp(18), 0, medidas.dp(18), 0);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, medidas.dp(48));
        p.leftMargin = medidas.dp(8);
        acciones.addView(b, p);
        return b;
    }

    /**
     * The widths dp(84) and dp(130) match the center and right cells of filaLista, so the headers
     * line up with the rows.
     */
    private void columnas(String a, String b, String c) {
        cabecera.addView(texto(a, 12f, -3555154, Marca.etiquetas(activity)),
                new LinearLayout.LayoutParams(0, -2, 1f));
        TextView tb = texto(b, 12f, -3555154, Marca.etiquetas(activity));
        tb.setGravity(Gravity.CENTER);
        cabecera.addView(tb, new LinearLayout.LayoutParams(medidas.dp(84), -2));
        TextView tc = texto(c, 12f, -3555154, Marca.etiquetas(activity));
        tc.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        cabecera.addView(tc, new LinearLayout.LayoutParams(medidas.dp(130), -2));
    }

    /**
     * Label-and-value line: the label fills the width and the value is right-aligned.
     */
    private void filaDato(String izquierda, String derecha) {
        LinearLayout row = fila();
        row.setPadding(medidas.dp(10), 0, medidas.dp(10), 0);
        row.setMinimumHeight(medidas.dp(44));
        row.addView(texto(izquierda, 14f, -2568778, Marca.texto(activity)),
                new LinearLayout.LayoutParams(0, -2, 1f));
        TextView dato = texto(derecha, 14f, -593952, Marca.titulos(activity));
        dato.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        row.addView(dato, new LinearLayout.LayoutParams(-2, -2));
        lista.addView(row);
    }

    /** Rejilla de iconos de piezas, seis por fila. */
    private void rejillaPiezas(String titulo, JSONArray piezas) {
        // Does nothing for a null or empty array. A new row starts whenever the current one holds
        // six cells, so 14 pieces give rows of 6, 6 and 2; null entries are skipped without using
        // a cell.
        if (piezas == null || piezas.length() == 0) return;
        parrafo(titulo, -997264, 15f, Marca.titulos(activity));
        LinearLayout fila = null;
        int porFila = 6;
        for (int i = 0; i < piezas.length(); i++) {
            JSONObject p = piezas.optJSONObject(i);
            if (p == null) continue;
            if (fila == null || fila.getChildCount() >= porFila) {
                fila = fila();
                LinearLayout.LayoutParams pf = new LinearLayout.LayoutParams(-1, -2);
                pf.bottomMargin = medidas.dp(6);
                lista.addView(fila, pf);
            }
            final long ref = p.optLong("ref");
            final int plus = p.optInt("plus");
            // The icon loads only once the catalog knows the ref; resuelveDelCliente starts that
            // lookup for the card's pieces.
            JSONObject cat = objeto(ref);
            FrameLayout celda = new FrameLayout(activity);
            celda.setBackground(EstiloVentana.franja(unidad));
            ImageView dibujo = new ImageView(activity);
            dibujo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            celda.addView(dibujo, new FrameLayout.LayoutParams(-1, -1));
            String icono = cat == null ? null : cat.optString("icono");
            if (icono != null && !icono.isEmpty()) IconosGaldeNo.pide(dirCliente, icono, dibujo::setImageBitmap);
            // A positive upgrade level shows in the bottom-right corner of the cell.
            if (plus > 0) {
                TextView m = texto("+" + plus, 13f, -997264, Marca.titulos(activity));
                celda.addView(m, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM));
            }
            final String nombre = cat == null ? "" : cat.optString("nombre");
            // Tapping a cell puts its name and upgrade in the footer, for example "name  +7".
            celda.setOnClickListener(pulsa(() -> {
                nota = nombre + (plus > 0 ? "  +" + plus : "");
                pintaEstado();
            }));
            LinearLayout.LayoutParams pc = new LinearLayout.LayoutParams(medidas.dp(52), medidas.dp(52));
            pc.rightMargin = medidas.dp(6);
            fila.addView(celda, pc);
        }
    }

    /**
     * The center value is inserted before the middle step. For {−100, −10, 10, 100} the row reads
     * −100, −10, value, +10, +100. Negative steps use the minus sign character.
     */
    private void filaCantidad(String izquierda, String centro, long[] pasos, Paso alPulsar) {
        LinearLayout row = fila();
        row.setPadding(medidas.dp(10), 0, medidas.dp(10), 0);
        row.setMinimumHeight(medidas.dp(48));
        row.addView(texto(izquierda, 14f, -2568778, Marca.texto(activity)),
                new LinearLayout.LayoutParams(0, -2, 1f));
        for (int i = 0; i < pasos.length; i++) {
            if (i == pasos.length / 2) {
                TextView c = texto(centro, 16f, -997264, Marca.titulos(activity));
                c.setGravity(Gravity.CENTER);
                row.addView(c, new LinearLayout.LayoutParams(medidas.dp(84), -2));
            }
            final long paso = pasos[i];
            TextView b = texto((paso > 0 ? "+" : "−") + Math.abs(paso), 13f,
                    -593952, Marca.titulos(activity));
            b.setGravity(Gravity.CENTER);
            b.setBackground(EstiloVentana.pestana(unidad, false));
            b.setOnClickListener(pulsa(() -> alPulsar.suma(paso)));
            LinearLayout.LayoutParams pb = new LinearLayout.LayoutParams(medidas.dp(52), medidas.dp(40));
            pb.leftMargin = medidas.dp(4);
            row.addView(b, pb);
        }
        lista.addView(row);
    }

    /** Fila de un luchador en las apuestas: pozo, apuesta propia y pago. */
    private void filaLuchador(long id, int bando, String nombre, long pozoNum, long miApuesta,
                              int pago, boolean tocable, boolean gana) {
        LinearLayout row = fila();
        row.setPadding(medidas.dp(10), 0, medidas.dp(10), 0);
        row.setMinimumHeight(medidas.dp(48));
        row.setBackground(gana ? EstiloVentana.pestana(unidad, true) : EstiloVentana.franja(unidad));
        // La lupa indica que se puede ver el equipo del luchador.
        if (tocable) {
            ImageView lupa = new ImageView(activity);
            lupa.setImageBitmap(lupa());
            LinearLayout.LayoutParams pl =
                    new LinearLayout.LayoutParams(medidas.dp(26), medidas.dp(26));
            pl.rightMargin = medidas.dp(10);
            row.addView(lupa, pl);
        }
        TextView nom = texto(nombre, 15f, gana ? -997264 : -593952,
                Marca.texto(activity));
        nom.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(nom, new LinearLayout.LayoutParams(0, -2, 1f));
        // Pool total, followed by the player's own bet in parentheses when it is positive.
        TextView pozoTexto = texto(String.valueOf(pozoNum)
                        + (miApuesta > 0 ? "  (" + t("yours ", "tuyo ") + miApuesta + ")" : ""),
                14f, -2568778, Marca.titulos(activity));
        pozoTexto.setGravity(Gravity.CENTER);
        row.addView(pozoTexto, new LinearLayout.LayoutParams(medidas.dp(120), -2));
        // Pago por cada silk apostado, en centésimas.
        TextView pagoTexto = texto(pago == 0 ? "-"
                        : String.format(Locale.ROOT, "x%d.%02d", pago / 100, pago % 100),
                14f, -997264, Marca.titulos(activity));
        // A payout of 250 hundredths reads "x2.50", and 0 reads "-".
        pagoTexto.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        row.addView(pagoTexto, new LinearLayout.LayoutParams(medidas.dp(70), -2));
        // Asks for the fighter's card with the duel number shifted left 8 bits and the side in the
        // low bits, so duel 12, side 1 gives 3073. The card view opens at once and shows Loading
        // until that card arrives.
        if (tocable) row.setOnClickListener(pulsa(() -> {
            pide("duelCard", (id << 8) | bando);
            cartaAbierta = true;
            pinta();
        }));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.bottomMargin = medidas.dp(4);
        lista.addView(row, p);
    }

    /** Dibuja una lupa. */
    private Bitmap lupa() {
        // Draws a ring centered at 42% of the size and a thicker round-capped handle from 64% to
        // 90% along the diagonal. A new bitmap is built on each call.
        int tam = medidas.dp(26);
        Bitmap b = Bitmap.createBitmap(tam, tam, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(-997264);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(tam * 0.09f);
        c.drawCircle(tam * 0.42f, tam * 0.42f, tam * 0.28f, p);
        p.setStrokeWidth(tam * 0.14f);
        c.drawLine(tam * 0.64f, tam * 0.64f, tam * 0.9f, tam * 0.9f, p);
        return b;
    }

    /**
     * Receives one step value from a filaCantidad button.
     */
    private interface Paso { void suma(long cantidad); }

    /**
     * Summarises a duel's pools and spectator count for the footer. A zero total gives the no-bets
     * text instead.
     */
    private String pozo(JSONObject duelo) {
        long a = duelo.optLong("pozoRetador"), b = duelo.optLong("pozoRetado");
        if (a + b == 0)
            return t("No bets on this duel yet.", "Este duelo aún no tiene apuestas.");
        return t("Pool: ", "Pozo: ") + duelo.optString("retador") + " " + a + "  ·  "
                + duelo.optString("retado") + " " + b + "  ·  "
                + duelo.optInt("espectadores") + t(" watching", " mirando");
    }

    /**
     * Betting view of one duel: header, status with countdown, one row per fighter, rules, then a
     * stake stepper and bet buttons only while the duel accepts bets.
     */
    private void pintaApuestas(JSONObject padre, JSONObject d) {
        long n = d.optLong("n");
        String retador = d.optString("retador"), retado = d.optString("retado");
        int fase = d.optInt("fase"), papel = d.optInt("papel");
        int gana = d.optInt("ganador");

        long recibido = padre.optLong("recibido");
        // Same elapsed-seconds correction as the list, based on the parent snapshot's "recibido".
        long pasados = Math.max(0, (System.currentTimeMillis() - recibido) / 1000);
        long seg = Math.max(0, d.optLong("segundos") - pasados);

        parrafo("#" + n + "   " + retador + "  vs  " + retado,
                -997264, 17f, Marca.titulos(activity));
        filaDato(t("Status", "Estado"), faseDuelo(fase)
                + (seg > 0 ? "  " + cuentaAtras(seg) : ""));
        columnas(t("Fighter", "Luchador"), t("Bets", "Apuestas"), t("Pays", "Paga"));
        // The "carta" flag decides whether the fighter rows are tappable and show the magnifier.
        boolean miro = d.optBoolean("carta");
        // Side 0 is the challenger and side 1 the challenged; the winning side's row gets the
        // selected background.
        filaLuchador(n, 0, retador, d.optLong("pozoRetador"), d.optLong("miRetador"),
                d.optInt("pagaRetador"), miro, gana == 1);
        filaLuchador(n, 1, retado, d.optLong("pozoRetado"), d.optLong("miRetado"),
                d.optInt("pagaRetado"), miro, gana == 2);
        parrafo(t("Put silk on who you think will win. If you are right you share "
                        + "everything that was bet, in proportion to your bet. "
                        + "\"Pays\" is what each silk returns right now; it moves as "
                        + "people bet. If nobody picked the winner, every bet is "
                        + "refunded.",
                "Pon silk por quien crees que ganará. Si aciertas, te repartes todo "
                        + "lo apostado, según lo que pusiste. \"Paga\" es lo que "
                        + "devuelve cada silk ahora; cambia según apuesta la gente. "
                        + "Si nadie acierta, se devuelve todo."),
                -593952, 14f, Marca.texto(activity));
        if (miro) parrafo(t("Tap a name to see that fighter's gear.",
                "Toca un nombre para ver el equipo de ese luchador."),
                -2568778, 14f, Marca.texto(activity));

        boolean admiteApuesta = d.optBoolean("admite");
        // Status text: bets open; phase 6 means fighting; phase 7 means over; otherwise bets wait
        // for acceptance.
        parrafo(admiteApuesta
                        ? t("Bets are open until the GO!, from anywhere.",
                "Apuestas abiertas hasta el GO!, desde cualquier sitio.")
                : fase == 6 ? t("Bets are closed: they are already fighting.",
                "Apuestas cerradas: ya están peleando.")
                : fase == 7 ? t("This fight is over.", "Este combate ya terminó.")
                : t("Bets open when the challenge is accepted.",
                "Las apuestas abren al aceptarse el reto."),
                -2513855, 14f, Marca.texto(activity));

        if (admiteApuesta)
            filaCantidad(t("Silk to bet", "Silk a apostar"), String.valueOf(silkDuelo),
                    new long[]{-100, -10, 10, 100}, s -> {
                        silkDuelo = Math.max(Math.max(1, padre.optLong("silkMin")),
                                Math.min(999_999, silkDuelo + s));
                        pinta();
                    });

        boton(t("All fights", "Ver combates"), false, () -> {
            duelDetalle = 0;
            elegido = -1;
            nota = null;
            pinta();
        });
        // Spectators get Leave. Non-participants in phases 3 to 6 with bets closed may go and
        // watch.
        if (papel == 3) {
            boton(t("Leave the arena", "Salir de la arena"), false, () -> duelo("duelLeave", 0, 0));
        } else if (papel == 0 && fase >= 3 && fase < 7 && !admiteApuesta) {
            boton(t("Watch", "Ir a mirar"), false, () -> duelo("duelSpectate", n, 0));
        }
        // Participants (papel 1 or 2) get no bet buttons for their own duel.
        if (admiteApuesta && papel != 1 && papel != 2) {
            boton(t("Bet on ", "Apostar a ") + retador, true,
                    () -> duelo("duelBetChallenger", n, silkDuelo));
            boton(t("Bet on ", "Apostar a ") + retado, true,
                    () -> duelo("duelBetChallenged", n, silkDuelo));
        }
    }

    /** Cuenta atrás en m:ss, o h:mm:ss desde una hora. */
    private static String cuentaAtras(long segundos) {
        // 3725 s gives h 1, m 2, s 5, shown as "1:02:05"; 125 s gives "2:05". Minutes are not
        // padded when there are no hours.
        long h = segundos / 3600, m = (segundos % 3600) / 60, s = segundos % 60;
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.ROOT, "%d:%02d", m, s);
    }

    /**
     * Phases 1 to 7 have labels; any other value shows a dash.
     */
    private String faseDuelo(int fase) {
        switch (fase) {
            case 1:  return t("Challenged", "Retado");
            case 2:  return t("Counter-offer", "Contrapuja");
            case 3:  return t("Collecting silk", "Cobrando");
            case 4:  return t("Travelling", "Viajando");
            case 5:  return t("Countdown", "Cuenta atrás");
            case 6:  return t("FIGHTING", "PELEANDO");
            case 7:  return t("Over", "Terminado");
            default: return "—";
        }
    }

    /**
     * Like filaLista, but a dp(32) icon slot replaces the center column. A null or empty icon
     * leaves the slot blank.
     */
    private void filaConIcono(String icono, String izquierda, String derecha,
                              int colorIz, int colorDer, boolean marcada, Runnable accion) {
        LinearLayout row = fila();
        row.setPadding(medidas.dp(10), 0, medidas.dp(10), 0);
        row.setMinimumHeight(medidas.dp(48));
        row.setBackground(marcada ? EstiloVentana.pestana(unidad, true) : EstiloVentana.franja(unidad));

        ImageView dibujo = new ImageView(activity);
        dibujo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams pi = new LinearLayout.LayoutParams(medidas.dp(32), medidas.dp(32));
        pi.rightMargin = medidas.dp(10);
        row.addView(dibujo, pi);
        // Sin icono el hueco queda vacío y la fila conserva su anchura.
        if (icono != null && !icono.isEmpty()) IconosGaldeNo.pide(dirCliente, icono, dibujo::setImageBitmap);

        TextView texto1 = texto(izquierda, 15f, colorIz, Marca.texto(activity));
        texto1.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(texto1, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView texto2 = texto(derecha, 14f, colorDer, Marca.titulos(activity));
        texto2.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        row.addView(texto2, new LinearLayout.LayoutParams(medidas.dp(130), -2));

        if (accion != null) row.setOnClickListener(pulsa(accion));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.bottomMargin = medidas.dp(4);
        lista.addView(row, p);
    }

    /**
     * Three-cell row: the left text fills the width and ellipsizes, the center is dp(84) and the
     * right dp(130). marcada switches to the selected background, and a null action leaves the row
     * untappable.
     */
    private void filaLista(String izquierda, String centro, String derecha,
                           int colorIz, int colorDer, boolean marcada, Runnable accion) {
        LinearLayout row = fila();
        row.setPadding(medidas.dp(10), 0, medidas.dp(10), 0);
        row.setMinimumHeight(medidas.dp(48));
        row.setBackground(marcada ? EstiloVentana.pestana(unidad, true) : EstiloVentana.franja(unidad));

        TextView texto1 = texto(izquierda, 15f, colorIz, Marca.texto(activity));
        texto1.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(texto1, new LinearLayout.LayoutParams(0, -2, 1f));

        TextView texto2 = texto(centro, 14f, -2568778, Marca.titulos(activity));
        texto2.setGravity(Gravity.CENTER);
        row.addView(texto2, new LinearLayout.LayoutParams(medidas.dp(84), -2));

        TextView texto3 = texto(derecha, 14f, colorDer, Marca.titulos(activity));
        texto3.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        row.addView(texto3, new LinearLayout.LayoutParams(medidas.dp(130), -2));

        if (accion != null) row.setOnClickListener(pulsa(accion));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.bottomMargin = medidas.dp(4);
        lista.addView(row, p);
    }

    /**
     * Wraps every tap with key-press haptic feedback before the action runs.
     */
    private View.OnClickListener pulsa(Runnable accion) {
        return v -> {
            v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
            accion.run();
        };
    }

    // ===== catálogo =====

    /** Pide al cliente, en segundo plano, los nombres de mobs y regiones y los objetos
     * que aún no se han pedido. Sin ruta del cliente no se pide nada. */
    private void resuelveDelCliente() {
        // Needs a client path and a snapshot; otherwise nothing is requested.
        if (dirCliente == null || datos == null) return;
        StringBuilder mobs = new StringBuilder();
        JSONArray vivos = datos.optJSONArray("unicosVivos");
        for (int i = 0; vivos != null && i < vivos.length(); i++) {
            JSONObject u = vivos.optJSONObject(i);
            if (u == null) continue;
            // Mob keys are "m:ref" and region keys "r:region". anota drops any key already
            // requested.
            anota(mobs, "m:" + u.optLong("ref"));
            anota(mobs, "r:" + u.optInt("region"));
        }
        JSONObject vigilado = datos.optJSONObject("vigilado");
        if (vigilado != null) anota(mobs, "m:" + vigilado.optLong("ref"));
        JSONObject merc = datos.optJSONObject("merc");
        if (merc != null) anota(mobs, "r:" + merc.optInt("region"));

        StringBuilder bienes = new StringBuilder();
        JSONObject tienda = datos.optJSONObject("tienda");
        JSONArray ofertas = tienda == null ? null : tienda.optJSONArray("ofertas");
        // Item keys are "index:ref", taking at most the first 256 entries of each list.
        for (int i = 0; ofertas != null && i < ofertas.length() && i < 256; i++) {
            JSONObject o = ofertas.optJSONObject(i);
            if (o != null) anota(bienes, i + ":" + o.optLong("ref"));
        }
        JSONObject mall = datos.optJSONObject("mallPestana");
        JSONArray mallBienes = mall == null ? null : mall.optJSONArray("bienes");
        for (int i = 0; mallBienes != null && i < mallBienes.length() && i < 256; i++) {
            JSONObject b = mallBienes.optJSONObject(i);
            if (b != null) anota(bienes, i + ":" + b.optLong("ref"));
        }
        JSONArray diarioRefs = datos.optJSONArray("diarioRefs");
        for (int i = 0; diarioRefs != null && i < diarioRefs.length() && i < 256; i++) {
            // Zero refs in diarioRefs are skipped.
            if (diarioRefs.optLong(i) != 0) anota(bienes, i + ":" + diarioRefs.optLong(i));
        }
        // Piezas de la carta de duelo: equipo y avatar, con un índice corrido entre ambos.
        JSONObject carta = datos.optJSONObject("duelCarta");
        if (carta != null) {
            int cuentaPieza = 0;
            // cuentaPieza keeps counting from equipo into avatares, so after 10 gear pieces the
            // first avatar becomes "10:ref". The 256 cap covers both arrays together.
            for (String hueco : new String[]{"equipo", "avatares"}) {
                JSONArray piezas = carta.optJSONArray(hueco);
                for (int i = 0; piezas != null && i < piezas.length() && cuentaPieza < 256;
                     i++, cuentaPieza++) {
                    JSONObject p = piezas.optJSONObject(i);
                    if (p != null) anota(bienes, cuentaPieza + ":" + p.optLong("ref"));
                }
            }
        }
        // Nothing new to ask, so no background work is queued.
        if (mobs.length() == 0 && bienes.length() == 0) return;

        final String claves = mobs.toString(), clavesBienes = bienes.toString();
        final String idioma = ArranqueGaldeNo.idiomaDelCliente(activity);
        // Both lookups run on the shared single thread, one job at a time, and each returns JSON
        // text. Any failure leaves that result null.
        LECTOR.execute(() -> {
            JSONObject mundo = null;
            JSONArray arr = null;
            try {
                if (!claves.isEmpty())
                    mundo = new JSONObject(Nucleo.mundo(dirCliente, claves, idioma == null ? "" : idioma));
                if (!clavesBienes.isEmpty())
                    arr = new JSONArray(Nucleo.objetos(dirCliente, clavesBienes, idioma == null ? "" : idioma));
            } catch (Throwable ignorada) { }
            final JSONObject traida = mundo;
            final JSONArray traidos = arr;
            // Results are handed back to the main thread before the maps are touched.
            hilo.post(() -> {
                if (traida != null) {
                    JSONObject ms = traida.optJSONObject("mobs");
                    JSONObject rs = traida.optJSONObject("regiones");
                    if (ms != null) {
                        for (Iterator<String> it = ms.keys(); it.hasNext(); ) {
                            String k = it.next();
                            // Keys in the answer are numeric strings and are parsed back to long,
                            // and to int for regions.
                            nombresMob.put(Long.parseLong(k), ms.optString(k));
                        }
                    }
                    if (rs != null) {
                        for (Iterator<String> it = rs.keys(); it.hasNext(); ) {
                            String k = it.next();
                            nombresRegion.put(Integer.parseInt(k), rs.optString(k));
                        }
                    }
                }
                for (int i = 0; traidos != null && i < traidos.length(); i++) {
                    JSONObject ob = traidos.optJSONObject(i);
                    if (ob != null) objetos.put(ob.optLong("id"), ob);
                }
                // Repaints so the new names and icons appear, then notifies alCambiar.
                if (abierto) pinta();
                if (alCambiar != null) alCambiar.run();
            });
        });
    }

    /** Añade la clave a la lista solo si no se había pedido antes. */
    private void anota(StringBuilder sb, String clave) {
        // Set.add returns false for a key already there, which is then skipped. New keys are
        // appended comma-separated.
        if (!pedidosAlCliente.add(clave)) return;
        if (sb.length() > 0) sb.append(',');
        sb.append(clave);
    }

    /**
     * Returns the fallback for a null or empty name.
     */
    private static String nombreODe(String nombre, String alternativo) {
        return nombre == null || nombre.isEmpty() ? alternativo : nombre;
    }

    /**
     * Lookup order: the client catalog name, then the server's name, then "#ref".
     */
    private String nombreMob(long ref, String devuelto) {
        String conocido = nombresMob.get(ref);
        if (conocido != null && !conocido.isEmpty()) return conocido;
        return devuelto == null || devuelto.isEmpty() ? "#" + ref : devuelto;
    }

    /**
     * Unknown regions show as "region N" in the current language.
     */
    private String nombreRegion(int region) {
        String conocido = nombresRegion.get(region);
        return conocido == null || conocido.isEmpty()
                ? t("region ", "región ") + region : conocido;
    }

    // ===== idioma y secciones =====

    private static String pct(long vida, long max) {
        // Rounds up with (vida*100 + m − 1) / m: 1 of 3 gives (100 + 2) / 3 = 34%. A max of 0 or
        // less counts as 1.
        long m = Math.max(1, max);
        long entero = (vida * 100 + m - 1) / m;      // redondeo hacia arriba
        return entero + "%";
    }

    /**
     * Returns an empty object when seccion is out of range, and feed reads that as "ninguno".
     */
    private JSONObject seccionActual() {
        JSONObject s = secciones().optJSONObject(seccion);
        return s == null ? new JSONObject() : s;
    }

    /**
     * Falls back to "ninguno", which no painter or request handles.
     */
    private String feed() { return seccionActual().optString("feed", "ninguno"); }

    private boolean ficha() { return seccionActual().optBoolean("info", false); }

    /** Secciones que no salen como pestaña. */
    private boolean esAparte(JSONObject s) {
        // Only duels and moba are kept out of the tabs.
        String f = s.optString("feed");
        return "duelos".equals(f) || "moba".equals(f);
    }

    /**
     * Custom and titles are recognised by "id", not by feed.
     */
    private static boolean esCustom(JSONObject s) { return "custom".equals(s.optString("id")); }

    private static boolean esTitulos(JSONObject s) { return "titles".equals(s.optString("id")); }

    /**
     * The Spanish text falls back to the English one when "es" is missing.
     */
    private String rotulo(JSONObject categoria) {
        return IdiomaJuego.tr(categoria.optString("en"), categoria.optString("es", categoria.optString("en")));
    }

    /**
     * Takes seconds since the epoch, multiplies them by 1000 for Date, and formats in the device
     * time zone. Zero or negative values give a dash.
     */
    private static String fecha(long epoch) {
        if (epoch <= 0) return "—";
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT)
                .format(new Date(epoch * 1000));
    }

    /**
     * Never null: returns an empty array when data is missing, so callers can loop without checks.
     */
    private JSONArray secciones() {
        JSONArray s = datos == null ? null : datos.optJSONArray("secciones");
        return s == null ? new JSONArray() : s;
    }

    /**
     * Never null: returns an empty object, so optInt and optLong reads give their defaults.
     */
    private JSONObject torre() {
        JSONObject t = datos == null ? null : datos.optJSONObject("torre");
        return t == null ? new JSONObject() : t;
    }

    /**
     * Never null, like torre; an empty object means no room and no vote.
     */
    private JSONObject grupo() {
        JSONObject g = datos == null ? null : datos.optJSONObject("grupo");
        return g == null ? new JSONObject() : g;
    }

    /**
     * Passes both texts to IdiomaJuego.tr, which picks the one to show.
     */
    private String t(String en, String es) {
        return IdiomaJuego.tr(en, es);
    }
}
