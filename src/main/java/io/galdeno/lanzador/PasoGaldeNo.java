/*
 * A horizontal stepper with a minus button, a centred value and a plus button. muestra sets the
 * value, bounds, step and enabled state from outside and redraws without reporting anything.
 * Button taps go through mueve, which clamps the new value, redraws and reports it to Pide. Texto
 * turns the value into the shown text.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Mando de +/- con una cifra en medio: mueve el valor de paso en paso entre el minimo y el maximo y
 * avisa con cada valor nuevo.
 */
final class PasoGaldeNo extends LinearLayout {

    /** Convierte el valor en el texto que se muestra. */
    interface Texto {
        String de(long valor);
    }

    interface Pide {
        void valor(long valor);
    }

    private final TextView cifra;
    private final TextView menos;
    private final TextView mas;
    private final Texto texto;
    private final Pide pide;
    private long valor;
    private long minimo;
    private long maximo;
    /**
     * Starts at 1 and is kept at 1 or more by muestra, so a tap within range always changes the
     * value.
     */
    private long paso = 1;
    private boolean activo = true;

    PasoGaldeNo(Context contexto, float escala, Texto texto, Pide pide) {
        super(contexto);
        this.texto = texto;
        this.pide = pide;
        setGravity(Gravity.CENTER_VERTICAL);
        menos = EstiloVentana.boton(contexto, escala, "\u2212", false, () -> mueve(-1));
        mas = EstiloVentana.boton(contexto, escala, "+", false, () -> mueve(1));
        cifra = EstiloVentana.texto(contexto, escala, "", 13, 0xFFF0C870, Marca.titulos(contexto));
        cifra.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams pb = new LinearLayout.LayoutParams(EstiloVentana.px(escala, 24f), EstiloVentana.px(escala, 22f));
        addView(menos, pb);
        addView(cifra, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        addView(mas, new LinearLayout.LayoutParams(EstiloVentana.px(escala, 24f), EstiloVentana.px(escala, 22f)));
    }

    private void mueve(int direccion) {
        if (!activo) return;
        // Example: valor 8, paso 5 and maximo 10 gives 13, clamped to 10. A further plus tap
        // yields 10 again, and the early return reports nothing.
        long nuevo = Math.max(minimo, Math.min(maximo, valor + (long) direccion * paso));
        if (nuevo == valor) return;
        valor = nuevo;
        pinta();
        pide.valor(nuevo);
    }

    private void pinta() {
        cifra.setText(texto.de(valor));
        // Each button is disabled at its own bound or when the control is inactive. The whole
        // control is dimmed to half opacity while inactive.
        menos.setEnabled(activo && valor > minimo);
        mas.setEnabled(activo && valor < maximo);
        setAlpha(activo ? 1f : 0.5f);
    }

    void muestra(long valor, long minimo, long maximo, long paso, boolean activo) {
        this.valor = valor;
        this.minimo = minimo;
        // The maximum is raised to at least the minimum so the clamp in mueve always has a valid
        // range; valor itself is stored as given.
        this.maximo = Math.max(minimo, maximo);
        this.paso = Math.max(1, paso);
        this.activo = activo;
        pinta();
    }
}
