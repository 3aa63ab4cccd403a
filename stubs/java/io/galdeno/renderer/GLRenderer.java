// Stand-in for the GL renderer: its surface view, drawn with Canvas, showing the guest's picture, the X pointer and the app's cursor.
package io.galdeno.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.SurfaceView;

import io.galdeno.lanzador.CursoresGaldeNo;
import io.galdeno.xserver.XServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public class GLRenderer extends SurfaceView {
    private final XServer xServer;
    private final int ancho, alto;
    /** The guest's picture, opaque ARGB per game pixel; black until the guest draws. */
    private final int[] pantalla;
    private final Bitmap imagen;
    private boolean sucia;
    private final List<Object[]> muestras = new ArrayList<>();
    private final Paint pincel = new Paint();
    private final Path flecha = new Path();
    private final Rect todo = new Rect();
    private volatile CursoresGaldeNo cursores;
    private volatile boolean cursorVisible = true;
    private volatile Runnable alFotograma;
    private volatile long fotogramas;
    private volatile boolean enMarcha;
    private volatile boolean presentado;

    private final Runnable tic = new Runnable() {
        @Override
        public void run() {
            if (!enMarcha) return;
            responde(true);
            // A frame is a picture the guest presented since the last one: a guest that stops
            // drawing gives no frames.
            if (presentado) {
                presentado = false;
                fotogramas++;
                Runnable r = alFotograma;
                if (r != null) r.run();
            }
            invalidate();
            // A fixed 16 ms step: ~60 Hz, and a host's looper clock always moves forward.
            postDelayed(this, 16);
        }
    };

    public GLRenderer(Context ctx, XServer xServer) {
        super(ctx);
        // Drawn in the window by onDraw, not into the surface.
        setWillNotDraw(false);
        this.xServer = xServer;
        ancho = xServer.getScreenWidth();
        alto = xServer.getScreenHeight();
        pantalla = new int[ancho * alto];
        Arrays.fill(pantalla, 0xFF000000);
        imagen = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888);
        sucia = true;
    }

    // ── what the guest shows ──

    /** The guest fills a rectangle of game pixels with 0xRRGGBB (clipped to the screen). */
    public void fillRect(int x, int y, int w, int h, int rgb) {
        int x0 = Math.max(0, x), y0 = Math.max(0, y);
        int x1 = Math.min(ancho, x + w), y1 = Math.min(alto, y + h);
        if (x1 <= x0) return;
        synchronized (pantalla) {
            for (int j = y0; j < y1; j++) Arrays.fill(pantalla, j * ancho + x0, j * ancho + x1, 0xFF000000 | rgb);
            sucia = true;
        }
        presentado = true;
    }

    /** The guest clears its picture to black. */
    public void clearScreen() {
        synchronized (pantalla) {
            Arrays.fill(pantalla, 0xFF000000);
            sucia = true;
        }
        presentado = true;
    }

    /**
     * Reads the shown pixels at game coordinates at the next frame and calls back on the UI
     * thread with 0xRRGGBB each; -1 for points off screen, or at once with all -1 while no frames run.
     */
    public void pideMuestras(int[] xs, int[] ys, Consumer<int[]> cb) {
        synchronized (muestras) {
            muestras.add(new Object[] {xs.clone(), ys.clone(), cb});
        }
        if (!enMarcha) responde(false);
    }

    private void responde(boolean leibles) {
        List<Object[]> lista;
        synchronized (muestras) {
            if (muestras.isEmpty()) return;
            lista = new ArrayList<>(muestras);
            muestras.clear();
        }
        for (Object[] m : lista) {
            int[] xs = (int[]) m[0], ys = (int[]) m[1], px = new int[xs.length];
            synchronized (pantalla) {
                for (int i = 0; i < xs.length; i++) {
                    boolean dentro = xs[i] >= 0 && xs[i] < ancho && ys[i] >= 0 && ys[i] < alto;
                    px[i] = leibles && dentro ? pantalla[ys[i] * ancho + xs[i]] & 0xFFFFFF : -1;
                }
            }
            @SuppressWarnings("unchecked")
            Consumer<int[]> cb = (Consumer<int[]>) m[2];
            cb.accept(px);
        }
    }

    // ── the app's side ──

    public void setCursoresGaldeNo(CursoresGaldeNo cursores) {
        this.cursores = cursores;
    }

    public void setCursorVisible(boolean visible) {
        cursorVisible = visible;
    }

    /** Runs on the UI thread once per frame. */
    public void setOnFrame(Runnable r) {
        alFotograma = r;
    }

    public long getFrameCount() {
        return fotogramas;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        enMarcha = true;
        postDelayed(tic, 16);
    }

    @Override
    protected void onDetachedFromWindow() {
        enMarcha = false;
        removeCallbacks(tic);
        // Requests left without a frame are answered as unreadable.
        responde(false);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas c) {
        synchronized (pantalla) {
            if (sucia) {
                imagen.setPixels(pantalla, 0, ancho, 0, 0, ancho, alto);
                sucia = false;
            }
        }
        todo.set(0, 0, getWidth(), getHeight());
        c.drawBitmap(imagen, null, todo, null);
        if (!cursorVisible) return;
        float ex = getWidth() / (float) ancho, ey = getHeight() / (float) alto;
        float px = xServer.pointer.getX() * ex, py = xServer.pointer.getY() * ey;
        CursoresGaldeNo cs = cursores;
        CursoresGaldeNo.Cursor cur = cs != null ? cs.puesto() : null;
        if (cur != null) {
            // The app's cursor: a marker of its size, placed by its hot spot.
            float x0 = px - cur.x * ex, y0 = py - cur.y * ey;
            pincel.setColor(0xC0E8C070);
            c.drawRect(x0, y0, x0 + cur.ancho * ex, y0 + cur.alto * ey, pincel);
            return;
        }
        // The X server's own arrow, tip at the pointer.
        flecha.reset();
        flecha.moveTo(px, py);
        flecha.lineTo(px, py + 18 * ey);
        flecha.lineTo(px + 12 * ex, py + 12 * ey);
        flecha.close();
        pincel.setColor(Color.WHITE);
        c.drawPath(flecha, pincel);
    }
}
