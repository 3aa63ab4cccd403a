/*
 * Sends the player's commands to the core and keeps a parsed copy of the world state for
 * listeners. Each command is a byte array whose first byte selects the command, passed to
 * Nucleo.orden, and its JSON reply counts as accepted only when "ok" is true. After arranca, a
 * polling loop on the main looper sends the state request (byte 4), reads Nucleo.mando 150 ms
 * later, and repeats after RitmoSesion.sondeo(400). Each new reply is parsed into a fresh Estado,
 * connect and ready changes are logged, and every listener is called. Commands that change slots,
 * pages or revival call refresca so the next read comes sooner than the poll.
 */
package io.galdeno.lanzador;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Canal de órdenes del mando: cada orden va como bytes al núcleo y vuelve
 * con un recibo. El estado se pide por sondeo, al ritmo de RitmoSesion, y se
 * lee poco después; los oyentes reciben cada estado nuevo.
 */
final class CanalMando {

    /** La foto del mundo tal como la devuelve el núcleo. */
    static final class Estado {
        boolean conectado;
        boolean listo;
        int pagina;
        boolean ventanaAbierta;
        boolean tiendaAbierta;
        boolean bolsaPetAbierta;
        boolean almacenAbierto;
        boolean cajaAbierta;
        boolean volverPropio;
        String d3d9 = "";

        /**
         * Only parsea fills these lists, and each reply builds a new Estado, so an object already
         * given to listeners is not changed later.
         */
        final List<Ranura> ranuras = new ArrayList<>();
        final List<Long> poderes = new ArrayList<>();
        final List<Objeto> objetos = new ArrayList<>();
        final List<Accion> acciones = new ArrayList<>();
        final List<BotonRevivir> revivir = new ArrayList<>();
        /** Fracciones 0..1 de la zona del juego; null si no llegó. */
        float[] zonaJuego;
        /**
         * Stays null when the reply has no "progreso" object.
         */
        Progreso progreso;

        /**
         * An out-of-range index gives null instead of throwing, e.g. hueco 12 with ten slots.
         */
        Ranura ranura(int hueco) {
            return hueco >= 0 && hueco < ranuras.size() ? ranuras.get(hueco) : null;
        }
    }

    static final class Ranura {
        final int tipo;
        final long dato;
        final String icono;
        long enfriamientoMs;        // lo que resta del enfriamiento
        long enfriamientoTotalMs;   // duración total del enfriamiento

        Ranura(int tipo, long dato, String icono) {
            this.tipo = tipo;
            this.dato = dato;
            this.icono = icono;
        }

        boolean vacia() {
            return icono == null || icono.isEmpty();
        }
    }

    /** Nivel, exp y Sp del personaje. */
    static final class Progreso {
        final int nivel;
        final long exp, expNivel;
        final long sp;
        final int spExp;

        Progreso(int nivel, long exp, long expNivel, long sp, int spExp) {
            this.nivel = nivel;
            this.exp = exp;
            this.expNivel = expNivel;
            this.sp = sp;
            this.spExp = spExp;
        }

        /** Fracción de la exp del nivel, o -1 si no hay exp de nivel. */
        float fraccionExp() {
            // The division is done in double so it is not an integer division. For example exp 150
            // over expNivel 600 gives 0.25, exp 700 over 600 clamps to 1, and expNivel 0 gives -1.
            return expNivel > 0 ? (float) Math.max(0, Math.min(1, exp / (double) expNivel)) : -1f;
        }

        /** Fracción de spExp sobre 400. */
        float fraccionSp() {
            // For example spExp 100 gives 0.25, 500 clamps to 1, and a negative value gives 0.
            return Math.max(0f, Math.min(1f, spExp / 400f));
        }

        @Override public boolean equals(Object o) {
            if (!(o instanceof Progreso)) return false;
            Progreso q = (Progreso) o;
            return nivel == q.nivel && exp == q.exp && expNivel == q.expNivel
                    && sp == q.sp && spExp == q.spExp;
        }

        @Override public int hashCode() {
            // This uses only fields that equals compares, so equal objects hash alike. The long
            // sum is cut to its low 32 bits by the cast.
            return (int) (nivel * 31 + exp * 17L + sp * 7L + spExp);
        }
    }

    /** Objeto en un hueco. */
    static final class Objeto {
        final int hueco;
        final long id;

        Objeto(int hueco, long id) {
            this.hueco = hueco;
            this.id = id;
        }
    }

    /** Acción tal cual la contó el mundo. */
    static final class Accion {
        final long dato;
        final String icono;

        Accion(long dato, String icono) {
            this.dato = dato;
            this.icono = icono;
        }
    }

    /** Botón de revivir, como el mundo lo pinta. */
    static final class BotonRevivir {
        final int boton;
        final String texto;

        BotonRevivir(int boton, String texto) {
            this.boton = boton;
            this.texto = texto;
        }
    }

    interface Oyente {
        void cambio(Estado estado);
    }

    /**
     * Every poll, read and listener call made from the loops runs on the main thread through this
     * handler.
     */
    private final Handler hilo = new Handler(Looper.getMainLooper());
    private final List<Oyente> oyentes = new ArrayList<>();
    /**
     * Starts as a blank Estado, so a listener added before the first reply still gets a non-null
     * state with default values.
     */
    private Estado ultimo = new Estado();
    /**
     * conectadoAntes and listoAntes hold the previous read so leeEstado can detect connect and
     * ready changes.
     */
    private boolean vivo, conectadoAntes, listoAntes;
    /**
     * Raw text of the last reply taken. An identical reply is skipped without parsing or
     * notifying. The value is set before parsing, so an unparsable reply is also skipped until its
     * text changes.
     */
    private String firma = "";
    /**
     * Makes the log line appear once for each distinct value.
     */
    private String d3d9Registrado = "";

    /** Primer hueco de la capa 1 para la página del estado. */
    static int baseCapa1(Estado estado) {
        // Slots are numbered in groups of ten per page starting at 1, e.g. page 0 gives 1 and page
        // 2 gives 21.
        return estado.pagina * 10 + 1;
    }

    void escucha(Oyente oyente) {
        oyentes.add(oyente);
        // The new listener gets the current state at once, on the caller's thread, and then every
        // later change.
        oyente.cambio(ultimo);
    }

    Estado estado() {
        return ultimo;
    }

    void arranca() {
        // The guard keeps a second call from starting a second polling loop.
        if (vivo) return;
        vivo = true;
        hilo.post(cicloSondeo);
    }

    boolean dispara(int hueco) {
        // The slot is sent as a single byte, so only its low 8 bits reach the core.
        return orden(new byte[]{1, (byte) hueco});
    }

    boolean paraMarcha() {
        return orden(new byte[0]);
    }

    boolean marcha(int rumbo) {
        // Command 14 with sub-byte 1 and the direction as 16-bit little-endian, e.g. rumbo 300
        // becomes bytes 44, 1.
        return orden(new byte[]{14, 1,
                (byte) rumbo, (byte) (rumbo >> 8)});
    }

    /** Proporción ancho/alto en milésimas, entre 1 y 1000 (1000 si no hay alto). */
    boolean centro(int ancho, int alto) {
        // For example 800x1280 gives 625, while 1920x1080 gives 1778 and is clamped to 1000. The
        // value is kept so leeEstado can send it again on connect.
        sueloVentanas = alto > 0 ? Math.max(1, Math.min(1000,
                Math.round(ancho * 1000f / alto))) : 1000;
        return enviaCentro();
    }

    /** Último valor de centro; negativo mientras no se conozca. */
    private int sueloVentanas = -1;

    private boolean enviaCentro() {
        // Until centro has been called, nothing is sent and the result is false.
        if (sueloVentanas < 0) return false;
        return orden(new byte[]{16,
                (byte) sueloVentanas, (byte) (sueloVentanas >> 8)});
    }

    /** Franja de los avisos, en milésimas del alto del lienzo. */
    private int techoAvisos, sueloAvisos;
    /**
     * Null until lado is first called, which tells enviaLado there is nothing to send.
     */
    private Boolean zurdo;

    /** Lado del mando y franja vertical de la caja dada, en milésimas del alto. */
    boolean lado(boolean izq, DistribucionMando.Caja torre, int altoLienzo) {
        zurdo = izq;
        // For example torre.y 300 and h 600 on a height of 2000 give 150 and 450. A zero height
        // gives 0 for both, and enviaLado then skips the band.
        techoAvisos = altoLienzo > 0
                ? Math.round(torre.y * 1000f / altoLienzo) : 0;
        sueloAvisos = altoLienzo > 0
                ? Math.round((torre.y + torre.h) * 1000f / altoLienzo) : 0;
        return enviaLado();
    }

    private boolean enviaLado() {
        if (zurdo == null) return false;
        // Primero el lado solo; luego, si la franja es válida, el lado con la franja.
        final byte lado = (byte) (zurdo ? 1 : 0);
        final boolean ok = orden(new byte[]{9, lado});
        // The || stops early, so an invalid band (negative top, top not below bottom, or bottom
        // past 1000) counts as true without sending. For a band of 150 to 450 the bytes are 9,
        // side, 150, 0, 194, 1.
        final boolean avisos = techoAvisos < 0 || techoAvisos >= sueloAvisos || sueloAvisos > 1000
                || orden(new byte[]{9, lado,
                (byte) techoAvisos, (byte) (techoAvisos >> 8),
                (byte) sueloAvisos, (byte) (sueloAvisos >> 8)});
        return ok && avisos;
    }

    boolean autoSelecciona() {
        return orden(new byte[]{10});
    }

    boolean autoAtaca() {
        return orden(new byte[]{15});
    }

    boolean chat(int canal, String texto, String para) {
        // Layout is byte 8, channel, recipient length, recipient bytes, then text bytes. A null
        // recipient sends a length of zero.
        final byte[] d = para == null ? new byte[0] : para.getBytes(StandardCharsets.UTF_8);
        final byte[] t = texto.getBytes(StandardCharsets.UTF_8);
        final byte[] o = new byte[3 + d.length + t.length];
        o[0] = 8;
        o[1] = (byte) canal;
        o[2] = (byte) d.length;
        System.arraycopy(d, 0, o, 3, d.length);
        System.arraycopy(t, 0, o, 3 + d.length, t.length);
        return orden(o);
    }

    boolean abre(int qué) {
        return orden(new byte[]{3, (byte) qué});
    }

    boolean vision(int modo) {
        return orden(new byte[]{32, (byte) modo});
    }

    boolean revive(int índice) {
        // refresca runs whatever the result, so the state is read again 150 ms later instead of at
        // the next poll.
        final boolean ok = orden(new byte[]{11, (byte) índice});
        refresca();
        return ok;
    }

    boolean volver() {
        final boolean ok = orden(new byte[]{17});
        refresca();
        return ok;
    }

    boolean pagina(int p) {
        final boolean ok = orden(new byte[]{5, (byte) p});
        refresca();
        return ok;
    }

    /** Asigna a la ranura y pide estado sin esperar al sondeo. */
    boolean asigna(int hueco, long dato) {
        // Command 2 with the slot and the low 32 bits of dato in little-endian order. Higher bits
        // are dropped.
        final boolean ok = orden(new byte[]{2,
                (byte) hueco, (byte) dato, (byte) (dato >> 8), (byte) (dato >> 16), (byte) (dato >> 24)});
        refresca();
        return ok;
    }

    boolean asignaAccion(int i, long dato) {
        final boolean ok = orden(new byte[]{7,
                (byte) i, (byte) dato, (byte) (dato >> 8), (byte) (dato >> 16), (byte) (dato >> 24)});
        refresca();
        return ok;
    }

    boolean asignaObjeto(int hueco, int objeto) {
        // Both the slot and the item index are sent as single bytes.
        final boolean ok = orden(new byte[]{6, (byte) hueco, (byte) objeto});
        refresca();
        return ok;
    }

    void refresca() {
        // Pide estado ya y reprograma la lectura.
        orden(new byte[]{4});
        // Cancelling the pending read means several quick refreshes lead to a single read 150 ms
        // after the last one. A read already scheduled by pideEstado is cancelled too.
        hilo.removeCallbacks(cicloLectura);
        hilo.postDelayed(cicloLectura, 150);
    }

    /**
     * Held in fields so the same Runnable instance is posted and then removed, since
     * removeCallbacks matches by identity.
     */
    private final Runnable cicloSondeo = this::pideEstado;
    private final Runnable cicloLectura = this::leeEstado;

    private void pideEstado() {
        if (!vivo) return;
        orden(new byte[]{4});
        // A 150 ms gap lets the core answer the request before the read.
        hilo.postDelayed(cicloLectura, 150);
        hilo.postDelayed(cicloSondeo, RitmoSesion.sondeo(400));
    }

    private void leeEstado() {
        final String respuesta = Nucleo.mando();
        // A null reply or a repeat of the last text ends the read without calling listeners.
        if (respuesta == null || respuesta.equals(firma)) return;
        firma = respuesta;
        try {
            ultimo = parsea(new JSONObject(respuesta));
        } catch (Exception e) {
            // On a parse failure, ultimo keeps the previous state and no listener is called.
            return;
        }
        if (!ultimo.d3d9.isEmpty() && !ultimo.d3d9.equals(d3d9Registrado)) {
            d3d9Registrado = ultimo.d3d9;
            Log.i("GaldeNo", "d3d9.dll cargado por el juego: " + ultimo.d3d9);
        }
        // Al conectarse el canal se reenvían lado y centro.
        if (ultimo.conectado && !conectadoAntes) {
            RegistroJuego.evento("[game] key channel connected");
            enviaLado();
            enviaCentro();
        }
        if (!ultimo.conectado && conectadoAntes) {
            RegistroJuego.canalCerrado();
        }
        if (ultimo.conectado && ultimo.listo != listoAntes) {
            RegistroJuego.evento("[game] ready=" + ultimo.listo);
        }
        // This runs on every read that is connected and ready, not only when ready first turns
        // true.
        if (ultimo.conectado && ultimo.listo) RegistroJuego.llegoAlMundo();
        // Stored as false while disconnected, so a reconnect that is already ready logs its ready
        // line again.
        listoAntes = ultimo.conectado && ultimo.listo;
        conectadoAntes = ultimo.conectado;
        for (Oyente o : oyentes) o.cambio(ultimo);
    }

    /** Orden con recibo propio: true si el mundo la acató. */
    private boolean orden(byte[] datos) {
        // A failing call, an unparsable reply or a missing "ok" all give false.
        try { return new JSONObject(Nucleo.orden(datos)).optBoolean("ok", false); }
        catch (Exception e) { return false; }
    }

    private static Estado parsea(JSONObject r) {
        final Estado e = new Estado();
        // Missing keys fall back to false, 0 or an empty text.
        e.conectado = r.optBoolean("conectado", false);
        e.listo = r.optBoolean("listo", false);
        e.pagina = r.optInt("pagina", 0);
        e.ventanaAbierta = r.optBoolean("ventana", false);
        e.tiendaAbierta = r.optBoolean("tienda", false);
        e.bolsaPetAbierta = r.optBoolean("bolsaPet", false);
        e.almacenAbierto = r.optBoolean("almacen", false);
        e.cajaAbierta = r.optBoolean("caja", false);
        e.volverPropio = r.optBoolean("volver", false);
        e.d3d9 = r.optString("", "");
        final JSONArray rs = r.optJSONArray("ranuras");
        if (rs != null) for (int i = 0; i < rs.length(); i++) {
            final JSONObject m = rs.optJSONObject(i);
            // A non-object entry is skipped, which moves later slots down one index in the list
            // read by ranura.
            if (m == null) continue;
            final Ranura s = new Ranura(m.optInt("tipo"), m.optLong("dato"),
                    m.optString("icono", ""));
            s.enfriamientoMs = m.optLong("");
            s.enfriamientoTotalMs = m.optLong("cdTotal");
            e.ranuras.add(s);
        }
        final JSONArray ps = r.optJSONArray("poderes");
        if (ps != null) for (int i = 0; i < ps.length(); i++) e.poderes.add(ps.optLong(i));
        final JSONArray os = r.optJSONArray("objetos");
        if (os != null) for (int i = 0; i < os.length(); i++) {
            final JSONObject m = os.optJSONObject(i);
            if (m != null) e.objetos.add(new Objeto(m.optInt("hueco"), m.optLong("")));
        }
        final JSONArray as = r.optJSONArray("acciones");
        if (as != null) for (int i = 0; i < as.length(); i++) {
            final JSONObject m = as.optJSONObject(i);
            if (m != null) e.acciones.add(new Accion(m.optLong("dato"), m.optString("icono", "")));
        }
        final JSONObject p = r.optJSONObject("progreso");
        if (p != null) e.progreso = new Progreso(p.optInt("nivel"),
                p.optLong("exp"), p.optLong("expNivel"), p.optLong(""), p.optInt("spExp"));
        final JSONArray zo = r.optJSONArray("zona");
        // Accepted only with exactly four entries, each read in thousandths, e.g. 250 becomes
        // 0.25. Any other length leaves zonaJuego null.
        if (zo != null && zo.length() == 4)
            e.zonaJuego = new float[]{zo.optInt(0) / 1000f, zo.optInt(1) / 1000f,
                    zo.optInt(2) / 1000f, zo.optInt(3) / 1000f};
        final JSONArray rv = r.optJSONArray("revivir");
        if (rv != null) for (int i = 0; i < rv.length(); i++) {
            final JSONObject m = rv.optJSONObject(i);
            // Entries that are not objects are skipped, and a missing text becomes an empty
            // string.
            if (m != null) e.revivir.add(new BotonRevivir(m.optInt("boton"), m.optString("texto", "")));
        }
        return e;
    }
}
