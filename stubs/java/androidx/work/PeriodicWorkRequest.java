// Stand-in for androidx.work.PeriodicWorkRequest: worker class, interval, first delay, constraints.
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class PeriodicWorkRequest {

    final Class<? extends ListenableWorker> clase;
    final long intervaloMs, retrasoMs;
    final Constraints restricciones;

    private PeriodicWorkRequest(Builder b) {
        clase = b.clase;
        intervaloMs = b.intervaloMs;
        retrasoMs = b.retrasoMs;
        restricciones = b.restricciones;
    }

    public static final class Builder {
        private final Class<? extends ListenableWorker> clase;
        private final long intervaloMs;
        private long retrasoMs;
        private Constraints restricciones = new Constraints.Builder().build();

        public Builder(Class<? extends ListenableWorker> clase, long intervalo, TimeUnit unidad) {
            this.clase = clase;
            // There is no 15-minute floor here, unlike the real builder, which raises shorter
            // intervals to 15 minutes.
            this.intervaloMs = unidad.toMillis(intervalo);
        }

        public Builder setConstraints(Constraints restricciones) {
            this.restricciones = restricciones;
            return this;
        }

        public Builder setInitialDelay(long retraso, TimeUnit unidad) {
            this.retrasoMs = unidad.toMillis(retraso);
            return this;
        }

        public PeriodicWorkRequest build() {
            return new PeriodicWorkRequest(this);
        }
    }
}
