package io.galdeno.lanzador;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Consejos. La lista vive en un único JSON (assets/consejos.json) en el que cada
 * consejo trae el texto en varios idiomas; aquí se elige el del idioma del motor
 * y se baraja.
 */
abstract class Consejos
{
    /** Un consejo: un título corto y el cuerpo. */
    static final class Consejo
    {
        final String etiqueta, texto;
        Consejo (String etiqueta, String texto) { this.etiqueta = etiqueta; this.texto = texto; }
    }

    /**
     * Lee assets/consejos.json, se queda con el consejo en el idioma del motor
     * (si falta, el inglés) y devuelve la lista barajada. Si la lectura falla,
     * devuelve lo leído hasta entonces sin barajar.
     */
    static List carga (Context ctx)
    {
        final String lang = IdiomaJuego.codigoConsejos (ctx);

        final List out = new ArrayList ();

        try (InputStream in = ctx.getAssets ().open ("consejos.json"))
        {
            // The buffer is sized by available(). The loop stops at end of stream, and only the
            // `total` bytes actually read are decoded.
            final byte[] bytes = new byte[in.available ()];
            int total = 0;
            for (int n; total < bytes.length && (n = in.read (bytes, total, bytes.length - total)) >= 0; ) total += n;
            final JSONArray arr = new JSONObject (new String (bytes, 0, total, StandardCharsets.UTF_8)).getJSONArray ("consejos");
            for (int i=0; i<arr.length (); i++)
            {
                final JSONObject c = arr.getJSONObject (i);
                final String etiqueta = enIdioma (c.optJSONObject ("etiqueta"), lang);
                final String texto    = enIdioma (c.optJSONObject ("texto"),    lang);
                // A tip with no text in either language is dropped. A missing label becomes "" and
                // the tip is kept.
                if (!texto.isEmpty ())
                {
                    out.add (new Consejo (etiqueta, texto));
                }
            }
        }
        catch (Exception ignore) { return out; }

        Collections.shuffle (out);
        return out;
    }

    /** Texto en el idioma pedido, o el inglés si falta. */
    private static String enIdioma (JSONObject de, String lang)
    {
        if (de == null) return "";
        final String t = de.optString (lang, "");
        // An empty string counts as missing. If English is also absent the result is "", never
        // null.
        return t.isEmpty () ? de.optString ("en", "") : t;
    }

}
