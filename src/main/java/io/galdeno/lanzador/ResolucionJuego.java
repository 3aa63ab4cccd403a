package io.galdeno.lanzador;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Selector de resolución del juego: la lista de resoluciones que le caben
 * a la pantalla y el cambio de la preferencia en SharedPreferences
 * ("alto"); 600 es el valor por defecto y borra la clave. El cambio se
 * aplica la próxima vez que se juegue.
 */
abstract class ResolucionJuego {
    /**
     * Keep this ascending with 600 first. posibles always keeps index 0, and elige labels the
     * first entry as the default and the last as the smallest interface.
     */
    static final int[] ALTOS = { 600, 720, 768 };

    // ── Resolución del juego ──────────────────────────────────────────────────

    /** La resolución de juego activa. */
    static int actual(Context ctx) {
        return ArranqueGaldeNo.altoJuego(ctx);
    }

    /**
     * El cuadro de resoluciones de juego, con la activa marcada. El cambio
     * rige la próxima vez que se abra el juego.
     */
    static void elige(Activity act) {
        final List<Integer> posibles = posibles(act);
        String[] entradas = new String[posibles.size()];
        boolean esEs = "es".equals(IdiomaJuego.codigoConsejos(act));
        int marcada = 0;
        for (int i = 0; i < posibles.size(); i++) {
            int alto = posibles.get(i);
            String desc = ArranqueGaldeNo.resolucionPara(act, alto).replace("x", " × ");
            // With one entry, only the default label shows. The middle label needs at least three
            // entries.
            desc += i == 0
                ? IdiomaJuego.tr("  ·  default, biggest interface",
                        "  ·  por defecto, la interfaz más grande")
                : i == posibles.size() - 1
                    ? IdiomaJuego.tr("  ·  fits the most, smallest interface",
                            "  ·  cabe más, la interfaz más pequeña")
                    : IdiomaJuego.tr("  ·  fits long item tooltips",
                            "  ·  caben las descripciones largas de objetos");
            entradas[i] = desc;
            // If the stored height no longer fits the screen, nothing matches and the first entry
            // stays checked.
            if (alto == actual(act)) marcada = i;
        }
        new AlertDialog.Builder(act)
            .setTitle(IdiomaJuego.tr("Game resolution · changes next time you play",
                        "Resolución del juego · cambia la próxima vez que juegues"))
            .setSingleChoiceItems(entradas, marcada, (d, which) -> {
                fija(act, posibles.get(which));
                d.dismiss();
            })
            .setNegativeButton(IdiomaJuego.tr("Close", "Cerrar"), null)
            .show();
    }

    /**
     * Guarda la resolución de juego para la próxima vez que se ejecute.
     * 600 (el default) borra la clave.
     */
    static void fija(Context ctx, int alto) {
        SharedPreferences.Editor e = ctx.getSharedPreferences("galdeno", Context.MODE_PRIVATE).edit();
        // The default is stored as an absent key, not as 600.
        if (alto == 600) {
            e.remove("alto");
        } else {
            e.putInt("alto", alto);
        }
        e.apply();
    }

    /** Los altos que caben en el lado corto de la pantalla; el primero siempre. */
    static List<Integer> posibles(Context ctx) {
        int disp = ArranqueGaldeNo.ladoCorto(ctx);
        List<Integer> out = new ArrayList<>();
        for (int alto : ALTOS) {
            // The first height is kept even when it exceeds the screen, so the list is never
            // empty. For example, a short side of 700 gives [600], and 768 gives all three.
            if (out.isEmpty() || alto <= disp) out.add(alto);
        }
        return out;
    }

}
