/*
 * Gives Java a handle on the native library ss_movil, which is loaded once when the class is
 * initialised. Every method is a static native entry point into that library. Most take and return
 * Strings, while icono returns bytes, cursor an int, and a few return nothing. What those strings
 * hold is defined by the native side.
 */
package io.galdeno.lanzador;

/**
 * Puente con la librería nativa {@code ss_movil}.
 */
public abstract class Nucleo {

    static {
        // The static initialiser runs before any native method here can be called. If the library
        // cannot be loaded, an UnsatisfiedLinkError aborts class initialisation, and every later
        // use of Nucleo then fails as well.
        System.loadLibrary("ss_movil");
    }

    public static native String prepara(String dir);

    public static native String cierra();

    public static native String actualizacion();

    public static native String instala(String dir, String tipo, String paquete);

    public static native String estadoApk();

    public static native String bajaApk(String ruta);

    public static native byte[] icono(String catalogo, String nombre);

    public static native String login(String cuenta, String clave, String aparato);

    public static native String cuenta(String cuenta, String clave);

    public static native String mundo(String dirCliente, String claves,
                                      String idioma);

    /**
     * accion names what is asked of the panel; argumento is its argument.
     */
    public static native String panelPide(String accion, long argumento);

    public static native String panel(long desde);

    public static native String chat(long desde);

    public static native String objetos(String dirCliente, String pares, String idioma);

    public static native String habilidades(String dirCliente, String ids, String idioma);

    public static native String poderes(String dirCliente, String ids, String idioma);

    public static native String ftw(long version);

    public static native String party(long version);

    public static native String mando();

    public static native String ventana(long desde);

    public static native String estado();

    public static native String juego();

    public static native int cursor();

    public static native String config();

    public static native String botConsulta(String testigo);

    public static native String botMovil(String comando);

    public static native String botDetiene(String testigo);

    public static native void perfil(boolean rastreado);

    public static native String orden(byte[] comando);

    public static native String subeInformes();

    public static native String voz(boolean encender);

    public static native void pausa(boolean fuera);

    public static native String registroEn(String ruta);

    public static native void ubicacion(double latitud, double longitud, float precision);
}
