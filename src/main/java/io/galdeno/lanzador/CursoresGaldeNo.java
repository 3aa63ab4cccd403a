package io.galdeno.lanzador;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.SparseArray;

import io.galdeno.renderer.GLRenderer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Cursores propios: las PNG de assets/cursores y sus medidas en cursores.json.
 * En HD no se cargan. El motor dice cuál toca ({@link Nucleo#cursor}).
 */
public final class CursoresGaldeNo
{
    /** Un cursor: su PNG y sus medidas. */
    public static final class Cursor
    {
        public final int ancho, alto, x, y;
        private final Bitmap imagen;
        /**
         * 0 means no texture yet. GL never hands out 0 as a texture name, so it is safe as a
         * marker.
         */
        private        int   textura;

        private Cursor (int ancho, int alto, int x, int y, Bitmap imagen)
        {
            this.ancho  = ancho;
            this.alto   = alto;
            this.x      = x;
            this.y      = y;
            this.imagen = imagen;
        }

        /** Su textura en GL. La primera vez la crea, con mipmaps. */
        public int textura ()
        {
            // This must run on the GL thread with a current context, since it issues GL calls.
            if (textura == 0)
            {
                final int[] t = new int[1];

                GLES20.glGenTextures (1, t, 0);
                GLES20.glBindTexture (GLES20.GL_TEXTURE_2D, textura = t[0]);
                // Clamping keeps the opposite edge's pixels from bleeding in when sampling near a
                // border.
                GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,     GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,     GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                // A mipmap minification filter needs every level. Without glGenerateMipmap below,
                // the texture would be incomplete and sample as black.
                GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
                GLUtils.texImage2D     (GLES20.GL_TEXTURE_2D, 0, imagen, 0);
                GLES20.glGenerateMipmap (GLES20.GL_TEXTURE_2D);
                // Unbinding leaves texture unit state as it was for the rest of the renderer.
                GLES20.glBindTexture   (GLES20.GL_TEXTURE_2D, 0);
            }

            return textura;
        }
    }

    private final SparseArray<Cursor> cursores;
    private       boolean             sinNucleo;

    private CursoresGaldeNo (SparseArray<Cursor> cursores)
    {
        this.cursores = cursores;
    }

    /** Carga los cursores de assets, o null si no hay. Las PNG se leen sin escalar. */
    private static CursoresGaldeNo carga (Context ctx)
    {
        try
        {
            final JSONObject conjunto;

            try (InputStream in = ctx.getAssets ().open ("cursores/cursores.json"))
                 { conjunto = new JSONObject (new String (lee (in), StandardCharsets.UTF_8)); }

            final JSONObject   datos = conjunto.getJSONObject ("cursores");
            final SparseArray<Cursor> lista = new SparseArray<> ();
            final BitmapFactory.Options opciones = new BitmapFactory.Options ();
            final Iterator<String>    claves = datos.keys ();

            // sin escalar por densidad de pantalla
            opciones.inScaled = false;

            while (claves.hasNext ())
            {
                final String    id  = claves.next ();
                final JSONObject ficha = datos.getJSONObject (id);
                final Bitmap    imagen;

                // A missing PNG makes open throw, which discards the whole set. Only a file that
                // decodes to null is skipped on its own.
                try (InputStream png = ctx.getAssets ().open ("cursores/" + id + ".png"))
                     { imagen = BitmapFactory.decodeStream (png, null, opciones); }

                if (imagen == null) continue;

                // The JSON key is the cursor id. A non-numeric key throws and discards every
                // cursor.
                lista.put (Integer.parseInt (id), new Cursor (ficha.getInt ("ancho"), ficha.getInt ("alto"),
                                                              ficha.getInt ("x"), ficha.getInt ("y"), imagen));
            }

            // An empty set is reported as null, so the renderer keeps its original cursors.
            return lista.size () > 0 ? new CursoresGaldeNo (lista) : null;
        }
        catch (Exception e)
        {
            // sin cursores propios se queda el original
            return null;
        }
    }

    /** Instala los cursores propios en el renderer, salvo en HD. */
    public static void instala (Activity ctx, GLRenderer renderer)
    {
        if (ClienteGaldeNo.esHd (ctx)) return;

        final CursoresGaldeNo cursores = carga (ctx);

        // Without cursors the renderer is left untouched.
        if (cursores != null) renderer.setCursoresGaldeNo (cursores);
    }

    private static byte[] lee (InputStream in) throws IOException
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream ();
        final byte[] buffer = new byte[4096];

        // read returns -1 at end of stream. 0 is impossible here because the buffer is never
        // empty.
        for (int n; (n = in.read (buffer)) > 0; ) out.write (buffer, 0, n);

        return out.toByteArray ();
    }

    /** Al perderse el contexto GL las texturas mueren: los cursores las crean de nuevo. */
    public void olvidaTexturas ()
    {
        // The old names are not deleted because they died with the context. Resetting to 0 makes
        // the next textura() upload again.
        for (int i=0; i<cursores.size (); i++) cursores.valueAt (i).textura = 0;
    }

    /** El que toca según el motor, o null si no hay para ése y se queda el original. */
    public Cursor puesto ()
    {
        // After the first UnsatisfiedLinkError the native call is never tried again, avoiding a
        // throw on every frame.
        if (sinNucleo) return null;  // sin la función nativa se queda el original

        try
        {
            final int id = Nucleo.cursor ();
            // Id 0 means no custom cursor. An id with no loaded cursor also yields null.
            return id != 0 ? cursores.get (id) : null;
        }
        catch (UnsatisfiedLinkError e)
        {
            sinNucleo = true;
            return null;
        }
    }
}
