// Stand-in for the Wine/Box64 guest that runs the shortcut's exe: a real process named like the game.
package io.galdeno.xenvironment;

import android.content.Context;

import io.galdeno.container.Shortcut;
import io.galdeno.core.Callback;
import io.galdeno.core.EnvVars;
import io.galdeno.core.ProcessHelper;
import io.galdeno.renderer.GLRenderer;
import io.galdeno.xserver.XServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class WineGuest {

    /**
     * Wine finds the exe under $WINEPREFIX/drive_c (status 53 when it isn't there). The client
     * opens its option set first: when it can't, it closes with code 1 at once. Otherwise the
     * game's process is "Sand & Steel.exe" (a link to sleep, so that /proc shows that name). It
     * runs until it is stopped. When it ends by itself the session prints the client's closing
     * line, as the game prints it: code 0 after a normal end, the access violation after a
     * segmentation fault; then Wine takes half a second to shut down. Stopping Wine kills the
     * game's process at once, even a stopped one, and so does the end of the app's process.
     */
    private static final String GUION = "#!/bin/sh\n"
            + "d=$(dirname \"$0\")\n"
            + "echo \"wine: starting $1 ${2:-}\"\n"
            + "exe=\"$WINEPREFIX/drive_c/$(printf '%s' \"${1#?:}\" | tr '\\\\' / | sed 's|^/||')\"\n"
            + "if [ ! -f \"$exe\" ]; then echo \"wine: cannot find '$1'\"; exit 53; fi\n"
            + "if [ ! -s \"$(dirname \"$exe\")/setting/SROptionSet.dat\" ]; then\n"
            + "  echo \"ss-session: setting/SROptionSet.dat could not be opened; cliente cerrado, codigo 0x00000001\"\n"
            + "  exit 1\n"
            + "fi\n"
            + "ln -sf \"$(command -v sleep)\" \"$d/Sand & Steel.exe\"\n"
            + "\"$d/Sand & Steel.exe\" \"${WINEGUEST_SECONDS:-2147483647}\" &\n"
            + "hijo=$!\n"
            + "( while kill -0 $PPID 2>/dev/null && kill -0 $hijo 2>/dev/null; do sleep 1; done; kill -KILL $hijo 2>/dev/null ) &\n"
            + "trap 'kill -KILL $hijo 2>/dev/null; exit 143' TERM INT\n"
            + "wait $hijo\n"
            + "s=$?\n"
            + "case $s in\n"
            + "  0) echo \"ss-session: cliente cerrado, codigo 0x00000000\" ;;\n"
            + "  139) echo \"ss-session: the client crashed (access violation); cliente cerrado, codigo 0xC0000005\" ;;\n"
            + "esac\n"
            + "sleep 0.5\n"
            + "exit $s\n";

    private WineGuest() {}

    /**
     * Starts the guest for the shortcut on the X server; alTerminar gets its exit code. Null if it
     * couldn't start.
     */
    public static Process start(Context ctx, Shortcut acceso, EnvVars env, XServer xServer,
                                Callback<Integer> alTerminar) {
        File dir = new File(RootFS.find(ctx).getRootDir(), "tmp/wine");
        File guion = new File(dir, "wine.sh");
        dir.mkdirs();
        // The graphics test program draws on the X server's screen (its own stand-in).
        if (ProgramaBanco.es(acceso.path)) return ProgramaBanco.start(dir, acceso, env, xServer, alTerminar);
        try (FileOutputStream out = new FileOutputStream(guion)) {
            out.write(GUION.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
        String args = acceso.getExtra("execArgs");
        Process p = ProcessHelper.exec("sh " + guion.getPath() + " " + acceso.path + " " + args,
                env.toEnvArray(), acceso.container.getRootDir(), alTerminar);
        if (p != null) dibuja(p, xServer);
        return p;
    }

    /**
     * The game's side of the X server: while the game's process runs (not stopped), it presents a
     * new picture about every 16 ms, a band sweeping over its dark background.
     */
    private static void dibuja(Process guion, XServer xServer) {
        new Thread(() -> {
            int ancho = xServer.getScreenWidth(), alto = xServer.getScreenHeight(), x = 0;
            boolean fondo = false;
            while (guion.isAlive()) {
                GLRenderer r = xServer.getRenderer();
                if (r != null && juega(guion)) {
                    if (!fondo) r.fillRect(0, 0, ancho, alto, 0x1A1410);
                    fondo = true;
                    r.fillRect(x, 0, 8, alto, 0x1A1410);
                    x = (x + 8) % Math.max(8, ancho);
                    r.fillRect(x, 0, 8, alto, 0xD9A441);
                }
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "galdeno-invitado").start();
    }

    /** Whether the game's process under the guest is there and running (not stopped, not dead). */
    private static boolean juega(Process guion) {
        return guion.descendants().anyMatch(h -> {
            try {
                String stat = new String(Files.readAllBytes(new File("/proc/" + h.pid() + "/stat").toPath()),
                        StandardCharsets.UTF_8);
                int cierra = stat.lastIndexOf(')');
                char estado = stat.charAt(cierra + 2);
                return stat.substring(stat.indexOf('(') + 1, cierra).equals("Sand & Steel.ex")
                        && "RSD".indexOf(estado) >= 0;
            } catch (IOException | RuntimeException e) {
                return false;
            }
        });
    }
}
