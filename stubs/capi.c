/*
 * Stand-in for the vendor's native libraries CGCAPIJNI and FSCAPIJNI, written on OpenSSL's
 * libcrypto: the work both do. The system's certificate stores and CSP are the folder that
 * CAPI_STORE names (else .capistore in the user's home): root/, ca/, my/ (certificate and key),
 * req/ (keys waiting for their certificate) and crl/.
 */
#include "capi.h"

#include <ctype.h>
#include <dirent.h>
#include <pwd.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include <openssl/cms.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/pkcs12.h>
#include <openssl/provider.h>

static OSSL_PROVIDER *providers[2];
static int provider_count;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	/* DES and RC4 live in the legacy provider; loading it means loading the default one too */
	const char *names[] = { "default", "legacy" };
	for (int i = 0; i < 2; i++) {
		OSSL_PROVIDER *p = OSSL_PROVIDER_load(NULL, names[i]);
		if (p != NULL)
			providers[provider_count++] = p;
	}
	return JNI_VERSION_1_6;
}

int provider_name(int index, char **out) {
	if (index < 0 || index >= provider_count)
		return RTN_OBJ_NOT_FOUND;
	*out = strdup(OSSL_PROVIDER_get0_name(providers[index]));
	return 0;
}

/* ---- forms: Base64, hex, DN, time ---- */

static int b64_decode(const char *s, buf_t *out) {
	size_t len = strlen(s), n = 0, pad = 0;
	char *t = malloc(len + 1);
	for (size_t i = 0; i < len; i++)
		if (!isspace((unsigned char)s[i]))
			t[n++] = s[i];
	int ok = n % 4 == 0;
	for (size_t i = 0; ok && i < n; i++) {
		if (t[i] == '=')
			ok = i >= n - 2 && (i == n - 1 || t[n - 1] == '=') && ++pad;
		else
			ok = isalnum((unsigned char)t[i]) || t[i] == '+' || t[i] == '/';
	}
	out->p = malloc(n / 4 * 3 + 1);
	out->n = ok ? EVP_DecodeBlock(out->p, (unsigned char *)t, (int)n) - (int)pad : -1;
	free(t);
	if (out->n < 0) {
		free(out->p);
		out->p = NULL;
		return RTN_BASE64_ERROR;
	}
	return 0;
}

static char *b64_encode(const unsigned char *p, int n) {
	char *s = malloc(4 * ((n + 2) / 3) + 1);
	EVP_EncodeBlock((unsigned char *)s, p, n);
	return s;
}

static char *hex(const unsigned char *p, int n) {
	char *s = malloc(2 * n + 1);
	for (int i = 0; i < n; i++)
		sprintf(s + 2 * i, "%02x", p[i]);
	s[2 * n] = 0;
	return s;
}

static char *bio_text(BIO *b) {
	char *data;
	long n = BIO_get_mem_data(b, &data);
	char *s = malloc(n + 1);
	memcpy(s, data, n);
	s[n] = 0;
	BIO_free(b);
	return s;
}

static char *name_text(const X509_NAME *name) {
	BIO *b = BIO_new(BIO_s_mem());
	X509_NAME_print_ex(b, name, 0, XN_FLAG_RFC2253 & ~ASN1_STRFLGS_ESC_MSB);
	return bio_text(b);
}

/* An RFC 2253 DN, CN first, to an X509_NAME whose first RDN is the DN's last */
static X509_NAME *parse_name(const char *dn) {
	X509_NAME *name = X509_NAME_new();
	char *s = strdup(dn), *type = s, *value = NULL, *w = s;
	for (const char *r = dn;; r++) {
		if (*r == '\\' && r[1]) {
			*w++ = *++r;
			continue;
		}
		if (*r == '=' && value == NULL) {
			*w++ = 0;
			value = w;
			continue;
		}
		if (*r && *r != ',') {
			*w++ = *r;
			continue;
		}
		*w++ = 0;
		while (isspace((unsigned char)*type))
			type++;
		if (value == NULL || !X509_NAME_add_entry_by_txt(name, type, MBSTRING_UTF8,
				(unsigned char *)value, -1, 0, 0)) {
			X509_NAME_free(name);
			name = NULL;
			break;
		}
		if (!*r)
			break;
		type = w;
		value = NULL;
	}
	free(s);
	return name;
}

static char *time_text(const ASN1_TIME *t) {
	struct tm tm;
	char *s = malloc(80);
	ASN1_TIME_to_tm(t, &tm);
	snprintf(s, 80, "%04d/%02d/%02d %02d:%02d:%02d", tm.tm_year + 1900, tm.tm_mon + 1, tm.tm_mday,
			tm.tm_hour, tm.tm_min, tm.tm_sec);
	return s;
}

static char *serial_hex(X509 *cert) {
	BIGNUM *bn = ASN1_INTEGER_to_BN(X509_get0_serialNumber(cert), NULL);
	unsigned char buf[64];
	int n = BN_bn2bin(bn, buf);
	BN_free(bn);
	return hex(buf, n);
}

/* By name or dotted OID, else by the flag's low four bits: 1 MD5, 2 SHA-1, else SHA-256 */
static const EVP_MD *pick_digest(const char *name, int flag) {
	if (name == NULL || !*name)
		return (flag & 0xf) == 1 ? EVP_md5() : (flag & 0xf) == 2 ? EVP_sha1() : EVP_sha256();
	const EVP_MD *md = EVP_get_digestbyname(name);
	ASN1_OBJECT *oid = md == NULL ? OBJ_txt2obj(name, 1) : NULL;
	if (oid != NULL)
		md = EVP_get_digestbynid(OBJ_obj2nid(oid));
	ASN1_OBJECT_free(oid);
	return md;
}

static char *der_b64(int n, unsigned char *der) {
	char *s = n > 0 ? b64_encode(der, n) : NULL;
	OPENSSL_free(der);
	return s;
}

static char *cert_b64(X509 *cert) {
	unsigned char *der = NULL;
	return der_b64(i2d_X509(cert, &der), der);
}

static char *cms_b64(CMS_ContentInfo *cms) {
	unsigned char *der = NULL;
	return der_b64(i2d_CMS_ContentInfo(cms, &der), der);
}

/* ---- certificates ---- */

/* A required Base64 argument, decoded */
static int required_b64(const char *b64, buf_t *der) {
	return *b64 ? b64_decode(b64, der) : RTN_INVALID_PARAM;
}

int parse_cert(const char *b64, X509 **out) {
	buf_t der;
	int err = required_b64(b64, &der);
	if (err)
		return err;
	const unsigned char *p = der.p;
	*out = d2i_X509(NULL, &p, der.n);
	free(der.p);
	return *out ? 0 : RTN_INVALID_CERT;
}

static int read_all(const char *path, buf_t *out) {
	FILE *f = *path ? fopen(path, "rb") : NULL;
	if (f == NULL)
		return *path ? RTN_OBJ_NOT_FOUND : RTN_INVALID_PARAM;
	out->p = NULL;
	out->n = 0;
	for (int r = 1; r > 0; out->n += r) {
		out->p = realloc(out->p, out->n + 65536);
		r = (int)fread(out->p + out->n, 1, 65536, f);
	}
	fclose(f);
	return 0;
}

int load_cert_file(const char *path, X509 **out) {
	buf_t data;
	int err = read_all(path, &data);
	if (err)
		return err;
	BIO *b = BIO_new_mem_buf(data.p, data.n);
	*out = PEM_read_bio_X509(b, NULL, NULL, NULL);
	BIO_free(b);
	const unsigned char *p = data.p;
	if (*out == NULL)
		*out = d2i_X509(NULL, &p, data.n);
	free(data.p);
	return *out ? 0 : RTN_INVALID_CERT;
}

int cert_info(const char *b64, int what, int flag, char **out) {
	X509 *cert;
	int err = parse_cert(b64, &cert);
	if (err)
		return err;
	if (what == INFO_SUBJECT || what == INFO_ISSUER) {
		*out = name_text(what == INFO_SUBJECT ? X509_get_subject_name(cert) : X509_get_issuer_name(cert));
	} else if (what == INFO_DIGEST) {
		unsigned char md[EVP_MAX_MD_SIZE];
		unsigned int n;
		X509_digest(cert, pick_digest(NULL, flag), md, &n);
		*out = hex(md, n);
	} else {
		*out = time_text(what == INFO_NOTBEFORE ? X509_get0_notBefore(cert) : X509_get0_notAfter(cert));
	}
	X509_free(cert);
	return 0;
}

int cert_serial(const char *b64, buf_t *out) {
	X509 *cert;
	int err = parse_cert(b64, &cert);
	if (err)
		return err;
	BIGNUM *bn = ASN1_INTEGER_to_BN(X509_get0_serialNumber(cert), NULL);
	out->p = malloc(BN_num_bytes(bn) + 1);
	out->n = BN_bn2bin(bn, out->p);
	BN_free(bn);
	X509_free(cert);
	return 0;
}

int thumbprint(X509 *cert, char **out) {
	unsigned char md[EVP_MAX_MD_SIZE];
	unsigned int n;
	X509_digest(cert, EVP_sha1(), md, &n);
	*out = hex(md, n);
	return 0;
}

/* Hex SHA-1 of the public key's DER, the name of its req/ file */
static char *key_id(EVP_PKEY *key) {
	unsigned char *der = NULL, md[EVP_MAX_MD_SIZE];
	unsigned int n;
	int len = i2d_PUBKEY(key, &der);
	EVP_Digest(der, len, md, &n, EVP_sha1(), NULL);
	OPENSSL_free(der);
	return hex(md, n);
}

int sel_serial(X509 *cert, const char *hex) {
	char *s = serial_hex(cert);
	int match = strcasecmp(s, hex) == 0;
	free(s);
	return match;
}

int sel_subject(X509 *cert, const char *part) {
	char *s = name_text(X509_get_subject_name(cert));
	int match = strstr(s, part) != NULL;
	free(s);
	return match;
}

/* ---- the store ---- */

typedef struct {
	X509 *cert;
	EVP_PKEY *key;
	char *path;
} entry_t;

char *user_home(void) {
	const char *home = getenv("HOME");
	struct passwd *pw = home && *home ? NULL : getpwuid(getuid());
	return strdup(pw ? pw->pw_dir : home ? home : "");
}

/* The path of file in folder of the store, the folders made as needed */
static char *store_path(const char *folder, const char *file) {
	const char *root = getenv("CAPI_STORE");
	char *home = user_home(), *path = malloc(strlen(home) + (root ? strlen(root) : 0) + 128 + strlen(file));
	if (root && *root)
		sprintf(path, "%s/%s", root, folder);
	else
		sprintf(path, "%s/.capistore/%s", home, folder);
	free(home);
	for (char *p = path + 1; *p; p++)
		if (*p == '/') {
			*p = 0;
			mkdir(path, 0700);
			*p = '/';
		}
	mkdir(path, 0700);
	if (*file)
		sprintf(path + strlen(path), "/%s", file);
	return path;
}

/* The paths of the files in a store folder, in name order */
static int store_files(const char *folder, char ***out) {
	struct dirent **names;
	char *dir = store_path(folder, "");
	int n = scandir(dir, &names, NULL, alphasort), count = 0;
	*out = malloc(sizeof(char *) * (n > 0 ? n : 1));
	for (int i = 0; i < n; i++) {
		if (names[i]->d_name[0] != '.') {
			char *path = malloc(strlen(dir) + strlen(names[i]->d_name) + 2);
			sprintf(path, "%s/%s", dir, names[i]->d_name);
			(*out)[count++] = path;
		}
		free(names[i]);
	}
	free(names);
	free(dir);
	return count;
}

/* The certificates, with any keys after them, of a store folder */
static int store_load(const char *folder, entry_t **out) {
	char **paths;
	int n = store_files(folder, &paths), count = 0;
	*out = malloc(sizeof(entry_t) * (n > 0 ? n : 1));
	for (int i = 0; i < n; i++) {
		BIO *b = BIO_new_file(paths[i], "r");
		X509 *cert = b ? PEM_read_bio_X509(b, NULL, NULL, NULL) : NULL;
		if (cert != NULL) {
			entry_t e = { cert, PEM_read_bio_PrivateKey(b, NULL, NULL, NULL), paths[i] };
			(*out)[count++] = e;
		} else {
			free(paths[i]);
		}
		BIO_free(b);
	}
	free(paths);
	return count;
}

static void store_free(entry_t *e, int n) {
	for (int i = 0; i < n; i++) {
		X509_free(e[i].cert);
		EVP_PKEY_free(e[i].key);
		free(e[i].path);
	}
	free(e);
}

static int store_write(const char *folder, X509 *cert, EVP_PKEY *key) {
	char *name = serial_hex(cert), file[160];
	snprintf(file, sizeof file, "%s.pem", name);
	char *path = store_path(folder, file);
	BIO *b = BIO_new_file(path, "w");
	int ok = b && PEM_write_bio_X509(b, cert) && (key == NULL || PEM_write_bio_PrivateKey(b, key, NULL, NULL, 0, NULL, NULL));
	BIO_free(b);
	free(path);
	free(name);
	return ok ? 0 : RTN_ERROR;
}

int store_folder(const char *name, const char **folder) {
	*folder = !*name || !strcasecmp(name, "MY") ? "my" : !strcasecmp(name, "CA") ? "ca"
			: !strcasecmp(name, "ROOT") ? "root" : NULL;
	return *folder ? 0 : RTN_INVALID_PARAM;
}

static int now_valid(X509 *cert) {
	return X509_cmp_current_time(X509_get0_notBefore(cert)) < 0 && X509_cmp_current_time(X509_get0_notAfter(cert)) > 0;
}

/* The my/ entry valid now that sel takes for arg (any when arg is empty), the latest notAfter first */
static int pick_entry(selector_t sel, const char *arg, X509 **cert, EVP_PKEY **key) {
	entry_t *e;
	int n = store_load("my", &e), best = -1;
	for (int i = 0; i < n; i++)
		if (e[i].key && now_valid(e[i].cert) && (!*arg || sel(e[i].cert, arg))
				&& (best < 0 || ASN1_TIME_compare(X509_get0_notAfter(e[i].cert), X509_get0_notAfter(e[best].cert)) > 0))
			best = i;
	if (best >= 0) {
		*cert = e[best].cert;
		*key = e[best].key;
		e[best].cert = NULL;
		e[best].key = NULL;
	}
	store_free(e, n);
	return best >= 0 ? 0 : RTN_CERT_NOT_FOUND;
}

int pick_cert(selector_t sel, const char *arg, char **out) {
	X509 *cert;
	EVP_PKEY *key;
	int err = pick_entry(sel, arg, &cert, &key);
	if (err)
		return err;
	*out = cert_b64(cert);
	X509_free(cert);
	EVP_PKEY_free(key);
	return 0;
}

int list_certs(const char *folder, const char *find, char **out) {
	entry_t *e;
	int n = store_load(folder, &e);
	size_t len = 0;
	*out = calloc(1, 1);
	for (int i = 0; i < n; i++)
		if (!*find || sel_subject(e[i].cert, find)) {
			char *s = cert_b64(e[i].cert);
			*out = realloc(*out, len + strlen(s) + 2);
			len += sprintf(*out + len, "%s%s", len ? ";" : "", s);
			free(s);
		}
	store_free(e, n);
	return len ? 0 : RTN_CERT_NOT_FOUND;
}

/* The index in e of the certificate whose SHA-1 is thumb, or -1 */
static int find_thumbprint(entry_t *e, int n, const char *thumb) {
	for (int i = 0; i < n; i++) {
		char *t;
		thumbprint(e[i].cert, &t);
		int match = strcasecmp(t, thumb) == 0;
		free(t);
		if (match)
			return i;
	}
	return -1;
}

int get_cert(const char *folder, const char *thumb, char **out) {
	entry_t *e;
	if (!*thumb)
		return RTN_INVALID_PARAM;
	int n = store_load(folder, &e), i = find_thumbprint(e, n, thumb);
	if (i >= 0)
		*out = cert_b64(e[i].cert);
	store_free(e, n);
	return i >= 0 ? 0 : RTN_CERT_NOT_FOUND;
}

int delete_cert(const char *folder, const char *thumb) {
	entry_t *e;
	if (!*thumb)
		return RTN_INVALID_PARAM;
	int n = store_load(folder, &e), i = find_thumbprint(e, n, thumb);
	if (i >= 0)
		unlink(e[i].path);
	store_free(e, n);
	return i >= 0 ? 0 : RTN_CERT_NOT_FOUND;
}

/* Writes cert into my/ with its key waiting in req/; remove takes the req/ file away */
static int join_request(X509 *cert, int remove) {
	char *id = key_id(X509_get0_pubkey(cert)), file[160];
	snprintf(file, sizeof file, "%s.pem", id);
	char *path = store_path("req", file);
	BIO *b = BIO_new_file(path, "r");
	EVP_PKEY *key = b ? PEM_read_bio_PrivateKey(b, NULL, NULL, NULL) : NULL;
	int err = key ? store_write("my", cert, key) : RTN_NO_PRIVATE_KEY;
	if (!err && remove)
		unlink(path);
	BIO_free(b);
	EVP_PKEY_free(key);
	free(path);
	free(id);
	return err;
}

int register_cert(X509 *cert, int storeType) {
	int err = 0;
	if (!(storeType & 0x1ff))
		return RTN_INVALID_PARAM;
	if (storeType & (0x4 | 0x20 | 0x100))
		err = join_request(cert, 0);
	if (!err && storeType & (0x1 | 0x8 | 0x40))
		err = store_write("root", cert, NULL);
	if (!err && storeType & (0x2 | 0x10 | 0x80))
		err = store_write("ca", cert, NULL);
	return err;
}

/* ---- PKCS#12 ---- */

static int load_pfx(const char *path, const char *password, EVP_PKEY **key, X509 **cert, STACK_OF(X509) **ca) {
	if (!*path)
		return RTN_INVALID_PARAM;
	BIO *b = BIO_new_file(path, "rb");
	if (b == NULL)
		return RTN_OBJ_NOT_FOUND;
	PKCS12 *p12 = d2i_PKCS12_bio(b, NULL);
	BIO_free(b);
	if (p12 == NULL)
		return RTN_INVALID_FORMAT;
	*ca = NULL;
	int ok = PKCS12_parse(p12, password, key, cert, ca);
	PKCS12_free(p12);
	if (ok && (*key == NULL || *cert == NULL))
		return RTN_NO_PRIVATE_KEY;
	return ok ? 0 : RTN_DECRYPT_ERROR;
}

static int write_pfx(const char *path, const char *password, EVP_PKEY *key, X509 *cert, STACK_OF(X509) *ca) {
	PKCS12 *p12 = PKCS12_create(password, NULL, key, cert, ca, 0, 0, 0, 0, 0);
	BIO *b = p12 ? BIO_new_file(path, "wb") : NULL;
	int ok = b && i2d_PKCS12_bio(b, p12);
	BIO_free(b);
	PKCS12_free(p12);
	return ok ? 0 : RTN_ERROR;
}

int import_pfx(const char *path, const char *password) {
	EVP_PKEY *key;
	X509 *cert;
	STACK_OF(X509) *ca;
	int err = load_pfx(path, password, &key, &cert, &ca);
	if (err)
		return err;
	err = store_write("my", cert, key);
	for (int i = 0; !err && i < sk_X509_num(ca); i++)
		err = store_write("ca", sk_X509_value(ca, i), NULL);
	EVP_PKEY_free(key);
	X509_free(cert);
	sk_X509_pop_free(ca, X509_free);
	return err;
}

int export_pfx(const char *serial, const char *password, const char *path) {
	entry_t *e;
	int n = store_load("my", &e), err = RTN_CERT_NOT_FOUND;
	for (int i = 0; i < n && err == RTN_CERT_NOT_FOUND; i++)
		if (e[i].key && sel_serial(e[i].cert, serial))
			err = write_pfx(path, password, e[i].key, e[i].cert, NULL);
	store_free(e, n);
	return err;
}

int change_pfx_password(const char *path, const char *oldPassword, const char *newPassword) {
	EVP_PKEY *key;
	X509 *cert;
	STACK_OF(X509) *ca;
	int err = load_pfx(path, oldPassword, &key, &cert, &ca);
	if (err)
		return err;
	err = write_pfx(path, newPassword, key, cert, ca);
	EVP_PKEY_free(key);
	X509_free(cert);
	sk_X509_pop_free(ca, X509_free);
	return err;
}

/* ---- SignedData ---- */

static STACK_OF(X509) *store_certs(const char *folder, STACK_OF(X509) *add) {
	entry_t *e;
	int n = store_load(folder, &e);
	for (int i = 0; i < n; i++) {
		sk_X509_push(add, e[i].cert);
		e[i].cert = NULL;
	}
	store_free(e, n);
	return add;
}

/* The issuers of cert from ca/ and root/, nearest first */
static STACK_OF(X509) *store_chain(X509 *cert) {
	STACK_OF(X509) *pool = store_certs("root", store_certs("ca", sk_X509_new_null()));
	STACK_OF(X509) *chain = sk_X509_new_null();
	for (int depth = 0; depth < 10 && X509_check_issued(cert, cert) != X509_V_OK; depth++) {
		X509 *issuer = NULL;
		for (int i = 0; i < sk_X509_num(pool) && issuer == NULL; i++)
			if (X509_check_issued(sk_X509_value(pool, i), cert) == X509_V_OK)
				issuer = sk_X509_value(pool, i);
		if (issuer == NULL)
			break;
		X509_up_ref(issuer);
		sk_X509_push(chain, issuer);
		cert = issuer;
	}
	sk_X509_pop_free(pool, X509_free);
	return chain;
}

static int sign(buf_t msg, X509 *cert, EVP_PKEY *key, STACK_OF(X509) *chain, const char *digest, int flag, char **out) {
	const EVP_MD *md = pick_digest(digest, flag);
	buf_t data = msg;
	if (md == NULL)
		return RTN_INVALID_PARAM;
	if (flag & 0x2000) {
		int err = b64_decode((char *)msg.p, &data);
		if (err)
			return err;
	}
	int flags = CMS_BINARY | CMS_PARTIAL | CMS_NOSMIMECAP | (flag & 0x4000 ? CMS_DETACHED : 0);
	BIO *in = BIO_new_mem_buf(data.p, data.n);
	CMS_ContentInfo *cms = CMS_sign(NULL, NULL, NULL, NULL, flags);
	int ok = CMS_add1_signer(cms, cert, key, md, flags | (flag & 0x100 ? CMS_NOCERTS : 0)) != NULL;
	for (int i = 0; ok && !(flag & 0x100) && (flag & 0x200) && i < sk_X509_num(chain); i++)
		ok = CMS_add1_cert(cms, sk_X509_value(chain, i));
	ok = ok && CMS_final(cms, in, NULL, flags);
	*out = ok ? cms_b64(cms) : NULL;
	CMS_ContentInfo_free(cms);
	BIO_free(in);
	if (data.p != msg.p)
		free(data.p);
	return ok ? 0 : RTN_SIGN_ERROR;
}

int sign_my(selector_t sel, const char *arg, buf_t msg, const char *digest, int flag, char **out) {
	X509 *cert;
	EVP_PKEY *key;
	int err = pick_entry(sel, arg, &cert, &key);
	if (err)
		return err;
	STACK_OF(X509) *chain = store_chain(cert);
	err = sign(msg, cert, key, chain, digest, flag, out);
	sk_X509_pop_free(chain, X509_free);
	X509_free(cert);
	EVP_PKEY_free(key);
	return err;
}

int sign_pfx(const char *path, const char *pin, buf_t msg, const char *digest, int flag, char **out) {
	EVP_PKEY *key;
	X509 *cert;
	STACK_OF(X509) *ca;
	int err = load_pfx(path, pin, &key, &cert, &ca);
	if (err)
		return err;
	err = sign(msg, cert, key, ca, digest, flag, out);
	EVP_PKEY_free(key);
	X509_free(cert);
	sk_X509_pop_free(ca, X509_free);
	return err;
}

static int parse_cms(const char *b64, int type, CMS_ContentInfo **out) {
	buf_t der;
	int err = required_b64(b64, &der);
	if (err)
		return err;
	const unsigned char *p = der.p;
	*out = d2i_CMS_ContentInfo(NULL, &p, der.n);
	free(der.p);
	if (*out && OBJ_obj2nid(CMS_get0_type(*out)) == type)
		return 0;
	CMS_ContentInfo_free(*out);
	return RTN_INVALID_PKCS7;
}

static int chain_error(int e) {
	switch (e) {
	case X509_V_ERR_CERT_HAS_EXPIRED: return RTN_CERT_EXPIRED;
	case X509_V_ERR_CERT_NOT_YET_VALID: return RTN_CERT_NOT_YET_VALID;
	case X509_V_ERR_CERT_REVOKED: return RTN_CERT_REVOKED;
	case X509_V_ERR_UNABLE_TO_GET_CRL: return RTN_CRL_NOT_FOUND;
	case X509_V_ERR_CRL_HAS_EXPIRED: return RTN_CRL_EXPIRED;
	case X509_V_ERR_CRL_NOT_YET_VALID: return RTN_CRL_NOT_YET_VALID;
	case X509_V_ERR_CERT_SIGNATURE_FAILURE: return RTN_CERT_BAD_SIGNATURE;
	case X509_V_ERR_UNABLE_TO_GET_ISSUER_CERT:
	case X509_V_ERR_UNABLE_TO_GET_ISSUER_CERT_LOCALLY:
	case X509_V_ERR_DEPTH_ZERO_SELF_SIGNED_CERT:
	case X509_V_ERR_SELF_SIGNED_CERT_IN_CHAIN: return RTN_CERT_NOISSUER;
	default: return RTN_VERIFY_ERROR;
	}
}

/* cert's chain must end in root/, with intermediates from ca/ and extra; crl: its issuer's CRL too */
static int check_chain(X509 *cert, STACK_OF(X509) *extra, int crl) {
	X509_STORE *store = X509_STORE_new();
	STACK_OF(X509) *roots = store_certs("root", sk_X509_new_null());
	STACK_OF(X509) *untrusted = store_certs("ca", sk_X509_new_null());
	for (int i = 0; i < sk_X509_num(roots); i++)
		X509_STORE_add_cert(store, sk_X509_value(roots, i));
	for (int i = 0; i < sk_X509_num(extra); i++)
		X509_up_ref(sk_X509_value(extra, i)), sk_X509_push(untrusted, sk_X509_value(extra, i));
	if (crl) {
		char **paths;
		X509_LOOKUP *lookup = X509_STORE_add_lookup(store, X509_LOOKUP_file());
		int n = store_files("crl", &paths);
		for (int i = 0; i < n; i++) {
			if (X509_load_crl_file(lookup, paths[i], X509_FILETYPE_PEM) <= 0)
				X509_load_crl_file(lookup, paths[i], X509_FILETYPE_ASN1);
			free(paths[i]);
		}
		free(paths);
		X509_STORE_set_flags(store, X509_V_FLAG_CRL_CHECK);
	}
	X509_STORE_CTX *ctx = X509_STORE_CTX_new();
	X509_STORE_CTX_init(ctx, store, cert, untrusted);
	int err = X509_verify_cert(ctx) > 0 ? 0 : chain_error(X509_STORE_CTX_get_error(ctx));
	X509_STORE_CTX_free(ctx);
	X509_STORE_free(store);
	sk_X509_pop_free(roots, X509_free);
	sk_X509_pop_free(untrusted, X509_free);
	return err;
}

int verify(const char *signature, buf_t msg, X509 *given, int flag, char **signer) {
	CMS_ContentInfo *cms;
	X509 *cert = NULL;
	int err = parse_cms(signature, NID_pkcs7_signed, &cms);
	if (err)
		return err;
	STACK_OF(X509) *pool = store_certs("my", sk_X509_new_null());
	if (given != NULL)
		X509_up_ref(given), sk_X509_unshift(pool, given);
	STACK_OF(CMS_SignerInfo) *infos = CMS_get0_SignerInfos(cms);
	if (sk_CMS_SignerInfo_num(infos) < 1)
		err = RTN_PKCS7_NO_SIGNERINFO;
	if (!err) {
		CMS_set1_signers_certs(cms, pool, 0);
		CMS_SignerInfo_get0_algs(sk_CMS_SignerInfo_value(infos, 0), NULL, &cert, NULL, NULL);
		err = cert ? 0 : RTN_CERT_NOT_FOUND;
	}
	if (!err) {
		*signer = cert_b64(cert);
		ASN1_OCTET_STRING **content = CMS_get0_content(cms);
		BIO *detached = CMS_is_detached(cms) ? BIO_new_mem_buf(msg.p, msg.n) : NULL;
		/* an attached content must be the message, where one is given */
		if (!detached && msg.n > 0 && (content == NULL || *content == NULL || ASN1_STRING_length(*content) != msg.n
				|| memcmp(ASN1_STRING_get0_data(*content), msg.p, msg.n)))
			err = RTN_BAD_SIGNATURE;
		else if (!CMS_verify(cms, pool, NULL, detached, NULL, CMS_NO_SIGNER_CERT_VERIFY | CMS_BINARY))
			err = RTN_BAD_SIGNATURE;
		BIO_free(detached);
	}
	if (!err && (flag & 3)) {
		STACK_OF(X509) *attached = CMS_get1_certs(cms);
		err = check_chain(cert, attached, flag & 2);
		sk_X509_pop_free(attached, X509_free);
	}
	sk_X509_pop_free(pool, X509_free);
	CMS_ContentInfo_free(cms);
	return err;
}

/* ---- EnvelopedData ---- */

int encrypt_to(const char *certs, buf_t data, int flag, char **out) {
	static const char *ciphers[] = { "DES-EDE3-CBC", "DES-CBC", "DES-EDE3-CBC", "IDEA-CBC", "RC4" };
	int err = 0;
	if (!*certs || (flag & 0xf) > 4)
		return RTN_INVALID_PARAM;
	STACK_OF(X509) *recipients = sk_X509_new_null();
	char *list = strdup(certs);
	for (char *save, *s = strtok_r(list, ";", &save); s && !err; s = strtok_r(NULL, ";", &save)) {
		X509 *cert;
		err = parse_cert(s, &cert);
		if (!err)
			sk_X509_push(recipients, cert);
	}
	free(list);
	EVP_CIPHER *cipher = err ? NULL : EVP_CIPHER_fetch(NULL, ciphers[flag & 0xf], NULL);
	if (!err && cipher == NULL)
		err = RTN_FUNCTION_UNSUPPORT;
	if (!err) {
		BIO *in = BIO_new_mem_buf(data.p, data.n);
		CMS_ContentInfo *cms = CMS_encrypt(recipients, in, cipher, CMS_BINARY);
		*out = cms ? cms_b64(cms) : NULL;
		err = cms ? 0 : RTN_ENCRYPT_ERROR;
		CMS_ContentInfo_free(cms);
		BIO_free(in);
	}
	EVP_CIPHER_free(cipher);
	sk_X509_pop_free(recipients, X509_free);
	return err;
}

int decrypt_my(const char *envelope, buf_t *out) {
	CMS_ContentInfo *cms;
	int err = parse_cms(envelope, NID_pkcs7_enveloped, &cms);
	if (err)
		return err;
	STACK_OF(CMS_RecipientInfo) *infos = CMS_get0_RecipientInfos(cms);
	entry_t *e;
	int n = store_load("my", &e), found = -1;
	for (int i = 0; i < n && found < 0; i++)
		for (int j = 0; e[i].key && j < sk_CMS_RecipientInfo_num(infos) && found < 0; j++) {
			CMS_RecipientInfo *ri = sk_CMS_RecipientInfo_value(infos, j);
			if (CMS_RecipientInfo_type(ri) == CMS_RECIPINFO_TRANS && !CMS_RecipientInfo_ktri_cert_cmp(ri, e[i].cert))
				found = i;
		}
	err = RTN_NO_PRIVATE_KEY;
	if (found >= 0) {
		BIO *b = BIO_new(BIO_s_mem());
		err = CMS_decrypt(cms, e[found].key, e[found].cert, NULL, b, CMS_BINARY) ? 0 : RTN_DECRYPT_ERROR;
		char *data;
		out->n = (int)BIO_get_mem_data(b, &data);
		out->p = malloc(out->n + 1);
		memcpy(out->p, data, out->n);
		BIO_free(b);
	}
	store_free(e, n);
	CMS_ContentInfo_free(cms);
	return err;
}

/* ---- enrolment ---- */

int create_request(const char *digest, const char *subject, char **out) {
	const EVP_MD *md = pick_digest(digest, 0);
	X509_NAME *name = *subject && md ? parse_name(subject) : NULL;
	if (name == NULL)
		return RTN_INVALID_PARAM;
	EVP_PKEY *key = EVP_RSA_gen(2048);
	X509_REQ *req = X509_REQ_new();
	int err = key ? 0 : RTN_GENKEY_ERROR;
	if (!err && !(X509_REQ_set_version(req, 0) && X509_REQ_set_subject_name(req, name)
			&& X509_REQ_set_pubkey(req, key) && X509_REQ_sign(req, key, md)))
		err = RTN_SIGN_ERROR;
	if (!err) {
		char *id = key_id(key), file[160];
		snprintf(file, sizeof file, "%s.pem", id);
		char *path = store_path("req", file);
		BIO *b = BIO_new_file(path, "w");
		err = b && PEM_write_bio_PrivateKey(b, key, NULL, NULL, 0, NULL, NULL) ? 0 : RTN_ERROR;
		BIO_free(b);
		free(path);
		free(id);
		unsigned char *der = NULL;
		*out = err ? NULL : der_b64(i2d_X509_REQ(req, &der), der);
	}
	X509_REQ_free(req);
	EVP_PKEY_free(key);
	X509_NAME_free(name);
	return err;
}

int accept_certs(const char *pkcs7, int flag) {
	CMS_ContentInfo *cms;
	int err = parse_cms(pkcs7, NID_pkcs7_signed, &cms), joined = 0;
	if (err)
		return err;
	STACK_OF(X509) *certs = CMS_get1_certs(cms);
	for (int i = 0; i < sk_X509_num(certs) && !err; i++) {
		err = join_request(sk_X509_value(certs, i), flag & 1);
		joined += !err;
		if (err == RTN_NO_PRIVATE_KEY)
			err = 0;
	}
	sk_X509_pop_free(certs, X509_free);
	CMS_ContentInfo_free(cms);
	return err ? err : joined ? 0 : RTN_UNMATCH_CERT_KEY;
}

/* ---- files ---- */

int read_file_b64(const char *path, long max, long offset, char **out) {
	buf_t data;
	int err = read_all(path, &data);
	if (err)
		return err;
	if (max >= 0 && data.n > max)
		err = RTN_BUFFER_TOO_SMALL;
	else if (offset < 0 || offset > data.n)
		err = RTN_INVALID_PARAM;
	else
		*out = b64_encode(data.p + offset, data.n - (int)offset);
	free(data.p);
	return err;
}

/* ---- JNI ---- */

char *jstr(JNIEnv *env, jstring s) {
	if (s == NULL)
		return strdup("");
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

buf_t jbytes(JNIEnv *env, jbyteArray a) {
	buf_t b;
	b.n = a ? (*env)->GetArrayLength(env, a) : 0;
	b.p = malloc(b.n + 1);
	if (b.n)
		(*env)->GetByteArrayRegion(env, a, 0, b.n, (jbyte *)b.p);
	b.p[b.n] = 0;
	return b;
}

jint ret_int(JNIEnv *env, jobject self, int err) {
	jclass c = (*env)->GetObjectClass(env, self);
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, c, "ErrorCode", "I"), err);
	return err;
}

jstring ret_str(JNIEnv *env, jobject self, int err, char *s) {
	jstring r = ret_int(env, self, err) || s == NULL ? NULL : (*env)->NewStringUTF(env, s);
	free(s);
	return r;
}

jbyteArray ret_bytes(JNIEnv *env, jobject self, int err, buf_t b) {
	jbyteArray r = NULL;
	if (!ret_int(env, self, err)) {
		r = (*env)->NewByteArray(env, b.n);
		(*env)->SetByteArrayRegion(env, r, 0, b.n, (jbyte *)b.p);
		free(b.p);
	}
	return r;
}

void set_str_field(JNIEnv *env, jobject self, const char *field, const char *value) {
	jclass c = (*env)->GetObjectClass(env, self);
	jstring s = value ? (*env)->NewStringUTF(env, value) : NULL;
	(*env)->SetObjectField(env, self, (*env)->GetFieldID(env, c, field, "Ljava/lang/String;"), s);
}
