// Stand-in for androidx.work.WorkerParameters: what WorkManager hands a worker it creates (nothing read).
package androidx.work;

public final class WorkerParameters {

    WorkerParameters() {
    }
}
