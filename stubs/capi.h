/*
 * Stand-in for the vendor's native libraries CGCAPIJNI and FSCAPIJNI, written on OpenSSL's
 * libcrypto: what the two libraries share. The certificate store is a folder (CAPI_STORE).
 */
#ifndef CAPI_H
#define CAPI_H

#include <jni.h>
#include <openssl/x509.h>

/* The *_RTN_* codes, the same numbers in CGCAPIJNI and FSCAPI */
#define RTN_ERROR 5001
#define RTN_BUFFER_TOO_SMALL 5003
#define RTN_FUNCTION_UNSUPPORT 5004
#define RTN_INVALID_PARAM 5005
#define RTN_BASE64_ERROR 5008
#define RTN_CERT_NOT_FOUND 5010
#define RTN_CERT_EXPIRED 5011
#define RTN_CERT_NOT_YET_VALID 5012
#define RTN_CERT_NOISSUER 5015
#define RTN_CERT_BAD_SIGNATURE 5016
#define RTN_CERT_REVOKED 5020
#define RTN_CRL_EXPIRED 5030
#define RTN_CRL_NOT_YET_VALID 5031
#define RTN_CRL_NOT_FOUND 5032
#define RTN_BAD_SIGNATURE 5036
#define RTN_INVALID_CERT 5040
#define RTN_INVALID_PKCS7 5042
#define RTN_INVALID_FORMAT 5045
#define RTN_OBJ_NOT_FOUND 5050
#define RTN_PKCS7_NO_SIGNERINFO 5053
#define RTN_UNMATCH_CERT_KEY 5060
#define RTN_SIGN_ERROR 5061
#define RTN_VERIFY_ERROR 5062
#define RTN_ENCRYPT_ERROR 5063
#define RTN_DECRYPT_ERROR 5064
#define RTN_GENKEY_ERROR 5065
#define RTN_NO_PRIVATE_KEY 5204

/* What a certificate call reads: the DN, a time or the digest */
enum { INFO_SUBJECT, INFO_ISSUER, INFO_NOTBEFORE, INFO_NOTAFTER, INFO_DIGEST };

typedef struct {
	unsigned char *p;
	int n;
} buf_t;

/* Selects a personal certificate by the call's selector string */
typedef int (*selector_t)(X509 *cert, const char *arg);

int sel_serial(X509 *cert, const char *hex);
int sel_subject(X509 *cert, const char *part);

/* Each returns 0 or an RTN_ code; strings and buffers it returns are malloc'ed */
char *user_home(void);
int read_file_b64(const char *path, long max, long offset, char **out);
int cert_info(const char *b64, int what, int flag, char **out);
int cert_serial(const char *b64, buf_t *out);
int parse_cert(const char *b64, X509 **out);
int load_cert_file(const char *path, X509 **out);
int store_folder(const char *name, const char **folder);
int list_certs(const char *folder, const char *find, char **out);
int get_cert(const char *folder, const char *thumbprint, char **out);
int pick_cert(selector_t sel, const char *arg, char **out);
int delete_cert(const char *folder, const char *thumbprint);
int thumbprint(X509 *cert, char **out);
int register_cert(X509 *cert, int storeType);
int import_pfx(const char *path, const char *password);
int export_pfx(const char *serial, const char *password, const char *path);
int change_pfx_password(const char *path, const char *oldPassword, const char *newPassword);
int sign_my(selector_t sel, const char *arg, buf_t msg, const char *digest, int flag, char **out);
int sign_pfx(const char *path, const char *pin, buf_t msg, const char *digest, int flag, char **out);
int verify(const char *signature, buf_t msg, X509 *given, int flag, char **signer);
int encrypt_to(const char *certs, buf_t data, int flag, char **out);
int decrypt_my(const char *envelope, buf_t *out);
int create_request(const char *digest, const char *subject, char **out);
int accept_certs(const char *pkcs7, int flag);
int provider_name(int index, char **out);

/* JNI: arguments in, and ErrorCode with the result out */
char *jstr(JNIEnv *env, jstring s);
buf_t jbytes(JNIEnv *env, jbyteArray a);
jint ret_int(JNIEnv *env, jobject self, int err);
jstring ret_str(JNIEnv *env, jobject self, int err, char *s);
jbyteArray ret_bytes(JNIEnv *env, jobject self, int err, buf_t b);
void set_str_field(JNIEnv *env, jobject self, const char *field, const char *value);

#endif
