package io.galdeno.lanzador;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.galdeno.core.AppUtils;
import io.galdeno.xserver.Keyboard;

import java.util.ArrayDeque;
import java.util.function.BooleanSupplier;

/**
 * Escribe en el juego: un panel con un campo de texto se abre sobre el juego y lo escrito entra por el
 * camino de las teclas —cada carácter se traduce a las pulsaciones que lo teclean— con un pequeño
 * retardo entre ellas para mantener el orden. "OK" o la tecla de acción del propio teclado lo pasa y
 * cierra.
 */
final class TecladoGaldeNo {

    /** Dónde caerá el texto según qué lo pidió. */
    private enum Destino { CUADRO, NOMBRE }

    private final Activity actividad;
    private final FrameLayout capa;
    private final Keyboard teclado;
    private final KeyCharacterMap mapa = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
    private final Handler hilo = new Handler(Looper.getMainLooper());
    /** Si los consejos del juego van en español. */
    private final boolean enEspanol;
    /**
     * Holds KeyEvent items and Integer pauses in ms. siguiente casts anything that is not an
     * Integer to KeyEvent.
     */
    private final ArrayDeque<Object> cola = new ArrayDeque<>();

    private FrameLayout velo;
    private EditText campo;
    /** El último nombre que metimos: con él se sabe cuántos caracteres borrar antes de escribir otro. */
    private String nombre = "";

    /**
     * True while a siguiente call is pending. This keeps a second chain from starting and
     * interleaving keys.
     */
    private boolean tecleando;

    TecladoGaldeNo(Activity actividad, FrameLayout capa, Keyboard teclado) {
        this.actividad = actividad;
        this.capa = capa;
        this.teclado = teclado;
        this.enEspanol = "es".equals(IdiomaJuego.codigoConsejos(actividad));
    }

    /** Botón de texto del panel; {@code intro} lo resalta con fondo. */
    private TextView accion(String texto, boolean intro, Runnable alPulsar) {
        TextView b = new TextView(actividad);
        b.setText(texto);
        b.setGravity(Gravity.CENTER);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        b.setTypeface(Marca.etiquetas(actividad));
        b.setTextColor(intro ? 0xFFFBF4E6 : 0xFFF0C870);
        if (intro) {
            GradientDrawable relleno = new GradientDrawable();
            relleno.setColor(0xFFB8331F);
            relleno.setCornerRadius(dp(10));
            b.setBackground(relleno);
        }
        b.setPadding(dp(16), dp(10), dp(16), dp(10));
        b.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            alPulsar.run();
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(10);
        b.setLayoutParams(lp);
        return b;
    }

    /** Manda el texto al juego y cierra el panel. */
    private void acepta(Destino destino) {
        if (!abierta()) return;
        // The text is read before cierra, because cierra sets campo to null.
        String escrito = campo.getText().toString();
        cierra();
        switch (destino) {
            case NOMBRE -> {
                // Borra el nombre anterior antes de escribir el nuevo.
                for (int i = 0; i < nombre.length(); i++) {
                    pulsa(KeyEvent.KEYCODE_DEL);
                }
                nombre = escrito;
                escribe(escrito);
            }
            case CUADRO -> escribe(escrito);
        }
        // Starts after everything is queued, so the deletions always go before the new characters.
        arrancaCola();
    }

    /** Prende el mecanismo de las pulsaciones si no está ya en marcha. */
    private void arrancaCola() {
        if (!tecleando) {
            tecleando = true;
            hilo.postDelayed(this::siguiente, 12);
        }
    }

    /** dp a píxeles. */
    private int dp(float dp) {
        return Math.round(dp * actividad.getResources().getDisplayMetrics().density);
    }

    /** Encola las pulsaciones de cada carácter del texto. */
    private void escribe(String texto) {
        for (int i = 0; i < texto.length(); i++) {
            char c = texto.charAt(i);
            // One char can map to several events, modifier presses included. Null means the map
            // cannot type it.
            KeyEvent[] acciones = mapa.getEvents(new char[] { c });
            if (acciones != null) {
                for (KeyEvent a : acciones) {
                    cola.add(a);
                }
            } else {
                // Sin tecla física con la que empujarlo (emojis y cosas así): cuela el carácter tal cual.
                cola.add(new KeyEvent(SystemClock.uptimeMillis(), String.valueOf(c), KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
            }
        }
    }

    /** Encola pulsar y soltar una tecla. */
    private void pulsa(int codigo) {
        cola.add(new KeyEvent(KeyEvent.ACTION_DOWN, codigo));
        cola.add(new KeyEvent(KeyEvent.ACTION_UP, codigo));
    }

    /** Manda el siguiente elemento y, si lo hay, vuelve a llamar. */
    private void siguiente() {
        // An empty queue ends the chain. The next arrancaCola starts a new one.
        Object elemento = cola.poll();
        if (elemento == null) {
            tecleando = false;
            return;
        }
        int despues;
        if (elemento instanceof Integer pausaMs) {
            despues = pausaMs;  // una pausa encolada
        } else {
            teclado.onKeyEvent((KeyEvent) elemento);
            despues = 12;  // pausa breve para que el juego pille las pulsaciones una a una
        }
        hilo.postDelayed(this::siguiente, despues);
    }

    boolean abierta() {
        return velo != null;
    }

    void abre(boolean modoCuadro) {
        // Only one panel at a time. A second request while open is ignored.
        if (abierta()) return;
        Activity a = actividad;

        // Fondo casi transparente: ver el juego detrás ayuda a saber qué hueco estás rellenando.
        velo = new FrameLayout(a);
        velo.setBackgroundColor(0x59000000);
        // Closing this way discards the text without typing anything.
        velo.setOnClickListener(v -> cierra());  // tocar fuera del panel lo cierra

        LinearLayout caja = new LinearLayout(a);
        caja.setOrientation(LinearLayout.VERTICAL);
        // Clickable, so taps inside the panel stop here and do not reach velo's close listener.
        caja.setClickable(true);
        GradientDrawable fondo = new GradientDrawable();
        fondo.setColor(0xC7070605);
        fondo.setCornerRadius(dp(18));
        caja.setBackground(fondo);
        caja.setPadding(dp(14), dp(10), dp(10), dp(10));

        LinearLayout fila = new LinearLayout(a);
        fila.setGravity(Gravity.CENTER_VERTICAL);
        caja.addView(fila, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // La subclase deja cerrarlo también con el botón Atrás.
        campo = new Campo(a);
        campo.setSingleLine(true);
        // Como mucho 100 caracteres.
        campo.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
        campo.setTextColor(0xFFF6EFE0);
        campo.setHintTextColor(0xFFC9C0AE);
        campo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        GradientDrawable hueco = new GradientDrawable();
        hueco.setColor(0x99140F0B);
        hueco.setCornerRadius(dp(10));
        campo.setBackground(hueco);
        campo.setPadding(dp(12), dp(8), dp(12), dp(8));
        campo.setInputType(modoCuadro
                ? InputType.TYPE_CLASS_TEXT
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        campo.setTypeface(Marca.texto(a));
        // "Hecho": el propio teclado manda el texto y se cierra.
        campo.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        campo.setHint(modoCuadro ? IdiomaJuego.tr("Text for the game box", "Texto para el cuadro del juego")
                : IdiomaJuego.tr("Character name", "Nombre del personaje"));
        Destino destino = modoCuadro ? Destino.CUADRO : Destino.NOMBRE;
        // Any editor action accepts, not only DONE. Returning true consumes it.
        campo.setOnEditorActionListener((v, id, evento) -> { acepta(destino); return true; });
        // The stored name is preloaded. Accepting it as is makes acepta erase and retype the same
        // name.
        if (!modoCuadro && !nombre.isEmpty()) {
            // Precargado: para un cambio hay que borrar, y si no se quiere ninguno, Intro basta.
            campo.setText(nombre);
            campo.setSelection(nombre.length());
        }
        fila.addView(campo, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // El botón grande, para quien no sepa que la tecla de acción del teclado lo manda.
        fila.addView(accion(modoCuadro ? IdiomaJuego.tr("Type", "Escribir") : "OK", true, () -> acepta(destino)));

        // Una pista: el texto va al juego, así que algo tiene que estar señalado en él.
        TextView pista = new TextView(a);
        pista.setText(modoCuadro ? IdiomaJuego.tr("First tap the box in the game (an amount, a name…).", "Antes, toca el cuadro del juego (una cantidad, un nombre…).")
                : IdiomaJuego.tr("First tap the name box in the game.", "Antes, toca el cuadro del nombre en el juego."));
        pista.setTextColor(0xFFC9C0AE);
        pista.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        pista.setTypeface(Marca.texto(a));
        pista.setPadding(dp(2), dp(6), 0, 0);
        caja.addView(pista);

        // 16 dp margin on each side, capped at 640 dp.
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(Math.min(capa.getWidth() - dp(32), dp(640)),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        cp.topMargin = dp(12);
        velo.addView(caja, cp);

        capa.addView(velo, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // La ventana no se redimensiona ni se desplaza con el teclado.
        a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        campo.requestFocus();
        // El teclado se pide un poco después, con el campo ya en la ventana.
        EditText enFoco = campo;
        enFoco.postDelayed(() -> {
            InputMethodManager im = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null && enFoco.isAttachedToWindow()) {
                im.showSoftInput(enFoco, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 120);
    }

    /** Botón que abre el panel; {@code cuadro} dice si el texto va a un cuadro del juego o al nombre. */
    View boton(int contorno, BooleanSupplier cuadro) {
        View b = new Boton(actividad);
        b.setBackground(EstiloMando.vidrio(contorno, false));
        b.setContentDescription(IdiomaJuego.tr("Type", "Escribir"));
        b.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            abre(cuadro.getAsBoolean());
        });
        return b;
    }

    void cierra() {
        if (!abierta()) return;
        InputMethodManager im = (InputMethodManager) actividad.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) {
            // The token is read before the views are removed.
            im.hideSoftInputFromWindow(campo.getWindowToken(), 0);
        }
        campo.clearFocus();
        capa.removeView(velo);
        // abierta() depends on velo being null after closing.
        velo = null;
        campo = null;
        // Vuelve a ocultar las barras del sistema.
        AppUtils.hideSystemUI(actividad);
    }

    /** Teclea un texto en el juego sin abrir el panel. */
    void escribeEnElJuego(String texto) {
        // Null or empty text queues nothing.
        if (texto != null && !texto.isEmpty()) {
            escribe(texto);
            arrancaCola();
        }
    }

    /**
     * El botón que abre el teclado: un teclado dibujado a mano, con dos filas de teclas y la barra
     * espaciadora debajo.
     */
    private static final class Boton extends View {
        private final Paint trazo = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint relleno = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF caja = new RectF();

        Boton(Context context) {
            super(context);
            trazo.setStyle(Paint.Style.STROKE);
            trazo.setColor(0xFFEADCB4);
            relleno.setColor(0xFFEADCB4);
            trazo.setShadowLayer(3f, 0f, 1f, 0xCC000000);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Uses the smaller side so the drawing keeps its proportions in a non-square button.
            float lado = Math.min(getWidth(), getHeight());
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // El tamaño del teclado dibujado (56% x 36% del botón) y su sitio.
            float ancho = lado * 0.56f;
            float alto = lado * 0.36f;
            caja.set(cx - ancho / 2f, cy - alto / 2f, cx + ancho / 2f, cy + alto / 2f);
            trazo.setStrokeWidth(Math.max(2f, lado * 0.045f));
            canvas.drawRoundRect(caja, lado * 0.06f, lado * 0.06f, trazo);
            // Teclas: filas de 5 y 4.
            float punto = lado * 0.05f;
            // One key step is a sixth of the width. With lado = 100, ancho = 56 and paso ≈ 9.33,
            // so the row of 5 spans 4 steps, about 37 px, centred.
            float paso = 1.0f * ancho / 6f;
            for (int fila = 0; fila < 2; fila++) {
                int teclas = fila == 0 ? 5 : 4;
                float teclaFila = caja.top + alto * (fila == 0 ? 0.30f : 0.55f);
                float ini = cx - paso * (teclas - 1) / 2f;
                for (int t = 0; t < teclas; t++) {
                    float teclaX = ini + paso * t;
                    canvas.drawRect(teclaX - punto, teclaFila - punto, teclaX + punto, teclaFila + punto, relleno);
                }
            }
            // La barra espaciadora.
            float filaBarra = caja.top + alto * 0.80f;
            // The space bar is three steps wide, centred.
            canvas.drawRect(cx - paso * 1.5f, filaBarra - punto * 0.8f, cx + paso * 1.5f, filaBarra + punto * 0.8f, relleno);
        }
    }

    /** El campo que se cierra con el botón Atrás. */
    @SuppressLint("ViewConstructor")
    private final class Campo extends EditText {
        Campo(Context context) {
            super(context);
        }

        @Override
        public boolean onKeyPreIme(int codigo, KeyEvent evento) {
            // Acts on the release only. Returning true keeps the Back release from also reaching
            // the IME and the activity. The press goes on to super.
            if (codigo == KeyEvent.KEYCODE_BACK && evento.getAction() == KeyEvent.ACTION_UP) {
                cierra();
                return true;
            }
            return super.onKeyPreIme(codigo, evento);
        }
    }
}
