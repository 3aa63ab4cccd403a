package io.galdeno.lanzador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.galdeno.Dispositivo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The Item Mall from the menu: job G50. */
@RunWith(RobolectricTestRunner.class)
// The same sandbox as the start's: the native core loads once per JVM.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MallJuegoTest extends EnPartida {

    /** How many purchases the core has been asked for. */
    private static int compras() throws Exception {
        org.json.JSONObject r = panel().optJSONObject("mallResultado");
        return r == null ? 0 : r.getInt("n");
    }

    /** The buy box's quantity and total. */
    private List<String> caja() {
        List<String> r = new java.util.ArrayList<>(fila("Quantity"));
        r.addAll(fila("Total"));
        return r;
    }

    private void paso(String boton, int veces) {
        for (int i = 0; i < veces; i++) {
            Dispositivo.toca(raiz(), boton);
        }
        Dispositivo.pasa(100);
    }

    @Test
    public void comprasEnElMall() throws Exception {
        entra();
        menu("mall");
        espera("HP Potion (grade 1)  x10");
        // Your silk, the groups with their art, the first group's tabs, its cards.
        assertEquals(List.of("Your silk", "1,500", "Gift silk", "50"), Dispositivo.textos((View) texto("Your silk").getParent().getParent()));
        assertEquals(List.of("Consumables", "Potions", "Scrolls", "Avatar", "Pets", "Bundles"),
                Dispositivo.textos((View) texto("Consumables").getParent().getParent()));
        ImageView arte = (ImageView) ((ViewGroup) texto("Avatar").getParent()).getChildAt(0);
        assertTrue(Dispositivo.hasta(() -> arte.getDrawable() != null, 2000));
        View tarjeta = (View) texto("HP Potion (grade 1)  x10").getParent().getParent();
        assertEquals(List.of("HP Potion (grade 1)  x10", "30"), Dispositivo.textos(tarjeta));
        assertTrue(Dispositivo.hasta(() -> tarjeta.getBackground() instanceof StateListDrawable, 2000));
        ImageView icono = (ImageView) ((ViewGroup) ((ViewGroup) tarjeta).getChildAt(0)).getChildAt(0);
        assertTrue(Dispositivo.hasta(() -> icono.getDrawable() != null, 2000));

        // The buy box: 1 to 99 units.
        toca("HP Potion (grade 1)  x10");
        espera("Buy this item?");
        assertEquals(List.of("Quantity", "-10", "-1", "1", "+1", "+10", "Total", "30"), caja());
        paso("+10", 10);
        assertEquals(List.of("Quantity", "-10", "-1", "99", "+1", "+10", "Total", "2,970"), caja());
        paso("-10", 10);
        paso("+1", 1);
        assertEquals(List.of("Quantity", "-10", "-1", "2", "+1", "+10", "Total", "60"), caja());
        int antes = compras();
        toca("Buy");
        espera("Bought: HP Potion (grade 1)  x2");
        assertNull(texto("Buy this item?"));
        assertEquals(antes + 1, compras());
        assertEquals(List.of("Your silk", "1,440", "Gift silk", "50"), Dispositivo.textos((View) texto("Your silk").getParent().getParent()));

        // More than your silk: the box says so and nothing is sent.
        toca("MP Potion (grade 2)  x10");
        paso("+10", 3);
        assertEquals(List.of("Quantity", "-10", "-1", "31", "+1", "+10", "Total", "2,170"), caja());
        toca("Buy");
        espera("Not enough silk");
        assertEquals(antes + 1, compras());
        toca("Cancel");

        // A card the shop does not sell: its result code's text.
        toca("HP Potion (grade 6)");
        toca("Buy");
        espera("That item is not for sale");

        // Another group's tab and cards.
        toca("Cancel");
        toca("Avatar");
        espera("Helm (grade 1)");
        assertEquals(List.of("Helm (grade 1)", "450"), Dispositivo.textos((View) texto("Helm (grade 1)").getParent().getParent()));
        assertTrue(pantalla().contains("Hats"));

        // Without the core's d3d9 layer the cell opens the game's own mall window.
        toca("Close");
        assertNull(texto("Item Mall"));
        ajusta("panel_dll", "0");
        Dispositivo.pasa(1500);
        menu("mall");
        assertNull(texto("Item Mall"));
        assertEquals(1, veces("[nucleo] game window 9 open"));
    }
}
