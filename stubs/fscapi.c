/*
 * Stand-in for the vendor's native library FSCAPIJNI (com.fenmedor.crypto.FSCAPI), on OpenSSL's
 * libcrypto: only the natives that FEIBCAPILet calls.
 */
#include "capi.h"

#include <stdlib.h>

#define JNI(name) Java_com_fenmedor_crypto_FSCAPI_##name
#define VERSION "2,1,11,302"
#define IMPORT_NATIVE FSCAPIImportPKCS12
#define SERIAL_NATIVE FSXCAPICertGetSerialNumber

#include "natives.c"

JNIEXPORT jstring JNICALL JNI(FSCAPISignEx)(JNIEnv *env, jobject self, jbyteArray jmsg, jstring jsubject, jstring pin,
		jstring containerPath, jint myStore, jint flags) {
	return sign_personal(env, self, jmsg, sel_subject, jsubject, NULL, flags);
}

JNIEXPORT jint JNICALL JNI(FSCAPIVerify)(JNIEnv *env, jobject self, jstring signedData, jbyteArray msg,
		jstring jcertSource, jint storeFrom, jint verifyFlags, jint flag) {
	char *certSource = jstr(env, jcertSource);
	X509 *given = NULL;
	int err = *certSource ? parse_cert(certSource, &given) : 0;
	free(certSource);
	jint rtn = err ? ret_int(env, self, err) : verify_signature(env, self, signedData, msg, given, verifyFlags);
	X509_free(given);
	return rtn;
}

JNIEXPORT jstring JNICALL JNI(enumProviders)(JNIEnv *env, jobject self, jint providerTypeField, jint providerType,
		jint index) {
	return enum_providers(env, self, index);
}

/* what: 0 lists the certificates whose subject holds key, 1 gets the one whose thumbprint is key */
static jstring find_certs(JNIEnv *env, jobject self, jstring jkey, jstring jstore, int what) {
	char *key = jstr(env, jkey), *store = jstr(env, jstore), *out = NULL;
	const char *folder;
	int err = store_folder(store, &folder);
	if (!err)
		err = what ? get_cert(folder, key, &out) : list_certs(folder, key, &out);
	free(key);
	free(store);
	return ret_str(env, self, err, out);
}

JNIEXPORT jstring JNICALL JNI(GetUserCertificates)(JNIEnv *env, jobject self, jstring find, jstring storeFrom,
		jint flags, jint index) {
	return find_certs(env, self, find, storeFrom, 0);
}

JNIEXPORT jstring JNICALL JNI(GetUserCertificate)(JNIEnv *env, jobject self, jstring thumb, jstring storeFrom,
		jint flags, jint reserved) {
	return find_certs(env, self, thumb, storeFrom, 1);
}

JNIEXPORT jint JNICALL JNI(DeleteUsrCert)(JNIEnv *env, jobject self, jstring jthumb, jstring jstore, jint flags,
		jint reserved) {
	char *thumb = jstr(env, jthumb), *store = jstr(env, jstore);
	const char *folder;
	int err = store_folder(store, &folder);
	if (!err)
		err = delete_cert(folder, thumb);
	free(thumb);
	free(store);
	return ret_int(env, self, err);
}

JNIEXPORT jint JNICALL JNI(FSCAPIExportPKCS12)(JNIEnv *env, jobject self, jstring jfile, jint itemIndex,
		jint profileFlags, jstring profileName, jstring jpassword, jstring jserial) {
	char *file = jstr(env, jfile), *password = jstr(env, jpassword), *serial = jstr(env, jserial);
	int err = export_pfx(serial, password, file);
	free(file);
	free(password);
	free(serial);
	return ret_int(env, self, err);
}

JNIEXPORT jstring JNICALL JNI(FSCAPI_1PFXSign)(JNIEnv *env, jobject self, jstring path, jstring pin, jbyteArray content,
		jlong flags, jlong format) {
	return pfx_sign(env, self, path, pin, content, NULL, (jint)flags);
}

JNIEXPORT jstring JNICALL JNI(FEIBFSCAPI_1PFXSign)(JNIEnv *env, jobject self, jstring path, jstring pin, jstring jdigest,
		jbyteArray content, jint source, jint flags, jint format) {
	char *digest = jstr(env, jdigest);
	jstring rtn = pfx_sign(env, self, path, pin, content, digest, flags);
	free(digest);
	return rtn;
}

JNIEXPORT jstring JNICALL JNI(FSCAPI_1ReadFile)(JNIEnv *env, jobject self, jstring jpath, jlong offset) {
	char *path = jstr(env, jpath), *out = NULL;
	int err = read_file_b64(path, -1, offset, &out);
	free(path);
	return ret_str(env, self, err, out);
}

JNIEXPORT jstring JNICALL JNI(DetectUserHome)(JNIEnv *env, jobject self) {
	return ret_str(env, self, 0, user_home());
}
