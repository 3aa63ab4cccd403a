/* Stand-in for the running game's chat, fortress-war board, party and voice room: chat, ftw, party, voz. */
#include <stdio.h>
#include <string.h>

#include "nucleo.h"
#include "mando.h"

/* One beat every ms milliseconds or every k calls, whichever comes first. */
typedef struct {
    long long en;
    int n;
} Pulso;

static int late(Pulso *p, long long ms, int k) {
    long long t = ahora_ms();
    if (!p->en) p->en = t;
    if (++p->n < k && t - p->en < ms) return 0;
    p->n = 0;
    p->en = t;
    return 1;
}

static unsigned azar(unsigned *s) {
    *s = *s * 1103515245u + 12345u;
    return *s >> 16;
}

/* ---- chat: numbered lines, the last LINEAS kept ---- */

#define LINEAS 128

static struct {
    long long n;
    int canal, propia;
    char remitente[64], texto[1024];
} lineas[LINEAS];
static long long proxima = 1;
static Pulso pulsoChat;
static int ajena;

/* Other players' lines while in the world, one every "chat_ms" ms or "chat_sondeos" polls. */
static const struct { int canal; const char *de, *texto; } AJENAS[] = {
    {1, "Amira", "Anyone selling HP potions?"},
    {4, "Tariq", "Meet at the Red Canyon gate."},
    {2, "Nadia", "Hi! Want to join us for the tower?"},
    {5, "Kestrel", "Guild war tonight, be ready."},
    {11, "Bashir", "Union meeting after the siege."},
    {7, "", "The fortress war begins in 10 minutes."}};

static void agrega(int canal, const char *de, const char *texto, int propia) {
    int i = (int) (proxima % LINEAS);
    lineas[i].n = proxima++;
    lineas[i].canal = canal;
    lineas[i].propia = propia;
    snprintf(lineas[i].remitente, sizeof lineas[i].remitente, "%s", de);
    snprintf(lineas[i].texto, sizeof lineas[i].texto, "%s", texto);
}

/* The player's line; a whisper keeps its recipient as the sender field. */
void charla_propia(int canal, const char *a, const char *texto) {
    agrega(canal, canal == 2 ? a : mando_personaje(), texto, 1);
}

/* Another player's line, from ventanas.c. */
void charla_ajena(int canal, const char *de, const char *texto) {
    CIERRA();
    agrega(canal, de, texto, 0);
    ABRE();
}

NATIVO(jstring, chat)(JNIEnv *env, jclass c, jlong desde) {
    long long cadaMs = ajuste_num(env, "chat_ms", 4000), cadaSondeos = ajuste_num(env, "chat_sondeos", 25);
    Buf b = {0};
    CIERRA();
    if (mando_en_mundo() && late(&pulsoChat, cadaMs, (int) cadaSondeos)) {
        int k = ajena++ % (int) (sizeof AJENAS / sizeof *AJENAS);
        agrega(AJENAS[k].canal, AJENAS[k].de, AJENAS[k].texto, 0);
    }
    long long primera = proxima > LINEAS ? proxima - LINEAS : 1;
    buf_add(&b, "{\"lineas\":[");
    for (long long i = desde > primera ? desde : primera, n = 0; i < proxima; i++) {
        int k = (int) (i % LINEAS);
        buf_fmt(&b, "%s{\"canal\":%d,\"remitente\":", n++ ? "," : "", lineas[k].canal);
        buf_str(&b, lineas[k].remitente);
        buf_add(&b, ",\"texto\":");
        buf_str(&b, lineas[k].texto);
        buf_fmt(&b, ",\"propia\":%s}", lineas[k].propia ? "true" : "false");
    }
    buf_fmt(&b, "],\"siguiente\":%lld}", proxima);
    ABRE();
    return buf_java(env, &b);
}

/* ---- fortress war: runs while the setting "ftw" is 1 (from its rise, for 20 minutes) ---- */

static const char *CLANES[] = {"Iron Wolves", "Red Dawn", "Sand Vipers", "Golden Oath"};

static struct {
    int activa, antes, suscrita;
    long long version, fin;
    long puntos[4];
    Pulso pulso;
    unsigned semilla;
} guerra = {.version = 1, .semilla = 7};

NATIVO(jstring, ftw)(JNIEnv *env, jclass c, jlong version) {
    int on = ajuste_num(env, "ftw", 0) != 0;
    Buf b = {0};
    CIERRA();
    long long t = ahora_ms();
    if (on && !guerra.antes) {
        guerra.activa = 1;
        guerra.fin = t + 20 * 60000;
        memset(guerra.puntos, 0, sizeof guerra.puntos);
        guerra.version++;
        registra("[nucleo] fortress war started");
    }
    guerra.antes = on;
    if (guerra.activa && (!on || t >= guerra.fin)) {
        guerra.activa = 0;
        guerra.version++;
    }
    if (guerra.activa && late(&guerra.pulso, 2000, 8)) {
        guerra.puntos[azar(&guerra.semilla) % 4] += 5 + azar(&guerra.semilla) % 10;
        guerra.version++;
    }
    if (version != guerra.version) {
        buf_fmt(&b, "{\"version\":%lld", guerra.version);
        if (guerra.activa && guerra.suscrita) {
            int orden[4] = {0, 1, 2, 3};
            for (int i = 1; i < 4; i++)
                for (int j = i; j > 0 && guerra.puntos[orden[j]] > guerra.puntos[orden[j - 1]]; j--) {
                    int x = orden[j];
                    orden[j] = orden[j - 1];
                    orden[j - 1] = x;
                }
            buf_fmt(&b, ",\"reloj\":%lld,\"marcador\":{\"primero\":%ld,\"segundo\":%ld,\"filas\":[",
                    guerra.fin - t, guerra.puntos[orden[0]], guerra.puntos[orden[1]]);
            for (int i = 0; i < 4; i++) {
                buf_fmt(&b, "%s{\"equipo\":%d,\"puntos\":%ld,\"nombre\":", i ? "," : "", orden[i],
                        guerra.puntos[orden[i]]);
                buf_str(&b, CLANES[orden[i]]);
                buf_add(&b, "}");
            }
            buf_add(&b, "]}");
        }
        buf_add(&b, "}");
    }
    ABRE();
    return b.p ? buf_java(env, &b) : (*env)->NewStringUTF(env, "");
}

/* ---- party: the character is in one while the setting "party" is 1 or ventanas.c's party has it ---- */

static const struct { long id; int nivel; const char *nombre; } ALIADOS[] = {
    {501, 31, "Tariq"}, {502, 28, "Amira"}, {503, 26, "Kestrel"}};
#define N_ALIADOS 3

static struct {
    int dentro, suscrita, voz, habla;
    long long version;
    long slot;
    int vida[N_ALIADOS], mana[N_ALIADOS];
    Pulso pulso;
    unsigned semilla;
} grupo = {.version = 1, .vida = {900, 640, 1000}, .mana = {700, 820, 450}, .habla = -1, .semilla = 3};

/* A step of -100..+99 thousandths, kept within 100..1000. */
static int deriva(int v, unsigned r) {
    v += (int) (r % 200) - 100;
    return v < 100 ? 100 : v > 1000 ? 1000 : v;
}

int charla_elige_aliado(long id) {
    for (int i = 0; grupo.dentro && i < N_ALIADOS; i++) {
        if (ALIADOS[i].id != id) continue;
        grupo.slot = id;
        grupo.version++;
        return 1;
    }
    return 0;
}

void charla_suscribe(int que) {
    if (que == 30) guerra.suscrita = 1, guerra.version++;
    else grupo.suscrita = 1, grupo.version++;
}

void charla_reinicia(void) {
    guerra.suscrita = grupo.suscrita = grupo.voz = 0;
    grupo.habla = -1;
    guerra.version++;
    grupo.version++;
}

NATIVO(jstring, party)(JNIEnv *env, jclass c, jlong version) {
    int on = ajuste_num(env, "party", 0) != 0 || ventanas_en_party();
    Buf b = {0};
    CIERRA();
    if (on != grupo.dentro) {
        grupo.dentro = on;
        grupo.slot = 0;
        grupo.version++;
    }
    if (on && late(&grupo.pulso, 1000, 10)) {
        /* Health and mana drift; with the voice on, one ally talks at a time. */
        int i = (int) (azar(&grupo.semilla) % N_ALIADOS);
        grupo.vida[i] = deriva(grupo.vida[i], azar(&grupo.semilla));
        grupo.mana[i] = deriva(grupo.mana[i], azar(&grupo.semilla));
        grupo.habla = grupo.voz ? (grupo.habla + 1) % N_ALIADOS : -1;
        grupo.version++;
    }
    if (version != grupo.version) {
        buf_fmt(&b, "{\"version\":%lld,\"aliados\":[", grupo.version);
        for (int i = 0; grupo.dentro && grupo.suscrita && i < N_ALIADOS; i++) {
            buf_fmt(&b, "%s{\"id\":%ld,\"nivel\":%d,\"vida\":%d,\"mana\":%d,\"lider\":%s,\"habla\":%s,\"nombre\":",
                    i ? "," : "", ALIADOS[i].id, ALIADOS[i].nivel, grupo.vida[i], grupo.mana[i],
                    i == 0 ? "true" : "false", grupo.habla == i ? "true" : "false");
            buf_str(&b, ALIADOS[i].nombre);
            buf_add(&b, "}");
        }
        if (grupo.slot) buf_fmt(&b, "],\"slot\":%ld}", grupo.slot);
        else buf_add(&b, "],\"slot\":null}");
    }
    ABRE();
    return b.p ? buf_java(env, &b) : (*env)->NewStringUTF(env, "");
}

/* The voice room is the party's: with no party the voice is on without a room; off the game it fails. */
NATIVO(jstring, voz)(JNIEnv *env, jclass c, jboolean on) {
    int enParty = ajuste_num(env, "party", 0) != 0 || ventanas_en_party();
    Buf b = {0};
    CIERRA();
    if (on && !mando_juego_corre()) {
        buf_add(&b, "{\"ok\":false,\"error\":\"Voice needs the game running\",\"sala\":null}");
    } else {
        grupo.voz = on;
        grupo.version++;
        if (on && enParty) buf_fmt(&b, "{\"ok\":true,\"sala\":\"party-%ld\"}", ALIADOS[0].id);
        else buf_add(&b, "{\"ok\":true,\"sala\":null}");
    }
    ABRE();
    return buf_java(env, &b);
}
