/*
 * Builds the touch controller that sits over the game and keeps it in step with the state the
 * channel reports. instala waits until the layer has a size, builds the controller, lets pinta
 * create and place every view at the box the current DistribucionMando gives it, and only then
 * registers the listeners and starts the channel. Each state goes through alCambiar, which
 * repaints bubbles, pages and Ctrl/Alt, then calls aplicaVisibilidad only when its cached summary
 * flags change. The eye toggles a full clear, during which a 300 ms sweep hides every child not on
 * the keep list. reajustaPoderes rebuilds the layout after settings change and reapplies
 * everything.
 */
package io.galdeno.lanzador;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import io.galdeno.XServerDisplayActivity;
import io.galdeno.xserver.XKeycode;
import io.galdeno.xserver.XServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * El mando táctil sobre el juego: burbujas de poderes, páginas, monedas, menú,
 * joystick, teclado y los botones Ctrl, Alt y BUFF, colocados según la distribución
 * vigente y mostrados u ocultados según el estado del canal.
 */
public final class MandoGaldeNo {

    /**
     * Labels of the ten bubbles; its length sets the size of the bubble array, and bubble j shows
     * label j.
     */
    private static final String[] NUMEROS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};

    private final Activity actividad;
    private final FrameLayout capa;
    private final XServer xServer;
    private final MedidasGaldeNo medidas;
    /**
     * One channel per controller; every listener on it is attached in instala.
     */
    private final CanalMando canal = new CanalMando();

    /**
     * Bubble i shows slot base + i, where alCambiar picks the base from the BUFF layer or the
     * channel state.
     */
    private final BurbujasGaldeNo[] burbujas = new BurbujasGaldeNo[NUMEROS.length];

    /** Las cuatro píldoras de paginación F1..F4; se enciende la de la página vista. */
    private final TextView[] paginas = new TextView[4];

    /**
     * The numbered bubbles open configuration with their second handler; this one gets an empty
     * handler.
     */
    private BurbujasGaldeNo autoseleccion;

    /**
     * Both coins are kept in fields so reajustaPoderes can move them to the boxes of a rebuilt
     * layout.
     */
    private View monedaPoderes;
    private View monedaGuia;

    private EscudoPoderes escudo;
    private EscudoFila escudoFila;
    private View berserker;
    private MenuGaldeNo menu;
    private PanelGaldeNo panelSS;
    private MenuEscGaldeNo menuEsc;
    private View volver;

    /**
     * At most one of joystick and marcha exists, chosen in pinta from the cursor setting; the
     * other stays null.
     */
    private JoystickGaldeNo joystick;
    private JoystickMarcha marcha;
    private View voz;
    private OjoGaldeNo ojo;
    /**
     * Set by instala after construction and before pinta; alCambiar checks it for null before use.
     */
    private TactilGaldeNo tactil;

    /**
     * Its layout params always stay at distribucionActual.teclado; colocaTeclado moves it only
     * through translation and scale.
     */
    private View botonTeclado;
    /** Teclas de la fila del teclado: 3 más Ctrl y Alt cuando se muestran. */
    private int teclasFila = 3;
    private TextView ctrl;
    private TextView alt;
    private TextView buff;
    private CajaRevivirGaldeNo revivir;
    private PartyRapidaGaldeNo partyRapida;
    private VentanasPropiasGaldeNo propias;
    private BarraProgresoGaldeNo progreso;
    /**
     * Always shows slot 40, whatever the page or BUFF layer.
     */
    private BurbujasGaldeNo imbue;

    /** Lo último que se aplicó, para no re-aplicar visibilidades cuando nada cambió. */
    private boolean enJuego = true;
    /**
     * Copy of estado.conectado as of the last applied state.
     */
    private boolean conectado;
    /**
     * True while the game has a window open or the Custom panel is open.
     */
    private boolean apartado;
    /**
     * Copy of estado.cajaAbierta; colocaTeclado uses it to move the keyboard button above the
     * powers.
     */
    private boolean caja;
    /**
     * Copy of customAbierta, so a Custom change also counts as a change in alCambiar.
     */
    private boolean despejado;
    /**
     * Box of the game's open window in layer coordinates, or null when the state gives no zone or
     * the game is not ready.
     */
    private DistribucionMando.Caja zonaJuego;
    /**
     * Not part of the cached comparison: flipping it repaints the bubbles with base 41 but does
     * not trigger aplicaVisibilidad by itself.
     */
    private boolean capaBuff;
    /**
     * Tracks whether the key is held down in the X server, so each press gets exactly one release.
     */
    private boolean altApretado;
    private boolean ctrlApretado;
    /**
     * Set by the eye through despeja; while true, only the views accepted by seQuedaEnElDespeje
     * stay visible.
     */
    private boolean despejeTotal;
    /** Si el panel Custom está abierto. */
    private boolean customAbierta;

    /** Cada vista que el despeje total quitó de la vista, para volver a mostrarla. */
    private final Set quitadasPorElDespeje =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private final Handler hiloDespeje = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so removeCallbacks in despeja finds the same Runnable that was posted.
     */
    private final Runnable barreElDespeje = this::barreElDespeje;

    /** La distribución vigente; se recalcula al reajustar los poderes. */
    private DistribucionMando distribucionActual;

    /**
     * Computed once from the measurements; reajustaPoderes does not recompute it.
     */
    private final DistribucionMando.Caja zonaCustom;

    /** Los poderes del mando, que se ocultan mientras hay una ventana encima. */
    private final List grupoPoderes = new ArrayList<>();

    /** Las vistas que solo se muestran en el juego. */
    private final List soloEnJuego = new ArrayList<>();

    /**
     * The touch listener is attached at once, before the layer has a size, so touches reach the
     * mouse before the controller appears. Inside the deferred block, views are created before any
     * listener is registered, because alCambiar writes to them. The listeners are added before
     * canal.arranca().
     */
    public static void instala(Activity actividad, FrameLayout capa, XServer xServer,
                               View vistaTactil, View vistaFps, VigiaJuego vigia) {
        RatonGaldeNo raton = new RatonGaldeNo(xServer, vistaTactil);
        TactilGaldeNo tactil = new TactilGaldeNo(vistaTactil, raton);
        vistaTactil.setOnTouchListener(tactil);
        /* El mando se monta cuando la capa ya tiene medidas. */
        cuandoColocada(capa, () -> {
            MandoGaldeNo mando = new MandoGaldeNo(actividad, capa, xServer);
            // Assigned before pinta so the first alCambiar can already switch how dragging
            // behaves.
            mando.tactil = tactil;
            mando.pinta(raton);
            mando.colocaFps(vistaFps);
            mando.canal.escucha(mando::alCambiar);
            if (vigia != null) mando.canal.escucha(vigia::alEstado);
            mando.canal.escucha(BurbujaSegundoPlano::alEstado);
            Context app = actividad.getApplicationContext();
            mando.canal.escucha(estado -> BotTrasLaVuelta.alEstado(app, estado));
            mando.canal.arranca();
            // Both calls hand the channel boxes from the layout together with the layer height;
            // centro is sent again by reajustaPoderes when the layout changes.
            mando.canal.lado(ManoGaldeNo.zurdo(actividad), mando.distribucionActual.avisos,
                    mando.medidas.alto);
            mando.canal.centro(mando.distribucionActual.sueloVentanas, mando.medidas.alto);
            AvisoVersionGaldeNo.instala(actividad, capa);
        });
    }

    /**
     * cuandoColocada guarantees a positive width and height here, so the measurements and the
     * layout built from them have a real size. dirCliente is null when the intent carries no such
     * extra.
     */
    private MandoGaldeNo(Activity actividad, FrameLayout capa, XServer xServer) {
        this.actividad = actividad;
        this.capa = capa;
        this.xServer = xServer;
        this.medidas = new MedidasGaldeNo(actividad, capa.getWidth(), capa.getHeight());
        this.zonaCustom = VentanaCustomMovil.enCapa(medidas);
        this.distribucionActual = distribucion();
        this.dirCliente = actividad.getIntent().getStringExtra("galdeno_dir_cliente");
    }

    /** El directorio del cliente de esta sesión. */
    private final String dirCliente;

    /** Grosor de los recuadros de vidrio, nunca menos de 2 px. */
    private int grosor() {
        // On a screen where 1.5 dp comes to less than 2 px, the border is still 2 px.
        return Math.max(2, medidas.dp(1.5f));
    }

    /**
     * Depends on handedness, the number of menu buttons, the joystick setting and the power size
     * factor, so a rebuild is needed whenever one of these settings changes.
     */
    private DistribucionMando distribucion() {
        return DistribucionMando.para(medidas, ManoGaldeNo.zurdo(actividad),
                MenuGaldeNo.BOTONES.length, CursorJuego.conAlgunJoystick(actividad),
                AjustesPoderes.TAMANO.factor(actividad));
    }

    /** Corre la acción en cuanto la vista tenga tamaño. */
    private static void cuandoColocada(View vista, Runnable accion) {
        // Reposts itself to the view's queue until both sizes are positive, with no limit on
        // retries.
        if (vista.getWidth() > 0 && vista.getHeight() > 0) {
            accion.run();
        } else {
            vista.post(() -> cuandoColocada(vista, accion));
        }
    }

    /** Coloca un hijo en las coordenadas de la caja sobre la capa del mando. */
    static void coloca(FrameLayout capa, View vista, DistribucionMando.Caja caja) {
        // START|TOP gravity makes the margins count from the layer's top-left corner, so caja.x
        // and caja.y are absolute positions in the layer.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                caja.w, caja.h, Gravity.START | Gravity.TOP);
        lp.leftMargin = caja.x;
        lp.topMargin = caja.y;
        capa.addView(vista, lp);
    }

    /** Lleva con animación una vista colocada en una caja a otra, por traslación y escala. */
    private static void desliza(View vista, DistribucionMando.Caja de,
                                 DistribucionMando.Caja a) {
        // Translation moves the center of box de onto the center of box a, and scale is the ratio
        // of their sizes; with the default center pivot, the scaled view ends up exactly on a.
        // Example: de x=100, w=50 (center 125) and a x=300, w=100 (center 350) give translationX
        // 225 and scaleX 2. The values are absolute, so repeated calls do not add up.
        vista.animate()
             .translationX(centro(a.x, a.w) - centro(de.x, de.w))
             .translationY(centro(a.y, a.h) - centro(de.y, de.h))
             .scaleX((float) a.w / de.w)
             .scaleY((float) a.h / de.h)
             .setDuration(160L);
    }

    /** Como desliza, pero sin animación. */
    private static void pon(View vista, DistribucionMando.Caja de, DistribucionMando.Caja a) {
        vista.setTranslationX(centro(a.x, a.w) - centro(de.x, de.w));
        vista.setTranslationY(centro(a.y, a.h) - centro(de.y, de.h));
        vista.setScaleX((float) a.w / de.w);
        vista.setScaleY((float) a.h / de.h);
    }

    /**
     * Midpoint of a span, in float so an odd width keeps its half pixel.
     */
    private static float centro(int x, int w) {
        return x + w / 2f;
    }

    /**
     * Expects FrameLayout.LayoutParams as set by coloca; translation and scale are left as they
     * are.
     */
    private static void recoloca(View vista, DistribucionMando.Caja caja) {
        if (vista == null) {
            return;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) vista.getLayoutParams();
        lp.width = caja.w;
        lp.height = caja.h;
        lp.leftMargin = caja.x;
        lp.topMargin = caja.y;
        vista.setLayoutParams(lp);
    }

    /** Pone el contador de fps abajo, alineado con la segunda burbuja por el lado más cercano. */
    private void colocaFps(View vista) {
        // Only done when the view's parent is a FrameLayout. Takes the second bubble's box, picks
        // the side of the layer nearer its center, and matches its distance from that edge. The
        // layer's window position is added to turn layer coordinates into the parent's. Example:
        // ancho 1000, bubble x=800, w=100 gives center 850 > 500, so right side with margen 100.
        // With the layer at window x=40 and a parent 1080 wide, rightMargin = 1080 - 40 - 1000 +
        // 100 = 140.
        if (vista != null && vista.getParent() instanceof FrameLayout) {
            DistribucionMando.Caja caja = (DistribucionMando.Caja) distribucionActual.burbujas.get(1);
            int[] posicion = new int[2];
            capa.getLocationInWindow(posicion);
            int x = caja.x;
            int w = caja.w;
            int ancho = medidas.ancho;
            boolean derecha = w / 2 + x > ancho / 2;
            int margen = derecha ? ancho - (x + w) : x;
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    (derecha ? Gravity.END : Gravity.START) | Gravity.BOTTOM);
            if (derecha) {
                lp.rightMargin = ((View) vista.getParent()).getWidth() - posicion[0] - ancho + margen;
            } else {
                lp.leftMargin = posicion[0] + margen;
            }
            lp.bottomMargin = medidas.dp(2f);
            vista.setLayoutParams(lp);
        }
    }

    /**
     * A new window is created on each call and added full size on top of every view already in the
     * layer. It receives the current BUFF layer and the index: the bubble's position, 0 from the
     * coin, 10 from imbue.
     */
    private void abreConfiguracion(int indice) {
        VentanaPoderes poderes = new VentanaPoderes(actividad, medidas, canal, dirCliente, capaBuff,
                indice, canal::refresca);
        capa.addView(poderes, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Compares by identity; a bubble that is not found gets 0, the same as the first bubble.
     */
    private int indiceDe(BurbujasGaldeNo burbuja) {
        for (int i = 0; i < burbujas.length; i++) {
            if (burbujas[i] == burbuja) {
                return i;
            }
        }
        return 0;
    }

    private void aplicaOpacidad() {
        // Read on each call, so a changed opacity setting applies from the next pinta or
        // reajustaPoderes.
        int porcentaje = AjustesPoderes.OPACIDAD.porcentaje(actividad);
        for (BurbujasGaldeNo burbuja : burbujas) {
            if (burbuja != null) {
                burbuja.opacidad(porcentaje);
            }
        }
    }

    /**
     * Views are added in creation order, and a FrameLayout draws later children on top. The menu
     * is therefore at the bottom and the revive box near the top. The last step copies
     * grupoPoderes into soloEnJuego, so any view added to grupoPoderes after it would not get the
     * visibility pass.
     */
    private void pinta(RatonGaldeNo raton) {
        menu = new MenuGaldeNo(capa, distribucionActual, canal, xServer, grosor());
        soloEnJuego.add(menu.boton());

        /* Botón invisible del berserker: un toque manda Tab. */
        berserker = new View(actividad);
        berserker.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            tecla(XKeycode.KEY_TAB);
        });
        coloca(capa, berserker, distribucionActual.berserker);

        // Receives a supplier instead of a box, so it keeps reading the layout after
        // reajustaPoderes replaces it.
        escudo = new EscudoPoderes(actividad, () -> distribucionActual);
        coloca(capa, escudo, distribucionActual.escudo);
        grupoPoderes.add(escudo);

        escudoFila = new EscudoFila(actividad,
                () -> distribucionActual.escudoFila(teclasFila));
        // Placed with the widest row (five keys) and hidden until aplicaVisibilidad shows it while
        // a window is open.
        coloca(capa, escudoFila, distribucionActual.escudoFila(5));
        escudoFila.setVisibility(View.GONE);

        for (int j = 0; j < burbujas.length; j++) {
            // A tap fires the slot the bubble currently shows; the second handler opens
            // configuration at this bubble's index.
            burbujas[j] = new BurbujasGaldeNo(actividad, NUMEROS[j],
                    burbuja -> canal.dispara(burbuja.ranura()),
                    burbuja -> abreConfiguracion(indiceDe(burbuja)));
            coloca(capa, burbujas[j], (DistribucionMando.Caja) distribucionActual.burbujas.get(j));
            grupoPoderes.add(burbujas[j]);
        }
        aplicaOpacidad();

        for (int j = 0; j < paginas.length; j++) {
            final int pagina = j;
            // Label text takes 34% of the box height.
            paginas[j] = vidrio("F" + (j + 1), (DistribucionMando.Caja) distribucionActual.paginas.get(j),
                    0.34f);
            paginas[j].setOnClickListener(v -> {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                canal.pagina(pagina);
            });
            grupoPoderes.add(paginas[j]);
        }

        ImageView configurar = moneda("poderes", distribucionActual.configurar, () -> abreConfiguracion(0));
        monedaPoderes = configurar;
        grupoPoderes.add(monedaPoderes);
        /* Guía: la ventana del juego si el canal la abre; si no, la tecla H. */
        monedaGuia = moneda("guia", distribucionActual.guia, () -> {
            // The key H is sent only when canal.abre returns false.
            if (!canal.abre(241)) tecla(XKeycode.KEY_H);
        });
        grupoPoderes.add(monedaGuia);
        // Checked in order: close the Custom panel when it is open; with a window open and
        // volverPropio, ask the channel to go back; with no window, open the Esc menu. Otherwise,
        // send Esc to the X server.
        volver = moneda("volver", distribucionActual.volver, () -> {
            if (customAbierta && panelSS != null) {
                panelSS.cierraCustom();
            } else if (apartado && canal.estado().volverPropio) {
                canal.volver();
            } else if (!apartado && menuEsc != null) {
                menuEsc.abre();
            } else {
                tecla(XKeycode.KEY_ESC);
            }
        });
        soloEnJuego.add(volver);

        voz = VozGaldeNo.instala(actividad, capa, distribucionActual.voz);
        soloEnJuego.add(voz);

        // The eye reports a full clear through despeja. Its hint view is placed on the layer but
        // kept in no list, so only the sweep hides it.
        OjoGaldeNo ojo = new OjoGaldeNo(actividad, canal, this::despeja);
        this.ojo = ojo;
        coloca(capa, ojo, distribucionActual.ojo);
        grupoPoderes.add(ojo);
        coloca(capa, ojo.pista(), distribucionActual.ojoPista);

        // The joystick is in neither list, so the fade pass never touches it; aplicaVisibilidad
        // resizes and hides it directly. marcha is in grupoPoderes and is also disabled while a
        // window is open.
        if (CursorJuego.conJoystick(actividad)) {
            joystick = new JoystickGaldeNo(actividad, raton);
            coloca(capa, joystick, distribucionActual.joystick);
        } else if (CursorJuego.conMarcha(actividad)) {
            marcha = new JoystickMarcha(actividad, canal);
            coloca(capa, marcha, distribucionActual.joystick);
            grupoPoderes.add(marcha);
        }

        TecladoGaldeNo teclado = new TecladoGaldeNo(actividad, capa, xServer.keyboard);
        // The keyboard button acts only while the channel is connected and ready.
        botonTeclado = teclado.boton(grosor(), () -> {
            CanalMando.Estado estado = canal.estado();
            return estado.conectado && estado.listo;
        });
        coloca(capa, botonTeclado, distribucionActual.teclado);
        /* Ctrl y Alt se mantienen apretados hasta el segundo toque; nacen ocultos. */
        ctrl = vidrio("Ctrl", distribucionActual.ctrl, 0.30f);
        ctrl.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            aprietaCtrl(!ctrlApretado);
        });
        ctrl.setVisibility(View.GONE);
        alt = vidrio("Alt", distribucionActual.alt, 0.30f);
        alt.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            aprietaAlt(!altApretado);
        });
        alt.setVisibility(View.GONE);
        ChatGaldeNo chat = ChatGaldeNo.instala(actividad, capa, medidas, distribucionActual.chat,
                medidas.alto, teclado, canal,
                () -> {
                    CanalMando.Estado estado = canal.estado();
                    return estado.conectado && estado.listo;
                });
        grupoPoderes.add(chat.vista());

        // Each tap flips the layer and reruns alCambiar with the last state, so the bubbles switch
        // at once between base 41 and the channel's base without waiting for a new state.
        buff = vidrio("BUFF", distribucionActual.buff, 0.20f);
        buff.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            capaBuff = !capaBuff;
            buff.setBackground(EstiloMando.vidrio(grosor(), capaBuff));
            alCambiar(canal.estado());
        });

        // Configuration index 10 comes after the ten numbered bubbles, which use 0 to 9.
        imbue = new BurbujasGaldeNo(actividad, "", b -> canal.dispara(40),
                b -> abreConfiguracion(10));
        coloca(capa, imbue, distribucionActual.imbue);

        autoseleccion = new BurbujasGaldeNo(actividad, "", b -> canal.autoSelecciona(),
                b -> { });
        coloca(capa, autoseleccion, distribucionActual.autoseleccion);
        autoseleccion.muestra(0, AssetsMando.de(actividad, "menu/autoselect.png"), false);

        progreso = new BarraProgresoGaldeNo(actividad);
        coloca(capa, progreso, distribucionActual.progreso);
        soloEnJuego.add(progreso);

        MarcadorFtwGaldeNo.instala(actividad, capa, medidas, canal,
                distribucionActual.zonaFtw.x, distribucionActual.zonaFtw.y,
                distribucionActual.zonaFtw.w, distribucionActual.zonaFtw.h);
        partyRapida = PartyRapidaGaldeNo.instala(actividad, capa, medidas, canal, distribucionActual);
        propias = VentanasPropiasGaldeNo.instala(actividad, capa, medidas,
                distribucionActual.sueloVentanas, canal, dirCliente);

        HordaGaldeNo.instala(actividad, capa, medidas, distribucionActual.zonaFtw);

        VentanaBotGaldeNo bot = VentanaBotGaldeNo.instala(actividad, capa, medidas,
                canal, dirCliente);
        menu.alAbrirBot(bot::abre);

        panelSS = PanelGaldeNo.instala(actividad, capa, medidas, canal, dirCliente);
        menu.alAbrirGaldeNo(panelSS::abreSiPuede);
        menu.alAbrirSeccion(panelSS::abreSolo);
        // Stores the panel's open state and reruns alCambiar so the despejado flag and the layout
        // follow.
        panelSS.alCustom((Consumer<Boolean>) abierto -> {
            customAbierta = abierto;
            alCambiar(canal.estado());
        });

        VentanaMallGaldeNo mall = VentanaMallGaldeNo.instala(actividad, capa, medidas, canal, panelSS,
                dirCliente);
        menu.alAbrirMall(mall::abreSiPuede);

        // Callbacks, in order: open the game's window 240, leave the game (through saleDelJuego
        // when the activity is XServerDisplayActivity, otherwise finish), rebuild the powers'
        // layout, and apply the cursor setting.
        menuEsc = MenuEscGaldeNo.instala(actividad, capa, medidas,
                () -> canal.abre(240),
                () -> {
                    if (actividad instanceof XServerDisplayActivity) {
                        ((XServerDisplayActivity) actividad).saleDelJuego();
                    } else {
                        actividad.finish();
                    }
                },
                this::reajustaPoderes,
                () -> CursorALaVista.aplica(actividad, xServer.getRenderer()));
        menu.alAbrirSistema(menuEsc::abre);

        /* Caja de revivir: centrada arriba, con la proporción 1024x225 de su imagen. */
        revivir = new CajaRevivirGaldeNo(actividad, canal::revive);
        // Width is 48% of the layer, capped at 560 dp; height keeps the image ratio. Example:
        // ancho 2000 with a cap above 960 gives rw 960, and rh = round(225 × 960 / 1024) =
        // round(210.94) = 211. The box is placed at x (2000 - 960) / 2 = 520, at 12% of the
        // height.
        int rw = Math.min(Math.round(medidas.ancho * 0.48f), medidas.dp(560f));
        int rh = Math.round(225f * rw / 1024f);
        coloca(capa, revivir, new DistribucionMando.Caja(
                (medidas.ancho - rw) / 2f, medidas.alto * 0.12f, rw, rh));

        grupoPoderes.add(buff);
        grupoPoderes.add(imbue);
        grupoPoderes.add(autoseleccion);
        soloEnJuego.addAll(grupoPoderes);
    }

    /** Crea un botón-moneda con su imagen del menú y lo pone en su sitio. */
    private ImageView moneda(String nombre, DistribucionMando.Caja caja, Runnable alTocar) {
        // FIT_CENTER keeps the image's proportions inside the box.
        ImageView m = new ImageView(actividad);
        m.setImageBitmap(AssetsMando.de(actividad, "menu/" + nombre + ".png"));
        m.setScaleType(ImageView.ScaleType.FIT_CENTER);
        m.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            alTocar.run();
        });
        coloca(capa, m, caja);
        return m;
    }

    /** Un botón de vidrio sobre la capa, con la etiqueta centrada. */
    private TextView vidrio(String texto, DistribucionMando.Caja caja, float fraccionTexto) {
        TextView vidrio = new TextView(actividad);
        vidrio.setText(texto);
        vidrio.setGravity(Gravity.CENTER);
        vidrio.setTextColor(0xFFEADCB4);
        vidrio.setTypeface(Marca.titulos(actividad));
        // Text size is in pixels, as a fraction of the box height: a 100 px box with fraction 0.30
        // gives 30 px.
        vidrio.setTextSize(TypedValue.COMPLEX_UNIT_PX, caja.h * fraccionTexto);
        vidrio.setShadowLayer(3f, 0f, 1f, 0xCC000000);
        vidrio.setBackground(EstiloMando.vidrio(grosor(), false));
        coloca(capa, vidrio, caja);
        return vidrio;
    }

    /** Pulsación y suelta de una tecla en el servidor X. */
    private void tecla(XKeycode k) {
        // Press and release are sent back to back, so the key is never left held.
        xServer.injectKeyPress(k);
        xServer.injectKeyRelease(k);
    }

    private void aprietaCtrl(boolean apretado) {
        // Repeated calls with the same value do nothing, so alCambiar can call this with false on
        // every state without sending extra releases.
        if (apretado == ctrlApretado) {
            return;
        }
        ctrlApretado = apretado;
        if (apretado) {
            xServer.injectKeyPress(XKeycode.KEY_CTRL_L);
        } else {
            xServer.injectKeyRelease(XKeycode.KEY_CTRL_L);
        }
        ctrl.setBackground(EstiloMando.vidrio(grosor(), apretado));
    }

    private void aprietaAlt(boolean apretado) {
        if (apretado == altApretado) {
            return;
        }
        altApretado = apretado;
        if (apretado) {
            xServer.injectKeyPress(XKeycode.KEY_ALT_L);
        } else {
            xServer.injectKeyRelease(XKeycode.KEY_ALT_L);
        }
        alt.setBackground(EstiloMando.vidrio(grosor(), apretado));
    }

    /** Pinta en la burbuja el icono y el enfriamiento de la ranura, o la vacía. */
    private void muestra(BurbujasGaldeNo burbuja, CanalMando.Estado estado, int indice) {
        // A slot that is null or empty clears the bubble and resets the cooldown to zero.
        // Otherwise the icon reaches the bubble through a callback, and imbue is left out of the
        // BUFF highlight only in that branch.
        CanalMando.Ranura ranura = estado.ranura(indice);
        if (ranura != null && !ranura.vacia()) {
            burbuja.enfriamiento(ranura.enfriamientoMs, ranura.enfriamientoTotalMs);
            AssetsMando.icono(actividad, dirCliente, ranura.icono,
                    bitmap -> burbuja.muestra(indice, bitmap, capaBuff && burbuja != imbue));
            return;
        }
        burbuja.muestra(indice, null, capaBuff);
        burbuja.enfriamiento(0L, 0L);
    }

    /** Repinta con el estado del canal y reaplica visibilidades si algo cambió. */
    private void alCambiar(CanalMando.Estado estado) {
        // With BUFF on, the ten bubbles show slots 41 to 50; otherwise they show baseCapa1(estado)
        // + 0 to 9.
        int base = capaBuff ? 41 : CanalMando.baseCapa1(estado);
        for (int i = 0; i < burbujas.length; i++) {
            muestra(burbujas[i], estado, base + i);
        }
        muestra(imbue, estado, 40);

        if (progreso != null) {
            progreso.muestra(estado.conectado && estado.listo ? estado.progreso : null);
        }
        if (revivir != null) {
            revivir.muestra(estado.conectado && estado.listo
                    ? estado.revivir : Collections.emptyList());
        }

        for (int j = 0; j < paginas.length; j++) {
            paginas[j].setBackground(EstiloMando.vidrioPagina(grosor(), j == estado.pagina));
        }

        /* Ctrl con la tienda o el almacén abiertos; Alt también con la bolsa del pet. */
        boolean listo = estado.conectado && estado.listo;
        // conAlt is always true when conCtrl is, so the row has 5 keys with both, 4 with Alt only
        // and 3 with neither. With Ctrl hidden, Alt is shifted onto Ctrl's spot by the difference
        // of their x positions.
        boolean conCtrl = listo && (estado.tiendaAbierta || estado.almacenAbierto);
        if (!conCtrl) {
            aprietaCtrl(false);
        }
        ctrl.setVisibility(conCtrl ? View.VISIBLE : View.GONE);
        boolean conAlt = conCtrl || (listo && estado.bolsaPetAbierta);
        if (!conAlt) {
            aprietaAlt(false);
        }
        alt.setVisibility(conAlt ? View.VISIBLE : View.GONE);
        alt.setTranslationX(conCtrl ? 0f : distribucionActual.ctrl.x - distribucionActual.alt.x);
        int teclas = (conCtrl ? 1 : 0) + 3 + (conAlt ? 1 : 0);

        // False only while connected but not ready; a disconnected controller still counts as in
        // the game.
        boolean juego = !estado.conectado || estado.listo;
        boolean ventana = estado.ventanaAbierta || customAbierta;
        if (tactil != null) {
            // Dragging acts as the mouse while connected and either not ready or under a window.
            tactil.arrastraComoRaton(estado.conectado && (!estado.listo || ventana));
            tactil.customizando(customAbierta && estado.conectado && estado.listo);
        }

        // The zone holds fractions of the game size as [x0, y0, x1, y1]. Example: {0.25, 0.1,
        // 0.75, 0.6} with an 800x600 game gives x 200, y 60, w 400, h 300, which deJuego turns
        // into a layer box.
        float[] zona = listo ? estado.zonaJuego : null;
        DistribucionMando.Caja cajaJuego = null;
        if (zona != null) {
            cajaJuego = medidas.deJuego(medidas.anchoJuego * zona[0], medidas.altoJuego * zona[1],
                    medidas.anchoJuego * (zona[2] - zona[0]), (zona[3] - zona[1]) * medidas.altoJuego);
        }
        boolean mismaZona = cajaJuego == null ? zonaJuego == null : cajaJuego.igual(zonaJuego);
        // Compares everything aplicaVisibilidad depends on, so no fades or moves happen when
        // nothing changed. Repainting above has already happened either way.
        if (juego == enJuego
                && ventana == apartado
                && estado.cajaAbierta == caja
                && estado.conectado == conectado
                && customAbierta == despejado
                && mismaZona
                && teclas == teclasFila) {
            return;
        }
        teclasFila = teclas;
        enJuego = juego;
        conectado = estado.conectado;
        apartado = ventana;
        caja = estado.cajaAbierta;
        despejado = customAbierta;
        zonaJuego = cajaJuego;
        aplicaVisibilidad();
    }

    private void aplicaVisibilidad() {
        boolean despejar = enJuego && despejado;
        // A full clear is released through the eye when the game is left or a window opens.
        if (despejeTotal && (!enJuego || apartado) && ojo != null) ojo.suelta();

        // With a window open, the progress bar hides if the keyboard row for the current key count
        // overlaps it.
        boolean cubreLaFila = enJuego && apartado
                && distribucionActual.filaDe(teclasFila).pisa(distribucionActual.progreso);
        if (!enJuego || tapado(menu.boton())) {
            menu.cierra();
        }

        for (View v : (List<View>) soloEnJuego) {
            boolean libre = enJuego
                    && (!apartado || !grupoPoderes.contains(v))
                    && !tapado(v)
                    && !(cubreLaFila && v == progreso)
                    && (!despejeTotal || seQuedaEnElDespeje(v));
            // Cancelling first stops an earlier fade-out's end action from setting INVISIBLE after
            // a fade-in has started. The end action runs only when the animation ends normally. A
            // view is made VISIBLE before fading in so the fade can be seen.
            v.animate().cancel();
            if (!libre) {
                v.animate().alpha(0f).setDuration(120).withEndAction(
                        () -> v.setVisibility(View.INVISIBLE));
            } else {
                v.setVisibility(View.VISIBLE);
                v.animate().alpha(1f).setDuration(120);
            }
        }

        /* En el juego el joystick ocupa su caja; fuera de él, toda la capa. */
        if (joystick != null) {
            FrameLayout.LayoutParams jp = (FrameLayout.LayoutParams)
                    joystick.getLayoutParams();
            if (enJuego) {
                DistribucionMando.Caja caja = distribucionActual.joystick;
                jp.width = caja.w;
                jp.height = caja.h;
                jp.leftMargin = caja.x;
                jp.topMargin = caja.y;
            } else {
                jp.width = FrameLayout.LayoutParams.MATCH_PARENT;
                jp.height = FrameLayout.LayoutParams.MATCH_PARENT;
                jp.leftMargin = 0;
                jp.topMargin = 0;
            }
            joystick.setLayoutParams(jp);
            // Outside the game the joystick covers the whole layer.
            joystick.pantallaCompleta(!enJuego);
            // Hidden only when the Custom panel is open in the game and the joystick's box
            // overlaps the Custom zone.
            joystick.setVisibility(despejar && distribucionActual.joystick.pisa(zonaCustom)
                    ? View.INVISIBLE : View.VISIBLE);
        }
        if (marcha != null) {
            marcha.habilitado(enJuego && !apartado);
        }

        boolean enVentana = enJuego && apartado;
        // The Custom clear takes priority over an open window. Both buttons slide from their fixed
        // layout boxes, which is why tapado ignores their layout params.
        DistribucionMando.Caja caja = despejar ? distribucionActual.volverDespejado
                : enVentana ? distribucionActual.volverApartado : distribucionActual.volver;
        DistribucionMando.Caja cajaVoz = despejar ? distribucionActual.vozDespejada
                : enVentana ? distribucionActual.vozApartada : distribucionActual.voz;
        desliza(volver, distribucionActual.volver, caja);
        desliza(voz, distribucionActual.voz, cajaVoz);
        escudoFila.setVisibility(enVentana && !despejar ? View.VISIBLE : View.GONE);
        berserker.setVisibility(bajoUnaVentana(distribucionActual.berserker) ? View.GONE : View.VISIBLE);
        if (partyRapida != null) {
            partyRapida.tapada(bajoUnaVentana(distribucionActual.party));
        }
        colocaTeclado();
    }

    /** Si la caja queda bajo la zona Custom despejada o bajo la ventana abierta del juego. */
    private boolean bajoUnaVentana(DistribucionMando.Caja caja) {
        if (!enJuego) {
            return false;
        }
        if (despejado && caja.pisa(zonaCustom)) {
            return true;
        }
        return apartado && zonaJuego != null && caja.pisa(zonaJuego);
    }

    private boolean tapado(View vista) {
        if (vista != volver && vista != voz) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) vista.getLayoutParams();
            // Views sized by WRAP_CONTENT or MATCH_PARENT have negative width or height here, and
            // are never counted as covered.
            if (lp.width > 0 && lp.height > 0) {
                return bajoUnaVentana(new DistribucionMando.Caja(lp.leftMargin, lp.topMargin,
                        lp.width, lp.height));
            }
        }
        return false;
    }

    /**
     * In the game and connected: above a window when one is open, above the powers when the box is
     * open, otherwise hidden. Outside the game or disconnected, it uses its normal box. Any
     * destination under the open Custom zone is hidden too.
     */
    private void colocaTeclado() {
        DistribucionMando.Caja destino;
        if (enJuego && conectado) {
            if (apartado) {
                destino = distribucionActual.tecladoApartado;
            } else if (caja) {
                destino = distribucionActual.tecladoSobrePoderes;
            } else {
                destino = null;
            }
        } else {
            destino = distribucionActual.teclado;
        }
        DistribucionMando.Caja donde = null;
        if (destino == null || !enJuego || !despejado || !destino.pisa(zonaCustom)) {
            donde = destino;
        }
        botonTeclado.animate().cancel();
        if (donde == null) {
            botonTeclado.setVisibility(View.GONE);
            return;
        }
        botonTeclado.setVisibility(View.VISIBLE);
        pon(botonTeclado, distribucionActual.teclado, donde);
    }

    /** Las vistas que siguen a la vista durante el despeje total. */
    private boolean seQuedaEnElDespeje(View vista) {
        // Compares by identity; joystick or marcha may be null, which never matches a real child.
        if (vista == ojo || vista == autoseleccion || vista == joystick || vista == marcha
                || vista == buff || vista == imbue || vista == escudo) {
            return true;
        }
        for (BurbujasGaldeNo burbuja : burbujas) {
            if (vista == burbuja) {
                return true;
            }
        }
        for (TextView pagina : paginas) {
            if (vista == pagina) {
                return true;
            }
        }
        return false;
    }

    private void despeja(boolean despejeTotal) {
        this.despejeTotal = despejeTotal;
        // Removing the pending sweep first keeps a single sweep chain running at a time.
        hiloDespeje.removeCallbacks(barreElDespeje);
        if (despejeTotal) {
            barreElDespeje();
        } else {
            for (View v : (Set<View>) quitadasPorElDespeje) {
                // Only views still INVISIBLE are restored; a view set GONE elsewhere keeps that
                // state.
                if (v.getVisibility() == View.INVISIBLE) {
                    v.setVisibility(View.VISIBLE);
                }
            }
            quitadasPorElDespeje.clear();
        }
        aplicaVisibilidad();
    }

    /** Mientras dure el despeje total, oculta cada 300 ms lo que no deba quedarse. */
    private void barreElDespeje() {
        if (!despejeTotal || actividad.isFinishing() || actividad.isDestroyed()) {
            return;
        }
        for (int i = 0; i < capa.getChildCount(); i++) {
            View hijo = capa.getChildAt(i);
            // Only VISIBLE children are touched, and the identity set ignores a view hidden again
            // on a later pass.
            if (hijo.getVisibility() == View.VISIBLE && !seQuedaEnElDespeje(hijo)) {
                hijo.animate().cancel();
                hijo.setVisibility(View.INVISIBLE);
                quitadasPorElDespeje.add(hijo);
            }
        }
        // Repeats every 300 ms to catch views shown or added after the last pass. The chain stops
        // at the first run after despejeTotal turns false or the activity finishes.
        hiloDespeje.postDelayed(barreElDespeje, 300L);
    }

    /** Recalcula la distribución y recoloca los poderes tras cambiar sus ajustes. */
    private void reajustaPoderes() {
        // Views outside these calls, such as BUFF, imbue, the keyboard button and the joystick,
        // keep the boxes pinta gave them.
        aplicaOpacidad();
        distribucionActual = distribucion();
        for (int i = 0; i < burbujas.length; i++) {
            recoloca(burbujas[i], (DistribucionMando.Caja) distribucionActual.burbujas.get(i));
        }
        for (int j = 0; j < paginas.length; j++) {
            DistribucionMando.Caja cajaPagina = (DistribucionMando.Caja) distribucionActual.paginas.get(j);
            recoloca(paginas[j], cajaPagina);
            paginas[j].setTextSize(TypedValue.COMPLEX_UNIT_PX, cajaPagina.h * 0.34f);
        }
        recoloca(escudo, distribucionActual.escudo);
        recoloca(monedaPoderes, distribucionActual.configurar);
        recoloca(monedaGuia, distribucionActual.guia);
        recoloca(volver, distribucionActual.volver);
        recoloca(voz, distribucionActual.voz);
        recoloca(ojo, distribucionActual.ojo);
        recoloca(ojo.pista(), distribucionActual.ojoPista);
        recoloca(escudoFila, distribucionActual.escudoFila(5));
        recoloca(ctrl, distribucionActual.ctrl);
        recoloca(alt, distribucionActual.alt);
        ctrl.setTextSize(TypedValue.COMPLEX_UNIT_PX, distribucionActual.ctrl.h * 0.3f);
        alt.setTextSize(TypedValue.COMPLEX_UNIT_PX, distribucionActual.alt.h * 0.3f);
        // Sends the new floor for windows to the channel and to the own windows.
        canal.centro(distribucionActual.sueloVentanas, medidas.alto);
        if (propias != null) {
            propias.cambiaSuelo(distribucionActual.sueloVentanas);
        }
        alCambiar(canal.estado());
        // alCambiar may stop early when no flag changed, so visibility is applied explicitly to
        // move back, voice and keyboard onto the new boxes.
        aplicaVisibilidad();
    }
}
