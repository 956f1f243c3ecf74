/*
 * Stand-in for the vendor's native library CGCAPIJNI (com.miterio.crypto.CGCAPIJNI), on OpenSSL's
 * libcrypto: only the natives that CGCAPILet calls.
 */
#include "capi.h"

#include <stdlib.h>
#include <string.h>

#define JNI(name) Java_com_miterio_crypto_CGCAPIJNI_##name
#define VERSION "1,1,14,108"
#define IMPORT_NATIVE CAPIImportPKCS12
#define SERIAL_NATIVE CAPICertGetSerialNumber

#include "natives.c"

JNIEXPORT jstring JNICALL JNI(CAPISign)(JNIEnv *env, jobject self, jbyteArray jmsg, jstring password,
		jstring destPath, jstring jdigest, jint flag, jint keySpec, jint savePin) {
	return sign_personal(env, self, jmsg, sel_serial, NULL, jdigest, flag);
}

JNIEXPORT jint JNICALL JNI(CAPIVerify)(JNIEnv *env, jobject self, jstring signature, jbyteArray msg,
		jstring jcertPath, jint flag, jint keyArch, jint csp) {
	char *certPath = jstr(env, jcertPath);
	X509 *given = NULL;
	int err = *certPath ? load_cert_file(certPath, &given) : 0;
	free(certPath);
	jint rtn = err ? ret_int(env, self, err) : verify_signature(env, self, signature, msg, given, flag);
	X509_free(given);
	return rtn;
}

JNIEXPORT jstring JNICALL JNI(enumProviders)(JNIEnv *env, jobject self, jint providerType, jint index, jint flags) {
	return enum_providers(env, self, index);
}

JNIEXPORT jstring JNICALL JNI(GetUserCertificates)(JNIEnv *env, jobject self, jstring jserial, jstring password,
		jint csp, jint savePin) {
	char *serial = jstr(env, jserial), *out = NULL;
	int err = pick_cert(sel_serial, serial, &out);
	free(serial);
	return ret_str(env, self, err, out);
}

JNIEXPORT jint JNICALL JNI(DeleteUsrCert)(JNIEnv *env, jobject self, jstring jcert, jstring password, jint keySpec,
		jint savePin) {
	char *b64 = jstr(env, jcert), *thumb = NULL;
	X509 *cert = NULL;
	int err = parse_cert(b64, &cert);
	if (!err && !(err = thumbprint(cert, &thumb)))
		err = delete_cert("my", thumb);
	X509_free(cert);
	free(thumb);
	free(b64);
	return ret_int(env, self, err);
}

JNIEXPORT jint JNICALL JNI(CAPI_1InstallCert)(JNIEnv *env, jobject self, jstring jpath, jint storeType) {
	char *path = jstr(env, jpath);
	X509 *cert = NULL;
	int err = load_cert_file(path, &cert);
	if (!err)
		err = register_cert(cert, storeType);
	X509_free(cert);
	free(path);
	return ret_int(env, self, err);
}

JNIEXPORT jint JNICALL JNI(CAPIExportPKCS12)(JNIEnv *env, jobject self, jstring jserial, jint mode, jint blobMode,
		jstring jpassword, jstring jdir, jstring jname) {
	char *serial = jstr(env, jserial), *password = jstr(env, jpassword), *dir = jstr(env, jdir), *name = jstr(env, jname);
	char *path = malloc(strlen(dir) + strlen(name) + 2);
	sprintf(path, "%s%s%s", dir, *dir ? "/" : "", name);
	int err = export_pfx(serial, password, path);
	free(path);
	free(serial);
	free(password);
	free(dir);
	free(name);
	return ret_int(env, self, err);
}

JNIEXPORT jstring JNICALL JNI(CAPI_1PFXSign)(JNIEnv *env, jobject self, jstring path, jstring pin, jbyteArray msg,
		jlong msgLen, jint flag, jlong pfxLen) {
	return pfx_sign(env, self, path, pin, msg, NULL, flag);
}

JNIEXPORT jstring JNICALL JNI(FEIBFSCAPI_1PFXSign)(JNIEnv *env, jobject self, jbyteArray msg, jstring path, jstring pin,
		jbyteArray jdigest, jint flag, jint storeType, jint store) {
	buf_t digest = jbytes(env, jdigest);
	jstring rtn = pfx_sign(env, self, path, pin, msg, (char *)digest.p, flag);
	free(digest.p);
	return rtn;
}

JNIEXPORT jstring JNICALL JNI(CAPI_1ReadFile)(JNIEnv *env, jobject self, jstring jpath, jlong max) {
	char *path = jstr(env, jpath), *out = NULL;
	int err = read_file_b64(path, max, 0, &out);
	free(path);
	return ret_str(env, self, err, out);
}

JNIEXPORT jint JNICALL JNI(CAPI_1ChangeP12Pwd)(JNIEnv *env, jobject self, jstring jpath, jstring jold, jstring jnew,
		jlong pfxLen) {
	char *path = jstr(env, jpath), *oldPassword = jstr(env, jold), *newPassword = jstr(env, jnew);
	int err = change_pfx_password(path, oldPassword, newPassword);
	free(path);
	free(oldPassword);
	free(newPassword);
	return ret_int(env, self, err);
}

JNIEXPORT jbyteArray JNICALL JNI(DetectUserHome)(JNIEnv *env, jobject self) {
	buf_t home = { (unsigned char *)user_home(), 0 };
	home.n = (int)strlen((char *)home.p);
	return ret_bytes(env, self, 0, home);
}
