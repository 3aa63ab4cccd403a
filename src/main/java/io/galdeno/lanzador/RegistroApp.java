/*
 * Builds and shares the app's crash report. A default uncaught-exception handler saves each Java
 * crash trace to ultimo_cierre.txt. On the next launch, the newest of three close records is
 * compared with a marker file, so the send offer appears once per close. Sending assembles one
 * text report from device, build and graphics data, the saved trace, the game and core logs, the
 * system's exit history and logcat. The report goes out as a FileProvider attachment, or in the
 * message body if the attachment cannot be written.
 */
package io.galdeno.lanzador;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import io.galdeno.core.GPUHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Recoge el informe de fallos de la app y permite compartirlo: modelo del
 * dispositivo, versión de Android, datos gráficos, el último cierre
 * inesperado, las salidas que registra Android, el registro del núcleo y
 * el logcat.
 */
abstract class RegistroApp {

    /**
     * Set once per process, so repeated calls to instala do not wrap the handler around itself and
     * write the trace twice.
     */
    private static boolean instalado = false;

    /**
     * Guarda la traza de cualquier excepción no capturada en
     * ultimo_cierre.txt y luego deja actuar al manejador anterior.
     */
    static synchronized void instala(Context contexto) {
        // Checking and setting the flag inside the synchronized method makes the first caller the
        // only one that installs.
        if (instalado) {
            return;
        }
        instalado = true;

        // The lambda captures the application context rather than the caller's, so the
        // process-wide handler does not keep an activity alive.
        final Context app = contexto.getApplicationContext();
        // Read before replacing it so the new handler can delegate to it; it may be null.
        final Thread.UncaughtExceptionHandler anterior = Thread.getDefaultUncaughtExceptionHandler();

        // Each crash overwrites ultimo_cierre.txt, because FileOutputStream is opened without
        // append, so only the latest trace survives.
        Thread.setDefaultUncaughtExceptionHandler((hilo, error) -> {
            try {
                StringWriter texto = new StringWriter();
                error.printStackTrace(new PrintWriter(texto));

                // The thread name distinguishes crashes on background threads from those on the
                // main thread.
                String informe = "Closed unexpectedly at " + ahora()
                        + " (thread " + hilo.getName() + ")\n" + texto;

                try (FileOutputStream salida =
                             new FileOutputStream(new File(app.getFilesDir(), "ultimo_cierre.txt"))) {
                    salida.write(informe.getBytes(StandardCharsets.UTF_8));
                }
            } catch (Throwable ignorado) {
                // Ya no se puede recoger nada más. Que cierre tranquilo.
            }

            // Que la app cierre cuando tiene que cerrar.
            if (anterior != null) {
                // Delegating after the write keeps the previous handler's behaviour, which
                // normally ends the process; the catch above keeps a failed write from skipping
                // this.
                anterior.uncaughtException(hilo, error);
            }
        });
    }

    /**
     * Al abrir la app: si la anterior cerró mal, ofrécelo. Una sola vez por fallo.
     */
    static void ofreceSiHuboCierre(final Activity actividad) {
        // These two run before the dialog logic, on every launch and whatever the outcome below.
        RegistroJuego.revisaAlArrancar(actividad);
        InformeAutomatico.revisa(actividad);

        // ultimo_cierre.txt is written by the handler in instala; the other two files are only
        // read here.
        File cierre = new File(actividad.getFilesDir(), "ultimo_cierre.txt");
        File breve = new File(actividad.getFilesDir(), "juego_breve.txt");
        File caida = new File(actividad.getFilesDir(), "juego_caido.txt");
        // Only this file's modification time matters: it records when a close was last offered.
        File aviso = new File(actividad.getFilesDir(), "ultimo_cierre.txt.ofrecido");

        // El más reciente de los tres registros de cierre.
        File reciente = cierre;
        // A missing file has lastModified 0, so missing files never win. If none exist, reciente
        // stays cierre and the exists() check below returns.
        if (breve.lastModified() > reciente.lastModified()) reciente = breve;
        if (caida.lastModified() > reciente.lastModified()) reciente = caida;

        // Example: crash file at time 1000, marker at 900, so the dialog is offered; after
        // touching the marker at 1200, the next launch skips it until a newer close appears.
        if (!reciente.exists() || aviso.lastModified() >= reciente.lastModified()) {
            return;  // o no hubo cierre, o ya se le ofreció
        }

        // Se marca como ofrecido antes de mostrar el aviso.
        try {
            // Opening and closing a FileOutputStream creates or truncates the marker and sets its
            // time to now. Doing it before showing the dialog means it counts as offered even if
            // the app dies with the dialog open.
            new FileOutputStream(aviso).close();
        } catch (Exception e) {
            // If the marker cannot be written, nothing is shown, since without it the same dialog
            // would come back on every launch.
            return;
        }

        final boolean español = "es".equals(IdiomaJuego.codigoConsejos(actividad));
        // Si el cierre lo registró el juego, se avisa de que el próximo arranque guarda más detalle.
        final boolean registrado = reciente != cierre;
        String titulo, mensaje;
        // The title follows which file won the timestamp comparison, so it names the newest kind
        // of close.
        if (reciente == caida) {
            titulo = IdiomaJuego.tr("The game closed unexpectedly",
                    "El juego se cerr\u00f3 de forma inesperada");
        } else if (reciente == breve) {
            titulo = IdiomaJuego.tr("The game closed right after starting",
                    "El juego se cerr\u00f3 nada m\u00e1s empezar");
        } else {
            titulo = IdiomaJuego.tr("Sand & Steel closed unexpectedly",
                    "Sand & Steel se cerr\u00f3 de forma inesperada");
        }
        // The extra sentence is added only when the newest record is one of the two game files
        // (registrado).
        mensaje = IdiomaJuego.tr(
                "Send us the report so we can fix it? It contains your device model " +
                        "and the app's log, never your password.",
                "\u00bfNos mandas el informe para que lo arreglemos? Lleva el modelo " +
                        "del dispositivo y el registro de la app, nunca tu contrase\u00f1a.") +
                (registrado ? IdiomaJuego.tr(" The next launch also records more detail, " +
                        "so if it fails again, send that one too.",
                        " La pr\u00f3xima partida guarda adem\u00e1s m\u00e1s detalle: si vuelve " +
                        "a fallar, m\u00e1ndanos tambi\u00e9n esa.") : "");
        // A null negative listener just dismisses; the marker is already written, so declining
        // still counts as offered.
        new AlertDialog.Builder(actividad)
                .setTitle(titulo)
                .setMessage(mensaje)
                .setPositiveButton(IdiomaJuego.tr("Send report", "Enviar informe"),
                        (d, w) -> comparte(actividad))
                .setNegativeButton(IdiomaJuego.tr("Not now", "Ahora no"), null)
                .show();
    }

    /**
     * Comparte el informe como archivo adjunto ({@code galdeno-log.txt});
     * el texto del mensaje queda en una línea corta. Si no se puede crear el
     * adjunto, el informe va entero en el cuerpo.
     */
    static void comparte(Activity actividad) {
        // The full report is built on the calling thread, including the logcat read and file I/O,
        // before any intent exists.
        String informe = informe(actividad);

        Intent envio = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Sand & Steel log");

        // A null result means the file or its content URI could not be made; the body then carries
        // the whole report.
        Uri archivo = adjunto(actividad, informe);
        if (archivo != null) {
            // With an attachment, the body holds only a short line naming the device, so long
            // reports do not have to fit in the text extra.
            envio.putExtra(Intent.EXTRA_STREAM, archivo)
                    .putExtra(Intent.EXTRA_TEXT,
                            "Sand & Steel log (" + Build.MANUFACTURER + " " + Build.MODEL + ")")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // El ClipData hace llegar el permiso de lectura a la app destino.
            envio.setClipData(ClipData.newRawUri("", archivo));
        } else {
            // Sin adjunto, el informe va en el cuerpo.
            envio.putExtra(Intent.EXTRA_TEXT, informe);
        }

        // startActivity throws if no activity can handle the chooser; the catch tells the user
        // instead of crashing.
        try {
            actividad.startActivity(Intent.createChooser(envio,
                    IdiomaJuego.t(actividad, "Send the report with…", "Enviar el informe con…")));
        } catch (Exception ninguna) {
            new AlertDialog.Builder(actividad)
                    .setMessage(IdiomaJuego.t(actividad,
                            "There's no app on this device to send the report with.",
                            "No hay ninguna app en este dispositivo para enviar el informe."))
                    .setPositiveButton(IdiomaJuego.t(actividad, "OK", "Vale"), null)
                    .show();
        }
    }

    /**
     * Escribe el informe a files/informe/galdeno-log.txt y devuelve su
     * content:// para adjuntarlo, o null si no se pudo.
     */
    private static Uri adjunto(Context contexto, String informe) {
        try {
            // A dedicated subfolder under filesDir holds the attachment, which is overwritten on
            // each share.
            File carpeta = new File(contexto.getFilesDir(), "informe");
            if (!carpeta.isDirectory() && !carpeta.mkdirs()) {
                return null;
            }

            // The same file name is reused each time, so only one report file is kept on disk.
            File archivo = new File(carpeta, "galdeno-log.txt");
            try (FileOutputStream salida = new FileOutputStream(archivo)) {
                salida.write(informe.getBytes(StandardCharsets.UTF_8));
            }

            // getUriForFile throws if the authority or path is not covered by the FileProvider
            // configuration; the catch turns that into null.
            return FileProvider.getUriForFile(contexto, "io.galdeno.FileProvider", archivo);
        } catch (Exception ninguna) {
            return null;  // sin adjunto, solo le quedará el cuerpo
        }
    }

    /** El informe completo, listo para pasarlo a texto. */
    private static String informe(Context contexto) {
        // Sections are appended in a fixed order so logcat comes last; the size budget below
        // depends on everything before it.
        StringBuilder texto = new StringBuilder();

        texto.append("Sand & Steel ").append(version(contexto))
                .append(" · ").append(ahora()).append('\n');
        texto.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" (").append(Build.DEVICE).append(", ").append(Build.HARDWARE).append(")\n");
        texto.append("Android ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append("), ")
                .append(Build.DISPLAY).append('\n');
        texto.append("ABIs: ").append(String.join(", ", Build.SUPPORTED_ABIS)).append('\n');
        texto.append("GPU: ").append(GPUHelper.glGetRenderer(contexto))
                .append(" / ").append(GPUHelper.glGetVendor(contexto))
                .append(" | Vulkan ").append(PerfilDispositivo.textoVulkan(GPUHelper.vkGetApiVersion()))
                .append('\n');
        // An empty default means the Graphics line is left out when the preference was never
        // stored.
        String grafico = contexto.getSharedPreferences("galdeno", Context.MODE_PRIVATE)
                        .getString("grafico_resumen", "");
        if (!grafico.isEmpty()) {
            texto.append("Graphics: ").append(grafico).append('\n');
        }
        // Shows the current choice next to the stored summary above, so they can be compared.
        texto.append("Graphics choice now: ").append(PerfilDispositivo.traductor(contexto).id)
                .append(" (").append(PerfilDispositivo.origen(contexto)).append(")\n");

        try {
            // Bytes are divided by 1e9, in decimal units: 12,345,678,901 bytes prints as "12.3
            // GB". Locale.US keeps the decimal point.
            android.os.StatFs ficheros = new android.os.StatFs(contexto.getFilesDir().getPath());
            texto.append(String.format(Locale.US, "Free space: %.1f GB%n",
                    ficheros.getAvailableBytes() / 1e9));
        } catch (Exception ignorado) {
            // No era esencial.
        }

        // La traza guardada por el manejador de excepciones no capturadas.
        File archivoUltimoCierre = new File(contexto.getFilesDir(), "ultimo_cierre.txt");
        // Reads the same file the handler writes; the whole file is read with no size cap.
        if (archivoUltimoCierre.exists()) {
            try {
                texto.append("\n--- last unexpected close ---\n")
                        .append(new String(java.nio.file.Files.readAllBytes(
                                archivoUltimoCierre.toPath()), StandardCharsets.UTF_8));
            } catch (Exception ignorado) {
                // Tampoco era esencial.
            }
        }

        // Última prueba de gráficos.
        texto.append("\n--- graphics test ---\n").append(BancoGrafico.paraRegistro(contexto)).append('\n');

        // El registro del juego.
        texto.append(RegistroJuego.paraInforme(contexto, 200000));

        // Lo que diga el sistema sobre los últimos cierres de la app.
        String salida = salidasDeAndroid(contexto, 6);
        if (!salida.isEmpty()) {
            texto.append("\n--- how Android ended the app (newest first) ---\n").append(salida);
        }

        // La cola del registro del núcleo, o la del anterior si el actual está vacío.
        String registroC = cola(new File(contexto.getFilesDir(), "nucleo.log"), 150000);
        // Falls back to the previous core log when the current one is missing or empty, so a fresh
        // start after a crash still shows the crash's log.
        if (registroC.isEmpty()) {
            registroC = cola(new File(contexto.getFilesDir(), "nucleo.log.anterior"), 150000);
        }
        if (!registroC.isEmpty()) {
            texto.append("\n--- core ---\n").append(registroC);
        }

        // El logcat va al final y es lo que se recorta si el informe crece demasiado.
        String registro = logcat();
        // Logcat gets whatever is left of a 600,000-character target, with a floor of 20,000.
        // Example: 450,000 chars so far gives 150,000; 590,000 gives 20,000.
        int presupuesto = Math.max(20000, 600000 - texto.length());
        // Se conserva la cola, lo más cercano al cierre.
        if (registro.length() > presupuesto) {
            // substring keeps the last presupuesto characters, and the "[...]" marker shows the
            // start was cut.
            registro = "[...]\n" + registro.substring(registro.length() - presupuesto);
        }
        texto.append("\n--- log ---\n").append(registro);

        return texto.toString();
    }

    /**
     * Las salidas recientes de la app, según las lleva registradas el propio
     * Android (API 30+), con la traza de los ANR y de las caídas nativas.
     */
    static String salidasDeAndroid(Context contexto, int cuantas) {
        // getHistoricalProcessExitReasons exists only from API 30 (R); older devices get an empty
        // string and the caller skips the section.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        try {
            ActivityManager am = (ActivityManager) contexto.getSystemService(Context.ACTIVITY_SERVICE);
            // pid 0 asks for every recorded process of this package; cuantas caps the number of
            // entries returned.
            java.util.List<ApplicationExitInfo> salidas =
                    am.getHistoricalProcessExitReasons(contexto.getPackageName(), 0, cuantas);
            // Only the first native crash met in the list gets true; later ones are still
            // attached, just with the flag false.
            boolean conTrazaNativa = true;  // solo la primera caída nativa va decodificada
            for (ApplicationExitInfo s : salidas) {
                // Memory values are reported in kilobytes, so dividing by 1024 gives megabytes: a
                // pss of 524,288 becomes 512MB.
                out.append(new java.text.SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)
                                .format(new Date(s.getTimestamp())))
                        .append(' ').append(motivo(s.getReason()))
                        .append(" status=").append(s.getStatus())
                        .append(" importance=").append(s.getImportance())
                        .append(String.format(Locale.US, " pss=%dMB rss=%dMB",
                                s.getPss() / 1024, s.getRss() / 1024));
                if (s.getDescription() != null) {
                    out.append(" \"").append(s.getDescription()).append('"');
                }
                // el resumen de estado que dejó guardado el proceso, si lo hay
                byte[] estado = s.getProcessStateSummary();
                // The bytes are shown as UTF-8 text, whatever encoding the process used when it
                // stored them.
                if (estado != null) {
                    out.append(" [")
                            .append(new String(estado, StandardCharsets.UTF_8))
                            .append(']');
                }
                out.append('\n');
                // Only ANRs and native crashes get their attached trace; every other reason shows
                // the summary line alone.
                if (s.getReason() == ApplicationExitInfo.REASON_ANR) {
                    out.append(traza(s, false));
                } else if (s.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                    out.append(traza(s, conTrazaNativa));
                    conTrazaNativa = false;
                }
            }
        } catch (Exception e) {
            out.append("(not available: ").append(e).append(")\n");
        }
        return out.toString();
    }

    /** La traza adherida al registro de salida (ANR y caídas nativas). */
    private static String traza(ApplicationExitInfo salida, boolean conDecodificada) {
        try {
            // A null stream means the system kept no trace for this exit, so nothing is added.
            java.io.InputStream entrada = salida.getTraceInputStream();
            if (entrada == null) {
                return "";
            }
            try (java.io.InputStream flujo = entrada) {
                boolean nativo = salida.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE;
                // Hasta 4 MB para el tombstone nativo, 64 KB para el ANR.
                byte[] raw = new byte[nativo ? 4 << 20 : 64 << 10];
                // A single read may return fewer bytes than asked, so it loops until the buffer is
                // full or the stream ends. Anything past 4 MB (native) or 64 KB (ANR) is dropped.
                int n = 0;
                while (n < raw.length) {
                    int leidos = flujo.read(raw, n, raw.length - n);
                    if (leidos <= 0) break;
                    n += leidos;
                }
                // ANR traces are text and are returned as is, with a trailing newline.
                if (!nativo) {
                    return new String(raw, 0, n, StandardCharsets.UTF_8) + '\n';
                }
                // El tombstone se intenta decodificar primero.
                String decodificado = TombstoneLegible.resumen(raw, n, conDecodificada);
                // An empty result from TombstoneLegible.resumen means it produced nothing, so the
                // raw scan below is used.
                if (!decodificado.isEmpty()) return decodificado;
                // Si no, se sacan las tiras imprimibles de al menos 6 caracteres
                // de los primeros 64 KB.
                int dentro = Math.min(n, 64 << 10);
                StringBuilder texto = new StringBuilder();
                int inicio = -1;
                // i goes one past the end, where imprimible is forced false, so a printable run
                // reaching the last byte is still emitted.
                for (int i = 0; i <= dentro; i++) {
                    // Printable means ASCII 0x20 to 0x7e; tabs and newlines also end a run.
                    boolean imprimible = i < dentro && raw[i] >= 0x20 && raw[i] < 0x7f;
                    if (imprimible && inicio < 0) inicio = i;
                    if (!imprimible && inicio >= 0) {
                        // Runs shorter than 6 are dropped: "ab", then a zero byte, then "cdefgh"
                        // gives only "cdefgh".
                        if (i - inicio >= 6) texto.append(new String(raw, inicio, i - inicio,
                                StandardCharsets.US_ASCII)).append('\n');
                        inicio = -1;
                    }
                }
                return texto.toString();
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Turns an exit reason code into the constant's name for the report; codes not listed here
     * print as REASON_ followed by the number.
     */
    private static String motivo(int motivo) {
        switch (motivo) {
            case ApplicationExitInfo.REASON_EXIT_SELF: return "EXIT_SELF";
            case ApplicationExitInfo.REASON_CRASH: return "CRASH";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "CRASH_NATIVE";
            case ApplicationExitInfo.REASON_ANR: return "ANR";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "INITIALIZATION_FAILURE";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "PERMISSION_CHANGE";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "LOW_MEMORY";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "USER_REQUESTED";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "USER_STOPPED";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "DEPENDENCY_DIED";
            case ApplicationExitInfo.REASON_OTHER: return "OTHER";
            case ApplicationExitInfo.REASON_SIGNALED: return "SIGNALED";
            default: return "REASON_" + motivo;
        }
    }

    private static String logcat() {
        StringBuilder out = new StringBuilder();
        try {
            // -d dumps and exits instead of following, -b picks the main, system and crash
            // buffers, and -t 3000 limits the output to the last 3000 lines.
            Process proceso = Runtime.getRuntime().exec(new String[]{
                    "logcat", "-d", "-b", "main", "-b", "system", "-b", "crash",
                    "-v", "time", "-t", String.valueOf(3000)});
            try (BufferedReader lector = new BufferedReader(
                    new InputStreamReader(proceso.getInputStream(), StandardCharsets.UTF_8))) {
                String línea;
                while ((línea = lector.readLine()) != null) {
                    out.append(línea).append('\n');
                }
            } finally {
                proceso.destroy();
            }
        } catch (Exception e) {
            // A failure is written into the log section as text, so the report is still produced.
            out.append("(logcat not available: ").append(e).append(")\n");
        }
        return out.toString();
    }

    static String version(Context contexto) {
        try {
            PackageInfo info = contexto.getPackageManager()
                    .getPackageInfo(contexto.getPackageName(), 0);
            // From API 28 (P) the long version code is used; older devices read the deprecated int
            // field through the helper below.
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : versionCodeAntiguo(info);
            return info.versionName + " (" + versionCode + ")";
        } catch (Exception e) {
            return "?";
        }
    }

    /**
     * Keeps the deprecation suppression limited to this one field read.
     */
    @SuppressWarnings("deprecation")
    private static long versionCodeAntiguo(PackageInfo info) {
        return info.versionCode;
    }

    /** Fecha y hora actuales, para el informe. */
    private static String ahora() {
        // Z adds the numeric zone offset, so times from different devices can be compared.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date());
    }

    /** Últimos {@code bytesMax} bytes de un archivo, como texto. */
    static String cola(File archivo, int bytesMax) {
        if (!archivo.isFile()) {
            return "";
        }
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(archivo, "r")) {
            // Example: a 200,000-byte file with bytesMax 150,000 gives princ 50,000, so the last
            // 150,000 bytes are read.
            long princ = Math.max(0, f.length() - bytesMax);
            byte[] datos = new byte[(int) (f.length() - princ)];
            f.seek(princ);
            f.readFully(datos);
            // The "[...]" prefix appears only when the start of the file was skipped.
            return (princ > 0 ? "[...]\n" : "") + new String(datos, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
