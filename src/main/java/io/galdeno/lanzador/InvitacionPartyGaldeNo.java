/*
 * Panel for a party invitation, showing a message line, a line describing how experience and items
 * are shared, and Accept/Refuse buttons on the right. The views are built once in the constructor;
 * actualiza rewrites all their texts and button visibility from a JSON object each time it is
 * called. Accept sends code 20 with argument 0 through the channel, and Refuse sends 20 with 1.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class InvitacionPartyGaldeNo extends FrameLayout implements ContenidoVentana {

	private final float  escala;
	private final boolean espanol;
	private final TextView mensaje, reparto;
	private final TextView si, no;

	InvitacionPartyGaldeNo(Context context, float escala, boolean espanol, CanalVentanas canal) {
		super(context);

		this.escala  = escala;
		this.espanol= espanol;

		setBackground(EstiloVentana.panel(escala));
		// Being clickable lets the panel consume touches so they don't fall through to views
		// behind it.
		setClickable(true);
		final int padding = px(8);
		setPadding(padding, padding, padding, padding);

		LinearLayout fila = new LinearLayout(context);
		fila.setGravity(Gravity.CENTER_VERTICAL);
		addView(fila, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout columna = new LinearLayout(context);
		columna.setOrientation(LinearLayout.VERTICAL);

		mensaje = EstiloVentana.cabecera(context, escala, "");
		mensaje.setSingleLine(false);
		columna.addView(mensaje, ancho());

		reparto = EstiloVentana.rotulo(context, escala, "");
		reparto.setSingleLine(false);
		LinearLayout.LayoutParams pReparto = ancho();
		pReparto.topMargin = px(3);
		columna.addView(reparto, pReparto);

		// Width 0 with weight 1 makes the text column take whatever width the two buttons leave.
		fila.addView(columna, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		/* Botones Sí/No a la derecha. */
		si = EstiloVentana.boton(context, escala, "", true,
		                          () -> canal.pulsa(20, 0, 0L));
		no = EstiloVentana.boton(context, escala, "", false,
		                          () -> canal.pulsa(20, 1, 0L));
		LinearLayout.LayoutParams pSi = new LinearLayout.LayoutParams(px(84), px(28));
		pSi.leftMargin = px(8);
		fila.addView(si, pSi);
		// The No button gets a copy of the Yes params, so it has the same 84×28 size and 8 dp left
		// gap.
		fila.addView(no, new LinearLayout.LayoutParams(pSi));
	}

	private static LinearLayout.LayoutParams ancho() {
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Converts dp to pixels with this panel's scale through the shared style helper.
	 */
	private int px(float puntosDp) {
		return EstiloVentana.px(escala, puntosDp);
	}

	@Override public View vista() { return this; }

	/**
	 * A missing "nombre" gives an empty string, which selects the generic title instead of the
	 * personal "X invites you" line.
	 */
	@Override public void actualiza(JSONObject datos) {
		/* Con nombre del invitante: "X te invita a su party"; sin él, el título genérico. */
		String invitante = datos.optString("nombre");
		String mensaje   = EstiloVentana.largo(datos, "mensaje");
		this.mensaje.setText(invitante.isEmpty()
			? EstiloVentana.del(mensaje, espanol, "Party invitation", "Invitación a party")
			: EstiloVentana.nuestro(mensaje, espanol, invitante + " invites you to a party",
			                              invitante + " te invita a su party"));

		/* Reparto de experiencia y de objetos, separados por "·". */
		StringBuilder reparto = new StringBuilder();
		// A nonzero modoExp or modoItem is passed to RotulosParty as a flag along with the raw
		// share text.
		reparto.append(RotulosParty.exp(datos.optString("exp"), espanol, datos.optInt("modoExp") != 0));
		reparto.append("  ·  ")
		       .append(RotulosParty.objetos(datos.optString("objetos"), espanol,
		                                    datos.optInt("modoItem") != 0));
		// The open-invites note is appended only when abierta is nonzero.
		if (datos.optInt("abierta") != 0)
			reparto.append("  ·  ")
			       .append(EstiloVentana.nuestro(datos.optString("cualquiera"), espanol,
			       "invites open", "invitaciones abiertas"));
		this.reparto.setText(reparto.toString());

		si.setText(EstiloVentana.nuestro(datos.optString("si"), espanol, "Accept", "Aceptar"));
		// Each button is shown only when its flag is exactly 1; a missing flag defaults to 0 and
		// hides it.
		si.setVisibility(datos.optInt("bSi", 0) == 1 ? VISIBLE : GONE);
		no.setText(EstiloVentana.nuestro(datos.optString("no"), espanol, "Refuse", "Rechazar"));
		no.setVisibility(datos.optInt("bNo", 0) == 1 ? VISIBLE : GONE);
	}
}
