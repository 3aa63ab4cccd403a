package io.galdeno.lanzador;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Aviso pequeño en la pantalla del juego cuando hay una versión nueva de la app. Un toque lo
 * quita, y esa versión no vuelve a avisarse en esta partida.
 */
final class AvisoVersionGaldeNo {

    private final Activity actividad;
    private final TextView vista;
    /** Código de la versión que el jugador quitó; 0 si ninguna. */
    private long descartada;
    private long mostrada;

    private AvisoVersionGaldeNo(Activity actividad, FrameLayout capa) {
        this.actividad = actividad;
        vista = new TextView(actividad);
        vista.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        vista.setTextColor(0xFFF6EFE0);
        vista.setTypeface(Marca.texto(actividad));
        vista.setGravity(Gravity.CENTER);
        vista.setPadding(dp(14), dp(6), dp(14), dp(6));
        GradientDrawable fondo = new GradientDrawable();
        fondo.setColor(0xE0090706);
        fondo.setCornerRadius(dp(10));
        fondo.setStroke(dp(1), 0xFFD9A441);
        vista.setBackground(fondo);
        vista.setVisibility(View.GONE);
        vista.setOnClickListener(v -> {
            descartada = mostrada;
            vista.setVisibility(View.GONE);
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = dp(8);
        capa.addView(vista, lp);
    }

    /** Pone el aviso en la capa y escucha las versiones nuevas mientras la capa siga puesta. */
    static void instala(Activity actividad, FrameLayout capa) {
        AvisoVersionGaldeNo aviso = new AvisoVersionGaldeNo(actividad, capa);
        ActualizadorGaldeNo.Oyente oyente = aviso::nueva;
        aviso.vista.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { }
            @Override public void onViewDetachedFromWindow(View v) {
                ActualizadorGaldeNo.suelta(oyente);
            }
        });
        ActualizadorGaldeNo.escucha(actividad, oyente);
    }

    /** Llega en el hilo principal con la versión que se ofrece. */
    private void nueva(JSONObject d) {
        long codigo = d.optLong("codigo");
        if (codigo == 0 || codigo == descartada || actividad.isFinishing()) return;
        mostrada = codigo;
        String version = d.optString("version");
        vista.setText(IdiomaJuego.t(actividad, "A new version of Sand & Steel is out",
                "Hay una versión nueva de Sand & Steel")
                + (version.isEmpty() ? "" : " · " + version) + "\n"
                + IdiomaJuego.tr("Update it from the launcher after playing. Tap to close.",
                "Actualízala desde el lanzador al terminar. Toca para cerrar."));
        vista.setVisibility(View.VISIBLE);
    }

    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                actividad.getResources().getDisplayMetrics()));
    }
}
