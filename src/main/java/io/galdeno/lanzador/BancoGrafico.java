/*
 * Runs a graphics benchmark of the D3D translator candidates in a session of its own, and stores
 * the winner under a signature made of the device and the test version. lanza writes en_curso.json
 * with a fresh result and calls lanzaSesion. lanzaSesion records the process clock and CPU time,
 * prepares the SSBanco directory on a worker thread, then writes a shortcut and starts
 * PantallaBanco for request code 91 on the main thread. After the session, recoge reads what it
 * left behind and returns either candidates to repeat (passed to sigue), a deferral, or a final
 * result. The final result goes to ultimo.json and to the preferences that ganador, ultimo and
 * tocaSola read back.
 */
package io.galdeno.lanzador;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import io.galdeno.container.Container;
import io.galdeno.core.Callback;
import io.galdeno.core.FileUtils;
import io.galdeno.core.GPUHelper;
import io.galdeno.core.TarCompressorUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Banco de gráficos: prueba en una sesión aparte los traductores D3D
 * candidatos y guarda el ganador para este aparato y versión de la app.
 */
public abstract class BancoGrafico {

    /** Reloj y CPU del proceso al lanzar la sesión (para calcular cpuApp). */
    private static long relojAlLanzar, cpuAlLanzar;

    /**
     * Every benchmark key (banco_hecha, banco_ganador, banco_app, banco_vacias) lives in this one
     * private preferences file.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("galdeno", Context.MODE_PRIVATE);
    }

    /**
     * Creates files/banco on demand so callers can write straight into it; en_curso.json,
     * ultimo.json, pantalla.json and the .log files all live here.
     */
    static File dirApp(Context c) {
        File d = new File(c.getFilesDir(), "banco");
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    /**
     * Lies inside the container's Wine C: drive, which is why abre can point the shortcut at
     * C:\SSBanco\ss-banco.exe.
     */
    static File dirBanco(Container container) {
        return new File(container.getRootDir(), ".wine/drive_c/SSBanco");
    }

    /** Firma del aparato y de la versión del test: si cambia, el banco se repite. */
    private static String firma(Context ctx) {
        // The leading 3 and the compositor tag form the test-version part, so changing either one
        // changes the string and makes every stored result stop matching, as would a new renderer,
        // Vulkan version or build fingerprint.
        return 3 + "|compositor-60-r88|" + aparato(ctx);
    }

    static String aparato(Context ctx) {
        return GPUHelper.glGetRenderer(ctx) + "|" + GPUHelper.vkGetApiVersion()
                + "|" + Build.FINGERPRINT;
    }

    /** Ganador guardado para esta firma, o null si el banco no está hecho. */
    static TraductorD3D ganador(Context ctx) {
        SharedPreferences sp = prefs(ctx);
        // A result saved under another signature counts as no result.
        if (!firma(ctx).equals(sp.getString("banco_hecha", ""))) return null;
        ResultadoBanco r = ultimo(ctx);
        // With at least one candidate tested in ultimo.json, decide recomputes the winner, and the
        // stored banco_ganador id is only the fallback.
        if (r != null && r.algunoProbado()) {
            r.decide();
            return r.ganador;
        }
        return TraductorD3D.deId(sp.getString("banco_ganador", ""));
    }

    /** Hay una prueba a medias y su proceso ya no está vivo. */
    static boolean hayPendiente(Context ctx) {
        // Pending means en_curso.json was left behind and no process named package + ":banco" is
        // found.
        return new File(dirApp(ctx), "en_curso.json").exists()
                && ProcesoJuego.procesoDeLaApp(ctx, ctx.getPackageName() + ":banco") < 0;
    }

    /** Toca pasar el banco solo: nada en curso y firma o versión de la app distintas. */
    static boolean tocaSola(Context ctx) {
        // A benchmark already in progress always blocks an automatic run; otherwise an app update
        // alone triggers one, even when the signature matches.
        if (new File(dirApp(ctx), "en_curso.json").exists()) return false;
        SharedPreferences sp = prefs(ctx);
        return !firma(ctx).equals(sp.getString("banco_hecha", ""))
                || !RegistroApp.version(ctx).equals(sp.getString("banco_app", ""));
    }

    static ResultadoBanco ultimo(Context ctx) {
        if (!firma(ctx).equals(prefs(ctx).getString("banco_hecha", ""))) return null;
        JSONObject j = leeJson(new File(dirApp(ctx), "ultimo.json"));
        return j != null ? ResultadoBanco.deJson(j) : null;
    }

    /**
     * Copies in 64 KiB chunks until read returns 0 or -1; the input stream is closed by the
     * caller's try block.
     */
    private static void copia(InputStream in, File dest) throws IOException {
        try (OutputStream o = new FileOutputStream(dest)) {
            byte[] b = new byte[64 * 1024];
            for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
        }
    }

    /**
     * IO and JSON errors are swallowed, so callers get no signal about whether the file was
     * written.
     */
    private static void guarda(File f, ResultadoBanco r) {
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(r.json().toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException ignored) {
        }
    }

    /**
     * A missing file, a read error and invalid JSON all give null, which every caller treats as
     * nothing saved.
     */
    static JSONObject leeJson(File f) {
        String s = leeTexto(f);
        if (s == null) return null;
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            return null;
        }
    }

    static String leeTexto(File f) {
        if (!f.isFile()) return null;
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Deja el principio y el final del texto, hasta {@code max} caracteres. */
    static String principioYFinal(String s, int max) {
        // Keeps a third of max from the head and the rest from the tail: for max 9000 and a
        // 20000-character text that is 3000 + marker + the last 6000.
        if (s.length() <= max) return s;
        int cabeza = max / 3;
        return s.substring(0, cabeza) + "\n[…]\n" + s.substring(s.length() - (max - cabeza));
    }

    /** Último resultado y registros guardados, para adjuntar a un informe. */
    static String paraRegistro(Context ctx) {
        StringBuilder sb = new StringBuilder();
        ResultadoBanco r = ultimo(ctx);
        sb.append(r != null ? r.paraRegistro() : "no result for this device and test version\n");
        // Picks up banco.log, vortek.log and every per-candidate <id>-d3d9.log that
        // guardaRegistros writes.
        File[] logs = dirApp(ctx).listFiles((d, nombre) -> nombre.endsWith(".log"));
        if (logs != null) {
            for (File f : logs) {
                String s = leeTexto(f);
                if (s == null) continue;
                // Only the last 8000 characters of each log are kept.
                if (s.length() > 8000) s = "[…]\n" + s.substring(s.length() - 8000);
                sb.append("--- ").append(f.getName()).append(" ---\n").append(s).append('\n');
            }
        }
        return sb.toString();
    }

    /** Empieza un banco nuevo con todos los candidatos. */
    static void lanza(Activity activity, Container container, boolean descargando, Callback<String> callback) {
        PresentacionTurnip.alEmpezar(activity, ultimo(activity));
        ResultadoBanco nuevo = ResultadoBanco.nuevo(TraductorD3D.candidatos(activity));
        nuevo.descargando = descargando;
        nuevo.cuando = System.currentTimeMillis();
        // en_curso.json is written before the session starts, so recoge and hayPendiente can find
        // it even if the app process dies meanwhile.
        guarda(new File(dirApp(activity), "en_curso.json"), nuevo);
        // Old logs are cleared only for a new benchmark; sessions started through sigue keep
        // appending to them.
        new File(dirApp(activity), "banco.log").delete();
        new File(dirApp(activity), "vortek.log").delete();
        lanzaSesion(activity, container, descargando, nuevo.pendientes(), callback);
    }

    /** Sigue el banco en curso con los candidatos {@code aProbar}. */
    static void sigue(Activity activity, Container container, List<TraductorD3D> aProbar, Callback<String> callback) {
        JSONObject j = leeJson(new File(dirApp(activity), "en_curso.json"));
        // The descargando flag is read back from en_curso.json and is false when that file is
        // missing or unreadable.
        lanzaSesion(activity, container, j != null && j.optBoolean("descargando"), aProbar, callback);
    }

    /** Prepara la sesión fuera del hilo principal y la abre en él; si falla,
     *  borra en_curso.json y pasa el error al callback. */
    private static void lanzaSesion(Activity activity, Container container, boolean descargando,
                                    List<TraductorD3D> aProbar, Callback<String> callback) {
        // Baseline for recoge's cpuApp, reset on every session, including repeats started through
        // sigue.
        cpuAlLanzar = android.os.Process.getElapsedCpuTime();
        relojAlLanzar = SystemClock.uptimeMillis();
        ArranqueGaldeNo.conMotor(activity, container);
        Handler ui = new Handler(Looper.getMainLooper());
        // prepara may wait up to about ten seconds for an old process and extract archives, so it
        // runs off the main thread; abre and the callback are posted back to the main looper.
        new Thread(() -> {
            String err = prepara(activity, container, aProbar);
            ui.post(() -> {
                // An error from prepara skips abre; any failure removes en_curso.json and reaches
                // the callback, while success reports back through the activity result for code
                // 91.
                String salida = err != null ? err : abre(activity, container, descargando, aProbar);
                if (salida != null) {
                    new File(dirApp(activity), "en_curso.json").delete();
                    callback.call(salida);
                }
            });
        }, "galdeno-banco-prepara").start();
    }

    /** Escribe el acceso de la orquesta y abre PantallaBanco. null o el fallo. */
    private static String abre(Activity activity, Container container, boolean descargando,
                               List<TraductorD3D> aProbar) {
        String resolucion = ArranqueGaldeNo.resolucion(activity);
        String[] medidas = resolucion.split("x");
        StringBuilder ids = new StringBuilder();
        for (TraductorD3D tu : aProbar) {
            ids.append(ids.length() > 0 ? "," : "");
            ids.append(tu.id);
        }
        // For candidates a and b at 1280x720 this gives "orquesta --candidatos a,b --segundos 8
        // --ancho 1280 --alto 720".
        String args = "orquesta --candidatos " + ids + " --segundos 8 --ancho " + medidas[0]
                + " --alto " + medidas[1];
        File acceso = new File(activity.getFilesDir(), "banco.desktop");
        String err = ArranqueGaldeNo.escribeAcceso(container, acceso, "C:\\SSBanco\\ss-banco.exe", args, resolucion);
        if (err != null) return err;

        // The same ids go to PantallaBanco as an array, in the same order as on the command line.
        String[] candidatos = new String[aProbar.size()];
        for (int i = 0; i < candidatos.length; i++) candidatos[i] = aProbar.get(i).id;
        Intent intent = new Intent(activity, PantallaBanco.class);
        intent.putExtra("container_id", container.id);
        intent.putExtra("shortcut_path", acceso.getPath());
        intent.putExtra("galdeno_banco", true);
        intent.putExtra("galdeno_banco_dir", dirBanco(container).getPath());
        intent.putExtra("galdeno_banco_candidatos", candidatos);
        intent.putExtra("galdeno_banco_descargando", descargando);
        intent.putExtra("galdeno_banco_pid_app", android.os.Process.myPid());
        intent.putExtra("galdeno_banco_id", System.currentTimeMillis());
        activity.startActivityForResult(intent, 91);
        return null;
    }

    /** Anota una línea con sello de tiempo en vortek.log. */
    public static void anotaVortek(Context ctx, String linea) {
        if (ctx == null || linea == null) return;
        // Each line is prefixed with the current time in epoch milliseconds.
        anade(new File(dirApp(ctx), "vortek.log"),
                System.currentTimeMillis() + " " + linea + "\n");
    }

    /** Añade texto al fichero; si ya pasa del tope, lo vacía antes. */
    private static void anade(File f, String texto) {
        final int TOPE = 32_000;
        try (RandomAccessFile rf = new RandomAccessFile(f, "rw")) {
            // The whole file is cleared once it passes 32000 bytes, so a file at 32500 bytes
            // restarts at offset 0 holding only the new text.
            if (rf.length() > TOPE) rf.setLength(0);
            rf.seek(rf.length());
            rf.write(texto.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    /** Espera a que acabe el proceso ":banco" anterior; si no acaba, lo mata. */
    static void esperaFinDeSesion(Context ctx) {
        String nombre = ctx.getPackageName() + ":banco";
        // Polls every 200 ms for up to 6 s; a pid of zero or less means the process was not found.
        long turno = SystemClock.uptimeMillis() + 6000;
        int pid;
        while (true) {
            pid = ProcesoJuego.procesoDeLaApp(ctx, nombre);
            if (pid <= 0 || SystemClock.uptimeMillis() >= turno) break;
            SystemClock.sleep(200);
        }
        if (pid <= 0) return;

        // After the deadline the process is killed, then polled again for up to 4 s, and the
        // method returns either way.
        android.os.Process.killProcess(pid);
        turno = SystemClock.uptimeMillis() + 4000;
        while (ProcesoJuego.procesoDeLaApp(ctx, nombre) > 0
                && SystemClock.uptimeMillis() < turno)
            SystemClock.sleep(200);
    }

    /** Limpia el directorio del banco, copia la orquesta y la d3d9.dll de cada
     *  candidato. null o el fallo. */
    private static String prepara(Context ctx, Container container, List<TraductorD3D> aProbar) {
        // The previous session must be gone before its directory is deleted and refilled.
        esperaFinDeSesion(ctx);

        File dir = dirBanco(container);
        // Wiping the directory keeps resumen.json, estado.txt and logs from an earlier session
        // from being collected by recoge.
        FileUtils.delete(dir);
        if (!dir.mkdirs() && !dir.isDirectory()) return "no se pudo crear " + dir;

        // Removing the old pantalla.json means that, if the new session writes none, recoge treats
        // it as a dead process.
        new File(dirApp(ctx), "pantalla.json").delete();

        try (InputStream in = ctx.getAssets().open("banco/ss-banco.exe")) {
            copia(in, new File(dir, "ss-banco.exe"));
        } catch (IOException e) {
            return "ss-banco.exe: " + e.getMessage();
        }
        for (TraductorD3D tu : aProbar) {
            File d3d9 = new File(dir, tu.id + "/d3d9.dll");
            d3d9.getParentFile().mkdirs();
            // The mapper returns the target file only for a d3d9.dll entry whose parent directory
            // is syswow64, and null for every other entry; failure is reported when extract
            // returns false or the file does not exist afterwards.
            if (!TarCompressorUtils.extract(
                            TarCompressorUtils.Type.ZSTD,
                            ctx, tu.asset(), new File(dir, ".tmp"),
                            (e, t) -> "d3d9.dll".equals(e.getName())
                                    && "syswow64".equals(e.getParentFile().getName()) ? d3d9 : null)
                    || !d3d9.isFile()) return "d3d9.dll de " + tu.id;
        }
        return null;
    }

    /** Copia los registros de la sesión al directorio de la app. */
    private static void guardaRegistros(Context ctx, File dir, ResultadoBanco r) {
        String log = leeTexto(new File(dir, "banco.log"));
        // Appending, under the 32000-byte cap, lets the logs of consecutive sessions of one
        // benchmark accumulate.
        if (log != null) anade(new File(dirApp(ctx), "banco.log"), log);
        for (ResultadoBanco.Candidato cand : (Collection<ResultadoBanco.Candidato>) r.candidatos.values()) {
            String d3d9 = leeTexto(new File(dir, cand.t.id + "/ss-banco_d3d9.log"));
            if (d3d9 == null) continue;
            // Each candidate's d3d9 log is cut to 8000 characters, head and tail, and overwrites
            // the previous <id>-d3d9.log.
            String recorte = principioYFinal(d3d9, 8000);
            try (FileOutputStream o = new FileOutputStream(new File(dirApp(ctx), cand.t.id + "-d3d9.log"))) {
                o.write(recorte.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        }
    }

    /** Marca la pantalla como proceso muerto y, si estado.txt lo dice, qué
     *  candidato estaba en curso. */
    private static JSONObject sesionMuerta(File dir, JSONObject j) {
        if (j == null) j = new JSONObject();
        try {
            j.put("motivo", "proceso_murio");
            String estado = leeTexto(new File(dir, "estado.txt"));
            if (estado != null) {
                String[] campos = estado.trim().split("\\s+");
                // estado.txt is split on whitespace: when the fourth field is neither "hecho" nor
                // "terminado", the third field is recorded as en_curso, so "a b dxvk probando"
                // gives en_curso "dxvk".
                if (campos.length >= 4 && !"hecho".equals(campos[3]) && !"terminado".equals(campos[3]))
                    j.put("en_curso", campos[2]);
            }
        } catch (JSONException ignored) {
        }
        return j;
    }

    /**
     * rotulo is the message to show: empty when no benchmark is in progress, null when the session
     * was already collected. repetir lists the candidates to pass to sigue.
     */
    static final class Recogida {
        final String rotulo;
        final List<TraductorD3D> repetir;
        /** La sesión no midió nada y el banco se repetirá más adelante. */
        final boolean aplazada;
        Recogida(String r, List<TraductorD3D> rep) { this(r, rep, false); }
        Recogida(String r, List<TraductorD3D> rep, boolean ap) { rotulo = r; repetir = rep; aplazada = ap; }
    }

    /** Recoge lo que dejó la sesión terminada y decide si hay que repetir
     *  candidatos o si el banco queda hecho. */
    static Recogida recoge(Context ctx, Container container) {
        boolean enEspanol = "es".equals(IdiomaJuego.codigoConsejos(ctx));
        File pend = new File(dirApp(ctx), "en_curso.json");
        JSONObject pj = leeJson(pend);
        // Without en_curso.json there is no benchmark to collect.
        if (pj == null) return new Recogida("", new ArrayList<>());

        ResultadoBanco r = ResultadoBanco.deJson(pj);

        /* Misma marca de sesión que la ya recogida: no hay nada nuevo. */
        String marca = leeTexto(new File(dirApp(ctx), "sesion_banco.txt"));
        // sesion_banco.txt is compared with the mark stored in en_curso.json, so collecting the
        // same session twice neither counts it again nor repeats anything.
        if (marca != null && marca.equals(r.ultimaSesion))
            return new Recogida(null, new ArrayList<>());
        r.ultimaSesion = marca == null ? "" : marca;

        // The session count limits continuing (below 4) and retries by another route.
        r.sesiones++;

        /* Porcentaje de CPU del proceso desde el lanzamiento. */
        long msTranscurridos = SystemClock.uptimeMillis() - relojAlLanzar;
        // The result is CPU milliseconds over wall milliseconds as a percentage: 3000 ms of CPU
        // over 10000 ms gives 30.0. It is skipped when relojAlLanzar is still 0 in this process.
        if (relojAlLanzar > 0 && msTranscurridos > 0)
            r.cpuApp = (android.os.Process.getElapsedCpuTime() - cpuAlLanzar) * 100.0 / msTranscurridos;
        File dir = dirBanco(container);

        JSONObject j = leeJson(new File(dir, "resumen.json"));
        if (j != null) r.anadeResumen(j);

        j = leeJson(new File(dirApp(ctx), "pantalla.json"));
        // pantalla.json is used as it is unless it is missing or still says "en_marcha"; in either
        // case the session is treated as a dead process.
        j = j != null && !"en_marcha".equals(j.optString("motivo"))
                ? j : sesionMuerta(dir, j);
        r.anadePantalla(j);

        r.presentacion = PresentacionTurnip.paraRegistro(ctx);

        guardaRegistros(ctx, dir, r);

        Log.i("GaldeNo", "banco: sesión " + r.sesiones + " recogida (" + r.motivo + ")");

        // An interrupted benchmark is dropped without touching any preference.
        if ("interrumpida".equals(r.motivo)) {
            pend.delete();
            return new Recogida(IdiomaJuego.tr(
                    "The graphics test was interrupted. It will run again next time.",
                    "La prueba de gráficos se interrumpió. Se repetirá la próxima vez."),
                    new ArrayList<>());
        }

        List<TraductorD3D> pendientes = r.pendientes();
        // "normal" and "saltada" are the clean closes; every other motivo counts as a cut session.
        boolean cierraNormal = "normal".equals(r.motivo) || "saltada".equals(r.motivo);

        /* Sesión cortada con candidatos pendientes: se sigue con ellos. */
        if (!cierraNormal && !pendientes.isEmpty() && r.algunoProbado() && r.sesiones < 4) {
            guarda(pend, r);
            return new Recogida(IdiomaJuego.tr(
                    "The graphics test is finishing the last checks…",
                    "La prueba de gráficos termina lo que le quedaba…"), pendientes);
        }

        /* Sesión cortada sin nada medido: se aplaza, hasta tres veces. */
        if (!cierraNormal && !r.algunoProbado()) {
            // The empty-session counter lives in preferences, across benchmarks: counts 1 and 2
            // defer with aplazada set, and the third falls through to the checks below.
            int vacias = prefs(ctx).getInt("banco_vacias", 0) + 1;
            if (vacias < 3) {
                prefs(ctx).edit().putInt("banco_vacias", vacias).apply();
                pend.delete();
                Log.i("GaldeNo", "banco: sesión sin nada medido (" + vacias + "), se repetirá");
                return new Recogida(IdiomaJuego.tr(
                        "The graphics test couldn't finish. It will run again next time.",
                        "La prueba de gráficos no pudo terminar. Se repetirá la próxima vez."), new ArrayList<>(), true);
            }
        }

        /* Sesión cortada sin que pasara ninguno: se repiten los fallados una vez. */
        if (!cierraNormal && r.algunoProbado()
                && !r.algunoPasa() && !r.repetidaTrasCaida) {
            List<TraductorD3D> rehacer = r.fallados();
            r.reprueba(rehacer);
            r.repetidaTrasCaida = true;
            guarda(pend, r);
            Log.i("GaldeNo", "banco: la sesión se cayó sin que pasara ninguno; se repiten "
                    + rehacer.size());
            return new Recogida(IdiomaJuego.tr(
                    "The graphics test was cut short. Repeating it…",
                    "La prueba de gráficos se cortó. Repitiéndola…"), rehacer);
        }

        /* Saltada sin medir nada y con resultado anterior: se queda el anterior. */
        ResultadoBanco anterior = ultimo(ctx);
        // Keeps the earlier result but stores the app version, so tocaSola stops asking;
        // banco_hecha and banco_ganador are left unchanged.
        if ("saltada".equals(r.motivo) && !r.algunoProbado() && anterior != null) {
            pend.delete();
            prefs(ctx).edit().remove("banco_vacias").putString("banco_app", RegistroApp.version(ctx)).apply();
            InformeAutomatico.graficos(ctx, r, anterior);
            return new Recogida(IdiomaJuego.tr(
                    "Graphics test skipped. The mode chosen before stays.",
                    "Prueba de gráficos saltada. Se queda el modo elegido antes."), new ArrayList<>());
        }

        // Any outcome from here on resets the empty-session counter.
        prefs(ctx).edit().remove("banco_vacias").apply();

        /* Candidatos que pintan pero no llegan a la pantalla: se repiten por otra ruta. */
        List<TraductorD3D> porOtraRuta = !"normal".equals(r.motivo)
                || r.sesiones >= 4 ? new ArrayList<>() : PresentacionTurnip.otraRuta(ctx, r);
        if (!porOtraRuta.isEmpty()) {
            Log.i("GaldeNo", "banco: " + porOtraRuta.size()
                    + " DXVK pintan sin llegar a la pantalla; se repiten por copia\n" + r.paraRegistro());
            r.reprueba(porOtraRuta);
            guarda(pend, r);
            return new Recogida(IdiomaJuego.tr(
                    "Fast mode draws but doesn't reach the screen. Trying another way…",
                    "El modo Rápido pinta pero no llega a la pantalla. Probando de otra forma…"), porOtraRuta);
        }

        // Final close: the winner is decided, then ultimo.json is saved and en_curso.json removed.
        // The signature, the winner id (empty when there is none) and the app version are then
        // stored, which ganador and tocaSola read.
        PresentacionTurnip.cierra(ctx, r);
        r.decide();
        Log.i("GaldeNo", "banco: resultado\n" + r.paraRegistro());

        guarda(new File(dirApp(ctx), "ultimo.json"), r);
        pend.delete();
        SharedPreferences.Editor ed = prefs(ctx).edit()
                .putString("banco_hecha", firma(ctx));
        ed.putString("banco_ganador", r.ganador != null ? r.ganador.id : "")
                .putString("banco_app", RegistroApp.version(ctx)).apply();

        InformeAutomatico.graficos(ctx, r, null);

        // The label comes from the result, in Spanish only when the hint language code is "es".
        return new Recogida(r.rotulo(enEspanol), new ArrayList<>());
    }
}
