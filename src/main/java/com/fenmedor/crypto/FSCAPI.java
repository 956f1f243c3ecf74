/*
 * Java bindings to a native cryptographic library covering signing, verification, certificate
 * queries, encryption, hashing and certificate-store management, plus the flag and return-code
 * constants passed to and from it. Nearly every method is a native declaration. The few Java
 * bodies either fill in a default argument or convert a Date to seconds, and then forward to a
 * native overload. Class initialization first calls the native version function and refuses to
 * load on a mismatch, so every other call depends on that check passing. Results come back as
 * return values, while the error code and the verification outputs sit in instance fields that the
 * getters only read.
 */
package com.fenmedor.crypto;

import java.util.Date;

public class FSCAPI {
	/**
	 * The static block compares this string to the native library's version with exact equality,
	 * so changing it without a matching library makes the class fail to initialize.
	 */
	public static final String Version = "2,1,11,302";
	/**
	 * No Java statement in this class assigns it, so it keeps its null initial value unless native
	 * code writes it; GetVerifyRtnSignerInfo only reads it.
	 */
	private String VerifyRtnSignerInfo=null;
	/**
	 * Read by both getSignerCert and GetVerifyRtnCert, so the two getters always return the same
	 * value.
	 */
	private String VerifyRtnCert=null;
	private String peKeySN=null;
	private String PFXPw=null;
	private String PFXPath=null;
	/**
	 * Zero means success and failures fall in numbered bands: 5001-5008 general, 5010-5026
	 * certificate status, 5030-5032 CRL, 5035-5037 digest and signature, 5040-5045 malformed
	 * objects, 5050-5053 PKCS7 contents, and 5060-5070 operation failures; FSCAPI_RTN codes use a
	 * separate 5201-5205 band.
	 */
	public static final int FS_RTN_SUCCESS = 0;
	public static final int FS_RTN_ERROR = 5001;
	public static final int FS_RTN_MEMALLOC_ERROR = 5002;
	public static final int FS_RTN_BUFFER_TOO_SMALL = 5003;
	public static final int FS_RTN_FUNCTION_UNSUPPORT = 5004;
	public static final int FS_RTN_INVALID_PARAM = 5005;
	public static final int FS_RTN_INVALID_HANDLE = 5006;
	public static final int FS_RTN_LIB_EXPIRE = 5007;
	public static final int FS_RTN_BASE64_ERROR = 5008;
	public static final int FS_RTN_CERT_NOT_FOUND = 5010;
	public static final int FS_RTN_CERT_EXPIRED = 5011;
	public static final int FS_RTN_CERT_NOT_YET_VALID = 5012;
	public static final int FS_RTN_CERT_EXPIRE_OR_NOT_YET_USE = 5013;
	public static final int FS_RTN_CERT_DENIED = 5014;
	public static final int FS_RTN_CERT_NOISSUER = 5015;
	public static final int FS_RTN_CERT_BAD_SIGNATURE = 5016;
	public static final int FS_RTN_CERT_INVALID_KEYUSAGE = 5017;
	public static final int FS_RTN_CERT_REVOKED = 5020;
	public static final int FS_RTN_CERT_KEY_COMPROMISED = 5021;
	public static final int FS_RTN_CERT_CA_COMPROMISED = 5022;
	public static final int FS_RTN_CERT_AFFILIATION_CHANGED = 5023;
	public static final int FS_RTN_CERT_SUPERSEDED = 5024;
	public static final int FS_RTN_CERT_CESSATION = 5025;
	public static final int FS_RTN_CERT_HOLD = 5026;
	public static final int FS_RTN_CRL_EXPIRED = 5030;
	public static final int FS_RTN_CRL_NOT_YET_VALID = 5031;
	public static final int FS_RTN_CRL_NOT_FOUND = 5032;
	public static final int FS_RTN_GET_DIGEST_ERROR = 5035;
	public static final int FS_RTN_BAD_SIGNATURE = 5036;
	public static final int FS_RTN_BAD_CONTENT = 5037;
	public static final int FS_RTN_INVALID_CERT = 5040;
	public static final int FS_RTN_INVALID_CRL = 5041;
	public static final int FS_RTN_INVALID_PKCS7 = 5042;
	public static final int FS_RTN_INVALID_KEY = 5043;
	public static final int FS_RTN_INVALID_CERTREQ = 5044;
	public static final int FS_RTN_INVALID_FORMAT = 5045;
	public static final int FS_RTN_OBJ_NOT_FOUND = 5050;
	public static final int FS_RTN_PKCS7_NO_CONTENT = 5051;
	public static final int FS_RTN_PKCS7_NO_CERTIFICATE = 5052;
	public static final int FS_RTN_PKCS7_NO_SIGNERINFO = 5053;
	public static final int FS_RTN_UNMATCH_CERT_KEY = 5060;
	public static final int FS_RTN_SIGN_ERROR = 5061;
	public static final int FS_RTN_VERIFY_ERROR = 5062;
	public static final int FS_RTN_ENCRYPT_ERROR = 5063;
	public static final int FS_RTN_DECRYPT_ERROR = 5064;
	public static final int FS_RTN_GENKEY_ERROR = 5065;
	public static final int FS_RTN_OPERATION_CANCELED = 5070;
	/**
	 * Public and mutable. The native calls are the ones expected to set it after each operation;
	 * the applet sets it only when it refuses a call itself.
	 */
	public int ErrorCode;
	/**
	 * These are bit masks meant to be ORed together. FULL equals CERTCHAIN | VERIFY_CRL (1 | 2 =
	 * 3), and CONTENT_ONLY is 0, so it adds no bit. For example, FULL | BASE64_DECODE | DETACHMSG
	 * gives 0x6003.
	 */
	public static final int FS_FLAG_VERIFY_CRL = 0x02;
	public static final int FS_FLAG_CERT_NOATTACH = 0x0100;
	public static final int FS_FLAG_CERT_ATTACHALL = 0x0200;
	public static final int FS_FLAG_VERIFY_CONTENT_ONLY = 0x00000000;
	public static final int FS_FLAG_VERIFY_CERTCHAIN = 0x00000001;
	public static final int FS_FLAG_VERIFY_FULL = 0x00000003;
	public static final int FS_FLAG_BASE64_ENCODE = 0x00001000;
	public static final int FS_FLAG_BASE64_DECODE = 0x00002000;
	public static final int FS_FLAG_DETACHMSG = 0x00004000;

	/**
	 * Each of these key flags occupies its own bit, so they combine with OR; for example,
	 * EXPORTABLE | KEYSET_USER gives 0x09.
	 */
	public static final int FSCAPI_FLAG_EXPORTABLE = 0x00000001;
	public static final int FSCAPI_FLAG_PROTECTED = 0x00000002;
	public static final int FSCAPI_FLAG_KEYSET_LOCALMACHINE = 0x00000004;
	public static final int FSCAPI_FLAG_KEYSET_USER = 0x00000008;
	public static final int FSCAPI_FLAG_PLAINPFXPASS = 0x00000010;
	public static final int FSCAPI_FLAG_MEMORY = 0x00400000;

	/**
	 * These type codes are sequential numbers rather than bits, so they are passed one at a time;
	 * ORing CERTIFICATE (1) and CERTREQUEST (2) would give 3, which is CRL.
	 */
	public static final int FS_TYPE_CERTIFICATE = 0x01;
	public static final int FS_TYPE_CERTREQUEST = 0x02;
	public static final int FS_TYPE_CRL = 0x03;
	public static final int FS_TYPE_PKCS7 = 0x04;
	public static final int FS_TYPE_SIGNERINFO = 0x05;
	public static final int FS_TYPE_PRIVATEKEY = 0x06;
	public static final int FS_TYPE_PUBLICKEY = 0x07;
	public static final int FS_TYPE_STORE = 0x08;
	public static final int FS_TYPE_HASH = 0x09;
	public static final int FS_TYPE_SYMKEY = 0x0a;

	/**
	 * The cipher codes and the hash codes below reuse 0x01 and 0x02, so a value means DES or MD5
	 * only according to which parameter receives it.
	 */
	public static final int FS_ALGOR_DES = 0x01;
	public static final int FS_ALGOR_3DES = 0x02;
	public static final int FS_ALGOR_IDEA = 0x03;
	public static final int FS_ALGOR_RC4 = 0x04;

	public static final int FS_ALGOR_MD5 = 0x01;
	public static final int FS_ALGOR_SHA1 = 0x02;

	/**
	 * PBKDF1 and PBKDF2 share bits 0x1 and 0x2 with the verify flags, and the mode bits 0x10 and
	 * 0x20 with other flag sets, so a flag word is only meaningful for the call it is built for.
	 */
	public static final int FS_FLAG_MODE_ECB = 0x0010;
	public static final int FS_FLAG_MODE_CBC = 0x0020;
	public static final int FS_FLAG_DOHASH = 0x00010000;
	public static final int FS_FLAG_NOHASHOID = 0x00020000;
	public static final int FS_FLAG_PBKDF1 = 0x0001;
	public static final int FS_FLAG_PBKDF2 = 0x0002;

	/**
	 * The selection mode occupies the low two bits with values 1 to 3, so only one mode is set at
	 * a time.
	 */
	public static final int FSCAPI_FLAG_SELCERT_MANUAL = 0x01;
	public static final int FSCAPI_FLAG_SELCERT_AUTO = 0x02;
	public static final int FSCAPI_FLAG_SELCERT_SELFAUTO = 0x03;

	/**
	 * Shifting by two puts AFTER and OLDEST at 4 and 8, above the mode bits, so AUTO | OLDEST |
	 * KU_SIGN gives 0x2A with no overlap.
	 */
	public static final int FSCAPI_FLAG_SELCERT_AFTER = (0x01 << 2);
	public static final int FSCAPI_FLAG_SELCERT_OLDEST = (0x02 << 2);
	public static final int FSCAPI_FLAG_SELCERT_CHECKVALID = 0x10;
	public static final int FSCAPI_FLAG_SELCERT_KU_SIGN = 0x20;
	public static final int FSCAPI_FLAG_SELCERT_KU_ENC = 0x40;

	/**
	 * These values equal CHECKVALID, KU_SIGN and KU_ENC (0x10, 0x20, 0x40), so they must not be
	 * mixed into a certificate-selection flag word.
	 */
	public static final int FSCAPI_FLAG_FETCH_URLOBJ = 0x10;
	public static final int FSCAPI_FLAG_USING_CERTCHAIN = 0x20;
	public static final int FSCAPI_FLAG_LOCALMACHINE = 0x40;

	public static final int FSCAPI_RTN_OPENSTORE_ERROR	= 5201;
	public static final int FSCAPI_RTN_CREATECHAIN_ERROR = 5202;
	public static final int FSCAPI_RTN_CRYPTCONTEXT_ERROR = 5203;
	public static final int FSCAPI_RTN_NO_PRIVATE_KEY = 5204;
	public static final int FSCAPI_RTN_UNEXPORTABLE = 5205;

	/**
	 * Each group mask equals its ROOT bit: SYS and SYS_ROOT are both 1, LM and LM_ROOT are both 8,
	 * and CU and CU_ROOT are both 0x40.
	 */
	public static final int FSCAPI_STORE_SYS = 0x00000001;
	public static final int FSCAPI_STORE_LM  = 0x00000008;
	public static final int FSCAPI_STORE_CU  = 0x00000040;

	/**
	 * Each location takes three consecutive bits (SYS 0x1-0x4, LM 0x8-0x20, CU 0x40-0x100), so
	 * ORing all nine stores gives 0x1FF.
	 */
	public static final int FSCAPI_STORE_SYS_ROOT = 0x00000001;
	public static final int FSCAPI_STORE_SYS_CA   = 0x00000002;
	public static final int FSCAPI_STORE_SYS_MY   = 0x00000004;

	public static final int FSCAPI_STORE_LM_ROOT = 0x00000008;
	public static final int FSCAPI_STORE_LM_CA   = 0x00000010;
	public static final int FSCAPI_STORE_LM_MY   = 0x00000020;

	public static final int FSCAPI_STORE_CU_ROOT = 0x00000040;
	public static final int FSCAPI_STORE_CU_CA   = 0x00000080;
	public static final int FSCAPI_STORE_CU_MY   = 0x00000100;

	/**
	 * These follow the X.509 KeyUsage bit-string layout, in which the first named bit is the top
	 * bit of the first byte. Digital signature is therefore 0x80, and decipher-only, which is the
	 * top bit of the second byte, is 0x8000. Signature plus non-repudiation gives 0xC0.
	 */
	public static final int FS_KU_DIGITAL_SIGNATURE = (0x0001 << 7);
	public static final int FS_KU_NON_REPUDIATION = (0x0001 << 6);
	public static final int FS_KU_KEY_ENCIPHERMENT = (0x0001 << 5);
	public static final int FS_KU_DATA_ENCIPHERMENT = (0x0001 << 4);
	public static final int FS_KU_KEY_AGREEMENT = (0x0001 << 3);
	public static final int FS_KU_KEY_CERT_SIGN = (0x0001 << 2);
	public static final int FS_KU_CRL_SIGN = (0x0001 << 1);
	public static final int FS_KU_ENCIPHER_ONLY = (0x0001 << 0);
	public static final int FS_KU_DECIPHER_ONLY = (0x0001 << 15);

	/**
	 * These are sequential codes from 1 to 7 that select a single extension kind, not bits.
	 */
	public static final int FS_TYPE_X509EXT_CRLDP = 0x01;
	public static final int FS_TYPE_X509EXT_CERTPOLICIES = 0x02;
	public static final int FS_TYPE_X509EXT_AIA = 0x03;
	public static final int FS_TYPE_X509EXT_AKI = 0x04;
	public static final int FS_TYPE_X509EXT_SKI = 0x05;
	public static final int FS_TYPE_X509EXT_BASICCONTRAINTS = 0x06;
	public static final int FS_TYPE_X509EXT_KEYUSAGE = 0x07;

	// the native library must report the same version as this class
	static
	{
		// GetNativeVersion is a static native method, so if no implementation is linked it throws
		// UnsatisfiedLinkError here. A null result would throw NullPointerException on the equals
		// call below.
		String nativeVersion = GetNativeVersion();
		if (!nativeVersion.equals(Version))
		{
			// An exception thrown from a static initializer fails class initialization with
			// ExceptionInInitializerError, and later uses of the class then get
			// NoClassDefFoundError.
			throw new RuntimeException("FSCAPIJNI Java class/dll not match: class version: " + Version + ", dll version: " + nativeVersion);
		}
	}

	public native String PKCS7Sign(byte[] content, String PrivateKey, int flag, int time);
	/**
	 * Forwards with a time argument of 0.
	 */
	public String PKCS7Sign(byte[] content, String PrivateKey, int flag)
	{
		return PKCS7Sign(content, PrivateKey, flag, 0);
	}

	public native String FSCAPISign(byte[] content, String UserContainer, int pinFlags, int szHashAlgType);
	public native String FSCAPISignEx(byte[] content, String CertSubject, String PinCode, String containerPath, int MyStore, int Flags);
	public native int FSXGetUserCertificate(String PIN, String PKC11LibFile, int flags, int reserved);
	public native byte[] FSXEncodeObject(int Type, int Algor, int flags);
	public native byte[] purePKCS1Sign(String HTTPSURL, String HTTPSAUTH, String Thumbprint, int flags, int original_buffer_length, byte[] content, int content_length);
	public native byte[] pureSign(String KEYNO, String KEYSEC, int HashAlgorithm, int flags, byte[] hashContent, int hashLength);
	public String getSignerCert()
	{
		return VerifyRtnCert;
	}
	public static native String GetNativeVersion();
	public native int PKCS7Verify(String certB64, byte[] Signature, String Hash, int ReportError, int cmd, int signtime);
	/**
	 * Forwards with cmd 0 and passes the int time through unchanged.
	 */
	public int PKCS7Verify(String cert, byte[] sig, String digest, int ReportError, int timeusage)
	{
		return PKCS7Verify(cert, sig, digest, ReportError, 0, timeusage);
	}
	public native int FSCAPIVerify(String SignedData, byte[] Content, String Cert, int StoreFrom, int VerifyFlags, int flags);
	public String GetVerifyRtnSignerInfo()
	{
		return VerifyRtnSignerInfo;
	}
	public String GetVerifyRtnCert()
	{
		return VerifyRtnCert;
	}
	/**
	 * Converts the Date to whole seconds since the epoch and forwards it to the native int-time
	 * signature; a null Date sends 0, the same as the int overloads given 0.
	 */
	public int PKCS7Verify(String cert, byte[] sig, String digest, int ReportError, int cmd, Date timeusage)
	{
		int t = 0;

		if (timeusage == null)
			t = 0;
		else
			t = (int)(timeusage.getTime() / 1000);
		// Dividing milliseconds by 1000 truncates toward zero, so 1,700,000,000,999 ms becomes
		// 1,700,000,000 and -500 ms becomes 0. Second counts above 2,147,483,647 wrap negative in
		// the int cast.
		return PKCS7Verify(cert, sig, digest, ReportError, cmd, t);
	}
	/**
	 * Forwards with cmd 0 and leaves null handling to the Date overload above.
	 */
	public int PKCS7Verify(String cert, byte[] sig, String digest, int ReportError, Date timeusage)
	{
		return PKCS7Verify(cert, sig, digest, ReportError, 0, timeusage);
	}
	/**
	 * Returns the public field as last written, with no reset between calls.
	 */
	public int GetErrorCode()
	{
		return ErrorCode;
	}

	public native byte[] CertGetSerialNumber(String certB64, int index);
	public native byte[] FSXCAPICertGetSerialNumber(String certB64, int index);
	public native String CertGetSubject(String certB64, int index);
	public native String CertGetIssuer(String certB64, int index);
	public native String CertGetNotBefore(String certB64, int index);
	public native String CertGetNotAfter(String certB64, int index);
	/**
	 * Produces lowercase hex with two characters per byte, so the result length is twice the array
	 * length; an empty array gives "" and a null array throws NullPointerException.
	 */
	public static String toHexString(byte[] data)
	{
		String sEcho = "";
		
		for(int i =0;i<data.length;i++)
		{
			// The byte is sign-extended to int first, so 5 gives "5", 0 gives "0", and -100 gives
			// "ffffff9c".
			String s =Integer.toHexString(data[i]);
			int len = s.length();
			
			// Single-digit results get a leading zero, so 5 becomes "05" and 0 becomes "00".
			if( 1 == len )
			{
				s = "0"+s;
			}
			else if( 2 ==len )
			{
				// already two digits
			}
			else 
			{
				// Negative bytes always yield eight digits; keeping the last two recovers the
				// byte, so "ffffff9c" becomes "9c".
				s = s.substring((len-2),(len));
			}
			
			sEcho = sEcho+s;
		}
		return sEcho;
	}
	public native String CertGetDigest(String certB64, int index);
	public native String FSCAPICertGetDigest(String certB64, int index);
	public native String ComposeSignature(String sig, String content);
	public native String FSXCAPIPKCS7GetUserCertificate(String signature);
	public native String PKCS7Encrypt(String ReceiverB64, byte[] content, int Algorithm);
	public native byte[] PKCS7Decrypt(String Encrypted, int flags, int MyStore);
	/**
	 * This overload passes 0 as the MyStore argument of the native PKCS7Decrypt.
	 */
	public byte[] PKCS7Decrypt(String Encrypted, int flags)
	{
		return PKCS7Decrypt(Encrypted, flags, 0);
	}
	/**
	 * Handles are plain ints in these signatures: XHashInit returns an int, and the update, final,
	 * key and free calls take an int handle. The caller therefore carries the value between calls,
	 * since this class stores no handle.
	 */
	public native void XFreeHandle(int Handle);
	public native int XHashInit(int Algorithm);
	public native int XHashUpdate(int HashHandle, byte[] data, int length);
	public native byte[] XHashFinal(int HashHandle, int HashAlgorithm);
	public native int XGenerateKey(int HashHandle, String KeyString, byte[] EncryptedKey, int flags, int EncryptAlgorithm);
	public native int XEncryptInit(int CryptHandle, byte[] InitAlgor);
	/**
	 * The caller supplies both the output array and the input with an explicit length; the update
	 * and final calls take a separate length instead of relying on the array sizes.
	 */
	public native int XEncryptUpdate(int CryptHandle, byte[] EncryptedData, int type, int Dofinal, byte[] data, int length);
	public native int XEncryptFinal(int CryptHandle, byte[] InitAlgor, int length);
	public native int XDecryptInit(int CryptHandle, byte[] InitAlgor);
	public native int XDecryptUpdate(int CryptHandle, byte[] DecryptedData, int type, int Dofinal, byte[] data, int length);
	public native int XDecryptFinal(int CryptHandle, byte[] InitAlgor, int length);
	public native String createPKCS10(String HashAlgorithm, int providerType, String providerName, String subject, int KeySpec, int GenKeyFlags);
	public native void acceptPKCS7(String pkcs7, int flag);
	public native String enumProviders(int providerType, int seq, int index);
	public native String GetUserCertificates(String FindString, String StoreFrom, int flag, int Index);
	public native String GetUserCertificate(String Thumbprint, String StoreFrom, int flags, int Reserved);
	public native int DeleteUsrCert(String Thumbprint, String StoreFrom, int flags, int Reserved);
	public native String SymmetricEncrypt(int algorithm, String Key, String Content);
	public native String SymmetricDecrypt(int algorithm, String Key, String Content);
	public native int PFXImportSC(String pkcs12, String passwd, String regfile, int flags);
	public native int FSCAPIPFXImportSC(String pwd, String saveFilePath, String UserContainer, int flags);
	public native int RegisterCertificate(String RegStr, int Flags);
	public native int FSCAPIImportPKCS12(String PKCS12, String Passwd, String DestStore, int flags);
	public native int FSCAPIExportPKCS12(String filepath, int ItemIndex, int flags, String ProfileName, String PKCS12Passwd, String UserContainer);
	/**
	 * Flags and format are Java longs here, which JNI passes as 64-bit jlong, whereas the similar
	 * entry FEIBFSCAPI_PFXSign below takes ints.
	 */
	public native String FSCAPI_PFXSign(String pfxpath, String pinstr, byte[] content, long flags, long format);
	/**
	 * The offset is a long, so positions beyond the int range can be requested.
	 */
	public native String FSCAPI_ReadFile(String path, long offset);
	public native void FSCAPICertConfig(String Object, String Config, int Flags);
	public native String FSCAPITSCSign(String sPath, String sPin, byte[] vMessage, int iFlag, int ksdFlags);
	public native String FSCAPITSCPureSign(String KEYNO, String KEYSEC, byte[] Digest, int iHashType, int ksdFlags);
	public native String FSCAPITSCGetSN();
	public native String FSCAPITSCP12XGetUserCertificate(String Key, String Flag, String p12Path);
	public native String PureSign(byte[] message, String pin, int algor, int outFlag, int nothing);
	public native int PureVerify(String certb64, byte[] message, String sig, int algor, int ReportError, int nothing);
	public native String FEIBFSCAPI_PFXSign(String pfxpath, String pinstr, String signalg, byte[] content, int source, int flags, int format);
	public native String DetectUserHome();

}
