/*
 * Form that collects a 1 to 5 star rating for a named image and reports it to a vote URL. The
 * constructor builds the base URL from the given name, sets up a five-choice exclusive group with
 * icons, and may add a banner with an AdLink command. Vote appends the rating to strUrl, starts a
 * VoteTask thread and returns to the previous screen. submitVote opens an HTTP connection to a
 * link, reads the whole reply and shows it on the information form. Errors are shown on the same
 * form. getInformationForm and getUrl expose the private form and URL.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public final class VoteForm extends Form implements CommandListener {
	
	public VoteForm(String url,Displayable parentScreen) {
		
		super("Vote Image:");
		previousScreen=parentScreen;		
		// The caller's string is appended after "n=" exactly as given.
		strUrl="http://www.photo-server.example/FunnyFace/vote.php?n="+url;
		
		Image[] img=new Image[5];
		// If any icon fails to load, the later entries stay null, and those choices appear without
		// images.
		try {
			img[0] = Image.createImage("/bad.png");
			img[1] = Image.createImage("/bad.png");
			img[2] = Image.createImage("/good.png");
			img[3] = Image.createImage("/good.png");
			img[4] = Image.createImage("/good.png");
			} catch (Exception e) {
				// vote icons missing, choices are shown without them
			}
		// The first character of each label is the rating digit sent to the server.
		String[] txt={"1*","2**","3***","4****","5*****"};
		voteChoice = new ChoiceGroup("Vote This Funny Image:", ChoiceGroup.EXCLUSIVE,
				txt, img);
		// Index 2, "3***", is preselected.
		voteChoice.setSelectedIndex(2,true);
		
		//Message Form
		informationForm = new Form("INFO");
		informationForm.addCommand(abort);
		informationForm.setCommandListener(this);
		//banner ad
		String pid=ActivationManager.getPid(false);
		FunnyFace.activationBanner=ActivationManager.loadBanner(pid,0);
		if(FunnyFace.activationBanner!=null){
			append(FunnyFace.activationBanner.nextFrame());
			addCommand(adLink);				
		}
		
		addCommand(back);
		addCommand(vote);
		append(voteChoice);
		this.setCommandListener(this);
		FunnyFace.display.setCurrent(this);
	}
	public void commandAction(Command c, Displayable d) {
		if (c == vote) {
			// For example, selecting "4****" appends "&r=4".
			strUrl=strUrl
			       +"&r="+(voteChoice.getString(voteChoice.getSelectedIndex())).substring(0,1);
		    if (strUrl.toLowerCase().startsWith("http://")) {      	
	            (new Thread(new VoteTask(this))).start();
	            FunnyFace.display.setCurrent(previousScreen);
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
			// Unlike UrlImageForm, Abort returns to the previous screen rather than to this form.
			FunnyFace.display.setCurrent(previousScreen);
		}
		else if (c == adLink) {
			try{				
				ActivationManager.activate();
				FunnyFace.midlet.platformRequest(FunnyFace.activationBanner.label);
			}
			catch(Exception e){
			}
			FunnyFace.midlet.notifyDestroyed();
		}
	}

    /**
     * Submits votes to a HTTP server
     */
    public final void submitVote(String link) {
        try {
        	// Reading the response code sends the request on the read-write connection.
        	HttpConnection conn = (HttpConnection)Connector.open(link, Connector.READ_WRITE);
				int responseCode = conn.getResponseCode();
        
			    // A 200 or 100 response is accepted; each byte of the reply is cast to a char, so
			    // the text is only correct for single-byte characters.
			    if (responseCode == HttpConnection.HTTP_OK || responseCode == 100) {
			    	// Now reading from server
			    	DataInputStream is = conn.openDataInputStream();
			    	StringBuffer sb = new StringBuffer();
	                int ch;
	                while ((ch = is.read()) != -1) {
	                    sb.append((char)ch);
	                }
	                informationForm.deleteAll();
	                informationForm.append(sb.toString());
	                FunnyFace.display.setCurrent(informationForm);
			    } 
			    else
			        throw new IOException("HTTP response code: " + responseCode);
			    conn.close();
        } catch (IOException ioe) {
        	informationForm.deleteAll();
        	informationForm.append("Error - Exception:\n" + ioe.toString());
        	FunnyFace.display.setCurrent(informationForm);
        }
        catch (SecurityException se) {
        	informationForm.deleteAll();
        	informationForm.append("Error - Exception:\n" + se.toString()
        			+" You need give the internet access permission whenever be asked!");
        	FunnyFace.display.setCurrent(informationForm);
        }
        

    }

	/**
	 * Static accessors give package classes access to the private information form and the vote
	 * URL.
	 */
	static Form getInformationForm(VoteForm form) {
		return form.informationForm;
	}

	static String getUrl(VoteForm form) {
		return form.strUrl;
	}
			

	private ChoiceGroup voteChoice;
	private Command back = new Command("Back",Command.BACK,1);
	private Command vote = new Command("Vote",Command.ITEM,2);	
	private Command abort = new Command("Abort",Command.OK,3);
	private Command adLink = new Command("AdLink",Command.ITEM,3);

	private Displayable previousScreen;
	private Form informationForm;
	private String strUrl;
}
