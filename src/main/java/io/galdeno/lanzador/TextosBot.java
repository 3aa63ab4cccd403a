/*
 * Builds the bot's user-facing strings, each passing an English and a Spanish text to
 * IdiomaJuego.t or IdiomaJuego.f. Most methods map a server key (bot state, motivo_fin, error
 * code, item group) to a label. fin and motivo treat a null key as empty, and pass an unknown key
 * raw to IdiomaJuego.f. progreso builds three card lines from a bot status JSON, using estado and
 * duracion for the state line and miles for the loot counts.
 */
package io.galdeno.lanzador;

import android.content.Context;

import java.util.Locale;

import org.json.JSONObject;

/** Textos del bot. */
abstract class TextosBot {
    /**
     * Drops leftover seconds and clamps negatives to zero, so a deadline already passed reads "0
     * min". Example: 5430 s gives h = 1 and m = 30, so "1 h 30 min". 1800 s omits the hour part
     * and gives "30 min".
     */
    static String duracion(long seg) {
        seg = Math.max(0, seg);
        // % and / share precedence and bind left to right, so m is (seg % 3600) / 60, the minutes
        // within the current hour.
        long h = seg / 3600, m = seg % 3600 / 60;
        return (h > 0 ? h + " h " : "") + m + " min";
    }

    /// Estado legible del bot, para la tarjeta de progreso.
    static String estado(Context ctx, String estado) {
        // Comparing from the literal makes a null estado safe. Null, an unknown state and anything
        // besides the two named ones all yield the plain "Botting" text.
        if ("SinCliente".equals(estado))
            return IdiomaJuego.t(ctx, "Botting on the server (app closed)", "Boteando en el servidor (app cerrada)");
        if ("Terminado".equals(estado))
            return IdiomaJuego.t(ctx, "Finished", "Terminado");
        return IdiomaJuego.t(ctx, "Botting", "Boteando");
    }

    /** Por qué paró el bot, a partir de la clave de motivo_fin. */
    static String fin(Context ctx, String clave) {
        // Switching on a null String throws NullPointerException, so null is mapped to the empty
        // key, which has its own generic "It finished" case.
        switch (clave != null ? clave : "") {
            case "muerte":
                return IdiomaJuego.t(ctx, "It died and nobody revived it within 15 min: it went back to town and logged out.",
                        "Murió y nadie lo revivió en 15 min: volvió a la ciudad y se desconectó.");
            case "tiempo":
                return IdiomaJuego.t(ctx, "Its time is up (6 h per run, or your 10 h a day).",
                        "Se acabó su tiempo (6 h por vez, o tus 10 h del día).");
            case "movido":
                return IdiomaJuego.t(ctx, "Something moved it (a teleport or a summon).",
                        "Algo lo movió de sitio (un teleport o una invocación).");
            case "retomado":
                return IdiomaJuego.t(ctx, "You took control in the game.", "Tomaste el control en el juego.");
            case "limite":
                return IdiomaJuego.t(ctx, "It did not start: 2 mobile bots per account and 6 per connection at a time.",
                        "No arrancó: hay un máximo de 2 bots móviles por cuenta y 6 por conexión a la vez.");
            case "sin_pociones":
                return IdiomaJuego.t(ctx, "Out of potions: it went back to town and logged out.",
                        "Sin pociones: volvió a la ciudad y se desconectó.");
            case "arma_rota":
                return IdiomaJuego.t(ctx, "Its weapon broke with no repair hammer or return scroll: it stopped.",
                        "Se le rompió el arma sin martillo ni pergamino de retorno: se detuvo.");
            case "sin_municion":
                return IdiomaJuego.t(ctx, "Out of arrows or bolts: it went back to town and logged out.",
                        "Sin flechas ni virotes: volvió a la ciudad y se desconectó.");
            case "sin_reparacion":
                return IdiomaJuego.t(ctx, "Its gear wore out with no repair hammer: it used a return scroll and stopped.",
                        "Se le gastó el equipo sin martillo de reparación: usó un pergamino de retorno y se detuvo.");
            case "detenido":
                return IdiomaJuego.t(ctx, "You stopped it.", "Lo detuviste.");
            case "":
                return IdiomaJuego.t(ctx, "It finished.", "Terminó.");
            default:
                // Any key not listed is shown raw inside the generic text through IdiomaJuego.f,
                // which here takes no Context.
                return IdiomaJuego.f("It finished (%s).", "Terminó (%s).", clave);
        }
    }

    /**
     * Groups thousands with Locale.US, which uses commas, then swaps them for dots when
     * IdiomaJuego.es returns true. Example: 8210000 becomes "8,210,000", or "8.210.000". Numbers
     * under 1000 are unchanged.
     */
    static String miles(Context ctx, long n) {
        String s = String.format(Locale.US, "%,d", n);
        return IdiomaJuego.es(ctx) ? s.replace(',', '.') : s;
    }

    /** Tres líneas: estado y tiempo restante, "Nv 347 · 62,9 % EXP · +1 nivel" y
     *  "47 mobs · 8.210.000 de oro · 312 objetos". */
    static String[] progreso(Context ctx, JSONObject b) {
        // Wall-clock seconds, to match the unix timestamp read from hasta_unix.
        long ahora = System.currentTimeMillis() / 1000;
        String estado = b.optString("estado");
        String live = estado(ctx, estado);
        // Finished bots get no time-left suffix. Otherwise a missing hasta_unix reads as 0, and
        // any deadline already passed makes the difference negative, which duracion clamps to "0
        // min".
        if (!"Terminado".equals(estado))
            live += " · " + IdiomaJuego.t(ctx, "Time left: ", "Tiempo restante: ")
                    + duracion(b.optLong("hasta_unix") - ahora);
        // Locale.US forces a dot as the decimal separator, so the replace below can switch it
        // reliably; a missing exp_pct prints 0.0. Example: 62.94 formats as "62.9", shown as
        // "62,9" when IdiomaJuego.es is true.
        String spct = String.format(Locale.US, "%.1f", b.optDouble("exp_pct", 0));
        if (IdiomaJuego.es(ctx)) spct = spct.replace('.', ',');
        int gan = b.optInt("niveles_ganados");
        // The gained-levels suffix appears only when niveles_ganados is above zero, and is
        // singular for exactly 1. Example: nivel 347 with gan 1 gives "Lv 347 · 62.9 % EXP · +1
        // level". A missing nivel shows 0.
        String nivel = IdiomaJuego.t(ctx, "Lv ", "Nv ") + b.optInt("nivel") + " · " + spct + " % EXP"
                + (gan > 0 ? " · +" + gan + IdiomaJuego.t(ctx, gan == 1 ? " level" : " levels", gan == 1 ? " nivel" : " niveles") : "");
        // Missing counters read as 0 through optLong, so the loot line always has all three parts.
        String botin = miles(ctx, b.optLong("mobs")) + " mobs · "
                + miles(ctx, b.optLong("oro")) + IdiomaJuego.t(ctx, " gold · ", " de oro · ")
                + miles(ctx, b.optLong("objetos")) + IdiomaJuego.t(ctx, " items", " objetos");
        return new String[]{live, nivel, botin};
    }

    /** Mensaje legible para un código de error; sin código, el mensaje recibido. */
    static String motivo(Context ctx, String code, String msg) {
        // Same null guard as in fin: a null code falls into the empty case, which then prefers the
        // received message.
        switch (code != null ? code : "") {
            case "personaje_ajeno":
                return IdiomaJuego.t(ctx, "That character is not on your account.", "Ese personaje no es de tu cuenta.");
            case "personaje_en_borrado":
                return IdiomaJuego.t(ctx, "That character is being deleted.", "Ese personaje se está borrando.");
            // Both block codes share one text, so the user is not told whether the block is
            // temporary.
            case "bloqueada":
            case "bloqueada_temporal":
                return IdiomaJuego.t(ctx, "Your account is blocked right now.", "Tu cuenta está bloqueada ahora mismo.");
            case "sin_autenticar":
                return IdiomaJuego.t(ctx, "You are not signed in: enter the game from the app first.",
                        "No has iniciado sesión: entra al juego desde la app.");
            case "json_invalido":
                return IdiomaJuego.t(ctx, "The app sent invalid settings. Update the app.",
                        "La app mandó unos ajustes no válidos. Actualiza la app.");
            case "version_cliente":
                return IdiomaJuego.t(ctx, "This version of the app is too old: update it.",
                        "Esta versión de la app es demasiado antigua: actualízala.");
            case "testigo_invalido":
                return IdiomaJuego.t(ctx, "That bot is no longer running.", "Ese bot ya no está en marcha.");
            case "sin_personaje":
                return IdiomaJuego.t(ctx, "Pick a character first.", "Elige primero un personaje.");
            case "sin_conexion":
                return IdiomaJuego.t(ctx, "Could not reach the server. Check your connection.",
                        "No se pudo llegar al servidor. Revisa tu conexión.");
            case "error_servidor":
                return IdiomaJuego.t(ctx, "The server could not save it. Try again in a moment.",
                        "El servidor no pudo guardarlo. Prueba otra vez en un momento.");
            // With no code, a non-empty msg is returned verbatim and untranslated. Only a null or
            // empty msg gets the generic text.
            case "":
                return msg == null || msg.isEmpty()
                        ? IdiomaJuego.t(ctx, "Something went wrong.", "Algo falló.") : msg;
            default:
                // An unknown code stays visible inside the generic text through IdiomaJuego.f, as
                // in fin.
                return IdiomaJuego.f("Something went wrong (%s).", "Algo falló (%s).", code);
        }
    }

    /** Rótulos de los subtipos de un grupo de objetos. */
    static String[] subtipos(Context ctx, String grupo) {
        // grupo must be non-null, since a switch on a null String throws NullPointerException.
        // Each call builds a fresh array: refuerzo gets three labels and alquimia seven.
        switch (grupo) {
            case "refuerzo":
                return new String[]{IdiomaJuego.t(ctx, "Elixirs", "Elixires"),
                        IdiomaJuego.t(ctx, "Advanced elixirs", "Elixires avanzados"),
                        IdiomaJuego.t(ctx, "Lucky powder", "Polvo de la suerte")};
            case "alquimia":
                return new String[]{IdiomaJuego.t(ctx, "Magic stones", "Piedras mágicas"),
                        IdiomaJuego.t(ctx, "Protection stones", "Piedras de protección"),
                        IdiomaJuego.t(ctx, "Attribute stones", "Piedras de atributo"),
                        IdiomaJuego.t(ctx, "Tablets", "Tablillas"),
                        IdiomaJuego.t(ctx, "Materials", "Materiales"),
                        IdiomaJuego.t(ctx, "Elements", "Elementos"),
                        IdiomaJuego.t(ctx, "Socket stones", "Piedras de cavidad")};
            // Every group other than refuerzo and alquimia, including unrecognised names, falls
            // here and gets these nine labels.
            default:
                return new String[]{IdiomaJuego.t(ctx, "Potions", "Pociones"),
                        IdiomaJuego.t(ctx, "Cure pills", "Píldoras de cura"),
                        IdiomaJuego.t(ctx, "Scrolls", "Pergaminos"),
                        IdiomaJuego.t(ctx, "Arrows and bolts", "Flechas y virotes"),
                        IdiomaJuego.t(ctx, "Coins and tokens", "Monedas y fichas"),
                        IdiomaJuego.t(ctx, "Trade goods", "Mercancía"),
                        IdiomaJuego.t(ctx, "Quest and event", "Misión y evento"),
                        IdiomaJuego.t(ctx, "Pet items", "De mascota"),
                        IdiomaJuego.t(ctx, "The rest", "El resto")};
        }
    }

    /** Rótulos de las estadísticas: con pj, las del personaje; si no, las de combate. */
    static String[] stats(Context ctx, boolean pj) {
        // The character list has 18 labels and the combat list 14. STR, INT, HP, MP and Astral are
        // fixed strings not passed through IdiomaJuego.t. Hit rate and Parry sit at positions 5
        // and 6 in both lists.
        if (pj) return new String[]{"STR", "INT", "HP", "MP",
                IdiomaJuego.t(ctx, "Hit rate", "Acierto"),
                IdiomaJuego.t(ctx, "Parry", "Evasión"),
                IdiomaJuego.t(ctx, "Durability", "Durabilidad"),
                IdiomaJuego.t(ctx, "Discipline", "Disciplina"),
                IdiomaJuego.t(ctx, "Penetration", "Penetración"),
                IdiomaJuego.t(ctx, "Frostbite res.", "Res. congelación"),
                IdiomaJuego.t(ctx, "Shock res.", "Res. descarga"),
                IdiomaJuego.t(ctx, "Burn res.", "Res. quemadura"),
                IdiomaJuego.t(ctx, "Poison res.", "Res. veneno"),
                IdiomaJuego.t(ctx, "Zombie res.", "Res. zombi"),
                "Astral",
                IdiomaJuego.t(ctx, "Immortal", "Inmortal"),
                IdiomaJuego.t(ctx, "Steady", "Firmeza"),
                IdiomaJuego.t(ctx, "Luck", "Suerte")};
        return new String[]{IdiomaJuego.t(ctx, "Phy. attack", "Ataque físico"),
                IdiomaJuego.t(ctx, "Mag. attack", "Ataque mágico"),
                IdiomaJuego.t(ctx, "Phy. defense", "Defensa física"),
                IdiomaJuego.t(ctx, "Mag. defense", "Defensa mágica"),
                IdiomaJuego.t(ctx, "Hit rate", "Acierto"),
                IdiomaJuego.t(ctx, "Parry", "Evasión"),
                IdiomaJuego.t(ctx, "Block", "Bloqueo"),
                IdiomaJuego.t(ctx, "Critical", "Crítico"),
                IdiomaJuego.t(ctx, "Phy. absorb", "Absorción física"),
                IdiomaJuego.t(ctx, "Mag. absorb", "Absorción mágica"),
                IdiomaJuego.t(ctx, "Meditation", "Meditación"),
                IdiomaJuego.t(ctx, "Spirit", "Espíritu"),
                IdiomaJuego.t(ctx, "Warriors", "Guerreros"),
                IdiomaJuego.t(ctx, "Life", "Vida")};
    }

}
