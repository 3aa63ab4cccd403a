/*
 * Builds the sign-in screen as a view tree: a dark frame with the temple image behind a
 * LinearLayout that splits the space into an empty gap and a scrollable form column. The two text
 * fields come from field initializers, and the constructor then creates the sign-in button and
 * both footer links before calling columnaFormulario, which arranges them together with status
 * views that this class does not declare. The apaisado flag chooses a side-by-side or a stacked
 * split, and the finished frame is stored in raiz. The class only builds and exposes views and
 * attaches no listeners.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import io.galdeno.R;

/** Pantalla "Entrar": fondo del templo con el formulario de acceso a un lado (apaisado) o debajo
 *  (vertical). */
final class VistaLogin extends PielLanzador {
    /**
     * Field initializers run after super(contexto) returns and before the rest of the constructor,
     * so campo can already use c here.
     */
    final EditText campoUsuario = campo(IdiomaJuego.tr("Your username", "Tu usuario"), false);
    final EditText campoContrasena = campo(IdiomaJuego.tr("Your password", "Tu contraseña"), true);
    final Button botonEntrar;
    final android.widget.TextView reportar;
    final android.widget.TextView crearCuenta;

    VistaLogin(Context contexto, boolean apaisado) {
        super(contexto);

        // Enter en el usuario salta al campo de contraseña; en la contraseña, entrar.
        campoUsuario.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        campoContrasena.setImeOptions(EditorInfo.IME_ACTION_GO);

        // This must be assigned before columnaFormulario runs, because that method adds
        // botonEntrar, reportar and crearCuenta to the form.
        botonEntrar = botonSello(IdiomaJuego.tr("Sign in", "Entrar"));

        reportar = sombreado(texto(IdiomaJuego.tr("Report a problem", "Avisar de un problema"),
                16, 0xFFC9C0AE, Marca.texto(c)));
        reportar.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // The 14dp vertical padding makes the link taller, so the touchable area is larger than
        // the text itself.
        reportar.setPadding(0, dp(14), 0, dp(14));

        crearCuenta = sombreado(texto(IdiomaJuego.tr("No account? Create one", "¿No tienes cuenta? Créala"),
                16, 0xFFF0C870, Marca.fuerte(c)));
        // Its footer slot has weight 1, so START gravity keeps this text on the left edge of the
        // space it fills.
        crearCuenta.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        crearCuenta.setPadding(0, dp(14), dp(12), dp(14));

        FrameLayout capa = new FrameLayout(c);
        capa.setBackgroundColor(0xFF0D0F1A);

        // The image is added to the FrameLayout before cuerpo, so it is drawn underneath the form.
        ImageView fondo = new ImageView(c);
        fondo.setImageResource(R.drawable.ss_templo);
        fondo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        capa.addView(fondo, lleno());

        // Apaisado: hueco a la izquierda y formulario a la derecha; vertical: hueco arriba y formulario debajo.
        LinearLayout cuerpo = new LinearLayout(c);
        cuerpo.setOrientation(apaisado ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        LinearLayout.LayoutParams pesoIzq, pesoDer;
        View izquierda = new View(c);
        // This call is made only after the three views above exist; a null child would make
        // addView throw.
        View derecha = columnaFormulario();
        if (apaisado) {
            // With widths of 0 and weights 1.15 and 1, the gap gets 1.15/2.15 ≈ 53% of the width
            // and the form ≈ 47%.
            pesoIzq = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.15f);
            pesoDer = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            cuerpo.addView(izquierda, pesoIzq);
            cuerpo.addView(derecha, pesoDer);
        } else {
            // The gap has a fixed 200dp height, and the form's zero height
            // with weight 1 takes all remaining height.
            pesoIzq = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(200));      // hueco arriba
            pesoDer = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);        // formulario debajo
            cuerpo.addView(izquierda, pesoIzq);
            cuerpo.addView(derecha, pesoDer);
        }
        capa.addView(cuerpo, lleno());

        // The screen's root is the whole layered frame, not the form column alone.
        raiz = capa;
    }

    /** Campo de texto de una línea; con {@code contrasena} oculta lo escrito. */
    private EditText campo(String pista, boolean contrasena) {
        EditText e = new EditText(c);
        e.setHint(pista);
        e.setSingleLine(true);
        if (contrasena) {
            // The password variation masks the typed characters, while the username field turns
            // off keyboard suggestions instead.
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        // The typeface is set after setInputType because a password input type can switch the
        // field to a monospace typeface.
        e.setTypeface(Marca.texto(c));
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        e.setTextColor(0xFFF6EFE0);
        e.setHintTextColor(0xFFC9C0AE);
        e.setBackground(redondo(0x99140F0B, 0x59D9A441, 0));
        e.setPadding(dp(14), dp(10), dp(14), dp(10));
        return e;
    }

    /** Columna desplazable con cabecera, campos, botón de entrar, estado y pie. */
    private View columnaFormulario() {
        LinearLayout formulario = new LinearLayout(c);
        formulario.setOrientation(LinearLayout.VERTICAL);

        // Cabecera a la derecha: logo y título "SAND & STEEL" con "STEEL" en otro color.
        LinearLayout cabecera = new LinearLayout(c);
        // END gravity pushes the logo and title to the right edge of the column.
        cabecera.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        ImageView escudo = new ImageView(c);
        escudo.setImageResource(R.drawable.ss_logo);
        escudo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cabecera.addView(escudo, new LinearLayout.LayoutParams(dp(44), dp(44)));
        SpannableString nombre = new SpannableString("SAND & STEEL");
        // Characters 7 through 11 (end index 12 is exclusive) are exactly "STEEL", so only that
        // word is recoloured.
        nombre.setSpan(new ForegroundColorSpan(0xFFD9A441), 7, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        android.widget.TextView sello = sombreado(texto(nombre, 24, 0xFFF6EFE0, Marca.negra(c)));
        sello.setLetterSpacing(0.12f);
        LinearLayout.LayoutParams pSello = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The left margin leaves a 12dp space between the logo and the title.
        pSello.leftMargin = dp(12);
        cabecera.addView(sello, pSello);
        formulario.addView(cabecera, ancho(dp(8)));

        LinearLayout fililla = new LinearLayout(c); // filete bajo el nombre, a la derecha
        fililla.setGravity(Gravity.END);
        fililla.addView(filete(200));
        formulario.addView(fililla, ancho(dp(10)));

        android.widget.TextView lema = sombreado(texto(IdiomaJuego.tr(
                "The legend of the Silk Road continues.", "La leyenda de la Ruta de la Seda continúa."),
                17, 0xFFD8CDB6, Marca.texto(c)));
        lema.setGravity(Gravity.END);
        formulario.addView(lema, ancho(dp(22)));
        formulario.addView(sombreado(texto(IdiomaJuego.tr("Welcome back", "Hola de nuevo"),
                24, 0xFFF6EFE0, Marca.titulos(c))), ancho(dp(2)));
        formulario.addView(sombreado(texto(IdiomaJuego.tr("Sign in with your account to play",
                "Entra con tu cuenta para jugar"), 17, 0xFFD8CDB6, Marca.texto(c))), ancho(dp(18)));
        // Each label is added directly above its field, so the label and field pairs stay in the
        // order username then password.
        formulario.addView(sombreado(etiqueta(IdiomaJuego.tr("Username", "Usuario"), 14, 0xFFF0C870)), ancho(dp(6)));
        formulario.addView(campoUsuario, ancho(dp(14)));
        formulario.addView(sombreado(etiqueta(IdiomaJuego.tr("Password", "Contraseña"), 14, 0xFFF0C870)), ancho(dp(6)));
        formulario.addView(campoContrasena, ancho(dp(18)));
        formulario.addView(botonEntrar, ancho(dp(12)));
        // avisoUdp, textoEstado, accion and barra are not declared in this class; the order of
        // these calls sets their top-to-bottom order under the button.
        formulario.addView(avisoUdp, ancho(dp(10)));
        formulario.addView(sombreado(textoEstado), ancho(dp(4)));
        formulario.addView(accion, ancho(dp(4)));
        formulario.addView(barra, ancho(dp(4)));

        // Pie: crear cuenta a la izquierda, reportar a la derecha.
        LinearLayout pie = new LinearLayout(c);
        pie.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1 gives crearCuenta all the width that reportar does not need,
        // pushing reportar to the right edge.
        pie.addView(crearCuenta, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        pie.addView(reportar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        formulario.addView(pie, ancho(0));

        // Scroll por si el formulario no cabe en el alto disponible.
        ScrollView desplazable = new ScrollView(c);
        // When the form is shorter than the visible area, fillViewport stretches it to the full
        // height; when it is taller, the ScrollView lets it scroll.
        desplazable.setFillViewport(true);
        desplazable.addView(formulario, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // The form is wrapped by columna together with a 24dp value before it is returned to the
        // constructor.
        return columna(desplazable, dp(24));
    }
}
