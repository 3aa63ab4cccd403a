package io.galdeno.lanzador;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

/**
 * Botón de voz para party y mundo Hardcore: enciende o apaga la voz en el núcleo y recuerda el
 * estado en las preferencias.
 */
public final class VozGaldeNo {

    /** Última instancia instalada; recibe el resultado del permiso de micrófono. */
    private static VozGaldeNo actual;

    /**
     * Request code compared in resultado to recognise this permission request.
     */
    private static final int PEDIR_MIC = 22273;
    private final Activity actividad;
    private final ImageView boton;
    private boolean activa;
    /**
     * Only read and written on the UI thread. While true, further taps and enciende calls are
     * ignored.
     */
    private boolean conectando;
    /** El último hilo que apagó la voz, o null. */
    private Thread apagado;
    /** El permiso de micrófono se está pidiendo: al concederlo, se enciende solo. */
    private boolean pendiente;

    private VozGaldeNo(Activity actividad, ImageView boton, boolean activa) {
        this.actividad = actividad;
        this.boton = boton;
        this.activa = activa;
    }

    /** Quita el modo de llamada al salir. */
    public static void alSalir(Context contexto) {
        ModoLlamada.quita(contexto);
    }

    /** Apaga la voz en segundo plano y quita el modo de llamada. */
    private void apaga() {
        // The state is shown and saved as off right away. The result of the core call is not
        // checked.
        activa = false;
        pinta();
        guarda();
        apagado = new Thread(() -> {
            llama(false);
            ModoLlamada.quita(actividad);
        }, "galdeno-voz-off");
        apagado.start();
    }

    /** Enciende la voz: pide el permiso si falta y conecta contra el núcleo. Vuelve al hilo de IU
     *  para pintar el botón; los avisos van por toast. */
    private void enciende() {
        if (!tienePermiso(actividad)) {
            // Marks the request so that resultado turns the voice on if permission is granted.
            pendiente = true;
            ActivityCompat.requestPermissions(actividad,
                    new String[]{Manifest.permission.RECORD_AUDIO}, PEDIR_MIC);
            return;
        }
        if (conectando) return;
        conectando = true;
        boton.setAlpha(0.5f); // semitransparente mientras conecta
        Thread antes = apagado;
        new Thread(() -> {
            // An off still running finishes first, so it can't undo this on.
            if (antes != null) {
                try { antes.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
            // Call mode is set before connecting and removed again if the core does not answer ok.
            ModoLlamada.pon(actividad);                // modo de llamada antes de conectar
            JSONObject r = llama(true);
            boolean ok = r != null && r.optBoolean("ok", false);
            if (!ok) ModoLlamada.quita(actividad);
            actividad.runOnUiThread(() -> {
                conectando = false;
                boton.setAlpha(1f);
                // activa takes the real result, so a failed connection is saved as off.
                activa = ok;
                pinta();
                guarda();
                "es".equals(IdiomaJuego.codigoConsejos(actividad));
                String msg;
                if (!ok) {
                    String porDefecto = IdiomaJuego.tr("voice could not be turned on", "no se pudo activar la voz");
                    // Uses the core's "error" text when present, otherwise the default.
                    msg = r != null ? r.optString("error", porDefecto) : porDefecto;
                } else if (r.isNull("sala")) {
                    msg = IdiomaJuego.tr("Voice only works in a party or in the Hardcore world",
                            "La voz solo suena en party o en el mundo Hardcore");
                } else {
                    return; // encendida y con sala: sin aviso
                }
                Toast.makeText(actividad, msg, Toast.LENGTH_LONG).show();
            });
        }, "galdeno-voz-on").start();
    }

    private void guarda() {
        prefs(actividad).edit().putBoolean("voz", activa).apply();
    }

    /** Crea el botón de voz, lo coloca en la capa del mando y reenciende la voz si se dejó activa.
     *  Devuelve el botón. */
    static ImageView instala(Activity actividad, FrameLayout capa, DistribucionMando.Caja caja) {
        ImageView boton = new ImageView(actividad);
        boton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Defaults to off when nothing was saved.
        VozGaldeNo voz = new VozGaldeNo(actividad, boton, prefs(actividad).getBoolean("voz", false));
        boton.setOnClickListener(v -> {
            v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
            voz.pulsa();
        });
        MandoGaldeNo.coloca(capa, boton, caja);
        voz.pinta();
        // Each install replaces the previous instance, so only the latest one receives the
        // permission result.
        actual = voz;
        // Turns the voice back on only if permission is already granted, so no permission dialog
        // is shown here.
        if (voz.activa && tienePermiso(actividad)) {
            voz.enciende();
        } else if (voz.activa) {
            // Lo dejó encendido pero ahora falta el permiso: queda apagado (el botón muestra el estado real).
            voz.activa = false;
            voz.pinta();
            voz.guarda();
        }
        return boton;
    }

    /** Enciende o apaga la voz en el núcleo; null si falla. */
    private static JSONObject llama(boolean encender) {
        try {
            // UnsatisfiedLinkError is not an Exception, so it is caught separately. A failed call
            // or a JSON parse error gives null.
            return new JSONObject(Nucleo.voz(encender));
        } catch (UnsatisfiedLinkError | Exception e) {
            return null;
        }
    }

    private void pinta() {
        // Loads "menu/voz.png" or "menu/voz_off.png".
        boton.setImageBitmap(AssetsMando.de(actividad, "menu/" + (activa ? "voz" : "voz_off") + ".png"));
    }

    private static SharedPreferences prefs(Context contexto) {
        return contexto.getSharedPreferences("galdeno", Context.MODE_PRIVATE);
    }

    private void pulsa() {
        if (conectando) return;
        if (activa) apaga(); else enciende();
    }

    /** El resultado del diálogo de permiso de micrófono: si se concedió, enciende la voz. */
    public static void resultado(int codigo, int[] concedidos) {
        if (codigo != PEDIR_MIC || actual == null) return;
        // The result array can be empty when the request is interrupted, and that counts as
        // denied.
        boolean ok = concedidos.length > 0 && concedidos[0] == PackageManager.PERMISSION_GRANTED;
        // A grant with no pending request does nothing.
        if (ok && actual.pendiente) {
            actual.pendiente = false;
            actual.enciende();
        } else if (!ok) {
            actual.pendiente = false;
            "es".equals(IdiomaJuego.codigoConsejos(actual.actividad));
            Toast.makeText(actual.actividad,
                    IdiomaJuego.tr("Without microphone permission you can't talk",
                            "Sin permiso de micrófono no se puede hablar"),
                    Toast.LENGTH_LONG).show();
        }
    }

    private static boolean tienePermiso(Context contexto) {
        return ContextCompat.checkSelfPermission(contexto, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }
}
