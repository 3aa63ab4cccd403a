package io.galdeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The system's part in the graphics test: the launcher starts the test screen (PantallaBanco, in its
 * own process on a device) for result 91; here it is built from that intent, runs, and its result
 * goes back to the launcher's onActivityResult.
 */
public final class Banco {

    private Banco() {}

    /**
     * When the launcher has a graphics test going (on a new device it starts one with the
     * download), the system runs its screen to the end, so that Play plays.
     */
    public static void siHay(Activity lanzador) {
        if (!new File(lanzador.getFilesDir(), "banco/en_curso.json").exists()) return;
        ShadowActivity.IntentForResult p = pedido(lanzador, 20_000);
        if (p != null) corre(lanzador, p, false);
    }

    /** The test screen the launcher asked for within maxMs of its clock, or null. */
    public static ShadowActivity.IntentForResult pedido(Activity lanzador, long maxMs) {
        ShadowActivity.IntentForResult[] p = new ShadowActivity.IntentForResult[1];
        Dispositivo.hasta(() -> (p[0] = shadowOf(lanzador).getNextStartedActivityForResult()) != null, maxMs);
        if (p[0] == null) return null;
        assertEquals(91, p[0].requestCode);
        // The same start is also among the started activities (unless a test took it): taken, so
        // that the next one is the game's.
        Intent tambien = shadowOf(lanzador).getNextStartedActivity();
        if (tambien != null) assertEquals(p[0].intent.getComponent(), tambien.getComponent());
        return p[0];
    }

    /**
     * Runs the test screen over the launcher (which stays as it is) until it closes (with
     * interrumpe, the player leaves it with Home once the first mode is being tested), checks that
     * its Wine guest is gone and hands the result back. Returns every text the test screen showed.
     */
    public static Set<String> corre(Activity lanzador, ShadowActivity.IntentForResult pedido, boolean interrumpe) {
        Class<? extends Activity> clase;
        try {
            clase = Class.forName(pedido.intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(clase, pedido.intent).setup();
        Activity banco = c.get();
        Set<String> vistos = new LinkedHashSet<>();
        boolean[] fuera = {false};
        assertTrue("the test screen never closed:\n" + vistos, Dispositivo.hasta(() -> {
            vistos.addAll(Dispositivo.textos(banco.getWindow().getDecorView()));
            if (interrumpe && !fuera[0] && vistos.stream().anyMatch(t -> t.startsWith("Testing 1 of"))) {
                fuera[0] = true;
                c.pause().stop();
            }
            return banco.isFinishing();
        }, 120_000));
        if (!fuera[0]) c.pause().stop();
        c.destroy();
        assertTrue("the test's Wine guest is still running: " + invitados(),
                Dispositivo.hasta(() -> invitados().isEmpty(), 20_000));
        // The screen's last thread sleeps on the app's clock (shared here with the launcher's): it
        // ends before the launcher goes on.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("galdeno-banco-fin".equals(t.getName())) {
                try { t.join(5000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
        }
        shadowOf(lanzador).receiveResult(pedido.intent, shadowOf(banco).getResultCode(),
                shadowOf(banco).getResultIntent());
        Dispositivo.pasa(200);
        return vistos;
    }

    /** Command lines of this JVM's processes that belong to the test program's guest. */
    public static List<String> invitados() {
        return ProcessHandle.current().descendants().filter(ProcessHandle::isAlive)
                .map(h -> h.info().commandLine().orElse(""))
                .filter(l -> l.contains("ss-banco")).collect(Collectors.toList());
    }
}
