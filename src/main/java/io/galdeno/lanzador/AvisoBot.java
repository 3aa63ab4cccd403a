/*
 * Posts bot status notifications with one notification per character. Each public method formats
 * its text through IdiomaJuego and TextosBot and hands it to publica. publica builds the
 * notification on channel CANAL under an id derived from the trimmed, lowercased character name,
 * so a new notice replaces that character's previous one. progreso and noSeDetuvo pass a testigo,
 * which adds a Stop action that broadcasts it, with the character, to ReceptorBot. detenido, fin
 * and yaNoCorre pass none, so a notice they post drops any earlier Stop button.
 */
package io.galdeno.lanzador;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;

import io.galdeno.R;

import java.util.Locale;

import org.json.JSONObject;

/** Avisos del bot: una notificación por personaje, que cada aviso nuevo reemplaza. */
final class AvisoBot {

    /**
     * Channel id; publica creates the channel before every notify.
     */
    private static final String CANAL = "galdeno_bot";

    private AvisoBot() {}

    /** Sin confirmar: "deteniendo…"; confirmado: "detenido". */
    static void detenido(Context ctx, String personaje, boolean confirmado) {
        // No expanded text and no testigo, so this notice replaces any earlier one and loses its
        // Stop action.
        publica(ctx, personaje, confirmado
                ? IdiomaJuego.t(ctx, "Stopped", "Detenido")
                : IdiomaJuego.t(ctx, "Stopping…", "Deteniendo…"), null, null);
    }

    /** La parada falló; el aviso conserva la acción de detener para reintentar. */
    static void noSeDetuvo(Context ctx, String personaje, String testigo, String motivo) {
        publica(ctx, personaje, IdiomaJuego.t(ctx, "Couldn't stop it: ", "No se pudo detener: ") + motivo,
                null, testigo);
    }

    /** El bot terminó: el motivo y lo que hizo. */
    static void fin(Context ctx, String personaje, String motivo, JSONObject r) {
        // fin shows the end reason as the short text; the expanded text puts the reason above
        // progress lines l[1] and l[2].
        String[] l = TextosBot.progreso(ctx, r);
        String texto = TextosBot.fin(ctx, motivo);
        publica(ctx, personaje, texto, texto + "\n" + l[1] + "\n" + l[2], null);
    }

    /** Progreso horario, con la acción de detener. */
    static void progreso(Context ctx, String personaje, String testigo, JSONObject r) {
        String[] l = TextosBot.progreso(ctx, r);
        // l[0] is the collapsed line; the expanded view shows all three progress lines.
        publica(ctx, personaje, l[0], l[0] + "\n" + l[1] + "\n" + l[2], testigo);
    }

    /** Sin rastro del bot. */
    static void yaNoCorre(Context ctx, String personaje) {
        publica(ctx, personaje, TextosBot.motivo(ctx, "testigo_invalido", null), null, null);
    }

    /** Same normalisation as TestigosBot, so " Ana" and "ana" share one notification. */
    private static int id(String personaje) {
        // The int id is the hash of the prefixed key, so " Ana " and "ANA" map to the same id.
        return ("bot:" + personaje.trim().toLowerCase(Locale.ROOT)).hashCode();
    }

    /** With a testigo, the notice carries "Stop": a broadcast to ReceptorBot. */
    private static void publica(Context ctx, String personaje, String texto, String largo, String testigo) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Creating a channel whose id already exists is allowed, so repeating this on every notice
        // is harmless and keeps the channel present.
        nm.createNotificationChannel(new NotificationChannel(CANAL,
                IdiomaJuego.t(ctx, "Bot notices", "Avisos del bot"), NotificationManager.IMPORTANCE_DEFAULT));
        int id = id(personaje);
        Notification.Builder b = new Notification.Builder(ctx, CANAL)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(personaje + " · Bot")
                .setContentText(texto)
                .setOnlyAlertOnce(true);
        if (largo != null) b.setStyle(new Notification.BigTextStyle().bigText(largo));
        // Without a launch intent for the package, the notice has no tap action.
        Intent abrir = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // The request code is the character's id, so each character keeps its own PendingIntent.
        if (abrir != null) b.setContentIntent(PendingIntent.getActivity(ctx, id, abrir,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        if (testigo != null) {
            Intent detener = new Intent("io.galdeno.lanzador.BOT_DETENER")
                    .setClass(ctx, ReceptorBot.class)
                    .putExtra("personaje", personaje)
                    .putExtra("testigo", testigo);
            // Same request code per character with FLAG_UPDATE_CURRENT: a newer notice's testigo
            // replaces the extras of the earlier Stop intent.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, id, detener,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            b.addAction(new Notification.Action.Builder(
                    Icon.createWithResource(ctx, R.drawable.icon_notification),
                    IdiomaJuego.t(ctx, "Stop", "Detener"), pi).build());
        }
        // notify with an id already showing updates that notification instead of adding another.
        nm.notify(id, b.build());
    }
}
