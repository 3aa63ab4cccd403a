// Stand-in for the X server: a screen size, a keyboard and a pointer that keep what is injected.
package io.galdeno.xserver;

import io.galdeno.renderer.GLRenderer;

public final class XServer {
    public final Keyboard keyboard = new Keyboard();
    public final Pointer pointer = new Pointer();
    private final int ancho, alto;
    private volatile GLRenderer renderer;

    public XServer(int width, int height) {
        ancho = width;
        alto = height;
    }

    public int getScreenWidth() {
        return ancho;
    }

    public int getScreenHeight() {
        return alto;
    }

    public GLRenderer getRenderer() {
        return renderer;
    }

    public void setRenderer(GLRenderer renderer) {
        this.renderer = renderer;
    }

    public void injectKeyPress(XKeycode k) {
        keyboard.aprieta(k);
    }

    public void injectKeyRelease(XKeycode k) {
        keyboard.suelta(k);
    }

    /** Absolute move, clamped to the screen. */
    public void injectPointerMove(int x, int y) {
        pointer.mueve(Math.max(0, Math.min(ancho - 1, x)), Math.max(0, Math.min(alto - 1, y)));
    }

    public void injectPointerMoveDelta(int dx, int dy) {
        synchronized (pointer) {
            injectPointerMove(pointer.getX() + dx, pointer.getY() + dy);
        }
    }

    public void injectPointerButtonPress(Pointer.Button b) {
        pointer.aprieta(b);
    }

    public void injectPointerButtonRelease(Pointer.Button b) {
        pointer.suelta(b);
    }
}
