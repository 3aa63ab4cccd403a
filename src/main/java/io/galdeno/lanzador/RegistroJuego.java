/*
 * Keeps a log for each game in the app's files directory. empieza opens juego.log and writes a
 * juego_en_curso marker that holds the start time. linea and evento add lines under one lock, with
 * a size cap and a held-back tail. termina closes the log once the Wine session ends. Between
 * those calls, volatile flags set from other threads decide whether termina records the end as a
 * crash, as not a crash, or as a brief run: the key channel closing, a long return from the
 * background, the player asking to close, and the client exit code read from the output. The
 * notice files juego_breve.txt and juego_caido.txt survive restarts; revisaAlArrancar handles a
 * leftover marker, diagnostico and preparaEntorno turn the notices into extra logging, and
 * paraInforme gathers everything for a report.
 */
package io.galdeno.lanzador;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import io.galdeno.core.Callback;
import io.galdeno.core.EnvVars;
import io.galdeno.core.GPUHelper;
import io.galdeno.core.ProcessHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registro de lo que pasa entre "arrancar juego" y el cierre de Wine:
 * la salida del juego va a juego.log y las caídas se apuntan aparte.
 */
public abstract class RegistroJuego {

    /**
     * Once juego.log has taken more than 512 KiB (524288 bytes) of lines, linea stops writing
     * there and keeps only the newest lines in ultimas.
     */
    private static final int MAX_BYTES = 512 * 1024;
    /**
     * Caps both the ":seh:" lines written normally and the size of the ultimas ring; the 301st
     * such line and later ones go to the ring.
     */
    private static final int MAX_LINEAS_SEH = 300;

    /** Partida más corta que esto: se avisa de ella si terminó mal. */
    private static final long PARTIDA_EXPRES_MS = 90 * 1000L;

    /** Código de salida del cliente cuando termina bien. */
    private static final String CODIGO_NORMAL = "0x00000000";

    /**
     * Matches "codigo " followed by 0x and exactly eight hex digits; linea keeps the first match
     * in a line, codigoDelCliente the last match in the diary tail.
     */
    private static final java.util.regex.Pattern CODIGO =
            java.util.regex.Pattern.compile("codigo (0x[0-9A-Fa-f]{8})");

    /**
     * Guards salida, escritos, cortado, lineasSeh, ultimas and muestreo; the volatile flags below
     * are written without it.
     */
    private static final Object candado = new Object();
    /** null cuando no hay partida que anotar. */
    private static FileOutputStream salida;
    /**
     * Start of the current game in epoch milliseconds; elapsed seconds in every line and notice
     * are measured from it, and codigoDelCliente ignores a diary last modified before it.
     */
    private static volatile long inicio;
    /**
     * Bytes written to juego.log in this game, reset to 0 by empieza.
     */
    private static long escritos;
    /**
     * Set once escritos passes MAX_BYTES; from then on every line goes only to ultimas until the
     * next empieza.
     */
    private static boolean cortado;
    /** Cuántas líneas de excepciones SEH de Wine se han escrito ya. */
    private static int lineasSeh;
    /** Últimas líneas que no entraron en el registro; se añaden al cerrarlo. */
    private static final java.util.ArrayDeque<String> ultimas = new java.util.ArrayDeque<>();
    /**
     * arrancaMuestreo cancels any previous timer before storing its own here.
     */
    private static Timer muestreo;

    /**
     * Time of the first key channel close in this game, or 0 if none; termina treats Wine ending
     * on its own as a client failure only when this is nonzero.
     */
    private static volatile long canalCerradoEn;
    /** Cuándo volvió la app tras tres minutos o más en segundo plano. */
    private static volatile long vueltaLargaEn;
    /**
     * Game flags reset by empieza. llegoAlMundo gates the repair offer, cierrePedido turns an
     * ending into not a crash, clienteCerrado records that a "cliente cerrado" line was seen,
     * codigo holds the normalised client exit code, finDelJuego changes termina's wording, and
     * caidaApuntada limits the crash notice to one per game.
     */
    private static volatile boolean llegoAlMundo;
    private static volatile boolean cierrePedido;
    private static volatile boolean clienteCerrado;
    private static volatile String codigo;
    private static volatile boolean finDelJuego;
    private static volatile boolean caidaApuntada;

    /** Con una GPU que no es Adreno apunta la versión y extensiones de Vulkan, en un hilo aparte. */
    private static void apuntaVulkanSiEsRaro(String setup) {
        // The kernel version is logged for every setup; only a non-null setup without "Adreno"
        // goes on to the Vulkan queries.
        evento("[kernel] " + System.getProperty("os.version"));
        if (setup == null || setup.contains("Adreno")) return;
        // The queries run on their own thread, so their line may land after later lines, and any
        // Throwable from them is dropped.
        new Thread(() -> {
            try {
                String[] ext = GPUHelper.vkGetDeviceExtensions();
                int version = GPUHelper.vkGetApiVersion();
                StringBuilder h = new StringBuilder();
                for (String e : ext == null ? new String[0] : ext)
                    h.append(' ').append(e.replace("VK_", ""));
                evento(String.format(Locale.US,
                        "[vulkan] api %d.%d.%d, %d extensions:%s",
                        GPUHelper.vkVersionMajor(version), GPUHelper.vkVersionMinor(version),
                        GPUHelper.vkVersionPatch(version), ext == null ? 0 : ext.length,
                        h));
            } catch (Throwable ignored) {}
        }, "galdeno-vulkan-info").start();
    }

    /**
     * Cada 30 s apunta la memoria libre del sistema, la del juego y la de la
     * app (con su parte gráfica).
     */
    private static void arrancaMuestreo(Context c) {
        // Cancels any earlier timer first, so a repeated empieza does not leave an old sampler
        // running.
        paraMuestreo();
        Context app = c.getApplicationContext();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Daemon timer; the schedule below fires first after 30 s and then every 30 s until
        // paraMuestreo cancels it.
        Timer t = new Timer("galdeno-memoria", true);
        t.schedule(new TimerTask() {
            @Override public void run() {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                // A pid of 0 or less means no game process was found, and the game column then
                // shows "-".
                int pidJuego = ProcesoJuego.busca();
                // Memoria gráfica y PSS de la app.
                String graficos = "";
                try {
                    // A RuntimeException here only drops the gfx and pss part; the rest of the
                    // line is still logged.
                    android.os.Debug.MemoryInfo[] dm =
                            am.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
                    if (dm.length > 0)
                        graficos = String.format(Locale.US, " gfx=%sMB pss=%dMB",
                                kbAMb(dm[0].getMemoryStat("summary.graphics")),
                                dm[0].getTotalPss() / 1024);
                } catch (RuntimeException ignored) {}
                // availMem and threshold are in bytes, so >> 20 gives MB, e.g. 3221225472 becomes
                // 3072.
                evento(String.format(Locale.US,
                        "[mem] avail=%dMB low=%b threshold=%dMB | game %s | app %s%s",
                        mi.availMem >> 20, mi.lowMemory, mi.threshold >> 20,
                        pidJuego > 0 ? ProcesoJuego.memoria(pidJuego) : "-",
                        ProcesoJuego.memoriaDeLaApp(), graficos));
            }
        }, 30_000, 30_000);
        // Stored under candado so that paraMuestreo, called from termina on another thread, finds
        // and cancels it.
        synchronized (candado) { muestreo = t; }
    }

    private static void paraMuestreo() {
        synchronized (candado) {
            // cancel stops future runs only; a sample already running can still log a line.
            if (muestreo != null) muestreo.cancel();
            muestreo = null;
        }
    }

    private static String kbAMb(String kb) {
        // The input is in kilobytes and >> 10 divides by 1024, so "2048" gives "2" and "1500"
        // gives "1"; null or non-numeric text gives "?".
        try { return String.valueOf(Integer.parseInt(kb.trim()) >> 10); }
        catch (RuntimeException e) { return "?"; }
    }

    /** Abre el registro de una partida nueva. */
    public static void empieza(Context c, String setup) {
        File dir = c.getFilesDir();
        synchronized (candado) {
            // Writes out the held-back lines of any log still open and closes it, so an unfinished
            // previous game keeps its tail.
            cierra();
            cierrePedido = false;

            // Quedó marca de una partida sin cerrar: se apunta si fue breve
            // y se guarda su registro aparte.
            File enCurso = new File(dir, "juego_en_curso");
            // The marker is still present only if neither termina nor revisaAlArrancar removed it,
            // so the previous game never went through a normal close.
            if (enCurso.exists()) {
                marcaSiFueBreve(dir, "The app closed while the game was running");
                File previo = new File(dir, "juego.log");
                File guardado = new File(dir, "juego.anterior.log");
                // The result of renameTo is ignored; if the rename fails, the log opened below
                // truncates the old juego.log.
                previo.renameTo(guardado);
            }

            // All state for the game is reset before the marker and log are written, so codes and
            // flags from the old game do not carry over.
            inicio = System.currentTimeMillis();
            escritos = 0;
            cortado = false;
            lineasSeh = 0;
            canalCerradoEn = 0;
            vueltaLargaEn = 0;
            llegoAlMundo = false;
            clienteCerrado = false;
            codigo = null;
            finDelJuego = false;
            caidaApuntada = false;
            try {
                // The marker holds the start millis as text; marcaSiFueBreve and desde parse it
                // back and give up on text that is not a number.
                escribe(enCurso, String.valueOf(inicio));
                // Opening truncates juego.log. If this or the marker write throws, salida stays
                // null and every linea is dropped until the next empieza.
                salida = new FileOutputStream(new File(dir, "juego.log"));
                // diagnostico is already true here if the last game left a brief or crash notice.
                linea("[start] " + ahora() + (diagnostico(c) ? " (diagnostic mode)" : ""));
                linea("[setup] " + setup);
                apuntaVulkanSiEsRaro(setup);
            } catch (IOException e) {
                Log.w("GaldeNo", "no se pudo abrir el registro del juego", e);
            }
        }
        // Runs outside candado, so the sampler and debug callback start even when the log failed
        // to open; their lines are then dropped.
        resumenDeProceso(c, "game started " + ahora());
        arrancaMuestreo(c);
        // La salida de depuración del proceso va al registro.
        ProcessHelper.addDebugCallback(VOLCADO);
    }

    /**
     * One shared callback instance; each debug string passes through linea, so it is subject to
     * the size cap and to the "cliente cerrado" check.
     */
    private static final Callback VOLCADO = dato -> linea((String) dato);

    private static void escribe(File f, String contenido) throws IOException {
        // Files.write with no options creates the file or truncates an existing one.
        Files.write(f.toPath(), contenido.getBytes(StandardCharsets.UTF_8));
    }

    private static void escribeSinFallar(File f, String contenido) {
        try {
            escribe(f, contenido);
        } catch (IOException ignored) {}
    }

    public static void evento(String cosa) {
        // Whole seconds since inicio, right-aligned to four places, e.g. "[  42 s] ...".
        linea(String.format(Locale.US, "[%4d s] %s",
                (System.currentTimeMillis() - inicio) / 1000, cosa));
    }

    /** Apunta la caída una sola vez por partida, en el registro y en juego_caido.txt. */
    private static void apuntaCaida(File dir, String causa) {
        // caidaApuntada is reset only by empieza. The check-then-set is not atomic, but both
        // callers hold candado.
        if (caidaApuntada) return;
        caidaApuntada = true;
        long segundos = (System.currentTimeMillis() - inicio) / 1000;
        // Reads the volatile once so the log line and the notice show the same code.
        String fin = codigo;
        linea(String.format(Locale.US, "[%4d s] [crash] %s, client exit code %s",
                segundos, causa, fin == null ? "unknown" : fin));
        // juego_caido.txt is overwritten each time, and while it exists, diagnostico is true for
        // later launches.
        escribeSinFallar(new File(dir, "juego_caido.txt"), String.format(Locale.US,
                "%s %d s after it started, exit code %s (%s)",
                causa, segundos, fin == null ? "unknown" : fin, ahora()));
    }

    private static void apuntaFinTrasLaVuelta(String como) {
        // Seconds are counted from the long return, not from the start of the game.
        evento(String.format(Locale.US,
                "[exit] the game %s %d s after the app came back from the background: it could not draw again; not a crash",
                como, (System.currentTimeMillis() - vueltaLargaEn) / 1000));
    }

    /** Marca la partida como caída. */
    static void caida(Context app, String causa) {
        // Set before taking the lock, so a later termina without a Wine status words the end as a
        // return to the login.
        finDelJuego = true;
        synchronized (candado) { apuntaCaida(app.getFilesDir(), causa); }
    }

    /** Como {@link #caida}, salvo poco después de una vuelta larga del segundo plano. */
    static void caidaSalvoTrasLaVuelta(Context app, String causa) {
        // Checked against now: within three minutes of a long return, only a not-a-crash line is
        // logged and no crash notice is written.
        if (!trasLaVuelta(System.currentTimeMillis())) {
            caida(app, causa);
            return;
        }
        finDelJuego = true;
        apuntaFinTrasLaVuelta(causa);
    }

    static void juegoTermino(String como) {
        // Changes termina's wording as caida does, but records no crash.
        finDelJuego = true;
        evento("[game] " + como);
    }

    static void cierrePedido(boolean pedido) {
        // The value stays until empieza resets it; while true, termina treats neither a channel
        // close nor a short run as a failure.
        cierrePedido = pedido;
        if (pedido) evento("[exit] the player asked to leave the bot playing and close: what ends the game now is not a crash");
    }

    static void llegoAlMundo() { llegoAlMundo = true; }

    /** Cierra el registro de la partida cuando termina la sesión de Wine. */
    public static void termina(Context c, Integer codigo) {
        File dir = c.getFilesDir();
        File enCurso = new File(dir, "juego_en_curso");
        // No marker means no open game, or termina already ran for it; the check is repeated under
        // candado because two threads can reach this point.
        if (!enCurso.exists()) return;
        // Breve pausa cuando Wine ha devuelto un estado de salida.
        if (codigo != null) try { Thread.sleep(300); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        paraMuestreo();
        synchronized (candado) {
            if (!enCurso.exists()) return; // ya lo cerró otro hilo
            // Measured from inicio.
            long duracion = System.currentTimeMillis() - inicio;
            // The code parsed from the output, or else the last code in the client's session diary
            // if that diary changed after this game started.
            String fin = codigoDelCliente(c);

            // A Wine status wins; otherwise finDelJuego picks the wording, and with neither flag
            // set the player is taken to have closed the game.
            String como = codigo != null ? "the Wine session exited with status " + codigo
                    : finDelJuego ? "back to the login after the game ended" : "closed by the player";
            linea(String.format(Locale.US, "[exit] %s after %d s, client exit code %s",
                    como, duracion / 1000, fin == null ? "unknown" : fin));

            // Wine terminó sola tras cerrarse el canal de teclas, el cliente no
            // salió con 0 y nadie pidió cerrar.
            boolean clienteCayo = codigo != null
                    && canalCerradoEn != 0
                    && !CODIGO_NORMAL.equals(fin)
                    && !cierrePedido;
            // caidaSilenciosa implies clienteCayo. Example: the app is back at T after five
            // minutes away, the channel closes at T + 60 s, and Wine exits with a client code
            // other than 0. The result is logged as not a crash, and
            // ReintentoArranque.trasLaVuelta is called.
            boolean caidaSilenciosa = clienteCayo && trasLaVuelta(canalCerradoEn);
            if (clienteCayo && caidaSilenciosa) {
                apuntaFinTrasLaVuelta("ended by itself");
            } else if (clienteCayo) {
                apuntaCaida(dir, "The game ended by itself");
            }

            // The log is closed and the marker deleted before the retry and report steps, so a
            // later termina returns at once.
            cierra();
            enCurso.delete();
            resumenDeProceso(c, "launcher");
            ReintentoArranque.alTerminar(c, codigo, duracion);
            if (caidaSilenciosa) ReintentoArranque.trasLaVuelta(c);
            // Código 1 antes de entrar al mundo: el cliente no pudo abrir sus
            // ficheros y se ofrece repararlos.
            if (!llegoAlMundo && "0x00000001".equals(fin)) {
                linea("[exit] the client could not open its game files (exit code 1 before entering the world): offering a repair");
                // tomaArchivosRotos later reads and clears this flag.
                c.getSharedPreferences("galdeno", Context.MODE_PRIVATE).edit()
                        .putBoolean("archivos_rotos", true).apply();
            }
            // A clean client code or a requested close keeps a short run from being noted as
            // brief.
            boolean finSinFallo = CODIGO_NORMAL.equals(fin)
                    || cierrePedido;
            File breve = new File(dir, "juego_breve.txt");
            // Example: a 40 s run with a Wine status and a client code of 0x00000003 writes
            // juego_breve.txt. The same ending after 120 s deletes both notices, unless this game
            // wrote a crash.
            if (duracion >= PARTIDA_EXPRES_MS) {
                // Partida larga: se borran los avisos anteriores, salvo una
                // caída apuntada en esta misma partida.
                breve.delete();
                if (!caidaApuntada)
                    new File(dir, "juego_caido.txt").delete();
            } else if (codigo != null && !finSinFallo) {
                escribeSinFallar(breve, String.format(Locale.US,
                        "The game exited with status %d %d s after it started (%s)",
                        codigo, duracion / 1000, ahora()));
            }
        }
        // Runs outside candado, after the marker is gone.
        InformeAutomatico.revisa(c);
    }

    /**
     * SharedPreferences key counting consecutive launches in diagnostic mode.
     */
    private static final String FALLOS_SEGUIDOS = "fallos_seguidos";

    /**
     * SharedPreferences key holding the client directory stored by recuerdaCliente.
     */
    private static final String DIR_CLIENTE = "dir_cliente";

    /** Partida más corta que esto, cuando la app se cerró con el juego en marcha, se apunta como breve. */
    private static final long RATO_BUENO_MS = 3 * 60 * 1000L;

    private static void marcaSiFueBreve(File dir, String que) {
        long arranque;
        // Reads the start millis back from the marker through RegistroApp.cola with limit 64; text
        // that is not a number means nothing is noted.
        try { arranque = Long.parseLong(RegistroApp.cola(new File(dir, "juego_en_curso"), 64).trim()); }
        catch (NumberFormatException e) { return; }
        long duracion = System.currentTimeMillis() - arranque;
        // A negative duration, which happens when the clock moved back, or a duration of 180000 ms
        // or more writes nothing.
        if (duracion < 0 || duracion >= RATO_BUENO_MS) return;
        // Overwrites any earlier brief notice.
        escribeSinFallar(new File(dir, "juego_breve.txt"), String.format(Locale.US,
                "%s; it had started %d s before (%s)", que, duracion / 1000, ahora()));
    }

    private static void cierra() {
        // Callers hold candado. ultimas is cleared afterwards, so held lines are written to one
        // log only.
        if (salida == null) return;
        try {
            if (!ultimas.isEmpty()) { // Las líneas retenidas van al final.
                String hueco = String.format(Locale.US, "[... the last %d lines "
                                + "held back (past the size limit, or exceptions past the first %d)]\n",
                        ultimas.size(), MAX_LINEAS_SEH);
                salida.write(hueco.getBytes(StandardCharsets.UTF_8));
                for (String l : ultimas) salida.write((l + "\n").getBytes(StandardCharsets.UTF_8));
            }
            salida.close();
        } catch (IOException ignored) {}
        ultimas.clear();
        salida = null;
    }

    private static void linea(String l) {
        // Runs before the lock and even with no log open, so a code is still picked up from every
        // line passed in; only the first match in the line is kept.
        if (l.contains("cliente cerrado")) {
            java.util.regex.Matcher m = CODIGO.matcher(l);
            if (m.find()) codigo = normaliza(m.group(1));
            clienteCerrado = true;
        }
        synchronized (candado) {
            if (salida == null) return;
            // Short-circuit order matters: lineasSeh counts ":seh:" lines only before the cut, and
            // a ":seh:" line past the 300th goes to the ring even though the log is not cut.
            if (!cortado && !(l.contains(":seh:") && ++lineasSeh > MAX_LINEAS_SEH)) {
                try {
                    byte[] b = (l + "\n").getBytes(StandardCharsets.UTF_8);
                    salida.write(b);
                    escritos += b.length;
                    // The line that crosses 512 KiB is written in full before the cut notice, so
                    // the file can end a little above MAX_BYTES.
                    if (escritos > MAX_BYTES) {
                        cortado = true;
                        salida.write("[log cut: too long; its last lines follow at the end]\n"
                                .getBytes(StandardCharsets.UTF_8));
                    }
                } catch (IOException ignored) {}
            } else {
                // Keeps the newest 300 lines: when 300 are stored, the oldest is dropped before
                // the new one is added.
                if (ultimas.size() == MAX_LINEAS_SEH) ultimas.removeFirst();
                ultimas.addLast(l);
            }
        }
    }

    private static String ahora() {
        // A new formatter on every call; the time is local, with a numeric zone offset.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date());
    }

    /** "0x..." con los dígitos hexadecimales en mayúsculas. */
    private static String normaliza(String hex) {
        // Keeps the "0x" prefix and upper-cases the digits, e.g. "0xabcdef01" becomes
        // "0xABCDEF01".
        return "0x" + hex.substring(2).toUpperCase(Locale.US);
    }

    /** Directorio del cliente guardado con {@link #recuerdaCliente}. */
    private static File dirClienteGuardado(Context c) {
        // Defaults to "/nonexistent" when nothing is stored, so the diary paths built from it
        // point to no existing file.
        return new File(c.getSharedPreferences("galdeno", Context.MODE_PRIVATE)
                .getString(DIR_CLIENTE, "/nonexistent"));
    }

    /**
     * El código de salida del cliente de esta sesión: el apuntado por el
     * registro, o el último que dejó el diario de sesión.
     */
    private static String codigoDelCliente(Context c) {
        // A code seen in the output wins over the diary.
        if (codigo != null) return codigo;
        File diario = new File(dirClienteGuardado(c), "ss-session-movil.log");
        // File.lastModified returns 0 for a missing file, so a missing diary also yields null.
        if (diario.lastModified() < inicio) return null; // diario de una sesión anterior
        String último = null;
        java.util.regex.Matcher m = CODIGO.matcher(RegistroApp.cola(diario, 2048));
        while (m.find()) último = normaliza(m.group(1));
        return último;
    }

    /** ¿Ese momento cayó dentro de los tres minutos siguientes a una vuelta larga del segundo plano? */
    private static boolean trasLaVuelta(long cuando) {
        // The window is [vueltaLargaEn, vueltaLargaEn + 180000). For a return at T, T + 179999 is
        // inside and T + 180000 is not; a value of 0 means no long return happened in this game.
        return vueltaLargaEn != 0 && cuando >= vueltaLargaEn
                && cuando - vueltaLargaEn < 3 * 60 * 1000L;
    }

    static boolean clienteCerrado() { return clienteCerrado; }

    static String codigoCliente() { return codigo; }

    public static void canalCerrado() {
        // Only the first close in a game is timed and logged; empieza resets the time to 0.
        if (canalCerradoEn != 0) return;
        canalCerradoEn = System.currentTimeMillis();
        evento("[game] key channel closed: the game process ended");
    }

    static void vueltaDeSegundoPlano(long ausenciaMs) {
        evento(String.format(Locale.US, "[app] back from the background after %d s",
                ausenciaMs / 1000));
        // Only an absence of at least 180000 ms counts, and a later long return moves the window
        // forward.
        if (ausenciaMs >= 3 * 60 * 1000L) vueltaLargaEn = System.currentTimeMillis();
    }

    /** Texto para el informe: avisos de la última partida, diarios del cliente y salida del juego. */
    static String paraInforme(Context c, int max) {
        File dir = c.getFilesDir();
        // Sections appear in a fixed order, each one only when its file yields text. The previous
        // log gets max / 3 and the current one max / 2, e.g. max 30000 gives 10000 and 15000.
        StringBuilder sb = new StringBuilder();
        File caido = new File(dir, "juego_caido.txt");
        if (caido.exists()) {
            sb.append("Last game: ").append(RegistroApp.cola(caido, 1024)).append('\n');
        }
        File breve = new File(dir, "juego_breve.txt");
        if (breve.exists()) {
            sb.append("Last game: ").append(RegistroApp.cola(breve, 1024)).append('\n');
        }
        String sesion = RegistroApp.cola(new File(dirClienteGuardado(c), "ss-session-movil.log"), 8192);
        if (!sesion.isEmpty()) {
            sb.append("\n--- ss-session (inside Wine) ---\n").append(sesion);
        }
        String excepciones = RegistroApp.cola(new File(dirClienteGuardado(c), "ssrt-excepciones.log"), 16384);
        if (!excepciones.isEmpty()) {
            sb.append("\n--- exceptions before the crash (ssrt) ---\n").append(excepciones);
        }
        String dxvk = RegistroApp.cola(new File(dirClienteGuardado(c), "Sand & Steel_d3d9.log"), 12288);
        if (!dxvk.isEmpty()) {
            sb.append("\n--- DXVK in the game ---\n").append(dxvk);
        }
        // La salida de la partida anterior, si es de las últimas 24 horas.
        File anterior = new File(dir, "juego.anterior.log");
        // 86400000 ms is 24 hours, counted from the file's last change.
        if (anterior.exists() && anterior.lastModified() > System.currentTimeMillis() - 86400000L) {
            sb.append("\n--- game output (previous run) ---\n").append(RegistroApp.cola(anterior, max / 3));
        }
        return sb.append("\n--- game output ---\n")
                .append(RegistroApp.cola(new File(dir, "juego.log"), max / 2)).toString();
    }

    /** Lee y borra la marca de ficheros del juego rotos. */
    static boolean tomaArchivosRotos(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("galdeno", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("archivos_rotos", false)) return false;
        // Cleared on read, so the repair offer appears for a single check.
        prefs.edit().putBoolean("archivos_rotos", false).apply();
        return true;
    }

    /** Modo diagnóstico: la última partida fue breve o se cayó. */
    public static boolean diagnostico(Context c) {
        // Either notice makes this true; termina deletes both after a run of 90 s or more that
        // recorded no crash.
        return new File(c.getFilesDir(), "juego_breve.txt").exists()
                || new File(c.getFilesDir(), "juego_caido.txt").exists();
    }

    static int fallosSeguidos(Context c) {
        return c.getSharedPreferences("galdeno", Context.MODE_PRIVATE)
                .getInt(FALLOS_SEGUIDOS, 0);
    }

    /**
     * Cuenta los arranques seguidos en modo diagnóstico y, en él, activa más
     * registro: excepciones y DXVK desde el primero, Wine y Box64 desde el segundo.
     */
    public static void preparaEntorno(Context c, EnvVars vars) {
        boolean diagnostico = diagnostico(c);
        // The first diagnostic launch stores 1 and gets exception and DXVK logging; the second
        // stores 2 and adds Wine and Box64 logging. Any launch outside diagnostic mode resets the
        // count to 0.
        int fallos = diagnostico ? fallosSeguidos(c) + 1 : 0;
        c.getSharedPreferences("galdeno", Context.MODE_PRIVATE).edit()
                .putInt(FALLOS_SEGUIDOS, fallos).apply();
        if (!diagnostico) return;
        vars.put("SS_EXCEPCIONES", "1");
        vars.put("DXVK_LOG_LEVEL", "warn");
        if (fallos < 2) return;
        vars.put("WINEDEBUG", "fixme-all,+loaddll");
        vars.put("BOX64_NOBANNER", "0");
        vars.put("BOX64_LOG", "1");
        vars.put("BOX64_SHOWSEGV", "1");
        vars.put("BOX64_SHOWBT", "1");
    }

    /** Guarda el directorio del cliente para leer luego sus diarios. */
    public static void recuerdaCliente(Context c, String directorio) {
        // A null directory leaves the stored one in place.
        if (directorio != null) {
            c.getSharedPreferences("galdeno", Context.MODE_PRIVATE).edit()
                    .putString(DIR_CLIENTE, directorio).apply();
        }
    }

    private static void resumenDeProceso(Context c, String resumen) {
        // setProcessStateSummary exists from API 30; any RuntimeException from it is dropped.
        if (Build.VERSION.SDK_INT < 30) return;
        try {
            ((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE))
                    .setProcessStateSummary(resumen.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException ignored) {}
    }

    static void revisaAlArrancar(Context c) {
        File dir = c.getFilesDir();
        synchronized (candado) {
            // An open log means a game is running in this process, so the marker is not left over.
            if (salida != null) return; // Aún hay juego: no toca.
            File enCurso = new File(dir, "juego_en_curso");
            if (!enCurso.exists()) return;
            // Si el usuario cerró la app, no se cuenta como partida breve.
            if (!cerradaPorPeticion(c, desde(enCurso))) {
                marcaSiFueBreve(dir, "The app closed while the game was running");
            }
            // Deleted either way, so the same marker is not handled twice.
            enCurso.delete();
        }
    }

    private static long desde(File enCurso) {
        try {
            // Returns 0 on parse failure, which makes cerradaPorPeticion return false.
            return Long.parseLong(RegistroApp.cola(enCurso, 64).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** ¿Cerró el usuario la app después de ese momento? */
    private static boolean cerradaPorPeticion(Context c, long desdeCuando) {
        if (Build.VERSION.SDK_INT < 30 || desdeCuando <= 0) return false;
        try {
            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for up to 5 exit records of this package. They come newest first, so the first
            // one older than desdeCuando ends the search.
            for (android.app.ApplicationExitInfo r :
                    am.getHistoricalProcessExitReasons(c.getPackageName(), 0, 5)) {
                if (r.getTimestamp() < desdeCuando) return false; // De antes del juego, no vale.
                int motivo = r.getReason();
                if (motivo == android.app.ApplicationExitInfo.REASON_USER_REQUESTED
                        || motivo == android.app.ApplicationExitInfo.REASON_USER_STOPPED) return true;
            }
        } catch (RuntimeException ignored) {
        }
        return false;
    }

}
