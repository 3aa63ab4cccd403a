/*
 * Computes the screen-pixel boxes of an on-screen controller, with y growing downward. The private
 * constructor derives every box from the screen measurements in m, a power scale, a side flag, a
 * key count and a joystick flag. Power bubbles, page tiles and a bottom bar go in one lower corner
 * through esquina; the joystick and action buttons go in the opposite corner; the key grid, party,
 * chat, FTW and notice areas are then fitted into the space left over. para rebuilds the layout
 * with smaller powers until they clear the menu. The stored shield geometry later serves the hit
 * test in enEscudo and the reserved key-row areas in filaDe and escudoFila.
 */
package io.galdeno.lanzador;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Calcula las cajas en px de pantalla de los botones del mando: poderes en una
 * esquina inferior, joystick y botones de accion en la opuesta, y las zonas de
 * party, chat, avisos y FTW que quedan libres.
 */
final class DistribucionMando {

    /** Numero de burbujas de cada arco alrededor de la primera burbuja. */
    static final int[] ARCOS = {2, 3, 4};

    /** Rectangulo entero, redondeado desde floats. */
    static final class Caja {
        /**
         * x and y are the top-left corner, because centrada subtracts half the size from the
         * centre.
         */
        final int x, y, w, h;

        /**
         * Each value is rounded on its own, so the right edge x+w can differ by a pixel from
         * round(x+w): x=0.5 and w=0.5 give x=1 and w=1, so the edge is at 2 rather than 1.
         */
        Caja(float x, float y, float w, float h) {
            this.x = Math.round(x);
            this.y = Math.round(y);
            this.w = Math.round(w);
            this.h = Math.round(h);
        }

        /**
         * Converts a centre to a top-left corner: cx=100 with w=40 gives x=80.
         */
        static Caja centrada(float cx, float cy, float w, float h) {
            return new Caja(cx - w / 2, cy - h / 2, w, h);
        }

        boolean igual(Caja o) {
            return o != null && x == o.x && y == o.y && w == o.w && h == o.h;
        }

        /**
         * The comparisons are strict, so boxes that only share an edge do not count: a at x=0,
         * w=10 and b at x=10 give 10<10, which is false.
         */
        boolean pisa(Caja o) {
            return x < o.x + o.w && o.x < x + w && y < o.y + o.h && o.y < y + h;
        }
    }

    /**
     * Key cells, relative to the top-left of panelMatriz and offset by borde, filled in row-major
     * order.
     */
    final List<Caja> matriz = new ArrayList<>();
    /**
     * Holds the corner bubble first, then the 2, 3 and 4 bubbles of the rings, for 10 boxes in
     * all.
     */
    final List burbujas = new ArrayList();
    /**
     * Four page tiles; index 0 is the highest on screen and index 3 the lowest.
     */
    final List paginas = new ArrayList();
    final Caja berserker, menu, panelMatriz;
    final Caja configurar, guia, volver, voz, ojo, ojoPista;
    /**
     * These three fields and the escudo floats are kept for enEscudo, filaDe and escudoFila after
     * construction.
     */
    private final boolean escudoIzq;
    private final int anchoPantalla;
    private final int altoPantalla;
    /** Circulo de las burbujas, columna de paginas y barra inferior que forman el escudo de los poderes. */
    private final float escudoCx, escudoCy, escudoRadio, escudoTechoPaginas, escudoAnchoMonedas,
            escudoMonedasAbajo, escudoMonedasArriba;
    final Caja escudo;
    final Caja party;
    final Caja panelParty;
    final Caja volverDespejado;
    final Caja vozDespejada;
    final Caja joystick, buff, imbue, autoseleccion, teclado;
    /**
     * Key-row size, edge margin and spacings, read again by filaDe and escudoFila.
     */
    private final float teclaFila, bordeFila, sepMando, sepFila;
    final Caja volverApartado, vozApartada, tecladoApartado, ctrl, alt;
    final Caja tecladoSobrePoderes;
    final Caja progreso;
    final int sueloVentanas;
    final Caja chat, zonaFtw, avisos;

    /**
     * Powers go on the right when derecha is true, since izquierda is its negation; escala
     * multiplies only the size of the power buttons.
     */
    private DistribucionMando(MedidasGaldeNo m, boolean derecha, float escala, int teclas,
            boolean joystick, float escalaDecor) {
        int ancho = m.ancho;
        int alto = m.alto;
        float u = m.escalaJuego;
        boolean izquierda = !derecha;
        this.berserker = new Caja(0, 0, 72 * u, 95 * u);
        int marco = Math.round(3 * u);
        int sep = Math.round(8 * u);
        int ladoMenu = Math.max(Math.round(36 * u), m.dp(48));
        // The menu sits against the right edge, a sep in from it, at a fixed scaled height plus
        // two frames.
        this.menu = new Caja(ancho - sep - ladoMenu, 212 * u + marco * 2, ladoMenu, ladoMenu);
        float corto = m.ladoCorto;
        // Button sizes follow the short side of the screen, each with a floor given by m.dp.
        float principal = Math.max(0.13f * corto, m.dp(56));
        float secundario = Math.max(0.095f * corto, m.dp(42));
        float botonPoderes = secundario * escala;
        float gap = corto * 0.012f;
        float margen = corto * 0.03f;
        float celdaBase = u * 40;
        int celda = Math.max(Math.round(celdaBase), m.dp(48));
        int pad = Math.max(Math.round(4 * u), m.dp(4));
        int borde = 2 * pad;

        // La matriz crece hacia la izquierda del menu; se quitan columnas (minimo 3)
        // mientras invada la mitad izquierda de la pantalla.
        int finMatriz = menu.x - Math.round(gap);
        int columnas;
        // Starts from teclas clamped to 1..6 columns and drops one column at a time while the
        // panel's left edge would fall left of mid-screen, stopping at 3; with 8 keys it starts at
        // 6 columns.
        for (columnas = Math.max(1, Math.min(6, teclas));
                columnas > 3 && finMatriz - anchoMatriz(columnas, celda, pad, borde) < ancho / 2; columnas--) {
        }
        // Ceiling division: 8 keys in 6 columns give 2 rows; 0 keys give 1 column and 0 rows.
        int filas = (teclas + columnas - 1) / Math.max(1, columnas);
        int anchoPanel = anchoMatriz(columnas, celda, pad, borde);
        // Rows, the pads between them and four pads of border, matching the 2*borde of
        // anchoMatriz.
        float altoPanel = filas * celda + Math.max(0, filas - 1) * pad + pad * 4;
        float panelY = menu.y;
        float limite = alto - margen;
        // Moves the panel up when it would cross the bottom margin, but never above margen.
        if (panelY + altoPanel > limite) {
            panelY = Math.max(margen, limite - altoPanel);
        }
        this.panelMatriz = new Caja(finMatriz - anchoPanel, panelY, anchoPanel, altoPanel);
        for (int i = 0; i < teclas; i++) {
            int c = i % columnas;
            int r = i / columnas;
            // With 6 columns, i=7 lands at column 1, row 1.
            matriz.add(new Caja(c * (celda + pad) + borde, r * (celda + pad) + borde, celda, celda));
        }
        // Burbujas de poderes: una en la esquina y arcos de 2/3/4 a su alrededor.
        float stack = botonPoderes * 0.8f;
        float arcoRadio = botonPoderes + margen;
        // TAMANO.maximo is treated as a percentage of the button size.
        float silueta = AjustesPoderes.TAMANO.maximo * botonPoderes / 100f;
        float intra = stack + gap;
        // The first ring's highest bubble, at 65 degrees, leaves arcoRadio*cos(65) of horizontal
        // room, less the extra half-size a bubble gains at maximum size; any shortfall against the
        // page step intra shifts the whole arc inward.
        float indent = Math.max(0, intra - (arcoRadio * (float) Math.cos(Math.toRadians(65f)) - (silueta - botonPoderes) / 2f));
        float medio = botonPoderes / 2;
        float arcoCy = margen + medio;
        float arcoCx = arcoCy + indent;
        float burbujaDeck = botonPoderes * escalaDecor;
        burbujas.add(esquina(ancho, alto, izquierda, arcoCx, arcoCy, burbujaDeck, burbujaDeck));
        // Tracks the highest reach above the bottom edge over all bubbles.
        float bottom = arcoCy + medio;
        float radio = arcoRadio;
        float ultimoRadio = radio;
        for (int grupo : ARCOS) {
            for (int i = 0; i < grupo; i++) {
                // Spreads the angles evenly from 5 to 65 degrees: grupo=3 gives 5, 35 and 65;
                // grupo-1 is never zero, since every ARCOS entry is at least 2.
                double ang = Math.toRadians(5 + i * 60.0 / (grupo - 1));
                float bx = arcoCx + (float) (radio * Math.cos(ang));
                float by = arcoCy + (float) (radio * Math.sin(ang));
                burbujas.add(esquina(ancho, alto, izquierda, bx, by, burbujaDeck, burbujaDeck));
                bottom = Math.max(bottom, by + Math.max(botonPoderes, burbujaDeck) / 2);
            }
            ultimoRadio = radio;
            // Rings sit at 1x, 2x and 3x arcoRadio, so ultimoRadio ends at 3*arcoRadio.
            radio = ultimoRadio + arcoRadio;
        }
        // The page column starts above the corner bubble at its largest silhouette.
        float cy = arcoCy + silueta / 2 + gap;
        for (int i = 0; i < 4; i++) {
            float my = cy + stack / 2 + (3 - i) * intra;
            paginas.add(esquina(ancho, alto, izquierda, margen + stack / 2, my, stack, stack));
        }
        float tresGaps = gap * 3;
        // The top of page 0 is cy + stack + 3*intra, which equals cy + 4*stack + 3*gap.
        float techoPaginas = cy + stack * 4 + tresGaps;
        float alturaBloque = Math.max(bottom, techoPaginas);

        float botonAlto = botonPoderes * 0.66f;
        float medioBoton = botonAlto / 2;
        // Centre height of the bottom bar, one gap above the taller of the bubbles and the pages.
        float bar = alturaBloque + gap + medioBoton;
        // The five bar buttons are centred at margen + (k+0.5)*botonAlto + k*gap, for k from 0 to
        // 4.
        this.configurar = esquina(ancho, alto, izquierda, margen + medioBoton, bar, botonAlto, botonAlto);
        float pista = botonAlto * 1.5f;
        guia = esquina(ancho, alto, izquierda, margen + pista + gap, bar, botonAlto, botonAlto);
        float dosGaps = gap * 2;
        volver = esquina(ancho, alto, izquierda, margen + 2.5f * botonAlto + dosGaps, bar, botonAlto, botonAlto);
        voz = esquina(ancho, alto, izquierda, margen + 3.5f * botonAlto + tresGaps, bar, botonAlto, botonAlto);
        ojo = esquina(ancho, alto, izquierda, margen + 4.5f * botonAlto + 4 * gap, bar, botonAlto, botonAlto);
        // A strip of height pista directly above ojo, built from ojo's final box.
        ojoPista = new Caja(ojo.x, ojo.y - pista, botonAlto, pista);

        this.escudoIzq = izquierda;
        this.anchoPantalla = ancho;
        this.altoPantalla = alto;
        this.escudoCx = arcoCx;
        this.escudoCy = arcoCy;
        // Outer ring radius plus half a bubble plus the margin bounds the shield disc.
        this.escudoRadio = ultimoRadio + medio + margen;
        this.escudoTechoPaginas = techoPaginas + gap;
        this.escudoAnchoMonedas = margen + 5 * botonAlto + 5 * gap;
        this.escudoMonedasAbajo = bar - medioBoton - gap;
        this.escudoMonedasArriba = bar + medioBoton + gap;
        float anchoEscudo = Math.max(escudoCx + escudoRadio, escudoAnchoMonedas);
        float altoEscudo = Math.max(escudoCy + escudoRadio, escudoMonedasArriba);
        // Bounding box of the disc and of the bar, anchored at the bottom corner of the powers
        // side.
        escudo = new Caja(izquierda ? 0 : ancho - anchoEscudo, alto - altoEscudo, anchoEscudo, altoEscudo);
        float partyAlto = Math.max(celdaBase, m.dp(48));
        float utCelda = Math.max(partyAlto, m.dp(48));
        float partyX = 390 * u + gap;
        float mitad = ancho / 2f;
        float partyMaxAncho = 230 * u;
        float planta = 150 * u;
        // Width is the smaller of the base width and the room left before a 230u block centred on
        // screen.
        float partyAncho = Math.min(Math.max(planta, m.dp(160)),
                mitad - partyMaxAncho / 2 - gap - partyX - utCelda);
        // Si cabe arriba, la party va junto al berserker; si no, debajo de el.
        boolean partyPlanta = partyAncho >= m.dp(96);
        party = partyPlanta
                ? new Caja(partyX, 6 * u, partyAncho + utCelda, partyAlto)
                : new Caja(Math.round(2 * u), berserker.y + berserker.h + gap,
                      Math.min(Math.max(planta, m.dp(160)) + utCelda, 220 * u - Math.round(2 * u) * 2), partyAlto);
        // Extends at least to mid-screen and down to the bottom margin.
        panelParty = new Caja(party.x, party.y, Math.max(party.w, mitad - party.x), limite - party.y);
        // Bottom edge of the party area, from which the notices may start.
        float partyBajo = partyPlanta ? berserker.y + berserker.h + gap : party.y + party.h;
        // Alternative positions left of the menu, centred on it vertically.
        volverDespejado = new Caja(menu.x - dosGaps - botonAlto, menu.y + (menu.h - botonAlto) / 2, botonAlto, botonAlto);
        vozDespejada = new Caja(volverDespejado.x - dosGaps - botonAlto, volverDespejado.y, botonAlto, botonAlto);
        float joyAlto = Math.max(corto * 0.33f, m.dp(120));
        float joyMedio = joyAlto / 2;
        float joyCx = margen + joyMedio;
        // Uses derecha rather than izquierda, which puts the joystick in the corner opposite the
        // powers.
        this.joystick = esquina(ancho, alto, derecha, joyCx, joyCx, joyAlto, joyAlto);
        float tecla = secundario * 0.7f;
        float tecladoX;
        float tecladoY;
        if (joystick) {
            // Imbue y autoseleccion se pegan al borde del joystick.
            float lado = Math.max(1.15f * (principal * 0.8f * 0.6f * 0.8f * 1.25f), m.dp(40)) * 1.12f;
            float medioTecla = tecla / 2;
            tecladoY = margen + medioTecla;
            // buff is centred above the joystick, one gap clear of its top, near the side edge.
            buff = esquina(ancho, alto, derecha, tecladoY, margen + joyAlto + gap + medioTecla, tecla, tecla);
            // Imbue and autoseleccion must stay this far from the joystick centre, which is half a
            // gap beyond its radius.
            float distancia = gap * 0.5f + joyMedio;
            float inferior = -joyMedio;
            float superior = inferior + lado;
            float siguiente = superior + gap;
            float medioLado = lado / 2;
            // The spans are heights relative to the joystick centre: imbue runs from the joystick
            // bottom up by lado, and autoseleccion starts one gap above that; junto gives the
            // horizontal offset that keeps each span just outside the circle.
            float imbueX = joyCx + junto(distancia, inferior, superior) + medioLado;
            float autoX = joyCx + junto(distancia, siguiente, siguiente + lado) + medioLado;
            imbue = esquina(ancho, alto, derecha, imbueX, margen + medioLado, lado, lado);
            autoseleccion = esquina(ancho, alto, derecha, autoX, margen + 1.5f * lado + gap, lado, lado);
            tecladoX = imbueX + medioLado + gap + medioTecla;
        } else {
            // Without a joystick, imbue and autoseleccion share the bottom row and buff sits above
            // imbue.
            float lado = principal * 0.8f * 1.12f;
            float sepBoton = gap * 1.5f;
            float base = margen + lado / 2;
            imbue = esquina(ancho, alto, derecha, base, base, lado, lado);
            autoseleccion = esquina(ancho, alto, derecha, margen + 1.5f * lado + sepBoton, base, lado, lado);
            float ladoBuff = secundario * 0.9f;
            float medioBuff = ladoBuff / 2;
            buff = esquina(ancho, alto, derecha, margen + medioBuff,
                    margen + lado + dosGaps + medioBuff, ladoBuff, ladoBuff);
            float medioTecla = tecla / 2;
            tecladoX = margen + lado * 2 + sepBoton + sepBoton + medioTecla;
            tecladoY = margen + medioTecla;
        }
        teclado = esquina(ancho, alto, derecha, tecladoX, tecladoY, tecla, tecla);
        float progresoAncho = Math.min(corto * 0.52f, 0.4f * ancho);
        // The height is 159/960 of the width.
        float progresoAlto = progresoAncho * 159f / 960f;
        teclaFila = Math.max(0.66f * secundario, secundario * 0.85f * escalaDecor);
        bordeFila = margen;
        sepMando = gap;
        float progresoX = (ancho - progresoAncho) / 2;
        // Spreads five keys over the room left of the centred progress bar, clamped between
        // sepMando and two gaps: with room 300, sepMando 10, bordeFila 20 and keys of 40,
        // (300-10-20-200)/4 = 17.5.
        sepFila = Math.max(sepMando, Math.min(dosGaps, (progresoX - sepMando - bordeFila - 5 * teclaFila) / 4));
        float filaY = bordeFila + teclaFila / 2;
        // The five row keys step by teclaFila+sepFila from the corner of the powers side.
        volverApartado = esquina(ancho, alto, izquierda, bordeFila + teclaFila / 2,
                filaY, teclaFila, teclaFila);
        float segunda = bordeFila + (teclaFila + sepFila);
        vozApartada = esquina(ancho, alto, izquierda, segunda + teclaFila / 2,
                filaY, teclaFila, teclaFila);
        float tercera = segunda + (teclaFila + sepFila);
        tecladoApartado = esquina(ancho, alto, izquierda, tercera + teclaFila / 2,
                filaY, teclaFila, teclaFila);
        float cuarta = tercera + (teclaFila + sepFila);
        ctrl = esquina(ancho, alto, izquierda, cuarta + teclaFila / 2,
                filaY, teclaFila, teclaFila);
        alt = esquina(ancho, alto, izquierda, cuarta + (teclaFila + sepFila) + teclaFila / 2,
                filaY, teclaFila, teclaFila);
        // Same size as teclado, centred above configurar with one sepMando of space.
        tecladoSobrePoderes = new Caja(configurar.x + (configurar.w - teclado.w) / 2f,
                configurar.y - sepMando - teclado.h, teclado.w, teclado.h);
        // The joystick box counts as a stacked box only when the joystick is shown.
        List apilados = joystick
                ? Arrays.asList(new Caja[]{this.joystick, buff, imbue, autoseleccion, teclado})
                : Arrays.asList(new Caja[]{buff, imbue, autoseleccion, teclado});
        // El chat ocupa el hueco horizontal entre las burbujas y los botones apilados.
        int menor = Integer.MAX_VALUE;
        int mayor = Integer.MIN_VALUE;
        // With powers on the left, the gap runs from the bubbles' right edge to the stacked
        // buttons' left edge; with powers on the right, from the stacked buttons' right edge to
        // the bubbles' left edge.
        if (izquierda) {
            for (Iterator it = burbujas.iterator(); it.hasNext();) {
                Caja caja = (Caja) it.next();
                mayor = Math.max(mayor, caja.x + caja.w);
            }
            for (Iterator it = apilados.iterator(); it.hasNext();) {
                Caja caja = (Caja) it.next();
                menor = Math.min(menor, caja.x);
            }
        } else {
            for (Iterator it = burbujas.iterator(); it.hasNext();) {
                Caja caja = (Caja) it.next();
                menor = Math.min(menor, caja.x);
            }
            for (Iterator it = apilados.iterator(); it.hasNext();) {
                Caja caja = (Caja) it.next();
                mayor = Math.max(mayor, caja.x + caja.w);
            }
            int cambio = mayor;
            mayor = menor;
            menor = cambio;
        }
        // Taking the min and max gives ordered bounds even when the two groups overlap; each side
        // is then inset by sepMando.
        int inicioChat = Math.min(mayor, menor) + Math.round(sepMando);
        int finChat = Math.max(mayor, menor) - Math.round(sepMando);
        if (finChat - inicioChat < m.dp(160)) {              // hueco demasiado chico
            // Fallback: half the screen, centred; ancho=1000 gives 250..750.
            int anchoChat = Math.round(0.5f * ancho);
            inicioChat = (ancho - anchoChat) / 2;
            finChat = anchoChat + inicioChat;
        }
        // Centred horizontally, with its bottom 0.75*bordeFila above the screen bottom.
        progreso = new Caja(progresoX, alto - 0.75f * bordeFila - progresoAlto,
                progresoAncho, progresoAlto);
        // Whichever is higher on screen: the reserved area of the full five-key row or a sep above
        // the progress bar.
        sueloVentanas = Math.min(escudoFila(5).y, Math.round(progreso.y - sepMando));
        int chatAlto = m.dp(100);
        int margenChat = Math.round(0.05f * ancho);
        // Ends at finChat, but is never narrower than 160dp.
        chat = new Caja(inicioChat + margenChat, progreso.y - sepMando - chatAlto,
                Math.max(m.dp(160), finChat - inicioChat - margenChat), chatAlto);
        // Techo del bloque que queda a la izquierda, bajo los avisos.
        int techoIzquierdo = izquierda ? techoPoderes() : techo(apilados);
        // Every box in the lower corners that can block the FTW zone from below.
        List ocupadas = new ArrayList(burbujas);
        ocupadas.addAll(paginas);
        ocupadas.addAll(Arrays.asList(new Caja[]{configurar, guia, volver, voz, ojo}));
        ocupadas.addAll(apilados);
        // The FTW strip spans from 72% of the width to a sep left of the menu.
        int ftwX = Math.round(ancho * 0.72f);
        int ftwFin = menu.x - Math.round(sepMando);
        // Floor is the highest occupied box below the menu top within the strip, or the screen
        // bottom, less a sep.
        int ftwSuelo = techoBajo(ftwX, ftwFin, menu.y, alto, ocupadas) - Math.round(sepMando);
        zonaFtw = new Caja(ftwX, menu.y, Math.max(0, ftwFin - ftwX),
                Math.max(0, ftwSuelo - menu.y));
        // Notices start under the berserker, or move down to partyBajo when at least 126u of
        // height remains above techoIzquierdo.
        int avisoY = Math.round(berserker.y + berserker.h + sepMando);
        if (techoIzquierdo - Math.round(sepMando) - Math.round(partyBajo) >= Math.round(u * 126)) {
            avisoY = Math.round(partyBajo);
        }
        // Height runs down to a sep above the left-hand block, clamped at zero.
        avisos = new Caja(0, avisoY, 357 * u, Math.max(0, techoIzquierdo - Math.round(sepMando) - avisoY));
    }

    /**
     * For 3 columns with celda 48, pad 4 and borde 8: 144 + 8 + 16 = 168.
     */
    private static int anchoMatriz(int teclas, int celda, int pad, int borde) {
        return celda * teclas + pad * Math.max(0, teclas - 1) + borde * 2;
    }

    /** x/y se miden desde la esquina inferior izquierda, o la inferior derecha si no es `izquierda`. */
    private static Caja esquina(int ancho, int alto, boolean izquierda, float x, float y, float w, float h) {
        // Mirrors x from the right edge and flips y from the bottom edge.
        float fx = izquierda ? x : ancho - x;
        float fy = alto - y;
        return Caja.centrada(fx, fy, w, h);
    }

    /** Distancia sobre un eje a la que el punto del tramo [inferior, superior] mas cercano a cero
     *  queda a distancia dEje del origen. */
    private static float junto(float dEje, float inferior, float superior) {
        // Picks the span point nearest zero; for dEje=5 and span [-8,-3] it is -3, giving
        // sqrt(25-9)=4; a span that is taller than dEje gives 0.
        float acotado = Math.max(inferior, Math.min(0f, superior));
        return (float) Math.sqrt(Math.max(0f, dEje * dEje - acotado * acotado));
    }

    /**
     * Con los poderes a la derecha, los reduce un 7% por paso (hasta 12 veces)
     * mientras su techo no quede por debajo del menu.
     */
    static DistribucionMando para(MedidasGaldeNo m, boolean derecha, int teclas, boolean joystick,
            float escalaDecor) {
        // Retries only when derecha is true, and stop as soon as the powers' top is at least 8dp
        // below the menu; 12 shrinks reach a scale of about 0.42.
        float escala = 1f;
        DistribucionMando d = new DistribucionMando(m, derecha, escala, teclas, joystick, escalaDecor);
        for (int i = 0; i < 12 && derecha; i++) {
            if (d.techoPoderes() >= d.menu.y + d.menu.h + m.dp(8)) break;
            escala *= 0.93f;
            d = new DistribucionMando(m, derecha, escala, teclas, joystick, escalaDecor);
        }
        return d;
    }

    /** Menor y de las cajas. */
    private static int techo(java.util.List cajas) {
        // An empty list returns Integer.MAX_VALUE.
        int t = Integer.MAX_VALUE;
        for (Iterator it = cajas.iterator(); it.hasNext();) {
            Caja caja = (Caja) it.next();
            t = Math.min(t, caja.y);
        }
        return t;
    }

    /** Menor y, por debajo de limiteY, de las cajas que cruzan la franja horizontal [ix, dx); si no hay, fondo. */
    private static int techoBajo(int ix, int dx, int limiteY, int fondo, java.util.List cajas) {
        // Returns fondo when no box qualifies.
        int t = fondo;
        for (Iterator it = cajas.iterator(); it.hasNext();) {
            Caja caja = (Caja) it.next();
            // Skips boxes outside the strip and boxes whose top is at or above limiteY, in screen y
            // growing downward.
            if (caja.x >= dx || caja.x + caja.w <= ix || caja.y <= limiteY) continue;
            t = Math.min(t, caja.y);
        }
        return t;
    }

    /**
     * Covers the bubbles, the pages and the first four bar buttons; ojo is not included.
     */
    private int techoPoderes() {
        return Math.min(Math.min(techo(burbujas), techo(paginas)),
                techo(Arrays.asList(new Caja[]{configurar, guia, volver, voz})));
    }

    /** Indica si el punto cae sobre el area de los poderes. */
    boolean enEscudo(float x, float yRaw) {
        // Converts to corner-relative coordinates, with y measured up from the bottom edge.
        float dx = escudoIzq ? x : anchoPantalla - x;
        float y = altoPantalla - yRaw;
        if (dx < 0 || y < 0) return false;
        float a = dx - escudoCx;
        float b = y - escudoCy;
        // Inside the disc around the corner bubble.
        if (a * a + b * b <= escudoRadio * escudoRadio) return true;
        // The page column, from the edge out to the disc centre and up to just above the pages.
        if (dx <= escudoCx && y <= escudoTechoPaginas) return true;
        // The bottom-bar band, across five buttons and their gaps.
        return dx <= escudoAnchoMonedas && y >= escudoMonedasAbajo && y <= escudoMonedasArriba;
    }

    /** Fila de teclas con su separacion alrededor. */
    Caja escudoFila(int fila) {
        // The row area grown by sepFila to the side and sepMando above, anchored at the bottom
        // corner.
        Caja caja = filaDe(fila);
        float ex = caja.w + sepFila, ey = caja.h + sepMando;
        return new Caja(escudoIzq ? 0 : anchoPantalla - ex, altoPantalla - ey, ex, ey);
    }

    Caja filaDe(int fila) {
        // Clamps to 1..5, so 0 acts as 1 and 9 as 5.
        fila = Math.max(1, Math.min(5, fila));
        // Width through the fila-th key: for fila=2, bordeFila + 2*teclaFila + sepFila; height
        // covers the edge margin and one key.
        float ax = bordeFila + fila * teclaFila + (fila - 1) * sepFila, ay = bordeFila + teclaFila;
        return new Caja(escudoIzq ? 0 : anchoPantalla - ax, altoPantalla - ay, ax, ay);
    }
}
