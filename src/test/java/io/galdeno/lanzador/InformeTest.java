/*
 * Robolectric tests of the launcher's problem reports: sending one through the system chooser, the
 * case with no app to send it, the report offered after a crash, and automatic reports from exit
 * records and crash files. Each test starts with the default uncaught-exception handler removed
 * and RegistroApp's "instalado" flag false, both saved first and put back afterwards.
 * informeEnviado checks the chooser intent and reads the attached report through the app's content
 * resolver. ofrece scans the shown dialogs by title, and enviados reads the type of each envelope
 * the core moved to nucleo/enviados.
 */
package io.galdeno.lanzador;

import static io.galdeno.lanzador.UsuarioLanzador.ajustes;
import static io.galdeno.lanzador.UsuarioLanzador.dialogo;
import static io.galdeno.lanzador.UsuarioLanzador.pulsa;
import static io.galdeno.lanzador.UsuarioLanzador.textos;
import static io.galdeno.lanzador.UsuarioLanzador.toca;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.galdeno.Dispositivo;
import io.galdeno.Partida;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowDialog;

/** L9 send a report, B2 the crash offer at the next start, B3 automatic reports. */
@RunWith(RobolectricTestRunner.class)
public class InformeTest {

    /**
     * The handler installed before this test, restored in despues so later tests in the process
     * keep it.
     */
    private Thread.UncaughtExceptionHandler manejador;
    /**
     * The flag's earlier value, held as Object so fija can write back exactly what lee returned.
     */
    private Object instalado;

    @Before
    public void antes() throws Exception {
        UsuarioLanzador.limpia();
        // B1's catcher is installed once per process, bound to the first application: this test's
        // process starts here, without one.
        manejador = Thread.getDefaultUncaughtExceptionHandler();
        instalado = UsuarioLanzador.lee(RegistroApp.class, "instalado");
        // With no handler and the flag false, the launcher started in this test installs its
        // catcher again, bound to this test's application; ofreceTrasCierre needs that catcher to
        // write ultimo_cierre.txt.
        Thread.setDefaultUncaughtExceptionHandler(null);
        UsuarioLanzador.fija(RegistroApp.class, "instalado", false);
    }

    @After
    public void despues() throws Exception {
        // Restores the saved handler and flag before clearing, the reverse of the setup order.
        Thread.setDefaultUncaughtExceptionHandler(manejador);
        UsuarioLanzador.fija(RegistroApp.class, "instalado", instalado);
        UsuarioLanzador.limpia();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The chooser the launcher started: its title, and the report attached through the FileProvider. */
    private static String informeEnviado(Activity a) throws Exception {
        // getNextStartedActivity removes the intent it returns, so each report must come from its
        // own tap.
        Intent elige = shadowOf(a).getNextStartedActivity();
        assertNotNull("no chooser", elige);
        assertEquals(Intent.ACTION_CHOOSER, elige.getAction());
        assertEquals("Send the report with…", String.valueOf(elige.getCharSequenceExtra(Intent.EXTRA_TITLE)));
        // The SEND intent travels inside the chooser as EXTRA_INTENT.
        Intent envio = elige.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        Uri adjunto = envio.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://io.galdeno.FileProvider/informe/galdeno-log.txt", String.valueOf(adjunto));
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((envio.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Opening the URI through the resolver proves the FileProvider really serves the report
        // file.
        try (InputStream in = app().getContentResolver().openInputStream(adjunto)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** "Report a problem" on the sign-in screen, then "Send a report to support" in Settings. */
    @Test
    public void enviaInforme() throws Exception {
        Activity a = Partida.lanzador();
        assertTrue(Dispositivo.toca(a.getWindow().getDecorView(), "Report a problem"));
        String informe = informeEnviado(a);
        assertTrue(informe, informe.startsWith("Sand & Steel 1.0 (100)"));
        assertTrue(informe, informe.contains("--- core ---"));

        // After sign-in, the report from Settings must carry the session's login line.
        Partida.entra(a, "prueba", "clave123");
        assertTrue(Dispositivo.hasta(() -> Dispositivo.pantalla(a).contains("Ready to play."), 30000));
        toca(ajustes(a), "Send a report to support");
        informe = informeEnviado(a);
        assertTrue(informe, informe.contains("login prueba"));
    }

    @Test
    public void sinAppParaEnviar() throws Exception {
        // With activity checking on, starting an intent that no activity resolves throws, which is
        // how the test leaves no app able to send.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Activity a = Partida.lanzador();
        assertTrue(Dispositivo.toca(a.getWindow().getDecorView(), "Report a problem"));
        AlertDialog d = dialogo();
        // textos joins the dialog's texts with newlines: the message, then the button label.
        assertEquals("There's no app on this device to send the report with.\nOK", textos(d));
        pulsa(d, AlertDialog.BUTTON_POSITIVE, "OK");
        assertFalse(d.isShowing());
    }

    /** Whether a dialog with that title is showing. */
    private static boolean ofrece(String titulo) {
        // The title must be the whole first line, so a longer title that merely starts with it
        // does not match.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && textos(d).startsWith(titulo + "\n")) return true;
        return false;
    }

    /** The app crashes (B1 writes files/ultimo_cierre.txt); the next start offers the report, once. */
    @Test
    public void ofreceTrasCierre() throws Exception {
        Activity a = Partida.lanzador();
        // An uncaught exception on its own named thread reaches the default handler the launcher
        // installed; the thread name is then looked for in the file.
        Thread hilo = new Thread(() -> {
            throw new IllegalStateException("fallo de prueba");
        }, "ss-prueba");
        hilo.start();
        // Joining waits until the handler has run, so the file exists before it is read.
        hilo.join();
        a.finish();
        String cierre = new String(Files.readAllBytes(new File(app().getFilesDir(), "ultimo_cierre.txt").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(cierre, cierre.startsWith("Closed unexpectedly at ") && cierre.contains("(thread ss-prueba)"));

        // The second launch finds the close record and offers to send it.
        Activity otra = Partida.lanzador();
        assertTrue(ofrece("Sand & Steel closed unexpectedly"));
        AlertDialog d = dialogo();
        assertEquals("Sand & Steel closed unexpectedly\nSend us the report so we can fix it? It contains your "
                + "device model and the app's log, never your password.\nNot now\nSend report", textos(d));
        pulsa(d, AlertDialog.BUTTON_POSITIVE, "Send report");
        String informe = informeEnviado(otra);
        assertTrue(informe, informe.contains("--- last unexpected close ---\nClosed unexpectedly at "));
        assertTrue(informe, informe.contains("IllegalStateException: fallo de prueba"));
        otra.finish();

        // A third launch must not offer again, because the record was used once.
        Partida.lanzador();
        assertFalse(ofrece("Sand & Steel closed unexpectedly"));
    }

    /** The envelopes of the reports the core took from files/informes. */
    private static List<String> enviados() throws Exception {
        List<String> tipos = new ArrayList<>();
        File[] fs = new File(app().getFilesDir(), "nucleo/enviados").listFiles();
        // A missing enviados directory gives null here and so an empty list.
        if (fs != null)
            for (File f : fs) {
                String linea = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\n")[0];
                tipos.add(new JSONObject(linea).getString("tipo"));
            }
        // Sorting makes the comparison independent of directory listing order.
        java.util.Collections.sort(tipos);
        return tipos;
    }

    /**
     * A game that crashed (files/juego_caido.txt), an ANR of the app and a crash of the graphics test's
     * ":banco" process: each turns into one report, handed to the core once; the test's crash is not reported.
     */
    @Test
    public void informesAutomaticos() throws Exception {
        Files.write(new File(app().getFilesDir(), "juego_caido.txt").toPath(),
                "El juego se cayó (código 139)\n".getBytes(StandardCharsets.UTF_8));
        long ahora = System.currentTimeMillis();
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        // Two exit records: a crash of the ":banco" process 10 s ago and an ANR of the main
        // process 20 s ago, both before the launch below.
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setProcessName("io.galdeno:banco").setReason(ApplicationExitInfo.REASON_CRASH)
                .setTimestamp(ahora - 10_000).build());
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setProcessName("io.galdeno").setReason(ApplicationExitInfo.REASON_ANR)
                .setDescription("Input dispatching timed out").setTimestamp(ahora - 20_000).build());

        Activity a = Partida.lanzador();
        assertTrue(ofrece("The game closed unexpectedly"));
        // From the game crash file and the two exit records, exactly two envelopes, typed "anr"
        // and "caida", reach the core.
        assertEquals(List.of("anr", "caida"), enviados());
        // No ".informe" file is left in files/informes once the core has taken them.
        String[] quedan = new File(app().getFilesDir(), "informes").list((d, n) -> n.endsWith(".informe"));
        assertEquals(0, quedan.length);
        a.finish();

        // A new launch sees the same exit records, yet the envelope list stays the same, so
        // nothing is handed over twice.
        Partida.lanzador();
        assertEquals(List.of("anr", "caida"), enviados());
    }
}
