/*
 * Runs the graphics test inside the game activity and records what the screen showed for each
 * candidate. A background handler thread polls estado.txt every 150 ms and reacts to changes of
 * candidate and phase; on "midiendo" it snapshots the frame count and app CPU time and schedules
 * five screen samples. The renderer feeds frames through fotograma() and returns sampled pixels,
 * which are compared on the session thread with the colours from patron.txt. cierraMedida stores
 * fps and CPU per candidate and rewrites pantalla.json. termina runs once: it logs the test files,
 * builds a headline from resumen.json and pantalla.json, and closes the activity.
 */
package io.galdeno.lanzador;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import io.galdeno.R;
import io.galdeno.XServerDisplayActivity;
import io.galdeno.contentdialog.WineD3DConfigDialog;
import io.galdeno.core.EnvVars;
import io.galdeno.core.KeyValueSet;
import io.galdeno.renderer.GLRenderer;
import io.galdeno.renderer.GPUImage;
import io.galdeno.renderer.Texture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Corre la prueba de gráficos dentro de la actividad del juego.
 *
 * Sondea el estado (estado.txt) en el dir de la prueba y, por cada candidato, mide los fotogramas,
 * la CPU de la app y compara píxeles de la pantalla con los colores esperados (patron.txt). Lo
 * reunido se escribe en la app:
 *   pantalla.json — el veredicto por candidato, con las muestras a la vista.
 */
public final class SesionBanco {
  /** Retrasos (ms) de las muestras de pantalla tras empezar a medir un candidato. */
  private static final long[] MUESTRAS_MS = {700, 1800, 2900, 4000, 5100};

  private final XServerDisplayActivity actividad;
  private final File dir;
  private final File dirApp;
  /**
   * Comes from the intent; it is passed to the view and copied unchanged into pantalla.json.
   */
  private final boolean descargando;
  /**
   * True only when the hint language code is "es"; it picks the Spanish labels from rotulo and
   * linea.
   */
  private final boolean es;
  private final List<TraductorD3D> candidatos = new ArrayList<>();
  /**
   * Is -1 when the extra is missing; a negative CPU reading at either end makes "cpu_app" come out
   * as -1.
   */
  private final int pidApp;
  private final VistaBanco vista;
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Polling, phase changes and pixel comparison all run on this thread, so the session fields
   * below are never touched by two threads at once.
   */
  private final HandlerThread hilo = new HandlerThread("galdeno-banco");
  private final Handler h;
  /**
   * Reference point for the 180 s no-start timeout and for the seconds shown in the phase log
   * line.
   */
  private final long inicio = SystemClock.uptimeMillis();

  /**
   * Volatile so that a renderer set from another thread is seen by muestrea on the session thread.
   */
  private volatile GLRenderer renderer;
  /**
   * Only differences matter: the value at the start of a measure is subtracted from the value at
   * its end.
   */
  private final AtomicLong fotogramas = new AtomicLong();
  /**
   * Stay null until patron.txt yields at least one valid point; sondea retries leePatron on every
   * poll while they are null, and muestrea skips sampling.
   */
  private int[] xs, ys;
  /**
   * esperados[i] holds the expected r, g, b for the point (xs[i], ys[i]).
   */
  private int[][] esperados;

  // hilo de la sesión
  private String candActual, faseActual = "";
  private boolean espadasVistas;
  /**
   * Volatile because pausa reads it on the caller's thread; once true, every runnable already
   * posted returns without doing anything.
   */
  private volatile boolean acabando;
  /**
   * terminadoEn marks when "terminado" was seen; sondea waits 15 s after it before ending
   * normally.
   */
  private long inicioCand, terminadoEn;

  // medición por candidato
  private long tMide, fotMide, cpuMide;
  /**
   * Candidate id to its fps/CPU object; muestras maps id to the array of per-sample verdicts. Both
   * are raw maps, so values are cast on read.
   */
  private final Map vistos = new HashMap<String, JSONObject>();
  private final Map muestras = new HashMap<String, JSONArray>();

  /** ¿El intent lanza una prueba de gráficos? */
  public static boolean esBanco(Intent intent) {
    return intent.getBooleanExtra("galdeno_banco", false);
  }

  public SesionBanco(XServerDisplayActivity actividad, FrameLayout capa) {
    this.actividad = actividad;
    Intent intent = actividad.getIntent();
    es = "es".equals(IdiomaJuego.codigoConsejos(actividad));
    dir = new File(intent.getStringExtra("galdeno_banco_dir"));
    dirApp = BancoGrafico.dirApp(actividad);
    // Ids that TraductorD3D.deId does not recognise come back null and are dropped, so candidatos
    // can be shorter than the extra; a missing extra leaves it empty.
    String[] ids = intent.getStringArrayExtra("galdeno_banco_candidatos");
    if (ids != null)
      for (String id : ids) {
        TraductorD3D c = TraductorD3D.deId(id);
        if (c != null) candidatos.add(c);
      }
    descargando = intent.getBooleanExtra("galdeno_banco_descargando", false);
    pidApp = intent.getIntExtra("galdeno_banco_pid_app", -1);

    vista = new VistaBanco(actividad, descargando);
    capa.addView(vista.raiz, PielLanzador.lleno());

    // el botón de saltar no se muestra
    vista.saltar.setVisibility(View.GONE);
    vista.continuar.setOnClickListener(v -> cierra());

    // The thread must be started before getLooper returns a looper; the first poll runs 150 ms
    // later.
    hilo.start();
    h = new Handler(hilo.getLooper());
    h.postDelayed(sondea, 150);
  }

  /**
   * For example, 7000 characters are logged as three lines of 3000, 3000 and 1000; empty text logs
   * nothing.
   */
  private static void aLogcat(String prefijo, String texto) {
    // el texto va a logcat en trozos de 3000 caracteres
    for (int i = 0; i < texto.length(); i += 3000)
      Log.i("GaldeNo", prefijo + texto.substring(i, Math.min(texto.length(), i + 3000)));
  }

  /** Cierra la actividad y, al poco, mata el Wine y este proceso. */
  public static void cierraReapertura(Activity actividad) {
    actividad.setResult(Activity.RESULT_OK);
    actividad.finish();
    String paquete = actividad.getPackageName();
    // The 500 ms pause lets finish() go through before Wine and then this process are killed.
    new Thread(() -> {
          SystemClock.sleep(500);
          ProcesoJuego.mataWineSinTocarLaApp(paquete);
          android.os.Process.killProcess(android.os.Process.myPid());
        }, "galdeno-banco-fin")
        .start();
  }

  /** ¿Esta sesión ya se corrió antes? Si no, queda anotada en sesion_banco.txt. */
  public static boolean esReapertura(Activity actividad) {
    // A missing id defaults to 0. It is compared as text with the content of sesion_banco.txt, and
    // a match means the process died and the activity reopened; if the write fails, the method
    // still returns false.
    long id = actividad.getIntent().getLongExtra("galdeno_banco_id", 0);
    File hecha = new File(BancoGrafico.dirApp(actividad), "sesion_banco.txt");
    String vista = BancoGrafico.leeTexto(hecha);
    if (String.valueOf(id).equals(vista)) {
      Log.w("GaldeNo", "banco: la sesión " + id + " ya corrió (su proceso murió): no se repite");
      return true;
    }
    try (FileOutputStream out = new FileOutputStream(hecha)) {
      out.write(String.valueOf(id).getBytes(StandardCharsets.UTF_8));
    } catch (IOException ignorada) {
    }
    return false;
  }

  public void conPantalla(GLRenderer renderer) {
    this.renderer = renderer;
  }

  public void fotograma() {
    fotogramas.incrementAndGet();
  }

  public void para() {
    // Pending polls and scheduled samples are dropped before the thread quits, so none of them
    // runs after the stop.
    h.removeCallbacksAndMessages(null);
    hilo.quitSafely();
    String paquete = actividad.getPackageName();
    new Thread(() -> {
          SystemClock.sleep(400);
          ProcesoJuego.mataWineSinTocarLaApp(paquete);
          android.os.Process.killProcess(android.os.Process.myPid());
        }, "galdeno-banco-fin")
        .start();
  }

  /** Al pasar la actividad a segundo plano, la prueba termina como interrumpida. */
  public void pausa() {
    // termina itself runs on the session thread and checks acabando again, so an extra post is
    // harmless.
    if (!acabando) h.post(() -> termina("interrumpida"));
  }

  /** Si falta WINE_D3D_CONFIG, se pone la configuración por defecto. */
  public void preparaEntorno(EnvVars env) {
    if (!env.has("WINE_D3D_CONFIG"))
      WineD3DConfigDialog.setEnvVars(new KeyValueSet(), env);
  }

  public void salta() {
    // The test is not skipped; the dialog only explains that it is required.
    if (acabando) return;
    new AlertDialog.Builder(actividad, R.style.GaldeNo_Dialogo)
        .setTitle(IdiomaJuego.tr("Graphics test", "Prueba de gráficos"))
        .setMessage(
            IdiomaJuego.tr(
                "This test is required after each update: it picks the best graphics mode for your device. It finishes on its own.",
                "Esta prueba es obligatoria tras cada actualización: elige el mejor modo gráfico para tu aparato. Termina sola."))
        .setPositiveButton(IdiomaJuego.tr("OK", "Vale"), null)
        .show();
  }

  /** Wine terminó: se cierra la sesión como normal si la prueba había llegado a "terminado". */
  public void wineTermino() {
    h.post(() -> {
      String[] estado = leeEstado();
      // leeEstado returns either null or at least four tokens, so estado[3] is safe here.
      boolean terminado =
          "terminado".equals(faseActual) || (estado != null && "terminado".equals(estado[3]));
      // Applying the pending "terminado" first closes the open measure and sets terminadoEn before
      // the session ends as normal.
      if (terminado && !"terminado".equals(faseActual)) cambia(estado, SystemClock.uptimeMillis());
      termina(terminado ? "normal" : "wine_murio");
    });
  }

  // ── hilo de la sesión ──

  private final Runnable sondea =
      new Runnable() {
        @Override
        public void run() {
          if (acabando) return;
          long ahora = SystemClock.uptimeMillis();

          if (xs == null) leePatron();

          String[] estado = leeEstado();
          if (estado == null) {
            // No valid estado.txt within 180 s of construction ends the session as
            // "wine_no_arranca".
            if (ahora - inicio > 180_000) {
              termina("wine_no_arranca");
              return;
            }
          } else if (!"terminado".equals(faseActual)
              && (!estado[2].equals(candActual) || !estado[3].equals(faseActual))) {
            cambia(estado, ahora);
          }

          if (acabando) return;
          if ("terminado".equals(faseActual)) {
            // A 15 s grace period after "terminado" gives wineTermino the chance to end the
            // session first.
            if (ahora - terminadoEn > 15_000) {
              termina("normal");
              return;
            }
          } else if (candActual != null && ahora - inicioCand > 70_000) {
            // tope de tiempo por candidato
            termina("colgado");
            return;
          }
          // Rescheduled only while the session is alive; each termina path above returns before
          // reaching this.
          h.postDelayed(this, 150);
        }
      };

  private void cambia(String[] estado, long ahora) {
    // Tokens: [0] and [1] are the candidate's index and the total, [2] the candidate id and [3]
    // the phase.
    String cand = estado[2], fase = estado[3];
    Log.i(
        "GaldeNo",
        "banco: "
            + estado[0]
            + "/"
            + estado[1]
            + " "
            + cand
            + " "
            + fase
            + " a los "
            + (ahora - inicio) / 1000
            + " s");

    if ("terminado".equals(fase)) {
      cierraMedida(ahora);
      faseActual = fase;
      terminadoEn = ahora;
      return;
    }
    // The previous candidate's measure is closed before candActual changes, because cierraMedida
    // stores its result under candActual.
    if (!cand.equals(candActual)) {
      cierraMedida(ahora);
      candActual = cand;
      inicioCand = ahora;
      // parse turns a malformed number into 0; c is null for an unknown id and is still passed to
      // the view.
      int i = parse(estado[0]), t = parse(estado[1]);
      TraductorD3D c = TraductorD3D.deId(cand);
      ui.post(() -> vista.probando(i, t, c));
    }
    faseActual = fase;

    switch (fase) {
      // A new sample array replaces any earlier one, so a repeated measure discards old samples.
      // Samples run 0.7, 1.8, 2.9, 4.0 and 5.1 s after this point.
      case "midiendo":
        tMide = ahora;
        fotMide = fotogramas.get();
        cpuMide = ProcesoJuego.cpuProcesoMs(pidApp);
        muestras.put(cand, new JSONArray());
        for (long retraso : MUESTRAS_MS) h.postDelayed(() -> muestrea(cand), retraso);
        break;
      case "hecho":
      case "fin":
        cierraMedida(ahora);
        break;
      case "dispositivo":
        if (!espadasVistas) {
          espadasVistas = true;
          // The view switches only the first time this phase appears.
          ui.post(vista::muestraEspadas);
        }
        break;
    }
  }

  private void muestrea(String cand) {
    GLRenderer r = renderer;
    if (acabando || r == null || xs == null) return;
    // A sample that fires after the candidate or phase has changed is dropped, so it cannot be
    // stored under the wrong candidate.
    if (!cand.equals(candActual) || !"midiendo".equals(faseActual)) return;
    // The callback posts back to h, so anota runs on the session thread.
    r.pideMuestras(xs, ys, px -> h.post(() -> anota(cand, px)));
  }

  /** Compara los píxeles muestreados con los colores esperados del patrón. */
  private void anota(String cand, int[] px) {
    JSONArray m = (JSONArray) muestras.get(cand);
    // Null when this candidate never reached "midiendo".
    if (m == null) return;
    JSONArray colores = new JSONArray();
    boolean todoBien = true, todoNegro = true;
    for (int i = 0; i < px.length; i++) {
      int r = (px[i] >> 16) & 255, g = (px[i] >> 8) & 255, b = px[i] & 255;
      colores.put(new JSONArray().put(r).put(g).put(b));
      // A negative pixel never matches and never counts as black. With a tolerance of 40 per
      // channel, expected (200,0,0) matches (230,35,10) but not (250,0,0), because 50 is more than
      // 40.
      boolean coincide =
          px[i] >= 0
              && Math.abs(r - esperados[i][0]) <= 40
              && Math.abs(g - esperados[i][1]) <= 40
              && Math.abs(b - esperados[i][2]) <= 40;
      if (!coincide) todoBien = false;
      if (!(px[i] >= 0 && r < 24 && g < 24 && b < 24)) todoNegro = false;
    }
    // por debajo de 24 en los tres canales cuenta como negro
    try {
      m.put(
          new JSONObject()
              .put("veredicto", todoBien ? "bien" : todoNegro ? "negro" : "distinto")
              .put("colores", colores));
    } catch (JSONException ignorada) {
    }
  }

  // ── cierre ──

  private void cierra() {
    // Both the button and the 6 s timer lead here; the check keeps finish() from being called
    // twice.
    if (actividad.isFinishing()) return;
    actividad.setResult(Activity.RESULT_OK);
    actividad.finish();
  }

  /** Guarda fotogramas, fps y CPU de la app medidos para el candidato actual. */
  private void cierraMedida(long ahora) {
    long t0 = tMide;
    if (t0 == 0 || candActual == null) return;
    long ms = ahora - t0;
    long fot = fotogramas.get() - fotMide;
    long cpu = ProcesoJuego.cpuProcesoMs(pidApp);
    try {
      JSONObject medida = new JSONObject();
      medida.put("fotogramas_x", fot);
      double seg = ms;
      medida.put("segundos_x", seg / 1000.0);
      // Example: 250 frames in 5000 ms give 50.0 fps; windows of 1 s or less give -1. An extra
      // 2500 ms of CPU over the same 5000 ms gives cpu_app 50.0.
      medida.put("fps_x", ms > 1000 ? fot * 1000.0 / seg : -1.0);
      long cpu0 = cpuMide;
      medida.put("cpu_app", cpu0 >= 0 && cpu >= 0 && ms > 0 ? (cpu - cpu0) * 100.0 / seg : -1.0);
      vistos.put(candActual, medida);
    } catch (JSONException ignorada) {
    }
    // Resetting tMide makes a later "hecho" or candidate change skip this measure instead of
    // saving it again.
    tMide = 0;
    // A null motive writes a live snapshot marked "en_marcha".
    escribePantalla(null);
  }

  private void termina(String motivo) {
    if (acabando) return;
    long ahora = SystemClock.uptimeMillis();
    // On a normal end, "terminado" has already closed the last measure.
    if (!"normal".equals(motivo)) cierraMedida(ahora);
    // The final pantalla.json is written before it is read back below for logging and for the
    // result.
    escribePantalla(motivo);
    acabando = true;
    h.removeCallbacksAndMessages(null);

    // si no terminó normal, se mata el Wine sin tocar el proceso de la app
    if (!"normal".equals(motivo))
      ProcesoJuego.mataWineSinTocarLaApp(actividad.getPackageName());

    Log.i("GaldeNo", "banco: fin de la sesión (" + motivo + ") en " + candActual + " " + faseActual);
    String logBash = BancoGrafico.leeTexto(new File(dir, "banco.log"));
    if (logBash != null)
      for (String linea : logBash.split("\n")) Log.i("GaldeNo", "banco.log: " + linea);
    String pantalla = BancoGrafico.leeTexto(new File(dirApp, "pantalla.json"));
    if (pantalla != null) aLogcat("banco pantalla.json: ", pantalla);
    String resumenBash = BancoGrafico.leeTexto(new File(dir, "resumen.json"));
    if (resumenBash != null) aLogcat("banco resumen.json: ", resumenBash);
    // del log de cada candidato: las primeras 25 líneas, las últimas 15 y las de error
    for (TraductorD3D c : candidatos) {
      String log = BancoGrafico.leeTexto(new File(dir, c.id + "/ss-banco_d3d9.log"));
      if (log != null) {
        String[] lineas = log.split("\n");
        for (int i = 0; i < lineas.length; i++)
          if (i < 25 || i >= lineas.length - 15 || lineas[i].startsWith("err:"))
            Log.i("GaldeNo", c.id + " d3d9.log: " + lineas[i]);
      }
    }

    // An interrupted session closes without showing a result.
    if ("interrumpida".equals(motivo)) {
      ui.post(this::cierra);
      return;
    }

    // se muestra el resultado y la actividad se cierra a los 6 s
    List<String> detalle = new ArrayList<>();
    // The result is built on the session thread; only the display and the 6 s close run on the UI
    // thread.
    String titular = resultadoProvisional(motivo, detalle);
    ui.post(
        () -> {
          vista.resultado(titular, detalle);
          ui.postDelayed(this::cierra, 6000);
        });
  }

  /**
   * Junta resumen.json y pantalla.json para decidir: entrega el detalle por candidato y devuelve
   * el titular.
   */
  private String resultadoProvisional(String motivo, List<String> detalle) {
    ResultadoBanco banco = ResultadoBanco.nuevo(candidatos);
    JSONObject res = BancoGrafico.leeJson(new File(dir, "resumen.json"));
    if (res != null) banco.anadeResumen(res);
    JSONObject pantalla = BancoGrafico.leeJson(new File(dirApp, "pantalla.json"));
    if (pantalla != null) banco.anadePantalla(pantalla);
    banco.decide();

    for (TraductorD3D c : candidatos) detalle.add(c.rotulo(es) + "  ·  " + banco.linea(c, es));
    // Any abnormal end overrides the compatibility verdict; after that, a null winner means the
    // standard mode is kept.
    if ("saltada".equals(motivo))
      return IdiomaJuego.tr("Test skipped", "Prueba saltada");
    if (!"normal".equals(motivo))
      return IdiomaJuego.tr("The test couldn't finish", "La prueba no pudo terminar");
    if (banco.ningunoFunciona())
      return IdiomaJuego.tr("Your device is not compatible", "Tu dispositivo no es compatible");
    TraductorD3D ganador = banco.ganador;
    return ganador == null
        ? IdiomaJuego.tr("The standard mode stays", "Se queda el modo de serie")
        : IdiomaJuego.f(
            "Your device runs best in %s mode", "Tu dispositivo va mejor en modo %s", ganador.rotulo(es));
  }

  /** Escribe pantalla.json en el dir de la app, con las medidas y muestras por candidato. */
  private void escribePantalla(String motivo) {
    try {
      JSONObject json = new JSONObject();
      json.put("version", 3);
      // "en_curso" is filled only in the final write, and only when the candidate was neither
      // "hecho" nor "terminado".
      json.put("motivo", motivo != null ? motivo : "en_marcha"); // "en_marcha" = instantánea viva
      // el candidato que seguía en curso al terminar la sesión
      json.put(
          "en_curso",
          motivo != null && candActual != null && !"hecho".equals(faseActual)
                  && !"terminado".equals(faseActual)
              ? candActual
              : "");
      json.put("descargando", descargando);
      String diagImagenes = GPUImage.diagnosticoImagenes(), diagCopia = Texture.diagnosticoCopia();
      // The two diagnostics are joined with "; " only when both are non-empty.
      json.put("presenta", diagImagenes.isEmpty() || diagCopia.isEmpty() ? diagImagenes + diagCopia : diagImagenes + "; " + diagCopia);
      JSONObject cs = new JSONObject();
      for (TraductorD3D c : candidatos) {
        JSONObject veredicto = (JSONObject) vistos.get(c.id);
        JSONArray m = (JSONArray) muestras.get(c.id);
        // Candidates with neither a measure nor samples are left out. The object taken from vistos
        // gets "pantalla" and "muestras" added directly, and later writes overwrite those keys.
        if (veredicto == null && m == null) continue;
        if (veredicto == null) veredicto = new JSONObject();
        veredicto.put("pantalla", veredicto(m));
        if (m == null) m = new JSONArray();
        veredicto.put("muestras", m);
        cs.put(c.id, veredicto);
      }
      json.put("candidatos", cs);
      File destino = new File(dirApp, "pantalla.json");
      // The file is written to a temporary copy and then renamed, so readers never see half a
      // file; if the rename fails, the copy is deleted and the previous pantalla.json stays.
      File tmp = new File(dirApp, "pantalla.json.tmp");
      try (FileOutputStream out = new FileOutputStream(tmp)) {
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
      }
      if (!tmp.renameTo(destino)) tmp.delete();
    } catch (JSONException | IOException ignorada) {
    }
  }

  private String[] leeEstado() {
    String s = BancoGrafico.leeTexto(new File(dir, "estado.txt"));
    if (s == null) return null;
    String[] p = s.trim().split("\\s+");
    // Fewer than four tokens counts as no state, the same as a missing file.
    return p.length >= 4 ? p : null;
  }

  private void leePatron() {
    String s = BancoGrafico.leeTexto(new File(dir, "patron.txt"));
    if (s == null) return;
    List<int[]> pts = new ArrayList<>();
    for (String l : s.split("\n")) {
      l = l.trim();
      // Each point is "x y r g b"; blank lines, lines starting with "#" and lines with fewer than
      // five tokens are skipped, and malformed numbers become 0.
      if (l.isEmpty() || l.startsWith("#")) continue;
      String[] p = l.split("\\s+");
      if (p.length >= 5)
        pts.add(
            new int[] {
              parse(p[0]), parse(p[1]), parse(p[2]), parse(p[3]), parse(p[4])
            });
    }
    if (pts.isEmpty()) return;
    xs = new int[pts.size()];
    ys = new int[pts.size()];
    esperados = new int[pts.size()][];
    for (int i = 0; i < pts.size(); i++) {
      int[] e = new int[3];
      xs[i] = pts.get(i)[0];
      ys[i] = pts.get(i)[1];
      e[0] = pts.get(i)[2];
      e[1] = pts.get(i)[3];
      e[2] = pts.get(i)[4];
      esperados[i] = e;
    }
  }

  private static int parse(String s) {
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  private static String veredicto(JSONArray m) {
    if (m == null || m.length() == 0) return "sin_muestras";
    int bien = 0, negro = 0;
    for (int i = 0; i < m.length(); i++) {
      String v = m.optJSONObject(i).optString("veredicto");
      if ("bien".equals(v)) bien++;
      else if ("negro".equals(v)) negro++;
    }
    // "bien" needs at least one good sample and at most one that is not good: with 5 samples, 4
    // good give "bien" and 3 do not; a single good sample gives "bien". "negro" needs every sample
    // to be black.
    if (bien >= 1 && bien >= m.length() - 1) return "bien";
    return negro == m.length() ? "negro" : "distinto";
  }
}
