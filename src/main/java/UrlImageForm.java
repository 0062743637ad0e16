/*
 * Form where the user enters an image URL, which is fetched over HTTP by a UrlDownloadTask on its
 * own thread. The constructor builds an information form, may add a banner frame with an AdLink
 * command, and makes this form current. DnLoad checks the URL prefix before starting the download.
 * The static accessors let the task read and write the private image, bytes and information form.
 * download performs the HTTP request and accepts only a 200 response with PNG or JPEG content and
 * a positive length.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class UrlImageForm extends Form implements CommandListener {
	public UrlImageForm(Displayable parentScreen) {
		
		super("DnLoad Image:");
		previousScreen=parentScreen;

		urlName = new TextField(
			   "DownLoad photo from your web site, so that you can make a funny face on it",
			      "http://www.photo-server.example/FunnyFace/demo1.jpg",100,TextField.URL);
		//Message Form
		informationForm = new Form("INFO");
		informationForm.addCommand(abort);
		informationForm.setCommandListener(this);
		//banner ad
		String pid=ActivationManager.getPid(false);
		// A null banner means no banner image and no AdLink command are added.
		FunnyFace.activationBanner=ActivationManager.loadBanner(pid,0);
		if(FunnyFace.activationBanner!=null){
			append(FunnyFace.activationBanner.nextFrame());
			addCommand(adLink);				
		}
		addCommand(back);
		addCommand(down);
		append(urlName);
		this.setCommandListener(this);
        FunnyFace.display.setCurrent(this);
	}
	
	public void commandAction(Command c, Displayable d) {
		if (c == down) {
	        url=urlName.getString();
	        // The unchanged sample URL is swapped for demo<r>.jpg, with r taken from
	        // ActivationManager.randomInt(1,6).
	        if(url.equals("http://www.photo-server.example/FunnyFace/demo1.jpg")){
	        	int r=ActivationManager.randomInt(1,6);
	        	url="http://www.photo-server.example/FunnyFace/demo"+r+".jpg";	        		
	        }
	        // The prefix check ignores case; any other scheme shows a hint and starts no download.
	        if (url.toLowerCase().startsWith("http://")) {
	        	informationForm.deleteAll();
	            informationForm.append("Loading, please wait... \n");
	            FunnyFace.display.setCurrent(informationForm);
	            (new Thread(new UrlDownloadTask(this))).start();
	        }
	        else {
	        	informationForm.deleteAll();
	        	informationForm.append("Missing http:// ?");
	        	FunnyFace.display.setCurrent(informationForm);
	        }
		}
		else if (c == back) {
			FunnyFace.display.setCurrent(previousScreen);
		}
		else if (c == abort) {
			// Abort only switches back to this form; a download thread that is already running
			// continues and can still change the screen.
			FunnyFace.display.setCurrent(this);
		}
		else if (c == adLink) {
			try{				
				// Any failure in activation or in opening the banner's label as a URL is ignored,
				// and the application exits either way.
				ActivationManager.activate();
				FunnyFace.midlet.platformRequest(FunnyFace.activationBanner.label);
			}
			catch(Exception e){
			}
			FunnyFace.midlet.notifyDestroyed();
		}
	}	
	// Downloads a PNG or JPEG image and returns its bytes
    private byte[] download(String strUrl) throws IOException {
        HttpConnection httpConn = null;
        DataInputStream httpIn = null;
        try {
                // Open an HTTP Connection object
                httpConn = (HttpConnection)Connector.open(strUrl);
                
                // Reading the response code sends the request; any status other than 200 ends the
                // download with an IOException.
                int responseCode = httpConn.getResponseCode();
                // Check for successful connection
                if (responseCode != HttpConnection.HTTP_OK) {
                    throw new IOException("HTTP Response Code = " + responseCode);
                }
                
                // An unknown length comes back as -1, so total <= 0 is rejected below; this keeps
                // the buffer sized exactly to the content.
                int total = (int) httpConn.getLength();
                String type = httpConn.getType();
                // only PNG or JPEG content is accepted
                if (!type.equals("image/png") && !type.equals("image/jpeg")) {
                    throw new IOException("Expecting image, received " + type);
                }
                if (total <= 0) {
                    throw new IOException("Content length is missing.");
                }
                // Open the incoming byte stream
                httpIn = httpConn.openDataInputStream();
                byte[] raw = new byte[total];
                // readFully blocks until the buffer is full and throws an IOException if the
                // stream ends sooner.
                httpIn.readFully(raw);
                return raw;
        } finally {
            // Clean up
            if (httpIn != null) {
                httpIn.close();
            }
            if (httpConn != null) {
                httpConn.close();
            }
        }
    }

    /**
     * Each setter returns its argument, so the caller can store and reuse the value in one
     * expression.
     */
    static byte[] setImageData(UrlImageForm form, byte[] data) {
        form.imageData = data;
        return data;
    }

    static byte[] download(UrlImageForm form, String strUrl) throws IOException {
        return form.download(strUrl);
    }

    static Image setImage(UrlImageForm form, Image image) {
        form.image = image;
        return image;
    }

    static byte[] getImageData(UrlImageForm form) {
        return form.imageData;
    }

    static Image getImage(UrlImageForm form) {
        return form.image;
    }

    static Form getInformationForm(UrlImageForm form) {
        return form.informationForm;
    }

	
	private TextField urlName;
	private Command back = new Command("Back",Command.BACK,1);
	private Command down = new Command("DnLoad",Command.ITEM,2);	
	private Command abort = new Command("Abort",Command.OK,3);
	private Command adLink = new Command("AdLink",Command.ITEM,3);
	private Displayable previousScreen;
    private Image image;
    private byte[] imageData;
    private Form informationForm;
    /**
     * Package-visible because UrlDownloadTask reads it directly.
     */
    String url;
}
