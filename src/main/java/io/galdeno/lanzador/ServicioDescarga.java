/*
 * Keeps a download alive as a foreground service while holding a CPU wake lock and a WiFi lock;
 * the download's state is read through Nucleo.estado(). onStartCommand puts the service in the
 * foreground with an indeterminate notification, takes the locks, and restarts a once-per-second
 * poll on the main looper. Each poll parses the JSON status and updates the notification's text
 * and progress bar. The service stops itself when en_curso is false or the status cannot be
 * parsed, and onDestroy cancels the poll and releases the locks.
 */
package io.galdeno.lanzador;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import io.galdeno.R;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Foreground service con wake lock (CPU + WiFi) que mantiene viva la descarga
 * del paquete de juego, mientras la notificación muestra el avance.
 */
public final class ServicioDescarga extends Service {
  private static final String CANAL = "galdeno_descarga";
  private static final int NOTIF = 2601;

  private final Handler hilo = new Handler(Looper.getMainLooper());
  private PowerManager.WakeLock cpu;
  private WifiManager.WifiLock wifi;

  private final Runnable sondea =
      new Runnable() {
        @Override
        public void run() {
          JSONObject est;
          try {
            est = new JSONObject(Nucleo.estado());
          } catch (Exception e) {
            // A status that fails to parse becomes an empty object, so en_curso reads false and
            // the service stops.
            est = new JSONObject();
          }
          if (!est.optBoolean("en_curso")) {
            // Sin descarga en curso: el servicio se para solo.
            stopForeground(true);
            stopSelf();
            return;
          }
          long hecho = est.optLong("hecho");
          long total = est.optLong("total");
          IdiomaJuego.es(ServicioDescarga.this);
          String texto;
          // Example: hecho 1,250,000,000 and total 4,000,000,000 give "1.25 of 4.00 GB" and pct
          // 31. A total of zero or a missing total gives the indeterminate bar instead.
          if (total > 0) {
            texto = IdiomaJuego.f("%s of %s GB",
                "%s de %s GB",
                new Object[] {
                  String.format(Locale.US, "%.2f", hecho / 1e9),
                  String.format(Locale.US, "%.2f", total / 1e9)
                });
          } else {
            texto = IdiomaJuego.tr("Preparing the download…", "Preparando la descarga…");
          }
          // Integer division rounds down, and Math.min caps the value at 100 if hecho overshoots
          // total.
          int pct = total > 0 ? (int) Math.min(100, (hecho * 100) / total) : -1;
          NotificationManager nm = getSystemService(NotificationManager.class);
          if (nm != null) nm.notify(NOTIF, notificacion(texto, pct));
          // The poll reschedules itself; only the stop branch above or removeCallbacks ends the
          // loop.
          hilo.postDelayed(this, 1000);
        }
      };

  /** Arranca el servicio; si el sistema rechaza el arranque normal, lo
   *  arranca como foreground service. */
  static void arranca(Context ctx) {
    Intent i = new Intent(ctx, ServicioDescarga.class);
    try {
      try {
        // Background apps on Android 8 and later may get IllegalStateException here. The
        // foreground fallback then requires startForeground shortly after, which onStartCommand
        // calls.
        ctx.startService(i);
      } catch (IllegalStateException veto) {
        ContextCompat.startForegroundService(ctx, i);
      }
    } catch (RuntimeException e) {
      // Any other failure is only logged, so callers never see an exception.
      android.util.Log.w("GaldeNo", "no se pudo arrancar el servicio de descarga", e);
    }
  }

  private void creaCanal() {
    NotificationManager nm = getSystemService(NotificationManager.class);
    if (nm != null) {
      nm.createNotificationChannel(
          new NotificationChannel(
              CANAL,
              IdiomaJuego.t(this, "Game download", "Descarga del juego"),
              NotificationManager.IMPORTANCE_LOW));
    }
  }

  private Notification notificacion(String texto, int porciento) {
    // FLAG_IMMUTABLE is required from Android 12. The flags bring an existing PantallaGaldeNo to
    // the front rather than stacking a new one.
    PendingIntent abrir =
        PendingIntent.getActivity(
            this,
            0,
            new Intent(this, PantallaGaldeNo.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationCompat.Builder b =
        new NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(R.drawable.icon_notification)
            .setContentTitle(IdiomaJuego.t(this, "Downloading Sand & Steel", "Descargando Sand & Steel"))
            .setContentText(texto)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(abrir);
    if (porciento >= 0) b.setProgress(100, porciento, false);
    else b.setProgress(0, 0, true);
    return b.build();
  }

  /** Toma el wake lock de CPU (con vencimiento de 6 h) y el bloqueo de WiFi. */
  private void retiene() {
    // The locks are created once and reused across repeated start commands. Without reference
    // counting, a single release frees each lock however many times it was acquired.
    if (cpu == null) {
      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      if (pm != null) {
        cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GaldeNo:descarga");
        cpu.setReferenceCounted(false);
      }
    }
    // The timeout is 6*60*60*1000 = 21,600,000 ms, after which the system drops the CPU lock even
    // if the service is still running.
    if (cpu != null && !cpu.isHeld()) cpu.acquire(6 * 60 * 60 * 1000L);
    if (wifi == null) {
      WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      if (wm != null) {
        wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "GaldeNo:descarga");
        wifi.setReferenceCounted(false);
      }
    }
    if (wifi != null && !wifi.isHeld()) wifi.acquire();
  }

  @Override
  public IBinder onBind(Intent rel) {
    return null;
  }

  @Override
  public void onDestroy() {
    hilo.removeCallbacks(sondea);
    if (cpu != null && cpu.isHeld()) cpu.release();
    if (wifi != null && wifi.isHeld()) wifi.release();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent rel, int banderas, int inicio) {
    IdiomaJuego.prepara(this);
    try {
      creaCanal();
      // If the service cannot enter the foreground, the failure is logged and polling still
      // starts.
      startForeground(NOTIF, notificacion(IdiomaJuego.t(this, "Preparing the download…", "Preparando la descarga…"), -1));
    } catch (RuntimeException e) {
      android.util.Log.w("GaldeNo", "el servicio de descarga no pudo ponerse en primer plano", e);
    }
    retiene();
    // Removing first keeps repeated start commands from running two polling loops at once.
    hilo.removeCallbacks(sondea);
    hilo.post(sondea);
    return START_NOT_STICKY; // no se reinicia si el sistema mata el proceso
  }
}
