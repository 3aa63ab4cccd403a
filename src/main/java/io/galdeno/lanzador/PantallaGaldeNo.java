/*
 * Drives the launcher from start to game. It loads the native core, installs the root filesystem
 * and builds the Container, then signs in by hand or with the saved account. It then makes sure
 * the client is on disk, either by copying from the APK or by a core-driven download polled every
 * 500 ms, and finally runs the graphics test and starts the game. Background work runs on plain
 * threads, and each result is posted back through the main-thread handler, so every field is read
 * and written on the UI thread. refresca repaints the current view from the shared state fields,
 * and montaVista swaps between the login and account views according to sesionLista.
 */
package io.galdeno.lanzador;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import io.galdeno.container.Container;
import io.galdeno.services.ForegroundService;
import io.galdeno.xenvironment.RootFSInstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class PantallaGaldeNo extends AppCompatActivity {

    /**
     * Main-looper handler that every worker thread posts its result through. onDestroy clears all
     * its pending callbacks, which stops the sondea polling loop and any delayed lanza.
     */
    private final Handler hilo = new Handler(Looper.getMainLooper());
    /**
     * Filled from the login answer, then completed by the account answer in pideCuenta. It is also
     * handed to SelectorPersonaje and AjustesBot, and cleared on sign-out.
     */
    private final List<Personaje> personajes = new ArrayList<>();
    /**
     * The view currently shown. refresca, ponEstado and ponError write into it, so montaVista must
     * have run before any of them; onCreate calls it first.
     */
    private PielLanzador piel;
    private VistaLogin login;
    private VistaCuenta cuenta;
    /**
     * Stays null until the ArranqueGaldeNo.contenedor callback delivers one. Sign-in, install,
     * repair and the graphics test all refuse to run while it is null.
     */
    private Container contenedor;
    private JSONObject datosCuenta;

    private String usuario;
    private String contrasena;
    private String elegido;
    /**
     * Set only by a successful alEntrar and cleared by salir. montaVista uses it to pick the
     * account view, and siguePaso does nothing while it is false.
     */
    private boolean sesionLista = false;
    /**
     * True while a copy, download or repair is running. It blocks a second install, a repair,
     * changing the pack and signing out.
     */
    private boolean instalando = false;
    private boolean instalado = false;
    /**
     * Stays false if the native library fails to load in onCreate, which keeps sign-in, auto
     * sign-in and the update listener off.
     */
    private boolean nucleoCargado = false;
    /**
     * Prevents a second login request while one is still in flight; alEntrar clears it.
     */
    private boolean entrando;
    /**
     * Makes the saved-account sign-in a one-shot attempt for this activity instance.
     */
    private boolean entradaSolaIntentada;
    private boolean pruebaEnCurso;
    /**
     * Once set, no automatic graphics test and no pre-play test is attempted again for the life of
     * this activity.
     */
    private boolean pruebaFallida;
    /**
     * Tells recogePrueba to call jugar again once the test it started on the player's behalf has
     * finished.
     */
    private boolean jugarTrasPrueba;

    /**
     * Joined with lineaGraficos by textoEstado, so a graphics-test line stays visible under any
     * later status message.
     */
    private String estado = "";
    private String lineaGraficos = "";
    private String accionRotulo;
    private Runnable accionHacer;
    private boolean avisoUdpVisible = false;
    /**
     * Progress in thousandths. -1 hides the bar, 0 to 1000 is a determinate fill, and anything
     * above 1000 (1001 is used) gives an indeterminate bar.
     */
    private int progreso = -1;
    /**
     * Starts at 0, so a version whose codigo is 0 or missing compares equal to it and is skipped
     * by ofreceVersion.
     */
    private long versionOfrecida;
    /**
     * Kept in a field so that escucha and suelta receive the same object; writing
     * this::ofreceVersion at each call would create a new, unequal instance every time.
     */
    private final ActualizadorGaldeNo.Oyente avisoVersion = this::ofreceVersion;

    /**
     * Replaced by the "web" entry of the core config once the core loads.
     */
    private String webBase = "https://launcher.example";

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String usu = login != null ? login.campoUsuario.getText().toString() : "";
        String con = login != null ? login.campoContrasena.getText().toString() : "";
        montaVista();
        if (login != null) {
            login.campoUsuario.setText(usu);
            login.campoContrasena.setText(con);
        }
    }

    @Override
    protected void onCreate(Bundle saved) {
        IdiomaJuego.prepara(this);
        super.onCreate(saved);
        // After a recreate, the graphics-test extra is dropped so that preparaContenedor does not
        // start the test a second time.
        if (saved != null) getIntent().removeExtra("galdeno_prueba_graficos");
        RegistroApp.instala(this);
        // Builds piel before anything below calls ponEstado or refresca.
        montaVista();
        RegistroApp.ofreceSiHuboCierre(this);
        try {
            Nucleo.registroEn(new File(getFilesDir(), "nucleo.log").getPath());
            // If the config is not valid JSON, json() returns an error object and optString falls
            // back to the default base address.
            webBase = json(Nucleo.config()).optString("web", "https://launcher.example");
            nucleoCargado = true;
        } catch (Throwable e) {
            // On failure the method returns early: nucleoCargado stays false, so the root
            // filesystem is never prepared and the only action offered is sending a report.
            apunta("no se pudo cargar el núcleo nativo", e);
            ponError(t("Sand & Steel couldn't start on this device. Send us a report and we'll look into it.",
                            "Sand & Steel no pudo arrancar en este dispositivo. Mándanos un informe y lo revisamos."),
                    t("Send report", "Enviar informe"), () -> RegistroApp.comparte(this));
            refresca();
            return;
        }
        if (login != null)
            login.campoUsuario.setText(getSharedPreferences("galdeno", MODE_PRIVATE).getString("usuario", ""));
        recuerdaAlto();
        recuerdaLado();
        // The loading screen is shown only when the launching intent asks for it through this
        // extra.
        if (getIntent().getBooleanExtra("galdeno_prueba_carga", false)) CargaGaldeNo.muestra(this);
        // Starts the chain preparaSistema → preparaContenedor → siguePaso / entraSola.
        preparaSistema();
    }

    /**
     * Guarda el alto que llega en el extra galdeno_alto; un valor de cero o menos lo borra.
     */
    private void recuerdaAlto() {
        // Examples: "720" stores 720, and "0" or "-5" removes the key. For "abc", the
        // NumberFormatException returns before apply, so the stored value is left as it was.
        String alto = getIntent().getStringExtra("galdeno_alto");
        if (alto == null) return;
        SharedPreferences.Editor ed = getSharedPreferences("galdeno", MODE_PRIVATE).edit();
        try {
            int px = Integer.parseInt(alto.trim());
            if (px > 0) ed.putInt("alto", px);
            else ed.remove("alto");
        } catch (NumberFormatException e) {
            return;
        }
        ed.apply();
    }

    /**
     * Fija el lado de la mano si llega el extra galdeno_lado.
     */
    private void recuerdaLado() {
        String lado = getIntent().getStringExtra("galdeno_lado");
        // Without the extra the stored hand side is left unchanged.
        if (lado == null) return;
        ManoGaldeNo.fijaPorLado(this, lado);
    }

    /**
     * Monta la vista de entrada o la de la cuenta, según haya sesión o no.
     */
    private void montaVista() {
        // Landscape only when width is strictly greater than height; a square screen counts as
        // portrait.
        boolean apaisado = getResources().getDisplayMetrics().widthPixels
                > getResources().getDisplayMetrics().heightPixels;
        if (sesionLista) {
            login = null;
            cuenta = new VistaCuenta(this, apaisado, usuario);
            // Listeners are bound again on every rebuild, because each call creates fresh view
            // objects.
            cuenta.botonJugar.setOnClickListener(v -> jugar());
            cuenta.cliente.setOnClickListener(v -> cambiaCliente());
            cuenta.salir.setOnClickListener(v -> salir());
            cuenta.ajustes.setOnClickListener(v -> AjustesLanzador.abre(this, this::pruebaGraficos));
            cuenta.pintaPersonajes(personajes);
            // Repaints account data already fetched, so a rebuild after rotation does not have to
            // wait for another pideCuenta.
            if (datosCuenta != null) cuenta.pinta(datosCuenta);
            piel = cuenta;
        } else {
            cuenta = null;
            login = new VistaLogin(this, apaisado);
            login.botonEntrar.setOnClickListener(v -> entrar());
            // Any editor action on the password field, such as Done or Enter, submits the form;
            // returning true consumes the event.
            login.campoContrasena.setOnEditorActionListener((v, a, e) -> {
                entrar();
                return true;
            });
            login.reportar.setOnClickListener(v -> RegistroApp.comparte(this));
            login.crearCuenta.setOnClickListener(v -> abreRegistro());
            piel = login;
        }
        setContentView(piel.raiz);
        PielLanzador.respetaBarras(piel.raiz);
        refresca();
    }

    /**
     * Abre la página de registro; si no hay navegador, muestra la dirección.
     */
    private void abreRegistro() {
        try {
            // With no app able to handle ACTION_VIEW, the exception is caught and the address is
            // shown as status text instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webBase + "/register")));
        } catch (Exception ignorado) {
            ponEstado(IdiomaJuego.f(
                    "Create your account at %s",
                    "Crea tu cuenta en %s",
                    webBase.replaceFirst("^https?://", "")));
        }
    }

    private void entrar() {
        // login being null means the account view is showing; entrando blocks a double tap while a
        // request is in flight.
        if (login == null || entrando) return;
        if (!nucleoCargado || contenedor == null) {
            ponEstado(t("The game is still getting ready. Try again in a moment.",
                    "El juego aún se está preparando. Prueba en un momento."));
            return;
        }
        String u = login.campoUsuario.getText().toString().trim();
        String c = login.campoContrasena.getText().toString();
        if (u.isEmpty() || c.isEmpty()) {
            ponEstado(t("Enter your username and password.", "Escribe tu usuario y tu contraseña."));
            return;
        }
        // Set before the thread starts; alEntrar clears it on the main thread, whatever the
        // outcome.
        entrando = true;
        PielLanzador.habilita(login.botonEntrar, false);
        ponEstado(IdiomaJuego.f("Signing in as %s…", "Entrando como %s…", u));
        // The device identifier sent to the core is the platform ANDROID_ID with an "android-"
        // prefix.
        String identificador = "android-" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        UltraLow.declara(this);
        // Nucleo.login runs on a worker thread, and the parsed answer is posted back to alEntrar.
        new Thread(() -> {
            JSONObject r = json(Nucleo.login(u, c, identificador));
            hilo.post(() -> alEntrar(u, c, r));
        }).start();
    }

    private void alEntrar(String u, String c, JSONObject r) {
        entrando = false;
        if (!r.optBoolean("ok")) {
            String err = r.optString("error", "");
            apunta("login", err);
            // && binds tighter than ||, so the saved account is forgotten on "credenciales", or on
            // "bloqueada" when it is not "bloqueada_temporal". A temporary lock therefore keeps
            // the saved password for later.
            if (err.contains("credenciales")
                    || err.contains("bloqueada") && !err.contains("bloqueada_temporal")) {
                CuentaGuardada.olvida(this);
                if (login != null) login.campoContrasena.setText("");
            }
            ponEstado(motivoDelLogin(err));
            refresca();
            return;
        }
        usuario = u;
        contrasena = c;
        // Setting this before montaVista makes the rebuild produce the account view instead of the
        // login view.
        sesionLista = true;
        getSharedPreferences("galdeno", MODE_PRIVATE).edit().putString("usuario", u).apply();
        CuentaGuardada.guarda(this, u, c);
        // The UDP notice is shown only when the core reports a "wss" transport.
        avisoUdpVisible = "wss".equals(r.optString("transporte"));
        personajes.clear();
        personajes.addAll(Personaje.delBridge(r.optJSONArray("personajes")));
        AjustesBot.recuerdaPersonajes(this, personajes);
        // Clears account data and any leftover status or action, so nothing from the login screen
        // carries over.
        datosCuenta = null;
        estado = "";
        accionRotulo = null;
        accionHacer = null;
        montaVista();
        // The account details are fetched in the background while siguePaso starts or resumes the
        // install.
        pideCuenta(u, c);
        siguePaso();
    }

    /** Traduce el código que trae la respuesta a una línea para el jugador. */
    private String motivoDelLogin(String error) {
        boolean es = "es".equals(IdiomaJuego.codigoConsejos(this));
        String en, es_;
        // Order matters: "bloqueada_temporal" also contains "bloqueada", so it has to be tested
        // first, or a temporary lock would read as a permanently blocked account.
        if (error.contains("bloqueada_temporal")) {
            en = "Too many failed attempts from this device. Wait 30 minutes and try again.";
            es_ = "Demasiados intentos fallidos desde este dispositivo. Espera 30 minutos y vuelve a probar.";
        } else if (error.contains("credenciales")) {
            en = "Wrong username or password. No account yet? Create one with the link below.";
            es_ = "Usuario o contraseña incorrectos. ¿No tienes cuenta? Créala con el enlace de abajo.";
        } else if (error.contains("bloqueada")) {
            en = "This account is blocked.";
            es_ = "Esta cuenta está bloqueada.";
        } else if (error.contains("sesion_duplicada")) {
            en = "This account is already signed in on another device.";
            es_ = "Esta cuenta ya está abierta en otro dispositivo.";
        } else if (error.contains("ip_duplicada")) {
            en = "Another account is already signed in from this network.";
            es_ = "Ya hay otra cuenta conectada desde esta red.";
        } else if (error.contains("error_servidor")) {
            en = "The server couldn't check your account. Try again in a moment.";
            es_ = "El servidor no pudo comprobar tu cuenta. Prueba de nuevo en un momento.";
        } else if (error.contains("sin_autenticar") || error.contains("reconexion_invalida")) {
            en = "Your session expired. Please sign in again.";
            es_ = "Tu sesión caducó. Vuelve a entrar.";
        } else {
            en = "We couldn't reach the server. Check your connection and try again.";
            es_ = "No pudimos llegar al servidor. Revisa tu conexión y vuelve a probar.";
        }
        return IdiomaJuego.tr(en, es_);
    }

    private void pideCuenta(String u, String c) {
        new Thread(() -> {
            JSONObject r = json(Nucleo.cuenta(u, c));
            hilo.post(() -> {
                // If the player signed out while the request was running, the late answer is
                // thrown away.
                if (!sesionLista) return;
                datosCuenta = r;
                Personaje.completa(personajes, r.optJSONArray("personajes"));
                if (cuenta != null) {
                    cuenta.pintaPersonajes(personajes);
                    cuenta.pinta(r);
                }
            });
        }).start();
    }

    /**
     * Hace antes la prueba de gráficos si toca, comprueba el aparato, deja elegir
     * personaje y lanza el juego.
     */
    private void jugar() {
        if (pruebaEnCurso) return;
        // Runs the graphics test first when BancoGrafico says it is due, unless a test already
        // failed. jugarTrasPrueba makes recogePrueba call jugar again afterwards.
        if (!pruebaFallida && contenedor != null && BancoGrafico.tocaSola(this)) {
            jugarTrasPrueba = true;
            ponEstado(t("First, a quick graphics test to pick the best mode for this device…",
                    "Primero, una prueba rápida de gráficos para elegir el mejor modo de este aparato…"));
            pruebaGraficos();
            return;
        }
        // Aparato no compatible: se avisa y no se lanza.
        if (AparatoNoCompatible.es(this)) {
            AparatoNoCompatible.avisa(this);
            return;
        }
        // With no characters the game is launched with none chosen, so SS_LOGIN_CHAR is left out
        // of the arguments.
        if (personajes.isEmpty()) {
            lanza(null);
            return;
        }
        // The last character picked is passed to the selector, which calls lanza with the choice.
        String ultimo = getSharedPreferences("galdeno", MODE_PRIVATE).getString("ultimo_personaje", "");
        SelectorPersonaje.muestra(this, personajes, ultimo, this::lanza);
    }

    private void lanza(String personaje) {
        // Stored so that alPreparar can pass it to the game and the retry buttons can reuse it.
        elegido = personaje;
        if (personaje != null)
            getSharedPreferences("galdeno", MODE_PRIVATE).edit().putString("ultimo_personaje", personaje).apply();
        // Disabled until the launch attempt ends; the refresca in alPreparar re-enables it from
        // instalado and sesionLista.
        PielLanzador.habilita(piel.botonJugar, false);
        ponEstado(ReintentoArranque.mensajeAlAbrir());
        File dir = ArranqueGaldeNo.dirCliente(contenedor);
        new Thread(() -> {
            // Nucleo.prepara runs on a worker thread because it takes the client directory path
            // and returns its result as JSON.
            JSONObject r = json(Nucleo.prepara(dir.getPath()));
            hilo.post(() -> alPreparar(r));
        }).start();
    }

    private void alPreparar(JSONObject r) {
        if (!r.optBoolean("ok")) {
            // Unreadable local data goes straight to the repair offer instead of a plain retry.
            if (r.optString("error").startsWith("datos_ilegibles")) {
                ofreceReparar();
                return;
            }
            apunta("no se pudo preparar el cliente", r.optString("error"));
            // The retry lambda captures a local copy, so it relaunches the same character even if
            // elegido changes in the meantime.
            String personaje = elegido; // el botón reintenta el paso que falló
            ponError(sinConexion("We couldn't open the game.", "No pudimos abrir el juego."),
                    reintentar(), () -> lanza(personaje));
            refresca();
            return;
        }
        Bundle args = new Bundle();
        // Key and token from the prepare answer, together with the stored login, become named
        // arguments for the game process.
        args.putString("SS_CLAVE_TCP", r.optString("clave"));
        args.putString("SS_CLAVE_TOKEN", r.optString("token"));
        args.putString("SS_INSTALL_DIR", "C:\\GaldeNo");
        args.putString("SS_LOGIN_USER", usuario);
        args.putString("SS_LOGIN_PASS", contrasena);
        if (elegido != null) args.putString("SS_LOGIN_CHAR", elegido);
        // A null return means the game was started; any other value is an error text.
        String err = ArranqueGaldeNo.lanza(this, contenedor, args);
        if (err != null) {
            apunta("no se pudo lanzar", err);
            String personaje = elegido; // el botón reintenta el paso que falló
            ponError(t("The game couldn't start. Try again, and if it keeps happening send us a report.",
                            "El juego no pudo arrancar. Vuelve a probar y, si sigue pasando, mándanos un informe."),
                    reintentar(), () -> lanza(personaje));
        } else {
            ponEstado("");
        }
        refresca();
    }

    /** Ofrece cambiar entre el paquete ligero y el HD. */
    private void cambiaCliente() {
        if (instalando) {
            ponEstado(t("Wait for the download to finish before changing the graphics pack.",
                    "Espera a que termine la descarga para cambiar de paquete gráfico."));
            return;
        }
        // From HD, the dialog only offers going back to Light. The space check below applies only
        // to moving up to HD.
        if (ClienteGaldeNo.esHd(this)) {
            new AlertDialog.Builder(this)
                    .setTitle(t("Switch to the Light pack?", "¿Cambiar al paquete ligero?"))
                    .setMessage(t("The HD pack will be replaced by the Light one, which downloads about 4.5 GB. "
                                    + "You can switch back later.",
                            "El paquete HD se cambiará por el ligero, que descarga unos 4,5 GB. "
                                    + "Podrás volver a cambiar cuando quieras."))
                    .setPositiveButton(t("Switch to Light", "Cambiar al ligero"), (d, w) -> fijaCliente(false))
                    .setNegativeButton(t("Keep HD", "Seguir con HD"), null)
                    .show();
            return;
        }
        ClienteGaldeNo.Pantalla pantalla = ClienteGaldeNo.Pantalla.de(this);
        apunta("pantalla para el HD", pantalla.describe());
        boolean luce = pantalla.luceElHd();
        double gbLibres = ClienteGaldeNo.gbLibres(this);
        // Fixed threshold of 18 GB, matching the size quoted to the player. With 12.3 GB free,
        // cabe is false: the message gets the "not enough" line and only the "Keep Light" button
        // is added.
        boolean cabe = gbLibres >= 18.0;
        // A Spanish locale formats with a decimal comma (12,3); otherwise Locale.US gives 12.3.
        String libres = String.format(
                IdiomaJuego.es(this) ? new Locale("es") : Locale.US,
                "%.1f",
                gbLibres);
        String linea = t("The HD pack has sharper textures and smoother models. It takes about 18 GB, four times the Light pack, "
                        + "and works the device harder, so it runs warmer, drains more battery and can feel slower. "
                        + "The extra detail only shows on very sharp screens and big tablets.\n\n",
                "El paquete HD trae texturas más nítidas y modelos más suaves. Ocupa unos 18 GB, cuatro veces el "
                        + "ligero, y exige más al dispositivo, así que se calienta más, gasta más batería y puede ir "
                        + "más lento. El detalle extra solo se nota en pantallas muy nítidas y tablets grandes.\n\n")
                + t(luce ? "Your screen is one of them, so you'll see the difference."
                        : "On your screen it would look the same as Light, so Light is the better choice.",
                luce ? "Tu pantalla es de esas, así que notarás la diferencia."
                        : "En tu pantalla se vería igual que el ligero, así que te conviene más el ligero.")
                + "\n\n"
                + IdiomaJuego.f("You have %s GB free.", "Tienes %s GB libres.", libres)
                + (cabe ? "" : t(" That's not enough for HD. Free up some space first.", " No basta para el HD. Libera algo de espacio antes."));
        AlertDialog.Builder dialogo = new AlertDialog.Builder(this)
                .setTitle(luce
                        ? t("HD looks great on this screen", "El HD luce en esta pantalla")
                        : t("HD won't show on this screen", "El HD no se nota en esta pantalla"))
                .setMessage(linea)
                .setNegativeButton(t("Keep Light", "Seguir con el ligero"), null);
        // The switch button exists only when the pack fits; otherwise the dialog can only be
        // dismissed.
        if (cabe) {
            dialogo.setPositiveButton(t(luce ? "Switch to HD" : "Switch anyway", luce ? "Cambiar a HD" : "Cambiar igualmente"),
                    (d, w) -> fijaCliente(true));
        }
        dialogo.show();
    }

    /** Guarda el paquete elegido y vuelve a instalar. */
    private void fijaCliente(boolean hd) {
        ClienteGaldeNo.fija(this, hd);
        if (cuenta != null) cuenta.pintaCliente();
        // Clearing instalado disables Play and lets the siguePaso below install the new pack.
        // siguePaso returns at once when not signed in, which is why that case gets an "after you
        // sign in" message.
        instalado = false;
        ponEstado(sesionLista
                ? ""
                : (hd ? t("The HD pack will download after you sign in.", "El paquete HD se descargará cuando entres.")
                        : t("The Light pack will download after you sign in.", "El paquete ligero se descargará cuando entres.")));
        refresca();
        siguePaso();
    }

    // ── Preparación del contenedor ──────────────────────────────────────────

    /**
     * Instala el sistema si hace falta y luego crea el Container.
     */
    private void preparaSistema() {
        ponEstado(t("Preparing the game…", "Preparando el juego…"));
        progreso = 0;
        refresca();
        RootFSInstaller.instalaSiHaceFalta(this,
                p -> hilo.post(() -> {
                    // The installer reports whole percent; multiplying by 10 converts to
                    // thousandths, so 42 % becomes 420.
                    progreso = p * 10;
                    ponEstado(t("Preparing the game", "Preparando el juego") + "  ·  " + p + " %");
                    refresca();
                }),
                ok -> {
                    progreso = -1;
                    if (!ok) {
                        ponError(t("We couldn't finish preparing the game. Make sure there's some free space and try again.",
                                        "No pudimos terminar de preparar el juego. Comprueba que haya espacio libre y vuelve a probar."),
                                reintentar(), this::preparaSistema);
                        refresca();
                        return;
                    }
                    preparaContenedor();
                });
    }

    private void preparaContenedor() {
        ArranqueGaldeNo.contenedor(this, c -> {
            // Assigned even when null, so that every check gated on contenedor keeps failing until
            // a retry succeeds.
            contenedor = c;
            if (c == null) {
                apunta("contenedor", "no se pudo crear");
                ponError(t("We couldn't set up the game on this device. Try again, or close the app and open it again.",
                                "No pudimos preparar el juego en este dispositivo. Vuelve a probar, o cierra la app y ábrela de nuevo."),
                        reintentar(), this::preparaContenedor);
                refresca();
                return;
            }
            if (!sesionLista) ponEstado("");
            revisaDatosDanados();
            // A test result left from an earlier run is collected first. Only otherwise does the
            // intent extra start a new test, and the extra is removed so it fires once.
            if (!pruebaEnCurso && BancoGrafico.hayPendiente(this)) recogePrueba();
            else if (getIntent().getBooleanExtra("galdeno_prueba_graficos", false)) {
                getIntent().removeExtra("galdeno_prueba_graficos");
                pruebaGraficos();
            }
            refresca();
            siguePaso();
            // Comes last because entraSola needs contenedor to be set and the login view to be
            // present.
            entraSola();
        });
    }

    // ── Instalación del cliente ─────────────────────────────────────────────

    /** Pide la instalación al núcleo y vigila hasta encontrarla en disco. */
    private void siguePaso() {
        // Does nothing until signed in and the container exists, and also does nothing while a job
        // is running or once the client is installed.
        if (!sesionLista || contenedor == null || instalando || instalado) return;
        // Si ya hay una instalación en curso, solo se vuelve a vigilar.
        if (json(Nucleo.estado()).optBoolean("en_curso")) {
            instalando = true;
            progreso = 1001;
            refresca();
            ServicioDescarga.arranca(this);
            hilo.post(this::sondea);
            quizaPruebaSola();
            return;
        }
        File dir = ArranqueGaldeNo.dirCliente(contenedor);
        String modo = modoForzado();
        String tipo = "local";
        // El cliente que trae la APK tiene prioridad: se copia lo que falte.
        List<ClienteEmbebido.Fichero> indice = ClienteEmbebido.indice(this);
        if (indice != null) {
            List<ClienteEmbebido.Fichero> planes = ClienteEmbebido.pendientes(indice, dir);
            // With nothing left to copy, the code falls through to Nucleo.instala with tipo
            // "local".
            if (!planes.isEmpty()) {
                long total = planes.stream().mapToLong(e -> e.tamano).sum();
                copiaDesdeApk(total, progreso -> ClienteEmbebido.extrae(this, planes, dir, progreso));
                return;
            }
        } else if ("local".equals(modo) && clienteLocalPresente(dir)) {
            // Con un cliente local presente, el almacén de bloques sobra.
            descartaAlmacenAjeno(dir);
        } else {
            // Bloques que trae la APK; con el paquete HD no se usan.
            List<AlmacenEmbebido.Bloque> fijos = ClienteGaldeNo.esHd(this) ? null : AlmacenEmbebido.indice(this);
            if (fijos != null) {
                List<AlmacenEmbebido.Bloque> planes;
                try {
                    planes = AlmacenEmbebido.pendientes(this, fijos, dir);
                } catch (IOException ioe) {
                    // An I/O error while checking which blocks are missing counts as nothing to
                    // seed, and the method moves on to the download.
                    planes = new ArrayList<>();
                }
                if (!planes.isEmpty()) {
                    long total = planes.stream().mapToLong(b -> b.tamano).sum();
                    List<AlmacenEmbebido.Bloque> planesFinal = planes;
                    copiaDesdeApk(total, progreso -> AlmacenEmbebido.siembra(this, planesFinal, dir, progreso));
                    return;
                }
            }
            // El resto se descarga del servidor.
            tipo = "binarios".equals(modo) ? "binarios" : "completo";
            descartaClientePropio(dir);
        }
        // Runs on the UI thread; the core only starts the job, and sondea follows its progress.
        JSONObject r = json(Nucleo.instala(dir.getPath(), tipo, ClienteGaldeNo.elegido(this)));
        if (!r.optBoolean("ok")) {
            apunta("no arrancó la instalación", r.optString("error"));
            ponError(sinConexion("We couldn't start the download.", "No pudimos empezar la descarga."),
                    reintentar(), this::siguePaso);
            refresca();
            return;
        }
        instalando = true;
        progreso = 1001; // barra indeterminada
        ponEstado(t("Checking for updates…", "Buscando actualizaciones…"));
        refresca();
        ServicioDescarga.arranca(this);
        hilo.post(this::sondea);
        quizaPruebaSola();
    }

    /** Hay cliente local si Data.pk2 o Media.pk2 son pk2 de verdad. */
    private static boolean clienteLocalPresente(File dir) {
        // One genuine pk2 file among these two is enough to count as a local client.
        return esPk2Real(new File(dir, "Data.pk2")) || esPk2Real(new File(dir, "Media.pk2"));
    }

    /** Borra el almacén de bloques cuando se usa un cliente local. */
    private static void descartaAlmacenAjeno(File dir) {
        File almacen = new File(dir, "blocks");
        if (almacen.exists()) borra(almacen);
    }

    /** Borra los pk2 del cliente local antes de instalar desde el almacén. */
    private static void descartaClientePropio(File dir) {
        // Only files whose header matches are deleted; anything else with the same name is kept.
        for (String nombre : new String[]{"Data.pk2", "Map.pk2", "Media.pk2", "Music.pk2", "Particles.pk2"}) {
            File f = new File(dir, nombre);
            if (esPk2Real(f)) f.delete();
        }
    }

    private static boolean esPk2Real(File f) {
        // Reads exactly as many bytes as the signature is long, in one read. A missing file, a
        // shorter file, or a short read returns false.
        byte[] magia = "JoyMax File Manager".getBytes(StandardCharsets.US_ASCII);
        byte[] inicio = new byte[magia.length];
        try (FileInputStream in = new FileInputStream(f)) {
            return in.read(inicio) == magia.length && Arrays.equals(inicio, magia);
        } catch (IOException ignorado) {
            return false;
        }
    }

    private static void borra(File f) {
        // Depth-first: listFiles returns null for a plain file, so files are deleted directly, and
        // each directory is emptied before it is deleted. Failed deletes are ignored.
        File[] hijos = f.listFiles();
        if (hijos != null) {
            for (File h : hijos) borra(h);
        }
        f.delete();
    }

    /**
     * Lets copiaDesdeApk run either the embedded client extraction or the block seeding through
     * the same progress and error handling.
     */
    private interface Copia {
        void hace(ClienteEmbebido.Progreso prog) throws IOException;
    }

    /**
     * Copia desde la APK en segundo plano, mostrando el progreso.
     */
    private void copiaDesdeApk(long total, Copia copia) {
        // Si falta espacio se pide, con medio GB de margen.
        double falta = total / 1e9 - ClienteGaldeNo.gbLibres(this);
        if (falta > 0) {
            ponError(faltaEspacio(falta + 0.5), reintentar(), this::siguePaso);
            refresca();
            return;
        }
        instalando = true;
        progreso = 0;
        ponEstado(t("Preparing the game…", "Preparando el juego…"));
        refresca();
        new Thread(() -> {
            // One-element array because the progress lambda cannot assign a captured local
            // variable.
            int[] ultimo = {-1};
            String err = null;
            try {
                copia.hace((hechos, totalBytes) -> {
                    // Thousandths of the total. Math.max avoids a division by zero when the total
                    // is 0. A post is made only when the value changes, at most about 1001 times
                    // over a copy.
                    int p = (int) (hechos * 1000L / Math.max(1L, totalBytes)); // en milésimas
                    if (p == ultimo[0]) return;
                    ultimo[0] = p;
                    hilo.post(() -> {
                        progreso = p;
                        ponEstado(t("Preparing the game", "Preparando el juego") + "  ·  " + (p / 10) + " %");
                        refresca();
                    });
                });
            } catch (Exception e) {
                // Some exceptions have no message, so toString is used to keep the log and the
                // space check from getting null.
                err = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            String errFinal = err;
            hilo.post(() -> {
                instalando = false;
                progreso = -1;
                if (errFinal != null) {
                    apunta("falló la copia desde la APK", errFinal);
                    ponError(
                            sinEspacio(errFinal) ? faltaEspacio(0) : t("We couldn't finish preparing the game. Try again.",
                                    "No pudimos terminar de preparar el juego. Vuelve a probar."),
                            reintentar(), this::siguePaso);
                    refresca();
                } else {
                    // On success the next step is chosen again, and the install proceeds from
                    // there.
                    siguePaso();
                }
            });
        }).start();
    }

    private void sondea() {
        JSONObject s = json(Nucleo.estado());
        long hecho = s.optLong("hecho");
        long total = s.optLong("total");
        // With hecho = 250 and total = 1000 this gives 250. Math.min caps overshoot at 1000, and a
        // zero total gives 1001, the indeterminate bar.
        progreso = total > 0 ? (int) Math.min(1000, hecho * 1000 / total) : 1001;
        String fase = s.optString("fase");
        if (!s.optBoolean("terminado")) {
            ponEstado(lineaDeDescarga(fase, hecho, total));
            refresca();
            // Polls again after 500 ms until the core reports terminado; onDestroy removes any
            // pending poll.
            hilo.postDelayed(this::sondea, 500);
            return;
        }
        instalando = false;
        progreso = -1;
        // isNull is checked first because optString would turn a JSON null into a string rather
        // than a Java null.
        String error = s.isNull("error") ? null : s.optString("error");
        if (error != null) {
            apunta("falló la instalación", error);
            ponError(sinEspacio(error) ? faltaEspacio(0) : sinConexion("The download stopped before finishing.", "La descarga se cortó antes de terminar."),
                    reintentar(), this::siguePaso);
            refresca();
            return;
        }
        // Sin ss-session.exe la instalación no vale: se ofrece reparar.
        if (!new File(ArranqueGaldeNo.dirCliente(contenedor), "ss-session.exe").isFile()) {
            apunta("instalación terminada sin", "ss-session.exe");
            ponError(t("The download finished but some files are missing. A repair will fix it.",
                            "La descarga terminó pero faltan archivos. Una reparación lo arregla."),
                    t("Repair", "Reparar"), this::repara);
            refresca();
            return;
        }
        instalado = true;
        ponEstado(t("Ready to play.", "Listo para jugar."));
        refresca();
        // Si el juego no pudo abrir sus archivos, se ofrece reparar.
        if (!pruebaEnCurso && RegistroJuego.tomaArchivosRotos(this)) {
            ponError(t("The game could not open some of its files: they are missing or damaged. A repair fixes it.",
                            "El juego no pudo abrir algunos de sus archivos: faltan o están dañados. Una reparación lo arregla."),
                    t("Repair", "Reparar"), this::repara);
            refresca();
            return;
        }
        // Reintento pendiente: se relanza solo con el último personaje, si sigue existiendo.
        boolean porCuelgue = !pruebaEnCurso && ReintentoArranque.tomaPorCuelgue(this);
        if (!pruebaEnCurso && (ReintentoArranque.toma(this) || porCuelgue)) {
            boolean vuelta = ReintentoArranque.tomaPorLaVuelta(this);
            ponEstado(vuelta ? ReintentoArranque.mensajeDeVuelta()
                    : ReintentoArranque.mensajeDeReintento());
            SharedPreferences prefs = getSharedPreferences("galdeno", MODE_PRIVATE);
            String ultimo = prefs.getString("ultimo_personaje", "");
            boolean existe = false;
            for (Personaje p : personajes) existe |= p.nombre.equals(ultimo);
            if (!existe) ultimo = null;
            // A plain retry, or a last character that no longer exists, relaunches after 1.5 s; a
            // null name launches with no character. A return or a hang with a known character
            // takes the path below instead.
            if (!vuelta && !porCuelgue || ultimo == null) {
                String personaje = ultimo;
                hilo.postDelayed(() -> lanza(personaje), 1500);
                return;
            }
            // Antes de reabrir se para el bot de la sesión anterior.
            String personaje = ultimo;
            Context app = getApplicationContext();
            // The stop call runs on a named worker thread, and only afterwards is lanza posted
            // back to the UI thread.
            new Thread(() -> {
                BotTrasLaVuelta.paraAntesDeReabrir(app, personaje);
                hilo.post(() -> lanza(personaje));
            }, "ss-vuelta").start();
            return;
        }
        // Reached only when no repair offer and no automatic relaunch happened.
        ProteccionSegundoPlano.revisa(this);
    }

    // ── Estado / helpers ────────────────────────────────────────────────────

    private String lineaDeDescarga(String fase, long hecho, long total) {
        String etiqueta;
        switch (fase) {
            case "manifest":
                etiqueta = t("Checking for updates", "Buscando actualizaciones");
                break;
            case "blocks":
            case "binaries":
                etiqueta = t("Downloading the game", "Descargando el juego");
                break;
            default:
                etiqueta = t("Preparing the game", "Preparando el juego");
                break;
        }
        // With an unknown total only the label and an ellipsis are shown.
        if (total <= 0) return etiqueta + "…";
        String pct = (100 * hecho / total) + " %";
        // Sizes are shown only in the download phases and from 100 MB up. Example: hecho = 2.3e9,
        // total = 4.5e9 in "blocks" gives "Downloading the game · 2.3 of 4.5 GB · 51 %", since the
        // integer division truncates 51.1.
        if (("blocks".equals(fase) || "binaries".equals(fase)) && total >= 100_000_000L) {
            Locale loc = IdiomaJuego.es(this) ? new Locale("es") : Locale.US;
            String tamanos = String.format(loc, "%.1f", hecho / 1e9) + t(" of ", " de ")
                    + String.format(loc, "%.1f GB", total / 1e9);
            return etiqueta + "  ·  " + tamanos + "  ·  " + pct;
        }
        return etiqueta + "  ·  " + pct;
    }

    /** Modo de instalación forzado por el extra galdeno_modo; se recuerda en las preferencias. */
    private String modoForzado() {
        SharedPreferences p = getSharedPreferences("galdeno", MODE_PRIVATE);
        String extra = getIntent().getStringExtra("galdeno_modo");
        // An extra is persisted, so later launches without the extra keep the same mode. Returns
        // null if no mode has ever been set.
        if (extra != null) p.edit().putString("modo", extra).apply();
        return p.getString("modo", null);
    }

    /** Pinta el estado y la acción del botón contextual. */
    private void refresca() {
        String texto = textoEstado();
        piel.textoEstado.setText(texto);
        piel.textoEstado.setVisibility(texto.isEmpty() ? View.GONE : View.VISIBLE);
        piel.avisoUdp.setVisibility(avisoUdpVisible ? View.VISIBLE : View.GONE);
        piel.ponAccion(accionRotulo, accionHacer);
        // A full repaint from the fields; ponEstado alone does not touch the bar or the buttons.
        piel.barra.setVisibility(progreso >= 0 ? View.VISIBLE : View.GONE);
        if (progreso > 1000) piel.barra.setIndeterminate(true);
        else if (progreso >= 0) {
            piel.barra.setIndeterminate(false);
            piel.barra.setProgress(progreso);
        }
        if (login != null)
            PielLanzador.habilita(login.botonEntrar, nucleoCargado && !sesionLista && !entrando && contenedor != null);
        // Play needs both an installed client and an open session.
        PielLanzador.habilita(piel.botonJugar, instalado && sesionLista);
    }

    private String textoEstado() {
        // Example: estado "Ready to play." and a test line give both texts on two lines; an empty
        // estado shows the test line alone.
        if (lineaGraficos.isEmpty()) return estado;
        return estado.isEmpty() ? lineaGraficos : estado + "\n" + lineaGraficos;
    }

    private String t(String en, String es) {
        return IdiomaJuego.t(this, en, es);
    }

    private static void apunta(String concepto, Object detalle) {
        Log.w("GaldeNo", concepto + ": " + detalle);
    }

    /** Pone el mensaje y la acción del botón contextual. */
    private void ponError(String mensaje, String rotulo, Runnable accion) {
        // ponEstado clears the action, so the label and runnable have to be set after it.
        ponEstado(mensaje);
        accionRotulo = rotulo;
        accionHacer = accion;
        piel.ponAccion(rotulo, accion);
    }

    private void ponEstado(String texto) {
        // Any status change removes the contextual button; only ponError sets one again.
        estado = texto;
        accionRotulo = null;
        accionHacer = null;
        String todo = textoEstado();
        piel.textoEstado.setText(todo);
        piel.textoEstado.setVisibility(todo.isEmpty() ? View.GONE : View.VISIBLE);
        piel.ponAccion(null, null);
    }

    private String reintentar() {
        return t("Try again", "Reintentar");
    }

    private String sinConexion(String en, String es) {
        return t(en, es) + t(" Check your connection and try again.", " Revisa tu conexión y vuelve a probar.");
    }

    private String faltaEspacio(double falta) {
        // A non-positive amount gives the generic "ran out of space" text used when the error
        // string only signals the condition.
        if (falta <= 0) return t("Your device ran out of space. Free up some space and try again.",
                "Tu dispositivo se quedó sin espacio. Libera algo de espacio y vuelve a probar.");
        String n = String.format(IdiomaJuego.es(this) ? new Locale("es") : Locale.US, "%.1f", falta);
        return t("There isn't enough free space for the game. Free up about " + n + " GB and try again.",
                "No hay espacio libre suficiente para el juego. Libera unos " + n + " GB y vuelve a probar.");
    }

    /** Indica si el error se debe a falta de espacio. */
    private static boolean sinEspacio(String error) {
        // Lower-cased first, so "No space left on device" matches "no space"; any text containing
        // "espacio" also counts.
        String minus = error.toLowerCase(Locale.ROOT);
        return minus.contains("os error 28") || minus.contains("no space")
                || minus.contains("enospc") || minus.contains("espacio");
    }

    /** Pide al núcleo una reparación del cliente y la vigila. */
    private void repara() {
        // Skipped when there is no container or when another job is running.
        if (contenedor == null || instalando) return;
        JSONObject r = json(Nucleo.instala(ArranqueGaldeNo.dirCliente(contenedor).getPath(),
                "reparar", ClienteGaldeNo.elegido(this)));
        if (!r.optBoolean("ok")) {
            apunta("no arrancó la reparación", r.optString("error"));
            ponError(sinConexion("We couldn't start the repair.", "No pudimos empezar la reparación."),
                    reintentar(), this::repara);
            refresca();
            return;
        }
        // Play is disabled until sondea confirms the repaired files, and instalando blocks another
        // start.
        instalado = false;
        instalando = true;
        ponEstado(t("Repairing the game…", "Reparando el juego…"));
        progreso = 1001;
        refresca();
        ServicioDescarga.arranca(this);
        hilo.post(this::sondea);
    }

    /**
     * Si existe ss-datos-danados.txt se apunta su final, se borra y se ofrece reparar.
     */
    private void revisaDatosDanados() {
        if (contenedor == null || instalando) return;
        File testamento = new File(ArranqueGaldeNo.dirCliente(contenedor),
                "ss-datos-danados.txt");
        // Checked on every resume and after the container is built; with no file, nothing happens.
        if (!testamento.isFile()) return;
        apunta("datos dañados", RegistroApp.cola(testamento, 200).trim());
        // The file is deleted before the offer, so each file leads to at most one offer. If it
        // cannot be deleted, no offer is shown.
        if (!testamento.delete()) return;
        ofreceReparar();
    }

    private void ofreceReparar() {
        // The contextual Repair button stays after the dialog, so "Not now" still leaves a way to
        // repair.
        ponError(t("Some game files are damaged.", "Algunos archivos del juego están dañados."),
                t("Repair", "Reparar"), this::repara);
        refresca();
        new AlertDialog.Builder(this)
                .setTitle(t("Repair the game?", "¿Reparar el juego?"))
                .setMessage(t("Some game files on this device are damaged. The repair checks everything and only "
                                + "downloads what's wrong. It can take a few minutes.",
                        "Algunos archivos del juego están dañados en este dispositivo. La reparación lo revisa todo "
                                + "y solo vuelve a descargar lo que esté mal. Puede tardar unos minutos."))
                .setPositiveButton(t("Repair", "Reparar"), (d, w) -> repara())
                .setNegativeButton(t("Not now", "Ahora no"), null)
                .show();
    }

    /** Cierra la sesión, olvida la cuenta guardada y vuelve a la pantalla de entrada. */
    private void salir() {
        // Signing out is refused while a copy, download or repair is running.
        if (instalando) {
            ponEstado(t("Wait for the download to finish before signing out.",
                    "Espera a que termine la descarga para cerrar sesión."));
            return;
        }
        // The core session is closed on a worker thread so the UI is not blocked.
        new Thread(Nucleo::cierra).start();
        CuentaGuardada.olvida(this);
        sesionLista = false;
        usuario = null;
        contrasena = null;
        personajes.clear();
        datosCuenta = null;
        avisoUdpVisible = false;
        estado = "";
        accionRotulo = null;
        accionHacer = null;
        montaVista();
        if (login != null)
            login.campoUsuario.setText(getSharedPreferences("galdeno", MODE_PRIVATE).getString("usuario", ""));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered only if the core loaded, and onPause always releases the same
        // instance.
        if (nucleoCargado) ActualizadorGaldeNo.escucha(this, avisoVersion);
        // Catches a damaged-data file written while the activity was in the background.
        revisaDatosDanados();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActualizadorGaldeNo.suelta(avisoVersion);
    }

    /** Ofrece una versión nueva una sola vez por código. */
    private void ofreceVersion(JSONObject version) {
        // The same code is offered only once per activity instance.
        if (version.optLong("codigo") == versionOfrecida) return; // ya ofrecida
        versionOfrecida = version.optLong("codigo");
        new ActualizadorGaldeNo(this).ofreceConDialogo(version);
    }

    /**
     * Lanza la prueba de gráficos si no hay otra en curso.
     */
    private void pruebaGraficos() {
        if (contenedor == null || pruebaEnCurso) return;
        // Marked before launching, so jugar, quizaPruebaSola and another pruebaGraficos call all
        // wait. The result comes back through onActivityResult or, after a restart, through
        // recogePrueba in preparaContenedor.
        pruebaEnCurso = true;
        ForegroundService.startSession(this, true);
        // The current install state is passed along, and the callback runs only if the test cannot
        // start.
        BancoGrafico.lanza(this, contenedor, instalando,
                mensaje -> falloPrueba(mensaje));
    }

    private void falloPrueba(String error) {
        pruebaEnCurso = false;
        // Marking the test as failed stops jugar from asking for it again, so the next Play goes
        // straight to launching.
        pruebaFallida = true;
        ForegroundService.stopSession(this);
        apunta("la prueba de gráficos no arrancó", error);
        // Kept in lineaGraficos, so the notice stays under every later status message.
        lineaGraficos = t("The graphics test couldn't start. The game will use the standard mode.",
                "La prueba de gráficos no pudo empezar. El juego usará el modo de serie.");
        refresca();
    }

    /**
     * Lanza la prueba de gráficos por su cuenta cuando toca.
     */
    private void quizaPruebaSola() {
        // No automatic test while one runs or after one failed.
        if (pruebaEnCurso || pruebaFallida) return; // ya hay una en curso o falló
        if (BancoGrafico.tocaSola(this)) pruebaGraficos();
    }

    /**
     * Recoge el resultado de la prueba de gráficos y, si quedan modos, sigue con ellos.
     */
    private void recogePrueba() {
        BancoGrafico.Recogida r = BancoGrafico.recoge(this, contenedor);
        // A null label means there was no result to collect, and nothing changes.
        if (r.rotulo == null) return;
        lineaGraficos = r.rotulo;
        // Remaining modes keep the test running; pruebaEnCurso stays true and the foreground
        // session stays up.
        if (!r.repetir.isEmpty()) {
            pruebaEnCurso = true;
            BancoGrafico.sigue(this, contenedor, r.repetir,
                    mensaje -> falloPrueba(mensaje));
        } else {
            pruebaEnCurso = false;
            ForegroundService.stopSession(this);
            // A postponed result is treated as failed, so no automatic test runs again.
            if (r.aplazada) pruebaFallida = true;
            if (jugarTrasPrueba) {
                jugarTrasPrueba = false;
                // Se espera a que termine la sesión de la prueba antes de jugar.
                pruebaEnCurso = true;
                new Thread(() -> {
                    BancoGrafico.esperaFinDeSesion(getApplicationContext());
                    hilo.post(() -> {
                        pruebaEnCurso = false;
                        jugar();
                    });
                }, "galdeno-banco-espera").start();
            }
        }
        refresca();
        // Se vuelve a leer el contenedor tras la prueba.
        ArranqueGaldeNo.contenedor(this, c -> {
            if (c != null) contenedor = c;
        });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent datos) {
        super.onActivityResult(request, result, datos);
        // Only request code 91 is handled, and only after the container exists.
        if (request == 91 && contenedor != null) recogePrueba();
    }

    /** Entra una sola vez con la cuenta guardada en cuanto todo está listo. */
    private void entraSola() {
        if (entradaSolaIntentada || sesionLista || entrando) return;
        if (login == null || !nucleoCargado || contenedor == null) return;
        // Set before reading the saved account, so the attempt is not repeated even when nothing
        // is saved.
        entradaSolaIntentada = true;
        CuentaGuardada g = CuentaGuardada.lee(this);
        if (g == null) return;
        login.campoUsuario.setText(g.usuario);
        login.campoContrasena.setText(g.contrasena);
        // Uses the normal entrar path, so a rejected saved password is cleared there by alEntrar.
        entrar();
    }

    private static JSONObject json(String datos) {
        try {
            // Any parse failure becomes {"ok": false, "error": ...} with the raw answer attached,
            // so callers only need to check "ok".
            return new JSONObject(datos);
        } catch (Exception e) {
            JSONObject error = new JSONObject();
            try {
                error.put("ok", false);
                error.put("error", "unreadable answer from the native core: " + datos);
            } catch (Exception ignorado) {
            }
            return error;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending polls, delayed launches and result posts; worker threads that finish later
        // post to a handler whose queue was cleared.
        hilo.removeCallbacksAndMessages(null);
        // The core session is closed only when the activity is really finishing with a session
        // open.
        if (isFinishing() && sesionLista) new Thread(Nucleo::cierra).start();
    }
}
