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

public final class DownloadForm extends Form  implements CommandListener {

	private Command backCommand = new Command("Back", Command.BACK, 1);
	private Command downloadCommand = new Command("DnLoad", Command.ITEM, 2);
    private Command abortCommand = new Command("Abort", Command.OK, 3);
    private Command adLinkCommand = new Command("AdLink", Command.ITEM, 3);	
    
	private Form statusForm;
	private TextField urlField;
	private Image image;
	private Displayable previous;
	private byte imageData[];
	
	String url;
	
	/**
	 * Building the form also makes it the current display, so constructing one is enough to show
	 * it.
	 */
	public DownloadForm(Displayable previous)
	{
		super("DnLoad Image:");
		this.previous = previous;
	    this.urlField = new TextField("DownLoad photo from your web site, so that you can make a funny face on it",
	    		"http://www.photovote.example/FunnyFace/demo1.jpg", 100, TextField.URL);
	    
		statusForm = new Form("INFO");
		statusForm.addCommand(abortCommand);
		statusForm.setCommandListener(this);
		
	    String adStatus = ActivationManager.checkLicense(false);
	    // The banner sits in a static field of FunnyFace, so once loaded it is reused by every
	    // later form and canvas.
	    if(FunnyFace.activationBanner == null && adStatus!="OK")
	    	FunnyFace.activationBanner = ActivationManager.loadBanner(adStatus, 0);
	    
		if(FunnyFace.activationBanner != null) {
			this.append(FunnyFace.activationBanner.nextFrame()); //append ad image
			this.addCommand(adLinkCommand);
		}	    

		this.addCommand(backCommand);
	    this.addCommand(downloadCommand);
	    this.append(urlField);
	    this.setCommandListener(this);
		
		FunnyFace.display.setCurrent(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == downloadCommand) {
			url = urlField.getString();
			if(url.equals("http://www.photovote.example/FunnyFace/demo1.jpg")) {
			    // the default URL is replaced by a random demo image
			    int r = ActivationManager.randomInt(1, 6);
			    url = "http://www.photovote.example/FunnyFace/demo" +r+".jpg";					    			    				
			}
			if(url.toLowerCase().startsWith("http://")) {
		    	statusForm.deleteAll();
		    	statusForm.append("Loading, please wait... \n");
		        FunnyFace.display.setCurrent(statusForm);		    	
		    	// The fetch blocks, so it runs on its own thread and commandAction returns at
		    	// once.
		    	Thread t = new Thread(new ImageLoader(this));
		    	t.start();
	    	} else {
	    		statusForm.deleteAll();
	            statusForm.append("Missing http:// ?");
	            FunnyFace.display.setCurrent(statusForm);
	    	}
	    }
	    else if (c == backCommand) {
            FunnyFace.display.setCurrent(previous);	
	    }
	    else if (c == abortCommand) {
		    // Abort only switches back to this form and does not stop a loader thread already
		    // started.
		    FunnyFace.display.setCurrent(this);
	    }
	    else if (c == adLinkCommand) {
			// Exceptions from the platform request are ignored, and notifyDestroyed2 is called
			// either way.
			try
			{
				ActivationManager.prepareAdLink();
				FunnyFace.midlet.platformRequest(FunnyFace.activationBanner.label);
			}
			catch (Exception e) { }
			((FunnyFace)FunnyFace.midlet).notifyDestroyed2();
		}	    
	}
	
	/**
	 * Accepts only a 200 response with a PNG or JPEG content type and a positive length, and reads
	 * exactly that many bytes.
	 */
	private byte[] downloadImage(String url) throws IOException {
	    HttpConnection conn = null;
	    DataInputStream in = null;
	    try {
	        conn = (HttpConnection)Connector.open(url);
	        int status = conn.getResponseCode();
	        if (status != HttpConnection.HTTP_OK){
	            throw new IOException("HTTP Response Code = " + status);
	        }
	        int length = (int)conn.getLength();
	        String type = conn.getType();
	        if (!(type.equals("image/png") || type.equals("image/jpeg"))){
	            throw new IOException("Expecting image, received " + type);
	        }
	        // getLength gives -1 when the server sends no length, so such responses are rejected
	        // here rather than read in chunks.
	        if (length <= 0){
	            throw new IOException("Content length is missing.");
	        }
	        in = conn.openDataInputStream();
	        byte [] imageData = new byte[length];
            // readFully fills the whole array or throws EOFException if the stream ends early.
            in.readFully(imageData);
	        return imageData;
	    } finally {
	        // Runs on success and on every thrown IOException, closing the stream before the
	        // connection.
	        if (in != null){
	            in.close();
	        }
	        if (conn != null){
	            conn.close();
	        }
	    }
	}	

	static byte[] download(DownloadForm form, String url) throws IOException {
		return form.downloadImage(url);
	}

	static Form getStatusForm(DownloadForm form) {
		return form.statusForm;
	}
}
