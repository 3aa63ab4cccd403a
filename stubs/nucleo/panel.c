/* Stand-in for the game server's Sand & Steel panel in libss_movil: panel() and panelPide(). */
#include "nucleo.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* ventanas.c */
void ven_i(Buf *b, const char *k, long long v);
void ven_s(Buf *b, const char *k, const char *v);
void ven_fin(Buf *b, char c);
void ventanas_inicia(JNIEnv *env, int de_nuevo);
int ventanas_nivel(void);
int ventanas_bolsa(int n);

/* Own lock; under it only ventanas.c's is taken (never the other way round). */
static pthread_mutex_t cerrojo = PTHREAD_MUTEX_INITIALIZER;
#define TOMA() pthread_mutex_lock(&cerrojo)
#define DEJA() pthread_mutex_unlock(&cerrojo)

static void obj(Buf *b, const char *k) { buf_fmt(b, "\"%s\":{", k); }
static void arr(Buf *b, const char *k) { buf_fmt(b, "\"%s\":[", k); }
static void fin(Buf *b, char c) { ven_fin(b, c); buf_add(b, ","); }
#define I(k, v) ven_i(b, k, v)
#define S(k, v) ven_s(b, k, v)
#define B(k, v) buf_fmt(b, "\"%s\":%s,", k, (v) ? "true" : "false")

/* A section's data is in panel() from its first request on, as a server sends it. */
static const struct { const char *quien; unsigned bit; } PIDE[] = {
    {"tower", 1}, {"dungeons", 2}, {"uniques", 4}, {"awards", 8}, {"shopList", 16}, {"lfgDestinations", 32},
    {"arenaState", 64}, {"mercs", 128}, {"dailyList", 256}, {"dailyRefs", 512}, {"dailyMonth", 1024},
    {"horda", 2048}, {"duelState", 4096}, {"warState", 8192}, {"hcState", 16384}, {"mallTabs", 32768},
    {"mallTab", 65536}};
enum { TORRE = 1, MAZ = 2, UNICOS = 4, LOGROS = 8, TIENDA = 16, GRUPO = 32, ARENA = 64, MERCS = 128,
       DIARIO = 256, DREFS = 512, CAL = 1024, HORDA = 2048, DUELOS = 4096, GUERRA = 8192, HC = 16384,
       MALL = 32768, MALLTAB = 65536 };

/* Worlds: the tower and the dungeons, with the group finder's queue sizes */
static const struct { int mundo; const char *nombre; int min, max, esperando; } MUNDOS[] = {
    {300, "Endless Tower", 1, 110, 3}, {301, "Sunken Crypt", 1, 40, 2}, {302, "Ash Catacombs", 30, 70, 1},
    {303, "Hollow Keep", 60, 90, 0}, {304, "Drake's Maw", 85, 110, 2}};
#define NMU 5
#define TORRE_MUNDO 300
static const char *const GENTE[] = {"Brenna", "Hao", "Calla", "Ilka", "Doran", "Torvald", "Sefa"};
static const struct { int ref; const char *nombre; int cantidad; long long coste; } OFERTAS[] = {
    {102, "HP Potion (grade 3)", 10, 100}, {112, "MP Potion (grade 3)", 10, 150}, {120, "Return Scroll", 5, 250},
    {135, "Sword (grade 6)", 1, 800}, {197, "Ring (grade 8)", 1, 1500}};
#define NOF 5
static const struct { int ref; const char *nombre; int cantidad; } CICLO[7] = {
    {100, "HP Potion", 20}, {110, "MP Potion", 20}, {120, "Return Scroll", 3}, {101, "HP Potion", 20},
    {111, "MP Potion", 20}, {121, "Return Scroll", 5}, {196, "Ring", 1}};
static const struct { const char *nombre, *epiteto, *raza, *clase, *temple; int nivel, min, max; } MERC[] = {
    {"Garrick", "the Bold", "European", "Warrior", "Loyal", 40, 10, 25},
    {"Selene", "of the Sands", "Chinese", "Archer", "Greedy", 52, 15, 30},
    {"Orrin", "Quickhand", "European", "Rogue", "Calm", 33, 5, 20},
    {"Vasha", "the Grey", "Chinese", "Cleric", "Fierce", 61, 20, 40}};
#define NME 4
static const struct { const char *nombre, *texto; int dios, max; } AUMENTOS[] = {
    {"Iron Skin", "Barrier +20", 0, 5}, {"Swift Feet", "Move speed +8%", 0, 5}, {"Blood Price", "Lifesteal 3%", 0, 5},
    {"Chain Spark", "Basic attacks chain", 0, 5}, {"Ember Trail", "Burn the ground behind you", 0, 5},
    {"Roc's Favour", "Orbs count double", 1, 1}, {"Keen Eye", "Critical chance +5%", 0, 5},
    {"Executioner", "Execute below 10% HP", 1, 1}};
#define NAU 8
/* Mall tabs: {ref, per pack, price}; price 0 is not for sale */
static const struct { const char *codigo; int bienes[5][3]; int n; } MALLS[] = {
    {"MALL_CONSUME_POTION", {{100, 10, 30}, {101, 10, 60}, {110, 10, 40}, {111, 10, 70}, {105, 1, 0}}, 5},
    {"MALL_CONSUME_SCROLL", {{120, 5, 50}, {121, 5, 90}}, 2},
    {"MALL_AVATAR_HAT", {{160, 1, 450}, {161, 1, 600}}, 2},
    {"MALL_AVATAR_DRESS", {{170, 1, 900}, {171, 1, 1200}}, 2},
    {"MALL_PET_C_VEHICLE", {{188, 1, 1500}}, 1},
    {"MALL_PACKAGE_SET", {{190, 1, 2500}, {199, 1, 9999}}, 2}};
#define NMALL 6
#define COMISION 10
#define SILK_MIN 10
#define RETOS_DIA 5
#define ARENA_MIN 20
#define ARENA_MAX 59

#define NDU 8
typedef struct {
    int vivo, n, papel, fase, ganador, turno, espectadores;
    long long monto, desde, pozo[2], mi[2];
    char retador[32], retado[32];
} Duelo;

static struct {
    int listo, dll, custom, esperando, idioma, titulos;
    unsigned pedidos;
    long long version, silk, regalo, saldo, ganado, nace;
    char yo[32], objetivo[32], clan[32];
    int tienda_err, diario_err, arena_err;
    int mundo, piso, mi_piso;
    long long mis_puntos, piso_desde;
    struct { int ref, region; long long vida, max, dano[3]; } uni[4];
    int sig_unico;
    struct { long long fecha, puntos; int ref; } logro[16];
    int nlogros;
    int sala, n_sala, votos[4], aviso, aviso_paso, aviso_si, aviso_total;
    long long voto_hasta;
    char aviso_texto[80];
    int equipo, apuntados, merc;
    int cobrado, cal[31], ncal;
    long long mes;
    struct { int activa, visto, pendientes, semilla, nb, build[NAU][2]; long long desde, salto_hasta; } h;
    struct { char nombre[32]; int etapa; long long segundos, puntos; } top[5];
    int ntop;
    Duelo d[NDU];
    int sig_duelo, retos, wins, losses, carta_n, carta_lado;
    int guerra, en_juego, en_cola, dentro, eliminado;
    long long cola_desde, guerra_desde, kills, puntos_guerra, otros[2][2];
    int hc_dentro, hc_ahora, hc_hoy, hc_cola;
    long long hc_mobs, hc_kills, hc_estados;
    int mall_tab, mall_codigo, mall_ref, mall_uds, mall_n;
} p;

static void duelo_nuevo(const char *retador, const char *retado, int papel, int fase, long long monto, long long t)
{
    for (int i = 0; i < NDU; i++) {
        Duelo *d = &p.d[i];
        if (d->vivo) continue;
        memset(d, 0, sizeof *d);
        d->vivo = 1; d->n = p.sig_duelo++; d->papel = papel; d->fase = fase; d->monto = monto; d->desde = t;
        d->turno = papel == 2 && fase <= 2;
        snprintf(d->retador, sizeof d->retador, "%s", retador);
        snprintf(d->retado, sizeof d->retado, "%s", retado);
        if (papel == 0) { d->pozo[0] = 300; d->pozo[1] = 200; }
        return;
    }
}

static void inicia(JNIEnv *env)
{
    char *objetivo = ajuste(env, "duelo_objetivo", "Brenna"), *clan = ajuste(env, "clan", "Iron Lotus");
    long long silk = ajuste_num(env, "panel_silk", 1500), puntos = ajuste_num(env, "panel_puntos", 350);
    long long t = ahora_ms();
    char yo[64];
    int nivel;
    juego_personaje(env, yo, &nivel);
    TOMA();
    long long version = p.version;
    memset(&p, 0, sizeof p);
    p.version = version + 1; p.listo = 1; p.dll = -1; p.esperando = 1; p.nace = t;
    p.silk = silk; p.regalo = 50; p.saldo = puntos; p.ganado = puntos + 850;
    snprintf(p.yo, sizeof p.yo, "%s", yo);
    snprintf(p.objetivo, sizeof p.objetivo, "%s", objetivo);
    snprintf(p.clan, sizeof p.clan, "%s", clan);
    static const int UNI[4][3] = {{1008, 20002, 80}, {1019, 20015, 55}, {1023, 20005, 100}, {1037, 20031, 30}};
    for (int i = 0; i < 4; i++) {
        p.uni[i].ref = UNI[i][0]; p.uni[i].region = UNI[i][1]; p.uni[i].max = 250000LL * (i + 1);
        p.uni[i].vida = p.uni[i].max * UNI[i][2] / 100;
        p.uni[i].dano[0] = 42000 / (i + 1); p.uni[i].dano[1] = 30500 / (i + 1); p.uni[i].dano[2] = 9000 / (i + 1);
    }
    p.sig_unico = 1040;
    p.logro[0].fecha = t / 1000 - 3 * 86400; p.logro[0].ref = 1002; p.logro[0].puntos = 100; p.nlogros = 1;
    p.apuntados = 5;
    time_t s = (time_t) (t / 1000);
    struct tm hoy;
    localtime_r(&s, &hoy);
    for (int d = hoy.tm_mday - 2; d < hoy.tm_mday; d++) if (d >= 1) p.cal[p.ncal++] = d;
    static const struct { const char *nombre; int etapa; long long seg, puntos; } TOP[] = {
        {"Calla", 3, 1480, 41200}, {"Hao", 2, 1105, 30150}, {"Brenna", 2, 820, 22400}};
    for (int i = 0; i < 3; i++) {
        snprintf(p.top[i].nombre, sizeof p.top[i].nombre, "%s", TOP[i].nombre);
        p.top[i].etapa = TOP[i].etapa; p.top[i].segundos = TOP[i].seg; p.top[i].puntos = TOP[i].puntos;
    }
    p.ntop = 3;
    p.sig_duelo = 1;
    duelo_nuevo("Torvald", p.yo, 2, 1, 200, t);
    duelo_nuevo("Calla", "Hao", 0, 3, 300, t);
    p.guerra = 1; p.guerra_desde = t;
    p.otros[0][0] = 14; p.otros[0][1] = 320; p.otros[1][0] = 9; p.otros[1][1] = 210;
    p.hc_ahora = 23;
    p.mall_tab = -1; p.mall_codigo = -1;
    DEJA();
    free(objetivo);
    free(clan);
}

void panel_reinicia(JNIEnv *env) { inicia(env); }

/* ---------- time ---------- */

/* Phases 3-6 of an accepted duel last 6, 6, 6 and 10 s, then 7 (over) */
static int fase_de(const Duelo *d, long long t, long long *quedan)
{
    static const int LARGO[] = {6, 6, 6, 10};
    long long s = (t - d->desde) / 1000;
    for (int f = 0; f < 4; f++) {
        if (s < LARGO[f]) { *quedan = LARGO[f] - s; return 3 + f; }
        s -= LARGO[f];
    }
    *quedan = 0;
    return 7;
}

static int mio(const Duelo *d) { return d->papel == 1 || d->papel == 2; }

static void termina_duelo(Duelo *d)
{
    int g = d->ganador = (int) ((d->n + d->monto) % 2) + 1;
    if (mio(d)) {
        int gano = (d->papel == 1) == (g == 1);
        if (gano) { p.silk += d->monto * 2 * (100 - COMISION) / 100; p.wins++; }
        else p.losses++;
    }
    long long total = d->pozo[0] + d->pozo[1], ganado = d->pozo[g - 1];
    if (d->mi[g - 1]) p.silk += ganado ? d->mi[g - 1] * total * (100 - COMISION) / 100 / ganado : d->mi[g - 1];
    else if (!ganado) p.silk += d->mi[0] + d->mi[1];
}

/* Whatever time changed; 1 when the snapshot did */
static int avanza(long long t)
{
    int cambio = 0;
    if (p.mundo == TORRE_MUNDO && p.piso && t - p.piso_desde >= 20000) {
        p.piso_desde = t;
        p.piso++;
        if (p.piso > p.mi_piso) p.mi_piso = p.piso;
        p.mis_puntos += p.piso * 20; p.saldo += p.piso * 20; p.ganado += p.piso * 20;
        cambio = 1;
    }
    if (p.voto_hasta && t > p.voto_hasta) {
        p.voto_hasta = 0; p.aviso = 1; p.aviso_paso = 0; p.aviso_total = p.n_sala; p.aviso_si = 0;
        for (int i = 0; i < p.n_sala; i++) p.aviso_si += p.votos[i] == 1;
        cambio = 1;
    }
    if (p.en_cola && t - p.cola_desde >= 5000) {
        p.en_cola = 0; p.en_juego = 1; p.guerra = 2; p.guerra_desde = t;
        cambio = 1;
    }
    for (int i = 0; i < NDU; i++) {
        Duelo *d = &p.d[i];
        long long q;
        if (!d->vivo) continue;
        if (d->fase <= 2 && !d->turno && t - d->desde >= 3000) {
            /* the other side answers: a counter-offer above 500 silk, else it accepts */
            if (d->papel == 1 && d->fase == 1 && d->monto > 500) { d->fase = 2; d->monto = d->monto * 7 / 10; d->turno = 1; }
            else if (p.silk >= d->monto || d->papel == 0) { if (mio(d)) p.silk -= d->monto; d->fase = 3; d->desde = t; }
            else d->vivo = 0;
            cambio = 1;
        } else if (d->fase >= 3 && d->fase < 7 && fase_de(d, t, &q) != d->fase) {
            d->fase = fase_de(d, t, &q);
            if (d->fase == 7) termina_duelo(d);
            cambio = 1;
        } else if (d->fase == 7 && d->papel == 0 && t - d->desde > 60000) {
            d->vivo = 0;
            duelo_nuevo(GENTE[d->n % 7], GENTE[(d->n + 3) % 7], 0, 3, 300, t);
            cambio = 1;
        }
    }
    return cambio;
}

/* ---------- requests ---------- */

static int horda_pide(long long t)
{
    if (!p.h.activa) return 1;
    long long s = (t - p.h.desde) / 1000;
    int nv = (int) (1 + s / 6 > 99 ? 99 : 1 + s / 6);
    if (nv > p.h.visto) { p.h.pendientes += nv - p.h.visto; p.h.visto = nv; }
    return 1;
}

static int duelo_mio(void)
{
    for (int i = 0; i < NDU; i++) if (p.d[i].vivo && mio(&p.d[i])) return i;
    return -1;
}
static Duelo *duelo_n(long long n)
{
    for (int i = 0; i < NDU; i++) if (p.d[i].vivo && p.d[i].n == n) return &p.d[i];
    return NULL;
}

static int pide_duelo(const char *q, long long a, long long t)
{
    int i = duelo_mio();
    Duelo *m = i >= 0 ? &p.d[i] : NULL, *d = duelo_n(a >> 32);
    long long silk = a & 0xFFFFFFFFLL;
    if (!strcmp(q, "duelChallenge")) {
        if (!p.objetivo[0] || (m && m->fase < 7) || silk < SILK_MIN || silk > p.silk || p.retos >= RETOS_DIA) return 0;
        if (m) m->vivo = 0;
        p.retos++;
        duelo_nuevo(p.yo, p.objetivo, 1, 1, silk, t);
        return 1;
    }
    if (!strcmp(q, "duelAccept")) {
        if (!m || !m->turno || p.silk < m->monto) return 0;
        p.silk -= m->monto; m->fase = 3; m->turno = 0; m->desde = t;
        return 1;
    }
    if (!strcmp(q, "duelCounter")) {
        if (!m || !m->turno || silk < SILK_MIN || silk > p.silk) return 0;
        m->monto = silk; m->fase = 2; m->turno = 0; m->desde = t;
        return 1;
    }
    if (!strcmp(q, "duelReject")) {
        if (!m || m->fase > 2) return 0;
        m->vivo = 0;
        return 1;
    }
    if (!strcmp(q, "duelLeave")) {
        for (int k = 0; k < NDU; k++)
            if (p.d[k].vivo && p.d[k].papel == 3) { p.d[k].papel = 0; p.d[k].espectadores--; return 1; }
        if (!m || m->fase != 7) return 0;
        m->vivo = 0;
        return 1;
    }
    if (!strcmp(q, "duelSpectate")) {
        if (!d || d->papel || d->fase < 3 || d->fase >= 7) return 0;
        d->papel = 3; d->espectadores++;
        return 1;
    }
    if (!strcmp(q, "duelBetChallenger") || !strcmp(q, "duelBetChallenged")) {
        int lado = q[strlen(q) - 1] == 'd';
        if (!d || mio(d) || d->fase < 3 || d->fase > 5 || silk < 1 || silk > p.silk) return 0;
        d->pozo[lado] += silk; d->mi[lado] += silk; p.silk -= silk;
        return 1;
    }
    if (!strcmp(q, "duelCard")) {
        p.carta_n = (int) (a >> 8); p.carta_lado = (int) (a & 0xFF);
        return 1;
    }
    return -1;
}

static int pide_guerra(const char *q)
{
    int activa = p.clan[0] && p.guerra >= 1 && p.guerra <= 3;
    if (!strcmp(q, "warAttack")) {
        if (!activa || p.en_cola || p.en_juego) return 0;
        p.en_cola = 1; p.cola_desde = ahora_ms();
        return 1;
    }
    if (!strcmp(q, "warCancel")) { if (!p.en_cola) return 0; p.en_cola = 0; return 1; }
    if (!strcmp(q, "warJoin")) { if (!p.en_juego || p.eliminado || p.dentro) return 0; p.dentro = 1; return 1; }
    if (!strcmp(q, "warSummon")) { if (!p.en_juego) return 0; p.puntos_guerra += 5; return 1; }
    if (!strcmp(q, "warLeave")) { if (!p.en_juego) return 0; p.en_juego = p.dentro = 0; return 1; }
    return -1;
}

static int pide_mall(const char *q, long long a)
{
    if (!strcmp(q, "mallTab")) {
        if (a < 0 || a >= NMALL) return 0;
        p.mall_tab = (int) a;
        return 1;
    }
    if (strcmp(q, "mallBuy")) return -1;
    int tab = (int) (a >> 16 & 0xFFFF), carta = (int) (a >> 8 & 0xFF), uds = (int) (a & 0xFF);
    p.mall_n++; p.mall_ref = 0; p.mall_uds = uds;
    if (tab >= NMALL || carta >= MALLS[tab].n || tab != p.mall_tab) { p.mall_codigo = 3; return 1; }
    const int *bien = MALLS[tab].bienes[carta];
    long long total = (long long) bien[2] * uds;
    p.mall_ref = bien[0];
    if (!bien[2] || uds < 1 || uds > 99) p.mall_codigo = 5;
    else if (total > p.silk) p.mall_codigo = 1;
    else if (!ventanas_bolsa(1)) p.mall_codigo = 2;
    else { p.silk -= total; p.mall_codigo = 0; }
    return 1;
}

/* 1 done, 0 refused, -1 unknown */
static int pide(const char *q, long long a, long long t)
{
    int nv = ventanas_nivel(), r;
    for (size_t i = 0; i < sizeof PIDE / sizeof *PIDE; i++) {
        if (strcmp(q, PIDE[i].quien)) continue;
        p.pedidos |= PIDE[i].bit;
        p.esperando = 0;
        if (PIDE[i].bit == TIENDA) p.tienda_err = 0;
        if (PIDE[i].bit == DIARIO) p.diario_err = 0;
        if (PIDE[i].bit == ARENA) p.arena_err = 0;
        if (PIDE[i].bit == CAL) p.mes = a;
        if (PIDE[i].bit == HORDA) return horda_pide(t);
        if (PIDE[i].bit == MALLTAB) return pide_mall(q, a);
        if (PIDE[i].bit == UNICOS) {
            /* the watched unique is being fought: each look shows it lower, until it dies and another spawns */
            p.uni[0].vida -= p.uni[0].max * 15 / 100;
            for (int k = 0; k < 3; k++) p.uni[0].dano[k] += p.uni[0].max * (5 - k) / 100;
            if (p.uni[0].vida <= 0) {
                if (p.nlogros < 16) {
                    p.logro[p.nlogros].fecha = t / 1000; p.logro[p.nlogros].ref = p.uni[0].ref;
                    p.logro[p.nlogros++].puntos = 50;
                    p.saldo += 50; p.ganado += 50;
                }
                memmove(&p.uni[0], &p.uni[1], 3 * sizeof p.uni[0]);
                int k = p.sig_unico - REF_MOB_MIN;
                p.sig_unico = REF_MOB_MIN + (k + 1) % 100;
                p.uni[3].ref = REF_MOB_MIN + k; p.uni[3].region = REGION_MIN + (k * 7) % 100;
                p.uni[3].max = p.uni[3].vida = 500000; memset(p.uni[3].dano, 0, sizeof p.uni[3].dano);
            }
        }
        if (PIDE[i].bit == HC && p.hc_dentro) { p.hc_mobs += 3; if (++p.hc_estados % 3 == 0) p.hc_kills++; }
        if (PIDE[i].bit == GUERRA) {
            for (int k = 0; k < 2 && p.guerra == 2; k++) { p.otros[k][0] += k + 1; p.otros[k][1] += 10 * (k + 1); }
            if (p.dentro) { p.kills++; p.puntos_guerra += 10; }
        }
        return 1;
    }
    if (!strcmp(q, "pinta")) { p.esperando = 0; return 1; }
    if (!strcmp(q, "idioma")) { p.idioma = a == 1; return 1; }
    if (!strcmp(q, "custom")) { p.custom = a == 1; return 1; }
    if (!strcmp(q, "abreTitulos")) { p.titulos++; return 1; }
    if (!strcmp(q, "mercDetail")) { p.merc = a >= 1 && a <= NME ? (int) a : 0; return p.merc != 0; }
    if (!strcmp(q, "enter")) {
        for (int k = 0; k < NMU; k++) {
            if (MUNDOS[k].mundo != a) continue;
            if (p.mundo || nv < MUNDOS[k].min || p.sala) return 0;
            p.mundo = (int) a;
            if (a == TORRE_MUNDO) { p.piso = 1; p.piso_desde = t; if (!p.mi_piso) p.mi_piso = 1; }
            return 1;
        }
        return 0;
    }
    if (!strcmp(q, "exit")) { if (!p.mundo) return 0; p.mundo = p.piso = 0; return 1; }
    if (!strcmp(q, "shopRedeem")) {
        p.tienda_err = a < 0 || a >= NOF ? 3 : p.saldo < OFERTAS[a].coste ? 1 : !ventanas_bolsa(1) ? 2 : 0;
        if (!p.tienda_err) p.saldo -= OFERTAS[a].coste;
        return 1;
    }
    if (!strcmp(q, "dailyClaim")) {
        p.diario_err = p.cobrado ? 1 : !ventanas_bolsa(1) ? 2 : 0;
        if (!p.diario_err) {
            time_t s = (time_t) (t / 1000);
            struct tm hoy;
            localtime_r(&s, &hoy);
            p.cobrado = 1;
            if (p.ncal < 31) p.cal[p.ncal++] = hoy.tm_mday;
        }
        return 1;
    }
    if (!strcmp(q, "lfgQueue")) {
        int k = 0;
        while (k < NMU && MUNDOS[k].mundo != a) k++;
        if (k == NMU || p.sala || p.mundo) return 0;
        if (nv < MUNDOS[k].min) {
            p.aviso = 2;
            snprintf(p.aviso_texto, sizeof p.aviso_texto, "Your level is too low for %s.", MUNDOS[k].nombre);
            return 1;
        }
        p.sala = (int) a; p.aviso = 0;
        p.n_sala = 1 + (MUNDOS[k].esperando > 3 ? 3 : MUNDOS[k].esperando);
        memset(p.votos, 0, sizeof p.votos);
        for (int v = 1; v < p.n_sala; v++) p.votos[v] = 1;
        p.voto_hasta = p.n_sala > 1 ? t + 30000 : 0;
        return 1;
    }
    if (!strcmp(q, "lfgLeave")) { if (!p.sala) return 0; p.sala = 0; p.voto_hasta = 0; p.aviso = 0; return 1; }
    if (!strcmp(q, "lfgVote")) {
        if (!p.voto_hasta) return 0;
        p.votos[0] = a == 1 ? 1 : 2;
        p.voto_hasta = 0; p.aviso = 1; p.aviso_paso = a == 1; p.aviso_total = p.n_sala;
        p.aviso_si = p.n_sala - (a != 1);
        if (a == 1) {
            p.mundo = p.sala; p.sala = 0;
            if (p.mundo == TORRE_MUNDO) { p.piso = 1; p.piso_desde = t; if (!p.mi_piso) p.mi_piso = 1; }
        }
        return 1;
    }
    if (!strcmp(q, "arenaJoin")) {
        int motivo = p.equipo ? 4 : nv < ARENA_MIN || nv > ARENA_MAX ? 3 : 0;
        p.arena_err = motivo;
        if (!motivo) { p.equipo = p.apuntados % 2 + 1; p.apuntados++; }
        return 1;
    }
    if (!strcmp(q, "arenaLeave")) {
        p.arena_err = p.equipo ? 0 : 6;
        if (p.equipo) { p.equipo = 0; p.apuntados--; }
        return 1;
    }
    if (!strcmp(q, "hordaEnter")) {
        if (p.h.activa) return 0;
        memset(&p.h, 0, sizeof p.h);
        p.h.activa = 1; p.h.desde = t; p.h.visto = 1; p.h.semilla = (int) (t / 1000 % NAU);
        return 1;
    }
    if (!strcmp(q, "hordaLeave")) {
        if (!p.h.activa) return 0;
        long long s = (t - p.h.desde) / 1000, pts = s * 30 + p.h.visto * 100;
        int k = p.ntop < 5 ? p.ntop++ : 4;
        if (k < 4 || pts > p.top[4].puntos) {
            snprintf(p.top[k].nombre, sizeof p.top[k].nombre, "%s", p.yo);
            p.top[k].etapa = s < 600 ? 1 : s < 1200 ? 2 : 3; p.top[k].segundos = s; p.top[k].puntos = pts;
            for (; k > 0 && p.top[k].puntos > p.top[k - 1].puntos; k--) {
                typeof(p.top[0]) x = p.top[k]; p.top[k] = p.top[k - 1]; p.top[k - 1] = x;
            }
        }
        p.h.activa = 0;
        return 1;
    }
    if (!strcmp(q, "hordaDash")) {
        if (!p.h.activa || t < p.h.salto_hasta) return 0;
        p.h.salto_hasta = t + 8000;
        return 1;
    }
    if (!strcmp(q, "hordaPick")) {
        horda_pide(t);
        if (!p.h.activa || !p.h.pendientes || a < 0 || a > 2) return 0;
        int au = (p.h.semilla + (int) a * 3) % NAU, k = 0;
        while (k < p.h.nb && p.h.build[k][0] != au) k++;
        if (k == p.h.nb) { p.h.build[p.h.nb][0] = au; p.h.build[p.h.nb++][1] = 0; }
        if (p.h.build[k][1] < AUMENTOS[au].max) p.h.build[k][1]++;
        p.h.pendientes--; p.h.semilla++;
        return 1;
    }
    if (!strcmp(q, "hcCruzar")) {
        if (p.hc_dentro) { p.hc_dentro = 0; p.hc_ahora--; return 1; }
        if (p.hc_hoy >= 3 || p.hc_cola) return 0;
        if (p.hc_ahora >= 50) { p.hc_cola = 1; return 1; }
        p.hc_dentro = 1; p.hc_ahora++; p.hc_hoy++;
        return 1;
    }
    if ((r = pide_duelo(q, a, t)) >= 0 || (r = pide_guerra(q)) >= 0 || (r = pide_mall(q, a)) >= 0) return r;
    return -1;
}

NATIVO(jstring, panelPide)(JNIEnv *env, jclass clase, jstring quien, jlong arg)
{
    (void) clase;
    ventanas_inicia(env, 0);
    if (!p.listo) inicia(env);
    char *q = texto(env, quien);
    TOMA();
    int r = q ? pide(q, arg, ahora_ms()) : -1;
    if (r > 0) p.version++;
    DEJA();
    free(q);
    return (*env)->NewStringUTF(env, r > 0 ? "{\"ok\":true}" : r ? "{\"ok\":false,\"error\":\"desconocido\"}"
                                                               : "{\"ok\":false,\"error\":\"rechazado\"}");
}

/* ---------- panel() ---------- */

static int apto(int k) { return ventanas_nivel() >= MUNDOS[k].min; }

static void escribe_duelos(Buf *b, long long t)
{
    obj(b, "duelos");
    I("silk", p.silk); I("retosHoy", p.retos); I("retosDia", RETOS_DIA); I("nivelMin", 10);
    I("comision", COMISION); I("silkMin", SILK_MIN); I("recibido", t); S("objetivo", p.objetivo);
    arr(b, "duelos");
    for (int i = 0; i < NDU; i++) {
        Duelo *d = &p.d[i];
        long long q = 0, total = d->pozo[0] + d->pozo[1];
        if (!d->vivo) continue;
        if (d->fase >= 3 && d->fase < 7) fase_de(d, t, &q);
        buf_add(b, "{");
        I("n", d->n); I("papel", d->papel); I("segundos", q); I("ganador", d->ganador);
        S("retador", d->retador); S("retado", d->retado); I("fase", d->fase); I("monto", d->monto);
        B("turno", d->turno); I("espectadores", d->espectadores); B("carta", d->fase < 7);
        B("admite", d->fase >= 3 && d->fase <= 5);
        I("pozoRetador", d->pozo[0]); I("pozoRetado", d->pozo[1]); I("miRetador", d->mi[0]); I("miRetado", d->mi[1]);
        I("pagaRetador", d->pozo[0] ? total * (100 - COMISION) / d->pozo[0] : 0);
        I("pagaRetado", d->pozo[1] ? total * (100 - COMISION) / d->pozo[1] : 0);
        fin(b, '}');
    }
    fin(b, ']');
    buf_fmt(b, "\"ranking\":[{\"nombre\":\"Calla\",\"wins\":14,\"losses\":3},{\"nombre\":\"Hao\",\"wins\":9,\"losses\":5},"
               "{\"nombre\":\"Torvald\",\"wins\":6,\"losses\":7}],");
    I("misWins", p.wins); I("misLosses", p.losses);
    fin(b, '}');
    Duelo *c = duelo_n(p.carta_n);
    if (p.carta_n) {
        const char *nombre = !c ? "" : p.carta_lado ? c->retado : c->retador;
        int h = (int) strlen(nombre);
        obj(b, "duelCarta");
        I("n", p.carta_n); B("hay", c && c->fase < 7); S("nombre", nombre); I("raza", h % 2);
        S("clan", h % 3 ? "Jade Wind" : ""); S("union", "");
        buf_fmt(b, "\"maestrias\":[{\"id\":%d,\"nivel\":%d},{\"id\":%d,\"nivel\":%d}],", h % 2 ? 0x201 : 0x101,
                30 + h, h % 2 ? 0x202 : 0x111, 20 + h);
        buf_fmt(b, "\"equipo\":[{\"ref\":%d,\"plus\":%d},{\"ref\":%d,\"plus\":3},{\"ref\":%d,\"plus\":0},"
                   "{\"ref\":%d,\"plus\":1}],", 130 + h % 10, h % 8, 160 + h % 10, 170 + h % 10, 190 + h % 10);
        buf_fmt(b, "\"avatares\":[{\"ref\":%d,\"plus\":0}],", 161);
        fin(b, '}');
    }
}

/* nueva: the setting panel_nueva, a section the server offers under Events that the app doesn't know */
static void escribe(Buf *b, long long t, const char *nueva)
{
    unsigned s = p.pedidos;
    int nv = ventanas_nivel();
    static const char *const CAT[][2] = {{"Adventure", "Aventura"}, {"Rewards", "Premios"}, {"Social", "Social"},
                                         {"PvP", "PvP"}, {"Events", "Eventos"}};
    /* {feed, categoria, id, en, es, info} */
    static const struct { const char *feed; int cat; const char *id, *en, *es; int info; } SEC[] = {
        {"torre", 0, "", "Tower", "Torre", 1}, {"torre", 0, "", "Ladder", "Clasificación", 0},
        {"mazmorras", 0, "", "Dungeons", "Mazmorras", 0}, {"unicos", 0, "", "Uniques", "Únicos", 0},
        {"logros", 1, "", "Achievements", "Logros", 0}, {"", 1, "titles", "Titles", "Títulos", 0},
        {"tienda", 1, "", "Points shop", "Tienda de puntos", 0}, {"diario", 1, "", "Daily gift", "Premio diario", 0},
        {"grupo", 2, "", "Group finder", "Buscar grupo", 0}, {"mercenarios", 2, "", "Mercenaries", "Mercenarios", 0},
        {"", 2, "custom", "Custom mode", "Modo libre", 0}, {"arena", 3, "", "Battle arena", "Battle arena", 0},
        {"duelos", 3, "", "Duels", "Duelos", 0}, {"guerra", 3, "", "Fortress war", "Guerra de fortaleza", 0},
        {"hardcore", 3, "", "Hardcore", "Hardcore", 0}, {"moba", 3, "", "Moba", "Moba", 0},
        {"horda", 4, "", "Roc Horde", "Horda de Roc", 0}};
    buf_add(b, "{");
    I("version", p.version); B("dll", p.dll); B("custom", p.custom); B("esperando", p.esperando);
    arr(b, "categorias");
    for (int i = 0; i < 5; i++) buf_fmt(b, "{\"en\":\"%s\",\"es\":\"%s\"},", CAT[i][0], CAT[i][1]);
    fin(b, ']');
    arr(b, "secciones");
    for (size_t i = 0; i < sizeof SEC / sizeof *SEC; i++)
        buf_fmt(b, "{\"feed\":\"%s\",\"categoria\":%d,\"id\":\"%s\",\"en\":\"%s\",\"es\":\"%s\",\"info\":%s},",
                SEC[i].feed, SEC[i].cat, SEC[i].id, SEC[i].en, SEC[i].es, SEC[i].info ? "true" : "false");
    if (*nueva) buf_fmt(b, "{\"feed\":\"%s\",\"categoria\":4,\"en\":\"%s\"},", nueva, nueva);
    fin(b, ']');
    I("mundoActual", p.mundo);
    if (s & TORRE) {
        static const struct { const char *n; int piso; long long puntos; } ESC[] = {
            {"Brenna", 18, 2100}, {"Hao", 15, 1750}, {"Calla", 12, 1300}, {"Ilka", 9, 900}, {"Doran", 5, 400}};
        int puesto = 0;
        obj(b, "torre");
        arr(b, "escalera");
        for (int i = 0; i < 5; i++) {
            if (!puesto && p.mis_puntos > ESC[i].puntos) {
                puesto = 1;
                buf_add(b, "{"); S("nombre", p.yo); I("piso", p.mi_piso); I("puntos", p.mis_puntos); fin(b, '}');
            }
            buf_add(b, "{"); S("nombre", ESC[i].n); I("piso", ESC[i].piso); I("puntos", ESC[i].puntos); fin(b, '}');
        }
        if (!puesto && p.mis_puntos) { buf_add(b, "{"); S("nombre", p.yo); I("piso", p.mi_piso); I("puntos", p.mis_puntos); fin(b, '}'); }
        fin(b, ']');
        I("miPiso", p.mi_piso); I("misPuntos", p.mis_puntos); I("pisoActual", p.piso); I("mundo", TORRE_MUNDO);
        fin(b, '}');
    }
    if (s & MAZ) {
        arr(b, "mazmorras");
        for (int k = 0; k < NMU; k++) {
            buf_add(b, "{"); I("mundo", MUNDOS[k].mundo); B("apto", apto(k)); S("nombre", MUNDOS[k].nombre);
            I("min", MUNDOS[k].min); I("max", MUNDOS[k].max); fin(b, '}');
        }
        fin(b, ']');
    }
    if (s & UNICOS) {
        static const char *const MOB[] = {"Wolf", "Bandit", "Scorpion", "Mummy", "Golem", "Harpy", "Ghoul",
                                          "Serpent", "Tiger", "Wraith"};
        arr(b, "unicosVivos");
        for (int i = 0; i < 4; i++) {
            buf_add(b, "{"); I("ref", p.uni[i].ref); I("region", p.uni[i].region); I("vida", p.uni[i].vida);
            I("max", p.uni[i].max); fin(b, '}');
        }
        fin(b, ']');
        obj(b, "vigilado");
        I("ref", p.uni[0].ref); S("nombre", MOB[(p.uni[0].ref - REF_MOB_MIN) % 10]);
        I("vida", p.uni[0].vida); I("max", p.uni[0].max);
        arr(b, "top");
        const char *quien[3] = {"Brenna", "Hao", p.yo};
        for (int k = 0; k < 3; k++) {
            buf_add(b, "{"); S("nombre", quien[k]); B("aggro", k == 0); I("dano", p.uni[0].dano[k]); fin(b, '}');
        }
        fin(b, ']');
        fin(b, '}');
    }
    if (s & LOGROS) {
        obj(b, "logros"); I("saldo", p.saldo); I("ganado", p.ganado);
        arr(b, "lista");
        for (int i = 0; i < p.nlogros; i++) {
            buf_add(b, "{"); S("codigo", "REALM_FIRST_KILL"); I("fecha", p.logro[i].fecha); I("ref", p.logro[i].ref);
            I("puntos", p.logro[i].puntos); fin(b, '}');
        }
        fin(b, ']');
        fin(b, '}');
    }
    if (s & TIENDA) {
        obj(b, "tienda"); I("saldo", p.saldo); I("ganado", p.ganado);
        arr(b, "ofertas");
        for (int i = 0; i < NOF; i++) {
            buf_add(b, "{"); I("ref", OFERTAS[i].ref); S("nombre", OFERTAS[i].nombre); I("cantidad", OFERTAS[i].cantidad);
            B("alcanza", p.saldo >= OFERTAS[i].coste); I("coste", OFERTAS[i].coste); fin(b, '}');
        }
        fin(b, ']');
        fin(b, '}');
    }
    if (s & GRUPO) {
        obj(b, "grupo");
        arr(b, "destinos");
        for (int k = 0; k < NMU; k++) {
            buf_add(b, "{"); I("id", MUNDOS[k].mundo); B("apto", apto(k)); S("nombre", MUNDOS[k].nombre);
            B("torre", MUNDOS[k].mundo == TORRE_MUNDO); I("min", MUNDOS[k].min); I("max", MUNDOS[k].max);
            I("esperando", MUNDOS[k].esperando); fin(b, '}');
        }
        fin(b, ']');
        if (p.sala) {
            int k = 0;
            while (MUNDOS[k].mundo != p.sala) k++;
            obj(b, "sala"); S("nombreDestino", MUNDOS[k].nombre);
            arr(b, "miembros");
            for (int i = 0; i < p.n_sala; i++) {
                buf_add(b, "{"); S("nombre", i ? GENTE[(k + i) % 7] : p.yo); B("lider", i == 0);
                I("nivel", i ? nv + 3 * i : nv); I("voto", p.voto_hasta || p.aviso ? p.votos[i] : 0); fin(b, '}');
            }
            fin(b, ']');
            fin(b, '}');
        }
        I("votoHasta", p.voto_hasta);
        if (p.aviso) {
            obj(b, "aviso"); S("tipo", p.aviso == 1 ? "voto" : "texto"); B("paso", p.aviso_paso);
            I("si", p.aviso_si); I("total", p.aviso_total); S("texto", p.aviso_texto); fin(b, '}');
        }
        fin(b, '}');
    }
    if (s & ARENA) {
        int puedo = !p.equipo && nv >= ARENA_MIN && nv <= ARENA_MAX;
        obj(b, "arena");
        I("fase", 1); I("modo", 0); I("inscripcion", 0); I("segundos", 300 - (t - p.nace) / 1000 % 300);
        I("recibido", t); I("nivelMin", ARENA_MIN); I("nivelMax", ARENA_MAX); I("apuntados", p.apuntados);
        I("porEquipo", 8); I("miEquipo", p.equipo); I("azul", 0); I("rojo", 0); I("sigModo", 1); I("sigInscripcion", 1);
        B("puedo", puedo); I("motivo", puedo ? 0 : p.equipo ? 4 : 3);
        fin(b, '}');
    }
    if (s & MERCS) {
        arr(b, "mercs");
        for (int i = 0; i < NME; i++) {
            buf_add(b, "{"); I("id", i + 1); S("nombre", MERC[i].nombre); I("nivel", MERC[i].nivel);
            I("min", MERC[i].min); I("max", MERC[i].max); fin(b, '}');
        }
        fin(b, ']');
    }
    if (p.merc) {
        int i = p.merc - 1;
        obj(b, "merc"); I("id", p.merc); S("nombre", MERC[i].nombre); S("epiteto", MERC[i].epiteto);
        I("nivel", MERC[i].nivel); S("raza", MERC[i].raza); S("clase", MERC[i].clase); S("temple", MERC[i].temple);
        I("min", MERC[i].min); I("max", MERC[i].max); I("abre", (MERC[i].min + MERC[i].max) / 2);
        I("region", REGION_MIN + p.merc * 11);
        buf_fmt(b, "\"lazos\":[{\"tipo\":\"Rival\",\"nombre\":\"%s\"}],", MERC[(i + 1) % NME].nombre);
        fin(b, '}');
    }
    if (s & DIARIO) {
        obj(b, "diario"); I("dia", t / 86400000 % 7 + 1); B("cobrado", p.cobrado);
        arr(b, "ciclo");
        for (int i = 0; i < 7; i++) {
            buf_add(b, "{"); S("nombre", CICLO[i].nombre); I("cantidad", CICLO[i].cantidad); fin(b, '}');
        }
        fin(b, ']');
        fin(b, '}');
    }
    if (s & DREFS) {
        arr(b, "diarioRefs");
        for (int i = 0; i < 7; i++) buf_fmt(b, "%d,", CICLO[i].ref);
        fin(b, ']');
    }
    if (s & CAL) {
        time_t sec = (time_t) (t / 1000);
        struct tm hoy;
        localtime_r(&sec, &hoy);
        obj(b, "calendario");
        arr(b, "dias");
        if (p.mes == (hoy.tm_year + 1900) * 100LL + hoy.tm_mon + 1)
            for (int i = 0; i < p.ncal; i++) buf_fmt(b, "{\"dia\":%d},", p.cal[i]);
        fin(b, ']');
        fin(b, '}');
    }
    I("tiendaError", p.tienda_err); I("diarioError", p.diario_err); I("arenaError", p.arena_err);
    if (s & HORDA) {
        long long sg = p.h.activa ? (t - p.h.desde) / 1000 : 0;
        int nivel = p.h.visto, jefe = sg >= 540 && sg < 600 ? 1 : sg >= 600 && sg < 660 ? 2 : 0, escudo = 0;
        for (int k = 0; k < p.h.nb; k++) if (p.h.build[k][0] == 0) escudo = 20 * p.h.build[k][1];
        obj(b, "horda");
        B("activa", p.h.activa); I("recibido", t); I("etapa", sg < 600 ? 1 : sg < 1200 ? 2 : 3); I("segundos", sg);
        I("nivel", nivel); I("nivelMax", 99); I("pct", sg % 6 * 100 / 6); I("muertes", sg * 3);
        I("puntos", sg * 30 + nivel * 100); I("escudo", escudo); I("escudoMax", escudo ? 100 : 0);
        I("jefe", jefe); I("jefeSeg", jefe == 1 ? 600 - sg : 0); I("jefePct", jefe == 2 ? 100 - (sg - 600) * 100 / 60 : 0);
        arr(b, "orbes");
        for (int k = 0; k < 2 && p.h.activa; k++)
            buf_fmt(b, "{\"rumbo\":%lld,\"nombre\":\"%s\",\"metros\":%lld},", (sg / 5 + k * 3) % 8,
                    k ? "Silk orb" : "EXP orb", 10 + (sg * 7 + k * 13) % 40);
        fin(b, ']');
        I("pendientes", p.h.pendientes); I("silk", nivel / 10);
        I("saltoMs", p.h.salto_hasta > t ? p.h.salto_hasta - t : 0);
        arr(b, "oferta");
        for (int k = 0; k < 3 && p.h.activa && p.h.pendientes; k++) {
            int au = (p.h.semilla + k * 3) % NAU, rango = 0;
            for (int j = 0; j < p.h.nb; j++) if (p.h.build[j][0] == au) rango = p.h.build[j][1];
            buf_add(b, "{"); B("dios", AUMENTOS[au].dios); S("nombre", AUMENTOS[au].nombre); I("rango", rango);
            I("rangoMax", AUMENTOS[au].max); S("texto", AUMENTOS[au].texto); fin(b, '}');
        }
        fin(b, ']');
        arr(b, "top");
        for (int k = 0; k < p.ntop; k++) {
            buf_add(b, "{"); S("nombre", p.top[k].nombre); I("etapa", p.top[k].etapa); I("segundos", p.top[k].segundos);
            I("puntos", p.top[k].puntos); fin(b, '}');
        }
        fin(b, ']');
        arr(b, "build");
        for (int k = 0; k < p.h.nb; k++) {
            buf_add(b, "{"); S("nombre", AUMENTOS[p.h.build[k][0]].nombre); I("rango", p.h.build[k][1]); fin(b, '}');
        }
        fin(b, ']');
        fin(b, '}');
    }
    if (s & DUELOS) escribe_duelos(b, t);
    if (s & GUERRA) {
        long long dt = (t - p.guerra_desde) / 1000;
        obj(b, "guerra");
        I("recibido", t); I("fase", p.guerra); I("faseSegundos", dt < 300 ? 300 - dt : 0);
        I("ventanaSegundos", 6 * 3600 - (t - p.nace) / 1000 % (6 * 3600)); B("ventanaAbierta", 1);
        S("dueno", "Sable Court"); I("impuesto", 10); B("conClan", p.clan[0]); B("enJuego", p.en_juego);
        B("enCola", p.en_cola); B("eliminado", p.eliminado);
        arr(b, "filas");
        static const char *const BANDO[] = {"defending", "attacking"};
        static const char *const CLANES[] = {"Sable Court", "Jade Wind"};
        for (int k = 0; k < 2; k++) {
            buf_add(b, "{"); S("clan", CLANES[k]); S("bando", BANDO[k]); I("kills", p.otros[k][0]);
            I("puntos", p.otros[k][1]); B("mio", 0); fin(b, '}');
        }
        if (p.clan[0] && (p.en_juego || p.en_cola)) {
            buf_add(b, "{"); S("clan", p.clan); S("bando", "attacking"); I("kills", p.kills);
            I("puntos", p.puntos_guerra); B("mio", 1); fin(b, '}');
        }
        fin(b, ']');
        fin(b, '}');
    }
    if (s & HC) {
        obj(b, "hardcore");
        I("recibido", t); B("dentro", p.hc_dentro); B("abierto", 1); I("ahora", p.hc_ahora); I("tope", 50);
        I("sitio", p.hc_cola); I("enCola", p.hc_cola); I("hoy", p.hc_hoy); I("topeHoy", 3); I("peaje", 100000);
        I("supply", 900 - (t - p.nace) / 1000 % 900); I("kills", p.hc_kills); I("muertes", 0);
        I("mobs", p.hc_mobs); I("supplies", p.hc_mobs / 30);
        buf_add(b, "\"top\":[{\"nombre\":\"Hao\",\"kills\":31},{\"nombre\":\"Calla\",\"kills\":24},"
                   "{\"nombre\":\"Brenna\",\"kills\":17}],");
        fin(b, '}');
    }
    if (s & MALL) {
        obj(b, "mall"); I("silk", p.silk); I("regalo", p.regalo);
        arr(b, "pestanas");
        for (int k = 0; k < NMALL; k++) buf_fmt(b, "{\"codigo\":\"%s\"},", MALLS[k].codigo);
        fin(b, ']');
        fin(b, '}');
    }
    if ((s & MALLTAB) && p.mall_tab >= 0) {
        obj(b, "mallPestana"); I("pestana", p.mall_tab);
        arr(b, "bienes");
        for (int k = 0; k < MALLS[p.mall_tab].n; k++) {
            const int *x = MALLS[p.mall_tab].bienes[k];
            buf_fmt(b, "{\"ref\":%d,\"porPaquete\":%d,\"precio\":%d},", x[0], x[1], x[2]);
        }
        fin(b, ']');
        fin(b, '}');
    }
    if (p.mall_codigo >= 0) {
        obj(b, "mallResultado"); I("codigo", p.mall_codigo); I("ref", p.mall_ref); I("unidades", p.mall_uds);
        I("n", p.mall_n); fin(b, '}');
    }
    ven_fin(b, '}');
}

NATIVO(jstring, panel)(JNIEnv *env, jclass clase, jlong desde)
{
    (void) clase;
    ventanas_inicia(env, 0);
    if (!p.listo) inicia(env);
    int dll = ajuste_num(env, "panel_dll", 1) != 0;
    char *nueva = ajuste(env, "panel_nueva", "");
    long long t = ahora_ms();
    Buf b = {0};
    TOMA();
    if (dll != p.dll) { p.dll = dll; p.version++; }
    if (avanza(t)) p.version++;
    if (desde != p.version) escribe(&b, t, nueva);
    DEJA();
    free(nueva);
    return b.p ? buf_java(env, &b) : NULL;
}
