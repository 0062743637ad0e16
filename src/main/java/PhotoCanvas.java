/*
 * Shows a downloaded photo full-screen, scaled down to fit and centered, with a drawn frame, a key
 * hint and an optional ad banner that slides in from the top. showPhoto scales and draws
 * everything into an off-screen buffer once and makes the canvas current; paint then only copies
 * that buffer and overlays the banner at scrollOffset. scroll moves scrollOffset toward zero with
 * a repaint every 100 ms; it runs on showPhoto's own thread, so showPhoto returns only after the
 * slide ends, and it runs once more from a timer task after scrollDelay. Back, vote and ad-link
 * are reachable as commands and as keys 4, 6 and 5 or their game actions.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class PhotoCanvas extends Canvas implements CommandListener {
    /**
     * Used for one delayed rerun of scroll; the task cancels it after that single run.
     */
    private Timer scrollTimer = new Timer();
    private boolean scrolling = true;
    private int scrollDelay = 5000;
    /**
     * Negative while the banner is sliding in, hiding that many pixels of it above the top edge.
     */
    private int scrollOffset = 0;
	
	/**
	 * Set to 1 here and passed to drawFrame to choose the frame style.
	 */
	private int mode;

	private Image buffer;
	private int photoX, photoY;
	private int photoWidth, photoHeight;
	private Image cornerMarker;
	private Image photo;
    private Command adLinkCommand = new Command("AdLink", Command.SCREEN, 2);
    private Command voteCommand = new Command("Vote", Command.SCREEN, 2);
    private Command backCommand = new Command("Back", Command.SCREEN, 2);
    private Displayable previous;
    private String photoUrl;

	
    PhotoCanvas(int photoSize, Displayable previous)
    {
        this.setFullScreenMode(true);
    	mode = 1;
        
        this.previous = previous;
        // Sized after full-screen mode is set, so the buffer covers the whole full-screen area.
        this.buffer = Image.createImage(this.getWidth(), this.getHeight());
        
        String adStatus = ActivationManager.checkLicense(false);
	    if(FunnyFace.activationBanner == null && adStatus!="OK")
	    	FunnyFace.activationBanner = ActivationManager.loadBanner(adStatus, 0);
	    
		if(FunnyFace.activationBanner != null) {
			this.addCommand(adLinkCommand);
		}	    
		
		this.addCommand(voteCommand);
	    this.addCommand(backCommand);
	    this.setCommandListener(this);		
    }

    private void scroll() {
		if(FunnyFace.activationBanner != null && scrolling) {
			// Example: for a banner 20 px tall, y runs from -20 to -1, giving 20 repaints about
			// 100 ms apart, and the last offset set is -1.
			int y = -FunnyFace.activationBanner.nextFrame().getHeight();
			while (y < 0) {
			    scrollOffset = y++;
			    this.repaint();
			    try { Thread.sleep(100); } catch(Exception e) {}
		    }
		}
    }

	public final void commandAction(Command c, Displayable d) {
		System.out.println(c.toString());
		if (c==backCommand) {
            FunnyFace.display.setCurrent(previous);
		}
        else if (c==adLinkCommand) {
        	openAdLink();
		}
		else if (c==voteCommand) {
			// photoUrl is null until showPhoto has been called.
			new VoteForm(photoUrl, this);
		}
	}
	
	/**
	 * Shared by the AdLink command and the FIRE/5 key so both behave the same.
	 */
	private static void openAdLink()
	{
		try
		{
			ActivationManager.prepareAdLink();
			FunnyFace.midlet.platformRequest(FunnyFace.activationBanner.label);
		}
		catch (Exception e) { }
		((FunnyFace)FunnyFace.midlet).notifyDestroyed2();		
	}

	public final void showPhoto(Image image, String url) {
		this.setTitle("Photo Size "+image.getWidth()+"x"+image.getHeight());
		
		this.photoUrl = url;
		
		// The fit ratio is in tenths, using integer division. Example: canvas 240x320 and photo
		// 640x480 give min(3, 6) = 3, so the photo is scaled to 192x144; a photo smaller than the
		// canvas gives 10 or more and is left as it is.
		int minPercent = Math.min(this.getWidth()*10/image.getWidth(), this.getHeight()*10/image.getHeight());
		if (minPercent < 10) {
			image = scaleImage(image, image.getWidth()*minPercent/10, image.getHeight()*minPercent/10);
		}
		this.photo = image;
		this.photoWidth = this.photo.getWidth();
		this.photoHeight = this.photo.getHeight();
		
		// Center
		this.photoX = (this.getWidth() - this.photoWidth)/2;
		this.photoY = (this.getHeight() - this.photoHeight)/2;

		//Draw on Buffer
		{
			Graphics og = this.buffer.getGraphics();

			// Clear Screen
            og.setColor(0);
            og.fillRect(0, 0, this.buffer.getWidth()+1, this.buffer.getHeight()+1);

            // Translating puts the photo's top-left at 0,0, so drawFrame uses photo-relative
            // coordinates with negative values outside the photo.
            og.translate(this.photoX, this.photoY);

            og.drawImage(this.photo, 0, 0, Graphics.LEFT|Graphics.TOP);
			
			//Draw Frame
			this.drawFrame(og, this.mode, this.photoWidth, this.photoHeight);
		}
		
		FunnyFace.display.setCurrent(this);
		this.scroll();
		this.scrollTimer.schedule(new ScrollTask(), scrollDelay);	
    }
    
    private void drawFrame(Graphics g, int mode, int photoWidth, int photoHeight) {
		if (mode==1) {
			g.setColor(0x3300ff);
	        // Two nested outlines, one 1 px and one 2 px outside the photo edge.
	        g.drawRect(-1, -1, photoWidth+1, photoHeight+1);
	        g.drawRect(-2, -2, photoWidth+2+1, photoHeight+2+1);
		}
		else if (mode==2) {
			//draw corner mark when mode==2
			if (this.cornerMarker == null) {
                // The 5x5 marker is built once and cached: a white square with a small cross in
                // its centre.
                Image image = Image.createImage(5, 5);
                Graphics ig = image.getGraphics();
                ig.setColor(0xffffff);
                ig.fillRect(0, 0, 5, 5);
                ig.setColor(0x8000ff);
                ig.drawLine(2, 1, 2, 3);
                ig.drawLine(1, 2, 3, 2);
				this.cornerMarker = image;
			}
			int markerWidth = this.cornerMarker.getWidth();
			int markerHeight = this.cornerMarker.getHeight();
			
			g.setGrayScale(128);
	        g.drawRect(-1, -1, photoWidth+1, photoHeight+1);
	        // The outer outline sits one marker width or height beyond the photo, enclosing the
	        // ring of markers.
	        g.drawRect(-markerWidth-2, -markerHeight-2, photoWidth+2*markerWidth+2+1, photoHeight+2*markerHeight+2+1);
	        
	        //top-left
	        g.drawImage(this.cornerMarker, -1, -1, Graphics.BOTTOM|Graphics.RIGHT);
	        g.drawImage(this.cornerMarker, -1, photoHeight+1, Graphics.TOP|Graphics.RIGHT);
	        g.drawImage(this.cornerMarker, photoWidth+1, -1, Graphics.BOTTOM|Graphics.LEFT);
	        g.drawImage(this.cornerMarker, photoWidth+1, photoHeight+1, Graphics.TOP|Graphics.LEFT);
	        // side marker
	        int offsetY = photoHeight%markerHeight/2;
	        for (int i=offsetY; i<=photoHeight-markerHeight; i+=markerHeight) {
	        	g.drawImage(this.cornerMarker, -1, i, Graphics.RIGHT|Graphics.TOP);
	        	g.drawImage(this.cornerMarker, photoWidth+1, i, Graphics.LEFT|Graphics.TOP);
	        }
	        int offsetX = photoWidth%markerWidth/2;
	        for (int i=offsetX; i<=photoWidth-markerWidth; i+=markerWidth) {
	        	g.drawImage(this.cornerMarker, i, -1, Graphics.BOTTOM|Graphics.LEFT);
	        	g.drawImage(this.cornerMarker, i, photoHeight+1, Graphics.TOP|Graphics.LEFT);
	        }
		}
    }
	
    public final void paint(Graphics g) {
    	if (this.buffer != null) {
    		int x = 0;
    		int y = 0;
   		
    		// When the clip lies wholly inside the photo rectangle, the buffer and hint are not
    		// redrawn and only the banner overlay can be painted.
    		if (((x = g.getClipX()) < this.photoX ) ||
    			((y = g.getClipY()) < this.photoY ) ||
    			(x + g.getClipWidth() > this.photoX+this.photoWidth) ||
    			(y + g.getClipHeight() > this.photoY+this.photoHeight)) {
    	    	g.drawImage(this.buffer, 0, 0, Graphics.LEFT|Graphics.TOP);
    	    	g.setColor(0xFF0000);
    	    	g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
    	    	g.drawString("4:Back 5:AD 6:Vote", this.getWidth()/2, this.getHeight(), Graphics.BOTTOM|Graphics.HCENTER);
    		}
    	}
		if(FunnyFace.activationBanner != null && scrolling) {
			// Drawn centered horizontally with its top edge at scrollOffset, so the slide changes
			// only its vertical position.
			g.drawImage(FunnyFace.activationBanner.nextFrame(), this.getWidth()/2, scrollOffset, Graphics.TOP|Graphics.HCENTER); //scroll
		}
    }
    
    protected final void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        String keyName = getKeyName(keyCode);
        // Key names depend on the device, so each action is matched by game action, by name and by
        // numeric key.
        if (   gameAction == Canvas.FIRE || keyName.equals("FIRE")
        	|| keyName.equals("SELECT")
        	|| keyCode == KEY_NUM5) {
			// As with the AdLink command, only when an ad is loaded.
			if (FunnyFace.activationBanner != null)
				openAdLink();
		}else if(gameAction == Canvas.LEFT || keyName.equals("LEFT")
			|| keyCode == KEY_NUM4) {
            FunnyFace.display.setCurrent(previous);
			
		}else if(gameAction == Canvas.RIGHT || keyName.equals("RIGHT")
				|| keyCode == KEY_NUM6) {
				new VoteForm(photoUrl, this);
		}
    }
    
	// Scales in two passes (columns, then rows) using 16.16 fixed-point steps
	private static Image scaleImage(Image image, int w2, int h2) {
		int w1 = image.getWidth();
		int h1 = image.getHeight();
		
        Image tempImage = Image.createImage(w2, h1);
		Graphics og = tempImage.getGraphics();
		// dw is source pixels per destination column in 16.16 fixed point, and ww starts half a
		// step in to sample near column centres. Example: 640 to 192 gives dw = 218453 and a first
		// ww of 109226, so column 0 takes source column 1.
		int dw = ((w1 << 16)/w2);
		int ww = dw>>1;
	    for (int x=0; x<w2; ++x, ww+=dw) {
            // A one-column clip with the image shifted left makes only source column ww>>16 land
            // at x.
            og.setClip(x, 0, 1, h1);
            og.drawImage(image, x-(ww>>16), 0, Graphics.LEFT|Graphics.TOP);
	    }
		
	    Image offScreenImage = Image.createImage(w2, h2);
		og = offScreenImage.getGraphics();
		int dh = ((h1 << 16)/h2);
		int hh = dh>>1;
	    // The same sampling is applied to rows of the column-scaled image.
	    for (int y=0; y<h2; ++y, hh+=dh) {
            og.setClip(0, y, w2, 1);
            og.drawImage(tempImage, 0, y-(hh>>16), Graphics.LEFT|Graphics.TOP);
	    }
	    
	    return offScreenImage;
	}	
	
	/**
	 * Runs on the timer's thread once, after scrollDelay milliseconds.
	 */
	private class ScrollTask extends TimerTask {

		public void run() {
				scroll();
				scrollTimer.cancel();
		}
	}	
}
