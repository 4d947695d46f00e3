/*
 * Stand-in for the input method's native conversion library (libatok), which can't be had here.
 * com.taltero.mobile.core.AtokEngine loads it with System.loadLibrary("atok"); JNI_OnLoad
 * registers the natives. It has no system dictionary, but does the work for real on its input:
 * Shift-JIS input (decoded by the JVM's own SJIS charset), romaji to hiragana or direct kana,
 * a preedit with cursor, focus and input state, predictions and conversion candidates (learned
 * and registered words for the reading, then hiragana, katakana, half-width katakana and the raw
 * keys, the display form first), the half/full-width choices, select, commit, delete, cancel,
 * cursor moves, the 12-key character modifications, the learning and user-word files and the
 * aux dictionary word lists. New input while converting commits the conversion first. Natives
 * no job reaches return false/0/null.
 * Files are UTF-8 text: a header line, then "reading<TAB>text<TAB>part of speech" per word.
 * Built by src/build/android.sh with gcc into BUILD_DIR/native.
 */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAXC 64   /* characters in the composition */
#define MAXW 256  /* characters in a word's reading or text */

typedef struct { jchar r[MAXW], t[MAXW]; int rn, tn, pos; } word; /* pos -1: learned */
typedef struct { word *w; int n, cap; } list;
typedef struct { jchar c, raw[6]; int rawn, pend; } unit;         /* pend: romaji not converted */
typedef struct { char roma[6]; jchar kana[3]; int kn; } romaji_t;
enum { HIRA, KATA, RAW, HALFKATA, HALFRAW };

static list learned, regs, aux[16], make[4], cands, preds, eisu;
static unit buf[MAXC];
static int len, cur, state, sel, kanamode, fixedmode, disp, lang, learning = 1;
static word done;
static char learnPath[512], userPath[512];
static romaji_t table[256];
static int ntable;
static jchar halfk[86][2], halfsym[18];
static jclass wordClass, stringClass;
static jmethodID wordInit, stringInit;
static jstring sjisName;
static const char MAGIC[] = "# stand-in word list 1\n";

/* ---- strings and lists ---- */
static int u8dec(const char *s, jchar *out, int max) {
    const unsigned char *p = (const unsigned char *) s;
    int n = 0;
    while (*p && *p != '\n' && n < max) {
        if (*p < 0x80) out[n++] = *p++;
        else if (*p < 0xE0 && p[1]) { out[n++] = (jchar) ((p[0] & 0x1F) << 6 | (p[1] & 0x3F)); p += 2; }
        else if (p[1] && p[2]) { out[n++] = (jchar) ((p[0] & 0x0F) << 12 | (p[1] & 0x3F) << 6 | (p[2] & 0x3F)); p += 3; }
        else break;
    }
    return n;
}

static void u8put(FILE *f, const jchar *s, int n) {
    for (int i = 0; i < n; i++) {
        jchar c = s[i];
        if (c < 0x80) fputc(c, f);
        else if (c < 0x800) { fputc(0xC0 | c >> 6, f); fputc(0x80 | (c & 0x3F), f); }
        else { fputc(0xE0 | c >> 12, f); fputc(0x80 | (c >> 6 & 0x3F), f); fputc(0x80 | (c & 0x3F), f); }
    }
}

static int add(list *l, const word *w) {
    if (l->n == l->cap) {
        l->cap = l->cap ? l->cap * 2 : 16;
        l->w = realloc(l->w, l->cap * sizeof(word));
    }
    l->w[l->n++] = *w;
    return l->n - 1;
}

static void removeAt(list *l, int i) {
    memmove(l->w + i, l->w + i + 1, (l->n - i - 1) * sizeof(word));
    l->n--;
}

static int same(const jchar *a, int an, const jchar *b, int bn) {
    return an == bn && !memcmp(a, b, an * sizeof(jchar));
}

static int prefix(const jchar *a, int an, const jchar *p, int pn) {
    return pn > 0 && an >= pn && !memcmp(a, p, pn * sizeof(jchar));
}

/* index of the word with this reading and text (and part of speech when pos > 0), or -1 */
static int indexOf(const list *l, const word *w, int pos) {
    for (int i = 0; i < l->n; i++)
        if (same(l->w[i].r, l->w[i].rn, w->r, w->rn) && same(l->w[i].t, l->w[i].tn, w->t, w->tn)
                && (pos <= 0 || l->w[i].pos == pos))
            return i;
    return -1;
}

/* adds a candidate unless its text is already listed */
static void addText(list *l, const jchar *r, int rn, const jchar *t, int tn, int pos) {
    word w;
    if (tn <= 0) return;
    for (int i = 0; i < l->n; i++)
        if (same(l->w[i].t, l->w[i].tn, t, tn)) return;
    memcpy(w.r, r, rn * sizeof(jchar)); w.rn = rn;
    memcpy(w.t, t, tn * sizeof(jchar)); w.tn = tn;
    w.pos = pos;
    add(l, &w);
}

/* ---- word files: 1 read, 0 broken, -1 missing ---- */
static int load(const char *path, list *l) {
    char line[4 * MAXW];
    FILE *f = fopen(path, "r");
    int ok;
    l->n = 0;
    if (!f) return -1;
    ok = fgets(line, sizeof line, f) && !strcmp(line, MAGIC);
    while (ok && fgets(line, sizeof line, f)) {
        char *t = strchr(line, '\t'), *p = t ? strchr(t + 1, '\t') : NULL;
        word w;
        if (!p) { ok = 0; break; }
        *t++ = 0; *p++ = 0;
        w.rn = u8dec(line, w.r, MAXW);
        w.tn = u8dec(t, w.t, MAXW);
        w.pos = atoi(p);
        add(l, &w);
    }
    fclose(f);
    if (!ok) l->n = 0;
    return ok;
}

static int save(const char *path, const list *l) {
    FILE *f = path[0] ? fopen(path, "w") : NULL;
    if (!f) return 0;
    fputs(MAGIC, f);
    for (int i = 0; i < l->n; i++) {
        u8put(f, l->w[i].r, l->w[i].rn);
        fputc('\t', f);
        u8put(f, l->w[i].t, l->w[i].tn);
        fprintf(f, "\t%d\n", l->w[i].pos);
    }
    return fclose(f) == 0;
}

/* ---- kana ---- */
static jchar toHira(jchar c) { return c >= 0x30A1 && c <= 0x30F6 ? c - 0x60 : c; }
static jchar toKata(jchar c) { return c >= 0x3041 && c <= 0x3096 ? c + 0x60 : c; }
static jchar fullWidth(jchar c) { return c > 0x20 && c < 0x7F ? c + 0xFEE0 : c == ' ' ? 0x3000 : c; }

static int halfWidth(jchar c, jchar *out) {
    jchar h = toHira(c);
    if (h >= 0x3041 && h <= 0x3096) {
        out[0] = halfk[h - 0x3041][0];
        out[1] = halfk[h - 0x3041][1];
        return out[1] ? 2 : 1;
    }
    for (int i = 0; halfsym[i]; i += 2)
        if (halfsym[i] == c) { out[0] = halfsym[i + 1]; return 1; }
    out[0] = c >= 0xFF01 && c <= 0xFF5E ? c - 0xFEE0 : c == 0x3000 ? ' ' : c;
    return 1;
}

/* the unvoiced, full-size letter of a hiragana */
static jchar baseOf(jchar h) {
    if (h >= 0x304B && h <= 0x3062) return h - ((h - 0x304B) & 1);
    if (h >= 0x3063 && h <= 0x3065) return 0x3064;
    if (h >= 0x3066 && h <= 0x3069) return h - ((h - 0x3066) & 1);
    if (h >= 0x306F && h <= 0x307D) return h - (h - 0x306F) % 3;
    if (h == 0x3094) return 0x3046;
    if (h == 0x308E || (h <= 0x3049 && h >= 0x3041 && (h & 1)) || h == 0x3083 || h == 0x3085 || h == 0x3087)
        return h + 1;
    return h;
}

/* 1 dakuon, 2 handakuon, 3 small form of a base letter, or 0 */
static jchar formOf(jchar b, int type) {
    int ha = b >= 0x306F && b <= 0x307B;
    if (type == 1)
        return (b >= 0x304B && b <= 0x3061) || b == 0x3064 || b == 0x3066 || b == 0x3068 || ha ? b + 1
                : b == 0x3046 ? 0x3094 : 0;
    if (type == 2) return ha ? b + 2 : 0;
    if (type == 3)
        return (b >= 0x3042 && b <= 0x304A && !(b & 1)) || b == 0x3084 || b == 0x3086 || b == 0x3088
                || b == 0x3064 || b == 0x308F ? b - 1 : 0;
    return b;
}

/* ---- composition ---- */
static int effective(void) { return fixedmode ? fixedmode - 1 : disp; }

static int lastN(int i) { return buf[i].pend && buf[i].c == 'n' && (i + 1 == len || !buf[i + 1].pend); }

/* the composition in a form; fixn shows a pending final "n" as ん */
static int render(int form, jchar *out, int fixn) {
    int n = 0;
    for (int i = 0; i < len && n < MAXW - 6; i++) {
        const unit *u = &buf[i];
        jchar c = fixn && lastN(i) ? 0x3093 : u->c;
        if (form == RAW || form == HALFRAW) {
            for (int k = 0; k < u->rawn; k++) out[n++] = form == RAW ? fullWidth(u->raw[k]) : u->raw[k];
        } else if (u->pend && c == u->c) {
            out[n++] = c;
        } else if (form == HALFKATA) {
            n += halfWidth(c, out + n);
        } else {
            out[n++] = form == KATA ? toKata(c) : c;
        }
    }
    return n;
}

static void fixAll(void) {
    for (int i = 0; i < len; i++) {
        if (lastN(i)) buf[i].c = 0x3093;
    }
    for (int i = 0; i < len; i++) buf[i].pend = 0;
}

static void insertUnit(jchar c, const jchar *raw, int rawn, int pend) {
    unit *u;
    if (len >= MAXC) return;
    memmove(buf + cur + 1, buf + cur, (len - cur) * sizeof(unit));
    u = &buf[cur++];
    len++;
    u->c = c;
    u->pend = pend;
    u->rawn = rawn > 6 ? 6 : rawn;
    memcpy(u->raw, raw, u->rawn * sizeof(jchar));
}

static void insertAscii(jchar c, const char *raw, int rawn, int pend) {
    jchar r[6];
    for (int i = 0; i < rawn && i < 6; i++) r[i] = (unsigned char) raw[i];
    insertUnit(c, r, rawn, pend);
}

/* adds a romaji key: converts the pending run before the cursor plus the key; the raw keys keep
   their case */
static void romaji(char key) {
    char p[8], o[8], *q = p;
    int s = cur, n = 0;
    while (s > 0 && buf[s - 1].pend && cur - s < 5) s--;
    for (int i = s; i < cur; i++) o[n++] = (char) buf[i].raw[0];
    o[n++] = key;
    o[n] = 0;
    for (int i = 0; i <= n; i++) p[i] = (char) tolower((unsigned char) o[i]);
    memmove(buf + s, buf + cur, (len - cur) * sizeof(unit));
    len -= cur - s;
    cur = s;
    while (*q) {
        const romaji_t *hit = NULL;
        int longer = 0, ql = (int) strlen(q);
        char *r = o + (q - p);
        for (int i = 0; i < ntable; i++) {
            if (strncmp(table[i].roma, q, ql)) continue;
            if (table[i].roma[ql]) longer = 1; else hit = &table[i];
        }
        if (longer) {
            for (; *q; q++, r++) insertAscii((unsigned char) *q, r, 1, 1);
        } else if (hit) {
            insertAscii(hit->kana[0], r, ql, 0);
            for (int k = 1; k < hit->kn; k++) insertUnit(hit->kana[k], NULL, 0, 0);
            q += ql;
        } else if (q[0] == 'n' && !strchr("aiueoy", q[1])) {
            insertAscii(0x3093, r, 1, 0);
            q++;
        } else if (q[0] == q[1] && isalpha((unsigned char) q[0]) && !strchr("aiueo", q[0])) {
            insertAscii(0x3063, r, 1, 0);
            q++;
        } else {
            insertAscii((unsigned char) *r, r, 1, 0);
            q++;
        }
    }
}

/* letters are romaji unless in English, kana input, a fixed raw mode or the full-width raw output
   of the list keyboards */
static void inputChar(jchar c) {
    if (c == 0x1D) c = 0xA5;
    if (!lang && !kanamode && fixedmode != 3 && fixedmode != 5 && disp != RAW && c < 0x80 && c
            && (isalpha(c) || strchr("-,.[]'", c))) {
        romaji((char) c);
        return;
    }
    fixAll();
    insertUnit(c, &c, 1, 0);
}

static void clear(void) {
    len = cur = sel = 0;
    state = 0;
    cands.n = 0;
}

static int preedit(jchar *out) {
    if (state >= 2 && sel < cands.n) {
        memcpy(out, cands.w[sel].t, cands.w[sel].tn * sizeof(jchar));
        return cands.w[sel].tn;
    }
    return render(effective(), out, 0);
}

/* learned words first, then registered words, then the composition's own forms */
static void buildCands(void) {
    static const int forms[] = {HIRA, KATA, HALFKATA, HALFRAW};
    jchar r[MAXW], t[MAXW];
    int rn = render(HIRA, r, 1);
    cands.n = 0;
    for (int i = 0; i < learned.n; i++)
        if (same(learned.w[i].r, learned.w[i].rn, r, rn)) addText(&cands, r, rn, learned.w[i].t, learned.w[i].tn, 0);
    for (int s = 0; s <= 16; s++) {
        const list *l = s < 16 ? &aux[s] : &regs;
        for (int i = 0; i < l->n; i++)
            if (same(l->w[i].r, l->w[i].rn, r, rn)) addText(&cands, r, rn, l->w[i].t, l->w[i].tn, 0);
    }
    addText(&cands, r, rn, t, render(effective(), t, 1), 0);
    for (int f = 0; f < 4; f++) addText(&cands, r, rn, t, render(forms[f], t, 1), 0);
}

/* words whose reading starts with the converted part, then the composition as shown and as kana */
static void buildPreds(void) {
    jchar r[MAXW], t[MAXW];
    int rn, k = len;
    preds.n = 0;
    if (state != 1) return;
    while (k > 0 && buf[k - 1].pend) k--;
    rn = render(HIRA, r, 1);
    if (k == 0) return;
    for (int i = 0; i < learned.n; i++)
        if (prefix(learned.w[i].r, learned.w[i].rn, r, k))
            addText(&preds, learned.w[i].r, learned.w[i].rn, learned.w[i].t, learned.w[i].tn, -1);
    for (int s = 0; s <= 16; s++) {
        const list *l = s < 16 ? &aux[s] : &regs;
        for (int i = 0; i < l->n; i++)
            if (prefix(l->w[i].r, l->w[i].rn, r, k)) addText(&preds, l->w[i].r, l->w[i].rn, l->w[i].t, l->w[i].tn, 0);
    }
    addText(&preds, r, rn, t, render(effective(), t, 1), 0);
    addText(&preds, r, rn, r, rn, 0);
    addText(&preds, r, rn, t, render(KATA, t, 1), 0);
}

static void learn(const word *w) {
    int i = indexOf(&learned, w, 0);
    if (!learning || !w->rn || !w->tn) return;
    if (i >= 0) removeAt(&learned, i);
    add(&learned, w);
    memmove(learned.w + 1, learned.w, (learned.n - 1) * sizeof(word));
    learned.w[0] = *w;
    learned.w[0].pos = 0;
    if (learned.n > 1000) learned.n = 1000;
}

/* ---- JNI helpers ---- */
static jstring str(JNIEnv *e, const jchar *s, int n) { return (*e)->NewString(e, s, n); }

static jobjectArray texts(JNIEnv *e, const list *l, int max) {
    int n = l->n < max ? l->n : max;
    jobjectArray a = (*e)->NewObjectArray(e, n, stringClass, NULL);
    for (int i = 0; i < n; i++) {
        jstring s = str(e, l->w[i].t, l->w[i].tn);
        (*e)->SetObjectArrayElement(e, a, i, s);
        (*e)->DeleteLocalRef(e, s);
    }
    return a;
}

/* decodes NUL-terminated Shift-JIS; -1 when longer than max */
static int sjis(JNIEnv *e, jbyteArray b, jchar *out, int max) {
    jsize n = b ? (*e)->GetArrayLength(e, b) : 0, k = 0;
    jbyte *p;
    jstring s;
    int sl;
    if (!n) return 0;
    p = (*e)->GetByteArrayElements(e, b, NULL);
    while (k < n && p[k]) k++;
    (*e)->ReleaseByteArrayElements(e, b, p, JNI_ABORT);
    s = (*e)->NewObject(e, stringClass, stringInit, b, 0, k, sjisName);
    sl = (*e)->GetStringLength(e, s);
    if (sl > max) sl = -1; else (*e)->GetStringRegion(e, s, 0, sl, out);
    (*e)->DeleteLocalRef(e, s);
    return sl;
}

static void path(JNIEnv *e, jstring s, char *out) {
    const char *c = s ? (*e)->GetStringUTFChars(e, s, NULL) : NULL;
    snprintf(out, 512, "%s", c ? c : "");
    if (c) (*e)->ReleaseStringUTFChars(e, s, c);
}

static jobject newWord(JNIEnv *e, const list *l, int i) {
    jstring r, t;
    jobject o;
    if (i < 0 || i >= l->n) return NULL;
    r = str(e, l->w[i].r, l->w[i].rn);
    t = str(e, l->w[i].t, l->w[i].tn);
    o = (*e)->NewObject(e, wordClass, wordInit, r, t, l->w[i].pos);
    (*e)->DeleteLocalRef(e, r);
    (*e)->DeleteLocalRef(e, t);
    return o;
}

/* reads a word from the engine's arguments: 0 ok or an engine error code */
static int readWord(JNIEnv *e, jbyteArray r, jbyteArray t, jint pos, word *w) {
    w->rn = sjis(e, r, w->r, 32);
    w->tn = sjis(e, t, w->t, 64);
    w->pos = pos;
    return w->rn < 0 ? -2 : w->tn < 0 ? -4 : !w->rn ? -3 : !w->tn || pos < 1 || pos > 33 ? -5 : 0;
}

static void fail(JNIEnv *e, const char *msg) {
    (*e)->ThrowNew(e, (*e)->FindClass(e, "java/lang/IllegalStateException"), msg);
}

/* ---- natives: session ---- */
static void nInitialize(JNIEnv *e, jclass k) {
    clear();
    learned.n = regs.n = 0;
    for (int i = 0; i < 16; i++) aux[i].n = 0;
    kanamode = fixedmode = disp = lang = 0;
    learning = 1;
    learnPath[0] = userPath[0] = 0;
}

static void nSetConfigurationI(JNIEnv *e, jclass k, jint type, jint value) {
    if (type == 9 && !load(userPath, &regs)) fail(e, "broken userword file");
}

static void nSetConfigurationS(JNIEnv *e, jclass k, jint type, jstring value) {
    if (type == 2) path(e, value, learnPath);
    if (type == 8) path(e, value, userPath);
}

static void nLoadLearningData(JNIEnv *e, jclass k) {
    if (!load(learnPath, &learned)) fail(e, "broken learning file");
}

static void nSaveLearningData(JNIEnv *e, jclass k) { save(learnPath, &learned); }
static void nSaveUserwordData(JNIEnv *e, jclass k) { save(userPath, &regs); }
static void nClearLearningData(JNIEnv *e, jclass k) { learned.n = 0; }

static jboolean nOpen(JNIEnv *e, jclass k, jint n, jobjectArray fds, jlongArray starts, jlongArray lens) {
    jlong length = 0;
    if (n < 1 || !fds || !lens) return JNI_FALSE;
    (*e)->GetLongArrayRegion(e, lens, 0, 1, &length);
    clear();
    return length > 0;
}

static void nClose(JNIEnv *e, jclass k) { clear(); }

static jboolean nSetKanjiMode(JNIEnv *e, jclass k, jint m) { kanamode = m; return JNI_TRUE; }
static jboolean nSetFixedInputMode(JNIEnv *e, jclass k, jint m) { fixedmode = m; return m >= 0 && m <= 5; }
static jboolean nSetDisplayCharacterType(JNIEnv *e, jclass k, jint m) { disp = m; return m >= 0 && m <= 4; }
static jboolean nChangePredictMode(JNIEnv *e, jclass k, jint m) { lang = m; return JNI_TRUE; }
static jboolean nSetLearningMode(JNIEnv *e, jclass k, jboolean on) { learning = on; return JNI_TRUE; }
static void nSetCapitalizeMode(JNIEnv *e, jclass k, jint m) { }

/* ---- natives: input and composition ---- */
static jboolean nCommitAll(JNIEnv *e, jclass k) {
    word w;
    if (!state) return JNI_FALSE;
    fixAll();
    w.rn = render(HIRA, w.r, 0);
    w.tn = preedit(w.t);
    w.pos = 0;
    if (state >= 2) learn(&w);
    done = w;
    clear();
    return JNI_TRUE;
}

static jboolean nInputString(JNIEnv *e, jclass k, jbyteArray b) {
    jchar s[MAXW];
    int n = sjis(e, b, s, MAXW);
    if (n <= 0) return JNI_FALSE;
    if (state >= 2) nCommitAll(e, k);
    for (int i = 0; i < n; i++) inputChar(s[i]);
    state = len ? 1 : 0;
    return JNI_TRUE;
}

static jstring nGetPreedit(JNIEnv *e, jclass k) {
    jchar t[MAXW];
    return str(e, t, preedit(t));
}

static jint nGetFocusTop(JNIEnv *e, jclass k) { return 0; }

static jint nGetFocusLength(JNIEnv *e, jclass k) {
    jchar t[MAXW];
    return state ? preedit(t) : 0;
}

static jint nGetInputState(JNIEnv *e, jclass k) { return state; }

static jstring nGetInputed(JNIEnv *e, jclass k, jboolean b) {
    jchar t[MAXW];
    return str(e, t, render(HALFRAW, t, 0));
}

static jstring nGetReading(JNIEnv *e, jclass k) {
    jchar t[MAXW];
    return state ? str(e, t, render(HIRA, t, 1)) : NULL;
}

static jstring nGetReadingOfFocusCls(JNIEnv *e, jclass k, jboolean b) { return nGetReading(e, k); }

static jboolean nMoveCursor(int step) {
    if (state != 1 || cur + step < 0 || cur + step > len) return JNI_FALSE;
    fixAll();
    cur += step;
    return JNI_TRUE;
}

static jboolean nMoveCursorLeft(JNIEnv *e, jclass k) { return nMoveCursor(-1); }
static jboolean nMoveCursorRight(JNIEnv *e, jclass k) { return nMoveCursor(1); }

static jboolean nCancelConversion(JNIEnv *e, jclass k) {
    if (state < 2) return JNI_FALSE;
    state = 1;
    cands.n = 0;
    return JNI_TRUE;
}

static jboolean nDelete(int right) {
    int at = right ? cur : cur - 1;
    if (state >= 2) return nCancelConversion(NULL, NULL);
    if (!state || at < 0 || at >= len) return JNI_FALSE;
    memmove(buf + at, buf + at + 1, (len - at - 1) * sizeof(unit));
    len--;
    cur = at;
    if (!len) state = 0;
    return JNI_TRUE;
}

static jboolean nDeleteLeft(JNIEnv *e, jclass k) { return nDelete(0); }
static jboolean nDeleteRight(JNIEnv *e, jclass k) { return nDelete(1); }

static jboolean nDeleteAll(JNIEnv *e, jclass k) {
    int had = state;
    clear();
    return had != 0;
}

static jboolean nModifyCharacter(JNIEnv *e, jclass k, jint type) {
    static const int order[] = {0, 3, 1, 2}; /* the cycle: normal, small, dakuon, handakuon */
    jchar c, hc, h = 0, v[4], o[2];
    int n = 0;
    if (state != 1 || cur == 0 || buf[cur - 1].pend) return JNI_FALSE;
    c = buf[cur - 1].c;
    hc = toHira(c);
    if (c < 0x80 && isalpha(c)) {
        h = type == 0 ? tolower(c) : type == 4 || type >= 7 ? (isupper(c) ? tolower(c) : toupper(c)) : c;
    } else if (type == 5) {
        h = fullWidth(c);
    } else if (type == 6) {
        h = halfWidth(c, o) == 1 ? o[0] : c;
    } else if (type >= 7) {
        for (int t = 0; t < 4; t++) if ((v[n] = formOf(baseOf(hc), order[t]))) n++;
        for (int t = 0; t < n; t++) if (v[t] == hc) h = v[(t + 1) % n];
    } else if (type <= 3) {
        h = formOf(baseOf(hc), type);
    }
    if (h && c != hc) h = toKata(h);
    if (!h || h == c) return JNI_FALSE;
    buf[cur - 1].c = h;
    return JNI_TRUE;
}

/* ---- natives: conversion ---- */
static jboolean convert(int step) {
    if (!state) return JNI_FALSE;
    if (state == 1) {
        fixAll();
        buildCands();
        sel = step > 0 ? 0 : cands.n - 1;
        state = 2;
        return cands.n > 0;
    }
    sel = (sel + step + cands.n) % cands.n;
    state = 7;
    return JNI_TRUE;
}

static jboolean nConvertForward(JNIEnv *e, jclass k) { return convert(1); }
static jboolean nConvertBackward(JNIEnv *e, jclass k) { return convert(-1); }

/* shows the composition in one form, e.g. all katakana */
static jboolean convertTo(int form, int to) {
    jchar t[MAXW];
    int tn;
    if (!state) return JNI_FALSE;
    if (state == 1) { fixAll(); buildCands(); }
    tn = render(form, t, 1);
    for (sel = 0; sel < cands.n && !same(cands.w[sel].t, cands.w[sel].tn, t, tn); sel++) { }
    state = to;
    return sel < cands.n;
}

static jboolean nConvertToHiragana(JNIEnv *e, jclass k) { return convertTo(HIRA, 4); }
static jboolean nConvertToKatakana(JNIEnv *e, jclass k) { return convertTo(KATA, 4); }
static jboolean nConvertToHalfwidth(JNIEnv *e, jclass k) { return convertTo(HALFKATA, 5); }
static jboolean nConvertToRawInput(JNIEnv *e, jclass k) { return convertTo(HALFRAW, 6); }

/* the half/full-width choices: the katakana and the raw keys, each full width then half width */
static jobjectArray nGetEisuKanaCandidates(JNIEnv *e, jclass k) {
    static const int forms[] = {KATA, HALFKATA, RAW, HALFRAW};
    word w[2];
    if (state != 1) return NULL;
    eisu.n = 0;
    for (int f = 0; f < 4; f += 2) {
        for (int i = 0; i < 2; i++) {
            w[i].rn = render(HIRA, w[i].r, 1);
            w[i].tn = render(forms[f + i], w[i].t, 1);
            w[i].pos = 0;
        }
        if (same(w[0].t, w[0].tn, w[0].r, w[0].rn)) continue;
        add(&eisu, &w[0]);
        add(&eisu, &w[1]);
    }
    return texts(e, &eisu, eisu.n);
}

static jboolean nCommitEisuKanaCandidate(JNIEnv *e, jclass k, jint i) {
    if (state != 1 || i < 0 || i >= eisu.n) return JNI_FALSE;
    done = eisu.w[i];
    learn(&done);
    clear();
    return JNI_TRUE;
}

static void nPrepareCandidates(JNIEnv *e, jclass k) { if (state == 1) buildCands(); }
static void nClearCandidates(JNIEnv *e, jclass k) { }
static jobjectArray nGetCandidates2(JNIEnv *e, jclass k) { return state ? texts(e, &cands, cands.n) : NULL; }
static jintArray nGetSuffixOffsets(JNIEnv *e, jclass k) { return state ? (*e)->NewIntArray(e, cands.n) : NULL; }
static jint nGetCurrentCandidateIndex(JNIEnv *e, jclass k) { return state >= 2 ? sel : -1; }

static jboolean nSelectCandidate(JNIEnv *e, jclass k, jint i) {
    if (!state) return JNI_FALSE;
    if (state == 1) {
        buildCands();
        if (i < 0 || i >= cands.n) return JNI_FALSE;
        fixAll();
        state = 7;
    }
    if (i < 0 || i >= cands.n) return JNI_FALSE;
    sel = i;
    return JNI_TRUE;
}

static jobjectArray nGetPredictions(JNIEnv *e, jclass k, jint n) {
    buildPreds();
    return texts(e, &preds, n);
}

static jboolean nCommitPrediction(JNIEnv *e, jclass k, jint i) {
    buildPreds();
    if (i < 0 || i >= preds.n) return JNI_FALSE;
    done = preds.w[i];
    learn(&done);
    clear();
    return JNI_TRUE;
}

static jboolean nIsPredictionDeletable(JNIEnv *e, jclass k, jint i) {
    buildPreds();
    return i >= 0 && i < preds.n && preds.w[i].pos == -1;
}

static jboolean nDeletePrediction(JNIEnv *e, jclass k, jint i) {
    if (!nIsPredictionDeletable(e, k, i)) return JNI_FALSE;
    removeAt(&learned, indexOf(&learned, &preds.w[i], 0));
    return JNI_TRUE;
}

static jstring nGetCommitted(JNIEnv *e, jclass k) { return str(e, done.t, done.tn); }
static jstring nGetCommittedReading(JNIEnv *e, jclass k) { return str(e, done.r, done.rn); }

static jboolean nCommitOutsidePrediction(JNIEnv *e, jclass k, jbyteArray r, jbyteArray t, jint pos) {
    word w;
    if (readWord(e, r, t, pos, &w)) return JNI_FALSE;
    if (indexOf(&regs, &w, 0) < 0) add(&regs, &w);
    done = w;
    learn(&w);
    clear();
    return JNI_TRUE;
}

/* ---- natives: registrations and aux dictionaries ---- */
static jint nGetRegistrationCount(JNIEnv *e, jclass k) { return regs.n; }
static jobject nGetRegistration(JNIEnv *e, jclass k, jint i) { return newWord(e, &regs, i); }

static jboolean nDeleteRegistration(JNIEnv *e, jclass k, jint i) {
    if (i < 0) regs.n = 0;
    else if (i < regs.n) removeAt(&regs, i);
    else return JNI_FALSE;
    return JNI_TRUE;
}

static jboolean nChangeAuxDic(JNIEnv *e, jclass k, jint slot, jstring file, jint kind, jint usage) {
    char p[512];
    path(e, file, p);
    return slot >= 0 && slot < 16 && load(p, &aux[slot]) == 1;
}

static jboolean nCheckAuxDictionaryInfo(JNIEnv *e, jclass k, jstring file, jint kind, jint usage) {
    char p[512];
    list l = {0};
    int ok;
    path(e, file, p);
    ok = load(p, &l) == 1;
    free(l.w);
    return ok;
}

static jboolean nDeleteAuxDic(JNIEnv *e, jclass k, jint slot) {
    if (slot < 0 || slot >= 16) return JNI_FALSE;
    aux[slot].n = 0;
    return JNI_TRUE;
}

#define GROUP(g) if ((g) < 0 || (g) > 3) return 0

static jboolean nAuxMakeInit(JNIEnv *e, jclass k, jint g, jstring file) {
    char p[512];
    GROUP(g);
    make[g].n = 0;
    path(e, file, p);
    return !p[0] || load(p, &make[g]) != 0;
}

static jboolean nAuxMakeDic(JNIEnv *e, jclass k, jint g, jstring file) {
    char p[512];
    GROUP(g);
    path(e, file, p);
    return save(p, &make[g]);
}

static jint nAuxRegisterWord(JNIEnv *e, jclass k, jint g, jbyteArray r, jbyteArray t, jint pos) {
    word w;
    int code;
    if (g < 0 || g > 3) return -3;
    if ((code = readWord(e, r, t, pos, &w))) return code;
    if (indexOf(&make[g], &w, 0) >= 0) return -6;
    return make[g].n >= 10000 ? -1 : add(&make[g], &w);
}

static jint nAuxGetRegistrationCount(JNIEnv *e, jclass k, jint g) { GROUP(g); return make[g].n; }
static jobject nAuxGetRegistration(JNIEnv *e, jclass k, jint g, jint i) { GROUP(g); return newWord(e, &make[g], i); }

static jboolean nAuxDeleteRegistrationAt(JNIEnv *e, jclass k, jint g, jint i) {
    GROUP(g);
    if (i < 0 || i >= make[g].n) return JNI_FALSE;
    removeAt(&make[g], i);
    return JNI_TRUE;
}

static jboolean nAuxDeleteRegistration(JNIEnv *e, jclass k, jint g, jbyteArray r, jbyteArray t, jint pos) {
    word w;
    GROUP(g);
    if (readWord(e, r, t, pos, &w)) return JNI_FALSE;
    return nAuxDeleteRegistrationAt(e, k, g, indexOf(&make[g], &w, pos));
}

/* ---- natives no job reaches ---- */
static jboolean yes(JNIEnv *e, jclass k) { return JNI_TRUE; }
static jboolean no(JNIEnv *e, jclass k) { return JNI_FALSE; }
static jboolean yesI(JNIEnv *e, jclass k, jint a) { return JNI_TRUE; }
static jboolean noI(JNIEnv *e, jclass k, jint a) { return JNI_FALSE; }
static jboolean noZ(JNIEnv *e, jclass k, jboolean a) { return JNI_FALSE; }
static jboolean noL(JNIEnv *e, jclass k, jobject a) { return JNI_FALSE; }
static jboolean yesIZ(JNIEnv *e, jclass k, jint a, jboolean b) { return JNI_TRUE; }

#define M(n, s, f) {n, s, (void *) f}
static const JNINativeMethod methods[] = {
    M("nativeActivate", "()Z", yes), M("nativeDeactivate", "()Z", yes), M("nativeFlush", "()Z", yes),
    M("nativeResetRelation", "()Z", yes), M("nativeIsSpaceNeeded", "()Z", no),
    M("nativeUndoCommitment", "()Z", no), M("nativeFocusEndClause", "()Z", no),
    M("nativeFocusLeftClause", "()Z", no), M("nativeFocusRightClause", "()Z", no),
    M("nativeFocusTopClause", "()Z", no), M("nativeMoveBoundaryLeft", "()Z", no),
    M("nativeMoveBoundaryRight", "()Z", no), M("nativeAppendAtohenkanCandidate", "(I)Z", noI),
    M("nativeCommitEisuKanaCandidate", "(I)Z", nCommitEisuKanaCandidate),
    M("nativeGetEisuKanaCandidates", "()[Ljava/lang/String;", nGetEisuKanaCandidates),
    M("nativeRestrictKanaeisuCand", "(Z)Z", noZ), M("nativeSetEmojiConvertList", "([[B)Z", noL),
    M("nativeSetUnfitCharacterFilter", "(I)Z", yesI), M("nativeSetPriorityMode", "(I)Z", yesI),
    M("nativeInitOperator", "(I)Z", yesI), M("nativeChangeOperator", "(IZ)Z", yesIZ),
    M("nativeInitialize", "()V", nInitialize), M("nativeSetConfiguration", "(II)V", nSetConfigurationI),
    M("nativeSetConfiguration", "(ILjava/lang/String;)V", nSetConfigurationS),
    M("nativeLoadlearningData", "()V", nLoadLearningData), M("nativeSaveLearningData", "()V", nSaveLearningData),
    M("nativeSaveUserwordData", "()V", nSaveUserwordData), M("nativeClearLearningData", "()V", nClearLearningData),
    M("nativeOpen", "(I[Ljava/io/FileDescriptor;[J[JI)Z", nOpen), M("nativeClose", "()V", nClose),
    M("nativeSetKanjiMode", "(I)Z", nSetKanjiMode), M("nativeSetFixedInputMode", "(I)Z", nSetFixedInputMode),
    M("nativeSetDisplayCharacterType", "(I)Z", nSetDisplayCharacterType),
    M("nativeChangePredictMode", "(I)Z", nChangePredictMode), M("nativeSetLearningMode", "(Z)Z", nSetLearningMode),
    M("nativeSetCapitalizeMode", "(I)V", nSetCapitalizeMode), M("nativeInputString", "([B)Z", nInputString),
    M("nativeGetPreedit", "()Ljava/lang/String;", nGetPreedit), M("nativeGetFocusTop", "()I", nGetFocusTop),
    M("nativeGetFocusLength", "()I", nGetFocusLength), M("nativeGetInputState", "()I", nGetInputState),
    M("nativeGetInputed", "(Z)Ljava/lang/String;", nGetInputed),
    M("nativeGetReading", "()Ljava/lang/String;", nGetReading),
    M("nativeGetReadingOfFocusCls", "(Z)Ljava/lang/String;", nGetReadingOfFocusCls),
    M("nativeMoveCursorLeft", "()Z", nMoveCursorLeft), M("nativeMoveCursorRight", "()Z", nMoveCursorRight),
    M("nativeCancelConversion", "()Z", nCancelConversion), M("nativeCancelAllConversion", "()Z", nCancelConversion),
    M("nativeDeleteLeft", "()Z", nDeleteLeft), M("nativeDeleteRight", "()Z", nDeleteRight),
    M("nativeDeleteAll", "()Z", nDeleteAll), M("nativeModifyCharacter", "(I)Z", nModifyCharacter),
    M("nativeConvertForward", "()Z", nConvertForward), M("nativeConvertBackward", "()Z", nConvertBackward),
    M("nativeConvertToHiragana", "()Z", nConvertToHiragana), M("nativeConvertToKatakana", "()Z", nConvertToKatakana),
    M("nativeConvertToHalfwidth", "()Z", nConvertToHalfwidth), M("nativeConvertToRawInput", "()Z", nConvertToRawInput),
    M("nativePrepareCandidatesWithSuffix", "()V", nPrepareCandidates),
    M("nativeClearCandidatesWithSuffix", "()V", nClearCandidates),
    M("nativeGetCandidates2", "()[Ljava/lang/String;", nGetCandidates2),
    M("nativeGetSuffixOffsets", "()[I", nGetSuffixOffsets),
    M("nativeGetCurrentCandidateIndex", "()I", nGetCurrentCandidateIndex),
    M("nativeSelectCandidate", "(I)Z", nSelectCandidate), M("nativeCommitAll", "()Z", nCommitAll),
    M("nativeCommitPartly", "()Z", nCommitAll), M("nativeGetPredictions", "(I)[Ljava/lang/String;", nGetPredictions),
    M("nativeCommitPrediction", "(I)Z", nCommitPrediction),
    M("nativeIsPredictionDeletable", "(I)Z", nIsPredictionDeletable),
    M("nativeDeletePrediction", "(I)Z", nDeletePrediction),
    M("nativeGetCommitted", "()Ljava/lang/String;", nGetCommitted),
    M("nativeGetCommittedReading", "()Ljava/lang/String;", nGetCommittedReading),
    M("nativeCommitOutsidePrediction", "([B[BI)Z", nCommitOutsidePrediction),
    M("nativeGetRegistrationCount", "()I", nGetRegistrationCount),
    M("nativeGetRegistration", "(I)Lcom/taltero/mobile/core/Word;", nGetRegistration),
    M("nativeDeleteRegistration", "(I)Z", nDeleteRegistration),
    M("nativeChangeAuxDic", "(ILjava/lang/String;II)Z", nChangeAuxDic),
    M("nativeCheckAuxDictionaryInfo", "(Ljava/lang/String;II)Z", nCheckAuxDictionaryInfo),
    M("nativeDeleteAuxDic", "(I)Z", nDeleteAuxDic), M("nativeAuxMakeInit", "(ILjava/lang/String;)Z", nAuxMakeInit),
    M("nativeAuxMakeDic", "(ILjava/lang/String;)Z", nAuxMakeDic),
    M("nativeAuxRegisterWord", "(I[B[BI)I", nAuxRegisterWord),
    M("nativeAuxGetRegistrationCount", "(I)I", nAuxGetRegistrationCount),
    M("nativeAuxGetRegistration", "(II)Lcom/taltero/mobile/core/Word;", nAuxGetRegistration),
    M("nativeAuxDeleteRegistration", "(II)Z", nAuxDeleteRegistrationAt),
    M("nativeAuxDeleteRegistration", "(I[B[BI)Z", nAuxDeleteRegistration),
};

/* romaji: rows of consonant + vowel (and consonant + y + vowel), then the other spellings */
static const char *ROWS = "k かきくけこ s さしすせそ t たちつてと n なにぬねの h はひふへほ m まみむめも "
        "r らりるれろ g がぎぐげご z ざじずぜぞ d だぢづでど b ばびぶべぼ p ぱぴぷぺぽ";
static const char *SPELLINGS = "a あ i い u う e え o お shi し chi ち tsu つ fu ふ ji じ sha しゃ shu しゅ "
        "sho しょ she しぇ cha ちゃ chu ちゅ cho ちょ che ちぇ ja じゃ ju じゅ jo じょ je じぇ jya じゃ jyu じゅ "
        "jyo じょ cya ちゃ cyu ちゅ cyo ちょ ya や yu ゆ yo よ ye いぇ wa わ wo を wi うぃ we うぇ nn ん n' ん "
        "fa ふぁ fi ふぃ fe ふぇ fo ふぉ va ゔぁ vi ゔぃ vu ゔ ve ゔぇ vo ゔぉ thi てぃ dhi でぃ xa ぁ xi ぃ xu ぅ "
        "xe ぇ xo ぉ la ぁ li ぃ lu ぅ le ぇ lo ぉ xtu っ ltu っ xtsu っ xya ゃ xyu ゅ xyo ょ lya ゃ lyu ゅ lyo ょ "
        "xwa ゎ - ー , 、 . 。 [ 「 ] 」";
/* half-width katakana of U+3041..U+3096 */
static const char *HALF = "ｧ ｱ ｨ ｲ ｩ ｳ ｪ ｴ ｫ ｵ ｶ ｶﾞ ｷ ｷﾞ ｸ ｸﾞ ｹ ｹﾞ ｺ ｺﾞ ｻ ｻﾞ ｼ ｼﾞ ｽ ｽﾞ ｾ ｾﾞ ｿ ｿﾞ ﾀ ﾀﾞ ﾁ ﾁﾞ "
        "ｯ ﾂ ﾂﾞ ﾃ ﾃﾞ ﾄ ﾄﾞ ﾅ ﾆ ﾇ ﾈ ﾉ ﾊ ﾊﾞ ﾊﾟ ﾋ ﾋﾞ ﾋﾟ ﾌ ﾌﾞ ﾌﾟ ﾍ ﾍﾞ ﾍﾟ ﾎ ﾎﾞ ﾎﾟ ﾏ ﾐ ﾑ ﾒ ﾓ ｬ ﾔ ｭ ﾕ ｮ ﾖ ﾗ ﾘ ﾙ ﾚ ﾛ "
        "ﾜ ﾜ ｲ ｴ ｦ ﾝ ｳﾞ ｶ ｹ";
static const char *HALFSYM = "ーｰ、､。｡「｢」｣・･゛ﾞ゜ﾟ";

static void addRomaji(const char *roma, int rl, const jchar *kana, int kn) {
    romaji_t *t = &table[ntable++];
    snprintf(t->roma, sizeof t->roma, "%.*s", rl, roma);
    memcpy(t->kana, kana, kn * sizeof(jchar));
    t->kn = kn;
}

static void buildTables(void) {
    static const char vowels[] = "aiueo", yv[] = "auo";
    char tok[64], kana[64];
    const char *p;
    int n, i = 0;
    jchar k[8], small[] = {0x3083, 0x3085, 0x3087};
    for (p = ROWS; sscanf(p, "%63s %63s%n", tok, kana, &n) == 2; p += n) {
        u8dec(kana, k, 5);
        for (int v = 0; v < 5; v++) {
            char r[3] = {tok[0], vowels[v], 0};
            addRomaji(r, 2, &k[v], 1);
        }
        for (int v = 0; v < 3; v++) {
            char r[4] = {tok[0], 'y', yv[v], 0};
            jchar kk[2] = {k[1], small[v]};
            addRomaji(r, 3, kk, 2);
        }
    }
    for (p = SPELLINGS; sscanf(p, "%63s %63s%n", tok, kana, &n) == 2; p += n)
        addRomaji(tok, (int) strlen(tok), k, u8dec(kana, k, 3));
    for (p = HALF; sscanf(p, "%63s%n", kana, &n) == 1 && i < 86; p += n) u8dec(kana, halfk[i++], 2);
    u8dec(HALFSYM, halfsym, 16);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *e;
    jclass engine;
    if ((*vm)->GetEnv(vm, (void **) &e, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    engine = (*e)->FindClass(e, "com/taltero/mobile/core/AtokEngine");
    wordClass = (*e)->NewGlobalRef(e, (*e)->FindClass(e, "com/taltero/mobile/core/Word"));
    stringClass = (*e)->NewGlobalRef(e, (*e)->FindClass(e, "java/lang/String"));
    if (!engine || !wordClass || !stringClass) return JNI_ERR;
    wordInit = (*e)->GetMethodID(e, wordClass, "<init>", "(Ljava/lang/String;Ljava/lang/String;I)V");
    stringInit = (*e)->GetMethodID(e, stringClass, "<init>", "([BIILjava/lang/String;)V");
    sjisName = (*e)->NewGlobalRef(e, (*e)->NewStringUTF(e, "SJIS"));
    buildTables();
    if ((*e)->RegisterNatives(e, engine, methods, sizeof methods / sizeof methods[0]) < 0) return JNI_ERR;
    return JNI_VERSION_1_6;
}
