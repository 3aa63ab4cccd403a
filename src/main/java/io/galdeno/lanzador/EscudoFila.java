/*
 * Transparent touch shield that claims a gesture only when its down event lands inside the box the
 * supplier returns at that moment. Local touch coordinates are shifted by the view's left and top
 * to compare in parent space.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.Supplier;

final class EscudoFila extends View {
    private final Supplier<DistribucionMando.Caja> franja;

    EscudoFila(Context contexto, Supplier<DistribucionMando.Caja> franja) {
        super(contexto);
        this.franja = franja;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN) return true;
        DistribucionMando.Caja c = franja.get();
        float x = getLeft() + e.getX(), y = getTop() + e.getY();
        // Bounds are half-open, so a touch exactly on the right or bottom edge is not claimed.
        return x >= c.x && x < c.x + c.w && y >= c.y && y < c.y + c.h;
    }
}
