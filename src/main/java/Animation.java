/**
 * A script task: runs one script of the stage, read from pack /8 into GameCanvas.taskScripts, over
 * the ticks. GameCanvas runs one for a scene (GameCanvas.sceneTask), a zone runs one as its script,
 * and a Player runs one for the action of the waypoint it reaches.
 *
 * A script is taskScripts[scriptId]; its id is taskScriptIds[scriptId]. Its entries are tracks that run
 * side by side. An entry, as the canvas's loader stores it:
 * - u8 opcode; u8 flags (bit 0 of entry 0's flags: the script may be skipped while its dialog box
 *   waits for the key); for opcodes 2 and 3 two more bytes (stepped past);
 * - s16 LE command count, then the commands; the entry ends with 2 bytes, low byte first, holding
 *   the offset of its command list from the entry's start.
 * A command is an s16 LE wait in milliseconds, counted from the end of the track's previous command
 * (or from play), then u8 n and n codes, each followed by its operands, of the sizes the loader
 * steps over. The codes that do something (s16 operands are LE):
 * - 21 first, last: opens the dialog box with lines first..last of the string pack (a TextPanel
 *   without an owner, advanced by the select key); the whole task waits until the box closes.
 * - 32 i: points the camera at waypoint i (GameCanvas.setSceneTarget); the camera goes back to
 *   mode 0 when the task ends.
 * - 1: reveals the level (GameCanvas.beginTransition, the squares that open the screen); until a
 *   task does, the canvas keeps the level's screen black. 2: covers it again
 *   (GameCanvas.endTransition). Both run when the task is skipped too.
 * Every other code is stepped past with its operands.
 */
final class Animation {
    /** True while a dialog box that waits for the key is open; TextPanel sets and clears it. */
    boolean active;
    /** Player holds its task with this during a shooting pause; the task itself does not read it. */
    boolean hold;
    /** The script: its index in GameCanvas.taskScripts and GameCanvas.taskScriptIds. */
    int scriptId = -1;
    /** The right softkey asked for a skip: the task is run out without waits and dialog boxes. */
    boolean skipRequested;
    /** Bit 0 of entry 0's flags: the task may be skipped while its dialog box waits for the key. */
    boolean skippable;
    /** True once the task has run its first command. */
    boolean started;
    /** How many commands the task has run. */
    int commandsRun;

    /** The tracks (entries of the script), the read position, commands left and wait of each. */
    private byte[][] tracks;
    private int[] pos;
    private int[] left;
    private int[] wait;
    /** Played and not stopped. */
    private boolean running;
    /** Every command has run, or the task was stopped. */
    private boolean finished;
    /** Held by open() until close(): a message box of the canvas that waits for a key is shown. */
    private boolean opened;
    /** The dialog box this task opened, while it is GameCanvas.textPanel. */
    private TextPanel box;
    /** The task pointed the camera at a waypoint. */
    private boolean focused;

    /** The index in GameCanvas.taskScriptIds of script id, or -1 when the stage has no such script. */
    static int resolveId(int id) {
        short[] ids = GameCanvas.taskScriptIds;
        if (ids == null) {
            return -1;
        }
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /** Loads the script at index i of GameCanvas.taskScripts; the task does nothing until play(). */
    final void load(int i) {
        scriptId = i;
        running = false;
        finished = false;
        started = false;
        skipRequested = false;
        commandsRun = 0;
        tracks = null;
        if (GameCanvas.taskScripts == null || i < 0 || i >= GameCanvas.taskScripts.length) {
            return;
        }
        tracks = GameCanvas.taskScripts[i];
        pos = new int[tracks.length];
        left = new int[tracks.length];
        wait = new int[tracks.length];
        for (int t = 0; t < tracks.length; t++) {
            byte[] e = tracks[t];
            int start = (e[e.length - 2] & 255) | (e[e.length - 1] & 255) << 8;
            left[t] = GameCanvas.readShort(e, start - 2);
            pos[t] = start;
            wait[t] = -1;
        }
        skippable = tracks.length > 0 && (tracks[0][1] & 1) != 0;
    }

    /** Starts the loaded script; a script that is not there finishes at once. */
    final void play() {
        running = true;
        finished = tracks == null;
    }

    final boolean isRunning() {
        return running;
    }

    final boolean isFinished() {
        return finished;
    }

    /** True while the task runs and has not finished. */
    final boolean isActive() {
        return running && !finished;
    }

    /** Runs the commands that are due after delta more milliseconds. */
    final void update(int delta) {
        if (!running || finished) {
            return;
        }
        if (!skipRequested) {
            // A message box of the canvas, or this task's dialog box, holds every track.
            if (opened) {
                return;
            }
            if (box != null) {
                if (GameCanvas.textPanel == box && box.ready) {
                    return;
                }
                box = null;
            }
        }
        boolean more = false;
        for (int t = 0; t < tracks.length; t++) {
            int d = delta;
            while (left[t] > 0) {
                byte[] e = tracks[t];
                if (wait[t] < 0) {
                    wait[t] = GameCanvas.readShort(e, pos[t]);
                    pos[t] += 2;
                }
                if (!skipRequested && wait[t] > d) {
                    wait[t] -= d;
                    break;
                }
                d -= Math.max(wait[t], 0);
                wait[t] = -1;
                left[t]--;
                run(t);
                if (box != null) {
                    // The rest waits for the dialog box to close.
                    return;
                }
            }
            if (left[t] > 0) {
                more = true;
            }
        }
        if (!more) {
            end();
        }
    }

    /** Runs the codes of the command at the track's position. */
    private void run(int t) {
        byte[] e = tracks[t];
        started = true;
        commandsRun++;
        int p = pos[t];
        int n = e[p++] & 255;
        for (int c = 0; c < n; c++) {
            int v = e[p++] & 255;
            switch (v) {
                case 1:
                    GameCanvas.beginTransition();
                    break;
                case 2:
                    GameCanvas.endTransition();
                    break;
                case 21:
                    if (!skipRequested) {
                        openBox(GameCanvas.readShort(e, p), GameCanvas.readShort(e, p + 2));
                    }
                    break;
                case 32:
                    if (!skipRequested) {
                        Waypoint w = Waypoint.get(GameCanvas.readShort(e, p));
                        if (w != null) {
                            GameCanvas.setSceneTarget(w);
                            focused = true;
                        }
                    }
                    break;
            }
            p += operandSize(v);
        }
        pos[t] = p;
    }

    /** Bytes of operands after code v, as the canvas's loader of pack /8 steps them. */
    private static int operandSize(int v) {
        if (v >= 100) {
            return GameCanvas.operandSizes[v - 100];
        }
        switch (v) {
            case 22:
            case 42:
                return 3;
            case 11:
            case 12:
            case 21:
            case 31:
            case 41:
            case 23:
            case 24:
            case 43:
            case 44:
                return 4;
            case 32:
                return 2;
            case 34:
            case 35:
            case 36:
                return ((v - 34) % 3 + 1 << 1) + 2;
            case 37:
            case 38:
            case 39:
                return (v - 34) % 3 + 1 << 1;
            default:
                return 0;
        }
    }

    /** Opens the dialog box with lines first..last; it advances on the select key. */
    private void openBox(int first, int last) {
        box = new TextPanel();
        box.start(null, GameCanvas.images[1], first, last, 0, 0);
        GameCanvas.textPanel = box;
    }

    /** The task has run out: the camera it moved goes back to its normal mode. */
    private void end() {
        finished = true;
        box = null;
        if (focused) {
            focused = false;
            GameCanvas.setCameraMode(0);
        }
    }

    /** Asks the task to run out at once; the canvas then updates it until it has finished. */
    final void skip() {
        skipRequested = true;
        opened = false;
        box = null;
    }

    /** Stops the task where it is; it counts as finished. Its open dialog box is closed. */
    final void stop() {
        if (box != null && GameCanvas.textPanel == box) {
            box.clear();
            GameCanvas.textPanel = null;
        }
        running = false;
        end();
    }

    /** A message of the canvas that waits for a key is shown: the task waits for close(). */
    final void open() {
        opened = true;
    }

    /** The message is gone: the task goes on. */
    final void close() {
        opened = false;
    }
}
