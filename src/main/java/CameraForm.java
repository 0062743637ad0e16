/*
 * Lets the user pick a snapshot encoding, shows a live camera viewfinder, then turns a captured
 * frame into an Image for a new FaceCanvas. The constructor fills the encoding list from the
 * "video.snapshot.encodings" system property and shows it first. Choosing an encoding creates and
 * starts the Player and shows this form with the video item. Capture shows a wait message and
 * starts a CaptureTask on a new thread. captureImage reads the snapshot through the shared
 * videoControl and encoding fields, then closes the player and hands the image to FaceCanvas. Any
 * failure is reported on informationForm, whose Ok returns to the previous screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraForm extends Form implements CommandListener {
  public CameraForm(Displayable parent) {      	  
	  super("Camera - ");

	  previousScreen = parent;

	  //Message Form
	  informationForm = new Form ("INFO");
	  informationForm.addCommand(ok);
	  informationForm.setCommandListener(this);

	  //encoding list
	  encodingList = new List("Select Encoding", List.IMPLICIT);
	  String encodings = System.getProperty("video.snapshot.encodings");
	  //parser encodings
	  if (encodings != null) {
		  int oldEnsPos = 0;		  
		  int newEnsPos;
		  while ((newEnsPos = encodings.indexOf(" ", oldEnsPos)) != -1) {
			  // The property holds space-separated tokens; the first 9 characters of each token
			  // are skipped, so "encoding=jpeg encoding=png" yields the list entries "jpeg" and
			  // "png".
			  encodingList.append(encodings.substring(oldEnsPos + 9, newEnsPos), null);
			  oldEnsPos = newEnsPos + 1;
		  }		  
		  // The text after the last space is the final token and is not followed by a space, so it
		  // is appended after the loop.
		  encodingList.append(encodings.substring(oldEnsPos + 9), null);
	  }  
	  else {
		  // Without the property there is one entry, "default", which captureImage maps to
		  // getSnapshot(null).
		  encodingList.append("default", null);
	  }
	  
	  encodingList.addCommand(go);
	  encodingList.addCommand(back);
	  encodingList.setCommandListener(this);
	  // The encoding list is shown before this form; this form only becomes current once a player
	  // has started.
	  FunnyFace.display.setCurrent(encodingList);

	  //Camera Form
	  addCommand(capture);
	  addCommand(stop);
	  setCommandListener(this);
  }
  public void commandAction(Command c, Displayable d){
	  if (c == stop) {
		  try {
			  // If no encoding was ever chosen, player is still null, and the resulting exception
			  // is shown on the information form.
			  player.stop();
			  player.close();
			  FunnyFace.display.setCurrent(previousScreen);
		  }
		  catch (Exception e) {
			  informationForm.deleteAll();
			  informationForm.append("Error - Exception:\n" + e.toString());
		      FunnyFace.display.setCurrent(informationForm);
		  }		  
	  }
	  else if (c == capture) {
		  informationForm.deleteAll();
		  informationForm.append("Capturing, please wait... \n");
		  // The wait message stays on screen while the capture runs off the event thread.
		  FunnyFace.display.setCurrent(informationForm);
		  (new Thread(new CaptureTask(this))).start();
	  }
	  else if (c == ok) {
		  FunnyFace.display.setCurrent(previousScreen);
	  }
	  else if ((c == List.SELECT_COMMAND) || (c == go)) {
		  // The chosen name becomes both the form title and the encoding that captureImage passes
		  // to getSnapshot.
		  encoding = encodingList.getString(encodingList.getSelectedIndex());
		  this.setTitle(encoding);
		  try
		  {		  
			  try {
				  player = Manager.createPlayer("capture://image");
			  }
			  catch (Exception e) {
				  player = Manager.createPlayer("capture://video");
			  }

			  player.realize();
		  
			  // When no VideoControl is present, no viewfinder item is added, and a later capture
			  // fails into the error form because captureImage reads videoControl.
			  videoControl = (VideoControl) player.getControl("VideoControl");
			  if (videoControl != null) {
				  Item videoItem = (Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
				  append(videoItem);          
			  	  videoControl.setDisplaySize(getWidth(), getHeight()); 
			  	  videoControl.setVisible(true);
			  }

			  player.start();
		      FunnyFace.display.setCurrent(this);
		  }
		  catch (MediaException me) {
			  informationForm.deleteAll();
			  informationForm.append("Error - MediaException:\n" + me.toString());
		      FunnyFace.display.setCurrent(informationForm);
		  }
		  catch (Exception e) {
			  informationForm.deleteAll();
			  informationForm.append("Error: no camera? - Exception:\n" + e.toString());
			  FunnyFace.display.setCurrent(informationForm);
		  }
	  }
	  else if (c == back) {
		  FunnyFace.display.setCurrent(previousScreen);
	  }  
  } 
  static void captureImage(CameraForm form) {	
	  try
	  {
		  // "default" asks for the platform's default snapshot format; any other name rebuilds the
		  // "encoding=" token that the constructor stripped.
		  if (form.encoding.equals("default"))
			 form.snapshotBytes = form.videoControl.getSnapshot(null);
		  else
			 form.snapshotBytes = form.videoControl.getSnapshot("encoding=" + form.encoding);
		  
		  // The snapshot object, an instance of Image class
		  form.snapshot = Image.createImage(form.snapshotBytes, 0, form.snapshotBytes.length);
		  // The player is stopped and closed only after the snapshot bytes have decoded into an
		  // Image.
		  form.player.stop();
		  form.player.close();
		  FaceCanvas canvas = new FaceCanvas();
		  canvas.sourceImage = form.snapshot;
		  FunnyFace.display.setCurrent(canvas);
		  canvas.initWarp();
	  }
	  catch (Exception e) {
		  form.informationForm.deleteAll();
		  form.informationForm.append("Error: in captureImage - Exception:\n" + e.toString());
	      FunnyFace.display.setCurrent(form.informationForm);
	  }
  }
  private Player player;
  private VideoControl videoControl;
  private Command capture = new Command("Capture",Command.ITEM,1);
  private Command stop = new Command("Stop",Command.BACK,1);
  private Command ok = new Command("Ok", Command.OK, 3);
  private Command back = new Command("Back",Command.BACK,1);
  private Command go = new Command("Go",Command.BACK,2);
  private Displayable previousScreen;
  private Form informationForm;
  private Image snapshot;
  private byte []snapshotBytes;
  private List encodingList;
  private String encoding;
}
