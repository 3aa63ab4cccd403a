package io.galdeno.lanzador;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import io.galdeno.XServerDisplayActivity;
import io.galdeno.container.Container;
import io.galdeno.container.ContainerManager;
import io.galdeno.container.GraphicsDrivers;
import io.galdeno.container.Shortcut;
import io.galdeno.core.Callback;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Orquesta «jugar»: contenedor de Wine con el runtime y el cliente
 * instalados dentro, resolución a la pantalla del aparato y lanzamiento.
 */
public abstract class ArranqueGaldeNo {

    /**
     * Añade por encima del contenido una capa transparente a pantalla
     * completa, que no toma toques ni foco, para superponer vistas.
     */
    public static FrameLayout capaOverlay(Activity act) {
        FrameLayout capa = new FrameLayout(act);
        // Neither clickable nor focusable, so touches and focus reach the content underneath.
        capa.setClickable(false);
        capa.setFocusable(false);
        act.addContentView(capa, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return capa;
    }

    /**
     * Busca el contenedor «Sand & Steel» y lo pone al día; si no existe, lo
     * crea. El callback recibe el contenedor, o null si no se pudo preparar.
     */
    public static void contenedor(Context c, Callback<Container> callback) {
        ContainerManager manager = new ContainerManager(c);
        // Looked up by exact name; the first match wins. An existing container gets the fps
        // counter and engine settings brought up to date before the callback sees it.
        for (Container contenedor : manager.getContainers()) {
            if ("Sand & Steel".equals(contenedor.getName())) {
                conContadorDeFps(contenedor);
                conMotor(c, contenedor);
                callback.call(contenedor);
                return;
            }
        }
        // These settings must match the ones conMotor enforces: the same component list and theme
        // strings appear there twice, and all copies have to change together.
        JSONObject datos = new JSONObject();
        try {
            datos.put("name", "Sand & Steel");
            datos.put("screenSize", pantallaWine(c));
            datos.put("dxwrapper", traductorDirect3D(c));
            datos.put("dxwrapperConfig", PerfilDispositivo.traductor(c).configContenedor());
            datos.put("graphicsDriver", GraphicsDrivers.getDefaultDriver(c));
            datos.put("wincomponents",
                    "direct3d=0,directsound=1,directmusic=0,directshow=0,directplay=0,xaudio=0,vcrun2005=0,vcrun2010=0,wmdecoder=0");
            datos.put("desktopTheme", "DARK,COLOR,#110C08");
            datos.put("hudMode", 1);
        } catch (JSONException e) {
            // The callback receives null when the data can't be built. Otherwise it gets the
            // result of the asynchronous creation.
            callback.call(null);
            return;
        }
        manager.createContainerAsync(datos, callback);
    }

    /** Deja el contador de fps encendido en el contenedor. */
    private static void conContadorDeFps(Container contenedor) {
        // Saves only when the mode actually changes, so a normal launch writes nothing.
        if (contenedor.getHUDMode() == 1) return;
        contenedor.setHUDMode((byte) 1);
        contenedor.saveData();
    }

    /**
     * Pone el driver gráfico, el traductor de Direct3D, los componentes de
     * Windows y el tema del escritorio que tocan a este aparato; sólo guarda
     * si algo cambió.
     */
    static void conMotor(Context c, Container contenedor) {
        String driver = GraphicsDrivers.getDefaultDriver(c);
        TraductorD3D traductor = PerfilDispositivo.traductor(c);
        String wrapper = traductor.wrapper;
        String configWrapper = traductor.configContenedor();
        String configDriver;
        // With Turnip the driver config comes from PresentacionTurnip. Otherwise it is derived
        // from the container's current config.
        if (PresentacionTurnip.enTurnip(c)) {
            configDriver = PresentacionTurnip.config(c);
        } else {
            configDriver = MemoriaVortek.deSerie(contenedor.getGraphicsDriverConfig());
        }
        // All six values must match to skip the update. Any difference rewrites them all with a
        // single save.
        if (driver.equals(contenedor.getGraphicsDriver()) && wrapper.equals(contenedor.getDXWrapper())
                && configWrapper.equals(contenedor.getDXWrapperConfig())
                && configDriver.equals(contenedor.getGraphicsDriverConfig())
                && "direct3d=0,directsound=1,directmusic=0,directshow=0,directplay=0,xaudio=0,vcrun2005=0,vcrun2010=0,wmdecoder=0"
                .equals(contenedor.getWinComponents())
                && "DARK,COLOR,#110C08".equals(contenedor.getDesktopTheme())) {
            return;
        }
        contenedor.setGraphicsDriver(driver);
        contenedor.setGraphicsDriverConfig(configDriver);
        contenedor.setDXWrapper(wrapper);
        contenedor.setDXWrapperConfig(configWrapper);
        contenedor.setWinComponents(
                "direct3d=0,directsound=1,directmusic=0,directshow=0,directplay=0,xaudio=0,vcrun2005=0,vcrun2010=0,wmdecoder=0");
        contenedor.setDesktopTheme("DARK,COLOR,#110C08");
        contenedor.saveData();
    }

    /** Carpeta del cliente dentro del disco C: del contenedor. */
    public static File dirCliente(Container contenedor) {
        return new File(contenedor.getRootDir(), ".wine/drive_c/GaldeNo");
    }

    /**
     * Escribe el acceso directo .desktop que abre el ejecutable con sus
     * argumentos y resolución. Devuelve el error, o null si todo fue bien.
     */
    static String escribeAcceso(Container contenedor, File acceso, String exe, String args, String pantalla) {
        // Each backslash in exe is written as four. The read-back check below confirms the result.
        // StartupWMClass is the file name after the last backslash, e.g. "ss-session.exe".
        String texto = "[Desktop Entry]\nName=Sand & Steel\nExec=wine " + exe.replace("\\", "\\\\\\\\")
                + "\nType=Application\nStartupWMClass=" + exe.substring(exe.lastIndexOf('\\') + 1)
                + "\n\n[Extra Data]\nexecArgs=" + args + "\nforceFullscreen=0\nscreenSize=" + pantalla + "\n";
        try (FileOutputStream salida = new FileOutputStream(acceso)) {
            salida.write(texto.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return "no se pudo escribir el acceso directo";
        }
        // Comprueba que Winlator lee la misma ruta que se escribió.
        Shortcut atajo = new Shortcut(contenedor, acceso);
        // Case-insensitive, as befits a Windows path.
        if (!exe.equalsIgnoreCase(atajo.path)) {
            return "ruta del lanzador mal formada (" + atajo.path + ")";
        }
        return null;
    }

    // Alto del juego guardado en Ajustes; 600 de serie.
    static int altoJuego(Context c) {
        // The raw value may exceed the screen; conProporcion clamps it to the short side.
        return c.getSharedPreferences("galdeno", Context.MODE_PRIVATE)
                .getInt("alto", 600);
    }

    /**
     * Resolución con la proporción real de la pantalla a un alto dado, sin
     * pasar del lado corto.
     */
    static String resolucionPara(Context c, int altoRaw) {
        return conProporcion(c, altoRaw);
    }

    static String resolucion(Context c) {
        return conProporcion(c, altoJuego(c));
    }

    static String pantallaWine(Context c) {
        return resolucion(c);
    }

    static String traductorDirect3D(Context c) {
        return PerfilDispositivo.traductorD3D(c);
    }

    /**
     * Example: 2400x1080 screen, 80 px cutout, alto 600. largo = 2320 and corto = 1080, so ancho =
     * round(600*2320/1080) = 1289, rounded down to even 1288, giving "1288x600". An alto of 1200
     * would be cut to 1080.
     */
    private static String conProporcion(Context c, int altoRaw) {
        int ancho, alto;
        Display d = ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        DisplayMetrics m = new DisplayMetrics();
        // El borde real de la pantalla, no solo el área disponible.
        d.getRealMetrics(m);
        // Ancho = lado mayor, alto = lado menor; el alto pedido no pasa del
        // lado menor de la pantalla.
        int largo = Math.max(m.widthPixels, m.heightPixels)
                - recorteCamara(d); // lo que se come la muesca
        int corto = Math.min(m.widthPixels, m.heightPixels);
        alto = Math.min(altoRaw, corto);
        ancho = Math.round((float) alto * largo / corto);
        ancho = ancho & ~1; // par, redondeando hacia abajo
        return ancho + "x" + alto;
    }

    /** La ventana no ocupa nunca la zona de la muesca o el agujero de la cámara. */
    public static void evitaRecorteCamara(Activity act) {
        // layoutInDisplayCutoutMode exists only from API 28.
        if (Build.VERSION.SDK_INT < 28) return;
        WindowManager.LayoutParams lp = act.getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        act.getWindow().setAttributes(lp);
    }

    /**
     * Píxeles que la muesca o el agujero de la cámara quitan por el lado que
     * más quitan. 0 sin recorte o antes de Android 10.
     */
    static int recorteCamara(Display d) {
        // Display.getCutout exists only from API 29.
        if (Build.VERSION.SDK_INT < 29) return 0;
        DisplayCutout c = d.getCutout();
        if (c == null) return 0;
        // The largest inset is subtracted from the long side, whichever edge the cutout sits on.
        return Math.max(Math.max(c.getSafeInsetTop(), c.getSafeInsetBottom()),
                        Math.max(c.getSafeInsetLeft(), c.getSafeInsetRight()));
    }

    /** Índice de idioma para el cliente del juego. */
    static String idiomaDelCliente(Context c) {
        return IdiomaJuego.indiceDelCliente(c);
    }

    /** Apaga todos los efectos de postproceso en el entorno del juego. */
    private static void apagaPostProceso(Bundle entorno) {
        // Every effect key is set to "0" explicitly rather than left absent.
        String[] claves = {"SS_FX_CAS", "SS_FX_SMAA", "SS_FX_HDR", "SS_FX_DEBAND",
                "SS_FX_CURVAS", "SS_FX_BLOOM", "SS_FX_DEPTH", "SS_FX_BRILLO"};
        for (String clave : claves) entorno.putString(clave, "0");
    }

    /** Lado menor de la pantalla en píxeles reales. */
    static int ladoCorto(Context c) {
        Display d = ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics m = new DisplayMetrics();
        d.getRealMetrics(m);
        return Math.min(m.widthPixels, m.heightPixels);
    }

    /** Tope de fps y caché del juego: la mitad en modo bajo. */
    private static void fijaPresupuesto(Bundle entorno, boolean bajo) {
        // Low mode halves both: 30 fps and 48 MB instead of 60 and 96.
        entorno.putString("SS_FPS_MAX", bajo ? "30" : "60");
        entorno.putString("SS_CACHE_MB", bajo ? "48" : "96");
    }

    /**
     * Prepara el contenedor y el cliente y lanza el juego. Devuelve el
     * error, o null si se lanzó.
     */
    public static String lanza(Activity act, Container c, Bundle entorno) {
        conMotor(act, c);
        // Width first, then height, as built by conProporcion. The .desktop file below recomputes
        // the same string through pantallaWine.
        String[] res = resolucion(act).split("x");
        File dir = dirCliente(c);
        // The runtime goes in first. Any error stops the launch before the client config is
        // touched.
        String err = RuntimeEmbebido.instala(act, dir);
        if (err != null) return err;
        err = ConfigCliente.fijaResolucion(dir,
                Integer.parseInt(res[0]), Integer.parseInt(res[1]));
        if (err != null) return err;
        SharedPreferences prefsGraf = act.getSharedPreferences("galdeno", Context.MODE_PRIVATE);
        // Low mode applies when the device is low-end or ultra low is on.
        boolean bajo = PerfilDispositivo.esGamaBaja(act) || UltraLow.activo(act);
        if (bajo) {
            // En modo bajo los gráficos de serie se aplican en cada lanzamiento.
            ConfigCliente.graficosDeSerie(dir);
        } else if (!prefsGraf.getBoolean("graficos_de_serie_3", false)) {
            // Si no, una sola vez: sólo se marca como hecho si salió bien.
            if (ConfigCliente.graficosDeSerie(dir) == null) {
                prefsGraf.edit().putBoolean("graficos_de_serie_3", true).apply();
            }
        }
        // Written on every launch, with the driver and wrapper that conMotor has just set.
        prefsGraf.edit().putString("grafico_resumen",
                PerfilDispositivo.resumen(act, c.getGraphicsDriver(), c.getDXWrapper())).apply();
        File acceso = new File(act.getFilesDir(), "galdeno.desktop");
        // ss-session.exe runs with --solo-lanzar at the same resolution written to the client
        // config.
        err = escribeAcceso(c, acceso,
                "C:\\GaldeNo\\ss-session.exe", "--solo-lanzar",
                pantallaWine(act));
        if (err != null) return err;
        Intent intent = new Intent(act, XServerDisplayActivity.class);
        intent.putExtra("container_id", c.id);
        intent.putExtra("shortcut_path", acceso.getPath());
        intent.putExtra("galdeno_sesion", true);
        intent.putExtra("galdeno_dir_cliente", dir.getPath());
        PreparadorArranque.marcaLanzamiento(intent);
        // Sin postproceso si el acabado está apagado o en modo ultra bajo.
        if (!AcabadoGrafico.activo(act) || UltraLow.activo(act)) apagaPostProceso(entorno);
        fijaPresupuesto(entorno, bajo);
        entorno.putString("SS_UI_OCULTA", "1");
        entorno.putString("SS_MINIMAPA_GRANDE", "1");
        String idioma = idiomaDelCliente(act);
        if (idioma != null) entorno.putString("SS_LANG_INDEX", idioma);
        entorno.putString("SS_VENTANA_SIN_MARCO", "1");
        entorno.putString("SS_DIBUJO_SEGUNDO_PLANO", "1");
        entorno.putString("SS_FPS_FONDO", bajo ? "30" : "60");
        // Every environment key is set before the bundle is attached and the activity started.
        intent.putExtra("galdeno_entorno", entorno);
        act.startActivity(intent);
        return null;
    }

}
