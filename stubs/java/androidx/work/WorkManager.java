// Stand-in for androidx.work.WorkManager: unique periodic works timed in-process on the main looper.
package androidx.work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class WorkManager {

    private static WorkManager unico;

    private final Context contexto;
    /**
     * Works run on the main looper and live only in this process. The real WorkManager runs
     * Worker.doWork on a background thread and keeps works across restarts.
     */
    private final Handler hilo = new Handler(Looper.getMainLooper());
    private final Map<String, Trabajo> trabajos = new HashMap<>();

    private WorkManager(Context contexto) {
        this.contexto = contexto;
    }

    /** One per application context (a test's fresh application gets a fresh one). */
    public static synchronized WorkManager getInstance(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (unico == null || unico.contexto != app) unico = new WorkManager(app);
        return unico;
    }

    public synchronized void enqueueUniquePeriodicWork(
            String nombre, ExistingPeriodicWorkPolicy politica, PeriodicWorkRequest peticion) {
        Trabajo viejo = trabajos.get(nombre);
        if (viejo != null && politica == ExistingPeriodicWorkPolicy.KEEP) return;
        if (viejo != null) hilo.removeCallbacks(viejo);
        Trabajo t = new Trabajo(nombre, peticion);
        trabajos.put(nombre, t);
        hilo.postDelayed(t, peticion.retrasoMs);
    }

    public synchronized void cancelUniqueWork(String nombre) {
        Trabajo t = trabajos.remove(nombre);
        if (t != null) hilo.removeCallbacks(t);
    }

    private synchronized boolean vigente(Trabajo t) {
        return trabajos.get(t.nombre) == t;
    }

    /**
     * Unmet constraints skip the period here, whereas the real WorkManager holds the work until
     * its constraints are met.
     */
    private boolean cumple(Constraints c) {
        if (c.red != NetworkType.CONNECTED) return true;
        ConnectivityManager cm = (ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo red = cm == null ? null : cm.getActiveNetworkInfo();
        return red != null && red.isConnected();
    }

    /** One unique work: each run creates the worker, calls doWork here, then waits one interval. */
    private final class Trabajo implements Runnable {
        final String nombre;
        final PeriodicWorkRequest peticion;

        Trabajo(String nombre, PeriodicWorkRequest peticion) {
            this.nombre = nombre;
            this.peticion = peticion;
        }

        @Override
        public void run() {
            if (!vigente(this)) return;
            // Unmet constraints skip this period.
            if (cumple(peticion.restricciones)) {
                try {
                    Worker w = (Worker) peticion.clase
                            .getDeclaredConstructor(Context.class, WorkerParameters.class)
                            .newInstance(contexto, new WorkerParameters());
                    w.doWork();
                } catch (Throwable fallo) {
                    Log.w("WorkManager", "work " + nombre + " failed", fallo);
                }
            }
            // doWork may have cancelled or replaced this work.
            synchronized (WorkManager.this) {
                if (vigente(this)) hilo.postDelayed(this, peticion.intervaloMs);
            }
        }
    }
}
