// Stand-in for androidx.core.app.NotificationCompat: a Builder over the framework Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

    public static final int PRIORITY_LOW = Notification.PRIORITY_LOW;

    public static class Builder {
        private final Notification.Builder b;

        public Builder(Context ctx, String canal) {
            // This uses the framework constructor that takes a channel, which exists only from API
            // 26. The real NotificationCompat.Builder also runs on older versions.
            b = new Notification.Builder(ctx, canal);
        }

        public Builder setSmallIcon(int icono) { b.setSmallIcon(icono); return this; }

        public Builder setContentTitle(CharSequence titulo) { b.setContentTitle(titulo); return this; }

        public Builder setContentText(CharSequence texto) { b.setContentText(texto); return this; }

        public Builder setOngoing(boolean fija) { b.setOngoing(fija); return this; }

        public Builder setOnlyAlertOnce(boolean una) { b.setOnlyAlertOnce(una); return this; }

        public Builder setPriority(int prioridad) { b.setPriority(prioridad); return this; }

        public Builder setContentIntent(PendingIntent intento) { b.setContentIntent(intento); return this; }

        public Builder setProgress(int max, int avance, boolean indeterminado) {
            b.setProgress(max, avance, indeterminado);
            return this;
        }

        public Notification build() {
            return b.build();
        }
    }
}
