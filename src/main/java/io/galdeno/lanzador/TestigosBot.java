/*
 * Keeps, per character, a bot token and the time it was saved, all as one JSON object stored under
 * "testigos" in the private prefs "galdeno_bot". Every read or write reparses that whole object
 * under one shared lock. Entries are keyed by a normalized name but keep the name as given.
 * detieneYEspera reads an entry, asks Nucleo to stop that bot, drops the entry, marks it off in
 * AjustesBot, then polls Nucleo until the bot is gone or finished.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Qué testigo de bot lleva cada personaje, guardado en unas prefs aparte.
 */
abstract class TestigosBot {

    /** El testigo de un personaje y desde cuándo lo tiene (ms). */
    static final class Testigo {
        final String personaje;
        final String testigo;
        final long desdeMs;

        Testigo(String personaje, String testigo, long desdeMs) {
            this.personaje = personaje;
            this.testigo = testigo;
            this.desdeMs = desdeMs;
        }
    }

    /**
     * Each read-modify-write of the JSON string runs under this lock, so a concurrent save and
     * delete cannot overwrite each other's change.
     */
    private static final Object CANDADO = new Object();

    static void borra(Context ctx, String personaje, String testigo) {
        synchronized (CANDADO) {
            JSONObject todos = todosJson(ctx);
            JSONObject t = todos.optJSONObject(clave(personaje));
            if (t != null) {
                // No borrar a cuenta de otro: el testigo cambiado es el que manda ahora.
                if (testigo != null && !testigo.equals(t.optString("testigo"))) return;
                todos.remove(clave(personaje));
                // commit writes synchronously, before the lock is released.
                prefs(ctx).edit().putString("testigos", todos.toString()).commit();
            }
        }
    }

    /**
     * " Ana " and "ana" map to the same entry.
     */
    private static String clave(String personaje) {
        return personaje.trim().toLowerCase(Locale.ROOT);
    }

    /** El testigo de un solo personaje, o {@code null}. */
    static Testigo de(Context ctx, String personaje) {
        synchronized (CANDADO) {
            JSONObject t = todosJson(ctx).optJSONObject(clave(personaje));
            // Missing token or time fall back to "" and 0.
            if (t == null) return null;
            // Returns the name as stored, falling back to personaje.
            return new Testigo(t.optString("personaje", personaje), t.optString("testigo"), t.optLong("desde"));
        }
    }

    /**
     * Detiene el bot del personaje y espera (hasta 20 s) a que termine; {@code true} si se detuvo.
     */
    static boolean detieneYEspera(Context context, String personaje) {
        Testigo t = de(context, personaje);
        // An entry with an empty token counts as no bot.
        if (t == null || t.testigo.isEmpty()) {
            return false;
        }
        try {
            // Only an explicit "ok": true goes on; unparsable replies end in the catch and give
            // false.
            if (!new JSONObject(Nucleo.botDetiene(t.testigo)).optBoolean("ok")) {
                return false;
            }
            borra(context, personaje, t.testigo);
            borra(context, personaje, t.testigo);
            AjustesBot.marcaApagado(context, personaje);
            // Wall-clock deadline of 20 s; with 1 s sleeps that is about 20 queries at most.
            long tope = System.currentTimeMillis() + 20000L;
            // Espera a que el bot ya no exista o haya terminado.
            while (System.currentTimeMillis() < tope) {
                JSONObject e = new JSONObject(Nucleo.botConsulta(t.testigo));
                // A failed query keeps polling; success with the bot absent or "Terminado" stops
                // waiting.
                if (e.optBoolean("ok")
                        && (!e.optBoolean("existe") || "Terminado".equals(e.optString("estado")))) {
                    break;
                }
                Thread.sleep(1000);
            }
            // Reached after either the state check or the deadline, so true only means the stop
            // was accepted.
            Thread.sleep(1500);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    static void guarda(Context ctx, String personaje, String testigo) {
        synchronized (CANDADO) {
            JSONObject todos = todosJson(ctx);
            try {
                // Overwrites any earlier entry for the same normalized name, stamping the current
                // time.
                todos.put(clave(personaje),
                        new JSONObject()
                                .put("personaje", personaje)
                                .put("testigo", testigo)
                                .put("desde", System.currentTimeMillis()));
            } catch (Exception e) {
                return;
            }
            prefs(ctx).edit().putString("testigos", todos.toString()).commit();
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("galdeno_bot", Context.MODE_PRIVATE);
    }

    /** Todos los testigos guardados, por personaje. */
    static Map<String, Testigo> todos(Context ctx) {
        synchronized (CANDADO) {
            Map<String, Testigo> mapa = new LinkedHashMap<>();
            JSONObject todos = todosJson(ctx);
            for (Iterator<String> it = todos.keys(); it.hasNext(); ) {
                JSONObject t = todos.optJSONObject(it.next());
                if (t != null && !t.optString("testigo").isEmpty()) {
                    String personaje = t.optString("personaje");
                    // Keyed by the stored name, not the normalized key; empty tokens are skipped.
                    mapa.put(
                            personaje,
                            new Testigo(personaje, t.optString("testigo"), t.optLong("desde")));
                }
            }
            return mapa;
        }
    }

    private static JSONObject todosJson(Context ctx) {
        try {
            // Missing or unparsable prefs give an empty object, so callers never get null and the
            // next write replaces the bad string.
            return new JSONObject(prefs(ctx).getString("testigos", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
