package io.galdeno.lanzador;

import android.app.ActivityManager;
import android.content.Context;
import android.system.Os;
import android.system.OsConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Busca el proceso donde corre el juego leyendo /proc, y mide o mata
 * procesos de la sesión de Wine del mismo dueño.
 */
abstract class ProcesoJuego {

    /**
     * Nombre del proceso del juego tal como aparece en /proc/<pid>/stat
     * (el kernel lo recorta a 15 caracteres).
     */
    private static final String NOMBRE_DEL_PROCESO_DEL_JUEGO = "Sand & Steel.ex";

    /** ms por tick de CPU, según los ticks del dispositivo. */
    private static final long MS_POR_TICK =
            1000L / Math.max(1L, Os.sysconf(OsConstants._SC_CLK_TCK));

    /** PID del primer proceso VIVO identificado como el juego, o -1. */
    static int busca() {
        String[] pids = new File("/proc").list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return !name.isEmpty() && Character.isDigit(name.charAt(0));
            }
        });
        if (pids == null) return -1;
        for (String nombre : pids) {
            final int pid;
            try { pid = Integer.parseInt(nombre); } catch (NumberFormatException e) { continue; }
            // Returns the first match in list() order, which is not necessarily the lowest pid.
            if (vivo(pid)) return pid;
        }
        return -1;
    }

    /**
     * Devuelve el primer argumento de /proc/<pid>/cmdline (hasta el primer
     * byte 0), decodificado como UTF-8. Devuelve null si no se pudo leer.
     */
    private static String nombreDelProceso(int pid) {
        try {
            byte[] bytes = Files.readAllBytes(new File("/proc/" + pid + "/cmdline").toPath());
            int largo = 0;
            while (largo < bytes.length && bytes[largo] != 0) largo++;
            return new String(bytes, 0, largo, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * CPU acumulado (utime+stime) del hilo principal, en ms. Si no se puede
     * leer el hilo, usa el del proceso entero.
     */
    static long cpuHiloPrincipalMs(int pid) {
        // The main thread's tid equals the pid, so this stat file holds the main thread's own
        // counters.
        String[] f = stat("/proc/" + pid + "/task/" + pid + "/stat");
        return f != null ? cpuMs(f) : cpuProcesoMs(pid);
    }

    private static long cpuMs(String[] f) {
        // f[13] must exist, so at least 14 entries are needed.
        if (f.length < 14) return -1;
        try {
            long ticks = Long.parseLong(f[12]) + Long.parseLong(f[13]); // utime + stime
            // MS_POR_TICK is rounded down. With 100 ticks per second it is 10, so 250 ticks give
            // 2500 ms.
            return ticks * MS_POR_TICK;
        } catch (NumberFormatException e) { return -1; }
    }

    /** CPU acumulado de todo el proceso (para diagnóstico). */
    static long cpuProcesoMs(int pid) {
        String[] f = stat("/proc/" + pid + "/stat");
        return f != null ? cpuMs(f) : -1;
    }

    /**
     * Procesos del mismo uid, salvo el propio, cuyo cmdline no es el de la
     * app ni el de uno de sus procesos ("app:algo").
     */
    private static List deWineSinLaApp(String app) {
        List pids = new ArrayList();
        int miPid = android.os.Process.myPid();
        int miUid = android.os.Process.myUid();
        String[] quedan = new File("/proc").list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return !name.isEmpty() && Character.isDigit(name.charAt(0));
            }
        });
        if (quedan == null) return pids;
        for (String nombre : quedan) {
            final int pid;
            try { pid = Integer.parseInt(nombre); } catch (NumberFormatException e) { continue; }
            // uidDe returns -1 on a read failure, and that never equals a real uid. Processes that
            // vanished or cannot be read are skipped.
            if (pid == miPid || uidDe(pid) != miUid) continue;
            String cmd = nombreDelProceso(pid);
            // An unreadable cmdline is skipped. The ":" prefix also excludes the app's named
            // secondary processes. An empty cmdline gives "" and is counted.
            if (cmd == null || cmd.equals(app) || cmd.startsWith(app + ":")) continue;
            pids.add(Integer.valueOf(pid));
        }
        return pids;
    }

    /**
     * Mata todos los procesos del mismo uid excepto el propio.
     * Devuelve cuántos mató.
     */
    static int mataLaSesionDeWine() {
        int miPid = android.os.Process.myPid();
        int miUid = android.os.Process.myUid();
        String[] quedan = new File("/proc").list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return !name.isEmpty() && Character.isDigit(name.charAt(0));
            }
        });
        if (quedan == null) return 0;
        int killeados = 0;
        for (String nombre : quedan) {
            final int pid;
            try { pid = Integer.parseInt(nombre); } catch (NumberFormatException e) { continue; }
            // Unlike mataWineSinTocarLaApp, this also kills the app's other processes of the same
            // uid.
            if (pid == miPid || uidDe(pid) != miUid) continue;
            android.os.Process.sendSignal(pid, OsConstants.SIGKILL);
            // Counts signals sent; the result of sendSignal is not checked.
            killeados++;
        }
        return killeados;
    }

    /** Cuántos procesos del mismo uid quedan fuera de la app. */
    static int quedanDeWine(String app) {
        return deWineSinLaApp(app).size();
    }

    /**
     * Mata los procesos del mismo uid que no pertenecen a la app.
     * Devuelve cuántos mató.
     */
    static int mataWineSinTocarLaApp(String app) {
        int n = 0;
        List pids = deWineSinLaApp(app);
        for (Object o : pids) {
            // A pid may have exited after deWineSinLaApp listed it, and it is still counted.
            android.os.Process.sendSignal(((Integer) o).intValue(), OsConstants.SIGKILL);
            n++;
        }
        return n;
    }

    /** UID dueño de un proceso leyendo /proc/<pid>/status, o -1. */
    private static int uidDe(int pid) {
        try (BufferedReader r = new BufferedReader(
                new FileReader("/proc/" + pid + "/status"))) {
            String linea;
            while ((linea = r.readLine()) != null) {
                if (linea.startsWith("Uid:")) {
                    // "Uid:  10400  10400  10400  10400" -> el primero es el real.
                    return Integer.parseInt(linea.substring(4).trim().split("\\s+")[0]);
                }
            }
        } catch (IOException | RuntimeException e) {
            return -1;
        }
        return -1;
    }

    /**
     * Memoria del proceso, leída de /proc/<pid>/status, en MB: RSS (real en
     * RAM), swap y VSS (virtual pedida). Con pid <= 0 mide la app misma.
     */
    static String memoria(int pid) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(
                new FileReader("/proc/" + (pid > 0 ? pid : "self") + "/status"))) {
            String linea;
            while ((linea = r.readLine()) != null) {
                if (linea.startsWith("VmRSS") || linea.startsWith("VmSwap")
                        || linea.startsWith("VmSize")) {
                    String[] s = linea.trim().split("\\s+"); // "VmRSS:  424292 kB"
                    if (s.length < 2) continue;
                    try {
                        // "VmRSS:" becomes "VmRSS". kB / 1024 rounds down, so 424292 kB gives
                        // 414MB. Entries appear in file order.
                        sb.append(s[0].replace(":", "")).append('=')
                          .append(Long.parseLong(s[1]) / 1024L).append("MB ");
                    } catch (NumberFormatException ignorar) {
                        // línea rara, se saltea
                    }
                }
            }
        } catch (IOException e) {
            return "-";
        }
        // "-" when no Vm line was found or none parsed.
        return sb.length() == 0 ? "-" : sb.toString().trim();
    }

    /** Memoria de la app misma. */
    static String memoriaDeLaApp() {
        return memoria(-1);
    }

    /** PID del proceso de la app con ese nombre de proceso, o -1. */
    static int procesoDeLaApp(Context ctx, String nombre) {
        ActivityManager am = (ActivityManager)
                ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs =
                am != null ? am.getRunningAppProcesses() : null;
        if (procs == null) return -1;
        for (ActivityManager.RunningAppProcessInfo p : procs) {
            // Returns the first process whose name matches. A null nombre throws here.
            if (nombre.equals(p.processName)) return p.pid;
        }
        return -1;
    }

    /** Campos de /proc/<pid>/stat: {nombre, estado, padre, ..., utime, stime, ...}. */
    private static String[] stat(String path) {
        String contenido;
        try {
            contenido = new String(
                    Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return null;
        }
        int abre = contenido.indexOf('(');
        int cierra = contenido.lastIndexOf(')');
        if (abre < 0 || cierra < abre) return null;
        // Split only after the last ')', because the name can hold spaces and parentheses; "Sand &
        // Steel.ex" would otherwise scatter into several fields.
        String[] resto = contenido.substring(cierra + 1).trim().split("\\s+");
        String[] f = new String[resto.length + 1];
        // f[k] is stat field k+2: f[1] is the state (field 3) and f[12], f[13] are utime and stime
        // (fields 14 and 15).
        f[0] = contenido.substring(abre + 1, cierra); // nombre, [1]=estado, [2]=padre
        System.arraycopy(resto, 0, f, 1, resto.length);
        return f;
    }

    /** Si el proceso es el juego y su estado no es zombie/muerto. */
    static boolean vivo(int pid) {
        String[] f = stat("/proc/" + pid + "/stat");
        // Z is zombie and X is dead. The split always leaves at least one entry, so f[1] exists.
        return f != null
                && NOMBRE_DEL_PROCESO_DEL_JUEGO.equals(f[0])
                && !"Z".equals(f[1]) && !"X".equals(f[1]);
    }

}
