/*
 * Checks the launcher's start: the core starts and writes its log, the system image installs with
 * visible progress, and the first container is created with set values. Two failure cases break
 * the install or the container on purpose, wait for the warning, repair the cause, and use Try
 * again. Throughout, an enabled SIGN IN button is the sign that preparation finished. The last
 * test resets the crash catcher's once-per-process flag and the default handler, then shows that
 * an uncaught exception on any thread ends up in a file under the app's files directory.
 */
package io.galdeno.lanzador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import io.galdeno.Dispositivo;
import io.galdeno.Partida;
import io.galdeno.container.Container;
import io.galdeno.container.ContainerManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** L1 start the core, L2 prepare the system, L3 the container, B1 the crash catcher. */
@RunWith(RobolectricTestRunner.class)
public class PreparacionTest {

    /**
     * The app's files directory, where the log, the system image and the crash file are looked
     * for.
     */
    private static File archivos() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    /**
     * The SIGN IN view; preparation counts as finished once it is enabled.
     */
    private static View entrar(Activity a) {
        return Dispositivo.vista(a.getWindow().getDecorView(), "SIGN IN");
    }

    @Test
    public void arrancaElNucleoYEscribeSuRegistro() throws Exception {
        Activity a = Partida.lanzador();
        assertTrue(entrar(a).isEnabled());
        // The core's log file must exist once the launcher has started.
        assertTrue(new File(archivos(), "nucleo.log").exists());
    }

    @Test
    public void preparaElSistemaConSuProgresoYCreaElContenedor() {
        Dispositivo.prepara();
        Activity a;
        // The installer thread waits for the assets while the screen is set up, so that each of
        // its steps is then seen, one looper task at a time.
        synchronized (RuntimeEnvironment.getApplication().getAssets()) {
            a = Robolectric.buildActivity(PantallaGaldeNo.class).setup().get();
        }
        Set<String> estados = new LinkedHashSet<>();
        boolean barra = false;
        // For up to 4000 steps, an idle looper gets 20 ms of device time and a busy one runs a
        // single task, so each progress text can be read before the next one replaces it.
        for (int i = 0; i < 4000 && !entrar(a).isEnabled(); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Dispositivo.pasa(20);
            else shadowOf(Looper.getMainLooper()).runOneTask();
            for (String t : Dispositivo.textos(a.getWindow().getDecorView())) {
                // The LinkedHashSet keeps each distinct progress text once, in the order first
                // seen, and serves as the failure message.
                if (t.startsWith("Preparing the game")) estados.add(t);
            }
            // The |= keeps barra true once a visible progress bar has been seen in any step.
            barra |= barraVisible(a.getWindow().getDecorView());
        }
        assertTrue(estados.toString(), estados.contains("Preparing the game  ·  100 %"));
        assertTrue(barra);
        assertTrue(entrar(a).isEnabled());
        assertTrue(new File(archivos(), "imagefs/home/xuser/.cache").isDirectory());
        // The first container must carry the name, HUD mode and desktop theme below, and its own
        // drive_c folder.
        Container c = new ContainerManager(a).getContainers().get(0);
        assertEquals("Sand & Steel", c.getName());
        assertEquals(1, c.getHUDMode());
        assertEquals("DARK,COLOR,#110C08", c.getDesktopTheme());
        assertTrue(new File(c.getRootDir(), ".wine/drive_c").isDirectory());
    }

    /**
     * The search stops at any view that is not VISIBLE, since a hidden parent hides its whole
     * subtree, and returns true at the first visible ProgressBar.
     */
    private static boolean barraVisible(View v) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof android.widget.ProgressBar) return true;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (barraVisible(g.getChildAt(i))) return true;
        }
        return false;
    }

    @Test
    public void unSistemaQueNoSePuedePrepararSeReintenta() throws Exception {
        Dispositivo.prepara();
        // A file where the system image goes: the install can't write it.
        File imagen = new File(archivos(), "imagefs");
        // A plain one-byte file sits where the image directory should go.
        Files.write(imagen.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        Activity a = Robolectric.buildActivity(PantallaGaldeNo.class).setup().get();
        String aviso = "We couldn't finish preparing the game. Make sure there's some free space and try again.";
        // The warning is allowed up to 20 s to appear, and SIGN IN must stay disabled.
        assertTrue(Dispositivo.hasta(() -> Dispositivo.pantalla(a).contains(aviso), 20_000));
        assertFalse(entrar(a).isEnabled());
        // Once the file is removed, Try again must finish the install and enable SIGN IN within 30
        // s.
        imagen.delete();
        assertTrue(Dispositivo.toca(a.getWindow().getDecorView(), "Try again"));
        assertTrue(Dispositivo.hasta(() -> entrar(a).isEnabled(), 30_000));
    }

    @Test
    public void sinContenedorLoDiceYSeReintenta() throws Exception {
        // Runs the launcher first so that the system image is already installed.
        Partida.lanzador();
        // The system stays installed, but its home folder is gone: no container can be made.
        File home = new File(archivos(), "imagefs/home");
        io.galdeno.core.FileUtils.delete(home);
        // The home path becomes a link to a folder that does not exist, so nothing can be created
        // under it.
        Files.createSymbolicLink(home.toPath(), new File(archivos(), "falta/home").toPath());
        Activity a = Robolectric.buildActivity(PantallaGaldeNo.class).setup().get();
        String aviso = "We couldn't set up the game on this device. Try again, or close the app and open it again.";
        assertTrue(Dispositivo.hasta(() -> Dispositivo.pantalla(a).contains(aviso), 20_000));
        assertFalse(entrar(a).isEnabled());
        // Creating the link's target makes the path resolve, so the retry can build the container.
        new File(archivos(), "falta/home").mkdirs();
        assertTrue(Dispositivo.toca(a.getWindow().getDecorView(), "Try again"));
        assertTrue(Dispositivo.hasta(() -> entrar(a).isEnabled(), 20_000));
    }

    @Test
    public void unaExcepcionSinCapturarQuedaEnUltimoCierre() throws Exception {
        // The catcher is installed once per process; start from a process that has none yet.
        java.lang.reflect.Field f = RegistroApp.class.getDeclaredField("instalado");
        f.setAccessible(true);
        f.setBoolean(null, false);
        // The handler in place is saved and cleared so that the new one can be seen; finally puts
        // it back for later tests.
        Thread.UncaughtExceptionHandler antes = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            Partida.lanzador();
            Thread.UncaughtExceptionHandler puesto = Thread.getDefaultUncaughtExceptionHandler();
            assertNotNull(puesto);
            // Building the screen afterwards must keep the same handler rather than install
            // another.
            Robolectric.buildActivity(PantallaGaldeNo.class).setup();
            assertSame(puesto, Thread.getDefaultUncaughtExceptionHandler());
            Thread hilo = new Thread(() -> { throw new IllegalStateException("falla"); }, "hilo-roto");
            hilo.start();
            // The uncaught handler runs on the failing thread before that thread ends, so join
            // waits until the file has been written.
            hilo.join();
            String cierre = new String(Files.readAllBytes(new File(archivos(), "ultimo_cierre.txt").toPath()),
                    StandardCharsets.UTF_8);
            assertTrue(cierre, cierre.startsWith("Closed unexpectedly at "));
            assertTrue(cierre, cierre.contains("(thread hilo-roto)"));
            assertTrue(cierre, cierre.contains("IllegalStateException: falla"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(antes);
        }
    }
}
