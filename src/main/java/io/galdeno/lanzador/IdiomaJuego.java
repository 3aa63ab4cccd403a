package io.galdeno.lanzador;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Resolves the game language once per process and serves texts for it. A saved choice lives under
 * "idioma" in the "galdeno" preferences as an ISO code; no saved value means automatic.
 */
public abstract class IdiomaJuego {

    /** Un idioma del juego: su nombre para el selector, su índice en el cliente y su código ISO. */
    static final class Idioma {
        final String rotulo;
        final String indice;    /* índice del idioma en el cliente del juego */
        final String iso;
        final String isoAutomatico;
        Idioma(String rotulo, String indice, String iso, boolean traduccionPropia) {
            this.rotulo = rotulo;
            this.indice = indice;
            this.iso = iso;
            this.isoAutomatico = traduccionPropia ? iso : null;   /* null = no se elige solo por el idioma del teléfono */
        }
    }

    /* Nombres en su propio idioma, como el selector del juego. */
    static final Idioma[] IDIOMAS = {
        new Idioma("English",    null, "en", true),
        new Idioma("Español",    "10", "es", true),
        new Idioma("Português",  "8",  "pt", true),
        new Idioma("Deutsch",    "2",  "de", true),
        new Idioma("Türkçe",     "7",  "tr", true),
        new Idioma("Русский",    "9",  "ru", false),
        new Idioma("Tiếng Việt", "5",  "vi", true),
        new Idioma("한국어",       "0",  "ko", false),
        new Idioma("简体中文",     "1",  "zh", false),
        new Idioma("日本語",       "3",  "ja", false),
        new Idioma("العربية",    "11", "ar", false)
    };

    private static volatile String iso = "en";
    /** Traducciones clave inglés→idioma (asset i18n/textos.json); solo se carga para turco y vietnamita. */
    private static volatile Map catalogo;
    /**
     * Guarded by the class lock. The language picker clears it so the next prepara resolves the
     * language again.
     */
    private static boolean preparado;

    /**
     * Runs only once until preparado is cleared, so a later preference change has no effect on iso
     * or catalogo until then.
     */
    public static synchronized void prepara(Context ctx) {
        if (preparado)
            return;
        preparado = true;
        Idioma idioma = elegido(ctx);
        iso = idioma.iso;
        // Only Turkish and Vietnamese get a catalogue. Spanish is served directly by tr, and every
        // other language falls back to the English text.
        catalogo = "tr".equals(iso) || "vi".equals(iso) ? cargaCatalogo(ctx, iso) : null;
    }

    static Idioma elegido(Context ctx) {
        String guardado = ctx.getSharedPreferences("galdeno", Context.MODE_PRIVATE)
            .getString("idioma", null);
        // A saved code that matches no entry in IDIOMAS falls through to the automatic choice.
        if (guardado != null)
            for (Idioma idioma : IDIOMAS)
                if (idioma.iso.equals(guardado))
                    return idioma;
        return automatico();
    }

    /** El idioma del teléfono, si el juego lo tiene; si no, inglés. */
    static Idioma automatico() {
        String iso = Locale.getDefault().getLanguage();
        // Only entries with isoAutomatico set can match. A Russian phone ("ru"), for example, gets
        // English.
        for (Idioma idioma : IDIOMAS)
            if (iso.equals(idioma.isoAutomatico))
                return idioma;
        // Fallback relies on English being the first entry of IDIOMAS.
        return IDIOMAS[0];
    }

    /** Si los textos van en español. */
    public static boolean es(Context ctx) {
        return "es".equals(codigoConsejos(ctx));
    }

    /** El idioma de los consejos: inglés salvo que el idioma del juego sea español. */
    static String codigoConsejos(Context ctx) {
        prepara(ctx);
        // Reads the saved preference rather than the cached iso, so it follows a new choice at
        // once.
        return "es".equals(elegido(ctx).iso) ? "es" : "en";
    }

    /** Como tr, pero el texto elegido es un formato que se completa con los argumentos. */
    public static String f(String inglesFmt, String espanolFmt, Object... args) {
        // ROOT keeps number formatting independent of the phone's locale.
        return String.format(Locale.ROOT, tr(inglesFmt, espanolFmt), args);
    }

    /** El índice del idioma elegido en el cliente del juego. */
    static String indiceDelCliente(Context ctx) {
        // Null for English, the only entry without an index.
        return elegido(ctx).indice;
    }

    public static String iso() { return iso; }

    private static Map cargaCatalogo(Context ctx, String idioma) {
        HashMap<String, String> mapa = new HashMap<>();
        try (InputStream in = ctx.getAssets().open("i18n/textos.json")) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[8192];
            // Stops at end of stream (-1).
            for (int n; (n = in.read(tmp)) > 0;)
                buf.write(tmp, 0, n);
            JSONObject json = new JSONObject(
                new String(buf.toByteArray(), StandardCharsets.UTF_8));
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String ingles = it.next();
                // A missing language gives "" and the key is skipped. A value that is not an
                // object throws and ends loading, keeping the keys already read.
                String traduccion = json.getJSONObject(ingles).optString(idioma);
                if (!traduccion.isEmpty())
                    mapa.put(ingles, traduccion);
            }
        } catch (Exception ignorado) {}
        // On any failure this is empty or partial, and tr then falls back to English.
        return mapa;
    }

    public static String t(Context ctx, String ingles, String espanol) {
        prepara(ctx);
        return tr(ingles, espanol);
    }

    /** El texto en español, o el del catálogo, o si no el inglés. */
    public static String tr(String ingles, String espanol) {
        if ("es".equals(iso))
            return espanol;
        // Reads the volatile field once so the null check and the lookup see the same map.
        Map m = catalogo;
        if (m != null) {
            String cat = (String) m.get(ingles);
            if (cat != null)
                return cat;
        }
        return ingles;
    }

    static String rotuloActual(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("galdeno", Context.MODE_PRIVATE);
        // The automatic suffix appears only when nothing is saved.
        boolean elegido = prefs.getString("idioma", null) != null;
        return elegido(ctx).rotulo
            + (elegido ? "" : t(ctx, "  (automatic)", "  (automático)"));
    }

    static void elige(Activity ctx) {
        String[] conAuto = new String[IDIOMAS.length + 1];
        codigoConsejos(ctx);   /* deja preparado el idioma antes de traducir */
        // Shows what automatic resolves to right now.
        conAuto[0] = tr("Automatic  ·  ", "Automático  ·  ") + automatico().rotulo;
        int marcado = 0;
        String guardado = ctx.getSharedPreferences("galdeno", Context.MODE_PRIVATE)
            .getString("idioma", null);
        for (int i = 0; i < IDIOMAS.length; i++) {
            conAuto[i + 1] = IDIOMAS[i].rotulo;
            if (IDIOMAS[i].iso.equals(guardado))
                marcado = i + 1;
        }
        new AlertDialog.Builder(ctx)
            .setTitle(tr(
                "Game language · changes next time you play",
                "Idioma del juego · cambia la próxima vez que juegues"))
            .setSingleChoiceItems(conAuto, marcado, (d, which) -> {
                SharedPreferences.Editor ed = ctx.getSharedPreferences("galdeno", Context.MODE_PRIVATE).edit();
                // Entry 0 is Automatic, so list positions are IDIOMAS indices plus one.
                if (which == 0)
                    ed.remove("idioma");
                else
                    ed.putString("idioma", IDIOMAS[which - 1].iso);
                // apply updates the in-memory preferences at once, so the prepara below already
                // sees the new value.
                ed.apply();
                /* Re-correr el resolver: si arranca una ventana antes de cerrar el app, tiene que ver el idioma nuevo. */
                synchronized (IdiomaJuego.class) {
                    preparado = false;
                }
                prepara(ctx);
                d.dismiss();
            })
            .setNegativeButton(tr("Close", "Cerrar"), null)
            .show();
    }

}
