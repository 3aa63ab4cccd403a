package io.galdeno.lanzador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.widget.ImageView;

import io.galdeno.Dispositivo;
import io.galdeno.Partida;
import io.galdeno.XServerDisplayActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** G17 voice chat: the voice button on the game screen, the microphone permission and the call audio. */
@RunWith(RobolectricTestRunner.class)
public class VozJuegoTest {

    private static final String[] MICRO = {Manifest.permission.RECORD_AUDIO};

    private ActivityController<XServerDisplayActivity> juego;
    private Activity a;
    private ImageView boton;

    @Before
    public void limpia() {
        System.clearProperty("nucleo.party");
        // No window of the game's own left open by an earlier game.
        System.setProperty("nucleo.ventana", "reinicia");
    }

    @After
    public void deja() {
        Jugador.cierra(juego);
        System.clearProperty("nucleo.party");
        System.clearProperty("nucleo.ventana");
    }

    @Test
    public void vozEnLaSala() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo altavoz = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        AudioDeviceInfo cascos = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(altavoz, cascos));
        a = (juego = Partida.juego()).get();
        // The game opens asking for the location: the player refuses it.
        Jugador.responde(a, 22274, new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED});
        Jugador.enElMundo(a);
        boton = (ImageView) Jugador.una(a, v -> v instanceof ImageView && v.isShown()
                && String.valueOf(shadowOf(v).getOnClickListener()).contains("VozGaldeNo"));
        muestra("menu/voz_off.png");

        // The first tap asks for the microphone; refused, the voice stays off.
        boton.performClick();
        ShadowActivity.PermissionsRequest pedida = pide();
        Jugador.responde(a, 22273, MICRO, new int[] {PackageManager.PERMISSION_DENIED});
        Dispositivo.pasa(500);
        assertEquals("Without microphone permission you can't talk", ShadowToast.getTextOfLatestToast());
        assertFalse(encendida());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        muestra("menu/voz_off.png");

        // Asked again and granted: on, but outside a party there is no room.
        boton.performClick();
        assertNotSame(pedida, pide());
        Jugador.responde(a, 22273, MICRO, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue("not on: " + ShadowToast.getTextOfLatestToast(), Dispositivo.hasta(() -> encendida(), 5_000));
        assertEquals("Voice only works in a party or in the Hardcore world", ShadowToast.getTextOfLatestToast());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertSame("the headset goes before the speaker", cascos, audio.getCommunicationDevice());
        muestra("menu/voz.png");

        // Off: the call audio goes back.
        boton.performClick();
        assertFalse(encendida());
        muestra("menu/voz_off.png");
        assertTrue(Dispositivo.hasta(() -> audio.getMode() == AudioManager.MODE_NORMAL
                && audio.getCommunicationDevice() == null, 5_000));

        // In a party it joins the room at once, without asking again and without a notice.
        System.setProperty("nucleo.party", "1");
        pedida = shadowOf(a).getLastRequestedPermission();
        int avisos = ShadowToast.shownToastCount();
        boton.performClick();
        assertTrue(Dispositivo.hasta(() -> encendida(), 5_000));
        Dispositivo.pasa(500);
        assertSame(pedida, shadowOf(a).getLastRequestedPermission());
        assertEquals(avisos, ShadowToast.shownToastCount());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        muestra("menu/voz.png");
    }

    /** The permission request the last tap made: the microphone, under the voice's code. */
    private ShadowActivity.PermissionsRequest pide() {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(22273, r.requestCode);
        assertArrayEquals(MICRO, r.requestedPermissions);
        return r;
    }

    /** The saved voice state, pref voz. */
    private boolean encendida() {
        return a.getSharedPreferences("galdeno", Context.MODE_PRIVATE).getBoolean("voz", false);
    }

    /** The button shows that image of the controller's assets. */
    private void muestra(String imagen) {
        assertSame(imagen, AssetsMando.de(a, imagen), ((BitmapDrawable) boton.getDrawable()).getBitmap());
    }
}
