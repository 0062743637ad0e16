/*
 * Shows a ranking fetched over HTTP. The constructor calls loadRank, which reads the response as
 * UTF-8 text, splits it into records on "^" and fields on "|", and fills an implicit List with one
 * labelled entry per record. Choosing an entry starts a DownloadTask thread when no image is
 * cached at that index, and otherwise opens a PhotoCanvas on the cached image. Failures replace
 * the screen with infoForm, whose Abort returns to the list. The package-level static accessors at
 * the end let task classes read and set this form's private fields.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class RankForm extends Form implements CommandListener {

  /**
   * The screen that Back restores.
   */
  private Displayable previous;

  private Image faceImage;
  private List rankList = null;
  private Image placeholderImage;
  /**
   * Indexed like the list entries; loadRank fills it with nulls, and commandAction opens a stored
   * image directly instead of downloading it again.
   */
  private Image[] images;
  private Form infoForm;

  private String baseUrl = "http://www.server.example/FunnyFace/";
  private String selectedName;
  private int selectedIndex;
  private byte[] imageData;
  private boolean loading = false;

  private Command backCommand = new Command("Back", Command.BACK, 1);
  private Command loadCommand = new Command("LoadImg", Command.ITEM, 2);
  private Command abortCommand = new Command("Abort", Command.OK, 3);

  public RankForm(Displayable p) {
    super("Rank:");
    previous = p;
    try {
      placeholderImage = Image.createImage("/cg.png");
    } catch (Exception e) {}

    infoForm = new Form("INFO");
    infoForm.addCommand(abortCommand);
    infoForm.setCommandListener(this);

    rankList = new List("FunnyFaceRank", List.IMPLICIT);
    rankList.addCommand(backCommand);
    rankList.addCommand(loadCommand);

    rankList.setCommandListener(this);
    // Runs the network request on the constructing thread and sets the current screen itself, so
    // the caller does not need to show this form.
    loadRank();
  }

  /**
   * Cuts at each separator from left to right and always keeps the remainder as a final element,
   * even when it is empty. Example: "a^b^" gives "a", then "b", then the empty remainder, for
   * three elements; a string with no separator gives a one-element array holding it whole.
   */
  private static String[] split(String original, String separator) {
    String[] result = null;
    int lastTakeIndex = 0;
    int matchLength = separator.length();
    boolean ignoreBlank=false;
    if(original.endsWith(separator)){
        ignoreBlank = true;
    }
    int index = 0;
    int i = 0;
    while ((index = original.indexOf(separator)) >= 0) {

        // The array is regrown by one and copied for every piece, so it always has exactly as many
        // slots as pieces found.
        if (i > 0) {
            String[] dest = result;
            result = new String[++lastTakeIndex];
            System.arraycopy(dest, 0, result, 0, dest.length);
        }else{
            lastTakeIndex++;
            result = new String[lastTakeIndex];
        }
        i++;

        result[lastTakeIndex - 1] = original.substring(0, index);
        original = original.substring(index + matchLength);
    }
    if (original.length() >= 0||ignoreBlank) {
        if (i > 0) {
            String[] dest = result;
            result = new String[++lastTakeIndex];
            System.arraycopy(dest, 0, result, 0, dest.length);
        }else{
            lastTakeIndex++;
            result = new String[lastTakeIndex];
        }
        result[lastTakeIndex - 1] = original;
    }
    return result;
  }


  private void loadRank() {
    String objectPath = "rank.php";
    HttpConnection conn = null;
    String url = baseUrl + objectPath;

    try {
      conn = (HttpConnection) Connector.open(url, Connector.READ);

      // Getting the response code will open the connection,
      // send the request, and read the HTTP response headers.
      int rc = conn.getResponseCode();
      // Status 100 is accepted alongside 200; any other code ends up on the generic error screen
      // below.
      if (rc != HttpConnection.HTTP_OK && rc != 100) {
        throw new IOException("HTTP response code: " + rc);
      }

      int ch;

      InputStreamReader reader = new InputStreamReader(conn.openInputStream(), "UTF-8");

      StringBuffer buf = new StringBuffer();
      while ((ch = reader.read()) >= 0) {
        buf.append((char) ch);
      }
      String str = buf.toString();

      // A body holding no "^" yields one record and is treated as an error message from the
      // server.
      String[] records = split(str, "^");

      if (records.length > 1) {
        images = new Image[records.length];
        // The last record is the text after the final "^" and is not listed, so images keeps one
        // spare slot.
        for (int i = 0; i < records.length - 1; i++) {
          String item = records[i];
          String[] fields = split(item, "|");

          double dmark;
          int stars;

          StringBuffer starBuf = new StringBuffer();
          try {
            starBuf = new StringBuffer();
            // The third field is rounded half up into a count of stars: 3.6 becomes (int) 4.1 = 4.
            // A missing field or a non-number falls into the catch and gives one star.
            dmark = Double.parseDouble(fields[2]);

            stars = (int) (dmark + 0.5);

            for (int k = 0; k < stars; k++) {
              starBuf.append("*");
            }
          } catch (Exception e) {
            starBuf = new StringBuffer();
            starBuf.append("*");
          }

          // The name comes first and ends at "(", which commandAction relies on to recover it.
          rankList.append(fields[0] + "(" + (fields.length > 1 ? fields[1] : "") + ") " + starBuf.toString() + (fields.length > 2 ? fields[2] : ""), placeholderImage);
          images[i] = null;

        }
        FunnyFace.display.setCurrent(rankList);
      } else {
        infoForm.deleteAll();
        infoForm.append(new StringBuffer().append("Error: ").append(str).toString());
        FunnyFace.display.setCurrent(infoForm);
      }

      reader.close();
      conn.close();
    } catch (SecurityException e) {
      infoForm.deleteAll();
      infoForm.append(new StringBuffer().append("Error - Exception:\n").append(e.toString()).append(" You need give the internet access permission whenever be asked!").toString());
      FunnyFace.display.setCurrent(infoForm);
    } catch (Exception e) {
      infoForm.deleteAll();
      infoForm.append(new StringBuffer().append("Error - Exception:\n").append(e.toString()).toString());
      FunnyFace.display.setCurrent(infoForm);
    }
  }

  public final void commandAction(Command cmd, Displayable disp) {
    if (cmd == backCommand) {
      FunnyFace.display.setCurrent(previous);
    } else if (cmd == abortCommand) {
      FunnyFace.display.setCurrent(rankList);
    } else if (cmd == List.SELECT_COMMAND || cmd == loadCommand) {
      // getSelectedIndex returns -1 when the list has no entries.
      selectedIndex = rankList.getSelectedIndex();
      // After a failed load, Abort shows the list empty and images is still null.
      if (selectedIndex < 0) {
        return;
      }
      String item = rankList.getString(selectedIndex);
      int paren = item.indexOf('(');
      // The name is the text before the first '(', matching how entries are built in loadRank.
      // It is taken on both paths, so the viewer and its vote get the entry selected now.
      selectedName = item.substring(0, paren).trim();
      // A null slot means the image is not yet fetched: the info form is shown while a separate
      // thread, handed this form, does the download.
      if (images[selectedIndex] == null) {
        infoForm.deleteAll();
        infoForm.append("Loading, please wait... \n");
        FunnyFace.display.setCurrent(infoForm);

        new Thread(new DownloadTask(this)).start();
      } else {
        PhotoCanvas viewer = new PhotoCanvas(1, rankList);
        viewer.showPhoto(images[selectedIndex], selectedName);
        FunnyFace.display.setCurrent(viewer);
      }
    }
  }

  /**
   * Accepts only a 200 response with a PNG or JPEG type and a positive length, then reads exactly
   * that many bytes in chunks of at most 1024; a length of 2500 is read as 1024, 1024 and 452. A
   * stream that ends early raises EOFException.
   */
  private byte[] downloadImage(String url) throws IOException {
    HttpConnection hc = null;
    DataInputStream dis = null;
    byte[] imageData = null;
    String type;

    try {
      hc = (HttpConnection) Connector.open(url);
      // Get the status information:
      int response = hc.getResponseCode();
      if (response != HttpConnection.HTTP_OK) {
        throw new IOException("HTTP Response Code = " + response);
      }

      // getLength returns -1 when the server sends no length, which the check below rejects.
      int contentLength = (int) hc.getLength();

      type = hc.getType();
      if (!type.equals("image/png") && !type.equals("image/jpeg")) {
        throw new IOException("Expecting image, received " + type);
      }
      if (contentLength <= 0) {
        throw new IOException("Content length is missing.");
      }

      dis = hc.openDataInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] chunk = new byte[1024];
      int remaining = contentLength;
      while (remaining > 0) {
        int n = dis.read(chunk, 0, Math.min(chunk.length, remaining));
        if (n < 0) {
          throw new EOFException();
        }
        out.write(chunk, 0, n);
        remaining -= n;
      }
      imageData = out.toByteArray();

    } finally {
      if (dis != null) {
        dis.close();
      }
      if (hc != null) {
        hc.close();
      }
    }
    return imageData;
  }

  static byte[] setImageData(RankForm form, byte[] data) {
    form.imageData = data;
    return data;
  }

  static String getBaseUrl(RankForm form) {
    return form.baseUrl;
  }

  static String getSelectedName(RankForm form) {
    return form.selectedName;
  }

  static byte[] download(RankForm form, String url) throws IOException {
    return form.downloadImage(url);
  }

  static Image setFaceImage(RankForm form, Image image) {
    form.faceImage = image;
    return image;
  }

  static byte[] getImageData(RankForm form) {
    return form.imageData;
  }

  static Image[] getImages(RankForm form) {
    return form.images;
  }

  static int getSelectedIndex(RankForm form) {
    return form.selectedIndex;
  }

  static Image getFaceImage(RankForm form) {
    return form.faceImage;
  }

  static List getRankList(RankForm form) {
    return form.rankList;
  }

  static Form getInfoForm(RankForm form) {
    return form.infoForm;
  }
}
