/*
 * Lets the user upload a picture, encoded to PNG as soon as the form is built, by HTTP POST to a
 * fixed URL built from the file name, plus a share flag taken from a check box. Upload starts a
 * background UploadTask and returns at once to the caller's screen; uploadImage later shows the
 * server reply or the error on a shared info form, whose Abort also returns there. When the
 * license check does not report OK, an ad banner cached in FunnyFace.activationBanner is shown
 * with an AdLink command that opens its link and then ends the MIDlet. The static accessors expose
 * the info form, upload URL and image bytes to code in the same package.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class UploadForm extends Form implements CommandListener {

    private TextField uploadField;
    private Displayable returnScreen;
    private byte[] imageData;
    private Form infoForm;
    private String uploadUrl;
    private ChoiceGroup shareChoice;
    private boolean shareSelected;

    /**
     * Back and Abort both just return to returnScreen; Abort belongs to infoForm.
     */
    private Command backCommand = new Command("Back", Command.BACK, 1);
    private Command uploadCommand = new Command("UpLoad", Command.ITEM, 2); 
    private Command abortCommand = new Command("Abort", Command.OK, 3);
    private Command adLinkCommand = new Command("AdLink", Command.ITEM, 3);

    public UploadForm(Image pic, String fileName, Displayable mainForm) {

        super("UpLoad Image:");

        shareSelected = true;   

        returnScreen = mainForm;
        // Encoding happens once here, so a later upload sends these bytes even if the picture
        // changes.
        imageData = new PngEncoder(pic, false).encode();

        uploadUrl = "http://www.imagehost.example/FunnyFace/hup.php?ext=" + fileName;
        // Field is uneditable and capped at 100 characters; its text, not uploadUrl, is what the
        // upload command reads.
        uploadField = new TextField("UpLoad your funny image to server, so your friends or family can view it", uploadUrl, 100, TextField.URL | TextField.UNEDITABLE);

        Image[] shareIcons;
        shareIcons = new Image[1];  
        // If /on.png fails to load the icon stays null and the choice shows text only.
        try {
            shareIcons[0] = Image.createImage("/on.png"); 
        } catch (Exception e) {}   

        shareChoice = new ChoiceGroup("Share My Funny Image To Public:", Choice.MULTIPLE, new String[] {"Share"}, shareIcons);
  
        shareChoice.setSelectedIndex(0, true);

        infoForm = new Form("INFO");
        infoForm.addCommand(abortCommand);
        infoForm.setCommandListener(this);

        String adDataStr = ActivationManager.checkLicense(false);
        // Compares the check result by reference with the "OK" literal, so only that exact
        // constant suppresses the banner.
        if(FunnyFace.activationBanner == null && adDataStr != "OK") {
                // Ad info is parsed at most once and kept in FunnyFace.activationBanner for later forms.
                FunnyFace.activationBanner = ActivationManager.loadBanner(adDataStr, 0);
        }

        // Shows one frame of the cached banner; any UploadForm built while a banner is cached gets
        // the AdLink command.
        if(FunnyFace.activationBanner != null) {
                this.append(FunnyFace.activationBanner.nextFrame());
                this.addCommand(adLinkCommand);
        }

        addCommand(backCommand);
        addCommand(uploadCommand);
        append(uploadField);
        append(shareChoice);
       
        this.setCommandListener(this);

        // The form makes itself current on construction, so callers need not display it.
        FunnyFace.display.setCurrent(this);

    }

    public final void commandAction(Command cmd, Displayable scrn) {

        if (cmd == uploadCommand) {
            if (shareChoice.isSelected(0)) {
                shareSelected = true;
            } else {
                shareSelected = false;
            } 
            // The share flag is appended to the field's URL, for example "...hup.php?ext=a.png"
            // becomes "...hup.php?ext=a.png&s=true"; the URL from the constructor already contains
            // '?', so '&' is used.
            uploadUrl = uploadField.getString() + "&s=" + shareSelected;
            if (uploadUrl.toLowerCase().startsWith("http://")) {
                // Upload the image on a background thread
                new Thread(new UploadTask(this)).start();
                FunnyFace.display.setCurrent(returnScreen);
            } else {
                infoForm.deleteAll();
                infoForm.append("Missing http:// ?");
                FunnyFace.display.setCurrent(infoForm);
            }
            return;
        }
        if (cmd == backCommand) {
            FunnyFace.display.setCurrent(returnScreen);
            return;
        }
        if (cmd == abortCommand) {
            FunnyFace.display.setCurrent(returnScreen);
            return;
        }
	// Opens the banner's link and then calls notifyDestroyed2 on the host whether or not the
	// request threw.
	if (cmd == adLinkCommand) {
		try {
			ActivationManager.prepareAdLink();
			FunnyFace.midlet.platformRequest(FunnyFace.activationBanner.label);
        	} catch(Exception e) {}  
		((FunnyFace) FunnyFace.midlet).notifyDestroyed2();
	}
    }


    /**
     * POSTs the bytes as image/png with an explicit Content-Length, then reads the whole reply,
     * one byte to one char, into the info form. An I/O or permission failure is shown on the same
     * form instead.
     */
    public final void uploadImage(byte[] data, String uploadUrl) {

        try {
            HttpConnection conn = (HttpConnection) Connector.open(uploadUrl,
                                                                  Connector.READ_WRITE);
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            conn.setRequestProperty("Content-Type","image/png");
            conn.setRequestProperty("Content-Length",String.valueOf(data.length));
            OutputStream os = conn.openOutputStream();
            os.write(data);

            int rc;
            // Status codes other than 200 and 100 raise an IOException that the catch below shows.
            if ((rc = conn.getResponseCode()) != HttpConnection.HTTP_OK && rc != 100) { // a 100 response is accepted as well
                throw new IOException("HTTP response code: " + rc);
            }
            DataInputStream dis = conn.openDataInputStream();
            int ch;
            StringBuffer buf = new StringBuffer();
            while ( (ch = dis.read()) != -1 ) {
                buf.append((char)ch);
            }
            infoForm.deleteAll();
            infoForm.append(buf.toString());
            FunnyFace.display.setCurrent(infoForm);
            conn.close();

        } catch(IOException ex) {
            infoForm.deleteAll();
            infoForm.append("Error - Exception:\n" +
                            ex.toString());
            FunnyFace.display.setCurrent(infoForm);
        } catch(SecurityException sex) {
            infoForm.deleteAll();
            infoForm.append("Error - Exception:\n" +
                            sex.toString() + " " +
			    "You need give the internet access permission whenever be asked!");
            FunnyFace.display.setCurrent(infoForm);
        }
    }

    /**
     * Static package-level accessors read private state from a given form.
     */
    static Form getInfoForm(UploadForm form) {
        return form.infoForm;
    }

    static String getUploadName(UploadForm form) {
        return form.uploadUrl;
    }

    static byte[] getUploadData(UploadForm form) {
        return form.imageData;
    }
}
