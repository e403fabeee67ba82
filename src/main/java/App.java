/*
 * Runs the game's MIDlet lifecycle, stores settings in a record store, reads a URL resource at
 * startup and plays the MIDI music and sound effects. startApp does the first-time setup on the
 * first launch and resumes music on later calls; pauseApp and destroyApp save settings and stop
 * sound. Settings are written and read as one byte record whose field order must match between
 * saveSettings and loadSettings. Sound goes through eleven MIDI players built by initPlayers.
 * Callers queue a track through requestTrack, and playTrack starts it. Only one player sounds at a
 * time, tracked by currentPlayer and currentTrack.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class App extends MIDlet implements CommandListener, PlayerListener, ErrorCodes, Runnable {
    public static App instance;
    public static GameData gameData;
    public static boolean menuReady = false;
    public static int lastCommand = -1;
    private static String platformUrl;
    public static boolean decoded;
    public static boolean openWebPage;
    public static boolean gameRunning = false;
    public static boolean menuActive = false;
    public static boolean dirty = false;
    public static boolean inGameMenu;
    public static int loadProgress;
    public static ListScreen titleFont;
    public static ListScreen textFont;
    public static GlobalFlags textInput;
    public static int flags;
    public static boolean sonyEricsson;
    private static Command cancelCommand = new Command("Cancel", Command.EXIT, 1);
    private static Command sendCommand = new Command("Send", Command.OK, 1);
    private static Command receiveCommand = new Command("Receive", Command.OK, 1);
    public static Displayable previousScreen;
    public static Display display;
    private static TextField textField;
    public static boolean musicEnabled = true;
    public static boolean effectsEnabled = true;
    public static int volume = 11;
    private static Player currentPlayer;
    private static int currentTrack = -1;
    private static boolean deviceWasPlaying = false;
    private static boolean pausedWhilePlaying = false;
    private static Player[] players = null;
    private static VolumeControl[] volumeControls;
    private static InputStream[] midiStreams;

    public static boolean ready = false;
    public static long lastPlayTime;
    public static boolean startRequested = false;
    public static int pendingTrack;

    public void startApp() {
        if (menuReady)
            resumePlayback();
        else if (instance == null) {
            String platform;
            // Only devices whose platform property starts with the given prefix set sonyEricsson;
            // a null property leaves it false.
            sonyEricsson = (platform = System.getProperty("microedition.platform")) != null && platform.startsWith("SonyEricssonM600");

            GameScreen.targetState = -1;
            NetworkLoader.init();
            loadUrl();

            try {
                // instance must be set before loadSettings and Display.getDisplay, and before any
                // failure, so that exitApp in the catch can still shut the MIDlet down.
                instance = this;
                loadSettings();
                (display = Display.getDisplay(instance)).setCurrent(new GameScreen(true));
                return;
            } catch (Throwable t) {
                exitApp();
                return;
            }
        }
    }

    public void pauseApp() {
        GlobalFlags.pressed = false;
        MainMenu.isSliding = false;
        saveSettings();
        pausePlayback();
    }

    /**
     * Runs at most once per instance because it clears instance at the end. A failure in
     * destroyApp or platformRequest is swallowed, but notifyDestroyed in finally still runs.
     */
    public static void exitApp() {
        if (instance != null) {
            try {
                GameScreen.stopped = true;
                instance.destroyApp(true);
                if (openWebPage)
                    instance.platformRequest(platformUrl);
            } catch (Exception exception) {
            } finally {
                instance.notifyDestroyed();
            }

            instance = null;
        }
    }

    public void destroyApp(boolean unconditional) {
        stopPlayback();
        saveSettings();
        if (gameData != null)
            GameData.shutdown();
    }

    /**
     * Does nothing until menuReady is set, so quitting during loading leaves the stored settings
     * unchanged. Any write or store error is swallowed.
     */
    public static void saveSettings() {
        if (menuReady) {
            DataOutputStream dos = null;
            RecordStore rs = null;
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                MainMenu.saveSelection();

                rs = RecordStore.openRecordStore("gs", true);

                dos.writeBoolean(musicEnabled);
                dos.writeBoolean(effectsEnabled);
                dos.writeByte(volume);
                dos.writeByte(MainMenu.savedLanguage);
                // Writes altFlag instead of mainFlag when useAltFlag is set and mode is 0.
                // loadSettings reads this value back into mainFlag.
                dos.writeBoolean(GameData.useAltFlag && GameData.mode == 0 ? GameData.altFlag : GameData.mainFlag);
                dos.writeBoolean(GameData.extraFlag);
                dos.writeByte(GameData.level);
                GameData.writeState(dos);

                for(int i = -1; ++i < 3;)
                    dos.writeByte(MainMenu.savedSelections[i]);

                dos.writeUTF(NetworkLoader.lastUrl != null ? NetworkLoader.lastUrl : "");
                dos.writeUTF(GameData.playerName != null ? GameData.playerName : "");
                byte[] data = baos.toByteArray();
                // A new store has no records, so the first save adds the record that becomes id 1;
                // later saves overwrite record 1, the one loadSettings reads.
                if (rs.getNumRecords() == 0)
                    rs.addRecord(data, 0, data.length);
                else
                    rs.setRecord(1, data, 0, data.length);
            } catch (Throwable t) {
            } finally {
                try {
                    rs.closeRecordStore();
                    if (dos != null)
                        dos.close();
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * Reads fields in exactly the order saveSettings writes them, so adding or moving a field must
     * change both methods.
     */
    public static void loadSettings() throws Exception {
        DataInputStream dis = null;
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore("gs", true);
            musicEnabled = (dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)))).readBoolean();
            effectsEnabled = dis.readBoolean();
            volume = dis.readByte();
            MainMenu.savedLanguage = dis.readByte();
            GameData.mainFlag = dis.readBoolean();
            GameData.extraFlag = dis.readBoolean();
            GameData.level = dis.readByte();
            GameData.readState(dis);

            for(int i = -1; ++i < 3;)
                MainMenu.savedSelections[i] = dis.readByte();

            NetworkLoader.lastUrl = dis.readUTF();
            GameData.playerName = dis.readUTF();
        } catch (Exception exception) {
            MainMenu.savedLanguage = 0;
            MainMenu.savedSelections[1] = 5;
            if ((flags & 1) != 0)
                volume = 5;
        } finally {
            if (dis != null)
                dis.close();
            if (rs != null)
                rs.closeRecordStore();
        }
    }

    // Decodes the URL stored in the /pku resource and verifies it against its checksum byte
    private void loadUrl() {
        DataInputStream dis = null;
        try {
            // The resource holds a seed int, two masked ints, an unsigned short length, the
            // encoded bytes and a trailing checksum byte.
            int seed = (dis = new DataInputStream(getClass().getResourceAsStream("/pku"))).readInt();
            int multiplier1 = seed * -seed;
            int multiplier2 = dis.readInt() ^ multiplier1;
            int key = multiplier1 * -multiplier1;
            int modulus = dis.readInt() ^ key;
            int length;
            byte[] newUrl = new byte[(length = dis.readUnsignedShort()) & 0x3ff];
            dis.readFully(newUrl);
            byte checksum = 0;
            while (--length >= 0) {
                // Decodes from the last byte to the first. Each byte is XORed with the next key of
                // the series key = key * multiplier2 % modulus, and the checksum adds up the
                // decoded bytes, wrapping at byte width.
                checksum += newUrl[length] ^= (key = key * multiplier2 % modulus);
            }

            // platformUrl is set only when the checksum matches, so exitApp may open the page only
            // when decoded is true.
            if (decoded = dis.readByte() == checksum)
                platformUrl = new String(newUrl, "UTF-8");
        } catch (Exception e) {
            decoded = false;
        } finally {
            try {
                if (dis != null)
                    dis.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Cancel only restores the previous screen. Send copies the text field into GameData.inputText
     * and Receive copies the selected row of GameData.listView, each before going back.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == cancelCommand)
            Display.getDisplay(instance).setCurrent(previousScreen);
        else if (command == sendCommand) {
            GameData.inputText = textField.getString();
            Display.getDisplay(instance).setCurrent(previousScreen);
        } else if (command == receiveCommand) {
            GameData.inputText = ((List) GameData.listView).getString(((List) GameData.listView).getSelectedIndex());
            Display.getDisplay(instance).setCurrent(previousScreen);
        }
    }

    public void run() {
        MainMenu.startLoader();
    }

    /**
     * Keeps only the first request until startRequested is cleared, so later calls in the meantime
     * are dropped.
     */
    public static final void requestTrack(int track) {
        if (!startRequested) {
            startRequested = true;
            pendingTrack = track;
        }
    }

    /**
     * Builds the players only once. The players array doubles as the "already initialised" flag,
     * and ready and lastPlayTime are set only after every player has been realized.
     */
    public static final void initPlayers() throws Exception {
        if (players == null) {
            players = new Player[11];
            volumeControls = new VolumeControl[11];
            midiStreams = new InputStream[11];
            ResourcePack.preload(655524, 3);
            for (int i = -1; ++i < 11;)
                midiStreams[i] = new ByteArrayInputStream(ResourcePack.loadResource(164 + i));
            realizePlayers();
            ready = true;
            lastPlayTime = System.currentTimeMillis();
        }
    }

    public static final void realizePlayers() throws Exception {
        for (int i = -1; ++i < 11;) {
            // The streams are ByteArrayInputStreams, so reset rewinds them to the start and the
            // same MIDI data can be fed to a new player each time.
            midiStreams[i].reset();
            players[i] = Manager.createPlayer(midiStreams[i], "audio/midi");
            players[i].realize();
            volumeControls[i] = (VolumeControl) players[i].getControl("VolumeControl");
            if (i == 0)
                players[i].addPlayerListener(instance);
        }
    }

    /**
     * Closes the old player unless already closed and builds a fresh one from the rewound stream,
     * so every play starts from the beginning. Any failure is swallowed and the slot may keep a
     * closed player.
     */
    public static void recreatePlayer(int index) {
        try {
            if (players[index].getState() != Player.CLOSED)
                players[index].close();

            midiStreams[index].reset();
            players[index] = Manager.createPlayer(midiStreams[index], "audio/midi");
            players[index].realize();
            volumeControls[index] = (VolumeControl) players[index].getControl("VolumeControl");
            if (index == 0)
                players[index].addPlayerListener(instance);
        } catch (Exception e) {
        }
    }

    public static final void playTrack(int track) {
        // Ignores out-of-range tracks and requests made within 100 ms of the last one that got
        // through.
        if (track < 11 && System.currentTimeMillis() - lastPlayTime >= 100L) {
            lastPlayTime = System.currentTimeMillis();
            try {
                // Track 0 is the looping music; a request for it while it already plays is ignored
                if (currentTrack != 0 || track != 0) {
                    if (currentPlayer != null)
                        currentPlayer.deallocate();
                    boolean isMusic;
                    if ((isMusic = track == 0) && musicEnabled || !isMusic && effectsEnabled) {
                        recreatePlayer(track);
                        currentTrack = track;
                        (currentPlayer = players[currentTrack]).prefetch();
                        if (volume != 0) {
                            // Maps the 0 to 10 volume scale to the player level, e.g. volume 5
                            // gives 49. The default 11 gives 108, which VolumeControl caps at 100.
                            volumeControls[currentTrack].setLevel((volume * 99) / 10);
                            if (isMusic)
                                currentPlayer.setLoopCount(-1);
                            currentPlayer.start();
                        }
                    }
                }
            } catch (Exception exception) {
                // On any playback error the current player is stopped and cleared, so the next
                // playTrack starts clean.
                stopPlayback();
            }
        }
    }

    public static final void stopPlayback() {
        try {
            if (currentPlayer != null) {
                currentPlayer.stop();
                currentPlayer = null;
                currentTrack = -1;
            }
        } catch (Exception exception) {
        }
    }

    public static final void toggleSound() {
        stopPlayback();
        // If either sound option is on, both are switched off; if both are off, both are switched
        // on. The music restarts only when the players are ready and no game is running.
        musicEnabled = !(musicEnabled | effectsEnabled);
        effectsEnabled = musicEnabled;
        if (musicEnabled && ready && !gameRunning)
            requestTrack(0);
    }

    public static final void pausePlayback() {
        // The guard keeps a second pause from overwriting the flag with false after the first
        // pause has already stopped the music.
        if (!pausedWhilePlaying) {
            boolean wasPlaying = currentTrack == 0 && musicEnabled;
            stopPlayback();
            pausedWhilePlaying = wasPlaying;
        }
    }

    public static final void resumePlayback() {
        if (pausedWhilePlaying) {
            pausedWhilePlaying = false;
            requestTrack(0);
        }
    }

    public void playerUpdate(Player source, String event, Object data) {
        // Events are compared by reference with the PlayerListener constants. The flag records
        // whether the music was playing when the device was lost, so only looping music is
        // restarted when it comes back.
        if (event == DEVICE_UNAVAILABLE)
            deviceWasPlaying = currentTrack == 0;
        else if (event == DEVICE_AVAILABLE && deviceWasPlaying) {
            deviceWasPlaying = false;
            stopPlayback();
            requestTrack(0);
        }
    }
}
