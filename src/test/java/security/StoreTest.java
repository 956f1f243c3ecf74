/*
 * Imports, exports, registers, finds and deletes certificates through both applets on one shared
 * store. The PFX files the applets write are read back with the JDK's PKCS12 KeyStore so that key
 * and certificate content can be compared. Error cases cover a wrong password, an unknown serial
 * or thumbprint, and an invalid store number.
 */
package security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.fenmedor.applet.FEIBCAPILet;
import com.miterio.applet.CGCAPILet;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

public class StoreTest {
	/**
	 * Both are built once per JVM by Pki.user, with different serials and lifetimes.
	 */
	private static final String ALICE = Pki.user("Alice", "1a2b", 365);
	private static final String BOB = Pki.user("Bob", "2b3c", 730);

	@Before
	public void clearStore() throws IOException {
		Pki.clearStore();
	}

	private static KeyStore open(String path, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(path)) {
			// A wrong password makes load throw IOException, and changesPfxPassword relies on
			// that.
			store.load(in, password.toCharArray());
		}
		return store;
	}

	/** The certificate and the key that the PFX holds, Base64 of their encodings */
	private static String entry(String path, String password) throws Exception {
		KeyStore store = open(path, password);
		// Only the first key entry counts, and a PFX without one yields null; comparing encodings
		// rather than files lets two PFXs match even though their aliases and encryption differ.
		for (String alias : Collections.list(store.aliases())) {
			if (store.isKeyEntry(alias)) {
				Base64.Encoder base64 = Base64.getEncoder();
				return base64.encodeToString(store.getCertificate(alias).getEncoded()) + " "
						+ base64.encodeToString(store.getKey(alias, password.toCharArray()).getEncoded());
			}
		}
		return null;
	}

	@Test
	public void cgcapiletImportsAndExportsPfx() throws Exception {
		CGCAPILet applet = Pki.cg();
		assertEquals(CGCAPILet.CG_RTN_DECRYPT_ERROR, applet.CAPIImportPKCS12(Pki.path("Alice.pfx"), "wrong", "", 0));
		// The failed import must leave the store empty, so even an empty selector finds no
		// certificate.
		assertNull(applet.CAPI_XGetUserCertificate("", "", 0, 0));
		assertEquals(0, applet.CAPIImportPKCS12(Pki.path("Alice.pfx"), "pw", "", 0));
		assertEquals(ALICE, applet.CAPI_XGetUserCertificate("", "", 0, 0));
		// The certificate is picked by the serial Pki.user gave Alice, and cg.pfx is written into
		// Pki.DIR under the new password pw2.
		assertEquals(0, applet.CAPIExportPKCS12("1a2b", 0, 0, "pw2", Pki.DIR.toString(), "cg.pfx"));
		assertEquals(entry(Pki.path("Alice.pfx"), "pw"), entry(Pki.path("cg.pfx"), "pw2"));
		assertEquals(CGCAPILet.CG_RTN_CERT_NOT_FOUND,
				applet.CAPIExportPKCS12("ffff", 0, 0, "pw2", Pki.DIR.toString(), "none.pfx"));
	}

	@Test
	public void feibcapiletImportsAndExportsPfx() throws Exception {
		FEIBCAPILet applet = Pki.feib();
		assertEquals(FEIBCAPILet.FS_RTN_DECRYPT_ERROR, applet.FSCAPIImportPKCS12(Pki.path("Bob.pfx"), "wrong", "", 0));
		assertNull(applet.GetUserCertificates("", "MY", 0, 0));
		assertEquals(0, applet.FSCAPIImportPKCS12(Pki.path("Bob.pfx"), "pw", "", 0));
		assertEquals(BOB, applet.GetUserCertificates("", "MY", 0, 0));
		// FSCAPIExportPKCS12 takes the output path first and the serial last, the reverse of
		// CAPIExportPKCS12's order.
		assertEquals(0, applet.FSCAPIExportPKCS12(Pki.path("feib.pfx"), 0, 0, "", "pw2", "2b3c"));
		assertEquals(entry(Pki.path("Bob.pfx"), "pw"), entry(Pki.path("feib.pfx"), "pw2"));
		assertEquals(FEIBCAPILet.FS_RTN_CERT_NOT_FOUND,
				applet.FSCAPIExportPKCS12(Pki.path("none.pfx"), 0, 0, "", "pw2", "ffff"));
	}

	@Test
	public void changesPfxPassword() throws Exception {
		// REPLACE_EXISTING is used because Pki.DIR lasts for the whole JVM and may already hold
		// changed.pfx.
		Path pfx = Files.copy(Pki.DIR.resolve("Alice.pfx"), Pki.DIR.resolve("changed.pfx"),
				StandardCopyOption.REPLACE_EXISTING);
		byte[] before = Files.readAllBytes(pfx);
		CGCAPILet applet = Pki.cg();
		assertEquals(CGCAPILet.CG_RTN_DECRYPT_ERROR, applet.CAPI_ChangeP12Pwd(pfx.toString(), "wrong", "new", 0));
		// A failed change must leave the file exactly as it was, byte for byte.
		assertArrayEquals(before, Files.readAllBytes(pfx));
		assertEquals(0, applet.CAPI_ChangeP12Pwd(pfx.toString(), "pw", "new", 0));
		assertEquals(entry(Pki.path("Alice.pfx"), "pw"), entry(pfx.toString(), "new"));
		assertThrows(IOException.class, () -> open(pfx.toString(), "pw"));
	}

	@Test
	public void registersAndInstallsRootAndCaCertificates() throws Exception {
		String root = Pki.cert("root.pem");
		CGCAPILet cg = Pki.cg();
		FEIBCAPILet feib = Pki.feib();
		// ROOT accepts even Bob's end-user certificate; because the store is shared, what
		// CGCAPILet registers can be listed by FEIBCAPILet.
		assertEquals(0, feib.RegisterCertificate(BOB, FEIBCAPILet.FSCAPI_STORE_CU_ROOT));
		assertEquals(BOB, feib.GetUserCertificates("", "ROOT", 0, 0));
		assertEquals(0, cg.CAPIRegisterCertificate(root, CGCAPILet.CGCAPI_STORE_CU_ROOT));
		assertEquals(root, feib.GetUserCertificates("Test Root", "ROOT", 0, 0));
		assertEquals(0, cg.CAPI_InstallCert(Pki.path("Alice.pem"), CGCAPILet.CGCAPI_STORE_LM_CA));
		assertEquals(0, cg.CAPI_InstallCert(Pki.write("Bob.der", BOB), CGCAPILet.CGCAPI_STORE_SYS_CA));
		// Both CA store numbers end up where FEIBCAPILet lists "ca", one installed from a PEM file
		// and one from DER, joined by ";" with Alice first.
		assertEquals(ALICE + ";" + BOB, feib.GetUserCertificates("", "ca", 0, 0));
		assertEquals(CGCAPILet.CG_RTN_INVALID_PARAM, cg.CAPI_InstallCert(Pki.path("Alice.pem"), 0));
		assertEquals(FEIBCAPILet.FS_RTN_INVALID_PARAM, feib.RegisterCertificate(root, 0));
	}

	@Test
	public void picksAndFindsPersonalCertificates() throws Exception {
		CGCAPILet cg = Pki.cg();
		FEIBCAPILet feib = Pki.feib();
		cg.CAPIImportPKCS12(Pki.path("Alice.pfx"), "pw", "", 0);
		feib.FSCAPIImportPKCS12(Pki.path("Bob.pfx"), "pw", "", 0);
		// With both imported, the empty selector is expected to give Bob, and "1A2B" finds Alice
		// even though Pki.user set the serial as 1a2b.
		assertEquals(BOB, cg.CAPI_XGetUserCertificate("", "", 0, 0));
		assertEquals(ALICE, cg.CAPI_XGetUserCertificate("1A2B", "", 0, 0));
		// GetUserCertificates joins every match with ";" and its first argument narrows the list
		// by subject text; GetUserCertificate finds one certificate by the 40-hex-digit SHA-1
		// thumbprint that Pki.thumbprint computes.
		assertEquals(ALICE + ";" + BOB, feib.GetUserCertificates("", "MY", 0, 0));
		assertEquals(ALICE, feib.GetUserCertificates("CN=Alice", "MY", 0, 0));
		assertEquals(BOB, feib.GetUserCertificate(Pki.thumbprint(BOB), "MY", 0, 0));
		// The same thumbprint looked up in the ROOT store finds nothing.
		assertNull(feib.GetUserCertificate(Pki.thumbprint(BOB), "ROOT", 0, 0));
		assertEquals(FEIBCAPILet.FS_RTN_CERT_NOT_FOUND, feib.GetErrorCode());
		assertNull(cg.CAPI_XGetUserCertificate("ffff", "", 0, 0));
		assertEquals(CGCAPILet.CG_RTN_CERT_NOT_FOUND, cg.GetErrorCode());
	}

	@Test
	public void deletesCertificateWithItsKey() throws Exception {
		CGCAPILet cg = Pki.cg();
		FEIBCAPILet feib = Pki.feib();
		cg.CAPIImportPKCS12(Pki.path("Alice.pfx"), "pw", "", 0);
		cg.CAPIImportPKCS12(Pki.path("Bob.pfx"), "pw", "", 0);
		// CAPI_DeleteUsrCert takes the certificate itself and FEIBCAPILet's DeleteUsrCert takes a
		// thumbprint; deleting the same certificate twice fails with not found.
		assertEquals(0, cg.CAPI_DeleteUsrCert(ALICE, "", 0, 0));
		assertEquals(CGCAPILet.CG_RTN_CERT_NOT_FOUND, cg.CAPI_DeleteUsrCert(ALICE, "", 0, 0));
		assertEquals(BOB, feib.GetUserCertificates("", "MY", 0, 0));
		assertEquals(0, feib.DeleteUsrCert(Pki.thumbprint(BOB), "MY", 0, 0));
		assertEquals(FEIBCAPILet.FS_RTN_CERT_NOT_FOUND, feib.DeleteUsrCert(Pki.thumbprint(BOB), "MY", 0, 0));
		// Once both certificates are deleted, no file of any kind is left in the my folder.
		assertEquals(0, Pki.count("my"));
	}
}
