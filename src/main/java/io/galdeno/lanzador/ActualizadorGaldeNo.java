package io.galdeno.lanzador;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import java.io.File;

import org.json.JSONObject;

/**
 * actualizador de GaldeNo: la comprobación y la instalación de versiones
 * de cara al usuario. El motor (Nucleo) consulta la versión disponible y
 * descarga el APK; aquí se muestran los diálogos, se pide el permiso de
 * instalación y se entrega el APK al instalador de Android. Si la versión
 * instalada va más de 3 versiones por detrás, la actualización es forzosa.
 */
final class ActualizadorGaldeNo {

    ActualizadorGaldeNo(Activity actividad) {
        this.actividad = actividad;
    }

    private final Activity actividad;

    private static final Handler HILO =
            new Handler(Looper.getMainLooper());

    /** oyente de versiones nuevas; al engancharse recibe la última conocida. */
    interface Oyente { void nueva(JSONObject versionInfo); }

    private static Oyente oyente;
    /** la última versión conocida: un oyente que se engancha después la
     * recibe al momento. */
    private static JSONObject conocida;
    private static Thread vigia;

    /** registra el oyente y arranca, una sola vez, la vigilancia en segundo
     * plano. */
    static void escucha(Activity a, Oyente o) {
        oyente = o;
        if (conocida != null) o.nueva(conocida);
        // The watcher starts once per process. Later calls only swap the listener.
        if (vigia != null) return;
        // If the version read fails this is MAX_VALUE, so no available code can exceed it and
        // nothing is ever offered.
        long instalada = versionInstalada(a);
        vigia = new Thread(() -> vigila(instalada), "galdeno-vigia-version");
        vigia.setDaemon(true);
        vigia.start();
    }
    static void suelta(Oyente o) {
        if (oyente == o) oyente = null;
    }
    private static void vigila(long instalada) {
        while (true) {
            JSONObject d = json(Nucleo.actualizacion());
            // A failed or unreadable answer becomes an empty object, so ok is false and nothing is
            // posted.
            if (d.optBoolean("ok") && d.optLong("codigo") > instalada) {
                // conocida and the listener are used on the main looper, not from the watcher
                // thread.
                HILO.post(() -> {
                    conocida = d;
                    Oyente o = oyente;
                    if (o != null) o.nueva(d);
                });
            }
            // The server is queried every ten minutes. An interrupt ends the thread.
            try { Thread.sleep(10 * 60 * 1000L); } catch (InterruptedException e) { return; }
        }
    }
    /** código de versión instalado (longVersionCode desde la API 28,
     * versionCode antes). MAX_VALUE si falla la lectura del paquete propio:
     * no forzar una actualización a ciegas ante un error del sistema. */
    private static long versionInstalada(Activity a) {
        try {
            android.content.pm.PackageInfo pi = a.getPackageManager()
                    .getPackageInfo(a.getPackageName(), 0);
            return android.os.Build.VERSION.SDK_INT >= 28
                    ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) {
            return Long.MAX_VALUE;
        }
    }

    // versiones de retraso, contadas por centenas del código de versión
    static long versionesDetras(long instalada, long disponible) {
        // Integer division drops the last two digits, so 1205 against 1610 gives 16 - 12 = 4
        // versions behind. 1201 against 1299 gives 0. A newer installed code also gives 0, never a
        // negative.
        return Math.max(0, disponible / 100 - instalada / 100);
    }

    static boolean forzada(long instalada, long disponible) {
        // The limit is strictly more than 3, so three versions behind still only gets the optional
        // dialog.
        return versionesDetras(instalada, disponible) > 3;
    }
    /**
     * muestra el aviso de versión nueva con sus notas y el tamaño de la
     * descarga, y deja elegir entre actualizar o dejarlo para más tarde.
     * Si la actualización es forzosa, la descarga empieza sin preguntar.
     */
    void ofreceConDialogo(JSONObject d) {
        // No dialog is shown on an activity that is already closing.
        if (actividad.isFinishing()) return;
        long detras = versionesDetras(versionInstalada(actividad),
                d.optLong("codigo"));
        if (forzada(versionInstalada(actividad), d.optLong("codigo"))) {
            bajaConDialogo(IdiomaJuego.f(
                    "Your Sand & Steel is %s versions behind, too old to "
                            + "keep playing. Updating now to version %s.",
                    "Tu Sand & Steel va %s versiones por detrás, demasiado "
                            + "vieja para seguir jugando. Se actualiza ya a "
                            + "la versión %s.",
                    detras, d.optString("version")));
            return;
        }
        String notas = d.optString("notas");
        IdiomaJuego.es(actividad);
        // Shifting by 20 gives whole MiB, rounded down. 52,428,800 bytes shows 50, and anything
        // under 1 MiB shows 0.
        long mb = d.optLong("tam") >> 20;
        new AlertDialog.Builder(actividad)
                .setTitle(IdiomaJuego.tr(
                        "A new version of Sand & Steel is out",
                        "Hay una versión nueva de Sand & Steel"))
                .setMessage((notas.isEmpty() ? "" : notas + "\n\n")
                        + IdiomaJuego.f("It's a %s MB download.",
                        "Son %s MB de descarga.", mb))
                .setPositiveButton(IdiomaJuego.tr("Update", "Actualizar"),
                        (x, y) -> bajaConDialogo(null))
                .setNegativeButton(IdiomaJuego.tr("Later", "Más tarde"),
                        null).show();
    }

    /**
     * baja el APK con un diálogo de progreso que no se puede cancelar. El
     * mensaje, si llega, se muestra bajo el título. Al terminar instala; si
     * falla, avisa con un mensaje breve.
     */
    private void bajaConDialogo(String mensaje) {
        ProgressBar barra = new ProgressBar(actividad, null,
                android.R.attr.progressBarStyleHorizontal);
        // The range 0..1000 matches the thousandths that sondea reports.
        barra.setMax(1000);
        int pad = (int) (20 * actividad.getResources().getDisplayMetrics().density);
        barra.setPadding(pad, pad, pad, pad);
        AlertDialog dialogo = new AlertDialog.Builder(actividad)
                .setTitle(IdiomaJuego.t(actividad,
                        "Downloading the update…",
                        "Descargando la actualización…"))
                .setMessage(mensaje)
                .setView(barra)
                .setCancelable(false)
                .show();
        baja(new Avance() {
            @Override public void va(int milesimas) { barra.setProgress(milesimas); }
            @Override public void lista() { dialogo.dismiss(); instala(); }
            @Override public void falla(String razon) {
                dialogo.dismiss();
                android.util.Log.w("GaldeNo", "la actualización falló: " + razon);
                android.widget.Toast.makeText(actividad,
                        IdiomaJuego.t(actividad,
                                "The update couldn't download. Check your connection and try again.",
                                "No se pudo descargar la actualización. Revisa tu conexión y vuelve a probar."),
                        android.widget.Toast.LENGTH_LONG).show();
            }
        });
    }

    /** avance de la descarga: el progreso en milésimas, el fin o el fallo. */
    interface Avance {
        void va(int milesimas);
        void lista();
        void falla(String razon);
    }

    /** pide al motor que baje el APK a los ficheros del lanzador y sigue el
     * progreso hasta el fin. */
    void baja(Avance avance) {
        // instala reads this same field, so it needs baja to have run first.
        apk = new File(new File(actividad.getFilesDir(), "actualizacion"),
                "GaldeNo.apk");
        JSONObject r = json(Nucleo.bajaApk(apk.getPath()));
        // If the download doesn't start, falla runs at once and no polling begins.
        if (!r.optBoolean("ok")) { avance.falla(r.optString("error")); return; }
        sondea(avance);
    }

    /** el APK descargado, que instala() entrega al instalador. */
    private File apk;

    /** instala el APK descargado; si falta el permiso para instalar
     * paquetes, lo pide primero y espera a que se conceda. */
    void instala() {
        PackageManager pm = actividad.getPackageManager();
        // Android 8+: instalar requiere permiso por app; se pide en los
        // ajustes y se reanuda en cuanto se concede.
        if (!pm.canRequestPackageInstalls()) {
            IdiomaJuego.es(actividad);
            new AlertDialog.Builder(actividad)
                    .setTitle(IdiomaJuego.tr("One more step",
                            "Un paso más"))
                    .setMessage(IdiomaJuego.tr(
                            "Android needs your permission for Sand & Steel "
                                    + "to install its own updates. Allow it "
                                    + "on the next screen, then come back.",
                            "Android necesita tu permiso para que Sand & "
                                    + "Steel instale sus propias "
                                    + "actualizaciones. Actívalo en la "
                                    + "siguiente pantalla y vuelve aquí."))
                    .setPositiveButton(IdiomaJuego.tr("Continue", "Continuar"),
                            (x, y) -> {
                        actividad.startActivity(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + actividad.getPackageName())));
                        // The first permission check runs one second after the settings screen
                        // opens.
                        HILO.postDelayed(this::esperaPermiso, 1000);
                    })
                    .setNegativeButton(IdiomaJuego.tr("Later", "Más tarde"),
                            null).show();
            return;
        }
        Uri uri = FileProvider.getUriForFile(actividad,
                "io.galdeno.FileProvider", apk);
        Intent i = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        actividad.startActivity(i);
    }

    /** tope, en segundos, de la espera por el permiso. */
    private static final int PLAZO_PERMISO = 120;

    /** reanuda la instalación en cuanto se concede el permiso. */
    private void esperaPermiso() { esperaPermiso(PLAZO_PERMISO); }

    private void esperaPermiso(int seg) {
        // The wait ends after 120 one-second checks, about two minutes, or when the activity
        // closes, with no message either way.
        if (actividad.isFinishing() || seg <= 0) return;
        if (actividad.getPackageManager().canRequestPackageInstalls()) {
            instala();
        } else {
            HILO.postDelayed(() -> esperaPermiso(seg - 1), 1000);
        }
    }

    /** lee un JSON del motor; un objeto vacío si no se puede leer. */
    private static JSONObject json(String s) {
        try { return new JSONObject(s); }
        catch (Exception nops) { return new JSONObject(); }
    }

    /** consulta el estado de la descarga cada medio segundo hasta que termina. */
    private void sondea(Avance avance) {
        JSONObject s = json(Nucleo.estadoApk());
        long hecho = s.optLong("hecho"), tam = s.optLong("total");
        // The guard on tam skips the division while the total is unknown. For example, 3,000,000
        // of 12,000,000 bytes gives 250; min keeps the value within the bar's 1000.
        if (tam > 0) avance.va((int) Math.min(1000, hecho * 1000 / tam));
        if (!s.optBoolean("terminado")) { HILO.postDelayed(() -> sondea(avance), 500); return; }
        // A missing or null error means success. Any other value ends in falla.
        if (!s.isNull("error")) avance.falla(s.optString("error"));
        else avance.lista();
    }
}
