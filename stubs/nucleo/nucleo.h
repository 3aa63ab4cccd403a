/*
 * Stand-in for the native core libss_movil (io.galdeno.lanzador.Nucleo): a small replacement of the
 * game's server and of the running game, so that the app's own code runs. Shared helpers.
 */
#ifndef NUCLEO_H
#define NUCLEO_H

#include <jni.h>
#include <pthread.h>
#include <stddef.h>

#define NATIVO(tipo, nombre) JNIEXPORT tipo JNICALL Java_io_galdeno_lanzador_Nucleo_##nombre

/* One lock for all the stand-in's state: the natives are called from several threads. */
extern pthread_mutex_t nucleo_cerrojo;
#define CIERRA() pthread_mutex_lock(&nucleo_cerrojo)
#define ABRE() pthread_mutex_unlock(&nucleo_cerrojo)

/* Growing text buffer for JSON answers. */
typedef struct {
    char *p;
    size_t n, cap;
} Buf;

void buf_add(Buf *b, const char *s);
void buf_fmt(Buf *b, const char *fmt, ...);
/* Appends s as a JSON string literal (quotes and escapes); NULL gives null. */
void buf_str(Buf *b, const char *s);
/* Returns the buffer as a Java string and frees it. */
jstring buf_java(JNIEnv *env, Buf *b);

/* Malloc'd UTF-8 copy of a Java string; NULL for null. */
char *texto(JNIEnv *env, jstring s);

/*
 * The stand-in's settings: a Java system property "nucleo.<clave>" when set (tests use it), else
 * the line "clave=valor" of stubs/nucleo/ajustes.txt, else defecto. The result is malloc'd.
 */
char *ajuste(JNIEnv *env, const char *clave, const char *defecto);
long long ajuste_num(JNIEnv *env, const char *clave, long long defecto);

/* Folder of the stand-in's own data files (stubs/nucleo, fixed at build time). */
const char *carpeta_datos(void);
/* The app's files dir (Application.getFilesDir()), malloc'd; NULL when there is no application. */
char *carpeta_app(JNIEnv *env);

/* Appends a line to the log that registroEn named (no-op before it). */
void registra(const char *fmt, ...);

long long ahora_ms(void);

/* Opens the log at ruta (an existing non-empty one moves to ruta.anterior); 0 on failure. */
int registro_abre(const char *ruta);
/* The log's path, NULL before registro_abre. */
const char *registro_ruta(void);
/* n random lower-case hex digits into dst (n + 1 bytes, n <= 128). */
void aleatorio_hex(char *dst, int n);

/*
 * Accounts of stubs/nucleo/cuentas.txt (lanzador.c). usuario_conectado: the signed-in user, malloc'd, NULL
 * when none. busca_personaje: finds nombre (any case) in the account usuario, or in any account when usuario
 * is NULL; returns 1, rewrites nombre as the file spells it and fills its nivel, pociones (-1 when the file
 * gives none) and the account's block ("", "bloqueada" or "bloqueada_temporal"); else 0.
 */
char *usuario_conectado(void);
int busca_personaje(const char *usuario, char nombre[64], int *nivel, long long *pociones, char bloqueo[24]);

/*
 * mando.c: juego_personaje gives the character in play, the one that the newest game process was launched
 * with (SS_LOGIN_USER, SS_LOGIN_CHAR) at its level in cuentas.txt; the settings "personaje" and "nivel"
 * override it when set, and without either it is Arvid at 42. juego_nuevo returns 1 when a game process
 * other than *visto runs, which *visto becomes; it takes the lock.
 */
void juego_personaje(JNIEnv *env, char nombre[64], int *nivel);
int juego_nuevo(int *visto);

/*
 * Between the controller (mando.c: orden, mando) and the game windows and panel (ventanas.c):
 * ventanas_abre opens the window that orden {3,id} names and returns 1 when it is one of those
 * that ventana() reports; ventanas_pulsa / ventanas_escribe apply orden {12,W,C,V} / {20,W,C,text}
 * and return 1 when accepted; ventanas_abiertas returns 1 while any of them is open.
 */
int ventanas_abre(int id);
int ventanas_pulsa(int w, int c, int v);
int ventanas_escribe(int w, int c, const char *texto);
int ventanas_abiertas(void);

/* Catalogue ranges shared by mando.c (names, icons) and ventanas.c (refs in the panel's data). */
#define REF_OBJETO_MIN 100   /* item refs 100..199 */
#define REF_OBJETO_MAX 199
#define REF_MOB_MIN 1000     /* mob refs 1000..1099 */
#define REF_MOB_MAX 1099
#define REGION_MIN 20000     /* region ids 20000..20099 */
#define REGION_MAX 20099
#define PODER_MIN 3000       /* skill ids 3000..3099 */
#define PODER_MAX 3099

/* ventanas.c: 1 while the player is in a party; the game's own back ({17}) closing the topmost of
 * ventana()'s windows, 1 when one closed. ventanas.c's own lock is innermost: callable with or without
 * nucleo_cerrojo. */
int ventanas_en_party(void);
int ventanas_cierra(void);
/* chat.c: a line from another player (canal 2 = whisper); it takes the lock itself. ventanas.c holds a weak
 * reference and calls it, holding no lock, from ventana() (the answer to a party finder whisper). */
void charla_ajena(int canal, const char *de, const char *texto);

#endif
