package io.galdeno.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/** Utilidades de la aplicación. */
public abstract class AppUtils {

    /** Oculta las barras del sistema; vuelven un momento al deslizar desde el borde. */
    public static void hideSystemUI(Activity actividad) {
        // WindowInsetsController exists from API 30; older releases use the decor view flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController control = actividad.getWindow().getInsetsController();
            if (control == null) return;
            control.hide(WindowInsets.Type.systemBars());
            control.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            actividad.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /** Reinicia la aplicación: abre de cero su pantalla de inicio y termina este proceso. */
    public static void restartApplication(Activity actividad) {
        Intent inicio = actividad.getPackageManager().getLaunchIntentForPackage(actividad.getPackageName());
        inicio.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        actividad.startActivity(inicio);
        actividad.finishAffinity();
        // The start request is already with the system, which brings the app up in a new process.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
