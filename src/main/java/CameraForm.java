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
			  encodingList.append(encodings.substring(oldEnsPos + 9, newEnsPos), null);
			  oldEnsPos = newEnsPos + 1;
		  }		  
		  encodingList.append(encodings.substring(oldEnsPos + 9), null);
	  }  
	  else {
		  encodingList.append("default", null);
	  }
	  
	  initCamera = this;
	  encodingList.addCommand(go);
	  encodingList.addCommand(back);
	  encodingList.setCommandListener(this);
	  FunnyFace.display.setCurrent(encodingList);

	  //Camera Form
	  addCommand(capture);
	  addCommand(stop);
	  setCommandListener(this);
  }
  public void commandAction(Command c, Displayable d){
	  if (c == stop) {
		  try {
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
		  FunnyFace.display.setCurrent(informationForm);
		  (new Thread(new CaptureTask(this))).start();
	  }
	  else if (c == ok) {
		  FunnyFace.display.setCurrent(previousScreen);
	  }
	  else if ((c == List.SELECT_COMMAND) || (c == go)) {
		  encoding = encodingList.getString(encodingList.getSelectedIndex());
		  this.setTitle(encoding);
		  CameraForm lm = this;
		  try
		  {		  
			  try {
				  lm.player = Manager.createPlayer("capture://image");
			  }
			  catch (Exception e) {
				  lm.player = Manager.createPlayer("capture://video");
			  }

			  lm.player.realize();
		  
			  lm.videoControl = (VideoControl) lm.player.getControl("VideoControl");
			  if (lm.videoControl != null) {
				  Item videoItem = (Item) lm.videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
				  lm.append(videoItem);          
			  	  lm.videoControl.setDisplaySize(lm.getWidth(), lm.getHeight()); 
			  	  lm.videoControl.setVisible(true);
			  }

			  lm.player.start();
		      FunnyFace.display.setCurrent(initCamera);
		  }
		  catch (MediaException me) {
			  lm.informationForm.deleteAll();
			  lm.informationForm.append("Error - MediaException:\n" + me.toString());
		      FunnyFace.display.setCurrent(lm.informationForm);
		  }
		  catch (Exception e) {
			  lm.informationForm.deleteAll();
			  lm.informationForm.append("Error: no camera? - Exception:\n" + e.toString());
			  FunnyFace.display.setCurrent(lm.informationForm);
		  }
	  }
	  else if (c == back) {
		  FunnyFace.display.setCurrent(previousScreen);
	  }  
  } 
  static void captureImage(CameraForm lm) {	
	  try
	  {
		  lm.encoding.toLowerCase().indexOf("png");
		  if (lm.encoding.equals("default"))
			 lm.snapshotBytes = lm.videoControl.getSnapshot(null);
		  else
			 lm.snapshotBytes = lm.videoControl.getSnapshot("encoding=" + lm.encoding);
		  
		  // The snapshot object, an instance of Image class
		  lm.snapshot = Image.createImage(lm.snapshotBytes, 0, lm.snapshotBytes.length);
		  lm.player.stop();
		  lm.player.close();
		  FaceCanvas lc = new FaceCanvas();
		  lc.sourceImage = lm.snapshot;
		  FunnyFace.display.setCurrent(lc);
		  lc.initWarp();
	  }
	  catch (Exception e) {
		  lm.informationForm.deleteAll();
		  lm.informationForm.append("Error: in captureImage - Exception:\n" + e.toString());
	      FunnyFace.display.setCurrent(lm.informationForm);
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
  private Form initCamera;
  private List encodingList;
  private String encoding;
}
