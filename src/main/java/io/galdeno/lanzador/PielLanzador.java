/*
 * Builds the launcher screen's shared views in code from the stored Context: a status text, a
 * hidden slow-network notice, a hidden 0–1000 progress bar, a stamp-style Play button and an
 * underlined action link, all created in the constructor. The remaining members are helpers that
 * make text views, rules, diamonds, rounded backgrounds and figure-and-label pairs with fixed
 * colours and fonts, and that convert dp to pixels. ponAccion shows or hides the action link with
 * its tap handler. respetaBarras pads a root view so its content stays clear of the system bars,
 * the cutout and the keyboard.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Locale;

/**
 * Piezas comunes de la pantalla del lanzador: estado, aviso de red, progreso, boton Jugar y accion.
 */
abstract class PielLanzador {

    final boolean es;

    View raiz;

    final TextView textoEstado;

    final Button botonJugar;

    final TextView avisoUdp;
    final ProgressBar barra;

    /** La accion en curso con su nombre, y un toque. */
    final TextView accion;

    final Context c;

    PielLanzador(Context contexto) {
        // c must be assigned first, because texto, aviso, barraDeProgreso, botonSello and dp all
        // read it; moving this line down would make them fail on a null context.
        this.c = contexto;
        es = IdiomaJuego.es(contexto);
        textoEstado = texto("", 16, 0xFFD8CDB6, Marca.texto(contexto));
        avisoUdp = aviso();
        barra = barraDeProgreso();
        botonJugar = botonSello(IdiomaJuego.tr("Play", "Jugar"));
        // sombreado returns the same TextView it receives, so accion is the view built by texto
        // with the shadow added.
        accion = sombreado(texto("", 17, 0xFFF0C870, Marca.fuerte(contexto)));
        // Subrayada, como un enlace; oculta hasta que haya accion.
        accion.setPaintFlags(accion.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        accion.setPadding(0, dp(12), 0, dp(12));
        accion.setMinHeight(dp(48));
        // It starts hidden; only ponAccion with a label and a handler makes it visible.
        accion.setVisibility(android.view.View.GONE);
    }

    /**
     * abajo is taken as raw pixels because this static method has no context for a dp conversion,
     * so callers pass an already converted value.
     */
    static LinearLayout.LayoutParams ancho(int abajo) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = abajo;
        return lp;
    }

    private TextView aviso() {
        TextView t = sombreado(texto(IdiomaJuego.tr(
                "Your connection is a bit slower than usual because your network limits game traffic. "
                + "You can play normally, and on another Wi-Fi or on mobile data it should be faster.",
                "Tu conexión va algo más lenta de lo normal porque tu red limita el tráfico del juego. "
                + "Puedes jugar sin problema, y con otra wifi o con datos móviles irá más rápido."),
                15, 0xFFF0C870, Marca.texto(c)));
        // The notice starts hidden, and nothing in this class shows it.
        t.setVisibility(android.view.View.GONE);
        return t;
    }

    /**
     * Barra horizontal de 0 a 1000, oculta hasta que haga falta.
     */
    private ProgressBar barraDeProgreso() {
        ProgressBar progreso = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 gives tenth-of-a-percent steps: 37.5 % is setProgress(375).
        progreso.setMax(1000);
        progreso.setProgressTintList(ColorStateList.valueOf(0xFFD9A441));
        progreso.setIndeterminateTintList(ColorStateList.valueOf(0xFFD9A441));
        progreso.setProgressBackgroundTintList(
                ColorStateList.valueOf(0x99140F0B));
        progreso.setVisibility(android.view.View.GONE);
        return progreso;
    }

    /**
     * Disabling also dims the button to 45 % opacity so the state is visible with the custom
     * background; enabling restores full opacity.
     */
    static void habilita(Button b, boolean on) {
        b.setEnabled(on);
        b.setAlpha(on ? 1f : 0.45f);
    }

    static FrameLayout.LayoutParams lleno() {
        return new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * The top and sides come from the bars and cutout, and the bottom takes the larger of the bar
     * and keyboard insets: a 48 px navigation bar with a 900 px keyboard gives 900. CONSUMED keeps
     * children from padding for the same insets again, and requestApplyInsets makes the listener
     * run for the current insets rather than only on the next change.
     */
    static void respetaBarras(View v) {
        ViewCompat.setOnApplyWindowInsetsListener(v, (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.requestApplyInsets(v);
    }

    // Helpers.

    final Button botonSello(String txt) {
        Button b = new Button(c);
        // Uppercasing with Locale.ROOT keeps the label the same on every device locale, for
        // example the Turkish dotted i. setAllCaps(false) stops the platform from transforming it
        // a second time.
        b.setText(txt.toUpperCase(Locale.ROOT));
        b.setAllCaps(false);
        b.setTypeface(Marca.negra(c));
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        b.setLetterSpacing(0.30f);
        b.setTextColor(0xFFFBF4E6);
        GradientDrawable r = new GradientDrawable();
        r.setColor(0xFFB8331F);
        r.setStroke(dp(2), 0xFFD9A441);
        b.setBackground(r);
        // Removing the state list animator drops the default press elevation and shadow that would
        // otherwise animate around the custom background.
        b.setStateListAnimator(null);
        b.setMinHeight(dp(54));
        return b;
    }

    /**
     * relleno is raw pixels and is applied to all four sides. The content fills the width and
     * keeps its own height inside the translucent dark frame.
     */
    final FrameLayout columna(View contenido, int relleno) {
        FrameLayout f = new FrameLayout(c);
        f.setBackgroundColor(0x8C080A16);
        f.setPadding(relleno, relleno, relleno, relleno);
        f.addView(contenido, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return f;
    }

    /**
     * Converts dp to pixels with the display density and rounds, so dp(12) on a 2.75 density
     * screen gives 33.
     */
    final int dp(float v) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics()));
    }

    final TextView etiqueta(String s, float sp, int argb) {
        return texto(s, sp, argb, Marca.etiquetas(c));
    }

    /**
     * Gold rule anchoDp wide and 2 dp tall, sized for a LinearLayout parent.
     */
    final View filete(int anchoDp) {
        View v = new View(c);
        v.setBackgroundColor(0xFFD9A441);
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(anchoDp), dp(2)));
        return v;
    }

    /**
     * Pinta la accion con su toque, o la oculta.
     */
    final void ponAccion(String rotulo, Runnable alToque) {
        // If either the label or the handler is null, the link is hidden and its listener is
        // cleared, so the hidden view keeps no reference to an old Runnable.
        if (rotulo == null || alToque == null) {
            accion.setVisibility(android.view.View.GONE);
            accion.setOnClickListener(null);
        } else {
            accion.setText(rotulo);
            accion.setOnClickListener(v -> alToque.run());
            accion.setVisibility(android.view.View.VISIBLE);
        }
    }

    /**
     * radio is used as raw pixels, while the border is 1 dp. A filete of 0 means no border, so
     * fully transparent black cannot be used as a border colour.
     */
    final GradientDrawable redondo(int relleno, int filete, int radio) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(relleno);
        d.setCornerRadius(radio);
        if (filete != 0) {
            d.setStroke(dp(1), filete);
        }
        return d;
    }

    /**
     * The view is a square only if the caller gives it equal width and height; its size comes from
     * the caller's layout params.
     */
    final View rombo(int color) {
        View v = new View(c);
        v.setBackgroundColor(color);
        v.setRotation(45f);
        return v;
    }

    final View separador() {
        View v = new View(c);
        v.setBackgroundColor(0x59D9A441);
        v.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));
        return v;
    }

    /**
     * Sombra bajo el texto, sin caja de fondo.
     */
    final TextView sombreado(TextView t) {
        // Shadow with a 6 dp blur, shifted 1 dp down and not sideways, in mostly opaque black.
        t.setShadowLayer(dp(6), 0f, dp(1), 0xD9000000);
        return t;
    }

    final View tasa(String cifra, String rotulo) {
        LinearLayout l = new LinearLayout(c);
        l.setGravity(android.view.Gravity.BOTTOM);
        // Bottom gravity aligns the figure and the label along their lower edges. The label is
        // then padded 5 dp from the figure.
        l.addView(sombreado(texto(cifra, 16, 0xFFF0C870, Marca.titulos(c))));
        TextView v = sombreado(texto(rotulo, 16, 0xFFD8CDB6, Marca.texto(c)));
        v.setPadding(dp(5), 0, 0, 0);
        l.addView(v);
        return l;
    }

    final TextView texto(CharSequence s, float sp, int argb, Typeface tf) {
        TextView t = new TextView(c);
        t.setText(s);
        // Sizes are in sp, so every text built here follows the user's font scale.
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(argb);
        t.setTypeface(tf);
        return t;
    }
}
