package io.galdeno.lanzador;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/** Campo de texto de una línea del mando: entrega lo escrito al terminar si difiere del valor del juego. */
final class CampoGaldeNo extends EditText {

    interface Termina { void con(String texto); }

    private final Termina termina;
    private String delJuego = "";

    CampoGaldeNo(Context ctx, float escala, String pista, int maxLen, boolean numerico, Termina alTerminar) {
        super(ctx);
        this.termina = alTerminar;
        setSingleLine(true);
        setTextColor(0xFFF6EFE0);
        setHintTextColor(0xFFC9C0AE);
        setTypeface(Marca.texto(ctx));
        setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * escala);
        setHint(pista);
        // numerico means centered, digits-only input.
        setGravity(numerico ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});
        setInputType(numerico ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        GradientDrawable fondo = new GradientDrawable();
        fondo.setColor(0x99140F0B);
        fondo.setCornerRadius(3 * escala);
        fondo.setStroke(Math.max(1, Math.round(0.75f * escala)), 0x59D9A441);
        setBackground(fondo);
        int pad = EstiloVentana.px(escala, 5);
        setPadding(pad, EstiloVentana.px(escala, 2), pad, EstiloVentana.px(escala, 2));

        // Cualquier acción del teclado esconde el teclado y suelta el foco; al soltarlo se entrega.
        setOnEditorActionListener((v, actionId, evento) -> {
            if (!hasFocus()) entrega();
            esconde();
            clearFocus();
            return true;
        });
        // Al perder el foco también se entrega.
        setOnFocusChangeListener((v, has) -> { if (!has) entrega(); });
    }

    /** Entrega el texto solo si difiere del valor que trae el juego. */
    private void entrega() {
        String cur = getText().toString();
        // Text equal to the game value is never delivered, so showing that value does not send it
        // back.
        if (!cur.equals(delJuego)) termina.con(cur);
    }

    private void esconde() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * El valor que trae el juego; se muestra si el campo no tiene el foco, sin entregarse por ello.
     */
    void delJuego(String valor) {
        // null is treated as empty.
        delJuego = valor == null ? "" : valor;
        // While the field has focus, the user's text is kept. The game value appears only once
        // focus leaves, and it is not delivered because delivery only happens on a keyboard action
        // or on focus loss.
        if (!hasFocus() && !delJuego.equals(getText().toString())) setText(delJuego);
    }
}
