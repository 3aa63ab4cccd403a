/*
 * Drives the launcher's update flow under Robolectric. An offer is planted as four
 * nucleo.actualizacion_* system properties, the launcher is started through Partida.lanzador, and
 * the test waits on the main looper for each dialog in turn. espera finds a shown AlertDialog by
 * the start of its text, descarga watches the progress bar move and then the dialog close, and
 * instalador checks the started ACTION_VIEW intent and the APK it points at. Both antes and
 * despues call UsuarioLanzador.limpia, and despues also clears the four properties, so one test's
 * offer never reaches the next.
 */
package io.galdeno.lanzador;

import static io.galdeno.lanzador.UsuarioLanzador.pulsa;
import static io.galdeno.lanzador.UsuarioLanzador.textos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import io.galdeno.Dispositivo;
import io.galdeno.Partida;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** B4: the launcher's update watcher, the offer, the APK download and the system installer. */
@RunWith(RobolectricTestRunner.class)
public class ActualizacionTest {

    /**
     * Suffixes of the system properties an offer is made of; clearing all of them afterwards is
     * what lets sinOfertaNadaSale see no offer at all.
     */
    private static final String[] OFERTA = {"codigo", "version", "notas", "tam"};

    @Before
    public void antes() throws Exception {
        UsuarioLanzador.limpia();
    }

    @After
    public void despues() throws Exception {
        for (String k : OFERTA) System.clearProperty("nucleo.actualizacion_" + k);
        UsuarioLanzador.limpia();
    }

    /** What the server offers; this build is versionCode 100. */
    private static void ofrece(long codigo, String version) {
        // Against this build's 100, a code of 200 leads to a question first (ofreceYActualiza),
        // while 500 is expected to read as 4 versions behind and force the download
        // (actualizacionForzada).
        System.setProperty("nucleo.actualizacion_codigo", String.valueOf(codigo));
        System.setProperty("nucleo.actualizacion_version", version);
        System.setProperty("nucleo.actualizacion_notas", "Faster loading and a new map.");
        // 12L << 20 is 12 × 1,048,576 = 12,582,912 bytes; the offer dialog must show it as "12
        // MB", and instalador expects the downloaded file to be exactly this long.
        System.setProperty("nucleo.actualizacion_tam", String.valueOf(12L << 20));
    }

    /** The dialog with that title, once it shows. */
    private static AlertDialog espera(String titulo) {
        // One-element array so the lambda, which may only capture effectively final locals, can
        // hand the found dialog back out.
        AlertDialog[] d = new AlertDialog[1];
        assertTrue("no " + titulo, Dispositivo.hasta(() -> {
            // Scans every dialog shown so far, not only the latest. It keeps the last one that is
            // still showing, is an AlertDialog and whose text starts with the title; textos puts
            // the title first, as the asserted texts show.
            for (Dialog x : ShadowDialog.getShownDialogs())
                if (x.isShowing() && x instanceof AlertDialog && textos(x).startsWith(titulo)) d[0] = (AlertDialog) x;
            return d[0] != null;
        }, 10000));
        return d[0];
    }

    /**
     * Depth-first search that returns the first ProgressBar met, children taken in index order;
     * null if the tree has none.
     */
    private static ProgressBar barra(View v) {
        if (v instanceof ProgressBar) return (ProgressBar) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ProgressBar b = barra(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        return null;
    }

    /** The download's progress dialog: it moves, then gives way to the install. */
    private static void descarga(AlertDialog progreso) {
        ProgressBar b = barra(progreso.getWindow().getDecorView());
        assertNotNull(b);
        // A value strictly between 0 and 1000 proves the bar was caught mid-download, neither
        // untouched nor at the value the test treats as complete.
        assertTrue(Dispositivo.hasta(() -> b.getProgress() > 0 && b.getProgress() < 1000, 5000));
        // The dialog must then close within 10 s of looper time, which is when the install step
        // takes over.
        assertTrue(Dispositivo.hasta(() -> !progreso.isShowing(), 10000));
    }

    /** The installer opened on files/actualizacion/GaldeNo.apk through the FileProvider. */
    private static void instalador(Activity a) throws Exception {
        // Takes the next recorded activity start, so in ofreceYActualiza the settings intent has
        // to be consumed first for this one to be the installer.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("no installer", i);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals("content://io.galdeno.FileProvider/actualizacion/GaldeNo.apk", String.valueOf(i.getData()));
        File apk = new File(a.getFilesDir(), "actualizacion/GaldeNo.apk");
        // The file on disk must match the offered size byte for byte: 12,582,912.
        assertEquals(12L << 20, apk.length());
        // Reading back through the content resolver checks that the URI resolves to that file; the
        // first 64 bytes are decoded as UTF-8 and must begin with the update's marker text.
        try (InputStream in = a.getContentResolver().openInputStream(i.getData())) {
            assertTrue(new String(in.readNBytes(64), StandardCharsets.UTF_8).startsWith("Sand & Steel update "));
        }
    }

    @Test
    public void ofreceYActualiza() throws Exception {
        ofrece(200, "2.0");
        Activity a = Partida.lanzador();
        AlertDialog d = espera("A new version of Sand & Steel is out");
        assertEquals("A new version of Sand & Steel is out\nFaster loading and a new map.\n\n"
                + "It's a 12 MB download.\nLater\nUpdate", textos(d));
        pulsa(d, AlertDialog.BUTTON_POSITIVE, "Update");
        descarga(espera("Downloading the update…"));

        // Android asks once for the right to install updates, then the installer opens.
        AlertDialog permiso = espera("One more step");
        pulsa(permiso, AlertDialog.BUTTON_POSITIVE, "Continue");
        // Continue must send the user to the system screen for this package's right to install
        // apps.
        Intent ajustes = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.getAction());
        assertEquals("package:io.galdeno", String.valueOf(ajustes.getData()));
        // The right is granted on the shadow package manager, and 1.5 s of looper time is expected
        // to be enough for the launcher to notice it and open the installer.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        Dispositivo.pasa(1500);
        instalador(a);
    }

    /** Four versions behind: no question, the download starts with the reason. */
    @Test
    public void actualizacionForzada() throws Exception {
        // Granting the right before the launcher starts means no permission dialog comes between
        // the download and the installer here.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        ofrece(500, "5.0");
        Activity a = Partida.lanzador();
        AlertDialog d = espera("Downloading the update…");
        assertEquals("Downloading the update…\nYour Sand & Steel is 4 versions behind, too old to keep playing. "
                + "Updating now to version 5.0.", textos(d));
        descarga(d);
        instalador(a);
    }

    @Test
    public void sinOfertaNadaSale() throws Exception {
        Activity a = Partida.lanzador();
        // Reads the private vigia thread by reflection. Its reaching a timed wait is taken as the
        // watcher having checked, so the absence of a dialog afterwards means no offer rather than
        // a check not yet run.
        Thread vigia = (Thread) UsuarioLanzador.lee(ActualizadorGaldeNo.class, "vigia");
        assertTrue(Dispositivo.hasta(() -> vigia.getState() == Thread.State.TIMED_WAITING, 10000));
        Dispositivo.pasa(500);
        assertNull(Dispositivo.dialogo());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** The server withdraws the version before the user taps Update: the download can't start. */
    @Test
    public void descargaFallida() throws Exception {
        ofrece(200, "2.0");
        Activity a = Partida.lanzador();
        AlertDialog d = espera("A new version of Sand & Steel is out");
        // Only the code changes; the test then expects a toast and neither a dialog nor an
        // activity start.
        System.setProperty("nucleo.actualizacion_codigo", "0");
        pulsa(d, AlertDialog.BUTTON_POSITIVE, "Update");
        assertEquals("The update couldn't download. Check your connection and try again.",
                ShadowToast.getTextOfLatestToast());
        assertNull(Dispositivo.dialogo());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
