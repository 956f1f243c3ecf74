/*
 * Runs as an applet that copies a DLL bundled on the classpath into the temp folder, loads it, and
 * then forwards its public operations to a CGCAPIJNI instance. init has to run before any of those
 * operations. If copying or loading the DLL fails with an access or I/O error, accessFlag turns
 * false, no CGCAPIJNI is created, and CheckApplet reports CG_RTN_ACCESS_DENIED. Most wrappers only
 * encode strings into bytes and pass the arguments on, and the status is read back afterwards
 * through GetErrorCode. CAPI_ReadFile reads only the file last picked in CAPI_GetFilePath's dialog
 * or a file under the folder that DetectUserHome reports, and destroy removes the temp DLL.
 */
package com.miterio.applet;

import com.miterio.crypto.CGCAPIJNI;

import java.applet.Applet;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

public class CGCAPILet extends Applet {
	private static final long serialVersionUID = -730317345072161480L;
	/**
	 * createPKCS10 passes these public settings to CGCAPIJNI.createPKCS10 in place of call
	 * arguments, and enumProviders uses providerType, so a caller must set them before calling
	 * those methods.
	 */
	public String HashAlgorithm = "MD5";
	public int providerType = 1;
	public String providerName = "Microsoft Enhanced Cryptographic Provider v1.0";
	public int KeySpec = 1;
	public int GenKeyFlags = 3;
	/**
	 * Starts true, and only installJNI clears it, on an access or I/O failure. Nothing sets it
	 * back, so one failed install lasts for the life of the applet.
	 */
	private boolean accessFlag = true;

	/**
	 * acceptPKCS7 packs these two fields into bit 1 and bit 2 of its flag.
	 */
	public boolean DeleteRequestCert = true;
	public boolean WriteCertToCSP = false;
	/**
	 * Prefix of the temp DLL name. installJNI also deletes every temp-folder entry that starts
	 * with it before writing a fresh copy.
	 */
	private static final String FileName = "CGCAPIJNI";

	@Override
	public void destroy() {
		super.destroy();
		// Null when init never ran or the temp file was never created. deleteOnExit, registered in
		// installJNI, remains as a second attempt.
		if (temporaryDll != null) {
			temporaryDll.delete();
		}
	}

	/**
	 * Copies /CGCAPIJNI.dll from the classpath into a real file and loads it with System.load,
	 * because System.load needs a file path and cannot load a library from inside a jar.
	 */
	private void installJNI(boolean delayLoad) {
		try {
			// Find the JNI resource on the classpath
			URL jniUrl = getClass().getResource("/CGCAPIJNI.dll");

			InputStream srcFis = jniUrl.openStream();
			// Delete JNI temporary file if exists
			String tmpdir = System.getProperty("java.io.tmpdir");
			File jniTmpDir = new File(tmpdir);
			// Clears out copies left by earlier runs, matching them by name prefix. A file that
			// another process still holds fails to delete, and File.delete then returns false
			// without throwing, so the loop moves on.
			String[] jniTmpList = jniTmpDir.list();
			for (int index = 0; index < jniTmpList.length; index++) {
				if (jniTmpList[index].startsWith(FileName)) {
					File fileToDel = new File(tmpdir + "\\" + jniTmpList[index]);
					fileToDel.delete();
				}
			}
			// Create JNI temporary file
			temporaryDll = File.createTempFile(FileName, ".dll");
			try (srcFis; FileOutputStream destFos = new FileOutputStream(temporaryDll)) {
				byte[] buffer = new byte[8192];
				int bytesRead;

				// Copies in 8 KB chunks until read returns -1. Only bytesRead bytes are written
				// each time, because the last read usually fills just part of the buffer.
				bytesRead = srcFis.read(buffer);
				while (bytesRead != -1) {
					destFos.write(buffer, 0, bytesRead);
					bytesRead = srcFis.read(buffer);
				}
			}

			// Delete JNI when JVM closes
			temporaryDll.deleteOnExit();
			// Load the temporary JNI
			System.load(temporaryDll.getPath());

		} catch (AccessControlException ex) {
			// A security manager refusing file or library access ends up here. The cleared flag
			// makes init skip creating cgcapijni and makes CheckApplet return
			// CG_RTN_ACCESS_DENIED.
			ex.printStackTrace();
			accessFlag = false;
		} catch (IOException ex) {
			// Covers failures while opening the resource, creating the temp file, or copying the
			// bytes.
			ex.printStackTrace();
			accessFlag = false;
		}
	}

	/**
	 * Set by installJNI and deleted again in destroy.
	 */
	File temporaryDll;
	/**
	 * Created only when accessFlag is still true after installJNI, so every forwarding method
	 * requires an init that succeeded.
	 */
	private CGCAPIJNI cgcapijni;

	@Override
	public void init() {
		super.init();
		// Runs first so that the DLL is already loaded before any CGCAPIJNI exists.
		installJNI(true);
		if (accessFlag) {
			cgcapijni = new CGCAPIJNI();
		}
	}

	@Override
	public void start() {
		super.start();
	}

	@Override
	public void stop() {
		super.stop();
	}

	public static final String APPLET_VERSION = "1,1,13,1128";
	/**
	 * Status codes as read back through GetErrorCode. CAPIDecrypt and CAPICertGetSerialNumber test
	 * for CG_RTN_SUCCESS, and CAPI_GetFilePath sets CG_RTN_OPERATION_CANCELED or CG_RTN_SUCCESS
	 * itself.
	 */
	public static final int CG_RTN_SUCCESS = 0x0000;
	public static final int CG_RTN_ERROR = 0x1389;
	public static final int CG_RTN_MEMALLOC_ERROR = 0x138a;
	public static final int CG_RTN_BUFFER_TOO_SMALL = 0x138b;
	public static final int CG_RTN_FUNCTION_UNSUPPORT = 0x138c;
	public static final int CG_RTN_INVALID_PARAM = 0x138d;
	public static final int CG_RTN_INVALID_HANDLE = 0x138e;
	public static final int CG_RTN_LIB_EXPIRE = 0x138f;
	public static final int CG_RTN_BASE64_ERROR = 0x1390;
	public static final int CG_RTN_CERT_NOT_FOUND = 0x1392;
	public static final int CG_RTN_CERT_EXPIRED = 0x1393;
	public static final int CG_RTN_CERT_NOT_YET_VALID = 0x1394;
	public static final int CG_RTN_CERT_EXPIRE_OR_NOT_YET_USE = 0x1395;
	public static final int CG_RTN_CERT_DENIED = 0x1396;
	public static final int CG_RTN_CERT_NOISSUER = 0x1397;
	public static final int CG_RTN_CERT_BAD_SIGNATURE = 0x1398;
	public static final int CG_RTN_CERT_INVALID_KEYUSAGE = 0x1399;
	public static final int CG_RTN_CERT_REVOKED = 0x139c;
	public static final int CG_RTN_CERT_KEY_COMPROMISED = 0x139d;
	public static final int CG_RTN_CERT_CA_COMPROMISED = 0x139e;
	public static final int CG_RTN_CERT_AFFILIATION_CHANGED = 0x139f;
	public static final int CG_RTN_CERT_SUPERSEDED = 0x13a0;
	public static final int CG_RTN_CERT_CESSATION = 0x13a1;
	public static final int CG_RTN_CERT_HOLD = 0x13a2;
	public static final int CG_RTN_CRL_EXPIRED = 0x13a6;
	public static final int CG_RTN_CRL_NOT_YET_VALID = 0x13a7;
	public static final int CG_RTN_CRL_NOT_FOUND = 0x13a8;
	public static final int CG_RTN_GET_DIGEST_ERROR = 0x13ab;
	public static final int CG_RTN_BAD_SIGNATURE = 0x13ac;
	public static final int CG_RTN_BAD_CONTENT = 0x13ad;
	public static final int CG_RTN_INVALID_CERT = 0x13b0;
	public static final int CG_RTN_INVALID_CRL = 0x13b1;
	public static final int CG_RTN_INVALID_PKCS7 = 0x13b2;
	public static final int CG_RTN_INVALID_KEY = 0x13b3;
	public static final int CG_RTN_INVALID_CERTREQ = 0x13b4;
	public static final int CG_RTN_INVALID_FORMAT = 0x13b5;
	public static final int CG_RTN_OBJ_NOT_FOUND = 0x13ba;
	public static final int CG_RTN_PKCS7_NO_CONTENT = 0x13bb;
	public static final int CG_RTN_PKCS7_NO_CERTIFICATE = 0x13bc;
	public static final int CG_RTN_PKCS7_NO_SIGNERINFO = 0x13bd;
	public static final int CG_RTN_UNMATCH_CERT_KEY = 0x13c4;
	public static final int CG_RTN_SIGN_ERROR = 0x13c5;
	public static final int CG_RTN_VERIFY_ERROR = 0x13c6;
	public static final int CG_RTN_ENCRYPT_ERROR = 0x13c7;
	public static final int CG_RTN_DECRYPT_ERROR = 0x13c8;
	public static final int CG_RTN_GENKEY_ERROR = 0x13c9;
	public static final int CG_RTN_OPERATION_CANCELED = 0x13ce;

	// Flag Definition
	public static final int CG_FLAG_VERIFY_CRL = 0x00000002;
	public static final int CG_FLAG_CERT_NOATTACH = 0x00000100;
	public static final int CG_FLAG_CERT_ATTACHALL = 0x00000200;

	public static final int CG_FLAG_VERIFY_CONTENT_ONLY = 0x00000000;
	public static final int CG_FLAG_VERIFY_CERTCHAIN = 0x00000001;
	/**
	 * These are bit flags meant to be ORed together: VERIFY_FULL is VERIFY_CERTCHAIN | VERIFY_CRL,
	 * that is 0x1 | 0x2 = 0x3.
	 */
	public static final int CG_FLAG_VERIFY_FULL = 0x00000003;

	public static final int CG_FLAG_BASE64_ENCODE = 0x00001000;
	public static final int CG_FLAG_BASE64_DECODE = 0x00002000;
	public static final int CG_FLAG_DETACHMSG = 0x00004000;

	// Object type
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

	// Algor
	public static final int CG_ALGOR_DES = 0x00000001;
	public static final int CG_ALGOR_3DES = 0x00000002;
	public static final int CG_ALGOR_IDEA = 0x00000003;
	public static final int CG_ALGOR_RC4 = 0x00000004;
	/**
	 * The hash ids reuse the cipher id values 1 and 2, so an id only has meaning together with the
	 * parameter it is passed in.
	 */
	public static final int CG_ALGOR_MD5 = 0x00000001;
	public static final int CG_ALGOR_SHA1 = 0x00000002;

	// Flag
	public static final int CG_FLAG_MODE_ECB = 0x00000010;
	public static final int CG_FLAG_MODE_CBC = 0x00000020;
	public static final int CG_FLAG_DOHASH = 0x00010000;
	public static final int CG_FLAG_NOHASHOID = 0x00020000;
	public static final int CG_FLAG_PBKDF1 = 0x00000001;
	public static final int CG_FLAG_PBKDF2 = 0x00000002;

	public static final int CGCAPI_FLAG_SELCERT_MANUAL = 0x00000001;
	public static final int CGCAPI_FLAG_SELCERT_AUTO = 0x00000002;
	/**
	 * SELFAUTO is MANUAL | AUTO (0x1 | 0x2 = 0x3), while the flags after it are single bits from
	 * 0x4 upward.
	 */
	public static final int CGCAPI_FLAG_SELCERT_SELFAUTO = 0x00000003;
	public static final int CGCAPI_FLAG_SELCERT_AFTER = 0x00000004;
	public static final int CGCAPI_FLAG_SELCERT_OLDEST = 0x00000008;
	public static final int CGCAPI_FLAG_SELCERT_CHECKVALID = 0x00000010;
	public static final int CGCAPI_FLAG_SELCERT_KU_SIGN = 0x00000020;
	public static final int CGCAPI_FLAG_SELCERT_KU_ENC = 0x00000040;

	public static final int CGCAPI_FLAG_FETCH_URLOBJ = 0x00000010;
	public static final int CGCAPI_FLAG_USING_CERTCHAIN = 0x00000020;
	public static final int CGCAPI_FLAG_LOCALMACHINE = 0x00000040;

	public static final int CGCAPI_RTN_OPENSTORE_ERROR = 0x1451;
	public static final int CGCAPI_RTN_CREATECHAIN_ERROR = 0x1452;
	public static final int CGCAPI_RTN_CRYPTCONTEXT_ERROR = 0x1453;
	public static final int CGCAPI_RTN_NO_PRIVATE_KEY = 0x1454;
	public static final int CGCAPI_RTN_UNEXPORTABLE = 0x1455;

	/**
	 * Each group bit equals that group's ROOT bit: SYS is 0x1, LM is 0x8 and CU is 0x40. Within a
	 * group, ROOT, CA and MY take three consecutive bits.
	 */
	public static final int CGCAPI_STORE_SYS = 0x00000001;
	public static final int CGCAPI_STORE_LM = 0x00000008;
	public static final int CGCAPI_STORE_CU = 0x00000040;
	public static final int CGCAPI_STORE_SYS_ROOT = 0x00000001;
	public static final int CGCAPI_STORE_SYS_CA = 0x00000002;
	public static final int CGCAPI_STORE_SYS_MY = 0x00000004;
	public static final int CGCAPI_STORE_LM_ROOT = 0x00000008;
	public static final int CGCAPI_STORE_LM_CA = 0x00000010;
	public static final int CGCAPI_STORE_LM_MY = 0x00000020;
	public static final int CGCAPI_STORE_CU_ROOT = 0x00000040;
	public static final int CGCAPI_STORE_CU_CA = 0x00000080;
	public static final int CGCAPI_STORE_CU_MY = 0x00000100;
	/**
	 * Laid out like the X.509 KeyUsage bits, first byte high bit first, with DECIPHER_ONLY in the
	 * second byte at 0x8000.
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
	 * Decimal 26000, well outside the hex CG_RTN range above (0x1389 is 5001). CheckApplet returns
	 * it, and CAPI_ReadFile sets it when it refuses a path.
	 */
	public static final int CG_RTN_ACCESS_DENIED = 26000;

	public String CAPIGetAppletVersion() {
		return APPLET_VERSION;
	}

	public String CAPIGetJNIVersion() {
		// A static call, so it does not go through cgcapijni.
		return CGCAPIJNI.GetNativeVersion();
	}

	public int GetErrorCode() {
		// Returns the status of the last cgcapijni operation, including codes this class sets
		// itself through SetErrorCode.
		return cgcapijni.GetErrorCode();
	}

	public int CheckApplet() {
		// Reflects only whether installJNI succeeded, which lets a page test for it before calling
		// anything that uses cgcapijni.
		return accessFlag ? CG_RTN_SUCCESS : CG_RTN_ACCESS_DENIED;
	}

	/**
	 * An unknown charset name falls back to the platform default encoding instead of failing.
	 */
	private byte[] String2Bytes(String data, String charSet) {
		byte[] dataBuffer;
		try {
			dataBuffer = data.getBytes(charSet);
		} catch (UnsupportedEncodingException e1) {
			dataBuffer = data.getBytes();
		}

		return dataBuffer;
	}

	/**
	 * The text is encoded with dataCharSet before signing, so the same text signed with two
	 * different charsets yields different bytes and therefore different signatures.
	 */
	public String CAPISign(String data, String dataCharSet, String password, String destPath, String HashAlgorithm,
			int Flag, int keySpec, int savePin) {
		byte[] dataBuffer = String2Bytes(data, dataCharSet);
		return cgcapijni.CAPISign(dataBuffer, password, destPath, HashAlgorithm, Flag, keySpec, savePin);
	}

	/**
	 * Needs the same dataCharSet that was used for signing, so that the bytes being checked match
	 * the bytes that were signed.
	 */
	public int CAPIVerify(String Signature, String data, String dataCharSet, String CertFilePath, int Flag, int KeyArch,
			int CSP) {
		byte[] dataBuffer = String2Bytes(data, dataCharSet);
		return cgcapijni.CAPIVerify(Signature, dataBuffer, CertFilePath, Flag, KeyArch, CSP);
	}

	public String GetVerifyRtnCert() {
		return cgcapijni.GetVerifyRtnCert();
	}

	/**
	 * Subject comes from the call, while the hash, provider and key settings come from the public
	 * fields.
	 */
	public String createPKCS10(String Subject, String reserved) {
		return cgcapijni.createPKCS10(HashAlgorithm, providerType, providerName, Subject, KeySpec, GenKeyFlags);
	}

	/**
	 * The native call's return value is discarded and the status is read through GetErrorCode
	 * instead. With the default fields the flag is 1 | 0 = 1, and with both fields true it is 1 |
	 * 2 = 3.
	 */
	public int acceptPKCS7(String PKCS7String) {
		int Flag = (DeleteRequestCert ? 1 : 0) | (WriteCertToCSP ? 2 : 0);
		cgcapijni.acceptPKCS7(PKCS7String, Flag);
		return cgcapijni.GetErrorCode();
	}

	/**
	 * The provider type comes from the providerType field, not from a parameter.
	 */
	public String enumProviders(int dwIndex, int dwFlags) {
		return cgcapijni.enumProviders(providerType, dwIndex, dwFlags);
	}

	public String CAPI_XGetUserCertificate(String SerialNumber, String Password, int CSP, int savePin) {
		return cgcapijni.GetUserCertificates(SerialNumber, Password, CSP, savePin);
	}

	public String CAPICertGetSubject(String cert, int subjectType) {
		return cgcapijni.CertGetSubject(cert, subjectType);
	}

	public String CAPICertGetIssuer(String cert, int issuerType) {
		return cgcapijni.CertGetIssuer(cert, issuerType);
	}

	public String CAPICertGetNotBefore(String cert, int format) {
		return cgcapijni.CertGetNotBefore(cert, format);
	}

	public String CAPICertGetNotAfter(String cert, int format) {
		return cgcapijni.CertGetNotAfter(cert, format);
	}

	public String CAPICertGetDigest(String cert, int alg) {
		return cgcapijni.CertGetDigest(cert, alg);
	}

	public int CAPI_DeleteUsrCert(String cert, String Password, int KeySpec, int savePin) {
		return cgcapijni.DeleteUsrCert(cert, Password, KeySpec, savePin);
	}

	/**
	 * data is encoded with the platform default charset, and CAPIDecrypt decodes with the default
	 * as well, so both ends need the same default to round-trip text.
	 */
	public String CAPICertEncrypt(String Cert, String data, int Algor) {
		return cgcapijni.PKCS7Encrypt(Cert, data.getBytes(), Algor);
	}

	public String CAPIDecrypt(String CipheredString, int KeySpec, int savePin) {
		byte[] Deciphered = cgcapijni.PKCS7Decrypt(CipheredString, KeySpec, savePin);
		// Returns null whenever the status is anything other than CG_RTN_SUCCESS. It reads the
		// public ErrorCode field directly instead of calling GetErrorCode.
		return cgcapijni.ErrorCode != CG_RTN_SUCCESS ? null : new String(Deciphered);
	}

	public int CAPIRegisterCertificate(String CertString, int StoreType) {
		return cgcapijni.RegisterCertificate(CertString, StoreType);
	}

	public int CAPIImportPKCS12(String FileName, String Password, String Alias, int KeySpec) {
		return cgcapijni.CAPIImportPKCS12(FileName, Password, Alias, KeySpec);
	}

	public int CAPIExportPKCS12(String SerialNumber, int Mode, int BlobExportMode, String Password, String ExportPath,
			String ExportName) {
		return cgcapijni.CAPIExportPKCS12(SerialNumber, Mode, BlobExportMode, Password, ExportPath, ExportName);
	}

	public String CAPICertGetSerialNumber(String Cert, int format) {
		byte[] bSerialNumber = cgcapijni.CAPICertGetSerialNumber(Cert, format);
		// On failure it returns a fixed message text instead of null, so callers have to check
		// GetErrorCode, not the result.
		if (GetErrorCode() != CG_RTN_SUCCESS) {
			return "Please Check ErrorCode!!";
		} else {
			return CGCAPIJNI.toHexString(bSerialNumber);
		}

	}

	/**
	 * The message is always sent as UTF-8, while msglen and pfxLen pass through as given and are
	 * not derived from the strings. UTF-8 is a charset every Java platform must support, so the
	 * INVALID_PARAM branch is not reached in practice.
	 */
	public String CAPI_PFXSign(String pfxStr, String pin, String sigMsg, long msglen, int flag, long pfxLen) {
		byte[] utf8SigMsg = null;
		try {
			utf8SigMsg = sigMsg.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "INVALID_PARAM";
		}
		return cgcapijni.CAPI_PFXSign(pfxStr, pin, utf8SigMsg, msglen, flag, pfxLen);
	}

	public String CAPI_ReadFile(String FileName, long MaxReadSize) {
		// the page reads the file that the user chose, or one in the user's home folder
		if (!FileName.equals(path) && !inUserHome(FileName)) {
			// A refusal is reported twice, as a null result and as CG_RTN_ACCESS_DENIED through
			// GetErrorCode.
			cgcapijni.SetErrorCode(CG_RTN_ACCESS_DENIED);
			return null;
		}
		return cgcapijni.CAPI_ReadFile(FileName, MaxReadSize);
	}

	// links and ".." resolved, whether the file lies in the folder that DetectUserHome gives
	private boolean inUserHome(String fileName) {
		try {
			// Path.startsWith compares whole name elements, so with a home of C:\Users\a, a file
			// under C:\Users\ab does not match.
			return new File(fileName).getCanonicalFile().toPath().startsWith(new File(DetectUserHome()).getCanonicalPath());
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside the home folder, so the read is
			// refused.
			return false;
		}
	}

	public int CAPI_ChangeP12Pwd(String clearPfxStr, String clearOldPwd, String clearNewPwd, long pfxLen) {
		return cgcapijni.CAPI_ChangeP12Pwd(clearPfxStr, clearOldPwd, clearNewPwd, pfxLen);
	}

	public int CAPI_InstallCert(String certPath, int certFlag) {
		return cgcapijni.CAPI_InstallCert(certPath, certFlag);
	}

	/**
	 * The last file chosen in CAPI_GetFilePath, or null after a cancel or error. invokeAndWait
	 * returns only after the dialog closes, so this value is written before CAPI_GetFilePath reads
	 * it.
	 */
	private String path = null;

	public String CAPI_GetFilePath(final String title, final String filterDescripition, final String extName,
			final String curDir, final String initFile) {
		try {
			// Changes the look and feel for every Swing component created afterwards, not just
			// this dialog. A failure is only logged, and the dialog then uses the current look and
			// feel.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Swing components are made and shown on the event dispatch thread, not the page's
		final PrivilegedAction chooseFile = new PrivilegedAction() {
			public Object run() {
				JFileChooser jfc = new MyChooser(".");
				jfc.resetChoosableFileFilters();
				jfc.setAcceptAllFileFilterUsed(true);
				MyFileFilter mf = new MyFileFilter(filterDescripition, extName);
				// The custom filter is added only when both the description and the extension are
				// non-empty, and the accept-all filter stays available in either case.
				if (filterDescripition.length() > 0 && extName.length() > 0) {
					jfc.addChoosableFileFilter(mf);
					jfc.setFileFilter(mf);
				}
				jfc.setDialogTitle(title);
				jfc.setCurrentDirectory(new File(curDir));
				jfc.setSelectedFile(new File(initFile));
				jfc.requestFocusInWindow();
				// showOpenDialog blocks until the user closes it, and a null parent centres the
				// dialog on the screen.
				if (jfc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
					path = jfc.getSelectedFile().getAbsolutePath();
				} else {
					path = null;
				}

				return null; // nothing to return
			}
		};
		try {
			// Blocks the calling thread until the dialog is done. doPrivileged lets the chooser
			// read the file system with the applet's own permissions, even when the call comes
			// from page script.
			SwingUtilities.invokeAndWait(() -> AccessController.doPrivileged(chooseFile));
		} catch (InterruptedException | InvocationTargetException e) {
			e.printStackTrace();
			path = null;
		}

		// A cancel, a closed dialog and an error all end as a null result with
		// CG_RTN_OPERATION_CANCELED. A success resets the status so that an earlier code does not
		// linger.
		if (path == null) {
			cgcapijni.SetErrorCode(CG_RTN_OPERATION_CANCELED);
			return null;
		}
		cgcapijni.SetErrorCode(CG_RTN_SUCCESS);
		return path;
	}

	/**
	 * Always accepts directories so the user can navigate, plus files whose text after the last
	 * dot, lowercased, equals ext. For ext "pfx", "a.PFX" matches, while ".pfx" does not (j is 0)
	 * and neither does "a." (the dot is last).
	 */
	private static class MyFileFilter extends FileFilter {
		String ext, desc;

		MyFileFilter(String desc, String ext) {
			this.ext = ext;
			this.desc = desc;
		}

		@Override
		public boolean accept(File file) {
			if (file.isDirectory())
				return true;
			String fn = file.getName();
			int j = fn.lastIndexOf('.');
			if (j > 0 && j < fn.length() - 1) {
				String fileExt = fn.substring(j + 1);
				if (fileExt.toLowerCase().equals(ext)) {
					return true;
				}
			}

			return false;
		}

		@Override
		public String getDescription() {
			// For example, desc "Key file" with ext "pfx" gives "Key file(*.pfx)".
			return desc + "(*." + ext + ")";
		}
	}

	private static class MyChooser extends JFileChooser {
		MyChooser(String path) {
			super(path);
		}

		@Override
		public void approveSelection() {
			super.approveSelection();
		}
	}

	public String DetectUserHome() {
		// inUserHome calls this on every check, so the allowed folder is whatever the native side
		// reports at that moment.
		return new String(cgcapijni.DetectUserHome());
	}

	/**
	 * Both data and oid are encoded as UTF-8, with String2Bytes' fallback to the platform default.
	 */
	public String FEIBFSCAPI_PFXSign(String data, String pfxStr, String pin, String oid, int flag, int storeType,
			int store) {
		byte[] dataBuffer = String2Bytes(data, "UTF-8");
		byte[] attrBuffer = String2Bytes(oid, "UTF-8");
		return cgcapijni.FEIBFSCAPI_PFXSign(dataBuffer, pfxStr, pin, attrBuffer, flag, storeType, store);
	}
}
