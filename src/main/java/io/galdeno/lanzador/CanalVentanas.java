package io.galdeno.lanzador;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Canal de las ventanas del juego: se sondean por versión y los oyentes
 * reciben el objeto "ventanas" mientras el mando esté en el mundo.
 */
final class CanalVentanas {
    interface Oyente {
        void cambio(JSONObject ventanas);
    }

    private final boolean soportado;

    /** Comprueba si el núcleo ofrece la lectura de ventanas. */
    private static boolean probarSoporte() {
        try {
            Nucleo.ventana(Long.MAX_VALUE);
            return true;
        } catch (Throwable ignorado) {
            return false;
        }
    }

    private final Handler hilo = new Handler(Looper.getMainLooper());
    private final List<Oyente> oyentes = new ArrayList<>();
    private final Runnable lee = this::lee;
    private long version;
    private JSONObject ultimo = new JSONObject();
    private boolean vivo, conectadoAntes, enMundo;

    CanalVentanas(CanalMando mando) {
        soportado = probarSoporte();
        mando.escucha(estado -> {
            if (soportado && estado.conectado && !conectadoAntes) {
                orden(new byte[]{});
            }
            conectadoAntes = estado.conectado;
            final boolean entro = conectadoAntes && estado.listo;
            if (entro != enMundo) {
                enMundo = entro;
                avisa();
            }
        });
    }

    void escucha(Oyente oyente) {
        oyentes.add(oyente);
        oyente.cambio(enMundo ? ultimo : new JSONObject());
    }

    void arranca() {
        if (vivo) return;
        vivo = true;
        hilo.post(lee);
    }

    /** Lee las ventanas nuevas desde la última versión y vuelve a programarse. */
    private void lee() {
        if (!vivo || !soportado) return;
        String crudo = null;
        try {
            crudo = Nucleo.ventana(version);
        } catch (Throwable ignorado) {
            // sin lectura esta vez: se reintenta en el próximo sondeo
        }
        if (crudo != null && !crudo.isEmpty()) try {
            final JSONObject r = new JSONObject(crudo);
            version = r.optLong("version", version);
            final JSONObject ventanas = r.optJSONObject("ventanas");
            ultimo = ventanas == null ? new JSONObject() : ventanas;
            avisa();
        } catch (Exception ignorado) {
            // respuesta ilegible: se conserva el último estado
        }
        hilo.postDelayed(lee, RitmoSesion.sondeo(100));
    }

    private void avisa() {
        final JSONObject fuera = enMundo ? ultimo : new JSONObject();
        for (Oyente o : oyentes) o.cambio(fuera);
    }

    boolean pulsa(int ventana, int control, long valor) {
        return orden(new byte[]{12, (byte) ventana, (byte) control,
                (byte) valor, (byte) (valor >> 8), (byte) (valor >> 16), (byte) (valor >> 24)});
    }

    /** Manda el texto a un control de una ventana, truncado a 192 bytes. */
    boolean escribe(int ventana, int control, String texto) {
        String t = texto == null ? "" : texto;
        // Se quita un punto de código cada vez para no cortar a medio símbolo.
        byte[] b = t.getBytes(StandardCharsets.UTF_8);
        while (b.length > 192 && t.length() > 0) {
            t = t.substring(0, t.offsetByCodePoints(0, t.codePointCount(0, t.length()) - 1));
            b = t.getBytes(StandardCharsets.UTF_8);
        }
        final byte[] datos = new byte[3 + b.length];
        datos[0] = 20;
        datos[1] = (byte) ventana;
        datos[2] = (byte) control;
        System.arraycopy(b, 0, datos, 3, b.length);
        return orden(datos);
    }

    private static boolean orden(byte[] datos) {
        try {
            return new JSONObject(Nucleo.orden(datos)).optBoolean("ok", false);
        } catch (Exception ignorado) {
            return false;
        }
    }
}
