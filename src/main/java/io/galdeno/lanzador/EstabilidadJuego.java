/*
 * Prepares environment variables for the emulated game process and manages a stored
 * crash-reduction switch with a dialog to change it. preparaEntorno always sets up the Box64
 * dynarec cache first, then adds the strong-memory and weak-barrier flags only when the switch is
 * on. The cache folder under the root filesystem is wiped when the app version code changes or
 * after two or more consecutive failures. In the failure case, caching is also turned off for that
 * launch. All values are read and written in one private SharedPreferences file.
 */
package io.galdeno.lanzador;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import io.galdeno.core.EnvVars;
import io.galdeno.core.FileUtils;
import io.galdeno.xenvironment.RootFS;

import java.io.File;


public abstract class EstabilidadJuego {

    private static final String PREFERENCIAS = "galdeno";
    private static final String CLAVE = "reduccion_crashes";

    private static final String CLAVE_CACHE_VERSION = "box64_cache_version";

    static boolean activa(Context ctx) {
        // An unset preference reads as false, so crash reduction starts off.
        return ctx.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE)
                .getBoolean(CLAVE, false);
    }

    private static void fija(Context ctx, boolean valor) {
        ctx.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE)
                .edit().putBoolean(CLAVE, valor).apply();
    }

    public static void preparaEntorno(Context ctx, EnvVars vars) {
        preparaCacheDeBox64(ctx, vars);

        // Cache setup runs before this early return, so the cache variables are set whether or not
        // crash reduction is on.
        if (!activa(ctx)) return;
        vars.put("BOX64_DYNAREC_STRONGMEM", "1");
        vars.put("BOX64_DYNAREC_WEAKBARRIER", "1");
    }

    private static void preparaCacheDeBox64(Context ctx, EnvVars vars) {
        File cache = new File(
                RootFS.find(ctx).getRootDir(),
                "/home/xuser/.cache/box64");
        long ver = versionDeLaApp(ctx);
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
        // Tras varios fallos seguidos se borra la caché y se desactiva
        boolean trasFallos = RegistroJuego.fallosSeguidos(ctx) >= 2;
        // The stored version defaults to -1, so the first launch always clears the cache and
        // records the version; a wipe triggered by failures also rewrites it.
        if (trasFallos || prefs.getLong(CLAVE_CACHE_VERSION, -1L) != ver) {
            FileUtils.delete(cache);
            prefs.edit().putLong(CLAVE_CACHE_VERSION, ver).apply();
        }
        // If the folder cannot be created, caching is switched off rather than pointing Box64 at a
        // missing folder.
        if (!trasFallos && (cache.isDirectory() || cache.mkdirs())) {
            vars.put("BOX64_DYNACACHE", "1");
            vars.put("BOX64_DYNACACHE_FOLDER", cache.getPath());
        } else {
            vars.put("BOX64_DYNACACHE", "0");
        }
    }

    static String rotulo(Context ctx) {
        boolean es = "es".equals(IdiomaJuego.codigoConsejos(ctx));
        return activa(ctx) ? IdiomaJuego.tr("on", "activada") : IdiomaJuego.tr("off", "desactivada");
    }

    static void elige(Activity activity) {
        String[] opciones = "es".equals(IdiomaJuego.codigoConsejos(activity))
                ? new String[]{IdiomaJuego.tr("Off (more FPS)", "Desactivada (más FPS)"),
                        IdiomaJuego.tr("On (more stable, fewer FPS)", "Activada (más estable, menos FPS)")}
                : new String[]{IdiomaJuego.tr("Off (more FPS)", "Desactivada (más FPS)"),
                        IdiomaJuego.tr("On (more stable, fewer FPS)", "Activada (más estable, menos FPS)")};
        new AlertDialog.Builder(activity)
                .setTitle(IdiomaJuego.tr("Crash reduction · changes next time you play", "Reducción de crashes · cambia la próxima vez que juegues"))
                .setSingleChoiceItems(opciones, activa(activity) ? 1 : 0,
                        (dialogo, indice) -> {
                            fija(activity, indice == 1);
                            dialogo.dismiss();
                        })
                .setNegativeButton(IdiomaJuego.tr("Close", "Cerrar"), null)
                .show();
    }

    private static long versionDeLaApp(Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // getLongVersionCode needs API 28; older devices fall back to the int versionCode.
            return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, version 0 is still compared against the stored value
            // like any other version.
            return 0L;
        }
    }

}
