package io.galdeno.lanzador;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import io.galdeno.renderer.GLRenderer;

/**
 * Si el cursor del juego se ve o no. Es una opción guardada en las preferencias;
 * con el joystick del cursor se ve siempre.
 */
public abstract class CursorALaVista
{
    /** Lo que eligió el usuario. */
    static boolean elegido (Context ctx)
    {
        // Defaults to hidden until the user chooses.
        return ctx.getSharedPreferences ("galdeno", Context.MODE_PRIVATE)
                  .getBoolean ("cursor_a_la_vista", false);
    }

    static void fija (Context ctx, boolean valor)
    {
        ctx.getSharedPreferences ("galdeno", Context.MODE_PRIVATE)
           .edit ().putBoolean ("cursor_a_la_vista", valor).apply ();
    }

    /**
     * Con el modo de control del joystick del cursor ({@link CursorJuego#conJoystick})
     * el cursor tiene que verse, elija lo que elija el usuario.
     */
    static boolean obligado (Context ctx)
    {
        return CursorJuego.conJoystick (ctx);
    }

    /** Si ahora mismo el cursor del juego debe verse. */
    public static boolean seVe (Context ctx)
    {
        // Joystick mode overrides the choice without changing it, so the saved choice applies
        // again after leaving that mode.
        return obligado (ctx) || elegido (ctx);
    }

    /** Texto corto del estado actual, en el idioma del juego. */
    static String rotulo (Context ctx)
    {
        if (obligado (ctx)) return IdiomaJuego.tr ("shown (cursor joystick)", "a la vista (joystick del cursor)");
        final boolean visto = elegido (ctx);
        return IdiomaJuego.tr (visto ? "shown" : "hidden", visto ? "a la vista" : "oculto");
    }

    /** Pone el cursor del juego en el renderer según la opción. */
    static void aplica (Context ctx, GLRenderer renderer)
    {
        // With no renderer nothing happens.
        if (renderer != null) renderer.setCursorVisible (seVe (ctx));
    }

    static void elige (final Activity activity)
    {
        final String[] opciones = new String[] {
                IdiomaJuego.tr ("Hidden",     "Oculto"),
                IdiomaJuego.tr ("Shown",      "A la vista")
        };
        new AlertDialog.Builder (activity)
            .setTitle (IdiomaJuego.tr ("Game cursor", "Cursor del juego"))
            .setSingleChoiceItems (opciones, elegido (activity) ? 1 : 0, (d, i) ->
            {
                // Only the preference is saved here. The renderer is not touched.
                fija (activity, i == 1);
                d.dismiss ();
            })
            .setNegativeButton (IdiomaJuego.tr ("Close", "Cerrar"), null)
            .show ();
    }
}
