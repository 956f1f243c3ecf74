package security;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;

import com.fenmedor.applet.FEIBCAPILet;
import com.miterio.applet.CGCAPILet;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * What the tests make at run time with the openssl command: a root CA (root.pem, root.key) and
 * the certificates it issues, with their keys and PFX files (password "pw"); and the applets,
 * started as a page starts them, on a store of their own (CAPI_STORE).
 */
final class Pki {
	static final Path DIR;
	/**
	 * Must be set, or class initialization fails. The tests read and clear this folder, so it has
	 * to be the applets' store.
	 */
	static final Path STORE = Paths.get(System.getenv("CAPI_STORE"));

	static {
		try {
			DIR = Files.createTempDirectory("pki");
			// Holds only what "openssl ca" needs for the -revoke and -gencrl calls in
			// SignVerifyTest. index.txt starts empty and crlnumber at 01.
			Files.write(DIR.resolve("ca.cnf"), ("[ca]\ndefault_ca=c\n[c]\ndatabase=index.txt\ncrlnumber=crlnumber\n"
					+ "default_md=sha256\ndefault_crl_days=30\n").getBytes());
			Files.write(DIR.resolve("index.txt"), new byte[0]);
			Files.write(DIR.resolve("crlnumber"), "01\n".getBytes());
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
		// Runs once per JVM, so all test classes share one root. -nodes leaves root.key
		// unencrypted for later commands.
		openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "root.key", "-out", "root.pem", "-subj",
				"/C=TW/O=Bank/CN=Test Root", "-days", "3650");
	}

	static String openssl(String... args) {
		try {
			String[] command = Stream.concat(Stream.of("openssl"), Stream.of(args)).toArray(String[]::new);
			// Runs in DIR, so bare file names refer to it. Stderr is merged so a failure message
			// shows openssl's errors.
			Process process = new ProcessBuilder(command).directory(DIR.toFile()).redirectErrorStream(true).start();
			// ISO-8859-1 maps each byte to one char, so binary DER output survives the trip
			// through a String. Output is read before waitFor so a full pipe cannot stall openssl.
			String out = new String(process.getInputStream().readAllBytes(), ISO_8859_1);
			assertEquals(out, 0, process.waitFor());
			return out;
		} catch (IOException | InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The root issues name.pem for /C=TW/O=Bank/CN=name from the request name.csr (PEM or DER) */
	static String issue(String name, String serial, int days) {
		// The serial is hex: "1a2b" becomes 0x1a2b, which is 6699.
		openssl("x509", "-req", "-in", name + ".csr", "-CA", "root.pem", "-CAkey", "root.key", "-set_serial",
				"0x" + serial, "-days", String.valueOf(days), "-out", name + ".pem");
		return cert(name + ".pem");
	}

	/** A new key name.key and its certificate; name.pfx holds both and the root, under "pw" */
	static String user(String name, String serial, int days) {
		// Reuses earlier files, so every test class asking for a name in one JVM gets the same
		// key, certificate and PFX.
		if (!Files.exists(DIR.resolve(name + ".pfx"))) {
			openssl("req", "-newkey", "rsa:2048", "-nodes", "-keyout", name + ".key", "-out", name + ".csr", "-subj",
					"/C=TW/O=Bank/CN=" + name);
			issue(name, serial, days);
			openssl("pkcs12", "-export", "-inkey", name + ".key", "-in", name + ".pem", "-certfile", "root.pem",
					"-passout", "pass:pw", "-out", name + ".pfx");
		}
		return cert(name + ".pem");
	}

	/** The certificate in a PEM file as Base64 of DER */
	static String cert(String pem) {
		return Base64.getEncoder().encodeToString(openssl("x509", "-in", pem, "-outform", "DER").getBytes(ISO_8859_1));
	}

	static String thumbprint(String cert) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(Base64.getDecoder().decode(cert));
		// Lowercase, padded to 40 hex digits.
		return String.format("%040x", new BigInteger(1, digest));
	}

	static String path(String name) {
		return DIR.resolve(name).toString();
	}

	/** Writes Base64 data decoded into the file name */
	static String write(String name, String base64) throws IOException {
		// The MIME decoder tolerates line breaks in the Base64.
		return Files.write(DIR.resolve(name), Base64.getMimeDecoder().decode(base64)).toString();
	}

	static CGCAPILet cg() {
		return start(new CGCAPILet());
	}

	static FEIBCAPILet feib() {
		return start(new FEIBCAPILet());
	}

	@SuppressWarnings("removal")
	static <T extends java.applet.Applet> T start(T applet) {
		applet.init();
		applet.start();
		return applet;
	}

	static void clearStore() throws IOException {
		if (Files.exists(STORE)) {
			try (Stream<Path> files = Files.walk(STORE)) {
				// Reverse order deletes files before their folders, and STORE itself last.
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	/** The files in a folder of the store */
	static int count(String folder) {
		String[] files = STORE.resolve(folder).toFile().list();
		// list() gives null for a missing folder, counted as no files.
		return files == null ? 0 : files.length;
	}
}
