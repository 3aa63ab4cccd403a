/*
 * Tests the client download and its repair paths from the player's side: each test opens the
 * launcher, signs in unless the saved account already does, and waits for status lines on screen.
 * prepara resets the device, waits out any running install job and records the graphics test as
 * done for this device and app version. limpia clears the disk-space override and waits again.
 * File checks use the game container's client folder found through ContainerManager, the core's
 * log comes from files/nucleo.log, and the chosen pack is read from the galdeno preferences key
 * cliente.
 */
package io.galdeno.lanzador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import io.galdeno.Dispositivo;
import io.galdeno.container.Container;
import io.galdeno.container.ContainerManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;

/** Client download, repair and download service: jobs L10, L11, L12, L13, L14, L19, B5. */
@RunWith(RobolectricTestRunner.class)
// The same sandbox as the start's: the native core loads once per JVM.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DescargaClienteTest {

    /**
     * Status line of a finished, usable install; every test here waits for it at least once.
     */
    private static final String LISTO = "Ready to play.";

    private Application app;
    /**
     * Controller of the launcher that abre last started; tests that reopen the app destroy it
     * first.
     */
    private ActivityController<PantallaGaldeNo> control;

    @Before
    public void prepara() throws Exception {
        Dispositivo.prepara();
        app = RuntimeEnvironment.getApplication();
        // Cleared both before and after each test, so one test's space override never reaches
        // another.
        System.clearProperty("nucleo.espacio_necesario");
        acabaInstalacion();
        // This device already passed the graphics test, so no automatic test holds the install check.
        app.getSharedPreferences("galdeno", Context.MODE_PRIVATE).edit()
                .putString("banco_hecha", "3|compositor-60-r88|" + BancoGrafico.aparato(app))
                .putString("banco_app", RegistroApp.version(app)).commit();
    }

    @After
    public void limpia() throws Exception {
        System.clearProperty("nucleo.espacio_necesario");
        // The core's install job outlives the test: it must not carry over to the next one.
        acabaInstalacion();
    }

    /**
     * Calls Nucleo.estado up to 100 times with no delay and stops as soon as en_curso is false or
     * absent; if the job still runs after 100 reads it returns anyway.
     */
    private static void acabaInstalacion() throws Exception {
        for (int i = 0; i < 100 && new JSONObject(Nucleo.estado()).optBoolean("en_curso"); i++) ;
    }

    // ── L10 ─────────────────────────────────────────────────────────────────

    @Test
    public void instalaElClienteAlEntrar() {
        PantallaGaldeNo a = abreYEntra();
        // The status lines come in order: the update check, then the download line, each within
        // espera's 20000 ms.
        assertTrue(espera(a, "Checking for updates…"));
        assertTrue(espera(a, "Downloading the game  ·  "));
        // (?s) lets .* cross line breaks in the whole screen text; the line must give a decimal
        // amount, the 4.5 GB total and a whole percent.
        assertTrue(Dispositivo.pantalla(a).matches("(?s).*Downloading the game  ·  [0-9.]+ of 4\\.5 GB  ·  \\d+ %.*"));
        assertFalse(boton(a, "PLAY").isEnabled());
        assertTrue(espera(a, LISTO));
        assertTrue(boton(a, "PLAY").isEnabled());
        File dir = dirCliente();
        // dirCliente fails the test if the game's container is missing; the settings file must
        // hold at least 16 bytes.
        assertTrue(new File(dir, "ss-session.exe").isFile());
        assertTrue(new File(dir, "silkcfg.dat").length() >= 16);
        assertTrue(new File(dir, "setting/SROptionSet.dat").isFile());
        // The next start finds the client whole: nothing is downloaded again.
        control.pause().stop().destroy();
        PantallaGaldeNo otra = abreYEntra();
        // A single-element array lets the lambda record across polls whether a download line was
        // ever seen; |= keeps it true once set.
        boolean[] baja = {false};
        // Polling stops at LISTO or at the first download line, whichever comes first, within
        // 20000 ms.
        assertTrue(Dispositivo.hasta(() -> (baja[0] |= Dispositivo.pantalla(otra).contains("Downloading the game"))
                || Dispositivo.pantalla(otra).contains(LISTO), 20000));
        assertFalse(baja[0]);
        assertTrue(boton(otra, "PLAY").isEnabled());
    }

    @Test
    public void sinEspacioLoDiceYReintenta() {
        // A required space of Long.MAX_VALUE / 2 bytes exceeds any free space, so the install
        // stops at the space check.
        System.setProperty("nucleo.espacio_necesario", String.valueOf(Long.MAX_VALUE / 2));
        PantallaGaldeNo a = abreYEntra();
        assertTrue(espera(a, "Your device ran out of space. Free up some space and try again."));
        assertFalse(boton(a, "PLAY").isEnabled());
        assertFalse(new File(dirCliente(), "ss-session.exe").exists());
        // The property is cleared before Try again, so the retry passes the space check.
        System.clearProperty("nucleo.espacio_necesario");
        boton(a, "Try again").performClick();
        assertTrue(espera(a, LISTO));
        assertTrue(new File(dirCliente(), "ss-session.exe").isFile());
    }

    @Test
    public void unaDescargaCortadaOfreceReintentar() throws Exception {
        PantallaGaldeNo a = abre();
        // A file where the client's settings folder should be: writing the client fails.
        File ajenos = new File(dirCliente(), "setting");
        ajenos.getParentFile().mkdirs();
        // createNewFile returns false if something already exists there, so this also checks that
        // the folder was absent.
        assertTrue(ajenos.createNewFile());
        entra(a);
        assertTrue(espera(a, "The download stopped before finishing. Check your connection and try again."));
        assertFalse(boton(a, "PLAY").isEnabled());
        // Removing the file lets the retry write the settings folder.
        assertTrue(ajenos.delete());
        boton(a, "Try again").performClick();
        assertTrue(espera(a, LISTO));
    }

    // ── B5 ──────────────────────────────────────────────────────────────────

    @Test
    public void elServicioDescargaEnPrimerPlanoYSeParaSolo() {
        PantallaGaldeNo a = abreYEntra();
        Intent pedido;
        // Reads started services in order, skipping the others, until the download service's
        // intent; null means it was never started.
        do pedido = shadowOf(app).getNextStartedService();
        while (pedido != null && !ServicioDescarga.class.getName().equals(pedido.getComponent().getClassName()));
        assertNotNull(pedido);
        // Robolectric only records started services, so the test builds the service from the
        // captured intent and delivers a start command with flags 0 and start id 1.
        ServiceController<ServicioDescarga> sc = Robolectric.buildService(ServicioDescarga.class, pedido)
                .create().startCommand(0, 1);
        ServicioDescarga s = sc.get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertNotNull(n);
        assertEquals("Downloading Sand & Steel", n.extras.getString(Notification.EXTRA_TITLE));
        // While it downloads, the notification shows the sizes and a bar.
        assertTrue(Dispositivo.hasta(() -> {
            // The service updates notification 2601 with progress; the wait needs text ending in
            // the 4.50 GB total, progress above zero and a maximum of 100.
            Notification u = shadowOf(app.getSystemService(NotificationManager.class))
                    .getNotification(2601);
            return u != null && String.valueOf(u.extras.getCharSequence(Notification.EXTRA_TEXT)).endsWith(" of 4.50 GB")
                    && u.extras.getInt(Notification.EXTRA_PROGRESS) > 0
                    && u.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 100;
        }, 10000));
        // A wake lock is held while the download runs.
        assertTrue(cpuRetenida());
        assertFalse(shadowOf(s).isStoppedBySelf());
        assertTrue(espera(a, LISTO));
        // Once the install is ready, the service stops itself within 3000 ms and leaves the
        // foreground.
        assertTrue(Dispositivo.hasta(() -> shadowOf(s).isStoppedBySelf(), 3000));
        assertTrue(shadowOf(s).isForegroundStopped());
        // Destroying the service releases the wake lock.
        sc.destroy();
        assertFalse(cpuRetenida());
    }

    private static boolean cpuRetenida() {
        // getLatestWakeLock gives only the most recently created lock; null means none was
        // created.
        PowerManager.WakeLock cpu = ShadowPowerManager.getLatestWakeLock();
        return cpu != null && cpu.isHeld();
    }

    // ── L11 ─────────────────────────────────────────────────────────────────

    @Test
    public void faltaElEjecutableYLaReparacionLoRepone() {
        PantallaGaldeNo a = abreYEntra();
        // The client's files are written; the exe goes missing before the install check ends.
        assertTrue(espera(a, "Preparing the game  ·  100 %"));
        File exe = new File(dirCliente(), "ss-session.exe");
        // delete returns false if the exe is not there, so a too-early delete fails the test
        // instead of passing silently.
        assertTrue(exe.delete());
        assertTrue(espera(a, "The download finished but some files are missing. A repair will fix it."));
        assertFalse(boton(a, "PLAY").isEnabled());
        // Repair shows its own status line before LISTO comes back, and the exe is present
        // afterwards.
        boton(a, "Repair").performClick();
        assertTrue(espera(a, "Repairing the game…"));
        assertTrue(espera(a, LISTO));
        assertTrue(exe.isFile());
        assertTrue(boton(a, "PLAY").isEnabled());
    }

    // ── L12 ─────────────────────────────────────────────────────────────────

    @Test
    public void datosDanadosOfrecenReparar() throws Exception {
        PantallaGaldeNo a = abreYEntra();
        assertTrue(espera(a, LISTO));
        File marca = new File(dirCliente(), "ss-datos-danados.txt");
        // The launcher looks for this marker on resume and deletes it once seen, as the check
        // after the dialog shows.
        assertTrue(marca.createNewFile());
        // The player leaves the app and comes back.
        control.pause().resume();
        assertTrue(espera(a, "Some game files are damaged."));
        assertFalse(marca.exists());
        // getLatestDialog returns the last dialog created; the cast reaches its positive button.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Repair the game?", String.valueOf(shadowOf(d).getTitle()));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(espera(a, "Checking for updates…"));
        assertTrue(espera(a, LISTO));
        // The core logs the repair request with d12, the cliente value that
        // elPaqueteCambiaEntreLigeroYHd sees for the Light pack.
        assertTrue(registroNucleo().contains("instala reparar d12"));
        // The marker is gone: coming back again offers nothing.
        control.pause().resume();
        // A fixed pause rather than a wait, because the check is that nothing new appears.
        Dispositivo.pasa(500);
        assertTrue(Dispositivo.pantalla(a).contains(LISTO));
    }

    // ── L13 ─────────────────────────────────────────────────────────────────

    @Test
    public void archivosRotosOfrecenRepararUnaVez() {
        // The last game couldn't open its files (RegistroJuego's flag).
        app.getSharedPreferences("galdeno", Context.MODE_PRIVATE).edit().putBoolean("archivos_rotos", true).commit();
        // The flag is set before the launcher opens, so the first start sees it.
        PantallaGaldeNo a = abreYEntra();
        String aviso = "The game could not open some of its files: they are missing or damaged. A repair fixes it.";
        assertTrue(espera(a, aviso));
        // With a default of true this passes only if the key is stored as false: showing the
        // notice clears the flag.
        assertFalse(app.getSharedPreferences("galdeno", Context.MODE_PRIVATE).getBoolean("archivos_rotos", true));
        boton(a, "Repair").performClick();
        assertTrue(espera(a, "Repairing the game…"));
        assertTrue(espera(a, LISTO));
        // After the repair the notice is gone.
        assertFalse(Dispositivo.pantalla(a).contains(aviso));
    }

    // ── L14 ─────────────────────────────────────────────────────────────────

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-xhdpi")
    public void elPaqueteCambiaEntreLigeroYHd() {
        // Registered for the files folder before the launcher opens, so its free-space readings
        // use these counts: 50,000,000 blocks of 4096 bytes is about 204.8 GB.
        ShadowStatFs.registerStats(app.getFilesDir(), 100_000_000, 50_000_000, 50_000_000);  // 4 KB blocks: 205 GB free
        PantallaGaldeNo a = abreYEntra();
        assertTrue(espera(a, "Downloading the game  ·  "));
        boton(a, "Light pack · 4.5 GB  ⇄").performClick();
        // During the download the pack button only shows a refusal, checked at once.
        assertTrue(Dispositivo.pantalla(a).contains("Wait for the download to finish before changing the graphics pack."));
        assertTrue(espera(a, LISTO));

        boton(a, "Light pack · 4.5 GB  ⇄").performClick();
        AlertDialog hd = (AlertDialog) ShadowDialog.getLatestDialog();
        // After the install the same button opens a dialog that suggests HD for the 1280x800 xhdpi
        // screen set by @Config.
        assertEquals("HD looks great on this screen", String.valueOf(shadowOf(hd).getTitle()));
        hd.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The chosen pack is written to the cliente key; polled for up to 1000 ms after the click.
        assertTrue(Dispositivo.hasta(() -> "hd".equals(paquete()), 1000));
        assertNotNull(boton(a, "HD pack · 18 GB  ⇄"));
        // The new download reports against the HD pack's 18.0 GB.
        assertTrue(espera(a, "of 18.0 GB"));
        assertTrue(espera(a, LISTO));

        boton(a, "HD pack · 18 GB  ⇄").performClick();
        AlertDialog ligero = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Switch to the Light pack?", String.valueOf(shadowOf(ligero).getTitle()));
        ligero.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Switching back stores d12 and downloads the 4.5 GB pack again.
        assertTrue(Dispositivo.hasta(() -> "d12".equals(paquete()), 1000));
        assertTrue(espera(a, "of 4.5 GB"));
        assertTrue(espera(a, LISTO));
    }

    // ── L19 ─────────────────────────────────────────────────────────────────

    @Test
    public void avisaUnaVezSiElSistemaLaRestringe() {
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Without limits: nothing to say.
        PantallaGaldeNo a = abreYEntra();
        assertTrue(espera(a, LISTO));
        // With battery optimizations ignored and no background restriction, no dialog was created
        // during this start.
        assertNull(ShadowDialog.getLatestDialog());
        control.pause().stop().destroy();

        // Background restriction is on for the second start, so the warning dialog with its steps
        // must show.
        shadowOf(app.getSystemService(ActivityManager.class)).setBackgroundRestricted(true);
        a = abreYEntra();
        assertTrue(espera(a, LISTO));
        Dialog cartel = ShadowDialog.getLatestDialog();
        assertNotNull(cartel);
        assertTrue(cartel.isShowing());
        String texto = String.join("\n", Dispositivo.textos(cartel.getWindow().getDecorView()));
        assertTrue(texto, texto.contains("Keep the game running"));
        assertTrue(texto, texto.contains("3. Choose Unrestricted, or turn off Restrict background activity."));
        while (shadowOf(app).getNextStartedActivity() != null) ;
        Dispositivo.vista(cartel.getWindow().getDecorView(), "OPEN SETTINGS").performClick();
        Intent ajuste = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, ajuste.getAction());
        // The intent opens this app's details page through a package: URI.
        assertEquals("package:" + app.getPackageName(), ajuste.getDataString());
        control.pause().stop().destroy();

        // The same state is told once.
        a = abreYEntra();
        assertTrue(espera(a, LISTO));
        // assertSame: the latest dialog is still the one from the previous start, so the third
        // start created none for the same state.
        assertSame(cartel, ShadowDialog.getLatestDialog());
    }

    // ── The player's part ───────────────────────────────────────────────────

    /** Starts the launcher from its manifest intent and waits for "Sign in" (or its own sign-in, L5). */
    private PantallaGaldeNo abre() {
        Intent lanza = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Builds PantallaGaldeNo from the manifest's launch intent; setup() runs create, start and
        // resume.
        control = Robolectric.buildActivity(PantallaGaldeNo.class, lanza).setup();
        PantallaGaldeNo a = control.get();
        // Either state ends the wait within 20000 ms: signed in by the saved account, or the
        // sign-in button enabled.
        assertTrue(Dispositivo.hasta(() -> dentro(a) || entrarHabilitado(a), 20000));
        return a;
    }

    /** Starts the launcher and signs in as prueba, unless the saved account already did. */
    private PantallaGaldeNo abreYEntra() {
        PantallaGaldeNo a = abre();
        // Signs in only when the saved account has not already done so, so tests that reopen the
        // app work either way.
        if (!dentro(a)) entra(a);
        return a;
    }

    private static boolean entrarHabilitado(Activity a) {
        View b = Dispositivo.vista(a.getWindow().getDecorView(), "SIGN IN");
        return b != null && b.isEnabled();
    }

    private static boolean dentro(Activity a) {
        // Sign out on screen is taken as the signed-in state.
        return Dispositivo.vista(a.getWindow().getDecorView(), "Sign out") != null;
    }

    /** Types prueba / clave123 and taps "Sign in". */
    private static void entra(Activity a) {
        View raiz = a.getWindow().getDecorView();
        campo(raiz, "Your username").setText("prueba");
        campo(raiz, "Your password").setText("clave123");
        Dispositivo.vista(raiz, "SIGN IN").performClick();
        // The button is clicked without a fresh enabled check, since abre already waited for it;
        // the account view then has 10000 ms.
        assertTrue(Dispositivo.hasta(() -> dentro(a), 10000));
    }

    private static EditText campo(View v, String pista) {
        // Depth-first search by hint; gives null when no field matches.
        if (v instanceof EditText && pista.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = campo(((ViewGroup) v).getChildAt(i), pista);
                if (e != null) return e;
            }
        }
        return null;
    }

    private static View boton(Activity a, String texto) {
        View b = Dispositivo.vista(a.getWindow().getDecorView(), texto);
        // A missing label fails with the whole screen text, so the failure shows what was on
        // screen.
        assertNotNull(texto + " not on screen:\n" + Dispositivo.pantalla(a), b);
        return b;
    }

    private static boolean espera(Activity a, String texto) {
        // Polls for up to 20000 ms; on a miss it prints the screen and returns false, leaving the
        // assertion to the caller.
        boolean visto = Dispositivo.hasta(() -> Dispositivo.pantalla(a).contains(texto), 20000);
        if (!visto) System.out.println("Not seen: " + texto + "\n" + Dispositivo.pantalla(a));
        return visto;
    }

    private String paquete() {
        // Null until a pack is chosen; these tests see hd or d12.
        return app.getSharedPreferences("galdeno", Context.MODE_PRIVATE).getString("cliente", null);
    }

    /** What the core wrote to files/nucleo.log. */
    private String registroNucleo() {
        try {
            // An unreadable log becomes a test failure.
            return new String(Files.readAllBytes(new File(app.getFilesDir(), "nucleo.log").toPath()),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** <container>/.wine/drive_c/GaldeNo of the game's container. */
    private File dirCliente() {
        // Finds the container named Sand & Steel and asks ArranqueGaldeNo for its client folder;
        // without that container the test fails.
        for (Container c : new ContainerManager(app).getContainers())
            if ("Sand & Steel".equals(c.getName())) return ArranqueGaldeNo.dirCliente(c);
        throw new AssertionError("no container");
    }
}
