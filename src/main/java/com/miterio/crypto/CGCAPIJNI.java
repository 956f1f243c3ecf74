/*
 * Java binding over a native library: nearly every method is a native declaration (names cover
 * signing, verification, certificate fields, PKCS#7, hashing, key generation and PKCS#12 files),
 * and only a few members hold Java logic. Loading the class first checks that the library's
 * reported version string equals the Version constant, so no native call runs against a mismatched
 * library. Some results come back through instance fields read by getters rather than through
 * return values. The rest is a static hex helper and a table of return codes, flag bits and type
 * ids passed as the int parameters.
 */
package com.miterio.crypto;

public class CGCAPIJNI {
	/*
	 * 將目前 Crypto API JNI WRAPPER版本固定寫死在這裡 再由底下 static程式與 native 程式庫回報的版本比對，若
	 * 不等，則拋出 RuntimeException
	 */
	public final static String Version = "1,1,14,108";
	static {
		// Runs once when the class is initialised, before any native method can be reached. The
		// comparison is an exact string match, so "1,1,14,108" must agree character for character,
		// commas included. The throw surfaces as ExceptionInInitializerError, and later uses of
		// the class fail with NoClassDefFoundError. A null return would throw NullPointerException
		// here instead.
		String rtn = GetNativeVersion();
		if (!rtn.equals(Version)) {
			throw new RuntimeException(
					"CGCAPIJNI Java class/dll not match: class version: " + Version + ", dll version: " + rtn);
		}
	}
	/**
	 * No Java code in this class assigns these result fields. The getters return whatever they
	 * hold, which is null until something sets them.
	 */
	private String VerifyRtnSignerInfo;
	private String VerifyRtnCert;
	/**
	 * Public, so callers can read it directly or through GetErrorCode and SetErrorCode. All three
	 * paths touch the same per-instance value.
	 */
	public int ErrorCode;
	private String PureSignRtnSignature;
	private String PureSignRtnCert;
	private String PFXPw;
	private String PFXPath;

	/* 以指定的憑證對 msg 進行簽章，回傳簽章結果 */
	public native String CAPISign(byte[] msg, String password, String destPath, String hashAlgorithm, int flag,
			int keySpec, int savePin);

	/* 驗證簽章，回傳驗章結果 */
	public native int CAPIVerify(String signature, byte[] msg, String certFilePath, int dwFlags, int keyArch,
			int csp);

	public String GetVerifyRtnSignerInfo() {
		return VerifyRtnSignerInfo;
	}

	/**
	 * Returns the same field as GetVerifyRtnCert, so the two are interchangeable.
	 */
	public String getSignerCert() {
		return VerifyRtnCert;
	}

	public String GetVerifyRtnCert() {
		return VerifyRtnCert;
	}

	/* 取得錯誤代碼 */
	public int GetErrorCode() {
		return ErrorCode;
	}

	public void SetErrorCode(int ErrorCode) {
		this.ErrorCode = ErrorCode;
	}

	public native byte[] CertGetSerialNumber(String X509Certificate, int context);

	public native byte[] CAPICertGetSerialNumber(String X509Certificate, int format);

	public native String CertGetSubject(String X509Certificate, int context);

	public native String CertGetIssuer(String X509Certificate, int context);

	public native String CertGetNotBefore(String X509Certificate, int context);

	public native String CertGetNotAfter(String X509Certificate, int context);

	/**
	 * Builds lowercase hex two characters per byte, so the output length is always 2 × b.length.
	 * An empty array gives "" and a null array throws NullPointerException. Integer.toHexString
	 * sign-extends the byte, so only lengths 1, 2 and 8 occur. Example: {0x05, (byte)0xAB} gives
	 * "05" then "ab", for "05ab".
	 */
	public static String toHexString(byte[] b) {
		String ret = "";
		for (int i = 0; i < b.length; i++) {
			String strHex = Integer.toHexString(b[i]);
			int len = strHex.length();
			String strTmp = "";
			// Covers bytes 0x00 to 0x0F, e.g. 5 becomes "5", which is padded to "05".
			if (len == 1) {
				strTmp = "0" + strHex;
			} else if (len == 2) {
				strTmp = strHex;
			} else {
				// Reached only for negative bytes, e.g. (byte)0xAB becomes "ffffffab". Keeping the
				// last two characters yields "ab".
				strTmp = strHex.substring(len - 2, len);
			}
			// Repeated String concatenation copies the growing result on every byte.
			ret += strTmp;
		}
		return ret;
	}

	public native String CertGetDigest(String X509Certificate, int dwFlags);

	public native String CAPICertGetDigest(String CertName, int handle);

	public native String ComposeSignature(String out, String Rand);

	public native String PKCS7GetUserCertificate(String PKCS7);

	public native String PKCS7Encrypt(String certs, byte[] data, int dwFlags);

	public native byte[] PKCS7Decrypt(String msgin, int keySpec, int savePin);

	/**
	 * Same as the three-argument native call with savePin 0.
	 */
	public byte[] PKCS7Decrypt(String msgin, int keySpec) {
		return PKCS7Decrypt(msgin, keySpec, 0);
	}

	public static native String GetNativeVersion();

	public native void XFreeHandle(long lHandle);

	/**
	 * XHashInit and XGenerateKey return a long that XHashUpdate, XHashFinal and XFreeHandle take
	 * as lHandle. Nothing in Java links these calls beyond that value, so the caller carries the
	 * handle from one call to the next.
	 */
	public native long XHashInit(int dwAlgId);

	public native int XHashUpdate(long lHandle, byte[] plain, int len);

	public native byte[] XHashFinal(long lHandle, int dwFlags);

	public native long XGenerateKey(int dwApiFlags, String pszContainer, byte[] pbData, int dwKeyLen, int dwFlags);

	public native String createPKCS10(String hashAlgorithm, int dwProvType, String pszProvIn, String subject,
			int dwKeyType, int dwFlags);

	public native void acceptPKCS7(String pkcs7, int dwFlags);

	public native String enumProviders(int dwProvType, int dwIndex, int dwFlags);

	public native String GetUserCertificates(String sCondition, String sPassword, int csp, int savePin);

	public native String GetUserCertificate(String sCondition, String sLDAP_URL, int dwFlags, int iHandle);

	public native int DeleteUsrCert(String sCondition, String sPassword, int keySpec, int savePin);

	public native String SymmetricEncrypt(int AlgId, String alginfo, String sPlaintext);

	public native String SymmetricDecrypt(int AlgId, String alginfo, String encrypted);

	public native int PFXImportSC(String pfxpath, String ccpffxpassword, String container, int iFlags);

	public native int RegisterCertificate(String sBase64CA, int dwFlags);

	public native int CAPIImportPKCS12(String sP12Path, String sPassword, String sTarget, int dwFlags);

	public native int CAPIExportPKCS12(String sSerialNumber, int dwMode, int dwBlobExportMode, String sPassword,
			String sExportPath, String sExportName);
	
	public native int CAPISetLanguage(String sLanguage);
	
	public native String CAPI_PFXSign(String pfxpath, String ccpfxpassword, byte[] msg, long msgLen, int sigtype,
			long pfxLen);

	public native String CAPI_ReadFile(String fileName, long maxReadSize);

	public native String GetTempPath();

	public native int CAPI_ChangeP12Pwd(String sPfxPath, String sOldPassword, String sNewPassword, long pfxLen);

	public native int CAPI_InstallCert(String certPath, int storeType);

	
	public native int CAPI_PFXPureSign(String pfxpath, String ccpffxpassword, byte[] msg, int sigtype,
			int loginhandle, int pinflag);

	/**
	 * Reads the pure-sign result fields. As with the verify fields, no Java code here writes them.
	 */
	public String CAPIGetRtnSignature() {
		return PureSignRtnSignature;
	}

	public String CAPIGetRtnCert() {
		return PureSignRtnCert;
	}
	public native byte[]  DetectUserHome();

	public native String FEIBFSCAPI_PFXSign(byte[] msg, String pfxpath, String ccpffxpassword, byte[] alginfo,
			int signflag, int storeType, int store);
	
	public native byte[] CAPIPureSign(String pfxpath, String ccpffxpassword, int sigtype, int loginhandle, byte[] msg,
			int pinflag);
	
	/**
	 * Zero means success, and the error codes run from 5001 to 5070 with gaps between groups.
	 * CGCAPI_RTN codes below use a separate 5201 range, so the two sets never collide.
	 */
	public static final int CG_RTN_SUCCESS = 0;
	public static final int CG_RTN_ERROR = 5001;
	public static final int CG_RTN_MEMALLOC_ERROR = 5002;
	public static final int CG_RTN_BUFFER_TOO_SMALL = 5003;
	public static final int CG_RTN_FUNCTION_UNSUPPORT = 5004;
	public static final int CG_RTN_INVALID_PARAM = 5005;
	public static final int CG_RTN_INVALID_HANDLE = 5006;
	public static final int CG_RTN_LIB_EXPIRE = 5007;
	public static final int CG_RTN_BASE64_ERROR = 5008;
	public static final int CG_RTN_CERT_NOT_FOUND = 5010;
	public static final int CG_RTN_CERT_EXPIRED = 5011;
	public static final int CG_RTN_CERT_NOT_YET_VALID = 5012;
	public static final int CG_RTN_CERT_EXPIRE_OR_NOT_YET_USE = 5013;
	public static final int CG_RTN_CERT_DENIED = 5014;
	public static final int CG_RTN_CERT_NOISSUER = 5015;
	public static final int CG_RTN_CERT_BAD_SIGNATURE = 5016;
	public static final int CG_RTN_CERT_INVALID_KEYUSAGE = 5017;
	public static final int CG_RTN_CERT_REVOKED = 5020;
	public static final int CG_RTN_CERT_KEY_COMPROMISED = 5021;
	public static final int CG_RTN_CERT_CA_COMPROMISED = 5022;
	public static final int CG_RTN_CERT_AFFILIATION_CHANGED = 5023;
	public static final int CG_RTN_CERT_SUPERSEDED = 5024;
	public static final int CG_RTN_CERT_CESSATION = 5025;
	public static final int CG_RTN_CERT_HOLD = 5026;
	public static final int CG_RTN_CRL_EXPIRED = 5030;
	public static final int CG_RTN_CRL_NOT_YET_VALID = 5031;
	public static final int CG_RTN_CRL_NOT_FOUND = 5032;
	public static final int CG_RTN_GET_DIGEST_ERROR = 5035;
	public static final int CG_RTN_BAD_SIGNATURE = 5036;
	public static final int CG_RTN_BAD_CONTENT = 5037;
	public static final int CG_RTN_INVALID_CERT = 5040;
	public static final int CG_RTN_INVALID_CRL = 5041;
	public static final int CG_RTN_INVALID_PKCS7 = 5042;
	public static final int CG_RTN_INVALID_KEY = 5043;
	public static final int CG_RTN_INVALID_CERTREQ = 5044;
	public static final int CG_RTN_INVALID_FORMAT = 5045;
	public static final int CG_RTN_OBJ_NOT_FOUND = 5050;
	public static final int CG_RTN_PKCS7_NO_CONTENT = 5051;
	public static final int CG_RTN_PKCS7_NO_CERTIFICATE = 5052;
	public static final int CG_RTN_PKCS7_NO_SIGNERINFO = 5053;
	public static final int CG_RTN_UNMATCH_CERT_KEY = 5060;
	public static final int CG_RTN_SIGN_ERROR = 5061;
	public static final int CG_RTN_VERIFY_ERROR = 5062;
	public static final int CG_RTN_ENCRYPT_ERROR = 5063;
	public static final int CG_RTN_DECRYPT_ERROR = 5064;
	public static final int CG_RTN_GENKEY_ERROR = 5065;
	public static final int CG_RTN_OPERATION_CANCELED = 5070;
	/**
	 * These are bit values, and CG_FLAG_VERIFY_FULL (3) equals CG_FLAG_VERIFY_CERTCHAIN (1) |
	 * CG_FLAG_VERIFY_CRL (2). CG_FLAG_VERIFY_CONTENT_ONLY is 0, so it adds no bit when ORed in.
	 */
	public static final int CG_FLAG_VERIFY_CRL = 0x00000002;
	public static final int CG_FLAG_CERT_NOATTACH = 0x00000100;
	public static final int CG_FLAG_CERT_ATTACHALL = 0x00000200;
	public static final int CG_FLAG_VERIFY_CONTENT_ONLY = 0x00000000;
	public static final int CG_FLAG_VERIFY_CERTCHAIN = 0x00000001;
	public static final int CG_FLAG_VERIFY_FULL = 0x00000003;
	public static final int CG_FLAG_BASE64_ENCODE = 0x00001000;
	public static final int CG_FLAG_BASE64_DECODE = 0x00002000;
	public static final int CG_FLAG_DETACHMSG = 0x00004000;
	/**
	 * These are single bits from 0x01 to 0x10, plus CGCAPI_FLAG_MEMORY at 0x00400000, well above
	 * the rest.
	 */
	public static final int CGCAPI_FLAG_EXPORTABLE = 0x00000001;
	public static final int CGCAPI_FLAG_PROTECTED = 0x00000002;
	public static final int CGCAPI_FLAG_KEYSET_LOCALMACHINE = 0x00000004;
	public static final int CGCAPI_FLAG_KEYSET_USER = 0x00000008;
	public static final int CGCAPI_FLAG_PLAINPFXPASS = 0x00000010;
	public static final int CGCAPI_FLAG_MEMORY = 0x00400000;
	/**
	 * Object type ids count 1 to 10 and are not bit flags, so they are compared by equality rather
	 * than combined.
	 */
	public static final int CG_TYPE_CERTIFICATE = 1;
	public static final int CG_TYPE_CERTREQUEST = 2;
	public static final int CG_TYPE_CRL = 3;
	public static final int CG_TYPE_PKCS7 = 4;
	public static final int CG_TYPE_SIGNERINFO = 5;
	public static final int CG_TYPE_PRIVATEKEY = 6;
	public static final int CG_TYPE_PUBLICKEY = 7;
	public static final int CG_TYPE_STORE = 8;
	public static final int CG_TYPE_HASH = 9;
	public static final int CG_TYPE_SYMKEY = 10;
	/**
	 * Cipher ids and hash ids reuse the same numbers: DES and MD5 are both 1, 3DES and SHA1 both
	 * 2. The value means something only in the parameter it is passed to.
	 */
	public static final int CG_ALGOR_DES = 1;
	public static final int CG_ALGOR_3DES = 2;
	public static final int CG_ALGOR_IDEA = 3;
	public static final int CG_ALGOR_RC4 = 4;
	public static final int CG_ALGOR_MD5 = 1;
	public static final int CG_ALGOR_SHA1 = 2;
	/**
	 * Mode and hash flags are distinct bits (0x10, 0x20, 0x10000, 0x20000). The PBKDF values 1 and
	 * 2 are plain selectors.
	 */
	public static final int CG_FLAG_MODE_ECB = 0x00000010;
	public static final int CG_FLAG_MODE_CBC = 0x00000020;
	public static final int CG_FLAG_DOHASH = 0x00010000;
	public static final int CG_FLAG_NOHASHOID = 0x00020000;
	public static final int CG_FLAG_PBKDF1 = 1;
	public static final int CG_FLAG_PBKDF2 = 2;
	/**
	 * Values 1 to 3 share the low two bits, since 3 equals 1 | 2, while 4 to 64 are single bits
	 * above them. CHECKVALID (16) and KU_SIGN (32) reuse the numbers of CGCAPI_FLAG_FETCH_URLOBJ
	 * and CGCAPI_FLAG_USING_CERTCHAIN.
	 */
	public static final int CGCAPI_FLAG_SELCERT_MANUAL = 1;
	public static final int CGCAPI_FLAG_SELCERT_AUTO = 2;
	public static final int CGCAPI_FLAG_SELCERT_SELFAUTO = 3;
	public static final int CGCAPI_FLAG_SELCERT_AFTER = 4;
	public static final int CGCAPI_FLAG_SELCERT_OLDEST = 8;
	public static final int CGCAPI_FLAG_SELCERT_CHECKVALID = 16;
	public static final int CGCAPI_FLAG_SELCERT_KU_SIGN = 32;
	public static final int CGCAPI_FLAG_SELCERT_KU_ENC = 64;
	public static final int CGCAPI_FLAG_FETCH_URLOBJ = 16;
	public static final int CGCAPI_FLAG_USING_CERTCHAIN = 32;
	public static final int CGCAPI_FLAG_LOCALMACHINE = 64;
	public static final int CGCAPI_RTN_OPENSTORE_ERROR = 5201;
	public static final int CGCAPI_RTN_CREATECHAIN_ERROR = 5202;
	public static final int CGCAPI_RTN_CRYPTCONTEXT_ERROR = 5203;
	public static final int CGCAPI_RTN_NO_PRIVATE_KEY = 5204;
	public static final int CGCAPI_RTN_UNEXPORTABLE = 5205;
	/**
	 * Each store location owns one power of two. SYS covers 1, 2 and 4, LM covers 8, 16 and 32,
	 * and CU covers 64, 128 and 256, so the ORed bits stay separate, e.g. SYS_MY | CU_MY = 4 | 256
	 * = 260. STORE_SYS, STORE_LM and STORE_CU equal the ROOT value of their group.
	 */
	public static final int CGCAPI_STORE_SYS = 1;
	public static final int CGCAPI_STORE_LM = 8;
	public static final int CGCAPI_STORE_CU = 64;
	public static final int CGCAPI_STORE_SYS_ROOT = 1;
	public static final int CGCAPI_STORE_SYS_CA = 2;
	public static final int CGCAPI_STORE_SYS_MY = 4;
	public static final int CGCAPI_STORE_LM_ROOT = 8;
	public static final int CGCAPI_STORE_LM_CA = 16;
	public static final int CGCAPI_STORE_LM_MY = 32;
	public static final int CGCAPI_STORE_CU_ROOT = 64;
	public static final int CGCAPI_STORE_CU_CA = 128;
	public static final int CGCAPI_STORE_CU_MY = 256;
	/**
	 * The first eight fill one byte from 0x80 down to 0x01. CG_KU_DECIPHER_ONLY at 0x8000 lies
	 * outside that byte, so testing it needs a mask wider than 0xFF.
	 */
	public static final int CG_KU_DIGITAL_SIGNATURE = 0x80;
	public static final int CG_KU_NON_REPUDIATION = 0x40;
	public static final int CG_KU_KEY_ENCIPHERMENT = 0x20;
	public static final int CG_KU_DATA_ENCIPHERMENT = 0x10;
	public static final int CG_KU_KEY_AGREEMENT = 0x08;
	public static final int CG_KU_KEY_CERT_SIGN = 0x04;
	public static final int CG_KU_CRL_SIGN = 0x02;
	public static final int CG_KU_ENCIPHER_ONLY = 0x01;
	public static final int CG_KU_DECIPHER_ONLY = 0x8000;
	/**
	 * Extension type ids count 1 to 7 and are selectors, not bits.
	 */
	public static final int CG_TYPE_X509EXT_CRLDP = 1;
	public static final int CG_TYPE_X509EXT_CERTPOLICIES = 2;
	public static final int CG_TYPE_X509EXT_AIA = 3;
	public static final int CG_TYPE_X509EXT_AKI = 4;
	public static final int CG_TYPE_X509EXT_SKI = 5;
	public static final int CG_TYPE_X509EXT_BASICCONTRAINTS = 6;
	public static final int CG_TYPE_X509EXT_KEYUSAGE = 7;
}
