/*
 * Draws the animated gesture demo for one step of a twelve-step pad tutorial, while PASOS holds
 * each step's title and text in English and Spanish at the same index. Calling paso(int) picks the
 * step and restarts its clock. onDraw turns the elapsed time into a progress value t from 0 to 1
 * and hands it to one per-step method. Those methods build their scene from shared helpers such as
 * fingertips, bubbles, ripples and flashes. All drawing goes through five shared Paint objects;
 * helpers that change the outline or text paint set them back to a gold 2 dp stroke and 13 dp
 * text, so later shapes can rely on those values.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

/**
 * Animaciones del tutorial del mando: un dedo dibuja cada gesto sobre el juego.
 */
final class TutorialMando extends View {

    /**
     * Steps in tutorial order; index i here matches case i of the switch in onDraw, and the
     * twelfth entry (index 11) falls to its default branch.
     */
    static final Paso[] PASOS = {
            new Paso("Touch", "Tap the game and you click right there — walk, attack, pick things up. Two quick taps attack",
                    "Toque", "Toca el juego y haces clic justo ahí — caminar, atacar, recoger. Dos toques seguidos atacan"),
            new Paso("Walk", "Push the joystick to run where it points, as the camera sees it. Pull it back to turn around at once. Let go to stop",
                    "Andar", "Empuja el joystick para correr hacia donde apunta, según la cámara. Llévalo atrás y das la vuelta de golpe. Suéltalo para parar"),
            new Paso("Camera and zoom", "Drag one finger on the game to turn the camera. Pinch with two fingers to zoom",
                    "Cámara y zoom", "Arrastra un dedo en el juego para girar la cámara. Pellizca con dos dedos para el zoom"),
            new Paso("Drag things", "With a window open — bag, shop, map — drag to move windows and items",
                    "Arrastra cosas", "Con una ventana abierta — bolsa, tienda, mapa — arrastra para mover ventanas y objetos"),
            new Paso("Powers", "Tap a round bubble to use that power. F1 to F4 change the page, ten powers each",
                    "Poderes", "Toca una burbuja redonda para usar ese poder. F1 a F4 cambian de página, diez poderes en cada una"),
            new Paso("Set your powers", "Hold a bubble to choose what goes in it — a skill, an item or an action like sit or pick up",
                    "Configura tus poderes", "Mantén pulsada una burbuja para elegir qué va en ella — una habilidad, un objeto o una acción"),
            new Paso("Imbue and BUFF", "The imbue sits by the joystick, in the corner across from your powers. Above them, BUFF switches to the buff layer",
                    "Imbue y BUFF", "El imbue va junto al joystick, en la esquina contraria a los poderes. Encima, BUFF cambia a la capa de buffs"),
            new Paso("Chat", "The chat floats at the bottom. Tap a tab to open it, pick a channel or Direct to whisper, then Send",
                    "Chat", "El chat flota abajo. Toca una pestaña para abrirlo, elige un canal o Directo para susurrar, y Enviar"),
            new Paso("Voice", "The voice button talks to your party and in the Hardcore world. Anywhere else it stays silent",
                    "Voz", "El botón de voz habla con tu party y en el mundo Hardcore. En cualquier otro sitio no suena"),
            new Paso("Back", "Back closes windows, like Esc. With one open it moves to the edge with voice, the keyboard and, in shops, Ctrl",
                    "Volver", "Volver cierra ventanas, como Esc. Con una abierta pasa al borde con la voz, el teclado y, en tiendas, Ctrl"),
            new Paso("Menu", "The three bars under the map open every window — character, bag, skills, party, guild… Tap outside to close it",
                    "Menú", "Las tres barras bajo el mapa abren todas las ventanas — personaje, bolsa, habilidades, party, clan… Toca fuera para cerrarlo"),
            new Paso("Left-handed", "Left-handed? Pick it on your account screen and the whole pad mirrors",
                    "Zurdo", "¿Zurdo? Elígelo en la pantalla de tu cuenta y todo el mando se refleja")};

    /**
     * One tutorial step: a title and a body text, each kept in both languages.
     */
    final static class Paso {
        final String tituloEn, textoEn, tituloEs, textoEs;

        Paso(String tituloEn, String textoEn, String tituloEs, String textoEs) {
            this.tituloEn = tituloEn;
            this.textoEn = textoEn;
            this.tituloEs = tituloEs;
            this.textoEs = textoEs;
        }

        /**
         * Both language versions go to IdiomaJuego.tr, which makes the choice.
         */
        String texto(boolean es) {
            return IdiomaJuego.tr(textoEn, textoEs);
        }

        String titulo(boolean es) {
            return IdiomaJuego.tr(tituloEn, tituloEs);
        }
    }

    /**
     * Screen density factor; every size below is written in dp and multiplied by it, so 13 *
     * density is a 13 dp radius.
     */
    private final float density;
    /**
     * Index of the step being animated; values outside 0..10 all draw the left-handed scene.
     */
    private int paso;
    /**
     * Uptime in ms when the current step began; onDraw measures progress from it.
     */
    private long inicioPaso;
    /**
     * Outline paint, a gold 2 dp stroke by default; helpers that change its color, width or alpha
     * restore those defaults before returning.
     */
    private final Paint linea = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint relleno = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dedo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint onda = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Centered text paint; its size is 13 dp by default and is restored after any label drawn at
     * another size.
     */
    private final Paint letra = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shape objects reused by the helpers and re-set before each use, so drawing a frame needs no
     * new Path or RectF.
     */
    private final Path flecha = new Path();
    private final RectF caja = new RectF();
    private final RectF arco = new RectF();
    private final boolean es;

    TutorialMando(Context contexto) {
        super(contexto);
        es = IdiomaJuego.es(contexto);
        // Starts the clock so the first step animates from t = 0 even if paso(int) is never
        // called.
        inicioPaso = SystemClock.uptimeMillis();
        density = contexto.getResources().getDisplayMetrics().density;
        linea.setStyle(Paint.Style.STROKE);
        linea.setStrokeWidth(2 * density);
        linea.setColor(0xFFD9A441);
        relleno.setStyle(Paint.Style.FILL);
        dedo.setStyle(Paint.Style.FILL);
        dedo.setColor(0xE6F6EFE0);
        onda.setStyle(Paint.Style.STROKE);
        onda.setStrokeWidth(2 * density);
        letra.setColor(0xFFF6EFE0);
        letra.setTextAlign(Paint.Align.CENTER);
        letra.setTextSize(13 * density);
        letra.setTypeface(Marca.titulos(contexto));
    }

    /** Cambia de paso y reinicia la animacion. */
    void paso(int paso) {
        // Setting the start time here is what makes t restart at 0 for the new step.
        this.paso = paso;
        inicioPaso = SystemClock.uptimeMillis();
        invalidate();
    }

    /**
     * Each frame takes the elapsed time as a share of 2600 ms, clamped at 1, and draws the chosen
     * step at that progress.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        long dura = 2600;// duracion de cada animacion en ms
        // 1300 ms after the step began gives t = 0.5; from 2600 ms on, t stays at 1, so the scene
        // rests on its last frame.
        float t = Math.min(1f, (SystemClock.uptimeMillis() - inicioPaso) / (float) dura);
        int w = getWidth();
        int h = getHeight();
        switch (paso) {
            case 0:
                pasoToque(canvas, t, w, h);
                break;
            case 1:
                pasoAndar(canvas, t, w, h);
                break;
            case 2:
                pasoCamara(canvas, t, w, h);
                break;
            case 3:
                pasoArrastre(canvas, t, w, h);
                break;
            case 4:
                pasoPoderes(canvas, t, w, h);
                break;
            case 5:
                pasoConfigurar(canvas, t, w, h);
                break;
            case 6:
                pasoImbue(canvas, t, w, h);
                break;
            case 7:
                pasoChat(canvas, t, w, h);
                break;
            case 8:
                pasoVoz(canvas, t, w, h);
                break;
            case 9:
                pasoVolver(canvas, t, w, h);
                break;
            case 10:
                pasoMenu(canvas, t, w, h);
                break;
            default:
                pasoZurdo(canvas, t, w, h);
                break;
        }
        // Asks for another frame every time, so the animation keeps advancing; after t reaches 1
        // the same last frame is simply redrawn.
        postInvalidateOnAnimation();
    }

    // ── Los gestos ──────────────────────────────────────────────────────────────

    private void pasoToque(Canvas c, float t, float w, float h) {
        // Between t 0.15 and 0.35 the fingertip shrinks to 0.75 to show the press; two ripples
        // start at t 0.15 and 0.55 (one per tap), and the flash runs from 0.25 to 0.75.
        float x = w * 0.62f, y = h * 0.46f;
        boolean pulsando = t > 0.15f && t < 0.35f;
        ondas(c, x, y, 22 * density, t, 0.15f, 0.55f);
        cursor(c, x, y);
        if (t > 0.25f && t < 0.75f) destello(c, x, y, (t - 0.25f) / 0.5f, 0xFFF0C870);
        // Drawn last so the fingertip sits on top of the cursor and flash.
        punta(c, x, y, pulsando ? 0.75f : 1f);
    }

    /**
     * Angles here are degrees clockwise from straight up: x uses sin and y uses minus cos, and
     * screen y grows downward, so 0 points up and 180 points down.
     */
    private void pasoAndar(Canvas c, float t, float w, float h) {
        float r = Math.min(h * 0.3f, w * 0.13f);
        float cx = w * 0.72f, cy = h * 0.52f;
        float ang, dest;
        // Timeline: the push grows from 0 to full over t 0 to 0.1, the knob holds up until 0.45,
        // sweeps right to 70 degrees by 0.65, snaps to 180 for the turn-around, then eases back to
        // center by t 0.93.
        if (t < 0.1f) {
            dest = t / 0.1f;
            ang = 0;
        } // empuja al frente
        else if (t < 0.45f) {
            dest = 1;
            ang = 0;
        } // corriendo al frente
        else if (t < 0.65f) {
            dest = 1;
            // At t = 0.55 this gives (0.1) * 70 / 0.2 = 35 degrees, halfway through the sweep.
            ang = (t - 0.45f) * 70f / 0.2f;
        } // giro suave a la derecha
        else if (t < 0.85f) {
            dest = 1;
            ang = 180; // da la vuelta
        } else {
            // At t = 0.89 this gives 1 - 0.04 / 0.08 = 0.5; it reaches 0 at t = 0.93 and Math.max
            // keeps it there.
            dest = Math.max(0, 1 - (t - 0.85f) / 0.08f);
            ang = 180; // suelta y frena
        }
        double rad = Math.toRadians(ang);
        // The knob moves at most 0.62 of the ring radius from the center, scaled by how far it is
        // pushed.
        float px = cx + (float) Math.sin(rad) * (r * 0.62f) * dest;
        float py = cy - (float) Math.cos(rad) * (r * 0.62f) * dest;
        // Aro y bastoncillo: lo que mueves.
        relleno.setColor(0xA6070605);
        c.drawCircle(cx, cy, r, relleno);
        // The ring lights up only while the stick is pushed past 20 %, and the gold default is set
        // back right after.
        linea.setColor(dest > 0.2f ? 0xFFF0C870 : 0xFFD9A441);
        c.drawCircle(cx, cy, r, linea);
        linea.setColor(0xFFD9A441);
        relleno.setColor(0xE00D0B08);// el pomo
        c.drawCircle(px, py, r * 0.38f, relleno);
        c.drawCircle(px, py, r * 0.38f, linea);
        punta(c, px, py, 0.9f);
        // The heading arrow points the same way as the knob, so the 180-degree snap flips it to
        // point down.
        if (dest > 0.2f) { // una flecha que marca hacia donde corre
            float bx = w * 0.28f, by = h * 0.5f, len = r * 0.9f;
            float fx = bx + (float) Math.sin(rad) * len, fy = by - (float) Math.cos(rad) * len;
            linea.setStrokeWidth(3 * density);
            linea.setColor(0xFFF0C870);
            c.drawLine(bx, by, fx, fy, linea);
            // Each arrowhead barb leaves the tip 150 degrees off the heading, which angles it back
            // along the shaft.
            double desvio = Math.toRadians(150);
            float al = 10 * density;
            c.drawLine(fx, fy, fx + (float) Math.sin(rad + desvio) * al, fy - (float) Math.cos(rad + desvio) * al, linea);
            c.drawLine(fx, fy, fx + (float) Math.sin(rad - desvio) * al, fy - (float) Math.cos(rad - desvio) * al, linea);
            linea.setStrokeWidth(2 * density);
            linea.setColor(0xFFD9A441);
        }
    }

    /**
     * For the first 55 % of the step one finger sways under a curved arrow; after that two fingers
     * pinch in and out.
     */
    private void pasoCamara(Canvas c, float t, float w, float h) {
        float cx = w * 0.5f, cy = h * 0.5f;
        // Primero un dedo que arrastra de lado a lado bajo el arco de giro.
        if (t < 0.55f) {
            float p = t / 0.55f;
            // One full sine cycle over p 0..1 moves the finger right, back across to the left,
            // then back to center, at most 0.18 w each way.
            float x = cx + (float) Math.sin(p * 2 * Math.PI) * w * 0.18f, y = cy + 4 * density;
            arcoConFlechas(c, cx, y, w * 0.26f, h * 0.32f);
            punta(c, x, cy, 0.9f);
        } else {
            float p = (t - 0.55f) / 0.45f;// despues, dos dedos que se separan y se juntan
            // The gap rises from 0.12 w to 0.28 w at p = 0.5 and falls back, so the fingers spread
            // apart and come back together once.
            float sep = w * (0.12f + 0.16f * (float) Math.sin(p * Math.PI));
            // The opposite 6 dp vertical offsets give the two fingers a slight diagonal, like a
            // real pinch.
            punta(c, cx - sep, cy + 6 * density, 0.85f);
            punta(c, cx + sep, cy - 6 * density, 0.85f);
            letra.setColor(0xFFF6EFE0);
            c.drawText("+  /  −", cx, cy + h * 0.38f, letra);
        }
    }

    private void pasoArrastre(Canvas c, float t, float w, float h) {
        // Un recuadro que se lleva hacia la derecha arrastrado.
        float p = Math.min(1f, Math.max(0f, (t - 0.35f) / 0.5f));
        // The box stays put until t 0.35, slides 0.16 w to the right by t 0.85, then holds; it is
        // at most 90 dp wide and 0.6 times as tall as it is wide.
        float ancho = Math.min(90 * density, w * 0.42f), alto = ancho * 0.6f;
        float x = w * 0.24f + p * (w * 0.16f), y = h * 0.5f - alto / 2f;
        relleno.setColor(0xD9070605);
        c.drawRect(x, y, x + ancho, y + alto, relleno);
        c.drawRect(x, y, x + ancho, y + alto, linea);
        c.drawLine(x, y + 10 * density, x + ancho, y + 10 * density, linea);
        // Cursor con el dedo encima: alli se agarra.
        float dx = x + ancho * 0.35f, dy = y + alto * 0.55f;
        // The grab point is computed from the box position, so cursor and fingertip move with it.
        cursor(c, dx, dy);
        punta(c, dx, dy, 0.85f);
    }

    private void pasoPoderes(Canvas c, float t, float w, float h) {
        // Cinco burbujas de poder y el paginador F1..F4 debajo.
        float bw = Math.min(h * 0.15f, w * 0.055f);
        // The five bubbles have radius bw with gaps of sep between them, so the row is 10 bw + 4
        // sep wide; x0 is the first center. With w = 1000 and h = 400: bw = 55, sep = 33, row 682,
        // x0 = 159 + 55 = 214.
        float sep = bw * 0.6f;
        float x0 = (w - (10 * bw + 4 * sep)) / 2f + bw;
        float y0 = h * 0.4f;
        for (int i = 0; i < 5; i++) {
            float cx = x0 + i * (2 * bw + sep);
            // Only the middle bubble is tapped, pressed from t 0.3 to 0.5, with its flash running
            // from 0.35 to 0.85.
            boolean pulsa = i == 2 && t > 0.3f && t < 0.5f;
            burbuja(c, cx, y0, bw, String.valueOf(i + 1), pulsa);
            if (i == 2) {
                punta(c, cx + bw * 0.4f, y0 + bw * 0.5f, pulsa ? 0.8f : 1f);
                if (t > 0.35f && t < 0.85f) destello(c, cx, y0, (t - 0.35f) / 0.5f, 0xFFF0C870);
            }
        }
        // Paginador F1..F4.
        String[] fs = {"F1", "F2", "F3", "F4"};
        // Each F label gets a slot 1.5 bw wide plus a gap; the 0.75 bw term moves from the row's
        // left edge to the first slot's center, because drawText is centered.
        float sep2 = sep * 0.7f;
        float x1 = w * 0.5f - ((4 * (1.5f * bw + sep2)) - sep2) / 2f + bw * 0.75f;
        letra.setTextSize(12 * density);
        for (int i = 0; i < 4; i++) {
            // (int)(t * 4) lights one label per quarter of the step, so t = 0.6 lights F3; at t =
            // 1 the index is 4 and no label is lit.
            letra.setColor(i == (int) (t * 4) ? 0xFFF0C870 : 0xFFD8CDB6);
            c.drawText(fs[i], x1 + i * (1.5f * bw + sep2), h * 0.86f, letra);
        }
        // Puts back the default text color and size changed for the labels.
        letra.setColor(0xFFF6EFE0);
        letra.setTextSize(13 * density);
    }

    /**
     * A still scene (t is unused): joystick ring in the lower-left corner, imbue square to its
     * right, BUFF circle above it and a power bubble at the far side.
     */
    private void pasoImbue(Canvas c, float t, float w, float h) {
        float r = Math.min(h * 0.15f, w * 0.055f);
        float bg = r * 1.7f;
        // The joystick radius bg is 1.7 power-bubble radii; its center sits one radius in from 6 %
        // of the width and up from 92 % of the height.
        float x = w * 0.06f + bg, y = h * 0.92f - bg;
        relleno.setColor(0xA6070605);
        c.drawCircle(x, y, bg, relleno);
        linea.setColor(0xFFD9A441);
        c.drawCircle(x, y, bg, linea);
        c.drawCircle(x, y, bg * 0.38f, linea);
        // El cuadrito del imbue junto al joystick, BUFF encima y una burbuja de poder al otro lado.
        float ix = x + bg + r * 1.3f, iy = y + bg - r;
        // The square is 2 r on a side; its bottom edge lines up with the bottom of the joystick
        // ring, since iy + r equals y + bg.
        caja.set(ix - r, iy - r, ix + r, iy + r);
        relleno.setColor(0xCC070605);
        c.drawRoundRect(caja, r * 0.2f, r * 0.2f, relleno);
        c.drawRoundRect(caja, r * 0.2f, r * 0.2f, linea);
        float ds = r * 0.75f;
        palabra(c, x - bg + ds, y - bg - ds - 6 * density, ds, "BUFF");
        burbuja(c, w - w * 0.16f, iy, r, "1", false);
    }

    /**
     * The menu button in the upper right is pressed near t 0.2; its icon panel is shown from t 0.3
     * to 0.9 and an icon is tapped around t 0.6.
     */
    private void pasoMenu(Canvas c, float t, float w, float h) {
        float r = Math.min(h * 0.11f, w * 0.045f);
        float cx = w * 0.84f, cy = h * 0.24f;
        boolean abierto = t > 0.3f && t < 0.9f;
        relleno.setColor(0xA6070605);
        c.drawCircle(cx, cy, r, relleno);
        linea.setColor(abierto ? 0xFFF0C870 : 0xFFD9A441);
        c.drawCircle(cx, cy, r, linea);
        // Las tres barras del boton.
        linea.setStrokeWidth(3 * density);
        // i runs -1, 0, 1, giving three bars 0.3 r apart centered on the button, each 0.9 r long.
        for (int i = -1; i <= 1; i++) {
            float bx = r * 0.45f;
            float by = cy + i * r * 0.3f;
            c.drawLine(cx - bx, by, cx + bx, by, linea);
        }
        linea.setStrokeWidth(2 * density);
        linea.setColor(0xFFD9A441);
        if (abierto) {
            // Panel con un icono por ventana, a la izquierda del boton.
            float icono = r * 1.1f, hueco = r * 0.25f;
            // The panel grows leftward from the button's left edge and is six cells wide, each
            // cell an icon plus a gap.
            float derecha = cx - r, celda = icono + hueco;
            float izquierda = derecha - hueco * 2 - celda * 6;
            float arriba = cy - r;
            caja.set(izquierda - hueco, arriba - hueco, derecha - hueco, arriba + 3 * celda);
            relleno.setColor(0xD90D0F1A);
            c.drawRoundRect(caja, 6 * density, 6 * density, relleno);
            // i % 6 gives the column and i / 6 the row, so the 17 icons fill rows of 6, 6 and 5.
            for (int i = 0; i < 17; i++) {
                float ix = i % 6 * celda + izquierda;
                float iy = arriba + i / 6 * celda;
                float mitad = icono / 2f;
                c.drawCircle(ix + mitad, iy + mitad, icono * 0.38f, linea);
            }
            // From t 0.6 to 0.9 the flash grows at a spot near the third icon of the top row; p
            // reaches 1 just as the panel closes.
            if (t > 0.6f) destello(c, izquierda + celda * 2.5f, arriba + icono / 2f, (t - 0.6f) / 0.3f, 0xFFF0C870);
        }
        // A single offset of 0.2 gives one ripple from t 0.2 to 0.45.
        ondas(c, cx, cy, r, t, 0.2f);
        // El dedo pulsa el boton y despues un icono del panel.
        float escala = 1f;
        float px, py;
        if (t < 0.5f) {
            px = cx + r * 0.3f;
            py = cy + r * 0.4f;
            if (t > 0.18f && t < 0.3f) escala = 0.75f;
        } else {
            // For the second half the fingertip moves to 5.86 r left of the button center, over
            // the panel, and presses from t 0.58 to 0.68.
            px = cx - r - 8.1f * r * 0.6f;
            py = cy - r * 0.4f;
            if (t > 0.58f && t < 0.68f) escala = 0.75f;
        }
        punta(c, px, py, escala);
    }

    private void pasoZurdo(Canvas c, float t, float w, float h) {
        // Shows the pad's mirror: a dashed center line with matching bubbles and squares on both
        // sides, and arrows nudging each toward the other side.
        float cx = w * 0.5f, cy = h * 0.5f;
        linea.setColor(0x80F6EFE0);
        // Each dash is 4 dp long and starts 7 dp after the previous one, leaving a 3 dp gap.
        for (float y = h * 0.12f; y < h * 0.88f; y += 7 * density)
            c.drawLine(cx, y, cx, y + 4 * density, linea);
        linea.setColor(0xFFD9A441);
        float r = Math.min(h * 0.15f, w * 0.055f);
        float sep = w * 0.2f, y = cy - h * 0.16f;
        burbuja(c, cx - sep, y, r, null, false);
        burbuja(c, cx + sep, y, r, null, false);
        float by = cy + h * 0.04f, hh = r * 1.4f, ww = r * 2, lx = cx - sep - r;
        cuadrado(c, lx, by, ww, hh);
        cuadrado(c, cx + sep - r, by, ww, hh);
        // Las flechas laten hacia el otro lado.
        float swap = (float) Math.abs(Math.sin(t * Math.PI)) * 10 * density;
        // The offset swap peaks at 10 dp at t = 0.5 and returns to 0 at t = 1, so the arrows rest
        // in place once the step is over.
        linea.setStrokeWidth(3 * density);
        // The left arrow points right and the right one points left, each shifted toward the
        // center by swap.
        flechaHorizontal(c, lx - 12 * density + swap, cy + h * 0.34f, 10 * density, +1);
        flechaHorizontal(c, cx + sep + r + 12 * density - swap, cy + h * 0.34f, 10 * density, -1);
        linea.setStrokeWidth(2 * density);
    }

    private void pasoConfigurar(Canvas c, float t, float w, float h) {
        // Mantener pulsado una burbuja y elegir. Tres tapas y la parrilla del seleccionador.
        float bx = w * 0.22f, by = h * 0.4f, bw = Math.min(h * 0.14f, w * 0.05f);
        // The bubble label is the text "3"; its red ring shows the hold.
        burbuja(c, bx, by, bw, "3", false);
        // El anillo se va llenando: es el "mantén pulsado".
        float p = Math.min(1f, Math.max(0f, (t - 0.1f) / 0.35f));
        // The ring fills from t 0.1 to 0.45; at t = 0.275, p = 0.5 and drawArc sweeps 180 degrees
        // clockwise from the top (-90).
        linea.setColor(0xFFB8331F);
        linea.setStrokeWidth(4 * density);
        arco.set(bx - bw * 0.7f, by - bw * 0.7f, bx + bw * 0.7f, by + bw * 0.7f);
        c.drawArc(arco, -90, 360 * p, false, linea);
        linea.setStrokeWidth(2 * density);
        linea.setColor(0xFFD9A441);
        punta(c, bx + bw * 0.35f, by + bw * 0.45f, 0.85f);
        // La parrilla.
        float px = w * 0.44f, py = h * 0.16f, pw = w * 0.48f, ph = h * 0.66f;
        // The picker panel fills the right part of the view, from 44 % to 92 % of the width.
        relleno.setColor(0xD9070605);
        c.drawRect(px, py, px + pw, py + ph, relleno);
        c.drawRect(px, py, px + pw, py + ph, linea);
        // Las tapas de arriba, y la elegida queda resaltada.
        float tw = pw * 0.28f, th = 11 * density;
        // The first tab turns red once t passes 0.4, after the hold ring has filled.
        for (int i = 0; i < 3; i++) {
            float tx = px + 6 * density + i * (tw + 3 * density);
            relleno.setColor(i == 0 && t > 0.4f ? 0xCCB8331F : 0x33F6EFE0);
            c.drawRect(tx, py + 6 * density, tx + tw, py + 6 * density + th, relleno);
            c.drawRect(tx, py + 6 * density, tx + tw, py + 6 * density + th, linea);
        }
        // Y la parrilla de iconos, 8 celdas.
        float cell = Math.min(13 * density, pw / 6f);
        for (int i = 0; i < 8; i++) {
            float cx_ = px + 8 * density + (i % 4) * (cell + 5 * density);
            float cy_ = py + th + 14 * density + (i / 4) * (cell + 5 * density);
            relleno.setColor(0x80151515);
            c.drawRect(cx_, cy_, cx_ + cell, cy_ + cell, relleno);
            c.drawRect(cx_, cy_, cx_ + cell, cy_ + cell, linea);
        }
    }

    private void pasoChat(Canvas c, float t, float w, float h) {
        // Vista del chat: pestañas, lista y entrada. Se pulsa la pestaña Directo.
        float x = w * 0.08f, y = h * 0.28f, cw = w * 0.84f, ch = h * 0.58f;
        // A fixed chat panel: the third tab lights up and is pressed from t 0.35 to 0.6; the rest
        // does not move.
        relleno.setColor(0x99000000);
        c.drawRect(x, y, x + cw, y + ch, relleno);
        // Pestañas: Todos, Party y Directo.
        String[] tabs = {IdiomaJuego.tr("All", "Todos"), IdiomaJuego.tr("Party", "Party"), IdiomaJuego.tr("Direct", "Directo")};
        // The tab labels use a smaller 10 dp size, restored after the loop.
        letra.setTextSize(10 * density);
        for (int i = 0; i < 3; i++) {
            letra.setColor(i == 2 && t > 0.35f ? 0xFFF0C870 : 0xFFD8CDB6);
            c.drawText(tabs[i], x + 18 * density + i * cw * 0.26f, y + 13 * density, letra);
        }
        letra.setColor(0xFFF6EFE0);
        letra.setTextSize(13 * density);
        // Líneas de chat.
        linea.setColor(0x66F6EFE0);
        for (int i = 0; i < 2; i++) {
            float ly = y + 26 * density + i * 9 * density;
            c.drawLine(x + 10 * density, ly, x + cw * 0.7f, ly, linea);
        }
        linea.setColor(0xFFD9A441);
        // The input box and the send button share a top 17 dp above the panel's bottom and a 12 dp
        // height, so they sit side by side.
        c.drawRect(x + 10 * density, y + ch - 17 * density, x + cw * 0.7f, y + ch - 17 * density + 12 * density, linea);
        // Botón de enviar.
        relleno.setColor(0xFFB8331F);
        c.drawRect(x + cw * 0.74f, y + ch - 17 * density, x + cw - 10 * density, y + ch - 17 * density + 12 * density, relleno);
        // El dedo sobre la pestaña Directo.
        float sx = x + 18 * density + cw * 2 * 0.26f, sy = y + 13 * density;
        // Uses the same x formula as the third tab (i = 2), so the fingertip lands on that label.
        punta(c, sx, sy, t > 0.35f && t < 0.6f ? 0.8f : 0.95f);
    }

    private void pasoVolver(Canvas c, float t, float w, float h) {
        // Una ventana abierta, los botones del borde que se desvanecen y el botón de volver.
        float ew = w * 0.46f, eh = h * 0.68f, ex = w * 0.46f, ey = h * 0.16f;
        // An open window on the right, a row of edge buttons that fade out, and a back button
        // whose flash runs from t 0.3 to 0.8.
        relleno.setColor(0xD9070605);// una ventana del juego
        c.drawRect(ex, ey, ex + ew, ey + eh, relleno);
        c.drawRect(ex, ey, ex + ew, ey + eh, linea);
        c.drawLine(ex, ey + 12 * density, ex + ew, ey + 12 * density, linea);
        // Los botones del borde se desvanecen.
        int out = t < 0.4f ? 255 : Math.max(0, (int) (255 * (1 - (t - 0.4f) * 2.2f)));
        // Full alpha until t 0.4, then it falls by 2.2 per unit of t, reaching 0 near t 0.855; at
        // t = 0.6 it is 255 * 0.56, about 142.
        linea.setAlpha(out);
        for (int i = 0; i < 3; i++) c.drawCircle(w * 0.16f, h * 0.3f + i * 16 * density, 6 * density, linea);
        linea.setAlpha(255);
        // The back button radius is the smaller of the window's top inset (0.16 h) and 6 % of the
        // width.
        float bx = w * 0.16f, by = h * 0.74f, br = Math.min(ey, w * 0.06f);
        relleno.setColor(0xCC070605);
        c.drawCircle(bx, by, br, relleno);
        c.drawCircle(bx, by, br, linea);
        linea.setStrokeWidth(3 * density);
        float largo = br * 0.4f;
        // Three strokes form a left-pointing arrow: a shaft and two barbs that meet at its left
        // end.
        c.drawLine(bx + largo * 0.8f, by, bx - largo * 0.5f, by, linea);
        c.drawLine(bx - largo * 0.5f, by, bx - largo * 0.05f, by - largo * 0.6f, linea);
        c.drawLine(bx - largo * 0.5f, by, bx - largo * 0.05f, by + largo * 0.6f, linea);
        linea.setStrokeWidth(2 * density);
        if (t > 0.3f && t < 0.8f) destello(c, bx, by, (t - 0.3f) / 0.5f, 0xFFF0C870);
    }

    private void pasoVoz(Canvas c, float t, float w, float h) {
        // El botón de voz se enciende y transmite.
        float cx = w * 0.5f, cy = h * 0.44f, r = Math.min(h * 0.2f, w * 0.09f);
        // The button turns red from t 0.25 on, and the sound arcs appear only from then.
        boolean encendido = t > 0.25f;
        relleno.setColor(encendido ? 0xCCB8331F : 0xA6070605);
        c.drawCircle(cx, cy, r, relleno);
        c.drawCircle(cx, cy, r, linea);
        // El micrófono, hecho con caja y semicírculo.
        relleno.setColor(0xFFF6EFE0);
        caja.set(cx - 0.16f * r, cy - 0.5f * r, cx + 0.16f * r, cy + 0.2f * r);
        c.drawRoundRect(caja, 0.16f * r, 0.16f * r, relleno);
        linea.setColor(0xFFF6EFE0);
        // drawArc from 0 to 180 degrees runs clockwise from the right through the bottom, giving
        // the lower half-ring of the mic stand.
        arco.set(cx - 0.42f * r, cy - 0.30f * r, cx + 0.42f * r, cy + 0.5f * r);
        c.drawArc(arco, 0, 180, false, linea);
        linea.setColor(0xFFD9A441);
        // Las ondas solo con el botón encendido.
        if (encendido) {
            // Two rings, 9 dp and 18 dp outside the button, fade to alpha 180 and 105; each is
            // drawn as a right arc (-55 to 55 degrees) and a left arc (125 to 235).
            for (int i = 1; i <= 2; i++) {
                onda.setColor(0xFFF0C870);
                onda.setAlpha(255 - i * 75);
                arco.set(cx - r - i * 9 * density, cy - r - i * 9 * density, cx + r + i * 9 * density, cy + r + i * 9 * density);
                c.drawArc(arco, -55, 110, false, onda);
                c.drawArc(arco, 125, 110, false, onda);
            }
            onda.setAlpha(255);
        }
        punta(c, cx + 0.7f * r, cy + 0.75f * r, 0.85f);
    }

    /**
     * An expanding ring that fades as it grows: p = 0 gives a 10 dp opaque ring, p = 0.5 a 23 dp
     * ring at alpha 127; callers pass p between 0 and 1.
     */
    private void destello(Canvas c, float x, float y, float p, int color) {
        onda.setColor(color);
        onda.setAlpha((int) (255 * (1 - p)));
        c.drawCircle(x, y, (10 + 26 * p) * density, onda);
        onda.setAlpha(255);
    }

    /**
     * A rounded square with the dark fill and gold outline, corner radius 3 dp.
     */
    private void cuadrado(Canvas c, float x, float y, float ancho, float alto) {
        caja.set(x, y, x + ancho, y + alto);
        relleno.setColor(0xA6070605);
        c.drawRoundRect(caja, 3 * density, 3 * density, relleno);
        c.drawRoundRect(caja, 3 * density, 3 * density, linea);
    }

    /**
     * dir is +1 for a right-pointing arrow and -1 for a left-pointing one; the shaft is alto long
     * and the barbs reach back 0.4 alto and out 0.35 alto.
     */
    private void flechaHorizontal(Canvas c, float x, float y, float alto, int dir) {
        float len = alto * dir, punta = alto * 0.35f;
        c.drawLine(x, y, x + len, y, linea);
        c.drawLine(x + len, y, x + len - 0.4f * alto * dir, y - punta, linea);
        c.drawLine(x + len, y, x + len - 0.4f * alto * dir, y + punta, linea);
    }

    /**
     * Canvas angles run clockwise from 3 o'clock and screen y grows downward, so the 200 to 340
     * degree arc is the top of the ellipse, and cos and sin below find its two ends in the same
     * frame.
     */
    private void arcoConFlechas(Canvas c, float cx, float cy, float rx, float ry) {
        arco.set(cx - rx, cy - ry, cx + rx, cy + ry);
        c.drawArc(arco, 200, 140, false, linea);
        double[] ang = {Math.toRadians(200), Math.toRadians(340)};
        for (double a : ang) {
            float px = cx + (float) Math.cos(a) * rx, py = cy + (float) Math.sin(a) * ry;
            // The end at 200 degrees lies before the top (270) and gets -1, the one at 340 gets
            // +1, so the two arrowheads are mirrored.
            float dir = a < 3 * Math.PI / 2 ? -1 : 1;
            c.drawLine(px, py, px - dir * 8 * density, py - 2 * density, linea);
            c.drawLine(px, py, px - dir * 2 * density, py - 9 * density, linea);
        }
    }

    /**
     * Each offset in desfases starts one ripple at that t; an empty list draws nothing.
     */
    private void ondas(Canvas c, float x, float y, float r, float t, float... desfases) {
        for (float d : desfases) {
            // With offset 0.15 and t = 0.275, p = 0.5: the ring has radius 1.1 r and alpha 127;
            // outside p 0..1 that ripple is skipped.
            float p = (t - d) / 0.25f;// cada onda dura su cuarto de paso
            if (p < 0 || p > 1) continue;
            onda.setColor(0xFFF0C870);
            onda.setAlpha((int) (255 * (1 - p)));
            c.drawCircle(x, y, r * (0.6f + p), onda);
        }
        onda.setAlpha(255);
    }

    /**
     * Draws a mouse pointer whose tip is at (x, y): a light fill with a thin dark outline.
     */
    private void cursor(Canvas c, float x, float y) {
        flecha.reset();
        flecha.moveTo(x, y);
        flecha.lineTo(x, y + 20 * density);
        flecha.lineTo(x + 5 * density, y + 15 * density);
        flecha.lineTo(x + 9 * density, y + 23 * density);
        flecha.lineTo(x + 12 * density, y + 21 * density);
        flecha.lineTo(x + 8 * density, y + 14 * density);
        flecha.lineTo(x + 14 * density, y + 14 * density);
        flecha.close();
        relleno.setColor(0xFFF6EFE0);
        c.drawPath(flecha, relleno);
        linea.setColor(0xFF070605);
        linea.setStrokeWidth(1.2f * density);
        c.drawPath(flecha, linea);
        // Puts the outline paint back to its gold 2 dp default, which the scenes expect
        // afterwards.
        linea.setStrokeWidth(2 * density);
        linea.setColor(0xFFD9A441);
    }

    /** El dedo del usuario: un círculo translúcido. */
    private void punta(Canvas c, float x, float y, float escala) {
        // The same dedo paint is used for every fingertip; escala below 1 (0.75 to 0.85) is how a
        // press is shown.
        c.drawCircle(x, y, 13 * density * escala, dedo);
    }

    /**
     * A power bubble that turns red when activa; numero may be null for a bubble with no label.
     */
    private void burbuja(Canvas c, float x, float y, float r, String numero, boolean activa) {
        relleno.setColor(activa ? 0xCCB8331F : 0xA6070605);
        c.drawCircle(x, y, r, relleno);
        linea.setColor(0xFFD9A441);
        c.drawCircle(x, y, r, linea);
        if (numero != null) {
            letra.setTextSize(r * 0.9f);
            letra.setColor(activa ? 0xFFF0C870 : 0xFFF6EFE0);
            // Text is drawn on its baseline, so moving it down 0.32 r centers the digits
            // vertically.
            c.drawText(numero, x, y + r * 0.32f, letra);
            letra.setColor(0xFFF6EFE0);
            letra.setTextSize(13 * density);
        }
    }

    /** Un círculo con una palabra dentro. */
    private void palabra(Canvas c, float x, float y, float r, String texto) {
        // The label is half the circle radius in size, with its baseline 0.18 r below center; the
        // default text size is restored afterwards.
        relleno.setColor(0xA6070605);
        c.drawCircle(x, y, r, relleno);
        linea.setColor(0xFFD9A441);
        c.drawCircle(x, y, r, linea);
        letra.setTextSize(r * 0.5f);
        letra.setColor(0xFFF6EFE0);
        c.drawText(texto, x, y + r * 0.18f, letra);
        letra.setTextSize(13 * density);
    }
}
