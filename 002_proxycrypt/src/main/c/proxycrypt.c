/* libproxycrypt: the JNI library of 002_proxycrypt on OpenSSL's libcrypto, Selvi proxy
 * re-encryption as a key encapsulation. Each object's byte form is a leading byte, kind * 16 +
 * curve, then the fields of its layout: scalars of n bytes, compressed points of n + 1 bytes,
 * masked messages of 2m bytes. A handle points to a heap copy of it.
 * Malformed input and failed checks throw IllegalArgumentException. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/ec.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/rand.h>

#define J(ret, cls, name) JNIEXPORT ret JNICALL Java_de_fraunhofer_aisec_proxycrypt_selvi_Selvi##cls##_##name
#define PKG "de/fraunhofer/aisec/proxycrypt/"
#define CK(e) do { if (!(e)) return 0; } while (0)

enum { PRIV, PUB, L1, L2, RK };
static const char *LAYOUT[] = {"ss", "pp", "pmpm", "ppms", "spmp"}; /* x y | X Y | E' F V W | D E F s | rk V W B */
static const int NID[] = {0, NID_X9_62_prime256v1, NID_secp384r1, NID_secp521r1}, MSG[] = {0, 16, 24, 32};
static const char *NAME[] = {0, "secp256r1", "secp384r1", "secp521r1"};

typedef struct { int len; unsigned char b[]; } Obj;
typedef struct { BIGNUM *s[2]; EC_POINT *p[2]; unsigned char *m[2]; } Fields;
/* One call's curve, sizes and temporaries, freed by done(). */
typedef struct { int c, n, p, m, np; EC_GROUP *g; const BIGNUM *q; BN_CTX *x; EC_POINT *pts[24]; } Cx;

static int setup(Cx *c, int curve) {
    CK(curve >= 1 && curve <= 3 && (c->g = EC_GROUP_new_by_curve_name(NID[curve])) && (c->x = BN_CTX_new()));
    BN_CTX_start(c->x);
    c->c = curve; c->m = MSG[curve]; c->q = EC_GROUP_get0_order(c->g);
    c->n = (EC_GROUP_get_degree(c->g) + 7) / 8; c->p = c->n + 1;
    return 1;
}

static void done(Cx *c) {
    while (c->np) EC_POINT_free(c->pts[--c->np]);
    if (c->x) BN_CTX_end(c->x);
    BN_CTX_free(c->x); EC_GROUP_free(c->g);
}

static BIGNUM *bn(Cx *c) { return BN_CTX_get(c->x); }
static EC_POINT *pt(Cx *c) { return c->np < 24 ? c->pts[c->np++] = EC_POINT_new(c->g) : NULL; }

static int size(Cx *c, int kind) {
    int len = 1;
    for (const char *l = LAYOUT[kind]; *l; l++) len += *l == 's' ? c->n : *l == 'p' ? c->p : 2 * c->m;
    return len;
}

/* Reads an object of the given kind; sets the call's curve from it or checks it. */
static int parse(Cx *c, const Obj *o, int kind, Fields *f) {
    int is = 0, ip = 0, im = 0;
    CK(o && o->len > 0 && o->b[0] >> 4 == kind);
    CK(c->g ? (o->b[0] & 15) == c->c : setup(c, o->b[0] & 15));
    CK(o->len == size(c, kind));
    const unsigned char *b = o->b + 1;
    for (const char *l = LAYOUT[kind]; *l; l++)
        if (*l == 's') {
            BIGNUM *v = f->s[is++] = BN_bin2bn(b, c->n, bn(c));
            CK(v && !BN_is_zero(v) && BN_cmp(v, c->q) < 0); b += c->n;
        } else if (*l == 'p') {
            CK((f->p[ip] = pt(c)) && EC_POINT_oct2point(c->g, f->p[ip++], b, c->p, c->x)); b += c->p;
        } else { f->m[im++] = (unsigned char *)b; b += 2 * c->m; }
    return 1;
}

static int enc(Cx *c, const EC_POINT *P, unsigned char *out) {
    return P && EC_POINT_point2oct(c->g, P, POINT_CONVERSION_COMPRESSED, out, c->p, c->x) == (size_t)c->p;
}

static Obj *emit(Cx *c, int kind, Fields *f) {
    int len = size(c, kind), is = 0, ip = 0, im = 0;
    Obj *o = malloc(sizeof(Obj) + len);
    CK(o);
    unsigned char *b = o->b;
    o->len = len; *b++ = kind << 4 | c->c;
    for (const char *l = LAYOUT[kind]; *l; l++)
        if (*l == 's') { BN_bn2binpad(f->s[is++], b, c->n); b += c->n; }
        else if (*l == 'p') { if (!enc(c, f->p[ip++], b)) { free(o); return NULL; } b += c->p; }
        else { memcpy(b, f->m[im++], 2 * c->m); b += 2 * c->m; }
    return o;
}

/* k·P, or k·G when P is NULL. */
static EC_POINT *mul(Cx *c, const BIGNUM *k, const EC_POINT *P) {
    EC_POINT *r = pt(c);
    return r && k && EC_POINT_mul(c->g, r, P ? NULL : k, P, P ? k : NULL, c->x) ? r : NULL;
}

static int eq(Cx *c, const EC_POINT *A, const EC_POINT *B) { return A && B && !EC_POINT_cmp(c->g, A, B, c->x); }
static BIGNUM *mmul(Cx *c, const BIGNUM *a, const BIGNUM *b) {
    BIGNUM *r = bn(c);
    return r && a && b && BN_mod_mul(r, a, b, c->q, c->x) ? r : NULL;
}
static BIGNUM *inv(Cx *c, const BIGNUM *a) { BIGNUM *r = bn(c); return r && a ? BN_mod_inverse(r, a, c->q, c->x) : NULL; }

static BIGNUM *rnd(Cx *c) {
    BIGNUM *r = bn(c);
    do CK(r && BN_priv_rand_range(r, c->q)); while (BN_is_zero(r));
    return r;
}

/* h = SHA-512(tag || d). */
static int sha(int tag, const unsigned char *d, int len, unsigned char *h) {
    unsigned char t = tag; EVP_MD_CTX *e = EVP_MD_CTX_new();
    int ok = e && EVP_DigestInit_ex(e, EVP_sha512(), NULL) && EVP_DigestUpdate(e, &t, 1)
        && EVP_DigestUpdate(e, d, len) && EVP_DigestFinal_ex(e, h, NULL);
    EVP_MD_CTX_free(e);
    return ok;
}

/* SHA-512(tag || d) mod q: H1 and, through h34(), H3 and H4. */
static BIGNUM *hq(Cx *c, int tag, const unsigned char *d, int len) {
    unsigned char h[64]; BIGNUM *r = bn(c);
    return r && sha(tag, d, len, h) && BN_bin2bn(h, 64, r) && BN_nnmod(r, r, c->q, c->x) ? r : NULL;
}

/* H3(A, B, F) with the 2m bytes of F, or H4(A, B) when F is NULL. */
static BIGNUM *h34(Cx *c, int tag, const EC_POINT *A, const EC_POINT *B, const unsigned char *F) {
    unsigned char b[2 * 67 + 64];
    CK(enc(c, A, b) && enc(c, B, b + c->p));
    if (F) memcpy(b + 2 * c->p, F, 2 * c->m);
    return hq(c, tag, b, 2 * c->p + (F ? 2 * c->m : 0));
}

/* out = in xor H2(P), 2m bytes. */
static int mask(Cx *c, const EC_POINT *P, const unsigned char *in, unsigned char *out) {
    unsigned char e[67], h[64];
    CK(enc(c, P, e) && sha(2, e, c->p, h));
    for (int i = 0; i < 2 * c->m; i++) out[i] = in[i] ^ h[i];
    return 1;
}

/* t = x·H4(X, Y) + y of a private key, so that B = t·G. */
static BIGNUM *privT(Cx *c, Fields *k) {
    BIGNUM *t = mmul(c, k->s[0], h34(c, 4, mul(c, k->s[0], NULL), mul(c, k->s[1], NULL), NULL));
    return t && BN_mod_add(t, t, k->s[1], c->q, c->x) ? t : NULL;
}

/* B = H4(X, Y)·X + Y of a public key. */
static EC_POINT *pubB(Cx *c, Fields *k) {
    EC_POINT *B = mul(c, h34(c, 4, k->p[0], k->p[1], NULL), k->p[0]);
    return B && EC_POINT_add(c->g, B, B, k->p[1], c->x) ? B : NULL;
}

/* K||w random, r = H1(K||w), F = H2(r·G) xor K||w; gives r. */
static BIGNUM *seal(Cx *c, unsigned char *kw, unsigned char *F) {
    BIGNUM *r;
    CK(RAND_bytes(kw, 2 * c->m) == 1 && (r = hq(c, 1, kw, 2 * c->m)) && mask(c, mul(c, r, NULL), kw, F));
    return r;
}

/* h||p random, v = H1(h||p), V = v·X, W = H2(v·G) xor h||p; gives h. */
static BIGNUM *delegate(Cx *c, const EC_POINT *X, EC_POINT **V, unsigned char *W) {
    unsigned char hp[64]; BIGNUM *v, *h = bn(c);
    CK(h && RAND_bytes(hp, 2 * c->m) == 1 && (v = hq(c, 1, hp, 2 * c->m)) && (*V = mul(c, v, X)));
    return mask(c, mul(c, v, NULL), hp, W) ? BN_bin2bn(hp, c->m, h) : NULL;
}

/* s·B == D + H3(D, E, F)·E for a level 2 encapsulation. */
static int valid2(Cx *c, Fields *e, const EC_POINT *B) {
    EC_POINT *R = mul(c, h34(c, 3, e->p[0], e->p[1], e->m[0]), e->p[1]);
    return R && EC_POINT_add(c->g, R, R, e->p[0], c->x) && eq(c, mul(c, e->s[0], B), R);
}

static int fail(JNIEnv *env, const char *msg) {
    if (!(*env)->ExceptionCheck(env))
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), msg);
    return 0;
}

static Obj *ob(JNIEnv *env, jobject self) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "nativePtr", "J");
    return (Obj *)(intptr_t)(*env)->GetLongField(env, self, f);
}

static Obj *in(JNIEnv *env, jbyteArray a) {
    int len = a ? (*env)->GetArrayLength(env, a) : 0;
    Obj *o = a ? malloc(sizeof(Obj) + len) : NULL;
    if (o) { o->len = len; (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *)o->b); }
    return o;
}

static jbyteArray bytes(JNIEnv *env, const unsigned char *b, int len) {
    jbyteArray a = (*env)->NewByteArray(env, len);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)b);
    return a;
}

static jobject make(JNIEnv *env, const char *cls, const char *sig, ...) {
    va_list args; jclass k = (*env)->FindClass(env, cls); jobject r;
    va_start(args, sig);
    r = k ? (*env)->NewObjectV(env, k, (*env)->GetMethodID(env, k, "<init>", sig), args) : NULL;
    va_end(args);
    return r;
}

/* Ends a call that makes a handle: frees its temporaries, throws when o is NULL. */
static jlong handle(JNIEnv *env, Cx *c, Obj *o, const char *msg) {
    done(c);
    if (!o) fail(env, msg);
    return (jlong)(intptr_t)o;
}

/* Ends a call that makes a key: a wrapper of class cls on the new handle. */
static jobject wrap(JNIEnv *env, Cx *c, Obj *o, const char *cls) {
    jlong h = handle(env, c, o, "Cannot make key");
    return h ? make(env, cls, "(J)V", h) : NULL;
}

/* The AES key K: the first m bytes of K||w. */
static jobject secret(JNIEnv *env, const unsigned char *kw, int m) {
    return make(env, "javax/crypto/spec/SecretKeySpec", "([BLjava/lang/String;)V", bytes(env, kw, m),
        (*env)->NewStringUTF(env, "AES"));
}

/* Ends an encapsulation: EncapsulationResult(K, bytes of the given kind). */
static jobject result(JNIEnv *env, Cx *c, int ok, const unsigned char *kw, int kind, Fields *f) {
    Obj *o = ok ? emit(c, kind, f) : NULL; jobject r;
    if (!handle(env, c, o, "Encapsulation failed")) return NULL;
    r = make(env, PKG "common/EncapsulationResult", "(Ljavax/crypto/SecretKey;[B)V",
        secret(env, kw, c->m), bytes(env, o->b, o->len));
    free(o);
    return r;
}

/* Ends a decapsulation: K, or IllegalArgumentException. */
static jobject key(JNIEnv *env, Cx *c, Obj *o, int ok, const unsigned char *kw) {
    done(c); free(o);
    return ok ? secret(env, kw, c->m) : (fail(env, "Decryption failed"), NULL);
}

static int curveOf(JNIEnv *env, jstring s) {
    const char *n = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL; int c = 3;
    if (!n) return 0;
    while (c && strcmp(n, NAME[c])) c--;
    (*env)->ReleaseStringUTFChars(env, s, n);
    return c;
}

/* A handle on bytes of the given kind once they parse; curve 0 takes their own. */
static jlong load(JNIEnv *env, jbyteArray a, int kind, int curve, const char *msg) {
    Cx c = {0}; Fields f; Obj *o = in(env, a);
    if ((curve && !setup(&c, curve)) || !parse(&c, o, kind, &f)) { free(o); o = NULL; }
    return handle(env, &c, o, msg);
}

/* The PEM of one part of a key: x or X (part 0), y or Y (part 1), with its named curve. */
static jstring pem(JNIEnv *env, jobject self, int kind, int part) {
    Cx c = {0}; Fields f; EC_KEY *k = NULL; BIO *b = BIO_new(BIO_s_mem()); char *s; jstring r = NULL;
    if (b && parse(&c, ob(env, self), kind, &f) && (k = EC_KEY_new_by_curve_name(NID[c.c]))
        && (kind == PRIV ? EC_KEY_set_private_key(k, f.s[part]) && (f.p[part] = mul(&c, f.s[part], NULL))
            && EC_KEY_set_public_key(k, f.p[part]) && PEM_write_bio_ECPrivateKey(b, k, NULL, NULL, 0, NULL, NULL)
            : EC_KEY_set_public_key(k, f.p[part]) && PEM_write_bio_EC_PUBKEY(b, k))
        && BIO_write(b, "", 1) == 1 && BIO_get_mem_data(b, &s) > 0)
        r = (*env)->NewStringUTF(env, s);
    EC_KEY_free(k); BIO_free(b); done(&c);
    if (!r) fail(env, "Cannot write PEM");
    return r;
}

/* Reads the PEM pair of a key, both parts of one curve. */
static jlong unpem(JNIEnv *env, jstring s1, jstring s2, int kind) {
    Cx c = {0}; Fields f = {0}, v; EC_KEY *k[2] = {0}; Obj *o = NULL; int nid[2] = {0, -1}, curve = 3;
    for (int i = 0; i < 2; i++) {
        jstring s = i ? s2 : s1;
        const char *t = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
        BIO *b = t ? BIO_new_mem_buf(t, -1) : NULL;
        if (b) k[i] = kind == PRIV ? PEM_read_bio_ECPrivateKey(b, NULL, NULL, NULL) : PEM_read_bio_EC_PUBKEY(b, NULL, NULL, NULL);
        if (k[i]) {
            nid[i] = EC_GROUP_get_curve_name(EC_KEY_get0_group(k[i]));
            f.s[i] = (BIGNUM *)EC_KEY_get0_private_key(k[i]); f.p[i] = (EC_POINT *)EC_KEY_get0_public_key(k[i]);
        }
        BIO_free(b);
        if (t) (*env)->ReleaseStringUTFChars(env, s, t);
    }
    while (curve && NID[curve] != nid[0]) curve--;
    if (nid[0] == nid[1] && (kind == PUB || (f.s[0] && f.s[1])) && setup(&c, curve) && (o = emit(&c, kind, &f))
        && !parse(&c, o, kind, &v)) { free(o); o = NULL; }
    EC_KEY_free(k[0]); EC_KEY_free(k[1]);
    return handle(env, &c, o, "Malformed PEM");
}

JNIEXPORT void JNICALL Java_de_fraunhofer_aisec_proxycrypt_common_NativeObjectWrapper_free(JNIEnv *env, jclass k, jlong p) { free((void *)(intptr_t)p); }

#define OBJECT(cls) \
    J(jbyteArray, cls, serialize)(JNIEnv *env, jobject self) { Obj *o = ob(env, self); return bytes(env, o->b, o->len); } \
    J(void, cls, closeNative)(JNIEnv *env, jobject self) { free(ob(env, self)); }
#define CIPHERTEXT(cls, kind) OBJECT(cls) \
    J(jlong, cls, deserialize)(JNIEnv *env, jclass k, jbyteArray a) { return load(env, a, kind, 0, "Malformed bytes"); }
#define KEY(cls, kind) CIPHERTEXT(cls, kind) \
    J(jstring, cls, serialize1Pem)(JNIEnv *env, jobject self) { return pem(env, self, kind, 0); } \
    J(jstring, cls, serialize2Pem)(JNIEnv *env, jobject self) { return pem(env, self, kind, 1); } \
    J(jlong, cls, deserializePem)(JNIEnv *env, jclass k, jstring a, jstring b) { return unpem(env, a, b, kind); }

KEY(PrivateKey, PRIV)
KEY(PublicKey, PUB)
OBJECT(ReEncryptionKey)
CIPHERTEXT(Level1Ciphertext, L1)
CIPHERTEXT(Level2Ciphertext, L2)

J(jlong, ReEncryptionKey, deserialize)(JNIEnv *env, jclass k, jbyteArray a, jobject publicKey2) {
    return load(env, a, RK, publicKey2 ? ob(env, publicKey2)->b[0] & 15 : -1, "Malformed re-encryption key");
}

J(jlong, PrivateKey, newSelviPrivateKey)(JNIEnv *env, jclass k, jstring curve) {
    Cx c = {0}; Fields f;
    int ok = setup(&c, curveOf(env, curve)) && (f.s[0] = rnd(&c)) && (f.s[1] = rnd(&c));
    return handle(env, &c, ok ? emit(&c, PRIV, &f) : NULL, "Unknown curve");
}

/* x and y: the first two non-zero SHA-512(5 || label || 0 || seed || i) mod q. */
J(jlong, PrivateKey, deriveKey)(JNIEnv *env, jclass k, jbyteArray seed, jstring label, jstring curve) {
    Cx c = {0}; Fields f = {0}; Obj *s = in(env, seed), *o = NULL;
    const char *l = label ? (*env)->GetStringUTFChars(env, label, NULL) : NULL;
    int ll = l ? strlen(l) + 1 : 0, len = s ? ll + s->len + 1 : 0;
    unsigned char *b = s && l ? malloc(len) : NULL;
    if (b && setup(&c, curveOf(env, curve))) {
        memcpy(b, l, ll); memcpy(b + ll, s->b, s->len);
        for (int i = 0, j = 0; j < 2 && i < 256; i++) {
            b[len - 1] = i;
            BIGNUM *v = hq(&c, 5, b, len);
            if (v && !BN_is_zero(v)) f.s[j++] = v;
        }
        if (f.s[1]) o = emit(&c, PRIV, &f);
    }
    free(b); free(s);
    if (l) (*env)->ReleaseStringUTFChars(env, label, l);
    return handle(env, &c, o, "Cannot derive key");
}

J(jobject, PrivateKey, getPublicKeyHandle)(JNIEnv *env, jobject self) {
    Cx c = {0}; Fields k, f;
    int ok = parse(&c, ob(env, self), PRIV, &k) && (f.p[0] = mul(&c, k.s[0], NULL)) && (f.p[1] = mul(&c, k.s[1], NULL));
    return wrap(env, &c, ok ? emit(&c, PUB, &f) : NULL, PKG "selvi/SelviPublicKey");
}

J(jobject, PublicKey, encrypt2)(JNIEnv *env, jobject self) {
    Cx c = {0}; Fields k, f; unsigned char kw[64], F[64]; BIGNUM *r, *u, *s = NULL; EC_POINT *B;
    int ok = parse(&c, ob(env, self), PUB, &k) && (B = pubB(&c, &k)) && (r = seal(&c, kw, F)) && (u = rnd(&c))
        && (f.p[0] = mul(&c, u, B)) && (f.p[1] = mul(&c, r, B)) && (s = mmul(&c, r, h34(&c, 3, f.p[0], f.p[1], F)))
        && BN_mod_add(s, s, u, c.q, c.x);
    f.m[0] = F; f.s[0] = s;
    return result(env, &c, ok, kw, L2, &f);
}

J(jobject, PublicKey, encrypt1)(JNIEnv *env, jobject self) {
    Cx c = {0}; Fields k, f; unsigned char kw[64], F[64], W[64]; BIGNUM *h, *r;
    int ok = parse(&c, ob(env, self), PUB, &k) && (h = delegate(&c, k.p[0], &f.p[1], W)) && (r = seal(&c, kw, F))
        && (f.p[0] = mul(&c, mmul(&c, r, h), NULL));
    f.m[0] = F; f.m[1] = W;
    return result(env, &c, ok, kw, L1, &f);
}

J(jobject, PrivateKey, decrypt2)(JNIEnv *env, jobject self, jbyteArray enc) {
    Cx c = {0}; Fields k, e; Obj *o = in(env, enc); unsigned char kw[64]; BIGNUM *t; EC_POINT *B;
    int ok = parse(&c, ob(env, self), PRIV, &k) && parse(&c, o, L2, &e) && (B = mul(&c, t = privT(&c, &k), NULL))
        && valid2(&c, &e, B) && mask(&c, mul(&c, inv(&c, t), e.p[1]), e.m[0], kw)
        && eq(&c, e.p[1], mul(&c, hq(&c, 1, kw, 2 * c.m), B));
    return key(env, &c, o, ok, kw);
}

J(jobject, PrivateKey, decrypt1)(JNIEnv *env, jobject self, jbyteArray enc) {
    Cx c = {0}; Fields k, e; Obj *o = in(env, enc); unsigned char hp[64], kw[64]; BIGNUM *h;
    int ok = parse(&c, ob(env, self), PRIV, &k) && parse(&c, o, L1, &e)
        && mask(&c, mul(&c, inv(&c, k.s[0]), e.p[1]), e.m[1], hp)
        && eq(&c, e.p[1], mul(&c, mmul(&c, hq(&c, 1, hp, 2 * c.m), k.s[0]), NULL))
        && (h = BN_bin2bn(hp, c.m, bn(&c))) && mask(&c, mul(&c, inv(&c, h), e.p[0]), e.m[0], kw)
        && eq(&c, e.p[0], mul(&c, mmul(&c, hq(&c, 1, kw, 2 * c.m), h), NULL));
    return key(env, &c, o, ok, kw);
}

J(jobject, PrivateKey, generateReEncryptionKey)(JNIEnv *env, jobject self, jobject publicKey2) {
    Cx c = {0}; Fields k, j, f; unsigned char W[64]; BIGNUM *t;
    int ok = parse(&c, ob(env, self), PRIV, &k) && publicKey2 && parse(&c, ob(env, publicKey2), PUB, &j)
        && (f.p[1] = mul(&c, t = privT(&c, &k), NULL)) && (f.s[0] = mmul(&c, delegate(&c, j.p[0], &f.p[0], W), inv(&c, t)));
    f.m[0] = W;
    return wrap(env, &c, ok ? emit(&c, RK, &f) : NULL, PKG "selvi/SelviReEncryptionKey");
}

J(jbyteArray, ReEncryptionKey, reEncrypt)(JNIEnv *env, jobject self, jbyteArray enc) {
    Cx c = {0}; Fields k, e, f; Obj *o = in(env, enc), *r = NULL; jbyteArray a = NULL;
    if (parse(&c, ob(env, self), RK, &k) && parse(&c, o, L2, &e) && valid2(&c, &e, k.p[1])
        && (f.p[0] = mul(&c, k.s[0], e.p[1]))) {
        f.m[0] = e.m[0]; f.p[1] = k.p[0]; f.m[1] = k.m[0];
        r = emit(&c, L1, &f);
    }
    done(&c);
    if (r) a = bytes(env, r->b, r->len); else fail(env, "Cannot re-encrypt");
    free(o); free(r);
    return a;
}
