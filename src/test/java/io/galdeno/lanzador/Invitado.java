package io.galdeno.lanzador;

import static org.junit.Assert.assertTrue;

import io.galdeno.Dispositivo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's processes that this test run started, seen in /proc: those named "Sand & Steel.exe"
 * in this JVM's process group (other runs on the machine have their own).
 */
final class Invitado {

    private Invitado() {}

    private static String[] stat(String pid) {
        try {
            String s = new String(Files.readAllBytes(new File("/proc/" + pid + "/stat").toPath()),
                    StandardCharsets.UTF_8);
            int cierra = s.lastIndexOf(')');
            String[] resto = s.substring(cierra + 2).split(" ");
            // {name, state, parent, process group}
            return new String[] {s.substring(s.indexOf('(') + 1, cierra), resto[0], resto[1], resto[2]};
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Pids of the live game processes of this run. */
    static List<Long> juegos() {
        String grupo = stat("self")[3];
        List<Long> r = new ArrayList<>();
        String[] pids = new File("/proc").list();
        for (String p : pids == null ? new String[0] : pids) {
            if (p.isEmpty() || !Character.isDigit(p.charAt(0))) continue;
            String[] f = stat(p);
            if (f != null && f[0].equals("Sand & Steel.ex") && !"ZX".contains(f[1]) && f[3].equals(grupo)) {
                r.add(Long.parseLong(p));
            }
        }
        return r;
    }

    /** The single game process of this run, once it runs. */
    static long juego() {
        assertTrue("the game's process never ran", Dispositivo.hasta(() -> juegos().size() == 1, 60_000));
        return juegos().get(0);
    }

    /** Waits until no game process of this run is left. */
    static boolean ninguno() {
        return Dispositivo.hasta(() -> juegos().isEmpty(), 60_000);
    }

    /** The environment the process started with. */
    static Map<String, String> entorno(long pid) throws IOException {
        Map<String, String> r = new HashMap<>();
        for (String v : new String(Files.readAllBytes(new File("/proc/" + pid + "/environ").toPath()),
                StandardCharsets.UTF_8).split("\0")) {
            int igual = v.indexOf('=');
            if (igual > 0) r.put(v.substring(0, igual), v.substring(igual + 1));
        }
        return r;
    }

    /** Sends a signal (KILL, STOP, CONT, SEGV…) to a process. */
    static void senal(long pid, String senal) throws Exception {
        new ProcessBuilder("kill", "-" + senal, String.valueOf(pid)).inheritIO().start().waitFor();
    }
}
