/*
 * Classifies every file in a folder as a color or black image using statistics from ImageMagick's
 * identify. main takes the folder from the first argument and passes it to showAlerts, which calls
 * imgData for each file and counts the black results. From the second black image onward, each
 * black one prints a message and opens a blocking popup. The popup's answer goes into the shared
 * static status, which showAlerts checks before each file, stopping when it is 0.
 */
package img;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.im4java.core.IMOperation;
import org.im4java.core.ImageMagickCmd;
import org.im4java.process.ArrayListOutputConsumer;

////////////////////////////////////////////////////////////////////////////////
// main class
public class FrameAnalyzer {
	public static String     imgFolder;
	public static Boolean    verbose = false ;
	/**
	 * Null until a popup is answered; 0 means stop and 1 means continue.
	 */
	public static Integer    status  ;

	public static void main(String[] args) throws Exception {
		imgFolder = args[0];
		showAlerts(imgFolder);
	}
	//////////////////////////////////////////////////////////////////////////
	public static void showAlerts(String imgFolder) throws Exception {
		int n = 0;
		File[] listofFiles = new File(imgFolder).listFiles();
		for (File file : listofFiles) {
			if (status != null && status == 0) { break; }
			if (verbose){ System.out.println(file.getAbsolutePath()); }
			String playerStatus = imgData(file.getAbsolutePath());
			if (playerStatus == "black") {
				// The count covers the whole folder and is never reset, so a color image between
				// two black ones does not restart it.
				n++;
				if (n >= 2) {
					String msg = "Player might be broken or stuck. " + n + " or more images have been identified as black.";
					System.out.println(msg);
					new FrameAnalyzer().popup(msg);
				}
			}
		}
	}
	//////////////////////////////////////////////////////////////////////////
	public static String imgData(String imgPath) throws Exception {
		IMOperation im = new IMOperation();
	    im.format("%[standard-deviation],%[kurtosis],%[skewness],%[entropy],%k");

	    // Placeholder for one input image; the path is supplied to run below.
	    im.addImage(1);

	    ImageMagickCmd identify = new ImageMagickCmd("identify");
	    ArrayListOutputConsumer output = new ArrayListOutputConsumer();
	    identify.setOutputConsumer(output);
	    identify.run(im,imgPath);

	    // Only the first output line is read; its fields follow the format order: standard
	    // deviation, kurtosis, skewness, entropy and unique color count at indices 0 to 4.
	    ArrayList<String> result = new ArrayList<>(Arrays.asList(output.getOutput().get(0).split(",")));
	    // score combines skewness/kurtosis with entropy and unique color count; low scores mean a black frame
	    Float kurtosis = toFloat(result.get(1));
	    Float skewByKurtosis = Math.abs(toFloat(result.get(2))/kurtosis);
	    // Score is |skewness/kurtosis| × entropy × colors, e.g. skewness 0.5, kurtosis 2, entropy
	    // 1, colors 10 gives 0.25 × 10 = 2.5; 2.5/0.051571009 ≈ 48.5, whose log10 ≈ 1.69 > 1, so
	    // "color".
	    Float score = skewByKurtosis*(toFloat(result.get(3))*toFloat(result.get(4)));
	    Double logVal = Math.log10(score/0.051571009);

	    // logVal > 1 is equivalent to a score above ten times the constant, about 0.5157.
	    if (logVal > 1) {
	    	return "color";
	    }else{
	    	return "black";
	    }
	}
	//////////////////////////////////////////////////////////////////////////
	public Integer popup(String msg) throws Exception {
		final JFrame parent = new JFrame();
		// Both the window-close path and the dialog path count this down once, releasing await
		// below.
		final CountDownLatch answered = new CountDownLatch(1);
		JButton button = new JButton();
		button.setText("New alert!");
		parent.add(button);
		parent.pack();
		parent.setVisible(true);
		parent.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		parent.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				answered.countDown();
			}
		});
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				parent.dispose();
				Object[] options = {"Stop analyzing more frames.",
						"Continue."};
				int n = JOptionPane.showOptionDialog(parent, msg,
						"\n Please select next action:",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						null,
						options,
						options[0]);
				parent.dispose();
				if(n == 0){
					// Index 0 is the first option, "Stop analyzing"; a closed dialog returns -1
					// and is treated as continue.
					status = 0;
				} else {
					status = 1;
				}
				answered.countDown();
			}
		});
		// Blocks the calling thread; if the frame is closed without pressing the button, status
		// keeps its previous value.
		answered.await();
		return status;
	}
	////////////////////////////////////////////////////////////////////////////
	// convert string to float with "na" check.
	private static Float toFloat(String arg){
		try{
			return Float.parseFloat(arg);
		}catch (NumberFormatException e){
			// Fields that do not parse give 0 instead of an exception.
			return 0f;
		}
	}
}
