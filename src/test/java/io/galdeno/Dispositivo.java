package io.galdeno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.galdeno.stubs.AlmacenClavesAndroid;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's part on the test side: the device's stand-ins, time passing, the screen read. */
public final class Dispositivo {

    private Dispositivo() {}

    /** What a device has before the app starts: its keystore. */
    public static void prepara() {
        AlmacenClavesAndroid.registra();
    }

    /** Lets the main looper run for ms of its clock, while the app's own threads run for real. */
    public static void pasa(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(2); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    /** Runs the main looper until cond holds; false if maxMs of its clock pass first. */
    public static boolean hasta(BooleanSupplier cond, long maxMs) {
        for (long t = 0; t <= maxMs; t += 50) {
            if (cond.getAsBoolean()) return true;
            pasa(50);
        }
        return cond.getAsBoolean();
    }

    /** The texts of the shown views under v, in drawing order. */
    public static List<String> textos(View v) {
        List<String> r = new ArrayList<>();
        junta(v, r);
        return r;
    }

    private static void junta(View v, List<String> r) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) r.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) junta(g.getChildAt(i), r);
        }
    }

    /** Every shown text of the activity's window, joined by new lines. */
    public static String pantalla(Activity a) {
        return String.join("\n", textos(a.getWindow().getDecorView()));
    }

    /**
     * The shown view under v whose text is exactly texto, or else the one that a screen reader
     * names so (a control drawn as an image); null if none.
     */
    public static View vista(View v, String texto) {
        View e = busca(v, texto, false);
        return e != null ? e : busca(v, texto, true);
    }

    private static View busca(View v, String texto, boolean descripcion) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (descripcion ? texto.equals(String.valueOf(v.getContentDescription()))
                : v instanceof TextView && texto.equals(String.valueOf(((TextView) v).getText()))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View e = busca(g.getChildAt(i), texto, descripcion);
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Taps the shown view with that text (or its first clickable parent); false if none. */
    public static boolean toca(View raiz, String texto) {
        View v = vista(raiz, texto);
        while (v != null && !v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        if (v == null || !v.isClickable()) return false;
        pulsa(v, texto);
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /**
     * A finger's tap on v (named so in the failure): unlike performClick alone, a view that is
     * not shown or not enabled takes none, and the test fails.
     */
    public static void pulsa(View v, String nombre) {
        if (!v.isShown() || !v.isEnabled()) {
            throw new AssertionError("tapped " + (v.isShown() ? "a disabled" : "a hidden") + " view: " + nombre + " (" + v + ")");
        }
        v.performClick();
    }

    /** The root view of the dialog shown last, or null. */
    public static View dialogo() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : null;
    }

    /** Draws the window into a PNG (needs @GraphicsMode(NATIVE)). */
    public static void captura(Activity a, File png) throws Exception {
        View d = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, d.getWidth()), Math.max(1, d.getHeight()), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
