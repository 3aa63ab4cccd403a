/* Stand-in for the native core libss_movil: the launcher's side of the game's server (log, accounts, client install, launch keys, updates, reports). */
#include "nucleo.h"

#include <dirent.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <unistd.h>

static jstring falla(JNIEnv *env, const char *error) {
    Buf b = {0};
    buf_add(&b, "{\"ok\":false,\"error\":");
    buf_str(&b, error);
    buf_add(&b, "}");
    return buf_java(env, &b);
}

static jstring bien(JNIEnv *env) {
    Buf b = {0};
    buf_add(&b, "{\"ok\":true}");
    return buf_java(env, &b);
}

/* ── Start-up, log, flags ─────────────────────────────────────────────── */

static int perfil_rastreado, en_pausa;
static double ultima_lat, ultima_lon;
static float ultima_precision;
static long long ultima_ubicacion_ms;

NATIVO(jstring, registroEn)(JNIEnv *env, jclass c, jstring ruta) {
    char *r = texto(env, ruta);
    if (!r || !*r) {
        free(r);
        return falla(env, "sin ruta");
    }
    int ok = registro_abre(r);
    registra("nucleo: registro en %s", r);
    jstring res = ok ? bien(env) : falla(env, strerror(errno));
    free(r);
    return res;
}

NATIVO(jstring, config)(JNIEnv *env, jclass c) {
    char *web = ajuste(env, "web", "https://launcher.example");
    Buf b = {0};
    buf_add(&b, "{\"ok\":true,\"web\":");
    buf_str(&b, web);
    buf_add(&b, "}");
    free(web);
    return buf_java(env, &b);
}

NATIVO(void, perfil)(JNIEnv *env, jclass c, jboolean rastreado) {
    CIERRA();
    perfil_rastreado = rastreado;
    ABRE();
    registra("perfil ultralow: %d", rastreado);
}

NATIVO(void, pausa)(JNIEnv *env, jclass c, jboolean fuera) {
    CIERRA();
    en_pausa = fuera;
    ABRE();
    registra("pausa: %d", fuera);
}

NATIVO(void, ubicacion)(JNIEnv *env, jclass c, jdouble lat, jdouble lon, jfloat precision) {
    CIERRA();
    ultima_lat = lat;
    ultima_lon = lon;
    ultima_precision = precision;
    ultima_ubicacion_ms = ahora_ms();
    ABRE();
    registra("ubicacion: %.2f, %.2f (precision %.0f m)", lat, lon, precision);
}

/* mkdir -p; 0 or errno. */
static int carpetas(const char *ruta) {
    char p[1024];
    snprintf(p, sizeof p, "%s", ruta);
    for (char *s = p + 1; *s; s++) {
        if (*s != '/') continue;
        *s = 0;
        if (mkdir(p, 0755) && errno != EEXIST) return errno;
        *s = '/';
    }
    return mkdir(p, 0755) && errno != EEXIST ? errno : 0;
}

/* Moves the .informe files of files/informes into the stand-in's outbox files/nucleo/enviados. */
NATIVO(jstring, subeInformes)(JNIEnv *env, jclass c) {
    char *app = carpeta_app(env), base[1024], origen[1100], destino[1100], de[1400], a[1400];
    if (app) snprintf(base, sizeof base, "%s", app);
    else if (registro_ruta()) {
        snprintf(base, sizeof base, "%s", registro_ruta());
        char *barra = strrchr(base, '/');
        if (barra) *barra = 0;
    } else base[0] = 0;
    free(app);
    if (!base[0]) return falla(env, "sin carpeta de la app");
    snprintf(origen, sizeof origen, "%s/informes", base);
    snprintf(destino, sizeof destino, "%s/nucleo/enviados", base);
    int n = 0;
    CIERRA();
    DIR *d = opendir(origen);
    struct dirent *e;
    while (d && (e = readdir(d))) {
        size_t l = strlen(e->d_name);
        if (l <= 8 || strcmp(e->d_name + l - 8, ".informe")) continue;
        if (carpetas(destino)) break;
        snprintf(de, sizeof de, "%s/%s", origen, e->d_name);
        snprintf(a, sizeof a, "%s/%s", destino, e->d_name);
        if (rename(de, a) == 0) n++;
        else registra("subeInformes: %s: %s", e->d_name, strerror(errno));
    }
    if (d) closedir(d);
    ABRE();
    registra("subeInformes: %d enviados", n);
    Buf b = {0};
    buf_fmt(&b, "{\"ok\":true,\"enviados\":%d}", n);
    return buf_java(env, &b);
}

/* ── Accounts ─────────────────────────────────────────────────────────── */

typedef struct {
    char nombre[64], faccion[16], region[64];
    int nivel, hay_region, hay_oro;
    long long oro, pociones;
} Pj;

typedef struct {
    char usuario[64], clave[128], estado[24];
    long long silk;
    Pj pj[16];
    int npj;
} Cuenta;

static char *conectado;

/* Splits l at '|' in place, keeping empty fields. */
static int trocea(char *l, char **campos, int max) {
    int n = 0;
    char *s;
    while (n < max && (s = strsep(&l, "|"))) campos[n++] = s;
    return n;
}

static Cuenta *lee_cuentas(int *n) {
    char ruta[1024], linea[1024], *f[8];
    snprintf(ruta, sizeof ruta, "%s/cuentas.txt", carpeta_datos());
    FILE *fich = fopen(ruta, "r");
    Cuenta *cs = NULL;
    *n = 0;
    while (fich && fgets(linea, sizeof linea, fich)) {
        linea[strcspn(linea, "\r\n")] = 0;
        int k = trocea(linea, f, 8);
        if (k >= 5 && !strcmp(f[0], "cuenta")) {
            cs = realloc(cs, sizeof(Cuenta) * (size_t) (*n + 1));
            Cuenta *c = &cs[(*n)++];
            memset(c, 0, sizeof *c);
            snprintf(c->usuario, sizeof c->usuario, "%s", f[1]);
            snprintf(c->clave, sizeof c->clave, "%s", f[2]);
            snprintf(c->estado, sizeof c->estado, "%s", f[3]);
            c->silk = atoll(f[4]);
        } else if (k >= 7 && !strcmp(f[0], "pj") && *n && cs[*n - 1].npj < 16) {
            Cuenta *c = &cs[*n - 1];
            Pj *p = &c->pj[c->npj++];
            snprintf(p->nombre, sizeof p->nombre, "%s", f[1]);
            p->nivel = atoi(f[2]);
            snprintf(p->faccion, sizeof p->faccion, "%s", f[3]);
            snprintf(p->region, sizeof p->region, "%s", f[4]);
            p->hay_region = *f[4] != 0;
            p->oro = atoll(f[5]);
            p->hay_oro = *f[5] != 0;
            p->pociones = *f[6] ? atoll(f[6]) : -1;
        }
    }
    if (fich) fclose(fich);
    return cs;
}

static Cuenta *busca_cuenta(Cuenta *cs, int n, const char *usuario) {
    for (int i = 0; usuario && i < n; i++)
        if (!strcasecmp(cs[i].usuario, usuario)) return &cs[i];
    return NULL;
}

char *usuario_conectado(void) {
    CIERRA();
    char *u = conectado ? strdup(conectado) : NULL;
    ABRE();
    return u;
}

int busca_personaje(const char *usuario, char nombre[64], int *nivel, long long *pociones, char bloqueo[24]) {
    int n, hallado = 0;
    Cuenta *cs = lee_cuentas(&n);
    for (int i = 0; i < n && !hallado; i++) {
        if (usuario && strcasecmp(cs[i].usuario, usuario)) continue;
        for (int j = 0; j < cs[i].npj && !hallado; j++) {
            if (strcasecmp(cs[i].pj[j].nombre, nombre)) continue;
            hallado = 1;
            snprintf(nombre, 64, "%s", cs[i].pj[j].nombre);
            *nivel = cs[i].pj[j].nivel;
            *pociones = cs[i].pj[j].pociones;
            snprintf(bloqueo, 24, "%s", strncmp(cs[i].estado, "bloqueada", 9) ? "" : cs[i].estado);
        }
    }
    free(cs);
    return hallado;
}

NATIVO(jstring, login)(JNIEnv *env, jclass cl, jstring jcuenta, jstring jclave, jstring japarato) {
    char *u = texto(env, jcuenta), *p = texto(env, jclave), *aparato = texto(env, japarato);
    int n;
    Cuenta *cs = lee_cuentas(&n), *c = busca_cuenta(cs, n, u);
    const char *error = !c || !p || strcmp(c->clave, p) ? "credenciales"
            : !strncmp(c->estado, "bloqueada", 9) ? c->estado : NULL;
    registra("login %s desde %s: %s", u ? u : "-", aparato ? aparato : "-", error ? error : "ok");
    jstring r;
    if (error) r = falla(env, error);
    else {
        CIERRA();
        free(conectado);
        conectado = strdup(c->usuario);
        ABRE();
        char *transporte = ajuste(env, "transporte", "tcp");
        Buf b = {0};
        buf_add(&b, "{\"ok\":true,\"cuenta\":");
        buf_str(&b, c->usuario);
        buf_add(&b, ",\"transporte\":");
        buf_str(&b, transporte);
        buf_add(&b, ",\"personajes\":[");
        for (int i = 0; i < c->npj; i++) {
            buf_add(&b, i ? ",{\"nombre\":" : "{\"nombre\":");
            buf_str(&b, c->pj[i].nombre);
            buf_fmt(&b, ",\"nivel\":%d}", c->pj[i].nivel);
        }
        buf_add(&b, "]}");
        free(transporte);
        r = buf_java(env, &b);
    }
    free(cs);
    free(u);
    free(p);
    free(aparato);
    return r;
}

/* A numeric setting as a JSON number (non-numbers give 0). */
static void numero(JNIEnv *env, Buf *b, const char *clave, const char *defecto) {
    char *v = ajuste(env, clave, defecto), *fin;
    double d = strtod(v, &fin);
    buf_fmt(b, "%.10g", *v && !*fin ? d : 0.0);
    free(v);
}

NATIVO(jstring, cuenta)(JNIEnv *env, jclass cl, jstring jcuenta, jstring jclave) {
    char *u = texto(env, jcuenta), *p = texto(env, jclave);
    int n;
    Cuenta *cs = lee_cuentas(&n), *c = busca_cuenta(cs, n, u);
    jstring r;
    if (!c || !p || strcmp(c->clave, p)) r = falla(env, "credenciales");
    else {
        Buf b = {0};
        buf_add(&b, "{\"ok\":true,\"personajes\":[");
        for (int i = 0; i < c->npj; i++) {
            Pj *j = &c->pj[i];
            buf_add(&b, i ? ",{\"nombre\":" : "{\"nombre\":");
            buf_str(&b, j->nombre);
            buf_fmt(&b, ",\"nivel\":%d,\"faccion\":", j->nivel);
            buf_str(&b, j->faccion);
            buf_add(&b, ",\"region\":");
            buf_str(&b, j->hay_region ? j->region : NULL);
            if (j->hay_oro) buf_fmt(&b, ",\"oro\":%lld}", j->oro);
            else buf_add(&b, ",\"oro\":null}");
        }
        buf_fmt(&b, "],\"silk\":{\"total\":%lld}", c->silk);
        char *estado = ajuste(env, "servidor_estado", "online"), *mensaje = ajuste(env, "servidor_mensaje", "");
        /* An empty server state means the server's facts are unknown: no servidor. */
        if (*estado) {
            buf_add(&b, ",\"servidor\":{\"estado\":");
            buf_str(&b, estado);
            buf_add(&b, ",\"conectados\":");
            numero(env, &b, "servidor_conectados", "0");
            buf_add(&b, ",\"mensaje\":");
            buf_str(&b, mensaje);
            buf_add(&b, ",\"exp\":");
            numero(env, &b, "servidor_exp", "1");
            buf_add(&b, ",\"drop\":");
            numero(env, &b, "servidor_drop", "1");
            buf_add(&b, ",\"oro\":");
            numero(env, &b, "servidor_oro", "1");
            buf_add(&b, ",\"nivel_max\":");
            numero(env, &b, "servidor_nivel_max", "110");
            buf_add(&b, "}");
        }
        buf_add(&b, "}");
        free(estado);
        free(mensaje);
        r = buf_java(env, &b);
    }
    free(cs);
    free(u);
    free(p);
    return r;
}

NATIVO(jstring, cierra)(JNIEnv *env, jclass cl) {
    CIERRA();
    char *u = conectado;
    conectado = NULL;
    ABRE();
    registra("cierra: %s", u ? u : "sin sesion");
    jstring r = u ? bien(env) : falla(env, "sin_autenticar");
    free(u);
    return r;
}

/* ── The client's files ───────────────────────────────────────────────── */

static void le32(unsigned char *p, unsigned v) {
    p[0] = (unsigned char) v, p[1] = (unsigned char) (v >> 8), p[2] = (unsigned char) (v >> 16), p[3] = (unsigned char) (v >> 24);
}

static unsigned char *lee_fichero(const char *ruta, long *tam) {
    FILE *f = fopen(ruta, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    *tam = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *d = *tam >= 0 && *tam < (1L << 26) ? malloc((size_t) *tam + 1) : NULL;
    if (d && fread(d, 1, (size_t) *tam, f) != (size_t) *tam) *tam = 0;
    fclose(f);
    return d;
}

/* Value size of an option id, as ConfigCliente walks setting/SROptionSet.dat; 0 = unknown. */
static int tamano_opcion(int id) {
    if ((id >= 1 && id <= 15) || (id >= 101 && id <= 115)) return 2;
    if (id == 501 || id == 502 || id == 601 || id == 602) return 1;
    if (id == 503 || id == 504 || id == 603 || id == 604 || (id >= 1001 && id <= 1003)) return 4;
    if (id >= 1004 && id <= 1006) return 1;
    return 0;
}

static const int OPCIONES[] = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 101, 102, 103, 104, 105, 106, 107,
        108, 109, 110, 111, 112, 113, 114, 115, 501, 502, 503, 504, 601, 602, 603, 604, 1001, 1002, 1003, 1004, 1005, 1006};
#define N_OPCIONES ((int) (sizeof OPCIONES / sizeof OPCIONES[0]))

/* Checks a client file; NULL when sound, else what is wrong. */
static const char *revisa(const char *dir, const char *nombre) {
    char ruta[1200];
    long tam = 0;
    snprintf(ruta, sizeof ruta, "%s/%s", dir, nombre);
    unsigned char *d = lee_fichero(ruta, &tam);
    const char *mal = NULL;
    if (!d) mal = "falta";
    else if (!strcmp(nombre, "ss-session.exe")) mal = tam >= 2 && d[0] == 'M' && d[1] == 'Z' ? NULL : "no es un ejecutable";
    else if (!strcmp(nombre, "silkcfg.dat")) {
        int v = tam >= 4 ? (int) (d[0] | d[1] << 8 | d[2] << 16 | (unsigned) d[3] << 24) : 0;
        mal = tam < 16 ? "demasiado corto" : v < 1 || v > 3 ? "version desconocida" : NULL;
    } else {
        long pos = 9;
        int entradas = 0;
        while (!mal && pos < tam - 1) {
            int id = pos + 4 <= tam ? d[pos] | d[pos + 1] << 8 : 0, t = tamano_opcion(id);
            if (!t || pos + 4 + t > tam) mal = "entradas rotas";
            pos += 4 + t;
            entradas++;
        }
        if (!mal && entradas != N_OPCIONES) mal = "incompleto";
    }
    free(d);
    return mal;
}

/* Writes the file through a .parte beside it; NULL or a malloc'd error. */
static char *escribe(const char *ruta, const unsigned char *datos, size_t n) {
    char parte[1300], *error = NULL;
    snprintf(parte, sizeof parte, "%s.parte", ruta);
    FILE *f = fopen(parte, "wb");
    int ok = f && fwrite(datos, 1, n, f) == n;
    int e = errno;
    if (f && fclose(f)) ok = 0, e = errno;
    if (ok && rename(parte, ruta)) ok = 0, e = errno;
    if (!ok) {
        Buf b = {0};
        const char *nombre = strrchr(ruta, '/');
        buf_fmt(&b, "%s: %s (os error %d)", nombre ? nombre + 1 : ruta, strerror(e), e);
        error = b.p;
        unlink(parte);
    }
    return error;
}

/* 1 when ss-session.exe is missing or was written for another pack than paquete. */
static int de_otro_paquete(const char *dir, const char *paquete) {
    char ruta[1200], marca[32];
    long tam = 0;
    snprintf(ruta, sizeof ruta, "%s/ss-session.exe", dir);
    snprintf(marca, sizeof marca, "pack %s\n", paquete);
    unsigned char *d = lee_fichero(ruta, &tam);
    if (d) d[tam] = 0;
    int otro = !d || !strstr((char *) d, marca);
    free(d);
    return otro;
}

/* 1 when the client in dir holds every file of the pack, sound. */
static int cliente_entero(const char *dir, const char *paquete) {
    return !revisa(dir, "ss-session.exe") && !revisa(dir, "silkcfg.dat") && !revisa(dir, "setting/SROptionSet.dat")
            && !de_otro_paquete(dir, paquete);
}

/* Writes each client file that is missing, damaged or of another pack; NULL or a malloc'd error. */
static char *escribe_cliente(const char *dir, const char *paquete) {
    char ruta[1200], *error = NULL;
    int e;
    snprintf(ruta, sizeof ruta, "%s/setting", dir);
    if ((e = carpetas(ruta))) {
        Buf b = {0};
        buf_fmt(&b, "%s: %s (os error %d)", dir, strerror(e), e);
        return b.p;
    }
    if (revisa(dir, "ss-session.exe") || de_otro_paquete(dir, paquete)) {
        char exe[128];
        int n = snprintf(exe, sizeof exe, "MZ\nSand & Steel session (stand-in), pack %s\n", paquete);
        snprintf(ruta, sizeof ruta, "%s/ss-session.exe", dir);
        error = escribe(ruta, (unsigned char *) exe, (size_t) n);
    }
    if (!error && revisa(dir, "silkcfg.dat")) {
        unsigned char cfg[24] = {0};
        le32(cfg, 3);          /* format version */
        le32(cfg + 8, 800);    /* width */
        le32(cfg + 12, 600);   /* height */
        snprintf(ruta, sizeof ruta, "%s/silkcfg.dat", dir);
        error = escribe(ruta, cfg, sizeof cfg);
    }
    if (!error && revisa(dir, "setting/SROptionSet.dat")) {
        unsigned char op[9 + N_OPCIONES * 8], *p = op + 9;
        memcpy(op, "SSOPT", 5);
        le32(op + 5, N_OPCIONES);
        for (int i = 0; i < N_OPCIONES; i++) {
            int id = OPCIONES[i], t = tamano_opcion(id);
            unsigned v = id == 503 || id == 603 ? 800 : id == 504 || id == 604 ? 600 : id >= 1001 && id <= 1003 ? 80
                    : id == 501 || id == 601 ? 3 : 1;
            memset(p, 0, 4);
            p[0] = (unsigned char) id, p[1] = (unsigned char) (id >> 8);
            unsigned char val[4];
            le32(val, v);
            if (t == 2) val[1] = val[0];
            memcpy(p + 4, val, (size_t) t);
            p += 4 + t;
        }
        snprintf(ruta, sizeof ruta, "%s/setting/SROptionSet.dat", dir);
        error = escribe(ruta, op, (size_t) (p - op));
    }
    return error;
}

/* ── Install job ──────────────────────────────────────────────────────── */

static struct {
    int hay, en_curso, terminado, paso, pasos;
    char *dir, *error, tipo[16], paquete[8];
    long long hecho, total;
    const char *fase;
} inst;

NATIVO(jstring, instala)(JNIEnv *env, jclass cl, jstring jdir, jstring jtipo, jstring jpaquete) {
    char *dir = texto(env, jdir), *tipo = texto(env, jtipo), *paquete = texto(env, jpaquete);
    const char *error = NULL;
    if (!dir || !*dir) error = "sin carpeta";
    else if (!tipo || (strcmp(tipo, "local") && strcmp(tipo, "binarios") && strcmp(tipo, "completo") && strcmp(tipo, "reparar")))
        error = "tipo desconocido";
    else if (!paquete || (strcmp(paquete, "d12") && strcmp(paquete, "hd"))) error = "paquete desconocido";
    CIERRA();
    if (!error && inst.en_curso) error = "instalacion_en_curso";
    if (!error) {
        free(inst.dir);
        free(inst.error);
        memset(&inst, 0, sizeof inst);
        inst.hay = inst.en_curso = 1;
        inst.dir = strdup(dir);
        snprintf(inst.tipo, sizeof inst.tipo, "%s", tipo);
        snprintf(inst.paquete, sizeof inst.paquete, "%s", paquete);
        inst.pasos = (int) ajuste_num(env, "instala_pasos", 6);
        if (inst.pasos < 1) inst.pasos = 1;
        inst.total = !strcmp(tipo, "binarios") || !strcmp(tipo, "local") ? ajuste_num(env, "tam_binarios", 350000000)
                : !strcmp(paquete, "hd") ? ajuste_num(env, "tam_hd", 18000000000LL) : ajuste_num(env, "tam_d12", 4500000000LL);
        inst.fase = "manifest";
    }
    ABRE();
    registra("instala %s %s en %s: %s", tipo ? tipo : "-", paquete ? paquete : "-", dir ? dir : "-", error ? error : "ok");
    free(dir);
    free(tipo);
    free(paquete);
    return error ? falla(env, error) : bien(env);
}

static void termina(const char *error) {
    inst.en_curso = 0;
    inst.terminado = 1;
    inst.error = error ? strdup(error) : NULL;
    registra("instalacion %s: %s", inst.tipo, error ? error : "terminada");
}

/* Free bytes where dir is or would be. */
static long long libres(const char *dir) {
    char p[1024];
    struct statvfs s;
    snprintf(p, sizeof p, "%s", dir);
    while (statvfs(p, &s)) {
        char *barra = strrchr(p, '/');
        if (!barra || barra == p) return statvfs("/", &s) ? -1 : (long long) s.f_bavail * (long long) s.f_frsize;
        *barra = 0;
    }
    return (long long) s.f_bavail * (long long) s.f_frsize;
}

/* Each poll moves the job on: manifest, blocks or binaries, instalando (files written), then done.
 * A client that the manifest finds whole ends the job there, unless it is a repair. */
NATIVO(jstring, estado)(JNIEnv *env, jclass cl) {
    CIERRA();
    if (inst.en_curso) {
        inst.paso++;
        if (inst.paso == 1 && strcmp(inst.tipo, "reparar") && cliente_entero(inst.dir, inst.paquete)) {
            registra("instala: el cliente del paquete %s ya está entero", inst.paquete);
            termina(NULL);
        } else if (inst.paso == 1) {
            long long falta = ajuste_num(env, "espacio_necesario", 64LL << 20), hay = libres(inst.dir);
            if (hay >= 0 && hay < falta) {
                registra("instala: %lld bytes libres, hacen falta %lld", hay, falta);
                termina("no space left on device (os error 28)");
            }
        } else if (inst.paso <= inst.pasos + 1) {
            inst.fase = !strcmp(inst.tipo, "binarios") || !strcmp(inst.tipo, "local") ? "binaries" : "blocks";
            inst.hecho = inst.total * (inst.paso - 1) / inst.pasos;
        } else if (inst.paso == inst.pasos + 2) {
            inst.fase = "instalando";
            char *error = escribe_cliente(inst.dir, inst.paquete);
            if (error) termina(error);
            free(error);
        } else termina(NULL);
    }
    Buf b = {0};
    buf_fmt(&b, "{\"ok\":true,\"en_curso\":%s,\"terminado\":%s,\"fase\":", inst.en_curso ? "true" : "false",
            inst.terminado ? "true" : "false");
    buf_str(&b, inst.hay ? inst.fase : "");
    buf_fmt(&b, ",\"hecho\":%lld,\"total\":%lld,\"tipo\":", inst.hecho, inst.paso > 1 ? inst.total : 0);
    buf_str(&b, inst.tipo);
    buf_add(&b, ",\"paquete\":");
    buf_str(&b, inst.paquete);
    buf_add(&b, ",\"error\":");
    buf_str(&b, inst.error);
    buf_add(&b, "}");
    ABRE();
    return buf_java(env, &b);
}

NATIVO(jstring, prepara)(JNIEnv *env, jclass cl, jstring jdir) {
    char *dir = texto(env, jdir);
    const char *nombres[] = {"ss-session.exe", "silkcfg.dat"}, *mal = NULL, *cual = NULL;
    for (int i = 0; dir && i < 2 && !mal; i++) mal = revisa(dir, cual = nombres[i]);
    CIERRA();
    int instalando = inst.en_curso;
    ABRE();
    /* The launch keys come from the server: one that isn't online (servidor_estado) hands out none. */
    char *servidor = ajuste(env, "servidor_estado", "online");
    int abierto = !strcasecmp(servidor, "online");
    free(servidor);
    jstring r;
    if (!dir) r = falla(env, "datos_ilegibles: sin carpeta del cliente");
    else if (mal) {
        Buf e = {0};
        buf_fmt(&e, "datos_ilegibles: %s %s", cual, mal);
        r = falla(env, e.p);
        free(e.p);
    } else if (instalando) r = falla(env, "instalacion_en_curso");
    else if (!abierto) r = falla(env, "servidor_cerrado");
    else {
        char clave[17], token[33];
        aleatorio_hex(clave, 16);
        aleatorio_hex(token, 32);
        Buf b = {0};
        buf_fmt(&b, "{\"ok\":true,\"clave\":\"%s\",\"token\":\"%s\"}", clave, token);
        r = buf_java(env, &b);
    }
    registra("prepara %s: %s %s", dir ? dir : "-", mal ? cual : "cliente",
             mal ? mal : instalando ? "en curso" : abierto ? "ok" : "servidor cerrado");
    free(dir);
    return r;
}

/* ── App update ───────────────────────────────────────────────────────── */

static struct {
    FILE *f;
    int terminado;
    long long hecho, total, trozo;
    char *error, *version;
} apk;

NATIVO(jstring, actualizacion)(JNIEnv *env, jclass cl) {
    long long codigo = ajuste_num(env, "actualizacion_codigo", 0);
    Buf b = {0};
    buf_fmt(&b, "{\"ok\":true,\"codigo\":%lld", codigo > 0 ? codigo : 0);
    if (codigo > 0) {
        char *version = ajuste(env, "actualizacion_version", ""), *notas = ajuste(env, "actualizacion_notas", "");
        buf_add(&b, ",\"version\":");
        buf_str(&b, version);
        buf_add(&b, ",\"notas\":");
        buf_str(&b, notas);
        buf_fmt(&b, ",\"tam\":%lld", ajuste_num(env, "actualizacion_tam", 8388608));
        free(version);
        free(notas);
    }
    buf_add(&b, "}");
    return buf_java(env, &b);
}

NATIVO(jstring, bajaApk)(JNIEnv *env, jclass cl, jstring jruta) {
    char *ruta = texto(env, jruta), carpeta[1024];
    const char *error = NULL;
    int e = 0;
    CIERRA();
    if (!ruta || !*ruta) error = "sin ruta";
    else if (apk.f) error = "descarga_en_curso";
    else if (ajuste_num(env, "actualizacion_codigo", 0) <= 0) error = "sin_actualizacion";
    else {
        snprintf(carpeta, sizeof carpeta, "%s", ruta);
        char *barra = strrchr(carpeta, '/');
        if (barra && barra != carpeta) *barra = 0, e = carpetas(carpeta);
        apk.f = e ? NULL : fopen(ruta, "wb");
        if (!apk.f) error = strerror(e ? e : errno);
    }
    if (!error) {
        free(apk.error);
        free(apk.version);
        apk.error = NULL;
        apk.terminado = 0;
        apk.hecho = 0;
        apk.total = ajuste_num(env, "actualizacion_tam", 8388608);
        long long pasos = ajuste_num(env, "apk_pasos", 5);
        apk.trozo = apk.total / (pasos > 0 ? pasos : 1) + 1;
        apk.version = ajuste(env, "actualizacion_version", "");
    }
    registra("bajaApk %s: %s", ruta ? ruta : "-", error ? error : "ok");
    jstring r = error ? falla(env, error) : bien(env);
    ABRE();
    free(ruta);
    return r;
}

/* Each poll writes the next piece of the placeholder APK; the poll after the last piece ends it. */
NATIVO(jstring, estadoApk)(JNIEnv *env, jclass cl) {
    CIERRA();
    if (apk.f && apk.hecho >= apk.total) {
        if (fclose(apk.f) && !apk.error) apk.error = strdup(strerror(errno));
        apk.f = NULL;
        apk.terminado = 1;
        registra("bajaApk: %s", apk.error ? apk.error : "terminada");
    } else if (apk.f) {
        char bloque[4096];
        int n = snprintf(bloque, sizeof bloque, "Sand & Steel update %s (stand-in)\n", apk.version);
        for (int i = n; i < (int) sizeof bloque; i++) bloque[i] = bloque[i % n];
        long long hasta = apk.hecho + apk.trozo < apk.total ? apk.hecho + apk.trozo : apk.total;
        while (apk.hecho < hasta) {
            size_t t = hasta - apk.hecho < (long long) sizeof bloque ? (size_t) (hasta - apk.hecho) : sizeof bloque;
            if (fwrite(bloque, 1, t, apk.f) != t) {
                apk.error = strdup(strerror(errno));
                fclose(apk.f);
                apk.f = NULL;
                apk.terminado = 1;
                break;
            }
            apk.hecho += (long long) t;
        }
    }
    Buf b = {0};
    buf_fmt(&b, "{\"ok\":true,\"hecho\":%lld,\"total\":%lld,\"terminado\":%s,\"error\":", apk.hecho, apk.total,
            apk.terminado || !apk.total ? "true" : "false");
    buf_str(&b, apk.terminado ? apk.error : apk.total ? NULL : "sin_descarga");
    buf_add(&b, "}");
    ABRE();
    return buf_java(env, &b);
}
