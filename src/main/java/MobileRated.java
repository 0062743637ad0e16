/*
 * Runs a menu layer around a host MIDlet that offers rating, tell-a-friend by SMS or email,
 * catalogue browsing and a latest-version check, most of which open a web URL through
 * platformRequest. A static singleton is created by mr_startApp and dropped by saveExit, and the
 * _state field decides how commandAction reads each command, because every screen is shown through
 * showScreen, which makes this object its listener. A small record store keeps a generated user
 * id, the last sender email and whether the previous run ended through saveExit. The SMS is sent
 * on a separate thread in run, which reports back through the shared _alertString and the next
 * show call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * This class is in charge of coordinating the rating, tell-a-friend and
 * more-content menus shown around the host MIDlet.
 */
public final class MobileRated implements CommandListener, Runnable {
    /**
     * Title of the main menu lists.
     */
    private static final String MOBILE_RATED = "MobileRated";
    /**
     * Name of the record store that holds the single persisted record written by saveRecordStore.
     */
    private static final String RECORD_STORE_NAME = "kal_mr16";

    private static final String _XL_LANG = "en";
    private static final String _XL_LANG_DOMAIN = "www";

    /**
     * Menu labels double as identity keys: commandAction compares the chosen array element to
     * these constants with ==, which works because the menu arrays hold these same references.
     */
    private static final String XL_OK_CMD_TEXT = "OK";
    private static final String XL_CANCEL_CMD_TEXT = "Cancel";
    private static final String XL_RATE_CHOICE = "Rate It [link]";
    private static final String XL_TELL_A_FRIEND_CHOICE = "Tell-A-Friend";
    private static final String XL_GAMES_CHOICE = "More Free Games";
    private static final String XL_APPS_CHOICE = "More Free Apps";
    private static final String XL_OTHER_CHOICE = "Cool Stuff [link]";
    private static final String XL_CHECK_FOR_LATEST_CHOICE = "Latest Version? [link]";
    private static final String XL_CONTINUE_CHOICE = "Start";
    private static final String XL_EXIT_CHOICE = "Exit";
    private static final String XL_BACK_CHOICE = "Back";

    private static final String XL_TELL_A_FRIEND_SMS_CHOICE = "Send SMS";
    private static final String XL_TELL_A_FRIEND_EMAIL_CHOICE = "Send Email";
    private static final String XL_FEATURED_CHOICE = "Featured [link]";
    private static final String XL_NEW_CHOICE = "New [link]";
    private static final String XL_TOP_RATED_CHOICE = "Top Rated [link]";
    private static final String XL_POPULAR_CHOICE = "Most Popular [link]";
    private static final String XL_CATEGORIES_CHOICE = "By Category [link]";
    private static final String XL_SEARCH_CHOICE = "Search [link]";

    private static final String XL_FREE_GAMES_TITLE = "Free Games";
    private static final String XL_FREE_APPS_TITLE = "Free Apps";
    private static final String XL_PLEASE_WAIT_TITLE = "PLEASE WAIT";
    private static final String XL_SENDING_SMS_TEXT = "Sending SMS to";
    private static final String XL_SENDING_EMAIL = "Sending email!";
    private static final String XL_PHONE_NUMBER_TITLE = "PHONE #";
    private static final String XL_SEND_EMAIL_TITLE = "SEND EMAIL:";
    private static final String XL_TO_TEXT = "To";
    private static final String XL_FROM_TEXT = "From (optional)";
    private static final String XL_TELL_A_FRIEND_TITLE = "TELL A FRIEND";
    private static final String XL_SMS_SENT_TEXT = "SMS sent!";
    private static final String XL_SMS_NOT_SENT_TEXT = "SMS not sent.";
    private static final String XL_ERROR_TEXT = "Error:";
    private static final String XL_ERROR_TITLE = "ERROR";
    private static final String XL_SORRY_ERROR_TEXT = "Sorry, an error has occurred. Please try again later.";

    /**
     * Shared by the SMS, email and error screens; commandAction tells OK from any other command by
     * reference.
     */
    public static final Command CMD_OK =
        new Command(XL_OK_CMD_TEXT, Command.OK, 0);

    public static final Command CMD_CANCEL =
        new Command(XL_CANCEL_CMD_TEXT, Command.CANCEL, 1);

    /**
     * Main menu shown while the host app starts; index order must match what commandAction
     * expects, since the selected index is looked up in this same array.
     */
    private static final String[] START_MAIN_MENU_CHOICES =
        new String[] { XL_CONTINUE_CHOICE,
                       XL_RATE_CHOICE,
                       XL_TELL_A_FRIEND_CHOICE,
                       XL_GAMES_CHOICE,
                       XL_APPS_CHOICE,
                       XL_OTHER_CHOICE,
                       XL_CHECK_FOR_LATEST_CHOICE,
                       XL_EXIT_CHOICE};

    /**
     * Main menu shown once the host asked to exit, so Exit comes first and Start is absent.
     */
    private static final String[] END_MAIN_MENU_CHOICES =
        new String[] { XL_EXIT_CHOICE,
                       XL_RATE_CHOICE,
                       XL_TELL_A_FRIEND_CHOICE,
                       XL_GAMES_CHOICE,
                       XL_APPS_CHOICE,
                       XL_OTHER_CHOICE,
                       XL_CHECK_FOR_LATEST_CHOICE};

    private static final String[] TELL_A_FRIEND_MENU_CHOICES =
        new String[] { XL_TELL_A_FRIEND_SMS_CHOICE,
                       XL_TELL_A_FRIEND_EMAIL_CHOICE,
                       XL_BACK_CHOICE };

    /**
     * Used for both the games and the apps submenus; only the titles and URL tables differ.
     */
    private static final String[] GAMES_MENU_CHOICES =
        new String[] { XL_FEATURED_CHOICE,
                       XL_NEW_CHOICE,
                       XL_TOP_RATED_CHOICE,
                       XL_POPULAR_CHOICE,
                       XL_CATEGORIES_CHOICE,
                       XL_SEARCH_CHOICE,
                       XL_BACK_CHOICE };

    /**
     * Paths aligned index by index with the first six GAMES_MENU_CHOICES; Back, the seventh, is
     * handled before any lookup, so this table needs no seventh entry. Every path already holds a
     * '?', which is why commandAction appends parameters starting with '&'.
     */
    private static final String[] GAMES_MENU_URLS =
        new String[] { "/wapdir/Applications/Games/?sort=Featured",
                       "/wapdir/Applications/Games/?sort=New",
                       "/wapdir/Applications/Games/?sort=Rating",
                       "/wapdir/Applications/Games/?sort=Popularity",
                       "/wap/filters.html?ptype=Application&rcat=Games",
                       "/wap/index.html?gnor=search" };
                       
    /**
     * Same layout as GAMES_MENU_URLS, used when the submenu was opened from More Free Apps.
     */
    private static final String[] APPS_MENU_URLS =
        new String[] { "/wapdir/Applications/Apps/?sort=Featured",
                       "/wapdir/Applications/Apps/?sort=New",
                       "/wapdir/Applications/Apps/?sort=Rating",
                       "/wapdir/Applications/Apps/?sort=Popularity",
                       "/wap/filters.html?ptype=Application&rcat=Apps",
                       "/wap/index.html?gnor=search" };

    /**
     * Current screen, one of the *_STATE values below; each show* method sets it before
     * displaying, and commandAction dispatches on it.
     */
    private int _state;

    private static final int INITIAL_STATE = 0;
    private static final int ERROR_STATE = 1;
    private static final int MENU_STATE = 2;
    private static final int SMS_WAIT_STATE = 3;
    private static final int ENTER_SMS_NUMBER_STATE = 4;
    private static final int ENTER_EMAIL_STATE = 5;
    private static final int GAMES_MENU_STATE = 6;
    private static final int APPS_MENU_STATE = 7;
    private static final int TELL_A_FRIEND_MENU_STATE = 8;

    /**
     * Host MIDlet, used for the Display, platformRequest, notifyDestroyed and the FunnyFace
     * callbacks.
     */
    private MIDlet _midlet;
    private String _mr_server;

    // data to persist
    private int _recordId;
    /**
     * Generated user id sent as the kuid parameter on most URLs; created once when no record store
     * exists, then read back.
     */
    private String _kuid;
    /**
     * Last non-empty From address typed on the email screen; persisted and used to prefill that
     * field.
     */
    private String _thisEmail;
    /**
     * Value read from the record: true when the previous run ended through saveExit, or when no
     * record existed.
     */
    private boolean _lastTerminationNormal;
    /**
     * Value written on every save; false while this run is live, set true only by saveExit.
     */
    private boolean _thisTerminationNormal;

    // transient data
    private String _alertString;
    /**
     * Message and image for a one-shot Alert placed in front of the next screen; showScreen clears
     * both after use.
     */
    private Image _alertImage;
    
    //static singleton
    private static MobileRated _mobileRated = null;

    /**
     * True once the host signalled exit, which switches show to END_MAIN_MENU_CHOICES and
     * commandAction to the same array.
     */
    private boolean _endAfterExit;
    private String _smsNumber;
    /**
     * Cleared when the user cancels the wait screen, so the send thread then skips its result
     * alert.
     */
    private boolean _waitingForSms;
    /**
     * Product and instance ids put into the rating, catalogue, SMS and email URLs.
     */
    public int  _productId = 5390;
    public int  _instanceId = 49386;


    /**
     * Entry point for the host's startApp: the first call builds the singleton and shows the start
     * menu and returns 1; later calls while it exists return 2 and do nothing.
     */
    public static int mr_startApp(MIDlet pMidlet) {
        if(_mobileRated == null) {
            _mobileRated = new MobileRated(pMidlet);
            _mobileRated._endAfterExit = false;
            _mobileRated.show();
            return 1;
        }
        return 2;
    }
    
    /**
     * For a conditional destroy, shows the end menu so the user can still pick an action, and
     * returns true; an unconditional request returns false without touching the singleton.
     * Requires mr_startApp to have run, since it dereferences the singleton.
     */
    public static boolean mr_destroyApp(boolean pUnconditional) {
    
        if(!pUnconditional) {
            _mobileRated._endAfterExit = true;
            _mobileRated.show();
            return true;
        }
        
        //unconditional
        if(!pUnconditional)
            _mobileRated.saveExit();
             
        return false;
    }
    
    /**
     * Shows the end menu in place of an immediate exit; like mr_destroyApp it needs the singleton
     * created by mr_startApp.
     */
    public static boolean mr_notifyDestroyed() {
            _mobileRated._endAfterExit = true;
            _mobileRated.show();
            return true;        
    }

    public void removed_callStartApp() {}

    public void removed_callDestroyApp2(boolean pUnconditional) {}

    /**
     * Creates the menu controller and loads the persisted instance data.
     *
     * @param pMidlet midlet of this instance
     */
    public MobileRated(MIDlet pMidlet) {

        // Defaults hold when no record is read: no record id yet, empty user id and email, and the
        // previous run counted as normal.
        _state = INITIAL_STATE;

        _recordId = -1;
        _kuid = "";
        _thisEmail = "";
        _lastTerminationNormal = true;
        _thisTerminationNormal = false;
        _endAfterExit = false;
        _waitingForSms = false;

        _midlet = pMidlet;
        // Base of every URL this class builds.
        _mr_server = "http://www.mobilerated.com";

        try {
            // Reading may instead create the store and a new user id when none exists; any other
            // failure is printed and the defaults stay.
            readRecordStore();

            // Writes false as the termination flag at start-up, so a run that ends without
            // saveExit leaves false in the store for the next launch to read; when the last run
            // already ended abnormally the stored false is left as it is.
            if(_lastTerminationNormal) {
                _thisTerminationNormal = false;
                saveRecordStore();
            }

        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the main menu.
     */
    public final void show() {
        // Rebuilds the list on each call, choosing the array by _endAfterExit so that
        // commandAction's index lookup uses the same array.
        List list;
        _state = MENU_STATE;
        if( _endAfterExit )
            list = new List(MOBILE_RATED, List.IMPLICIT, END_MAIN_MENU_CHOICES,
                            null);
        else
            list = new List(MOBILE_RATED, List.IMPLICIT, START_MAIN_MENU_CHOICES,
                            null);

        showScreen(list);
    }

    /**
     * Records a normal termination and releases the singleton.
     */
    private final void saveExit() {
        // Marks this run as ended normally so the next launch reads true.
        _thisTerminationNormal = true;

        try {
            saveRecordStore();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        
        // Dropping the singleton lets a later mr_startApp build a fresh instance, which re-reads
        // the store.
        _mobileRated = null;

    }

    /**
     * Save the instance parameters
     */
    public final void saveRecordStore() throws Exception {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        RecordStore rs = null;

        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            dos.writeBoolean(_thisTerminationNormal);
            dos.writeUTF(_kuid);
            dos.writeUTF(_thisEmail);

            // Bytes are taken before the streams are closed; both are in-memory, so closing only
            // releases them.
            byte[] bytes = baos.toByteArray();

            baos.close();
            dos.close();

            // Passing true creates the store if it is missing, which readRecordStore relies on for
            // first-run setup.
            rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);

            if(_recordId == -1)
                _recordId = rs.addRecord(bytes, 0, bytes.length);
            else
                rs.setRecord(_recordId, bytes, 0, bytes.length);

        } finally {
            try {
                if(rs != null)
                    rs.closeRecordStore();
            }
            catch(RecordStoreException ex) {}
        }

    }

    /**
     * Retrieve the instance parameters
     */
    public final void readRecordStore() throws Exception {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        RecordStore rs = null;

        try {
            // Passing false makes a missing store throw RecordStoreNotFoundException, which is how
            // a first run is detected.
            rs = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            if(re.numRecords() > 0) {
                _recordId = re.nextRecordId();

                bais = new ByteArrayInputStream(rs.getRecord(_recordId));
                dis = new DataInputStream(bais);

                _lastTerminationNormal = dis.readBoolean();
                _kuid = dis.readUTF();
                _thisEmail = dis.readUTF();

                bais.close();
                dis.close();
            }
        } catch(RecordStoreNotFoundException rfnfe) {

            //generate a unique user id -- only once
            _kuid = ("" + System.currentTimeMillis()) + "-" +
                (new Random().nextInt()%9999);

            //save it in the record store
            saveRecordStore();

        } finally {
            try {
                if(rs != null)
                    rs.closeRecordStore();
            }
            catch(RecordStoreException ex) {}
        }
    }

    /**
     * Called by the J2ME runtime to handle the user's commands.
     *
     * @see javax.microedition.lcdui.CommandListener
     * @see javax.microedition.midlet.MIDlet
     */
    public final void commandAction(Command pCommand, Displayable pDisplayable) {
        try {
            if(_state == INITIAL_STATE) {
                this.show();
            } else if (_state == ERROR_STATE) {
                // The error form's only command is OK, which leads here and asks the host for an
                // unconditional destroy.
                callDestroyApp2(true);
            } else if (_state == MENU_STATE) {
                // Implicit lists deliver a selection as List.SELECT_COMMAND; other commands on the
                // menu are ignored.
                if(pCommand == List.SELECT_COMMAND) {
                    String choice;

                    if( _endAfterExit)
                       choice = END_MAIN_MENU_CHOICES[((List) pDisplayable).getSelectedIndex()];
                    else
                       choice = START_MAIN_MENU_CHOICES[((List) pDisplayable).getSelectedIndex()];

                    // For every link choice, platformRequest returning true means the request
                    // waits until the MIDlet exits, so the run is recorded as normal and the
                    // MIDlet ends; false leaves the menu on screen.
                    if(choice == XL_CHECK_FOR_LATEST_CHOICE) {
                        if (_midlet.platformRequest(_mr_server +
                                                    "/wapdir/Application/" +
                                                    _productId + "/" +
                                                    "?src=check_latest" +
                                                    "&referrer_inst_id=" +
                                                    _instanceId +
                                                    "&kuid=" + _kuid)) {
                            this.saveExit();
                            _midlet.notifyDestroyed();
                        }
                    } else if (choice == XL_GAMES_CHOICE || choice == XL_APPS_CHOICE) {
                        String title;
                        if( choice ==  XL_GAMES_CHOICE) {
                            _state = GAMES_MENU_STATE;
                            title = XL_FREE_GAMES_TITLE;
                        }
                        else {
                            _state = APPS_MENU_STATE;
                            title = XL_FREE_APPS_TITLE;
                        }
                        // Both submenus share one choice list; _state, set just above, decides
                        // which URL table commandAction uses later.
                        List list = new List(title, List.IMPLICIT, GAMES_MENU_CHOICES, null);
                        showScreen(list);
                    } else if (choice == XL_RATE_CHOICE) {
                        // For example with the default ids this gives the server plus
                        // "/wap/review_edit.html?product_id=5390&instance_id=49386".
                        String url = _mr_server +
                            "/wap/review_edit.html?product_id=" +
                            _productId + "&instance_id=" + _instanceId;
                        
                        if (_midlet.platformRequest(url)) {
                            this.saveExit();
                            _midlet.notifyDestroyed();
                        }
                    } else if (choice == XL_OTHER_CHOICE) {
                        String url = _mr_server + 
                                     "/wap/other.html?referrer_inst_id=" +
                                     _instanceId + "&kuid=" + _kuid;
                        
                        if (_midlet.platformRequest(url)) {
                            this.saveExit();
                            _midlet.notifyDestroyed();
                        } 
                    } else if (choice == XL_TELL_A_FRIEND_CHOICE) {
                        showTellAFriendMenu();
                    } else if (choice == XL_CONTINUE_CHOICE) {
                        // Start hands control back to the host through callStartApp without
                        // saving.
                        callStartApp();
                    } else if (choice == XL_EXIT_CHOICE) {
                        this.saveExit();
                        _midlet.notifyDestroyed();
                    }
                }
            } else if (_state == TELL_A_FRIEND_MENU_STATE) {

                if(pCommand == List.SELECT_COMMAND) {
                    // Index maps straight into the choice array; anything other than SMS or email,
                    // meaning Back, returns to the main menu.
                    String choice = TELL_A_FRIEND_MENU_CHOICES[((List) pDisplayable).getSelectedIndex()];

                    if(choice == XL_TELL_A_FRIEND_SMS_CHOICE)
                        showTellAFriendSmsScreen();
                    else if(choice == XL_TELL_A_FRIEND_EMAIL_CHOICE)
                        showTellAFriendEmailScreen();
                    else
                        this.show();
                }
            } else if (_state == GAMES_MENU_STATE || _state == APPS_MENU_STATE) {
                
                if(pCommand == List.SELECT_COMMAND) {
                    String choice = GAMES_MENU_CHOICES[((List) pDisplayable).getSelectedIndex()];

                    // Back is the only choice without a URL, so only the first six indexes reach
                    // the URL tables.
                    if(choice != XL_BACK_CHOICE) {
                        String url = _mr_server;

                        if(_state == GAMES_MENU_STATE) {
                            url += GAMES_MENU_URLS[((List) pDisplayable).getSelectedIndex()];
                        } else {
                            url += APPS_MENU_URLS[((List) pDisplayable).getSelectedIndex()];
                        }
                        
                        // For example index 1 in the games submenu gives the server plus
                        // "/wapdir/Applications/Games/?sort=New&referrer_inst_id=49386&kuid="
                        // followed by the user id.
                        url = url + "&referrer_inst_id=" + _instanceId + "&kuid=" + _kuid;
                        
                        if(_midlet.platformRequest(url)) {
                            this.saveExit();
                            _midlet.notifyDestroyed();
                        }
                    } else {
                        this.show();
                    }
                }
            } else if (_state == ENTER_SMS_NUMBER_STATE) {
                // Any command other than OK, that is Cancel, returns to the main menu without
                // sending.
                if(pCommand == CMD_OK) {
                    TextBox screen = (TextBox) pDisplayable;

                    _smsNumber = screen.getString();

                    _state = SMS_WAIT_STATE;

                    Form waitScreen = new Form(XL_PLEASE_WAIT_TITLE);
                    waitScreen.append(XL_SENDING_SMS_TEXT + " " +
                                      _smsNumber + "...");
                    waitScreen.addCommand(CMD_CANCEL);
                    showScreen(waitScreen);

                    // Set before the thread starts, so run sees it true unless the user has
                    // already cancelled.
                    _waitingForSms = true;

                    // Sending runs on its own thread and uses the number and state set above.
                    new Thread(this).start();
                } else {
                    this.show();
                }
            } else if (_state == ENTER_EMAIL_STATE) {
                if(pCommand == CMD_OK) {
                    Form form = (Form) pDisplayable;
                    // Item order follows showTellAFriendEmailScreen: To at index 0, From at index
                    // 1.
                    TextField toField = (TextField) form.get(0);
                    TextField fromField = (TextField) form.get(1);

                    // An empty To field does nothing and leaves the form on screen.
                    if(toField.getString().trim().length() > 0) {

                        String url = _mr_server + "/wap/email.html?to=" +
                                     toField.getString().trim();

                        // A non-empty From replaces the remembered address, which saveRecordStore
                        // below persists for the next prefill; an empty From keeps the old one.
                        if(fromField.getString().trim().length() > 0) {
                            _thisEmail = fromField.getString().trim();
                            url += "&from=" + _thisEmail;
                        }

                        url += "&referrer_inst_id=" + _instanceId + "&kuid=" + _kuid; 

                        if (_midlet.platformRequest(url)) {
                            this.saveExit();
                            _midlet.notifyDestroyed();
                        }
                            
                        saveRecordStore();

                        // The alert is consumed by the show call's showScreen and appears in front
                        // of the main menu.
                        _alertString = XL_SENDING_EMAIL;
                        show();
                    }

                } else {
                    this.show();
                }
            } else if (_state == SMS_WAIT_STATE) {
               // Any command on the wait screen, which only has Cancel, lands here; the send
               // thread keeps running but no longer reports.
               _waitingForSms = false;             
            
                this.show();
            } else {
                this.show();
            }

        } catch(Exception e) {
            e.printStackTrace();
            showErrorScreen(e);
        }
    }

    /**
     * Shows the tell a friend SMS phone number screen
     */
    private final void showTellAFriendSmsScreen() {
        // Number box limited to 20 characters with the phone-number input constraint.
        _state = ENTER_SMS_NUMBER_STATE;
        TextBox screen = new TextBox(XL_PHONE_NUMBER_TITLE, "", 20, TextField.PHONENUMBER);
        screen.addCommand(CMD_OK);
        screen.addCommand(CMD_CANCEL);
        showScreen(screen);
    }

    /**
     * Shows the tell a friend email screen
     */
    private final void showTellAFriendEmailScreen() {
        _state = ENTER_EMAIL_STATE;
        Form screen = new Form(XL_SEND_EMAIL_TITLE);
        screen.append(new TextField(XL_TO_TEXT, "", 50, TextField.EMAILADDR));
        // From starts with the remembered address so a returning sender need not retype it.
        screen.append(new TextField(XL_FROM_TEXT, _thisEmail, 50, TextField.EMAILADDR));
        screen.addCommand(CMD_OK);
        screen.addCommand(CMD_CANCEL);
        showScreen(screen);
    }

    /**
     * Shows the tell a friend menu
     */
    private final void showTellAFriendMenu() {
        _state = TELL_A_FRIEND_MENU_STATE;
        List list = new List(XL_TELL_A_FRIEND_TITLE, List.IMPLICIT, TELL_A_FRIEND_MENU_CHOICES, null);
        // Wrapping keeps the long choice labels readable on narrow screens.
        list.setFitPolicy(List.TEXT_WRAP_ON);
        showScreen(list);
    }


    public void run() {
        if(_state == SMS_WAIT_STATE) {
            try {
                String addr = "sms://" + (_smsNumber.startsWith("+") ? "" : "+") + _smsNumber;

                MessageConnection sender = (MessageConnection) Connector.open(addr);

                  try {
                        TextMessage msg = (TextMessage) sender.newMessage(MessageConnection.TEXT_MESSAGE);
                        msg.setPayloadText(_mr_server + "/wapdir/Application/" +
                                           _productId + "/" +
                                           "?src=sms_friend" +
                                           "&referrer_inst_id=" + _instanceId +
                                           "&kuid=" + _kuid);
                        sender.send(msg);

                  } finally {
                      sender.close();
                  }

                  if(_waitingForSms) {
                    //add alert string to next screen, go to menu screen
                    _alertString = XL_SMS_SENT_TEXT;
                    this.show();
                  }
            } catch (Exception ex) {
                  if(_waitingForSms) {
                    //add alert string to next screen, go to menu screen
                    _alertString = XL_SMS_NOT_SENT_TEXT + "\n" +
                                   XL_ERROR_TEXT + " " + ex.getMessage();

                    this.show();
                  }
            }
        }
    }

    /**
     * Carries out the error state and displays the error screen.
     *
     * @param ex	the error that occurred
     */
    private final void showErrorScreen(Exception ex) {
        // Setting ERROR_STATE makes the OK command on this form end the app through
        // callDestroyApp2.
        _state = ERROR_STATE;

        ex.printStackTrace();

        Form errorForm = new Form(XL_ERROR_TITLE);
        errorForm.append(XL_SORRY_ERROR_TEXT);
        errorForm.addCommand(CMD_OK);
        showScreen(errorForm);
    }

    /**
     * Shows a screen-- registers this object as the screen's command listener.
     */
    private final void showScreen(Displayable pDisplayable) {
        // Each shown screen routes its commands to this object, which is what ties the state
        // machine together.
        pDisplayable.setCommandListener(this);

        if(_alertString == null) {
            Display.getDisplay(_midlet).setCurrent(pDisplayable);
        } else {
            // The pending message shows with no timeout before the target screen; clearing it
            // afterwards makes each alert appear once.
            Alert alert = new Alert("MobileRated", _alertString, _alertImage, null);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(_midlet).setCurrent(alert, pDisplayable);

            _alertString = null;
            _alertImage = null;
        }
    }

    /**
     * Calls old_con and then old_sa on the host; the host MIDlet must be a FunnyFace, or the cast
     * throws ClassCastException.
     */
    public final void callStartApp() throws MIDletStateChangeException {
        ((FunnyFace) _midlet).old_con();
        ((FunnyFace) _midlet).old_sa();
    }

    /**
     * Forwards the destroy to the host's destroyApp2; same cast requirement as callStartApp.
     */
    public final void callDestroyApp2(boolean unconditional) {
        ((FunnyFace) _midlet).destroyApp2(unconditional);
    }
}
