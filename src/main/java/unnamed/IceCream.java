/*
 * The MIDlet that sets up the game and owns its shared state. On its first run, initialize builds
 * the display and canvas, loads seven MIDI players, the string table, the preferences and the menu
 * screen; later runs only resume the paused timing. Music goes through playTrack and stopTrack,
 * which keep at most one track playing and do nothing until loadTracks has set instance.
 * Preferences live in "prefs.dat", and game progress, serialised by ConeShopScreen, lives in
 * "save.dat" or "level.dat". Each store keeps its data in record 1. Image fields are static and
 * are cleared and garbage-collected on destroy.
 */
package unnamed;

import platform.GameHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class IceCream extends MIDlet
{
    /**
     * Any non-zero value enables music; playTrack returns at once when it is 0.
     */
    public static byte soundEnabled = 1;
    /**
     * Index of the track now playing, or -1 when none is.
     */
    private static int currentTrack = -1;
    private static String[] trackPaths = new String[7];
    private static String[] trackTypes = new String[7];
    /**
     * One Player per track; a slot stays null if its track failed to load.
     */
    private static Player[] players = new Player[7];
    /**
     * Set by loadTracks; playTrack does nothing while it is null.
     */
    private static IceCream instance = null;
    private static final String[] TRACK_FILES =
    {
        "/intro.mid", "/ending.mid", "/success.mid",
        "/complete.mid", "/fail.mid", "/menu.mid", "/results.mid"
    };
    private static final String[] TRACK_MIME_TYPES =
    {
        "audio/midi", "audio/midi", "audio/midi", "audio/midi",
        "audio/midi", "audio/midi", "audio/midi"
    };
    public static Display display;
    public static GameCanvas canvas;
    public static Random random;
    public static Component stringTable;
    public static GameScreen menuScreen;
    public static ConeShopScreen shopScreen;
    public static int menuFlags;
    public static Image backgroundImage;
    public static Image frameImage;
    public static String lastMessage;
    public static String playerName;
    public static String highScoreList;
    public static Image cartImage;
    public static Image awningImage;
    public static Image storeTop2Image;
    public static Image storeTop3Image;
    public static Image locationImage;
    public static Image cloudImage;
    public static Image barsImage;
    public static Image cameraImage;
    public static Image iceCreamImage;
    public static Image arrowsImage;
    public static Image coneImage;
    public static Image toppingImage;
    public static Image characterImage;
    public static boolean repaintToggles;
    public static int musicVolume;
    public static int sfxVolume;
    public static int tutorialEnabled;
    public static int shopMode;

    public IceCream()
    {
        // Registers this MIDlet with GameHost as soon as the platform constructs it.
        GameHost.midlet = this;
    }

    public static final void loadTracks(IceCream midlet, String[] paths,
            String[] types)
    {
        instance = midlet;
        trackPaths = paths;
        trackTypes = types;
        // paths and types must hold at least seven entries, because createPlayers reads indices 0
        // to 6.
        createPlayers();
    }

    private static void createPlayers()
    {
        try
        {
            // The loop stops at the first track that throws; earlier players are kept and later
            // slots stay null.
            for (int track = 0; track < 7; track++)
            {
                // A missing resource gives null here, the stream constructor then throws, and that
                // ends the loop.
                byte[] data = readResource(trackPaths[track]);
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                players[track] = Manager.createPlayer(stream, trackTypes[track]);
            }
        }
        catch (Exception e)
        {
            System.out.println("fail load");
            e.printStackTrace();
        }
    }

    public static final byte[] readResource(String path)
    {
        byte[] result = null;
        InputStream in;

        // Returns null when the resource is absent, and result also stays null after a read error.
        if ((in =
                     Thread.currentThread().getClass().getResourceAsStream(path)) !=
                null)
            try
            {
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int bytesRead;

                // Copies the resource in 1024-byte chunks until read reports no more bytes.
                while ((bytesRead = in.read(buffer)) > 0)
                    out.write(buffer, 0, bytesRead);

                result = out.toByteArray();
                out.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    // Runs after both success and error; an error while closing is ignored.
                    in.close();
                }
                catch (IOException e)
                {
                }
            }

        return result;
    }

    public static final void playTrack(int track, boolean loop)
    {
        if (0 == soundEnabled || null == instance)
            return;

        // Stopping first keeps at most one track playing.
        stopTrack();

        try
        {
            players[track].prefetch();
            // A loop count of -1 makes the Player repeat without end, and 1 plays the track once.
            players[track].setLoopCount(loop ? - 1 : 1);
            players[track].start();
            // Set only after start succeeds. A failure, or a track that failed to load, leaves
            // currentTrack at -1.
            currentTrack = track;
        }
        catch (Exception e)
        {
        }
    }

    public static final void stopTrack()
    {
        // currentTrack is reset even when stop throws, so later calls do not try to stop that
        // track again.
        if (currentTrack != -1)
        {
            try
            {
                players[currentTrack].stop();
            }
            catch (MediaException e)
            {
            }

            currentTrack = -1;
        }
    }

    /**
     * On a second call, the work done is resumeTiming, which resumes the delayed-listener clock
     * paused in hideNotify.
     */
    public void initialize()
    {
        if (null != display) // prevent from multiple inits
        {
            GameCanvas.resumeTiming();

            return;
        }

        // The display and canvas come first because GameHost.setDisplay takes both; preferences
        // are read before the menu screen is built.
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
        random = new Random();
        GameHost.setDisplay(display, canvas);
        Component.defaultColor = 13041663;
        menuFlags = 0;
        loadTracks(this, TRACK_FILES, TRACK_MIME_TYPES);
        stringTable = new Component("/IceCream.rsg", "StringTable");
        sfxVolume = 0;
        loadPreferences();
        menuScreen = new GameScreen(0);
        ConeShopScreen.loadSceneImages(0, 0);
    }

    private void clearBackground()
    {
        backgroundImage = null;
        // Dropping the references and then asking for a collection lets the image memory be
        // reclaimed.
        System.gc();
    }

    private void clearSpriteImages()
    {
        toppingImage = null;
        characterImage = null;
        iceCreamImage = null;
        arrowsImage = null;
        coneImage = null;
        barsImage = null;
        cameraImage = null;
        cloudImage = null;
        System.gc();
    }

    private void clearAllImages()
    {
        // Covers every image field, with the background and sprites handled by the two helpers.
        clearBackground();
        clearSpriteImages();
        cartImage = null;
        awningImage = null;
        storeTop2Image = null;
        storeTop3Image = null;
        locationImage = null;
        frameImage = null;
        System.gc();
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean unconditional)
    {
        // Releases screens, images and the string table before handing control to GameHost.quit.
        shopScreen = null;
        menuScreen = null;
        clearAllImages();
        stringTable = null;
        System.gc();
        GameHost.quit(4);
    }

    public final void exitApp()
    {
        destroyApp(false);
        GameHost.quit(4);
    }

    public static final Image loadImage(String path)
    {
        try
        {
            // Any failure, a missing file included, returns null, so callers must check the
            // result.
            return Image.createImage(path);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Record 1 layout: three ints (music, sound, tutorial), then the player name as UTF only when
     * it is set. Three ints take 12 bytes, and a short name fits in the 24-byte initial size.
     */
    public static final boolean savePreferences()
    {
        try
        {
            ByteArrayOutputStream memory = new ByteArrayOutputStream(24);
            DataOutputStream stream = new DataOutputStream(memory);
            stream.writeInt(musicVolume);
            stream.writeInt(sfxVolume);
            stream.writeInt(tutorialEnabled);

            if (null != playerName)
                stream.writeUTF(playerName);

            // Opened with create set to true, so the store is made on the first save. Its first
            // added record gets ID 1, which later saves overwrite.
            RecordStore record = RecordStore.openRecordStore("prefs.dat", true);

            if (0 == record.getNumRecords())
                record.addRecord(memory.toByteArray(), 0, memory.size());
            else
                record.setRecord(1, memory.toByteArray(), 0, memory.size());

            record.closeRecordStore();

            return true;
        }
        catch (Exception e)
        {
            // Any exception, whether from writing or from the store, returns false.
            return false;
        }
    }

    public final boolean loadPreferences()
    {
        RecordStore record = null;

        try
        {
            // These defaults are set before the store is opened, so they stay in effect whenever
            // reading fails.
            musicVolume = 1;
            sfxVolume = 1;
            tutorialEnabled = 1;
            playerName = null;

            // Opened without create, so a missing store throws and the catch branch writes a new
            // store.
            record = RecordStore.openRecordStore("prefs.dat", false);

            if (0 != record.getNumRecords())
            {
                ByteArrayInputStream memory =
                        new ByteArrayInputStream(record.getRecord(1));
                DataInputStream stream = new DataInputStream(memory);
                musicVolume = stream.readInt();
                sfxVolume = stream.readInt();
                tutorialEnabled = stream.readInt();
                // When no name was saved, readUTF reaches the end of the data and throws; the
                // catch branch then rewrites record 1 from the ints already read and a null name.
                playerName = stream.readUTF();
                stream.close();
            }

            record.closeRecordStore();
        }
        catch (Exception e)
        {
            // A store that was opened is closed before savePreferences opens it again.
            if (null != record)
                try
                {
                    record.closeRecordStore();
                }
                catch (Exception ex)
                {
                }
            // The result tells whether that rewrite succeeded, not whether loading did.
            return savePreferences();
        }

        // An empty stored name counts as no name.
        if (null != playerName)
            if (0 == playerName.length())
                playerName = null;

        return true;
    }

    public static final boolean saveProgress(boolean forceLevel)
    {
        try
        {
            // 168 is only the starting capacity; the buffer grows if ConeShopScreen.save writes
            // more.
            ByteArrayOutputStream memory = new ByteArrayOutputStream(168);
            DataOutputStream stream = new DataOutputStream(memory);
            // Nothing is stored when ConeShopScreen.save returns false, and that false is passed
            // back to the caller.
            boolean successful = ConeShopScreen.save(stream);

            if (successful == true)
            {
                RecordStore record =
                        RecordStore.openRecordStore(forceLevel ? "level.dat" : "save.dat",
                        true);

                if (0 == record.getNumRecords())
                    record.addRecord(memory.toByteArray(), 0, memory.size());
                else
                    record.setRecord(1, memory.toByteArray(), 0, memory.size());

                record.closeRecordStore();
            }

            stream.close();

            return successful;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static final boolean deleteSave()
    {
        try
        {
            // Only "save.dat" is deleted, so a "level.dat" left in place still lets saveExists and
            // loadProgress find a save.
            RecordStore.deleteRecordStore("save.dat");

            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static final boolean saveExists()
    {
        try
        {
            // A save exists if either "save.dat" or "level.dat" opens; opening without create
            // never makes a store.
            RecordStore.openRecordStore("save.dat", false).closeRecordStore();
        }
        catch (Exception e)
        {
            try
            {
                RecordStore.openRecordStore("level.dat", false).closeRecordStore();
            }
            catch (Exception ex)
            {
                return false;
            }
        }

        return true;
    }

    public static final boolean loadProgress()
    {
        RecordStore record = null;
        DataInputStream stream = null;

        try
        {
            // "save.dat" is preferred, and any failure to open it or read record 1 falls back to
            // "level.dat".
            record = RecordStore.openRecordStore("save.dat", false);
            ByteArrayInputStream memory =
                    new ByteArrayInputStream(record.getRecord(1));
            stream = new DataInputStream(memory);
        }
        catch (Exception e)
        {
            try
            {
                record = RecordStore.openRecordStore("level.dat", false);
                ByteArrayInputStream memory =
                        new ByteArrayInputStream(record.getRecord(1));
                stream = new DataInputStream(memory);
            }
            catch (Exception ex)
            {
                return false;
            }
        }

        // stream is non-null here, since each failing path above has already returned false.
        boolean successful = ConeShopScreen.load(stream);

        try
        {
            stream.close();
            // A failure while closing turns the result into false even when loading succeeded.
            record.closeRecordStore();
        }
        catch (Exception e)
        {
            return false;
        }

        return successful;
    }

    public void startApp()
    {
        // Resuming is handed to GameHost, while pauseApp does nothing.
        GameHost.instance.resume();
    }
}
