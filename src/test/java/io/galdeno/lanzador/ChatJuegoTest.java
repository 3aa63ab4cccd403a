package io.galdeno.lanzador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import io.galdeno.Dispositivo;
import io.galdeno.Partida;
import io.galdeno.XServerDisplayActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** G32 read the chat, G33 send a chat message: on the game screen, through the chat overlay's views. */
@RunWith(RobolectricTestRunner.class)
public class ChatJuegoTest {

    /** Other players' senders in the core stand-in, by channel: Tariq speaks in the party. */
    private static final String[] AJENOS = {"Amira: ", "From Nadia: ", "Kestrel: ", "Bashir: "};

    private ActivityController<XServerDisplayActivity> juego;
    private Activity a;

    @Before
    public void limpia() {
        System.clearProperty("nucleo.chat_sondeos");
        // No window of the game's own left open by an earlier game.
        System.setProperty("nucleo.ventana", "reinicia");
    }

    @After
    public void deja() {
        Jugador.cierra(juego);
        System.clearProperty("nucleo.chat_sondeos");
        System.clearProperty("nucleo.ventana");
    }

    @Test
    public void leeElChat() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The player left the chat minimised in an earlier game; others talk at every poll.
        app.getSharedPreferences("galdeno", Context.MODE_PRIVATE).edit().putBoolean("chat_minimizado", true).commit();
        System.setProperty("nucleo.chat_sondeos", "1");
        a = (juego = Partida.juego()).get();
        Jugador.enElMundo(a);
        assertTrue(boton().isShown());
        assertFalse("the chat should open minimised", columna().isShown());

        boton().performClick();
        assertTrue(columna().isShown());
        assertFalse(app.getSharedPreferences("galdeno", Context.MODE_PRIVATE).getBoolean("chat_minimizado", true));

        // Lines arrive; folded, the last six show.
        List<String> antes = textos();
        assertTrue("no lines arrived:\n" + Dispositivo.pantalla(a), Dispositivo.hasta(() -> !textos().equals(antes)
                && lineas().size() == 6 && alguna(textos(), "Tariq: ") && alguna(textos(), AJENOS), 20_000));
        Dispositivo.pasa(500);
        System.clearProperty("nucleo.chat_sondeos");
        assertEquals(6, lineas().size());

        // A tap under 90 ms does nothing; a real one unfolds it, with more lines and the input row.
        Jugador.toca(a, rollo(), 50);
        assertNull(Dispositivo.vista(columna(), "Send"));
        assertEquals(6, lineas().size());
        Jugador.toca(a, rollo(), 150);
        assertNotNull("the chat did not unfold", Dispositivo.vista(columna(), "Send"));
        assertTrue(lineas().size() > 6);

        // The Party tab shows party lines only; a too short tap on it changes nothing.
        Jugador.toca(a, Dispositivo.vista(columna(), "Party"), 50);
        assertTrue(alguna(textos(), AJENOS));
        Jugador.toca(a, Dispositivo.vista(columna(), "Party"), 150);
        assertTrue(alguna(textos(), "Tariq: "));
        assertFalse("other channels on the Party tab: " + textos(), alguna(textos(), AJENOS));
        Jugador.toca(a, Dispositivo.vista(columna(), "Guild"), 150);
        assertFalse(alguna(textos(), "Tariq: "));
        assertTrue(alguna(textos(), "Kestrel: "));

        // Untouched, it folds after 12 s.
        Dispositivo.pasa(11_000);
        assertNotNull(Dispositivo.vista(columna(), "Send"));
        Dispositivo.pasa(1_500);
        assertNull("the chat did not fold", Dispositivo.vista(columna(), "Send"));
        assertTrue(lineas().size() <= 6);
    }

    @Test
    public void enviaMensajes() throws Exception {
        a = (juego = Partida.juego()).get();
        Jugador.enElMundo(a);
        Jugador.toca(a, rollo(), 150);
        EditText campo = campo("Type…");

        // Party: the line waits faded until the game's echo, which shows as the player's own.
        Jugador.toca(a, Dispositivo.vista(columna(), "Party"), 150);
        campo.setText("Who is up for the tower?");
        Dispositivo.vista(columna(), "Send").performClick();
        assertEquals("", campo.getText().toString());
        assertEquals(0x80, alfa("Who is up for the tower?"));
        assertTrue("no echo: " + textos(), Dispositivo.hasta(() -> textos().stream().anyMatch(
                t -> t.endsWith(": Who is up for the tower?")), 5_000));
        assertEquals(1, cuantas("Who is up for the tower?"));
        TextView eco = lineas().stream().filter(t -> t.getText().toString().endsWith("Who is up for the tower?"))
                .findFirst().get();
        assertEquals(0xF2, eco.getCurrentTextColor() >>> 24);
        Jugador.toca(a, Dispositivo.vista(columna(), "Guild"), 150);
        assertEquals(0, cuantas("Who is up for the tower?"));
        Jugador.toca(a, Dispositivo.vista(columna(), "All"), 150);
        assertEquals(1, cuantas("Who is up for the tower?"));

        // Direct without a recipient: the focus goes to "To" and nothing is sent.
        Jugador.toca(a, Dispositivo.vista(columna(), "Direct"), 150);
        EditText para = campo("To");
        assertTrue(para.isShown());
        para.setText("");
        campo.setText("See you there");
        Dispositivo.vista(columna(), "Send").performClick();
        assertTrue(para.isFocused());
        assertEquals("See you there", campo.getText().toString());
        Dispositivo.pasa(1_000);
        assertEquals(0, cuantas("See you there"));

        // With the name in "To" it goes as a whisper to that player.
        para.setText("Nadia");
        Dispositivo.vista(columna(), "Send").performClick();
        assertEquals(0x80, alfa("To Nadia: See you there"));
        assertTrue(Dispositivo.hasta(() -> alfa("To Nadia: See you there") == 0xF2, 5_000));
        assertEquals(1, cuantas("See you there"));

        // An empty message sends nothing.
        campo.setText("   ");
        Dispositivo.vista(columna(), "Send").performClick();
        assertEquals("   ", campo.getText().toString());
        assertTrue(lineas().stream().noneMatch(t -> (t.getCurrentTextColor() >>> 24) == 0x80));
        Dispositivo.pasa(1_000);
        assertTrue(textos().stream().noneMatch(t -> t.trim().endsWith(":")));
    }

    // ── the chat overlay's views ──

    private View boton() {
        return Jugador.una(a, v -> "Show or hide chat".equals(String.valueOf(v.getContentDescription())));
    }

    /** The column beside the round button: tabs, messages and the input row. */
    private ViewGroup columna() {
        return (ViewGroup) ((ViewGroup) boton().getParent()).getChildAt(1);
    }

    private ScrollView rollo() {
        return (ScrollView) Jugador.busca(columna(), v -> v instanceof ScrollView).get(0);
    }

    private List<TextView> lineas() {
        List<TextView> r = new ArrayList<>();
        if (!rollo().isShown()) return r;
        ViewGroup mensajes = (ViewGroup) rollo().getChildAt(0);
        for (int i = 0; i < mensajes.getChildCount(); i++) r.add((TextView) mensajes.getChildAt(i));
        return r;
    }

    private List<String> textos() {
        List<String> r = new ArrayList<>();
        for (TextView t : lineas()) r.add(t.getText().toString());
        return r;
    }

    private EditText campo(String pista) {
        return (EditText) Jugador.busca(columna(), v -> v instanceof EditText
                && pista.equals(String.valueOf(((EditText) v).getHint()))).get(0);
    }

    /** The alpha of the line with exactly that text; -1 when none shows. */
    private int alfa(String texto) {
        for (TextView t : lineas()) if (t.getText().toString().equals(texto)) return t.getCurrentTextColor() >>> 24;
        return -1;
    }

    private int cuantas(String texto) {
        return (int) textos().stream().filter(t -> t.contains(texto)).count();
    }

    private static boolean alguna(List<String> lineas, String... inicios) {
        for (String l : lineas) for (String i : inicios) if (l.startsWith(i)) return true;
        return false;
    }
}
