package io.galdeno.lanzador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import io.galdeno.Dispositivo;
import io.galdeno.Partida;
import io.galdeno.XServerDisplayActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** When the game ends badly: L18 automatic relaunch, B10 game log, B11 hang and crash watchdog. */
@RunWith(RobolectricTestRunner.class)
public class CaidasTest {

    /** What the launcher says while it reopens the game after a failed start or a hang. */
    private static final List<String> REINTENTO = Arrays.asList(
            "The desert wind slammed the gates shut. Opening them again…",
            "The caravan stumbled on its way out. Back on the road…",
            "A sandstorm got in the way. Setting off again…");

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

    /** Waits for the watchdog's notice that the game closed and taps "Sign in again". */
    private static Intent vuelveAEntrar(Activity juego) {
        JugarTest.ve(juego, () -> Dispositivo.dialogo() != null
                && Dispositivo.vista(Dispositivo.dialogo(), "Sign in again") != null, 60_000);
        assertNotNull(Dispositivo.vista(Dispositivo.dialogo(), "The game closed"));
        Dispositivo.toca(Dispositivo.dialogo(), "Sign in again");
        Intent login = JugarTest.iniciada(PantallaGaldeNo.class, 5_000);
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(juego.isFinishing());
        return login;
    }

    /**
     * The launcher opened fresh from the game: it says one of the texts while it reopens the game
     * by itself with the last character. Returns the game's intent.
     */
    private static Intent reabre(Intent login, List<String> dice) {
        ActivityController<PantallaGaldeNo> control = Robolectric.buildActivity(PantallaGaldeNo.class, login).create();
        Activity b = control.get();
        // Watched from its creation on, each screen as it is set: with the client whole, the launcher
        // says it and moves on within one step of the clock.
        Vistos vistos = new Vistos();
        vistos.vio(raiz(b), "");
        ((ViewGroup) b.findViewById(android.R.id.content)).setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    @Override public void onChildViewAdded(View padre, View hijo) { vistos.vio(hijo, ""); }
                    @Override public void onChildViewRemoved(View padre, View hijo) {}
                });
        control.start().postCreate(null).resume().visible();
        JugarTest.veTrasPrueba(b, () -> dice.stream().anyMatch(t -> vistos.vio(raiz(b), t)), 30_000);
        Intent otra = JugarTest.iniciada(XServerDisplayActivity.class, 20_000);
        assertEquals("Lirio", otra.getBundleExtra("galdeno_entorno").getString("SS_LOGIN_CHAR"));
        return otra;
    }

    private static void enElMundo(ActivityController<XServerDisplayActivity> c) {
        assertTrue(Dispositivo.hasta(() -> Dispositivo.vista(raiz(c.get()), "F1") != null, 15_000));
    }

    @Test
    public void salidaRapidaReabreConElUltimoPersonaje() throws Exception {
        ActivityController<XServerDisplayActivity> c = Partida.juego(Partida.juega(Partida.listo(), "Lirio"), 0);
        Intent login;
        try {
            // Killed right after it started: Wine exits with 137.
            Invitado.senal(Invitado.juego(), "KILL");
            login = vuelveAEntrar(c.get());
        } finally {
            JugarTest.cierra(c);
        }
        reabre(login, REINTENTO);
    }

    @Test
    public void vueltaDelFondoDaLaBienvenidaYReabre() throws Exception {
        ActivityController<XServerDisplayActivity> c = Partida.juego(Partida.juega(Partida.listo(), "Lirio"), 0);
        Intent login;
        try {
            long pid = Invitado.juego();
            enElMundo(c);
            // Three minutes in the background; the game crashes soon after the player is back.
            c.pause().stop();
            Dispositivo.pasa(181_000);
            c.restart().resume();
            Dispositivo.pasa(1000);
            Invitado.senal(pid, "SEGV");
            login = vuelveAEntrar(c.get());
        } finally {
            JugarTest.cierra(c);
        }
        reabre(login, Arrays.asList("Welcome back. Reopening your game…"));
    }

    @Test
    public void registroDelJuegoYArchivosRotos() throws Exception {
        Activity a = Partida.listo();
        Intent i = Partida.juega(a, "Lirio");
        File opciones = new File(i.getStringExtra("galdeno_dir_cliente"), "setting/SROptionSet.dat");
        assertTrue(opciones.delete());
        SharedPreferences prefs = a.getSharedPreferences("galdeno", Context.MODE_PRIVATE);
        ActivityController<XServerDisplayActivity> c = Partida.juego(i, 0);
        File dir = c.get().getFilesDir();
        Intent login;
        try {
            // The client can't open its options and closes at once with code 1.
            login = vuelveAEntrar(c.get());
            String log = texto(new File(dir, "juego.log"));
            assertTrue(log, log.contains("wine: starting C:\\GaldeNo\\ss-session.exe --solo-lanzar"));
            assertTrue(log, log.contains("[exit] the Wine session exited with status 1 "));
            assertTrue(log, log.contains("client exit code 0x00000001"));
            assertFalse(log.contains("clave123"));
            assertTrue(texto(new File(dir, "juego_breve.txt")).startsWith("The game exited with status 1 "));
            assertTrue(texto(new File(dir, "juego_caido.txt")).contains("exit code 0x00000001"));
            assertTrue(prefs.getBoolean("archivos_rotos", false));
            assertFalse(prefs.getBoolean("reintento_arranque_pendiente", false));
        } finally {
            JugarTest.cierra(c);
        }
        // Back in the launcher: a repair is offered, once, and it brings the file back.
        Activity b = Robolectric.buildActivity(PantallaGaldeNo.class, login).setup().get();
        String rotos = "The game could not open some of its files: they are missing or damaged. A repair fixes it.";
        JugarTest.veTrasPrueba(b, () -> Dispositivo.pantalla(b).contains(rotos), 30_000);
        assertFalse(prefs.getBoolean("archivos_rotos", true));
        assertTrue(Dispositivo.toca(raiz(b), "Repair"));
        assertTrue(Dispositivo.hasta(() -> Dispositivo.pantalla(b).contains("Ready to play."), 30_000));
        assertTrue(opciones.isFile());
        // The next game runs in diagnostic mode.
        ActivityController<XServerDisplayActivity> c2 = Partida.juego(JugarTest.otraVez(b), 0);
        try {
            Map<String, String> env = Invitado.entorno(Invitado.juego());
            assertEquals("1", env.get("SS_EXCEPCIONES"));
            assertEquals("warn", env.get("DXVK_LOG_LEVEL"));
        } finally {
            JugarTest.cierra(c2);
        }
    }

    @Test
    public void juegoColgadoSeReabreYLuegoPregunta() throws Exception {
        ActivityController<XServerDisplayActivity> c = Partida.juego(Partida.juega(Partida.listo(), "Lirio"), 0);
        Intent login;
        try {
            long pid = Invitado.juego();
            enElMundo(c);
            // Frozen: the process is there but draws nothing and uses no CPU.
            Invitado.senal(pid, "STOP");
            // The first hang reopens the game by itself, without asking.
            login = JugarTest.iniciada(PantallaGaldeNo.class, 90_000);
            assertTrue(c.get().isFinishing());
        } finally {
            JugarTest.cierra(c);
        }
        Intent otra = reabre(login, REINTENTO);
        ActivityController<XServerDisplayActivity> c2 = Partida.juego(otra, 0);
        try {
            long pid = Invitado.juego();
            enElMundo(c2);
            Invitado.senal(pid, "STOP");
            // A second hang so soon asks the player.
            assertTrue(Dispositivo.hasta(() -> Dispositivo.dialogo() != null
                    && Dispositivo.vista(Dispositivo.dialogo(), "The game is not responding") != null, 90_000));
            assertNotNull(Dispositivo.vista(Dispositivo.dialogo(), "Restart"));
            assertNotNull(Dispositivo.vista(Dispositivo.dialogo(), "Wait"));
            // It draws again: the notice goes away by itself.
            Invitado.senal(pid, "CONT");
            assertTrue(Dispositivo.hasta(() -> Dispositivo.dialogo() == null, 15_000));
            assertFalse(c2.get().isFinishing());
        } finally {
            JugarTest.cierra(c2);
        }
    }
}
