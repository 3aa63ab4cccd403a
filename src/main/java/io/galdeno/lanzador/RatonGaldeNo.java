package io.galdeno.lanzador;

import android.view.View;

import io.galdeno.xserver.Pointer;
import io.galdeno.xserver.XServer;

/**
 * El ratón virtual: lleva el puntero del servidor X con lo que piden los toques. Las coordenadas
 * de pantalla son las de la vista táctil, que cubre el juego; se pasan a píxeles del juego por la
 * razón entre su tamaño y el de la pantalla X. La cámara gira con el derecho apretado mientras el
 * ratón se mueve.
 */
final class RatonGaldeNo {

    private final XServer xServer;
    private final View vistaTactil;

    /** Lo que queda por debajo del píxel de los movimientos relativos, en píxeles del juego. */
    private float restoX, restoY;
    private boolean izquierdo;
    /** El derecho está apretado por un giro de cámara. */
    private boolean girando;

    RatonGaldeNo(XServer xServer, View vistaTactil) {
        this.xServer = xServer;
        this.vistaTactil = vistaTactil;
    }

    /** Aprieta y suelta el botón donde esté el puntero; también la rueda. */
    void clic(Pointer.Button boton) {
        xServer.injectPointerButtonPress(boton);
        xServer.injectPointerButtonRelease(boton);
    }

    /** Lleva el puntero al punto del juego bajo el píxel de pantalla (x,y). */
    void apunta(float x, float y) {
        xServer.injectPointerMove(acota(escalaX() * x, xServer.getScreenWidth()),
                acota(escalaY() * y, xServer.getScreenHeight()));
    }

    void aprietaIzquierdo() {
        if (izquierdo) return;
        izquierdo = true;
        xServer.injectPointerButtonPress(Pointer.Button.BUTTON_LEFT);
    }

    /** Sin nada apretado no hace nada: se llama en cada cancelación. */
    void sueltaIzquierdo() {
        if (!izquierdo) return;
        izquierdo = false;
        xServer.injectPointerButtonRelease(Pointer.Button.BUTTON_LEFT);
    }

    boolean izquierdoApretado() {
        return izquierdo;
    }

    /** Movimiento relativo en píxeles de pantalla; los restos se guardan para el siguiente. */
    void mueve(float dx, float dy) {
        restoX += dx * escalaX();
        restoY += dy * escalaY();
        // Truncation toward zero keeps the sign of the remainder, so slow moves both ways add up.
        int x = (int) restoX;
        int y = (int) restoY;
        if (x == 0 && y == 0) return;
        restoX -= x;
        restoY -= y;
        xServer.injectPointerMoveDelta(x, y);
    }

    /** Empieza a girar la cámara: el derecho queda apretado mientras dura el arrastre. */
    void empiezaGiro() {
        if (girando) return;
        girando = true;
        restoX = restoY = 0f;
        xServer.injectPointerButtonPress(Pointer.Button.BUTTON_RIGHT);
    }

    /** Acaba el giro: fuera el resto acumulado y suelta el derecho. Sin giro no hace nada. */
    void acabaGiro() {
        if (!girando) return;
        girando = false;
        restoX = restoY = 0f;
        xServer.injectPointerButtonRelease(Pointer.Button.BUTTON_RIGHT);
    }

    /** Un paso de arrastre con el izquierdo apretado: el puntero sigue al dedo. */
    void arrastra(float x, float y, float dx, float dy) {
        if (dx == 0f && dy == 0f) return;  // el dedo no se movió: el puntero ya está ahí
        apunta(x, y);
    }

    /** X del juego bajo el píxel de pantalla; negativo fuera del juego. */
    int xDeJuego(float xPantalla) {
        if (xPantalla < 0 || xPantalla >= vistaTactil.getWidth()) return -1;
        return (int) (xPantalla * escalaX());
    }

    /** Y del juego bajo el píxel de pantalla; negativo fuera del juego. */
    int yDeJuego(float yPantalla) {
        if (yPantalla < 0 || yPantalla >= vistaTactil.getHeight()) return -1;
        return (int) (yPantalla * escalaY());
    }

    int altoDeJuego() {
        return xServer.getScreenHeight();
    }

    /** Al bajar un dedo: los restos de otro toque no cuentan. */
    void reinicia() {
        restoX = restoY = 0f;
    }

    /** Píxeles del juego por píxel de pantalla; 1 mientras la vista no tiene medidas. */
    private float escalaX() {
        int ancho = vistaTactil.getWidth();
        return ancho > 0 ? (float) xServer.getScreenWidth() / ancho : 1f;
    }

    private float escalaY() {
        int alto = vistaTactil.getHeight();
        return alto > 0 ? (float) xServer.getScreenHeight() / alto : 1f;
    }

    private static int acota(float v, int tope) {
        return Math.max(0, Math.min(tope - 1, (int) v));
    }
}
