/*
 * Tests FrameAnalyzer by writing PNG frames into a temporary folder, running its main on that
 * folder with System.out captured, and answering its Swing alerts from a background thread that
 * finds and clicks buttons. The static fields status and verbose persist between tests in the same
 * JVM, so they are reset before each one. Each alert answer is armed before the call that raises
 * the alert.
 */
package img;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FrameAnalyzerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void reset() {
		// Static state outlives a test, so without this one test's status or verbosity would
		// change the next one's output.
		FrameAnalyzer.status = null;
		FrameAnalyzer.verbose = false;
	}

	@Test
	public void frameCheckTellsBlackFromColor() throws Exception {
		// A frame left all zero counts as black; the dark noise frame must still count as color.
		assertEquals("black", FrameAnalyzer.imgData(frame("black", false).getPath()));
		assertEquals("color", FrameAnalyzer.imgData(frame("noise", true).getPath()));
	}

	@Test
	public void scanWarnsOnceTwoFramesAreBlack() throws Exception {
		frame("a", false);
		frame("b", true);
		// With one black frame out of two, the scan prints nothing.
		assertEquals("", scan());
		frame("c", false);
		frame("d", false);
		answer("Stop analyzing more frames.");
		// Frames a, c and d are now black, three of four, so the warning is printed after the
		// alert is answered.
		assertEquals("Player might be broken or stuck. 2 or more images have been identified as black."
				+ System.lineSeparator(), scan());
	}

	@Test
	public void verbosePrintsEachPath() throws Exception {
		File a = frame("a", false), b = frame("b", true);
		FrameAnalyzer.verbose = true;
		String out = scan();
		assertTrue(out, out.contains(a.getAbsolutePath()) && out.contains(b.getAbsolutePath()));
	}

	@Test
	public void alertAwaitsTheAnswerAndLeavesNoWindow() throws Exception {
		List<Window> before = Arrays.asList(Window.getWindows());
		answer("Continue.");
		assertEquals(Integer.valueOf(1), new FrameAnalyzer().popup("stuck"));
		// closed unanswered, it returns the status as it was
		answer(null);
		assertEquals(Integer.valueOf(1), new FrameAnalyzer().popup("stuck"));
		// Flushes the event queue, so the queued clicks and close have run before windows are
		// checked.
		SwingUtilities.invokeAndWait(() -> {});
		for (Window w : Window.getWindows()) {
			// Every window opened during the test must be disposed by now.
			assertFalse(w.toString(), !before.contains(w) && w.isDisplayable());
		}
	}

	// the showing button with this text in a window opened since before
	AbstractButton button(String text, List<Window> before) throws Exception {
		// Polls 50 times with 100 ms pauses, giving up after about five seconds.
		for (int i = 0; i < 50; i++) {
			for (Window w : Window.getWindows()) {
				AbstractButton b = !before.contains(w) && w.isShowing() ? find(w, text) : null;
				if (b != null) {
					return b;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no button " + text);
	}

	AbstractButton find(Container c, String text) {
		// Depth first in component order; the first match wins and null means none.
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) {
				return (AbstractButton) k;
			}
			AbstractButton b = k instanceof Container ? find((Container) k, text) : null;
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	// a black frame, or one of dark noise: each channel the smaller of two random values
	File frame(String name, boolean noise) throws Exception {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		// Seeded with 1, so every noise frame is identical on every run.
		Random r = new Random(1);
		// When noise is false the loop never runs and the image stays all zero, i.e. black.
		for (int x = 0; noise && x < 64; x++) {
			for (int y = 0; y < 64; y++) {
				int rgb = 0;
				for (int c = 0; c < 3; c++) {
					// Shifts each channel in, giving R<<16|G<<8|B; taking the smaller of two draws
					// darkens it, e.g. 200 and 30 give 30.
					rgb = rgb << 8 | Math.min(r.nextInt(256), r.nextInt(256));
				}
				img.setRGB(x, y, rgb);
			}
		}
		File f = new File(tmp.getRoot(), name + ".png");
		ImageIO.write(img, "png", f);
		return f;
	}

	// from another thread, answers the next alert with this choice, or closes it unanswered if choice is null
	void answer(String choice) {
		List<Window> before = Arrays.asList(Window.getWindows());
		Executors.newSingleThreadExecutor().submit(() -> {
			AbstractButton alert = button("New alert!", before);
			Window w = SwingUtilities.getWindowAncestor(alert);
			SwingUtilities.invokeLater(choice == null ? () -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)) : alert::doClick);
			if (choice != null) {
				// The method reference evaluates button(choice, before) on this thread, so the
				// polling stays off the event thread.
				SwingUtilities.invokeLater(button(choice, before)::doClick);
			}
			// Returning a value makes the lambda a Callable, which may throw button's checked
			// exceptions.
			return null;
		});
	}

	String scan() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			FrameAnalyzer.main(new String[] { tmp.getRoot().getPath() });
		} finally {
			// Restored in finally so a failing main cannot leave System.out redirected.
			System.setOut(old);
		}
		return out.toString();
	}
}
