/*
 * Runs a football game as a MIDlet: it builds the canvas and menu scene, restores options from a
 * record store, and starts, pauses, resumes and finishes matches against the CPU or over a
 * Bluetooth link. Menu actions call the start methods, which create a MatchScreen, store the names
 * and side flags in fields, and then call run() on a new thread to finish the start; finishMatch
 * later hands control back to the menu. The tournament, a saved match, the options and edited
 * player names each live in small record stores, and every write replaces the single record a
 * store holds. Team data is read from the resource "/24". Static helpers supply UI texts, 20.12
 * fixed-point maths and trigonometry, CRC-32, and a strip-image digit font.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Serves as the MIDlet, as the Runnable whose run() completes a match start off the calling
 * thread, and as the CommandListener for the name-edit TextBox.
 */
public class MainMidlet extends MIDlet implements Runnable, CommandListener {
    public static final String SERVICE_UUID = "c390ab69a3c510a58eee006057a46d28";
    private SceneCanvas canvas;
    /**
     * getText is static, so the label exists while fields are initialised; commandAction matches
     * this exact instance to recognise OK on the name box.
     */
    private Command okCommand = new Command(getText(47), Command.OK, 1);
    private Command selectCommand = new Command(getText(18), Command.OK, 1);
    /**
     * Null until joinGame or createGame runs; isClient, cancelConnection and startLinkedMatch
     * dereference it without a check, so they need one of those calls first.
     */
    private BluetoothConnection connection;
    private MastermindScreen gameMenu;
    private MatchScreen matchScreen;
    private TextViewScene helpScreen;
    private String teamName;
    private String opponentName;
    /**
     * Read from the options record; the match screens receive 60000 * gameLength / 2, which is
     * 90000 for the default of 3.
     */
    private int gameLength = 3;
    private boolean soundOn;
    private boolean vibrationOn;
    /**
     * Set true once run or continueMatch shows a match screen; saveMatchState then deletes
     * STORE_SAVED_MATCH whenever no CPU match is live.
     */
    private boolean matchSaved;
    private boolean bluetoothSupported;
    private boolean tournamentMatch;
    /**
     * For linked matches this comes from the connection, for CPU matches from the caller, and for
     * a resumed match from the saved record.
     */
    private boolean isClient;
    /**
     * True while the current match runs over the connection; saveMatchState never serializes such
     * a match.
     */
    private boolean linkedMatch;
    private boolean isNokia3650;
    private Thread gameThread;
    private TextBox nameBox;
    /**
     * Reflected CRC-32 lookup table for polynomial 0xEDB88320, filled by initCrcTable; crc32 reads
     * it.
     */
    private long[] crcTable = new long[256];
    /**
     * teamNames, ratings and kits are parallel arrays indexed by an entry's position in "/24" and
     * sized by its leading count byte.
     */
    private String[] teamNames;
    private byte[] ratings;
    private int[] kits;
    private int teamCount;
    /**
     * Scratch count left from the last "/24" entry read; each entry overwrites it.
     */
    private int nameCount;
    /**
     * Indexes passed to the record helpers; storeName turns each into an RMS store name.
     */
    public static final int STORE_SAVED_MATCH = 0;
    public static final int STORE_TOURNAMENT = 1;
    public static final int STORE_OPTIONS = 2;
    public static final int STORE_NAMES = 3;
    /**
     * Shared by the record helpers; each helper opens the store and closes it again within the
     * same call.
     */
    private RecordStore recordStore = null;
    private RecordEnumeration recordEnum = null;
    /**
     * Parsed once in the constructor and handed to Sound by playTune and playWhistle.
     */
    private byte[] tuneBytes;
    private byte[] whistleBytes;
    /**
     * Created by the first playTune or playWhistle call; playTune reinitialises it in place, while
     * playWhistle replaces it.
     */
    private Sound sound = null;

    public static final int PLAYER_STRIP_LENGTH = 2089;
    /**
     * One saved player entry holds 11 unit names and 5 substitutes, matching loadSquad's 11 + 5
     * reads.
     */
    public static final int NAMES_PER_TEAM = 16;

    public final static Font FONT_LARGE = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * FONT_SMALL uses the medium system size and FONT_TINY the small one, so the three fonts step
     * down one size each.
     */
    public final static Font FONT_SMALL = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public final static Font FONT_TINY = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public static final int MENU_MAIN = 0;
    public static final int MENU_OPTIONS = 1;
    public static final int MENU_HELP = 2;
    public static final int MENU_TEAM = 3;
    public static final int MENU_FORMATION = 4;
    public static final int MENU_SUBS = 5;
    public static final int MENU_RESULTS = 6;
    public static final int MENU_EXIT = 7;

    public static final int POS_GK = 0;
    public static final int POS_DEF_LEFT = 1;
    public static final int POS_DEF_RIGHT = 2;
    public static final int POS_MID_LEFT = 3;
    public static final int POS_MID_RIGHT = 4;
    public static final int POS_FWD_LEFT = 5;
    public static final int POS_FWD_RIGHT = 6;
    public static final int POS_BENCH = 7;
    public static final int POS_SUB_1 = 8;
    public static final int POS_SUB_2 = 9;
    public static final int POS_SUB_3 = 10;

    /**
     * These images load when the constructor starts and are null if a resource is missing.
     */
    public static Image IMAGE_SMALL_FLAGS;
    public static Image IMAGE_LARGE_FLAGS;
    public static Image IMAGE_GRASS;

    public MainMidlet() {
        IMAGE_SMALL_FLAGS = loadFlags(false);
        IMAGE_LARGE_FLAGS = loadFlags(true);
        IMAGE_GRASS = loadGrass();
        IMAGE_FONT = loadFont();
        // The CRC table is filled here, before crc32 can read it.
        initCrcTable();
        // hexToBytes turns each pair of hex digits into one byte; the result is reused on every
        // playback.
        tuneBytes = hexToBytes("024a3a5951a195b594c804009322cb44a04216144a16924a15944a042165251971455960940842d1562494084094485ec28940842ca4a32e28ab2c1281085a2ad210492890bd8512810856290210b292acb87224296944a04217126a242968ab0000");
        whistleBytes = hexToBytes("024a3a4004000924b228224000");

        try {
            // Looking up a class of the Java Bluetooth API decides support; a device without that
            // API throws ClassNotFoundException.
            Class.forName("javax.bluetooth.DataElement");
            bluetoothSupported = true;
        } catch (ClassNotFoundException e) {
            bluetoothSupported = false;
        }
        matchSaved = false;
        // Fills teamNames, ratings and kits from "/24" before any getter can read them.
        loadTeams();

        try {
            // The STORE_OPTIONS record holds sound, vibration and game length, in the order
            // saveSettings writes them.
            byte[] data = readRecord(STORE_OPTIONS);
            // readRecord gives null when the store is empty or unreadable, which is the first-run
            // case handled by the else branch.
            if (data != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dataInputStream = new DataInputStream(bais);
                soundOn = dataInputStream.readBoolean();
                vibrationOn = dataInputStream.readBoolean();
                gameLength = dataInputStream.readInt();
                bais.close();
                data = null;
                dataInputStream = null;
                bais = null;
            } else {
                soundOn = true;
                vibrationOn = true;
            }
        } catch (Exception ex) {
            // A record too short for all three fields lands here with sound and vibration off,
            // while gameLength keeps the value read or its default of 3.
            soundOn = false;
            vibrationOn = false;
        }

        // The canvas gets the midlet before the menu attaches to it, and the menu becomes the
        // first scene; startApp later makes the canvas current.
        canvas = new SceneCanvas();
        canvas.setGame(this);
        gameMenu = new MastermindScreen();
        gameMenu.attach(this, canvas);
        gameMenu.newTournament();
        gameMenu.resetAnim();

        String platform = System.getProperty("microedition.platform");
        // Exact, case-sensitive match on the platform property; a null property counts as another
        // device.
        if ((platform != null) && (platform.equals("Nokia3650"))) {
            isNokia3650 = true;
        } else {
            isNokia3650 = false;
        }
        canvas.setScene(gameMenu);
    }

    public void showDeviceNames(String[] names) {
        gameMenu.showDeviceNames(names);
    }

    public boolean isBluetoothSupported() {
        return bluetoothSupported;
    }

    public void showStatus(String text) {
        gameMenu.setStatusText(text);
    }

    /**
     * Any earlier link is disconnected before a new client replaces it, and the status line is
     * cleared.
     */
    public void joinGame() {
        if (connection != null) {
            connection.disconnect();
        }
        gameMenu.setStatusText("");
        connection = new BluetoothSppClient(this);

    }

    /**
     * Same replacement as joinGame, but this side becomes the server and shows text 90 while it
     * waits.
     */
    public void createGame() {
        if (connection != null) {
            connection.disconnect();
        }
        showStatus(getText(90));
        connection = new BluetoothServer(this);
    }

    /**
     * Reads a full int from the connection's stream; any exception, including one from a null
     * connection, yields -1.
     */
    public int receiveInt() {
        int receivedInt;
        try {
            receivedInt = connection.getInputStream().readInt();
        } catch (Exception e) {
            receivedInt = -1;
        }
        return receivedInt;
    }

    /**
     * Flushes after each int so the peer receives it at once; write failures are swallowed and
     * that int is lost.
     */
    public void sendInt(int intToSend) {
        try {
            this.connection.getOutputStream().writeInt(intToSend);
            this.connection.getOutputStream().flush();
        } catch (Exception e) {
        }
    }

    public boolean isClient() {
        return connection.isClient();
    }

    public void cancelConnection() {
        connection.cancel();
    }

    /**
     * A leftover linked screen is released first; a CPU screen is simply dropped before the heap
     * is collected.
     */
    public void startLinkedMatch(String team, String opponent) {
        if (matchScreen != null) {
            if (linkedMatch) {
                matchScreen.release();
            }
            matchScreen = null;
            Runtime.getRuntime().gc();
        }
        tournamentMatch = false;
        linkedMatch = true;
        // Linked matches are never tournament matches and always pass false as the last start
        // argument.
        matchScreen = new MatchScreen();
        matchScreen.start(this, canvas, 60000 * gameLength / 2, false);
        // Both directions of the link go to the match screen before run() starts it.
        matchScreen.attachStreams(connection.getInputStream(), connection.getOutputStream());
        // isClient is set on the side that searched and joined. The other side swaps the two
        // names.
        isClient = connection.isClient();
        if (isClient) {
            teamName = team;
            opponentName = opponent;
        } else {
            teamName = opponent;
            opponentName = team;
        }
        // run() reads the names, isClient and linkedMatch, so they must be set before the thread
        // starts.
        new Thread(this).start();
    }

    protected void pauseApp() {
        // Only a match that is the current scene is paused; menus and help screens are left as
        // they are.
        if (canvas.getScene() instanceof MatchScreen) {
            pauseMatch();
        }
    }

    protected void startApp() throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void showHelpText() {
        helpScreen = new TextViewScene(this, this.canvas);
        canvas.setScene(helpScreen);
    }

    public void showHelpMenu() {
        helpScreen = null;
        Runtime.getRuntime().gc();
        gameMenu.setState(MastermindScreen.STATE_HELP);
        canvas.setScene(gameMenu);
    }

    public void quitGame() {
        // Exceptions from destroyApp are ignored, so notifyDestroyed runs even when saving the
        // match state fails.
        try {
            destroyApp(false);
        } catch (Exception e) {
        }
        notifyDestroyed();
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // The match is saved or cleared before the link is closed.
        saveMatchState();
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * The goal texts are copied out before the screen is closed and dropped. Both branches delete
     * STORE_SAVED_MATCH so a finished match cannot be resumed. A tournament match first records the
     * score and saves the menu state.
     */
    public void finishMatch() {
        int homeScore = matchScreen.getSquad(false).getGoals();
        int awayScore = matchScreen.getSquad(true).getGoals();
        // Arrays are sized from the goal counts so copyScorers fills one text per goal; a 2-1
        // score gives arrays of 2 and 1.
        String[] homeGoalTexts = new String[homeScore];
        String[] awayGoalTexts = new String[awayScore];
        matchScreen.getSquad(false).copyScorers(homeGoalTexts);
        matchScreen.getSquad(true).copyScorers(awayGoalTexts);
        // The texts are copied first because the screen and its squads are dropped right after.
        matchScreen.close();
        matchScreen = null;
        Runtime.getRuntime().gc();
        gameMenu.setScorers(homeGoalTexts, awayGoalTexts);
        if (tournamentMatch) {
            // The result is recorded before serialize, so the stored tournament already contains
            // this match.
            gameMenu.recordResult(homeScore, awayScore);
            gameMenu.setState(MastermindScreen.STATE_RESULTS);
            writeRecord(STORE_TOURNAMENT, gameMenu.serialize());
            deleteRecordStore(STORE_SAVED_MATCH);
        } else {
            gameMenu.setState(MastermindScreen.STATE_RESULTS);
            deleteRecordStore(STORE_SAVED_MATCH);
        }
        gameMenu.resetAnim();
        canvas.setScene(gameMenu);
    }

    public void pauseMatch() {
        // matchScreen is kept, so continueMatch can show the same match again after the pause
        // menu.
        gameMenu.setState(MastermindScreen.STATE_PAUSE_MENU);
        gameMenu.resetAnim();
        canvas.setScene(gameMenu);
    }

    public void startCpuMatch(String team, String opponent, boolean client) {
        // Same teardown as startLinkedMatch: only a linked screen needs release before the old one
        // is dropped.
        if (matchScreen != null) {
            if (linkedMatch) {
                matchScreen.release();
            }
            matchScreen = null;
            Runtime.getRuntime().gc();
        }
        matchScreen = new MatchScreen();
        // The last start argument is true only for tournament matches from round 3 onwards;
        // friendlies and earlier rounds pass false.
        if (tournamentMatch) {
            matchScreen.start(this, canvas, 60000 * gameLength / 2, (gameMenu.getRound() >= 3));
        } else {
            matchScreen.start(this, canvas, 60000 * gameLength / 2, false);
        }
        teamName = team;
        opponentName = opponent;
        isClient = client;
        // A match with linkedMatch false is the kind saveMatchState writes to storage.
        linkedMatch = false;
        // run() finishes the start on a new thread, reading the fields set above.
        new Thread(this).start();
    }

    /**
     * With no screen, the match is rebuilt from the STORE_SAVED_MATCH record, including the names
     * and the client flag.
     */
    public void continueMatch() {
        if (matchScreen != null) {
            // A screen that still exists is shown again; only a linked one needs resume first.
            if (linkedMatch) {
                matchScreen.resume();
            }
            canvas.setScene(matchScreen);
        } else {
            matchScreen = new MatchScreen();
            matchScreen.start(this, canvas, 60000 * gameLength / 2, false);
            // readRecord returns null when nothing was saved, and that null reaches load
            // unchanged; hasSavedMatch reports whether the record exists.
            matchScreen.load(readRecord(STORE_SAVED_MATCH));
            teamName = matchScreen.getTeamName(false);
            opponentName = matchScreen.getTeamName(true);
            isClient = matchScreen.isClient();
            canvas.setScene(matchScreen);
            matchSaved = true;
        }
    }

    public void setFormation(int formation) {
        // setFormation and getTeam need a live matchScreen; after finishMatch it is null.
        matchScreen.setFormation(formation);
    }

    public Squad getTeam(boolean away) {
        return matchScreen.getSquad(away);
    }

    public void startFriendly(String team, String opponent) {
        // startCpuMatch reads tournamentMatch, so it is set first.
        tournamentMatch = false;
        startCpuMatch(team, opponent, true);
    }

    public void loadTournament() {
        // Without a stored tournament the menu keeps its current state and teamName is unchanged.
        byte[] data = readRecord(STORE_TOURNAMENT);
        if (data != null) {
            gameMenu.deserialize(data);
            data = null;
            teamName = gameMenu.getPlayerTeamName();
            gameMenu.sortTables();
        }
    }

    public boolean hasTournament() {
        return hasRecords(STORE_TOURNAMENT);
    }

    public String getTeamName() {
        return teamName;
    }

    public String getOpponentName() {
        return opponentName;
    }

    public void startTournamentMatch(String team, String opponent) {
        // startCpuMatch reads tournamentMatch, so it is set first.
        tournamentMatch = true;
        startCpuMatch(team, opponent, true);
    }

    public void startTournament(String name) {
        // Written at once, so hasTournament is true before the first match is played.
        gameMenu.startTournament(name);
        writeRecord(STORE_TOURNAMENT, gameMenu.serialize());
    }

    public void finishTournament() {
        // The tournament is written back after playOutKnockouts changes it.
        gameMenu.playOutKnockouts();
        writeRecord(STORE_TOURNAMENT, gameMenu.serialize());
    }

    public boolean isTournamentMatch() {
        return tournamentMatch;
    }

    public void setTournamentMatch(boolean value) {
        // Turning the flag on loads the stored tournament into the menu; turning it off leaves the
        // menu untouched.
        this.tournamentMatch = value;
        if (tournamentMatch) {
            loadTournament();
        }
    }

    public void vibrate() {
        if (vibrationOn) {
            try {
                // Level 100 for 200 milliseconds; any exception from the vibra call is ignored.
                DeviceControl.startVibra(100, 200L);
            } catch (Exception ex) {
            }
        }
    }

    public void run() {
        // The names and side flags were stored by the starter before this thread began, so they
        // are read here as set.
        matchScreen.start(teamName, opponentName, isClient, linkedMatch);
        canvas.setScene(matchScreen);
        matchSaved = true;
        gameThread = null;
    }

    public void playSound(int type) {
        // Type 0 plays the tune and type 1 the whistle, each only with sound on; other types do
        // nothing.
        if ((type == 0) && (soundOn)) {
            playTune();
        } else if ((type == 1) && (soundOn)) {
            playWhistle();
        }
    }

    public void stopSound() {
        // saveSettings stops playback directly when sound is switched off, so this only acts while
        // sound is on.
        if (soundOn) {
            stopSoundIfPlaying();
        }
    }

    public void commandAction(Command cmd, Displayable dsp) {
        // Only OK on a TextBox counts; the team and slot come from the menu's current selection.
        if ((dsp instanceof TextBox) && (cmd.equals(okCommand))) {
            String str = nameBox.getString();
            renamePlayer(str, gameMenu.getSelectedTeam(), gameMenu.getEditedSlot());
            // The box is dropped and the heap collected before the canvas becomes current again.
            nameBox = null;
            Runtime.getRuntime().gc();
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    public void connectTo(String serviceName) {
        // onConnected runs as soon as connect returns, moving the menu to team selection.
        connection.connect(serviceName);
        onConnected();
    }

    public void onConnected() {
        gameMenu.showTeamSelect();
        gameMenu.requestRepaint();
    }

    /**
     * slot 0–10 renames a unit, and 11–15 renames substitute slot − 11. With no store the entry is
     * written alone. When the team has no entry it is appended. Otherwise the store is rewritten
     * with this entry replaced.
     */
    public void renamePlayer(String name, int teamIndex, int slot) {
        // The squad comes from "/24" with saved edits already applied, so the new entry keeps
        // earlier renames of other slots.
        Squad playerSquad = loadSquad(teamNames[teamIndex], 0, false, false);
        if (slot < 11) {
            playerSquad.getUnit(slot).setName(name);
        } else {
            playerSquad.setSubstitute(name, (slot - 11));
        }
        // The entry holds the team byte and all 16 names, not only the changed one.
        byte[] entry = encodeNames(playerSquad);
        if (!hasRecords(STORE_NAMES)) {
            writeRecord(STORE_NAMES, entry);
        } else if (!hasEditedNames(teamIndex)) {
            byte[] stored = readRecord(STORE_NAMES);
            byte[] joined = new byte[stored.length + entry.length];
            System.arraycopy(stored, 0, joined, 0, stored.length);
            System.arraycopy(entry, 0, joined, stored.length, entry.length);
            writeRecord(STORE_NAMES, joined);
        } else {
            byte[] stored = readRecord(STORE_NAMES);
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(stored);
                DataInputStream dis = new DataInputStream(bais);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // read stored data until the team you want is found, then overwrite the data, each teams stored data should be the same length so no headers needed
                for (int i = 0; (i = dis.read()) != -1; ) {
                    if (i == teamIndex) {
                        // entry starts with its own team byte, so it replaces the old team byte and
                        // the 16 strings skipped next.
                        for (i = 0; i < entry.length; i++) {
                            dos.writeByte(entry[i]);
                        }
                        for (i = 0; i < NAMES_PER_TEAM; i++) {
                            dis.readUTF();
                        }
                    } else {
                        dos.writeByte(i);
                        for (i = 0; i < NAMES_PER_TEAM; i++) {
                            dos.writeUTF(dis.readUTF());
                        }
                    }
                }
                // The write happens only after the whole scan succeeded; an exception inside the
                // loop leaves the stored names as they were.
                writeRecord(STORE_NAMES, baos.toByteArray());
                baos.close();
                bais.close();
                baos = null;
                stored = null;
                dis = null;
                bais = null;
            } catch (Exception ex) {
            }
        }
        // The menu receives the edited squad in all three cases.
        gameMenu.setEditedSquad(playerSquad);
    }

    /**
     * Scans entries in the layout encodeNames writes; false when the store is empty, the team has
     * no entry, or reading fails.
     */
    private boolean hasEditedNames(int teamIndex) {
        boolean found = false;
        if (hasRecords(STORE_NAMES)) {
            try {
                byte[] data = readRecord(STORE_NAMES);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                int i = 0;
                while (true) {
                    // read() yields the team byte as 0 to 255, or -1 at end of data.
                    i = dis.read();
                    if (i == -1) {
                        break;
                    }
                    if (i == teamIndex) {
                        found = true;
                        break;
                    }
                    // Another team's entry is skipped by reading exactly 16 strings, since entries
                    // carry no length.
                    for (i = 0; i < NAMES_PER_TEAM; i++) {
                        dis.readUTF();
                    }
                }
                bais.close();
                bais = null;
                dis = null;
            } catch (Exception ex) {
            }
        }
        return found;
    }

    /**
     * Writes one player entry: a team byte, then 16 UTF strings, the 11 unit names followed by
     * substitutes 0–4. There is no length prefix, so readers skip an entry by reading exactly 16
     * strings. Returns null on failure.
     */
    private byte[] encodeNames(Squad squad) {
        byte[] data = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // writeByte keeps the low 8 bits; indexes from "/24" stay below 128 because its count
            // byte is read signed, so read() in the scanners sees the same value.
            dos.writeByte(squad.getTeamIndex());
            for (int i = 0; i < NAMES_PER_TEAM; i++) {
                if (i < 11) {
                    String str = squad.getUnit(i).getName();
                    dos.writeUTF(str);
                    continue;
                }
                dos.writeUTF(squad.getSubstitute(i - 11));
            }
            data = baos.toByteArray();
            baos.close();
            baos = null;
            dos = null;
        } catch (Exception ex) {
        }
        return data;
    }

    public void substitute(int first, int second) {
        // Always acts on the home squad (false), then shows the match again through continueMatch.
        matchScreen.substitute(false, first, second);
        continueMatch();
    }

    public void saveSettings(boolean sound, boolean vibration, int length) {
        // The fields change first, so a failing write still affects this session.
        soundOn = sound;
        vibrationOn = vibration;
        gameLength = length;
        if (!sound) {
            stopSoundIfPlaying();
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Order sound, vibration, length must match the constructor's reads.
            dos.writeBoolean(sound);
            dos.writeBoolean(vibration);
            dos.writeInt(length);
            writeRecord(STORE_OPTIONS, baos.toByteArray());
            baos.close();
            baos = null;
            dos = null;
        } catch (IOException ex) {
        }
    }

    public void saveMatchState() {
        // A CPU match still held in matchScreen, on screen or paused, is serialized. Otherwise,
        // once a match was shown, the old record is deleted; after finishMatch matchScreen is
        // null, so that second branch runs. The third branch is reached only for a linked match
        // before matchSaved became true.
        if ((matchScreen != null) && (!linkedMatch)) {
            writeRecord(STORE_SAVED_MATCH, matchScreen.serialize());
        } else if (matchSaved) {
            deleteRecordStore(STORE_SAVED_MATCH);
        } else if (linkedMatch) {
            matchScreen.release();
            deleteRecordStore(STORE_SAVED_MATCH);
        }
    }

    public boolean isLinkedMatch() {
        return linkedMatch;
    }

    public boolean hasSavedMatch() {
        return hasRecords(STORE_SAVED_MATCH);
    }

    public boolean isMatchOver() {
        // Also true before any match was started.
        return matchScreen == null;
    }

    public boolean isSoundEnabled() {
        return soundOn;
    }

    public boolean isVibrationEnabled() {
        return vibrationOn;
    }

    public int getGameLength() {
        return gameLength;
    }

    public void initCrcTable() {
        // Each entry takes eight shift-and-XOR steps; in 0xEDB88320L ^ temp >> 1 the shift binds
        // first. Entry 0 stays 0, and entry 128 shifts seven times down to 1 and then XORs once,
        // giving 0xEDB88320.
        for (int i = 0; i < 256; i++) {
            long temp = i;
            for (int j = 0; j < 8; j++) {
                if ((temp & 0x1) > 0L) {
                    temp = 0xEDB88320L ^ temp >> 1;
                } else {
                    temp >>= 1;
                }
            }
            crcTable[i] = temp;
        }
    }

    private long crcUpdate(long crc, int[] data, int length) {
        long temp = crc;
        for (int i = 0; i < length; i++) {
            // Only the low 8 bits of each element choose the table entry, and the shift again
            // binds before the XOR; the long keeps the running value as an unsigned 32-bit number.
            temp = crcTable[((int) (temp ^ data[i])) & 0xff] ^ temp >> 8;
        }
        return temp;
    }

    public long crc32(int[] data, int length) {
        // Starts from all ones and inverts the result, so length 0 returns 0; length must not
        // exceed data.length.
        return crcUpdate(4294967295L, data, length) ^ 0xFFFFFFFFL;
    }

    /**
     * "/24" starts with an entry count byte, which is signed, so there can be at most 127 entries.
     * Each entry has a UTF name, a rating byte, a kit short, an away kit that is skipped, a count
     * byte and that many UTF strings. On an IOException the arrays keep whatever was built so far.
     */
    private void loadTeams() {
        try {
            InputStream in = getClass().getResourceAsStream("/24");
            DataInputStream dis = new DataInputStream(in);
            teamCount = dis.readByte();
            teamNames = new String[teamCount];
            ratings = new byte[teamCount];
            kits = new int[teamCount];
            for (int i = 0; i < teamCount; i++) {
                teamNames[i] = dis.readUTF();
                ratings[i] = dis.readByte();
                kits[i] = dis.readShort();
                // The second kit short is skipped here, while loadSquad passes it on to
                // Squad.init.
                dis.readShort();
                nameCount = dis.readByte();
                for (int j = 0; j < nameCount; j++) {
                    dis.readUTF();
                }
            }
            in.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Reads "/24" from the start on every call. Returns null if no entry has this name or on any
     * error. The matching entry must hold exactly 11 unit names and 5 substitutes, because its
     * count byte is read but not used.
     */
    public Squad loadSquad(String name, int side, boolean cpuControlled, boolean showMarker) {
        try {
            InputStream in = getClass().getResourceAsStream("/24");
            DataInputStream dis = new DataInputStream(in);
            // Rereads the count from the start of the resource; the value equals the one loadTeams
            // stored.
            teamCount = dis.readByte();
            for (int i = 0; i < teamCount; i++) {
                String str = dis.readUTF();
                if (str.equals(name)) {
                    Squad squad = new Squad();
                    // Java evaluates arguments left to right, so rating, kit and second kit are
                    // read in stream order.
                    squad.init(name, i, side, dis.readByte(), dis.readShort(), dis.readShort(), cpuControlled, showMarker);
                    // The entry's string count is read and ignored; exactly 11 names and 5
                    // substitutes are assumed.
                    dis.readByte();
                    for (int j = 0; j < 11; j++) {
                        squad.addUnit(dis.readUTF());
                    }
                    String[] substitutes = new String[5];
                    for (int j = 0; j < substitutes.length; j++) {
                        substitutes[j] = dis.readUTF();
                    }
                    // apply any names the player edited and saved earlier
                    if (hasEditedNames(squad.getTeamIndex())) {
                        // Only the first stored entry for this team is applied: slots 0 to 10
                        // rename units and 11 to 15 replace substitutes 0 to 4.
                        byte[] data = readRecord(STORE_NAMES);
                        ByteArrayInputStream bais = new ByteArrayInputStream(data);
                        DataInputStream stored = new DataInputStream(bais);
                        int j = 0;
                        while (true) {
                            // Walks the stored player entries in the same layout encodeNames
                            // writes.
                            if ((j = stored.read()) == -1)
                                break;
                            if (j == squad.getTeamIndex()) {
                                for (j = 0; j < NAMES_PER_TEAM; j++) {
                                    if (j < 11) {
                                        squad.getUnit(j).setName(stored.readUTF());
                                    } else {
                                        substitutes[(j - 11)] = stored.readUTF();
                                    }
                                }
                                break;
                            }
                            for (j = 0; j < NAMES_PER_TEAM; j++) {
                                stored.readUTF();
                            }
                        }
                    }
                    // Substitutes are added after the edits, so edited substitute names take
                    // effect.
                    squad.addSubstitutes(substitutes);
                    in.close();
                    return squad;
                }
                // A non-matching entry is skipped field by field: rating, two kit shorts, count
                // byte, then that many strings.
                dis.readByte();
                dis.readShort();
                dis.readShort();
                nameCount = dis.readByte();
                for (int j = 0; j < nameCount; j++) {
                    dis.readUTF();
                }
            }
            in.close();
        } catch (Exception ex) {
        }
        return null;
    }

    public String[] getTeamNames() {
        return teamNames;
    }

    public byte getRating(int index) {
        return ratings[index];
    }

    public int indexOfName(String name) {
        // Searches from the last entry, so with duplicate names the highest index wins; no match
        // returns 0, the same as the first team.
        for (int i = teamNames.length - 1; i >= 0; i--) {
            if (name.equals(teamNames[i])) {
                return i;
            }
        }
        return 0;
    }

    public void showNameBox(String text) {
        // Accepts up to 8 characters of any input; OK is handled by commandAction.
        nameBox = new TextBox(getText(58), text, 8, TextField.ANY);
        nameBox.addCommand(okCommand);
        nameBox.setCommandListener(this);
        Display.getDisplay(this).setCurrent(nameBox);
    }

    public int getKit(int i) {
        return kits[i];
    }

    private void openRecordStore(int index) throws Exception {
        // createIfNecessary is true, so hasRecords and readRecord create an empty store when none
        // exists.
        recordStore = RecordStore.openRecordStore(storeName(index), true);
    }

    private void closeRecordStore() throws Exception {
        recordStore.closeRecordStore();
    }

    public byte[] readRecord(int index) {
        byte[] data = null;
        try {
            openRecordStore(index);
            // No filter or comparator is given; writeRecord leaves one record per store, so the
            // first element is that record.
            recordEnum = recordStore.enumerateRecords(null, null, false);
            if (recordEnum.hasNextElement()) {
                data = recordEnum.nextRecord();
            }
            // An exception skips the cleanup and returns whatever data was read so far, or null.
            recordEnum.destroy();
            closeRecordStore();
        } catch (Exception ex) {
        }
        return data;
    }

    public void writeRecord(int index, byte[] data) {
        try {
            // Deleting first leaves exactly one record; with null data addRecord throws after the
            // delete, so the store stays empty.
            deleteRecordStore(index);
            openRecordStore(index);
            recordStore.addRecord(data, 0, data.length);
            closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public void deleteRecordStore(int index) {
        try {
            // Deleting a store that doesn't exist throws RecordStoreNotFoundException, which is
            // ignored.
            RecordStore.deleteRecordStore(storeName(index));
        } catch (Exception ex) {
        }
    }

    public boolean hasRecords(int index) {
        // Counts records without reading them; false on any error.
        boolean found = false;
        try {
            openRecordStore(index);
            if (recordStore.getNumRecords() > 0) {
                found = true;
            }
            closeRecordStore();
        } catch (Exception ex) {
        }
        return found;
    }

    /**
     * Indexes 0, 1 and 2 map to their own stores. Every other index, STORE_NAMES included,
     * shares "d".
     */
    private String storeName(int index) {
        String name;
        switch (index) {
            case 0:
                name = "a";
                break;
            case 1:
                name = "b";
                break;
            case 2:
                name = "c";
                break;
            default:
                name = "d";
                break;
        }
        return name;
    }

    public void playTune() {
        // An existing Sound is stopped and reloaded with the tune rather than created anew.
        if (sound != null) {
            sound.stop();
            sound.init(tuneBytes, 1);
        } else {
            sound = new Sound(tuneBytes, 1);
        }
        sound.play(0);
    }

    public void stopSoundIfPlaying() {
        // Stops only when getState() returns 0.
        if ((sound != null) && (sound.getState() == 0)) {
            sound.stop();
        }
    }

    public void playWhistle() {
        // Always builds a fresh Sound, so the next playTune reinitialises this whistle object;
        // gain is set to 128 before playing.
        if ((sound != null) && (sound.getState() == 0)) {
            sound.stop();
        }
        sound = new Sound(whistleBytes, 1);
        sound.setGain(128);
        sound.play(1);
    }

    public byte[] hexToBytes(String hex) {
        // Two hex digits per byte; a trailing odd digit is ignored and an unparsable pair leaves
        // that byte 0. "ff" becomes (byte) 255, which is -1.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            String pair = hex.substring(i * 2, i * 2 + 2);
            try {
                bytes[i] = (byte) Integer.parseInt(pair, 16);
            } catch (NumberFormatException ex) {
            }
        }
        return bytes;
    }

    private static Image loadFlags(boolean large) {
        // large selects "/05" and otherwise "/15"; any failure returns null.
        try {
            if (large) {
                return Image.createImage("/05");
            }
            return Image.createImage("/15");

        } catch (Exception ex) {
        }
        return null;
    }

    private static Image loadGrass() {
        try {
            return Image.createImage("/09");
        } catch (Exception ex) {
        }
        return null;
    }

    public static final String getText(int id) {
        // Looks texts up by fixed id; ids without a case, such as 14, return null. Some ids share
        // a text: 46 and 95 both give "Cancel", and 90 and 94 give the same waiting text.
        switch (id) {
            case 0:
                return "Press Fire To Start";
            case 1:
                return "mins";
            case 2:
                return "Half Time";
            case 3:
                return "Full Time";
            case 4:
                return "Throw In";
            case 5:
                return "Goal";
            case 6:
                return "Goal Kick";
            case 16:
                return "Free Kick";
            case 21:
                return "Corner";
            case 17:
                return "Penalty";
            case 55:
                return "Yellow Card";
            case 56:
                return "Red Card";
            case 7:
                return "Friendly";
            case 9:
                return "Tournament";
            case 89:
                return "Create game";
            case 88:
                return "Join game";
            case 87:
                return "Two player";
            case 99:
                return "Press # To Start";
            case 100:
                return "Press Fire to start next match";
            case 37:
                return "Mobile Soccer 2004";
            case 12:
                return "Select Team";
            case 13:
                return "Select Opponent";
            case 48:
                return "Group";
            case 63:
                return "All subs used";
            case 82:
                return "Loading Instructions";
            case 97:
                return "Connection lost";
            case 91:
                return "Searching for devices";
            case 93:
                return "No devices found";
            case 92:
                return " device(s) found";
            case 90:
                return "Waiting for opponent";
            case 96:
                return "Choose opponent";
            case 11:
                return "Help";
            case 95:
                return "Cancel";
            case 46:
                return "Cancel";
            case 68:
                return "Final";
            case 66:
                return "Quarter Final";
            case 67:
                return "Semi Final";
            case 81:
                return "View History";
            case 70:
                return "View Fixtures";
            case 49:
                return "View Final Standings";
            case 36:
                return "View Standings";
            case 77:
                return "Substitutions Left:";
            case 62:
                return "On";
            case 61:
                return "Off";
            case 60:
                return "Player On";
            case 59:
                return "Player Off";
            case 57:
                return "Injury";
            case 52:
                return "Golden Goal";
            case 76:
                return "Sudden Death";
            case 53:
                return "Extra Time";
            case 8:
                return "Menu";
            case 69:
                return "Winner";
            case 58:
                return "Edit Name";
            case 41:
                return "Congratulations!";
            case 43:
                return "You came";
            case 44:
                return "Please try again";
            case 75:
                return "Miss";
            case 45:
                return "Yes";

            case 64:
                return "Next";
            case 35:
                return "Next Match";
            case 85:
                return "Match Results";
            case 86:
                return "Goal Scorers";
            case 34:
                return "Game Length";
            case 32:
                return "Sound";
            case 33:
                return "Vibration";
            case 10:
                return "Options";
            case 19:
                return "Exit";

            case 83:
                return "Game Help";
            case 84:
                return "Controls";
            case 23:
                return "Formations";
            case 24:
                return "4 - 4 - 2";
            case 25:
                return "4 - 3 - 3";
            case 26:
                return "5 - 3 - 2";
            case 27:
                return "4 - 5 - 1";
            case 18:
                return "Select";
            case 29:
                return "New Game";
            case 28:
                return "Toggle";
            case 50:
                return "Team Edit";
            case 30:
                return "Resume Tournament";
            case 22:
                return "Continue";
            case 47:
                return "OK";
            case 20:
                return "Back";

            case 78:
                return "Substitution limit";
            case 79:
                return "reached";
            case 40:
                return "Tournament Complete";
            case 72:
                return "You didn't reach";
            case 73:
                return "the finals";
            case 74:
                return "You reached the ";
            case 65:
                return "Out Of Tournament";
            case 42:
                return "You won the tournament";
            case 54:
                return "Penalty Shootout";
            case 94:
                return "Waiting for opponent";
            case 51:
                return "Substitution";
            case 15:
                return "v";
            case 80:
                return "knockout stage";
            case 98:
                return "Opponent paused";
        }
        return null;
    }

    public static final String[] getHelpLines() {
        // Builds a new array on each call, so a caller's changes don't affect later calls.
        return new String[]{"Movement: Up,Down,Left", "and Right", "Pass/Shoot/Tackle: Fire", "Sprint: Press direction twice", "in quick succession"};
    }

    public static String shortenCountry(String name) {
        // Only the exact name "Czech Republic" is shortened here; shortenTeamName also shortens
        // "Switzerland".
        if (name.equals("Czech Republic")) {
            name = "Czech Rep";
        }
        return name;
    }

    public static String shortenTeamName(String name) {
        // Exact matches only; every other name comes back unchanged.
        if (name.equals("Czech Republic")) {
            name = "Czech Rep";
        } else if (name.equals("Switzerland")) {
            name = "Switzerla";
        }
        return name;
    }

    public static String getStatLabel(int index) {
        // Indexes 0 to 6 give the table column headers; any other index gives an empty string.
        String label = "";
        switch (index) {
            case 0:
                label = "PLD";
                break;
            case 1:
                label = "WIN";
                break;
            case 2:
                label = "DRW";
                break;
            case 3:
                label = "LOS";
                break;
            case 4:
                label = "GF";
                break;
            case 5:
                label = "GA";
                break;
            case 6:
                label = "PTS";
                break;
            default:
        }
        return label;
    }

    public static String[] getWarningLines() {
        return new String[]{"Warning this will ", "overwrite an existing ", "league game.", "Press Fire to continue"};
    }

    public static final String[] SPEEDS = {"8.10", "8.70", "9.30", "9.90", "10.50"};
    public static final String[] DRIBBLE_SPEEDS = {"6.10", "6.70", "7.30", "7.90", "8.50"};
    public static int[] BALL_OFFSET_X = {14, 24, 28, 22, 14, 4, 2, 4};
    public static int[] BALL_OFFSET_Y = {32, 32, 22, 22, 20, 22, 22, 32};
    // per player position, per formation: two coordinate pairs
    public static short[][][] FORMATION_POSITIONS = {{{370, 980, 370, 980}, {370, 980, 370, 980}, {370, 980, 370, 980},
            {370, 980, 370, 980}}, {{28, 640, 84, 800}, {28, 640, 84, 800}, {28, 640, 70, 800}, {28, 640, 84, 800}},
            {{276, 760, 276, 800}, {276, 760, 276, 800}, {276, 760, 276, 800}, {273, 760, 273, 800}},
            {{468, 760, 468, 800}, {468, 760, 468, 800}, {468, 760, 468, 800}, {468, 860, 468, 800}},
            {{728, 640, 660, 800}, {728, 640, 660, 800}, {728, 754, 660, 800}, {728, 640, 660, 800}},
            {{276, 500, 276, 676}, {384, 500, 384, 676}, {384, 760, 384, 800}, {276, 500, 276, 676}},
            {{468, 500, 468, 676}, {384, 200, 384, 550}, {384, 500, 384, 676}, {468, 500, 468, 676}},
            {{84, 400, 84, 676}, {660, 500, 660, 676}, {660, 500, 660, 676}, {84, 400, 84, 676}},
            {{660, 400, 660, 676}, {84, 500, 84, 676}, {84, 500, 64, 676}, {660, 400, 660, 676}},
            {{318, 240, 318, 550}, {660, 220, 660, 550}, {318, 240, 318, 550}, {384, 400, 384, 676}},
            {{432, 200, 432, 550}, {84, 220, 84, 550}, {432, 200, 432, 550}, {432, 200, 432, 550}}};
    // sine of 0..90 degrees in 20.12 fixed point
    private static final int[] SIN_TABLE = {0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781, 851, 921, 990, 1060, 1128,
            1197, 1265, 1333, 1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290,
            2349, 2407, 2464, 2521, 2577, 2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227,
            3271, 3313, 3355, 3395, 3434, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3849,
            3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093,
            4095, 4096};

    public static void setOptionLabels(String[] labels) {
        // labels must hold at least three entries.
        labels[0] = getText(32);
        labels[1] = getText(34);
        labels[2] = getText(50);
    }

    /**
     * Gives the shirt number of squad slot index: 2 and 4 swap, as do 9 and 10, and slots 0, 1,
     * 3, 5, 6 and 8 wear 1, 3, 5, 6, 8 and 7. Any other slot, 7 included, wears 11.
     */
    public static int shirtNumber(int index) {
        int newIndex = 11;
        switch (index) {
            case 0:
                newIndex = 1;
                break;
            case 1:
                newIndex = 3;
                break;
            case 3:
                newIndex = 5;
                break;
            case 5:
                newIndex = 6;
                break;
            case 2:
                newIndex = 4;
                break;
            case 4:
                newIndex = 2;
                break;
            case 6:
                newIndex = 8;
                break;
            case 8:
                newIndex = 7;
                break;
            case 9:
                newIndex = 10;
                break;
            case 10:
                newIndex = 9;
        }
        return newIndex;
    }

    public static int toFixed(int i) {
        // In 20.12 format 1 becomes 4096; values from 524288 up overflow int.
        return i << 12;
    }

    public static int parseFixed(String value) {
        int negative = 0;
        // The sign is tracked separately because the whole part is parsed from after the minus.
        if (value.charAt(0) == '-') {
            negative = 1;
        }
        int dot = value.indexOf('.');
        if (dot == -1) {
            // Without a dot the sign is left to Integer.parseInt.
            return toFixed(Integer.parseInt(value));
        }
        // The fraction is padded and cut to exactly four digits, then scaled: "8.10" gives 32768 +
        // 4096000 / 10000 = 33177, and "-1.5" gives -(4096 + 2048) = -6144.
        String fraction = value.substring(dot + 1, value.length()) + "0000";
        if (fraction.length() > 4) {
            fraction = fraction.substring(0, 4);
        }
        int whole = Integer.parseInt(value.substring(negative, dot));
        int tenThousandths = Integer.parseInt(fraction);
        int result = toFixed(whole) + toFixed(tenThousandths) / 10000;
        return negative == 1 ? -result : result;
    }

    public static int fixedToInt(int value) {
        // The arithmetic shift rounds toward negative infinity: -2048 (-0.5) gives -1.
        return value >> 12;
    }

    public static int fixedMul(int a, int b) {
        int negative = 0;
        // If either operand has no fractional bits, one plain multiply is enough, e.g. (a >> 12) *
        // b.
        if ((a & 0xFFF) == 0) {
            return (a >> 12) * b;
        }
        if ((b & 0xFFF) == 0) {
            return a * (b >> 12);
        }
        if (((a < 0) && (b > 0)) || ((a > 0) && (b < 0))) {
            negative = 1;
        }
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
        }
        // Magnitudes are split into 16-bit halves so each partial product fits an int, and (a * b)
        // >> 12 is rebuilt as high << 20 plus cross << 4 plus low >> 12.
        int aHigh = a >> 16;
        int aLow = a & 0xFFFF;
        int bHigh = b >> 16;
        int bLow = b & 0xFFFF;
        int high = aHigh * bHigh;
        if (high < 0) {
            // A negative partial result means the int range was exceeded, so the call throws
            // rather than return a wrapped value.
            throw new ArithmeticException("overflow");
        }
        int cross = aHigh * bLow + bHigh * aLow;
        if (cross < 0) {
            throw new ArithmeticException("overflow");
        }
        int low = aLow * bLow;
        int highShifted = high << 20;
        int crossShifted = cross << 4;
        int lowShifted = low >> 11;
        // low >> 11, plus one, halved rounds low / 4096 to nearest: 1.5 * 1.5 gives low 37748736,
        // then 18432, 18433 and 9216, which is 2.25.
        int lowRounded = lowShifted + 1;
        int lowHalf = lowRounded >> 1;
        int result = highShifted + crossShifted + lowHalf;
        if (result < 0) {
            throw new ArithmeticException("overflow");
        }
        return negative == 1 ? -result : result;
    }

    public static int fixedDiv(int a, int b) {
        int negative = 0;
        // Dividing by 1.0 returns a unchanged and a whole-number divisor needs one integer
        // division; b = 0 takes that path and throws ArithmeticException.
        if (b == 4096) {
            return a;
        }
        if ((b & 0xFFF) == 0) {
            return a / (b >> 12);
        }
        if (a < 0) {
            a = -a;
            negative = 1;
        }
        if (b < 0) {
            b = -b;
            if (negative != 0) {
                negative = 0;
            } else {
                negative = 1;
            }
        }
        // Larger dividends get a larger shift to give a << (12 - shift) more room, and b loses the
        // same low bits. With shift 0, 1.0 / 1.5 is 16777216 / 6144 = 2730, about 0.667.
        int shift = 0;
        if (a > 413695) {
            shift = 3;
        }
        if (a > 4100095) {
            shift = 4;
        }
        if (a > 8257535) {
            shift = 6;
        }
        if (a > 32833535) {
            shift = 8;
        }
        if (a > 132120575) {
            shift = 10;
        }
        if (shift > 0) {
            // The subtraction binds before the shift, so bias is 1 << shift, e.g. 8 for shift 3,
            // added to both operands before scaling.
            int bias = 2 << shift - 1;
            a += bias;
            b += bias;
        }
        int scaledA = a << 12 - shift;
        int scaledB = b >> shift;
        int result = scaledA / scaledB;
        return negative == 1 ? -result : result;
    }

    public static int fixedSqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        // Newton iteration on plain integers, not 20.12 values, with the shift applied to the
        // whole sum; 16 goes 8, 5, 4 and stays at 4 for the remaining rounds.
        int guess = value + 1 >> 1;
        int iterations = 16;
        while (iterations > 0) {
            guess = guess + value / guess >> 1;
            iterations--;
        }
        return guess;
    }

    public static int fixedRoot(int value) {
        if (value <= 0) {
            return 0;
        }
        // Same iteration in 20.12 through fixedDiv, starting halfway between value and 1.0: 16384
        // (4.0) goes 10240, 8396, 8194, 8192, which is 2.0.
        int guess = value + 4096 >> 1;
        int iterations = 16;
        while (iterations > 0) {
            guess = guess + fixedDiv(value, guess) >> 1;
            iterations--;
        }
        return guess;
    }

    public static int sinFixed(int angle) {
        // Brings the angle into 0 to 25736 inclusive; 25736 itself is kept rather than reduced to
        // 0.
        while (angle < 0) {
            angle += 25736;
        }
        if (angle > 25736) {
            angle %= 25736;
        }
        // Converts to whole degrees: 6434 gives 90, 12868 gives 180, and 3217 gives 45, which
        // reads SIN_TABLE[45] = 2896.
        int degrees = angle * 10 / 714;
        int tenths = 0;
        // tenths stays 0 for multiples of 6434 and for 25736.
        if ((angle % 6434 != 0) && (angle != 25736)) {
            tenths = angle * 100 / 714 - degrees * 10;
        }
        int result;
        // Folds each quadrant onto 0 to 90 with a sign: -3217 becomes 22519, which is 315 degrees,
        // so the result is -SIN_TABLE[45] = -2896.
        if (degrees <= 90) {
            result = lookupSin(degrees, tenths);
        } else if (degrees <= 180) {
            result = lookupSin(180 - degrees, tenths);
        } else if (degrees <= 270) {
            result = -lookupSin(degrees - 180, tenths);
        } else {
            result = -lookupSin(360 - degrees, tenths);
        }
        return result;
    }

    /**
     * sinFixed passes only degrees between 0 and 90, the valid indexes of the 91-entry table.
     */
    private static int lookupSin(int degrees, int tenths) {
        if ((tenths > 0) && (tenths < 10) && (degrees < 0)) {
            return SIN_TABLE[degrees] + (SIN_TABLE[(degrees + 1)] - SIN_TABLE[degrees]) / 10 * tenths;
        }
        return SIN_TABLE[degrees];
    }

    public static int cosFixed(int angle) {
        // The angle is shifted by 6435 before the sine lookup.
        return sinFixed(angle + 6435);
    }

    public static int tanFixed(int angle) {
        // Where cosFixed is 0, as at angle 6434, fixedDiv takes its whole-number path and throws
        // ArithmeticException.
        return fixedDiv(sinFixed(angle), cosFixed(angle));
    }

    public static int complementAngle(int value) {
        // Subtracts from 6434, the angle that sinFixed reads as 90 degrees.
        return 6434 - arcsinFixed(value);
    }

    public static int arcsinFixed(int value) {
        int negative = 0;
        if (value < 0) {
            value = -value;
            negative = 1;
        }
        // Magnitudes above 4096, which is 1.0, throw.
        if (value > 4096) {
            throw new ArithmeticException("input out of range");
        }
        int low = 0;
        int high = 90;
        // Binary search keeping SIN_TABLE[low] at or below value; it stops when high is low + 1,
        // and mid never reaches 90, so low stays within 0 to 89.
        while (low != high - 1) {
            int mid = low + high >> 1;
            int diff = value - SIN_TABLE[mid];
            if (diff < 0) {
                high = mid;
                continue;
            }
            low = mid;
        }
        // Interpolates between table rows to get 20.12 degrees, which wrapAngle converts: 4096
        // gives low 89 and fraction 4096, so 90 degrees, 368640, becomes 6434.
        int fraction = fixedDiv(value - SIN_TABLE[low], SIN_TABLE[(low + 1)] - SIN_TABLE[low]);
        int result = wrapAngle((low << 12) + fraction);
        return negative == 1 ? -result : result;
    }

    public static int atanFixed(int value) {
        int negative = 0;
        if (value < 0) {
            value = -value;
            negative = 1;
        }
        // Same search over tangents formed as SIN_TABLE[mid] / SIN_TABLE[90 - mid]; 1.0 (4096)
        // settles on row 45, whose tangent is exactly 4096, so the fraction is 0 and 45 degrees
        // become 3217.
        int low = 0;
        int high = 90;
        while (low != high - 1) {
            int mid = low + high >> 1;
            int diff;
            if (mid == 90) {
                diff = 2147483647;
            } else {
                diff = value - fixedDiv(SIN_TABLE[mid], SIN_TABLE[(90 - mid)]);
            }
            if (diff < 0) {
                high = mid;
                continue;
            }
            low = mid;
        }
        int whole = low << 12;
        int lowTan;
        if (low == 90) {
            lowTan = 2147483647;
        } else {
            lowTan = fixedDiv(SIN_TABLE[low], SIN_TABLE[(90 - low)]);
        }
        int highTan;
        // At row 89 the upper tangent is taken as Integer.MAX_VALUE instead of dividing by
        // SIN_TABLE[0], which is 0.
        if (low == 89) {
            highTan = 2147483647;
        } else {
            highTan = fixedDiv(SIN_TABLE[(low + 1)], SIN_TABLE[(89 - low)]);
        }
        lowTan = fixedDiv(value - lowTan, highTan - lowTan);
        int result = wrapAngle(whole + lowTan);
        return negative == 1 ? -result : result;
    }

    public static int wrapAngle(int degrees) {
        // twoPi comes out as 2 * 12868 = 25736 through fixedMul's whole-number path. Degrees in
        // 20.12 become turns = degrees / 360, times 25736: 90 degrees gives turns 1024 and result
        // 6434.
        int twoPi = fixedMul(toFixed(2), 12868);
        int full = toFixed(360);
        int turns = fixedDiv(degrees, full);
        return fixedMul(turns, twoPi);
    }

    public static int fromFixedAngle(int radians) {
        // Reverses wrapAngle: 6434 gives turns 1024 and then 368640, which is 90 degrees in 20.12.
        int full = toFixed(360);
        int twoPi = fixedMul(toFixed(2), 12868);
        int turns = fixedDiv(radians, twoPi);
        return fixedMul(turns, full);
    }

    public static int square(int value) {
        // The product stays in 20.12, so square(8192), which is 2.0, gives 16384, which is 4.0.
        return fixedMul(value, value);
    }

    public static int atan2Fixed(int y, int x) {
        int angle = 0;
        // With x = 0, positive y gives 90 degrees and zero or negative y gives 270, which converts
        // to 19302.
        if ((x == 0) && (y > 0)) {
            angle = wrapAngle(toFixed(90));
        } else if (x == 0) {
            angle = wrapAngle(toFixed(270));
        } else if (x > 0) {
            angle = atanFixed(fixedDiv(y, x));
        } else if (x < 0) {
            // The left half-plane adds 12868, half of 25736, so x = -4096 and y = 0 yield 12868.
            angle = 12868 + atanFixed(fixedDiv(y, x));
        }
        if (angle < 0) {
            // Negative angles wrap by adding 25736, so the result is never negative.
            angle = 25736 + angle;
        }
        return angle;
    }

    /**
     * Left edges of the 12 glyphs in the font strip, digits 0 to 9 then '-' and ':', plus the
     * strip's end; most glyphs are 14 wide, '1' is 10 and ':' is 8.
     */
    private static final int[] GLYPH_OFFSETS = {0, 14, 24, 38, 52, 66, 80, 94, 108, 122, 136, 150, 158};
    private static Image IMAGE_FONT;

    private static Image loadFont() {
        try {
            return Image.createImage("/06");
        } catch (Exception ex) {
        }
        return null;
    }

    private static int glyphWidth(char ch) {
        // Space has no glyph and a fixed width of 4; any other character besides digits, '-' and
        // ':' indexes past the table and throws.
        if (ch == ' ') {
            return 4;
        }
        return GLYPH_OFFSETS[glyphIndex(ch) + 1] - GLYPH_OFFSETS[glyphIndex(ch)];
    }

    private static int glyphIndex(char ch) {
        if (ch == '-') {
            return 10;
        }
        if (ch == ':') {
            return 11;
        }
        return ch - '0';
    }

    public static int textWidth(String text) {
        int width = 0;
        String lower = text.toLowerCase();
        for (int i = 0; i < lower.length(); i++) {
            // Neighbouring glyphs overlap by one pixel, so each adds its width minus 1 and one is
            // added back at the end: "10" gives 9 + 13 + 1 = 23, and an empty string gives 1.
            width += glyphWidth(lower.charAt(i)) - 1;
        }
        return width + 1;
    }

    public static int glyphHeight() {
        // Needs the font image from "/06", which is null when that resource fails to load.
        return IMAGE_FONT.getHeight();
    }

    public static void drawText(Graphics g, String text, int x, int y) {
        int xOffset = x;
        String lower = text.toLowerCase();
        for (int i = 0; i < lower.length(); i++) {
            char ch = lower.charAt(i);
            if (ch != ' ') {
                // The clip exposes only this glyph while the whole strip is drawn shifted left by
                // its offset; the clip is then reset to a fixed 640 by 320 area.
                g.setClip(xOffset, y, glyphWidth(ch), glyphHeight());
                g.drawImage(IMAGE_FONT, xOffset - GLYPH_OFFSETS[MainMidlet.glyphIndex(ch)], y, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 640, 320);
            }
            // Advances by the width minus one, as textWidth counts it, including for spaces.
            xOffset += glyphWidth(ch) - 1;
        }
    }

    public boolean isReady() {
        // Always reports ready.
        return true;
    }

}
