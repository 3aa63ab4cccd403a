/* Stand-in for the native core's catalogue lookups in the client files: icono, poderes, habilidades, objetos, mundo. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "nucleo.h"
#include "mando.h"

/*
 * Skills: i = id - PODER_MIN. Below IMBUES, familia i / 6 and forma i % 6 (the layout of ventanas.c's
 * skill trees); then three imbues and a passive.
 */
static const char *FAMILIAS[][2] = {
    {"Sword", "espada"}, {"Blade", "hoja"}, {"Spear", "lanza"}, {"Frost", "escarcha"}, {"Thunder", "trueno"},
    {"Flame", "llama"}, {"Force", "fuerza"}, {"Axe", "hacha"}, {"Dagger", "daga"}, {"Mace", "maza"},
    {"Sand", "arena"}, {"Water", "agua"}, {"Shadow", "sombra"}, {"Light", "luz"}, {"Poison", "veneno"},
    {"Wind", "viento"}};
static const char *FORMAS[][2] = {
    {"Strike", "Golpe"}, {"Wave", "Onda"}, {"Guard", "Guardia"}, {"Fury", "Furia"}, {"Storm", "Tormenta"},
    {"Finale", "Remate"}};
static const long ENFRIAMIENTO[] = {1000, 5000, 30000, 4000, 8000, 12000};
enum { GUARDIA = 2, IMBUES = 96, PASIVO = 99 };
static const int IMBUE_DE[] = {5, 3, 4};   /* the element of each imbue */

/* Items: ref - REF_OBJETO_MIN = clase * 10 + grado. */
static const char *CLASES[][3] = {
    {"HP Potion", "Poción de vida", "hp_potion"}, {"MP Potion", "Poción de maná", "mp_potion"},
    {"Return Scroll", "Pergamino de regreso", "return_scroll"}, {"Sword", "Espada", "sword"},
    {"Spear", "Lanza", "spear"}, {"Bow", "Arco", "bow"}, {"Helm", "Yelmo", "helm"},
    {"Armor", "Armadura", "armor"}, {"Shield", "Escudo", "shield"}, {"Ring", "Anillo", "ring"}};

/* Mobs: ref - REF_MOB_MIN = variante * 10 + criatura. */
static const char *CRIATURAS[][2] = {
    {"Wolf", "Lobo"}, {"Bandit", "Bandido"}, {"Scorpion", "Escorpión"}, {"Mummy", "Momia"},
    {"Golem", "Gólem"}, {"Harpy", "Arpía"}, {"Ghoul", "Necrófago"}, {"Serpent", "Serpiente"},
    {"Tiger", "Tigre"}, {"Wraith", "Espectro"}};
static const char *VARIANTES[][2] = {
    {"Young", "joven"}, {"Desert", "del desierto"}, {"Dune", "de las dunas"}, {"Oasis", "del oasis"},
    {"Stone", "de piedra"}, {"Ember", "de brasas"}, {"Night", "de la noche"}, {"Sand", "de arena"},
    {"Elder", "de antaño"}, {"Dread", "del terror"}};

/* Regions: id - REGION_MIN = parte * 10 + lugar. */
static const char *LUGARES[][2] = {
    {"Oasis Town", "Pueblo del Oasis"}, {"Dune Sea", "Mar de Dunas"}, {"Red Canyon", "Cañón Rojo"},
    {"Salt Flats", "Salinas"}, {"Old Harbor", "Puerto Viejo"}, {"Sunken City", "Ciudad Hundida"},
    {"Jade Valley", "Valle de Jade"}, {"Iron Pass", "Paso de Hierro"},
    {"Mirage Gate", "Puerta del Espejismo"}, {"Temple Ruins", "Ruinas del Templo"}};
static const char *PARTES[][2] = {
    {"", ""}, {"North", "Norte"}, {"South", "Sur"}, {"East", "Este"}, {"West", "Oeste"},
    {"Heights", "Alturas"}, {"Outskirts", "Afueras"}, {"Depths", "Profundidades"},
    {"Crossing", "Cruce"}, {"Camp", "Campamento"}};

static int espanol(const char *lang) {
    return lang && strcmp(lang, "10") == 0;
}

int poder_valido(long id) { return id >= PODER_MIN && id <= PODER_MAX; }
static int indice(long id) { return (int) (id - PODER_MIN); }
int poder_imbue(long id) { return poder_valido(id) && indice(id) >= IMBUES && indice(id) < PASIVO; }
int poder_pasivo(long id) { return poder_valido(id) && indice(id) == PASIVO; }
int poder_ataca(long id) { return poder_valido(id) && indice(id) < IMBUES && indice(id) % 6 != GUARDIA; }
static int en_area(long id) { return poder_ataca(id) && (indice(id) % 6 == 1 || indice(id) % 6 == 4); }
static int familia(long id) {
    int i = indice(id);
    return i < IMBUES ? i / 6 : i < PASIVO ? IMBUE_DE[i - IMBUES] : 0;
}
static int fisico(long id) { return familia(id) < 3 || (familia(id) >= 7 && familia(id) <= 9); }
long poder_enfriamiento(long id) {
    return !poder_valido(id) || poder_pasivo(id) ? 0 : poder_imbue(id) ? 3000 : ENFRIAMIENTO[indice(id) % 6];
}

void poder_icono(long id, char *s, size_t n) {
    snprintf(s, n, "icon/skill/%s_%d.ddj", FAMILIAS[familia(id)][1], indice(id) < IMBUES ? indice(id) % 6 : indice(id));
}

/* Name and family heading of a skill. */
static void poder_nombre(long id, int es, char *s, size_t n, char *fam, size_t nf) {
    int i = indice(id);
    const char *de = FAMILIAS[familia(id)][es];
    const char *forma = i < IMBUES ? FORMAS[i % 6][es] : i < PASIVO ? (es ? "Infusión" : "Imbue")
                                                                     : (es ? "Entrenamiento" : "Training");
    if (es) snprintf(s, n, "%s de %s", forma, de);
    else snprintf(s, n, "%s %s", de, forma);
    if (i >= IMBUES) snprintf(fam, nf, "%s", i < PASIVO ? (es ? "Infusiones" : "Imbues") : (es ? "Pasivas" : "Passives"));
    else snprintf(fam, nf, "%s", de);
    if (fam[0] >= 'a' && fam[0] <= 'z') fam[0] -= 32;
}

/* A skill's English name, for ventanas.c's windows. */
void poder_nombre_ingles(long id, char *s, size_t n) {
    char fam[64];
    poder_nombre(id, 0, s, n, fam, sizeof fam);
}

int objeto_valido(long ref) { return ref >= REF_OBJETO_MIN && ref <= REF_OBJETO_MAX; }

void objeto_icono(long ref, char *s, size_t n) {
    int k = (int) (ref - REF_OBJETO_MIN);
    snprintf(s, n, "icon/item/%s_%d.ddj", CLASES[k / 10][2], k % 10 + 1);
}

static void objeto_nombre(long ref, int es, char *s, size_t n) {
    int k = (int) (ref - REF_OBJETO_MIN);
    snprintf(s, n, es ? "%s (grado %d)" : "%s (grade %d)", CLASES[k / 10][es], k % 10 + 1);
}

/* Next number of a comma list; 0 at the end. */
static int siguiente_id(const char **p, long *id) {
    while (**p == ',' || **p == ' ') (*p)++;
    if (!**p) return 0;
    char *fin;
    *id = strtol(*p, &fin, 10);
    if (fin == *p) { *id = -1; while (**p && **p != ',') (*p)++; }
    else *p = fin;
    return 1;
}

NATIVO(jbyteArray, icono)(JNIEnv *env, jclass c, jstring dir, jstring ruta) {
    char *r = texto(env, ruta);
    if (!r || !*r) { free(r); return NULL; }
    /* A plain 32x32 icon in a colour hashed from the route. */
    unsigned h = 2166136261u;
    for (const char *p = r; *p; p++) h = (h ^ (unsigned char) *p) * 16777619u;
    free(r);
    enum { LADO = 32 };
    unsigned char d[8 + LADO * LADO * 4];
    for (int i = 0; i < 4; i++) { d[i] = (unsigned char) (LADO >> (8 * i)); d[4 + i] = d[i]; }
    for (int i = 0; i < LADO * LADO; i++) {
        unsigned char *px = d + 8 + i * 4;
        px[0] = 0x40 | (h & 0xBF);
        px[1] = 0x40 | ((h >> 8) & 0xBF);
        px[2] = 0x40 | ((h >> 16) & 0xBF);
        px[3] = 0xFF;
    }
    jbyteArray a = (*env)->NewByteArray(env, sizeof d);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, sizeof d, (const jbyte *) d);
    return a;
}

NATIVO(jstring, poderes)(JNIEnv *env, jclass c, jstring dir, jstring ids, jstring lang) {
    char *l = texto(env, lang), *csv = texto(env, ids);
    int es = espanol(l);
    Buf b = {0};
    buf_add(&b, "[");
    const char *p = csv ? csv : "";
    long id;
    int n = 0;
    while (siguiente_id(&p, &id)) {
        if (!poder_valido(id)) continue;
        char nombre[64], icono[64], fam[64];
        poder_nombre(id, es, nombre, sizeof nombre, fam, sizeof fam);
        poder_icono(id, icono, sizeof icono);
        buf_fmt(&b, "%s{\"id\":%ld,\"nombre\":", n++ ? "," : "", id);
        buf_str(&b, nombre);
        buf_add(&b, ",\"icono\":");
        buf_str(&b, icono);
        buf_add(&b, ",\"familia\":");
        buf_str(&b, fam);
        buf_fmt(&b, ",\"imbue\":%s}", poder_imbue(id) ? "true" : "false");
    }
    buf_add(&b, "]");
    free(l);
    free(csv);
    return buf_java(env, &b);
}

NATIVO(jstring, habilidades)(JNIEnv *env, jclass c, jstring dir, jstring ids, jstring lang) {
    char *l = texto(env, lang), *csv = texto(env, ids);
    int es = espanol(l);
    Buf b = {0};
    buf_add(&b, "[");
    const char *p = csv ? csv : "";
    long id;
    int n = 0;
    while (siguiente_id(&p, &id)) {
        if (!poder_valido(id)) continue;
        int fa = familia(id), fo = indice(id) % 6, pasivo = poder_pasivo(id), ataca = poder_ataca(id);
        char nombre[64], icono[64], fam[64], desc[256];
        poder_nombre(id, es, nombre, sizeof nombre, fam, sizeof fam);
        poder_icono(id, icono, sizeof icono);
        buf_fmt(&b, "%s{\"id\":%ld,\"nombre\":", n++ ? "," : "", id);
        buf_str(&b, nombre);
        buf_add(&b, ",\"icono\":");
        buf_str(&b, icono);
        buf_fmt(&b, ",\"rango\":%d,\"pasivo\":%s,\"mp\":%d,\"nivelMaestria\":%d,"
                "\"lanzamientoMs\":%d,\"enfriamientoMs\":%ld,\"alcance\":%d",
                fo % 5 + 1, pasivo ? "true" : "false", pasivo ? 0 : 20 + fa * 3 + fo * 6, 1 + fo * 8,
                pasivo ? 0 : ataca ? 300 + fo * 100 : 1000, poder_enfriamiento(id),
                !ataca ? 0 : fisico(id) ? 25 : 150);
        if (ataca) {
            int min = 40 + 12 * fo + 8 * fa;
            buf_fmt(&b, ",\"ataque\":{\"fisico\":%s,\"min\":%d,\"max\":%d,\"pct\":%d}",
                    fisico(id) ? "true" : "false", min, min * 3 / 2, 100 + 15 * fo);
        }
        if (en_area(id)) buf_fmt(&b, ",\"area\":{\"radio\":%d,\"objetivos\":%d}", 30 + 10 * fo, 2 + fo);
        if (ataca)
            snprintf(desc, sizeof desc, es ? "Ataca con la técnica de %s.\\nCuesta MP." : "Attacks with %s technique.\\nCosts MP.",
                     FAMILIAS[fa][es]);
        else if (poder_imbue(id))
            snprintf(desc, sizeof desc, es ? "Añade daño de %s a tus ataques." : "Adds %s damage to your attacks.",
                     FAMILIAS[fa][es]);
        else if (pasivo)
            snprintf(desc, sizeof desc, es ? "Mejora siempre tu técnica de %s." : "Always improves your %s technique.",
                     FAMILIAS[fa][es]);
        else
            snprintf(desc, sizeof desc, es ? "Refuerza al personaje un tiempo.\\nTécnica de %s." : "Strengthens you for a while.\\n%s technique.",
                     FAMILIAS[fa][es]);
        buf_add(&b, ",\"descripcion\":");
        buf_str(&b, desc);
        buf_add(&b, "}");
    }
    buf_add(&b, "]");
    free(l);
    free(csv);
    return buf_java(env, &b);
}

NATIVO(jstring, objetos)(JNIEnv *env, jclass c, jstring dir, jstring pares, jstring lang) {
    char *l = texto(env, lang), *s = texto(env, pares);
    int es = espanol(l);
    Buf b = {0};
    buf_add(&b, "[");
    int n = 0;
    for (char *q = NULL, *t = s ? strtok_r(s, ",", &q) : NULL; t; t = strtok_r(NULL, ",", &q)) {
        long hueco, ref;
        if (sscanf(t, " %ld:%ld", &hueco, &ref) != 2 || !objeto_valido(ref)) continue;
        char nombre[64], icono[64];
        objeto_nombre(ref, es, nombre, sizeof nombre);
        objeto_icono(ref, icono, sizeof icono);
        buf_fmt(&b, "%s{\"hueco\":%ld,\"id\":%ld,\"nombre\":", n++ ? "," : "", hueco, ref);
        buf_str(&b, nombre);
        buf_add(&b, ",\"icono\":");
        buf_str(&b, icono);
        buf_add(&b, "}");
    }
    buf_add(&b, "]");
    free(l);
    free(s);
    return buf_java(env, &b);
}

NATIVO(jstring, mundo)(JNIEnv *env, jclass c, jstring dir, jstring claves, jstring lang) {
    char *l = texto(env, lang), *s = texto(env, claves);
    int es = espanol(l);
    Buf mobs = {0}, regiones = {0};
    buf_add(&mobs, "{\"mobs\":{");
    buf_add(&regiones, "},\"regiones\":{");
    long vistos[512];
    int nv = 0, nm = 0, nr = 0;
    for (char *q = NULL, *t = s ? strtok_r(s, ",", &q) : NULL; t; t = strtok_r(NULL, ",", &q)) {
        char tipo;
        long id;
        if (sscanf(t, " %c:%ld", &tipo, &id) != 2) continue;
        long clave = tipo == 'm' ? id : -id;
        int repetida = 0;
        for (int i = 0; i < nv; i++) repetida |= vistos[i] == clave;
        if (repetida) continue;
        if (nv < 512) vistos[nv++] = clave;
        char nombre[96];
        if (tipo == 'm' && id >= REF_MOB_MIN && id <= REF_MOB_MAX) {
            int k = (int) (id - REF_MOB_MIN);
            if (es) snprintf(nombre, sizeof nombre, "%s %s", CRIATURAS[k % 10][1], VARIANTES[k / 10][1]);
            else snprintf(nombre, sizeof nombre, "%s %s", VARIANTES[k / 10][0], CRIATURAS[k % 10][0]);
            buf_fmt(&mobs, "%s\"%ld\":", nm++ ? "," : "", id);
            buf_str(&mobs, nombre);
        } else if (tipo == 'r' && id >= REGION_MIN && id <= REGION_MAX) {
            int k = (int) (id - REGION_MIN);
            if (k / 10) snprintf(nombre, sizeof nombre, "%s · %s", LUGARES[k % 10][es], PARTES[k / 10][es]);
            else snprintf(nombre, sizeof nombre, "%s", LUGARES[k % 10][es]);
            buf_fmt(&regiones, "%s\"%ld\":", nr++ ? "," : "", id);
            buf_str(&regiones, nombre);
        }
    }
    buf_add(&mobs, regiones.p);
    buf_add(&mobs, "}}");
    free(regiones.p);
    free(l);
    free(s);
    return buf_java(env, &mobs);
}
