/* Stand-in for the running game's own windows in libss_movil: ventana() and orden {3}/{12}/{20}. */
#define _GNU_SOURCE
#include "nucleo.h"
#include "mando.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Own lock, always the innermost: no calls to other files while holding it. */
static pthread_mutex_t cerrojo = PTHREAD_MUTEX_INITIALIZER;
#define TOMA() pthread_mutex_lock(&cerrojo)
#define DEJA() pthread_mutex_unlock(&cerrojo)

#pragma weak charla_ajena

/* JSON helpers, also used by panel.c. */
void ven_i(Buf *b, const char *k, long long v) { buf_fmt(b, "\"%s\":%lld,", k, v); }
void ven_s(Buf *b, const char *k, const char *v) { buf_fmt(b, "\"%s\":", k); buf_str(b, v); buf_add(b, ","); }
/* Closes an object or array, dropping a trailing comma. */
void ven_fin(Buf *b, char c)
{
    if (b->n && b->p[b->n - 1] == ',') b->p[b->n - 1] = c;
    else { char s[2] = {c, 0}; buf_add(b, s); }
}
static void abre_obj(Buf *b, const char *k) { buf_fmt(b, "\"%s\":{", k); }
static void abre_arr(Buf *b, const char *k) { buf_fmt(b, "\"%s\":[", k); }
static void cierra(Buf *b, char c) { ven_fin(b, c); buf_add(b, ","); }

enum { POPUP, AJUSTES, DIVIDIR, BUSCAR, FORMAR, PRACTICA, DETALLE, LISTA, CONFIRMAR, AUTO, PETICION,
       UNION, INVITACION, V17, AUTOPOCION, NV };
static const char *const CLAVE[NV] = {"popup", "ajustes", "dividir", "partyBuscar", "partyFormar",
    "practica", "misionDetalle", "misionesLista", "confirmar", "partyAuto", "partyPeticion",
    "partyUnion", "partyInvitacion", "v17", "autopocion"};
/* The popup's contents and their tab (rotulo index) */
enum { P_PERSONAJE = 1, P_ACCIONES, P_PARTY, P_HABILIDADES, P_MISIONES };
static const char *const PANEL[] = {"", "personaje", "acciones", "party", "habilidades", "misiones"};
static const int PESTANA[] = {0, 0, 3, 4, 2, 5};

static int abierta[NV], panel, listo;
static long long version = 1;

/* Other players of the stand-in's world; id = 11 + index, the player is 1. */
typedef struct { const char *nombre; int nivel; const char *clan; int raza; } Gente;
static const Gente GENTE[] = {
    {"Brenna", 40, "Iron Lotus", 0}, {"Torvald", 45, "", 1}, {"Sefa", 38, "Jade Wind", 0},
    {"Ilka", 51, "Iron Lotus", 1}, {"Doran", 36, "", 0}, {"Mireth", 44, "Sable Court", 1},
    {"Oskar", 47, "", 1}, {"Yun", 39, "Jade Wind", 0}, {"Calla", 58, "Sable Court", 1},
    {"Hao", 62, "", 0}};
#define NG (int) (sizeof GENTE / sizeof *GENTE)
static const char *const RAZA[] = {"Chinese", "European", "Any"};
static const char *const LUGAR[] = {"Westgate", "Riverbend", "Stone Ford"};

static struct { char nombre[32]; int nivel, puntos, fue, inte; long long exp, sp; } pj;
static struct { int en, lider, id_lider, cualquiera, exp, item, ids[8], n, sig; } pt;
static int aj_exp, aj_item, aj_inv, bolsa;
static struct { const char *nombre; int cantidad; } monton;

/* Party finder ads; the last one is the player's own. */
#define NA 30
typedef struct { int vivo, num, lider, objetivo, raza, miembros, nivMin, nivMax, modo; char titulo[200]; } Anuncio;
static Anuncio ads[NA + 1];
static int res[NA + 1], nres, pagina, desliza, sel, desc, f_obj, f_min, f_max;
static char f_nombre[200];
static int fo_modo, fo_obj, fo_min, fo_max;
static char fo_texto[200];
static int au_obj, au_raza, au_exp, au_item;
static int union_con, pet_gente, inv_gente, sig_gente;
static long long union_desde, union_visto;
#define UNION_MS 3000
static char susurro[32];

/* Masteries = catalogo.c's skill families; skill id = PODER_MIN + familia * 10 + forma. */
static const struct { int id; const char *nombre; int pestana; } MAE[] = {
    {0x101, "Blade", 0}, {0x102, "Spear", 0}, {0x103, "Bow", 0}, {0x111, "Fire", 1}, {0x112, "Frost", 1},
    {0x113, "Storm", 1}, {0x114, "Force", 1}, {0x104, "Shield", 0}, {0x115, "Shadow", 1}, {0x116, "Light", 1}};
#define NM 10
#define NP (NM * 10)
static int mae_nivel[NM], rango[NP], actual, pestana_hab, practica;
#define RANGO_MAX 5

/* Quests */
static const struct { const char *titulo, *objetivo; int meta; long long exp; } MIS[] = {
    {"Wolves at the Gate", "Hunt grey wolves", 10, 4000}, {"Letters for the Harbour", "Deliver the letters", 1, 1500},
    {"Bandit Trouble", "Defeat bandit scouts", 15, 6000}, {"Herbs of the Valley", "Gather mountain herbs", 8, 2500},
    {"The Lost Caravan", "Find the caravan", 1, 3000}, {"Iron for the Smith", "Collect iron ore", 12, 3500},
    {"Tiger Hunt", "Defeat white tigers", 20, 9000}, {"A Song for the Road", "Talk to the bard", 1, 800}};
#define NQ 8
static struct { int vivo, hecho, abierta, seguida; } mis[NQ];
static int elegida, det_id, en_mapa, lista_desliza;
#define LISTA_FILAS 5

/* Confirm dialog: what "yes" does */
enum { C_AVISO, C_SALIR, C_ABANDONA };
static int conf_que, conf_id, confirmados;

/* Actions; 1-5 are mando.c's (same dato and icon). Sit and Walk toggle. */
static const struct { int dato; const char *nombre, *otro, *icono; int sec; } ACC[] = {
    {1, "Sit", "Stand", "icon/action/sit_down.ddj", 0}, {6, "Walk", "Run", "icon/action/walk.ddj", 0},
    {2, "Pick up", NULL, "icon/action/pick_up.ddj", 0}, {3, "Attack", NULL, "icon/action/attack.ddj", 0},
    {4, "Trace", NULL, "icon/action/trace.ddj", 0},
    {10, "Attack", NULL, "icon/action/pet_attack.ddj", 1}, {11, "Follow", NULL, "icon/action/pet_follow.ddj", 1},
    {20, "Attack", NULL, "icon/action/summon_attack.ddj", 2}, {21, "Return", NULL, "icon/action/summon_return.ddj", 2},
    {5, "Greet", NULL, "icon/action/greet.ddj", 3}, {31, "Laugh", NULL, "icon/action/laugh.ddj", 3},
    {32, "Bow", NULL, "icon/action/bow.ddj", 3}, {33, "Cheer", NULL, "icon/action/cheer.ddj", 3}};
#define NAC (int) (sizeof ACC / sizeof *ACC)
static int alterna[2], ultima_accion;

/* Pets on the game canvas (1280 x 720); 0 = ride horse, 1 = attack pet. */
static struct { int vivo, visible, x, y, w, h, montado, atacando, modo; } pet[2];
static const int ORD[2][6] = {{0, 1, 4, -1}, {0, 2, 3, 6, 4, 5}};

static struct { int activa, vida, mana, pildoras, pvida, pmana; } ap;

/* ---------- state ---------- */

static long long exp_nivel(int n) { return 1000LL * n * n; }
static int en_party(int id)
{
    for (int i = 0; i < pt.n; i++) if (pt.ids[i] == id) return 1;
    return 0;
}
static void party_suma(int id) { if (pt.n < 8 && !en_party(id)) pt.ids[pt.n++] = id; }
static void party_forma(int lider)
{
    pt.en = 1; pt.n = 0; pt.lider = lider == 1; pt.id_lider = lider;
    party_suma(lider);
    party_suma(1);
}
static void party_sale(void) { pt.en = pt.lider = pt.id_lider = pt.n = 0; }
/* Next player of GENTE not in the party */
static int libre(int *sig)
{
    for (int k = 0; k < NG; k++) {
        int g = (*sig + k) % NG;
        if (!en_party(11 + g)) { *sig = g + 1; return g; }
    }
    return -1;
}

static void inicia_estado(const char *nombre, int nivel, int libres)
{
    snprintf(pj.nombre, sizeof pj.nombre, "%s", nombre);
    pj.nivel = nivel < 1 ? 1 : nivel > 110 ? 110 : nivel;
    pj.exp = exp_nivel(pj.nivel) / 3; pj.puntos = 6; pj.fue = 20 + pj.nivel; pj.inte = 20 + pj.nivel / 2;
    pj.sp = 5000;
    memset(&pt, 0, sizeof pt); pt.exp = pt.item = 1;
    bolsa = libres;
    monton.nombre = "HP Recovery Potion (L)"; monton.cantidad = 50;
    for (int i = 0; i < NA; i++) {
        Anuncio *a = &ads[i];
        static const char *const T[] = {"Farming together, all welcome", "Quest run, be quick",
                                        "Traders escort", "Thief hunt tonight"};
        a->vivo = 1; a->num = 100 + i * 7; a->lider = i % NG; a->objetivo = i % 4; a->raza = i % 3;
        a->miembros = 1 + i % 5; a->nivMin = 1 + (i * 13) % 90; a->nivMax = a->nivMin + 20; a->modo = i % 4;
        snprintf(a->titulo, sizeof a->titulo, "%s", T[i % 4]);
    }
    memset(&ads[NA], 0, sizeof ads[NA]);
    f_obj = 4; f_min = 1; f_max = 110; f_nombre[0] = 0; pagina = desliza = desc = 0; sel = -1; nres = 0;
    fo_obj = 0; fo_min = pj.nivel > 10 ? pj.nivel - 10 : 1; fo_max = pj.nivel + 10 > 110 ? 110 : pj.nivel + 10;
    fo_texto[0] = 0; au_obj = au_raza = au_exp = au_item = 0;
    sig_gente = pet_gente = inv_gente = 0; susurro[0] = 0;
    /* the skills mando.c's character starts with */
    static const int MN[NM] = {42, 20, 4, 0, 0, 0, 0, 0, 0, 16}, SABE[] = {0, 1, 2, 3, 5, 18, 19, 20, 21, 96, 97, 98};
    memcpy(mae_nivel, MN, sizeof MN);
    memset(rango, 0, sizeof rango);
    for (size_t i = 0; i < sizeof SABE / sizeof *SABE; i++) rango[SABE[i]] = 1 + SABE[i] % 3;
    actual = 0; pestana_hab = 0; practica = -1;
    static const int HECHO[NQ] = {10, 0, 7, 8, 0, 3, 12, 0};
    for (int i = 0; i < NQ; i++) { mis[i].vivo = 1; mis[i].hecho = HECHO[i]; mis[i].abierta = i == 0; mis[i].seguida = i < 3; }
    elegida = 1; det_id = 0; en_mapa = 0; lista_desliza = 0;
    conf_que = C_AVISO; confirmados = 0; alterna[0] = alterna[1] = 0; ultima_accion = 0;
    pet[0] = (typeof(pet[0])) {1, 1, 700, 360, 80, 70, 0, 0, 0};
    pet[1] = (typeof(pet[1])) {1, 1, 540, 390, 50, 50, 0, 0, 0};
    ap.activa = 0; ap.vida = 50; ap.mana = 30; ap.pildoras = 1; ap.pvida = 120; ap.pmana = 80;
    memset(abierta, 0, sizeof abierta); panel = 0;
    version++;
}

void panel_reinicia(JNIEnv *env);

/* A new game process is a new session, here and in the panel, with the character in play (mando.c's). */
void ventanas_inicia(JNIEnv *env, int de_nuevo)
{
    static int visto;
    int nuevo = env && juego_nuevo(&visto);
    if (listo && !de_nuevo && !nuevo) return;
    char nombre[64] = "Arvid";
    int nivel = 42;
    if (env) juego_personaje(env, nombre, &nivel);
    int libres = env ? (int) ajuste_num(env, "bolsa_libre", 20) : 20;
    TOMA();
    if (!listo || de_nuevo || nuevo) inicia_estado(nombre, nivel, libres);
    listo = 1;
    DEJA();
    if (nuevo) panel_reinicia(env);
}

/* ---------- party finder ---------- */

/* Filters; the player's own ad always shows */
static int cabe(const Anuncio *a)
{
    if (a == &ads[NA]) return 1;
    const char *lider = GENTE[a->lider].nombre;
    if (f_obj != 4 && a->objetivo != f_obj) return 0;
    if (a->nivMax < f_min || a->nivMin > f_max) return 0;
    return !f_nombre[0] || strcasestr(lider, f_nombre) || strcasestr(a->titulo, f_nombre);
}
static void busca(void)
{
    nres = 0;
    if (ads[NA].vivo && cabe(&ads[NA])) res[nres++] = NA;
    for (int i = 0; i < NA; i++) if (cabe(&ads[i])) res[nres++] = i;
    if (desc) for (int i = 0; i < nres / 2; i++) { int t = res[i]; res[i] = res[nres - 1 - i]; res[nres - 1 - i] = t; }
    pagina = desliza = 0; sel = -1;
}
#define POR_PAGINA 24
static int en_pagina(void) { int q = nres - pagina * POR_PAGINA; return q > POR_PAGINA ? POR_PAGINA : q; }
static int desliza_max(void) { int q = en_pagina() - 12; return q > 0 ? q : 0; }

static void une(int con)
{
    union_con = con; union_desde = union_visto = ahora_ms();
    abierta[UNION] = 1;
}
/* The wait of partyUnion: a new snapshot each half second, then joins the ad's party */
static void avanza(void)
{
    long long t = ahora_ms();
    if (!abierta[UNION]) return;
    if (t - union_desde < UNION_MS) {
        if (t - union_visto >= 500) { union_visto = t; version++; }
        return;
    }
    Anuncio *a = &ads[union_con];
    party_forma(11 + a->lider);
    int sig = a->lider + 1;
    for (int k = 1; k < a->miembros && pt.n < 8; k++) { int g = libre(&sig); if (g >= 0) party_suma(11 + g); }
    pt.exp = a->modo & 1; pt.item = (a->modo >> 1) & 1; pt.cualquiera = 0;
    a->miembros++;
    abierta[UNION] = abierta[BUSCAR] = 0;
    version++;
}

/* ---------- skills ---------- */

/* As catalogo.c names it in English (a plain table lookup, no lock) */
static void nombre_poder(int i, char *s, size_t n) { poder_nombre_ingles(PODER_MIN + i, s, n); }
static long long coste_mae(int m) { return (mae_nivel[m] + 1) * 15LL; }
/* Reason a mastery can't be raised (0 = can); *req gets the figure */
static int motivo_mae(int m, long long *req)
{
    if (mae_nivel[m] >= 110) return 1;
    if (mae_nivel[m] >= pj.nivel) { *req = mae_nivel[m] + 1; return 7; }
    if (pj.sp < coste_mae(m)) { *req = coste_mae(m); return 6; }
    return 0;
}
static long long coste_poder(int i) { return (rango[i] + 1) * (i % 10 + 1) * 20LL; }
/* Form f needs mastery level 2f and, past the first of its row of five, the form before it */
static int motivo_poder(int i, long long *req, long long *req_id)
{
    int k = i % 10;
    if (rango[i] >= RANGO_MAX) return 1;
    if (mae_nivel[i / 10] < k * 2) { *req = k * 2; *req_id = MAE[i / 10].id; return 2; }
    if (k % 5 && !rango[i - 1]) { *req_id = PODER_MIN + i - 1; return 3; }
    if (pj.sp < coste_poder(i)) { *req = coste_poder(i); return 6; }
    return 0;
}

/* ---------- quests ---------- */

static int mision(int id) { return id >= 1 && id <= NQ && mis[id - 1].vivo ? id - 1 : -1; }
static int hecha(int q) { return mis[q].hecho >= MIS[q].meta; }
static int vivas(void) { int n = 0; for (int i = 0; i < NQ; i++) n += mis[i].vivo; return n; }
static void cobra(int q)
{
    pj.exp += MIS[q].exp; pj.sp += MIS[q].exp / 20;
    while (pj.nivel < 110 && pj.exp >= exp_nivel(pj.nivel)) { pj.exp -= exp_nivel(pj.nivel); pj.nivel++; pj.puntos += 3; }
    mis[q].vivo = 0;
}
static void confirma(int que, int id) { conf_que = que; conf_id = id; abierta[CONFIRMAR] = 1; }

/* ---------- opening ---------- */

static void abre_popup(int p) { abierta[POPUP] = 1; panel = p; }

/* Opens a window by its key in ventana() (the nucleo.ventana hook); 1 when known */
static int abre_clave(const char *k)
{
    for (int p = 1; p <= P_MISIONES; p++) if (!strcmp(k, PANEL[p])) { abre_popup(p); return 1; }
    int w = 0;
    while (w < NV && strcmp(k, CLAVE[w])) w++;
    if (w == NV) return 0;
    switch (w) {
    case POPUP: abre_popup(P_PERSONAJE); return 1;
    case AJUSTES: aj_exp = !pt.exp; aj_item = !pt.item; aj_inv = pt.cualquiera; break;
    case BUSCAR: busca(); break;
    case FORMAR: fo_modo = ads[NA].vivo; break;
    case PRACTICA: {
        long long r = 0, q = 0;
        practica = -1;
        for (int i = 0; i < NP && practica < 0; i++) if (!rango[i] && motivo_poder(i, &r, &q) % 6 == 0) practica = i;
        if (practica < 0) return 0;
        break;
    }
    case DETALLE:
        det_id = mision(elegida) >= 0 ? elegida : 0;
        for (int i = 0; i < NQ && !det_id; i++) if (mis[i].vivo) det_id = i + 1;
        if (!det_id) return 0;
        break;
    case CONFIRMAR: confirma(C_AVISO, 0); return 1;
    case PETICION: { int s = pet_gente; pet_gente = libre(&s); if (pet_gente < 0) return 0; break; }
    case INVITACION: { int s = inv_gente; inv_gente = libre(&s); if (inv_gente < 0) return 0; break; }
    case UNION: {
        int a = 0;
        while (a < NA && ads[a].miembros >= 8) a++;
        if (a == NA) return 0;
        une(a);
        return 1;
    }
    case V17: for (int i = 0; i < 2; i++) { pet[i].vivo = pet[i].visible = 1; pet[i].atacando = pet[i].montado = 0; } break;
    case DIVIDIR: case LISTA: case AUTO: case AUTOPOCION: break;
    }
    abierta[w] = 1;
    return 1;
}

int ventanas_abre(int id)
{
    ventanas_inicia(NULL, 0);
    int p = id == 6 ? P_PERSONAJE : id == 8 ? P_HABILIDADES : id == 83 ? P_PARTY
          : id == 111 ? P_MISIONES : id == 105 ? P_ACCIONES : 0;
    TOMA();
    if (p) abre_popup(p);
    else if (id == 93) abre_clave("partyBuscar");
    if (p || id == 93) version++;
    DEJA();
    return p || id == 93;
}

int ventanas_abiertas(void)
{
    int r = 0;
    TOMA();
    for (int w = 0; w < NV; w++) if (w != V17 && abierta[w]) r = 1;
    DEJA();
    return r;
}

int ventanas_en_party(void)
{
    TOMA();
    int r = pt.en;
    DEJA();
    return r;
}

int ventanas_nivel(void)
{
    TOMA();
    int r = pj.nivel;
    DEJA();
    return r;
}

/* Takes n free bag slots (n = 0 only reads); 0 when there are not enough */
int ventanas_bolsa(int n)
{
    TOMA();
    int r = bolsa >= n && bolsa > 0;
    if (r) bolsa -= n;
    DEJA();
    return r;
}

/* The game's own back: closes the topmost window; 1 when one closed */
int ventanas_cierra(void)
{
    static const int ORDEN[] = {CONFIRMAR, PRACTICA, DETALLE, DIVIDIR, AJUSTES, FORMAR, AUTO, LISTA,
                                BUSCAR, AUTOPOCION, POPUP};
    int r = 0;
    TOMA();
    for (size_t i = 0; i < sizeof ORDEN / sizeof *ORDEN && !r; i++)
        if (abierta[ORDEN[i]]) { abierta[ORDEN[i]] = 0; r = 1; version++; }
    DEJA();
    return r;
}

/* ---------- controls ---------- */

static int pulsa_party(int c, int v)
{
    switch (c) {
    case 0: {
        if (pt.en && !pt.lider && !pt.cualquiera) return 0;
        if (pt.n >= 8) return 0;
        int g = libre(&pt.sig);
        if (g < 0) return 0;
        if (!pt.en) party_forma(1);
        party_suma(11 + g);
        return 1;
    }
    case 1:
        if (pt.en && !pt.lider) return 0;
        return abre_clave("ajustes");
    case 2: return abre_clave("partyBuscar");
    case 3:
        if (!pt.en) return 0;
        confirma(C_SALIR, 0);
        return 1;
    case 4:
        if (!pt.lider || v == 1 || !en_party(v)) return 0;
        for (int i = 0, j = 0; i < pt.n; i++) if (pt.ids[i] != v) pt.ids[j++] = pt.ids[i];
        if (--pt.n < 2) party_sale();
        return 1;
    }
    return 0;
}

static int pulsa_buscar(int c, int v)
{
    int maxp = nres ? (nres - 1) / POR_PAGINA : 0;
    Anuncio *a = sel >= 0 ? &ads[res[sel]] : NULL;
    switch (c) {
    case 0:
        if (!a || a == &ads[NA] || pt.en || a->miembros >= 8) return 0;
        une(res[sel]);
        return 1;
    case 1:
        if (!a || a == &ads[NA]) return 0;
        snprintf(susurro, sizeof susurro, "%s", GENTE[a->lider].nombre);
        return 1;
    case 2: if (pt.en) return 0; abierta[AUTO] = 1; return 1;
    case 3: if (ads[NA].vivo) return 0; fo_modo = 0; abierta[FORMAR] = 1; return 1;
    case 4:
        if (!ads[NA].vivo) return 0;
        fo_modo = 1; fo_obj = ads[NA].objetivo; fo_min = ads[NA].nivMin; fo_max = ads[NA].nivMax;
        strcpy(fo_texto, ads[NA].titulo);
        abierta[FORMAR] = 1;
        return 1;
    case 5: if (!ads[NA].vivo) return 0; ads[NA].vivo = 0; busca(); return 1;
    case 6: case 7: busca(); return 1;
    case 8:
        if (v < 0 || v >= 12 || pagina * POR_PAGINA + desliza + v >= nres) return 0;
        sel = pagina * POR_PAGINA + desliza + v;
        return 1;
    case 9: if (pagina == 0) return 0; pagina--; desliza = 0; return 1;
    case 10: if (pagina >= maxp) return 0; pagina++; desliza = 0; return 1;
    case 11: if (v < 0 || v > desliza_max()) return 0; desliza = v; return 1;
    case 12: desc = !desc; busca(); return 1;
    /* the game's level boxes take any number and keep it within 1-110 */
    case 13: f_min = v < 1 ? 1 : v > 110 ? 110 : v; return 1;
    case 14: f_max = v < 1 ? 1 : v > 110 ? 110 : v; return 1;
    case 15: if (v < 0 || v > 4) return 0; f_obj = v; return 1;
    case 16: abierta[BUSCAR] = 0; return 1;
    }
    return 0;
}

static int pulsa_formar(int c, int v)
{
    static const char *const T[] = {"Hunting party", "Quest party", "Trade escort", "Thief hunt"};
    switch (c) {
    case 0: if (v < 0 || v > 3) return 0; fo_obj = v; return 1;
    case 1: if (v < 1 || v > 110) return 0; fo_min = v; return 1;
    case 2: if (v < 1 || v > 110) return 0; fo_max = v; return 1;
    case 3: {
        Anuncio *a = &ads[NA];
        a->vivo = 1; a->num = 1; a->lider = -1; a->objetivo = fo_obj; a->raza = 2;
        a->nivMin = fo_min < fo_max ? fo_min : fo_max; a->nivMax = fo_min < fo_max ? fo_max : fo_min;
        a->miembros = pt.en ? pt.n : 1; a->modo = (pt.exp ? 1 : 0) | (pt.item ? 2 : 0);
        snprintf(a->titulo, sizeof a->titulo, "%s", fo_texto[0] ? fo_texto : T[fo_obj]);
        if (!pt.en) party_forma(1);
        abierta[FORMAR] = 0;
        busca();
        return 1;
    }
    case 4: case 5: abierta[FORMAR] = 0; return 1;
    }
    return 0;
}

static int pulsa_habilidades(int c, int v)
{
    long long req = 0, rid = 0;
    int m = 0;
    while (m < NM && MAE[m].id != v) m++;
    switch (c) {
    case 0:
        if (v < 0 || v > 1) return 0;
        pestana_hab = v;
        if (MAE[actual].pestana != v) for (m = NM - 1; m >= 0; m--) if (MAE[m].pestana == v) actual = m;
        return 1;
    case 1:
        if (m == NM || motivo_mae(m, &req)) return 0;
        pj.sp -= coste_mae(m); mae_nivel[m]++;
        return 1;
    case 2: {
        int i = v - PODER_MIN;
        if (i < 0 || i >= NP) return 0;
        int mot = motivo_poder(i, &req, &rid);
        if (!rango[i]) {
            if (mot && mot != 6) return 0;
            practica = i; abierta[PRACTICA] = 1;
            return 1;
        }
        if (mot) return 0;
        pj.sp -= coste_poder(i); rango[i]++;
        return 1;
    }
    case 3:
        if (m == NM) return 0;
        actual = m; pestana_hab = MAE[m].pestana;
        return 1;
    }
    return 0;
}

static int pulsa_misiones(int w, int c, int v)
{
    int q = mision(v);
    if (w == 11) {
        if (q < 0) return 0;
        if (c == 0) { mis[q].abierta = !mis[q].abierta; return 1; }
        if (c == 1) { det_id = v; abierta[DETALLE] = 1; return 1; }
        if (c == 2) { if (elegida == v) abierta[LISTA] = 1; elegida = v; return 1; }
        return 0;
    }
    switch (c) {
    case 0: {
        if (q < 0) return 0;
        int n = 0;
        for (int i = 0; i < NQ; i++) n += mis[i].vivo && mis[i].seguida;
        if (!mis[q].seguida && n >= 5) return 0;
        mis[q].seguida = !mis[q].seguida;
        return 1;
    }
    case 1: if (q < 0) return 0; en_mapa = en_mapa == v ? 0 : v; return 1;
    case 2: if (q < 0) return 0; det_id = v; abierta[DETALLE] = 1; return 1;
    case 3: {
        int max = vivas() - LISTA_FILAS;
        if (v < 0 || v > (max > 0 ? max : 0)) return 0;
        lista_desliza = v;
        return 1;
    }
    case 4: abierta[LISTA] = 0; return 1;
    }
    return 0;
}

static int pulsa_pet(int c, int v)
{
    int i = v == 501 ? 0 : v == 502 ? 1 : -1;
    if (i < 0 || !pet[i].vivo || !pet[i].visible) return 0;
    int ok = 0;
    for (int k = 0; k < 6 && ORD[i][k] >= 0; k++) ok |= ORD[i][k] == c;
    if (!ok) return 0;
    switch (c) {
    case 1:
        pet[0].montado = !pet[0].montado;
        pet[0].x = pet[0].montado ? 600 : 700; pet[0].y = pet[0].montado ? 320 : 360;
        break;
    case 2: pet[1].atacando = 1; pet[1].x = 820; pet[1].y = 300; break;
    case 3: pet[1].atacando = 0; pet[1].x = 540; pet[1].y = 390; break;
    case 4: pet[i].visible = 0; pet[i].montado = 0; break;
    case 5: pet[i].vivo = 0; break;
    case 6: pet[1].modo = !pet[1].modo; break;
    }
    if (!(pet[0].vivo && pet[0].visible) && !(pet[1].vivo && pet[1].visible)) abierta[V17] = 0;
    return 1;
}

static int pulsa_(int w, int c, int v)
{
    /* the window (+1) that owns each W, or the popup content */
    static const signed char SUELTA[21] = {[0] = POPUP + 1, [4] = AJUSTES + 1, [5] = DIVIDIR + 1,
        [7] = BUSCAR + 1, [8] = FORMAR + 1, [10] = PRACTICA + 1, [12] = DETALLE + 1, [13] = LISTA + 1,
        [14] = CONFIRMAR + 1, [15] = AUTO + 1, [16] = PETICION + 1, [17] = V17 + 1, [18] = AUTOPOCION + 1,
        [20] = INVITACION + 1};
    static const signed char DEL_POPUP[12] = {[1] = P_PERSONAJE, [2] = P_ACCIONES, [3] = P_PARTY,
                                              [9] = P_HABILIDADES, [11] = P_MISIONES};
    if (w < 0 || w > 20) return 0;
    if (w < 12 && DEL_POPUP[w]) { if (!abierta[POPUP] || panel != DEL_POPUP[w]) return 0; }
    else if (!SUELTA[w] || !abierta[SUELTA[w] - 1]) return 0;
    switch (w) {
    case 0: if (c) return 0; abierta[POPUP] = 0; panel = 0; return 1;
    case 1:
        if (c > 1 || pj.puntos <= 0) return 0;
        pj.puntos--; if (c) pj.inte++; else pj.fue++;
        return 1;
    case 2:
        for (int i = 0; i < NAC; i++) if (ACC[i].dato == v && c == 0) {
            if (v == 1 || v == 6) alterna[v == 6] = !alterna[v == 6];
            ultima_accion = v;
            return 1;
        }
        return 0;
    case 3: return pulsa_party(c, v);
    case 4:
        switch (c) {
        case 0: if (v < 0 || v > 1) return 0; aj_exp = v; return 1;
        case 1: if (v < 0 || v > 1) return 0; aj_item = v; return 1;
        case 2: if (pt.en && !pt.lider) return 0; aj_inv = v != 0; return 1;
        case 3: pt.exp = aj_exp == 0; pt.item = aj_item == 0; pt.cualquiera = aj_inv; abierta[AJUSTES] = 0; return 1;
        case 4: abierta[AJUSTES] = 0; return 1;
        }
        return 0;
    case 5:
        if (c == 1) { abierta[DIVIDIR] = 0; return 1; }
        if (c || monton.cantidad < 2 || bolsa < 1) return 0;
        monton.cantidad -= v < 1 ? 1 : v > monton.cantidad - 1 ? monton.cantidad - 1 : v;
        bolsa--;
        abierta[DIVIDIR] = 0;
        return 1;
    case 7: return pulsa_buscar(c, v);
    case 8: return pulsa_formar(c, v);
    case 9: return pulsa_habilidades(c, v);
    case 10: {
        long long req = 0, rid = 0;
        if (c == 1) { abierta[PRACTICA] = 0; return 1; }
        if (c || practica < 0 || motivo_poder(practica, &req, &rid)) return 0;
        pj.sp -= coste_poder(practica); rango[practica] = 1;
        abierta[PRACTICA] = 0;
        return 1;
    }
    case 11: case 13: return pulsa_misiones(w, c, v);
    case 12: {
        int q = mision(det_id);
        if (c == 1) { abierta[DETALLE] = 0; return 1; }
        if (c || q < 0) return 0;
        if (hecha(q)) { cobra(q); abierta[DETALLE] = 0; }
        else confirma(C_ABANDONA, det_id);
        return 1;
    }
    case 14:
        if (c > 1) return 0;
        abierta[CONFIRMAR] = 0;
        if (c == 1) return 1;
        if (conf_que == C_SALIR) party_sale();
        else if (conf_que == C_ABANDONA && mision(conf_id) >= 0) {
            mis[conf_id - 1].vivo = 0;
            if (det_id == conf_id) abierta[DETALLE] = 0;
        } else confirmados++;
        return 1;
    case 15:
        if (c <= 3) {
            static const int N[] = {4, 3, 2, 2};
            int *o[] = {&au_obj, &au_raza, &au_exp, &au_item};
            if (v < 0 || v >= N[c]) return 0;
            *o[c] = v;
            return 1;
        }
        if (c == 5 || c == 6) { abierta[AUTO] = 0; return 1; }
        if (c != 4 || pt.en) return 0;
        for (int i = 0; i < NA; i++) {
            Anuncio *a = &ads[i];
            if (a->objetivo == au_obj && (a->raza == au_raza || a->raza == 2 || au_raza == 2)
                && a->miembros < 8 && a->nivMin <= pj.nivel && pj.nivel <= a->nivMax) {
                abierta[AUTO] = 0;
                une(i);
                return 1;
            }
        }
        return 0;
    case 16:
        if (c > 1 || (c == 0 && pt.en && (!pt.lider || pt.n >= 8))) return 0;
        abierta[PETICION] = 0;
        if (c == 0) {
            if (!pt.en) party_forma(1);
            party_suma(11 + pet_gente);
        }
        return 1;
    case 17: return pulsa_pet(c, v);
    case 18:
        switch (c) {
        case 0: ap.activa = v != 0; return 1;
        case 1: if (v < 0 || v > 100) return 0; ap.vida = v; return 1;
        case 2: if (v < 0 || v > 100) return 0; ap.mana = v; return 1;
        case 3: ap.pildoras = v != 0; return 1;
        case 4: abierta[AUTOPOCION] = 0; return 1;
        }
        return 0;
    case 20:
        if (c > 1) return 0;
        abierta[INVITACION] = 0;
        if (c == 0) {
            party_forma(11 + inv_gente);
            int s = inv_gente + 3, g = libre(&s);
            if (g >= 0) party_suma(11 + g);
            pt.exp = inv_gente % 2; pt.item = inv_gente % 2; pt.cualquiera = (inv_gente + 1) % 2;
        }
        return 1;
    }
    return 0;
}

int ventanas_pulsa(int w, int c, int v)
{
    ventanas_inicia(NULL, 0);
    TOMA();
    int r = pulsa_(w, c, v);
    if (r) version++;
    DEJA();
    return r;
}

int ventanas_escribe(int w, int c, const char *t)
{
    ventanas_inicia(NULL, 0);
    int r = 0;
    TOMA();
    if (w == 7 && c == 0 && abierta[BUSCAR]) { snprintf(f_nombre, sizeof f_nombre, "%s", t ? t : ""); r = 1; }
    if (w == 8 && c == 0 && abierta[FORMAR]) { snprintf(fo_texto, sizeof fo_texto, "%s", t ? t : ""); r = 1; }
    if (r) version++;
    DEJA();
    return r;
}

/* ---------- ventana() ---------- */

static void persona(Buf *b, int id)
{
    const char *nom = id == 1 ? pj.nombre : GENTE[id - 11].nombre;
    int nivel = id == 1 ? pj.nivel : GENTE[id - 11].nivel;
    buf_add(b, "{");
    ven_i(b, "id", id); ven_s(b, "nombre", nom); ven_i(b, "nivel", nivel);
    ven_s(b, "clan", id == 1 ? "" : GENTE[id - 11].clan);
    ven_i(b, "hp", 900 + nivel * 40); ven_i(b, "hpMax", 1000 + nivel * 50);
    ven_i(b, "mp", 700 + nivel * 30); ven_i(b, "mpMax", 800 + nivel * 40);
    cierra(b, '}');
}

static void escribe_popup(Buf *b)
{
    abre_obj(b, "popup"); ven_i(b, "pestana", PESTANA[panel]); cierra(b, '}');
    abre_obj(b, PANEL[panel]);
    if (panel == P_PERSONAJE) {
        int hpMax = 200 + pj.fue * 10 + pj.nivel * 20, mpMax = 200 + pj.inte * 10 + pj.nivel * 20;
        char eq[16];
        ven_s(b, "nombre", pj.nombre); ven_i(b, "nivel", pj.nivel); ven_i(b, "exp", pj.exp);
        ven_i(b, "expNivel", exp_nivel(pj.nivel)); ven_i(b, "sp", pj.sp); ven_i(b, "spExp", (int) (pj.exp % 400));
        ven_i(b, "puntos", pj.puntos); ven_i(b, "fue", pj.fue); ven_i(b, "int", pj.inte);
        ven_i(b, "hp", hpMax * 9 / 10); ven_i(b, "hpMax", hpMax); ven_i(b, "mp", mpMax); ven_i(b, "mpMax", mpMax);
        ven_i(b, "fisMin", pj.fue * 3 + pj.nivel * 2); ven_i(b, "fisMax", pj.fue * 4 + pj.nivel * 2);
        ven_i(b, "magMin", pj.inte * 3 + pj.nivel * 2); ven_i(b, "magMax", pj.inte * 4 + pj.nivel * 2);
        ven_i(b, "defFis", 100 + pj.fue + pj.nivel * 3); ven_i(b, "defMag", 100 + pj.inte + pj.nivel * 3);
        snprintf(eq, sizeof eq, "%d %%", 50 + pj.fue / 4 > 100 ? 100 : 50 + pj.fue / 4); ven_s(b, "eqFis", eq);
        snprintf(eq, sizeof eq, "%d %%", 50 + pj.inte / 4 > 100 ? 100 : 50 + pj.inte / 4); ven_s(b, "eqMag", eq);
        ven_i(b, "acierto", 50 + pj.nivel * 2); ven_i(b, "parada", 40 + pj.nivel * 2);
        ven_s(b, "honor", "120"); ven_s(b, "alias", ""); ven_s(b, "oficio", "Merchant"); ven_s(b, "grado", "Lv 3");
        ven_i(b, "oficioMil", 420); ven_s(b, "oficioExp", "420 / 1000");
    } else if (panel == P_ACCIONES) {
        static const char *const S[] = {"Character", "Created monster", "Summoned monster", "Emotes"};
        for (int s = 0; s < 4; s++) { char k[4] = {'s', (char) ('0' + s), 0}; ven_s(b, k, S[s]); }
        ven_i(b, "ultima", ultima_accion);
        abre_arr(b, "acciones");
        for (int i = 0; i < NAC; i++) {
            int alt = ACC[i].otro && alterna[ACC[i].dato == 6];
            buf_add(b, "{"); ven_i(b, "dato", ACC[i].dato); ven_s(b, "nombre", alt ? ACC[i].otro : ACC[i].nombre);
            ven_s(b, "icono", ACC[i].icono); ven_i(b, "sec", ACC[i].sec); cierra(b, '}');
        }
        cierra(b, ']');
    } else if (panel == P_PARTY) {
        ven_i(b, "enParty", pt.en); ven_i(b, "lider", pt.lider); ven_i(b, "idLider", pt.id_lider);
        ven_i(b, "cualquiera", pt.cualquiera); ven_i(b, "modoExp", pt.exp); ven_i(b, "modoItem", pt.item);
        abre_arr(b, "miembros");
        for (int i = 0; i < pt.n; i++) persona(b, pt.ids[i]);
        cierra(b, ']');
    } else if (panel == P_HABILIDADES) {
        long long req = 0, rid = 0, total = 0;
        for (int m = 0; m < NM; m++) total += mae_nivel[m];
        ven_i(b, "pestana", pestana_hab); ven_i(b, "puntos", pj.sp); ven_i(b, "total", total); ven_i(b, "modo", 1);
        ven_i(b, "tPuede", !motivo_mae(actual, &req)); ven_i(b, "tMaestria", MAE[actual].id);
        ven_s(b, "tNombre", MAE[actual].nombre); buf_fmt(b, "\"tNivel\":\"Lv %d\",", mae_nivel[actual]);
        buf_add(b, "\"pestanas\":[{\"nombre\":\"Weapon\"},{\"nombre\":\"Force\"}],");
        abre_arr(b, "maestrias");
        for (int m = 0; m < NM; m++) {
            req = 0;
            int mot = motivo_mae(m, &req);
            buf_add(b, "{"); ven_i(b, "maestria", MAE[m].id); ven_i(b, "actual", m == actual);
            ven_i(b, "nivel", mae_nivel[m]); ven_i(b, "motivo", mot); ven_i(b, "puede", !mot);
            ven_s(b, "nombre", MAE[m].nombre); ven_i(b, "sp", coste_mae(m)); ven_i(b, "req", req);
            ven_i(b, "reqId", 0); ven_i(b, "pestana", MAE[m].pestana); cierra(b, '}');
        }
        cierra(b, ']');
        abre_arr(b, "filas");
        for (int f = 0; f < 2; f++) {
            buf_add(b, "{\"poderes\":[");
            for (int k = f * 5; k < f * 5 + 5; k++) {
                int i = actual * 10 + k;
                req = rid = 0;
                int mot = motivo_poder(i, &req, &rid);
                buf_add(b, "{"); ven_i(b, "poder", PODER_MIN + i); ven_i(b, "estado", rango[i] ? 0 : 1);
                ven_i(b, "max", rango[i] >= RANGO_MAX); ven_i(b, "puede", !mot); ven_i(b, "motivo", mot);
                ven_i(b, "sp", coste_poder(i)); ven_i(b, "rango", rango[i]); ven_i(b, "clave", PODER_MIN + i);
                ven_i(b, "req", req); ven_i(b, "reqId", rid); cierra(b, '}');
            }
            ven_fin(b, ']'); buf_add(b, "},");
        }
        cierra(b, ']');
    } else if (panel == P_MISIONES) {
        ven_i(b, "elegida", elegida);
        abre_arr(b, "misiones");
        for (int q = 0; q < NQ; q++) {
            if (!mis[q].vivo) continue;
            char est[16];
            snprintf(est, sizeof est, "%d/%d", mis[q].hecho < MIS[q].meta ? mis[q].hecho : MIS[q].meta, MIS[q].meta);
            buf_add(b, "{"); ven_i(b, "id", q + 1); ven_i(b, "abierta", mis[q].abierta);
            ven_s(b, "titulo", MIS[q].titulo); ven_s(b, "tiempo", q == 2 ? "Time limit 30 min" : "");
            ven_s(b, "estadoTexto", hecha(q) ? "Reward" : "Details"); ven_i(b, "contenido", 1);
            ven_i(b, "estado", hecha(q) ? 2 : 1);
            buf_add(b, "\"objetivos\":[{"); ven_s(b, "texto", MIS[q].objetivo); ven_s(b, "estado", est);
            ven_fin(b, '}'); buf_add(b, "]");
            buf_add(b, "},");
        }
        cierra(b, ']');
    }
    cierra(b, '}');
}

static void escribe_todo(Buf *b)
{
    buf_fmt(b, "{\"version\":%lld,\"ventanas\":{", version);
    if (abierta[POPUP] && panel) escribe_popup(b);
    if (abierta[AJUSTES]) {
        abre_obj(b, "ajustes"); ven_i(b, "exp", aj_exp); ven_i(b, "item", aj_item);
        ven_i(b, "invitar", aj_inv); ven_i(b, "invitarActivo", !pt.en || pt.lider); cierra(b, '}');
    }
    if (abierta[DIVIDIR]) {
        char n[16];
        snprintf(n, sizeof n, "%d", monton.cantidad);
        abre_obj(b, "dividir"); ven_s(b, "nombre", monton.nombre); ven_s(b, "cantidad", n);
        ven_i(b, "min", 1); ven_i(b, "max", monton.cantidad - 1); cierra(b, '}');
    }
    if (abierta[BUSCAR]) {
        abre_obj(b, "partyBuscar");
        Anuncio *s = sel >= 0 ? &ads[res[sel]] : NULL;
        int suyo = s && s != &ads[NA];
        ven_i(b, "bUnir", suyo && !pt.en && s->miembros < 8); ven_i(b, "bSusurro", suyo);
        ven_i(b, "bAuto", !pt.en); ven_i(b, "bFormar", !ads[NA].vivo);
        ven_i(b, "bCambiar", ads[NA].vivo); ven_i(b, "bBorrar", ads[NA].vivo);
        ven_i(b, "bBuscar", 1); ven_i(b, "bRefrescar", 1);
        ven_i(b, "bObjetivo", f_obj); ven_i(b, "bObjetivos", 5); ven_s(b, "bNombre", f_nombre);
        ven_i(b, "bNivMin", f_min); ven_i(b, "bNivMax", f_max);
        ven_i(b, "pagina", pagina); ven_i(b, "paginaMin", 0); ven_i(b, "paginaMax", nres ? (nres - 1) / POR_PAGINA : 0);
        ven_i(b, "desliza", desliza); ven_i(b, "deslizaMin", 0); ven_i(b, "deslizaMax", desliza_max());
        abre_arr(b, "filas");
        for (int f = 0; f < 12; f++) {
            int i = pagina * POR_PAGINA + desliza + f;
            if (f >= en_pagina() - desliza) break;
            Anuncio *a = &ads[res[i]];
            buf_add(b, "{"); ven_i(b, "con", 1); ven_i(b, "sel", i == sel);
            ven_s(b, "nombre", a == &ads[NA] ? pj.nombre : GENTE[a->lider].nombre); ven_s(b, "titulo", a->titulo);
            ven_i(b, "raza", a->raza); ven_i(b, "objetivo", a->objetivo); ven_i(b, "miembros", a->miembros);
            ven_i(b, "cabida", 8); ven_i(b, "nivMin", a->nivMin); ven_i(b, "nivMax", a->nivMax);
            ven_i(b, "num", a->num); ven_i(b, "modo", a->modo); cierra(b, '}');
        }
        cierra(b, ']');
        cierra(b, '}');
    }
    if (abierta[FORMAR]) {
        abre_obj(b, "partyFormar"); ven_i(b, "modo", fo_modo); ven_i(b, "objetivo", fo_obj);
        buf_add(b, "\"opciones\":[{\"hab\":1},{\"hab\":1},{\"hab\":1},{\"hab\":1}],");
        ven_i(b, "nivMin", fo_min); ven_i(b, "nivMax", fo_max); ven_s(b, "texto", fo_texto);
        ven_i(b, "modoExp", pt.exp); ven_i(b, "modoItem", pt.item); ven_i(b, "bConfirmar", 1); ven_i(b, "bCancelar", 1);
        cierra(b, '}');
    }
    if (abierta[PRACTICA] && practica >= 0) {
        long long req = 0, rid = 0;
        char t[96], nom[48];
        nombre_poder(practica, nom, sizeof nom);
        abre_obj(b, "practica"); ven_i(b, "id", PODER_MIN + practica); ven_s(b, "nombre", nom);
        ven_s(b, "nivel", "1"); ven_s(b, "maestria", MAE[practica / 10].nombre);
        snprintf(t, sizeof t, "Rank 1 of %d", RANGO_MAX); ven_s(b, "siguiente", t);
        ven_i(b, "puntos", coste_poder(practica));
        snprintf(t, sizeof t, "Learn %s from the trainer.", nom);
        buf_add(b, "\"descripcion\":[{"); ven_s(b, "t", t); ven_fin(b, '}'); buf_add(b, "],");
        ven_i(b, "bConfirmar", !motivo_poder(practica, &req, &rid)); cierra(b, '}');
    }
    if (abierta[DETALLE] && mision(det_id) >= 0) {
        int q = det_id - 1;
        char t[96];
        snprintf(t, sizeof t, "%s: %d/%d", MIS[q].objetivo, mis[q].hecho, MIS[q].meta);
        abre_obj(b, "misionDetalle"); ven_s(b, "titulo", MIS[q].titulo);
        buf_add(b, "\"descripcion\":[{"); ven_s(b, "t", t); ven_fin(b, '}'); buf_add(b, "],");
        ven_i(b, "tipo", hecha(q) ? 2 : 1); ven_i(b, "bAccion", 1); cierra(b, '}');
    }
    if (abierta[LISTA]) {
        int n = vivas(), seguidas = 0, f = 0;
        for (int i = 0; i < NQ; i++) seguidas += mis[i].vivo && mis[i].seguida;
        if (lista_desliza > (n > LISTA_FILAS ? n - LISTA_FILAS : 0)) lista_desliza = n > LISTA_FILAS ? n - LISTA_FILAS : 0;
        abre_obj(b, "misionesLista"); ven_i(b, "desliza", lista_desliza); ven_i(b, "deslizaMin", 0);
        ven_i(b, "deslizaMax", n > LISTA_FILAS ? n - LISTA_FILAS : 0);
        abre_arr(b, "misiones");
        for (int q = 0; q < NQ; q++) {
            if (!mis[q].vivo || f++ < lista_desliza || f > lista_desliza + LISTA_FILAS) continue;
            buf_add(b, "{"); ven_i(b, "id", q + 1); ven_i(b, "seguida", mis[q].seguida);
            ven_i(b, "seguir", mis[q].seguida || seguidas < 5); ven_s(b, "titulo", MIS[q].titulo);
            buf_fmt(b, "\"estado\":\"%s%s\",", hecha(q) ? "Complete" : "In progress", en_mapa == q + 1 ? " \xc2\xb7 on the map" : "");
            ven_s(b, "tiempo", q == 2 ? "30 min" : ""); ven_i(b, "mapa", 1); ven_i(b, "detalle", 1); cierra(b, '}');
        }
        cierra(b, ']');
        cierra(b, '}');
    }
    if (abierta[CONFIRMAR]) {
        char t[96];
        const char *titulo = conf_que == C_SALIR ? "Party" : conf_que == C_ABANDONA ? "Quest" : "Return scroll";
        if (conf_que == C_SALIR) snprintf(t, sizeof t, "Leave the party?");
        else if (conf_que == C_ABANDONA) snprintf(t, sizeof t, "Give up \"%s\"?", MIS[conf_id - 1].titulo);
        else snprintf(t, sizeof t, "Use a return scroll?");
        abre_obj(b, "confirmar"); ven_s(b, "titulo", titulo);
        buf_add(b, "\"mensaje\":[{"); ven_s(b, "t", t); ven_fin(b, '}'); buf_add(b, "],");
        ven_i(b, "bSi", 1); ven_i(b, "bNo", 1); ven_i(b, "hechos", confirmados); cierra(b, '}');
    }
    if (abierta[AUTO]) {
        abre_obj(b, "partyAuto"); ven_i(b, "objetivo", au_obj); ven_i(b, "raza", au_raza);
        ven_i(b, "exp", au_exp); ven_i(b, "item", au_item);
        buf_add(b, "\"oOpciones\":[{\"hab\":1},{\"hab\":1},{\"hab\":1},{\"hab\":1}],"
                   "\"rOpciones\":[{\"hab\":1},{\"hab\":1},{\"hab\":1}],"
                   "\"eOpciones\":[{\"hab\":1},{\"hab\":1}],\"iOpciones\":[{\"hab\":1},{\"hab\":1}],");
        ven_i(b, "bConfirmar", !pt.en); ven_i(b, "bCancelar", 1); cierra(b, '}');
    }
    if (abierta[PETICION]) {
        const Gente *g = &GENTE[pet_gente];
        abre_obj(b, "partyPeticion"); ven_s(b, "nombre", g->nombre); buf_fmt(b, "\"nivel\":\"%d\",", g->nivel);
        ven_s(b, "raza", RAZA[g->raza]); ven_s(b, "lugar", LUGAR[pet_gente % 3]); ven_s(b, "clan", g->clan);
        buf_fmt(b, "\"maestrias\":[{\"nombre\":\"%s\"},{\"nombre\":\"%s\"}],", MAE[pet_gente % 3].nombre,
                MAE[3 + pet_gente % 4].nombre);
        ven_i(b, "bSi", 1); ven_i(b, "bNo", 1); cierra(b, '}');
    }
    if (abierta[UNION]) {
        long long t = ahora_ms() - union_desde;
        abre_obj(b, "partyUnion"); ven_i(b, "total", UNION_MS); ven_i(b, "transcurrido", t < UNION_MS ? t : UNION_MS);
        cierra(b, '}');
    }
    if (abierta[INVITACION]) {
        abre_obj(b, "partyInvitacion"); ven_s(b, "nombre", GENTE[inv_gente].nombre);
        ven_i(b, "modoExp", inv_gente % 2); ven_i(b, "modoItem", inv_gente % 2); ven_i(b, "abierta", (inv_gente + 1) % 2);
        ven_i(b, "bSi", 1); ven_i(b, "bNo", 1); cierra(b, '}');
    }
    if (abierta[V17]) {
        abre_obj(b, "v17"); ven_i(b, "ancho", 1280); ven_i(b, "alto", 720);
        abre_arr(b, "cos");
        for (int i = 0; i < 2; i++) {
            if (!pet[i].vivo) continue;
            buf_add(b, "{"); ven_i(b, "visible", pet[i].visible); ven_i(b, "uid", 501 + i);
            ven_i(b, "x", pet[i].x); ven_i(b, "y", pet[i].y); ven_i(b, "w", pet[i].w); ven_i(b, "h", pet[i].h);
            ven_i(b, "montado", pet[i].montado); ven_i(b, "atacando", pet[i].atacando); ven_i(b, "modo", pet[i].modo);
            abre_arr(b, "ordenes");
            for (int k = 0; k < 6 && ORD[i][k] >= 0; k++) {
                if ((ORD[i][k] == 2 && pet[i].atacando) || (ORD[i][k] == 3 && !pet[i].atacando)) continue;
                buf_fmt(b, "{\"tipo\":%d},", ORD[i][k]);
            }
            cierra(b, ']');
            cierra(b, '}');
        }
        cierra(b, ']');
        cierra(b, '}');
    }
    if (abierta[AUTOPOCION]) {
        abre_obj(b, "autopocion"); ven_i(b, "activa", ap.activa); ven_i(b, "vida", ap.vida);
        ven_i(b, "mana", ap.mana); ven_i(b, "pildoras", ap.pildoras); ven_i(b, "pociones_vida", ap.pvida);
        ven_i(b, "pociones_mana", ap.pmana); cierra(b, '}');
    }
    ven_fin(b, '}');
    buf_add(b, "}");
}

/* Reads and clears the Java system property (a one-shot request from tests or players) */
static char *consume(JNIEnv *env, const char *nombre)
{
    jclass s = (*env)->FindClass(env, "java/lang/System");
    if (!s) { (*env)->ExceptionClear(env); return NULL; }
    jmethodID lee = (*env)->GetStaticMethodID(env, s, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jmethodID borra = (*env)->GetStaticMethodID(env, s, "clearProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring k = (*env)->NewStringUTF(env, nombre);
    jstring v = (*env)->CallStaticObjectMethod(env, s, lee, k);
    char *r = NULL;
    if (v) {
        r = texto(env, v);
        (*env)->DeleteLocalRef(env, (*env)->CallStaticObjectMethod(env, s, borra, k));
        (*env)->DeleteLocalRef(env, v);
    }
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, s);
    return r;
}

NATIVO(jstring, ventana)(JNIEnv *env, jclass clase, jlong desde)
{
    (void) clase;
    ventanas_inicia(env, 0);
    char *pedida = consume(env, "nucleo.ventana"), *resto = NULL;
    if (pedida && strstr(pedida, "reinicia")) { ventanas_inicia(env, 1); panel_reinicia(env); }
    TOMA();
    for (char *k = pedida ? strtok_r(pedida, ", ", &resto) : NULL; k; k = strtok_r(NULL, ", ", &resto))
        if (abre_clave(k)) version++;
    avanza();
    char quien[32];
    snprintf(quien, sizeof quien, "%s", susurro);
    susurro[0] = 0;
    Buf b = {0};
    if (desde != version) escribe_todo(&b);
    DEJA();
    free(pedida);
    if (quien[0] && charla_ajena) charla_ajena(2, quien, "Hi! Want to join our party?");
    return b.p ? buf_java(env, &b) : NULL;
}
