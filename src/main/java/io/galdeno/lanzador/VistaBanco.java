/*
 * Builds the full-screen graphics-test screen and lets the caller drive it through three stages.
 * The constructor lays a room image under a top-left brand header and a bottom panel, which holds
 * the title, the status text, an indeterminate bar, a hidden results list and a row with Skip and
 * a hidden Continue. muestraEspadas() fades the room image out so whatever is drawn behind becomes
 * visible. probando() then updates the title and the bar for each mode under test. resultado()
 * ends the run: it brings the image back dimmed, hides the status, bar and Skip, fills the results
 * list and reveals Continue.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.galdeno.R;

import java.util.List;
import java.util.Locale;

/** La cara del banco de pruebas: la elección del modo gráfico. */
final class VistaBanco extends PielLanzador {
    private final ImageView sala;
	private final TextView titulo;
	private final LinearLayout resultados;
    /** Rótulo «Saltar»; se oculta al mostrar los resultados. */
    final TextView saltar;
    final Button continuar;

    VistaBanco(Context c, boolean avisoD3d) {
        super(c);

        FrameLayout fondo_raiz = new FrameLayout(c);
        // A clickable root consumes touches that land on empty areas, so they do not reach views
        // underneath this screen.
        fondo_raiz.setClickable(true);
        raiz = fondo_raiz;

        sala = new ImageView(c);
        sala.setImageResource(R.drawable.ss_sala);
        sala.setScaleType(ImageView.ScaleType.CENTER_CROP);
        sala.setBackgroundColor(0xFF0D0F1A);
        fondo_raiz.addView(sala, lleno());

        LinearLayout cabecera = new LinearLayout(c);
        cabecera.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icono = new ImageView(c);
        icono.setImageResource(R.drawable.ss_logo);
        cabecera.addView(icono, new LinearLayout.LayoutParams(dp(34), dp(34)));
        SpannableString marca_s = new SpannableString("SAND & STEEL");
        // Indices 7 to 12 of "SAND & STEEL" cover exactly "STEEL", which gets the gold colour
        // while "SAND &" keeps the base colour.
        marca_s.setSpan(new ForegroundColorSpan(0xFFD9A441), 7, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView marca_tv = sombreado(texto(marca_s, 17, 0xFFF6EFE0, Marca.negra(c)));
        marca_tv.setLetterSpacing(0.2f);
        LinearLayout.LayoutParams lm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lm.leftMargin = dp(10);
        cabecera.addView(marca_tv, lm);
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        clp.topMargin = dp(16);
        clp.leftMargin = dp(24);
        fondo_raiz.addView(cabecera, clp);

        LinearLayout contenido = new LinearLayout(c);
        contenido.setOrientation(LinearLayout.VERTICAL);
        contenido.setGravity(Gravity.CENTER_HORIZONTAL);
        // Bottom-to-top gradient from mostly opaque to fully transparent, so the text sits on a
        // dark band that fades into the image above it.
        contenido.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
            new int[]{0xE6080A16, 0xB3080A16, 0x00080A16}));
        contenido.setPadding(dp(24), dp(42), dp(24), dp(14));

        LinearLayout columna = new LinearLayout(c);
        columna.setOrientation(LinearLayout.VERTICAL);

        TextView eyebrow = sombreado(etiqueta(IdiomaJuego.tr("GRAPHICS TEST", "PRUEBA DE GRÁFICOS"), 11, 0xFFD9A441));
        eyebrow.setLetterSpacing(0.25f);
        columna.addView(eyebrow);

        titulo = sombreado(texto(IdiomaJuego.tr("Getting the test ready…", "Preparando la prueba…"), 19, 0xFFF0C870, Marca.negra(c)));
        columna.addView(titulo, ancho(dp(2)));

        // Chosen on the inherited es flag; when avisoD3d is set, a sentence is appended saying the
        // game keeps downloading during the test.
        textoEstado.setText(es
            ? "Estamos viendo qué modo gráfico va mejor en tu dispositivo, con unas espadas girando. Tarda alrededor de un minuto y no hace falta tocar nada." + (avisoD3d ? " La descarga del juego sigue mientras tanto." : "")
            : "We're checking which graphics mode runs best on your device, with some spinning swords. It takes about a minute and you don't need to touch anything." + (avisoD3d ? " The game keeps downloading in the meantime." : ""));
        textoEstado.setTextColor(0xFFF6EFE0);
        textoEstado.setVisibility(View.VISIBLE);
        sombreado(textoEstado);
        columna.addView(textoEstado, ancho(dp(8)));

        barra.setVisibility(View.VISIBLE);
        // The bar stays indeterminate until the first probando() call switches it to a real value.
        barra.setIndeterminate(true);
        columna.addView(barra, ancho(dp(6)));

        // Una línea por modo probado; se rellena en resultado().
        resultados = new LinearLayout(c);
        resultados.setOrientation(LinearLayout.VERTICAL);
        resultados.setVisibility(View.GONE);
        columna.addView(resultados, ancho(dp(8)));

        LinearLayout fila = new LinearLayout(c);
        fila.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        saltar = sombreado(etiqueta(IdiomaJuego.tr("Skip", "Saltar"), 14, 0xFFC9C0AE));
        saltar.setLetterSpacing(0.15f);
        saltar.setGravity(Gravity.CENTER_VERTICAL);
        saltar.setMinHeight(dp(48));
        saltar.setPadding(dp(18), dp(12), dp(8), dp(12));
        continuar = botonSello(IdiomaJuego.tr("Continue", "Continuar"));
        continuar.setVisibility(View.GONE);
        fila.addView(continuar, new LinearLayout.LayoutParams(dp(220), ViewGroup.LayoutParams.WRAP_CONTENT));
        fila.addView(saltar);
        columna.addView(fila, ancho(0));
        // The column is capped at 620dp and never wider than the screen minus the 24dp side
        // paddings; on a 360dp-wide screen it gets 312dp.
        contenido.addView(columna, new LinearLayout.LayoutParams(Math.min(dp(620), c.getResources().getDisplayMetrics().widthPixels - dp(48)), ViewGroup.LayoutParams.WRAP_CONTENT));
        fondo_raiz.addView(contenido, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /** Funde la imagen de la sala y la oculta para dejar ver las espadas. */
    void muestraEspadas() {
        // Skips the fade if the image is already hidden, so a repeated call does not restart the
        // animation.
        if (sala.getVisibility() != View.VISIBLE) return;
        // Once the 600ms fade ends, GONE removes the image entirely instead of leaving an
        // invisible view in place.
        sala.animate().alpha(0f).setDuration(600L)
            .withEndAction(() -> sala.setVisibility(View.GONE)).start();
    }

    /** Título y progreso del modo que se está probando. */
    void probando(int n, int total, TraductorD3D p) {
        // A null mode gives an empty label, so the title still formats with a blank final part.
        String etiqueta = p == null ? "" : p.rotulo(es);
        titulo.setText(String.format(Locale.US,
            IdiomaJuego.tr("Testing %d of %d · %s", "Probando %d de %d · %s"), n, total, etiqueta));
        barra.setIndeterminate(false);
        // Progress counts the modes already finished. With n=3 and total=4 it is 2*1000/4 = 500.
        // The max() calls keep n=0 at 0 and avoid dividing by zero when total is 0.
        barra.setProgress(Math.max(0, n - 1) * 1000 / Math.max(1, total));
    }

    /** El informe: el título, una línea por modo y Continuar. */
    void resultado(String titulo, List<String> lineas) {
        // La sala vuelve a la vista, algo atenuada.
        sala.animate().cancel();
        // Cancelling first stops a fade still in progress, so its end action does not hide the
        // image again. The alpha is reset because the fade may have left it at 0.
        sala.setAlpha(0.85f);
        sala.setVisibility(View.VISIBLE);
        this.titulo.setText(titulo);
        textoEstado.setVisibility(View.GONE);
        barra.setVisibility(View.GONE);
        saltar.setVisibility(View.GONE);
        // Clearing first makes each call replace the list instead of appending to a previous
        // report.
        resultados.removeAllViews();
        for (String l : lineas) {
            // Lines containing "✗" are drawn in the dimmer beige; all others use the bright
            // colour.
            boolean falla = l.contains("✗");
            TextView tv = sombreado(texto(l, 16,
                falla ? 0xFFD8CDB6 : 0xFFF6EFE0, Marca.texto(c)));
            resultados.addView(tv);
        }
        resultados.setVisibility(View.VISIBLE);
        continuar.setVisibility(View.VISIBLE);
    }
}
