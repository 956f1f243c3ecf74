package com.fenmedor.applet;

import com.fenmedor.crypto.FSCAPI;

import java.applet.Applet;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.AccessControlException;

/**
 * CAPI Applet
 */
public class FEIBCAPILet extends Applet {

	public static final String APPLET_VERSION = "2,1,11,302";
	private static final long serialVersionUID = -6918065602371668273L;

	/**
	 * The public settings below are read when createPKCS10 is called, so values a page changes
	 * apply to the next request.
	 */
	public String HashAlgorithm = "MD5";
	public int providerType =  1; // PROVIDER_TYPE_RSA_FULL
	public String providerName = "Microsoft Enhanced Cryptographic Provider v1.0";
	public int KeySpec = 1; // AT_KEYEXCHANGE
	public int GenKeyFlags = 3; // CRYPT_EXPORTABLE | CRYPT_USER_PROTECTED

	private boolean accessFlag = true;

	/**
	 * These two fields are read by acceptPKCS7 to build its flag word.
	 */
	public boolean DeleteRequestCert = true;
	public boolean WriteCertToCSP = false;

	private static final String FileName = "FSCAPIJNI";
	private FSCAPI fscapijni;
	File temporaryDll;

	
	/** Error codes and constants */
	/** Succeeded */
	public static final int FS_RTN_SUCCESS = 0;
	/** Generic error */
	public static final int FS_RTN_ERROR = 0x1389;
	/** Not enough memory */
	public static final int FS_RTN_MEMALLOC_ERROR = 0x138A;
	/** Buffer too small */
	public static final int FS_RTN_BUFFER_TOO_SMALL = 0x138B;
	/** Function not support */
	public static final int FS_RTN_FUNCTION_UNSUPPORT = 0x138C;
	/** Invalid parameter(s) */
	public static final int FS_RTN_INVALID_PARAM = 0x138D;
	/** Invalid handle */
	public static final int FS_RTN_INVALID_HANDLE = 0x138E;
	/** Expired library version */
	public static final int FS_RTN_LIB_EXPIRE = 0x138F;
	/** Base 64 decode error */
	public static final int FS_RTN_BASE64_ERROR = 0x1390;
	/** Certificate not found */
	public static final int FS_RTN_CERT_NOT_FOUND = 0x1392;
	/** Certificate expired */
	public static final int FS_RTN_CERT_EXPIRED = 0x1393;
	/** Certificate not valid yet */
	public static final int FS_RTN_CERT_NOT_YET_VALID = 0x1394;
	/** Certificate expired or not yet valid */
	public static final int FS_RTN_CERT_EXPIRE_OR_NOT_YET_USE = 0x1395;
	/** Certificate denied */
	public static final int FS_RTN_CERT_DENIED = 0x1396;
	/** Cannot get issuer of certificate */
	public static final int FS_RTN_CERT_NOISSUER = 0x1397;
	/** Bad certificate/CRL signature */
	public static final int FS_RTN_CERT_BAD_SIGNATURE = 0x1398;
	/** Invalid key usage */
	public static final int FS_RTN_CERT_INVALID_KEYUSAGE = 0x1399;
	/** Certificate revoked */
	public static final int FS_RTN_CERT_REVOKED = 0x139C;
	/** Certificate revoked: key compromised */
	public static final int FS_RTN_CERT_KEY_COMPROMISED = 0x139D;
	/** Certificate revoked: CA compromised */
	public static final int FS_RTN_CERT_CA_COMPROMISED = 0x139E;
	/** Certificate revoked: affiliation changed */
	public static final int FS_RTN_CERT_AFFILIATION_CHANGED = 0x139F;
	/** Certificate revoked: superseded */
	public static final int FS_RTN_CERT_SUPERSEDED = 0x13A0;
	/** Certificate revoked: cessation of operation */
	public static final int FS_RTN_CERT_CESSATION = 0x13A1;
	/** Certificate revoked: certificate hold */
	public static final int FS_RTN_CERT_HOLD = 0x13A2;
	/** Current CRL expired */
	public static final int FS_RTN_CRL_EXPIRED = 0x13A6;
	/** Current CRL not published yet */
	public static final int FS_RTN_CRL_NOT_YET_VALID = 0x13A7;
	/** No CRL found for the issuer cert */
	public static final int FS_RTN_CRL_NOT_FOUND = 0x13A8;
	/** Cannot get message digest */
	public static final int FS_RTN_GET_DIGEST_ERROR = 0x13AB;
	/** Bad message signature */
	public static final int FS_RTN_BAD_SIGNATURE = 0x13AC;
	/** Bad data */
	public static final int FS_RTN_BAD_CONTENT = 0x13AD;
	/** Cannot add selected certificate */
	public static final int FS_RTN_INVALID_CERT = 0x13B0;
	/** No valid CRL found */
	public static final int FS_RTN_INVALID_CRL = 0x13B1;
	/** Invalid PKCS #7 data */
	public static final int FS_RTN_INVALID_PKCS7 = 0x13B2;
	/** Invalid private key */
	public static final int FS_RTN_INVALID_KEY = 0x13B3;
	/** Invalid CertRequest data */
	public static final int FS_RTN_INVALID_CERTREQ = 0x13B4;
	/** Invalid data format */
	public static final int FS_RTN_INVALID_FORMAT = 0x13B5;
	/** Object not found */
	public static final int FS_RTN_OBJ_NOT_FOUND = 0x13BA;
	/** PKCS #7 data with no content */
	public static final int FS_RTN_PKCS7_NO_CONTENT = 0x13BB;
	/** PKCS #7 data with no certificate */
	public static final int FS_RTN_PKCS7_NO_CERTIFICATE = 0x13BC;
	/** PKCS #7 data with no signers */
	public static final int FS_RTN_PKCS7_NO_SIGNERINFO = 0x13BD;
	/** Certificate does not match the private key */
	public static final int FS_RTN_UNMATCH_CERT_KEY = 0x13C4;
	/** Generate signature error */
	public static final int FS_RTN_SIGN_ERROR = 0x13C5;
	/** Signature could not be verified */
	public static final int FS_RTN_VERIFY_ERROR = 0x13C6;
	/** Encrypt error */
	public static final int FS_RTN_ENCRYPT_ERROR = 0x13C7;
	/** Decrypt error */
	public static final int FS_RTN_DECRYPT_ERROR = 0x13C8;
	/** Generate key pair error */
	public static final int FS_RTN_GENKEY_ERROR = 0x13C9;
	/** Operation canceled by user */
	public static final int FS_RTN_OPERATION_CANCELED = 0x13CE;

	/** Flag for Verify Certificate Revocation List (CRL) check */
	public static final int FS_FLAG_VERIFY_CRL = 0x2;
	/** Flag for do not attach any certificates to PKCS #7 data */
	public static final int FS_FLAG_CERT_NOATTACH = 0x100;
	/** Flag for attach all valid certificates to PKCS #7 data */
	public static final int FS_FLAG_CERT_ATTACHALL = 0x200;

	public static final int FS_FLAG_VERIFY_CONTENT_ONLY = 0;
	public static final int FS_FLAG_VERIFY_CERTCHAIN = 0x1;
	/**
	 * Equals FS_FLAG_VERIFY_CERTCHAIN | FS_FLAG_VERIFY_CRL, that is 0x1 | 0x2 = 0x3.
	 */
	public static final int FS_FLAG_VERIFY_FULL = 0x3;

	/// for Base64
	public static final int FS_FLAG_BASE64_ENCODE = 0x1000;
	public static final int FS_FLAG_BASE64_DECODE = 0x2000;
	public static final int FS_FLAG_DETACHMSG = 0x4000;

	/** Type */
	public static final int FS_TYPE_CERTIFICATE = 1;
	public static final int FS_TYPE_CERTREQUEST = 2;
	public static final int FS_TYPE_CRL = 3;
	public static final int FS_TYPE_PKCS7 = 4;
	public static final int FS_TYPE_SIGNERINFO = 5;
	public static final int FS_TYPE_PRIVATEKEY = 6;
	public static final int FS_TYPE_PUBLICKEY = 7;
	public static final int FS_TYPE_STORE = 8;
	public static final int FS_TYPE_HASH = 9;
	public static final int FS_TYPE_SYMKEY = 10;

	/** Symmetric algorithm */
	public static final int FS_ALGOR_DES = 1;
	public static final int FS_ALGOR_3DES = 2;
	public static final int FS_ALGOR_IDEA = 3;
	public static final int FS_ALGOR_RC4 = 4;

	/** digest algorithm */
	public static final int FS_ALGOR_MD5 = 1;
	public static final int FS_ALGOR_SHA1 = 2;

	public static final int FS_FLAG_MODE_ECB = 0x10;
	public static final int FS_FLAG_MODE_CBC = 0x20;

	public static final int FS_FLAG_DOHASH = 0x10000;
	public static final int FS_FLAG_NOHASHOID = 0x20000;

	public static final int FS_FLAG_PBKDF1 = 1; //Applet
	public static final int FS_FLAG_PBKDF2 = 2; //PKCS12

	/** Flag for manual-choose certificate from cert store */
	public static final int FSCAPI_FLAG_SELCERT_MANUAL = 0x1;
	/** Flag for auto-choose certificate from cert store */
	public static final int FSCAPI_FLAG_SELCERT_AUTO = 0x2;
	/**
	 * Flag for auto-choose certificate KUE (key usage None
	 * Repudiation) from cert store
	 */
	public static final int FSCAPI_FLAG_SELCERT_SELFAUTO = 0x3;
	/**
	 * Flag for auto-choose the certificate that the validity period is the later
	 */
	public static final int FSCAPI_FLAG_SELCERT_AFTER = 0x4;
	/**
	 * Flag for auto-choose the certificate that the validity period is the
	 * earlier
	 */
	public static final int FSCAPI_FLAG_SELCERT_OLDEST = 0x8;

	/**
	 * These share values with FSCAPI_FLAG_FETCH_URLOBJ (0x10) and FSCAPI_FLAG_USING_CERTCHAIN
	 * (0x20), so a bit's meaning depends on which call receives it.
	 */
	public static final int FSCAPI_FLAG_SELCERT_CHECKVALID = 0x10;
	public static final int FSCAPI_FLAG_SELCERT_KU_SIGN = 0x20;
	public static final int FSCAPI_FLAG_SELCERT_KU_ENC = 0x40;

	/**
	 * Flag for download certificate or revocation list from the specified URL
	 */
	public static final int FSCAPI_FLAG_FETCH_URLOBJ = 0x10;

	public static final int FSCAPI_FLAG_USING_CERTCHAIN = 0x20;

	public static final int FSCAPI_FLAG_LOCALMACHINE = 0x40;

	/** Cannot open Crypto Store */
	public static final int FSCAPI_RTN_OPENSTORE_ERROR = 0x1451;
	/** Error build certificate chains */
	public static final int FSCAPI_RTN_CREATECHAIN_ERROR = 0x1452;
	/** Cannot get cryptographic context */
	public static final int FSCAPI_RTN_CRYPTCONTEXT_ERROR = 0x1453;
	/** Cannot access private key */
	public static final int FSCAPI_RTN_NO_PRIVATE_KEY = 0x1454;
	/** Certificate cannot be exported */
	public static final int FSCAPI_RTN_UNEXPORTABLE = 0x1455;

	/** StoreFrom */
	public static final int FSCAPI_STORE_SYS = 0x1;
	/**
	 * FSCAPI_STORE_LM and FSCAPI_STORE_CU have the same values as FSCAPI_STORE_LM_ROOT and
	 * FSCAPI_STORE_CU_ROOT, and FSCAPI_STORE_SYS has the same value as FSCAPI_STORE_SYS_ROOT.
	 */
	public static final int FSCAPI_STORE_LM = 0x8;
	public static final int FSCAPI_STORE_CU = 0x40;

	/** StoreName */
	public static final int FSCAPI_STORE_SYS_ROOT = 0x1;
	public static final int FSCAPI_STORE_SYS_CA = 0x2;
	public static final int FSCAPI_STORE_SYS_MY = 0x4;
	public static final int FSCAPI_STORE_LM_ROOT = 0x8;
	public static final int FSCAPI_STORE_LM_CA = 0x10;
	public static final int FSCAPI_STORE_LM_MY = 0x20;
	public static final int FSCAPI_STORE_CU_ROOT = 0x40;
	public static final int FSCAPI_STORE_CU_CA = 0x80;
	public static final int FSCAPI_STORE_CU_MY = 0x100;

	/**
	 * These values follow the layout of the X.509 KeyUsage bit string: digitalSignature is the top
	 * bit of the first byte, and decipherOnly falls into the second byte as 0x8000.
	 */
	public static final int FS_KU_DIGITAL_SIGNATURE   = 0x80;
	public static final int FS_KU_NON_REPUDIATION     = 0x40;
	public static final int FS_KU_KEY_ENCIPHERMENT    = 0x20;
	public static final int FS_KU_DATA_ENCIPHERMENT   = 0x10;
	public static final int FS_KU_KEY_AGREEMENT       = 0x8;
	public static final int FS_KU_KEY_CERT_SIGN       = 0x4;
	public static final int FS_KU_CRL_SIGN            = 0x2;
	public static final int FS_KU_ENCIPHER_ONLY       = 0x1;
	public static final int FS_KU_DECIPHER_ONLY       = 0x8000;

	/**
	 * Decimal, unlike the hex native codes. On the Java side it is returned by CheckApplet and set
	 * by FSCAPI_ReadFile.
	 */
	public static final int FS_RTN_ACCESS_DENIED = 26000;


	/**
	 * Destructor of FEIBCAPILet
	 */
	public void destroy() {

		super.destroy();

		// The result of delete is ignored. If the loaded library cannot be removed now,
		// deleteOnExit and the sweep in installJNI clear it later.
		if (this.temporaryDll != null)
			this.temporaryDll.delete();


}

// Extracts the bundled JNI library to the temp directory and loads it.
private void installJNI(boolean temporary) {

	try {
		// A missing resource makes getResource return null, and the resulting exception is not
		// caught here, so init fails instead of clearing accessFlag.
		InputStream in = getClass().getResource("/" + FileName + ".dll").openStream();

		String tmpdir = System.getProperty("java.io.tmpdir");
		File dir = new File(tmpdir);
		String list[] = dir.list();
		// Remove copies left behind by earlier runs
		for (int i =0;i<list.length;i++)
		{
			// Only files whose names start with FileName are removed. The result of delete is
			// ignored, so a copy still in use is left in place.
			if ( list[i].startsWith(FileName) ){
				File delAppTemp = new File(tmpdir +"\\"+ list[i]);
				delAppTemp.delete();
			}
		}

		// createTempFile gives a unique name beginning with FileName. A copy from an earlier run
		// that could not be removed does not block this load, and the next startup sweep will
		// match it.
		temporaryDll = File.createTempFile(FileName, ".dll");
		
		// Both streams are closed before System.load runs, so the library file is complete and no
		// handle on it is still open when it is loaded.
		try (in; FileOutputStream out = new FileOutputStream(temporaryDll)) {
			byte[] buf = new byte[8192];
			int len = in.read(buf);
			while (len != -1) {
				out.write(buf, 0, len);
				len = in.read(buf);
			}
		}
		// Registered before the load, so the file is queued for removal at JVM exit even when
		// destroy cannot delete it.
		temporaryDll.deleteOnExit();
		// An UnsatisfiedLinkError thrown here is an Error, not one of the caught exceptions. It
		// passes out of init and leaves accessFlag true.
		System.load(temporaryDll.getPath());
	} catch (java.security.AccessControlException e) {e.printStackTrace();accessFlag = false;
	} catch (java.io.IOException e) {e.printStackTrace();accessFlag = false;
	}

}

	/**
	 * @see java.applet.Applet#init()
	 */
	public void init() {
		super.init();

		installJNI(true);
		// If the library could not be written or loaded, fscapijni stays null and every bridge
		// method below throws NullPointerException. Pages should call CheckApplet first.
		if (accessFlag)
			fscapijni = new FSCAPI();
	}

	/**
	 * @see java.applet.Applet#start()
	 */
	public void start() {
		super.start();
	}

	/**
	 * @see java.applet.Applet#stop()
	 */
	public void stop() {
		super.stop();
	}

	public String FSCAPIGetAppletVersion() {
		return APPLET_VERSION;
	}

	public String FSCAPIGetJNIVersion() {
		// A static native call, so it only works after installJNI has loaded the library.
		return FSCAPI.GetNativeVersion();
	}

	/**
	 * @return FSCAPI error code
	 */
	public int GetErrorCode() {
		return fscapijni.GetErrorCode();
	}

	/**
	 * This is the only way to learn from the page that init could not install the native library.
	 */
	public int CheckApplet() {
		if (accessFlag)
			return FS_RTN_SUCCESS;
		else
			return FS_RTN_ACCESS_DENIED;
	}

	private byte[] String2Bytes(String str, String charset) {
		byte[] buff;
		try {
			// An unknown charset name falls back to the platform default encoding instead of
			// failing.
			buff = str.getBytes(charset);
		} catch (java.io.UnsupportedEncodingException e) {
			buff = str.getBytes();
		}
		return buff;
	}

	/**
	 * Generate FSCAPI style PKCS#7 SignedData field.
	 * 
	 * @param Message
	 *            The message to be signed.
	 * @param charset
	 *            The character set of Message.
	 *            <ul>
	 *            <li>UTF8
	 *            <li>BIG5
	 *            <li>GB2312
	 *            <li>GBK
	 *            <li>EUCKR
	 *            <li>KSC5601
	 *            <li>GB18030
	 *            </ul>
	 * @param certSubject
	 *            The subject of certificate to sign message. If you don't want do
	 *            choose certificate automatically, set this value to null.
	 * @param pin
	 *            The PIN code to access private key.
	 * @param MyStore
	 *            The certificate store used to select certificate.
	 * @param Flags
	 *            <ul>
	 *            <li>FS_FLAG_BASE64_ENCODE: do Base64 encode for signed data.
	 *            <li>FS_FLAG_DOHASH: Digest the message
	 *            </ul>
	 */
	public String FSCAPISignEx2(String Message, String charset,
			String certSubject, String pin, int MyStore, int Flags) {

		byte[] aMessage = String2Bytes(Message, charset);
		return fscapijni.FSCAPISignEx(aMessage, certSubject, pin, null,
				MyStore, Flags);
	}

	/**
	 * Verify FSCAPI style SignedData.
	 * 
	 * @param SignedData
	 *            A PKCS#7 SignedData Base64-encodes without data.
	 * @param Message
	 *            The message to be verified.
	 * @param charset
	 *            The character set of Message. The following value are supported:
	 *            <ul>
	 *            <li>UTF8
	 *            <li>BIG5
	 *            <li>GB2312
	 *            <li>GBK
	 *            <li>EUCKR
	 *            <li>KSC5601
	 *            <li>GB18030
	 *            </ul>
	 * @param CertSource
	 *            Source of certificates
	 * @param StoreFrom
	 *            Not used. Set this value to zero.
	 * @param VerifyFlags
	 *            Check validity of certificates. The following value are
	 *            supported:
	 *            <ul>
	 *            <li>FS_FLAG_VERIFY_FULL: Verify both PKCS#7 sign and certificate
	 *            chain validate.
	 *            <li>FS_FLAG_VERIFY_CERTCHAIN: Only verify certificate chain
	 *            validate.
	 *            <li>FS_FLAG_VERIFY_CONTENT_ONLY: Only verify the SignedData.
	 *            <li>FS_FLAG_VERIFY_CRL: Check the Certificate Revocation List for
	 *            every certificates.
	 *            </ul>
	 * @param Flag
	 *            Set this value to zero.
	 * @return 0 if succeed, otherwise return the errorcode.
	 */
	public int FSCAPIVerifyEx2(String SignedData, String Message,
			String charset, String CertSource, int StoreFrom, int VerifyFlags,
			int Flag) {

		byte[] aMessage = String2Bytes(Message, charset);
		return fscapijni.FSCAPIVerify(SignedData, aMessage, CertSource,
				StoreFrom, VerifyFlags, Flag);

	}

	/**
	 * Get certificate used to verify SignedData. The certificate is the outermost
	 * layer of the certificate chain. It is the one extracted from attached
	 * certificates of PKCS#7 SignedData. If attached certificate do not exist,
	 * certificate from local machine is returned.
	 * 
	 * @return String type certificate if succeeded. Return null if any error
	 *         occurred.
	 */
	public String GetVerifyRtnCert() {
		return fscapijni.GetVerifyRtnCert();
	}

	// / ----- Methods for Certificate Request ---- ///

	/**
	 * Create certificate request
	 * 
	 * @param Subject
	 *            The subject of request.
	 * @param Attributes
	 *            Not used.
	 * @return If succeed, a Base64 encoded PKCS#10 CertRequest is returned.
	 *         Otherwise, return null.
	 *         <ul>
	 *         <li>Attention: This method uses the values of the fields
	 *         HashAlgorithm, providerType, providerName, KeySpec and
	 *         GenKeyFlags.
	 *         </ul>
	 */
	public String createPKCS10(String Subject, String Attributes) {
		return fscapijni.createPKCS10(HashAlgorithm, providerType,
				providerName, Subject, KeySpec, GenKeyFlags);
	}

	/**
	 * Process the PKCS #7 reply.
	 * 
	 * @param PKCS7
	 *            : The PKCS #7 reply.
	 * @return The FSCAPI error code after processing.
	 */
	public int acceptPKCS7(String PKCS7) {
		// Flags combine bit 0x1 for DeleteRequestCert and bit 0x2 for WriteCertToCSP, so the
		// defaults give 0x1 and both true gives 0x3.
		int Flags = 0;
		if (DeleteRequestCert)
			Flags |= 0x1;
		if (WriteCertToCSP)
			Flags |= 0x2;
		fscapijni.acceptPKCS7(PKCS7, Flags);
		// The native return value is discarded. The result is whatever error code the native layer
		// recorded.
		return fscapijni.GetErrorCode();
	}

	// ---------------------------------////
	/*************** User Certificates *************** */
	/**
	 * Enumeration CSP Providers
	 */
	public String enumProviders(int ProviderType, int Index) {
		return fscapijni.enumProviders(providerType, ProviderType, Index);
	}

	/**
	 * Get list of all user certificates
	 * 
	 * @param FindString
	 *            The string to match in the certificate subject name.
	 * @param StoreFrom
	 *            The certificate store to get from.
	 * @param Flags
	 *            Not used.
	 * @param Index
	 *            Not used.
	 * @return Return null if fail.
	 */
	public String GetUserCertificates(String FindString, String StoreFrom,
			int Flags, int Index) {
		return fscapijni.GetUserCertificates(FindString, StoreFrom, Flags, Index);
	}

	/**
	 * Get a user certificate.
	 * 
	 * @param Thumbprint
	 *            Thumbprint of certificate, as hexadecimal notation string.
	 * @param StoreFrom
	 *            The certificate store to get from.
	 * @param Flags
	 *            Not used.
	 * @param Reserved
	 *            Not used.
	 * @return Base64 encoded certificate. Return null if fail.
	 */
	public String GetUserCertificate(String Thumbprint, String StoreFrom,
			int Flags, int Reserved) {
		return fscapijni.GetUserCertificate(Thumbprint, StoreFrom, Flags, Reserved);
	}

	public String CertGetSubject(String Cert, int Flags) {
		return fscapijni.CertGetSubject(Cert, Flags);
	}

	public String CertGetIssuer(String Cert, int Flags) {
		return fscapijni.CertGetIssuer(Cert, Flags);
	}

	public String CertGetNotBefore(String Cert, int Flags) {
		return fscapijni.CertGetNotBefore(Cert, Flags);
	}

	public String CertGetNotAfter(String Cert, int Flags) {
		return fscapijni.CertGetNotAfter(Cert, Flags);
	}

	public String CertGetDigest(String Cert, int Flags) {
		return fscapijni.CertGetDigest(Cert, Flags);
	}

	public int DeleteUsrCert(String Thumbprint, String StoreFrom, int Flags, int Reserved) {
		return fscapijni.DeleteUsrCert(Thumbprint, StoreFrom, Flags, Reserved);
	}

	// ---------------------------------////
	/**
	 * Generate an encrypted PKCS #7 data.
	 * 
	 * @param EncCert
	 *            The recipient(s)' certificate(s) which was used to
	 *            encrypt(wrap) the CEK.
	 * @param Flags
	 *            <br>
	 *            FS_FLAG_DOHASH FS_FLAG_MODE_CBC
	 * @return If succeed, then return encrypted PKCS#7 object. Otherwise, return
	 *         "".
	 */
	public String FSCAPICertEncrypt(String EncCert, String Plaintext, int Flags) {
		return fscapijni.PKCS7Encrypt(EncCert, Plaintext.getBytes(), Flags);
	}

	/**
	 * Reveal enveloped data used Microsoft CAPI library.
	 * 
	 * @param Encrypted
	 *            : The enveloped data to be revealed.
	 * @param Flags
	 *            : Not used.
	 * @param MyStore
	 *            : The certificate store to select certificate.
	 * @return If succeed, the decrypted content of "Encrypted" is returned.
	 *         Otherwise, "null" is returned.
	 */

	public String FSCAPIDecrypt(String Encrypted, int Flags, int MyStore) {
		byte [] temp = fscapijni.PKCS7Decrypt(Encrypted, Flags, MyStore);
		// Success is judged by the native error field, not by the returned array.
		if ( fscapijni.ErrorCode != FS_RTN_SUCCESS){
			return null;
		}
		// Decoded with the platform default charset.
		return new String( temp);
	}

	/*************** PKCS#12 *****************/
	/***
	 * do RegisterCertificate (Auto) from MyCertStore --> CSP
	 */
	public int RegisterCertificate(String Cert, int Flags) {
		return fscapijni.RegisterCertificate(Cert, Flags);
	}

	/**
	 * Enumerate profile from PKCS #12 file and register first object to current
	 * User's CSP.
	 * 
	 * @param FileName
	 *            : The file to be enumerated.
	 * @param Password
	 *            : The password of PKCS#12 file.
	 * @param ContainerName
	 *            : The container name of this PKCS#12 file.
	 * @param Flags
	 *            : Flags:<br>
	 *            FS_FLAG_VERIFY_FULL<br>
	 *            FS_FLAG_VERIFY_CERTCHAIN<br>
	 *            FS_FLAG_PBKDF1 (Set Digest Hash = SHA1)<br>
	 *            FS_FLAG_PBKDF2 (Set Digest Hash = MD5)
	 * @return Returns the error code.
	 */
	public int FSCAPIImportPKCS12(String FileName, String Password,
			String ContainerName, int Flags) {
		return fscapijni.FSCAPIImportPKCS12(FileName, Password, ContainerName,
				Flags);
	}

	/**
	 * Export a profile to a PKCS #12 file.
	 * 
	 * @param FileName
	 *            : The PKCS#12 file.
	 * @param Password
	 *            : The password of PKCS#12 file.
	 * @param ContainerName
	 *            : The container name of the profile.
	 * @return Returns the error code.
	 */
	public int FSCAPIExportPKCS12(String FileName, int ItemIndex,
			int ProfileFlags, String ProfileName, String Password,
			String ContainerName) {
		return fscapijni.FSCAPIExportPKCS12(FileName, ItemIndex, ProfileFlags,
				ProfileName, Password, ContainerName);
	}
	
	public String FSXCAPICertGetSerialNumber(String Cert,int Flags) {
		byte[] serialNumber = fscapijni.FSXCAPICertGetSerialNumber(Cert,Flags);
		// On failure a fixed message string is returned instead of null, so callers must check
		// GetErrorCode to tell it apart from a serial number.
		if (this.GetErrorCode() != FS_RTN_SUCCESS) {
			return "Please Check ErrorCode!!";
		}
		
		return FSCAPI.toHexString(serialNumber);
	}
	
	public String FSCAPI_PFXSign(String pfxPath, String pin,String content,int flags, int format){

       byte[] vContent;
		try {
			// Content is always encoded as Big5, whatever charset the page used.
			vContent = content.getBytes("big5");
		} catch (UnsupportedEncodingException e) {
			// The marker string "INVALID_PARAM" is returned in place of a signature when the JVM
			// lacks Big5.
			return "INVALID_PARAM";
		}
    	return fscapijni.FSCAPI_PFXSign(pfxPath, pin, vContent, flags, format);
	}

	public String FSCAPI_ReadFile(String path, long offset)
	{
		// the page reads only files in the user's home folder
		if (!inUserHome(path)) {
			// Sets the error field directly, so a later GetErrorCode returns FS_RTN_ACCESS_DENIED
			// for a refused path, just as it would for a native failure.
			fscapijni.ErrorCode = FS_RTN_ACCESS_DENIED;
			return null;
		}
		return fscapijni.FSCAPI_ReadFile(path, offset);
	}

	// links and ".." resolved, whether the file lies in the folder that DetectUserHome gives
	private boolean inUserHome(String path) {
		try {
			// Path.startsWith compares whole name elements, not characters, so with a home of
			// C:\Users\al the path C:\Users\alice\x is rejected. Both sides are canonical first,
			// so ".." segments and links cannot step outside the folder.
			return new File(path).getCanonicalFile().toPath().startsWith(new File(DetectUserHome()).getCanonicalPath());
		} catch (IOException e) {
			// If either path cannot be resolved, the read is refused.
			return false;
		}
	}
	
	public String FEIBFSCAPI_PFXSign(String pfxPath, String pin, String digest, String content, int source, int flags, int format){

		byte[] vContent;
		try {
			// Same Big5 encoding and "INVALID_PARAM" marker as FSCAPI_PFXSign.
			vContent = content.getBytes("big5");
		} catch (UnsupportedEncodingException e) {
			return "INVALID_PARAM";
		}
		return fscapijni.FEIBFSCAPI_PFXSign(pfxPath, pin, digest, vContent, source, flags, format);
	}

	/**
	 * The home folder comes from the native layer, and inUserHome uses it as the boundary for
	 * FSCAPI_ReadFile.
	 */
	public String DetectUserHome(){
		return fscapijni.DetectUserHome();
	}

}
