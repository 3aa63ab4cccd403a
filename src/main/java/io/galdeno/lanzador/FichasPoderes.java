package io.galdeno.lanzador;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fichas de las habilidades, leídas del cliente en un hilo aparte y guardadas por id. */
final class FichasPoderes {

    /** Las lecturas del cliente son bloqueantes: se hacen de una en una fuera del hilo de la interfaz. */
    private static final ExecutorService LECTOR = Executors.newSingleThreadExecutor();

    /**
     * Keyed by Long. de(long) boxes its argument, so lookups match the keys stored from optLong.
     * fichas is only filled inside posts to the main looper.
     */
    private final Map fichas = new HashMap();
    private final Set pedidas = new HashSet();
    private final Handler hilo = new Handler(Looper.getMainLooper());
    private final Context contexto;
    private final String dirCliente;

    FichasPoderes(Context contexto, String dirCliente) {
        this.contexto = contexto;
        this.dirCliente = dirCliente;
    }

    /**
     * Returns null until the read for that id has arrived, and also when the read returned nothing
     * for it.
     */
    JSONObject de(long id) {
        return (JSONObject) fichas.get(id);
    }

    /** Pide las fichas que todavía no se pidieron y, cuando lleguen, repinta. */
    void pide(Iterable<Long> ids, final Runnable repinta) {
        StringBuilder pendientes = new StringBuilder();
        for (Long id : ids) {
            // Ids of null, 0 or already requested are skipped. An id is marked as requested before
            // its read, so a failed read is never retried.
            if (id == null || id == 0 || pedidas.contains(id)) continue;
            pedidas.add(id);
            if (pendientes.length() > 0) pendientes.append(',');
            pendientes.append(id.longValue());
        }
        // Without a client directory, the ids stay marked but nothing is read and repinta is not
        // called.
        if (pendientes.length() == 0 || dirCliente == null) return;

        final String idioma = ArranqueGaldeNo.idiomaDelCliente(contexto);
        final String lista = pendientes.toString();
        LECTOR.execute(() -> {
            Map leidas = new HashMap();
            try {
                JSONArray arr = new JSONArray(Nucleo.habilidades(
                        dirCliente, lista, idioma == null ? "" : idioma));
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject f = arr.getJSONObject(i);
                    // An entry without "id" is stored under 0.
                    leidas.put(f.optLong("id"), f);
                }
            } catch (Throwable ignora) { /* si la lectura falla, no llega ninguna ficha */ }
            // repinta runs even when the read failed and leidas is empty.
            hilo.post(() -> {
                fichas.putAll(leidas);
                repinta.run();
            });
        });
    }
}
