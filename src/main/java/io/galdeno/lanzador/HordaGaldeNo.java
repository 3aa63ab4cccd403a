/*
 * Builds and refreshes a Horde match overlay inside the caller's FrameLayout: a status panel
 * aligned to the right edge of a given area, and a card picker centred horizontally below the top
 * of the screen. instala first probes Nucleo.panel and builds nothing if that call throws;
 * otherwise it starts a polling loop on the main looper. Each lee tick reads the panel JSON
 * against the last seen version and keeps the latest "horda" object. While the horde is active, it
 * also asks the core for "horda" at most once a second, then repaints the HUD and the cards and
 * reschedules itself. Blink, leave and pick are sent as Nucleo.panelPide requests, and the screen
 * changes only through later panel reads, except that a picked card hides its picker at once.
 */
package io.galdeno.lanzador;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overlay de partida del modo Horda: HUD con el estado de la partida y selector de cartas.
 */
final class HordaGaldeNo {

    /** Ocho octantes como flechas, en sentido horario desde arriba. */
    private static final String[] FLECHAS = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};

    /** Estados del jefe según el campo "jefe" del panel. */
    private static final int JEFE_NADA = 0;
    /**
     * Warning state: the boss row shows "Boss in m:ss" built from jefeSeg, in gold, and the boss
     * bar stays hidden.
     */
    private static final int JEFE_AVISO = 1;
    /**
     * Live boss: the row shows jefePct as a percentage in red, and the bar is shown and filled
     * with that same value.
     */
    private static final int JEFE_VIVO = 2;

    private final Activity activity;
    private final float escala;
    private final boolean es;

    private final LinearLayout hud;
    private final TextView titulo;
    private final TextView reloj;
    private final TextView nivel;
    private final ProgressBar barraNivel;
    private final TextView cuenta;
    private final TextView barrera;
    private final ProgressBar barraBarrera;
    private final TextView jefe;
    private final ProgressBar barraJefe;
    private final TextView orbes;
    private final TextView extra;
    private final TextView salto;

    private final FrameLayout capaCartas;
    private final TextView tituloCartas;
    private final LinearLayout filaCartas;

    /**
     * Every tick and every view update runs on the main thread through this handler, so fields
     * such as horda, version and elegida are only touched from that thread.
     */
    private final Handler hilo = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is kept so that each postDelayed reschedules the same callback.
     */
    private final Runnable lee = this::lee;
    /**
     * Last version reported by the panel, passed back on the next read. It starts at 0 and keeps
     * its value when a reply carries no "version".
     */
    private long version;
    /**
     * Last non-null "horda" object. Replies without it leave the old one in place, so its
     * freshness is judged by its own "recibido" field.
     */
    private JSONObject horda;
    /** Último instante en que se pidió la horda al núcleo. */
    private long pedida;
    /** La oferta que se ha pintado: basta con comparar el JSON para saber si cambió. */
    private String ofertaPintada = "";
    /** Ya se pulsó una carta en esta oferta: se deja de recoger. */
    private boolean elegida;

    /**
     * Builds every view hidden. The order of the fila and barra calls matters because each one
     * appends straight to hud.
     */
    private HordaGaldeNo(Activity activity, FrameLayout caja, MedidasGaldeNo medidas,
                           DistribucionMando.Caja area) {
        this.activity = activity;
        escala = medidas.escalaJuego;
        es = "es".equals(IdiomaJuego.codigoConsejos(activity));
        EstiloVentana.carga(activity);

        hud = new LinearLayout(activity);
        hud.setOrientation(LinearLayout.VERTICAL);
        hud.setBackground(EstiloVentana.panel(escala));
        // A clickable view consumes touches, so taps on the panel do not reach views beneath it in
        // caja.
        hud.setClickable(true);
        int pad = EstiloVentana.px(escala, 10);
        hud.setPadding(pad, EstiloVentana.px(escala, 8), pad, pad);

        LinearLayout cabecera = new LinearLayout(activity);
        cabecera.setGravity(Gravity.CENTER_VERTICAL);
        titulo = EstiloVentana.texto(activity, escala, "", 13, 0xFFF0C870, Marca.titulos(activity));
        cabecera.addView(titulo, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        reloj = EstiloVentana.texto(activity, escala, "", 13, 0xFFF6EFE0, Marca.titulos(activity));
        cabecera.addView(reloj);
        hud.addView(cabecera);

        hud.addView(EstiloVentana.linea(activity),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        Math.max(1, Math.round(0.75f * escala))));

        // The call order here is the on-screen row order: level text and bar, kills and score,
        // barrier text and bar, boss text and bar, orbs, then the footer.
        nivel = fila(traduce("Level", "Nivel"));
        barraNivel = barra(0xFFD9A441);
        cuenta = fila("");
        barrera = fila(traduce("Barrier", "Barrera"));
        barraBarrera = barra(0xFF6FA8DC);
        jefe = fila("");
        barraJefe = barra(0xFFB8331F);
        orbes = fila("");
        orbes.setSingleLine(false);
        // Three lines match the at most three orbs that pintaHud writes, one per line.
        orbes.setMaxLines(3);
        extra = fila("");

        // Botón de salto con icono (horda/salto.png); sin arte cae a la palabra.
        LinearLayout botones = new LinearLayout(activity);
        botones.setGravity(Gravity.CENTER_VERTICAL);
        int ladoSalto = EstiloVentana.px(escala, 34);
        salto = new TextView(activity);
        salto.setGravity(Gravity.CENTER);
        salto.setTextColor(0xFFF6EFE0);
        salto.setTypeface(Marca.titulos(activity));
        salto.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * escala);
        salto.setShadowLayer(3f, 0f, 1f, 0xE0000000);
        // With the icon present, the button text stays empty, and pintaHud later uses that text
        // for the cooldown seconds. Without it, the text holds the word label.
        Bitmap icono = AssetsMando.de(activity, "horda/salto.png");
        if (icono != null) {
            salto.setBackground(new BitmapDrawable(activity.getResources(), icono));
        } else {
            salto.setText(traduce("Blink", "Salto"));
        }
        // The description is set in both cases, so the button keeps a spoken label even when the
        // icon replaces its text.
        salto.setContentDescription(traduce("Blink", "Salto"));
        salto.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            // pintaHud disables this button while saltoMs is positive, so taps only send the
            // request when blink is ready.
            pide("hordaDash", 0);
        });
        botones.addView(salto, new LinearLayout.LayoutParams(ladoSalto, ladoSalto));
        // A zero-width spacer with weight 1 takes up the free space and pushes the Leave button to
        // the right edge.
        botones.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        botones.addView(EstiloVentana.boton(activity, escala, traduce("Leave", "Abandonar"), false,
                        () -> pide("hordaLeave", 0)),
                new LinearLayout.LayoutParams(
                        EstiloVentana.px(escala, 80), EstiloVentana.px(escala, 24)));
        LinearLayout.LayoutParams lb = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lb.topMargin = EstiloVentana.px(escala, 6);
        hud.addView(botones, lb);

        // The width is the 210-unit size, or the area width if smaller but never below 170 units;
        // it is 210 units when area.w is 0. For example, if those sizes are 420 and 340 px and
        // area.w is 300, then max(300,340)=340 and min(420,340)=340.
        int w = Math.min(EstiloVentana.px(escala, 210),
                area.w > 0 ? Math.max(area.w, EstiloVentana.px(escala, 170))
                        : EstiloVentana.px(escala, 210));
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(
                w, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        // This is the right edge the panel aligns to: the area's right side, or the screen width
        // minus an 8-unit margin. For example, area.x 1000 and area.w 300 give 1300, so with w 340
        // the left margin is 960. The margin is clamped at 0 on narrow screens.
        int derecha = area.w > 0 ? area.x + area.w : medidas.ancho - EstiloVentana.px(escala, 8);
        hp.leftMargin = Math.max(0, derecha - w);
        hp.topMargin = Math.max(0, area.y);
        // The panel stays hidden until a tick finds a live horde.
        hud.setVisibility(View.GONE);
        caja.addView(hud, hp);

        // Selector de augments, centrado.
        capaCartas = new FrameLayout(activity);
        LinearLayout cuerpo = new LinearLayout(activity);
        cuerpo.setOrientation(LinearLayout.VERTICAL);
        cuerpo.setGravity(Gravity.CENTER_HORIZONTAL);
        tituloCartas = EstiloVentana.titulo(activity, escala, "");
        cuerpo.addView(tituloCartas,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        filaCartas = new LinearLayout(activity);
        filaCartas.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams fc = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fc.topMargin = EstiloVentana.px(escala, 6);
        cuerpo.addView(filaCartas, fc);
        capaCartas.addView(cuerpo, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP);
        // The picker starts 30% down the screen; for example, a height of 1080 puts its top at 324
        // px.
        cp.topMargin = Math.round(medidas.alto * 0.30f);
        capaCartas.setVisibility(View.GONE);
        caja.addView(capaCartas, cp);
    }

    /**
     * Builds a 0–100 horizontal bar with a dark rounded track and a coloured fill, appends it to
     * hud under the previous row, and returns it.
     */
    private ProgressBar barra(int color) {
        Activity a = activity;
        ProgressBar b = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        b.setMax(100);
        GradientDrawable fondo = new GradientDrawable();
        fondo.setColor(0xAA000000);
        fondo.setCornerRadius(2f * escala);
        fondo.setStroke(Math.max(1, Math.round(0.75f * escala)), 0x5CB8B2A4);
        GradientDrawable relleno = new GradientDrawable();
        relleno.setColor(color);
        relleno.setCornerRadius(2f * escala);
        // Clipping from START means the fill is revealed left to right as progress grows.
        ClipDrawable recorte = new ClipDrawable(relleno, Gravity.START,
                ClipDrawable.HORIZONTAL);
        LayerDrawable capas = new LayerDrawable(new Drawable[]{fondo, recorte});
        // ProgressBar finds its layers by these ids and sets the clip level on the one tagged
        // progress.
        capas.setId(0, android.R.id.background);
        capas.setId(1, android.R.id.progress);
        b.setProgressDrawable(capas);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, EstiloVentana.px(escala, 5));
        lp.topMargin = EstiloVentana.px(escala, 2);
        hud.addView(b, lp);
        return b;
    }

    /**
     * Builds one offer card. The "dios" flag switches to the legend background, gives the name a
     * gold colour and adds an extra eyebrow line.
     */
    private View carta(JSONObject oferta) {
        boolean dios = oferta.optBoolean("dios");
        LinearLayout carta = new LinearLayout(activity);
        carta.setOrientation(LinearLayout.VERTICAL);
        carta.setGravity(Gravity.CENTER_HORIZONTAL);
        Bitmap fondo = AssetsMando.de(activity, dios ? "horda/carta_leyenda.png" : "horda/carta.png");
        if (fondo != null) {
            carta.setBackground(new BitmapDrawable(activity.getResources(), fondo));
        } else {
            carta.setBackground(EstiloVentana.panel(escala));
        }
        int pad = EstiloVentana.px(escala, 14);
        carta.setPadding(pad, EstiloVentana.px(escala, 26), pad, EstiloVentana.px(escala, 14));

        TextView nombre = EstiloVentana.texto(activity, escala, oferta.optString("nombre"), 13,
                dios ? 0xFFF0C870 : 0xFFF6EFE0, Marca.titulos(activity));
        nombre.setGravity(Gravity.CENTER);
        nombre.setSingleLine(false);
        nombre.setMaxLines(2);
        carta.addView(nombre, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, EstiloVentana.px(escala, 34)));

        // For example, rango 0 gives "NEW", while rango 2 with rangoMax 5 gives "Rank 2 → 3  (max
        // 5)".
        int rango = oferta.optInt("rango");
        String eyebrow = rango == 0
                ? traduce("NEW", "NUEVO")
                : traduce("Rank ", "Rango ") + rango + " → " + (rango + 1)
                        + "  (max " + oferta.optInt("rangoMax") + ")";
        if (dios) eyebrow += "\n" + traduce("GAME CHANGER", "CAMBIA LA PARTIDA");
        TextView eye = EstiloVentana.texto(activity, escala, eyebrow, 11, 0xFFD9A441,
                Marca.etiquetas(activity));
        eye.setGravity(Gravity.CENTER);
        eye.setSingleLine(false);
        eye.setMaxLines(2);
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ep.topMargin = EstiloVentana.px(escala, 8);
        carta.addView(eye, ep);

        TextView desc = EstiloVentana.texto(activity, escala, oferta.optString("texto"), 11,
                0xFFF6EFE0, Marca.texto(activity));
        desc.setGravity(Gravity.CENTER_HORIZONTAL);
        desc.setSingleLine(false);
        desc.setMaxLines(7);
        desc.setEllipsize(TextUtils.TruncateAt.END);
        // Zero height with weight 1 lets the description fill whatever height is left in the
        // fixed-size card; longer text ends in an ellipsis after 7 lines.
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        dp.topMargin = EstiloVentana.px(escala, 6);
        carta.addView(desc, dp);
        return carta;
    }

    /**
     * Appends a text row to hud under the previous child and returns it for later updates.
     */
    private TextView fila(String texto) {
        Activity a = activity;
        TextView t = EstiloVentana.texto(a, escala, texto, 11, 0xFFF6EFE0,
                Marca.texto(a));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = EstiloVentana.px(escala, 3);
        hud.addView(t, lp);
        return t;
    }

    /** Instala el HUD solo si el núcleo responde al panel. */
    static void instala(Activity activity, FrameLayout caja, MedidasGaldeNo medidas,
                        DistribucionMando.Caja area) {
        try {
            // This is a probe read with the largest version. If it throws anything, the method
            // returns before any view is built or any tick is scheduled.
            Nucleo.panel(Long.MAX_VALUE);
        } catch (Throwable t) {
            return;
        }
        HordaGaldeNo g = new HordaGaldeNo(activity, caja, medidas, area);
        // The first tick is posted rather than run directly, so it happens on the next pass of the
        // main loop.
        g.hilo.post(g.lee);
    }

    // ---- sondeo periódico del panel ----------------

    private void lee() {
        // Once the activity is finishing or destroyed the loop ends and is not rescheduled.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        String json = null;
        try {
            // Any failure leaves json null, and a null or empty reply leaves version and horda
            // untouched; the tick still goes on to repaint and reschedule.
            json = Nucleo.panel(version);
        } catch (Throwable ignorado) {
        }
        if (json != null && !json.isEmpty()) {
            try {
                JSONObject o = new JSONObject(json);
                // The current version is the default, so a reply without the field does not reset
                // it to 0.
                version = o.optLong("version", version);
                JSONObject h = o.optJSONObject("horda");
                if (h != null) horda = h;
            } catch (Exception ignorado) {
            }
        }
        long ahora = System.currentTimeMillis();
        // The horde counts as live only when it is active and was received less than 5 s ago. For
        // example, with recibido at 10,000 ms, it is live at 14,999 but not at 15,000, and then
        // both overlays hide.
        boolean viva = horda != null && horda.optBoolean("activa")
                && ahora - horda.optLong("recibido") < 5_000;
        // Mientras la horda está activa, se pide al núcleo como mucho una vez por segundo.
        if (horda != null && horda.optBoolean("activa")
                && ahora - pedida >= 1_000) {
            // The timestamp is stored before the request, so a failing request is still retried
            // only once a second.
            pedida = ahora;
            pide("horda", 0);
        }
        pintaHud(viva, ahora);
        pintaCartas(viva);
        // Rescheduling happens on every tick that passes the finishing check, whether or not the
        // read succeeded.
        hilo.postDelayed(lee, RitmoSesion.sondeo(250));
    }

    /**
     * Errors are swallowed and nothing comes back; the outcome only shows up in later panel reads.
     */
    private void pide(String accion, long arg) {
        try {
            Nucleo.panelPide(accion, arg);
        } catch (Throwable ignorado) {
        }
    }

    /**
     * El selector se muestra mientras haya oferta y no se haya elegido carta.
     * Se rehace solo cuando llega una oferta distinta a la ya dibujada.
     */
    private void pintaCartas(boolean viva) {
        // When the horde is not live, the offer is treated as absent, so the signature becomes ""
        // and a later reappearance of the same offer counts as new.
        org.json.JSONArray oferta = viva ? horda.optJSONArray("oferta") : null;
        boolean hay = oferta != null && oferta.length() > 0;
        String firma = hay ? oferta.toString() : "";
        // A changed signature resets elegida and rebuilds the cards. While the same offer keeps
        // arriving after a pick, the picker stays hidden.
        if (!firma.equals(ofertaPintada)) {
            ofertaPintada = firma;
            elegida = false;
            if (hay) rehaceCartas(oferta);
        }
        setVisible(capaCartas, hay && !elegida);
    }

    /**
     * Hides the panel and stops when the horde is not live; otherwise it refreshes every row from
     * horda.
     */
    private void pintaHud(boolean viva, long ahora) {
        setVisible(hud, viva);
        if (!viva) return;
        JSONObject h = horda;

        titulo.setText(traduce("Roc Horde", "Horda de Roc") + " · " + traduce("Phase ", "Fase ") + h.optInt("etapa"));
        // Entre lecturas el reloj avanza localmente, como mucho 5 s.
        long derivados = Math.max(0, Math.min(5, (ahora - h.optLong("recibido")) / 1000));
        reloj.setText(reloj(h.optLong("segundos") + derivados));

        nivel.setText(traduce("Level ", "Nivel ") + h.optInt("nivel") + " / " + h.optInt("nivelMax"));
        barraNivel.setProgress(h.optInt("pct"));

        cuenta.setText(traduce("Kills ", "Muertes ") + h.optLong("muertes") + "   ·   "
                + traduce("Score ", "Puntos ") + h.optLong("puntos"));

        // The barrier rows are shown only when escudoMax is positive, which also keeps the
        // division below from using zero.
        boolean hayBarrera = h.optLong("escudoMax") > 0;
        barrera.setVisibility(hayBarrera ? View.VISIBLE : View.GONE);
        barraBarrera.setVisibility(hayBarrera ? View.VISIBLE : View.GONE);
        if (hayBarrera) {
            barrera.setText(traduce("Barrier ", "Barrera ") + h.optLong("escudo") + " / " + h.optLong("escudoMax"));
            // For example, escudo 30 of 120 gives 25. The value is capped at 100 if escudo goes
            // over the maximum.
            barraBarrera.setProgress((int) Math.min(100, h.optLong("escudo") * 100
                    / h.optLong("escudoMax")));
        }

        int jefe = h.optInt("jefe");
        // Any nonzero value shows the row, but only values 1 and 2 write its text; the bar shows
        // only for 2.
        this.jefe.setVisibility(jefe != HordaGaldeNo.JEFE_NADA ? View.VISIBLE : View.GONE);
        barraJefe.setVisibility(jefe == HordaGaldeNo.JEFE_VIVO ? View.VISIBLE : View.GONE);
        if (jefe == HordaGaldeNo.JEFE_AVISO) {
            this.jefe.setText(traduce("Boss in ", "Jefe en ") + reloj(h.optLong("jefeSeg")));
            this.jefe.setTextColor(0xFFF0C870);
        } else if (jefe == HordaGaldeNo.JEFE_VIVO) {
            this.jefe.setText(traduce("Boss ", "Jefe ") + h.optInt("jefePct") + "%");
            this.jefe.setTextColor(0xFFC92F33);
            barraJefe.setProgress(h.optInt("jefePct"));
        }

        JSONArray lista = h.optJSONArray("orbes");
        StringBuilder txt = new StringBuilder();
        // Only the first three array entries are examined, and null ones among them are skipped,
        // so fewer than three lines can appear.
        for (int i = 0; lista != null && i < lista.length() && i < 3; i++) {
            JSONObject o = lista.optJSONObject(i);
            if (o == null) continue;
            if (txt.length() > 0) txt.append('\n');
            // floorMod keeps the index in 0–7 for any rumbo; for example, -1 maps to 7 (↖) and 9
            // to 1 (↗).
            txt.append(FLECHAS[Math.floorMod(o.optInt("rumbo"), 8)])
                    .append("  ").append(o.optString("nombre"))
                    .append("  ").append(o.optInt("metros")).append(" m");
        }
        orbes.setText(txt);
        orbes.setVisibility(txt.length() > 0 ? View.VISIBLE : View.GONE);

        StringBuilder pie = new StringBuilder();
        int pendientes = h.optInt("pendientes");
        // The count appears only when more than one augment is pending.
        if (pendientes > 1) pie.append(pendientes).append(traduce(" augments to pick", " aumentos por elegir"));
        long silk = h.optLong("silk");
        if (silk > 0) pie.append(pie.length() > 0 ? "   ·   " : "").append("+").append(silk).append(" silk");
        extra.setText(pie);
        extra.setTextColor(0xFF6FD3A0);
        extra.setVisibility(pie.length() > 0 ? View.VISIBLE : View.GONE);

        // A zero or negative saltoMs means blink is ready: the button goes fully opaque and
        // enabled, otherwise it is dimmed and disabled.
        boolean listo = h.optInt("saltoMs") <= 0;
        salto.setAlpha(listo ? 1f : 0.45f);
        salto.setEnabled(listo);
        if (AssetsMando.de(activity, "horda/salto.png") != null) {
            // Seconds are rounded up, so 1500 ms gives 2 and 1 ms gives 1. This runs only when the
            // icon exists, because otherwise the text holds the word label.
            salto.setText(listo ? "" : String.valueOf((h.optInt("saltoMs") + 999) / 1000));
        }
    }

    /**
     * Replaces every card with the given offer and puts the pending count in the title when more
     * than one augment waits.
     */
    private void rehaceCartas(org.json.JSONArray oferta) {
        int pendientes = horda.optInt("pendientes");
        tituloCartas.setText(traduce("Level up! Choose an augment", "¡Subes de nivel! Elige un aumento")
                + (pendientes > 1 ? "  (" + pendientes + ")" : ""));
        filaCartas.removeAllViews();
        int ancho = EstiloVentana.px(escala, 150);
        int alto = EstiloVentana.px(escala, 214);
        for (int i = 0; i < oferta.length(); i++) {
            JSONObject o = oferta.optJSONObject(i);
            if (o == null) continue;
            View carta = carta(o);
            // idx is the position in the offer array, counting skipped null entries, so the pick
            // refers to that array position.
            final int idx = i;
            carta.setOnClickListener(v -> {
                // A second tap on any card of the same offer is ignored once a pick has been sent.
                if (elegida) return;
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                elegida = true;
                pide("hordaPick", idx);
                // The picker hides immediately, without waiting for the next panel read.
                setVisible(capaCartas, false);
            });
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ancho, alto);
            cp.leftMargin = cp.rightMargin = EstiloVentana.px(escala, 5);
            filaCartas.addView(carta, cp);
        }
    }

    /**
     * For example, 125 gives "2:05", and negative values clamp to "0:00". Locale.ROOT keeps the
     * digits independent of the device language.
     */
    private static String reloj(long segundos) {
        segundos = Math.max(0, segundos);
        return String.format(Locale.ROOT, "%d:%02d", segundos / 60, segundos % 60);
    }

    private String traduce(String en, String enEs) {
        return IdiomaJuego.tr(en, enEs);
    }

    private static void setVisible(View v, boolean visible) {
        int r = visible ? View.VISIBLE : View.GONE;
        // Visibility is written only when it changes, which avoids repeated calls on every tick.
        if (v.getVisibility() != r) v.setVisibility(r);
    }
}
