package io.galdeno.lanzador;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import io.galdeno.xserver.Pointer;

/**
 * Convierte los toques de la pantalla en apuntado, clics, giro de cámara y rueda del ratón virtual. Un
 * toque clica con el izquierdo; mantener el dedo quieto da el derecho; arrastrar mueve la cámara o, en el
 * modo ratón (o aguantando antes de moverse), arrastra con el izquierdo apretado. Dos dedos hacen zoom con
 * la rueda.
 */
public final class TactilGaldeNo implements View.OnTouchListener {

    /** Qué está pasando en el dedo desde el baje. */
    private enum Modo { NADA, TOQUE, CAMARA, ARRASTRE, PELLIZCO }

    private final RatonGaldeNo raton;
    private final Context contexto;
    /**
     * Main-looper handler. The long-press callback runs on the thread that delivers touch events,
     * so modo and resuelto are not shared across threads.
     */
    private final Handler hilo = new Handler(Looper.getMainLooper());
    private volatile boolean comoRaton;
    private volatile boolean customizando;

    private float inicioX, inicioY;
    private float ultimoX, ultimoY;
    private long inicioT;
    /** El arrastre de este toque aprieta el izquierdo en cuanto se mueve. */
    private boolean arrastraIzquierdo;
    /** El toque bajó fuera de la ventana de customizar: solo mueve la cámara. */
    private boolean soloCamara;
    /** Qué hace el dedo ahora. */
    private Modo modo = Modo.NADA;
    private float sensibilidad = 0.6f;
    private boolean resuelto;

    // Pellizco: gestos de zoom del juego. Cada pasoZoomPx de cambio en la separación de los dedos es un paso de rueda.
    private float separacion;
    /**
     * Keeps the remainder below one step between moves, so a slow pinch still adds up. With
     * pasoZoomPx = 80, opening by 200 px gives two scroll-ups and leaves 40.
     */
    private float zoomAcumulado;

    /** A partir de tantos píxeles un toque es un arrastre. */
    private final float quietoPx;
    /** Cuánto abrir o cerrar los dedos antes de soltar otra rueda (≈ 40 dp). */
    private final float pasoZoomPx;

    /** Clic derecho al mantener el dedo quieto. */
    private final Runnable alMantener;

    public TactilGaldeNo(View terreno, RatonGaldeNo raton) {
        this.contexto = terreno.getContext();
        this.alMantener = this::clicDerecho;
        this.raton = raton;
        this.quietoPx = dp(terreno, 10f);
        this.pasoZoomPx = dp(terreno, 40f);
    }

    /** Interpreta lo que haga el dedo desde el último toque: mover la cámara, apuntar. */
    private void alMover(MotionEvent e) {
        // Pellizco en marcha: manda su gesto y un dedo de más no debe mover la cámara aparte.
        if (modo == Modo.PELLIZCO && e.getPointerCount() >= 2) {
            float separacionActual = distanciaEntreDedos(e);
            zoomAcumulado += separacionActual - separacion;
            separacion = separacionActual;
            // Loops because one event can cover several steps.
            while (zoomAcumulado >= pasoZoomPx) {  // dedos más separados -> rueda arriba
                raton.clic(Pointer.Button.BUTTON_SCROLL_UP);
                zoomAcumulado -= pasoZoomPx;
            }
            while (zoomAcumulado <= -pasoZoomPx) { // dedos más juntos -> rueda abajo
                raton.clic(Pointer.Button.BUTTON_SCROLL_DOWN);
                zoomAcumulado += pasoZoomPx;
            }
            return;
        }
        float x = e.getX();
        float y = e.getY();
        // Un toque que se aleja demasiado de donde se bajó deja de ser toque.
        if (modo == Modo.TOQUE && !resuelto && Math.hypot(x - inicioX, y - inicioY) > quietoPx) {
            hilo.removeCallbacks(alMantener);
            if (soloCamara) {
                modo = Modo.CAMARA;
                raton.empiezaGiro();
            } else if (arrastraIzquierdo || e.getEventTime() - inicioT >= 350) {
                modo = Modo.ARRASTRE;  // aprieta el izquierdo y lleva el ratón hasta el dedo
                // Returns before the drag step below. The button goes down at the start point, and
                // from the next event on the drag follows the finger from here.
                raton.apunta(inicioX, inicioY);  // donde se bajó: el arrastre lo recorre
                raton.aprietaIzquierdo();
                ultimoX = x;
                ultimoY = y;
                return;
            } else {
                modo = Modo.CAMARA;
                raton.empiezaGiro();
            }
        }
        if (modo == Modo.CAMARA) {
            raton.mueve((x - ultimoX) * sensibilidad, (y - ultimoY) * sensibilidad);
        } else if (modo == Modo.ARRASTRE) {
            raton.arrastra(x, y, x - ultimoX, y - ultimoY);
        }
        ultimoX = x;
        ultimoY = y;
    }

    /** Dedo quieto el tiempo suficiente: clic derecho donde apunta. */
    private void clicDerecho() {
        // A late run after the touch became a drag, camera move or pinch, or after it was already
        // answered, does nothing.
        if (modo != Modo.TOQUE || resuelto) return;
        resuelto = true;                       // el clic izquierdo ya no debe salir al soltar
        // ultimoX still tracks the finger while inside the quiet zone.
        raton.apunta(ultimoX, ultimoY);        // el clic va donde seguía apuntando, no a la posición inicial
        raton.clic(Pointer.Button.BUTTON_RIGHT);
    }

    /** Distancia entre los dos primeros dedos. */
    private static float distanciaEntreDedos(MotionEvent e) {
        // Uses pointer indexes 0 and 1. With three or more fingers modo is NADA, so this only sees
        // two.
        return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
    }

    private static float dp(View v, float dp) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, v.getResources().getDisplayMetrics());
    }

    /**
     * {@code true} si, mientras se customiza, el toque cae dentro del juego pero fuera de la ventana de
     * customizar.
     */
    private boolean fueraDeLaCustomizacion(float xPantalla, float yPantalla) {
        if (!customizando) return false;
        int x = raton.xDeJuego(xPantalla);
        int y = raton.yDeJuego(yPantalla);
        // Negative game coordinates make this false, so those touches are never limited to the
        // camera.
        return x >= 0 && y >= 0 && !VentanaCustomMovil.contiene(x, y, raton.altoDeJuego());
    }

    /** Describe el arrastre: con el modo ratón encendido es el botón izquierdo, no la cámara. */
    void arrastraComoRaton(boolean activado) {
        comoRaton = activado;
    }

    /** Marca si la ventana de customizar está abierta. */
    void customizando(boolean activado) {
        customizando = activado;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        int accion = e.getActionMasked();

        if (accion == MotionEvent.ACTION_POINTER_DOWN) {
            // Otro dedo: que no salga un clic derecho a mitad del gesto.
            hilo.removeCallbacks(alMantener);
            raton.acabaGiro();          // fuera el delta acumulado del dedo de la cámara
            raton.sueltaIzquierdo();    // y el izquierdo pulsado
            if (e.getPointerCount() == 2) {  // el segundo dedo: arranca el gesto de zoom
                modo = Modo.PELLIZCO;
                separacion = distanciaEntreDedos(e);
                zoomAcumulado = 0f;
            } else {
                // A third finger ends the gesture. Later moves are ignored until the next first
                // finger goes down.
                modo = Modo.NADA;  // un dedo de más corta el gesto
            }
        } else if (accion == MotionEvent.ACTION_MOVE) {
            alMover(e);
        } else if (accion == MotionEvent.ACTION_DOWN) {
            inicioX = ultimoX = e.getX();
            inicioY = ultimoY = e.getY();
            inicioT = e.getEventTime();
            resuelto = false;
            soloCamara = fueraDeLaCustomizacion(inicioX, inicioY);
            arrastraIzquierdo = comoRaton && !soloCamara;
            // A change to the setting applies from the next touch.
            sensibilidad = SensibilidadCamara.factor(contexto);  // se lee una vez por toque
            raton.reinicia();
            modo = Modo.TOQUE;
            // Camera-only touches never get a right click. Every exit path removes this callback.
            if (!soloCamara) hilo.postDelayed(alMantener, 750);  // solo la cámara: sin clic derecho
        } else if (accion == MotionEvent.ACTION_UP) {
            hilo.removeCallbacks(alMantener);
            // Camera-only touches never click either.
            if (modo == Modo.TOQUE && !resuelto && !soloCamara) {
                raton.apunta(e.getX(), e.getY());
                raton.clic(Pointer.Button.BUTTON_LEFT);
            } else if (modo == Modo.ARRASTRE) {
                // Last drag step before the release, so the button comes up where the finger
                // lifted.
                raton.arrastra(e.getX(), e.getY(), e.getX() - ultimoX, e.getY() - ultimoY);
                raton.sueltaIzquierdo();  // cae donde se soltó
            }
            // Runs on every lift, whether or not a camera turn started.
            raton.acabaGiro();
            modo = Modo.NADA;
        } else if (accion == MotionEvent.ACTION_POINTER_UP && modo == Modo.PELLIZCO
                && e.getPointerCount() == 2) {
            // Acaba el pellizco: el dedo que queda no hace nada hasta el siguiente toque.
            modo = Modo.NADA;
        } else if (accion == MotionEvent.ACTION_CANCEL) {
            hilo.removeCallbacks(alMantener);
            raton.acabaGiro();       // fuera el delta acumulado del dedo de la cámara
            raton.sueltaIzquierdo();  // y el izquierdo de un agarre en curso
            modo = Modo.NADA;
        }
        // Cualquier otro: se ignora.
        return true;
    }
}
