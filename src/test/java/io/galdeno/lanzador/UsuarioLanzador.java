package io.galdeno.lanzador;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;

import io.galdeno.Dispositivo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What a user does in the launcher's dialogs (the way in is io.galdeno.Partida): open Settings, tap rows and buttons. */
final class UsuarioLanzador {

    private UsuarioLanzador() {}

    /** The launcher from its icon, signed in as prueba through the real fields, in the saved language. */
    static Activity listo(String entrar, String listo) {
        Dispositivo.prepara();
        Context app = RuntimeEnvironment.getApplication();
        Activity a = Robolectric.buildActivity(PantallaGaldeNo.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        View raiz = a.getWindow().getDecorView();
        assertTrue(Dispositivo.pantalla(a), Dispositivo.hasta(() -> {
            View b = Dispositivo.vista(raiz, entrar);
            return b != null && b.isEnabled();
        }, 30000));
        List<EditText> campos = new ArrayList<>();
        campos(raiz, campos);
        campos.get(0).setText("prueba");
        campos.get(1).setText("clave123");
        Dispositivo.toca(raiz, entrar);
        assertTrue(Dispositivo.pantalla(a), Dispositivo.hasta(() -> Dispositivo.pantalla(a).contains(listo), 30000));
        return a;
    }

    private static void campos(View v, List<EditText> r) {
        if (v instanceof EditText) r.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) campos(((ViewGroup) v).getChildAt(i), r);
    }

    private static View porDescripcion(View v, String d) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (d.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View e = porDescripcion(((ViewGroup) v).getChildAt(i), d);
                if (e != null) return e;
            }
        return null;
    }

    /** Taps the gear of the account view; returns the Settings list. */
    static AlertDialog ajustes(Activity a, String engranaje) {
        View g = porDescripcion(a.getWindow().getDecorView(), engranaje);
        assertNotNull("gear", g);
        Dispositivo.pulsa(g, engranaje);
        return dialogo();
    }

    static AlertDialog ajustes(Activity a) {
        return ajustes(a, "Settings");
    }

    /** The dialog on top, after the looper ran. */
    static AlertDialog dialogo() {
        Dispositivo.pasa(100);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("a dialog is showing", d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    /** The rows of a list dialog. */
    static List<String> filas(AlertDialog d) {
        ListAdapter ad = d.getListView().getAdapter();
        List<String> r = new ArrayList<>();
        for (int i = 0; i < ad.getCount(); i++) r.add(String.valueOf(ad.getItem(i)));
        return r;
    }

    /** The row that starts with inicio. */
    static String fila(AlertDialog d, String inicio) {
        for (String f : filas(d)) if (f.startsWith(inicio)) return f;
        throw new AssertionError("no row " + inicio + " in " + filas(d));
    }

    /** Taps the row that starts with inicio. */
    static void toca(AlertDialog d, String inicio) {
        int i = filas(d).indexOf(fila(d, inicio));
        assertTrue("row " + inicio + " is disabled", d.getListView().getAdapter().isEnabled(i));
        assertTrue(shadowOf(d.getListView()).performItemClick(i));
        Dispositivo.pasa(100);
    }

    /** The row checked in a single-choice dialog. */
    static String marcada(AlertDialog d) {
        return filas(d).get(d.getListView().getCheckedItemPosition());
    }

    /** Taps a dialog button (AlertDialog.BUTTON_*) after checking its text. */
    static void pulsa(AlertDialog d, int boton, String texto) {
        assertTrue(texto + " in " + textos(d), texto.contentEquals(d.getButton(boton).getText()));
        Dispositivo.pulsa(d.getButton(boton), texto);
        Dispositivo.pasa(100);
    }

    /** Title, message and buttons of a dialog. */
    static String textos(Dialog d) {
        return String.join("\n", Dispositivo.textos(d.getWindow().getDecorView()));
    }

    /**
     * Puts back what lives for the whole JVM and a test may have changed: the language resolved once
     * per process, the update watcher and its last offer, the core's install and APK jobs (run to
     * their end).
     */
    static void limpia() throws Exception {
        fija(IdiomaJuego.class, "preparado", false);
        fija(IdiomaJuego.class, "iso", "en");
        fija(IdiomaJuego.class, "catalogo", null);
        Thread vigia = (Thread) lee(ActualizadorGaldeNo.class, "vigia");
        if (vigia != null) {
            vigia.interrupt();
            vigia.join(5000);
        }
        fija(ActualizadorGaldeNo.class, "vigia", null);
        fija(ActualizadorGaldeNo.class, "conocida", null);
        fija(ActualizadorGaldeNo.class, "oyente", null);
        for (int i = 0; i < 100 && new JSONObject(Nucleo.estado()).optBoolean("en_curso"); i++) ;
        for (int i = 0; i < 100 && !new JSONObject(Nucleo.estadoApk()).optBoolean("terminado"); i++) ;
    }

    static Object lee(Class<?> c, String campo) throws Exception {
        Field f = c.getDeclaredField(campo);
        f.setAccessible(true);
        return f.get(null);
    }

    static void fija(Class<?> c, String campo, Object valor) throws Exception {
        Field f = c.getDeclaredField(campo);
        f.setAccessible(true);
        f.set(null, valor);
    }
}
