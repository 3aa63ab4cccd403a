package io.galdeno;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A player's way to the game: start the launcher, sign in, wait for the client, Play. */
public final class Partida {

    private Partida() {}

    /** The launcher, started from the manifest's MAIN/LAUNCHER intent, once "Sign in" may be used. */
    public static Activity lanzador() throws Exception {
        Dispositivo.prepara();
        Context app = RuntimeEnvironment.getApplication();
        Intent lanza = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> clase =
                Class.forName(lanza.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(clase, lanza).setup().get();
        assertTrue("sign-in never enabled:\n" + Dispositivo.pantalla(a), Dispositivo.hasta(() -> {
            View b = Dispositivo.vista(a.getWindow().getDecorView(), "SIGN IN");
            return b != null && b.isEnabled() || Dispositivo.vista(a.getWindow().getDecorView(), "PLAY") != null;
        }, 30_000));
        return a;
    }

    /** Types user and password into the sign-in fields and taps "Sign in". */
    public static void entra(Activity a, String usuario, String clave) {
        List<EditText> campos = new ArrayList<>();
        campos(a.getWindow().getDecorView(), campos);
        campos.get(0).setText(usuario);
        campos.get(1).setText(clave);
        Dispositivo.toca(a.getWindow().getDecorView(), "SIGN IN");
    }

    private static void campos(View v, List<EditText> r) {
        if (v instanceof EditText) r.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) campos(((ViewGroup) v).getChildAt(i), r);
        }
    }

    /** Signs in as prueba and waits until the client is installed and "Play" is enabled. */
    public static Activity listo() throws Exception {
        Activity a = lanzador();
        if (Dispositivo.vista(a.getWindow().getDecorView(), "SIGN IN") != null) entra(a, "prueba", "clave123");
        assertTrue("never ready to play:\n" + Dispositivo.pantalla(a), Dispositivo.hasta(() -> {
            View b = Dispositivo.vista(a.getWindow().getDecorView(), "PLAY");
            return b != null && b.isEnabled();
        }, 60_000));
        return a;
    }

    /** Taps Play, chooses the character and returns the intent the launcher started. */
    public static Intent juega(Activity a, String personaje) {
        Banco.siHay(a);
        Dispositivo.toca(a.getWindow().getDecorView(), "PLAY");
        assertTrue("no character chooser:\n" + Dispositivo.pantalla(a),
                Dispositivo.hasta(() -> Dispositivo.dialogo() != null
                        && Dispositivo.vista(Dispositivo.dialogo(), personaje) != null, 10_000));
        Dispositivo.toca(Dispositivo.dialogo(), personaje);
        Intent[] lanzado = new Intent[1];
        // The app's starts are app-wide: an earlier game's permission request is not the game.
        Dispositivo.hasta(() -> {
            for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && XServerDisplayActivity.class.getName().equals(i.getComponent().getClassName())) {
                    lanzado[0] = i;
                    return true;
                }
            }
            return false;
        }, 20_000);
        assertNotNull("the game was not started:\n" + Dispositivo.pantalla(a), lanzado[0]);
        return lanzado[0];
    }

    /** The game screen, started from the intent that Play sent, after ms of its clock. */
    public static ActivityController<XServerDisplayActivity> juego(Intent intent, long ms) {
        ActivityController<XServerDisplayActivity> c =
                Robolectric.buildActivity(XServerDisplayActivity.class, intent).setup();
        Dispositivo.pasa(ms);
        return c;
    }

    /** Launcher, sign-in, install, Play with Lirio: the game screen, running. */
    public static ActivityController<XServerDisplayActivity> juego() throws Exception {
        return juego(juega(listo(), "Lirio"), 1000);
    }
}
