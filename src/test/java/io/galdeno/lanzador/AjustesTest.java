/*
 * Tests each Settings entry of the launcher. A test opens the list through
 * UsuarioLanzador.ajustes, reads an entry's row, opens its dialog, taps an option and checks the
 * choice three ways: in the "galdeno" shared preferences, in the row read again, and in what the
 * next game gets through Partida.juega (the shortcut file, the galdeno_entorno bundle or the built
 * container). Most tests begin from Partida.listo, so the player is signed in and Play is enabled,
 * and antes and despues call UsuarioLanzador.limpia around each one. rotulo closes every list it
 * opens, so a later dialogo() call never finds a leftover list.
 */
package io.galdeno.lanzador;

import static io.galdeno.lanzador.UsuarioLanzador.ajustes;
import static io.galdeno.lanzador.UsuarioLanzador.dialogo;
import static io.galdeno.lanzador.UsuarioLanzador.fila;
import static io.galdeno.lanzador.UsuarioLanzador.filas;
import static io.galdeno.lanzador.UsuarioLanzador.marcada;
import static io.galdeno.lanzador.UsuarioLanzador.pulsa;
import static io.galdeno.lanzador.UsuarioLanzador.textos;
import static io.galdeno.lanzador.UsuarioLanzador.toca;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import io.galdeno.Partida;
import io.galdeno.container.Container;
import io.galdeno.core.EnvVars;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** L20–L27: the gear on the account view, each Settings entry, its dialog, and the next game. */
@RunWith(RobolectricTestRunner.class)
public class AjustesTest {

    @Before
    public void antes() throws Exception {
        UsuarioLanzador.limpia();
    }

    @After
    public void despues() throws Exception {
        UsuarioLanzador.limpia();
    }

    private static SharedPreferences prefs() {
        // The preferences file the tests write before starting and read after choosing; keys used
        // here are alto, idioma, modo_control, cursor_a_la_vista, graficos_traductor, banco_hecha,
        // acabado_grafico, ultralow and reduccion_crashes.
        return RuntimeEnvironment.getApplication().getSharedPreferences("galdeno", Context.MODE_PRIVATE);
    }

    /** Opens Settings, taps the entry that starts with entrada and returns its dialog. */
    private static AlertDialog abre(Activity a, String entrada) {
        toca(ajustes(a), entrada);
        // dialogo() is taken as the dialog the tap just opened, so it has to be read right after
        // toca.
        return dialogo();
    }

    /** The Settings row of an entry, read from a freshly opened list that is then closed. */
    private static String rotulo(Activity a, String entrada) {
        AlertDialog lista = ajustes(a);
        String f = fila(lista, entrada);
        // Closing with the negative button leaves no list showing for the next step.
        pulsa(lista, AlertDialog.BUTTON_NEGATIVE, "Close");
        return f;
    }

    /** A screen of 1920 × 720 px: 768 is taller than it. */
    @Test
    @Config(qualifiers = "w960dp-h360dp-land-xhdpi")
    public void resolucion() throws Exception {
        Activity a = Partida.listo();
        // Before any choice the row shows the default, 1600 × 600.
        assertEquals("Game resolution  ·  1600 × 600", rotulo(a, "Game resolution"));
        AlertDialog d = abre(a, "Game resolution");
        assertTrue(textos(d), textos(d).contains("Game resolution · changes next time you play"));
        assertEquals(Arrays.asList("1600 × 600  ·  default, biggest interface",
                "1920 × 720  ·  fits the most, smallest interface"), filas(d));
        toca(d, "1920 × 720");
        assertFalse(d.isShowing());
        // Only the height is stored: 720 under alto.
        assertEquals(720, prefs().getInt("alto", 0));
        assertEquals("Game resolution  ·  1920 × 720", rotulo(a, "Game resolution"));

        Intent juego = Partida.juega(a, "Lirio");
        // The game intent's shortcut_path extra names a file on disk, and its text must carry
        // screenSize=1920x720, so the stored height reaches the game as a full size.
        String acceso = new String(Files.readAllBytes(new File(juego.getStringExtra("shortcut_path")).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(acceso, acceso.contains("screenSize=1920x720"));

        // 600, the default, is stored as no key at all.
        d = abre(a, "Game resolution");
        // marcada reads the checked row, which now reflects the saved 720.
        assertEquals("1920 × 720  ·  fits the most, smallest interface", marcada(d));
        toca(d, "1600 × 600");
        // Going back to the default removes the key rather than storing 600.
        assertFalse(prefs().contains("alto"));
    }

    @Test
    public void idioma() throws Exception {
        Activity a = Partida.listo();
        assertEquals("Game language  ·  English  (automatic)", rotulo(a, "Game language"));
        AlertDialog d = abre(a, "Game language");
        // Twelve rows: Automatic first, then eleven languages.
        assertEquals(12, filas(d).size());
        assertEquals("Automatic  ·  English", filas(d).get(0));
        assertEquals("Automatic  ·  English", marcada(d));
        toca(d, "Türkçe");
        assertFalse(d.isShowing());
        // Türkçe is stored as its code, "tr".
        assertEquals("tr", prefs().getString("idioma", null));

        // Settings now speaks Turkish (assets/i18n/textos.json).
        AlertDialog lista = ajustes(a, "Settings");
        assertTrue(textos(lista), textos(lista).startsWith("Ayarlar"));
        assertEquals("Oyun dili  ·  Türkçe", fila(lista, "Oyun dili"));
        // In Turkish the list's close button reads Kapat, so the English name would not find it.
        pulsa(lista, AlertDialog.BUTTON_NEGATIVE, "Kapat");

        Bundle entorno = Partida.juega(a, "Lirio").getBundleExtra("galdeno_entorno");
        // The game gets the language as SS_LANG_INDEX, "7" for Turkish;
        // valoresGuardadosDesconocidos expects no such key when the language falls back to
        // automatic.
        assertEquals("7", entorno.getString("SS_LANG_INDEX"));
    }

    @Test
    public void modoControl() throws Exception {
        Activity a = Partida.listo();
        assertEquals("Controls  ·  walking joystick + touch", rotulo(a, "Controls"));
        AlertDialog d = abre(a, "Controls");
        assertEquals(Arrays.asList("Walking joystick + direct touch", "Direct touch",
                "Direct touch + cursor joystick"), filas(d));
        toca(d, "Direct touch + cursor joystick");
        assertFalse(d.isShowing());
        // The third option is stored as "cursor", and CursorJuego.modo reads it back as
        // Modo.CURSOR.
        assertEquals("cursor", prefs().getString("modo_control", null));
        assertEquals("Controls  ·  touch + cursor joystick", rotulo(a, "Controls"));
        assertEquals(CursorJuego.Modo.CURSOR, CursorJuego.modo(a));

        // The cursor joystick shows the game cursor without touching the user's own choice.
        assertEquals("Game cursor  ·  shown (cursor joystick)", rotulo(a, "Game cursor"));
        // The cursor is seen even though cursor_a_la_vista stays false, so the joystick mode shows
        // it without writing the user's own setting.
        assertTrue(CursorALaVista.seVe(a));
        assertFalse(prefs().getBoolean("cursor_a_la_vista", false));
    }

    @Test
    public void cursor() throws Exception {
        Activity a = Partida.listo();
        assertEquals("Game cursor  ·  hidden", rotulo(a, "Game cursor"));
        AlertDialog d = abre(a, "Game cursor");
        assertEquals(Arrays.asList("Hidden", "Shown"), filas(d));
        assertEquals("Hidden", marcada(d));
        toca(d, "Shown");
        assertFalse(d.isShowing());
        assertTrue(prefs().getBoolean("cursor_a_la_vista", false));
        assertEquals("Game cursor  ·  shown", rotulo(a, "Game cursor"));
        assertTrue(CursorALaVista.seVe(a));
    }

    /** A graphics test done before: Fast ran at 57 FPS, Fast (old mobiles) below 1 FPS. */
    private static void pruebaHecha(Context c) throws Exception {
        // A candidate that ran (estado "salio") on the device, drew and showed a good screen, at
        // 57 FPS.
        JSONObject rapido = new JSONObject().put("id", "dxvk-1.10.3").put("estado", "salio")
                .put("dispositivo", true).put("pinta", true).put("pantalla", "bien").put("fps", 57.0);
        // Copies rapido through its JSON text, so the two objects are separate, then changes only
        // the id and fps, to 0.5.
        JSONObject lento = new JSONObject(rapido.toString()).put("id", "dxvk-sarek-1.14.1").put("fps", 0.5);
        JSONObject r = new JSONObject().put("version", 3).put("motivo", "normal")
                .put("candidatos", new JSONArray().put(rapido).put(lento));
        // The saved result lives as ultimo.json in BancoGrafico.dirApp.
        Files.write(new File(BancoGrafico.dirApp(c), "ultimo.json").toPath(),
                r.toString().getBytes(StandardCharsets.UTF_8));
        // firma is private, so it is called by reflection; storing its value under banco_hecha is
        // what the test relies on for the launcher to take ultimo.json as this device's current
        // result.
        java.lang.reflect.Method firma = BancoGrafico.class.getDeclaredMethod("firma", Context.class);
        firma.setAccessible(true);
        prefs().edit().putString("banco_hecha", (String) firma.invoke(null, c)).commit();
    }

    @Test
    public void graficos() throws Exception {
        pruebaHecha(RuntimeEnvironment.getApplication());
        Activity a = Partida.listo();
        // With that result, Automatic resolves to Fast, the candidate at 57 FPS rather than the
        // one at 0.5.
        assertEquals("Graphics  ·  Automatic · Fast", rotulo(a, "Graphics"));
        AlertDialog d = abre(a, "Graphics");
        assertEquals(Arrays.asList("Automatic (recommended)  ·  Fast", "Fast  ·  57 FPS",
                "Fast (old mobiles)  ·  ✗ too slow"), filas(d));
        assertEquals("Run the test again", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        // Details opens a second dialog; after Back, dialogo() is read again, as the list shown
        // then is looked up fresh instead of reusing d.
        pulsa(d, AlertDialog.BUTTON_POSITIVE, "Details");
        AlertDialog detalle = dialogo();
        assertTrue(textos(detalle), textos(detalle).contains("Graphics details\n"
                + "Fast  ·  DXVK 1.10.3  ·  57 FPS\nFast (old mobiles)  ·  DXVK-Sarek 1.14.1  ·  too slow"));
        pulsa(detalle, AlertDialog.BUTTON_POSITIVE, "Back");

        d = dialogo();
        toca(d, "Fast (old mobiles)");
        assertFalse(d.isShowing());
        // The stored value is the candidate's id, not its label.
        assertEquals("dxvk-sarek-1.14.1", prefs().getString("graficos_traductor", null));
        assertEquals("Graphics  ·  Fast (old mobiles)", rotulo(a, "Graphics"));

        Partida.juega(a, "Lirio");
        Container[] c = new Container[1];
        // The callback must run before contenedor returns, since the array is read on the next
        // line; it hands the built container out through a one-element array.
        ArranqueGaldeNo.contenedor(a, x -> c[0] = x);
        // The DX wrapper config holds the id with its "dxvk-" prefix dropped: dxvk-sarek-1.14.1
        // becomes version=sarek-1.14.1.
        assertEquals("version=sarek-1.14.1", c[0].getDXWrapperConfig());
    }

    /** ResultadoBanco.linea compared the translated failure with the English "too slow". */
    @Test
    public void graficosEnEspanol() throws Exception {
        pruebaHecha(RuntimeEnvironment.getApplication());
        // The language is set before the launcher starts, so UsuarioLanzador.listo is given the
        // Spanish sign-in button and ready message.
        prefs().edit().putString("idioma", "es").commit();
        Activity a = UsuarioLanzador.listo("ENTRAR", "Listo para jugar.");
        toca(ajustes(a, "Ajustes"), "Gráficos");
        AlertDialog d = dialogo();
        // The slow candidate's row must carry the Spanish "demasiado lento", not the English
        // words.
        assertEquals("Rápido (móviles antiguos)  ·  ✗ demasiado lento", fila(d, "Rápido (móviles antiguos)"));
    }

    @Test
    public void acabadoGrafico() throws Exception {
        Activity a = Partida.listo();
        assertEquals("PC graphics finish  ·  off", rotulo(a, "PC graphics finish"));
        AlertDialog d = abre(a, "PC graphics finish");
        assertEquals("Off: more FPS", marcada(d));
        toca(d, "On: sharper image");
        assertFalse(d.isShowing());
        assertTrue(prefs().getBoolean("acabado_grafico", false));
        assertEquals("PC graphics finish  ·  on", rotulo(a, "PC graphics finish"));

        d = abre(a, "PC graphics finish");
        // Cancel closes the dialog without changing the stored choice.
        pulsa(d, AlertDialog.BUTTON_NEGATIVE, "Cancel");
        assertEquals("PC graphics finish  ·  on", rotulo(a, "PC graphics finish"));

        Bundle entorno = Partida.juega(a, "Lirio").getBundleExtra("galdeno_entorno");
        // With the finish on, the test expects neither SS_FX_CAS nor SS_FX_BLOOM in the game's
        // bundle.
        assertNull(entorno.getString("SS_FX_CAS"));
        assertNull(entorno.getString("SS_FX_BLOOM"));
    }

    /** On a device with 8 GB, which is not low-end by itself. */
    @Test
    public void ultraLow() throws Exception {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 8L << 30 is 8,589,934,592 bytes, 8 GiB, so low memory does not turn ULTRALOW on and the
        // row starts off.
        mi.totalMem = 8L << 30;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        Activity a = Partida.listo();
        assertEquals("ULTRALOW  ·  off", rotulo(a, "ULTRALOW"));
        AlertDialog d = abre(a, "ULTRALOW");
        assertEquals("Off", marcada(d));
        toca(d, "On: minimum graphics");
        assertFalse(d.isShowing());
        assertTrue(prefs().getBoolean("ultralow", false));
        String log = new String(Files.readAllBytes(new File(a.getFilesDir(), "nucleo.log").toPath()),
                StandardCharsets.UTF_8);
        // Turning it on must append a line to nucleo.log in the files dir that ends with "perfil
        // ultralow: 1".
        assertTrue(log, log.trim().endsWith("perfil ultralow: 1"));
        assertEquals("ULTRALOW  ·  on", rotulo(a, "ULTRALOW"));

        d = abre(a, "ULTRALOW");
        pulsa(d, AlertDialog.BUTTON_NEGATIVE, "Cancel");
        assertEquals("ULTRALOW  ·  on", rotulo(a, "ULTRALOW"));

        Bundle entorno = Partida.juega(a, "Lirio").getBundleExtra("galdeno_entorno");
        // With ULTRALOW on the game gets a 30 FPS cap, a 48 MB cache and CAS off ("0").
        assertEquals("30", entorno.getString("SS_FPS_MAX"));
        assertEquals("48", entorno.getString("SS_CACHE_MB"));
        assertEquals("0", entorno.getString("SS_FX_CAS"));
    }

    @Test
    public void reduccionCrashes() throws Exception {
        Activity a = Partida.listo();
        assertEquals("Crash reduction  ·  off", rotulo(a, "Crash reduction"));
        AlertDialog d = abre(a, "Crash reduction");
        assertEquals(Arrays.asList("Off (more FPS)", "On (more stable, fewer FPS)"), filas(d));
        toca(d, "On (more stable, fewer FPS)");
        assertFalse(d.isShowing());
        assertTrue(prefs().getBoolean("reduccion_crashes", false));
        assertEquals("Crash reduction  ·  on", rotulo(a, "Crash reduction"));

        d = abre(a, "Crash reduction");
        pulsa(d, AlertDialog.BUTTON_NEGATIVE, "Close");
        assertEquals("Crash reduction  ·  on", rotulo(a, "Crash reduction"));

        // preparaEntorno fills an EnvVars; toEnvArray yields KEY=VALUE strings, and both box64
        // flags must be among them.
        EnvVars entorno = new EnvVars();
        EstabilidadJuego.preparaEntorno(a, entorno);
        assertTrue(Arrays.asList(entorno.toEnvArray()).containsAll(Arrays.asList(
                "BOX64_DYNAREC_STRONGMEM=1", "BOX64_DYNAREC_WEAKBARRIER=1")));
    }

    /** Values saved by an older version that this one no longer knows fall back to automatic. */
    @Test
    public void valoresGuardadosDesconocidos() throws Exception {
        // Three values the launcher doesn't know, one each for language, controls and graphics.
        prefs().edit().putString("idioma", "xx").putString("modo_control", "raton")
                .putString("graficos_traductor", "dxvk-0.9").commit();
        Activity a = Partida.listo();
        AlertDialog lista = ajustes(a);
        // The row reads plain "English", without the "(automatic)" that an unset language shows in
        // idioma.
        assertEquals("Game language  ·  English", fila(lista, "Game language"));
        assertEquals("Controls  ·  walking joystick + touch", fila(lista, "Controls"));
        assertEquals("Graphics  ·  Automatic · Fast", fila(lista, "Graphics"));
        pulsa(lista, AlertDialog.BUTTON_NEGATIVE, "Close");
        AlertDialog d = abre(a, "Game language");
        assertEquals("Automatic  ·  English", marcada(d));
        pulsa(d, AlertDialog.BUTTON_NEGATIVE, "Close");

        Bundle entorno = Partida.juega(a, "Lirio").getBundleExtra("galdeno_entorno");
        assertNull(entorno.getString("SS_LANG_INDEX"));
    }
}
