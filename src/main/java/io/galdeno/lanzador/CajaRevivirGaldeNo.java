/*
 * Draws the resurrection dialog: muestra receives the list of CanalMando.BotonRevivir and fades
 * the view in or out, and onDraw scales the PNG frame to the view and lays the plates out in a
 * row. Each draw also rebuilds placas, the hit areas that onTouchEvent checks, so touches only
 * find plates after at least one draw. A plate is dimmed while pressed. Lifting the finger on that
 * same plate sends its button id through Pulsa and locks further touches for 2 s.
 */
package io.galdeno.lanzador;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Ventana para elegir cómo resucitar: el marco del PNG y un botón por cada opción recibida. */
final class CajaRevivirGaldeNo extends View {

    /**
     * Receives the boton field of the chosen BotonRevivir, not its position in the row.
     */
    interface Pulsa { void boton(int id); }

    private final Paint pinta = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final TextPaint titulo = new TextPaint(Paint.ANTI_ALIAS_FLAG), rotulo = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Bitmap marco, placa;
    private final Pulsa pulsa;
    private final String textoTitulo;

    private final RectF destino = new RectF();
    /** Bloquea nuevos toques durante 2 s tras pulsar un botón. */
    private boolean pulsada;
    /**
     * botones holds BotonRevivir items in the order received; placas holds their RectF hit areas
     * in the same order, rebuilt on each draw.
     */
    private final List botones = new ArrayList(), placas = new ArrayList();
    /** Índice de la placa apretada, o -1. */
    private int apretada = -1;
    /** True while the fade-out runs; the old buttons stay drawn until it ends. */
    private boolean cerrando;

    CajaRevivirGaldeNo(Activity a, Pulsa pulsa) {
        super(a);
        this.pulsa = pulsa;
        marco = AssetsMando.de(a, "ventana/revivir_marco.png");
        placa = AssetsMando.de(a, "ventana/revivir_boton.png");

        IdiomaJuego.codigoConsejos(a);
        textoTitulo = IdiomaJuego.tr("Choose a method to resurrect yourself.", "Elige cómo resucitar.");

        titulo.setTypeface(Marca.titulos(a));
        titulo.setColor(0xFFF0C870);
        titulo.setShadowLayer(3, 0, 1, 0xE0000000);

        rotulo.setTypeface(Marca.titulos(a));
        rotulo.setColor(0xFFF6EFE0);
        rotulo.setShadowLayer(3, 0, 1, 0xE0000000);

        setLayerType(LAYER_TYPE_SOFTWARE, null); // capa software para las sombras del texto
        setVisibility(GONE);
    }

    /** Muestra los botones; con la lista vacía se cierra. Si no cambia nada, no se toca. */
    void muestra(List botones) {
        // While closing, only another empty list is ignored, so a non-empty one reopens during the
        // fade; otherwise an equal list returns before the pressed state or fade is touched.
        if (cerrando ? botones.isEmpty() : iguales(botones)) return;
        boolean abre = !botones.isEmpty();
        // The old buttons are kept while closing so the fade-out still shows them; the end action
        // clears them.
        cerrando = !abre && getVisibility() == VISIBLE;
        if (!cerrando) { this.botones.clear(); this.botones.addAll(botones); }
        apretada = -1;
        pulsada = false;
        // Stops any fade in progress before the new one starts.
        animate().cancel();
        if (abre) {
            // A hidden view starts fully transparent so the fade always begins from zero.
            if (getVisibility() != VISIBLE) { setAlpha(0f); setVisibility(VISIBLE); }
            animate().alpha(1f).setDuration(150);
        } else if (getVisibility() == VISIBLE) {
            animate().alpha(0f).setDuration(150).withEndAction(() -> {
                cerrando = false;
                this.botones.clear();
                setVisibility(GONE);
            });
        }
        invalidate();
    }

    private boolean iguales(List otra) {
        if (otra.size() != botones.size()) return false;
        for (int i = 0; i < otra.size(); i++) {
            CanalMando.BotonRevivir a = (CanalMando.BotonRevivir) otra.get(i);
            CanalMando.BotonRevivir b = (CanalMando.BotonRevivir) botones.get(i);
            // Equal means the same ids and texts in the same order.
            if (a.boton != b.boton || !a.texto.equals(b.texto)) return false;
        }
        return true;
    }

    @Override protected void onDraw(Canvas canvas) {
        if (botones.isEmpty()) return;
        // Example: a 512 px wide view gives s = 0.5, so each plate is drawn 107 by 66 px.
        float s = getWidth() / 1024f; // escala respecto al lienzo de 1024 px del PNG
        if (marco != null) {
            destino.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(marco, null, destino, pinta);
        }
        // En fila, con la última acabando en x = 892 del lienzo.
        placas.clear();
        // Example with two buttons at s = 1: ancho = 2 * 214 + 10 = 438, so the row starts at x =
        // 454 and ends at 892, and top = 119 - 66 = 53.
        float w = 214 * s, h = 132 * s, top = 119 * s - h / 2f;
        float ancho = botones.size() * w + (botones.size() - 1) * 10 * s;
        float x = 892 * s - ancho;
        for (int i = 0; i < botones.size(); i++) {
            RectF r = new RectF(x, top, x + w, top + h);
            placas.add(r);
            pinta.setAlpha(i == apretada ? 150 : 255);
            if (placa != null) canvas.drawBitmap(placa, null, r, pinta);
            pinta.setAlpha(255);
            rotulo.setTextSize(30 * s);
            String letrero = ((CanalMando.BotonRevivir) botones.get(i)).texto;
            escribe(canvas, letrero, rotulo, r.left + 18 * s, r.right - 18 * s, r.top, r.bottom);
            x += w + 10 * s;
        }
        titulo.setTextSize(34 * s);
        // The title fills the space from x = 140 to 10 px left of the first plate; placas is not
        // empty here because onDraw returned early on an empty list.
        escribe(canvas, textoTitulo, titulo, 140 * s, ((RectF) placas.get(0)).left - 10 * s, 39 * s, 199 * s);
    }

    /** Escribe el texto centrado en la caja, reduciendo el tamaño hasta que quepa o llegue a 8 px. */
    private static void escribe(Canvas canvas, String s, TextPaint pt, float x0, float x1, float top, float bottom) {
        int ancho = Math.max(1, (int) (x1 - x0));
        StaticLayout l = linea(s, pt, ancho);
        // Each pass shrinks the size by 10%, e.g. 30, 27, 24.3, with the width fixed so the text
        // rewraps, until it fits the height or reaches 8 px.
        while (l.getHeight() > bottom - top && pt.getTextSize() > 8) {
            pt.setTextSize(pt.getTextSize() * 0.9f);
            l = linea(s, pt, ancho);
        }
        canvas.save();
        // Centres the block vertically in the box; horizontal centring comes from the layout
        // alignment.
        canvas.translate(x0, (top + bottom) / 2f - l.getHeight() / 2f);
        l.draw(canvas);
        canvas.restore();
    }

    private static StaticLayout linea(String s, TextPaint pt, int ancho) {
        return StaticLayout.Builder.obtain(s, 0, s.length(), pt, ancho)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setIncludePad(false).build();
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Every touch is consumed, even an ignored one, so it never reaches the views behind the
        // dialog.
        if (botones.isEmpty() || pulsada || cerrando) return true;
        // Uses the rectangles from the last draw; -1 means outside every plate.
        int i = placaEn(e.getX(), e.getY());
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: case MotionEvent.ACTION_MOVE:
                if (i != apretada) { apretada = i; invalidate(); }
                break;
            case MotionEvent.ACTION_UP:
                // Fires only when lifting on the plate still marked pressed; sliding onto another
                // plate moves the mark instead.
                if (i >= 0 && i == apretada) {
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    pulsada = true;
                    pulsa.boton(((CanalMando.BotonRevivir) botones.get(i)).boton);
                    // The lock also clears earlier if muestra is called again.
                    postDelayed(() -> pulsada = false, 2000);
                }
                apretada = -1;
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                apretada = -1;
                invalidate();
                break;
        }
        return true;
    }

    private int placaEn(float x, float y) {
        for (int i = 0; i < placas.size(); i++) if (((RectF) placas.get(i)).contains(x, y)) return i;
        return -1;
    }
}
