/*
 * Downloads the image named by the owner form's url on a background thread and stores both the raw
 * bytes and the decoded Image back on the form. On success, it opens a new FaceCanvas on that
 * image and calls initWarp after showing it. Any IOException, SecurityException or other exception
 * is written to the owner's information form, which then becomes current. For a SecurityException,
 * a hint about granting network permission is added.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

final class UrlDownloadTask implements Runnable {	
	private final UrlImageForm owner;
	UrlDownloadTask(UrlImageForm form) {
        owner = form;
    }
	public final void run() {
		try {
            UrlImageForm.setImageData(owner, UrlImageForm.download(owner, owner.url));
            // The Photo from the server, an instance of Image class
            UrlImageForm.setImage(owner, Image.createImage(UrlImageForm.getImageData(owner), 0, 
            		UrlImageForm.getImageData(owner).length));
            // The canvas takes the Image that was just stored on the form.
            FaceCanvas canvas = new FaceCanvas();
            canvas.sourceImage = UrlImageForm.getImage(owner);
            FunnyFace.display.setCurrent(canvas);
            canvas.initWarp();
		}
		catch (IOException ioe) {
        	UrlImageForm.getInformationForm(owner).deleteAll();
        	UrlImageForm.getInformationForm(owner).append("Error - IOException:\n" + ioe.toString());
        	FunnyFace.display.setCurrent(UrlImageForm.getInformationForm(owner));
        }
        catch (SecurityException se) {
        	UrlImageForm.getInformationForm(owner).deleteAll();
        	// A refused network permission surfaces here, so the message asks the user to allow
        	// access.
        	UrlImageForm.getInformationForm(owner).append("Error - Exception:\n" + se.toString()
        			+" You need give the internet access permission whenever be asked!");
        	FunnyFace.display.setCurrent(UrlImageForm.getInformationForm(owner));
        }
        catch (Exception se) {
        	UrlImageForm.getInformationForm(owner).deleteAll();
        	UrlImageForm.getInformationForm(owner).append("Error - Exception:\n" + se.toString());
        	FunnyFace.display.setCurrent(UrlImageForm.getInformationForm(owner));
        }
	}
	
}
