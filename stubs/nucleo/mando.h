/* Stand-in for the native core's in-game side: what mando.c, chat.c and catalogo.c share. */
#ifndef MANDO_H
#define MANDO_H

#include <stddef.h>

/* mando.c; the caller holds the lock. */
int mando_en_mundo(void);
int mando_juego_corre(void);
const char *mando_personaje(void);

/* chat.c; the caller holds the lock. */
void charla_propia(int canal, const char *a, const char *texto);
void charla_suscribe(int que);          /* 30 war board, 31 party */
int charla_elige_aliado(long id);
void charla_reinicia(void);             /* the game session ended */

/* catalogo.c: fixed tables over the ranges of nucleo.h. */
int poder_valido(long id);
int poder_imbue(long id);
int poder_pasivo(long id);
int poder_ataca(long id);
long poder_enfriamiento(long id);
void poder_icono(long id, char *s, size_t n);
void poder_nombre_ingles(long id, char *s, size_t n);
int objeto_valido(long ref);
void objeto_icono(long ref, char *s, size_t n);

#endif
