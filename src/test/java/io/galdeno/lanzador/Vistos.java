package io.galdeno.lanzador;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/** Every text that a screen's views show, even for a moment, from the time they are watched. */
final class Vistos {
    private final Set<TextView> mirados = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<String> textos = Collections.synchronizedList(new ArrayList<>());

    /** Watches the text views under v that aren't watched yet; true if one showed texto. */
    boolean vio(View v, String texto) {
        mira(v);
        synchronized (textos) {
            return textos.stream().anyMatch(t -> t.contains(texto));
        }
    }

    private void mira(View v) {
        if (v instanceof TextView && mirados.add((TextView) v)) {
            TextView t = (TextView) v;
            textos.add(String.valueOf(t.getText()));
            t.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void afterTextChanged(Editable s) {
                    textos.add(s.toString());
                }
            });
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) mira(((ViewGroup) v).getChildAt(i));
        }
    }
}
