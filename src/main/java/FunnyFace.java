/*
 * Runs the MIDlet: startApp hands control to the start-menu wrapper, whose Start calls old_con and
 * then old_sa. old_con creates the shared info form and starts the loading tune, and logs the
 * device's media support if that fails. old_sa obtains the Display and checks the license. A
 * result of "OK" or "TRIAL" opens the SplashCanvas at once; any other result is taken as a product
 * ID and shown on an activation form, where a correct code also opens the SplashCanvas. The static
 * display, player and log are shared with other classes, and showInfo reports the log on the info
 * form.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class FunnyFace extends MIDlet implements CommandListener, ItemCommandListener {

  private SplashCanvas gameCanvas;
  /**
   * Set in old_con so static code elsewhere can reach the running MIDlet.
   */
  public static MIDlet midlet;

  /**
   * Assigned in old_sa and set to null in destroyApp; screens elsewhere switch views through it,
   * so it is usable only between those calls.
   */
  public static Display display;
  public static Player player= null;
  private static Form infoForm;
  /**
   * Collects lines from appendLog; showInfo prints all of it ahead of each message.
   */
  private static StringBuffer log = new StringBuffer();

  private Form activationForm;
  private TextField codeField;
  private static String pid;
  /**
   * Loaded in old_sa only on the activation path; its label is the address the ad command opens.
   */
  public static ImageCycle activationBanner = null;

  private Command adCommand = new Command("AdLink", Command.ITEM, 2);
  private Command activateCommand = new Command("Activate", Command.ITEM, 2);
  private Command exitCommand = new Command("Exit", Command.EXIT, 1);

  /**
   * The start menu wraps the MIDlet: its Start runs old_con() and then old_sa().
   */
  public void startApp() {
    MobileRated.mr_startApp(this);
  }

  public void old_con() {
    midlet = this;
    infoForm = new Form("INFO");
    infoForm.addCommand(exitCommand);
    infoForm.setCommandListener(this);

    try {
      // The loading tune starts in old_con, before old_sa. If it fails, the device's
      // supported media types and protocols are logged so showInfo can report them.
      player = Manager.createPlayer(this.getClass().getResourceAsStream("/loading.mid"), "audio/midi");
      player.realize();
      player.prefetch();
      player.start();
    } catch(Exception e) {
      logSupportInfo();
      appendLog("In FunnyFace(): loadPlayer " + e.toString());
    }

  }

  public void old_sa() {
    display = Display.getDisplay(this);
    pid = ActivationManager.checkLicense(true);

    // Any result other than the two status strings is treated as the product ID: it is printed on
    // the form and later passed to expectedCode.
    if (pid == "OK" || pid == "TRIAL") {
      gameCanvas = new SplashCanvas(display);
      display.setCurrent(gameCanvas);
    } else {

      activationBanner = ActivationManager.loadBanner(pid, 0);
      activationForm = new Form("Activation");
      // With no banner, the form starts at the code field and the ad command is never attached.
      if (!(null == activationBanner)) {
        ImageItem imgItem = new ImageItem(null, activationBanner.nextFrame(), ImageItem.LAYOUT_CENTER, null, ImageItem.HYPERLINK);
        imgItem.setItemCommandListener(this);
        imgItem.setDefaultCommand(adCommand);
        activationForm.append(imgItem);
      }
      // Numeric field holding at most 8 characters; commandAction requires exactly 8.
      codeField = new TextField("Activation Code: ", "", 8, TextField.NUMERIC);
      activationForm.append(codeField);
      activationForm.append(new StringItem(null, "PID: " + pid + "\n"));
      activationForm.append("Like this product? Buy the activation code $1.99 from http://www.vendor.example");
      activationForm.addCommand(activateCommand);
      activationForm.addCommand(exitCommand);
      activationForm.setCommandListener(this);

      display.setCurrent(activationForm);
    }
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    display = null;
    System.gc();
  }

  /** Ends the MIDlet, as OK on the start menu's error screen asks. */
  public void destroyApp2(boolean unconditional) {
    destroyApp(unconditional);
    notifyDestroyed();
  }

  /** Leaves through the end menu, whose Exit ends the MIDlet. */
  public void notifyDestroyed2() {
    MobileRated.mr_notifyDestroyed();
  }

  public void commandAction(Command c, Item item) {
    if (c == adCommand) {
      try{
        ActivationManager.prepareAdLink();
        // Failures here are ignored, and the MIDlet ends whether or not the link opened.
        platformRequest(activationBanner.label);
      } catch (Exception e){
      }
      destroyApp(true);
      notifyDestroyed();
    }
  }

  public void commandAction(Command c, Displayable s) {
    if (c == activateCommand) {
      boolean b = false;
      Alert alert;
      // An alert set this way returns to the form after its 3-second timeout, so the user can
      // retry.
      if(codeField.size() != 8) {
          alert = new Alert("Activation Code", "Activation Code should be 8 digits", null, AlertType.ERROR);
          alert.setTimeout(3000);
          display.setCurrent(alert);
          return;
      }
      String src = codeField.getString();
      String dst = ActivationManager.expectedCode(pid);
      // Only an exact match is saved and unlocks the SplashCanvas; anything else shows a 2-second
      // error alert over the form.
      if (src.equals(dst)) {
        ActivationManager.saveActivation(pid, dst, 50);
        b = true;
      }
      if (b) {
        gameCanvas = new SplashCanvas(display);
        display.setCurrent(gameCanvas);
      } else {
        alert = new Alert("Activation Code", "Invalid activation code", null, AlertType.ERROR);
        alert.setTimeout(2000);
        display.setCurrent(alert);
      }
    } else if (c == exitCommand) {
       //destroyApp(false) should be invoked prior to notifyDestroyed().
      try {
         // player stays null when createPlayer failed in old_con; the empty catch absorbs that as
         // well as any stop error.
         player.stop();
      }
      catch (Exception e){
      }
      destroyApp(false);
      notifyDestroyed();
    }
  }

  private static void appendLog(String s) {
    log.append(s + "\n");
  }

  public static void showInfo(String info) {
    // Needs old_con and old_sa to have run, since both infoForm and display are used here.
    infoForm.deleteAll();
    infoForm.append(new StringBuffer().append(log.toString()).append("\n").append(info).toString());
    display.setCurrent(infoForm);
  }

  private static void logSupportInfo ()
  {
    String[] typeList = Manager.getSupportedContentTypes(null);
    String[] protocolList = Manager.getSupportedProtocols(null);

    appendLog("\nSupportedContentTypes:");
    for (int x=0;x < typeList.length; x++) {
        appendLog(typeList[x]);
    }

    appendLog("\nSupportedProtocols:");
    for (int x=0;x < protocolList.length ;x ++ ) {
        appendLog(protocolList[x]);
    }

    appendLog("\nStreamableContent:");
    appendLog (System.getProperty("streamable.contents"));
  }
}
