/*
 * Full-screen splash canvas that draws a logo, fixed text lines and a red progress bar. The
 * constructor records the screen size, publishes itself in the static instance field and starts a
 * LoaderTask thread. setProgress stores the step and repaints. When the step reaches 22, it stops
 * FunnyFace.player and makes a new FaceCanvas current. widthOf and heightOf expose the private
 * size to LoaderTask.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {
	/** Logo picture. */
    private Image logo = null;
    private Display display;
    private int width;
    private int height;
    private int progress = 1;
    static SplashCanvas instance;
	public SplashCanvas(Display display) {
		setFullScreenMode(true);
		// The size is read after full-screen mode is set, so it covers the whole display.
		width = getWidth();
        height = getHeight();

		this.display = display;

        // This must be set before the loader thread starts, because LoaderTask passes
        // SplashCanvas.instance to FaceDetector.
        instance = this;
        // start a thread to do delayed initialization
        (new Thread(new LoaderTask(this))).start();
	}
    public void setProgress(int value) {
        progress = value;
        // paint logo and progress bar as a result
        repaint();
        // 22 is the final step; it matches the divisor in paint, so the bar is full at that point.
        if ( progress == 22)
        {
        	try{
				// A failure to stop the player is ignored, so the main canvas is still shown.
				FunnyFace.player.stop();
			}
			catch(Exception e){
			
			}
        	// Initialize the main form and display
            FaceCanvas canvas = new FaceCanvas();
            display.setCurrent(canvas);
            canvas.initWarp();
        }
        
    }

    /**
     * Paints the logo and the progress bar.
     */
    protected void paint(Graphics g) {
   
        try {
        	g.setColor(0xFFFFFF);
            g.fillRect(0, 0, width, height);
            // The logo is reloaded on each paint; if it is missing, only the white background gets
            // drawn.
            logo = Image.createImage("/logo.png");
            g.drawImage(logo, getWidth()/2, getHeight()/2, Graphics.VCENTER |Graphics.HCENTER);
            g.setFont (Font.getFont (Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
    		g.setColor(0x808080);
    		g.drawString("FunnyFace V3.0",getWidth()/2, 0, Graphics.TOP|Graphics.HCENTER);
    		g.drawString("www.app-site.example",getWidth()/2, 10, Graphics.TOP|Graphics.HCENTER);
    		g.drawString("Read Help Menu First!", getWidth()/2, 30, Graphics.TOP|Graphics.HCENTER);
    		g.setColor(0x0000FF);
    		g.drawString("Loading", getWidth()/2, getHeight()/2+70, Graphics.TOP|Graphics.HCENTER);
            g.drawRect(1, getHeight()/2+60, getWidth()-4, 4);
            g.setColor(0xFF0000);
            // The bar width is width*progress/22-4; for example, width 176 at progress 11 gives
            // 176*11/22-4=84 pixels.
            g.fillRect(1, getHeight()/2+60, getWidth()*progress/22-4, 4);
           
        } catch (IOException e) {
            System.out.println("Can't find logo!\n"+e.toString());
        }
    }

    static int widthOf(SplashCanvas canvas) {
        return canvas.width;
    }

    static int heightOf(SplashCanvas canvas) {
        return canvas.height;
    }

}
