// Stand-in for androidx.core.content.FileProvider: serves files-path files as content:// URIs, read-only.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileProvider extends ContentProvider {

    private static final String RUTAS = "android.support.FILE_PROVIDER_PATHS";

    /** name → canonical root folder, read from the provider's path xml. */
    private static Map<String, File> raices(Context ctx, String autoridad) {
        PackageManager pm = ctx.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(autoridad, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("No provider with authority " + autoridad);
        }
        Map<String, File> raices = new HashMap<>();
        try (XmlResourceParser xml = info.loadXmlMetaData(pm, RUTAS)) {
            if (xml == null) throw new IllegalArgumentException("No " + RUTAS + " meta-data");
            for (int e = xml.next(); e != XmlResourceParser.END_DOCUMENT; e = xml.next()) {
                // Only files-path entries become roots here, while the real FileProvider also
                // reads cache-path, external-path and the other root tags.
                if (e != XmlResourceParser.START_TAG || !"files-path".equals(xml.getName())) continue;
                String ruta = xml.getAttributeValue(null, "path");
                File raiz = new File(ctx.getFilesDir(), ruta == null ? "" : ruta);
                raices.put(xml.getAttributeValue(null, "name"), raiz.getCanonicalFile());
            }
        } catch (IOException | org.xmlpull.v1.XmlPullParserException e) {
            throw new IllegalArgumentException("Bad " + RUTAS + " meta-data", e);
        }
        return raices;
    }

    public static Uri getUriForFile(Context ctx, String autoridad, File archivo) {
        String ruta;
        try {
            ruta = archivo.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + archivo);
        }
        // The deepest declared root holding the file names it.
        String nombre = null, raiz = null;
        for (Map.Entry<String, File> r : raices(ctx, autoridad).entrySet()) {
            String esta = r.getValue().getPath();
            if (ruta.startsWith(esta + File.separator) && (raiz == null || esta.length() > raiz.length())) {
                nombre = r.getKey();
                raiz = esta;
            }
        }
        if (nombre == null) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + ruta);
        }
        return new Uri.Builder().scheme("content").authority(autoridad).encodedPath(
                Uri.encode(nombre) + '/' + Uri.encode(ruta.substring(raiz.length() + 1), "/")).build();
    }

    private File archivoDe(Uri uri) throws FileNotFoundException {
        List<String> partes = new ArrayList<>(uri.getPathSegments());
        File raiz = partes.isEmpty() ? null
                : raices(getContext(), uri.getAuthority()).get(partes.remove(0));
        // The real provider throws IllegalArgumentException for an unknown root, not
        // FileNotFoundException.
        if (raiz == null) throw new FileNotFoundException("Unknown root in " + uri);
        try {
            File f = new File(raiz, String.join("/", partes)).getCanonicalFile();
            if (f.getPath().startsWith(raiz.getPath() + File.separator)) return f;
        } catch (IOException e) {
            // falls through
        }
        throw new SecurityException("Resolved path leaves its root: " + uri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String modo) throws FileNotFoundException {
        // The mode is ignored and the file always opens read-only, whereas the real provider opens
        // it in the requested mode.
        return ParcelFileDescriptor.open(archivoDe(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] columnas, String seleccion, String[] args, String orden) {
        File f;
        try {
            f = archivoDe(uri);
        } catch (FileNotFoundException e) {
            // An unknown root gives a null cursor here, whereas the real provider throws.
            return null;
        }
        if (columnas == null) columnas = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        List<String> nombres = new ArrayList<>();
        List<Object> valores = new ArrayList<>();
        for (String c : columnas) {
            if (OpenableColumns.DISPLAY_NAME.equals(c)) valores.add(f.getName());
            else if (OpenableColumns.SIZE.equals(c)) valores.add(f.length());
            else continue;
            nombres.add(c);
        }
        MatrixCursor cursor = new MatrixCursor(nombres.toArray(new String[0]), 1);
        cursor.addRow(valores);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String nombre = uri.getLastPathSegment();
        int punto = nombre == null ? -1 : nombre.lastIndexOf('.');
        String tipo = punto < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(nombre.substring(punto + 1).toLowerCase());
        return tipo != null ? tipo : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues valores) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues valores, String seleccion, String[] args) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String seleccion, String[] args) {
        // This throws, whereas the real provider deletes the file and returns 1, or 0 when the
        // delete fails.
        throw new UnsupportedOperationException("Read-only provider");
    }
}
