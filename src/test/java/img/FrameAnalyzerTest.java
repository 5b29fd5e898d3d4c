package img;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FrameAnalyzerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void reset() {
		FrameAnalyzer.status = null;
		FrameAnalyzer.verbose = false;
	}

	@Test
	public void frameCheckTellsBlackFromColor() throws Exception {
		assertEquals("black", FrameAnalyzer.imgData(frame("black", false).getPath()));
		assertEquals("color", FrameAnalyzer.imgData(frame("noise", true).getPath()));
	}

	@Test
	public void scanWarnsOnceTwoFramesAreBlack() throws Exception {
		frame("a", false);
		frame("b", true);
		assertEquals("", scan());
		frame("c", false);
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

	// a black frame, or one of bright noise: each channel the larger of two random values
	File frame(String name, boolean noise) throws Exception {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Random r = new Random(1);
		for (int x = 0; noise && x < 64; x++) {
			for (int y = 0; y < 64; y++) {
				int rgb = 0;
				for (int c = 0; c < 3; c++) {
					rgb = rgb << 8 | Math.max(r.nextInt(256), r.nextInt(256));
				}
				img.setRGB(x, y, rgb);
			}
		}
		File f = new File(tmp.getRoot(), name + ".png");
		ImageIO.write(img, "png", f);
		return f;
	}

	String scan() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			FrameAnalyzer.main(new String[] { tmp.getRoot().getPath() });
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}
}
