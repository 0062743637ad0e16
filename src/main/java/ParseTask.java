/*
 * Builds the face detector's template off the calling thread: it reads the text resource, parses
 * it into a DetectTemplate together with the detector's view, and stores it through
 * FaceDetector.setTemplate. On a format or I/O error the message goes to standard error and the
 * template stays unset.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

final class ParseTask implements Runnable {

  private final FaceDetector detector;

  ParseTask(FaceDetector detector) {
    this.detector = detector;
  }

  public final void run() {
    InputStream input = getClass().getResourceAsStream("HCSB.txt");

    InputStreamReader reader = new InputStreamReader(input);
    try {
      FaceDetector.setTemplate(detector, new DetectTemplate(reader, FaceDetector.getView(detector)));
    } catch (FormatException e) {
      System.err.print(new StringBuffer().append("Caught parse exception: ").append(e.toString()).toString());
    } catch (IOException e) {
      System.err.print(new StringBuffer().append("Caught exception: ").append(e.toString()).toString());
    }
  }
}
