/*
 * Robolectric tests that take the launcher through sign in and Play into the game screen, then
 * check what the app prepares before and around the guest: a relaunch after the process dies, an
 * unreadable Wine registry, the Box64 cache folder and its environment variables, and the fixed
 * surface size and poll pace. A test gets a ready launcher, starts the game screen with Partida,
 * waits for the guest through Invitado, then asserts on files or on the guest's environment. The
 * game screen is closed in a finally block. After the whole class, no guest process may still be
 * running.
 */
package io.galdeno.lanzador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import io.galdeno.Dispositivo;
import io.galdeno.Partida;
import io.galdeno.XServerDisplayActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * What the game screen does before and around Wine: B12 reopen guard, B13 registry repair, B14
 * Box64 cache and crash reduction, B15 pacing.
 */
@RunWith(RobolectricTestRunner.class)
public class EntornoJuegoTest {

    /**
     * Runs once after every test of the class; the message lists the processes from
     * Invitado.juegos() so the leftover guests can be seen.
     */
    @AfterClass
    public static void sinJuegosVivos() {
        assertTrue("a game process was left running: " + Invitado.juegos(), Invitado.ninguno());
    }

    private static View raiz(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** The game screen from Play with Lirio, until its guest runs; the guest's environment. */
    private static Map<String, String> juega(Activity a, ActivityController<?>[] c) throws Exception {
        // c[0] is set before Invitado.juego() waits for the guest, so the caller's finally can
        // close the screen even when that wait throws.
        c[0] = Partida.juego(JugarTest.otraVez(a), 0);
        return Invitado.entorno(Invitado.juego());
    }

    /**
     * The cast is unchecked because the array holds wildcard controllers while JugarTest.cierra
     * takes the game screen's type; null is skipped, as when Partida.juego threw before c[0] was
     * set.
     */
    @SuppressWarnings("unchecked")
    private static void cierra(ActivityController<?> c) {
        if (c != null) JugarTest.cierra((ActivityController<XServerDisplayActivity>) c);
    }

    @Test
    public void intentRepetidoReiniciaLaApp() throws Exception {
        Activity a = Partida.listo();
        Intent i = Partida.juega(a, "Lirio");
        // DXVK's log of the last game is kept aside for this one.
        File dir = new File(i.getStringExtra("galdeno_dir_cliente"));
        // The log goes under the name DXVK writes, so the launch has to move it to the
        // .anterior.log name, keeping its bytes, before the guest is running.
        Files.write(new File(dir, "Sand & Steel_d3d9.log").toPath(), "err: last game".getBytes(StandardCharsets.UTF_8));
        ActivityController<XServerDisplayActivity> c = Partida.juego(i, 0);
        try {
            Invitado.juego();
            assertFalse(new File(dir, "Sand & Steel_d3d9.log").exists());
            assertEquals("err: last game", new String(Files.readAllBytes(
                    new File(dir, "Sand & Steel_d3d9.anterior.log").toPath()), StandardCharsets.UTF_8));
        } finally {
            JugarTest.cierra(c);
        }
        // Android brings the same launch back after killing the app: the app starts afresh.
        ActivityController<XServerDisplayActivity> otra = Robolectric.buildActivity(XServerDisplayActivity.class, i).setup();
        try {
            Intent inicio = JugarTest.iniciada(PantallaGaldeNo.class, 2_000);
            assertTrue((inicio.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            assertTrue(otra.get().isFinishing());
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
            // Three seconds of looper time give a guest that was started by mistake room to show
            // up before asserting that none did.
            Dispositivo.pasa(3000);
            assertTrue("the game started again", Invitado.juegos().isEmpty());
        } finally {
            otra.pause().stop().destroy();
        }
    }

    @Test
    public void registroDeWineRotoSeRepone() throws Exception {
        Activity a = Partida.listo();
        Intent i = Partida.juega(a, "Lirio");
        // The registry file sits two folders above the client's folder.
        File reg = new File(new File(i.getStringExtra("galdeno_dir_cliente")).getParentFile().getParentFile(),
                "system.reg");
        // Four zero bytes leave the registry unreadable; after the launch the file must begin with
        // Wine's registry header again.
        Files.write(reg.toPath(), new byte[] {0, 0, 0, 0});
        ActivityController<XServerDisplayActivity> c = Partida.juego(i, 0);
        try {
            Invitado.juego();
            assertTrue(new String(Files.readAllBytes(reg.toPath()), StandardCharsets.US_ASCII)
                    .startsWith("WINE REGISTRY Version 2"));
        } finally {
            JugarTest.cierra(c);
        }
    }

    /** Taps the entry of the dialog's list that starts with texto. */
    private static void eligeEnLista(String texto) {
        // Uses the newest alert dialog and clicks the first entry that starts with texto, so a
        // prefix such as "On" is enough; fails when nothing matches.
        ListView lista = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int k = 0; k < lista.getCount(); k++) {
            if (String.valueOf(lista.getItemAtPosition(k)).startsWith(texto)) {
                lista.performItemClick(null, k, k);
                Dispositivo.pasa(100);
                return;
            }
        }
        throw new AssertionError("no entry " + texto);
    }

    /**
     * Depth-first search by content description; String.valueOf turns a missing description into
     * "null", which matches no name used here.
     */
    private static View porDescripcion(View v, String descripcion) {
        if (descripcion.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                View e = porDescripcion(((ViewGroup) v).getChildAt(k), descripcion);
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void cacheDeBox64PorVersionYReduccionDeCrashes() throws Exception {
        Activity a = Partida.listo();
        File cache = new File(a.getFilesDir(), "imagefs/home/xuser/.cache/box64");
        assertTrue(cache.mkdirs());
        // A file that no launch of this app version wrote, left in the cache folder.
        File vieja = new File(cache, "de-otra-version.box64");
        Files.write(vieja.toPath(), new byte[] {1});
        // Settings → Crash reduction → On.
        porDescripcion(raiz(a), "Settings").performClick();
        Dispositivo.pasa(100);
        eligeEnLista("Crash reduction");
        eligeEnLista("On");
        ActivityController<?>[] c = new ActivityController<?>[1];
        try {
            // With crash reduction On, the guest must get the cache turned on at exactly that
            // folder, plus strong memory ordering and weak barriers set to "1".
            Map<String, String> env = juega(a, c);
            // A new version of the app starts with an empty cache.
            assertFalse(vieja.exists());
            assertEquals("1", env.get("BOX64_DYNACACHE"));
            assertEquals(cache.getPath(), env.get("BOX64_DYNACACHE_FOLDER"));
            assertEquals("1", env.get("BOX64_DYNAREC_STRONGMEM"));
            assertEquals("1", env.get("BOX64_DYNAREC_WEAKBARRIER"));
        } finally {
            cierra(c[0]);
        }
        // The same version keeps what the last game cached.
        File nueva = new File(cache, "de-esta-version.box64");
        Files.write(nueva.toPath(), new byte[] {1});
        try {
            // juega overwrites c[0], so this finally closes the second game screen, not the first.
            juega(a, c);
            assertTrue(nueva.exists());
        } finally {
            cierra(c[0]);
        }
    }

    @Test
    public void dosFallosSeguidosBorranYApaganLaCache() throws Exception {
        Activity a = Partida.listo();
        File cache = new File(a.getFilesDir(), "imagefs/home/xuser/.cache/box64");
        ActivityController<?>[] c = new ActivityController<?>[1];
        // A game that can't open its options, then another in diagnostic mode.
        for (int k = 0; k < 2; k++) {
            Intent i = JugarTest.otraVez(a);
            File opciones = new File(i.getStringExtra("galdeno_dir_cliente"), "setting/SROptionSet.dat");
            byte[] datos = Files.readAllBytes(opciones.toPath());
            assertTrue(opciones.delete());
            c[0] = Partida.juego(i, 0);
            try {
                assertTrue(Dispositivo.hasta(() -> Dispositivo.dialogo() != null
                        && Dispositivo.vista(Dispositivo.dialogo(), "Sign in again") != null, 60_000));
            } finally {
                cierra(c[0]);
                Files.write(opciones.toPath(), datos);
            }
        }
        // After two failures in a row, the next launch must delete this file, set BOX64_DYNACACHE
        // to "0" and pass no cache folder.
        Files.write(new File(cache, "cache.box64").toPath(), new byte[] {1});
        try {
            Map<String, String> env = juega(a, c);
            assertEquals("0", env.get("BOX64_DYNACACHE"));
            assertNull(env.get("BOX64_DYNACACHE_FOLDER"));
            assertFalse(new File(cache, "cache.box64").exists());
        } finally {
            cierra(c[0]);
        }
    }

    @Test
    public void sinCarpetaDeCacheNoHayCache() throws Exception {
        Activity a = Partida.listo();
        File caches = new File(a.getFilesDir(), "imagefs/home/xuser/.cache");
        // The .cache folder is emptied and replaced by a plain file of the same name, so no box64
        // folder can exist under it; the cache is then off and strong memory ordering is not set.
        for (File f : caches.listFiles()) assertTrue(f.delete());
        assertTrue(caches.delete());
        Files.write(caches.toPath(), new byte[] {1});
        ActivityController<?>[] c = new ActivityController<?>[1];
        try {
            Map<String, String> env = juega(a, c);
            assertEquals("0", env.get("BOX64_DYNACACHE"));
            assertNull(env.get("BOX64_DYNAREC_STRONGMEM"));
        } finally {
            cierra(c[0]);
        }
    }

    /** The host's surface: it keeps the fixed size the app asks for. */
    @Implements(SurfaceView.class)
    public static class SombraSuperficie extends ShadowSurfaceView {
        /**
         * Static, so they record the last size asked for and the number of calls across every
         * surface; only the test resets them.
         */
        static int ancho, alto, veces;
        /**
         * Only setFixedSize is recorded; every other holder call behaves as FakeSurfaceHolder
         * does.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public void setFixedSize(int w, int h) {
                ancho = w;
                alto = h;
                veces++;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    @Test
    @Config(shadows = SombraSuperficie.class)
    public void ritmoYSuperficieFija() throws Exception {
        // Reset first, because static counts survive from earlier tests in the same process.
        SombraSuperficie.veces = 0;
        Bundle extras = new Bundle();
        // Asks the game for 360 lines of height; the width must follow from the surface's
        // proportion.
        extras.putString("galdeno_alto", "360");
        Activity a = JugarTest.lanzadorCon(extras);
        assertTrue(Dispositivo.hasta(() -> Dispositivo.vista(raiz(a), "SIGN IN") != null
                && Dispositivo.vista(raiz(a), "SIGN IN").isEnabled(), 30_000));
        Partida.entra(a, "prueba", "clave123");
        assertTrue(Dispositivo.hasta(() -> Dispositivo.vista(raiz(a), "PLAY") != null
                && Dispositivo.vista(raiz(a), "PLAY").isEnabled(), 60_000));
        ActivityController<?>[] c = new ActivityController<?>[1];
        try {
            juega(a, c);
            XServerDisplayActivity juego = (XServerDisplayActivity) c[0].get();
            assertEquals(60f, juego.getWindow().getAttributes().preferredRefreshRate, 0f);
            // The game's 360 lines fill the screen's height, in the screen's proportion.
            View superficie = buscaSuperficie(raiz(juego));
            assertEquals(360, SombraSuperficie.alto);
            // Worked example: a 1280 by 720 surface gives round(1280 * 360 / 720) = 640 as the
            // width asked for.
            assertEquals(Math.round(superficie.getWidth() * 360f / superficie.getHeight()), SombraSuperficie.ancho);
            // A new layout must not ask for the size again, so the call count stays the same after
            // requestLayout.
            int veces = SombraSuperficie.veces;
            superficie.requestLayout();
            Dispositivo.pasa(100);
            assertEquals(veces, SombraSuperficie.veces);
            // In the background the game's state is polled every 2 s at most.
            c[0].pause();
            // With the screen paused the 400 ms poll becomes 2000 ms; after resume it is back to
            // 400 ms.
            assertEquals(2000, RitmoSesion.sondeo(400));
            c[0].resume();
            assertEquals(400, RitmoSesion.sondeo(400));
        } finally {
            cierra(c[0]);
        }
    }

    /**
     * Depth-first, returns the first SurfaceView found, or null when the tree has none.
     */
    private static SurfaceView buscaSuperficie(View v) {
        if (v instanceof SurfaceView) return (SurfaceView) v;
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                SurfaceView s = buscaSuperficie(((ViewGroup) v).getChildAt(k));
                if (s != null) return s;
            }
        }
        return null;
    }
}
