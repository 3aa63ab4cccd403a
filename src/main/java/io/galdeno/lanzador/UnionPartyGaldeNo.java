/*
 * Party-join waiting panel: a framed column with a title, a fixed waiting message and a
 * MedidorGaldeNo bar. Each actualiza call sets the title and resets the bar's timing from the
 * notice's total and transcurrido. pinta then redraws every 50 ms, extrapolating from the uptime
 * of that call, until the bar is full or 1.5 s have passed.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Espera al unirse a una party: título, mensaje y una barra que avanza sola
 *  entre las actualizaciones que llegan con total y transcurrido. */
final class UnionPartyGaldeNo extends FrameLayout implements ContenidoVentana {
    private final boolean es;
    private final TextView titulo;
    private final MedidorGaldeNo barra;
    /**
     * total starts at 10000 and is kept at least 1, so the ratio never divides by zero. recibido
     * is the uptime in ms when the last notice arrived.
     */
    private long total = 10000, transcurrido, recibido;
    private final Runnable avanza = this::pinta;

    UnionPartyGaldeNo(Context ctx, float s, boolean es) {
        super(ctx);
        this.es = es;
        setBackground(EstiloVentana.panel(s));
        setClickable(true);               // que el toque no se cuele a la app de debajo
        int pad = EstiloVentana.px(s, 12);
        setPadding(pad, pad, pad, pad);
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        addView(col, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        titulo = EstiloVentana.titulo(ctx, s, "");
        titulo.setGravity(Gravity.CENTER);
        col.addView(titulo, fila(s, 0));
        TextView cuerpo = EstiloVentana.texto(ctx, s,
                IdiomaJuego.tr("Waiting for the party leader to answer…", "Esperando la respuesta del líder de la party…"),
                13, 0xFFF6EFE0, Marca.texto(ctx));
        cuerpo.setSingleLine(false);
        cuerpo.setGravity(Gravity.CENTER);
        col.addView(cuerpo, fila(s, 8));
        barra = new MedidorGaldeNo(ctx, s, 0xFFD9A441);
        LinearLayout.LayoutParams lp = fila(s, 10);
        lp.height = EstiloVentana.px(s, 12);
        col.addView(barra, lp);
    }

    private static LinearLayout.LayoutParams fila(float s, float arriba) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = EstiloVentana.px(s, arriba);
        return lp;
    }

    private void pinta() {
        // Dropping any pending avanza first keeps a single 50 ms loop, even when actualiza calls
        // pinta while a redraw is queued.
        removeCallbacks(avanza);
        long real = SystemClock.uptimeMillis() - recibido;
        // Avanza sola hasta 1,5 s desde la última actualización y se queda
        // en 100 % hasta que la siguiente la recoloca.
        float ratio = Math.min(1f, (transcurrido + Math.min(real, 1500)) / (float) total);
        barra.muestra(ratio, "");
        // Example: total 10000 and transcurrido 4000 show 0.46 at 600 ms. From 1500 ms the bar
        // holds 0.55 and the loop stops.
        if (ratio < 1f && real < 1500) postDelayed(avanza, 50);
    }

    @Override
    public void actualiza(JSONObject aviso) {
        titulo.setText(EstiloVentana.nuestro(aviso.optString("titulo"), es,
                "Joining party", "Uniéndose a la party"));
        // A missing total keeps the previous value, while a missing transcurrido restarts from 0.
        total = Math.max(1, aviso.optLong("total", total));
        transcurrido = aviso.optLong("transcurrido", 0);
        recibido = SystemClock.uptimeMillis();
        pinta();
    }

    @Override
    public View vista() {
        return this;
    }
}
