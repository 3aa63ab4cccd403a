/*
 * Builds a full-screen overlay over the game: a translucent veil with a centred panel that
 * scrolls, whose content is rebuilt in place for three screens (main options, controls, and leave
 * confirmation). instala must run first: it builds the menu, adds its root to the given layer and
 * stores it in a static field. alternaSiHay reads that field to open or close the menu from
 * anywhere, and olvida clears it. Every screen clears cuerpo and adds its rows again. Its actions
 * reach the caller only through the four callbacks passed in.
 */
package io.galdeno.lanzador;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.IntSupplier;
import java.util.function.IntUnaryOperator;

/**
 * Menú Esc superpuesto al juego: volver al juego, opciones del juego, controles y salir
 * (con confirmación).
 */
public final class MenuEscGaldeNo {

    /**
     * The menu most recently installed. It is null before instala and after olvida, and in that
     * case alternaSiHay does nothing and returns false.
     */
    private static MenuEscGaldeNo actual;

    private final Activity activity;
    private final FrameLayout raiz;
    private final LinearLayout cuerpo;
    private final ScrollView scroll;
    private final Runnable abreOpciones;
    private final Runnable sale;
    private final Runnable alCambiarTamano;
    private final Runnable alCambiarCursor;
    private final MedidasGaldeNo medidas;
    private final float unidad;
    /**
     * Set only by abre and cierra; alternaSiHay reads it to choose which one to call.
     */
    private boolean abierto;

    private MenuEscGaldeNo(Activity activity, MedidasGaldeNo medidas, Runnable abreOpciones,
                             Runnable sale, Runnable alCambiarTamano, Runnable alCambiarCursor) {
        this.activity = activity;
        this.medidas = medidas;
        this.abreOpciones = abreOpciones;
        this.sale = sale;
        this.alCambiarTamano = alCambiarTamano;
        this.alCambiarCursor = alCambiarCursor;
        unidad = medidas.dp(1f);
        // Called before the panel background, buttons and texts below are built from
        // EstiloVentana.
        EstiloVentana.carga(activity);

        raiz = new FrameLayout(activity);
        // Velo semitransparente encima del juego; tocarlo cierra el menú.
        raiz.setBackgroundColor(0x99000000);
        // Returning true consumes every touch on the veil, and only ACTION_DOWN closes the menu,
        // so one gesture triggers cierra once.
        raiz.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) cierra();
            return true;
        });
        // Hidden until the first abre.
        raiz.setVisibility(View.GONE);

        cuerpo = new LinearLayout(activity);
        cuerpo.setOrientation(LinearLayout.VERTICAL);
        cuerpo.setBackground(EstiloVentana.panel(unidad));
        // Clickable so a tap on the panel is consumed there and does not reach the veil's
        // listener, which would close the menu.
        cuerpo.setClickable(true);
        int pad = medidas.dp(18);
        cuerpo.setPadding(pad, medidas.dp(12), pad, pad);

        // Ancho fijo: como mucho 340 dp o el 80 % del ancho de la pantalla.
        int ancho = Math.min(medidas.dp(340), Math.round(medidas.ancho * 0.80f));
        // Si las opciones crecen o el teléfono es bajo, se despliegan por dentro.
        scroll = new ScrollView(activity);
        scroll.setClickable(true);
        scroll.setVerticalScrollBarEnabled(false);
        // Sin halo ni rebote al acabarse el scroll.
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so cuerpo can grow taller than the viewport
        // and scroll.
        scroll.addView(cuerpo, new FrameLayout.LayoutParams(-1, -2));
        // ancho is the smaller of 340 dp and 80 % of medidas.ancho. For example, if 340 dp is 935
        // px and the width is 1000 px, 80 % gives 800, so the panel is 800 px wide, centred, with
        // height following its content.
        FrameLayout.LayoutParams lpScroll = new FrameLayout.LayoutParams(ancho, -2, Gravity.CENTER);
        // Keeps a tall panel 8 dp away from the top and bottom edges.
        lpScroll.topMargin = lpScroll.bottomMargin = medidas.dp(8);
        raiz.addView(scroll, lpScroll);
    }

    /** Alterna el menú si hay uno instalado; devuelve si lo había. */
    public static boolean alternaSiHay() {
        MenuEscGaldeNo m = actual;
        if (m == null) return false;
        // Because abre always rebuilds the main screen, reopening after the controls or
        // confirmation screen starts from the main options.
        if (m.abierto) m.cierra(); else m.abre();
        return true;
    }

    void abre() {
        abierto = true;
        // Content is rebuilt before the root becomes visible.
        pintaOpciones();
        raiz.setVisibility(View.VISIBLE);
        raiz.bringToFront();
        raiz.setAlpha(0f);
        // Cancels any pending fade and resets alpha to 0, so every opening fades in over 120 ms
        // from transparent.
        raiz.animate().cancel();
        raiz.animate().alpha(1f).setDuration(120);
    }

    void cierra() {
        abierto = false;
        // Closing is immediate, with no fade. The current screen stays in cuerpo until the next
        // abre replaces it.
        raiz.setVisibility(View.GONE);
    }

    private void pintaOpciones() {
        cuerpo.removeAllViews();
        titulo(IdiomaJuego.tr("Menu", "Menú"));
        boton(IdiomaJuego.tr("Back to the game", "Volver al juego"), false, this::cierra);
        // Closes the overlay before running abreOpciones.
        boton(IdiomaJuego.tr("Game options", "Opciones del juego"), false, () -> {
            cierra();
            abreOpciones.run();
        });
        boton(IdiomaJuego.tr("Controls", "Controles"), false, this::pintaControles);
        boton(IdiomaJuego.tr("Leave the game", "Salir del juego"), true, this::pintaConfirmacion);
        // Returns to the top, because the previous screen may have been left scrolled.
        scroll.scrollTo(0, 0);
    }

    /** Controles: la sensibilidad de la cámara y los ajustes del mando. Vuelve al menú. */
    private void pintaControles() {
        cuerpo.removeAllViews();
        titulo(IdiomaJuego.tr("Controls", "Controles"));
        // Each row takes a reader for the initial percentage and a changer that receives a step of
        // -1 or +1 and returns the new percentage to display.
        filaPorcentaje(IdiomaJuego.tr("Camera sensitivity", "Sensibilidad de cámara"),
                () -> SensibilidadCamara.porcentaje(activity),
                delta -> SensibilidadCamara.cambia(activity, delta));
        // Tamaño y opacidad de los poderes: al cambiar, se avisa para redibujar el mando.
        filaPorcentaje(IdiomaJuego.tr("Skill buttons size", "Tamaño de los poderes"),
                () -> AjustesPoderes.TAMANO.porcentaje(activity),
                delta -> aplica(AjustesPoderes.TAMANO.cambia(activity, delta)));
        // Both skill rows pass cambia's result through aplica, so alCambiarTamano runs after every
        // step, for opacity as well as size.
        filaPorcentaje(IdiomaJuego.tr("Skill buttons opacity", "Opacidad de los poderes"),
                () -> AjustesPoderes.OPACIDAD.porcentaje(activity),
                delta -> aplica(AjustesPoderes.OPACIDAD.cambia(activity, delta)));
        filaCursor();
        // Empty 6 dp spacer before the Back button.
        cuerpo.addView(new View(activity), new LinearLayout.LayoutParams(-1, medidas.dp(6)));
        boton(IdiomaJuego.tr("Back", "Volver"), false, this::pintaOpciones);
        scroll.scrollTo(0, 0);
    }

    /** Avisa del cambio de tamaño y devuelve el valor tal cual. */
    private int aplica(int nuevo) {
        // cambia has already run here, because the argument is evaluated before this method is
        // entered.
        alCambiarTamano.run();
        return nuevo;
    }

    private void pintaConfirmacion() {
        cuerpo.removeAllViews();
        titulo(IdiomaJuego.tr("Leave the game?", "¿Salir del juego?"));

        TextView info = texto(IdiomaJuego.tr(
                "You'll go back to the start screen and can jump back in any time.",
                "Volverás a la pantalla de inicio y podrás entrar de nuevo cuando quieras."), 14f,
                0xFFF6EFE0, Marca.texto(activity));
        // Lets the explanation wrap over several lines.
        info.setSingleLine(false);
        LinearLayout.LayoutParams lpInfo = new LinearLayout.LayoutParams(-1, -2);
        lpInfo.bottomMargin = medidas.dp(10);
        cuerpo.addView(info, lpInfo);

        // Returns to the main screen without closing the menu.
        boton(IdiomaJuego.tr("Keep playing", "Seguir jugando"), false, this::pintaOpciones);
        boton(IdiomaJuego.tr("Leave", "Salir"), true, () -> {
            cierra();
            sale.run();
        });
    }

    private void boton(String etiqueta, boolean peligro, Runnable accion) {
        TextView b = EstiloVentana.boton(activity, unidad, etiqueta, peligro, accion);
        // Every button spans the full width at 46 dp high, with 5 dp above it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, medidas.dp(46));
        lp.topMargin = medidas.dp(5);
        cuerpo.addView(b, lp);
    }

    /** Fila con etiqueta y, a la derecha, porcentaje con los botones − / +. */
    private void filaPorcentaje(String etiqueta, IntSupplier pct,
                                IntUnaryOperator cambia) {
        LinearLayout fila = new LinearLayout(activity);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        fila.setGravity(Gravity.CENTER_VERTICAL);
        TextView etq = texto(etiqueta, 13f, 0xFFF6EFE0, Marca.texto(activity));
        etq.setSingleLine(false);
        etq.setMaxLines(2);
        // The value is read once when the row is built. After that, the label changes only from
        // cambia's return values; for example, if cambia(-1) returns 95, it shows "95 %".
        TextView valor = texto(pct.getAsInt() + " %", 15f, 0xFFF0C870, Marca.negra(activity));
        valor.setGravity(Gravity.CENTER);

        TextView menos = EstiloVentana.boton(activity, unidad, "−", false,
                () -> valor.setText(cambia.applyAsInt(-1) + " %"));
        TextView mas = EstiloVentana.boton(activity, unidad, "+", false,
                () -> valor.setText(cambia.applyAsInt(+1) + " %"));

        // The label has weight 1 and takes whatever width remains beside the fixed 42 + 62 + 42 dp
        // controls.
        fila.addView(etq, new LinearLayout.LayoutParams(0, -2, 1f));
        fila.addView(menos, new LinearLayout.LayoutParams(medidas.dp(42), medidas.dp(40)));
        fila.addView(valor, new LinearLayout.LayoutParams(medidas.dp(62), medidas.dp(40)));
        fila.addView(mas, new LinearLayout.LayoutParams(medidas.dp(42), medidas.dp(40)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = medidas.dp(6);
        cuerpo.addView(fila, lp);
    }

    /** Fila del cursor: el botón alterna entre "A la vista" y "Oculto". */
    private void filaCursor() {
        LinearLayout fila = new LinearLayout(activity);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        fila.setGravity(Gravity.CENTER_VERTICAL);
        TextView etq = texto(IdiomaJuego.tr("Game cursor", "Cursor del juego"), 13f,
                0xFFF6EFE0, Marca.texto(activity));
        etq.setSingleLine(false);
        etq.setMaxLines(2);

        // Si el juego impone el cursor, el botón queda inactivo.
        final boolean obligado = CursorALaVista.obligado(activity);
        // A one-element array lets the click lambda reach the button created in the same
        // statement.
        final TextView[] b = new TextView[1];
        b[0] = EstiloVentana.boton(activity, unidad, textoCursor(), false, () -> {
            // Stores the negation of elegido, then refreshes the label from seVe and notifies
            // alCambiarCursor.
            CursorALaVista.fija(activity, !CursorALaVista.elegido(activity));
            b[0].setText(textoCursor());
            alCambiarCursor.run();
        });
        b[0].setEnabled(!obligado);
        fila.addView(etq, new LinearLayout.LayoutParams(0, -2, 1f));
        fila.addView(b[0], new LinearLayout.LayoutParams(medidas.dp(146), medidas.dp(40)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = medidas.dp(6);
        cuerpo.addView(fila, lp);
    }

    private String textoCursor() {
        // The label follows seVe, not the stored choice in elegido.
        return CursorALaVista.seVe(activity)
                ? IdiomaJuego.tr("Shown", "A la vista")
                : IdiomaJuego.tr("Hidden", "Oculto");
    }

    private void titulo(String texto) {
        TextView t = texto(texto, 18f, 0xFFF0C870, Marca.negra(activity));
        t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = medidas.dp(10);
        cuerpo.addView(t, lp);
    }

    private TextView texto(String texto, float sp, int color, Typeface tipo) {
        // The size is passed through medidas.dp, with 1f as the unit.
        TextView t = EstiloVentana.texto(activity, 1f, texto, medidas.dp(sp), color, tipo);
        t.setGravity(Gravity.CENTER_VERTICAL);
        return t;
    }

    /** Crea el menú, lo añade a la capa y lo deja como el actual. */
    static MenuEscGaldeNo instala(Activity activity, FrameLayout capaEncima,
                                    MedidasGaldeNo medidas, Runnable abreOpciones, Runnable sale,
                                    Runnable alCambiarTamano, Runnable alCambiarCursor) {
        MenuEscGaldeNo m = new MenuEscGaldeNo(activity, medidas, abreOpciones, sale,
                alCambiarTamano, alCambiarCursor);
        // The root fills the layer, where it starts hidden.
        capaEncima.addView(m.raiz, new FrameLayout.LayoutParams(-1, -1));
        // A newer install replaces the previous one here; earlier roots stay in their own layers.
        actual = m;
        return m;
    }

    /**
     * After this, alternaSiHay returns false until the next instala.
     */
    public static void olvida() { actual = null; }
}
