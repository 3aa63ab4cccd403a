/*
 * Polls the native core for fortress war status and draws a translucent panel with a countdown and
 * a team scoreboard. lee runs on the main-thread handler while vivo is set: it passes the last
 * version to Nucleo.ftw, parses any reply into version, the clock fields and marcador, then calls
 * actualiza to decide visibility and redraw. alEstado tracks the control channel and sets enMundo,
 * which gates visibility. The countdown ticks locally between replies, from uptime elapsed since
 * the last read. instala builds the view, adds it to the layer, positions it and starts polling.
 */
package io.galdeno.lanzador;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class MarcadorFtwGaldeNo extends View {
    /**
     * Indexed by each row's team number, clamped into range so any value outside 0..4 reuses an
     * end color; for example team 7 gets index 4 and team -2 gets index 0.
     */
    private static final int[] COLORES_EQUIPO = {
            0xFFD9A441, 0xFFB8331F, 0xFF2F5E9E, 0xFF3E8E6A, 0xFF8A5BB0
    };

    /**
     * Polling and drawing state is only touched from this main-looper handler, so the fields need
     * no locking.
     */
    private final Handler hilo = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable, so removeCallbacks in onDetachedFromWindow cancels exactly the poll
     * that lee posted.
     */
    private final Runnable lee = this::lee;
    private final float escala;
    private final TextPaint rotulo = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint cifraReloj = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint nombre = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint cifra = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint filete = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sombra = new Paint();
    private final Paint punto = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rectangulo = new RectF();
    private final boolean es;
    private final boolean soportado;

    private Marcador marcador;
    /**
     * Starts at -1 before any reply; it is sent back on every poll and replaced only when a reply
     * carries "version".
     */
    private long version = -1;
    /**
     * Remaining milliseconds as reported at uptime relojEn; -1 means no countdown is shown.
     */
    private long relojMs = -1;
    private long relojEn;
    /**
     * Previous connected flag, so the order in alEstado goes out only when the channel goes from
     * disconnected to connected.
     */
    private boolean conectadoAntes;
    private boolean enMundo;
    /**
     * Set by arranca and cleared on detach; a lee already queued sees it cleared and stops
     * rescheduling.
     */
    private boolean vivo;

    private MarcadorFtwGaldeNo(Activity activity, float escala, CanalMando mando) {
        super(activity);
        this.escala = escala;
        es = "es".equals(IdiomaJuego.codigoConsejos(activity));
        boolean ok = true;

        rotulo.setTypeface(Marca.etiquetas(activity));
        rotulo.setColor(0xFFC9C0AE);
        rotulo.setTextSize(10 * escala);
        rotulo.setShadowLayer(2 * escala, 0, escala, 0xCC000000);

        cifraReloj.setTypeface(Marca.titulos(activity));
        cifraReloj.setColor(0xFFF0C870);
        cifraReloj.setTextSize(22 * escala);
        cifraReloj.setShadowLayer(3 * escala, 0, escala, 0xE0000000);

        nombre.setTypeface(Marca.texto(activity));
        nombre.setColor(0xFFF6EFE0);
        nombre.setTextSize(12 * escala);
        nombre.setShadowLayer(2 * escala, 0, escala, 0xCC000000);

        cifra.setTypeface(Marca.titulos(activity));
        cifra.setColor(0xFFF0C870);
        cifra.setTextSize(12 * escala);
        cifra.setShadowLayer(2 * escala, 0, escala, 0xCC000000);

        filete.setColor(0x59D9A441);
        filete.setStrokeWidth(Math.max(1, escala * 0.75f));

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Starts hidden; actualiza shows it only once in the world with a countdown or a
        // scoreboard.
        setVisibility(GONE);

        // Si el núcleo no ofrece la consulta, el marcador queda desactivado.
        try {
            // Only whether this call throws matters; the returned text is discarded.
            Nucleo.ftw(Long.MAX_VALUE);
        } catch (Throwable e) {
            ok = false;
        }
        // Gates both the polling in arranca and the order sent in alEstado.
        soportado = ok;
        // Hands alEstado to mando.escucha so connection changes drive visibility.
        mando.escucha(this::alEstado);
    }

    private void actualiza() {
        // For example, a clock that has run down to 0 with no scoreboard gives GONE even while in
        // the world.
        boolean mostrar = enMundo && (restante() > 0 || marcador != null);
        int meta = mostrar ? VISIBLE : GONE;
        // Visibility is set only when it changes, but invalidate runs on every call while shown,
        // so the countdown repaints once per poll.
        if (getVisibility() != meta) setVisibility(meta);
        if (mostrar) invalidate();
    }

    private void alEstado(CanalMando.Estado estado) {
        // Example: states arriving as disconnected, connected, connected send the order once, on
        // the second state.
        if (soportado && estado.conectado && !conectadoAntes) {
            orden(new byte[]{30, 1});
        }
        conectadoAntes = estado.conectado;

        // Being in the world needs both connected and listo; actualiza runs only when that flag
        // flips.
        boolean nuevo = estado.conectado && estado.listo;
        if (nuevo != enMundo) {
            enMundo = nuevo;
            actualiza();
        }
    }

    static MarcadorFtwGaldeNo instala(
            Activity activity,
            FrameLayout capa,
            MedidasGaldeNo medidas,
            CanalMando mando,
            int x,
            int y,
            int ancho,
            int alto
    ) {
        MarcadorFtwGaldeNo marcador = new MarcadorFtwGaldeNo(
                activity,
                medidas.escalaJuego,
                mando
        );
        capa.addView(marcador, new FrameLayout.LayoutParams(
                Math.max(1, ancho),
                Math.max(1, alto),
                Gravity.TOP | Gravity.START
        ));
        marcador.coloca(x, y, ancho, alto);
        marcador.arranca();
        return marcador;
    }

    private void interpreta(JSONObject json) {
        // The current version is the fallback, so a reply without the key keeps the old one.
        version = json.optLong("version", version);
        // A missing "reloj" clears the countdown; a present but non-numeric value also yields -1.
        relojMs = json.has("reloj") ? json.optLong("reloj", -1) : -1;
        // Stamped on every parsed reply, so restante measures elapsed time from this read.
        relojEn = SystemClock.uptimeMillis();

        JSONObject datos = json.optJSONObject("marcador");
        // An absent or non-object "marcador" hides the table, while the version and clock just
        // read are kept.
        if (datos == null) {
            marcador = null;
            return;
        }

        // Filled completely before being swapped in, so onDraw never sees a half-built table.
        Marcador siguiente = new Marcador();
        siguiente.primero = datos.optLong("primero");
        siguiente.segundo = datos.optLong("segundo");
        JSONArray filas = datos.optJSONArray("filas");
        for (int i = 0; filas != null && i < filas.length(); i++) {
            JSONObject fila = filas.optJSONObject(i);
            // Null rows are skipped; missing fields fall to the opt defaults of 0 or an empty
            // string.
            if (fila == null) continue;
            siguiente.filas.add(new Fila(
                    fila.optInt("equipo"),
                    fila.optLong("puntos"),
                    fila.optString("nombre")
            ));
        }
        marcador = siguiente;
    }

    private void lee() {
        if (!vivo) return;
        String json = null;
        try {
            // A throw from the core leaves json null, and a parse failure is swallowed, so a bad
            // reply keeps the previous state while actualiza and the next poll still run.
            json = Nucleo.ftw(version);
        } catch (Throwable ignored) {}
        if (json != null && !json.isEmpty()) {
            try {
                interpreta(new JSONObject(json));
            } catch (Exception ignored) {}
        }
        actualiza();
        // Reschedules itself, with the delay taken from RitmoSesion.sondeo(250); the chain ends
        // only when vivo is cleared or the callback is removed.
        hilo.postDelayed(lee, RitmoSesion.sondeo(250));
    }

    /**
     * Returns the reply's "ok" flag; any throw, including a reply that is not JSON, gives false.
     */
    private static boolean orden(byte[] datos) {
        try {
            return new JSONObject(Nucleo.orden(datos)).optBoolean("ok", false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Rounds up to whole seconds, so 1 ms shows 00:01; 3,725,000 ms is 3725 s, which gives 1 hour,
     * 62 % 60 = 2 minutes and 5 seconds, "1:02:05". Below one hour the hour field is dropped.
     */
    static String reloj(long ms) {
        long total = (ms + 999) / 1000;
        long horas = total / 3600;
        long minutos = (total / 60) % 60;
        long segundos = total % 60;
        return horas > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", horas, minutos, segundos)
                : String.format(Locale.ROOT, "%02d:%02d", minutos, segundos);
    }

    /**
     * Example: relojMs 10000 read 4000 ms ago gives 6000; after 12000 ms it stays at 0 instead of
     * going negative.
     */
    private long restante() {
        if (relojMs < 0) return -1;
        return Math.max(0, relojMs - (SystemClock.uptimeMillis() - relojEn));
    }

    /**
     * Called from both instala and onAttachedToWindow; the vivo guard keeps only one poll chain
     * running.
     */
    void arranca() {
        if (vivo) return;
        if (!soportado) return;
        vivo = true;
        hilo.post(lee);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        arranca();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared before removing callbacks, so a lee already in progress does not post again.
        vivo = false;
        hilo.removeCallbacks(lee);
        super.onDetachedFromWindow();
    }

    /**
     * Does nothing until the view has layout params, which is why instala calls it only after
     * addView.
     */
    void coloca(int x, int y, int ancho, int alto) {
        FrameLayout.LayoutParams salida = (FrameLayout.LayoutParams) getLayoutParams();
        if (salida == null) return;
        salida.width = Math.max(1, ancho);
        salida.height = Math.max(1, alto);
        salida.gravity = Gravity.TOP | Gravity.START;
        salida.leftMargin = x;
        salida.topMargin = y;
        setLayoutParams(salida);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float ancho = getWidth();
        float margen = 6 * escala;
        float derecha = ancho - margen;
        float x = margen;
        long restante = restante();
        // Panel height: margins and the title line, plus the clock line, plus the placings line
        // and 17 * escala per row. With escala 1, no clock and 2 rows: 12 + 13 + 6 + 51 = 82.
        float altura = margen * 2 + rotulo.getTextSize() * 1.3f;
        if (restante > 0) altura += cifraReloj.getTextSize() * 1.15f;
        if (marcador != null) {
            altura += margen + 17 * escala * (1 + marcador.filas.size());
        }

        // Dark at the right edge, fading to transparent at the left; rebuilt each draw from the
        // current width.
        sombra.setShader(new LinearGradient(ancho, 0, 0, 0,
                new int[]{0x8C080A16, 0x00080A16},
                null, Shader.TileMode.CLAMP));
        // Never taller than the view itself.
        rectangulo.set(0, 0, ancho, Math.min(getHeight(), altura));
        canvas.drawRect(rectangulo, sombra);

        // Every text is right-aligned at derecha by subtracting its measured width.
        float y = margen + rotulo.getTextSize();
        String titulo = IdiomaJuego.tr("FORTRESS WAR", "GUERRA DE FORTALEZA");
        canvas.drawText(titulo, derecha - rotulo.measureText(titulo), y, rotulo);
        y += rotulo.getTextSize() * 0.3f;
        // The rule spans the right three quarters of the inner width.
        canvas.drawLine(x + (derecha - x) * 0.25f, y, derecha, y, filete);

        if (restante > 0) {
            y += cifraReloj.getTextSize() * 1.05f;
            String texto = reloj(restante);
            canvas.drawText(texto, derecha - cifraReloj.measureText(texto), y, cifraReloj);
            y += cifraReloj.getTextSize() * 0.1f;
        }

        // Without a scoreboard only the title and the clock are drawn.
        if (marcador == null) return;

        float paso = 17 * escala;
        y += paso;
        String puesto1 = IdiomaJuego.tr("1st ", "1.º ") + marcador.primero;
        String puesto2 = IdiomaJuego.tr("2nd ", "2.º ") + marcador.segundo;
        String puestos = puesto1 + "  ·  " + puesto2;
        canvas.drawText(puestos, derecha - cifra.measureText(puestos), y, cifra);
        y += paso * 0.3f;
        canvas.drawLine(x + (derecha - x) * 0.25f, y, derecha, y, filete);

        float radio = 3.2f * escala;
        for (Fila fila : marcador.filas) {
            y += paso;
            // Rows stop once the baseline passes the bottom of the view.
            if (y > getHeight()) break;
            String puntos = String.valueOf(fila.puntos);
            float xPuntos = derecha - cifra.measureText(puntos);
            canvas.drawText(puntos, xPuntos, y, cifra);
            punto.setColor(COLORES_EQUIPO[Math.max(0, Math.min(COLORES_EQUIPO.length - 1, fila.equipo))]);
            float cx = x + radio;
            canvas.drawCircle(cx, y - nombre.getTextSize() * 0.32f, radio, punto);
            float izquierda = cx + radio + 4 * escala;
            // The name is cut with an ellipsis to fit between the dot and the points, less a 6 *
            // escala gap; the width never goes below 0.
            CharSequence texto = TextUtils.ellipsize(
                    fila.nombre,
                    nombre,
                    Math.max(0, xPuntos - 6 * escala - izquierda),
                    TextUtils.TruncateAt.END
            );
            canvas.drawText(texto, 0, texto.length(), izquierda, y, nombre);
        }
    }

    private static final class Marcador {
        final List<Fila> filas = new ArrayList<>();
        long primero;
        long segundo;
    }

    private static final class Fila {
        final int equipo;
        final long puntos;
        final String nombre;

        Fila(int equipo, long puntos, String nombre) {
            this.equipo = equipo;
            this.puntos = puntos;
            this.nombre = nombre;
        }
    }
}
