/*
 * Drives the launcher under Robolectric through three paths of the graphics test: run from
 * Settings, run by itself before the first Play, and a test that can't be set up. Each test signs
 * in through Partida, waits on Banco.pedido for the test screen's start-for-result intent, and
 * plays it with Banco.corre, which returns the set of texts the assertions check. The private
 * helpers walk the Settings and Graphics list dialogs, read their rows and tap buttons only after
 * checking their labels. sesion drains Robolectric's queues of started and stopped services, so
 * each call sees only what happened since the previous call. Two tests begin with a run that is
 * interrupted.
 */
package io.galdeno.lanzador;

import static io.galdeno.Dispositivo.hasta;
import static io.galdeno.Dispositivo.pantalla;
import static io.galdeno.Dispositivo.vista;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import io.galdeno.Banco;
import io.galdeno.Dispositivo;
import io.galdeno.Partida;
import io.galdeno.XServerDisplayActivity;
import io.galdeno.container.Container;
import io.galdeno.container.ContainerManager;
import io.galdeno.services.ForegroundService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The graphics test (L28): from Settings → Graphics → "Run the test", by itself before the first
 * Play, and a test that can't start. The test screen runs as the system runs it (io.galdeno.Banco).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PruebaGraficosTest {

    @Before
    public void prepara() throws Exception {
        // An install job that an earlier test left running belongs to another app folder: let it end.
        for (int i = 0; i < 100 && new JSONObject(Nucleo.estado()).optBoolean("en_curso"); i++) ;
    }

    @After
    public void limpia() {
        // Only pruebaDesdeAjustes sets this property; clearing it keeps it from reaching the next
        // test in the same JVM.
        System.clearProperty("wineguest.bgr");
    }

    @Test
    public void pruebaDesdeAjustes() throws Exception {
        // On this device the translator for old mobiles swaps red and blue.
        System.setProperty("wineguest.bgr", "dxvk-sarek-1.14.1");
        Activity a = entraYDejaLaPruebaSola();
        // The interrupted run must leave the container's wrapper config as it was.
        assertEquals("version=1.10.3", contenedor(a).getDXWrapperConfig());
        assertEquals("Graphics  ·  Automatic · Fast", fila(ajustes(a), "Graphics"));
        pulsa(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE, "Close");

        AlertDialog graficos = graficos(a);
        // Before any complete run, only the automatic row shows a mode; both concrete modes are
        // untested.
        assertEquals(List.of("Automatic (recommended)  ·  Fast", "Fast  ·  not tested",
                "Fast (old mobiles)  ·  not tested"), filas(graficos));
        // Both calls drain the service queues, so the check after the tap sees only services
        // started by the tap.
        sesion(true);
        sesion(false);
        pulsa(graficos, AlertDialog.BUTTON_NEUTRAL, "Run the test");
        assertTrue("the launcher's session was not kept in the foreground", sesion(true));
        // Asked again while the test gets ready: ignored.
        pulsa(graficos(a), AlertDialog.BUTTON_NEUTRAL, "Run the test");
        ShadowActivity.IntentForResult pedido = Banco.pedido(a, 20_000);
        assertNotNull("the test screen was not started:\n" + pantalla(a), pedido);

        // Running the test must not stop the foreground session early; this call also empties the
        // stopped queue before Banco.corre.
        assertFalse(sesion(false));
        Set<String> vistos = Banco.corre(a, pedido, false);
        assertTrue("the foreground session was not ended", sesion(false));
        assertTrue(vistos.toString(), vistos.containsAll(List.of("Testing 1 of 2 · Fast",
                "Testing 2 of 2 · Fast (old mobiles)", "Your device runs best in Fast mode",
                "Fast (old mobiles)  ·  ✗ doesn't work here")));
        // The FPS figure varies from run to run, so only its shape is matched.
        assertTrue(vistos.toString(), vistos.stream().anyMatch(t -> t.matches("Fast  ·  \\d+ FPS")));
        assertNull("a second test was started", shadowOf(a).getNextStartedActivityForResult());

        assertTrue(pantalla(a), pantalla(a).contains("Graphics test done. Your device runs best in Fast mode."));
        // The result was Fast, which the automatic choice already was, so the stored config stays
        // the same.
        assertEquals("version=1.10.3", contenedor(a).getDXWrapperConfig());
        assertEquals("Graphics  ·  Automatic · Fast", fila(ajustes(a), "Graphics"));
        pulsa(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE, "Close");
        graficos = graficos(a);
        List<String> filas = filas(graficos);
        // Exactly three rows: the automatic choice plus one per mode tested (1 of 2 and 2 of 2).
        assertEquals(filas.toString(), 3, filas.size());
        assertEquals("Automatic (recommended)  ·  Fast", filas.get(0));
        assertTrue(filas.get(1), filas.get(1).matches("Fast  ·  \\d+ FPS"));
        assertEquals("Fast (old mobiles)  ·  ✗ doesn't work here", filas.get(2));
        // Once the test has run, the neutral button is relabelled.
        assertEquals("Run the test again", String.valueOf(graficos.getButton(AlertDialog.BUTTON_NEUTRAL).getText()));
    }

    @Test
    public void pruebaAntesDeJugar() throws Exception {
        Activity a = entraYDejaLaPruebaSola();
        View raiz = a.getWindow().getDecorView();
        // PLAY appears only after the launcher is ready, so the test waits up to 60 000 ms for it
        // to exist and be enabled.
        assertTrue(pantalla(a), hasta(() -> vista(raiz, "PLAY") != null && vista(raiz, "PLAY").isEnabled(), 60_000));
        Dispositivo.toca(raiz, "PLAY");
        assertTrue(pantalla(a), pantalla(a).contains(
                "First, a quick graphics test to pick the best mode for this device…"));
        ShadowActivity.IntentForResult pedido = Banco.pedido(a, 20_000);
        assertNotNull("no test before Play:\n" + pantalla(a), pedido);
        Set<String> vistos = Banco.corre(a, pedido, false);
        // Only the prefix is checked, because the chosen mode here is not fixed by a system
        // property.
        assertTrue(vistos.toString(), vistos.stream().anyMatch(t -> t.startsWith("Your device runs best in")));

        // Play goes on by itself.
        assertTrue(pantalla(a), hasta(() -> Dispositivo.dialogo() != null
                && vista(Dispositivo.dialogo(), "Lirio") != null, 20_000));
        // After the test, the character picker opens without a second tap on PLAY.
        Dispositivo.toca(Dispositivo.dialogo(), "Lirio");
        // A one-element array lets the lambda below store the intent it finds, since captured
        // locals must be effectively final.
        Intent[] juego = new Intent[1];
        assertTrue(pantalla(a), hasta(() -> (juego[0] = shadowOf(a).getNextStartedActivity()) != null, 20_000));
        assertEquals(XServerDisplayActivity.class.getName(), juego[0].getComponent().getClassName());
        // The game screen receives the launcher's session flag.
        assertTrue(juego[0].getBooleanExtra("galdeno_sesion", false));
    }

    @Test
    public void pruebaQueNoArranca() throws Exception {
        // A folder sits where the test's shortcut goes: the test can't be set up.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "banco.desktop").mkdirs();
        // The folder made above must exist before sign-in, which is when the test would first be
        // set up.
        Activity a = Partida.lanzador();
        Partida.entra(a, "prueba", "clave123");
        assertTrue(pantalla(a), hasta(() -> pantalla(a).contains(
                "The graphics test couldn't start. The game will use the standard mode."), 30_000));
        // The log line is matched in full, so a change to its wording breaks this test.
        assertTrue(ShadowLog.getLogsForTag("GaldeNo").stream().anyMatch(l -> l.msg.equals(
                "la prueba de gráficos no arrancó: no se pudo escribir el acceso directo")));
        // With 0, no test screen request is expected at sign-in.
        assertNull(Banco.pedido(a, 0));
        // The standard mode leaves the wrapper config unchanged.
        assertEquals("version=1.10.3", contenedor(a).getDXWrapperConfig());
        // Play goes straight to the characters.
        View raiz = a.getWindow().getDecorView();
        assertTrue(pantalla(a), hasta(() -> vista(raiz, "PLAY") != null && vista(raiz, "PLAY").isEnabled(), 60_000));
        Dispositivo.toca(raiz, "PLAY");
        assertTrue(pantalla(a), hasta(() -> Dispositivo.dialogo() != null
                && vista(Dispositivo.dialogo(), "Lirio") != null, 10_000));
        // Nor is a test requested when Play is pressed after the failure.
        assertNull(Banco.pedido(a, 0));
    }

    /**
     * The launcher from its icon, signed in as prueba: the download starts and with it the test,
     * which the player leaves with Home; back in the launcher it will run again.
     */
    private static Activity entraYDejaLaPruebaSola() throws Exception {
        Activity a = Partida.lanzador();
        Partida.entra(a, "prueba", "clave123");
        ShadowActivity.IntentForResult pedido = Banco.pedido(a, 30_000);
        assertNotNull("no test when the download started:\n" + pantalla(a), pedido);
        // The extra shows that the test was started while the download was running.
        assertTrue(pedido.intent.getBooleanExtra("galdeno_banco_descargando", false));
        Banco.corre(a, pedido, true);
        // The interruption message is checked here, so both callers begin from the same screen.
        assertTrue(pantalla(a), pantalla(a).contains("The graphics test was interrupted. It will run again next time."));
        return a;
    }

    /** Whether the launcher started (or stopped) its foreground session since the last look. */
    private static boolean sesion(boolean empezada) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean vista = false;
        // The loop empties the chosen queue fully, even after a match, and records whether any
        // entry targets ForegroundService.
        for (Intent i; (i = empezada ? app.getNextStartedService() : app.getNextStoppedService()) != null; )
            vista |= ForegroundService.class.getName().equals(i.getComponent().getClassName());
        return vista;
    }

    private static Container contenedor(Activity a) {
        // Returns the first container with this exact name; with none, the test fails.
        for (Container c : new ContainerManager(a).getContainers()) if ("Sand & Steel".equals(c.getName())) return c;
        throw new AssertionError("no container");
    }

    /** Taps the gear on the account view; the Settings list. */
    private static AlertDialog ajustes(Activity a) {
        // The gear has no text, so it is found by its content description.
        View engranaje = porDescripcion(a.getWindow().getDecorView(), "Settings");
        assertNotNull(pantalla(a), engranaje);
        engranaje.performClick();
        // Lets the main looper run so the dialog is showing before it is read.
        Dispositivo.pasa(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Settings → Graphics: the translator's choice. */
    private static AlertDialog graficos(Activity a) {
        AlertDialog ajustes = ajustes(a);
        List<String> filas = filas(ajustes);
        // The row's position comes from its text, so row order can change without breaking this;
        // performItemClick returns false when nothing handles the click.
        assertTrue(shadowOf(ajustes.getListView()).performItemClick(filas.indexOf(fila(ajustes, "Graphics"))));
        Dispositivo.pasa(100);
        Dialog d = ShadowDialog.getLatestDialog();
        // Guards against reading the Settings dialog again if the Graphics dialog never opened.
        assertTrue(d != ajustes && d.isShowing());
        return (AlertDialog) d;
    }

    private static View porDescripcion(View v, String d) {
        // Views that aren't VISIBLE are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) return null;
        // A null description becomes the text "null" through String.valueOf, so it only matches
        // that literal text.
        if (d.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Depth-first in child order: the first match found is returned.
                View e = porDescripcion(((ViewGroup) v).getChildAt(i), d);
                if (e != null) return e;
            }
        return null;
    }

    private static List<String> filas(AlertDialog d) {
        ListAdapter ad = d.getListView().getAdapter();
        List<String> r = new ArrayList<>();
        // Each row is read as the String.valueOf of its adapter item.
        for (int i = 0; i < ad.getCount(); i++) r.add(String.valueOf(ad.getItem(i)));
        return r;
    }

    private static String fila(AlertDialog d, String inicio) {
        // Returns the first row that starts with inicio, so a shorter prefix may match an earlier
        // row.
        for (String f : filas(d)) if (f.startsWith(inicio)) return f;
        throw new AssertionError("no row " + inicio + " in " + filas(d));
    }

    private static void pulsa(Dialog d, int boton, String texto) {
        AlertDialog ad = (AlertDialog) d;
        // The label is checked before the click, so a moved or renamed button fails here and is
        // not clicked.
        assertEquals(texto, String.valueOf(ad.getButton(boton).getText()));
        ad.getButton(boton).performClick();
        Dispositivo.pasa(100);
    }
}
