package io.galdeno.lanzador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import io.galdeno.xserver.XKeycode;
import io.galdeno.xserver.XServer;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * El botón de tres barras del mando en pantalla y el panel de atajos que abre. Cada atajo
 * abre su ventana; GaldeNo, Mall, Sistema, Bot y las secciones usan su salto propio si se
 * ha cableado.
 */
final class MenuGaldeNo {

    /** Un atajo del panel: nombre de su icono (menu/&lt;icono&gt;.png), su id y su tecla. */
    static final class Boton {
        final String icono;
        /** Positivo → abre su ventana por {@link CanalMando}. Negativos: acciones propias
         *  (-1 bot, -2 duelos, -3 moba). */
        final int id;
        /** Nombre del XKeycode (KEY_&lt;tecla&gt;) de su ventana, o null si no tiene. */
        final String tecla;

        Boton(String icono, int id, String tecla) {
            this.icono = icono;
            this.id = id;
            this.tecla = tecla;
        }
    }

    /**
     * Entries map to dist.matriz cells by index, so reordering moves icons between cells. Entries
     * beyond the matrix size get no icon. Ids 129, 9, 126, -1, -2 and -3 are also checked in the
     * click handler.
     */
    static final Boton[] BOTONES = {
            new Boton("ss", 129, null),          // GaldeNo
            new Boton("char", 6, "C"),          // datos del PJ
            new Boton("bag", 7, "I"),           // inventario
            new Boton("skills", 8, "S"),        // habilidades
            new Boton("party", 83, "P"),        // grupo
            new Boton("quest", 111, "Q"),       // misiones
            new Boton("guild", 96, "U"),        // clan
            new Boton("commu", 108, null),      // comunidad
            new Boton("academy", 99, "L"),      // aprendizaje
            new Boton("mall", 9, null),          // mall
            new Boton("moba", -3, null),         // sección moba
            new Boton("action", 105, "A"),
            new Boton("alchemy", 114, "Y"),     // alquimia
            new Boton("stall", 117, null),      // puesto
            new Boton("partymatch", 93, "E"),   // búsqueda de grupo
            new Boton("duelos", -2, null),      // sección de duelos
            new Boton("recovery", 123, "T"),    // recuperación
            new Boton("bot", -1, null),         // bot
            new Boton("system", 126, null),     // sistema
    };

    private final FrameLayout capa;
    private final FrameLayout panel;
    private final View velo;
    private final TresBarras boton;
    private boolean abierto;

    // Saltos especiales; null mientras no se cableen.
    private BooleanSupplier abreMall;
    private BooleanSupplier abreGaldeNo;
    private Runnable abreBot;
    private Consumer<String> abreSeccion;
    private Runnable abreSistema;

    /** @param grosorFilo grosor del filo de los botones del mando. */
    MenuGaldeNo(FrameLayout capa, DistribucionMando dist, CanalMando canal, XServer xserver,
                  int grosorFilo) {
        this.capa = capa;
        Context ctx = capa.getContext();

        // Velo a pantalla completa: tocar fuera cierra el panel.
        velo = new View(ctx);
        velo.setBackgroundColor(0x2E000000);
        velo.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) cierra();
            return true;
        });
        velo.setVisibility(View.GONE);
        capa.addView(velo, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Panel de iconos con esquinas redondeadas.
        panel = new FrameLayout(ctx);
        GradientDrawable fondo = new GradientDrawable();
        fondo.setColor(0xD90D0F1A);
        // Radius is 22 % of the first cell's width, so a 100 px cell gives 22 px. It is 0 when the
        // matrix is empty.
        fondo.setCornerRadius(Math.round(dist.matriz.isEmpty() ? 0f : dist.matriz.get(0).w * 0.22f));
        // Half the edge thickness, at least 1 px. A thickness of 5 gives 2.
        fondo.setStroke(Math.max(1, grosorFilo / 2), 0x59D9A441);
        panel.setBackground(fondo);
        panel.setClickable(true); // que los toques no atraviesen al juego

        // Un icono por atajo, en las celdas de la matriz.
        for (int i = 0; i < BOTONES.length && i < dist.matriz.size(); i++) {
            final Boton b = BOTONES[i];
            Bitmap png = AssetsMando.de(ctx, "menu/" + b.icono + ".png");
            // A missing PNG leaves its cell empty. The following entries keep their own cells.
            if (png == null) continue;
            final DistribucionMando.Caja c = dist.matriz.get(i);
            ImageView icono = new ImageView(ctx);
            icono.setImageBitmap(png);
            icono.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int pad = Math.round(c.w * 0.08f);
            icono.setPadding(pad, pad, pad, pad);
            icono.setBackground(pulsable());
            // The panel closes first. A jump supplier that returns false falls through to
            // canal.abre and then to the key.
            icono.setOnClickListener(v -> {
                v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                cierra();
                if (b.id == 129 && abreGaldeNo != null && abreGaldeNo.getAsBoolean()) return;
                if (b.id == 9 && abreMall != null && abreMall.getAsBoolean()) return;
                if (b.id == 126 && abreSistema != null) { abreSistema.run(); return; }
                // Negative ids never reach canal or a key, even when no jump is wired.
                if (b.id == -1) {
                    if (abreBot != null) abreBot.run();
                    return;
                }
                if (b.id == -2 || b.id == -3) {
                    if (abreSeccion != null) abreSeccion.accept(b.id == -2 ? "duelos" : "moba");
                    return;
                }
                if (canal.abre(b.id)) return;
                if (b.tecla != null) {                   // si no, su tecla
                    XKeycode k = XKeycode.valueOf("KEY_" + b.tecla);
                    // Press followed by release, as a single keystroke.
                    xserver.injectKeyPress(k);
                    xserver.injectKeyRelease(k);
                }
            });
            MandoGaldeNo.coloca(panel, icono, c);
        }

        panel.setVisibility(View.GONE);
        MandoGaldeNo.coloca(capa, panel, dist.panelMatriz);
        // Crece desde su esquina superior derecha.
        panel.setPivotX(dist.panelMatriz.w);
        panel.setPivotY(0);

        // El botón de las tres barras.
        boton = new TresBarras(ctx, grosorFilo);
        boton.setContentDescription(IdiomaJuego.t(ctx, "Menu", "Menú"));
        boton.setOnClickListener(v -> {
            v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
            if (abierto) cierra(); else abre();
        });
        MandoGaldeNo.coloca(capa, boton, dist.menu);
    }

    View boton() { return boton; }

    void alAbrirMall(BooleanSupplier r) { abreMall = r; }
    void alAbrirGaldeNo(BooleanSupplier r) { abreGaldeNo = r; }
    void alAbrirBot(Runnable r) { abreBot = r; }
    void alAbrirSeccion(Consumer<String> c) { abreSeccion = c; }
    void alAbrirSistema(Runnable r) { abreSistema = r; }

    private void abre() {
        // The guard keeps a second call from restarting the animation.
        if (abierto) return;
        abierto = true;
        velo.setVisibility(View.VISIBLE);
        panel.setVisibility(View.VISIBLE);
        // The order matters. The veil covers the pad buttons, the panel sits above it, and the
        // bars stay on top so they can close it.
        velo.bringToFront();
        panel.bringToFront(); // los botones del mando se quedan tapados por el velo
        boton.bringToFront();
        // bringToFront reorders children, so layout and drawing are requested again.
        capa.requestLayout();
        capa.invalidate();
        // Cancelling also drops a pending close end action. Otherwise that action could set GONE
        // on the panel just reopened.
        panel.animate().cancel();
        panel.setAlpha(0f);
        panel.setScaleX(0.96f);
        panel.setScaleY(0.96f);
        panel.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(120);
        boton.abierto(true);
    }

    void cierra() {
        if (!abierto) return;
        abierto = false;
        velo.setVisibility(View.GONE);
        panel.animate().cancel();
        // The veil goes at once, but the panel stays visible until its 90 ms fade ends.
        panel.animate().alpha(0f).setDuration(90).withEndAction(() -> panel.setVisibility(View.GONE));
        boton.abierto(false);
    }

    /** El brillo de pulsar cada icono del panel. */
    private static StateListDrawable pulsable() {
        GradientDrawable c = new GradientDrawable();
        c.setShape(GradientDrawable.OVAL);
        c.setColor(0x40D9A441);
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_pressed}, c);
        return s;
    }

    /** Las tres barras, dibujadas a mano. */
    private static final class TresBarras extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int grosorFilo;
        private boolean abierto;

        TresBarras(Context ctx, int grosorFilo) {
            super(ctx);
            this.grosorFilo = grosorFilo;
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            // Sombra bajo las barras.
            p.setShadowLayer(3f, 0f, 1f, 0xCC000000);
            setLayerType(LAYER_TYPE_SOFTWARE, p); // el sombreado necesita su propia capa
            abierto(false);
        }

        /** El fondo de cristal de los botones del mando; con el filo resaltado al abrir. */
        void abierto(boolean on) {
            abierto = on;
            // A new background is built each time. The highlighted edge only appears when open.
            GradientDrawable fondo = EstiloMando.vidrio(grosorFilo, false);
            if (on) fondo.setStroke(grosorFilo, 0xFFF0C870);
            setBackground(fondo);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            // For a 60×60 view: r = 13.8, sep = 9, stroke = max(2, 4.5) = 4.5.
            float r = w * 0.23f; // media anchura de la barra
            float sep = h * 0.15f;
            float cx = w / 2f, cy = h / 2f;
            p.setStrokeWidth(Math.max(2f, h * 0.075f));
            // Color resaltado mientras el panel está abierto.
            p.setColor(abierto ? 0xFFF0C870 : 0xFFEADCB4);
            for (int i = -1; i <= 1; i++) c.drawLine(cx - r, cy + i * sep, cx + r, cy + i * sep, p);
        }
    }
}
