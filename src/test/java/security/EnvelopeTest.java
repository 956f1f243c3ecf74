/*
 * Builds enveloped data with each applet for one or two recipient certificates, then opens it both
 * through the applet and with openssl cms. It also checks the errors for an unsupported cipher, a
 * missing key and bad Base64.
 */
package security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenmedor.applet.FEIBCAPILet;
import com.miterio.applet.CGCAPILet;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

public class EnvelopeTest {
	private static final String ALICE = Pki.user("Alice", "1a2b", 365);
	private static final String BOB = Pki.user("Bob", "2b3c", 730);

	@Before
	public void clearStore() throws IOException {
		Pki.clearStore();
	}

	/** What openssl decrypts from a Base64 EnvelopedData with name.key */
	private static String decrypted(String envelope, String name) throws IOException {
		// The legacy provider is loaded next to the default one so that openssl can also decrypt
		// the single-DES envelope.
		return Pki.openssl("cms", "-decrypt", "-binary", "-inform", "DER", "-in", Pki.write("env.der", envelope),
				"-inkey", name + ".key", "-recip", name + ".pem", "-provider", "legacy", "-provider", "default");
	}

	@Test
	public void cgcapiletEncryptsAndDecrypts() throws Exception {
		CGCAPILet applet = Pki.cg();
		applet.CAPIImportPKCS12(Pki.path("Alice.pfx"), "pw", "", 0);
		// Each cipher must round-trip through CAPIDecrypt, which relies on Alice's key imported
		// just above, and through openssl using Alice.key.
		for (int cipher : new int[] { CGCAPILet.CG_ALGOR_3DES, CGCAPILet.CG_ALGOR_DES }) {
			String envelope = applet.CAPICertEncrypt(ALICE, "secret text", cipher);
			assertEquals("secret text", applet.CAPIDecrypt(envelope, 0, 0));
			assertEquals("secret text", decrypted(envelope, "Alice"));
		}
	}

	@Test
	public void feibcapiletEncryptsToTwoRecipients() throws Exception {
		FEIBCAPILet applet = Pki.feib();
		// Recipients are joined with ";". Decrypting before any PFX is imported fails with
		// FSCAPI_RTN_NO_PRIVATE_KEY, and it works after Bob's import, while openssl opens the same
		// envelope with Alice's key.
		String envelope = applet.FSCAPICertEncrypt(ALICE + ";" + BOB, "for both", FEIBCAPILet.FS_ALGOR_3DES);
		assertNull(applet.FSCAPIDecrypt(envelope, 0, 0));
		assertEquals(FEIBCAPILet.FSCAPI_RTN_NO_PRIVATE_KEY, applet.GetErrorCode());
		applet.FSCAPIImportPKCS12(Pki.path("Bob.pfx"), "pw", "", 0);
		assertEquals("for both", applet.FSCAPIDecrypt(envelope, 0, 0));
		assertEquals("for both", decrypted(envelope, "Alice"));
	}

	@Test
	public void refusesMissingCipherAndBadBase64() {
		CGCAPILet cg = Pki.cg();
		assertNull(cg.CAPICertEncrypt(ALICE, "text", CGCAPILet.CG_ALGOR_IDEA));
		assertEquals(CGCAPILet.CG_RTN_FUNCTION_UNSUPPORT, cg.GetErrorCode());
		assertNull(cg.CAPIDecrypt("not Base64!", 0, 0));
		assertEquals(CGCAPILet.CG_RTN_BASE64_ERROR, cg.GetErrorCode());
	}
}
