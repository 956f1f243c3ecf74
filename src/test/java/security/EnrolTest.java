/*
 * Creates PKCS#10 requests through each applet and has openssl read them and sign them with the
 * test root. The reply goes back in through acceptPKCS7 or the register calls, and the test then
 * checks the store's req folder, certificate lookup and signing. It also checks the index-based
 * listing of providers.
 */
package security;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenmedor.applet.FEIBCAPILet;
import com.miterio.applet.CGCAPILet;

import java.io.IOException;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;

public class EnrolTest {
	/**
	 * Each test starts from an empty store, so Pki.count("req") counts only the requests made by
	 * that test.
	 */
	@Before
	public void clearStore() throws IOException {
		Pki.clearStore();
	}

	/** openssl's text of a Base64 PKCS#10, whose signature it verifies; the request is kept as name.csr */
	private static String request(String name, String pkcs10) throws IOException {
		String der = Pki.write(name + ".der", pkcs10);
		// The PEM copy is kept because Pki.issue reads name.csr; the returned text is where the
		// tests look for the Subject and Signature Algorithm lines.
		Pki.openssl("req", "-inform", "DER", "-in", der, "-out", name + ".csr");
		return Pki.openssl("req", "-verify", "-noout", "-text", "-nameopt", "RFC2253", "-in", name + ".csr");
	}

	/** The certs-only PKCS#7 that the test's CA returns for name.csr */
	private static String reply(String name, String serial) throws IOException {
		Pki.issue(name, serial, 30);
		// Pki.openssl decodes its output as ISO-8859-1, one char per byte, so getBytes in that
		// charset gives back the exact DER.
		byte[] p7 = Pki.openssl("crl2pkcs7", "-nocrl", "-certfile", name + ".pem", "-outform", "DER").getBytes(ISO_8859_1);
		return Base64.getEncoder().encodeToString(p7);
	}

	@Test
	public void createsRequestsWithNamedDigest() throws Exception {
		CGCAPILet cg = Pki.cg();
		// With an empty second argument, the CGCAPILet request is expected to be signed with MD5;
		// the FEIBCAPILet one below takes its digest from the HashAlgorithm field.
		String text = request("md5", cg.createPKCS10("CN=Alice,O=Bank,C=TW", ""));
		assertTrue(text.contains("Subject: CN=Alice,O=Bank,C=TW"));
		assertTrue(text.contains("Signature Algorithm: md5WithRSAEncryption"));
		FEIBCAPILet feib = Pki.feib();
		feib.HashAlgorithm = "SHA1";
		assertTrue(request("sha1", feib.createPKCS10("CN=Bob,O=Bank,C=TW", "")).contains("sha1WithRSAEncryption"));
		assertEquals(2, Pki.count("req"));
		// An empty subject yields no request and sets CG_RTN_INVALID_PARAM.
		assertNull(cg.createPKCS10("", ""));
		assertEquals(CGCAPILet.CG_RTN_INVALID_PARAM, cg.GetErrorCode());
	}

	@Test
	public void cgcapiletAcceptsReplyAndSigns() throws Exception {
		CGCAPILet applet = Pki.cg();
		request("Carol", applet.createPKCS10("CN=Carol,O=Bank,C=TW", ""));
		String reply = reply("Carol", "3c4d");
		assertEquals(0, applet.acceptPKCS7(reply));
		assertEquals(Pki.cert("Carol.pem"), applet.CAPI_XGetUserCertificate("3c4d", "", 0, 0));
		// Accepting the reply empties the req folder, unlike
		// feibcapiletAcceptsReplyKeepingRequest, where DeleteRequestCert is set to false and the
		// request stays.
		assertEquals(0, Pki.count("req"));
		String signature = applet.CAPISign("data", "UTF-8", "", "", "SHA256", 0, 1, 0);
		assertEquals(0, applet.CAPIVerify(signature, "data", "UTF-8", "", 0, 0, 0));
		// Once the request is consumed, accepting the same reply a second time is expected to fail
		// with CG_RTN_UNMATCH_CERT_KEY.
		assertEquals(CGCAPILet.CG_RTN_UNMATCH_CERT_KEY, applet.acceptPKCS7(reply));
	}

	@Test
	public void feibcapiletAcceptsReplyKeepingRequest() throws Exception {
		FEIBCAPILet applet = Pki.feib();
		applet.DeleteRequestCert = false;
		request("Dave", applet.createPKCS10("CN=Dave,O=Bank,C=TW", ""));
		assertEquals(0, applet.acceptPKCS7(reply("Dave", "4d5e")));
		assertEquals(Pki.cert("Dave.pem"), applet.GetUserCertificates("CN=Dave", "MY", 0, 0));
		assertEquals(1, Pki.count("req"));
	}

	@Test
	public void registersIssuedCertificateIntoMy() throws Exception {
		CGCAPILet cg = Pki.cg();
		request("Erin", cg.createPKCS10("CN=Erin,O=Bank,C=TW", ""));
		String erin = Pki.issue("Erin", "5e6f", 30);
		assertEquals(0, cg.CAPIRegisterCertificate(erin, CGCAPILet.CGCAPI_STORE_CU_MY));
		assertEquals(erin, cg.CAPI_XGetUserCertificate("5e6f", "", 0, 0));
		FEIBCAPILet feib = Pki.feib();
		request("Frank", feib.createPKCS10("CN=Frank,O=Bank,C=TW", ""));
		// Frank's certificate is registered as it is, without a PKCS#7 wrapper; the root is
		// refused into MY because the store holds no key for it.
		assertEquals(0, feib.RegisterCertificate(Pki.issue("Frank", "6f70", 30), FEIBCAPILet.FSCAPI_STORE_CU_MY));
		assertEquals(Pki.cert("Frank.pem"), feib.GetUserCertificates("CN=Frank", "MY", 0, 0));
		assertEquals(FEIBCAPILet.FSCAPI_RTN_NO_PRIVATE_KEY,
				feib.RegisterCertificate(Pki.cert("root.pem"), FEIBCAPILet.FSCAPI_STORE_CU_MY));
	}

	@Test
	public void enumeratesLoadedProviders() {
		CGCAPILet cg = Pki.cg();
		// Providers are addressed by index: 0 and 1 name default and legacy, and 2 runs past the
		// end, giving null and CG_RTN_OBJ_NOT_FOUND.
		assertEquals("default", cg.enumProviders(0, 0));
		assertEquals("legacy", cg.enumProviders(1, 0));
		assertNull(cg.enumProviders(2, 0));
		assertEquals(CGCAPILet.CG_RTN_OBJ_NOT_FOUND, cg.GetErrorCode());
		FEIBCAPILet feib = Pki.feib();
		// For FEIBCAPILet the second argument also decides the outcome: with index 1, a 1 returns
		// legacy while a 2 returns null and FS_RTN_OBJ_NOT_FOUND.
		assertEquals("legacy", feib.enumProviders(1, 1));
		assertNull(feib.enumProviders(1, 2));
		assertEquals(FEIBCAPILet.FS_RTN_OBJ_NOT_FOUND, feib.GetErrorCode());
	}
}
