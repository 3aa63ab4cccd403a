// Stand-in for the graphics test program ss-banco.exe that the Wine guest runs ("orquesta --candidatos a,b --segundos S --ancho W --alto H"): for each candidate it loads the candidate's d3d9.dll in a process of its own, draws the test pattern on the X server's screen, measures its frames on the device's clock and checks its own back buffer; it writes estado.txt, patron.txt, <id>/ss-banco_d3d9.log, banco.log and resumen.json in its folder and ends with status 0. The system property wineguest.bgr (candidate ids, comma-separated, read at each run) makes that candidate's d3d9 swap red and blue, so its picture comes out wrong.
package io.galdeno.xenvironment;

import android.os.SystemClock;

import io.galdeno.container.Shortcut;
import io.galdeno.core.Callback;
import io.galdeno.core.EnvVars;
import io.galdeno.core.GPUHelper;
import io.galdeno.core.ProcessHelper;
import io.galdeno.renderer.GLRenderer;
import io.galdeno.xserver.XServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProgramaBanco {

    /**
     * The program's process under Wine: Wine finds the exe under $WINEPREFIX/drive_c (status 53
     * when it isn't there); then it ends with the status the program writes on its input (1 when
     * the input closes without one).
     */
    private static final String GUION = "#!/bin/sh\n"
            + "exe=\"$WINEPREFIX/drive_c/$(printf '%s' \"${1#?:}\" | tr '\\\\' / | sed 's|^/||')\"\n"
            + "if [ ! -f \"$exe\" ]; then echo \"wine: cannot find '$1'\"; exit 53; fi\n"
            + "echo \"wine: starting $*\"\n"
            + "read -r codigo\n"
            + "exit \"${codigo:-1}\"\n";

    /**
     * A candidate's Direct3D 9 layer, a process of its own: it loads the d3d9.dll given (status 2
     * when it can't), logs as DXVK does, says "dispositivo" once the device is made and holds it
     * until its input closes.
     */
    private static final String D3D9 = "#!/bin/sh\n"
            + "if [ ! -s \"$1\" ]; then echo \"err:   D3D9: couldn't load $1\" >\"$2\"; exit 2; fi\n"
            + "{ echo \"info:  $(cat \"$1\")\"; echo \"info:  D3D9: adapter $3\"; } >\"$2\"\n"
            + "echo dispositivo\n"
            + "read -r fin\n"
            + "echo \"info:  D3D9: device released\" >>\"$2\"\n";

    /** The pattern's dark ground: under 24 in every channel. */
    private static final int FONDO = 0x101010;

    private final Process proceso;
    private final File dir, d3d9;
    private final String[] entorno;
    private final XServer xServer;
    private final List<String> candidatos = new ArrayList<>();
    private int segundos = 8, ancho, alto;
    /** The program's back buffer, 0xRRGGBB per pixel. */
    private int[] buffer;
    private boolean xVisto;

    private ProgramaBanco(Process proceso, File dir, File d3d9, String[] entorno, XServer xServer, String args) {
        this.proceso = proceso;
        this.dir = dir;
        this.d3d9 = d3d9;
        this.entorno = entorno;
        this.xServer = xServer;
        ancho = xServer.getScreenWidth();
        alto = xServer.getScreenHeight();
        String[] a = args.trim().split("\\s+");
        for (int i = 0; i + 1 < a.length; i++) {
            try {
                if ("--candidatos".equals(a[i])) candidatos.addAll(Arrays.asList(a[i + 1].split(",")));
                else if ("--segundos".equals(a[i])) segundos = Integer.parseInt(a[i + 1]);
                else if ("--ancho".equals(a[i])) ancho = Integer.parseInt(a[i + 1]);
                else if ("--alto".equals(a[i])) alto = Integer.parseInt(a[i + 1]);
            } catch (NumberFormatException e) {
                // A bad number keeps the default.
            }
        }
    }

    /** Whether the shortcut's exe is the graphics test program. */
    static boolean es(String exe) {
        return exe.toLowerCase(Locale.ROOT).endsWith("\\ss-banco.exe");
    }

    /** Starts the program's process (its scripts go in dirWine) and its work; null if it couldn't start. */
    static Process start(File dirWine, Shortcut acceso, EnvVars env, XServer xServer, Callback<Integer> alTerminar) {
        File guion = new File(dirWine, "ss-banco.sh"), d3d9 = new File(dirWine, "ss-banco-d3d9.sh");
        try {
            escribe(guion, GUION);
            escribe(d3d9, D3D9);
        } catch (IOException e) {
            return null;
        }
        String[] entorno = env.toEnvArray();
        String args = acceso.getExtra("execArgs");
        Process p = ProcessHelper.exec("sh " + guion.getPath() + " " + acceso.path + " " + args,
                entorno, acceso.container.getRootDir(), alTerminar);
        if (p == null) return null;
        String prefijo = "";
        for (String v : entorno) if (v.startsWith("WINEPREFIX=")) prefijo = v.substring(11);
        File exe = new File(prefijo, "drive_c/" + acceso.path.replaceFirst("^[A-Za-z]:", "").replace('\\', '/'));
        ProgramaBanco programa = new ProgramaBanco(p, exe.getParentFile(), d3d9, entorno, xServer, args);
        // Without the exe, Wine's process ends by itself (53) and the program never runs.
        if (exe.isFile()) new Thread(programa::corre, "galdeno-ss-banco").start();
        return p;
    }

    private void corre() {
        int codigo = 1;
        try {
            codigo = trabaja();
        } catch (IOException | JSONException | RuntimeException e) {
            anota("error: " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try (OutputStream o = proceso.getOutputStream()) {
            o.write((codigo + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Wine's process is already gone.
        }
    }

    /** Works through the candidates; the exit status. */
    private int trabaja() throws IOException, JSONException, InterruptedException {
        String gpu = GPUHelper.glGetRenderer(null);
        List<String> bgr = Arrays.asList(System.getProperty("wineguest.bgr", "").split("\\s*,\\s*"));
        anota(String.format(Locale.US, "ss-banco: %d candidates, %d s each, %dx%d",
                candidatos.size(), segundos, ancho, alto));
        int[][] patron = patron();
        StringBuilder pt = new StringBuilder("# x y r g b: the colours the pattern shows at these points\n");
        for (int[] p : patron) {
            pt.append(p[0]).append(' ').append(p[1]).append(' ').append(p[2] >> 16 & 255).append(' ')
                    .append(p[2] >> 8 & 255).append(' ').append(p[2] & 255).append('\n');
        }
        escribe(new File(dir, "patron.txt"), pt.toString());
        buffer = new int[ancho * alto];

        JSONArray resumen = new JSONArray();
        int n = candidatos.size();
        for (int i = 0; i < n; i++) {
            String id = candidatos.get(i);
            estado(i + 1, n, id, "arrancando");
            File log = new File(dir, id + "/ss-banco_d3d9.log");
            log.getParentFile().mkdirs();
            ProcessBuilder pb = new ProcessBuilder("sh", d3d9.getPath(), new File(dir, id + "/d3d9.dll").getPath(),
                    log.getPath(), gpu).directory(dir).redirectErrorStream(true);
            pb.environment().clear();
            for (String v : entorno) {
                int igual = v.indexOf('=');
                if (igual > 0) pb.environment().put(v.substring(0, igual), v.substring(igual + 1));
            }
            Process capa = pb.start();
            try {
                BufferedReader salida = new BufferedReader(
                        new InputStreamReader(capa.getInputStream(), StandardCharsets.UTF_8));
                if (!"dispositivo".equals(salida.readLine())) {
                    int s = capa.waitFor();
                    anota(id + ": d3d9.dll didn't load (status " + s + ")");
                    resumen.put(new JSONObject().put("candidato", id).put("estado", "no_arranca")
                            .put("detalle", "d3d9.dll didn't load (status " + s + ")"));
                    estado(i + 1, n, id, "hecho");
                    continue;
                }
                boolean cambiado = bgr.contains(id);
                estado(i + 1, n, id, "dispositivo");
                limpia();
                if (!dibujaDurante(500, cambiado, null)) return rota();
                estado(i + 1, n, id, "midiendo");
                List<Long> tiempos = new ArrayList<>();
                if (!dibujaDurante(segundos * 1000L, cambiado, tiempos)) return rota();
                String cpu = cpu(capa.pid());

                String veredicto = revisa(patron);
                double seg = tiempos.size() > 1 ? (tiempos.get(tiempos.size() - 1) - tiempos.get(0)) / 1000.0 : 0;
                double fps = seg > 0 ? (tiempos.size() - 1) / seg : 0;
                List<Long> pasos = new ArrayList<>();
                for (int k = 1; k < tiempos.size(); k++) pasos.add(tiempos.get(k) - tiempos.get(k - 1));
                Collections.sort(pasos);
                double p95 = pasos.isEmpty() ? 0 : pasos.get((int) Math.ceil(pasos.size() * 0.95) - 1);
                anota(String.format(Locale.US, "%s: %d frames in %.1f s (%.1f FPS, p95 %.0f ms), back buffer %s, d3d9 CPU %s",
                        id, tiempos.size(), seg, fps, p95, veredicto, cpu));
                JSONObject resultado = new JSONObject().put("dispositivo", true).put("fps", fps).put("p95_ms", p95)
                        .put("fotogramas", tiempos.size()).put("adaptador", gpu).put("error", JSONObject.NULL)
                        .put("patron", new JSONObject().put("pinta", "bien".equals(veredicto)).put("veredicto", veredicto));
                resumen.put(new JSONObject().put("candidato", id).put("estado", "salio").put("resultado", resultado));
                estado(i + 1, n, id, "hecho");
            } finally {
                cierra(capa);
            }
        }
        escribe(new File(dir, "resumen.json"), new JSONObject().put("candidatos", resumen).toString());
        estado(n, n, n > 0 ? candidatos.get(n - 1) : "-", "terminado");
        anota("ss-banco: done");
        return 0;
    }

    /** The X connection broke (or Wine's process ended): the program ends with an error. */
    private int rota() {
        anota("ss-banco: X connection to :0 broken or Wine gone");
        return 1;
    }

    /** Points of the pattern {x, y, 0xRRGGBB}: four coloured squares' centres and the ground between them. */
    private int[][] patron() {
        return new int[][] {
            {ancho / 4, alto / 4, 0xDC2828}, {3 * ancho / 4, alto / 4, 0x28C83C},
            {ancho / 4, 3 * alto / 4, 0x2846DC}, {3 * ancho / 4, 3 * alto / 4, 0xE6C828},
            {ancho / 2, alto / 2, FONDO},
        };
    }

    /** Clears the back buffer and the screen to the pattern's ground, once per device. */
    private void limpia() {
        GLRenderer r = xServer.getRenderer();
        Arrays.fill(buffer, FONDO);
        if (r != null) r.fillRect(0, 0, ancho, alto, FONDO);
    }

    /**
     * Draws one frame, the pattern's squares over the ground, into the back buffer and presents it
     * on the X server's screen.
     */
    private void dibuja(boolean cambiado) {
        GLRenderer r = xServer.getRenderer();
        int lado = Math.max(2, Math.min(ancho, alto) / 5);
        for (int[] p : patron()) {
            if (p[2] == FONDO) continue;
            int c = cambiado ? (p[2] & 0x00FF00) | (p[2] >> 16 & 255) | (p[2] & 255) << 16 : p[2];
            int x0 = Math.max(0, p[0] - lado / 2), y0 = Math.max(0, p[1] - lado / 2);
            int x1 = Math.min(ancho, x0 + lado), y1 = Math.min(alto, y0 + lado);
            for (int y = y0; y < y1; y++) Arrays.fill(buffer, y * ancho + x0, y * ancho + x1, c);
            if (r != null) r.fillRect(x0, y0, x1 - x0, y1 - y0, c);
        }
    }

    /** The back buffer against the pattern: "bien", "negro" or "distinto". */
    private String revisa(int[][] patron) {
        boolean bien = true, negro = true;
        for (int[] p : patron) {
            int v = buffer[p[1] * ancho + p[0]];
            for (int s = 0; s <= 16; s += 8) {
                int a = v >> s & 255, e = p[2] >> s & 255;
                if (Math.abs(a - e) > 40) bien = false;
                if (a >= 24) negro = false;
            }
        }
        return bien ? "bien" : negro ? "negro" : "distinto";
    }

    /**
     * Draws a frame every 16 ms of the device's clock for ms, noting when each was shown; false
     * when the X connection broke (its screen went away) or Wine's process ended.
     */
    private boolean dibujaDurante(long ms, boolean cambiado, List<Long> tiempos) throws InterruptedException {
        long fin = SystemClock.uptimeMillis() + ms, proximo = 0;
        while (true) {
            long ahora = SystemClock.uptimeMillis();
            if (ahora >= fin) return true;
            GLRenderer r = xServer.getRenderer();
            boolean unido = r != null && r.isAttachedToWindow();
            xVisto |= unido;
            if (!proceso.isAlive() || xVisto && !unido) return false;
            if (ahora >= proximo) {
                dibuja(cambiado);
                if (tiempos != null) tiempos.add(ahora);
                proximo = ahora + 16;
            }
            Thread.sleep(2);
        }
    }

    /** utime + stime of a process in clock ticks, from /proc. */
    private static String cpu(long pid) {
        try {
            String s = new String(Files.readAllBytes(new File("/proc/" + pid + "/stat").toPath()), StandardCharsets.UTF_8);
            String[] f = s.substring(s.lastIndexOf(')') + 2).split(" ");
            return (Long.parseLong(f[11]) + Long.parseLong(f[12])) + " ticks";
        } catch (IOException | RuntimeException e) {
            return "unknown";
        }
    }

    /** Closes the d3d9 process's input so that it releases the device and ends. */
    private static void cierra(Process capa) {
        try {
            capa.getOutputStream().close();
            if (!capa.waitFor(2, TimeUnit.SECONDS)) capa.destroyForcibly();
        } catch (IOException e) {
            capa.destroyForcibly();
        } catch (InterruptedException e) {
            capa.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }

    private void estado(int i, int n, String id, String fase) throws IOException {
        File tmp = new File(dir, "estado.txt.tmp");
        escribe(tmp, i + " " + n + " " + id + " " + fase + "\n");
        Files.move(tmp.toPath(), new File(dir, "estado.txt").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    private void anota(String linea) {
        try (FileOutputStream o = new FileOutputStream(new File(dir, "banco.log"), true)) {
            o.write((linea + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // No log: the folder is gone.
        }
    }

    private static void escribe(File f, String texto) throws IOException {
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(texto.getBytes(StandardCharsets.UTF_8));
        }
    }
}
