/*
 * Checks that both applets read the subject, issuer, validity dates, MD5 and SHA-1 digests and
 * serial number of one certificate, comparing each against what the JDK computes from the same DER
 * bytes. It also checks that bad input gives a null or marker result plus the matching error code.
 */
package security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenmedor.applet.FEIBCAPILet;
import com.miterio.applet.CGCAPILet;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.TimeZone;

import org.junit.Test;

public class CertDetailsTest {
	/**
	 * Pki.user makes Alice's key, certificate and PFX on first use in the JVM and returns that
	 * same certificate afterwards, so every test class sees one Alice.
	 */
	private static final String CERT = Pki.user("Alice", "1a2b", 365);
	private static final String ROOT = "CN=Test Root,O=Bank,C=TW";

	/**
	 * Dates are formatted in UTC as yyyy/MM/dd HH:mm:ss, and digests are taken as lowercase hex
	 * over the whole DER encoding.
	 */
	private static String expected(String what) throws Exception {
		byte[] der = Base64.getDecoder().decode(CERT);
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der));
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		if (what.equals("notBefore") || what.equals("notAfter")) {
			return format.format(what.equals("notBefore") ? cert.getNotBefore() : cert.getNotAfter());
		}
		// BigInteger drops leading zero bytes, so the fixed width pads them back. An MD5 digest is
		// 16 bytes, or 32 hex digits, and SHA-1 is 20 bytes, or 40 digits; a digest starting 0x0a
		// still prints as 0a rather than a.
		return String.format("%0" + (what.equals("MD5") ? 32 : 40) + "x",
				new BigInteger(1, MessageDigest.getInstance(what).digest(der)));
	}

	@Test
	public void cgcapiletReadsCertificate() throws Exception {
		CGCAPILet applet = Pki.cg();
		assertEquals("CN=Alice,O=Bank,C=TW", applet.CAPICertGetSubject(CERT, 0));
		assertEquals(ROOT, applet.CAPICertGetIssuer(CERT, 0));
		assertEquals(expected("notBefore"), applet.CAPICertGetNotBefore(CERT, 0));
		assertEquals(expected("notAfter"), applet.CAPICertGetNotAfter(CERT, 0));
		assertEquals(expected("MD5"), applet.CAPICertGetDigest(CERT, CGCAPILet.CG_ALGOR_MD5));
		assertEquals(expected("SHA-1"), applet.CAPICertGetDigest(CERT, CGCAPILet.CG_ALGOR_SHA1));
		// The issuer was given -set_serial 0x1a2b, and both applets are expected to return it as
		// lowercase hex without the prefix.
		assertEquals("1a2b", applet.CAPICertGetSerialNumber(CERT, 0));
		assertEquals(0, applet.GetErrorCode());
	}

	@Test
	public void feibcapiletReadsCertificate() throws Exception {
		FEIBCAPILet applet = Pki.feib();
		assertEquals("CN=Alice,O=Bank,C=TW", applet.CertGetSubject(CERT, 0));
		assertEquals(ROOT, applet.CertGetIssuer(CERT, 0));
		assertEquals(expected("notBefore"), applet.CertGetNotBefore(CERT, 0));
		assertEquals(expected("notAfter"), applet.CertGetNotAfter(CERT, 0));
		assertEquals(expected("MD5"), applet.CertGetDigest(CERT, FEIBCAPILet.FS_ALGOR_MD5));
		assertEquals(expected("SHA-1"), applet.CertGetDigest(CERT, FEIBCAPILet.FS_ALGOR_SHA1));
		assertEquals("1a2b", applet.FSXCAPICertGetSerialNumber(CERT, 0));
		assertEquals(0, applet.GetErrorCode());
	}

	@Test
	public void notBase64OrNotCertificate() {
		CGCAPILet cg = Pki.cg();
		// "not Base64!" has characters outside the Base64 alphabet, while "aGVsbG8=" is valid
		// Base64 whose bytes are not a certificate, so the two map to different codes.
		assertNull(cg.CAPICertGetSubject("not Base64!", 0));
		assertEquals(CGCAPILet.CG_RTN_BASE64_ERROR, cg.GetErrorCode());
		// On failure the serial-number getter returns this marker text, where the other getters
		// return null.
		assertEquals("Please Check ErrorCode!!", cg.CAPICertGetSerialNumber("aGVsbG8=", 0));
		assertEquals(CGCAPILet.CG_RTN_INVALID_CERT, cg.GetErrorCode());
		FEIBCAPILet feib = Pki.feib();
		assertNull(feib.CertGetNotAfter("aGVsbG8=", 0));
		assertEquals(FEIBCAPILet.FS_RTN_INVALID_CERT, feib.GetErrorCode());
		assertEquals("Please Check ErrorCode!!", feib.FSXCAPICertGetSerialNumber("%%%%", 0));
		assertEquals(FEIBCAPILet.FS_RTN_BASE64_ERROR, feib.GetErrorCode());
	}
}
