/*
 * Checks what the applets report right after starting: their version strings, the error code and
 * the user home. It also checks reading files as Base64 within limits and the failure when their
 * native library cannot be put in place. CAPI_GetFilePath's file chooser is driven from a second
 * thread, as a user would answer it.
 */
package security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenmedor.applet.FEIBCAPILet;
import com.miterio.applet.CGCAPILet;

import java.applet.Applet;
import java.awt.Window;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.FutureTask;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsUnderEachNameAndReadsVersions() {
		// The second class has to be assignable to CGCAPILet for the array to compile, and it is
		// expected to report the same versions.
		for (CGCAPILet applet : new CGCAPILet[] { Pki.cg(), Pki.start(new com.cg.applet.CGCAPILet()) }) {
			assertEquals(0, applet.CheckApplet());
			assertEquals("1,1,13,1128", applet.CAPIGetAppletVersion());
			assertEquals("1,1,14,108", applet.CAPIGetJNIVersion());
			assertEquals(0, applet.GetErrorCode());
		}
		FEIBCAPILet feib = Pki.feib();
		assertEquals(0, feib.CheckApplet());
		assertEquals("2,1,11,302", feib.FSCAPIGetAppletVersion());
		assertEquals("2,1,11,302", feib.FSCAPIGetJNIVersion());
		assertEquals(0, feib.GetErrorCode());
	}

	@Test
	public void detectsUserHome() {
		assertEquals(System.getProperty("user.home"), Pki.cg().DetectUserHome());
		assertEquals(System.getProperty("user.home"), Pki.feib().DetectUserHome());
	}

	@Test
	public void readsFilesInTheUserHomeAsBase64() throws Exception {
		Path home = Paths.get(System.getProperty("user.home"));
		// The file goes in the real user home because the applets deny reads outside it;
		// deleteOnExit removes it after the run.
		Path file = Files.write(Files.createTempFile(home, "read", ".bin"), new byte[] { 1, 2, 3, (byte) 0xff });
		file.toFile().deleteOnExit();
		CGCAPILet cg = Pki.cg();
		// CGCAPILet's second argument acts as a size limit: 4 fits the 4-byte file and gives the
		// Base64 of 01 02 03 FF, while 3 is too small.
		assertEquals("AQID/w==", cg.CAPI_ReadFile(file.toString(), 4));
		assertNull(cg.CAPI_ReadFile(file.toString(), 3));
		assertEquals(CGCAPILet.CG_RTN_BUFFER_TOO_SMALL, cg.GetErrorCode());
		FEIBCAPILet feib = Pki.feib();
		// FEIBCAPILet reads the number differently: 2 yields the bytes 3 and 0xff, and 5, larger
		// than the 4-byte file, is refused as INVALID_PARAM.
		assertEquals(Base64.getEncoder().encodeToString(new byte[] { 3, (byte) 0xff }), feib.FSCAPI_ReadFile(file.toString(), 2));
		assertNull(feib.FSCAPI_ReadFile(file.toString(), 5));
		assertEquals(FEIBCAPILet.FS_RTN_INVALID_PARAM, feib.GetErrorCode());
		// Pki.write puts this file in Pki.DIR, which the test treats as outside the home, so both
		// applets deny it whatever the number passed.
		String outside = Pki.write("outside.bin", "AQID");
		assertNull(cg.CAPI_ReadFile(outside, 4));
		assertEquals(CGCAPILet.CG_RTN_ACCESS_DENIED, cg.GetErrorCode());
		assertNull(feib.FSCAPI_ReadFile(outside, 0));
		assertEquals(FEIBCAPILet.FS_RTN_ACCESS_DENIED, feib.GetErrorCode());
	}

	@Test
	@SuppressWarnings("removal")
	public void deniedWhenTheLibraryCannotBeCopied() throws Exception {
		// the applets' classes loaded once more, their library resource a file that isn't there
		URL missing = Paths.get(Pki.path("missing.dll")).toUri().toURL();
		URL classes = CGCAPILet.class.getProtectionDomain().getCodeSource().getLocation();
		// With the platform loader as parent, the applet classes are defined again by this loader
		// instead of coming from the class path, so their resource lookups go through this
		// override.
		ClassLoader loader = new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader()) {
			@Override
			public URL getResource(String name) {
				return name.endsWith(".dll") ? missing : super.getResource(name);
			}
		};
		for (String name : new String[] { "com.miterio.applet.CGCAPILet", "com.fenmedor.applet.FEIBCAPILet" }) {
			Applet applet = (Applet) loader.loadClass(name).getConstructor().newInstance();
			// Only init runs before CheckApplet, which is expected to report the failure code for
			// each class.
			applet.init();
			assertEquals(26000, applet.getClass().getMethod("CheckApplet").invoke(applet));
		}
	}

	@Test
	public void getFilePathApprovedOrCancelled() throws Exception {
		CGCAPILet applet = Pki.cg();
		Path file = Files.createTempFile("chosen", ".txt");
		assertEquals(file.toString(), choose(applet, file, true));
		assertEquals(0, applet.GetErrorCode());
		// The chosen file is empty, so reading it is expected to give the empty Base64 string.
		assertEquals("", applet.CAPI_ReadFile(file.toString(), 4));
		assertNull(choose(applet, file, false));
		assertEquals(CGCAPILet.CG_RTN_OPERATION_CANCELED, applet.GetErrorCode());
	}

	/** Calls CAPI_GetFilePath as a page does, and answers its file chooser as a user would */
	private static String choose(CGCAPILet applet, Path file, boolean approve) throws Exception {
		// The call blocks while its dialog is open, so it runs on its own thread while this thread
		// plays the user.
		FutureTask<String> call = new FutureTask<>(() -> applet.CAPI_GetFilePath("Open", "Text", "txt",
				file.getParent().toString(), file.getFileName().toString()));
		new Thread(call).start();
		JFileChooser chooser = null;
		// Polls every 100 ms for a showing JDialog; the loop also ends if the call finishes
		// without ever showing one, and then its result is returned directly.
		while (chooser == null && !call.isDone()) {
			Thread.sleep(100);
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof JDialog) {
					// The chooser is taken as the first component of the dialog's content pane,
					// which is where JFileChooser puts itself in the dialogs it creates.
					chooser = (JFileChooser) ((JDialog) window).getContentPane().getComponent(0);
				}
			}
		}
		if (chooser == null) {
			return call.get();
		}
		JFileChooser shown = chooser;
		// Swing components are touched only on the event thread; approving or cancelling closes
		// the dialog so the blocked call can return.
		SwingUtilities.invokeAndWait(() -> {
			if (approve) {
				shown.setSelectedFile(file.toFile());
				shown.approveSelection();
			} else {
				shown.cancelSelection();
			}
		});
		return call.get();
	}
}
