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

public final class WineGuest {

    /**
     * The game's process is "Sand & Steel.exe" (a link to sleep, so that /proc shows that name). It
     * runs until it is stopped; when it ends by itself with status 0 the client's closing line is
     * printed, as the game prints it.
     */
    private static final String GUION = "#!/bin/sh\n"
            + "d=$(dirname \"$0\")\n"
            + "ln -sf \"$(command -v sleep)\" \"$d/Sand & Steel.exe\"\n"
            + "echo \"wine: starting $1 ${2:-}\"\n"
            + "\"$d/Sand & Steel.exe\" \"${WINEGUEST_SECONDS:-2147483647}\" &\n"
            + "hijo=$!\n"
            + "trap 'kill $hijo 2>/dev/null; exit 143' TERM INT\n"
            + "wait $hijo\n"
            + "s=$?\n"
            + "[ $s -eq 0 ] && echo \"ss-session: cliente cerrado, codigo 0x00000000\"\n"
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
        return ProcessHelper.exec("sh " + guion.getPath() + " " + acceso.path + " " + args,
                env.toEnvArray(), acceso.container.getRootDir(), alTerminar);
    }
}
