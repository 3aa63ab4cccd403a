package io.galdeno.lanzador;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Instala el runtime del juego (`ssrt.dll`) que viaja embebido en el APK, en
 * assets/runtime/. Compara tamaño y contenido con el de assets y lo reemplaza
 * ante cualquier diferencia.
 */
abstract class RuntimeEmbebido {

  /** @return null si quedó instalado/al día, o el motivo del error si no. */
  static String instala(Context ctx, File dir) {
    byte[] datos;
    try (InputStream in = ctx.getAssets().open("runtime/ssrt.dll")) {
      datos = lee(in);
    } catch (IOException e) {
      return "este APK no trae el runtime del cliente (runtime/ssrt.dll)";
    }
    File destino = new File(dir, "ssrt.dll");
    try {
      // Only a file of the same size is read back and compared. Any other size goes straight to
      // rewriting, so an unchanged runtime is never rewritten.
      if (destino.isFile() && destino.length() == datos.length) {
        // Tamaño igual: comprobar contenido para no pisar uno ya instalado.
        try (InputStream in = new java.io.FileInputStream(destino)) {
          if (Arrays.equals(lee(in), datos)) return null;
        }
      }
      // The data goes to a side file first, so a failed write leaves the installed ssrt.dll in
      // place.
      File parte = new File(dir, "ssrt.dll.parte");
      try (OutputStream out = new FileOutputStream(parte)) {
        out.write(datos);
      }
      // The old file is deleted first because File.renameTo is not guaranteed to replace an
      // existing target.
      if (destino.exists() && !destino.delete()) return "no se pudo reemplazar ssrt.dll";
      if (!parte.renameTo(destino)) return "no se pudo instalar ssrt.dll";
      return null;
    } catch (IOException e) {
      return "no se pudo instalar ssrt.dll: " + e.getMessage();
    }
  }

  /**
   * Reads the whole stream into memory. The 512 KiB is only the starting buffer size.
   */
  private static byte[] lee(InputStream in) throws IOException {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(512 * 1024);
    byte[] buf = new byte[65536];
    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    return out.toByteArray();
  }
}
