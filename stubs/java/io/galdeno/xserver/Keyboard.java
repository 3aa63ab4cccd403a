// Stand-in for the X server's keyboard: the keys held, the recent key events and the text typed.
package io.galdeno.xserver;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public final class Keyboard {
    /** How many key events are kept. */
    private static final int RECIENTES = 64;

    private final Set<XKeycode> apretadas = EnumSet.noneOf(XKeycode.class);
    private final ArrayDeque<String> recientes = new ArrayDeque<>();
    private final StringBuilder texto = new StringBuilder();

    /** Android key events from the app's own keyboard panel; true when they changed the text. */
    public synchronized boolean onKeyEvent(KeyEvent e) {
        // A character event (no key for it) carries its text.
        if (e.getAction() == KeyEvent.ACTION_MULTIPLE) {
            String s = e.getCharacters();
            if (s == null) return false;
            texto.append(s);
            return true;
        }
        if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (e.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            if (texto.length() == 0) return false;
            texto.setLength(texto.offsetByCodePoints(texto.length(), -1));
            return true;
        }
        // getUnicodeChar applies the event's own meta state (shift etc.); 0 is a non-printing key.
        int c = e.getUnicodeChar(e.getMetaState());
        if (c == 0 || (c & KeyCharacterMap.COMBINING_ACCENT) != 0 || Character.isISOControl(c)) return false;
        texto.appendCodePoint(c);
        return true;
    }

    public synchronized boolean isKeyPressed(XKeycode k) {
        return apretadas.contains(k);
    }

    /** Oldest first, as "press KEY_TAB" / "release KEY_TAB". */
    public synchronized List<String> getRecentEvents() {
        return new ArrayList<>(recientes);
    }

    public synchronized String getTypedText() {
        return texto.toString();
    }

    synchronized void aprieta(XKeycode k) {
        apretadas.add(k);
        anota("press " + k.name());
    }

    synchronized void suelta(XKeycode k) {
        apretadas.remove(k);
        anota("release " + k.name());
    }

    private void anota(String evento) {
        if (recientes.size() == RECIENTES) recientes.removeFirst();
        recientes.addLast(evento);
    }
}
