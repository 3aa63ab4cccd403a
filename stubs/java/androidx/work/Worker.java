// Stand-in for androidx.work.Worker: a worker whose doWork WorkManager calls.
package androidx.work;

import android.content.Context;

public abstract class Worker extends ListenableWorker {

    public Worker(Context contexto, WorkerParameters parametros) {
        super(contexto, parametros);
    }

    public abstract Result doWork();
}
