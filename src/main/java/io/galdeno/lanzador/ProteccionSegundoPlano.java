/*
 * Detects whether Android limits the app in the background and, if so, shows a modal dialog that
 * explains the steps to lift the limit. Two limits are checked: background restriction on API 28+,
 * and battery optimisation still applied. revisa checks both flags and compares them with what the
 * "galdeno" preferences say was last warned. It then builds the step text and calls cartel, which
 * lays out the dialog with PielLanzador pieces and conNegritas. The dialog's button runs
 * abreAjuste, which tries settings screens in turn until one opens. paraInforme reports the same
 * two flags as one line of text.
 */
package io.galdeno.lanzador;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Que el sistema deje al juego seguir en segundo plano: el ahorro de batería y la restricción
 * de fondo lo cortan. Avisa con un cartel y los pasos para quitarlo, sin insistir.
 */
abstract class ProteccionSegundoPlano {

    /**
     * Milliseconds in 24 hours: 24·60·60·1000 = 86,400,000.
     */
    private static final long DIA = 24L * 60L * 60L * 1000L;

    /**
     * A concrete subclass so cartel can build a PielLanzador and use its layout helpers (dp,
     * texto, filete, botonSello).
     */
    private static final class Piezas extends PielLanzador {
        Piezas(Activity a) {
            super(a);
        }
    }

    /** Cartel modal: título, texto, pasos (una línea cada uno, con **negritas**) y una acción. */
    static void cartel(Activity act, String titulo, String texto, String pasos, String boton,
                       Runnable accion) {
        // No dialog is built for an activity that is already finishing.
        if (act.isFinishing()) return;
        Dialog dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A tap outside dismisses the dialog without running accion.
        dialog.setCanceledOnTouchOutside(true);
        PielLanzador piezas = new Piezas(act);

        LinearLayout hoja = new LinearLayout(act);
        hoja.setOrientation(LinearLayout.VERTICAL);
        hoja.setPadding(piezas.dp(24), piezas.dp(20), piezas.dp(24), piezas.dp(8));
        hoja.setBackgroundColor(0xF20D0F1A);

        hoja.addView(piezas.sombreado(piezas.texto(titulo, 22, 0xFFF6EFE0, Marca.titulos(act))),
                PielLanzador.ancho(piezas.dp(8)));
        View filete = piezas.filete(160);
        ((LinearLayout.LayoutParams) filete.getLayoutParams()).bottomMargin = piezas.dp(12);
        hoja.addView(filete);

        LinearLayout cuerpo = new LinearLayout(act);
        cuerpo.setOrientation(LinearLayout.VERTICAL);
        cuerpo.addView(piezas.texto(texto, 16, 0xFFD8CDB6, Marca.texto(act)),
                PielLanzador.ancho(piezas.dp(12)));
        // Each non-blank line of pasos becomes its own text view; blank lines, including a
        // trailing newline, are skipped.
        for (String linea : pasos.split("\n")) {
            if (linea.trim().isEmpty()) continue;
            cuerpo.addView(piezas.texto(conNegritas(linea), 16, 0xFFF6EFE0, Marca.texto(act)),
                    PielLanzador.ancho(piezas.dp(6)));
        }
        ScrollView scroll = new ScrollView(act);
        scroll.addView(cuerpo);
        // Weight 1 gives the scroll view the sheet's remaining height, keeping the title and
        // buttons outside the scrolling part.
        hoja.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        Button sello = piezas.botonSello(boton);
        sello.setOnClickListener(v -> {
            // The dialog is dismissed before accion runs, so it is gone when the settings screen
            // opens.
            dialog.dismiss();
            accion.run();
        });
        LinearLayout.LayoutParams lp = PielLanzador.ancho(0);
        lp.topMargin = piezas.dp(14);
        hoja.addView(sello, lp);

        TextView cerrar = piezas.texto(IdiomaJuego.tr("Close", "Cerrar"), 16, 0xFFF0C870,
                Marca.fuerte(act));
        cerrar.setGravity(Gravity.CENTER);
        cerrar.setMinHeight(piezas.dp(48));
        cerrar.setPadding(0, piezas.dp(12), 0, piezas.dp(12));
        cerrar.setOnClickListener(v -> dialog.dismiss());
        hoja.addView(cerrar, PielLanzador.ancho(0));

        dialog.setContentView(hoja);
        Window ventana = dialog.getWindow();
        if (ventana != null) {
            ventana.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is the smaller of 460dp and the screen width minus 32dp; on a 360dp-wide
            // screen that is 328dp.
            ventana.setLayout(Math.min(piezas.dp(460),
                    act.getResources().getDisplayMetrics().widthPixels - piezas.dp(32)), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    /** Una línea de pasos con los tramos entre ** en negrita dorada. */
    private static CharSequence conNegritas(String linea) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // "**Open settings**." splits into ["", "Open settings", "."], so the marked text keeps an
        // odd index; limit -1 also keeps trailing empty pieces, so the parity holds at the end of
        // the line.
        String[] trozos = linea.split("\\*\\*", -1);
        for (int i = 0; i < trozos.length; i++) {
            int desde = sb.length();
            sb.append(trozos[i]);
            // Odd pieces sit between a pair of marks.
            if (i % 2 == 1 && sb.length() > desde) {
                sb.setSpan(new StyleSpan(Typeface.BOLD), desde, sb.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new ForegroundColorSpan(0xFFF0C870), desde, sb.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return sb;
    }

    /** El sistema recorta la app en segundo plano (Android 9+). */
    private static boolean restringida(Context c) {
        // isBackgroundRestricted exists only from API 28, so older systems count as unrestricted.
        if (Build.VERSION.SDK_INT < 28) return false;
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isBackgroundRestricted();
    }

    /** El ahorro de batería sigue activo para la app. */
    private static boolean optimizada(Context c) {
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        // Not ignoring optimisations means the battery saver still applies to the app.
        return pm != null && !pm.isIgnoringBatteryOptimizations(c.getPackageName());
    }

    /** Para los informes: el estado del segundo plano en una línea. */
    static String paraInforme(Context c) {
        try {
            boolean restringida = restringida(c), optimizada = optimizada(c);
            // With both limits, the result is "restringido por el sistema · ahorro de batería
            // activo".
            if (!restringida && !optimizada) return "sin límites";
            return (restringida ? "restringido por el sistema" : "")
                    + (restringida && optimizada ? " · " : "")
                    + (optimizada ? "ahorro de batería activo" : "");
        } catch (Throwable t) {
            // Any failure in the checks yields "desconocido" plus the exception's simple class
            // name rather than throwing.
            return "desconocido (" + t.getClass().getSimpleName() + ")";
        }
    }

    /**
     * Si el sistema no deja al juego seguir en segundo plano, lo cuenta con los pasos y un botón
     * al ajuste. Cada estado se avisa una vez, y nunca dos avisos en el mismo día.
     */
    static void revisa(Activity act) {
        try {
            boolean restringida = restringida(act), optimizada = optimizada(act);
            if (!restringida && !optimizada) return;
            // estado is "r", "b" or "rb", the key stored as the last warned state.
            String estado = (restringida ? "r" : "") + (optimizada ? "b" : "");
            SharedPreferences sp = act.getSharedPreferences("galdeno", Context.MODE_PRIVATE);
            long ahora = System.currentTimeMillis();
            // Skips when this exact state was already warned, or when any warning was given less
            // than a day ago. Example: "b" was warned 12 h ago and the state is now "rb", so it
            // skips; after 24 h "rb" is warned, while "b" alone never is again.
            if (estado.equals(sp.getString("segundo_plano_avisado", null))
                    || ahora - sp.getLong("segundo_plano_avisado_en", 0) < DIA) return;
            // Recorded before the dialog is shown, so a failure while building it still counts as
            // warned.
            sp.edit().putString("segundo_plano_avisado", estado)
                    .putLong("segundo_plano_avisado_en", ahora).apply();
            // When both limits apply, the restriction steps are shown and the button opens app
            // details.
            String pasos = restringida
                    ? IdiomaJuego.t(act,
                        "1. Tap **Open settings**.\n"
                            + "2. Open **Battery** (or **App battery usage**).\n"
                            + "3. Choose **Unrestricted**, or turn off **Restrict background activity**.",
                        "1. Toca **Abrir ajustes**.\n"
                            + "2. Entra en **Batería** (o **Uso de batería de la app**).\n"
                            + "3. Elige **Sin restricciones**, o desactiva **Restringir actividad en segundo plano**.")
                    : IdiomaJuego.t(act,
                        "1. Tap **Open settings**.\n"
                            + "2. Choose **Allow** (or **Don't optimize** / **Unrestricted** for Sand & Steel).",
                        "1. Toca **Abrir ajustes**.\n"
                            + "2. Elige **Permitir** (o **No optimizar** / **Sin restricciones** para Sand & Steel).");
            cartel(act,
                    IdiomaJuego.tr("Keep the game running", "Que el juego siga en marcha"),
                    IdiomaJuego.tr("Android is limiting Sand & Steel in the background, so the game "
                                    + "or the bot may stop when you switch apps or the screen turns off.",
                            "Android está limitando a Sand & Steel en segundo plano, así que el juego "
                                    + "o el bot pueden pararse al cambiar de app o al apagarse la pantalla."),
                    pasos,
                    IdiomaJuego.tr("Open settings", "Abrir ajustes"),
                    () -> abreAjuste(act, restringida));
        } catch (Throwable ignorado) {
        }
    }

    /** Abre el ajuste que toca; si el aparato no lo tiene, el siguiente más cercano. */
    private static void abreAjuste(Activity act, boolean restringida) {
        Uri paquete = Uri.parse("package:" + act.getPackageName());
        // Restricted: only the app details screen. Otherwise: the per-app exemption request, then
        // the general optimisation list, then app details.
        Intent[] intentos = restringida
                ? new Intent[]{
                    new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, paquete)}
                : new Intent[]{
                    new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, paquete),
                    new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                    new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, paquete)};
        for (Intent i : intentos) {
            // startActivity throws when no activity handles the intent, and the next one is tried;
            // if all fail, nothing opens.
            try {
                act.startActivity(i);
                return;
            } catch (Throwable siguiente) {
            }
        }
    }
}
