/*
 * Turns crashes, short sessions and Android process exits into report files under files/informes
 * and then asks Nucleo to upload them. revisa checks two sources independently: the newest session
 * marker file, and the Android exit history on API 30 and up. Each event is deduplicated twice, by
 * a timestamp stored in the "galdeno" preferences and by a claim file under informes/.hechos.
 * guarda then builds a text body capped at 48,000 characters, and escribe prefixes it with one
 * JSON header line. graficos writes a graphics-test report through the same escribe path, and
 * every failure in these entry points is swallowed.
 */
package io.galdeno.lanzador;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import io.galdeno.core.GPUHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

abstract class InformeAutomatico {

    /**
     * True only when the exit record carries a process-state summary whose UTF-8 text starts with
     * "game started"; a null summary counts as no game running.
     */
    private static boolean conPartida(ApplicationExitInfo salida) {
        byte[] summary = salida.getProcessStateSummary();
        return summary != null
            && new String(summary, StandardCharsets.UTF_8).startsWith("game started");
    }

    private static JSONObject dispositivo(Context ctx) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("so", "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        o.put("modelo", Build.MANUFACTURER + " " + Build.MODEL);
        // The SoC fields exist only from API 31 (S), so older devices report Build.HARDWARE; trim
        // drops the joining space when one SoC field is empty.
        o.put("cpu", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? (Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL).trim() : Build.HARDWARE);
        // The renderer query may throw anything, including errors; the report still gets written
        // with an empty gpu value.
        try {
            o.put("gpu", GPUHelper.glGetRenderer(ctx));
        } catch (Throwable t) {
            o.put("gpu", "");
        }
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
        // totalMem is in bytes, so integer division gives whole MiB, e.g. 3,221,225,472 bytes
        // gives 3072.
        o.put("ram_mb", mi.totalMem / (1024 * 1024));
        return o;
    }

    /**
     * The file holds a single-line JSON header, a newline, then the free-text body, so a reader
     * can split at the first newline. The file name uses the write time, while ocurrio_unix is the
     * event time in seconds (1,700,000,000,123 ms gives 1,700,000,000).
     */
    private static void escribe(Context ctx, String tipo, String resumen, String cuerpo, long cuando) throws IOException, JSONException {
        JSONObject sobre = new JSONObject();
        sobre.put("tipo", tipo);
        sobre.put("resumen", resumen);
        sobre.put("version", RegistroApp.version(ctx));
        sobre.put("ocurrio_unix", cuando / 1_000);
        sobre.put("uid", UUID.randomUUID().toString());
        sobre.put("dispositivo", dispositivo(ctx));
        File dir = new File(ctx.getFilesDir(), "informes");
        // If the directory cannot be created the report is silently dropped.
        if (!dir.isDirectory() && !dir.mkdirs())
            return;
        File f = new File(dir, System.currentTimeMillis() + ".informe");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write((sobre.toString() + "\n" + cuerpo).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Guarda un informe de la prueba de gráficos: el resultado, el contexto (paquete + aparato) y la cola de cada log de la app. */
    static void graficos(Context ctx, ResultadoBanco r, ResultadoBanco anterior) {
        // Everything, including the upload call, sits inside a catch-all so a failing report never
        // reaches the graphics test's caller.
        try {
            StringBuilder cola = new StringBuilder();
            cola.append("Sand & Steel ").append(RegistroApp.version(ctx)).append(" (Android)\n")
                .append("Prueba de gráficos: ").append(r.resumen())
                .append(" · fin: ").append(r.motivo).append('\n');
            if (anterior != null)
                cola.append("Se queda la prueba anterior: ").append(anterior.resumen()).append('\n');
            cola.append("Paquete gráfico: ").append(ClienteGaldeNo.esHd(ctx) ? "HD" : "ligero (D12)").append('\n')
                .append("Aparato: ").append(BancoGrafico.aparato(ctx)).append('\n')
                .append('\n').append(r.paraRegistro()).append('\n');
            /* Los logs de d3d9 llevan una cola más larga que los demás. */
            File[] logs = BancoGrafico.dirApp(ctx).listFiles((dir, n) -> n.endsWith(".log"));
            if (logs != null) {
                Arrays.sort(logs);
                for (File log : logs) {
                    // Logs whose names end in -d3d9.log keep their last 8000 characters; every
                    // other log keeps 3000.
                    int cortar = log.getName().endsWith("-d3d9.log") ? 8000 : 3000;
                    cola.append("\n--- ").append(log.getName()).append(" ---\n")
                        .append(RegistroApp.cola(log, cortar).trim()).append('\n');
                }
            }
            // Truncation keeps the head, so the tails of the later logs are cut first when the
            // body exceeds 48,000 characters.
            String cuerpo = cola.length() > 48_000 ? cola.substring(0, 48_000) : cola.toString();
            // When the previous result is kept, the summary marks this test as skipped instead of
            // giving its own result.
            escribe(ctx, "graficos", "graficos: "
                + (anterior != null ? "saltada · se queda " + anterior.resumen() : r.resumen()),
                cuerpo, System.currentTimeMillis());
            Nucleo.subeInformes();
        } catch (Throwable ignorado) {
        }
    }

    /**
     * Body order is header lines, the marker or exit title, up to 30,000 of game log, up to three
     * Android exit records, then the last 6,000 of nucleo.log; cuando is recorded as the event
     * time.
     */
    private static void guarda(Context ctx, String tipo, String titulo, long cuando) throws IOException, JSONException {
        StringBuilder cola = new StringBuilder();
        cola.append("Sand & Steel ").append(RegistroApp.version(ctx)).append(" (Android)\n")
            .append("Paquete gráfico: ").append(ClienteGaldeNo.esHd(ctx) ? "HD" : "ligero (D12)").append('\n')
            .append("Segundo plano: ").append(ProteccionSegundoPlano.paraInforme(ctx)).append('\n')
            .append(titulo).append('\n')
            .append('\n')
            .append(RegistroJuego.paraInforme(ctx, 30_000));
        String android = RegistroApp.salidasDeAndroid(ctx, 3);
        if (!android.isEmpty())
            cola.append("\n--- how Android ended the app (newest first) ---\n").append(android);
        String core = RegistroApp.cola(new File(ctx.getFilesDir(), "nucleo.log"), 6_000);
        if (!core.isEmpty())
            cola.append("\n--- core ---\n").append(core);
        String cuerpo = cola.length() > 48_000 ? cola.substring(0, 48_000) : cola.toString();
        escribe(ctx, tipo, resumen(cuerpo, titulo), cuerpo, cuando);
    }

    /** Identifica la partida dueña de un archivo-marca: el hash del renglón [start] entre los primeros renglones de juego.log. Si no lo hay, el mtime de la marca. */
    private static String partida(File dir, File marca) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
            new FileInputStream(new File(dir, "juego.log")), StandardCharsets.UTF_8))) {
            for (int i = 0; i < 5; i++) {
                String renglon = r.readLine();
                if (renglon == null)
                    break;
                if (renglon.startsWith("[start]"))
                    return Integer.toHexString(renglon.trim().hashCode());
            }
        } catch (IOException ignorado) {
        }
        return String.valueOf(marca.lastModified());
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("galdeno", Context.MODE_PRIVATE);
    }

    /** Reclama un evento bajo su clave, en disco, para no guardarlo dos veces; cada clave se olvida a los 3 días. Devuelve si esta llamada se quedó la clave. */
    private static boolean reclama(Context ctx, String clave) {
        File registro = new File(new File(ctx.getFilesDir(), "informes"), ".hechos");
        if (!registro.isDirectory() && !registro.mkdirs())
            return false;
        File[] viejos = registro.listFiles();
        long ahora = System.currentTimeMillis();
        if (viejos != null)
            for (File f : viejos)
                if (ahora - f.lastModified() > 3L * 24 * 3600 * 1_000)
                    f.delete();
        try {
            return new File(registro, clave).createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The summary is chosen in order: the client assert line, then the "=== FINAL" line without
     * its markers, then the first line of the fallback.
     */
    private static String resumen(String cuerpo, String respaldo) {
        /* Primero el renglón del assert del cliente, desde donde empieza. */
        for (String l : cuerpo.split("\n")) {
            int i = l.indexOf("assert del cliente");
            if (i >= 0)
                return l.substring(i).trim();
        }
        /* Si no, el renglón "=== FINAL". */
        for (String l : cuerpo.split("\n")) {
            int i = l.indexOf("=== FINAL");
            if (i >= 0)
                return l.substring(i).replace("===", "").trim();
        }
        return respaldo.split("\n")[0];
    }

    static void revisa(Context ctx) {
        try {
            SharedPreferences prefs = prefs(ctx);
            long ahora = System.currentTimeMillis();
            /* El archivo-marca de sesión más nuevo, si no se informó ya; se deduplica por partida. */
            File dir = ctx.getFilesDir();
            File archivo = null;
            // Only the most recently modified of the three marker files is considered on each
            // call.
            for (String nombre : new String[] {"juego_caido.txt", "juego_breve.txt", "ultimo_cierre.txt"}) {
                File f = new File(dir, nombre);
                if (f.exists() && (archivo == null || f.lastModified() > archivo.lastModified()))
                    archivo = f;
            }
            boolean subir = false;
            if (archivo != null) {
                // Three gates apply: the marker is newer than the last one reported, it is younger
                // than three days, and its session key can be claimed. reclama runs last, so no
                // claim file is created when an earlier gate fails.
                if (archivo.lastModified() > prefs.getLong("informe_ultima_marca", 0)
                    && ahora - archivo.lastModified() < 3L * 24 * 3600 * 1_000
                    && reclama(ctx, "partida-" + partida(dir, archivo))) {
                    String n = archivo.getName();
                    // The file name selects the type, and the last 300 characters of the marker
                    // become the title.
                    guarda(ctx, n.equals("juego_breve.txt") ? "breve"
                        : n.equals("juego_caido.txt") ? "caida" : "cierre_app",
                        RegistroApp.cola(archivo, 300).trim(), archivo.lastModified());
                    // Storing the marker's modification time stops this same marker from being
                    // reported again.
                    prefs.edit().putLong("informe_ultima_marca", archivo.lastModified()).apply();
                    subir = true;
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
                // Only the five most recent exit records for this package are requested.
                for (ApplicationExitInfo salida : am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 5)) {
                    String tipo = tipoDe(salida.getReason());
                    if (tipo == null)
                        continue;
                    /* Las salidas del proceso ":banco" no se informan. */
                    String proc = salida.getProcessName();
                    // Exits of the :banco process are skipped, and so are low-memory exits
                    // recorded while no game was running.
                    if (proc != null && proc.endsWith(":banco"))
                        continue;
                    /* Una salida por memoria solo cuenta si había una partida en curso. */
                    else if (salida.getReason() == ApplicationExitInfo.REASON_LOW_MEMORY && !conPartida(salida))
                        continue;
                    if (salida.getTimestamp() > prefs.getLong("informe_ultima_salida", 0)
                        && ahora - salida.getTimestamp() < 3L * 24 * 3600 * 1_000
                        && reclama(ctx, "salida-" + salida.getTimestamp())) {
                        guarda(ctx, tipo, "Android cerró la app (" + tipo.toUpperCase(Locale.US)
                            + (salida.getDescription() != null ? ": " + salida.getDescription() : "") + ")",
                            salida.getTimestamp());
                        prefs.edit().putLong("informe_ultima_salida", salida.getTimestamp()).apply();
                        subir = true;
                    }
                    // The loop stops at the first exit that survives the filters, reported or not,
                    // so older exits are never examined.
                    break;
                }
            }
            if (subir)
                Nucleo.subeInformes();
        } catch (Throwable ignorado) {
        }
    }

    /**
     * Returns null below API 30 and for any other exit reason, and callers skip those. Both kinds
     * of crash map to cierre_app, the same type used for the ultimo_cierre.txt marker.
     */
    private static String tipoDe(int razon) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return null;
        switch (razon) {
            case ApplicationExitInfo.REASON_ANR:         return "anr";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
            case ApplicationExitInfo.REASON_CRASH:       return "cierre_app";
            case ApplicationExitInfo.REASON_LOW_MEMORY:  return "memoria";
            default:                                     return null;
        }
    }
}
