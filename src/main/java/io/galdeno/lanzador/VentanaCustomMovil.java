package io.galdeno.lanzador;

/** Geometría del recuadro custom en coordenadas del juego: 570 de ancho desde
 *  x = 24 y hasta 650 de alto, centrado en vertical. */
abstract class VentanaCustomMovil {
    private static final int ANCHO = 570, ALTO = 650;

    /** Top del recuadro, centrado en vertical y nunca por encima de 10. */
    private static int arriba(int altoJuego) {
        // For example, a game 720 high gives a box 650 high with top 35. A game 600 high gives a
        // box 580 high with top 10.
        return Math.max(10, (altoJuego - alto(altoJuego)) / 2);
    }

    /** Alto del recuadro: 650, o el alto del juego menos 20 si no cabe. */
    private static int alto(int altoJuego) {
        return Math.min(ALTO, altoJuego - 20);
    }

    /** Si el punto del juego cae dentro del recuadro. */
    static boolean contiene(int xJuego, int yJuego, int altoJuego) {
        int top = arriba(altoJuego);
        // Right and bottom edges are exclusive, so x runs from 24 to 593.
        return xJuego >= 24 && xJuego < 24 + ANCHO
                && yJuego >= top && yJuego < top + alto(altoJuego);
    }

    static DistribucionMando.Caja enCapa(MedidasGaldeNo m) {
        // This uses the same geometry as contiene, so hit tests and the drawn box line up.
        return m.deJuego(24, arriba(m.altoJuego), ANCHO, alto(m.altoJuego));
    }
}
