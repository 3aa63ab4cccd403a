/*
 * Drives the launcher under Robolectric from its manifest launch intent and checks sign-in, failed
 * sign-in, the account view, the saved account, the register link, the handedness toggle and
 * sign-out. Each test starts the activity through arranca, which keeps the controller in control
 * so a test can tear the activity down and open it again against the same preferences. entra fills
 * the two fields it finds by their hints and taps the button that botonEntrar waited for.
 * entraComoPrueba adds the wait for the account view. Waits go through Dispositivo.hasta with a
 * timeout, and screen checks read text through pantalla, textos and vista.
 */
package io.galdeno.lanzador;

import static io.galdeno.Dispositivo.hasta;
import static io.galdeno.Dispositivo.pantalla;
import static io.galdeno.Dispositivo.textos;
import static io.galdeno.Dispositivo.vista;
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
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import io.galdeno.Dispositivo;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Sign in, account and sign out (L5, L6, L7, L8, L15, L16), from the app's start as a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CuentaTest {

    /**
     * Controller of the activity that arranca last started; tests that reopen the app use it to
     * pause, stop and destroy the first activity before arranca replaces it.
     */
    private ActivityController<? extends Activity> control;

    /**
     * Runs before each test: device setup first, then up to 100 reads of the core's status JSON
     * with no pause between them, stopping early once en_curso is false or absent (optBoolean then
     * gives false); after 100 reads it goes on even if the job still runs.
     */
    @Before
    public void prepara() throws Exception {
        Dispositivo.prepara();
        // An install job that an earlier test left running belongs to another app folder: let it end.
        for (int i = 0; i < 100 && new JSONObject(Nucleo.estado()).optBoolean("en_curso"); i++) ;
    }

    @After
    public void limpia() {
        // Clears the status override that sinDatosDelServidorLoDice sets, so the property does not
        // carry into later tests.
        System.clearProperty("nucleo.servidor_estado");
    }

    /** Starts the activity that the manifest names MAIN/LAUNCHER, as the device does. */
    private Activity arranca() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the MAIN/LAUNCHER entry, and its class name is loaded
        // by reflection, so the test follows whichever activity the manifest names rather than a
        // fixed class.
        Intent lanza = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume; the controller stays in the
        // field for later lifecycle calls.
        control = Robolectric.buildActivity(
                Class.forName(lanza.getComponent().getClassName()).asSubclass(Activity.class), lanza).setup();
        return control.get();
    }

    /** Waits until the system and container are ready and "Sign in" is enabled. */
    private static View botonEntrar(Activity a) {
        View raiz = a.getWindow().getDecorView();
        // Polls for up to 30000 ms. The view is looked up twice because it may not exist yet, and
        // the assertion fails the test if the button never shows up enabled.
        assertTrue(hasta(() -> vista(raiz, "SIGN IN") != null && vista(raiz, "SIGN IN").isEnabled(), 30000));
        // Looked up once more after the wait; this is the view the caller clicks.
        return vista(raiz, "SIGN IN");
    }

    /** The text field whose hint is pista. */
    private static EditText campo(View v, String pista) {
        // Depth-first search: a matching EditText returns at once, a ViewGroup searches its
        // children in order and returns the first hit, and any other view gives null. A field
        // without a hint reads as "null" through String.valueOf, so it never matches the hints
        // used here.
        if (v instanceof EditText && pista.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = campo(((ViewGroup) v).getChildAt(i), pista);
                if (e != null) return e;
            }
        return null;
    }

    /**
     * Waits for the enabled button first, so the fields are filled only once the form accepts
     * input. It does not wait after the click; callers that need the account view wait for it
     * themselves.
     */
    private static void entra(Activity a, String usuario, String clave) {
        View boton = botonEntrar(a), raiz = a.getWindow().getDecorView();
        // campo gives null when no field has this hint, so a missing field fails here with a
        // NullPointerException.
        campo(raiz, "Your username").setText(usuario);
        campo(raiz, "Your password").setText(clave);
        boton.performClick();
    }

    /** Signs in as prueba and waits for the account view with the server's answer. */
    private static void entraComoPrueba(Activity a) {
        entra(a, "prueba", "clave123");
        assertTrue(hasta(() -> pantalla(a).contains("Silk 1,234,567"), 10000));
    }

    /**
     * Private preferences of the app under test; these tests read galdeno for settings and the
     * username, and galdeno_cuenta for the saved account.
     */
    private static SharedPreferences prefs(String nombre) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(nombre, Context.MODE_PRIVATE);
    }

    @Test
    public void entraConSuCuentaYVeSusPersonajes() throws Exception {
        Activity a = arranca();
        entra(a, "prueba", "clave123");
        // Waiting for a character's level ensures the list is drawn before the snapshot p is taken
        // and searched.
        assertTrue(hasta(() -> pantalla(a).contains("Lv 87"), 10000));
        String p = pantalla(a);
        for (String t : new String[]{"prueba", "Lirio", "Lv 42", "Brisa", "Cardo", "Lv 12", "Sign out", "PLAY"})
            assertTrue(t + " in:\n" + p, p.contains(t));
        // vista gives null once the sign-in button has left the view tree.
        assertNull(vista(a.getWindow().getDecorView(), "SIGN IN"));
        assertEquals("prueba", prefs("galdeno").getString("usuario", null));
    }

    @Test
    public void entradaFallidaDiceElMotivo() throws Exception {
        Activity a = arranca();
        View raiz = a.getWindow().getDecorView();
        botonEntrar(a);
        campo(raiz, "Your username").setText("prueba");
        EditText clave = campo(raiz, "Your password");
        // Enter on the keyboard with the password empty.
        clave.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Checked at once with no polling, so the message must be on screen as soon as the editor
        // action returns.
        assertTrue(pantalla(a).contains("Enter your username and password."));

        entra(a, "prueba", "otra");
        assertTrue(hasta(() -> pantalla(a).contains(
                "Wrong username or password. No account yet? Create one with the link below."), 10000));
        // clave is the same view instance as before, so this reads the live field: the failed
        // attempt has cleared the password.
        assertEquals("", clave.getText().toString());

        entra(a, "bloqueado", "clave123");
        assertTrue(hasta(() -> pantalla(a).contains("This account is blocked."), 10000));
        // A blocked account leaves the sign-in form in place.
        assertNotNull(vista(raiz, "SIGN IN"));
    }

    @Test
    public void laCuentaMuestraSilkServidorYPersonajes() throws Exception {
        Activity a = arranca();
        entraComoPrueba(a);
        // The player count is awaited on its own before the texts are collected, because it may
        // appear after the Silk line.
        assertTrue(hasta(() -> pantalla(a).contains("playing"), 5000));
        // List.contains compares whole strings, so each expected text must equal one view's full
        // text, including the two leading spaces of the player count.
        List<String> t = textos(a.getWindow().getDecorView());
        for (String s : new String[]{"Server online", "  ·  1,234 playing", "Double EXP weekend until Sunday.",
                "x30", "EXP", "x10", "Drop", "x5", "Gold", "110", "Max level",
                "Lv 87 · Chinese · Ciudad del Río  ·  8,210,000 gold",
                "Lv 42 · European · Puerto Alto  ·  125,000 gold",
                "Lv 12 · Chinese"})
            assertTrue(s + " in " + t, t.contains(s));
    }

    @Test
    public void sinDatosDelServidorLoDice() throws Exception {
        // Set before the launch; the assertions then expect the no-status message and no online
        // line.
        System.setProperty("nucleo.servidor_estado", "");
        Activity a = arranca();
        entraComoPrueba(a);
        assertTrue(hasta(() -> pantalla(a).contains("We couldn't check the server right now."), 5000));
        assertFalse(pantalla(a).contains("Server online"));
    }

    @Test
    public void alVolverAAbrirEntraSolaConLaCuentaGuardada() throws Exception {
        entraComoPrueba(arranca());
        SharedPreferences guardada = prefs("galdeno_cuenta");
        assertEquals("prueba", guardada.getString("usuario", null));
        String cifrada = guardada.getString("contrasena", null);
        assertNotNull(cifrada);
        // ISO-8859-1 maps every byte to one char, so a plain copy of clave123 in the decoded bytes
        // would show up as a substring.
        assertFalse(new String(Base64.decode(cifrada, Base64.NO_WRAP), StandardCharsets.ISO_8859_1).contains("clave123"));
        // Destroys the first activity so the next arranca starts from saved state alone, as a
        // fresh open would.
        control.pause().stop().destroy();

        Activity b = arranca();
        // No fields are filled here: reaching the account view within 30000 ms means the saved
        // account signed in by itself.
        assertTrue(hasta(() -> pantalla(b).contains("Silk 1,234,567") && pantalla(b).contains("Lirio"), 30000));
    }

    @Test
    public void unaCuentaGuardadaQueNoDescifraSeOlvidaSinAviso() throws Exception {
        entraComoPrueba(arranca());
        control.pause().stop().destroy();
        SharedPreferences guardada = prefs("galdeno_cuenta");
        byte[] cifrada = Base64.decode(guardada.getString("contrasena", ""), Base64.NO_WRAP);
        // Flips the lowest bit of the last byte; commit writes it synchronously, before the
        // relaunch reads it.
        cifrada[cifrada.length - 1] ^= 1;
        guardada.edit().putString("contrasena", Base64.encodeToString(cifrada, Base64.NO_WRAP)).commit();

        Activity b = arranca();
        View raiz = b.getWindow().getDecorView();
        botonEntrar(b);
        // The entry that no longer decrypts is removed, leaving galdeno_cuenta empty.
        assertTrue(guardada.getAll().isEmpty());
        // The username comes back prefilled while the password stays empty.
        assertEquals("prueba", campo(raiz, "Your username").getText().toString());
        assertEquals("", campo(raiz, "Your password").getText().toString());
        // Neither a sign-in attempt nor an error shows; the screen text is the failure message.
        assertFalse(pantalla(b), pantalla(b).contains("Signing in") || pantalla(b).contains("Wrong"));
    }

    @Test
    public void elEnlaceAbreElRegistro() throws Exception {
        Activity a = arranca();
        botonEntrar(a);
        View enlace = vista(a.getWindow().getDecorView(), "No account? Create one");
        while (shadowOf(a).getNextStartedActivity() != null) ;
        enlace.performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://launcher.example/register", web.getDataString());

        // A device with no browser.
        shadowOf(a.getApplication()).checkActivities(true);
        enlace.performClick();
        assertTrue(pantalla(a).contains("Create your account at launcher.example"));
    }

    @Test
    public void elRotuloDelMandoCambiaDeMano() throws Exception {
        // A value the app doesn't know reads as right-handed.
        prefs("galdeno").edit().putString("lado", "arriba").commit();
        Activity a = arranca();
        entraComoPrueba(a);
        View raiz = a.getWindow().getDecorView();
        // From the unknown stored value the label reads Right-handed and its click stores derecha;
        // then the Left-handed label's click stores izquierda, after which Right-handed shows
        // again.
        vista(raiz, "Right-handed controls  ⇄").performClick();
        assertEquals("derecha", prefs("galdeno").getString("lado", null));
        vista(raiz, "Left-handed controls  ⇄").performClick();
        assertEquals("izquierda", prefs("galdeno").getString("lado", null));
        assertNotNull(vista(raiz, "Right-handed controls  ⇄"));
    }

    @Test
    public void cerrarSesionVuelveALaEntradaYOlvidaLaCuenta() throws Exception {
        Activity a = arranca();
        entraComoPrueba(a);
        View raiz = a.getWindow().getDecorView();
        // The client download starts on sign-in.
        vista(raiz, "Sign out").performClick();
        // The refusal is checked at once, and the next line shows the account view stays.
        assertTrue(pantalla(a).contains("Wait for the download to finish before signing out."));
        assertNotNull(vista(raiz, "Sign out"));

        // PLAY becomes enabled when the download ends; this allows up to 30000 ms.
        assertTrue(hasta(() -> vista(raiz, "PLAY").isEnabled(), 30000));
        vista(raiz, "Sign out").performClick();
        assertNotNull(vista(raiz, "SIGN IN"));
        assertEquals("prueba", campo(raiz, "Your username").getText().toString());
        assertEquals("", campo(raiz, "Your password").getText().toString());
        // Sign-out empties the saved account file while the username field keeps prueba.
        assertTrue(prefs("galdeno_cuenta").getAll().isEmpty());
    }
}
