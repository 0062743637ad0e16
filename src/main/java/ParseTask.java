import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

final class ParseTask implements Runnable {

  private final FaceDetector detector;

  ParseTask(FaceDetector detector) {
    this.detector = detector;
  }

  public final void run() {
    // A name without a leading "/" is resolved relative to this class's package.
    InputStream input = getClass().getResourceAsStream("HCSB.txt");

    Date d0 = new Date();
    String string0 = d0.toString();
    InputStreamReader reader = new InputStreamReader(input);
    try {
      // On a parse error, only a message is printed and the detector's template is left as it was.
      FaceDetector.setTemplate(detector, new DetectTemplate(reader, FaceDetector.getView(detector)));
    } catch (FormatException e) {
      System.err.print(new StringBuffer().append("Caught parse exception: ").append(e.toString()).toString());
    } catch (IOException e) {
      System.err.print(new StringBuffer().append("Caught exception: ").append(e.toString()).toString());
    }
    Date d1 = new Date();
    long elapse = d1.getTime() - d0.getTime();
    String string1 = d1.toString();
    String string2 = "elapse: " + elapse;
  }
}
