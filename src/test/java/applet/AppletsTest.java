/*
 * Runs each applet's init() and then clicks its buttons, asserting on two records. The first is
 * what the applet printed to System.out, which setUp captures in page. The second is the text of
 * each dialog, which a 50 ms Swing timer records and then closes. A SecurityManager turns
 * System.exit into ExitException, so click returns true instead of ending the JVM. tearDown
 * restores standard output, the security manager and finger.image after each test.
 */
package applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.machinezoo.fingerprintio.TemplateFormat;

/**
 * Runs the applets as their page does: init(), then clicks on their buttons, with the image of the
 * finger on the reader named by finger.image. The page's calls are what the page stand-in prints.
 */
public class AppletsTest {

	/** Thrown in place of System.exit, which externalClose calls. */
	private static class ExitException extends SecurityException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Gives each test a fresh directory whose sensor files do not exist until
	 * scanLayingTheFingerLate copies one in.
	 */
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	private final ByteArrayOutputStream page = new ByteArrayOutputStream();
	/** The messages of the dialogs shown, in order; each dialog is closed once seen. */
	private final List<Object> messages = new ArrayList<>();
	/**
	 * Timer events run on the event thread, and a modal dialog shown inside doClick keeps that
	 * thread's events flowing, so the dialog is recorded and disposed and invokeAndWait can
	 * return.
	 */
	private final Timer dialogCloser = new Timer(50, event -> closeDialogs());
	private PrintStream out;
	private SecurityManager securityManager;

	@Before
	public void setUp() {
		out = System.out;
		System.setOut(new PrintStream(page, true));
		securityManager = System.getSecurityManager();
		// Allows every permission except exit, so the later setSecurityManager and setOut calls in
		// tearDown still succeed.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new ExitException();
			}
		});
		dialogCloser.start();
	}

	@After
	public void tearDown() {
		dialogCloser.stop();
		System.setSecurityManager(securityManager);
		System.setOut(out);
		// Cleared so that a test which never sets it sees no reader, and OpenDevice returns its
		// device-not-found code.
		System.clearProperty("finger.image");
	}

	@Test
	public void memberRegistrationSubmitsTheThirdScanOnceTheLaterScansMatchTheFirst() throws Exception {
		Applet applet = open(new JSGDApplet2());
		assertFalse(scan(applet, "finger-a1.png"));
		assertFalse(scan(applet, "finger-b1.png"));
		assertFalse(scan(applet, "finger-a2.png"));
		assertTrue(scan(applet, "finger-a3.png"));
		// The b1 scan fails to match a1 and is not counted, so a3 is still the third accepted scan
		// and ends the program.
		assertEquals(Arrays.asList("Scan 2 more times", "Did not match with previous scan", "Scan 1 more times", "Scan successfull"), messages);
		assertSubmitted("SubmitTheFormFingerPrint2");
	}

	@Test
	public void providerAuthenticationSubmitsOneScan() throws Exception {
		assertTrue(scan(open(new JSGDApplet3()), "finger-a1.png"));
		assertSubmitted("SubmitTheFormFingerPrint");
	}

	@Test
	public void memberAuthenticationSubmitsOneScan() throws Exception {
		assertTrue(scan(open(new JSGDApplet4()), "finger-a1.png"));
		assertSubmitted("SubmitTheFormFingerPrint1");
	}

	@Test
	public void closeTellsThePageAndEndsTheProgram() throws Exception {
		assertTrue(click(open(new JSGDApplet2()), "Close"));
		assertEquals("appletOpen()\nappletClose()\n", page.toString());
	}

	@Test
	public void aFailedScanSubmitsNothingAndLeavesTheAppletOpen() throws Exception {
		Applet registration = open(new JSGDApplet2());
		for (Applet applet : new Applet[] { registration, open(new JSGDApplet3()), open(new JSGDApplet4()) }) {
			// Each applet times out once and fails once on noise, adding two messages per applet;
			// the wording of the applet3 timeout message differs from the other two.
			assertFalse(scanLayingTheFingerLate(applet));
			assertFalse(scan(applet, "noise.png"));
		}
		// Registration still asks for 2 more scans, so the failed scans did not count, and the
		// page never sees a submit or a close.
		assertFalse(scan(registration, "finger-a1.png"));
		String noFinger = "No valid fingerprint captured within 5 Seconds of time";
		String noTemplate = "CreateTemplate() Error [1]";
		assertEquals(Arrays.asList(noFinger, noTemplate, "No valid fingerprint captured in within 5 Seconds of time", noTemplate,
				noFinger, noTemplate, "Scan 2 more times"), messages);
		assertEquals("appletOpen()\nappletOpen()\nappletOpen()\n", page.toString());
	}

	@Test
	public void noReaderIsWrittenToTheRegistrationStatus() throws Exception {
		Applet applet = open(new JSGDApplet2());
		// finger.image is unset here, so OpenDevice reports no reader.
		assertFalse(click(applet, "Scan Finger Print"));
		assertTrue(components(applet).anyMatch(
				component -> component instanceof JLabel && ((JLabel) component).getText().startsWith("OpenDevice() Error [")));
	}

	private static Applet open(Applet applet) {
		applet.init();
		return applet;
	}

	/** Lays the finger of the image on the reader and scans it; true when the applet ended the program. */
	private static boolean scan(Applet applet, String image) throws Exception {
		// A relative path, so tests must run from the project root.
		System.setProperty("finger.image", new File("src/test/resources", image).getPath());
		return click(applet, "Scan Finger Print");
	}

	/** Scans with no finger on the reader, and lays finger-a1 on it 3 s later, once the first 2 s capture has timed out. */
	private boolean scanLayingTheFingerLate(Applet applet) throws Exception {
		// Named per applet class so each of the three late scans waits on a file that does not
		// exist yet; Files.copy fails if its target already exists.
		File sensor = new File(folder.getRoot(), applet.getClass().getSimpleName() + ".png");
		System.setProperty("finger.image", sensor.getPath());
		Thread laying = new Thread(() -> {
			try {
				Thread.sleep(3000);
				Files.copy(new File("src/test/resources/finger-a1.png").toPath(), sensor.toPath());
			} catch (Exception e) {
				// The exception is thrown on this thread, not the test's; a failed copy shows up
				// in the test as a timeout message in place of a scan message.
				throw new IllegalStateException(e);
			}
		});
		laying.start();
		try {
			return click(applet, "Scan Finger Print");
		} finally {
			// Joins so the copy has finished before the next scan or the folder's cleanup.
			laying.join();
		}
	}

	/** Clicks the button on the event thread, as a user does; true when the applet ended the program. */
	private static boolean click(Applet applet, String text) throws Exception {
		// get() throws NoSuchElementException when no button has that text.
		JButton button = (JButton) components(applet)
				.filter(component -> component instanceof JButton && ((JButton) component).getText().equals(text))
				.findFirst().get();
		try {
			SwingUtilities.invokeAndWait(button::doClick);
			return false;
		} catch (InvocationTargetException e) {
			// invokeAndWait wraps anything doClick throws, including the ExitException from
			// System.exit.
			if (e.getCause() instanceof ExitException) {
				return true;
			}
			throw e;
		}
	}

	private static Stream<Component> components(Container container) {
		return Arrays.stream(container.getComponents())
				.flatMap(component -> Stream.concat(Stream.of(component), components((Container) component)));
	}

	private void closeDialogs() {
		for (Window window : Window.getWindows()) {
			if (window instanceof JDialog && window.isShowing()) {
				// A JOptionPane dialog holds its option pane as the first child of its content
				// pane.
				messages.add(((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)).getMessage());
				window.dispose();
			}
		}
	}

	/** The page was opened, got an ISO/IEC 19794-2 template in Base64 from function, then was closed. */
	private void assertSubmitted(String function) {
		// Matches the whole output: an open, exactly one call to function with one argument that
		// contains no ')', then a close.
		Matcher calls = Pattern.compile("appletOpen\\(\\)\n" + function + "\\(([^)]*)\\)\nappletClose\\(\\)\n").matcher(page.toString());
		assertTrue(page.toString(), calls.matches());
		// The argument is MIME Base64 with line breaks, which the MIME decoder skips.
		assertEquals(TemplateFormat.ISO_19794_2_2005, TemplateFormat.identify(Base64.getMimeDecoder().decode(calls.group(1))));
	}
}
