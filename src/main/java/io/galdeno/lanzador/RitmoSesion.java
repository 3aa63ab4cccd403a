package io.galdeno.lanzador;

import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

// Ajustes de ritmo y memoria de la sesión de juego.
public abstract class RitmoSesion {

    /**
     * volatile because the flag is set and read from different threads.
     */
    private static volatile boolean enPrimerPlano = true;

    // Fija la altura del búfer de la superficie y ajusta la anchura a la
    // proporción de la vista cada vez que cambia su tamaño.
    public static void ajustaSuperficie(SurfaceView vista, int altoLienzo) {
        vista.addOnLayoutChangeListener((v, izq, arriba, der, abajo,
                                         oIzq, oArriba, oDer, oAbajo) -> {
            int ancho = der - izq;
            int alto = abajo - arriba;
            // The buffer is only ever made shorter than the view, never taller. For example, a
            // 2400x1080 view with altoLienzo 720 gives a 1600x720 buffer.
            if (ancho <= 0 || alto <= altoLienzo) return;

            // Skips layouts that did not change size.
            if (ancho == oDer - oIzq && alto == oAbajo - oArriba) return;

            vista.getHolder().setFixedSize(
                    Math.round((float) (ancho * altoLienzo) / alto),
                    altoLienzo);
        });
    }

    public static void pantallaA60Hz(Window v) {
        WindowManager.LayoutParams p = v.getAttributes();
        p.preferredRefreshRate = 60f;
        // The refresh rate is only a preference, and it takes effect once the attributes are set
        // back.
        v.setAttributes(p);
    }

    // En segundo plano se sondea mucho menos.
    public static void enPrimerPlano(boolean si) {
        enPrimerPlano = si;
    }

    public static int sondeo(int normal) {
        // In the background the interval is at least 2000. A normal value of 500 becomes 2000,
        // while 5000 stays 5000.
        return enPrimerPlano ? normal : Math.max(normal, 2000);
    }

    public static void sueltaMemoria() {
        AssetsMando.suelta();
        IconosGaldeNo.suelta();
    }
}
