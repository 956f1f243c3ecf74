/*
 * Stand-in for the vendor's native libraries: the natives that CGCAPIJNI and FSCAPI declare alike.
 * Included by cgcapijni.c and fscapi.c, each with its own JNI(name), VERSION, SERIAL_NATIVE and
 * IMPORT_NATIVE.
 */

JNIEXPORT jstring JNICALL JNI(GetNativeVersion)(JNIEnv *env, jclass cls) {
	return (*env)->NewStringUTF(env, VERSION);
}

static jstring info(JNIEnv *env, jobject self, jstring jcert, int what, jint flag) {
	char *cert = jstr(env, jcert), *out = NULL;
	int err = cert_info(cert, what, flag, &out);
	free(cert);
	return ret_str(env, self, err, out);
}

JNIEXPORT jstring JNICALL JNI(CertGetSubject)(JNIEnv *env, jobject self, jstring cert, jint type) {
	return info(env, self, cert, INFO_SUBJECT, type);
}

JNIEXPORT jstring JNICALL JNI(CertGetIssuer)(JNIEnv *env, jobject self, jstring cert, jint type) {
	return info(env, self, cert, INFO_ISSUER, type);
}

JNIEXPORT jstring JNICALL JNI(CertGetNotBefore)(JNIEnv *env, jobject self, jstring cert, jint format) {
	return info(env, self, cert, INFO_NOTBEFORE, format);
}

JNIEXPORT jstring JNICALL JNI(CertGetNotAfter)(JNIEnv *env, jobject self, jstring cert, jint format) {
	return info(env, self, cert, INFO_NOTAFTER, format);
}

JNIEXPORT jstring JNICALL JNI(CertGetDigest)(JNIEnv *env, jobject self, jstring cert, jint alg) {
	return info(env, self, cert, INFO_DIGEST, alg);
}

/* expands SERIAL_NATIVE and IMPORT_NATIVE before JNI pastes them */
#define JNI_EXPANDED(name) JNI(name)

JNIEXPORT jbyteArray JNICALL JNI_EXPANDED(SERIAL_NATIVE)(JNIEnv *env, jobject self, jstring jcert, jint format) {
	char *cert = jstr(env, jcert);
	buf_t out;
	int err = cert_serial(cert, &out);
	free(cert);
	return ret_bytes(env, self, err, out);
}

JNIEXPORT jint JNICALL JNI_EXPANDED(IMPORT_NATIVE)(JNIEnv *env, jobject self, jstring jfile, jstring jpassword,
		jstring containerName, jint flags) {
	char *file = jstr(env, jfile), *password = jstr(env, jpassword);
	int err = import_pfx(file, password);
	free(file);
	free(password);
	return ret_int(env, self, err);
}

JNIEXPORT jstring JNICALL JNI(createPKCS10)(JNIEnv *env, jobject self, jstring jdigest, jint providerType,
		jstring providerName, jstring jsubject, jint keySpec, jint genKeyFlags) {
	char *digest = jstr(env, jdigest), *subject = jstr(env, jsubject), *out = NULL;
	int err = create_request(digest, subject, &out);
	free(digest);
	free(subject);
	return ret_str(env, self, err, out);
}

JNIEXPORT void JNICALL JNI(acceptPKCS7)(JNIEnv *env, jobject self, jstring jpkcs7, jint flag) {
	char *pkcs7 = jstr(env, jpkcs7);
	ret_int(env, self, accept_certs(pkcs7, flag));
	free(pkcs7);
}

JNIEXPORT jstring JNICALL JNI(PKCS7Encrypt)(JNIEnv *env, jobject self, jstring jcerts, jbyteArray jdata, jint alg) {
	char *certs = jstr(env, jcerts), *out = NULL;
	buf_t data = jbytes(env, jdata);
	int err = encrypt_to(certs, data, alg, &out);
	free(certs);
	free(data.p);
	return ret_str(env, self, err, out);
}

JNIEXPORT jbyteArray JNICALL JNI(PKCS7Decrypt)(JNIEnv *env, jobject self, jstring jenvelope, jint keySpec, jint savePin) {
	char *envelope = jstr(env, jenvelope);
	buf_t out;
	int err = decrypt_my(envelope, &out);
	free(envelope);
	return ret_bytes(env, self, err, out);
}

JNIEXPORT jint JNICALL JNI(RegisterCertificate)(JNIEnv *env, jobject self, jstring jcert, jint storeType) {
	char *b64 = jstr(env, jcert);
	X509 *cert = NULL;
	int err = parse_cert(b64, &cert);
	if (!err)
		err = register_cert(cert, storeType);
	X509_free(cert);
	free(b64);
	return ret_int(env, self, err);
}

static jstring enum_providers(JNIEnv *env, jobject self, jint index) {
	char *out = NULL;
	return ret_str(env, self, provider_name(index, &out), out);
}

/* Sets VerifyRtnCert to the signer's certificate whenever the signer is found */
static jint verify_signature(JNIEnv *env, jobject self, jstring jsignature, jbyteArray jmsg, X509 *given, jint flag) {
	char *signature = jstr(env, jsignature), *signer = NULL;
	buf_t msg = jbytes(env, jmsg);
	int err = verify(signature, msg, given, flag, &signer);
	set_str_field(env, self, "VerifyRtnCert", signer);
	free(signer);
	free(msg.p);
	free(signature);
	return ret_int(env, self, err);
}

/* Signs with the personal certificate that sel takes for the selector (any when it is null or empty) */
static jstring sign_personal(JNIEnv *env, jobject self, jbyteArray jmsg, selector_t sel, jstring jselector,
		jstring jdigest, jint flag) {
	char *selector = jstr(env, jselector), *digest = jstr(env, jdigest), *out = NULL;
	buf_t msg = jbytes(env, jmsg);
	int err = sign_my(sel, selector, msg, digest, flag, &out);
	free(selector);
	free(digest);
	free(msg.p);
	return ret_str(env, self, err, out);
}

static jstring pfx_sign(JNIEnv *env, jobject self, jstring jpath, jstring jpin, jbyteArray jmsg, const char *digest, jint flag) {
	char *path = jstr(env, jpath), *pin = jstr(env, jpin), *out = NULL;
	buf_t msg = jbytes(env, jmsg);
	int err = sign_pfx(path, pin, msg, digest, flag, &out);
	free(path);
	free(pin);
	free(msg.p);
	return ret_str(env, self, err, out);
}
