import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Licence, trial and ad banners. One record holds the install's PID, the activation code entered
 * for it, the program starts left in the trial and the number of banner links opened.
 */
public final class ActivationManager {
    private static final String RECORD_STORE_NAME = "FunnyFaceLicense";
    private static final int TRIAL_STARTS = 10;
    private static final String BANNER_LINK = "http://www.vendor.example/?pid=";

    private static final Random random = new Random();

    private static String pid;
    private static String code = "";
    private static int trialLeft;
    private static int adLinks;

    private ActivationManager() {
    }

    /**
     * Answers "OK" when the install is activated, "TRIAL" while trial starts are left, else the PID.
     *
     * @param startup true when the program starts: it counts one start of the trial
     */
    public static String checkLicense(boolean startup) {
        String id = getPid(startup);
        if (code.equals(expectedCode(id))) {
            return "OK";
        }
        if (trialLeft <= 0) {
            return id;
        }
        if (startup) {
            saveActivation(id, code, trialLeft - 1);
        }
        return "TRIAL";
    }

    /**
     * The PID of this install, made and saved on the first call.
     *
     * @param reload true to read the record store again
     */
    public static String getPid(boolean reload) {
        if (pid == null || reload) {
            load();
        }
        return pid;
    }

    /**
     * The 8-digit activation code that belongs to a PID.
     */
    public static String expectedCode(String pid) {
        long hash = 0x2545F4914F6CDD1DL;
        for (int i = 0; i < pid.length(); i++) {
            hash = (hash ^ pid.charAt(i)) * 0x100000001B3L;
            hash ^= hash >>> 29;
        }
        String digits = "0000000" + (hash & 0x7fffffffffffffffL) % 100000000L;
        return digits.substring(digits.length() - 8);
    }

    /**
     * Saves the PID, the activation code entered for it and the trial starts left.
     */
    public static void saveActivation(String pid, String code, int trialLeft) {
        ActivationManager.pid = pid;
        ActivationManager.code = code;
        ActivationManager.trialLeft = trialLeft;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(pid);
            out.writeUTF(code);
            out.writeInt(trialLeft);
            out.writeInt(adLinks);
            byte[] record = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
            try {
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(record, 0, record.length);
                } else {
                    rs.setRecord(1, record, 0, record.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("ActivationManager: " + e);
        }
    }

    private static void load() {
        boolean fresh = false;
        try {
            RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
            try {
                fresh = rs.getNumRecords() == 0;
                if (!fresh) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                    pid = in.readUTF();
                    code = in.readUTF();
                    trialLeft = in.readInt();
                    adLinks = in.readInt();
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // a record that cannot be read grants no trial
            System.out.println("ActivationManager: " + e);
            trialLeft = 0;
            if (pid == null) {
                pid = "";
            }
        }
        if (fresh) {
            // a new install starts its trial
            saveActivation(String.valueOf(randomInt(10000000, 99999999)), "", TRIAL_STARTS);
        }
    }

    /**
     * Decodes the bundled banner <tt>/banner</tt><i>index</i><tt>.gif</tt>. Its label is the link
     * where the activation code for the PID is sold. Answers null when there is no such banner.
     */
    public static ImageCycle loadBanner(String pid, int index) {
        InputStream in = ActivationManager.class.getResourceAsStream("/banner" + index + ".gif");
        if (in == null) {
            return null;
        }
        GifDecoder decoder = new GifDecoder();
        if (decoder.decode(new DataInputStream(in)) != GifDecoder.STATUS_OK || decoder.getFrameCount() == 0) {
            return null;
        }
        Image[] frames = new Image[decoder.getFrameCount()];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = decoder.getFrame(i);
        }
        return new ImageCycle(BANNER_LINK + pid, frames);
    }

    /**
     * Counts a banner link that is about to open.
     */
    public static void prepareAdLink() {
        adLinks++;
        saveActivation(getPid(false), code, trialLeft);
    }

    /**
     * Called before a banner link opens, as prepareAdLink.
     */
    public static void activate() {
        prepareAdLink();
    }

    /**
     * A random number from low to high, both included.
     */
    public static int randomInt(int low, int high) {
        return low + random.nextInt(high - low + 1);
    }
}
