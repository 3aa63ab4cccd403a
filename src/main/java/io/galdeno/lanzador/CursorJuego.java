package io.galdeno.lanzador;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Cómo se controla el juego: joystick para andar más toque directo, solo toque
 * directo, o toque directo más un joystick que mueve el cursor. Se elige en
 * ajustes y se aplica la próxima vez que se juega.
 */
abstract class CursorJuego
{
    /**
     * The dialog lists modes in declaration order and preselects by ordinal, so this order is the
     * order the user sees.
     */
    enum Modo
    {
        COMBINADO ("combinado"),
        TOQUE     ("toque"),
        CURSOR    ("cursor");

        /**
         * This key is what gets stored. Renaming one makes saved choices fall back to COMBINADO.
         */
        final String clave;
        Modo (String clave) { this.clave = clave; }

        static Modo de (String clave)
        {
            for (final Modo m : values ()) if (m.clave.equals (clave)) return m;
            // An unknown or null key falls back to COMBINADO.
            return COMBINADO;
        }
    }

    static Modo modo (Context ctx)
    {
        final SharedPreferences p = ctx.getSharedPreferences ("galdeno", Context.MODE_PRIVATE);

        // Sin "modo_control" se lee el ajuste viejo "cursor_joystick".
        if (p.contains ("modo_control"))
            return Modo.de (p.getString ("modo_control", Modo.COMBINADO.clave));

        // The old boolean maps true to CURSOR and false, or absent, to COMBINADO.
        return p.getBoolean ("cursor_joystick", false) ? Modo.CURSOR : Modo.COMBINADO;
    }

    static void fija (Context ctx, Modo modo)
    {
        // The old key is removed so that only "modo_control" decides from now on.
        ctx.getSharedPreferences ("galdeno", Context.MODE_PRIVATE).edit ()
                .putString ("modo_control", modo.clave)
                .remove ("cursor_joystick")
                .apply ();
    }

    /** El cursor del juego lo trae el joystick, no el dedo. */
    static boolean conJoystick (Context ctx)
    {
        return modo (ctx) == Modo.CURSOR;
    }

    /** Alguna vía distinta al toque directo (hay un joystick). */
    static boolean conAlgunJoystick (Context ctx)
    {
        // True for both COMBINADO and CURSOR.
        return modo (ctx) != Modo.TOQUE;
    }

    /** Joystick al andar combinado con toque directo. */
    static boolean conMarcha (Context ctx)
    {
        return modo (ctx) == Modo.COMBINADO;
    }

    private static String nombre (Modo modo, boolean es)
    {
        switch (modo)
        {
            case TOQUE:  return IdiomaJuego.tr ("Direct touch",
                                                "Toque directo");
            case CURSOR: return IdiomaJuego.tr ("Direct touch + cursor joystick",
                                                "Toque directo + joystick del cursor");
            default:     return IdiomaJuego.tr ("Walking joystick + direct touch",
                                                "Joystick para andar + toque directo");
        }
    }

    /** Nombre corto del modo actual, en el idioma del juego. */
    static String rotulo (Context ctx)
    {
        final boolean es = "es".equals (IdiomaJuego.codigoConsejos (ctx));
        switch (modo (ctx))
        {
            case TOQUE:  return IdiomaJuego.tr ("direct touch", "toque directo");
            case CURSOR: return IdiomaJuego.tr ("touch + cursor joystick", "toque + joystick del cursor");
            default:     return IdiomaJuego.tr ("walking joystick + touch", "joystick para andar + toque");
        }
    }

    static void elige (final Activity activity)
    {
        final boolean es = "es".equals (IdiomaJuego.codigoConsejos (activity));
        final Modo[] modos = Modo.values ();
        final String[] opciones = new String[modos.length];
        for (int i=0; i<opciones.length; i++) opciones[i] = nombre (modos[i], es);
        new AlertDialog.Builder (activity)
            .setTitle (IdiomaJuego.tr ("Controls · changes next time you play",
                                       "Control · cambia la próxima vez que juegues"))
            .setSingleChoiceItems (opciones, modo (activity).ordinal (), (d, i) ->
            {
                // The index maps back through the same values() array used to build the list, so
                // choice and mode always match.
                fija (activity, modos[i]);
                d.dismiss ();
            })
            .setNegativeButton (IdiomaJuego.tr ("Close", "Cerrar"), null)
            .show ();
    }

}
