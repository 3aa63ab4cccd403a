package io.galdeno.lanzador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import io.galdeno.Dispositivo;
import io.galdeno.Partida;
import io.galdeno.XServerDisplayActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Play and the game screen: L17 and its failures, G23 loading curtain, L4 launch extras, G30 leaving. */
@RunWith(RobolectricTestRunner.class)
public class JugarTest {

    @After
    public void limpia() {
        System.clearProperty("nucleo.servidor_estado");
    }

    @AfterClass
    public static void sinJuegosVivos() {
        assertTrue("a game process was left running: " + Invitado.juegos(), Invitado.ninguno());
    }

    private static String texto(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static View raiz(Activity a) {
        return a.getWindow().getDecorView();
    }

    /**
     * Closes the game screen as the system does and checks that its guest is gone and the game's
     * end is written down (the session marker goes once Wine's exit is handled).
     */
    static void cierra(ActivityController<XServerDisplayActivity> c) {
        c.pause().stop().destroy();
        assertTrue("the guest outlived the game screen", Invitado.ninguno());
        File enCurso = new File(c.get().getFilesDir(), "juego_en_curso");
        // Wine's exit is handled on its own thread, in real time: each step also waits 20 ms for it.
        assertTrue("the game's end was never handled", Dispositivo.hasta(() -> {
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            return !enCurso.exists();
        }, 60_000));
    }

    @Test
    public void jugarAbreElJuegoConElPersonaje() throws Exception {
        Activity a = Partida.listo();
        Intent i = Partida.juega(a, "Lirio");
        Bundle entorno = i.getBundleExtra("galdeno_entorno");
        assertEquals("Lirio", entorno.getString("SS_LOGIN_CHAR"));
        File dir = new File(i.getStringExtra("galdeno_dir_cliente"));
        // The runtime and the resolution went into the client before the start.
        byte[] dll;
        try (InputStream in = a.getAssets().open("runtime/ssrt.dll")) {
            dll = in.readAllBytes();
        }
        assertArrayEquals(dll, Files.readAllBytes(new File(dir, "ssrt.dll").toPath()));
        ByteBuffer cfg = ByteBuffer.wrap(Files.readAllBytes(new File(dir, "silkcfg.dat").toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        String resolucion = cfg.getInt(8) + "x" + cfg.getInt(12);
        assertTrue(texto(new File(i.getStringExtra("shortcut_path"))).contains("screenSize=" + resolucion));

        ActivityController<XServerDisplayActivity> c = Partida.juego(i, 500);
        try {
            long pid = Invitado.juego();
            assertTrue(ProcesoJuego.busca() > 0);
            Map<String, String> env = Invitado.entorno(pid);
            assertEquals("Lirio", env.get("SS_LOGIN_CHAR"));
            assertEquals(entorno.getString("SS_CLAVE_TOKEN"), env.get("SS_CLAVE_TOKEN"));
            assertEquals(dir.getParentFile().getParent(), env.get("WINEPREFIX"));
            // The controller is laid over the game once it is in the world.
            ve(c.get(), () -> Dispositivo.vista(raiz(c.get()), "F1") != null, 15_000);
            assertFalse(c.get().isFinishing());
            // The game's log never has the password.
            String log = texto(new File(c.get().getFilesDir(), "juego.log"));
            assertTrue(log, log.contains("[setup]"));
            assertFalse(log.contains("clave123"));
        } finally {
            cierra(c);
        }
    }

    /**
     * Dispositivo.hasta for a launcher that tries its automatic graphics test: while that test is
     * being set up it holds the launcher's relaunch and repair offers back (PantallaGaldeNo.sondea).
     * The setup runs on a real thread and the install check on the looper's clock, so the clock
     * waits for the setup to end before it moves on.
     */
    static boolean hastaTrasPrueba(BooleanSupplier cond, long maxMs) {
        return Dispositivo.hasta(() -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals("galdeno-banco-prepara")) {
                    try {
                        t.join();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            return cond.getAsBoolean();
        }, maxMs);
    }

    /** Waits until cond holds, else fails showing the screen as it is then. */
    static void ve(Activity a, BooleanSupplier cond, long maxMs) {
        boolean visto = Dispositivo.hasta(cond, maxMs);
        assertTrue(Dispositivo.pantalla(a), visto);
    }

    /** ve for a launcher that tries its automatic graphics test (hastaTrasPrueba). */
    static void veTrasPrueba(Activity a, BooleanSupplier cond, long maxMs) {
        boolean visto = hastaTrasPrueba(cond, maxMs);
        assertTrue(Dispositivo.pantalla(a), visto);
    }

    /** The activity of that class that the app started last, once it starts. */
    static Intent iniciada(Class<? extends Activity> clase, long maxMs) {
        Intent[] r = new Intent[1];
        Dispositivo.hasta(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && clase.getName().equals(i.getComponent().getClassName())) r[0] = i;
            }
            return r[0] != null;
        }, maxMs);
        assertNotNull(clase.getSimpleName() + " never started", r[0]);
        return r[0];
    }

    /** Play with Lirio once more: the game's intent, past what earlier screens started. */
    static Intent otraVez(Activity a) {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // Dropped: started before this Play.
        }
        Intent i = Partida.juega(a, "Lirio");
        assertEquals(XServerDisplayActivity.class.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Taps Play and the character, without waiting for a game. */
    private static void tocaJugar(Activity a) {
        io.galdeno.Banco.siHay(a);
        Dispositivo.toca(raiz(a), "PLAY");
        assertTrue(Dispositivo.hasta(() -> Dispositivo.dialogo() != null
                && Dispositivo.vista(Dispositivo.dialogo(), "Lirio") != null, 10_000));
        Dispositivo.toca(Dispositivo.dialogo(), "Lirio");
    }

    @Test
    public void sinServidorNoSeAbreYSeReintenta() throws Exception {
        Activity a = Partida.listo();
        System.setProperty("nucleo.servidor_estado", "maintenance");
        tocaJugar(a);
        String aviso = "We couldn't open the game. Check your connection and try again.";
        ve(a, () -> Dispositivo.pantalla(a).contains(aviso), 10_000);
        assertNull(shadowOf(a).getNextStartedActivity());
        System.clearProperty("nucleo.servidor_estado");
        assertTrue(Dispositivo.toca(raiz(a), "Try again"));
        Intent lanzado = iniciada(XServerDisplayActivity.class, 20_000);
        assertEquals("Lirio", lanzado.getBundleExtra("galdeno_entorno").getString("SS_LOGIN_CHAR"));
    }

    @Test
    public void datosIlegiblesOfrecenReparar() throws Exception {
        Activity a = Partida.listo();
        File dir = new File(a.getFilesDir(), "imagefs");
        File[] cfg = new File[1];
        Files.walk(dir.toPath()).filter(p -> p.endsWith("silkcfg.dat")).forEach(p -> cfg[0] = p.toFile());
        Files.write(cfg[0].toPath(), new byte[] {9, 0, 0, 0});
        tocaJugar(a);
        ve(a, () -> Dispositivo.pantalla(a).contains("Some game files are damaged."), 10_000);
        assertNotNull(Dispositivo.vista(Dispositivo.dialogo(), "Repair the game?"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void telonConConsejosYTutorialHastaDosConexiones() throws Exception {
        Intent i = Partida.juega(Partida.listo(), "Lirio");
        List<String> consejos = new ArrayList<>();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("consejos.json")) {
            JSONArray lista = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("consejos");
            for (int k = 0; k < lista.length(); k++) {
                consejos.add(lista.getJSONObject(k).getJSONObject("texto").getString("en"));
            }
        }
        ActivityController<XServerDisplayActivity> c = Partida.juego(i, 0);
        try {
            String p = Dispositivo.pantalla(c.get());
            assertTrue(p, p.contains("HOW TO PLAY") && p.contains(TutorialMando.PASOS[0].titulo(false)));
            assertTrue(p, consejos.stream().anyMatch(p::contains));
            assertTrue(Dispositivo.hasta(() -> Dispositivo.pantalla(c.get()).contains("Almost there…"), 10_000));
            assertTrue(new JSONObject(Nucleo.juego()).getInt("conexiones") >= 2);
            assertTrue(Dispositivo.hasta(() -> Dispositivo.vista(raiz(c.get()), "HOW TO PLAY") == null, 10_000));
        } finally {
            cierra(c);
        }
    }

    /** The launcher, started from its manifest intent with these extras. */
    static Activity lanzadorCon(Bundle extras) throws Exception {
        Dispositivo.prepara();
        Context app = RuntimeEnvironment.getApplication();
        Intent lanza = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtras(extras);
        Activity a = Robolectric.buildActivity(
                Class.forName(lanza.getComponent().getClassName()).asSubclass(Activity.class), lanza).setup().get();
        Dispositivo.pasa(1000);
        return a;
    }

    @Test
    public void extrasDeLanzamientoSeGuardan() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("galdeno_alto", "360");
        extras.putString("galdeno_lado", "derecha");
        extras.putString("galdeno_modo", "binarios");
        extras.putBoolean("galdeno_prueba_carga", true);
        Activity a = lanzadorCon(extras);
        SharedPreferences prefs = a.getSharedPreferences("galdeno", Context.MODE_PRIVATE);
        assertEquals(360, prefs.getInt("alto", 0));
        assertEquals("derecha", prefs.getString("lado", null));
        // The loading curtain lies over the launcher and, with no game to report, stays.
        Dispositivo.pasa(5000);
        assertTrue(Dispositivo.pantalla(a), Dispositivo.pantalla(a).contains("HOW TO PLAY"));
        assertTrue(Dispositivo.pantalla(a).contains("Starting the game…"));
        // The forced mode is stored and used once the download starts.
        assertTrue(Dispositivo.hasta(() -> Dispositivo.vista(raiz(a), "SIGN IN") != null
                && Dispositivo.vista(raiz(a), "SIGN IN").isEnabled(), 30_000));
        Partida.entra(a, "prueba", "clave123");
        assertTrue(Dispositivo.hasta(() -> "binarios".equals(prefs.getString("modo", null)), 20_000));
        assertTrue(Dispositivo.hasta(() -> Nucleo.estado().contains("\"tipo\":\"binarios\""), 5_000));

        // A height that isn't a number leaves the stored one.
        Bundle otro = new Bundle();
        otro.putString("galdeno_alto", "alto");
        lanzadorCon(otro);
        assertEquals(360, prefs.getInt("alto", 0));
    }

    @Test
    public void salirDelJuegoDesdeElMenu() throws Exception {
        ActivityController<XServerDisplayActivity> c = Partida.juego();
        try {
            Invitado.juego();
            assertTrue(Dispositivo.hasta(() -> Dispositivo.vista(raiz(c.get()), "F1") != null, 15_000));
            c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            ve(c.get(), () -> Dispositivo.toca(raiz(c.get()), "Leave the game"), 5_000);
            assertTrue(Dispositivo.pantalla(c.get()).contains("Leave the game?"));
            assertTrue(Dispositivo.toca(raiz(c.get()), "Leave"));
            assertTrue(c.get().isFinishing());
            assertTrue("the guest still runs", Invitado.ninguno());
            // Back to the launcher underneath, not a new one.
            for (Intent otra; (otra = shadowOf(c.get()).getNextStartedActivity()) != null; ) {
                assertFalse(otra.toString(), PantallaGaldeNo.class.getName().equals(
                        otra.getComponent() == null ? null : otra.getComponent().getClassName()));
            }
        } finally {
            cierra(c);
        }
    }
}
