/* Stand-in for the native core libss_movil: the shared helpers of nucleo.h (JSON text, settings, folders, log). */
#define _GNU_SOURCE
#include "nucleo.h"

#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* Recursive, so a helper may lock again while its caller holds it. */
pthread_mutex_t nucleo_cerrojo = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;

static void crece(Buf *b, size_t mas) {
    if (b->n + mas + 1 <= b->cap) return;
    size_t cap = b->cap ? b->cap : 256;
    while (cap < b->n + mas + 1) cap *= 2;
    char *p = realloc(b->p, cap);
    if (!p) abort();
    b->p = p;
    b->cap = cap;
}

void buf_add(Buf *b, const char *s) {
    size_t l = strlen(s);
    crece(b, l);
    memcpy(b->p + b->n, s, l + 1);
    b->n += l;
}

void buf_fmt(Buf *b, const char *fmt, ...) {
    va_list a;
    va_start(a, fmt);
    int l = vsnprintf(NULL, 0, fmt, a);
    va_end(a);
    if (l < 0) return;
    crece(b, (size_t) l);
    va_start(a, fmt);
    vsnprintf(b->p + b->n, (size_t) l + 1, fmt, a);
    va_end(a);
    b->n += (size_t) l;
}

void buf_str(Buf *b, const char *s) {
    if (!s) {
        buf_add(b, "null");
        return;
    }
    buf_add(b, "\"");
    for (const unsigned char *c = (const unsigned char *) s; *c; c++) {
        char e[8];
        switch (*c) {
            case '"': buf_add(b, "\\\""); break;
            case '\\': buf_add(b, "\\\\"); break;
            case '\n': buf_add(b, "\\n"); break;
            case '\r': buf_add(b, "\\r"); break;
            case '\t': buf_add(b, "\\t"); break;
            default:
                if (*c < 0x20) snprintf(e, sizeof e, "\\u%04x", *c);
                else e[0] = (char) *c, e[1] = 0;
                buf_add(b, e);
        }
    }
    buf_add(b, "\"");
}

/* UTF-8 to UTF-16 by hand: NewStringUTF wants modified UTF-8, which differs outside the BMP. */
jstring buf_java(JNIEnv *env, Buf *b) {
    const unsigned char *s = (const unsigned char *) (b->p ? b->p : "");
    jchar *u = malloc((b->n + 1) * sizeof(jchar));
    jsize n = 0;
    for (size_t i = 0; i < b->n;) {
        unsigned c = s[i], largo = c < 0x80 ? 1 : (c >> 5) == 6 ? 2 : (c >> 4) == 14 ? 3 : (c >> 3) == 30 ? 4 : 0;
        if (!largo || i + largo > b->n) {
            u[n++] = 0xFFFD;
            i++;
            continue;
        }
        unsigned cp = largo == 1 ? c : c & (0x7F >> largo);
        for (unsigned k = 1; k < largo; k++) cp = (cp << 6) | (s[i + k] & 0x3F);
        i += largo;
        if (cp >= 0x10000) {
            cp -= 0x10000;
            u[n++] = (jchar) (0xD800 + (cp >> 10));
            u[n++] = (jchar) (0xDC00 + (cp & 0x3FF));
        } else u[n++] = (jchar) cp;
    }
    jstring r = (*env)->NewString(env, u, n);
    free(u);
    free(b->p);
    b->p = NULL;
    b->n = b->cap = 0;
    return r;
}

char *texto(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *u = (*env)->GetStringChars(env, s, NULL);
    if (!u) return NULL;
    char *r = malloc((size_t) n * 3 + 1), *p = r;
    for (jsize i = 0; i < n; i++) {
        unsigned cp = u[i];
        if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000)
            cp = 0x10000 + ((cp - 0xD800) << 10) + (u[++i] - 0xDC00);
        if (cp < 0x80) *p++ = (char) cp;
        else if (cp < 0x800) *p++ = (char) (0xC0 | cp >> 6), *p++ = (char) (0x80 | (cp & 0x3F));
        else if (cp < 0x10000)
            *p++ = (char) (0xE0 | cp >> 12), *p++ = (char) (0x80 | ((cp >> 6) & 0x3F)), *p++ = (char) (0x80 | (cp & 0x3F));
        else
            *p++ = (char) (0xF0 | cp >> 18), *p++ = (char) (0x80 | ((cp >> 12) & 0x3F)),
            *p++ = (char) (0x80 | ((cp >> 6) & 0x3F)), *p++ = (char) (0x80 | (cp & 0x3F));
    }
    *p = 0;
    (*env)->ReleaseStringChars(env, s, u);
    return r;
}

/* System.getProperty(nombre), malloc'd; NULL when unset. */
static char *propiedad(JNIEnv *env, const char *nombre) {
    if (!env) return NULL;
    char *r = NULL;
    jclass sis = (*env)->FindClass(env, "java/lang/System");
    jmethodID m = sis ? (*env)->GetStaticMethodID(env, sis, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
    jstring k = m ? (*env)->NewStringUTF(env, nombre) : NULL;
    jstring v = k ? (*env)->CallStaticObjectMethod(env, sis, m, k) : NULL;
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    else if (v) r = texto(env, v);
    if (v) (*env)->DeleteLocalRef(env, v);
    if (k) (*env)->DeleteLocalRef(env, k);
    if (sis) (*env)->DeleteLocalRef(env, sis);
    return r;
}

static char *recorta(char *s) {
    while (*s == ' ' || *s == '\t') s++;
    size_t l = strlen(s);
    while (l && strchr(" \t\r\n", s[l - 1])) s[--l] = 0;
    return s;
}

char *ajuste(JNIEnv *env, const char *clave, const char *defecto) {
    char nombre[128];
    snprintf(nombre, sizeof nombre, "nucleo.%s", clave);
    char *v = propiedad(env, nombre);
    if (v) return v;
    char ruta[1024], linea[2048];
    snprintf(ruta, sizeof ruta, "%s/ajustes.txt", carpeta_datos());
    FILE *f = fopen(ruta, "r");
    while (f && fgets(linea, sizeof linea, f)) {
        char *l = recorta(linea), *igual = strchr(l, '=');
        if (*l == '#' || !igual) continue;
        *igual = 0;
        if (strcmp(recorta(l), clave) == 0) {
            v = strdup(recorta(igual + 1));
            break;
        }
    }
    if (f) fclose(f);
    return v ? v : defecto ? strdup(defecto) : NULL;
}

long long ajuste_num(JNIEnv *env, const char *clave, long long defecto) {
    char *v = ajuste(env, clave, NULL), *fin;
    long long r = defecto;
    if (v && *v) {
        long long n = strtoll(v, &fin, 10);
        if (!*fin) r = n;
        else {
            double d = strtod(v, &fin);   /* also "4.5e9" */
            if (!*fin) r = (long long) d;
        }
    }
    free(v);
    return r;
}

const char *carpeta_datos(void) {
#ifdef NUCLEO_DATOS
    return NUCLEO_DATOS;
#else
    return ".";
#endif
}

char *carpeta_app(JNIEnv *env) {
    char *r = NULL;
    jclass at = (*env)->FindClass(env, "android/app/ActivityThread");
    if (!at) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jmethodID m = (*env)->GetStaticMethodID(env, at, "currentApplication", "()Landroid/app/Application;");
    jobject app = m ? (*env)->CallStaticObjectMethod(env, at, m) : NULL;
    jobject dir = NULL;
    jstring ruta = NULL;
    if (app && !(*env)->ExceptionCheck(env)) {
        jclass c = (*env)->GetObjectClass(env, app);
        jmethodID fd = (*env)->GetMethodID(env, c, "getFilesDir", "()Ljava/io/File;");
        dir = fd ? (*env)->CallObjectMethod(env, app, fd) : NULL;
        (*env)->DeleteLocalRef(env, c);
    }
    if (dir && !(*env)->ExceptionCheck(env)) {
        jclass c = (*env)->GetObjectClass(env, dir);
        jmethodID ap = (*env)->GetMethodID(env, c, "getAbsolutePath", "()Ljava/lang/String;");
        ruta = ap ? (*env)->CallObjectMethod(env, dir, ap) : NULL;
        (*env)->DeleteLocalRef(env, c);
    }
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    else if (ruta) r = texto(env, ruta);
    if (ruta) (*env)->DeleteLocalRef(env, ruta);
    if (dir) (*env)->DeleteLocalRef(env, dir);
    if (app) (*env)->DeleteLocalRef(env, app);
    (*env)->DeleteLocalRef(env, at);
    return r;
}

/* The log: its own lock, so registra works whether or not the caller holds nucleo_cerrojo. */
static pthread_mutex_t cerrojo_registro = PTHREAD_MUTEX_INITIALIZER;
static FILE *registro;
static char *ruta_registro;

const char *registro_ruta(void) {
    return ruta_registro;
}

int registro_abre(const char *ruta) {
    pthread_mutex_lock(&cerrojo_registro);
    if (registro) fclose(registro);
    registro = NULL;
    free(ruta_registro);
    ruta_registro = strdup(ruta);
    FILE *viejo = fopen(ruta, "r");
    if (viejo) {
        fseek(viejo, 0, SEEK_END);
        long tam = ftell(viejo);
        fclose(viejo);
        if (tam > 0) {
            char anterior[1100];
            snprintf(anterior, sizeof anterior, "%s.anterior", ruta);
            rename(ruta, anterior);
        }
    }
    registro = fopen(ruta, "w");
    pthread_mutex_unlock(&cerrojo_registro);
    return registro != NULL;
}

void registra(const char *fmt, ...) {
    pthread_mutex_lock(&cerrojo_registro);
    if (registro) {
        long long ms = ahora_ms();
        time_t s = (time_t) (ms / 1000);
        struct tm t;
        char hora[32];
        localtime_r(&s, &t);
        strftime(hora, sizeof hora, "%Y-%m-%d %H:%M:%S", &t);
        fprintf(registro, "%s.%03lld ", hora, ms % 1000);
        va_list a;
        va_start(a, fmt);
        vfprintf(registro, fmt, a);
        va_end(a);
        fputc('\n', registro);
        fflush(registro);
    }
    pthread_mutex_unlock(&cerrojo_registro);
}

long long ahora_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    return (long long) t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

void aleatorio_hex(char *dst, int n) {
    unsigned char b[64];
    FILE *f = fopen("/dev/urandom", "rb");
    size_t leidos = f ? fread(b, 1, (size_t) (n + 1) / 2, f) : 0;
    if (f) fclose(f);
    for (int i = 0; i < n; i++) {
        unsigned v = (size_t) i / 2 < leidos ? b[i / 2] : (unsigned) rand();
        dst[i] = "0123456789abcdef"[(i % 2 ? v : v >> 4) & 15];
    }
    dst[n] = 0;
}
