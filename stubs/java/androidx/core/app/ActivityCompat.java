// Stand-in for androidx.core.app.ActivityCompat: the framework's permission request.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity actividad, String[] permisos, int codigo) {
        actividad.requestPermissions(permisos, codigo);
    }
}
