/*
 * Signs data with each applet, either with a key imported into the store or straight from a PFX,
 * and checks the SignedData with openssl cms and with the applets' own verify calls. It covers
 * attached and detached content, Base64-decoded input, chain and CRL checks, and a certificate
 * handed in at verify time. It also covers choosing the digest by name or OID, and the error codes
 * when the certificate, password or digest is wrong or missing.
 */
package security;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenmedor.applet.FEIBCAPILet;
import com.miterio.applet.CGCAPILet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class SignVerifyTest {
	private static final String ALICE = Pki.user("Alice", "1a2b", 365);
	private static final String DATA = "transfer 100 to 123";
	private static final String PFX = Pki.path("Alice.pfx");

	@Before
	public void clearStore() throws IOException {
		Pki.clearStore();
	}

	/** The content that openssl finds signed in a SignedData, over the given content when detached */
	private static String signed(String signature, String content) throws IOException {
		// -noverify skips certificate checks, so only the signature over the content counts; an
		// empty content argument means the content is read from inside the signature.
		List<String> command = new ArrayList<>(List.of("cms", "-verify", "-binary", "-noverify", "-inform", "DER",
				"-in", Pki.write("sig.der", signature), "-out", "signed"));
		if (!content.isEmpty()) {
			Files.write(Pki.DIR.resolve("content"), content.getBytes(ISO_8859_1));
			command.addAll(List.of("-content", "content"));
		}
		Pki.openssl(command.toArray(new String[0]));
		// openssl writes the recovered content to the file named signed, which is read as
		// ISO-8859-1 so that each byte becomes one char.
		return new String(Files.readAllBytes(Pki.DIR.resolve("signed")), ISO_8859_1);
	}

	@Test
	public void cgcapiletSignsAndVerifies() throws Exception {
		CGCAPILet applet = Pki.cg();
		applet.CAPIImportPKCS12(PFX, "pw", "", 0);
		String signature = applet.CAPISign(DATA, "UTF-8", "", "", "SHA256", 0, 1, 0);
		assertEquals(DATA, signed(signature, ""));
		assertEquals(0, applet.CAPIVerify(signature, DATA, "UTF-8", "", 0, 0, 0));
		// After a successful verify, GetVerifyRtnCert is expected to return the signer's
		// certificate in the same Base64 DER form that Pki.user returns.
		assertEquals(ALICE, applet.GetVerifyRtnCert());
		assertEquals(CGCAPILet.CG_RTN_BAD_SIGNATURE, applet.CAPIVerify(signature, "other", "UTF-8", "", 0, 0, 0));
		String detached = applet.CAPISign(DATA, "UTF-8", "", "", "SHA256", CGCAPILet.CG_FLAG_DETACHMSG, 1, 0);
		assertEquals(DATA, signed(detached, DATA));
		assertEquals(0, applet.CAPIVerify(detached, DATA, "UTF-8", "", 0, 0, 0));
		assertEquals(CGCAPILet.CG_RTN_BAD_SIGNATURE, applet.CAPIVerify(detached, "other", "UTF-8", "", 0, 0, 0));
		String encoded = Base64.getEncoder().encodeToString("decoded".getBytes());
		// With CG_FLAG_BASE64_DECODE the data is Base64-decoded before signing, so openssl finds
		// "decoded" inside the signature, not the Base64 text.
		assertEquals("decoded", signed(applet.CAPISign(encoded, "UTF-8", "", "", "SHA1", CGCAPILet.CG_FLAG_BASE64_DECODE, 1, 0), ""));
	}

	@Test
	public void feibcapiletSignsAndVerifies() throws Exception {
		FEIBCAPILet applet = Pki.feib();
		applet.FSCAPIImportPKCS12(PFX, "pw", "", 0);
		// The third argument picks the certificate by subject, and FS_FLAG_DETACHMSG keeps the
		// content out of the signature, so signed() must be given DATA.
		String signature = applet.FSCAPISignEx2(DATA, "UTF-8", "CN=Alice", "", 0, FEIBCAPILet.FS_FLAG_DETACHMSG);
		assertEquals(DATA, signed(signature, DATA));
		assertEquals(0, applet.FSCAPIVerifyEx2(signature, DATA, "UTF-8", "", 0, 0, 0));
		assertEquals(ALICE, applet.GetVerifyRtnCert());
		assertEquals(FEIBCAPILet.FS_RTN_BAD_SIGNATURE, applet.FSCAPIVerifyEx2(signature, "other", "UTF-8", "", 0, 0, 0));
	}

	@Test
	public void signsNothingWithoutCertificateOrKnownDigest() {
		CGCAPILet cg = Pki.cg();
		// The store is still empty here, so there is no certificate to sign with.
		assertNull(cg.CAPISign(DATA, "UTF-8", "", "", "SHA256", 0, 1, 0));
		assertEquals(CGCAPILet.CG_RTN_CERT_NOT_FOUND, cg.GetErrorCode());
		cg.CAPIImportPKCS12(PFX, "pw", "", 0);
		// Once a certificate is present, an unknown digest name is rejected as an invalid
		// parameter.
		assertNull(cg.CAPISign(DATA, "UTF-8", "", "", "NOPE", 0, 1, 0));
		assertEquals(CGCAPILet.CG_RTN_INVALID_PARAM, cg.GetErrorCode());
		FEIBCAPILet feib = Pki.feib();
		assertNull(feib.FSCAPISignEx2(DATA, "UTF-8", "CN=Nobody", "", 0, 0));
		assertEquals(FEIBCAPILet.FS_RTN_CERT_NOT_FOUND, feib.GetErrorCode());
	}

	@Test
	public void verifiesChainAndRevocation() throws Exception {
		CGCAPILet applet = Pki.cg();
		applet.CAPIImportPKCS12(PFX, "pw", "", 0);
		String signature = applet.CAPISign(DATA, "UTF-8", "", "", "SHA256", 0, 1, 0);
		// Chain checking fails with CG_RTN_CERT_NOISSUER until the root is registered in the root
		// store.
		assertEquals(CGCAPILet.CG_RTN_CERT_NOISSUER,
				applet.CAPIVerify(signature, DATA, "UTF-8", "", CGCAPILet.CG_FLAG_VERIFY_CERTCHAIN, 0, 0));
		applet.CAPIRegisterCertificate(Pki.cert("root.pem"), CGCAPILet.CGCAPI_STORE_CU_ROOT);
		assertEquals(0, applet.CAPIVerify(signature, DATA, "UTF-8", "", CGCAPILet.CG_FLAG_VERIFY_CERTCHAIN, 0, 0));
		// CG_FLAG_VERIFY_FULL goes further than the chain check and stops at CG_RTN_CRL_NOT_FOUND
		// while the store holds no CRL.
		assertEquals(CGCAPILet.CG_RTN_CRL_NOT_FOUND,
				applet.CAPIVerify(signature, DATA, "UTF-8", "", CGCAPILet.CG_FLAG_VERIFY_FULL, 0, 0));
		// The revocation is written to the index.txt of the CA set up in Pki.DIR; the CRL made
		// from it reaches the applets only through the copy placed in the store's crl folder.
		Pki.openssl("ca", "-config", "ca.cnf", "-keyfile", "root.key", "-cert", "root.pem", "-revoke", "Alice.pem");
		Pki.openssl("ca", "-config", "ca.cnf", "-keyfile", "root.key", "-cert", "root.pem", "-gencrl", "-out", "root.crl");
		Path crl = Files.createDirectories(Pki.STORE.resolve("crl"));
		Files.copy(Pki.DIR.resolve("root.crl"), crl.resolve("root.crl"));
		FEIBCAPILet feib = Pki.feib();
		// FSCAPIVerifyEx2 takes its verify flag in the sixth argument, where CAPIVerify takes it
		// in the fifth; a FEIBCAPILet reading the same store reports the revoked signer.
		assertEquals(FEIBCAPILet.FS_RTN_CERT_REVOKED,
				feib.FSCAPIVerifyEx2(signature, DATA, "UTF-8", "", 0, FEIBCAPILet.FS_FLAG_VERIFY_FULL, 0));
	}

	@Test
	public void verifiesWithHandedInCertificate() {
		CGCAPILet cg = Pki.cg();
		FEIBCAPILet feib = Pki.feib();
		cg.CAPIImportPKCS12(PFX, "pw", "", 0);
		// CG_FLAG_CERT_NOATTACH leaves the certificate out of the signature, so once Alice is
		// deleted from the store, verify has to get it from somewhere else.
		String signature = cg.CAPISign(DATA, "UTF-8", "", "", "SHA256", CGCAPILet.CG_FLAG_CERT_NOATTACH, 1, 0);
		cg.CAPI_DeleteUsrCert(ALICE, "", 0, 0);
		assertEquals(CGCAPILet.CG_RTN_CERT_NOT_FOUND, cg.CAPIVerify(signature, DATA, "UTF-8", "", 0, 0, 0));
		// CGCAPILet accepts a path to a PEM file in the fourth argument, while FEIBCAPILet takes
		// the Base64 certificate itself.
		assertEquals(0, cg.CAPIVerify(signature, DATA, "UTF-8", Pki.path("Alice.pem"), 0, 0, 0));
		assertEquals(0, feib.FSCAPIVerifyEx2(signature, DATA, "UTF-8", ALICE, 0, 0, 0));
		assertEquals(ALICE, feib.GetVerifyRtnCert());
	}

	@Test
	public void signsWithPfx() throws Exception {
		CGCAPILet cg = Pki.cg();
		// CAPI_PFXSign signs straight from the PFX file without any import, and a wrong password
		// fails with CG_RTN_DECRYPT_ERROR.
		assertEquals(DATA, signed(cg.CAPI_PFXSign(PFX, "pw", DATA, 0, 0, 0), ""));
		assertNull(cg.CAPI_PFXSign(PFX, "wrong", DATA, 0, 0, 0));
		assertEquals(CGCAPILet.CG_RTN_DECRYPT_ERROR, cg.GetErrorCode());
		FEIBCAPILet feib = Pki.feib();
		// FSCAPI_PFXSign is expected to sign the Big5 encoding of the text; mapping those bytes to
		// chars through ISO-8859-1 matches the way signed() reads its output.
		String big5 = new String("\u4e2d\u6587".getBytes("Big5"), ISO_8859_1);
		assertEquals(big5, signed(feib.FSCAPI_PFXSign(PFX, "pw", "\u4e2d\u6587", 0, 0), ""));
		assertNull(feib.FSCAPI_PFXSign(PFX, "wrong", DATA, 0, 0));
		assertEquals(FEIBCAPILet.FS_RTN_DECRYPT_ERROR, feib.GetErrorCode());
	}

	/** The digest algorithm that openssl reads in a SignedData */
	private static boolean digest(String signature, String name) throws IOException {
		// The " (" after the name stops "sha1" from matching a longer name such as
		// sha1WithRSAEncryption, since openssl prints the OID in parentheses after the short name.
		return Pki.openssl("cms", "-cmsout", "-print", "-inform", "DER", "-in", Pki.write("sig.der", signature))
				.contains("algorithm: " + name + " (");
	}

	@Test
	public void feibfscapiPfxSignTakesDigestByNameOrOid() throws Exception {
		CGCAPILet cg = Pki.cg();
		// CGCAPILet's FEIBFSCAPI_PFXSign takes the data first and the PFX second, and accepts a
		// dotted OID that openssl reports as sha256; FEIBCAPILet's version takes the PFX first and
		// the data fourth.
		assertTrue(digest(cg.FEIBFSCAPI_PFXSign(DATA, PFX, "pw", "2.16.840.1.101.3.4.2.1", 0, 0, 0), "sha256"));
		FEIBCAPILet feib = Pki.feib();
		String signature = feib.FEIBFSCAPI_PFXSign(PFX, "pw", "SHA1", DATA, 0, 0, 0);
		assertTrue(digest(signature, "sha1"));
		assertEquals(DATA, signed(signature, ""));
		assertNull(feib.FEIBFSCAPI_PFXSign(PFX, "pw", "NOPE", DATA, 0, 0, 0));
		assertEquals(FEIBCAPILet.FS_RTN_INVALID_PARAM, feib.GetErrorCode());
	}
}
