/*
 * Builds and runs the launcher's game chat overlay: a round toggle button and, to its right, a
 * column with a tab row, a capped scrolling message list and a hidden input row, placed at the
 * bottom-left of the given layout box. instala creates it, adds it to the root frame, hooks
 * keyboard insets, restores the saved minimized flag and starts a main-thread poll that reads JSON
 * lines from Nucleo.chat into a capped history. pintaLineas rebuilds the visible TextViews from
 * that history, filtered by the selected tab. alterna and repliega switch between a six-line
 * collapsed view and an expanded view with typing, and a 12 s timer collapses it again. Sent
 * messages appear as faded pending lines until the game's echo replaces them.
 */
package io.galdeno.lanzador;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat del juego dentro del lanzador: plegado muestra las últimas líneas y, desplegado con
 * un toque, deja ver la conversación y escribir.
 *
 * <p>Cinco pestañas: todos, party, clan, unión y directo.
 */
final class ChatGaldeNo {

  /**
   * Used as the context for every view, for the "galdeno" shared preferences and for the input
   * method service.
   */
  private final Activity actividad;
  private final MedidasGaldeNo medidas;
  private final TecladoGaldeNo teclado;
  /**
   * canal.chat sends typed messages, and canal.escucha reports controller state; an open
   * controller window collapses the chat.
   */
  private final CanalMando canal;
  /**
   * Checked on every send through envia; while it returns false the message is dropped and the
   * text stays in the field.
   */
  private final BooleanSupplier enMundo;
  /**
   * Pixels between the box's bottom and the bottom of the drawable area; the keyboard only pushes
   * the chat up by the amount it exceeds this.
   */
  private final int margenFondo;

  /**
   * Each tab pairs a display filter with the channel used when sending from it; All sends on 1 but
   * shows every channel, and Direct is recognised everywhere by tipoEnvio 2.
   */
  private static final Pestana[] PESTANAS = {
    new Pestana("All", "Todos", null, 1),
    new Pestana("Party", "Party", new int[]{4}, 4),
    new Pestana("Guild", "Clan", new int[]{5}, 5),
    new Pestana("Union", "Unión", new int[]{11}, 11),
    new Pestana("Direct", "Directo", new int[]{2}, 2)
  };

  private static final class Pestana {
    final String en, es;
    /** {@code null} = todos los canales. */
    final int[] canales;
    /**
     * Channel number passed to canal.chat when the user sends from this tab.
     */
    final int tipoEnvio;

    Pestana(String en, String es, int[] canales, int tipoEnvio) {
      this.en = en;
      this.es = es;
      this.canales = canales;
      this.tipoEnvio = tipoEnvio;
    }
  }

  /** Toques más breves que esto se ignoran. */
  private static final int TOCADO_DURO_MS = 90;

  private final boolean es;
  /**
   * Base text size in pixels; the button side, tab size, list heights and padding all scale from
   * it.
   */
  private final float letra;
  /** Ancho que ocupa la fila de pestañas. */
  private final int anchoPestanas;

  /**
   * Polling and the auto-collapse timer are posted to the main looper, so they run on the same
   * thread as the view code.
   */
  private final Handler hilo = new Handler(Looper.getMainLooper());
  /**
   * Cursor passed to Nucleo.chat and replaced by the reply's "siguiente" value, so each poll
   * continues where the last reply left off.
   */
  private long desde;

  /** La fila de pestañas, con scroll horizontal por si no caben todas. */
  private final HorizontalScrollView filaPestanas;
  /**
   * Vertical column: tab row, message scroller, then input row.
   */
  private final LinearLayout raiz;
  private final LinearLayout mensajes;
  private final RolloConTope rollo;
  /** La fila con el destinatario, el campo y los botones. */
  private final LinearLayout filaEscribir;
  private final EditText campo;
  private final EditText para;
  private final BotonChat boton;
  private final LinearLayout marco;

  private final TextView[] rotulos = new TextView[PESTANAS.length];
  /**
   * Oldest first; holds received lines and local pending ones, trimmed to TOPE_HISTORIAL after
   * each poll.
   */
  private final List<Linea> historial = new ArrayList<>();

  /**
   * Index into PESTANAS and rotulos of the selected tab.
   */
  private int tab;
  /**
   * Minimized hides the column and counts unread lines, while expanded is the tall view with the
   * input row; minimiza(true) collapses first, so the two are never both set.
   */
  private boolean minimizado;
  private boolean expandido;
  /** Mensajes que han llegado con el chat minimizado: el marcador de la burbuja. */
  private int sinLeer;

  /**
   * Maximum heights handed to rollo.pon for the collapsed and expanded states.
   */
  private final int altoPlegado;
  private final int altoDesplegado;
  /** Lo que tiene levantado el teclado; 0 = cerrado. */
  private int altoTeclado;

  /**
   * Cleared when the native call is missing; pideLineas then returns at once and stops
   * rescheduling itself.
   */
  private boolean vivo = true;
  /**
   * Kept as fields so the exact same Runnable instances can later be cancelled with
   * removeCallbacks.
   */
  private final Runnable sondea = this::pideLineas;
  private final Runnable repliegue = this::repliega;

  private ChatGaldeNo(
      Activity actividad,
      MedidasGaldeNo medidas,
      TecladoGaldeNo teclado,
      CanalMando canal,
      BooleanSupplier enMundo,
      int margenFondo,
      DistribucionMando.Caja izquierdo) {
    this.actividad = actividad;
    this.medidas = medidas;
    this.teclado = teclado;
    this.canal = canal;
    this.enMundo = enMundo;
    this.margenFondo = margenFondo;
    this.es = "es".equals(IdiomaJuego.codigoConsejos(actividad));

    // Example: a box 164 px high gives letra of about 20 px.
    this.letra = izquierdo.h / 8.200001f;
    int ladoBoton = ladoDelBoton(letra);
    // Las pestañas tienen que caber junto al botón.
    float quepa = anchoQueCabe(izquierdo.w - ladoBoton - separacionDelBoton(), 0.95f * letra);
    // Example: if the labels plus padding measure 600 px at 0.95·letra and only 480 px remain
    // beside the button, the tab size becomes 0.8 of that size.
    float letraPestana = Math.min(letra * 0.95f, quepa);
    int padX = Math.round(0.45f * letraPestana);
    // Measured width of the tab row at its final size; instala uses it to size the frame.
    this.anchoPestanas = medidaPestanas(letraPestana, padX);
    // Room for six lines of 1.1·letra each: letra 20 gives 132 px. The expanded height is 36 % of
    // the screen height but never below that, e.g. 389 px on a 1080 px screen.
    this.altoPlegado = Math.round(letra * 1.1f * 6f);
    this.altoDesplegado = Math.max(altoPlegado, Math.round(medidas.alto * 0.36f));

    raiz = new LinearLayout(actividad);
    raiz.setOrientation(LinearLayout.VERTICAL);

    filaPestanas = new HorizontalScrollView(actividad);
    filaPestanas.setHorizontalScrollBarEnabled(false);
    LinearLayout fila = new LinearLayout(actividad);
    fila.setOrientation(LinearLayout.HORIZONTAL);
    for (int i = 0; i < PESTANAS.length; i++) {
      TextView t = new TextView(actividad);
      t.setText(rotulo(PESTANAS[i]));
      t.setTypeface(Marca.etiquetas(actividad));
      t.setTextSize(TypedValue.COMPLEX_UNIT_PX, letraPestana);
      float pad = letraPestana * 0.15f;
      t.setPadding(padX, Math.round(pad), padX, Math.round(pad));
      t.setShadowLayer(2f, 0f, 1f, ChatGaldeNo.SOMBRA);
      // Se ignoran los toques demasiado breves para no cambiar de pestaña sin querer.
      final int indice = i;
      // Single-element arrays let the lambdas share the touch-down time; the touch listener
      // returns false so the normal click still fires afterwards.
      final long[] pulsa = {0};
      t.setOnTouchListener((vista, toque) -> {
        if (toque.getActionMasked() == MotionEvent.ACTION_DOWN) {
          pulsa[0] = toque.getEventTime();
        }
        return false;
      });
      t.setOnClickListener(vista -> {
        // Example: down at 1000 ms and click at 1050 ms gives 50 < 90, so the tap is dropped.
        if (SystemClock.uptimeMillis() - pulsa[0] < TOCADO_DURO_MS) {
          return;
        }
        vista.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        // Tapping the tab already selected toggles expanded and collapsed; tapping another tab
        // only changes the filter and keeps the current size.
        boolean abierto = indice == tab;
        tab = indice;
        if (abierto) {
          alterna();
        }
        pintaPestanas();
        muestraPara();
        pintaLineas();
        // Switching tabs counts as activity and restarts the auto-collapse timer.
        if (expandido) {
          programaRepliegue();
        }
      });
      rotulos[i] = t;
      fila.addView(t, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    filaPestanas.addView(fila, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    raiz.addView(filaPestanas, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    mensajes = new LinearLayout(actividad);
    mensajes.setOrientation(LinearLayout.VERTICAL);
    rollo = new RolloConTope(actividad);
    // Starts at the collapsed height; alterna, repliega and ajustaAlTeclado change it later
    // through pon.
    rollo.tope = altoPlegado;
    rollo.setVerticalScrollBarEnabled(false);
    rollo.setOverScrollMode(View.OVER_SCROLL_NEVER);
    rollo.setFillViewport(false);
    rollo.addView(mensajes, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Un toque corto y sin desplazamiento sobre los mensajes despliega el chat; cualquier
    // otro gesto con el chat desplegado retrasa el repliegue.
    final long[] pulsaRollo = {0};
    final float[] yRollo = {0};
    rollo.alTocar =
        toque -> {
          switch (toque.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
              // The down event stores start time and Y so the release can be tested as a tap.
              pulsaRollo[0] = toque.getEventTime();
              yRollo[0] = toque.getY();
              break;
            case MotionEvent.ACTION_UP:
              // A vertical travel of dp(10) or more is treated as a scroll, not a tap.
              if (Math.abs(toque.getY() - yRollo[0]) >= dp(10)) {
                return;
              }
              if (toque.getEventTime() - pulsaRollo[0] < TOCADO_DURO_MS) {
                return;
              }
              // Once expanded, a tap on the messages never collapses the chat; it only restarts
              // the 12 s timer.
              if (expandido) {
                programaRepliegue();
                return;
              }
              rollo.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
              alterna();
              pintaPestanas();
              break;
            default:
              // Moves and any other action while expanded count as activity.
              if (expandido) {
                programaRepliegue();
              }
              break;
          }
        };
    raiz.addView(rollo, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    filaEscribir = new LinearLayout(actividad);
    filaEscribir.setOrientation(LinearLayout.HORIZONTAL);
    filaEscribir.setGravity(Gravity.CENTER_VERTICAL);

    campo = new EditText(actividad);
    campo.setSingleLine(true);
    campo.setTextColor(0xFFF6EFE0);
    campo.setHintTextColor(0xFFC9C0AE);
    campo.setTypeface(Marca.texto(actividad));
    campo.setTextSize(TypedValue.COMPLEX_UNIT_PX, letra * 1.05f);
    campo.setHint(IdiomaJuego.tr("Type…", "Escribe…"));
    // Input is limited to 100 characters as it is typed.
    campo.setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)});
    campo.setImeOptions(
        EditorInfo.IME_ACTION_SEND
            | EditorInfo.IME_FLAG_NO_EXTRACT_UI
            | EditorInfo.IME_FLAG_NO_FULLSCREEN);
    GradientDrawable fondoCampo = new GradientDrawable();
    fondoCampo.setColor(0x99140F0B);
    fondoCampo.setCornerRadius(dp(8));
    campo.setBackground(fondoCampo);
    campo.setPadding(dp(10), dp(4), dp(10), dp(4));
    // The listener ignores the action code and returns true, so any IME action key sends the
    // message.
    campo.setOnEditorActionListener(
        (vista, accion, evento) -> {
          envia();
          return true;
        });
    // La tecla atrás con el campo enfocado pliega el chat.
    campo.setOnKeyListener(
        (vista, tecla, evento) -> {
          // Acting only on ACTION_UP collapses once per press, and returning true consumes that
          // release here.
          if (tecla == KeyEvent.KEYCODE_BACK && evento.getAction() == KeyEvent.ACTION_UP) {
            repliega();
            return true;
          }
          return false;
        });

    // Destinatario: solo se muestra en la pestaña Direct.
    para = new EditText(actividad);
    para.setSingleLine(true);
    // The recipient text uses the Direct channel's color, matching how direct lines are painted.
    para.setTextColor(color(2));
    para.setHintTextColor(0xFFC9C0AE);
    para.setTypeface(Marca.texto(actividad));
    para.setTextSize(TypedValue.COMPLEX_UNIT_PX, letra * 1.05f);
    para.setHint(IdiomaJuego.tr("To", "Para"));
    para.setFilters(new InputFilter[] {new InputFilter.LengthFilter(32)});
    para.setImeOptions(
        EditorInfo.IME_ACTION_NEXT
            | EditorInfo.IME_FLAG_NO_EXTRACT_UI
            | EditorInfo.IME_FLAG_NO_FULLSCREEN);
    GradientDrawable fondoPara = new GradientDrawable();
    fondoPara.setColor(0x99140F0B);
    fondoPara.setCornerRadius(dp(8));
    para.setBackground(fondoPara);
    para.setPadding(dp(10), dp(4), dp(10), dp(4));
    // Weight 0.4 against 1 for the message field gives the recipient about 29 % of the shared
    // width.
    LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
        0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.4f);
    pp.rightMargin = dp(6);
    filaEscribir.addView(para, pp);
    filaEscribir.addView(campo, new LinearLayout.LayoutParams(
        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

    // Escribe el texto en el chat del propio juego.
    TextView juego = new TextView(actividad);
    juego.setText(IdiomaJuego.tr("In game", "Al juego"));
    juego.setGravity(Gravity.CENTER);
    juego.setTypeface(Marca.etiquetas(actividad));
    juego.setTextColor(0xFFF6EFE0);
    juego.setTextSize(TypedValue.COMPLEX_UNIT_PX, letra * 1.05f);
    GradientDrawable fondoJuego = new GradientDrawable();
    fondoJuego.setColor(0x99140F0B);
    fondoJuego.setCornerRadius(dp(8));
    juego.setBackground(fondoJuego);
    juego.setPadding(dp(10), dp(5), dp(10), dp(5));
    juego.setOnClickListener(
        vista -> {
          vista.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
          // This path sends the untrimmed text through TecladoGaldeNo.escribeEnElJuego instead
          // of canal, skips the enMundo check and adds no pending line.
          String texto = campo.getText().toString();
          if (texto.isEmpty()) return;
          teclado.escribeEnElJuego(texto);
          campo.setText("");
          repliega();
        });
    LinearLayout.LayoutParams ppj = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    ppj.leftMargin = dp(8);
    filaEscribir.addView(juego, ppj);

    TextView enviar = new TextView(actividad);
    enviar.setText(IdiomaJuego.tr("Send", "Enviar"));
    enviar.setGravity(Gravity.CENTER);
    enviar.setTypeface(Marca.etiquetas(actividad));
    enviar.setTextColor(0xFFFBF4E6);
    enviar.setTextSize(TypedValue.COMPLEX_UNIT_PX, letra * 1.05f);
    GradientDrawable fondoBoton = new GradientDrawable();
    fondoBoton.setColor(0xFFB8331F);
    fondoBoton.setCornerRadius(dp(8));
    enviar.setBackground(fondoBoton);
    enviar.setPadding(dp(12), dp(5), dp(12), dp(5));
    enviar.setOnClickListener(
        vista -> {
          vista.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
          envia();
        });
    LinearLayout.LayoutParams pb = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    pb.leftMargin = dp(8);
    filaEscribir.addView(enviar, pb);
    // Hidden until alterna expands the chat.
    filaEscribir.setVisibility(View.GONE);
    raiz.addView(filaEscribir, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    boton = new BotonChat(actividad);
    boton.setContentDescription(
        IdiomaJuego.tr("Show or hide chat", "Mostrar u ocultar el chat"));
    boton.setOnClickListener(
        vista -> {
          vista.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
          // Toggles minimized, which also saves the new state to preferences.
          minimiza(!minimizado);
        });

    // El botón abajo a la izquierda y el chat a su derecha.
    marco = new LinearLayout(actividad);
    marco.setOrientation(LinearLayout.HORIZONTAL);
    marco.setGravity(Gravity.BOTTOM);
    // The button is a ladoBoton square; the frame's bottom gravity lines it up with the chat's
    // last line.
    LinearLayout.LayoutParams pbTotal = new LinearLayout.LayoutParams(ladoBoton, ladoBoton);
    pbTotal.rightMargin = separacionDelBoton();
    marco.addView(boton, pbTotal);
    // Weight 1 gives the chat column all remaining width.
    marco.addView(raiz, new LinearLayout.LayoutParams(
        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

    // Any layout change can move or resize the button, so the touch delegate is rebuilt each time.
    marco.addOnLayoutChangeListener((vista, l, t, r, b, l2, t2, r2, b2) -> agrandaElToque());
  }

  /** Amplía la zona de toque del botón hasta al menos 48 dp. */
  private void agrandaElToque() {
    // Posted so the hit rect is read after the current layout pass finishes.
    marco.post(
        () -> {
          Rect r = new Rect();
          boton.getHitRect(r);
          int objetivo = dp(48);
          // Example: a 30 px button with a 48 dp target of 144 px gives w = 57, widening the rect
          // to 144 px; a button already larger gives 0. The same width-based amount is applied to
          // the height.
          int w = Math.max(0, objetivo - r.width()) / 2;
          r.inset(-w, -w);
          marco.setTouchDelegate(new TouchDelegate(r, boton));
        });
  }

  /**
   * Creates the chat, adds its frame to raiz at the box's bottom-left, and wires keyboard insets,
   * saved state, polling and controller events; the returned instance exposes that frame through
   * vista().
   */
  static ChatGaldeNo instala(
      Activity actividad,
      FrameLayout raiz,
      MedidasGaldeNo medidas,
      DistribucionMando.Caja izquierdo,
      int altoDrawable,
      TecladoGaldeNo teclado,
      CanalMando canal,
      BooleanSupplier enMundo) {
    // Example: drawable height 1080, box y 800 and h 164 give a margin of 116 px.
    int margenFondo = altoDrawable - (izquierdo.y + izquierdo.h);
    ChatGaldeNo chat =
        new ChatGaldeNo(actividad, medidas, teclado, canal, enMundo, margenFondo, izquierdo);
    // Width covers the button, the gap, the tab row and 3 % of the screen width, capped by the box
    // width.
    int reservado =
        chat.ladoDelBoton(chat.letra)
            + chat.separacionDelBoton()
            + chat.anchoPestanas
            + Math.round(medidas.ancho * 0.03f);
    FrameLayout.LayoutParams fp =
        new FrameLayout.LayoutParams(
            Math.min(izquierdo.w, reservado), FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM | Gravity.START);
    fp.leftMargin = izquierdo.x;
    fp.bottomMargin = margenFondo;
    raiz.addView(chat.marco, fp);

    // Sube el chat por encima del teclado.
    ViewCompat.setOnApplyWindowInsetsListener(
        chat.marco,
        (vista, insets) -> {
          int alto = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
          // Example: a 400 px keyboard with margenFondo 116 lifts the frame 284 px; a closed
          // keyboard or one shorter than the margin leaves it at 0.
          vista.setTranslationY(-Math.max(0, alto - margenFondo));
          // Also shrinks the expanded list to the space left above the keyboard.
          chat.ajustaAlTeclado(alto);
          return insets;
        });

    // Colors the labels before any tab has been clicked.
    chat.pintaPestanas();
    // Se recuerda si el chat quedó minimizado.
    if (actividad
        .getSharedPreferences("galdeno", Activity.MODE_PRIVATE)
        .getBoolean(KEY_MINIMIZADO, false)) {
      chat.minimiza(true);
    }
    // The first poll is posted rather than run, so it happens after instala returns.
    chat.arranca();
    // Al abrirse una ventana del mando se pliega el chat.
    canal.escucha(
        estado -> {
          if (estado.ventanaAbierta) chat.repliega();
        });
    return chat;
  }

  private static final String KEY_MINIMIZADO = "chat_minimizado";

  /** Líneas que se guardan como máximo; se descartan las más viejas. */
  private static final int TOPE_HISTORIAL = 300;

  /**
   * Button side: letra 20 gives round(26) = 26 px, unless dp(24) is larger.
   */
  private int ladoDelBoton(float letra) {
    return Math.max(Math.round(letra * 1.3f), dp(24));
  }

  /** Separación entre el botón y el chat. */
  private int separacionDelBoton() {
    return dp(6);
  }

  /** Cuánto mide la fila de pestañas con esa letra y ese relleno. */
  private int medidaPestanas(float letraPestana, int padX) {
    Paint p = new Paint();
    p.setTypeface(Marca.etiquetas(actividad));
    p.setTextSize(letraPestana);
    float total = 0f;
    // Each tab counts its label width plus padX on both sides, as laid out in the constructor.
    for (Pestana pestana : PESTANAS) total += p.measureText(rotulo(pestana)) + padX * 2;
    return Math.round(total);
  }

  /**
   * La letra con la que las pestañas caben en el ancho dado, contando el relleno de cada
   * pestaña.
   */
  private float anchoQueCabe(int disponible, float letra) {
    Paint p = new Paint();
    p.setTypeface(Marca.etiquetas(actividad));
    p.setTextSize(letra);
    float total = 0f;
    // The 0.9·letra term matches the two 0.45·letra paddings that each tab gets.
    for (Pestana pestana : PESTANAS) total += p.measureText(rotulo(pestana)) + letra * 0.9f;
    // Text width scales linearly with size, so shrinking by disponible/total makes the row fit.
    return total <= disponible ? letra : letra * disponible / total;
  }

  private String rotulo(Pestana p) {
    return IdiomaJuego.tr(p.en, p.es);
  }

  private void minimiza(boolean cerrado) {
    // No puede quedar desplegado sin verse.
    if (cerrado) repliega();
    minimizado = cerrado;
    // Showing the chat again clears the unread counter before the button redraws.
    if (!cerrado) sinLeer = 0;
    // Invisible, no oculto: así el marco conserva su medida.
    raiz.setVisibility(cerrado ? View.INVISIBLE : View.VISIBLE);
    boton.pon(!cerrado, sinLeer);
    if (!cerrado) pintaLineas();
    // Saved so instala can restore the minimized state on the next launch.
    actividad.getSharedPreferences("galdeno", Activity.MODE_PRIVATE)
        .edit()
        .putBoolean(KEY_MINIMIZADO, cerrado)
        .apply();
  }

  private void arranca() {
    hilo.post(sondea);
  }

  /** Si una línea de ese canal se muestra en la pestaña actual. */
  private boolean pasa(int tipo) {
    // El canal 7 se muestra en todas las pestañas.
    if (tipo == 7) return true;
    // Example: tab 0 has null and shows everything; the Party tab shows only channel 4 and channel
    // 7.
    int[] canales = PESTANAS[tab].canales;
    if (canales == null) return true;
    for (int c : canales) if (c == tipo) return true;
    return false;
  }

  private void pideLineas() {
    if (!vivo || actividad.isDestroyed()) return;
    try {
      // The reply is parsed as JSON; a missing "lineas" array or non-object entries are skipped
      // instead of failing the poll.
      JSONObject r = new JSONObject(Nucleo.chat(desde));
      JSONArray lineas = r.optJSONArray("lineas");
      if (lineas != null) {
        for (int i = 0; i < lineas.length(); i++) {
          JSONObject j = lineas.optJSONObject(i);
          if (j == null) continue;
          Linea l =
              new Linea(
                  j.optInt("canal"),
                  j.optString("remitente", ""),
                  j.optString("texto", ""),
                  j.optBoolean("propia"));
          // El eco de un mensaje propio sustituye a su línea pendiente.
          if (l.propia) quitaPendiente(l);
          historial.add(l);
          // Only other players' lines raise the badge, and only while minimized.
          if (minimizado && !l.propia) sinLeer++;
          // Rellena el destinatario con quien nos escribe por directo.
          if (l.canal == 2
              && !l.propia
              && !l.remitente.isEmpty()
              && para.getText().length() == 0) {
            // The field is only filled while it is empty, so a recipient the user typed is never
            // overwritten.
            para.setText(l.remitente);
          }
        }
        // Example: 305 lines after a poll drop the 5 oldest.
        int sobran = historial.size() - TOPE_HISTORIAL;
        for (int i = 0; i < sobran; i++) historial.remove(0);
        // Redraws only when something arrived; when minimized only the badge is updated.
        if (lineas.length() > 0) {
          if (minimizado) boton.pon(false, sinLeer);
          else pintaLineas();
        }
      }
      // Without "siguiente" the cursor stays put and the next poll repeats the same request.
      desde = r.optLong("siguiente", desde);
    } catch (UnsatisfiedLinkError e) {
      // Sin la biblioteca nativa no hay chat que sondear.
      vivo = false;
      return;
    } catch (Exception e) {
      // Se vuelve a intentar en el siguiente sondeo.
    }
    // Reached after success and after ordinary exceptions, so polling continues until vivo is
    // cleared.
    hilo.postDelayed(sondea, RitmoSesion.sondeo(120));
  }

  private void pintaLineas() {
    long ahora = SystemClock.uptimeMillis();
    // Los envíos pendientes sin eco caducan a los 8 s.
    historial.removeIf(l -> l.pendiente && ahora - l.desde > 8000);
    List<Linea> hoy = new ArrayList<>();
    for (Linea l : historial) if (pasa(l.canal)) hoy.add(l);
    List<Linea> visibles = hoy;
    // Collapsed shows the last 6 matching lines, expanded the last 60. Example: 10 matching lines
    // collapsed give primera = 4.
    int tope = expandido ? 60 : 6;
    int primera = Math.max(0, visibles.size() - tope);
    // Si el usuario andaba leyendo más arriba no le bajamos a la fuerza.
    boolean libre =
        expandido && rollo.getScrollY() + rollo.getHeight() < mensajes.getHeight() - dp(4);

    // libre was measured on the old content before this rebuild: true when the viewport's bottom
    // sits more than dp(4) above the content's bottom.
    mensajes.removeAllViews();
    int px = Math.round(letra * 0.45f);
    int py = Math.round(letra * 0.12f);
    for (int i = primera; i < visibles.size(); i++) {
      Linea l = visibles.get(i);
      StringBuilder txt = new StringBuilder();
      // A pending direct line stores the recipient as remitente, so it reads "To <recipient>:
      // text"; incoming direct lines read "From <sender>: ".
      if (l.canal == 2) {
        txt.append(
            l.propia
                ? IdiomaJuego.tr("To ", "Para ")
                : IdiomaJuego.tr("From ", "De "))
            .append(l.remitente)
            .append(": ");
      } else if (!l.remitente.isEmpty()) {
        txt.append(l.remitente).append(": ");
      }
      txt.append(l.texto);
      TextView t = new TextView(actividad);
      t.setText(txt);
      t.setTypeface(Marca.texto(actividad));
      t.setTextSize(TypedValue.COMPLEX_UNIT_PX, letra);
      // Pending lines are drawn at alpha 0x80 and confirmed ones at 0xF2.
      t.setTextColor(conAlfa(color(l.canal), l.pendiente ? 0x80 : 0xF2));
      t.setShadowLayer(2f, 0f, 1f, ChatGaldeNo.SOMBRA);
      t.setIncludeFontPadding(false);
      t.setPadding(px, py, px, py);
      t.setBackgroundColor(0x73000000);
      // Collapsed lines are capped at two rows with an ellipsis; expanded lines wrap freely.
      if (!expandido) {
        t.setMaxLines(2);
        t.setEllipsize(TextUtils.TruncateAt.END);
      }
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      lp.topMargin = 1;
      mensajes.addView(t, lp);
    }

    // Posted so the scroll to the bottom uses heights measured after the new lines are laid out.
    if (!libre)
      rollo.post(() -> rollo.scrollTo(0, Math.max(0, mensajes.getHeight() - rollo.getHeight())));
  }

  private void pintaPestanas() {
    for (int i = 0; i < rotulos.length; i++) {
      boolean activa = i == tab;
      // The active tab gets a brighter color at alpha 0xCC; the others are dimmer at 0x80.
      rotulos[i].setTextColor(conAlfa(activa ? 0xFFF0C870 : 0xFFC9C0AE, activa ? 0xCC : 0x80));
    }
  }

  /** Quita la línea pendiente a la que corresponde el eco recibido, si la hay. */
  private void quitaPendiente(Linea recibida) {
    for (int i = 0; i < historial.size(); i++) {
      Linea l = historial.get(i);
      // Matches on channel and trimmed text and removes only the first match, so two identical
      // pending sends are cleared one echo at a time.
      if (l.pendiente
          && l.canal == recibida.canal
          && l.texto.equals(recibida.texto.trim())) {
        historial.remove(i);
        return;
      }
    }
  }

  private void alterna() {
    expandido = !expandido;
    // The expanded height depends on the keyboard; scrolling by finger is enabled only while
    // expanded.
    rollo.pon(expandido ? altoDesplegadoAhora() : altoPlegado, expandido);
    filaEscribir.setVisibility(expandido ? View.VISIBLE : View.GONE);
    if (expandido) {
      muestraPara();
      // En Direct sin destinatario, el foco va primero al destinatario.
      (enDirect() && para.getText().length() == 0 ? para : campo).requestFocus();
      // ADJUST_NOTHING keeps the window from resizing; the insets listener in instala moves the
      // frame instead.
      actividad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
      InputMethodManager im =
          (InputMethodManager) actividad.getSystemService(Activity.INPUT_METHOD_SERVICE);
      if (im != null) im.showSoftInput(campo, InputMethodManager.SHOW_IMPLICIT);
      programaRepliegue();
    } else {
      escondeTeclado();
    }
    pintaLineas();
  }

  private void repliega() {
    // Does nothing when already collapsed, so the back key, the timer and controller windows can
    // all call it.
    if (!expandido) return;
    expandido = false;
    // Cancels the pending auto-collapse so a later expand starts with a fresh timer.
    hilo.removeCallbacks(repliegue);
    rollo.pon(altoPlegado, false);
    filaEscribir.setVisibility(View.GONE);
    escondeTeclado();
    pintaLineas();
  }

  private void programaRepliegue() {
    hilo.removeCallbacks(repliegue);
    // After 12 s without activity the expanded chat collapses; each call resets the delay.
    hilo.postDelayed(repliegue, 12_000);
  }

  /** Alto de los mensajes desplegados, descontando el teclado si está abierto. */
  private int altoDesplegadoAhora() {
    if (altoTeclado <= 0) return altoDesplegado;
    // Before the input row has been laid out, its height is estimated as 2.4·letra.
    int fila = filaEscribir.getHeight() > 0 ? filaEscribir.getHeight() : Math.round(letra * 2.4f);
    // Example: screen 1080, keyboard 400, tabs 40, row 48 and a 15 % reserve of 162 give 430, so
    // min(389, 430) = 389; a 700 px keyboard gives 130.
    int libre =
        medidas.alto
            - Math.max(altoTeclado, margenFondo)
            - filaPestanas.getHeight()
            - fila
            - Math.round(medidas.alto * 0.15f);
    // Less than one line of room returns 0, which caps the list at no height.
    if (libre < Math.round(letra * 1.1f)) return 0;
    return Math.min(altoDesplegado, libre);
  }

  private void ajustaAlTeclado(int alto) {
    // Repeated inset callbacks with the same height do no work.
    if (alto == altoTeclado) return;
    altoTeclado = alto;
    // Plegado, el alto no depende del teclado.
    if (!expandido) return;
    rollo.pon(altoDesplegadoAhora(), true);
    pintaLineas();
  }

  private void escondeTeclado() {
    InputMethodManager im =
        (InputMethodManager) actividad.getSystemService(Activity.INPUT_METHOD_SERVICE);
    if (im != null) im.hideSoftInputFromWindow(campo.getWindowToken(), 0);
    campo.clearFocus();
  }

  private boolean enDirect() {
    return PESTANAS[tab].tipoEnvio == 2;
  }

  private void muestraPara() {
    // El destinatario solo existe en Direct.
    para.setVisibility(enDirect() ? View.VISIBLE : View.GONE);
  }

  private void envia() {
    String t = campo.getText().toString().trim();
    // Nothing is sent when the trimmed text is empty or enMundo is false; the field keeps its
    // text.
    if (t.isEmpty() || !enMundo.getAsBoolean()) return;
    boolean ok;
    if (enDirect()) {
      String a = para.getText().toString().trim();
      if (a.isEmpty()) {
        para.requestFocus();
        return;
      }
      ok = canal.chat(2, t, a);
      // A successful send adds a pending line that pideLineas replaces on echo or pintaLineas
      // drops after 8 s.
      if (ok) historial.add(new Linea(2, a, t, true, true));
    } else {
      int tipo = PESTANAS[tab].tipoEnvio;
      ok = canal.chat(tipo, t, null);
      if (ok) historial.add(new Linea(tipo, "", t, true, true));
    }
    if (!ok) return;
    campo.setText("");
    pintaLineas();
    programaRepliegue();
  }

  /**
   * The frame holding the button and the chat column, as added by instala.
   */
  View vista() {
    return marco;
  }

  /**
   * One chat line, either received from Nucleo.chat or added locally as pending after a send.
   */
  private static final class Linea {
    final int canal;
    final String remitente;
    final String texto;
    final boolean propia;
    /** Mandado y todavía sin el eco del juego. */
    final boolean pendiente;
    /** Según {@link SystemClock#uptimeMillis()}. */
    final long desde;

    Linea(int canal, String remitente, String texto, boolean propia) {
      this(canal, remitente, texto, propia, false);
    }

    Linea(int canal, String remitente, String texto, boolean propia, boolean pendiente) {
      this.canal = canal;
      this.remitente = remitente;
      this.texto = texto;
      this.propia = propia;
      this.pendiente = pendiente;
      // Creation time, used by pintaLineas to expire pending lines after 8 s.
      this.desde = SystemClock.uptimeMillis();
    }
  }

  /** Color de cada canal. */
  private static int color(int canal) {
    // Unlisted channels, including 1, are drawn white.
    switch (canal) {
      case 2:
        return 0xFF9FFFFE;
      case 3:
        return 0xFFFFAEC3;
      case 4:
        return 0xFF9AFFD0;
      case 5:
        return 0xFFFFB541;
      case 6:
        return 0xFFFFFF00;
      case 7:
        return 0xFFFFAEC3;
      case 11:
        return 0xFFC2F573;
      case 13:
        return 0xFFDBADF8;
      case 16:
        return 0xFF64C7FF;
      default:
        return 0xFFFFFFFF;
    }
  }

  /** Sustituye el alfa de un color. */
  private static int conAlfa(int argb, int alfa) {
    // Example: 0xFFC9C0AE with alfa 0x80 gives 0x80C9C0AE.
    return (argb & 0x00FFFFFF) | (alfa << 24);
  }

  /**
   * Shadow color for tab labels and message text.
   */
  private static final int SOMBRA = 0x8C000000;

  private int dp(float v) {
    return medidas.dp(v);
  }

  /** ScrollView con alto máximo y que entrega todos los toques a {@link #alTocar}. */
  private static final class RolloConTope extends ScrollView {
    /**
     * Maximum height in pixels applied in onMeasure.
     */
    int tope;
    /** Si el scroll responde a los toques. */
    boolean desliza;
    /**
     * Receives every touch event before ScrollView handling; set by the constructor to drive
     * tap-to-expand.
     */
    Consumer<MotionEvent> alTocar;

    RolloConTope(Context c) {
      super(c);
    }

    /** Intercepta todos los toques para que lleguen a {@link #onTouchEvent}. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
      // Intercepting every gesture keeps the message TextViews from receiving touches, so alTocar
      // sees whole gestures.
      return true;
    }

    @Override
    protected void onMeasure(int w, int h) {
      // AT_MOST caps the height at tope: fewer lines make it shorter, and a tope of 0 gives no
      // height.
      super.onMeasure(w, MeasureSpec.makeMeasureSpec(tope, MeasureSpec.AT_MOST));
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
      if (alTocar != null) alTocar.accept(e);
      // With desliza false the ScrollView never sees the events and cannot be scrolled by finger,
      // yet alTocar still fires; returning true keeps the gesture here so ACTION_UP arrives.
      if (desliza) super.onTouchEvent(e);
      return true;
    }

    /**
     * Sets height cap and scroll mode together and requests a new layout so the cap takes effect.
     */
    void pon(int alto, boolean scroll) {
      tope = alto;
      desliza = scroll;
      requestLayout();
    }
  }

  /** Botón redondo con un bocadillo y el contador de mensajes sin leer. */
  private final class BotonChat extends View {
    /**
     * Reused on every draw; style, color, width and text settings change between the shapes.
     */
    private final Paint pincel = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path bocadillo = new Path();
    private final RectF caja = new RectF();
    private boolean abierto = true;
    private int cuenta;

    BotonChat(Context actividad) {
      super(actividad);
    }

    /**
     * abierto picks the bubble color and cuenta the badge number; both trigger a redraw.
     */
    void pon(boolean abierto, int cuenta) {
      this.abierto = abierto;
      this.cuenta = cuenta;
      invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
      // All geometry is relative to the shorter side, so a non-square view still draws a centred
      // circle.
      float lado = Math.min(getWidth(), getHeight());
      float cx = getWidth() / 2f, cy = getHeight() / 2f, r = lado / 2f;

      pincel.setStyle(Style.FILL);
      pincel.setColor(0x8C000000);
      c.drawCircle(cx, cy, r - 1f, pincel);
      pincel.setStyle(Style.STROKE);
      pincel.setStrokeWidth(Math.max(1f, lado * 0.03f));
      pincel.setColor(conAlfa(0xFFC9C0AE, 0x80));
      // Insetting by half the stroke width keeps the ring inside the view.
      c.drawCircle(cx, cy, r - 1f - pincel.getStrokeWidth() / 2f, pincel);

      // Un globo redondeado con la cola abajo a la izquierda.
      float anchoG = lado * 0.46f, altoG = lado * 0.32f;
      // The bubble sits slightly above centre to leave room for its tail.
      float izq = cx - anchoG / 2f, sup = cy - altoG / 2f - lado * 0.04f;
      caja.set(izq, sup, izq + anchoG, sup + altoG);
      bocadillo.reset();
      bocadillo.addRoundRect(caja, altoG * 0.35f, altoG * 0.35f, Path.Direction.CW);
      // Starting 1 px above the rectangle's bottom edge makes the tail overlap the outline.
      float pie = sup + altoG - 1f;
      bocadillo.moveTo(izq + anchoG * 0.22f, pie);
      bocadillo.lineTo(izq + anchoG * 0.16f, sup + altoG + lado * 0.11f);
      bocadillo.lineTo(izq + anchoG * 0.46f, pie);

      pincel.setStrokeWidth(Math.max(1.5f, lado * 0.05f));
      pincel.setStrokeJoin(Paint.Join.ROUND);
      pincel.setColor(conAlfa(abierto ? 0xFFF0C870 : 0xFFF6EFE0, abierto ? 0xE6 : 0xB3));
      c.drawPath(bocadillo, pincel);

      if (cuenta <= 0) return;

      // Counts above 99 show "99+", drawn in a red circle near the top-right.
      String n = cuenta > 99 ? "99+" : String.valueOf(cuenta);
      float rb = lado * 0.20f, bx = cx + r * 0.62f, by = cy - r * 0.62f;
      pincel.setStyle(Style.FILL);
      pincel.setColor(0xFFB8331F);
      c.drawCircle(bx, by, rb, pincel);
      pincel.setColor(0xFFFBF4E6);
      pincel.setTypeface(Marca.etiquetas(getContext()));
      // Three-character text uses a smaller size so it fits the badge.
      pincel.setTextSize(rb * (n.length() > 2 ? 0.95f : 1.25f));
      pincel.setTextAlign(Paint.Align.CENTER);
      // ascent is negative, so this offset centres the glyphs vertically on by.
      float y = by - (pincel.descent() + pincel.ascent()) / 2f;
      c.drawText(n, bx, y, pincel);
    }
  }

}
