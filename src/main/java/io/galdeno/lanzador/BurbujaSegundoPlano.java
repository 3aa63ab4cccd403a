/*
 * Keeps a draggable button floating above other apps while the game is in the background. A long
 * press unfolds a panel under the button with the character's level, experience, health, mana,
 * supplies and the bot's progress. The static methods muestra, quita, ofrecePermiso and alEstado
 * manage a single live instance held in viva. The constructor builds the views and adds them to
 * the WindowManager, and retira takes them off again. While the panel is open, consulta asks the
 * bot on the single background thread FONDO, posts the reply back to the main-thread Handler HILO
 * and schedules the next query. The flags abierta, ocupada and quitada gate every posted callback,
 * so nothing repaints after the panel folds or the bubble is removed.
 */
package io.galdeno.lanzador;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.galdeno.R;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * La burbuja que queda flotando encima de otras apps cuando sales del juego.
 * Un toque vuelve al juego (o recoge la ficha si está abierta); una pulsación
 * larga abre o cierra la ficha con el estado del personaje y del bot;
 * arrastrada cambia de sitio y lo guarda. Cerrar el juego dejando al bot
 * pide dos toques seguidos en «dejar al bot».
 */
public final class BurbujaSegundoPlano {

    /** Cierra el juego sin volver a él. */
    public interface Salida { void cierraSinVolver(); }

    /** Hilo principal: la ficha se pinta desde aquí. */
    private static final Handler HILO = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so bot queries and the start-and-wait loop in dejaAlBot run one after
     * another; a dejaAlBot wait of up to 25 s holds back any consulta queued behind it.
     */
    private static final ExecutorService FONDO = Executors.newSingleThreadExecutor();
    /**
     * The one live bubble: muestra creates none while this is non-null, and quita clears it before
     * removing the views.
     */
    private static BurbujaSegundoPlano viva;
    /**
     * Set when muestra finds no overlay permission; ofrecePermiso acts only while it is set and
     * clears it, so each failed attempt leads to at most one offer.
     */
    private static boolean faltoPermiso;
    /** Último nivel y fracción de experiencia que llegaron del canal del juego. */
    private static volatile int nivelVisto;
    /**
     * -1 means no experience has arrived yet, and pinta then hides the experience line; volatile
     * so a write from alEstado on any thread is seen by pinta on the main thread.
     */
    private static volatile float expVista = -1f;

    private final WindowManager wm;
    private final Context app;
    private final Salida salida;
    private final boolean es;
    /**
     * Display density used by dp; for example, 54 dp at density 2.0 is 108 px.
     */
    private final float density;
    private final LinearLayout raiz;
    private final View boton;
    private final LinearLayout ficha;
    /**
     * One shared Runnable instance, so removeCallbacks(refresca) can cancel a pending periodic
     * refresh before another is posted.
     */
    private final Runnable refresca = this::consulta;
    /**
     * Window parameters shared by the drag, recoloca and the saved position; with TOP|START
     * gravity, x and y are pixel offsets from the top-left corner.
     */
    private final WindowManager.LayoutParams lp;
    /** La actividad del juego de donde nació: «volver» la relanza si sigue viva. */
    private final WeakReference actividad;
    private TextView titulo, exp, provisiones, botin, estado, nota, dejar;
    private MedidorGaldeNo vida, mana;
    /**
     * True while the panel is shown; consulta, the outside-touch handler and the short tap all
     * branch on it.
     */
    private boolean abierta;
    /**
     * True while a leave-the-bot request runs; it blocks further taps on dejar, the outside-touch
     * close and relabelling in pintaDejar.
     */
    private boolean ocupada;
    /**
     * Set once by retira; posted callbacks check it and stop instead of touching removed views.
     */
    private boolean quitada;
    /**
     * Wall-clock deadline in ms for the confirming second tap; 0 means no confirmation is pending.
     */
    private long confirmaHasta;

    /**
     * Builds a 54 dp button above a hidden panel 268 dp wide, restores the saved position (12 dp,
     * 120 dp by default) and adds the window; muestra checks the overlay permission before calling
     * this and catches anything it throws.
     */
    private BurbujaSegundoPlano(Activity actividad, Salida salida) {
        // Views and window are built on the application context, so they are not tied to the
        // activity that opened them.
        app = actividad.getApplicationContext();
        this.actividad = new WeakReference(actividad);
        this.salida = salida;
        wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        es = IdiomaJuego.es(actividad);
        density = app.getResources().getDisplayMetrics().density;

        raiz = new LinearLayout(app);
        raiz.setOrientation(LinearLayout.VERTICAL);
        boton = new Sello(app);
        raiz.addView(boton, new LinearLayout.LayoutParams(dp(54), dp(54)));
        ficha = new LinearLayout(app);
        ficha.setOrientation(LinearLayout.VERTICAL);
        // Hidden at first, so the wrap-content window holds only the button.
        ficha.setVisibility(View.GONE);
        LinearLayout.LayoutParams debajo =
                new LinearLayout.LayoutParams(dp(268), ViewGroup.LayoutParams.WRAP_CONTENT);
        debajo.topMargin = dp(6);
        raiz.addView(ficha, debajo);
        montaFicha();

        // NOT_FOCUSABLE leaves keys and back to the app underneath, and NOT_TOUCH_MODAL passes
        // touches outside the window through. WATCH_OUTSIDE_TOUCH still delivers ACTION_OUTSIDE so
        // the panel can fold, and LAYOUT_NO_LIMITS allows off-screen positions, which recoloca
        // clamps.
        lp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        // Same preference file and keys that Arrastre writes when a drag ends.
        SharedPreferences sp = app.getSharedPreferences("galdeno", Context.MODE_PRIVATE);
        lp.x = sp.getInt("burbuja_x", dp(12));
        lp.y = sp.getInt("burbuja_y", dp(120));

        boton.setOnTouchListener(new Arrastre());
        raiz.setOnTouchListener((v, e) -> {
            // Un toque fuera de la burbuja recoge la ficha abierta.
            if (e.getAction() == MotionEvent.ACTION_OUTSIDE && abierta && !ocupada)
                cierraFicha();
            // Never consumes the event, so touches still reach the button and panel children.
            return false;
        });
        // Added last, once lp and both touch listeners are in place.
        wm.addView(raiz, lp);
    }

    /** El sello: dibuja el emblema centrado en un cuadrado. */
    private final class Sello extends View {
        private final Paint pinta = new Paint(Paint.FILTER_BITMAP_FLAG
                | Paint.ANTI_ALIAS_FLAG);
        private final RectF caja = new RectF();
        private final Bitmap emblema;
        Sello(Context c) {
            super(c);
            // decodeResource can return null, and onDraw then draws nothing.
            emblema = BitmapFactory.decodeResource(c.getResources(), R.drawable.ss_logo);
        }
        @Override
        protected void onDraw(Canvas c) {
            if (emblema == null) return;
            // Largest centred square; in a 120 x 108 px view, for example, side is 108, x0 = 6 and
            // y0 = 0.
            float lado = Math.min(getWidth(), getHeight());
            float x0 = (getWidth() - lado) / 2f, y0 = (getHeight() - lado) / 2f;
            caja.set(x0, y0, x0 + lado, y0 + lado);
            c.drawBitmap(emblema, null, caja, pinta);
        }
    }

    /** Arrastrar + tocar + pulsar-largo sobre el sello. */
    private final class Arrastre implements View.OnTouchListener {
        /**
         * Movement within this touch slop still counts as a tap rather than a drag.
         */
        private final int holgura =
                ViewConfiguration.get(app).getScaledTouchSlop();
        private float x0, y0;
        private int lx0, ly0;
        private boolean movida, larga;
        /**
         * Posted on DOWN after the long-press timeout and cancelled by a move beyond the slop, UP
         * or CANCEL; setting larga stops the following UP from counting as a tap and stops later
         * moves from dragging.
         */
        private final Runnable pulsacionLarga = () -> {
            larga = true;
            boton.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            if (abierta) cierraFicha(); else abreFicha();
        };
        @Override public boolean onTouch(View v, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates and the starting window position are kept so each
                    // move is an offset from the start, not a running sum; returning true keeps
                    // MOVE and UP events coming here.
                    x0 = e.getRawX(); y0 = e.getRawY();
                    lx0 = lp.x; ly0 = lp.y; movida = false; larga = false;
                    HILO.postDelayed(pulsacionLarga, ViewConfiguration.getLongPressTimeout());
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Example: down at (300, 500) with the window at (24, 240), then the finger
                    // moves to (340, 470); dx = 40 and dy = -30, and if the distance of 50 exceeds
                    // the slop the window goes to (64, 210).
                    float dx = e.getRawX() - x0, dy = e.getRawY() - y0;
                    if (!movida && Math.hypot(dx, dy) > holgura) {
                        movida = true;
                        HILO.removeCallbacks(pulsacionLarga);
                    }
                    // Once the long press has fired, moving the finger no longer drags the bubble.
                    if (movida && !larga) {
                        lp.x = lx0 + Math.round(dx);
                        lp.y = ly0 + Math.round(dy);
                        recoloca();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    HILO.removeCallbacks(pulsacionLarga);
                    // lp has already been clamped by recoloca during the drag, so the saved
                    // position is on screen.
                    if (movida) {
                        // Suelta tras arrastrar: guarda la posición.
                        app.getSharedPreferences("galdeno", Context.MODE_PRIVATE).edit()
                                .putInt("burbuja_x", lp.x).putInt("burbuja_y", lp.y).apply();
                    } else if (!larga) {
                        // Un toque corto: recoge la ficha si está abierta;
                        // si no, vuelve al juego.
                        if (abierta) cierraFicha(); else vuelveAlJuego();
                    }
                    return true;
                // A cancelled gesture only drops the pending long press and triggers nothing.
                case MotionEvent.ACTION_CANCEL:
                    HILO.removeCallbacks(pulsacionLarga);
                    return true;
            }
            return false;
        }
    }

    /** Guarda nivel y experiencia del estado que manda el juego. */
    static void alEstado(CanalMando.Estado estado) {
        if (estado == null) return;
        CanalMando.Progreso progreso = estado.progreso;
        if (progreso == null) return;
        nivelVisto = progreso.nivel;
        expVista = estado.progreso.fraccionExp();
    }

    /**
     * Does nothing while a bubble is live; if the constructor throws, viva stays null and a later
     * call can try again.
     */
    public static void muestra(Activity juego, Salida salida) {
        try {
            if (viva != null) return;   // ya hay una burbuja puesta
            if (!Settings.canDrawOverlays(juego)) {
                // Sin permiso de superposición: se ofrecerá en ofrecePermiso.
                faltoPermiso = true;
                return;
            }
            viva = new BurbujaSegundoPlano(juego, salida);
        } catch (Throwable t) {
            viva = null;
            RegistroJuego.evento("[burbuja] no se pudo poner: " + t);
        }
    }

    /** Ofrece el permiso de superposición, como mucho una vez al día y solo si
     *  faltó al intentar poner la burbuja. */
    public static void ofrecePermiso(Activity juego) {
        try {
            // faltoPermiso is cleared before the daily check, so an offer skipped here is not
            // retried until muestra fails again.
            if (!faltoPermiso || Settings.canDrawOverlays(juego)) return;
            faltoPermiso = false;
            SharedPreferences sp = juego.getSharedPreferences("galdeno", Context.MODE_PRIVATE);
            long ahora = System.currentTimeMillis();
            // 24 h is 86,400,000 ms; when the key is missing the stored value is 0, so the first
            // offer always passes this check.
            if (ahora - sp.getLong("burbuja_permiso_ofrecido", 0) < 24L * 60L * 60L * 1000L)
                return;
            sp.edit().putLong("burbuja_permiso_ofrecido", ahora).apply();
            boolean es = IdiomaJuego.es(juego);
            // The action below opens the overlay-permission screen for this package; a failure to
            // start it is ignored.
            ProteccionSegundoPlano.cartel(juego,
                    es ? "Burbuja flotante"
                       : "Floating bubble",
                    es ? "Cuando salgas un momento del juego, una burbuja te deja volver "
                            + "con un toque, ver cómo va tu personaje y dejar al bot jugando solo."
                       : "When you step out of the game, a bubble lets you jump back with one "
                            + "tap, check on your character and leave the bot playing on its own.",
                    es ? "1. Toca **Abrir ajustes**.\n"
                            + "2. Activa **Mostrar sobre otras apps**."
                       : "1. Tap **Open settings**.\n"
                            + "2. Turn on **Display over other apps**.",
                    es ? "Abrir ajustes" : "Open settings",
                    () -> {
                        try {
                            juego.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + juego.getPackageName())));
                        } catch (Throwable ig) {
                        }
                    });
        } catch (Throwable ignore) {
        }
    }

    /** Quita la burbuja viva, si la hay. */
    public static void quita() {
        // viva is cleared before retira, so muestra may build a new bubble straight away; nothing
        // happens when none is live.
        BurbujaSegundoPlano b = viva;
        viva = null;
        if (b != null) b.retira();
    }

    /**
     * Builds the panel children in their on-screen order with empty texts for pinta to fill; it
     * must run before pinta, since pinta uses every field set here.
     */
    private void montaFicha() {
        ficha.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(0xF5090706);              // fondo oscuro traslúcido
        panel.setCornerRadius(dp(12));
        panel.setStroke(dp(1), 0xFFD9A441);      // borde dorado
        ficha.setBackground(panel);

        titulo = texto("", 15f, 0xFFF0C870,
                Marca.titulos(app));
        titulo.setLetterSpacing(0.06f);
        ficha.addView(titulo);
        exp = texto("", 14f, 0xFFF6EFE0, Marca.texto(app));
        ficha.addView(exp);
        // Health uses the same red as the primary button, and mana uses blue.
        vida = new MedidorGaldeNo(app, density, 0xFFB8331F);
        mana = new MedidorGaldeNo(app, density, 0xFF2F6FB8);
        ficha.addView(vida, barra(8));
        ficha.addView(mana, barra(5));
        provisiones = texto("", 14f, 0xFFF6EFE0, Marca.texto(app));
        ficha.addView(provisiones, conMargen(8));
        botin = texto("", 14f, 0xFFF6EFE0, Marca.texto(app));
        ficha.addView(botin, conMargen(2));
        estado = texto("", 13f, 0xFFC9C0AE, Marca.texto(app));
        ficha.addView(estado, conMargen(8));
        nota = texto("", 13f, 0xFFEF5A43, Marca.texto(app));
        nota.setVisibility(View.GONE);
        ficha.addView(nota, conMargen(4));

        // El principal: volver al juego.
        TextView volver = boton(es ? "VOLVER AL JUEGO" : "BACK TO THE GAME", true);
        volver.setOnClickListener(v -> vuelveAlJuego());
        ficha.addView(volver, conMargen(12));
        // The label starts empty and pintaDejar sets it.
        dejar = boton("", false);
        dejar.setOnClickListener(v -> pideDejarAlBot());
        ficha.addView(dejar, conMargen(8));
    }

    private TextView texto(String s, float sp, int color, Typeface fuente) {
        TextView t = new TextView(app);
        t.setText(s);
        // Size in sp, so it follows the user's font scale.
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setTypeface(fuente);
        return t;
    }

    /**
     * true gives the primary style: filled with the health colour, a 2 dp gold border and light
     * text; false gives a translucent dark fill, a 1 dp border and gold text.
     */
    private TextView boton(String s, boolean enVerde) {
        TextView b = texto(s, 13f, enVerde ? 0xFFFBF4E6 : 0xFFF0C870, Marca.negra(app));
        b.setGravity(Gravity.CENTER);
        b.setLetterSpacing(0.10f);
        b.setPadding(dp(10), dp(11), dp(10), dp(11));
        GradientDrawable d = new GradientDrawable();
        d.setColor(enVerde ? 0xFFB8331F : 0x99140F0B);
        d.setStroke(dp(enVerde ? 2 : 1), 0xFFD9A441);
        b.setBackground(d);
        return b;
    }

    /**
     * Full width with wrapped height, and the top margin is given in dp.
     */
    private LinearLayout.LayoutParams conMargen(int top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(top);
        return lp;
    }

    /**
     * Full width with a fixed 18 dp height for a meter.
     */
    private LinearLayout.LayoutParams barra(int top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(18));
        lp.topMargin = dp(top);
        return lp;
    }

    private void abreFicha() {
        abierta = true;
        // Opening drops any pending confirmation and any old error note.
        confirmaHasta = 0;
        nota.setVisibility(View.GONE);
        pinta(null);                 // lo último sabido, ya; luego, lo que diga el bot
        ficha.setVisibility(View.VISIBLE);
        // The window grows with the panel, so its position is clamped again after layout.
        recolocaTrasMedir();
        // Starts the query and refresh cycle right after painting cached values.
        consulta();
    }

    private void cierraFicha() {
        abierta = false;
        // Stops the periodic refresh; replies already in flight see abierta false and do not
        // repaint.
        HILO.removeCallbacks(refresca);
        ficha.setVisibility(View.GONE);
        recolocaTrasMedir();
    }

    /** El personaje del bot: el último elegido, y si ya no existe,
     *  el primero de la lista. */
    private String personajeDelBot() {
        // Matching ignores case but returns the spelling stored in the list; an empty list gives
        // "".
        String ultimo = AjustesBot.ultimoPersonaje(app);
        for (String p : AjustesBot.personajes(app))
            if (p.equalsIgnoreCase(ultimo)) return p;
        List<String> ps = AjustesBot.personajes(app);
        return ps.isEmpty() ? "" : ps.get(0);
    }

    // --- Consultas al bot ----------------------------------------------------

    private void consulta() {
        // With no testigo, it paints cached data and schedules no refresh, so the panel waits
        // until something calls consulta again.
        HILO.removeCallbacks(refresca);
        if (!abierta || quitada) return;
        TestigosBot.Testigo testigo = testigo();
        if (testigo == null) { pinta(null); return; }
        FONDO.execute(() -> {
            // Blocking call, so it runs on FONDO rather than the main thread.
            JSONObject respuesta = pregunta(testigo.testigo);
            HILO.post(() -> {
                // Checked again after the hop back, since the panel may have folded or the bubble
                // been removed during the query.
                if (!abierta || quitada) return;
                // Same test as corre: only a running bot's reply is painted, and anything else
                // falls back to cached data.
                pinta(respuesta != null && respuesta.optBoolean("ok")
                        && respuesta.optBoolean("existe")
                        && !"Terminado".equals(respuesta.optString("estado"))
                        ? respuesta : null);
                // The next refresh comes 30 s after the reply, so each cycle lasts 30 s plus the
                // query time.
                HILO.postDelayed(refresca, 30000);
            });
        });
    }

    private static JSONObject pregunta(String testigo) {
        try {
            // A failed call or an unparsable reply gives null, which callers treat as no running
            // bot.
            return new JSONObject(Nucleo.botConsulta(testigo));
        } catch (Throwable ig) {
            return null;
        }
    }

    private static boolean corre(JSONObject respuesta) {
        // optBoolean gives false for a missing key, so a reply lacking ok or existe counts as not
        // running.
        return respuesta != null && respuesta.optBoolean("ok")
                && respuesta.optBoolean("existe")
                && !"Terminado".equals(respuesta.optString("estado"));
    }

    /** Enciende el bot si no corre ya y espera hasta 25 s a que arranque,
     *  preguntando cada 2,5 s. Devuelve null si el bot corre, o el motivo. */
    private String dejaAlBot(TestigosBot.Testigo testigo, String personaje) {
        if (testigo != null && corre(pregunta(testigo.testigo))) return null;  // ya corre
        if (personaje.isEmpty())
            return TextosBot.motivo(app, "sin_personaje", null);
        AjustesBot ajustes = AjustesBot.de(app, personaje);
        JSONObject a;
        try {
            a = new JSONObject(Nucleo.botMovil(ajustes.json(true).toString()));
        } catch (Throwable t) {
            // When the call fails, the reason is built from the exception's simple class name.
            return TextosBot.motivo(app, "", t.getClass().getSimpleName());
        }
        if (!a.optBoolean("ok"))
            return TextosBot.motivo(app, a.optString("motivo", ""),
                    a.optString("error", ""));
        // A JSON null or missing testigo becomes "" and is reported as a server error.
        String nuevo = a.isNull("testigo") ? "" : a.optString("testigo", "");
        if (nuevo.isEmpty())
            return TextosBot.motivo(app, "error_servidor", null);

        // Settings, testigo and scheduling are saved before the wait, so the bot stays enabled
        // even if the wait below times out.
        ajustes.on = true;
        ajustes.guarda(app);
        TestigosBot.guarda(app, personaje, nuevo);
        TrabajoBot.programa(app);

        // Espera a que el bot conste como arrancado o terminado.
        final long limite = System.currentTimeMillis() + 25000;
        while (System.currentTimeMillis() < limite) {
            // An interrupt restores the flag and ends the wait, which then returns the not-started
            // message.
            try { Thread.sleep(2500); } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            JSONObject respuesta = pregunta(nuevo);
            if (corre(respuesta)) return null;
            // A bot that ended during the wait returns its end reason instead of waiting out the
            // full 25 s.
            if (respuesta != null && "Terminado".equals(respuesta.optString("estado")))
                return (es ? "El bot no arrancó: " : "The bot did not start: ")
                        + TextosBot.fin(app, respuesta.isNull("motivo_fin")
                                ? "" : respuesta.optString("motivo_fin", ""));
        }
        return es ? "El bot no llegó a arrancar. El juego sigue abierto: vuelve y revisa la ventana del bot."
                : "The bot did not start. The game is still open: go back and check the bot window.";
    }

    /** El testigo más reciente por donde preguntarle al bot, o null si no hay. */
    private TestigosBot.Testigo testigo() {
        // Keeps the entry with the largest desdeMs, and the first one seen on a tie; an empty map
        // gives null.
        TestigosBot.Testigo mejor = null;
        for (Map.Entry e : TestigosBot.todos(app).entrySet()) {
            TestigosBot.Testigo t = (TestigosBot.Testigo) e.getValue();
            if (mejor == null || t.desdeMs > mejor.desdeMs) mejor = t;
        }
        return mejor;
    }

    /** El primer toque solo avisa; el segundo, si cae dentro de los 4 s
     *  siguientes, deja al bot y cierra el juego. */
    private void pideDejarAlBot() {
        // While a request runs, further taps are ignored.
        if (ocupada) return;
        long ahora = System.currentTimeMillis();
        // Example: a first tap at t = 0 sets the deadline to 4000; a tap at 3000 goes ahead, and a
        // tap at 4500 counts as a new first tap.
        if (ahora < confirmaHasta) {
            confirmaHasta = 0;
            dejar.setText(es ? "COMPROBANDO EL BOT…" : "CHECKING THE BOT…");
            // Set before the background work, so taps, the outside-touch close and pintaDejar
            // leave the panel alone until the result arrives.
            ocupada = true;
            nota.setVisibility(View.GONE);
            HILO.removeCallbacks(refresca);
            // Testigo and character are read on the main thread before the work is handed to
            // FONDO.
            TestigosBot.Testigo t = testigo();
            String personaje = personajeDelBot();
            // The close is marked as requested before the bot starts, and reset below if it fails.
            RegistroJuego.cierrePedido(true);
            FONDO.execute(() -> {
                String error = dejaAlBot(t, personaje);
                // Si el bot no queda corriendo, el cierre ya no está pedido.
                if (error != null) RegistroJuego.cierrePedido(false);
                HILO.post(() -> {
                    // If the bubble was removed meanwhile, the result is dropped.
                    if (quitada) return;
                    if (error == null) {
                        // El bot sigue solo: se quita la burbuja y se cierra el juego.
                        RegistroJuego.evento("[burbuja] el bot sigue solo: se cierra el juego");
                        // The overlay is removed before the game closes.
                        quita();
                        salida.cierraSinVolver();
                        return;
                    }
                    // On failure the reason goes in the note and the refresh cycle starts again.
                    ocupada = false;
                    nota.setText(error);
                    nota.setVisibility(View.VISIBLE);
                    consulta();
                });
            });
            return;
        }
        confirmaHasta = ahora + 4000;
        dejar.setText(es ? "TOCA OTRA VEZ PARA CERRAR EL JUEGO" : "TAP AGAIN TO CLOSE THE GAME");
        // 4100 ms is just after the 4000 ms deadline, so the repaint this triggers finds the
        // confirmation expired and restores the normal label.
        HILO.postDelayed(() -> {
            if (!ocupada && abierta && !quitada) consulta();
        }, 4100);
    }

    // --- Lo que se lee ------------------------------------------------------

    private void pinta(JSONObject f) {
        // f is a running bot's reply, or null to paint cached data: the character from settings
        // and level and experience from alEstado.
        boolean arriba = f != null;
        JSONObject ahora = arriba ? f.optJSONObject("ahora") : null;
        String nombre = arriba ? f.optString("personaje") : personajeDelBot();
        int nivel = arriba ? f.optInt("nivel") : nivelVisto;
        // exp_pct viene ya en 0-100; expVista es una fracción.
        double xp = arriba ? f.optDouble("exp_pct", -1) : (expVista >= 0 ? expVista * 100.0 : -1);

        // Fallback title when no character name is known.
        if (nombre.isEmpty()) nombre = "Sand & Steel";
        // Level 0, or a level never received, omits the level from the header.
        // Locale.ROOT keeps upper-casing independent of the device language.
        titulo.setText((nivel > 0
                ? nombre + " · " + (es ? "Nv " : "Lv ") + nivel : nombre).toUpperCase(Locale.ROOT));
        exp.setVisibility(xp >= 0 ? View.VISIBLE : View.GONE);
        if (xp >= 0)
            exp.setText(decimal(xp) + (es ? " % del nivel" : " % of the level"));

        // The bars appear only when hp_max is positive, which also keeps the health division below
        // from dividing by zero; mana has its own guard.
        boolean conBarras = ahora != null && ahora.optLong("hp_max") > 0;
        vida.setVisibility(conBarras ? View.VISIBLE : View.GONE);
        mana.setVisibility(conBarras ? View.VISIBLE : View.GONE);
        // Supplies show whenever there is an ahora block, even without bars.
        provisiones.setVisibility(ahora != null ? View.VISIBLE : View.GONE);
        if (conBarras) {
            long hp = ahora.optLong("hp"), hpMax = ahora.optLong("hp_max");
            long mp = ahora.optLong("mp"), mpMax = ahora.optLong("mp_max");
            // For example, 750 of 1000 fills 0.75 and reads "HP 750 / 1,000" in English.
            vida.muestra((float) hp / hpMax,
                    (es ? "VIDA " : "HP ") + miles(hp) + " / " + miles(hpMax));
            mana.muestra(mpMax > 0 ? (float) mp / mpMax : 0f,
                    (es ? "MANÁ " : "MP ") + miles(mp) + " / " + miles(mpMax));
        }
        if (ahora != null) {
            provisiones.setText(es
                    ? "Pociones: " + miles(ahora.optLong("pociones_vida"))
                        + " de vida · " + miles(ahora.optLong("pociones_mana"))
                        + " de maná\nPíldoras: " + miles(ahora.optLong("pildoras"))
                    : "Potions: " + miles(ahora.optLong("pociones_vida"))
                        + " HP · " + miles(ahora.optLong("pociones_mana"))
                        + " MP\nPills: " + miles(ahora.optLong("pildoras")));
        }
        botin.setVisibility(arriba ? View.VISIBLE : View.GONE);
        if (arriba) {
            botin.setText(es
                    ? "Recogido: " + miles(f.optLong("objetos"))
                        + " objetos · " + miles(f.optLong("oro")) + " de oro\nMobs: "
                        + miles(f.optLong("mobs"))
                    : "Picked up: " + miles(f.optLong("objetos"))
                        + " items · " + miles(f.optLong("oro")) + " gold\nMobs: "
                        + miles(f.optLong("mobs")));
            String[] lineas = TextosBot.progreso(app, f);
            // Seconds since the reply's timestamp, floored at 0 when that timestamp is ahead of
            // the device clock.
            long hace = Math.max(0, System.currentTimeMillis() / 1000L
                    - f.optLong("actualizado_unix"));
            estado.setText(lineas[0] + "\n"
                    + (es ? "Actualizado hace " + hace + " s" : "Updated " + hace + " s ago"));
        } else {
            estado.setText(es
                    ? "El bot está apagado. Mientras estás fuera el juego queda en pausa y tu personaje, quieto."
                    : "The bot is off. While you are away the game is paused and your character stands still.");
        }
        // arriba means a running bot was reported, which picks the "leave the bot" label.
        pintaDejar(arriba);
    }

    private void pintaDejar(boolean corre) {
        // A running request keeps its "checking" label. Otherwise the order is a pending
        // confirmation, then a running bot, then the turn-on label with the character on a second
        // line.
        if (ocupada) return;
        if (System.currentTimeMillis() < confirmaHasta) {
            dejar.setText(es ? "TOCA OTRA VEZ PARA CERRAR EL JUEGO" : "TAP AGAIN TO CLOSE THE GAME");
        } else if (corre) {
            dejar.setText(es ? "DEJAR AL BOT Y CERRAR EL JUEGO" : "LEAVE THE BOT AND CLOSE THE GAME");
        } else {
            String p = personajeDelBot();
            dejar.setText(es ? "ENCENDER EL BOT Y CERRAR EL JUEGO" : "TURN ON THE BOT AND CLOSE THE GAME")
                    ;
            dejar.setText(dejar.getText() + (p.isEmpty() ? "" : "\n" + p));
        }
    }

    private String miles(long n) {
        // Grouped thousands: 1234567 gives "1.234.567" in Spanish and "1,234,567" in English.
        return String.format(es ? new Locale("es", "ES") : Locale.US, "%,d", n);
    }

    private String decimal(double n) {
        // One decimal, formatted in US style and then given a comma for Spanish, so 42.5 becomes
        // "42,5".
        String s = String.format(Locale.US, "%.1f", n);
        return es ? s.replace('.', ',') : s;
    }

    // --- Colocarla dentro de la pantalla -------------------------------------

    private void recolocaTrasMedir() {
        // Posted so that it runs after layout, when raiz has its new size.
        raiz.post(() -> { if (!quitada) recoloca(); });
    }

    private void recoloca() {
        DisplayMetrics m = app.getResources().getDisplayMetrics();
        // The size is at least 54 dp, because before the first layout getWidth and getHeight
        // return 0.
        int ancho = Math.max(dp(54), raiz.getWidth());
        int alto = Math.max(dp(54), raiz.getHeight());
        // Example: on a 1080 px wide screen with a 536 px window, an x of 900 is clamped to 544; a
        // window wider than the screen goes to 0.
        lp.x = Math.max(0, Math.min(lp.x, m.widthPixels - ancho));
        lp.y = Math.max(0, Math.min(lp.y, m.heightPixels - alto));
        // A failed layout update is ignored.
        try { wm.updateViewLayout(raiz, lp); } catch (Throwable ig) { }
    }

    /** Vuelve a la actividad del juego si sigue viva; si no, a la de arranque
     *  del paquete. */
    private void vuelveAlJuego() {
        Activity juego = (Activity) actividad.get();
        try {
            Intent i;
            if (juego != null) i = new Intent(app, juego.getClass());
            else i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (i == null) return;
            // NEW_TASK is needed to start an activity from the application context, and
            // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            app.startActivity(i);
        } catch (Throwable t) {
            RegistroJuego.evento("[burbuja] no se pudo volver al juego: " + t);
        }
    }

    /**
     * Rounds to the nearest pixel.
     */
    private int dp(float v) { return Math.round(v * density); }

    private void retira() {
        // Set first, so any callback posted later sees the bubble as gone; FONDO work already
        // running still posts, but it returns on this flag.
        quitada = true;
        HILO.removeCallbacks(refresca);
        // Removes the window at once rather than after the next frame; errors are ignored.
        try { wm.removeViewImmediate(raiz); } catch (Throwable ig) { }
    }
}
