/*
 * Shows a picture scaled to the screen width and lets the user warp it, either by a click-drag
 * with a cursor moved by keys or pointer, or, once exactly one face is found, through a cycle of
 * fifteen preset warps built from face landmarks. initWarp must run first: it loads and scales the
 * picture, fills the pixel buffers, enables painting and starts FilterTask on its own thread,
 * after which onFaceDetected reads the detector's results. Each warp hands previousData as input
 * and currentData as output to a Warper thread, and showWarpResult then rebuilds the displayed
 * image from currentData. The same two arrays are swapped for every manual warp and for undo, so
 * the order of swaps decides which picture is shown.
 */
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

/**
 * Listens for commands on its own menu and on the help form, and for the default command of the
 * banner image item on that form.
 */
public final class FaceCanvas extends Canvas implements CommandListener, ItemCommandListener {
	/**
	 * Used once, to run LogoTask after delayTime.
	 */
	private Timer timer=new Timer();
	/**
	 * Cleared by the first key press or touch; after that, paint and slideInLogo no longer draw
	 * the banner.
	 */
	private boolean showLogo=true; 
	/**
	 * Delay in milliseconds before LogoTask runs, so 5000 is five seconds.
	 */
	private int delayTime=5000; 
	/**
	 * Top edge of the banner; slideInLogo moves it from minus the banner height up to -1.
	 */
	private int animationY=0;
	/**
	 * Shared detector whose faces array holds four ints per face: left, top and two values that
	 * paint uses as width and height and onFaceDetected divides by 100 as scale factors.
	 */
	public static FaceDetector detector = null;
	public static int versionMajor;
	public static int versionMinor;
	/** Size of the splash screen, set by LoaderTask. */
	static int width, height;

	/**
	 * Cursor position in canvas coordinates; the key handlers clamp it to 0..getWidth() and
	 * 0..getHeight(), both ends included.
	 */
	private int cursorX, cursorY;
	/**
	 * Start of the drag line that paint draws while draggingMouse is set.
	 */
	private int startX, startY;
	private boolean draggingMouse = false; // mouse click-drag mode
	/**
	 * Loaded from /hand.png in initWarp; stays null if that load throws.
	 */
	private Image cursor;
	/**
	 * Cleared by showWarpResult, so a finished warp is shown without the cursor until the next
	 * input.
	 */
	private boolean drawCursor = true;

	/**
	 * ARGB pixel buffers of imgWidth*imgHeight ints; a warp reads previousData and writes
	 * currentData, and undo swaps them.
	 */
	private int[] currentData, previousData;
	private int imgWidth, imgHeight;
	/**
	 * The image paint draws; it is replaced by undo, reset and showWarpResult.
	 */
	private Image displayImage;
	/**
	 * Copy of the scaled, unwarped picture; reset and every auto warp reload pixels from it.
	 */
	private Image originalImage;
	private boolean faceDetected = false;
	/**
	 * Index of the bundled picture, passed to LandmarkSet; stays 0 when sourceImage was already
	 * set before initWarp.
	 */
	private int currentImageIdx;
	/**
	 * When set before initWarp, this picture is used instead of a randomly chosen bundled one.
	 */
	public static Image  sourceImage;

	/**
	 * Stays null unless onFaceDetected found exactly one face; key 3 does nothing while it is
	 * null.
	 */
	private LandmarkSet face = null;

	/**
	 * Most recent warp thread; its isAlive check keeps undo and auto warp away from the buffers
	 * while it runs.
	 */
	private Warper warper = null;
	/**
	 * Set when a click-drag starts and cleared by warpTo; while null, warpTo does nothing.
	 */
	private Point dragStart = null;
	/**
	 * Flipped by each undo to choose between the "Undo" and "Redo" status texts.
	 */
	private boolean isUndone = false;
	private int testMode = 0;
	private int catIdx = 0; // index of the next auto warp, 0 to 14

	/**
	 * Only the length of this array is used, to wrap catIdx; its 15 entries match the 15 auto warp
	 * cases.
	 */
	private String[] shortNames = {
			"B-Head", "F-Face", "B-Nose", "O-Mouth", "S-Chin", "L-Nose", "S-Nose",
			"W-Mouth", "N-Mouth", "Smile", "UnHappy", "S-Nose", "L-Eye",
			"S-Eye", "N-Head" };
	/**
	 * Indexed by catIdx, the name of the warp just finished is shown as status text.
	 */
	private String[] categoryNames = { "Big Head", "Fat Face", "Big Nose",
			"Open Mouth", "Sharp Chin", "Long Nose", "Short Nose",
			"Wide Mouth", "Narrow Mouth", "Smile", "UnHappy", "Small Nose",
			"Long Eye", "Small Eye", "Narrow Head" };

	/**
	 * Copy of the scaled pixels, handed out through getFrame.
	 */
	private RgbImage canvasPixelBuffer = null;
	/**
	 * Collects every log line; key # shows the collected text.
	 */
	private StringBuffer sbLog = new StringBuffer();

	private int faceCount = 0;
	/**
	 * Set when exactly one face is found; any key or touch clears it and hides the face
	 * rectangles.
	 */
	private boolean faceFrameDisplay = false;
	/**
	 * Default command of the banner image item on the help form.
	 */
	private Command COMMAND_ADLINKFORIMAGE = new Command("AdLink",Command.BACK,1);
    /**
     * Returns from the help form to this canvas.
     */
    private Command COMMAND_PAINTERBACK = new Command("Back", Command.ITEM, 1); 
	private Command COMMAND_ADLINK = new Command("AdLink",Command.SCREEN,2);
	private Command COMMAND_UPLOAD = new Command("UpLoad",Command.SCREEN,2);
	private Command COMMAND_DOWNLOAD = new Command("DnLoad",Command.SCREEN,2);
	private Command COMMAND_SNAPSHOT = new Command("SnapShot",Command.SCREEN,2);
	private Command COMMAND_HELP = new Command("Help",Command.SCREEN,2);
	private Command COMMAND_VIEWRANK = new Command("ViewRank",Command.SCREEN,2);  
	/**
	 * paint draws nothing until initWarp sets this.
	 */
	private boolean startMode = false;
	private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,Font.SIZE_SMALL);
	private String statusText = "";
	/**
	 * Height in pixels of the white status strip at the bottom of the screen.
	 */
	private int statusHeight = 10;
	/**
	 * Pixels the cursor moves per key press or key repeat.
	 */
	private int cursorStep = 3;
	  
	public FaceCanvas() {
		setFullScreenMode(true);
		 //if no AdLink, retrieve one 
        String errcode;
        // A banner is loaded only when the license check result is not "OK" and no banner exists
        // yet; the menu entry for it is added only if a banner is then present.
        if( (errcode=ActivationManager.checkLicense(false)) != "OK"){
            if(FunnyFace.activationBanner == null)
                FunnyFace.activationBanner = ActivationManager.loadBanner(errcode,0);
        }
        // If AdLink Not able to provide, delete AdLink Command in Canvas
        if(FunnyFace.activationBanner != null)
            addCommand(COMMAND_ADLINK);  
		
		// These commands are always added, and commandAction dispatches on them.
		addCommand(COMMAND_UPLOAD);
		addCommand(COMMAND_DOWNLOAD);
		addCommand(COMMAND_SNAPSHOT);
		addCommand(COMMAND_VIEWRANK);
		addCommand(COMMAND_HELP);
		
		setCommandListener( this ); 
	}

	/** Loads and scales the image, then starts face detection in a separate thread. */
	public final void initWarp() {
		// The cursor starts in the centre of the screen.
		cursorX = getWidth() / 2;
		cursorY = getHeight() / 2;
        try{
            cursor = Image.createImage("/hand.png");
		}catch(Exception e){} 	
        
        // Bundled pictures; one is chosen by a random index when no picture was supplied.
        String imageFiles[] ={"/mm.jpg","/ff.jpg","/test1.jpg","/test2.jpg","/test3.jpg","/test4.jpg","/test5.jpg","/test6.jpg"};
		if( sourceImage == null ) {
            currentImageIdx = ActivationManager.randomInt(0, (imageFiles.length-1)); 
            try{ 
                sourceImage = Image.createImage(imageFiles[currentImageIdx]);  
            }catch(Exception e){}            	        
		}

        // Target width is the screen width and the height keeps the aspect ratio, e.g. a 640x480
        // picture on a 240-wide screen gives 240x180.
        int dw = getWidth(); 
        int dh = sourceImage.getHeight() * dw / sourceImage.getWidth();
        Image src = sourceImage;
        int w = src.getWidth();
		int h = src.getHeight();

		// create an empty, horizontally scaled image, one column at a time
		Image image = Image.createImage(dw, h);
		Graphics g = image.getGraphics();
		// Source pixels per target column in 16.16 fixed point, starting at half a step; for w=640
		// and dw=240 the step is 174762, pos starts at 87381, so column 0 samples source column 1
		// and column 1 samples column 3.
		int step = (w << 16) / dw;
		int pos = step / 2;
		for (int k2 = 0; k2 < dw; k2++) {
			// Clipping to one column and drawing the whole picture shifted left by pos>>16 copies
			// exactly that source column into column k2.
			g.setClip(k2, 0, 1, h);
			g.drawImage(src, k2 - (pos >> 16), 0, Graphics.LEFT
					| Graphics.TOP);
			pos += step;
		}

		// vertically scaling image that is created above, one row at a time
		Image image1 = Image.createImage(dw, dh);
		g = image1.getGraphics();
		// The same sampling is repeated on rows, reading from the horizontally scaled intermediate
		// image.
		step = (h << 16) / dh;
		pos = step / 2;
		for (int k2 = 0; k2 < dh; k2++) {
			g.setClip(0, k2, dw, 1);
			g.drawImage(image, 0, k2 - (pos >> 16), Graphics.LEFT
					| Graphics.TOP);
			pos += step;
		}
        displayImage = image1;

        // Immutable copy kept for reset and auto warps, so later changes to displayImage never
        // reach it.
        originalImage = Image.createImage(displayImage);
        imgWidth = displayImage.getWidth();
		imgHeight = displayImage.getHeight();
		
        log(versionMajor+"X"+versionMinor+"-"+getWidth()+"X"+getHeight()+" bm: "+sourceImage.getWidth()+"X"+sourceImage.getHeight()+" scale: "+dw+"X"+dh+" mImage: "+imgWidth+"X"+imgHeight);
        
		// previousData stays all zero until the first warp or swap fills it.
		currentData = new int[imgWidth * imgHeight];
		previousData = new int[imgWidth * imgHeight];

		displayImage.getRGB(currentData, 0, imgWidth, 0, 0, imgWidth, imgHeight);
		canvasPixelBuffer = new RgbImage(displayImage.getWidth(), displayImage.getHeight());
		displayImage.getRGB(canvasPixelBuffer.pixels, 0, canvasPixelBuffer.width, 0, 0, canvasPixelBuffer.width, canvasPixelBuffer.height);
        // Free memory is logged before and after asking for garbage collection.
        log("FMB: "+Runtime.getRuntime().freeMemory()/1024+"KB");
        System.gc();
        Runtime.getRuntime().gc();
        log("FMA: "+Runtime.getRuntime().freeMemory()/1024+"KB");
        
		// detector must already be assigned before initWarp runs.
		detector.canvas = this;
		statusText = "Detecting...";
		// Painting starts only now that displayImage and the buffers exist.
		startMode = true;
		new Thread(new FilterTask(this)).start();
        //AdLink
        try{
            // LogoTask runs once after delayTime; a scheduling failure is only logged.
            timer.schedule(new LogoTask(this, null),delayTime);
        }catch(Exception ex){ 
            log("drhu:"+ex.toString());
        }        
	}
 
    /**
     * Reached from the banner image on the help form: the banner's label is handed to the
     * platform, and the app ends through notifyDestroyed2 even when that request throws.
     */
    public final void commandAction(Command c,Item item){
	    if (c == COMMAND_ADLINKFORIMAGE) { 
			//AdLink for image
			try {
                ActivationManager.prepareAdLink();
				FunnyFace.midlet.platformRequest(FunnyFace.activationBanner.label);
			} catch (Exception e) {
			}
			((FunnyFace)FunnyFace.midlet).notifyDestroyed2();			
        }	
    } 

	/**
	 * Same sequence as the banner item handler, used for menu commands: prepare, open the banner
	 * label, then end the app.
	 */
	private static void openAdLinkUrl(){
        try {
            ActivationManager.prepareAdLink();
			FunnyFace.midlet.platformRequest(FunnyFace.activationBanner.label);
        } catch (Exception e) {
        }
		((FunnyFace)FunnyFace.midlet).notifyDestroyed2();		 
    } 
    /**
     * Builds a form with the banner as a hyperlink item when one exists, usage text and the key
     * list; its Back command returns to this canvas through commandAction.
     */
    private void helpScreen(){
        Form form = new Form("Help");
        if(FunnyFace.activationBanner != null){
            ImageItem item = new ImageItem(null,FunnyFace.activationBanner.nextFrame(),ImageItem.LAYOUT_CENTER,null,ImageItem.HYPERLINK);
            item.setItemCommandListener(this);
            item.setDefaultCommand(COMMAND_ADLINKFORIMAGE);
            form.append(item);
        }
        String helpString =
            "Move mouse to start point and press 'Send' or 5 key (ClickDrag Mode), move mouse to end point,"+ 
            " click 'Send' or 5 key again to warp. If single face be detected, then press 3 key for the 15 auto warp feature (big head, fat face, etc)."+ 
            "\n";
        form.append(helpString);
        form.append(new StringItem(null,"Key Instruction:\n")); 
        form.append(new StringItem(null,"Central Pad Key \u29c8 or L-R Selection Key: Menu\n"));
        form.append(new StringItem(null,"Navigation Key \u2190\u2191\u2192\u2193: Move Mouse\n")); 
        form.append(new StringItem(null,"Send Key: ClickDrag Mode\n"));
        form.append(new StringItem(null,"1: Undo/Redo\n"));
        form.append(new StringItem(null,"2: Mouse Up\u2191\n"));
        form.append(new StringItem(null,"3: AutoWarp\n"));
        form.append(new StringItem(null,"4: Mouse Left\u2190\n"));
        form.append(new StringItem(null,"5: ClickDrag Mode\n"));
        form.append(new StringItem(null,"6: Mouse Right\u2192\n"));
        form.append(new StringItem(null,"7: Reset\n"));
        form.append(new StringItem(null,"8: Mouse Down\u2193\n"));
        form.append(new StringItem(null,"9: Exit\n"));
        form.append(new StringItem(null,"#: Debug"));
        form.addCommand(COMMAND_PAINTERBACK);
        form.setCommandListener(this); 
        FunnyFace.display.setCurrent(form);
    }

	/**
	 * The upload, download, snapshot and rank forms each receive this canvas.
	 */
	public final void commandAction(Command command, Displayable disp) {
        if(command == COMMAND_HELP){
            helpScreen();
        }else if(command == COMMAND_ADLINK)
            openAdLinkUrl();        
		else if (command == COMMAND_UPLOAD) {
			new UploadForm(displayImage, ".png", this);
		} 
		else if (command == COMMAND_DOWNLOAD) {
			new DownloadForm(this);
		}
		else if (command == COMMAND_SNAPSHOT) {
			new CameraForm(this);
		}
		else if (command == COMMAND_PAINTERBACK) {
			FunnyFace.display.setCurrent(this);
		} 
        else if(command == COMMAND_ADLINKFORIMAGE)
            openAdLinkUrl();      
		else if (command == COMMAND_VIEWRANK) {
			new RankForm(this);
		}
	}

	// called after face detection, updates the UI only
	public final void onFaceDetected() {
		// Four ints per face, so for example a 12-element array means three faces.
		int n = detector.faces.length / 4;
		if (n == 0)
			statusText = "No face detected.";
		else
			statusText = n + " face detected.";
		log("numFaces=" + n);

		// A LandmarkSet is built only for exactly one face. Otherwise face stays null and key 3
		// returns without warping.
		if (n == 1) {
			FaceRect faceRect = new FaceRect();
			faceRect.left = detector.faces[0];
			faceRect.top = detector.faces[1];
			faceRect.scaleX = detector.faces[2];
			faceRect.scaleY = detector.faces[3];
			log("[" + faceRect.left + ", " + faceRect.top + ", "
					+ faceRect.scaleX + ", " + faceRect.scaleY + "]");
			face = new LandmarkSet(currentImageIdx);
			// Scale factors are stored as percent, so 150 becomes 1.5; the landmarks are scaled
			// before translate moves them to the face's top left corner.
			face.scale(faceRect.scaleX / 100.0, faceRect.scaleY / 100.0);

			face.translate(faceRect.left, faceRect.top);
            faceFrameDisplay = true;  
			
		} else {
			// Shown both when no face and when several faces are found.
			Alert alert = new Alert("Info:", "No single face be detected. Auto warp feature is disabled!", null, AlertType.INFO);
            alert.setTimeout(3000);
            FunnyFace.display.setCurrent(alert);
		}

		repaint();
	}

	/**
	 * Layers are drawn in order: white background, picture, status strip, banner, face rectangles,
	 * cursor, drag line, so later ones cover earlier ones; any exception is only logged.
	 */
	protected final void paint(Graphics g) {
		try {
            if( !startMode ) return;
			g.setColor(0xffffff); //white
			g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(),
					g.getClipHeight());
			g.drawImage(displayImage, 0, 0, 0);

			// display status text
			if (!statusText.equals("")) {
				// The strip is cleared before drawing, so a shorter text leaves no trace of the
				// old one.
				g.setColor(0xffffff);
				g.fillRect(0, getHeight() - statusHeight, g.getClipWidth(),
						statusHeight);
				g.setFont(font);
				g.setColor(0xff0000);
				// Anchored bottom-centre at the screen's bottom edge.
				g.drawString(statusText, (getWidth()/2), getHeight(), Graphics.BOTTOM
						| Graphics.HCENTER);
			}

            //anim load
            if(FunnyFace.activationBanner != null && showLogo)
                g.drawImage(FunnyFace.activationBanner.nextFrame(), getWidth()/2, animationY, Graphics.HCENTER | Graphics.TOP);
             
			// draw rect around face
			if (faceFrameDisplay) {
				if (detector != null && detector.faces != null) {
					int x, y, w, h;
					g.setColor(0x0000ff);
					int n = detector.faces.length / 4;
					for (int i = 0; i < n; i++) {
						// Each rectangle is drawn 5 pixels narrower on both the left and right
						// side, e.g. left 40 and width 100 gives x 45 and width 90.
						x = detector.faces[i * 4] + 5;
						y = detector.faces[i * 4 + 1];
						w = detector.faces[i * 4 + 2] - 2 * 5;
						h = detector.faces[i * 4 + 3];
						g.drawRect(x, y, w, h);
					}
				}
			}

			// show mouse cursor
			if (drawCursor){
				// The cursor image is drawn 5 pixels left of and 2 pixels above the cursor point.
				g.drawImage(cursor, cursorX - 5, cursorY - 2, 0);
            }

			// draw mouse drag line
			if (draggingMouse) {
				g.setColor(0xff);//blue
				g.drawLine(startX, startY, cursorX, cursorY);
			}
		} catch (Exception e) {
			log(e.toString());
		}
	}

	// perform warp to (x,y) from dragStart
	private void warpTo(int x, int y) {
		if (dragStart == null)
			return; // clicked

		// After the swap, previousData holds the picture on screen and serves as warp input, while
		// the old buffer becomes the output.
		int tmp[]= previousData;
		previousData = currentData;
		currentData = tmp;

		Point p1 = dragStart;
		Point p2 = new Point(x, y);

		// get vector
		int dx = p2.x - p1.x;
		int dy = p2.y - p1.y;

		int x0 = 0;
		int y0 = 0;
		int w = imgWidth; // use display size
		int h = imgHeight;

		// check boundary
		if (dx == 0) { // vertical
			if (y < y0) {
				y = y0;
			}
			if (y >= y0 + h) {
				y = y0 + h - 1;
			}
		} else if (dy == 0) { // horizontal
			if (x < x0) {
				x = x0;
			}
			if (x >= x0 + w) {
				x = x0 + w - 1;
			}
		} else { // others
			double ratio = ((double) dy) / ((double) dx);
			if (x < x0) {
				int y_ = p1.y + (int) (ratio * (x0 - p1.x));
				x = x0;
				y = y_;
			}
			if (x >= x0 + w) {
				int y_ = p1.y + (int) (ratio * (x0 + w - 1 - p1.x));
				x = x0 + w - 1;
				y = y_;
			}
			// These checks use x and y as already corrected above, so a point clipped on x can be
			// clipped again on y.
			if (y < y0) {
				int x_ = p1.x + (int) ((y0 - p1.y) / ratio);
				y = y0;
				x = x_;
			}
			if (y >= y0 + h) {
				int x_ = p1.x + (int) ((y0 + h - 1 - p1.y) / ratio);
				y = y0 + h - 1;
				x = x_;
			}
		}

		p2 = new Point(x, y);

		// The picture at the drag start moves to the clipped end point.
		Point[] srcPoints = { new Point(dragStart.x, dragStart.y) };
		Point[] destPoints = { new Point(p2.x, p2.y) };
		log("Fr:(" + dragStart.x + "," + dragStart.y + ") To:(" + p2.x + ","+p2.y + ")");

		// showWarpResult replaces this text when the Warper finishes.
		statusText = "Warping ...";
		warper = new Warper(this, previousData, currentData, imgWidth, imgHeight,
				destPoints, srcPoints);
		warper.start();
		// Cleared so that a second release or fire without a new start does not warp again.
		dragStart = null;
	}

	/**
	 * Only moves the cursor; the warp happens on release.
	 */
	protected final void pointerDragged(int x, int y) {
		cursorX = x;
		cursorY = y;
		repaint();
	}

	/**
	 * Ends the drag started in pointerPressed and warps from the pressed point to here.
	 */
	protected final void pointerReleased(int x, int y) {
		cursorX = x;
		cursorY = y;
		draggingMouse = false;
		warpTo(cursorX, cursorY);
	}

	/** Starts click-drag mode at the touched point. */
	protected final void pointerPressed(int x, int y) {
        showLogo = false; 
		drawCursor = true;
		faceFrameDisplay = false;
		draggingMouse = true;
		cursorX = x;
		cursorY = y;
		startX = x;
		startY = y;
		dragStart = new Point(startX, startY);
		statusText = "ClickDrag Mode On";
		repaint();
	}

	/**
	 * Moves the cursor like keyPressed but without changing the status text; every other key is
	 * ignored on repeat.
	 */
	protected final void keyRepeated(int keyCode) {
		int gameAction = getGameAction(keyCode);
		String keyText = getKeyName(keyCode);
		drawCursor = true;
		if (gameAction == UP || keyText.equals("UP") || keyCode == KEY_NUM2) {
			cursorY -= cursorStep;
			if (cursorY < 0)
				cursorY = 0;
			repaint();
			return;
		} else if (gameAction == DOWN || keyText.equals("DOWN") || keyCode == KEY_NUM8) {
			cursorY += cursorStep;
			if (cursorY > getHeight())
				cursorY = getHeight();
			repaint();
			return;
		} else if (gameAction == LEFT || keyText.equals("LEFT") || keyCode == KEY_NUM4) {
			cursorX -= cursorStep;
			if (cursorX < 0)
				cursorX = 0;
			repaint();
			return;
		} else if (gameAction == RIGHT || keyText.equals("RIGHT") || keyCode == KEY_NUM6) {
			cursorX += cursorStep;
			if (cursorX > getWidth())
				cursorX = getWidth();
			repaint();
			return;
		}
	}

	/**
	 * Every key hides the banner and the face rectangles and shows the cursor before the key is
	 * handled.
	 */
	protected final void keyPressed(int keyCode) {
		int gameAction = getGameAction(keyCode);
		String keyText = getKeyName(keyCode);
        showLogo = false; 

        drawCursor = true;
		faceFrameDisplay = false;

		// Fire toggles: the first press records the start point, the second warps from it to the
		// cursor.
		if (gameAction == FIRE || keyText.equals("FIRE") || keyText.equals("SELECT") || keyCode == KEY_NUM5) {
			if (draggingMouse) { // click again to compute the target point
				draggingMouse = false;
				// here compute the nearest point on the boundary
				warpTo(cursorX, cursorY);
			} else {
				draggingMouse = true;
				startX = cursorX;
				startY = cursorY;
				dragStart = new Point(cursorX, cursorY);
				statusText = "ClickDrag Mode On";
			}
			repaint();
			return;
		} else if (gameAction == UP || keyText.equals("UP") || keyCode == KEY_NUM2) {
			cursorY -= cursorStep;
			if (cursorY < 0)
				cursorY = 0;
			statusText = "GO ↑";
			repaint();
			return;
		} else if (gameAction == DOWN || keyText.equals("DOWN") || keyCode == KEY_NUM8) {
			cursorY += cursorStep;
			if (cursorY > getHeight())
				cursorY = getHeight();
			statusText = "GO ↓";
			repaint();
			return;
		} else if (gameAction == LEFT || keyText.equals("LEFT") || keyCode == KEY_NUM4) {
			cursorX -= cursorStep;
			if (cursorX < 0)
				cursorX = 0;
			statusText = "GO ←";
			repaint();
			return;
		} else if (gameAction == RIGHT || keyText.equals("RIGHT") || keyCode == KEY_NUM6) {
			cursorX += cursorStep;
			if (cursorX > getWidth())
				cursorX = getWidth();
			statusText = "GO →";
			repaint();
			return;
		} else if (keyText.equals("SOFT1") || keyText.equals("SOFT2")) {
			// do nothing
		} else if (keyText.equals("END") || keyCode == KEY_NUM9) {
            // Key 9 or END clears the detected faces and the display reference, then ends the app.
            detector.faces = null;
            FunnyFace.display = null;
			((FunnyFace)FunnyFace.midlet).notifyDestroyed2();
		} else if (keyText.equals("#") || keyCode == KEY_POUND) {
			FunnyFace.showInfo(sbLog.toString());	// use this for debugging purpose 
			return;
		} else if( keyCode == KEY_NUM1 ){
			// undo/redo by swapping with the previous buffer 
			if( warpPending || (warper != null && warper.isAlive()) ) return; 
			if( previousData == null ) return;
			// Swapping makes the previous picture current; pressing 1 again swaps back, so only
			// one step can be undone.
			int tmp[] = currentData;
			currentData =previousData;
			previousData = tmp;
			// Built from currentData with its alpha channel processed.
			displayImage = Image.createRGBImage(currentData, imgWidth, imgHeight, true);
			isUndone = !isUndone;
			statusText = isUndone ? "Undo" : "Redo";
			repaint();
			return;
		} else if( keyCode == KEY_NUM7 ){
			// reset to the original image
			displayImage = Image.createImage(originalImage);
			currentData = new int[imgWidth * imgHeight];
			previousData = new int[imgWidth * imgHeight];
			displayImage.getRGB(currentData, 0, imgWidth, 0, 0, imgWidth, imgHeight);
			statusText = "Reset";
			repaint();
			return;
		} else if ( keyCode == KEY_NUM3) { // catIdx selects the type of auto warp
			// No auto warp starts while another warp still owns the buffers.
			if (face == null || (warper != null && warper.isAlive()))
				return;
			// Tells showWarpResult to show this category's name and advance catIdx.
			warpPending = true;
			// get pixel value
			Point srcPoint, destPoint;
			Point srcPoint2, destPoint2;
			// Each case reloads previousData from originalImage, builds pairs of source and
			// destination landmark points and starts a Warper that moves each source point to its
			// destination.
			switch (catIdx) {
			case 0:
				// Every auto warp reloads the input from originalImage, the unwarped scaled picture.
				// Warps therefore never stack, and undo afterwards brings back the original
				// picture.
				originalImage.getRGB(previousData, 0, imgWidth, 0, 0, imgWidth,
						imgHeight);
				// The value face.distance returns for landmarks 17 and 15 lifts both points of the
				// pair upwards, with y clamped at 0.
				int offset = face.distance(17, 15); // y
				srcPoint = new Point();
				srcPoint.x = face.points[17].x;
				srcPoint.y = face.points[17].y - offset;
				if (srcPoint.y < 0)
					srcPoint.y = 0;

				destPoint = new Point();
				destPoint.x = face.points[15].x;
				destPoint.y = face.points[15].y - offset;
				if (destPoint.y < 0)
					destPoint.y = 0;

				offset = face.distance(23, 21); // y
				srcPoint2 = new Point();
				srcPoint2.x = face.points[23].x;
				srcPoint2.y = face.points[23].y - offset;
				if (srcPoint2.y < 0)
					srcPoint2.y = 0;

				destPoint2 = new Point();
				destPoint2.x = face.points[21].x;
				destPoint2.y = face.points[21].y
						- offset;
				if (destPoint2.y < 0)
					destPoint2.y = 0;

				Point[] srcPoints = { srcPoint, srcPoint2 };
				Point[] destPoints = { destPoint, destPoint2 };
				warper = new Warper(this, previousData, currentData, imgWidth,
						imgHeight, destPoints, srcPoints);
				warper.start();
				break;
			case 1:
				originalImage.getRGB(previousData, 0, imgWidth, 0, 0, imgWidth,
						imgHeight);
				// Halfway points between two landmarks are used as sources and the landmarks
				// themselves as destinations.
				srcPoint = midpoint(2, 40);
				destPoint = pointAt(2);

				srcPoint2 = midpoint(12, 42);
				destPoint2 = pointAt(12);

				srcPoints = new Point[] { srcPoint, srcPoint2 };
				destPoints = new Point[] { destPoint, destPoint2 };
				warper = new Warper(this, previousData, currentData, imgWidth,
						imgHeight, destPoints, srcPoints);
				warper.start();
				break;
			case 2:
				originalImage.getRGB(previousData, 0, imgWidth, 0, 0, imgWidth,
						imgHeight);
				srcPoint = pointAt(39);
				destPoint = midpoint(39, 1);

				srcPoint2 = pointAt(43);
				destPoint2 = midpoint(43, 13);

				srcPoints = new Point[] { srcPoint, srcPoint2 };
				destPoints = new Point[] { destPoint, destPoint2 };
				warper = new Warper(this, previousData, currentData, imgWidth,
						imgHeight, destPoints, srcPoints);
				warper.start();
				break;
			case 3:
				originalImage.getRGB(previousData, 0, imgWidth, 0, 0, imgWidth,
						imgHeight);
				srcPoint = midpoint(63, 65);
				destPoint = midpoint(51, 67);

				srcPoint2 = midpoint(60, 62);
				destPoint2 = midpoint(57, 7);

				srcPoints = new Point[] { srcPoint, srcPoint2 };
				destPoints = new Point[] { destPoint, destPoint2 };
				warper = new Warper(this, previousData, currentData, imgWidth,
						imgHeight, destPoints, srcPoints);
				warper.start();
				break;
			case 4:
				originalImage.getRGB(previousData, 0, imgWidth, 0, 0, imgWidth,
						imgHeight);
				// The destination is pushed down from landmark 7 by the distance between landmarks
				// 6 and 8.
				srcPoint = midpoint(6, 8);
				destPoint = pointAt(7);
				destPoint.y += face.distance(6, 8);

				srcPoints = new Point[] { srcPoint };
				destPoints = new Point[] { destPoint };
				warper = new Warper(this, previousData, currentData, imgWidth,
						imgHeight, destPoints, srcPoints);
				warper.start();
				break;
			case 5:
				originalImage.getRGB(previousData, 0, imgWidth, 0, 0, imgWidth,
						imgHeight);
				srcPoint = midpoint(46, 47);
				destPoint = midpoint(41, 51);

				srcPoints = new Point[] { srcPoint };
				destPoints = new Point[] { destPoint };
				warper = new Warper(this, previousData, currentData, imgWidth,
						imgHeight, destPoints, srcPoints);
				warper.start();
				break;
			case 6:
				originalImage.getRGB(previousData, 0, imgWidth, 0, 0, imgWidth,
						imgHeight);
				srcPoint = midpoint(46, 47);
				destPoint = midpoint(38, 44);

				srcPoints = new Point[] { srcPoint };
				destPoints = new Point[] { destPoint };
				warper = new Warper(this, previousData, currentData, imgWidth,
						imgHeight, destPoints, srcPoints);
				warper.start();
				break;
			case 7:
				originalImage.getRGB(previousData, 0, imgWidth, 0, 0, imgWidth,
						imgHeight);
				srcPoint = pointAt(48);
				destPoint = midpoint(48, 3);

				srcPoint2 = pointAt(54);
				destPoint2 = midpoint(54, 11);

				srcPoints = new Point[] { srcPoint, srcPoint2 };
				destPoints = new Point[] { destPoint, destPoint2 };
				warper = new Warper(this, previousData, currentData, imgWidth,
						imgHeight, destPoints, srcPoints);
				warper.start();
				break;
			case 8:
				originalImage.getRGB(previousData, 0, imgWidth, 0, 0, imgWidth,
						imgHeight);
				srcPoint = pointAt(48);
				destPoint = midpoint(65, 60);

				srcPoint2 = pointAt(54);
				destPoint2 = midpoint(62, 63);

				srcPoints = new Point[] { srcPoint, srcPoint2 };
				destPoints = new Point[] { destPoint, destPoint2 };
				warper = new Warper(this, previousData, currentData, imgWidth,
						imgHeight, destPoints, srcPoints);
				warper.start();
				break;
			case 9:
				originalImage.getRGB(previousData, 0, imgWidth, 0, 0, imgWidth,
						imgHeight);
				srcPoint = pointAt(48);
				destPoint = midpoint(49, 2);

				srcPoint2 = pointAt(54);
				destPoint2 = midpoint(53, 12);

				srcPoints = new Point[] { srcPoint, srcPoint2 };
				destPoints = new Point[] { destPoint, destPoint2 };
				warper = new Warper(this, previousData, currentData, imgWidth,
						imgHeight, destPoints, srcPoints);
				warper.start();
				break;
			case 10:
				originalImage.getRGB(previousData, 0, imgWidth, 0, 0, imgWidth,
						imgHeight);
				srcPoint = pointAt(48);
				destPoint = midpoint(59, 4);

				srcPoint2 = pointAt(54);
				destPoint2 = midpoint(55, 10);

				srcPoints = new Point[] { srcPoint, srcPoint2 };
				destPoints = new Point[] { destPoint, destPoint2 };
				warper = new Warper(this, previousData, currentData, imgWidth,
						imgHeight, destPoints, srcPoints);
				warper.start();
				break;
			case 11:
				originalImage.getRGB(previousData, 0, imgWidth, 0, 0, imgWidth,
						imgHeight);
				srcPoint = pointAt(39);
				destPoint = pointAt(46);

				srcPoint2 = pointAt(43);
				destPoint2 = pointAt(47);

				srcPoints = new Point[] { srcPoint, srcPoint2 };
				destPoints = new Point[] { destPoint, destPoint2 };
				warper = new Warper(this, previousData, currentData, imgWidth,
						imgHeight, destPoints, srcPoints);
				warper.start();
				break;
			case 12:
				originalImage.getRGB(previousData, 0, imgWidth, 0, 0, imgWidth,
						imgHeight);
				// This case and the next move four points at once.
				srcPoint = pointAt(27);
				destPoint = midpoint(27, 0);

				srcPoint2 = pointAt(29);
				destPoint2 = pointAt(37);

				Point srcPoint3 = pointAt(32);
				Point destPoint3 = midpoint(32, 14);

				Point srcPoint4 = pointAt(34);
				Point destPoint4 = pointAt(45);

				srcPoints = new Point[] { srcPoint, srcPoint2, srcPoint3,
						srcPoint4 };
				destPoints = new Point[] { destPoint, destPoint2, destPoint3,
						destPoint4 };
				warper = new Warper(this, previousData, currentData, imgWidth,
						imgHeight, destPoints, srcPoints);
				warper.start();
				break;
			case 13:
				originalImage.getRGB(previousData, 0, imgWidth, 0, 0, imgWidth,
						imgHeight);
				srcPoint = pointAt(27);
				destPoint = midpoint(27, 31);

				srcPoint2 = pointAt(29);
				destPoint2 = midpoint(29, 31);

				srcPoint3 = pointAt(32);
				destPoint3 = midpoint(32, 36);

				srcPoint4 = pointAt(34);
				destPoint4 = midpoint(34, 36);

				srcPoints = new Point[] { srcPoint, srcPoint2, srcPoint3,
						srcPoint4 };
				destPoints = new Point[] { destPoint, destPoint2, destPoint3,
						destPoint4 };
				warper = new Warper(this, previousData, currentData, imgWidth,
						imgHeight, destPoints, srcPoints);
				warper.start();
				break;
			case 14:
				originalImage.getRGB(previousData, 0, imgWidth, 0, 0, imgWidth,
						imgHeight);
				// Same pattern as case 0, using landmarks 16/18 and 22/24 lifted by their own
				// distances.
				offset = face.distance(16, 18);
				srcPoint = new Point();
				srcPoint.x = face.points[16].x;
				srcPoint.y = face.points[16].y - offset;

				if (srcPoint.y < 0)
					srcPoint.y = 0;

				destPoint = new Point();
				destPoint.x = face.points[18].x;
				destPoint.y = face.points[18].y - offset;
				if (destPoint.y < 0)
					destPoint.y = 0;

				offset = face.distance(22, 24); // y
				srcPoint2 = new Point();
				srcPoint2.x = face.points[22].x;
				srcPoint2.y = face.points[22].y
						- offset;
				if (srcPoint2.y < 0)
					srcPoint2.y = 0;

				destPoint2 = new Point();
				destPoint2.x = face.points[24].x;
				destPoint2.y = face.points[24].y
						- offset;
				if (destPoint2.y < 0)
					destPoint2.y = 0;

				srcPoints = new Point[] { srcPoint, srcPoint2 };
				destPoints = new Point[] { destPoint, destPoint2 };
				warper = new Warper(this, previousData, currentData, imgWidth,
						imgHeight, destPoints, srcPoints);
				warper.start();
				break;
			}
			return;
		} else {
			// Any other key opens the help screen.
			helpScreen();
		}
	}

	/**
	 * True from the start of an auto warp until showWarpResult handles its result; undo is blocked
	 * meanwhile.
	 */
	private boolean warpPending = false;

    /**
     * Lines go both to the in-memory log for key # and to standard output.
     */
    private void log(String str){
        sbLog.append(str+"\n");
        System.out.println(str); 
    }
	// Warper thread to notify when a warping has been done.
	final void showWarpResult() {
		// Builds a new image from currentData without processing alpha.
		displayImage = Image.createRGBImage(currentData, imgWidth, imgHeight, false);
		drawCursor = false;
		statusText = "Ready";

		// Only auto warps advance catIdx; after 14 it wraps to 0, so key 3 cycles through all
		// fifteen.
		if (warpPending) {
			statusText = categoryNames[catIdx];
			catIdx++;

			if (catIdx >= shortNames.length)
				catIdx = 0;

			warpPending = false;
		}
		repaint();
	}

	// slides the ad logo in from above the top edge
	void slideInLogo() {
		if (FunnyFace.activationBanner != null && showLogo) {
			for (int i = -FunnyFace.activationBanner.nextFrame().getHeight(); i < 0; i++) {
				animationY = i;
				repaint();
				try {
					Thread.sleep(100L);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Gives other code the scaled pixel copy made in initWarp.
	 */
	static RgbImage getFrame(FaceCanvas canvas) {
		return canvas.canvasPixelBuffer;
	}

	/**
	 * Integer division truncates, e.g. x values 10 and 15 give 12.
	 */
	private Point midpoint(int first, int second) {
		Point result = new Point();
		result.x = (face.points[first].x + face.points[second].x) / 2;
		result.y = (face.points[first].y + face.points[second].y) / 2;
		return result;
	}

	/**
	 * Returns a new Point so callers such as case 4 can shift it without moving the landmark.
	 */
	private Point pointAt(int index) {
		Point result = new Point();
		result.x = face.points[index].x;
		result.y = face.points[index].y;
		return result;
	}

}
