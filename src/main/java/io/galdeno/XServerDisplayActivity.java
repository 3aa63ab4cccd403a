/*
 * Builds the X server at the shortcut's screenSize, a GL renderer that draws it, a transparent
 * touch view and an FPS label, then prepares and starts Wine on a background thread. Two modes
 * share this setup: a SesionBanco run owns the overlay, frame ticks, environment and exit, while a
 * game run hands them to VigiaJuego, the game log and the controls. Wine's output lines reach
 * lineaDeWine through ProcessHelper's debug callbacks, and its exit arrives in wineTermino on the
 * process reader thread, which posts any finish to the main thread. The field abierta is set only
 * once onCreate passes its reopen and missing-data checks, and onResume, onPause, onStop and
 * onDestroy do nothing without it.
 */
package io.galdeno;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.galdeno.container.Container;
import io.galdeno.container.ContainerManager;
import io.galdeno.container.Shortcut;
import io.galdeno.core.AppUtils;
import io.galdeno.core.Callback;
import io.galdeno.core.EnvVars;
import io.galdeno.core.GPUHelper;
import io.galdeno.core.ProcessHelper;
import io.galdeno.lanzador.ArranqueGaldeNo;
import io.galdeno.lanzador.BancoGrafico;
import io.galdeno.lanzador.BurbujaSegundoPlano;
import io.galdeno.lanzador.CargaGaldeNo;
import io.galdeno.lanzador.CursorALaVista;
import io.galdeno.lanzador.CursoresGaldeNo;
import io.galdeno.lanzador.EstabilidadJuego;
import io.galdeno.lanzador.IdiomaJuego;
import io.galdeno.lanzador.MandoGaldeNo;
import io.galdeno.lanzador.MenuEscGaldeNo;
import io.galdeno.lanzador.Nucleo;
import io.galdeno.lanzador.PantallaGaldeNo;
import io.galdeno.lanzador.PreparadorArranque;
import io.galdeno.lanzador.RegistroJuego;
import io.galdeno.lanzador.RegistroWine;
import io.galdeno.lanzador.RitmoSesion;
import io.galdeno.lanzador.SesionBanco;
import io.galdeno.lanzador.UbicacionGaldeNo;
import io.galdeno.lanzador.VigiaJuego;
import io.galdeno.lanzador.VozGaldeNo;
import io.galdeno.renderer.GLRenderer;
import io.galdeno.xenvironment.RootFS;
import io.galdeno.xenvironment.WineGuest;
import io.galdeno.xserver.XServer;

import java.io.File;
import java.util.Locale;

/**
 * The game screen: the X server and its renderer, the Wine guest that runs the shortcut's exe, and
 * the launcher's overlays on top. With the graphics-test extras it runs the test session instead.
 */
public class XServerDisplayActivity extends Activity {

    /**
     * Carries work from the Wine thread and the process reader thread back to the main thread,
     * where finish and the vigia exit check run.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private XServer xServer;
    private GLRenderer renderer;
    private FrameLayout capa;
    private VigiaJuego vigia;
    private SesionBanco banco;
    private Container contenedor;
    private Shortcut acceso;
    private String dirCliente;
    /**
     * Written by the launch thread and cleared by the reader thread, but read on the main thread
     * by paraWine, hence volatile.
     */
    private volatile Process wine;
    private boolean abierta;
    /**
     * A single stored instance, so the object removeDebugCallback gets in onDestroy is the same
     * one addDebugCallback registered; a fresh method reference would not match it.
     */
    private final Callback<String> lineaDeWine = this::lineaDeWine;

    /**
     * Given to VigiaJuego; it starts PantallaGaldeNo in a new, cleared task, so back cannot return
     * here, then closes this screen.
     */
    private final Runnable alLogin = () -> {
        startActivity(new Intent(this, PantallaGaldeNo.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    };

    @Override
    protected void onCreate(Bundle saved) {
        IdiomaJuego.prepara(this);
        ArranqueGaldeNo.evitaRecorteCamara(this);
        RitmoSesion.pantallaA60Hz(getWindow());
        super.onCreate(saved);
        boolean esBanco = SesionBanco.esBanco(getIntent());
        // On a reopen, the matching cierraReapertura runs and onCreate returns before abierta is
        // set, so the later lifecycle hooks skip their work.
        if (esBanco ? SesionBanco.esReapertura(this) : PreparadorArranque.esReaperturaDeAndroid(this)) {
            if (esBanco) SesionBanco.cierraReapertura(this);
            else PreparadorArranque.cierraReapertura(this);
            return;
        }
        // The default -1 matches no container that ContainerManager creates, because new ids start
        // at 1, so a missing extra finishes the screen.
        contenedor = buscaContenedor(getIntent().getIntExtra("container_id", -1));
        String ruta = getIntent().getStringExtra("shortcut_path");
        if (contenedor == null || ruta == null) {
            finish();
            return;
        }
        abierta = true;
        acceso = new Shortcut(contenedor, new File(ruta));
        // "1280x720" splits into two parts and gives 1280 by 720; an empty extra splits into a
        // single empty part, as does "1280x720x3" into three parts, and both fall back to 800 by
        // 600.
        String[] pantalla = acceso.getExtra("screenSize").split("x");
        int ancho = pantalla.length == 2 ? Integer.parseInt(pantalla[0]) : 800;
        int alto = pantalla.length == 2 ? Integer.parseInt(pantalla[1]) : 600;

        xServer = new XServer(ancho, alto);
        renderer = new GLRenderer(this, xServer);
        xServer.setRenderer(renderer);
        FrameLayout raiz = new FrameLayout(this);
        raiz.setBackgroundColor(Color.BLACK);
        // The order of addView sets the stacking: renderer at the bottom, the touch view over it,
        // and the FPS label on top at the bottom edge.
        raiz.addView(renderer, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        View tactil = new View(this);
        raiz.addView(tactil, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        TextView fps = new TextView(this);
        fps.setTextColor(Color.YELLOW);
        // Only HUD mode 1 shows the label; it is still updated every frame while hidden.
        fps.setVisibility(contenedor.getHUDMode() == 1 ? View.VISIBLE : View.GONE);
        raiz.addView(fps, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM));
        setContentView(raiz);
        AppUtils.hideSystemUI(this);
        RitmoSesion.ajustaSuperficie(renderer, alto);
        capa = ArranqueGaldeNo.capaOverlay(this);

        if (esBanco) {
            banco = new SesionBanco(this, capa);
        } else {
            // Read only in game mode; arrancaWine later passes the same folder to
            // rotaRegistroDxvk.
            dirCliente = getIntent().getStringExtra("galdeno_dir_cliente");
            RegistroJuego.recuerdaCliente(this, dirCliente);
            vigia = new VigiaJuego(this, alLogin);
            CargaGaldeNo.muestra(this);
            UbicacionGaldeNo.alAbrir(this);
        }
        // Registered in both modes and removed in onDestroy.
        ProcessHelper.addDebugCallback(lineaDeWine);

        CursoresGaldeNo.instala(this, renderer);
        renderer.setCursorVisible(CursorALaVista.seVe(this));
        if (banco != null) banco.conPantalla(renderer);
        else MandoGaldeNo.instala(this, capa, xServer, tactil, fps, vigia);
        // Holds the frames counted and the start of the current window in ms, in an array so the
        // lambda can change them. For example, 58 frames over 1012 ms gives 58 * 1000 / 1012 = 57
        // FPS after integer division, then the window restarts.
        long[] cuenta = {0, System.currentTimeMillis()};
        renderer.setOnFrame(() -> {
            if (vigia != null) vigia.fotograma();
            if (banco != null) banco.fotograma();
            long ahora = System.currentTimeMillis();
            if (++cuenta[0] > 0 && ahora - cuenta[1] >= 1000) {
                fps.setText(String.format(Locale.US, "%d FPS", cuenta[0] * 1000 / (ahora - cuenta[1])));
                cuenta[0] = 0;
                cuenta[1] = ahora;
            }
        });
        // File work and process start stay off the main thread.
        new Thread(this::arrancaWine, "galdeno-wine").start();
    }

    private Container buscaContenedor(int id) {
        for (Container c : new ContainerManager(this).getContainers()) {
            if (c.id == id) return c;
        }
        return null;
    }

    /** Runs on its own thread: sweeps, repairs, builds the environment and starts the guest. */
    private void arrancaWine() {
        // Repairs come before the environment is built, and the DXVK log rotates only for a game.
        PreparadorArranque.barreHuerfanos(this);
        RegistroWine.reponSiRoto(this, contenedor);
        if (banco == null) PreparadorArranque.rotaRegistroDxvk(dirCliente);

        // EnvVars keeps insertion order, and a later put replaces the value of the same name. So
        // entries from galdeno_entorno, RegistroJuego and EstabilidadJuego override the base
        // values set here.
        EnvVars env = new EnvVars();
        File raiz = RootFS.find(this).getRootDir();
        env.put("HOME", contenedor.getRootDir().getPath());
        env.put("TMPDIR", new File(raiz, "tmp").getPath());
        env.put("PATH", "/usr/local/bin:/usr/bin:/bin");
        env.put("DISPLAY", ":0");
        env.put("WINEPREFIX", new File(contenedor.getRootDir(), ".wine").getPath());
        env.put("GALDENO_DRIVER", contenedor.getGraphicsDriver());
        // Joins the wrapper name and its config with one space; an empty config leaves a trailing
        // space.
        env.put("GALDENO_DXWRAPPER", contenedor.getDXWrapper() + " " + contenedor.getDXWrapperConfig());
        if (banco == null) {
            Bundle entorno = getIntent().getBundleExtra("galdeno_entorno");
            if (entorno != null) {
                for (String clave : entorno.keySet()) {
                    // Null values are skipped; any other value is passed as its toString.
                    Object valor = entorno.get(clave);
                    if (valor != null) env.put(clave, valor.toString());
                }
            }
            RegistroJuego.preparaEntorno(this, env);
            EstabilidadJuego.preparaEntorno(this, env);
        } else {
            banco.preparaEntorno(env);
        }

        // The game's log opens as Wine starts, before the guest's first line and its exit.
        if (banco == null) {
            RegistroJuego.empieza(this, GPUHelper.glGetRenderer(this) + " · "
                    + contenedor.getGraphicsDriver() + " · " + contenedor.getDXWrapper());
        }
        wine = WineGuest.start(this, acceso, env, xServer, this::wineTermino);
        // No process started: the game log is closed with a null code and the finish is posted to
        // the main thread.
        if (wine == null) {
            Log.w("GaldeNo", "Wine no arrancó");
            if (banco == null) RegistroJuego.termina(this, null);
            ui.post(this::finish);
            return;
        }
        // The screen may have closed while Wine was being prepared: then the guest stops at once.
        if (isFinishing() || isDestroyed()) paraWine();
    }

    /**
     * Called on the process reader thread for every line. Locale.ROOT keeps the match on "vortek"
     * independent of the device language.
     */
    private void lineaDeWine(String linea) {
        if (linea.toLowerCase(Locale.ROOT).contains("vortek")) BancoGrafico.anotaVortek(this, linea);
    }

    /**
     * Runs on the reader thread after the guest's output ends. A banco run handles the exit
     * itself. A game run closes its log with the exit code, then finishes on the main thread
     * unless vigia.wineTermino returns true.
     */
    private void wineTermino(Integer codigo) {
        wine = null;
        if (banco != null) {
            banco.wineTermino();
            return;
        }
        RegistroJuego.termina(this, codigo);
        ui.post(() -> {
            if (vigia == null || !vigia.wineTermino()) finish();
        });
    }

    private void paraWine() {
        // Reads the volatile field once, so a null written by wineTermino cannot land between the
        // check and destroy.
        Process p = wine;
        if (p != null) p.destroy();
    }

    /** The player leaves the game from the ESC menu. */
    public void saleDelJuego() {
        // Unlike the bubble's salida below, this exit also calls VozGaldeNo.alSalir.
        if (vigia != null) vigia.saleElJugador();
        VozGaldeNo.alSalir(this);
        paraWine();
        finish();
    }

    /**
     * Handed to the background bubble that onStop shows.
     */
    private final BurbujaSegundoPlano.Salida salida = () -> {
        if (vigia != null) vigia.saleElJugador();
        paraWine();
        finish();
    };

    @Override
    protected void onResume() {
        super.onResume();
        if (!abierta) return;
        RitmoSesion.enPrimerPlano(true);
        // A banco run only updates the foreground flag; a game run also resumes Nucleo and vigia
        // and swaps the bubble for the permission offer.
        if (banco != null) return;
        Nucleo.pausa(false);
        vigia.reanuda();
        BurbujaSegundoPlano.quita();
        BurbujaSegundoPlano.ofrecePermiso(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!abierta) return;
        RitmoSesion.enPrimerPlano(false);
        if (banco != null) {
            banco.pausa();
            return;
        }
        Nucleo.pausa(true);
        vigia.pausa();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving a game without finishing (going to the home screen, for example) shows the
        // bubble; a finishing screen or a banco run gets none.
        if (abierta && banco == null && !isFinishing()) BurbujaSegundoPlano.muestra(this, salida);
    }

    @Override
    public void onTrimMemory(int nivel) {
        super.onTrimMemory(nivel);
        // Called for every trim level; nivel is not checked.
        RitmoSesion.sueltaMemoria();
    }

    @Override
    public void onRequestPermissionsResult(int codigo, String[] permisos, int[] concedidos) {
        super.onRequestPermissionsResult(codigo, permisos, concedidos);
        // Both receive every permission result and filter by request code.
        VozGaldeNo.resultado(codigo, concedidos);
        UbicacionGaldeNo.resultado(this, codigo, concedidos);
    }

    @Override
    public void onBackPressed() {
        // A banco run skips on back, a game toggles the ESC menu, and a screen that closed early
        // falls back to the default.
        if (banco != null) banco.salta();
        else if (abierta) MenuEscGaldeNo.alternaSiHay();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!abierta) return;
        ProcessHelper.removeDebugCallback(lineaDeWine);
        // The banco run stops through para alone; a game run also stops Wine and vigia and clears
        // the menu, the bubble and the voice.
        if (banco != null) {
            banco.para();
            return;
        }
        paraWine();
        vigia.para();
        MenuEscGaldeNo.olvida();
        BurbujaSegundoPlano.quita();
        VozGaldeNo.alSalir(this);
    }
}
