import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;

/**
 * The game's sound manager. Sounds are stored by id from a resource pack and played on channels
 * through MIDP's own javax.microedition.media players.
 * <p>
 * Its state is what the game asked for, whether or not a player could be made: the stored table,
 * the sound each channel plays (until it is stopped or its player ends) and the track stay right
 * on a machine with no sound device, and what a player throws is caught. Only the channel flags
 * follow the players themselves: bit n is set while channel n's player is started.
 */
final class Audio {

    /** The channels: GameCanvas stops 0 to 4 on entering play (state 10) and plays on 0. */
    private static final int CHANNELS = 5;

    /** The stored bytes of each sound id, null when the id is not stored. */
    private static byte[][] sounds;

    /** Content type of each stored sound, read off its first bytes. */
    private static String[] types;

    /** Whether each stored sound always loops, as store was told. */
    private static boolean[] looping;

    /** The most sounds stored at once. */
    private static int capacity;

    /** Number of sounds stored now. */
    private static int storedCount;

    /** The sound id each channel plays, -1 for none. */
    private static int[] channelSound = {-1, -1, -1, -1, -1};

    /** The loop count each channel was asked for; 0 loops for ever. */
    private static int[] channelLoops = new int[CHANNELS];

    /** A play or stop asked for on each channel that update has not carried out yet. */
    private static boolean[] pending = new boolean[CHANNELS];

    /** The media player of each channel, null when it has none (not the game's Player unit). */
    private static javax.microedition.media.Player[] players =
            new javax.microedition.media.Player[CHANNELS];

    /** Bit n is set while channel n's player is started. */
    private static int flags;

    /** The last sound asked for on channel 0, or the one setTrack gave; -1 before any. */
    private static int track = -1;

    private Audio() {
    }

    /** Makes the tables for sound ids 0 to count - 1, with nothing stored. */
    static void allocate(int count) {
        sounds = new byte[count][];
        types = new String[count];
        looping = new boolean[count];
        storedCount = 0;
    }

    /** Sets the most sounds that may be stored at once; store fails past it. */
    static void setCapacity(int count) {
        capacity = count;
    }

    /** Whether sound id is stored. */
    static boolean isStored(int id) {
        return sounds[id] != null;
    }

    /**
     * Stores sound id, read as chunk id of the resource pack name through the canvas's own reader.
     * With loop set the sound loops whenever it plays. Throws when the pack gives no bytes or the
     * store is full, so the caller keeps asking for it.
     */
    static void store(String name, int id, boolean loop) throws IOException {
        if (sounds[id] != null) {
            return;
        }
        if (storedCount >= capacity) {
            throw new IOException("sound store full");
        }
        GameCanvas.selectResource(name);
        byte[] data = GameCanvas.readBytes(id);
        if (data == null || data.length == 0) {
            throw new IOException("no sound " + id + " in " + name);
        }
        sounds[id] = data;
        types[id] = typeOf(data);
        looping[id] = loop;
        storedCount++;
    }

    /** Drops sound id from the store. A channel that plays it keeps its player. */
    static void remove(int id) {
        if (sounds[id] == null) {
            return;
        }
        sounds[id] = null;
        types[id] = null;
        looping[id] = false;
        storedCount--;
    }

    /**
     * Asks channel to play sound id, loops times (0 loops for ever). The channel and, for channel
     * 0, the track take the id at once; update makes the player. The canvas passes an effect's
     * priority byte as volume and 0 for music, so it is not applied to the player, where 0 would
     * silence the music.
     */
    static void play(int channel, int id, int loops, int volume) {
        channelSound[channel] = id;
        channelLoops[channel] = loops;
        pending[channel] = true;
        if (channel == 0) {
            track = id;
        }
    }

    /** Asks channel to stop; the channel plays nothing from now on, and update ends its player. */
    static void stop(int channel) {
        channelSound[channel] = -1;
        pending[channel] = true;
    }

    /**
     * Carries out the plays and stops asked for since the last update: the channel's old player is
     * closed, and a new one is made and started on the stored bytes of the channel's sound.
     */
    static void update() {
        for (int channel = 0; channel < CHANNELS; channel++) {
            if (!pending[channel]) {
                continue;
            }
            pending[channel] = false;
            close(channel);
            int id = channelSound[channel];
            if (id < 0 || sounds[id] == null) {
                continue;
            }
            try {
                javax.microedition.media.Player player =
                        Manager.createPlayer(new ByteArrayInputStream(sounds[id]), types[id]);
                if (player == null) {
                    continue;
                }
                players[channel] = player;
                int loops = channelLoops[channel];
                player.setLoopCount(looping[id] || loops <= 0 ? -1 : loops);
                player.start();
                flags |= 1 << channel;
            } catch (Throwable error) {
                // No sound device, or a format the host cannot play: the channel keeps its sound
                // but nothing is heard.
                close(channel);
            }
        }
    }

    /**
     * Once a frame: carries out what is still asked for (GameCanvas stops channels 0 to 4 without
     * an update), and a channel whose player has stopped by itself (its sound ended) now plays
     * nothing.
     */
    static void tick() {
        update();
        for (int channel = 0; channel < CHANNELS; channel++) {
            if ((flags & 1 << channel) == 0) {
                continue;
            }
            javax.microedition.media.Player player = players[channel];
            int state;
            try {
                state = player.getState();
            } catch (Throwable error) {
                state = javax.microedition.media.Player.CLOSED;
            }
            if (state != javax.microedition.media.Player.STARTED) {
                close(channel);
                channelSound[channel] = -1;
            }
        }
    }

    /** One step for a caller that waits for sound to end: a tick, then 20 ms for the sound. */
    static void advance() {
        tick();
        try {
            Thread.sleep(20L);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Pauses every started player. The channels keep their sounds but nothing is heard; the canvas
     * asks for its music again when it resumes.
     */
    static void pauseAll() {
        for (int channel = 0; channel < CHANNELS; channel++) {
            if ((flags & 1 << channel) == 0) {
                continue;
            }
            try {
                players[channel].stop();
            } catch (Throwable error) {
            }
            flags &= ~(1 << channel);
        }
    }

    /** Closes every player and clears the channels; with all set, the stored sounds go too. */
    static void release(boolean all) {
        for (int channel = 0; channel < CHANNELS; channel++) {
            close(channel);
            channelSound[channel] = -1;
            pending[channel] = false;
        }
        track = -1;
        if (all && sounds != null) {
            for (int id = 0; id < sounds.length; id++) {
                remove(id);
            }
        }
    }

    /** The sound id that channel plays, or -1. */
    static int currentSound(int channel) {
        return channelSound[channel];
    }

    /** Whether channel has a sound, heard or not. */
    static boolean isPlaying(int channel) {
        return channelSound[channel] != -1;
    }

    /** Whether bit flag is set: channel flag's player is started. */
    static boolean isFlagSet(int flag) {
        return (flags & 1 << flag) != 0;
    }

    /** The last sound asked for on channel 0 (kept after it ends), or what setTrack gave. */
    static int currentTrack() {
        return track;
    }

    /** Sets the track that currentTrack reports, without playing anything. */
    static void setTrack(int id) {
        track = id;
    }

    /** Stops and closes channel's player, if it has one, and clears its flag. */
    private static void close(int channel) {
        javax.microedition.media.Player player = players[channel];
        players[channel] = null;
        flags &= ~(1 << channel);
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Throwable error) {
        }
        try {
            player.close();
        } catch (Throwable error) {
        }
    }

    /**
     * The content type of a sound, read off its first bytes: "MThd" is MIDI, "RIFF" is WAV,
     * "#!AMR" is AMR, and anything else is taken as MP3.
     */
    private static String typeOf(byte[] data) {
        if (startsWith(data, "MThd")) {
            return "audio/midi";
        }
        if (startsWith(data, "RIFF")) {
            return "audio/x-wav";
        }
        if (startsWith(data, "#!AMR")) {
            return "audio/amr";
        }
        return "audio/mpeg";
    }

    private static boolean startsWith(byte[] data, String magic) {
        if (data.length < magic.length()) {
            return false;
        }
        for (int i = 0; i < magic.length(); i++) {
            if (data[i] != magic.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
