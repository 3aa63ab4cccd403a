package io.galdeno.lanzador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import io.galdeno.Dispositivo;
import io.galdeno.XServerDisplayActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;

/** What a player does in the tests of the game screen: finds and taps views, answers dialogs, plays again, leaves. */
final class Jugador {

    private Jugador() {}

    /** Every view under raiz that meets cond, in drawing order. */
    static List<View> busca(View raiz, Predicate<View> cond) {
        List<View> r = new ArrayList<>();
        junta(raiz, cond, r);
        return r;
    }

    private static void junta(View v, Predicate<View> cond, List<View> r) {
        if (cond.test(v)) r.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) junta(((ViewGroup) v).getChildAt(i), cond, r);
        }
    }

    /** The first view of the activity's window that meets cond; fails when there is none. */
    static View una(Activity a, Predicate<View> cond) {
        List<View> r = busca(a.getWindow().getDecorView(), cond);
        if (r.isEmpty()) throw new AssertionError("not on screen:\n" + Dispositivo.pantalla(a));
        return r.get(0);
    }

    /**
     * Waits until the character is in the world (the core says so, and the controller has read it)
     * and the loading curtain, which takes every touch while it shows, has left.
     */
    static void enElMundo(Activity a) {
        if (!Dispositivo.hasta(() -> {
            try {
                JSONObject m = new JSONObject(Nucleo.mando());
                return m.optBoolean("conectado") && m.optBoolean("listo");
            } catch (Exception e) {
                return false;
            }
        }, 30_000)) {
            throw new AssertionError("never in the world:\n" + Dispositivo.pantalla(a));
        }
        // The controller reads the core's state every 400 + 150 ms.
        Dispositivo.pasa(1000);
        if (!Dispositivo.hasta(() -> Dispositivo.vista(a.getWindow().getDecorView(), "HOW TO PLAY") == null, 30_000)) {
            throw new AssertionError("the loading curtain never left:\n" + Dispositivo.pantalla(a));
        }
    }

    /** A finger on the middle of v for ms of the looper's clock, as the window gets it. */
    static void toca(Activity a, View v, long ms) {
        // A frame first, so that v is where the last change put it.
        Dispositivo.pasa(50);
        int[] en = new int[2];
        v.getLocationInWindow(en);
        toca(a, en[0] + v.getWidth() / 2f, en[1] + v.getHeight() / 2f, ms);
    }

    /** A finger at the window point x, y for ms of the looper's clock. */
    static void toca(Activity a, float x, float y, long ms) {
        View raiz = a.getWindow().getDecorView();
        long baja = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(baja, baja, MotionEvent.ACTION_DOWN, x, y, 0);
        raiz.dispatchTouchEvent(e);
        e.recycle();
        if (ms > 0) Dispositivo.pasa(ms);
        e = MotionEvent.obtain(baja, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        raiz.dispatchTouchEvent(e);
        e.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The player answers the permission dialog with code: each permission granted or denied on the
     * device, then the result delivered to the activity the way the system does.
     */
    static void responde(Activity a, int codigo, String[] permisos, int[] resultados) {
        for (int i = 0; i < permisos.length; i++) {
            if (resultados[i] == PackageManager.PERMISSION_GRANTED) shadowOf(a).grantPermissions(permisos[i]);
            else shadowOf(a).denyPermissions(permisos[i]);
        }
        Intent datos = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permisos)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", resultados);
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", codigo, Activity.RESULT_OK, datos);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The player leaves the game and its guest process ends; nothing when it is already gone. */
    static void cierra(ActivityController<XServerDisplayActivity> juego) {
        if (juego == null || juego.get().isDestroyed()) return;
        juego.get().saleDelJuego();
        juego.pause().stop().destroy();
        // The core sees the game gone, so the next game starts a session of its own.
        Dispositivo.hasta(() -> {
            try {
                return new JSONObject(Nucleo.juego()).optInt("conexiones") == 0;
            } catch (Exception e) {
                return false;
            }
        }, 5_000);
    }

    /** The native core's log (files/nucleo.log, where the launcher points it). */
    static String registro(Context c) throws Exception {
        File f = new File(c.getFilesDir(), "nucleo.log");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }
}
