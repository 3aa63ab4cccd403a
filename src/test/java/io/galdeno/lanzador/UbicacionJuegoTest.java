package io.galdeno.lanzador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import io.galdeno.Dispositivo;
import io.galdeno.Partida;
import io.galdeno.XServerDisplayActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** B16 location to the core: asked when the game opens, one fix per game, nothing without permission. */
@RunWith(RobolectricTestRunner.class)
public class UbicacionJuegoTest {

    private static final String[] UBICACION = {
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private ActivityController<XServerDisplayActivity> juego;

    @Before
    public void limpia() {
        // No window of the game's own left open by an earlier game.
        System.setProperty("nucleo.ventana", "reinicia");
    }

    @After
    public void deja() {
        Jugador.cierra(juego);
        System.clearProperty("nucleo.ventana");
    }

    @Test
    public void unaUbicacionPorPartida() throws Exception {
        Activity lanzador = Partida.listo();

        // Refused: nothing reaches the core.
        juego = Partida.juego(Partida.juega(lanzador, "Lirio"), 1000);
        XServerDisplayActivity a = juego.get();
        pide(a);
        conocida(a, 40.42, -3.70, 0);
        Jugador.responde(a, 22274, UBICACION, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Dispositivo.pasa(1000);
        assertEquals(0, fijos(a).length);
        Jugador.cierra(juego);

        // Allowed in the next game: the recent known fix, once.
        juego = Partida.juego(Partida.juega(lanzador, "Lirio"), 1000);
        a = juego.get();
        pide(a);
        conocida(a, 40.42, -3.70, 0);
        Jugador.responde(a, 22274, UBICACION, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        XServerDisplayActivity segunda = a;
        assertTrue(Dispositivo.hasta(() -> fijos(segunda).length == 1, 5_000));
        assertTrue(fijos(a)[0], fijos(a)[0].contains("40.42, -3.70 (precision 12 m)"));
        Jugador.cierra(juego);

        // Already allowed: no question; the known fix is old, so the provider's next one goes, and only that one.
        conocida(lanzador, 40.42, -3.70, 20);
        juego = Partida.juego(Partida.juega(lanzador, "Lirio"), 1000);
        a = juego.get();
        assertEquals(null, shadowOf(a).getLastRequestedPermission());
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fijo(LocationManager.GPS_PROVIDER, 37.39, -5.98, 0));
        shadowOf(lm).simulateLocation(fijo(LocationManager.GPS_PROVIDER, 41.39, 2.17, 0));
        Dispositivo.pasa(1000);
        String[] fijos = fijos(a);
        assertEquals(Arrays.toString(fijos), 2, fijos.length);
        assertTrue(fijos[1], fijos[1].contains("37.39, -5.98"));
    }

    /** The game asked for fine and coarse location under its code. */
    private static void pide(Activity a) {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(22274, r.requestCode);
        assertArrayEquals(UBICACION, r.requestedPermissions);
    }

    /** The device's last known GPS fix, minutos old. */
    private static void conocida(Activity a, double lat, double lon, int minutos) {
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fijo(LocationManager.GPS_PROVIDER, lat, lon, minutos));
    }

    private static Location fijo(String proveedor, double lat, double lon, int minutos) {
        Location l = new Location(proveedor);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(12f);
        l.setTime(System.currentTimeMillis() - minutos * 60_000L);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - minutos * 60_000_000_000L);
        return l;
    }

    /** The fixes the core kept, from its log. */
    private static String[] fijos(Activity a) {
        try {
            return Jugador.registro(a).lines().filter(l -> l.contains("ubicacion:")).toArray(String[]::new);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
