// Stand-in for androidx.work.Constraints: the network a work needs.
package androidx.work;

/**
 * Holds only the required network, whereas WorkManager's Constraints also covers charging, battery
 * and storage.
 */
public final class Constraints {

    final NetworkType red;

    private Constraints(NetworkType red) {
        this.red = red;
    }

    public static final class Builder {
        private NetworkType red = NetworkType.NOT_REQUIRED;

        public Builder setRequiredNetworkType(NetworkType red) {
            this.red = red;
            return this;
        }

        public Constraints build() {
            return new Constraints(red);
        }
    }
}
