// Stand-in for androidx.work.ListenableWorker: a worker bound to the app context, and its Result.
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {

    private final Context contexto;

    public ListenableWorker(Context contexto, WorkerParameters parametros) {
        this.contexto = contexto;
    }

    public final Context getApplicationContext() {
        return contexto;
    }

    /** Outcome of one run; periodic work runs again at its interval whatever it is. */
    public static final class Result {
        private Result() {
        }

        public static Result success() {
            return new Result();
        }
    }
}
