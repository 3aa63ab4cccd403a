/*
 * Transparent touch shield that fetches the current DistribucionMando on each down event and
 * claims the gesture only if the point, shifted into parent coordinates, lies in its shield area;
 * later events return true.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.Supplier;

final class EscudoPoderes extends View {
    private final Supplier<DistribucionMando> distribucion;

    EscudoPoderes(Context contexto, Supplier<DistribucionMando> distribucion) {
        super(contexto);
        this.distribucion = distribucion;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN) return true;
        return distribucion.get().enEscudo(getLeft() + e.getX(), getTop() + e.getY());
    }
}
