package io.galdeno.lanzador;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import io.galdeno.R;

import java.util.ArrayDeque;
import java.util.Locale;

/**
 * Vigila el juego: si se cierra o deja de pintar sin hacer nada, avisa al jugador y
 * vuelve al login.
 */
public final class VigiaJuego {
    private final Activity actividad;
    private final Runnable alLogin;
    private final boolean es;
    private final Handler ui = new Handler(Looper.getMainLooper());

    /** Las revisiones y el registro se hacen fuera del hilo de la interfaz. */
    private final HandlerThread hilo = new HandlerThread("galdeno-vigia");
    private final Handler handler;
    /** {uptime, cpuHiloPrincipal, cpuProceso} de cada muestra de la vigilancia, viejas
     *  por delante y sin pasarse de 40 s. */
    private final ArrayDeque muestras = new ArrayDeque<>();
    private int pid = -1;
    private volatile long ultimoFotograma;
    private volatile boolean hayFotograma;
    private volatile long fotogramas;

    /** Cuándo volvió la app del segundo plano. */
    private volatile long reanudadoEn;
    private volatile boolean pausado;
    private volatile long pausadoEn;

    /** Cuándo eligió el jugador esperar a un juego colgado. */
    private volatile long esperaDesde;
    /** Cuándo se avisó del cuelgue (0 si no hay aviso pendiente). */
    private volatile long cuelgueAvisadoEn;

    /** Ya se anotó que el juego está cargando, no colgado. */
    private volatile boolean cargaApuntada;

    /** El jugador salió por su cuenta: no se vigila más. */
    private volatile boolean voluntario;
    /** Ya se está ocupando alguien del fin del juego. */
    private volatile boolean encargado;
    private volatile boolean enMundo;
    private boolean conectadoAntes;

    private AlertDialog aviso;

    private void cierraAviso() {
        if (aviso != null && aviso.isShowing()) {
            try { aviso.dismiss(); }
            catch (RuntimeException ignorada) { /* ya no había ventana */ }
        }
        aviso = null;
    }

    /** Sin fotograma durante esto (desde el último, la vuelta o la espera), se mira si está colgado. */
    private static final long TRAS_PAUSA = 45_000;

    /** Bajo este uso se cree que el juego se cuelga; por encima, que sigue quemando. */
    private static final double UMBRAL_HILO_PRINCIPAL = 2.0;
    private static final double UMBRAL_PROCESO_EN_MARCHA = 15.0;

    /** La muestra con la que se compara tiene al menos esta edad. */
    private static final long VENTANA = 30_000;

    /** Cada 5 s: si el juego lleva rato sin pintar y sin gastar CPU, está colgado. */
    private final Runnable revisa = new Runnable() {
        @Override
        public void run() {
            // The next check is scheduled first, so every early return below still keeps the 5 s
            // cycle going.
            VigiaJuego.this.handler.postDelayed(this, 5_000);
            if (voluntario || encargado || pausado) return;
            long ahora = SystemClock.uptimeMillis();
            // When the process disappears or changes, the old samples belong to another pid, so
            // they are dropped.
            if (pid <= 0 || !ProcesoJuego.vivo(pid)) {
                pid = ProcesoJuego.busca();
                muestras.clear();
                if (pid <= 0) return;
            }
            long cpuHilo = ProcesoJuego.cpuHiloPrincipalMs(pid);
            long cpuProceso = ProcesoJuego.cpuProcesoMs(pid);
            if (cpuHilo < 0 || cpuProceso < 0) return;
            muestras.addLast(new long[]{ahora, cpuHilo, cpuProceso});
            // At least one sample is always kept. With a check every 5 s, about eight or nine
            // samples fit in the 40 s.
            while (muestras.size() > 1
                    && ahora - ((long[]) muestras.peekFirst())[0] > 40_000) {
                muestras.removeFirst();
            }
            if (!hayFotograma) return;
            long ultimo = ultimoFotograma;
            // While a notice is pending no new check runs. Only a frame drawn after the notice
            // clears it.
            if (cuelgueAvisadoEn != 0) {
                if (ultimo > cuelgueAvisadoEn) {
                    RegistroJuego.evento("[watch] the game drew again: the 'not responding' notice goes away");
                    cuelgueAvisadoEn = 0;
                    ui.post(() -> cierraAviso());
                }
                return;
            }
            // The stall counts from the latest of the last frame, the return from background, and
            // the choice to wait. Each of these restarts the 45 s count.
            long parado = ahora - Math.max(ultimo, Math.max(reanudadoEn, esperaDesde));
            if (parado < TRAS_PAUSA) {
                // Reset so that the "loading" note is logged once per stall.
                cargaApuntada = false;
                return;
            }
            // La muestra más reciente que tenga al menos VENTANA de edad.
            long[] vieja = null;
            // Samples are ordered oldest first, so the last match is the newest one that is at
            // least 30 s old. With samples every 5 s, tramo lands between 30 and 35 s. Within 30 s
            // of a clear there is none yet.
            for (Object o : muestras) {
                long[] muestra = (long[]) o;
                if (ahora - muestra[0] >= VENTANA) vieja = muestra;
            }
            if (vieja == null) return;
            long tramo = ahora - vieja[0];
            // This is CPU milliseconds as a percentage of elapsed milliseconds. For example, 300
            // ms of main-thread CPU over 30000 ms is 1.0%, and 4500 ms of process CPU is 15.0%.
            // Both figures must be under their threshold.
            double pctHilo = (cpuHilo - vieja[1]) * 100.0 / tramo;
            double pctProceso = (cpuProceso - vieja[2]) * 100.0 / tramo;
            if (pctHilo < UMBRAL_HILO_PRINCIPAL && pctProceso < UMBRAL_PROCESO_EN_MARCHA) {
                long segundos = parado / 1000;
                RegistroJuego.evento(String.format(Locale.US,
                        "[watch] no frame for %d s and the game is idle (main thread %.1f%%, process %.1f%% CPU over %d s): offering a restart",
                        segundos, pctHilo, pctProceso, tramo / 1000));
                // Set before posting, so the following checks do not raise a second notice.
                cuelgueAvisadoEn = ahora;
                if (ReintentoArranque.trasCuelgue(actividad)) {
                    RegistroJuego.evento("[watch] hung: reopening the game once by itself, without asking");
                    ui.post(() -> reiniciaColgado(segundos));
                } else {
                    ui.post(() -> avisaCuelgue(segundos));
                }
                return;
            }
            if (!cargaApuntada) {
                RegistroJuego.evento(String.format(Locale.US,
                        "[watch] no frame for %d s, but the game is working (main thread %.1f%%, process %.1f%% CPU): loading, not hung",
                        parado / 1000, pctHilo, pctProceso));
                cargaApuntada = true;
            }
        }
    };

    public VigiaJuego(Activity actividad, Runnable alLogin) {
        this.actividad = actividad;
        this.alLogin = alLogin;
        this.es = "es".equals(IdiomaJuego.codigoConsejos(actividad));
        hilo.start();
        this.handler = new Handler(hilo.getLooper());
        handler.postDelayed(revisa, 5_000);
    }

    private static void duerme(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Se ocupa del fin del juego: espera a que el cliente y Wine terminen y decide si
     *  fue un cierre normal o una caída. */
    private void finDeLaPartida(boolean esperaAlCliente) {
        if (voluntario || encargado) return;
        // This flag ensures only one end handler runs. reiniciaColgado sets the same flag, so a
        // crash and a hang restart cannot both run.
        encargado = true;

        // The waits sleep on the watch thread, never on the UI thread. The sequence is up to 2 s
        // for the client to close, up to 5 s for the process to vanish, then 1 s more.
        if (esperaAlCliente) {
            long espera = SystemClock.uptimeMillis() + 2_000;
            while (!RegistroJuego.clienteCerrado()
                    && SystemClock.uptimeMillis() < espera) duerme(100);
            if (!RegistroJuego.clienteCerrado()) {
                espera = SystemClock.uptimeMillis() + 5_000;
                while (ProcesoJuego.busca() > 0
                        && SystemClock.uptimeMillis() < espera) duerme(200);
                // El canal se cerró pero el juego sigue: no es su fin.
                if (ProcesoJuego.busca() > 0) {
                    RegistroJuego.evento("[watch] the key channel closed but the game is still running");
                    // Released so that a later real end can still be handled.
                    encargado = false;
                    return;
                }
                espera = SystemClock.uptimeMillis() + 1_000;
                while (!RegistroJuego.clienteCerrado()
                        && SystemClock.uptimeMillis() < espera) duerme(100);
            }
        }

        if (voluntario) return; // el jugador salió mientras se esperaba

        // Código 0x00000000: el juego se cerró normalmente.
        if ("0x00000000".equals(RegistroJuego.codigoCliente())) {
            RegistroJuego.juegoTermino("the game closed itself normally: back to the login");
            ui.post(this::vuelveAlLogin);
            return;
        }

        RegistroJuego.caida(actividad, "The game ended by itself");

        // Se para lo que quede de Wine.
        int muertos = ProcesoJuego.mataLaSesionDeWine();
        RegistroJuego.evento("[watch] stopped what was left of Wine (" + muertos + " processes)");

        ui.post(this::avisaCaida);
    }

    private boolean puedeAvisar() {
        return !actividad.isFinishing() && !actividad.isDestroyed();
    }

    private void avisaCaida() {
        // If the activity is finishing, no dialog can be shown, so this goes straight to the
        // login.
        if (!puedeAvisar()) {
            vuelveAlLogin();
            return;
        }
        cierraAviso();
        boolean informe = RegistroJuego.codigoCliente() != null;
        aviso = new AlertDialog.Builder(
                    actividad, R.style.GaldeNo_Dialogo)
            .setTitle(IdiomaJuego.tr("The game closed", "El juego se cerró"))
            .setMessage(informe
                    ? (IdiomaJuego.tr(
                "The game closed unexpectedly. Sign in again to keep playing. Afterwards you can send us the report so we can fix it.",
                "El juego se ha cerrado de forma inesperada. Vuelve a entrar para seguir jugando. Después podrás mandarnos el informe para que lo arreglemos."))
                    : (IdiomaJuego.tr(
                "The game has closed. Sign in again to keep playing. If you didn't close it, you can send us the report afterwards so we can fix it.",
                "El juego se ha cerrado. Vuelve a entrar para seguir jugando. Si no lo cerraste tú, después podrás mandarnos el informe para que lo arreglemos.")))
            .setCancelable(false)
            .setPositiveButton(IdiomaJuego.tr("Sign in again", "Volver a entrar"),
                    (x, y) -> vuelveAlLogin())
            .create();
        aviso.show();
    }

    /** Pregunta al jugador si reiniciar el juego colgado o esperar. */
    private void avisaCuelgue(long segundos) {
        // A running end or a player exit takes precedence over the hang notice.
        if (!puedeAvisar() || encargado || voluntario) {
            cuelgueAvisadoEn = 0; // no se puede avisar, o ya se está parando
            return;
        }
        cierraAviso();
        aviso = new AlertDialog.Builder(actividad, R.style.GaldeNo_Dialogo)
                .setTitle(IdiomaJuego.tr("The game is not responding", "El juego no responde"))
                .setMessage(es
                    ? String.format(Locale.US,
                        "Lleva %d segundos parado. Puedes esperar un poco más, o reiniciarlo y volver a entrar.",
                        segundos)
                    : String.format(Locale.US,
                        "It's been frozen for %d seconds. You can wait a little longer, or restart it and sign in again.",
                        segundos))
                .setPositiveButton(IdiomaJuego.tr("Restart", "Reiniciar"), (x, y) -> reiniciaColgado(segundos))
                .setNegativeButton(IdiomaJuego.tr("Wait", "Esperar"), (x, y) -> espera())
                .setOnCancelListener(d -> espera())
                .create();
        aviso.show();

    }

    /** Deja el informe, para Wine y vuelve al login; el trabajo va en el hilo de la vigilancia. */
    private void reiniciaColgado(long segundos) {
        if (voluntario) return;
        if (encargado) {
            // End handling is running on the watch thread; once it is done, try again if it let go.
            handler.post(() -> {
                if (!encargado && !voluntario) ui.post(() -> reiniciaColgado(segundos));
            });
            return;
        }
        encargado = true;
        cuelgueAvisadoEn = 0;
        // Writing the report and stopping Wine happen on the watch thread. Only the return to the
        // login goes back to the UI thread.
        handler.post(() -> {
            RegistroJuego.caidaSalvoTrasLaVuelta(actividad,
                    "The game stopped responding (no frame for " + segundos + " s)");
            int muertos = ProcesoJuego.mataLaSesionDeWine();
            RegistroJuego.evento("[watch] restarted; stopped Wine (" + muertos + " processes)");
            ui.post(this::vuelveAlLogin);
        });
    }

    private void espera() {
        // Restarts the stall count, so the player gets another 45 s before the next notice.
        esperaDesde = SystemClock.uptimeMillis();
        cuelgueAvisadoEn = 0;
        RegistroJuego.evento("[watch] the player chose to wait");
    }

    private void vuelveAlLogin() {
        cierraAviso();
        // From here on, checks and end handling stop for good.
        voluntario = true;
        alLogin.run();
    }

    void alEstado(CanalMando.Estado estado) {
        // Se perdió la conexión que había: puede que el juego haya terminado.
        if (!estado.conectado && conectadoAntes) {
            // Only the change from connected to disconnected triggers this, not repeated
            // disconnected states.
            handler.post(() -> finDeLaPartida(true));
        }
        conectadoAntes = estado.conectado;
        enMundo = conectadoAntes && estado.listo;
    }

    public void fotograma() {
        long ahora = SystemClock.uptimeMillis();
        long anterior = ultimoFotograma;
        ultimoFotograma = ahora;
        fotogramas++;
        if (!hayFotograma) {
            hayFotograma = true;
            handler.post(() -> RegistroJuego.evento("[frames] first frame"));
        } else if (ahora - anterior >= 10_000) {
            // The gap is marked as background time when the app resumed after the previous frame.
            boolean deFondo = reanudadoEn > anterior;
            handler.post(() -> RegistroJuego.evento(String.format(Locale.US, "[frames] no frame for %d s%s",
                    (ahora - anterior) / 1000,
                    deFondo ? " (the app was in the background)" : "")));
        }
    }

    public void para() {
        // Pending checks are removed before the thread's looper is stopped.
        handler.removeCallbacksAndMessages(null);
        hilo.quitSafely();
    }

    public void pausa() {
        pausado = true;
        pausadoEn = SystemClock.uptimeMillis();
    }

    public void reanuda() {
        reanudadoEn = SystemClock.uptimeMillis();
        pausado = false;
        // fuera is 0 when reanuda is called without a pausa before it.
        long fuera = pausadoEn != 0 ? reanudadoEn - pausadoEn : 0;
        pausadoEn = 0;
        // Cleared on the watch thread, which is the only thread that touches muestras. CPU use
        // from before the pause is never compared.
        handler.post(muestras::clear);
        if (fuera > 0) {
            handler.post(() -> RegistroJuego.vueltaDeSegundoPlano(fuera));
        }
    }

    public void saleElJugador() {
        voluntario = true;
    }

    /** Wine terminó: devuelve si la vigilancia se ocupa de ello. */
    public boolean wineTermino() {
        if (voluntario) return false;
        if (!encargado) {
            // false skips the waits for the channel and the client.
            handler.post(() -> finDeLaPartida(false));
        }
        // Also true when the end is already being handled.
        return true;
    }
}
