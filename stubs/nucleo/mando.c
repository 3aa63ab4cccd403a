/* Stand-in for the running game's controller side of the native core: orden, mando, juego, cursor. */
#include <dirent.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#include "nucleo.h"
#include "mando.h"

#define RANURAS 51      /* by absolute slot: 1-39 pages, 40 imbue, 41-50 BUFF; 0 unused */
#define IMBUE 40
#define MAX_PODERES 24
#define MAX_BOLSA 16

enum { VACIA, PODER, OBJETO, ACCION };

typedef struct {
    int tipo;
    long dato;
    long long fin, total;   /* cooldown end (ahora_ms) and length */
} Ranura;

static const struct { long dato; const char *icono; } ACCIONES[] = {
    {1, "icon/action/sit_down.ddj"}, {2, "icon/action/pick_up.ddj"}, {3, "icon/action/attack.ddj"},
    {4, "icon/action/trace.ddj"}, {5, "icon/action/greet.ddj"}};
#define N_ACCIONES (int) (sizeof ACCIONES / sizeof ACCIONES[0])
enum { RECOGER = 2, ATACAR = 3 };

/*
 * The game's own windows that {3,id} opens when ventana() doesn't draw them: the menu's ids, 240
 * options, 241 guide, and 200 NPC shop, 201 storage, 202 pet bag (in the game, clicks open these).
 */
static const int VENTANAS[] = {6, 7, 8, 9, 83, 93, 96, 99, 105, 108, 111, 114, 117, 123, 126, 129,
                               200, 201, 202, 240, 241};
enum { COMUNIDAD = 108, PUESTO = 117, TIENDA = 200, ALMACEN = 201, BOLSA_PET = 202 };

static struct {
    int iniciado;
    /* The game session: its process, the key channel and what the player is doing. */
    int pid, chequeos, acabado, pidPersonaje;
    long long vistoEn;
    int sondeos, sondeosConexion, conectado, listo;
    int ventana, pagina, andando, rumbo, vision, zurdo, techo, bajo, suelo;
    long long atacaHasta, recogeHasta;
    long objetivo;
    int muerto, muertoAntes;
    /* The character. */
    Ranura r[RANURAS];
    long poderes[MAX_PODERES];
    int nPoderes;
    struct { int hueco; long id; } bolsa[MAX_BOLSA];
    int nBolsa;
    char nombre[64];
    int nivel, spExp;
    long long exp, sp;
} m;

static void pon(int hueco, int tipo, long dato) {
    m.r[hueco] = (Ranura) {tipo, dato, 0, 0};
}

static long long exp_nivel(int nivel) { return 1000LL * nivel * nivel; }

/* The character, and again the one in play each time a new game process runs. */
static void inicia(JNIEnv *env) {
    static const long aprendidas[] = {3000, 3001, 3002, 3003, 3005, 3018, 3019, 3020, 3021, 3096, 3097, 3098};
    static const long bolsa[][2] = {{13, 100}, {14, 101}, {15, 110}, {16, 120}, {17, 133}, {18, 171},
                                    {19, 190}};
    if (!m.iniciado || (m.pid && m.pid != m.pidPersonaje)) {
        m.pidPersonaje = m.pid;
        juego_personaje(env, m.nombre, &m.nivel);
        m.nivel = m.nivel < 1 ? 1 : m.nivel > 110 ? 110 : m.nivel;
        m.exp = exp_nivel(m.nivel) / 3;
    }
    if (m.iniciado) return;
    m.iniciado = 1;
    for (size_t i = 0; i < sizeof aprendidas / sizeof *aprendidas; i++) m.poderes[m.nPoderes++] = aprendidas[i];
    for (size_t i = 0; i < sizeof bolsa / sizeof *bolsa; i++) {
        m.bolsa[m.nBolsa].hueco = (int) bolsa[i][0];
        m.bolsa[m.nBolsa++].id = bolsa[i][1];
    }
    pon(1, PODER, 3000);
    pon(2, PODER, 3001);
    pon(3, PODER, 3003);
    pon(4, PODER, 3018);
    pon(5, PODER, 3019);
    pon(6, OBJETO, 100);
    pon(7, ACCION, 1);
    pon(11, PODER, 3005);
    pon(IMBUE, PODER, 3096);
    pon(41, PODER, 3002);
    pon(42, PODER, 3020);
    m.sp = 5000;
    m.spExp = 120;
    m.suelo = 900;
}

int mando_en_mundo(void) { return m.conectado && m.listo; }
const char *mando_personaje(void) { return m.nombre; }

static void gana(long long exp, int spExp) {
    m.exp += exp;
    m.spExp += spExp;
    for (; m.spExp >= 400; m.spExp -= 400) m.sp++;
    for (; m.nivel < 110 && m.exp >= exp_nivel(m.nivel); m.nivel++) m.exp -= exp_nivel(m.nivel);
}

static void termina_sesion(void) {
    m.sondeos = m.conectado = m.listo = 0;
    m.ventana = m.andando = m.vision = 0;
    m.atacaHasta = m.recogeHasta = 0;
    m.objetivo = 0;
    charla_reinicia();
}

/* Parent pid of pid, with its short name and state; -1 when unreadable. */
static int lee_stat(int pid, char *nombre, size_t n, char *estado) {
    char ruta[40], buf[512];
    snprintf(ruta, sizeof ruta, "/proc/%d/stat", pid);
    FILE *f = fopen(ruta, "r");
    if (!f) return -1;
    size_t k = fread(buf, 1, sizeof buf - 1, f);
    fclose(f);
    buf[k] = 0;
    char *a = strchr(buf, '('), *c = strrchr(buf, ')');
    int padre;
    if (!a || !c || c < a || sscanf(c + 1, " %c %d", estado, &padre) != 2) return -1;
    *c = 0;
    snprintf(nombre, n, "%s", a + 1);
    return padre;
}

/* A live process named as the game (short name, or first argument) that this process started. */
static int es_el_juego(int pid, int yo) {
    char nombre[64], estado;
    int padre = lee_stat(pid, nombre, sizeof nombre, &estado);
    if (padre < 0 || estado == 'Z' || estado == 'X') return 0;
    if (strcmp(nombre, "Sand & Steel.ex") != 0) {
        char ruta[40], arg[512];
        snprintf(ruta, sizeof ruta, "/proc/%d/cmdline", pid);
        FILE *f = fopen(ruta, "r");
        if (!f) return 0;
        size_t k = fread(arg, 1, sizeof arg - 1, f);
        fclose(f);
        arg[k] = 0;
        if (!strstr(arg, "Sand & Steel.exe")) return 0;
    }
    for (int i = 0; i < 64 && padre > 0; i++) {
        if (padre == yo) return 1;
        if (padre == 1) break;
        padre = lee_stat(padre, nombre, sizeof nombre, &estado);
    }
    return 0;
}

/* When a process started, in clock ticks since boot (field 22 of its stat); 0 when unreadable. */
static unsigned long long inicio(int pid) {
    char ruta[40], buf[512];
    snprintf(ruta, sizeof ruta, "/proc/%d/stat", pid);
    FILE *f = fopen(ruta, "r");
    if (!f) return 0;
    size_t k = fread(buf, 1, sizeof buf - 1, f);
    fclose(f);
    buf[k] = 0;
    char *c = strrchr(buf, ')');
    unsigned long long t = 0;
    for (int campo = 2; c && campo < 22; campo++) c = strchr(c + 1, ' ');
    if (c) sscanf(c + 1, "%llu", &t);
    return t;
}

/* The game's process, the newest one if there are several (a relaunch); 0 when none runs. */
static int busca_juego(void) {
    int yo = getpid(), pid = 0;
    unsigned long long nuevo = 0;
    DIR *d = opendir("/proc");
    for (struct dirent *e; d && (e = readdir(d));) {
        int p = atoi(e->d_name);
        if (p <= 0 || p == yo || !es_el_juego(p, yo)) continue;
        unsigned long long t = inicio(p);
        if (!pid || t >= nuevo) pid = p, nuevo = t;
    }
    if (d) closedir(d);
    return pid;
}

/* The value of clave in the launch environment of process pid, into v; 0 when it has none. */
static int lee_entorno(int pid, const char *clave, char *v, size_t n) {
    char ruta[40], buf[16384];
    snprintf(ruta, sizeof ruta, "/proc/%d/environ", pid);
    FILE *f = fopen(ruta, "r");
    if (!f) return 0;
    size_t k = fread(buf, 1, sizeof buf - 1, f), largo = strlen(clave);
    fclose(f);
    buf[k] = 0;
    for (char *e = buf; e < buf + k; e += strlen(e) + 1)
        if (!strncmp(e, clave, largo) && e[largo] == '=') {
            snprintf(v, n, "%s", e + largo + 1);
            return 1;
        }
    return 0;
}

void juego_personaje(JNIEnv *env, char nombre[64], int *nivel) {
    char *dado = ajuste(env, "personaje", NULL), usuario[64], bloqueo[24];
    int pid = busca_juego(), hay_usuario = pid && lee_entorno(pid, "SS_LOGIN_USER", usuario, sizeof usuario);
    long long pociones;
    if (dado) snprintf(nombre, 64, "%s", dado);
    else if (!pid || !lee_entorno(pid, "SS_LOGIN_CHAR", nombre, 64)) snprintf(nombre, 64, "Arvid");
    free(dado);
    if (!busca_personaje(hay_usuario ? usuario : NULL, nombre, nivel, &pociones, bloqueo)) *nivel = 42;
    *nivel = (int) ajuste_num(env, "nivel", *nivel);
}

int juego_nuevo(int *visto) {
    CIERRA();
    int nuevo = m.pid && m.pid != *visto;
    if (nuevo) *visto = m.pid;
    ABRE();
    return nuevo;
}

/* Follows the game's process: a new one starts counting connections, a gone one ends the session. */
static void mira_juego(void) {
    int pid = busca_juego();
    if (pid != m.pid) {
        if (m.pid) {
            registra("[nucleo] game process %d ended", m.pid);
            termina_sesion();
            m.acabado = 1;
        }
        if (pid) {
            registra("[nucleo] game process %d found", pid);
            m.vistoEn = ahora_ms();
            m.chequeos = 0;
            m.acabado = 0;
        }
        m.pid = pid;
    }
    m.chequeos++;
}

/* The game runs: its process is up or its key channel connected. */
int mando_juego_corre(void) {
    if (!m.conectado) mira_juego();
    return m.pid || m.conectado;
}

/* 1 once the game runs, 2 about a second (or a few checks) later. */
static int conexiones(void) {
    if (!m.pid) return 0;
    return ahora_ms() - m.vistoEn >= 1000 || m.chequeos >= 5 ? 2 : 1;
}

/* Each {4}: the key channel connects two requests after the game's second connection (or, with
 * no game process ever seen, after two requests), and the character is in the world two later. */
static void sondeo(void) {
    mira_juego();
    m.sondeos++;
    if (!m.conectado && m.sondeos >= 2 && (m.pid ? conexiones() >= 2 : !m.acabado)) {
        m.conectado = 1;
        m.sondeosConexion = m.sondeos;
        registra("[nucleo] key channel connected");
    } else if (m.conectado && !m.listo && m.sondeos - m.sondeosConexion >= 2) {
        m.listo = 1;
    }
}

static int aprendida(long id) {
    for (int i = 0; i < m.nPoderes; i++) if (m.poderes[i] == id) return 1;
    return 0;
}

static const char *icono_accion(long dato) {
    for (int i = 0; i < N_ACCIONES; i++) if (ACCIONES[i].dato == dato) return ACCIONES[i].icono;
    return NULL;
}

static void icono_ranura(const Ranura *r, char *s, size_t n) {
    s[0] = 0;
    if (r->tipo == PODER) poder_icono(r->dato, s, n);
    else if (r->tipo == OBJETO) objeto_icono(r->dato, s, n);
    else if (r->tipo == ACCION) snprintf(s, n, "%s", icono_accion(r->dato));
}

static int usa(int h) {
    long long t = ahora_ms();
    if (h < 1 || h >= RANURAS) return 0;
    Ranura *r = &m.r[h];
    if (!r->tipo || r->fin > t) return 0;
    long cd = 0;
    if (r->tipo == PODER) {
        if (poder_pasivo(r->dato)) return 0;
        cd = poder_enfriamiento(r->dato);
        if (poder_ataca(r->dato)) gana(2500, 35);
    } else if (r->tipo == OBJETO) {
        cd = 1000;
    } else if (r->dato == RECOGER) {
        m.recogeHasta = t + 2000;
    } else if (r->dato == ATACAR) {
        m.atacaHasta = t + 8000;
    }
    r->fin = cd ? t + cd : 0;
    r->total = cd;
    return 1;
}

static int asigna(int h, int tipo, long dato) {
    if (h < 1 || h >= RANURAS) return 0;
    if (dato == 0) {
        pon(h, VACIA, 0);
        return 1;
    }
    if (tipo == PODER) {
        if (!aprendida(dato) || poder_pasivo(dato) || poder_imbue(dato) != (h == IMBUE)) return 0;
    } else if (h == IMBUE) {
        return 0;
    } else if (tipo == OBJETO) {
        long id = 0;
        for (int i = 0; i < m.nBolsa; i++) if (m.bolsa[i].hueco == dato) id = m.bolsa[i].id;
        if (!id) return 0;
        dato = id;
    } else if (!icono_accion(dato)) {
        return 0;
    }
    pon(h, tipo, dato);
    return 1;
}

static int charla(const unsigned char *d, int n) {
    if (n < 3) return 0;
    int canal = d[1], k = d[2];
    if (canal != 1 && canal != 2 && canal != 4 && canal != 5 && canal != 11) return 0;
    if ((canal == 2) != (k > 0) || k > 63 || 3 + k >= n) return 0;
    char a[64], t[1024];
    memcpy(a, d + 3, k);
    a[k] = 0;
    memcpy(t, d + 3 + k, n - 3 - k);
    t[n - 3 - k] = 0;
    charla_propia(canal, a, t);
    return 1;
}

static int le16(const unsigned char *d) { return d[0] | d[1] << 8; }
static long le32(const unsigned char *d) {
    return (int32_t) (d[0] | d[1] << 8 | d[2] << 16 | (uint32_t) d[3] << 24);
}

/* Every opcode but the window ones, under the lock. */
static int aplica(const unsigned char *d, int n) {
    if (n == 0) {
        m.andando = 0;
        return 1;
    }
    int mundo = mando_en_mundo(), vivo = mundo && !m.muerto;
    switch (d[0]) {
    case 1:
        return n == 2 && vivo && usa(d[1]);
    case 2:
        return n == 6 && mundo && asigna(d[1], PODER, le32(d + 2));
    case 4:
        if (n != 1) return 0;
        sondeo();
        return 1;
    case 5:
        if (n != 2 || d[1] > 3 || !mundo) return 0;
        m.pagina = d[1];
        return 1;
    case 6:
        return n == 3 && mundo && asigna(d[1], OBJETO, d[2]);
    case 7:
        return n == 6 && mundo && asigna(d[1], ACCION, le32(d + 2));
    case 8:
        return mundo && charla(d, n);
    case 9:
        if ((n != 2 && n != 6) || d[1] > 1) return 0;
        if (n == 6) {
            if (le16(d + 2) >= le16(d + 4) || le16(d + 4) > 1000) return 0;
            m.techo = le16(d + 2);
            m.bajo = le16(d + 4);
        }
        m.zurdo = d[1];
        return 1;
    case 10:
        if (n != 1 || !vivo) return 0;
        m.objetivo = m.objetivo ? REF_MOB_MIN + (m.objetivo - REF_MOB_MIN + 1) % 100 : REF_MOB_MIN;
        return 1;
    case 11:
        if (n != 2 || !mundo || !m.muerto || d[1] < 1 || d[1] > 2) return 0;
        m.muerto = 0;
        return 1;
    case 14:
        if (n != 4 || d[1] != 1 || !vivo) return 0;
        m.andando = 1;
        m.rumbo = le16(d + 2);
        m.atacaHasta = 0;
        return 1;
    case 15:
        if (n != 1 || !vivo) return 0;
        m.atacaHasta = ahora_ms() + 8000;
        gana(1500, 20);
        return 1;
    case 16:
        if (n != 3 || le16(d + 1) < 1 || le16(d + 1) > 1000) return 0;
        m.suelo = le16(d + 1);
        return 1;
    case 17:
        if (n != 1 || !m.ventana) return 0;
        m.ventana = 0;
        return 1;
    case 30:
        if (n != 2 || d[1] != 1) return 0;
        charla_suscribe(30);
        return 1;
    case 31:
        if (n == 2 && d[1] == 1) {
            charla_suscribe(31);
            return 1;
        }
        return n == 6 && d[1] == 2 && charla_elige_aliado(le32(d + 2));
    case 32:
        if (n != 2 || d[1] > 2) return 0;
        m.vision = d[1];
        return 1;
    }
    return 0;
}

/* {3}, {12}, {20}, and {17} with no window of ours: ventanas.c's calls, made without the lock. */
static int a_ventanas(const unsigned char *d, int n) {
    if (d[0] == 17) return n == 1 && ventanas_cierra();
    if (d[0] == 12) return n == 7 && ventanas_pulsa(d[1], d[2], (int) le32(d + 3));
    if (d[0] == 20) {
        char t[1024];
        if (n < 3) return 0;
        memcpy(t, d + 3, n - 3);
        t[n - 3] = 0;
        return ventanas_escribe(d[1], d[2], t);
    }
    if (n != 2) return 0;
    CIERRA();
    int vivo = mando_en_mundo() && !m.muerto;
    ABRE();
    if (!vivo) return 0;
    if (ventanas_abre(d[1])) return 1;
    for (size_t i = 0; i < sizeof VENTANAS / sizeof *VENTANAS; i++) {
        if (VENTANAS[i] != d[1]) continue;
        CIERRA();
        m.ventana = d[1];
        m.atacaHasta = 0;
        ABRE();
        registra("[nucleo] game window %d open", d[1]);
        return 1;
    }
    return 0;
}

NATIVO(jstring, orden)(JNIEnv *env, jclass c, jbyteArray bytes) {
    unsigned char d[1024];
    jsize n = bytes ? (*env)->GetArrayLength(env, bytes) : -1;
    int ok = 0;
    if (n >= 0 && n < (jsize) sizeof d) {
        (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) d);
        CIERRA();
        inicia(env);
        int propia = n > 0 && d[0] == 17 && m.ventana;
        ok = n > 0 && (d[0] == 3 || d[0] == 12 || d[0] == 20 || (d[0] == 17 && !propia)) ? -1 : aplica(d, n);
        ABRE();
        if (ok < 0) ok = a_ventanas(d, n);
    }
    return (*env)->NewStringUTF(env, ok ? "{\"\":true,\"ok\":true}" : "{\"\":false,\"ok\":false}");
}

#define SN(x) ((x) ? "true" : "false")

/* The open game window's box, in thousandths of the canvas. */
static void zona(Buf *b) {
    static const int X[][2] = {{200, 800}, {40, 460}, {540, 960}, {40, 960}};
    int v = m.ventana, lado = 0;
    if (v == 7 || v == 114 || v == BOLSA_PET) lado = 2;
    else if (v == TIENDA || v == ALMACEN) lado = 3;
    else if (v == 6 || v == 8 || v == 96 || v == 99 || v == 105 || v == COMUNIDAD || v == 111) lado = 1;
    buf_fmt(b, ",\"zona\":[%d,80,%d,%d]", X[lado][0], X[lado][1], m.suelo > 180 ? m.suelo : 180);
}

NATIVO(jstring, mando)(JNIEnv *env, jclass c) {
    /* The character dies when the setting "muerto" turns 1 while in the world; clearing it revives. */
    int muere = ajuste_num(env, "muerto", 0) != 0;
    int otras = ventanas_abiertas();
    Buf b = {0};
    CIERRA();
    inicia(env);
    long long t = ahora_ms();
    if (mando_en_mundo()) {
        if (muere && !m.muertoAntes) {
            m.muerto = 1;
            m.andando = 0;
            m.atacaHasta = 0;
            registra("[nucleo] the character died");
        }
        m.muertoAntes = muere;
    }
    if (!muere) m.muerto = 0;
    int v = m.ventana, abierta = v || (mando_en_mundo() && otras);
    buf_fmt(&b, "{\"conectado\":%s,\"listo\":%s,\"pagina\":%d,\"ventana\":%s,\"tienda\":%s,\"almacen\":%s,"
            "\"bolsaPet\":%s,\"caja\":%s,\"volver\":%s,\"\":\"%s\"",
            SN(m.conectado), SN(m.listo), m.pagina, SN(abierta),
            SN(v == TIENDA || v == PUESTO), SN(v == ALMACEN), SN(v == BOLSA_PET),
            SN(v == PUESTO || v == COMUNIDAD), SN(abierta), m.conectado ? "d3d9.dll" : "");
    /* What the character is doing, as the game shows it (the app reads none of these). */
    buf_fmt(&b, ",\"andando\":%s,\"rumbo\":%d,\"atacando\":%s,\"objetivo\":%ld,\"vision\":%d",
            SN(m.andando), m.rumbo, SN(t < m.atacaHasta), m.objetivo, m.vision);
    if (m.conectado) {
        buf_add(&b, ",\"ranuras\":[");
        for (int i = 0; i < RANURAS; i++) {
            char icono[64];
            Ranura *r = &m.r[i];
            long long cd = r->fin > t ? r->fin - t : 0;
            icono_ranura(r, icono, sizeof icono);
            buf_fmt(&b, "%s{\"tipo\":%d,\"dato\":%ld,\"icono\":\"%s\",\"\":%lld,\"enfriamiento\":%lld,\"cdTotal\":%lld}",
                    i ? "," : "", r->tipo, r->dato, icono, cd, cd, cd ? r->total : 0);
        }
        buf_add(&b, "],\"poderes\":[");
        for (int i = 0; i < m.nPoderes; i++) buf_fmt(&b, "%s%ld", i ? "," : "", m.poderes[i]);
        buf_add(&b, "],\"objetos\":[");
        for (int i = 0; i < m.nBolsa; i++)
            buf_fmt(&b, "%s{\"hueco\":%d,\"\":%ld,\"id\":%ld}", i ? "," : "", m.bolsa[i].hueco, m.bolsa[i].id,
                    m.bolsa[i].id);
        buf_add(&b, "],\"acciones\":[");
        for (int i = 0; i < N_ACCIONES; i++)
            buf_fmt(&b, "%s{\"dato\":%ld,\"icono\":\"%s\"}", i ? "," : "", ACCIONES[i].dato, ACCIONES[i].icono);
        buf_fmt(&b, "],\"progreso\":{\"nivel\":%d,\"exp\":%lld,\"expNivel\":%lld,\"\":%lld,\"sp\":%lld,\"spExp\":%d}",
                m.nivel, m.exp, exp_nivel(m.nivel), m.sp, m.sp, m.spExp);
        if (v && m.listo) zona(&b);
        if (m.muerto && m.listo)
            buf_add(&b, ",\"revivir\":[{\"boton\":1,\"texto\":\"Resurrect in the nearest town\"},"
                    "{\"boton\":2,\"texto\":\"Resurrect at the present point\"}]");
    }
    buf_add(&b, "}");
    ABRE();
    return buf_java(env, &b);
}

NATIVO(jstring, juego)(JNIEnv *env, jclass c) {
    Buf b = {0};
    CIERRA();
    mira_juego();
    buf_fmt(&b, "{\"conexiones\":%d}", conexiones());
    ABRE();
    return buf_java(env, &b);
}

/* Ids of assets/cursores/cursores.json: 1 normal, 2 attack, 3 talk, 4 pick up; 0 before the game connects. */
NATIVO(jint, cursor)(JNIEnv *env, jclass c) {
    CIERRA();
    long long t = ahora_ms();
    int id = !m.conectado ? 0
             : m.muerto ? 1
             : t < m.recogeHasta ? 4
             : t < m.atacaHasta ? 2
             : m.ventana == TIENDA || m.ventana == ALMACEN ? 3 : 1;
    ABRE();
    return id;
}
