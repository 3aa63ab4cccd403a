// Stand-in for the X server's pointer: its position, held buttons and presses per button.
package io.galdeno.xserver;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public final class Pointer {
    public enum Button {
        BUTTON_LEFT(1), BUTTON_MIDDLE(2), BUTTON_RIGHT(3), BUTTON_SCROLL_UP(4), BUTTON_SCROLL_DOWN(5);

        private final int codigo;

        Button(int codigo) {
            this.codigo = codigo;
        }

        /** X11 button number. */
        public int code() {
            return codigo;
        }
    }

    private int x, y;
    private final Set<Button> apretados = EnumSet.noneOf(Button.class);
    private final Map<Button, Integer> pulsaciones = new EnumMap<>(Button.class);

    public synchronized int getX() {
        return x;
    }

    public synchronized int getY() {
        return y;
    }

    public synchronized boolean isButtonPressed(Button b) {
        return apretados.contains(b);
    }

    /** Presses of this button so far (clicks, or scroll steps for the wheel). */
    public synchronized int getPressCount(Button b) {
        return pulsaciones.getOrDefault(b, 0);
    }

    synchronized void mueve(int x, int y) {
        this.x = x;
        this.y = y;
    }

    synchronized void aprieta(Button b) {
        // A press while already held is not counted again.
        if (apretados.add(b)) pulsaciones.merge(b, 1, Integer::sum);
    }

    synchronized void suelta(Button b) {
        apretados.remove(b);
    }
}
