/*
 * Builds the launcher activity directly, lets 2000 ms of looper time pass, and checks that it
 * reports it cannot start, offers a Send report view and leaves SIGN IN disabled.
 */
package io.galdeno.lanzador;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import io.galdeno.Dispositivo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** L1 on a device where the native core can't load (its own JVM, without the library). */
@RunWith(RobolectricTestRunner.class)
public class SinNucleoTest {

    @Test
    public void sinNucleoLoDiceYOfreceElInforme() {
        Dispositivo.prepara();
        // setup() runs the activity through create, start and resume before any check.
        Activity a = Robolectric.buildActivity(PantallaGaldeNo.class).setup().get();
        // Lets posted work run so the failure message has time to appear.
        Dispositivo.pasa(2000);
        String pantalla = Dispositivo.pantalla(a);
        assertTrue(pantalla, pantalla.contains(
                "Sand & Steel couldn't start on this device. Send us a report and we'll look into it."));
        assertNotNull(pantalla, Dispositivo.vista(a.getWindow().getDecorView(), "Send report"));
        // Signing in is blocked, not hidden: the view exists but is disabled.
        assertFalse(Dispositivo.vista(a.getWindow().getDecorView(), "SIGN IN").isEnabled());
    }
}
