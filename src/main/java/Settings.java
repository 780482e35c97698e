import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The saved options and progress. Everything is kept in one record of one record store, written
 * and read through {@link GameCanvas#saveRecord} and {@link GameCanvas#loadRecord}, so it comes
 * back after the MIDlet is restarted.
 * <p>
 * Values, by index: 1 holds bit n once slot n is unlocked, 4 holds bit n once slot n has been
 * started, 5 + slot is the highest stage the slot may choose and 8 + slot the stage it resumes
 * at. A slot is one of the three runs that the slot menu offers.
 */
final class Settings {

    /** The record store that holds the record. */
    private static final String RECORD_STORE = "Settings";

    /** Values 0 to 10: the canvas uses 1, 4, and 5 + slot and 8 + slot for slots 0 to 2. */
    private static final int VALUE_COUNT = 11;

    private static int[] values = new int[VALUE_COUNT];

    /** The slot being played, 0 to 2. */
    static int currentSlot;

    /** 1 when sound effects are on (the canvas's soundEnabled flag). */
    static int sound;

    /** 1 when music is on (the canvas's musicEnabled flag). */
    static int music;

    /** 1 when vibration is on: GameCanvas.vibrationEnabled, saved from there. */
    private static int vibration;

    /** 1 once the link item has been opened: GameCanvas.linkOpened, saved from there. */
    private static int linkOpened;

    /** Nonzero while the player has what pause and fail item 235 uses up. */
    private static int account;

    /** Counters of the stage being played, shown and ranked on the results screen. */
    static int deaths;
    static int kills;
    static int hits;

    /** Play time of the stage being played, in ms, without pauses and scripted tasks. */
    static int elapsedMs;

    /** Work buffer of the loaded level; not saved. */
    static int[] buffer;

    private Settings() {
    }

    static int getValue(int index) {
        return values[index];
    }

    static void setValue(int index, int value) {
        values[index] = value;
    }

    /**
     * Reads the record; with no record, or one cut short, everything is at its reset values.
     * <p>
     * The record is written by DataOutputStream: 11 ints (values 0 to 10), then the int
     * currentSlot, then six bytes: sound, music, vibration, linkOpened, account and a zero kept
     * free.
     */
    static void load() {
        reset();
        byte[] data = GameCanvas.loadRecord(RECORD_STORE);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < VALUE_COUNT; i++) {
                values[i] = in.readInt();
            }
            currentSlot = in.readInt();
            sound = in.readByte();
            music = in.readByte();
            vibration = in.readByte();
            linkOpened = in.readByte();
            account = in.readByte();
        } catch (IOException e) {
            reset();
        }
    }

    /** Writes the record, with the vibration and link flags as the canvas holds them now. */
    static void save() {
        vibration = GameCanvas.vibrationEnabled ? 1 : 0;
        linkOpened = GameCanvas.linkOpened ? 1 : 0;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < VALUE_COUNT; i++) {
                out.writeInt(values[i]);
            }
            out.writeInt(currentSlot);
            out.writeByte(sound);
            out.writeByte(music);
            out.writeByte(vibration);
            out.writeByte(linkOpened);
            out.writeByte(account);
            out.writeByte(0);
        } catch (IOException e) {
            // A ByteArrayOutputStream does not fail.
        }
        GameCanvas.saveRecord(RECORD_STORE, bytes.toByteArray());
    }

    /** Writes the record; with progress set, the current stage is stored first (apply(true)). */
    static void save(boolean progress) {
        if (progress) {
            apply(true);
        }
        save();
    }

    /**
     * Hands the loaded options and progress to the canvas: sound, music and vibration, the link
     * flag, and the stage that the current slot resumes at.
     */
    static void apply() {
        GameCanvas.soundEnabled = sound == 1;
        GameCanvas.musicEnabled = music == 1;
        GameCanvas.vibrationEnabled = vibration == 1;
        GameCanvas.linkOpened = linkOpened == 1;
        GameCanvas.currentStage = values[8 + currentSlot];
    }

    /**
     * Takes the canvas's current stage as the stage the current slot resumes at; with reached set
     * it also raises the highest stage the slot may choose to it.
     */
    static void apply(boolean reached) {
        int stage = GameCanvas.currentStage;
        values[8 + currentSlot] = stage;
        if (reached && stage > values[5 + currentSlot]) {
            values[5 + currentSlot] = stage;
        }
    }

    /** Everything back to its first-start value: no progress, slot 0, all options off. */
    static void reset() {
        for (int i = 0; i < VALUE_COUNT; i++) {
            values[i] = 0;
        }
        currentSlot = 0;
        sound = 0;
        music = 0;
        vibration = 0;
        linkOpened = 0;
        account = 0;
        clear();
    }

    /** Zeroes the counters and the play time of the stage, as each level start does. */
    static void clear() {
        deaths = 0;
        kills = 0;
        hits = 0;
        elapsedMs = 0;
    }

    /** Whether item 235 of the pause and fail menus has something to use. */
    static boolean hasAccount() {
        return account != 0;
    }

    /** Uses up what item 235 took; the canvas goes back to play. */
    static void resetAccount() {
        account = 0;
    }
}
