/*
 * Shared factory for the window UI. Text views share one style (shadow, single line, ellipsized
 * end) with sizes multiplied by a scale factor. It also builds button, tab, checkbox, close and
 * panel backgrounds. carga loads the bitmap skins once into static fields; each drawable builder
 * uses its bitmap when present and otherwise falls back to a GradientDrawable, so calling carga
 * (directly or via idioma) before building views decides which look is used. nuestro and del
 * choose between local translations and server-sent label text, based on the rotulosPropios flag
 * that idioma sets.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class EstiloVentana {

    /**
     * Until idioma runs, local translations are used.
     */
    private static boolean rotulosPropios = true;

    static String nuestro(String delServidor, boolean espanol, String ingles, String castellano) {
        // When rotulosPropios is set, server text is ignored even when it is non-empty.
        return rotulosPropios ? IdiomaJuego.tr(ingles, castellano) : del(delServidor, espanol, ingles, castellano);
    }

    static String del(String delServidor, boolean espanol, String ingles, String castellano) {
        // Server text that is null, empty or whitespace only counts as missing, so "  " yields the
        // translation.
        return (delServidor == null || delServidor.trim().isEmpty())
                ? IdiomaJuego.tr(ingles, castellano) : delServidor;
    }

    static TextView ajustado(Context contexto, float escala, CharSequence texto, float grande,
                             int color, Typeface tipo) {
        // The largest size is grande times escala, and the smallest is capped at 9 before scaling.
        // Size 13 at scale 2 gives 26 px largest and 18 px smallest; size 8 makes both equal.
        return estiliza(new TextoAjustado(contexto, grande * escala, Math.min(grande, 9f) * escala),
                texto, color, tipo);
    }

    static TextView boton(Context contexto, float escala, CharSequence texto, boolean duro,
                          Runnable alPulsar) {
        // duro selects gold text on the sello background; otherwise light text on the filete
        // background.
        TextView b = ajustado(contexto, escala, texto, 13, duro ? 0xFFF0C870 : 0xFFF6EFE0,
                Marca.titulos(contexto));
        b.setGravity(Gravity.CENTER);
        b.setBackground(duro ? sello(escala) : filete(escala));
        int m = px(escala, 8);
        int vM = px(escala, 5);
        b.setPadding(m, vM, m, vM);
        b.setOnClickListener(v -> { v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); alPulsar.run(); });
        return b;
    }

    static TextView cabecera(Context contexto, float escala, CharSequence texto) {
        return texto(contexto, escala, texto, 13, 0xFFF0C870, Marca.fuerte(contexto));
    }

    /**
     * These bitmaps stay null until carga runs, and every builder checks for null before using
     * them.
     */
    private static Bitmap marco, tituloPlaca, pestanaOn, pestanaOff, botonPlaca, cruz;

    /**
     * Multiplies each color channel by 0xB0, about 69%, to darken pressed states.
     */
    private static final LightingColorFilter APRETADO =
            new LightingColorFilter(0xFFB0B0B0, 0);

    static TextView casilla(Context contexto, float escala, Runnable alPulsar) {
        TextView caja = texto(contexto, escala, "", 13, 0xFFF0C870, Marca.titulos(contexto));
        caja.setGravity(Gravity.CENTER);
        caja.setOnClickListener(v -> {
            // Disabled boxes ignore clicks and give no haptic feedback.
            if (!v.isEnabled()) return;
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            alPulsar.run();
        });
        // New boxes start unchecked and enabled.
        marca(caja, escala, false, true);
        return caja;
    }

    static TextView cruz(Context contexto, float escala) {
        // The ✕ glyph is only shown when no close bitmap was loaded; otherwise the text stays
        // empty and the bitmap is the background.
        TextView vista = texto(contexto, escala, cruz != null ? "" : "✕",
                16, 0xFFF0C870, Marca.titulos(contexto));
        vista.setGravity(Gravity.CENTER);
        if (cruz != null) {
            StateListDrawable estados = new StateListDrawable();
            BitmapDrawable apretada = new BitmapDrawable(contexto.getResources(), cruz);
            apretada.setColorFilter(APRETADO);
            estados.addState(new int[]{android.R.attr.state_pressed}, apretada);
            estados.addState(new int[0], new BitmapDrawable(contexto.getResources(), cruz));
            vista.setBackground(estados);
        }
        vista.setContentDescription("Close");
        return vista;
    }

    private static StateListDrawable estados(Drawable base, Drawable apretado, Drawable apagado) {
        StateListDrawable sel = new StateListDrawable();
        // StateListDrawable uses the first matching entry, so disabled wins over pressed, and the
        // empty state set last matches everything else.
        sel.addState(new int[]{-android.R.attr.state_enabled}, apagado);
        sel.addState(new int[]{android.R.attr.state_pressed}, apretado);
        sel.addState(new int[0], base);
        return sel;
    }

    private static TextView estiliza(TextView t, CharSequence texto, int color, Typeface tipo) {
        t.setText(texto);
        t.setTextColor(color);
        t.setTypeface(tipo);
        t.setShadowLayer(3f, 0f, 1f, 0xCC000000);
        t.setIncludeFontPadding(false);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    static StateListDrawable filete(float escala) {
        if (botonPlaca == null)
            return estados(boton(escala, 0x33000000, 0x59D9A441),
                    boton(escala, 0x33D9A441, 0xFFD9A441),
                    boton(escala, 0x1A000000, 0x26D9A441));
        return estados(placa(botonPlaca, 26, escala, false),
                placa(botonPlaca, 26, escala, true),
                apagada(placa(botonPlaca, 26, escala, false)));
    }

    /**
     * The alpha of 0x6E is about 43%. It changes the drawable passed in, which is safe here
     * because every caller passes a freshly built plate.
     */
    private static Drawable apagada(Drawable d) { d.setAlpha(0x6E); return d; }

    private static GradientDrawable boton(float escala, int relleno, int borde) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(relleno);
        g.setCornerRadius(4 * escala);
        // The border is at least 1 px even at small scales.
        g.setStroke(Math.max(1, Math.round(escala)), borde);
        return g;
    }

    static GradientDrawable franja(float escala) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(0x59101214);
        g.setCornerRadius(2 * escala);
        g.setStroke(Math.max(1, Math.round(escala * 0.75f)), 0x5CB8B2A4);
        return g;
    }

    static void idioma(Context contexto) {
        carga(contexto);
        IdiomaJuego.Idioma eleccion = IdiomaJuego.elegido(contexto);
        // Local labels are used when the chosen language's indice is null or its iso code is "es";
        // otherwise server strings take over.
        rotulosPropios = eleccion.indice == null || "es".equals(eleccion.iso);
    }

    static String largo(JSONObject datos, String clave) {
        // Joins the "t" field of each object in the array in order. Entries that are not objects
        // are skipped, and a missing array gives "".
        JSONArray trozos = datos.optJSONArray(clave);
        if (trozos == null) return "";
        StringBuilder texto = new StringBuilder();
        for (int i = 0; i < trozos.length(); i++) {
            JSONObject p = trozos.optJSONObject(i);
            if (p != null) texto.append(p.optString("t"));
        }
        return texto.toString();
    }

    static void carga(Context contexto) {
        // marco acts as the loaded flag. If it comes back null, the next call tries loading all
        // bitmaps again.
        if (marco != null) return;
        marco = AssetsMando.de(contexto, "ventana/ng/marco.png");
        tituloPlaca = AssetsMando.de(contexto, "ventana/ng/titulo.png");
        pestanaOn = AssetsMando.de(contexto, "ventana/ng/pestana_on.png");
        pestanaOff = AssetsMando.de(contexto, "ventana/ng/pestana_off.png");
        botonPlaca = AssetsMando.de(contexto, "ventana/revivir_boton.png");
        cruz = AssetsMando.de(contexto, "ventana/ng/cerrar.png");
    }

    static Drawable panel(float escala) {
        if (marco != null)
            return new NueveCortes(marco, 122, 112, 122, 112, (24f * escala) / 122f);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xF0121426, 0xEE0D0F1A});
        g.setCornerRadius(6f * escala);
        g.setStroke(Math.max(1, Math.round(escala)), 0x59D9A441);
        return g;
    }

    static int px(float escala, float dp) {
        return Math.round(dp * escala);
    }

    static Drawable pestana(float escala, boolean sel) {
        Bitmap bmp = sel ? pestanaOn : pestanaOff;
        if (bmp == null) return boton(escala, sel ? 0x33D9A441 : 0x26000000,
                sel ? 0xFFD9A441 : 0x59D9A441);
        return placa(bmp, 36, escala, false);
    }

    private static Drawable placa(Bitmap b, int marcoPx, float escala, boolean apretado) {
        // Scales the plate so its marcoPx border is drawn as 5 dp: a 36 px border at scale 3
        // becomes 15 px, a factor of about 0.42.
        NueveCortes g = new NueveCortes(b, marcoPx, marcoPx, marcoPx, marcoPx, (5f * escala) / marcoPx);
        if (apretado) g.setColorFilter(APRETADO);
        return g;
    }

    static TextView rotulo(Context contexto, float escala, CharSequence texto) {
        return texto(contexto, escala, texto, 13, 0xFFD8CDB6, Marca.texto(contexto));
    }

    static StateListDrawable sello(float escala) {
        if (pestanaOn == null)
            return estados(boton(escala, 0xFFB8331F, 0xFFD9A441),
                    boton(escala, 0xFF8E2617, 0xFFF0C870),
                    boton(escala, 0x66B8331F, 0x59D9A441));
        return estados(placa(pestanaOn, 36, escala, false),
                placa(pestanaOn, 36, escala, true),
                apagada(placa(pestanaOn, 36, escala, false)));
    }

    static TextView texto(Context contexto, float escala, CharSequence texto, float tam,
                          int color, Typeface tipo) {
        TextView t = new TextView(contexto);
        // The size is set in raw pixels, so escala is the only density adjustment applied.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, tam * escala);
        return estiliza(t, texto, color, tipo);
    }

    static TextView titulo(Context contexto, float escala, CharSequence texto) {
        TextView t = texto(contexto, escala, texto, 16, 0xFFF0C870, Marca.titulos(contexto));
        t.setGravity(Gravity.CENTER);
        if (tituloPlaca != null) {
            // The plate is scaled to 26 dp high, and the side padding clears its 100 px caps after
            // scaling plus 4 dp. A 52 px plate at scale 2 gives k = 1 and padding 108.
            float k = (26f * escala) / tituloPlaca.getHeight();
            t.setBackground(new NueveCortes(tituloPlaca, 100, 50, 100, 50, k));
            int h = Math.round(100f * k) + px(escala, 4);
            t.setPadding(h, px(escala, 5), h, px(escala, 5));
            t.setMinHeight(px(escala, 26));
        }
        return t;
    }

    static TextView valor(Context contexto, float escala, CharSequence texto) {
        return texto(contexto, escala, texto, 13, 0xFFF6EFE0, Marca.titulos(contexto));
    }

    static View linea(Context contexto) {
        View v = new View(contexto);
        v.setBackgroundColor(0x5CB8B2A4);
        return v;
    }

    static void marca(TextView vista, float escala, boolean marcada, boolean activa) {
        // A check mark shows the checked state, and disabled boxes also drop to 45% opacity.
        vista.setText(marcada ? "✓" : "");
        vista.setBackground(pestana(escala, marcada));
        vista.setEnabled(activa);
        vista.setAlpha(activa ? 1f : 0.45f);
    }

    static TextView parrafo(Context contexto, float escala, CharSequence texto,
                            float tam, int color, Typeface tipo) {
        TextView t = texto(contexto, escala, texto, tam, color, tipo);
        // Undoes the single line and ellipsis set by estiliza, and adds 2 dp of extra spacing
        // between lines.
        t.setSingleLine(false);
        t.setEllipsize(null);
        t.setLineSpacing(escala * 2f, 1f);
        return t;
    }
}
