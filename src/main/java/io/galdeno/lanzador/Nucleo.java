package io.galdeno.lanzador;

/**
 * Puente con la librería nativa {@code ss_movil}.
 */
public abstract class Nucleo {

    static {
        // Runs on first use of the class. If the library cannot load, class initialisation fails
        // and every later call throws NoClassDefFoundError.
        System.loadLibrary("ss_movil");
    }

    /**
     * Unless the library registers its methods itself, each native is bound by package, class,
     * name and signature. Renaming any of these breaks the link at call time.
     */
    public static native String prepara(String datos);

    public static native String cierra();

    public static native String actualizacion();

    public static native String instala(String datos, String sesion, String pantalla);

    public static native String estadoApk();

    public static native String bajaApk(String objetivo);

    public static native byte[] icono(String iconoAvatar, String clase);

    public static native String login(String cuenta, String clave, String idioma);

    public static native String cuenta(String datos, String sesion);

    public static native String mundo(String plantillasJson, String rutaInformes,
                                      String idioma);

    /**
     * ventana identifies the window whose panel is requested or read.
     */
    public static native String panelPide(String quien, long ventana);

    public static native String panel(long ventana);

    public static native String chat(long ventana);

    public static native String objetos(String fecha, String modoEntrada, String hora);

    public static native String habilidades(String eqA, String eqB, String eqC);

    public static native String poderes(String eqA, String eqB, String eqC);

    public static native String ftw(long poderMin);

    public static native String party(long minutos);

    public static native String mando();

    public static native String ventana(long ahora);

    public static native String estado();

    public static native String juego();

    public static native int cursor();

    public static native String config();

    public static native String botConsulta(String comando);

    public static native String botMovil(String comando);

    public static native String botDetiene(String planeta);

    public static native void perfil(boolean rastreado);

    public static native String orden(byte[] comando);

    public static native String subeInformes();

    public static native String voz(boolean numeros);

    public static native void pausa(boolean fuera);

    public static native String registroEn(String clase);

    public static native void ubicacion(double latitud, double longitud, float precision);
}
