/*
 * Gets the device location each time the app opens and hands it to Nucleo at most once per
 * opening. alAbrir resets the shared entregada flag and then either fetches the location directly
 * or asks for fine and coarse permission; resultado resumes the fetch once any requested
 * permission is granted. consigue uses a recent last-known fix if there is one, otherwise it asks
 * the network or GPS provider for one fresh fix. Every path ends in entrega, which sets the flag
 * before calling Nucleo.
 */
package io.galdeno.lanzador;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Entrega al nucleo la ubicacion del dispositivo, una vez por apertura. Sin
 * permiso, no hay ubicacion.
 */
public abstract class UbicacionGaldeNo {

  /**
   * resultado compares against this code to recognise the answer to this class's own permission
   * request.
   */
  private static final int PEDIR_UBICACION = 22274;

  public static void alAbrir(final Activity actividad) {
    // Reset first so that a fix delivered in an earlier opening does not block this one.
    entregada = false;
    if (tienePermiso(actividad)) {
      consigue(actividad);
    } else {
      ActivityCompat.requestPermissions(actividad,
          new String[]{
              Manifest.permission.ACCESS_FINE_LOCATION,
              Manifest.permission.ACCESS_COARSE_LOCATION},
          PEDIR_UBICACION);
    }
  }

  // Si ya se entrego la ubicacion en esta apertura, para no darsela al nucleo
  // mas de una vez.
  private static boolean entregada;

  private static void consigue(final Context c) {
    if (entregada || !tienePermiso(c)) return;
    final LocationManager lm =
        (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
    if (lm == null) return;

    try {
      // Lo ya conocido primero: si es de hace menos de diez minutos, basta.
      Location mejor = null;
      for (final String prov : lm.getProviders(true)) {
        final Location l = lm.getLastKnownLocation(prov);
        // Keeps the newest fix, by timestamp, across all enabled providers.
        if (l != null && (mejor == null || l.getTime() > mejor.getTime())) mejor = l;
      }
      // Ten minutes is 600,000 ms; e.g. a fix taken nine minutes ago is delivered and no new
      // request is made.
      if (mejor != null && System.currentTimeMillis() - mejor.getTime() < 10 * 60_000L) {
        entrega(mejor);
        return;
      }

      final String prov;
      // The network provider is tried before GPS.
      if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        prov = LocationManager.NETWORK_PROVIDER;
      } else if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        prov = LocationManager.GPS_PROVIDER;
      } else {
        prov = null;   // ningun proveedor activo: vale la conocida, si la hay
      }
      if (prov == null) {
        if (mejor != null) entrega(mejor);
        return;
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Sale por el ejecutor principal, asi que entrega() no llega a la vez
        // desde dos sitios.
        lm.getCurrentLocation(prov, null, c.getMainExecutor(), l -> {
          if (l != null) entrega(l);
        });
      } else {
        // Before Android R, one update is requested with its callback on the main looper, which
        // keeps it on the same thread as the newer branch.
        lm.requestSingleUpdate(prov, new LocationListener() {
          @Override public void onLocationChanged(final Location l) { entrega(l); }
          @Override public void onProviderDisabled(final String p) {}
          @Override public void onProviderEnabled(final String p) {}
          @Override public void onStatusChanged(final String p, final int e, final Bundle b) {}
        }, Looper.getMainLooper());
      }
    } catch (final Throwable t) {
      android.util.Log.w("GaldeNo", "ubicación: no se pudo pedir (" + t + ")");
    }
  }

  // Nunca dos veces por apertura.
  private static void entrega(final Location l) {
    if (entregada) return;
    // The flag is set before Nucleo is called, so a call that throws is not retried during this
    // opening.
    entregada = true;
    try {
      // An accuracy of -1 is passed when the fix has none.
      Nucleo.ubicacion(l.getLatitude(), l.getLongitude(),
          l.hasAccuracy() ? l.getAccuracy() : -1f);
    } catch (final Throwable t) {
      android.util.Log.w("GaldeNo", "ubicación: el núcleo no la acepta (" + t + ")");
    }
  }

  public static void resultado(final Activity actividad, final int codigo, final int[] concedidos) {
    if (codigo != PEDIR_UBICACION) return;
    for (final int concedido : concedidos) {
      if (concedido == PackageManager.PERMISSION_GRANTED) {
        consigue(actividad);
        return;
      }
    }
  }

  private static boolean tienePermiso(final Context c) {
    // Basta con la precisa o con la gruesa.
    return ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
        || ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }
}
