package io.galdeno.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.PowerManager;

import io.galdeno.R;
import io.galdeno.lanzador.IdiomaJuego;

/** Servicio en primer plano que mantiene vivo el proceso del lanzador durante una sesión. */
public class ForegroundService extends Service {

    private static final String CANAL = "galdeno_sesion";
    private static final int NOTIF = 2602;

    private PowerManager.WakeLock cpu;

    /** Empieza la sesión; con retenerCpu la CPU no se duerme mientras dura. */
    public static void startSession(Context contexto, boolean retenerCpu) {
        contexto.startForegroundService(new Intent(contexto, ForegroundService.class)
                .putExtra("retener_cpu", retenerCpu));
    }

    public static void stopSession(Context contexto) {
        contexto.stopService(new Intent(contexto, ForegroundService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CANAL,
                IdiomaJuego.t(this, "Game session", "Sesión de juego"), NotificationManager.IMPORTANCE_LOW));
        Notification aviso = new Notification.Builder(this, CANAL)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle("Sand & Steel")
                .setContentText(IdiomaJuego.t(this, "Testing graphics…", "Probando los gráficos…"))
                .setOngoing(true)
                .build();
        // The service type must be named from API 29 on; the manifest declares dataSync.
        startForeground(NOTIF, aviso, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        if (intent != null && intent.getBooleanExtra("retener_cpu", false) && cpu == null) {
            cpu = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GaldeNo:sesion");
            // Released in onDestroy; the timeout only covers a session nobody stops.
            cpu.acquire(30 * 60 * 1000L);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (cpu != null && cpu.isHeld()) cpu.release();
        cpu = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
