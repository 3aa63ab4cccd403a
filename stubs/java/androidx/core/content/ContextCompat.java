// Stand-in for androidx.core.content.ContextCompat: the framework calls it wraps.
package androidx.core.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {

    public static int checkSelfPermission(Context ctx, String permiso) {
        return ctx.checkSelfPermission(permiso);
    }

    public static void startForegroundService(Context ctx, Intent intento) {
        // Unlike the real ContextCompat, this has no startService fallback below API 26.
        ctx.startForegroundService(intento);
    }
}
