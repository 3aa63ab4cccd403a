/*
 * Builds a full-screen loading overlay in code, lays it over the activity's content and removes it
 * once the game reports enough connections. muestra builds the view tree, attaches it, then starts
 * three independent chains on the main-thread Handler: sondea polls the game state every 500 ms,
 * cambiaGesto cycles the controller tutorial every 2.6 s and cambiaConsejo rotates tips every 9 s.
 * Each chain re-posts itself, and all three share the yendose flag, which stops them from
 * rescheduling once withdrawal begins. vete then clears every pending callback, fades the overlay
 * out and detaches it.
 */
package io.galdeno.lanzador;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.galdeno.R;

import java.util.List;

import org.json.JSONObject;

/**
 * Telón de carga con la marca SAND & STEEL mientras el juego arranca.
 *
 * Sondea el estado del juego cada medio segundo y se retira cuando hay
 * conexión con el servidor o, como mucho, pasados tres minutos.
 *
 * Todo va en el hilo de la interfaz; lo periódico va como tarea programada.
 */
public final class CargaGaldeNo {

    /**
     * Read by dp() and texto(), which the constructor calls while building views, so it must be
     * the first field assigned there.
     */
    private final Activity             actividad;
    /**
     * Bound to the main looper, so every posted task runs on the UI thread and may touch views
     * directly; vete empties it with removeCallbacksAndMessages.
     */
    private final Handler              hilo = new Handler(Looper.getMainLooper());
    /**
     * Root of the overlay; muestra adds it over the content and vete removes it from its parent.
     */
    private final FrameLayout          vista;
    private final TextView             consejoTxt, consejoEtiqueta;
    private final LinearLayout         consejoFila;
    private final TextView             gestoTitulo, gestoTexto;
    private final LinearLayout         gestoBloque;
    private final LinearLayout         puntos;
    private final TutorialMando        mando;
    private final TextView             etapa;
    /**
     * Loaded once in the constructor; when empty, the tip row is hidden, ponConsejo does nothing
     * and muestra never starts the tip rotation.
     */
    private final List<Consejos.Consejo> consejos;
    /**
     * True when the tip language code is "es"; ponGesto passes it to each step to pick its title
     * and text, so it must be set before the first ponGesto call.
     */
    private final boolean              es;
    /** Número del consejo que toca; se va turnando uno tras otro.  */
    private int                        turno;
    /** Paso del gesto del mando que se está mostrando. */
    private int                        paso;
    /**
     * Construction time; sondea measures the three-minute limit from here, not from when polling
     * starts.
     */
    private final long                 inicio = System.currentTimeMillis();

    /** Se activa al empezar a retirarse y corta las tareas periódicas. */
    private boolean                    yendose;

    private CargaGaldeNo(Activity act) {
        actividad = act;

        consejos  = Consejos.carga(act);

        vista = new FrameLayout(act);
        vista.setBackgroundColor(0xFF0D0F1A);
        // A clickable root consumes touch events, so taps on the overlay do not reach the game
        // views beneath it.
        vista.setClickable(true);

        // Fondo a pantalla completa.
        ImageView sala = new ImageView(act);
        sala.setImageResource(R.drawable.ss_sala);
        sala.setScaleType(ImageView.ScaleType.CENTER_CROP);
        vista.addView(sala, lleno());

        // Logo y nombre arriba a la izquierda.
        LinearLayout marca = new LinearLayout(act);
        marca.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(act);
        logo.setImageResource(R.drawable.ss_logo);
        marca.addView(logo, new LinearLayout.LayoutParams(dp(38), dp(38)));
        SpannableString sand = new SpannableString("SAND & STEEL");
        // Characters 7 to 11 of the twelve-character string form its second word, so only that
        // word takes the span colour; the end index 12 is exclusive.
        sand.setSpan(new ForegroundColorSpan(0xFFD9A441), 7, 12,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView nombre = texto(sand, 19, 0xFFF6EFE0);
        nombre.setTypeface(Marca.negra(act));
        nombre.setLetterSpacing(0.2f);
        // -2 is WRAP_CONTENT and -1 is MATCH_PARENT throughout this class.
        LinearLayout.LayoutParams ln =
                new LinearLayout.LayoutParams(-2, -2);
        ln.leftMargin = dp(10);
        marca.addView(nombre, ln);
        FrameLayout.LayoutParams lm =
                new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.TOP);
        lm.topMargin  = dp(20);
        lm.leftMargin = dp(28);
        vista.addView(marca, lm);

        es = "es".equals(IdiomaJuego.codigoConsejos(act));

        // Tutorial del mando: el esquema del gesto, su título, su texto y un
        // punto por cada paso.
        gestoBloque = new LinearLayout(act);
        gestoBloque.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable viñetaG = new GradientDrawable();
        viñetaG.setColor(0x8C080A16);
        viñetaG.setCornerRadius(dp(18));
        gestoBloque.setBackground(viñetaG);
        gestoBloque.setPadding(dp(14), dp(10), dp(22), dp(10));

        mando = new TutorialMando(act);
        gestoBloque.addView(mando, new LinearLayout.LayoutParams(dp(200), dp(96)));

        LinearLayout texto = new LinearLayout(act);
        texto.setOrientation(LinearLayout.VERTICAL);

        TextView gestoEtiqueta = texto(
                IdiomaJuego.tr("HOW TO PLAY", "CÓMO SE JUEGA"), 11, 0xFFD9A441);
        gestoEtiqueta.setTypeface(Marca.etiquetas(act));
        gestoEtiqueta.setLetterSpacing(0.25f);
        gestoEtiqueta.setGravity(Gravity.START);
        texto.addView(gestoEtiqueta);

        gestoTitulo = texto("", 19, 0xFFF0C870);
        gestoTitulo.setTypeface(Marca.negra(act));
        gestoTitulo.setGravity(Gravity.START);
        texto.addView(gestoTitulo);

        gestoTexto = texto("", 15, 0xFFF6EFE0);
        gestoTexto.setTypeface(Marca.texto(act));
        gestoTexto.setGravity(Gravity.START);
        gestoTexto.setMaxLines(3);
        texto.addView(gestoTexto,
                new LinearLayout.LayoutParams(dp(300), -2));

        puntos = new LinearLayout(act);
        // One dot per tutorial step; they get no background here, because ponGesto paints them, so
        // they must exist before its first call below.
        for (int i = 0; i < TutorialMando.PASOS.length; i++) {
            View punto = new View(act);
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(dp(6), dp(6));
            lp.rightMargin = dp(8);
            puntos.addView(punto, lp);
        }
        LinearLayout.LayoutParams lpP =
                new LinearLayout.LayoutParams(-2, -2);
        lpP.topMargin = dp(8);
        texto.addView(puntos, lpP);

        LinearLayout.LayoutParams lt =
                new LinearLayout.LayoutParams(-2, -2);
        lt.leftMargin = dp(12);
        gestoBloque.addView(texto, lt);

        FrameLayout.LayoutParams lg =
                new FrameLayout.LayoutParams(-2, -2,
                        Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        lg.topMargin = dp(70);
        vista.addView(gestoBloque, lg);

        // Shows step 0 at once; it needs es, mando, gestoTitulo, gestoTexto and puntos already
        // built, which is why it comes after them.
        ponGesto();

        // Banda inferior: etapa, barra y consejos.
        LinearLayout pie = new LinearLayout(act);
        pie.setOrientation(LinearLayout.VERTICAL);
        pie.setBackgroundColor(0xE006060A);

        // El filo dorado que remata la banda por arriba.
        View filo = new View(act);
        filo.setBackgroundColor(0x99D9A441);
        // Math.max keeps the line at least one pixel tall where dp(1) would round to 0, for
        // example at a density of 0.4.
        pie.addView(filo, new LinearLayout.LayoutParams(-1, Math.max(1, dp(1))));

        LinearLayout contenidoPie = new LinearLayout(act);
        contenidoPie.setOrientation(LinearLayout.VERTICAL);
        contenidoPie.setPadding(dp(32), dp(14), dp(32), dp(18));

        // Arriba: la etapa y, a su lado, una línea fina que ocupa el resto.
        LinearLayout fila = new LinearLayout(act);
        fila.setGravity(Gravity.CENTER_VERTICAL);

        etapa = texto(IdiomaJuego.tr("Starting the game…", "Abriendo el juego…"), 19, 0xFFF6EFE0);
        etapa.setTypeface(Marca.titulos(act));
        etapa.setShadowLayer(0f, 0f, 0f, 0);   // sin halo
        fila.addView(etapa);

        View filigrana = new View(act);
        filigrana.setBackgroundColor(0x59D9A441);
        // Zero width with weight 1 makes the line take whatever width the stage text leaves in the
        // row.
        LinearLayout.LayoutParams lf = new LinearLayout.LayoutParams(
                0, Math.max(1, dp(1)), 1f);
        lf.leftMargin = dp(14);
        fila.addView(filigrana, lf);

        contenidoPie.addView(fila, new LinearLayout.LayoutParams(-1, -2));

        // Barra indeterminada a ancho completo: no hay porcentaje que enseñar.
        ProgressBar barra = new ProgressBar(
                act, null, android.R.attr.progressBarStyleHorizontal);
        barra.setIndeterminate(true);
        barra.setIndeterminateTintList(
                ColorStateList.valueOf(0xFFD9A441));
        barra.setProgressBackgroundTintList(
                ColorStateList.valueOf(0x33D9A441));
        LinearLayout.LayoutParams lbar = new LinearLayout.LayoutParams(-1, -2);
        lbar.topMargin = dp(4);
        contenidoPie.addView(barra, lbar);

        consejoFila = new LinearLayout(act);
        consejoFila.setGravity(Gravity.TOP);

        consejoEtiqueta = texto("", 13, 0xFFFBF4E6);
        consejoEtiqueta.setTypeface(Marca.titulos(act));
        consejoEtiqueta.setShadowLayer(0f, 0f, 0f, 0);
        consejoEtiqueta.setBackgroundColor(0xFFB8331F);
        consejoEtiqueta.setPadding(dp(9), dp(3), dp(9), dp(3));
        consejoFila.addView(consejoEtiqueta, new LinearLayout.LayoutParams(-2, -2));

        // Con margen: la etiqueta se queda a la izquierda y necesita aire
        // respecto al texto.
        consejoTxt = texto("", 18, 0xFFEDE5D3);
        consejoTxt.setTypeface(Marca.texto(act));
        consejoTxt.setGravity(Gravity.START);   // el texto siempre desde su izquierda
        consejoTxt.setShadowLayer(0f, 0f, 0f, 0);
        consejoTxt.setLineSpacing(0f, 1.1f);
        // Weight 1 over zero width lets the tip text wrap within the space left after the label
        // and its margin.
        LinearLayout.LayoutParams lCt = new LinearLayout.LayoutParams(0, -2, 1f);
        lCt.leftMargin = dp(12);
        consejoFila.addView(consejoTxt, lCt);

        LinearLayout.LayoutParams lF = new LinearLayout.LayoutParams(-1, -2);
        lF.topMargin = dp(8);
        contenidoPie.addView(consejoFila, lF);

        // Sin consejos la fila no se muestra.
        if (consejos.isEmpty()) consejoFila.setVisibility(View.GONE);
        pie.addView(contenidoPie, new LinearLayout.LayoutParams(-1, -2));
        vista.addView(pie, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        // Shows the first tip immediately and leaves turno at 1, so the first rotation, 9 s later,
        // shows the second tip.
        ponConsejo();
    }

    /** El siguiente consejo, con su fundido entre medias.
     *  Se cambia solo, uno detrás de otro, recorriendo la lista entera. */
    private void cambiaConsejo() {
        // Checked because a tick may already be queued after sondea sets yendose but before vete
        // clears the handler; returning here also ends the chain.
        if (yendose) return;

        // The new tip is set only in the end action, once the row is fully transparent, so the
        // swap is never seen.
        consejoFila.animate().alpha(0f).setDuration(350).withEndAction(() -> {
            ponConsejo();
            consejoFila.animate().alpha(1f).setDuration(350).start();
        }).start();

        // Se vuelve a programar; ponConsejo da la vuelta a la lista.
        hilo.postDelayed(this::cambiaConsejo, 9_000);
    }

    /** El siguiente paso del gesto, con el mismo fundido. */
    private void cambiaGesto() {
        if (yendose) return;

        // Advances and wraps before fading; with four steps, paso goes from 3 back to 0.
        paso = (paso + 1) % TutorialMando.PASOS.length;
        gestoTitulo.animate().alpha(0f).setDuration(200).start();
        // Only gestoTexto's fade carries the end action; both fades last 200 ms, so the title is
        // already transparent when ponGesto swaps the content.
        gestoTexto.animate().alpha(0f).setDuration(200).withEndAction(() -> {
            ponGesto();
            gestoTitulo.animate().alpha(1f).setDuration(200).start();
            gestoTexto.animate().alpha(1f).setDuration(200).start();
        }).start();

        // The 2.6 s period includes the 400 ms of fading out and in, leaving about 2.2 s with each
        // step fully visible.
        hilo.postDelayed(this::cambiaGesto, 2_600);
    }

    private void ponGesto() {
        // paso always indexes inside PASOS, since it starts at 0 and cambiaGesto wraps it modulo
        // the length.
        TutorialMando.Paso p = TutorialMando.PASOS[paso];
        gestoTitulo.setText(p.titulo(es));
        gestoTexto .setText(p.texto (es));
        // Keeps the drawn gesture on the same step as the text.
        mando.paso(paso);

        for (int i = 0; i < puntos.getChildCount(); i++) {
            // Each dot gets a fresh oval drawable; only the dot at index paso takes the highlight
            // colour.
            GradientDrawable g = new GradientDrawable();
            g.setShape(GradientDrawable.OVAL);
            g.setColor(i == paso ? 0xFFD9A441 : 0x66F6EFE0);
            puntos.getChildAt(i).setBackground(g);
        }
    }

    private void ponConsejo() {
        if (consejos.isEmpty()) return;
        // Taking turno modulo the list size cycles through the tips in order: with three tips,
        // turno 0, 1, 2, 3 shows tips 0, 1, 2, 0.
        Consejos.Consejo c = consejos.get(turno % consejos.size());
        turno++;
        consejoEtiqueta.setText(c.etiqueta);
        consejoTxt.setText(c.texto);
    }

    private int dp(float d) {
        // Converts dp to whole pixels with the display density, rounded; at density 2.0, dp(38)
        // gives 76.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, d, actividad.getResources().getDisplayMetrics()));
    }

    private static FrameLayout.LayoutParams lleno() {
        return new FrameLayout.LayoutParams(-1, -1);
    }

    /** Se cuelga sobre la ventana del juego y arranca a sondear. */
    public static void muestra(Activity act) {
        // The constructor builds the whole view tree but starts no task; the periodic work begins
        // only here.
        CargaGaldeNo c = new CargaGaldeNo(act);
        act.addContentView(c.vista, lleno());
        // Polling starts on the next main-thread turn, while the first gesture and tip changes
        // wait one full period, since the constructor already showed the first of each.
        c.hilo.post(c::sondea);
        if (!c.consejos.isEmpty()) {
            c.hilo.postDelayed(c::cambiaConsejo, 9_000);
        }
        c.hilo.postDelayed(c::cambiaGesto, 2_600);
    }

    // ── La espera ────────────────────────────────────────────────────────

    /**
     * Consulta el número de conexiones del juego cada medio segundo y ajusta
     * la etapa. Con dos o más conexiones, o pasado el tiempo máximo, deja de
     * sondear y se retira.
     */
    private static final long SONDA   = 500;
    /**
     * 180,000 ms is three minutes.
     */
    private static final long MAXIMO  = 180_000;

    private void sondea() {
        if (yendose) return;

        int conexiones = 0;
        try {
            // A missing key yields 0, and any failure, from Nucleo.juego() or from parsing, is
            // swallowed and also counts as 0, so an unreadable state keeps waiting until the time
            // limit.
            conexiones = new JSONObject(Nucleo.juego()).optInt("conexiones");
        } catch (Throwable ignorado) {}

        // With 0 connections the stage text is left as it was.
        if (conexiones >= 1) {
            etapa.setText(conexiones >= 2
                    ? IdiomaJuego.tr("Almost there…", "Ya casi está…")
                    : IdiomaJuego.tr("Connecting to the server…", "Conectando con el servidor…"));
        }

        boolean listo = conexiones >= 2;
        boolean tiempoAgotado = System.currentTimeMillis() - inicio >= MAXIMO;

        if (listo || tiempoAgotado) {
            // Set before vete runs so that, during the 3 s grace, the gesture and tip chains stop
            // rescheduling; sondea itself returns here without re-posting.
            yendose = true;
            // Con la conexión hecha se espera 3 s antes de retirarse; si se
            // agotó el tiempo, se retira al momento.
            hilo.postDelayed(this::vete, listo ? 3_000 : 0);
            return;
        }

        // Re-posted only while not done, so a single poll chain stays alive.
        hilo.postDelayed(this::sondea, SONDA);
    }

    private TextView texto(CharSequence t, float sp, int color) {
        TextView v = new TextView(actividad);
        v.setText(t);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        v.setTextColor(color);
        v.setGravity(Gravity.CENTER);
        // Un halo oscuro para que se lea sobre cualquier fondo.
        v.setShadowLayer(dp(6), 0f, 0f, 0xFF000000);
        return v;
    }

    /** Se desvanece y se quita: el juego se queda con la ventana entera para él. */
    private void vete() {
        // Drops every pending poll, gesture and tip task before fading, so nothing updates the
        // views while they disappear.
        hilo.removeCallbacksAndMessages(null);
        vista.animate().alpha(0f).setDuration(600).withEndAction(() -> {
            // The parent is checked so that a view already detached is left alone.
            ViewGroup g = (ViewGroup) vista.getParent();
            if (g != null)
                g.removeView(vista);
        }).start();
    }
}
