/*
 * Decodes a protobuf-encoded Android tombstone into a short text crash summary. Lector walks the
 * wire format field by field over a byte range, and sub() gives a nested Lector bounded to one
 * length-delimited field. Hilo and Marco build thread and frame nodes from such nested readers.
 * resumen reads the header fields and the threads in a single pass, then prints the crashed thread
 * in full and, if asked, the other threads briefly. Malformed input surfaces as a
 * RuntimeException, which resumen turns into an empty string.
 */
package io.galdeno.lanzador;

import java.util.ArrayList;
import java.util.List;

/**
 * Lector mínimo del tombstone.proto de Android. Cubre exactamente lo que hace
 * falta: la cabecera (campos 5,6,20,10,14,15,16) y la pila de cada hilo. Se
 * salta todo lo que no se entiende; y si el contenido es raro, la entrada se
 * queda sin resumen legible. */
abstract class TombstoneLegible {

  /**
   * The ellipsis is appended only when the string is cut, so the result can be max+1 characters
   * long; e.g. a 200-char cause with max 160 becomes 160 chars plus the ellipsis.
   */
  private static String recorta(String s, int max) {
    return s.length() > max ? s.substring(0, max) + "\u2026" : s;
  }

  /** El resumen de los {@code tam} primeros bytes del tombstone, o "" si no se
   * puede descifrar nada util. */
  static String resumen(byte[] b, int tam, boolean conOtrosHilos) {
    try {
      // Only b[0, tam) is read. If tam is larger than b.length, the array access throws, and that
      // exception is caught below like any other decode failure.
      Lector raiz = new Lector(b, 0, tam);
      // -1 marks a header value that was never seen; uptime is printed only when it was read.
      long tid = -1, pid = -1, uptime = -1;
      String signal = "", codeName = "", abort = "";
      long faultAddr = 0;
      boolean hayFault = false;
      final java.util.List<String> causes = new ArrayList<>();
      final List<Hilo> hilos = new ArrayList<>();
      // A known field with an unexpected wire type is skipped instead of being read with the wrong
      // decoder.
      while (raiz.siguiente()) {
        switch (raiz.campo) {
          case 5: if (raiz.tipo == 0) pid = raiz.varint(); else raiz.salta(); break;
          case 6: if (raiz.tipo == 0) tid = raiz.varint(); else raiz.salta(); break;
          case 20: if (raiz.tipo == 0) uptime = raiz.varint(); else raiz.salta(); break;
          case 10: if (raiz.tipo == 2) {
              Lector m = raiz.sub();
              while (m.siguiente()) {
                if (m.campo == 2 && m.tipo == 2) signal = m.texto();
                else if (m.campo == 4 && m.tipo == 2) codeName = m.texto();
                else if (m.campo == 8 && m.tipo == 0) hayFault = m.varint() != 0;
                else if (m.campo == 9 && m.tipo == 0) faultAddr = m.varint();
                else m.salta();
              }
            } else {
              raiz.salta();
            }
            break;
          case 14: if (raiz.tipo == 2) abort = raiz.texto(); else raiz.salta(); break;
          case 15: if (raiz.tipo == 2) {
              Lector causa = raiz.sub();
              while (causa.siguiente()) {
                if (causa.campo == 1 && causa.tipo == 2) causes.add(causa.texto());
                else causa.salta();
              }
            } else {
              raiz.salta();
            }
            break;
          case 16: if (raiz.tipo == 2) {
              // map<int32, Thread> threads: entrada map = campo 2, Thread.
              Lector entrada = raiz.sub();
              // Each map entry is its own message: only field 2, the Thread value, is kept, and
              // the key is skipped.
              while (entrada.siguiente()) {
                if (entrada.campo == 2 && entrada.tipo == 2) {
                  hilos.add(Hilo.lee(entrada.sub()));
                } else {
                  entrada.salta();
                }
              }
            } else {
              raiz.salta();
            }
            break;
          default: raiz.salta();
        }
      }
      // With neither a signal nor any threads, nothing useful was found, so the result is the same
      // empty string as a decode failure.
      if (signal.isEmpty() && hilos.isEmpty()) return "";

      final StringBuilder sb = new StringBuilder();
      sb.append("native crash: ").append(signal.isEmpty() ? "?" : signal);
      if (!codeName.isEmpty()) sb.append(" (").append(codeName).append(')');
      if (hayFault) sb.append(String.format(java.util.Locale.US, ", fault addr 0x%016x", faultAddr));
      for (final String c : causes) sb.append(" | cause: ").append(recorta(c, 160));
      if (!abort.isEmpty()) sb.append(" | abort: ").append(recorta(abort, 300));
      sb.append('\n');

      // The crashed thread is the one whose id equals the header tid; if several threads match,
      // the last one wins.
      Hilo caido = null;
      for (final Hilo h : hilos) {
        if (h.id == tid) caido = h;
      }
      if (caido != null) {
        sb.append("crashed thread: ").append(caido.nombre)
          .append(" (tid ").append(tid).append(", pid ").append(pid).append(')');
        if (uptime >= 0) sb.append(", process up ").append(uptime).append(" s");
        sb.append('\n');
        for (final String n : caido.notas) {
          sb.append("  note: ").append(recorta(n, 200)).append('\n');
        }
        int i = 0;
        for (final Marco fr : caido.pila) {
          // The listing stops at 48 frames; e.g. with 60 frames, #00 to #47 are printed and then
          // "… 12 more frames".
          if (i >= 48) { sb.append("  \u2026 ").append(caido.pila.size() - i)
            .append(" more frames\n"); break; }
          sb.append(fr.entero(i++)).append('\n');
        }
        if (!caido.registros.isEmpty()) {
          sb.append("  registers: ")
            .append(String.join(" ", caido.registros)).append('\n');
        }
      } else {
        sb.append("crashed thread: tid ").append(tid)
          .append(" is not among the ").append(hilos.size()).append(" threads of the trace\n");
      }

      if (conOtrosHilos) {
        // The count leaves out the crashed thread only when it was found, and Math.max keeps it
        // from going below zero.
        sb.append("other threads (").append(Math.max(0, hilos.size() - (caido != null ? 1 : 0)))
          .append("):\n");
        int n = 0;
        for (final Hilo h : hilos) {
          if (h == caido) continue;
          // At most 60 other threads are printed; the 61st adds the ellipsis line and ends the
          // list.
          if (n++ >= 60) { sb.append("  \u2026\n"); break; }
          sb.append("  ").append(h.nombre).append(": ");
          int mostrados = 0;
          for (final Marco fr : h.pila) {
            final String modulo = fr.modulo();
            // libc and libc++ frames are skipped, so the short line shows up to four frames from
            // other modules, joined by " < ".
            if (modulo.equals("libc.so") || modulo.equals("libc++.so")) continue;
            if (mostrados++ >= 4) break;
            if (mostrados > 1) sb.append(" < ");
            sb.append(fr.breve());
          }
          // If every frame was in libc or libc++, the top frame is shown anyway so the line is not
          // left empty.
          if (mostrados == 0 && !h.pila.isEmpty()) sb.append(h.pila.get(0).breve());
          sb.append('\n');
        }
      }
      return sb.toString();
    } catch (final RuntimeException e) {
      return "";   // bytes que no cuadran: sin resumen legible
    }
  }

  // -- nodos ----------------------------------------------------------------

  private static final class Hilo {
    long id;
    String nombre = "";
    final List<Marco> pila = new ArrayList<>();
    final List<String> registros = new ArrayList<>();
    final java.util.List<String> notas = new ArrayList<>();

    /**
     * Consumes the whole sub-range: field 1 is the id, 2 the name, 3 the registers, 4 the frames,
     * 7 the notes, and everything else is skipped.
     */
    static Hilo lee(final Lector m) {
      final Hilo h = new Hilo();
      while (m.siguiente()) {
        if (m.campo == 1 && m.tipo == 0) h.id = m.varint();
        else if (m.campo == 2 && m.tipo == 2) h.nombre = m.texto();
        else if (m.campo == 3 && m.tipo == 2) h.registros.add(registro(m.sub()));
        else if (m.campo == 4 && m.tipo == 2) h.pila.add(Marco.lee(m.sub()));
        else if (m.campo == 7 && m.tipo == 2) h.notas.add(m.texto());
        else m.salta();
      }
      return h;
    }

    private static String registro(final Lector m) {
      String nombre = "";
      long valor = 0;
      while (m.siguiente()) {
        if (m.campo == 1 && m.tipo == 2) nombre = m.texto();
        else if (m.campo == 2 && m.tipo == 0) valor = m.varint();
        else m.salta();
      }
      // The value is printed as unsigned hex with no prefix or padding; e.g. name "pc" with value
      // 4096 gives "pc=1000".
      return nombre + "=" + Long.toHexString(valor);
    }
  }

  private static final class Marco {
    long relPc, desplazamiento;
    String funcion = "", fichero = "", buildId = "";

    static Marco lee(final Lector m) {
      final Marco f = new Marco();
      while (m.siguiente()) {
        if (m.campo == 1 && m.tipo == 0) f.relPc = m.varint();
        else if (m.campo == 4 && m.tipo == 2) f.funcion = m.texto();
        else if (m.campo == 5 && m.tipo == 0) f.desplazamiento = m.varint();
        else if (m.campo == 6 && m.tipo == 2) f.fichero = m.texto();
        else if (m.campo == 8 && m.tipo == 2) f.buildId = m.texto();
        else m.salta();
      }
      return f;
    }

    /** El nombre de la funcion sin argumentos, recortado, o "@modulo" si no lo hay. */
    String breve() {
      if (!funcion.isEmpty()) {
        // Testing par > 0 rather than >= 0 keeps a name that starts with '(' whole instead of
        // cutting it to nothing.
        final int par = funcion.indexOf('(');
        return recorta(par > 0 ? funcion.substring(0, par) : funcion, 60);
      }
      return "@" + modulo();
    }

    String entero(final int n) {
      // The index is zero-padded to two digits and relPc to sixteen hex digits; e.g. n 3 with
      // relPc 0x1a2b gives "  #03 pc 0000000000001a2b  " followed by the file.
      final StringBuilder sb = new StringBuilder(
          String.format(java.util.Locale.US, "  #%02d pc %016x  %s",
              n, relPc, fichero.isEmpty() ? "<unknown>" : fichero));
      if (!funcion.isEmpty()) {
        sb.append(" (").append(recorta(funcion, 110)).append('+').append(desplazamiento).append(')');
      }
      if (!buildId.isEmpty()) sb.append(" (BuildId: ").append(buildId).append(')');
      return sb.toString();
    }

    String modulo() {
      // "/system/lib64/libc.so" gives "libc.so"; a path without '/' is returned as it is, and an
      // empty path gives empty.
      final int barra = fichero.lastIndexOf('/');
      return barra >= 0 ? fichero.substring(barra + 1) : fichero;
    }
  }

  // -- el lexor: un protobuf estrecho y cauteloso -----------------------------

  /** Lectura sobre un tramo del array. Cada longitud queda atada a los bytes que
   * realmente hay, para que un proto malformado lance en vez de leer de mas. */
  private static final class Lector {
    final byte[] b;
    /**
     * Exclusive end of this reader's range; all reads and skips are checked against it, not
     * against b.length.
     */
    final int fin;
    int pos;
    /**
     * Set by siguiente() and valid only after it returns true; salta() relies on tipo to know how
     * far to skip.
     */
    int campo, tipo;

    Lector(final byte[] b, final int inicio, final int fin) {
      this.b = b; this.pos = inicio; this.fin = fin;
    }

    boolean siguiente() {
      if (pos >= fin) return false;
      final long cab = varint();
      // The key holds the field number above the three low wire-type bits; e.g. key 82 gives field
      // 10 and type 2.
      campo = (int) (cab >>> 3);
      tipo = (int) (cab & 7);
      return true;
    }

    /** Subtramo de un campo de tipo 2, para recorrerlo con sus propios
     * siguiente(); el actual avanza hasta detras de el. */
    Lector sub() {
      // The length is checked against fin before the child is created, so a nested reader never
      // extends past its parent's range.
      final int longitud = largo();
      final Lector s = new Lector(b, pos, pos + longitud);
      pos += longitud;
      return s;
    }

    String texto() {
      final int largo = largo();
      final String s = new String(b, pos, largo, java.nio.charset.StandardCharsets.UTF_8);
      pos += largo;
      return s;
    }

    void salta() {
      switch (tipo) {
        case 0: varint(); break;
        // Fixed 64-bit and 32-bit values only advance pos; the check after the switch catches a
        // skip past fin, and group wire types 3 and 4 throw.
        case 1: pos += 8; break;
        case 2: final int largo = largo(); pos += largo; break;
        case 5: pos += 4; break;
        default: throw new IllegalStateException("tipo de cable " + tipo);
      }
      if (pos > fin) throw new IllegalStateException("campo fuera del tramo");
    }

    private int largo() {
      final long l = varint();
      // l < 0 catches ten-byte varints with the top bit set, and the bound fin - pos also keeps
      // the int cast exact.
      if (l < 0 || l > fin - pos) throw new IllegalStateException("largo fuera del tramo");
      return (int) l;
    }

    long varint() {
      long r = 0L;
      // Reads up to ten 7-bit groups, low group first; a byte with its high bit clear
      // (non-negative as a Java byte) ends the number. E.g. bytes 0xAC 0x02 give 44 + (2 << 7) =
      // 300.
      for (int desp = 0; desp < 64; desp += 7) {
        if (pos >= fin) throw new IllegalStateException("varint cortado");
        final byte c = b[pos++];
        r |= (long) (c & 0x7f) << desp;
        if (c >= 0) return r;
      }
      throw new IllegalStateException("varint largo");
    }
  }
}
