/* Stand-in for the native core libss_movil: the game server's mobile bots (botMovil, botConsulta, botDetiene), kept in a file. */
#include "nucleo.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

/* ── A small JSON reader: checks the text and takes one top-level string ── */

static const char *blanco(const char *p) {
    while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++;
    return p;
}

/* p at '"'; decodes into dst (cap > 0) when given; returns the end or NULL. */
static const char *cadena(const char *p, char *dst, size_t cap) {
    size_t n = 0;
    for (p++; *p != '"'; p++) {
        unsigned c = (unsigned char) *p;
        if (c < 0x20) return NULL;
        if (c == '\\') {
            p++;
            const char *simples = "\"\\/bfnrt", *valores = "\"\\/\b\f\n\r\t", *s = strchr(simples, *p);
            if (*p == 'u') {
                c = 0;
                for (int i = 1; i <= 4; i++) {
                    char h = p[i];
                    if (!((h >= '0' && h <= '9') || (h >= 'a' && h <= 'f') || (h >= 'A' && h <= 'F'))) return NULL;
                    c = c * 16 + (unsigned) (h <= '9' ? h - '0' : (h | 32) - 'a' + 10);
                }
                p += 4;
                char u[4];
                int l = c < 0x80 ? (u[0] = (char) c, 1) : c < 0x800 ? (u[0] = (char) (0xC0 | c >> 6), u[1] = (char) (0x80 | (c & 63)), 2)
                        : (u[0] = (char) (0xE0 | c >> 12), u[1] = (char) (0x80 | ((c >> 6) & 63)), u[2] = (char) (0x80 | (c & 63)), 3);
                for (int i = 0; i < l; i++) if (dst && n + 1 < cap) dst[n++] = u[i];
                continue;
            }
            if (!*p || !s) return NULL;
            c = (unsigned char) valores[s - simples];
        }
        if (dst && n + 1 < cap) dst[n++] = (char) c;
    }
    if (dst) dst[n] = 0;
    return p + 1;
}

static const char *valor(const char *p, int hondo) {
    p = blanco(p);
    if (hondo > 64) return NULL;
    if (*p == '"') return cadena(p, NULL, 0);
    if (*p == '{' || *p == '[') {
        char cierre = *p == '{' ? '}' : ']';
        p = blanco(p + 1);
        if (*p == cierre) return p + 1;
        for (;;) {
            if (cierre == '}') {
                if (*p != '"' || !(p = cadena(p, NULL, 0))) return NULL;
                p = blanco(p);
                if (*p++ != ':') return NULL;
            }
            if (!(p = valor(p, hondo + 1))) return NULL;
            p = blanco(p);
            if (*p == cierre) return p + 1;
            if (*p++ != ',') return NULL;
            p = blanco(p);
        }
    }
    if (!strncmp(p, "true", 4) || !strncmp(p, "null", 4)) return p + 4;
    if (!strncmp(p, "false", 5)) return p + 5;
    char *fin;
    strtod(p, &fin);
    return fin > p && (*p == '-' || (*p >= '0' && *p <= '9')) ? fin : NULL;
}

/* -1 when json isn't one object; else 1 when its top-level key holds a string (copied to dst), 0 if not. */
static int lee_cadena(const char *json, const char *clave, char *dst, size_t cap) {
    const char *p = blanco(json), *fin = valor(p, 0);
    if (!fin || *p != '{' || *blanco(fin)) return -1;
    char k[64];
    p = blanco(p + 1);
    while (*p == '"') {
        p = blanco(cadena(p, k, sizeof k)) + 1;
        p = blanco(p);
        if (!strcmp(k, clave) && *p == '"') return cadena(p, dst, cap) ? 1 : -1;
        p = blanco(valor(p, 0));
        if (*p == ',') p = blanco(p + 1);
    }
    return 0;
}

/*
 * The bots, one line each in <files dir>/nucleo/bots.txt (stubs/nucleo/bots.txt without an app), split by tabs:
 * testigo, personaje, start ms, end ms (0 = running), motivo_fin, level, potions, time limit s, the bot's settings JSON.
 */

typedef struct {
    char testigo[25], personaje[64], motivo[24];
    long long inicio, fin, pociones, limite_s;
    int nivel;
    char *ajustes;
} Bot;

static void ruta_bots(JNIEnv *env, char *ruta, size_t cap) {
    char *app = carpeta_app(env);
    if (app) {
        snprintf(ruta, cap, "%s/nucleo", app);
        mkdir(ruta, 0755);
        snprintf(ruta, cap, "%s/nucleo/bots.txt", app);
    } else snprintf(ruta, cap, "%s/bots.txt", carpeta_datos());
    free(app);
}

static Bot *lee_bots(JNIEnv *env, int *n) {
    char ruta[1100], *linea = NULL, *f[9];
    size_t cap = 0;
    ruta_bots(env, ruta, sizeof ruta);
    FILE *fich = fopen(ruta, "r");
    Bot *bots = NULL;
    *n = 0;
    while (fich && getline(&linea, &cap, fich) > 0) {
        linea[strcspn(linea, "\r\n")] = 0;
        char *l = linea;
        int k = 0;
        while (k < 9 && (f[k] = strsep(&l, "\t"))) k++;
        if (k < 9) continue;
        bots = realloc(bots, sizeof(Bot) * (size_t) (*n + 1));
        Bot *b = &bots[(*n)++];
        snprintf(b->testigo, sizeof b->testigo, "%s", f[0]);
        snprintf(b->personaje, sizeof b->personaje, "%s", f[1]);
        b->inicio = atoll(f[2]);
        b->fin = atoll(f[3]);
        snprintf(b->motivo, sizeof b->motivo, "%s", f[4]);
        b->nivel = atoi(f[5]);
        b->pociones = atoll(f[6]);
        b->limite_s = atoll(f[7]);
        b->ajustes = strdup(f[8]);
    }
    free(linea);
    if (fich) fclose(fich);
    return bots;
}

static void suelta_bots(Bot *bots, int n) {
    for (int i = 0; i < n; i++) free(bots[i].ajustes);
    free(bots);
}

/* Rewrites the file, dropping bots that ended more than two days ago; frees the list. */
static void guarda_bots(JNIEnv *env, Bot *bots, int n) {
    char ruta[1100], nueva[1200];
    ruta_bots(env, ruta, sizeof ruta);
    snprintf(nueva, sizeof nueva, "%s.nuevo", ruta);
    FILE *f = fopen(nueva, "w");
    long long viejo = ahora_ms() - 2 * 86400000LL;
    for (int i = 0; f && i < n; i++)
        if (!bots[i].fin || bots[i].fin > viejo)
            fprintf(f, "%s\t%s\t%lld\t%lld\t%s\t%d\t%lld\t%lld\t%s\n", bots[i].testigo, bots[i].personaje,
                    bots[i].inicio, bots[i].fin, bots[i].motivo, bots[i].nivel, bots[i].pociones,
                    bots[i].limite_s, bots[i].ajustes);
    if (f && !fclose(f)) rename(nueva, ruta);
    else registra("bots: no se pudo guardar %s", ruta);
    suelta_bots(bots, n);
}

static Bot *busca_bot(Bot *bots, int n, const char *testigo) {
    for (int i = 0; testigo && i < n; i++)
        if (!strcmp(bots[i].testigo, testigo)) return &bots[i];
    return NULL;
}

/* The play model: a mob every 12 s, a health potion every 6 mobs. */
#define SEG_MOB 12
#define MOBS_POCION 6

/* Ends the bot by itself once its time is up or its potions run out; 1 when it changed. */
static int acaba_solo(Bot *b, long long ahora) {
    if (b->fin) return 0;
    long long tiempo = b->inicio + b->limite_s * 1000, pociones = b->inicio + b->pociones * MOBS_POCION * SEG_MOB * 1000;
    long long fin = tiempo < pociones ? tiempo : pociones;
    if (ahora < fin) return 0;
    b->fin = fin;
    snprintf(b->motivo, sizeof b->motivo, "%s", fin == tiempo ? "tiempo" : "sin_pociones");
    registra("bot %s de %s: fin por %s", b->testigo, b->personaje, b->motivo);
    return 1;
}

static jstring motivo(JNIEnv *env, const char *m) {
    Buf b = {0};
    buf_add(&b, "{\"ok\":false,\"motivo\":");
    buf_str(&b, m);
    buf_add(&b, "}");
    return buf_java(env, &b);
}

static long long mayor(long long a, long long b) {
    return a > b ? a : b;
}

/* Setting bot_red=0: the bot server can't be reached. */
static int sin_red(JNIEnv *env) {
    return ajuste_num(env, "bot_red", 1) == 0;
}

NATIVO(jstring, botMovil)(JNIEnv *env, jclass cl, jstring jcomando) {
    char *json = texto(env, jcomando), nombre[64] = "", bloqueo[24];
    char *usuario = usuario_conectado();
    int nivel = 0, hay = json ? lee_cadena(json, "personaje", nombre, sizeof nombre) : -1;
    long long pociones = -1;
    char *p = nombre;
    while (*p == ' ') p++;
    memmove(nombre, p, strlen(p) + 1);
    for (size_t l = strlen(nombre); l && nombre[l - 1] == ' ';) nombre[--l] = 0;
    const char *m = sin_red(env) ? "sin_conexion" : !usuario ? "sin_autenticar" : hay < 0 ? "json_invalido" : !*nombre ? "sin_personaje"
            : !busca_personaje(usuario, nombre, &nivel, &pociones, bloqueo) ? "personaje_ajeno"
            : *bloqueo ? bloqueo : NULL;
    if (!m && pociones < 0) pociones = ajuste_num(env, "bot_pociones", 200);
    if (!m && pociones <= 0) m = "sin_pociones";
    jstring r;
    if (m) r = motivo(env, m);
    else {
        CIERRA();
        int n;
        Bot *bots = lee_bots(env, &n);
        long long ahora = ahora_ms();
        for (int i = 0; i < n; i++) {
            acaba_solo(&bots[i], ahora);
            if (!bots[i].fin && !strcasecmp(bots[i].personaje, nombre)) {
                bots[i].fin = ahora;
                strcpy(bots[i].motivo, "detenido");
            }
        }
        bots = realloc(bots, sizeof(Bot) * (size_t) (n + 1));
        Bot *b = &bots[n++];
        memset(b, 0, sizeof *b);
        aleatorio_hex(b->testigo, 24);
        snprintf(b->personaje, sizeof b->personaje, "%s", nombre);
        b->inicio = ahora;
        b->nivel = nivel;
        b->pociones = pociones;
        b->limite_s = ajuste_num(env, "bot_duracion_s", 6 * 3600);
        b->ajustes = strdup(json);
        for (char *c = b->ajustes; *c; c++) if (*c == '\n' || *c == '\r' || *c == '\t') *c = ' ';
        Buf o = {0};
        buf_add(&o, "{\"ok\":true,\"testigo\":");
        buf_str(&o, b->testigo);
        buf_add(&o, "}");
        registra("botMovil %s: testigo %s", nombre, b->testigo);
        guarda_bots(env, bots, n);
        ABRE();
        r = buf_java(env, &o);
    }
    if (m) registra("botMovil %s: %s", nombre, m);
    free(json);
    free(usuario);
    return r;
}

NATIVO(jstring, botConsulta)(JNIEnv *env, jclass cl, jstring jtestigo) {
    if (sin_red(env)) {
        Buf o = {0};
        buf_add(&o, "{\"ok\":false,\"error\":\"sin_conexion\"}");
        return buf_java(env, &o);
    }
    char *testigo = texto(env, jtestigo);
    long long nivel_max = ajuste_num(env, "servidor_nivel_max", 110);
    CIERRA();
    int n;
    Bot *bots = lee_bots(env, &n), *b = busca_bot(bots, n, testigo);
    long long ahora = ahora_ms();
    Buf o = {0};
    if (!b) buf_add(&o, "{\"ok\":true,\"existe\":false}");
    else {
        int cambio = acaba_solo(b, ahora);
        long long hasta = b->fin ? b->fin : ahora, e = (hasta - b->inicio) / 1000, mobs = e / SEG_MOB;
        long long centesimas = mobs * 500 / (b->nivel > 0 ? b->nivel : 1);   /* 5 % of a level per mob at level 1 */
        long long nivel = b->nivel + centesimas / 10000;
        if (nivel > nivel_max) nivel = mayor(nivel_max, b->nivel);
        long long ganados = nivel - b->nivel;
        long long hp_max = 400 + nivel * 60, mp_max = 300 + nivel * 40;
        buf_fmt(&o, "{\"ok\":true,\"existe\":true,\"estado\":\"%s\",\"motivo_fin\":", b->fin ? "Terminado" : "Activo");
        buf_str(&o, b->fin ? b->motivo : NULL);
        buf_add(&o, ",\"personaje\":");
        buf_str(&o, b->personaje);
        buf_fmt(&o, ",\"nivel\":%lld,\"exp_pct\":%.2f,\"niveles_ganados\":%lld,\"hasta_unix\":%lld,\"actualizado_unix\":%lld,"
                    "\"mobs\":%lld,\"oro\":%lld,\"objetos\":%lld,\"ahora\":{\"hp\":%lld,\"hp_max\":%lld,\"mp\":%lld,"
                    "\"mp_max\":%lld,\"pociones_vida\":%lld,\"pociones_mana\":%lld,\"pildoras\":%lld}}",
                nivel, (centesimas % 10000) / 100.0, ganados, (b->fin ? b->fin : b->inicio + b->limite_s * 1000) / 1000,
                hasta / 1000, mobs, mobs * (b->nivel * 3 + 20), mobs / 4, hp_max * (60 + e / 7 % 40) / 100, hp_max,
                mp_max * (50 + e / 11 % 50) / 100, mp_max, mayor(0, b->pociones - mobs / MOBS_POCION),
                mayor(0, b->pociones / 2 - mobs / 10), mayor(0, 30 - mobs / 40));
        if (cambio) {
            guarda_bots(env, bots, n);
            bots = NULL;
        }
    }
    if (bots) suelta_bots(bots, n);
    ABRE();
    free(testigo);
    return buf_java(env, &o);
}

NATIVO(jstring, botDetiene)(JNIEnv *env, jclass cl, jstring jtestigo) {
    if (sin_red(env)) return motivo(env, "sin_conexion");
    char *testigo = texto(env, jtestigo);
    CIERRA();
    int n;
    Bot *bots = lee_bots(env, &n), *b = busca_bot(bots, n, testigo);
    if (b && !acaba_solo(b, ahora_ms()) && !b->fin) {
        b->fin = ahora_ms();
        strcpy(b->motivo, "detenido");
        registra("botDetiene %s de %s", b->testigo, b->personaje);
    }
    int hallado = b != NULL;
    if (hallado) guarda_bots(env, bots, n);
    else suelta_bots(bots, n);
    ABRE();
    free(testigo);
    if (!hallado) return motivo(env, "testigo_invalido");
    Buf o = {0};
    buf_add(&o, "{\"ok\":true}");
    return buf_java(env, &o);
}
