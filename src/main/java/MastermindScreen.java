/*
 * Drives the game's menu and tournament screens as one Scene on a canvas. Once show starts it, a
 * 150 ms timer calls tick, which advances the intro, the moving team preview and the wait for a
 * linked game, then repaints and services the repaint, so paintBackground draws the current
 * state's screen on that thread. onKeyPressed moves between the integer states, mostly through
 * setState, which rebuilds menuItems; menu choices are routed by comparing item labels with
 * MainMidlet.getText. Underneath runs a four-group tournament with packed fixtures and counters,
 * group sorting, a packed knockout bracket and a byte-array save format that deserialize reads
 * back.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Scene: show and hide start and stop the repaint timer, onKeyPressed changes state,
 * and paintBackground is the only paint hook with a body. The tournament fields are stored here
 * too, so serialize and deserialize work on this same object.
 */
public class MastermindScreen implements Scene {

    public static final int COLOR_COUNT = 8;

    /**
     * HOME and AWAY index the two-element arrays returned by fixture and unpackPair: 0 is the low
     * nibble of a packed pair and 1 the high one. resetTournament and findGroupOf also pass HOME
     * as fixture's set argument, which selects round 0.
     */
    private final int HOME = 0;
    private final int AWAY = 1;
    /**
     * State 0, the timed intro, and state 1, the press-a-key screen, have no constants.
     */
    public static final int STATE_MAIN_MENU = 2;
    /**
     * Each of these values is a case in tick, paintBackground and onKeyPressed; a state missing
     * from a switch falls to its default, which does nothing.
     */
    public static final int STATE_CONTINUE_MENU = 3;
    public static final int STATE_PAUSE_MENU = 4;
    public static final int STATE_SELECT_TEAM = 5;
    public static final int STATE_SELECT_OPPONENT = 6;
    public static final int STATE_VERSUS = 7;
    public static final int STATE_FORMATIONS = 8;
    public static final int STATE_SUBSTITUTION = 9;
    public static final int STATE_OPTIONS = 10;
    public static final int STATE_HELP = 11;
    public static final int STATE_STANDINGS = 12;
    public static final int STATE_NEW_GAME = 13;
    public static final int STATE_OVERWRITE_WARNING = 14;
    public static final int STATE_WON = 15;
    public static final int STATE_OUT = 16;
    public static final int STATE_FIXTURES = 17;
    public static final int STATE_KNOCKOUT_REACHED = 18;
    public static final int STATE_LOADING_HELP = 19;
    public static final int STATE_CONTROLS = 20;
    public static final int STATE_RESULTS = 21;
    public static final int STATE_TWO_PLAYER = 22;
    public static final int STATE_CONNECTING = 23;
    /**
     * Entered after the local team choice has been sent; tick polls receiveInt until the remote
     * choice arrives.
     */
    public static final int STATE_WAITING = 24;
    public static final int STATE_CHOOSE_OPPONENT = 25;

    /**
     * Supplies the texts, team names, ratings, squads and sound, and starts the matches; set by
     * attach, which must run before any painting or key handling.
     */
    private MainMidlet midlet;
    private SceneCanvas sceneCanvas;

    private Image trophyImage;
    private Image pegImage;
    private Image ballImage;
    private Image bannerImage;
    /**
     * A 127 x 127 ARGB4444 corner graphic that paintBackground draws in all four corners, using
     * the DirectGraphics flip values 8192 (horizontal), 16384 (vertical) and their sum 24576
     * (both).
     */
    private short[] cornerPixels;

    /**
     * Null whenever the scene is hidden; show makes a new Timer each time because a cancelled
     * Timer cannot be scheduled again.
     */
    private Timer repaintTimer;

    /**
     * Names in the order of getTeamNames, built by showTeamSelect. In a friendly the chosen team
     * is removed, so from then on selectedIndex indexes this list and no longer the full name
     * array.
     */
    private Vector teamList = null;
    private String playerName;
    private String opponentName;
    /**
     * Labels of the current menu. Key handling compares them with getText results, so a menu's
     * routing depends on its label texts and not on their positions, except on the formations
     * menu.
     */
    private String[] menuItems = null;

    /**
     * 0 is the intro and 1 the press-a-key screen; the STATE_ constants cover 2 to 25.
     */
    private int state;
    /**
     * Reused per state: menu highlight row, index into teamList, visible row of a circular list,
     * or the scroll offset of the results screen. setState resets it to 0.
     */
    private int selectedIndex;
    /**
     * Absolute entry index in the substitution list, wrapping over the 11 units or the remaining
     * substitutes; the highlighted row always shows this entry.
     */
    private int scrollIndex;
    /**
     * Shared counter: the intro counts to 20, the team preview uses it to slow the body animation,
     * and the connecting screen flashes a line on even values.
     */
    private int animTick;
    private int pageTick;
    /**
     * Index into getTeamNames for the previewed team, used for the flag cell, the rating pegs and
     * the runner's kit. On options page 2 it holds the team whose squad is being edited.
     */
    private int selectedTeam;
    /**
     * Unit index picked in substitution step 0, passed to substitute together with the substitute
     * chosen in step 1.
     */
    private int playerOff;
    private int cursorRow;
    /**
     * Top-left corner of the 30 x 34 runner tile, in screen pixels.
     */
    private int runnerX;
    private int runnerY;
    private int animFrame;
    /**
     * 0-7; selects the tile row in the strip, the ball offsets and, through
     * Vehicle.directionToAngle, the movement angle. Direction 2 carries the runner rightwards and
     * 6 leftwards, as the fly-out and fly-in modes rely on.
     */
    private int direction;
    private int runnerAngle;
    private int ballX;
    private int ballY;
    /**
     * 0-4; the ball image is a strip of 16-pixel frames and this picks which one shows through the
     * 16 x 16 clip.
     */
    private int ballFrame;
    /**
     * Team whose kit colours blitTile paints; it only follows selectedTeam once the runner has
     * flown out past the right edge, so colours never change while the runner is in view.
     */
    private int runnerTeam;
    /**
     * 0 flies in, 1 flies out, 2 wanders inside the play area.
     */
    private int moveMode;
    /**
     * 0 picks the unit going off, 1 picks the substitute, 2 shows only a message because no
     * substitutions remain.
     */
    private int substitutionStep;

    /**
     * Set by show and cleared by hide; onKeyPressed ignores all keys while it is false.
     */
    private boolean running;
    /**
     * Chosen on the new game screen; decides whether the team choice starts a tournament or goes
     * on to the opponent choice.
     */
    private boolean tournament;
    private boolean twoPlayer;

    /**
     * 480 x 34 pixels holding 16 tiles of 30 x 34: two animation frames for each of the eight
     * directions.
     */
    private short[] playerStrip;
    /**
     * Working copy of one tile, recoloured before each draw.
     */
    private short[] frameBuffer;

    private Random random = new Random();
    /**
     * False after attach and true once startTournament has run.
     */
    private boolean ready;
    /**
     * Cleared on entering STATE_LOADING_HELP and set by its paint; tick waits for it.
     */
    private boolean helpLoadingShown;
    /**
     * Scorer names per side; each array's length is also that side's goal count on the results
     * screen, so both must be non-null while STATE_RESULTS is painted.
     */
    private String[] homeScorers;
    private String[] awayScorers;

    private final int maxRound = 3;
    private final int minPlayers = 1;
    private final int maxPlayers = 2;
    private final int teamSize = 3;

    /**
     * Snapshot of getTeamNames taken when options page 2 opens; pages 2 and 3 index it.
     */
    private String[] teamNames;
    /**
     * Sound and vibration flags indexed by options row, so only rows 0 and 1 can be toggled.
     */
    private boolean[] toggleStates;
    /**
     * Highlighted row on the options pages. On pages 2 and 3 it is the row within the eight-row
     * window, and pageTop is the entry shown there.
     */
    private int menuCursor;
    /**
     * Cycles through 2, 3 and 5 on options page 1 and is stored by saveSettings on leaving.
     */
    private int gameLength;
    /**
     * 1 is the settings list, 2 the team list and 3 the squad of the chosen team.
     */
    private int optionsPage;
    private int tempSlot;
    /**
     * Absolute entry index in a circular list: team names on options page 2, squad entries 0-15 on
     * page 3, and the highlighted device on STATE_CHOOSE_OPPONENT.
     */
    private int pageTop;
    private Squad editedSquad;

    // Packed 4-bit index pairs, one int per half of a round's pairings.
    protected final int[] fixtures = {
            1159712123, -2036199789, 1374993623,
            678095152, 1598127293, 648602377
    };
    protected final byte groupCount = 4;
    protected final byte groupSize = 4;

    protected static final byte SHIFT_1 = 4;
    protected static final byte SHIFT_2 = 5;
    protected static final byte SHIFT_3 = 6;
    protected static final byte SHIFT_4 = 7;

    // Each entry packs five counters: bits 0-2, 3-5, 6-8, 9-11 and 12-15.
    protected short[][] table;
    /**
     * Per group and column: goalsFor adds up the team's own goals and goalsAgainst those against
     * it.
     */
    protected short[][] goalsFor;
    protected short[][] goalsAgainst;
    /**
     * 0-2 are group rounds, 3-5 knockout stages. The tournament is finished after the round-5 pass.
     */
    protected byte round;
    /**
     * order[group] is a ranking of column indices 0-3. groups[group][col] is an index into
     * getTeamNames.
     */
    protected byte[][] order;
    protected byte[][] groups;

    /**
     * Group index 0-3 from findGroupOf; standings and findNextOpponent use it to find the player's
     * fixtures.
     */
    private byte playerGroup;
    /**
     * Packed pairs as in fixtures. The quarter-finals hold four pairs, the semi-finals two and the
     * final one.
     */
    private int quarterFinals;
    /**
     * Four advancing team numbers in nibbles 0-3, so unpackPair sees two pairs: pair 0 in byte 0
     * and pair 1 in byte 1.
     */
    private int semiFinals;
    /**
     * Two nibbles, read as pair 0 by unpackPair.
     */
    private int finalPair;
    /**
     * Set only by the round-5 pass of playKnockoutRound.
     */
    private byte winner;
    private boolean finished;
    /**
     * Set by a lost or tied knockout, or when the player is missing from the quarter-final draw.
     */
    private boolean eliminated;
    protected byte hintIndex;
    /**
     * First stat shown in the seven standings columns, passed to getStat as statOffset + column.
     */
    protected byte statOffset;
    private final byte rowStart = 4;
    private final byte colStart = 7;
    private final byte colCount = 7;
    /**
     * Group drawn on the standings screen; UP and DOWN cycle it through 0-3.
     */
    protected byte shownGroup;
    /**
     * Round minus 3, set by showKnockoutStage; picks how many bracket stages the fixtures screen
     * draws.
     */
    private byte shownStage = 0;
    /**
     * Index into getTeamNames, or -1 when startTournament got an unknown name.
     */
    protected byte playerTeam;
    /**
     * Extra line drawn on the connecting screen; null draws nothing.
     */
    private String statusText;

    /**
     * State 0 makes attach load the intro banner and tick count down the intro.
     */
    public MastermindScreen() {
        this.state = 0;
    }

    /**
     * Must run before show, since tick, painting and keys all use midlet and sceneCanvas. Images
     * are loaded here for the current state.
     */
    public void attach(MainMidlet midlet, SceneCanvas sceneCanvas) {
        this.midlet = midlet;
        this.sceneCanvas = sceneCanvas;
        this.ready = false;

        loadImages();
    }

    /**
     * Dropping these references lets them be collected. loadImages must run again before painting,
     * because paintBackground draws cornerPixels in every state but 0.
     */
    public void releaseImages() {
        ballImage = null;
        trophyImage = null;
        pegImage = null;
        bannerImage = null;
        cornerPixels = null;
        playerStrip = null;
        frameBuffer = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Loads in a fixed order inside one try block: if any resource fails, the rest are skipped and
     * keep their old values, which are null on the first call.
     */
    public void loadImages() {
        try {
            // 480 x 34 = 16320 shorts. With 30-pixel tiles the strip holds 16 columns, and
            // blitTile picks column row * 2 + col.
            playerStrip = new short[480 * 34];
            loadPlayerStrip(playerStrip);
            loadBanner();
            // Peg, trophy and ball images are kept as Image objects and drawn through clips,
            // unlike the strip and corners, which are read into pixel arrays.
            pegImage = Image.createImage("/22");
            trophyImage = Image.createImage("/04");
            ballImage = Image.createImage("/02");
            cornerPixels = new short[127 * 127];
            loadPixels(cornerPixels, "/26", 127, 127, 0, true);
            // One 30 x 34 tile, rebuilt by blitTile on every paint of the team selection.
            frameBuffer = new short[30 * 34];
        } catch (Exception ignored) {
        }
    }

    /**
     * Draws the resource onto a new mutable w x h image at x offset dx and reads the result back
     * as 16-bit ARGB4444 values, w per row. A negative dx crops the left of the source; areas not
     * covered keep the mutable image's initial white.
     */
    public static void loadPixels(short[] pixels, String resource, int w, int h, int dx,
                                  boolean clearTransparent) throws IOException {
        Image source = Image.createImage(resource);
        Image canvas = Image.createImage(w, h);
        Graphics g = canvas.getGraphics();
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        g.drawImage(source, dx, 0, Graphics.TOP | Graphics.LEFT);
        // getPixels fills exactly w * h entries, so pixels must be at least that long.
        dg.getPixels(pixels, 0, w, 0, 0, w, h, DirectGraphics.TYPE_USHORT_4444_ARGB);
        if (clearTransparent) {
            for (int i = 0; i < pixels.length; i++) {
                // -1 as a short is 0xFFFF, opaque white in ARGB4444. Setting it to 0 makes it
                // fully transparent, which turns the white fill of the mutable image, and any pure
                // white in the source, into see-through pixels.
                if (pixels[i] == -1) {
                    pixels[i] = 0;
                }
            }
        }
        // The temporary image and graphics are dropped before gc so the memory can be reclaimed
        // before the next load.
        source = null;
        g = null;
        dg = null;
        canvas = null;
        Runtime.getRuntime().gc();
    }

    private void loadPlayerStrip(short[] pixels) throws IOException {
        // Drawn 60 pixels to the left, so the first 60 columns of the source are cut off and the
        // remaining 480 columns fill the strip.
        loadPixels(pixels, "/18", 480, 34, -60, true);
    }

    /**
     * Both arrays must be non-null before STATE_RESULTS is painted; the names are refreshed from
     * the midlet so the results show the teams of the match just played.
     */
    protected void setScorers(String[] left, String[] right) {
        this.homeScorers = left;
        this.awayScorers = right;
        this.playerName = midlet.getTeamName();
        this.opponentName = midlet.getOpponentName();
    }

    /**
     * Copies tile number row * 2 + col out of the 480-pixel-wide strip, one 30-pixel row at a
     * time. Example: direction 3, frame 1 gives tile 7, so each row is read from x 210. The
     * recolour pass then works on the frameBuffer field, which is the dst that paintBackground
     * passes.
     */
    private void blitTile(int col, int row, short[] dst, short[] src) {
        // Five 3-bit palette indices packed into one int: bits 0-2, 3-5, 6-8, 9-11 and 12-14, one
        // per placeholder colour below.
        int channels = this.midlet.getKit(this.runnerTeam);
        int offset = row * 2 + col;
        for (int r = 33; r >= 0; r--) {
            System.arraycopy(src, offset * 30 + r * 480, dst, r * 30, 30);
        }
        // Replace the placeholder colours with the palette entries of the current slot.
        for (int i = frameBuffer.length - 1; i >= 0; i--) {
            // Only the 12 RGB bits are compared, so the alpha of the tile pixel does not matter;
            // the replacement from packColor is always fully opaque.
            if ((frameBuffer[i] & 0xFFF) == 0xF0F) {
                frameBuffer[i] = (short) packColor(channels & 7, true);
            } else if ((frameBuffer[i] & 0xFFF) == 0x00F) {
                frameBuffer[i] = (short) packColor((channels >> 3) & 7, true);
            } else if ((frameBuffer[i] & 0xFFF) == 0xF00) {
                frameBuffer[i] = (short) packColor((channels >> 6) & 7, true);
            } else if ((frameBuffer[i] & 0xFFF) == 0xFF3) {
                frameBuffer[i] = (short) packColor((channels >> 9) & 7, true);
            } else if ((frameBuffer[i] & 0xFFF) == 0x0C0) {
                frameBuffer[i] = (short) packColor((channels >> 12) & 7, true);
            }
        }
    }

    /**
     * Turns the 24-bit RGB palette entry into opaque ARGB4444 by keeping the top nibble of each
     * channel. Example: 0xFF8040 gives 0xF000 + 0xF00 + 0x80 + 0x4 = 0xFF84. The flag is only
     * passed on to Squad.getPaletteColor.
     */
    private int packColor(int index, boolean flag) {
        int rgb = Squad.getPaletteColor(index, flag);
        return 0xF000 + ((rgb & 0xF00000) >> 12) + ((rgb & 0xF000) >> 8) + ((rgb & 0xF0) >> 4);
    }

    /**
     * State 0 and state 1 each have their own banner and every other state gets none. On an
     * IOException the old banner stays.
     */
    private void loadBanner() {
        try {
            if (state == 0) {
                bannerImage = Image.createImage("/16");
            } else if (state == 1) {
                bannerImage = Image.createImage("/21");
            } else {
                bannerImage = null;
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Clears the animation counter and the highlighted row without changing state or menuItems.
     */
    public void resetAnim() {
        animTick = 0;
        selectedIndex = 0;
    }

    /**
     * menuItems is built for the new state, so the state must be assigned first. Transitions that
     * assign state directly keep the old menuItems and selectedIndex, which STATE_OPTIONS,
     * STATE_WAITING and STATE_VERSUS rely on.
     */
    public void setState(int state) {
        this.state = state;
        this.menuItems = buildMenuItems();
        selectedIndex = 0;
    }

    /**
     * A match that is not over gets the pause menu. Otherwise a saved match decides between the
     * continue menu and the plain main menu.
     */
    protected void showMainMenu() {
        if (!midlet.isMatchOver()) {
            setState(STATE_PAUSE_MENU);
        } else if (midlet.hasSavedMatch()) {
            setState(STATE_CONTINUE_MENU);
        } else {
            setState(STATE_MAIN_MENU);
        }
    }

    /**
     * Runs on the timer thread every 150 ms. It ends with repaint followed by serviceRepaints, so
     * every tick also paints the screen before returning.
     */
    public void tick() {
        switch (state) {
            case 0:
                // 20 ticks of 150 ms give a three-second intro, after which the screen switches to
                // the press-a-key state with its own banner and sound.
                if (++animTick == 20) {
                    // The old banner is dropped and collected before the next one loads, so both
                    // images are never held at once. setState(1) comes first because loadBanner
                    // picks the image by state.
                    bannerImage = null;
                    Runtime.getRuntime().gc();
                    setState(1);
                    loadBanner();
                    animTick = 0;
                    midlet.playSound(0);
                }
                break;

            case STATE_SELECT_TEAM:
            case STATE_SELECT_OPPONENT:
                // The body frame flips every second tick while the ball strip steps through five
                // 16-pixel frames on every tick.
                if (++animTick >= 2) {
                    if (++animFrame >= 2) {
                        animFrame = 0;
                    }
                    animTick = 0;
                }
                if (++ballFrame >= 5) {
                    ballFrame = 0;
                }

                // Moves the runner by speed times sin(angle) in x and subtracts speed times
                // cos(angle) from y, using the midlet's fixed-point helpers. The speed is 7 while
                // flying in or out and 4 while wandering.
                runnerX += MainMidlet.fixedToInt(
                        MainMidlet.fixedMul(
                                MainMidlet.parseFixed((this.moveMode == 1 || this.moveMode == 0) ? "7.0" : "4.0"),
                                MainMidlet.sinFixed(this.runnerAngle)));
                runnerY -= MainMidlet.fixedToInt(
                        MainMidlet.fixedMul(
                                MainMidlet.parseFixed((this.moveMode == 1 || this.moveMode == 0) ? "7.0" : "4.0"),
                                MainMidlet.cosFixed(this.runnerAngle)));
                // The ball follows the runner with a per-direction offset, so it must be updated
                // after the runner moves in the same tick.
                this.ballX = (this.runnerX - 4) + MainMidlet.BALL_OFFSET_X[this.direction];
                this.ballY = (this.runnerY - 4) + MainMidlet.BALL_OFFSET_Y[this.direction];

                // moveMode 0 flies in leftwards until x < 400, then wanders (2). moveMode 1 flies
                // out rightwards. Once past the right edge it takes on the colours of selectedTeam
                // and flies back in.
                if (this.moveMode == 0) {
                    this.direction = 6;
                    // The fly-in ends at the absolute x 400, whatever the screen width.
                    if (this.runnerX < 400) {
                        this.moveMode = 2;
                    }
                } else if (this.moveMode == 1) {
                    this.direction = 2;
                    // The kit only changes once the runner is past the right edge, so the new
                    // colours appear as it flies back in.
                    if (this.runnerX > getWidth() + 5) {
                        this.moveMode = 0;
                        this.runnerTeam = this.selectedTeam;
                        this.direction = 6;
                    }
                } else if (this.runnerX < 400) {
                    this.direction = 2;
                } else if (this.runnerY < 50) {
                    this.direction = 0;
                } else if (this.runnerX > getWidth() - 20) {
                    this.direction = 6;
                } else if (this.runnerY > getHeight() - 40) {
                    this.direction = 4;
                } else if (this.random.nextInt() % 40 == 0) {
                    if (--this.direction < 0) {
                        this.direction = 7;
                    }
                } else if (this.random.nextInt() % 40 == 0 && ++this.direction > 7) {
                    this.direction = 0;
                }

                // The angle is set after moving, so a change of direction takes effect on the next
                // tick.
                this.runnerAngle = Vehicle.directionToAngle(this.direction);
                break;

            case STATE_LOADING_HELP:
                // helpLoadingShown is set only when this state is painted, so the next screen waits
                // until the message has been drawn once.
                if (helpLoadingShown) {
                    // Called on every tick spent in this state once the message has been painted.
                    midlet.showHelpText();
                }
                break;

            case STATE_CONNECTING:
                animTick++;
                break;

            case STATE_WAITING: {
                // Only a non-negative value counts as the remote side's choice; anything else
                // leaves the screen waiting.
                int index = midlet.receiveInt();
                if (index >= 0) {
                    // Assigned directly, so the old menuItems are kept; the versus screen does not
                    // use them.
                    state = STATE_VERSUS;
                    // On the client the received entry becomes the opponent. Otherwise the local
                    // choice becomes the opponent and the received entry becomes the player.
                    if (midlet.isClient()) {
                        // The received index is looked up in the local teamList. This only matches
                        // the sender's choice because, in two-player mode, both lists are built in
                        // getTeamNames order and nothing is removed from them.
                        opponentName = (String) teamList.elementAt(index);
                    } else {
                        opponentName = playerName;
                        playerName = (String) teamList.elementAt(index);
                    }
                    // Both sides pass the names so that the client's own pick comes first on its
                    // screen and the host's pick first on the host.
                    midlet.startLinkedMatch(playerName, opponentName);
                }
                break;
            }

            default:
                break;
        }

        requestRepaint();
        flushRepaints();
    }

    /**
     * Returns a new array for the current state. The order of items sets the on-screen order and,
     * for formations, the index passed to setFormation; all other choices are matched by label
     * text.
     */
    public String[] buildMenuItems() {
        switch (state) {
            case STATE_CONTINUE_MENU:
                // Text 30, which loads a tournament, is offered only when one exists.
                if (midlet.hasTournament()) {
                    return new String[]{MainMidlet.getText(22), MainMidlet.getText(29), MainMidlet.getText(30),
                            MainMidlet.getText(10), MainMidlet.getText(11)};
                }
                return new String[]{MainMidlet.getText(22), MainMidlet.getText(29), MainMidlet.getText(10),
                        MainMidlet.getText(11)};

            case STATE_PAUSE_MENU:
                // Text 51, which opens substitutions, is left out during a linked match.
                if (midlet.isLinkedMatch()) {
                    return new String[]{MainMidlet.getText(22), MainMidlet.getText(23), MainMidlet.getText(10),
                            MainMidlet.getText(11)};
                }
                return new String[]{MainMidlet.getText(22), MainMidlet.getText(51), MainMidlet.getText(23),
                        MainMidlet.getText(10), MainMidlet.getText(11)};

            case STATE_FORMATIONS:
                return new String[]{MainMidlet.getText(24), MainMidlet.getText(25), MainMidlet.getText(26),
                        MainMidlet.getText(27)};

            case STATE_HELP:
                return new String[]{MainMidlet.getText(83), MainMidlet.getText(84)};

            // Text 87, which opens the two-player menu, appears only when Bluetooth is supported.
            case STATE_NEW_GAME:
                if (midlet.isBluetoothSupported()) {
                    return new String[]{MainMidlet.getText(7), MainMidlet.getText(9), MainMidlet.getText(87)};
                }
                return new String[]{MainMidlet.getText(7), MainMidlet.getText(9)};

            case STATE_KNOCKOUT_REACHED:
                return new String[]{MainMidlet.getText(49), MainMidlet.getText(22)};

            case STATE_TWO_PLAYER:
                return new String[]{MainMidlet.getText(89), MainMidlet.getText(88)};

            // Also serves STATE_MAIN_MENU and every state without its own list; text 30 is offered
            // only when a tournament exists.
            default:
                if (midlet.hasTournament()) {
                    return new String[]{MainMidlet.getText(29), MainMidlet.getText(30), MainMidlet.getText(10),
                            MainMidlet.getText(11)};
                }
                return new String[]{MainMidlet.getText(29), MainMidlet.getText(10), MainMidlet.getText(11)};
        }
    }

    /**
     * The first tick runs 150 ms after show, then every 150 ms on the Timer's own thread, not on
     * the UI thread.
     */
    private void startTimer() {
        repaintTimer = new Timer();
        repaintTimer.schedule(new TimerTask() {
            public void run() {
                tick();
            }
        }, 150L, 150L);
    }

    /**
     * Safe to call twice: the null check skips the second cancel.
     */
    private void stopTimer() {
        if (repaintTimer != null) {
            repaintTimer.cancel();
            repaintTimer = null;
        }
    }

    public boolean isShown() {
        return running;
    }

    public int getWidth() {
        return sceneCanvas.getWidth();
    }

    public int getHeight() {
        return sceneCanvas.getHeight();
    }

    public void hide() {
        running = false;
        stopTimer();
    }

    /**
     * Calling show twice without hide would leave the first Timer running, since startTimer
     * replaces the field without cancelling it.
     */
    public void show() {
        running = true;
        startTimer();
    }

    /**
     * setState builds a default menu, which is then replaced by the device names; pageTop 0
     * highlights the first device.
     */
    public void showDeviceNames(String[] items) {
        setState(STATE_CHOOSE_OPPONENT);
        pageTop = 0;
        selectedIndex = 0;
        this.menuItems = items;
    }

    /**
     * White fill with a black outline, used for the group up and down markers.
     */
    private void drawTriangleMarker(DirectGraphics dg, int x1, int y1, int x2, int y2, int x3, int y3) {
        dg.fillTriangle(x1, y1, x2, y2, x3, y3, 0xFFFFFFFF);
        dg.drawTriangle(x1, y1, x2, y2, x3, y3, 0xFF000000);
    }

    /**
     * Draws the whole screen for the current state. Every state but 0 first tiles the grass and
     * draws the four corners, so cornerPixels must be loaded.
     */
    public void paintBackground(Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int centerX = getWidth() >> 1;
        int centerY = getHeight() >> 1;
        // One menu row: the large font's height plus 2 pixels, used as the line step on most
        // screens.
        int lineH = 2 + MainMidlet.FONT_LARGE.getHeight();

        if (state != 0) {
            // A 5 x 3 grid of 128-pixel cells covers 640 x 384. The grass image is drawn 128
            // pixels left of each cell, so every cell shows image columns 128-255. Example: cell 2
            // clips x 256-383 with the image origin at 128.
            for (int tileX = 0; tileX < 5; tileX++) {
                for (int tileY = 0; tileY < 3; ++tileY) {
                    g.setClip(tileX * 128, tileY * 128, 128, 128);
                    g.drawImage(MainMidlet.IMAGE_GRASS, tileX * 128 - 128, tileY * 128, Graphics.TOP | Graphics.LEFT);
                }
            }
            // The clip is reset before the corners, which would otherwise be cut to the last grass
            // cell.
            g.setClip(0, 0, getWidth(), getHeight());
            dg.drawPixels(cornerPixels, true, 0, 127, 0, 0, 127, 127, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            dg.drawPixels(cornerPixels, true, 0, 127, getWidth() - 127, 0, 127, 127, 8192, DirectGraphics.TYPE_USHORT_4444_ARGB);
            dg.drawPixels(cornerPixels, true, 0, 127, 0, getHeight() - 127, 127, 127, 16384, DirectGraphics.TYPE_USHORT_4444_ARGB);
            dg.drawPixels(cornerPixels, true, 0, 127, getWidth() - 127, getHeight() - 127, 127, 127, 24576, DirectGraphics.TYPE_USHORT_4444_ARGB);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        // The banner is drawn only in states 0 and 1, whatever image is loaded.
        if (bannerImage != null && (state == 0 || state == 1)) {
            g.drawImage(bannerImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
        }

        g.setColor(0);
        g.setFont(MainMidlet.FONT_LARGE);

        switch (state) {
            case 1:
                g.drawString(MainMidlet.getText(0), centerX, 290, Graphics.TOP | Graphics.HCENTER);
                break;

            case STATE_MAIN_MENU:
            case STATE_CONTINUE_MENU:
            case STATE_PAUSE_MENU:
                drawTitle(g, 37);
                break;

            case STATE_SELECT_TEAM:
            case STATE_SELECT_OPPONENT:
                g.drawString(MainMidlet.getText(state == STATE_SELECT_TEAM ? 12 : 13),
                        centerX, 2, Graphics.TOP | Graphics.HCENTER);
                // Text comes from teamList by selectedIndex, while the flag and rating use
                // selectedTeam, an index into getTeamNames. After a removal in a friendly the two
                // indices differ, which is why selectedTeam is looked up by name.
                g.drawString((String) teamList.elementAt(this.selectedIndex), 50, 35, Graphics.TOP | Graphics.LEFT);

                g.setColor(0);
                g.drawRect(51, 49 + lineH, 57, 37);
                g.drawRect(50, 48 + lineH, 59, 39);
                g.setClip(52, 50 + lineH, 56, 36);
                // The flag sheet has four 56 x 36 cells per row. Example: team 5 is column 1, row
                // 1, so the sheet is shifted 56 left and 36 up inside the clip.
                g.drawImage(MainMidlet.IMAGE_LARGE_FLAGS, 52 - (this.selectedTeam % 4) * 56, 50 + lineH - (this.selectedTeam / 4) * 36,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, this.getWidth(), this.getHeight());

                for (int slot = 0; slot < 4; slot++) {
                    g.setClip(50 + slot * 30, 107 + lineH, 26, 24);
                    // Each peg slot is clipped to 26 pixels. Slots up to getRating draw the image
                    // 25 pixels further left and so show its right part; the others show its left
                    // part. Example: rating 1 draws slots 0 and 1 the first way and slots 2 and 3
                    // the second way.
                    if (slot <= midlet.getRating(selectedTeam)) {
                        g.drawImage(pegImage, 25 + slot * 30, 107 + lineH, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(pegImage, 50 + slot * 30, 107 + lineH, Graphics.TOP | Graphics.LEFT);
                    }
                }
                g.setClip(0, 0, this.getWidth(), this.getHeight());

                // The ball is drawn behind the runner for these directions and in front otherwise.
                if (this.direction >= 2 && this.direction <= 6) {
                    g.setClip(this.ballX, this.ballY, 16, 16);
                    g.drawImage(this.ballImage, this.ballX - 16 * this.ballFrame, this.ballY,
                            Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, this.getWidth(), this.getHeight());
                }

                // The tile is rebuilt and recoloured on every paint, because the direction, frame
                // and kit can change between ticks.
                blitTile(this.animFrame, this.direction, this.frameBuffer, this.playerStrip);
                // drawPixels with transparency true keeps the cleared background of the tile
                // see-through.
                DirectUtils.getDirectGraphics(g).drawPixels(this.frameBuffer,
                        true, 0, 30, this.runnerX, this.runnerY, 30, 34, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

                if (this.direction < 2 || this.direction > 6) {
                    g.setClip(this.ballX, this.ballY, 16, 16);
                    g.drawImage(this.ballImage, this.ballX - 16 * this.ballFrame, this.ballY,
                            Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, this.getWidth(), this.getHeight());
                }

                // Left- and right-pointing arrows beside the team name for the LEFT and RIGHT
                // keys; each has a second, larger outline.
                dg.fillTriangle(34, 45, 44, 35, 44, 55, 0xffffffff);
                dg.drawTriangle(34, 45, 44, 35, 44, 55, 0xff000000);
                dg.drawTriangle(33, 45, 45, 34, 45, 56, 0xff000000);
                dg.fillTriangle(234, 45, 224, 35, 224, 55, 0xffffffff);
                dg.drawTriangle(234, 45, 224, 35, 224, 55, 0xff000000);
                dg.drawTriangle(235, 45, 223, 34, 223, 56, 0xff000000);
                break;

            case STATE_VERSUS:
                // Three centred lines: player, text 15, opponent, placed so the middle line sits
                // on the screen centre.
                g.drawString(playerName, centerX, centerY - (lineH >> 1) - lineH, Graphics.TOP | Graphics.HCENTER);
                g.drawString(MainMidlet.getText(15), centerX, centerY - (lineH >> 1),
                        Graphics.TOP | Graphics.HCENTER);
                g.drawString(opponentName, centerX, centerY - (lineH >> 1) + lineH, Graphics.TOP | Graphics.HCENTER);
                break;

            case STATE_FORMATIONS:
                drawTitle(g, 23);
                break;

            case STATE_SUBSTITUTION: {
                // The title shows text 59 while the unit going off is chosen and text 60 while the
                // substitute is chosen.
                g.drawString(MainMidlet.getText(substitutionStep == 0 ? 59 : 60),
                        centerX, 2, Graphics.TOP | Graphics.HCENTER);
                // Three substitutions are allowed in total, so this shows 3 minus those made.
                g.drawString(MainMidlet.getText(77) + " " + (3 - this.midlet.getTeam(false).substitutionsMade()),
                        214, lineH, Graphics.TOP | Graphics.LEFT);

                if (substitutionStep == 2) {
                    g.drawString(MainMidlet.getText(78), centerX, 2 * lineH, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(MainMidlet.getText(79), centerX, 3 * lineH, Graphics.TOP | Graphics.HCENTER);
                    break;
                }

                // The highlight follows selectedIndex, the row within the window, not the entry
                // index.
                g.fillRoundRect(210, 2 * lineH - 1 + lineH * this.selectedIndex, 300, lineH, 5, 5);
                // Five substitutes minus those already used. Example: after one substitution, four
                // names remain and four rows are drawn.
                int labelCount = 5 - this.midlet.getTeam(false).substitutionsMade();
                drawScrollBar(g, substitutionStep == 0 ? 11 : labelCount, scrollIndex, true);
                for (int row = 0; row < (substitutionStep == 0 ? 8 : labelCount); row++) {
                    if (row == this.selectedIndex) {
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(0);
                    }
                    // Circular window: the highlighted row shows scrollIndex and the other rows
                    // show its neighbours, wrapping around the list. Example with 11 units,
                    // scrollIndex 0 and selectedIndex 3: row 0 gives -3, which wraps to 8.
                    int idx = scrollIndex + row - this.selectedIndex;
                    if (idx >= (substitutionStep == 0 ? 11 : labelCount)) {
                        idx -= substitutionStep == 0 ? 11 : labelCount;
                    } else if (idx < 0) {
                        idx = (substitutionStep == 0 ? 11 : labelCount) + idx;
                    }
                    if (substitutionStep == 0) {
                        Vehicle lc = this.midlet.getTeam(false).getUnit(idx);
                        g.drawString(Integer.toString(lc.getNumber()), 214, 2 * lineH + 1 + row * lineH,
                                Graphics.TOP | Graphics.LEFT);
                        g.drawString(lc.getName(), 250, 2 * lineH + 1 + row * lineH, Graphics.TOP | Graphics.LEFT);
                        int offsetX = 0;

                        // A sent-off unit gets a red block and a booked one a yellow block; either
                        // shifts the injury mark 15 pixels right.
                        if (lc.isSentOff()) {
                            g.setColor(0xff0000);
                            g.fillRect(getWidth() - 232, 2 * lineH + 1 + row * lineH, 12, 20);
                            offsetX += 15;
                        } else if (lc.isBooked()) {
                            g.setColor(0xffff00);
                            g.fillRect(getWidth() - 232, 2 * lineH + 1 + row * lineH, 12, 20);
                            offsetX += 15;
                        }

                        // The injury mark is a white square with a red cross of one horizontal and
                        // one vertical bar.
                        if (lc.isInjured()) {
                            g.setColor(0xffffff);
                            g.fillRect(getWidth() - 232 + offsetX, 2 * lineH + 1 + row * lineH, 20, 20);
                            g.setColor(0xff0000);
                            g.fillRect(getWidth() - 232 + offsetX + 1, 2 * lineH + 9 + row * lineH, 18, 2);
                            g.fillRect(getWidth() - 232 + offsetX + 9, 2 * lineH + 2 + row * lineH, 2, 17);
                        }
                    } else {
                        g.drawString(this.midlet.getTeam(false).getSubstitute(idx),
                                214, 2 * lineH + 1 + row * lineH, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            }

            case STATE_OPTIONS:
                switch (optionsPage) {
                    case 1: {
                        g.drawString(MainMidlet.getText(10), centerX, 2, Graphics.TOP | Graphics.HCENTER);
                        // The checkbox column is aligned just left of where the game length text
                        // ends, so it follows the width of the game length label.
                        int valueX = MainMidlet.FONT_LARGE.stringWidth(gameLength + " " + MainMidlet.getText(1)) + 365 - 21;
                        for (int row = 0; row < this.menuItems.length; row++) {
                            g.setColor(0);
                            if (row == this.menuCursor) {
                                // The highlight is drawn before the label so the white text lands
                                // on it.
                                g.fillRoundRect(190, 58 + row * lineH, 260, lineH, 5, 5);
                                g.setColor(0xffffff);
                            }

                            g.drawString(this.menuItems[row], 195, 60 + row * lineH, Graphics.TOP | Graphics.LEFT);
                            // The row labelled with text 34 shows the game length; the other rows
                            // with an index below toggleStates.length show a checkbox, crossed
                            // when true.
                            if (this.menuItems[row].equals(MainMidlet.getText(34))) {
                                g.drawString(gameLength + " " + MainMidlet.getText(1), 365,
                                        60 + row * lineH, Graphics.TOP | Graphics.LEFT);
                            } else if (row < this.toggleStates.length && this.toggleStates[row]) {
                                // Two pairs of diagonal lines, one pixel apart, draw a thick X
                                // inside the double box.
                                g.drawLine(valueX, 61 + row * lineH, valueX + 20, 81 + row * lineH);
                                g.drawLine(valueX, 62 + row * lineH, valueX + 20, 82 + row * lineH);
                                g.drawLine(valueX, 81 + row * lineH, valueX + 20, 61 + row * lineH);
                                g.drawLine(valueX, 82 + row * lineH, valueX + 20, 62 + row * lineH);
                                g.drawRect(valueX, 61 + row * lineH, 20, 20);
                                g.drawRect(valueX - 1, 60 + row * lineH, 22, 22);
                            } else if (row < this.toggleStates.length) {
                                g.drawRect(valueX, 61 + row * lineH, 20, 20);
                                g.drawRect(valueX - 1, 60 + row * lineH, 22, 22);
                            }
                        }
                        break;
                    }

                    case 2:
                        // Team list: the highlight sits at menuCursor and pageTop is the team
                        // shown there; rows above and below wrap around teamNames.
                        g.fillRoundRect((getWidth() >> 1) - 90, 2 * lineH - 1 + lineH * this.menuCursor, 180, lineH, 5, 5);
                        g.drawString(MainMidlet.getText(12), centerX, 2, Graphics.TOP | Graphics.HCENTER);
                        for (int row = 0; row < 8; row++) {
                            if (row == this.menuCursor) {
                                g.setColor(0xffffff);
                            } else {
                                g.setColor(0);
                            }

                            int idx = this.pageTop + row - this.menuCursor;
                            if (idx >= this.teamNames.length) {
                                idx -= this.teamNames.length;
                            } else if (idx < 0) {
                                idx = this.teamNames.length + idx;
                            }

                            g.drawString(this.teamNames[idx], centerX, 2 * lineH + 1 + row * lineH, Graphics.TOP | Graphics.HCENTER);
                        }
                        // The scroll bar counts all team names, with pageTop as the position.
                        drawScrollBar(g, this.teamNames.length, this.pageTop, true);
                        break;

                    case 3:
                        g.setColor(0);
                        // Squad entries for the team picked on page 2, in the same circular layout
                        // over 16 entries.
                        g.fillRoundRect((getWidth() >> 1) - 90, 2 * lineH - 1 + lineH * this.menuCursor, 180, lineH, 5, 5);
                        g.drawString(MainMidlet.getText(50), centerX, 2, Graphics.TOP | Graphics.HCENTER);
                        g.drawString(this.editedSquad.getName(), 237, lineH, Graphics.TOP | Graphics.LEFT);

                        for (int row = 0; row < 8; row++) {
                            if (row == this.menuCursor) {
                                g.setColor(0xffffff);
                            } else {
                                g.setColor(0);
                            }

                            int idx = pageTop + row - this.menuCursor;
                            // The 16 entries are the 11 units followed by five substitutes (index -
                            // 11).
                            if (idx >= 16) {
                                idx -= 16;
                            } else if (idx < 0) {
                                idx = 16 + idx;
                            }

                            String label;
                            if (idx < 11) {
                                label = this.editedSquad.getUnit(idx).getName();
                            } else {
                                label = this.editedSquad.getSubstitute(idx - 11);
                            }

                            g.drawString(label, centerX, 2 * lineH + 1 + row * lineH, Graphics.TOP | Graphics.HCENTER);
                        }
                        drawScrollBar(g, 16, pageTop, true);
                        break;

                    default:
                        break;
                }
                break;

            case STATE_HELP:
                drawTitle(g, 11);
                break;

            case STATE_STANDINGS: {
                // The table has a header row plus four team rows, each 6 pixels taller than the
                // font.
                int rowH = MainMidlet.FONT_LARGE.getHeight() + 6;
                int tableH = 5 * rowH;
                g.drawString(MainMidlet.getText(getRound() >= 3 ? 49 : 36), centerX, 2,
                        Graphics.TOP | Graphics.HCENTER);
                // 65 + shownGroup gives the letters A-D for groups 0-3.
                g.drawString(MainMidlet.getText(48) + " " + (char) (65 + shownGroup), 10, lineH + 12,
                        Graphics.TOP | Graphics.LEFT);
                g.setColor(0xffffff);
                g.fillRect(10, 87, 590, tableH);
                g.setColor(0);

                // order holds column indices, so groups[group][order[group][r]] is the team on
                // sorted row r; it is compared with playerTeam to highlight the player's row.
                for (int r = 0; r < 4; r++) {
                    // Marks the player's line within the sorted group.
                    if (groups[shownGroup][this.order[this.shownGroup][r]] == this.playerTeam) {
                        g.setColor(0xffff00);
                        g.fillRect(10, 87 + rowH + r * rowH, 590, rowH);
                        g.setColor(0);
                    }
                }
                g.drawRect(10, 87, 590, tableH);
                // Seven columns starting at statOffset; with offset 0 they are stats 0-6, and any
                // stat past 6 would print -1.
                for (int col = 0; col < 7; col++) {
                    g.drawString(MainMidlet.getStatLabel(statOffset + col),
                            179 + col * 60, 90, Graphics.TOP | Graphics.LEFT);
                    g.fillRect(175 + col * 60, 87, 2, tableH);
                }
                for (int r = 0; r < 4; r++) {
                    int rowIdx = r;
                    g.setColor(0);
                    g.fillRect(10, 87 + (r + 1) * rowH, 590, 2);
                    // Position numbers 1-4 follow the sorted order, not the column in groups.
                    g.drawString((r + 1) + "", 13, 91 + (r + 1) * rowH, Graphics.TOP | Graphics.LEFT);
                    g.drawString(MainMidlet.shortenCountry(this.midlet.getTeamNames()[groups[this.shownGroup][this.order[this.shownGroup][rowIdx]]]),
                            34, 91 + (r + 1) * rowH, Graphics.TOP | Graphics.LEFT);

                    for (int colIdx = 0; colIdx < 7; colIdx++) {
                        g.drawString(Integer.toString(getStat(shownGroup, colIdx + statOffset, order[shownGroup][rowIdx])),
                                179 + colIdx * 60, 91 + (r + 1) * rowH, Graphics.TOP | Graphics.LEFT);
                    }
                }
                g.setColor(0);
                // A down-pointing and an up-pointing marker beside the group name, for the DOWN
                // and UP keys.
                drawTriangleMarker(dg, 34, 2 * lineH + 11, 54, 2 * lineH + 11, 44, 2 * lineH + 21);
                drawTriangleMarker(dg, 34, lineH + 10, 54, lineH + 10, 44, lineH);
                // Shown only while FIRE can still start a match; the key handler for this state
                // checks the opposite condition.
                if ((getRound() < 3 || !isQualified()) && !this.isEliminated() && !this.isFinished()) {
                    g.drawString(MainMidlet.getText(100), centerX, 295, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            }

            case STATE_NEW_GAME:
                drawTitle(g, 29);
                break;

            case STATE_OVERWRITE_WARNING:
                // One centred line per warning line, starting at y 60.
                for (int idx = 0; idx < MainMidlet.getWarningLines().length; idx++) {
                    g.drawString(MainMidlet.getWarningLines()[idx], centerX, 60 + idx * lineH, Graphics.TOP | Graphics.HCENTER);
                }
                break;

            case STATE_WON:
                g.drawString(MainMidlet.getText(40), centerX, 2, Graphics.TOP | Graphics.HCENTER);
                g.drawString(MainMidlet.getText(41), centerX, 2 + lineH, Graphics.TOP | Graphics.HCENTER);
                g.drawString(MainMidlet.getText(42), centerX, 2 + lineH * 2, Graphics.TOP | Graphics.HCENTER);
                // The trophy is centred 10 pixels below the screen centre, below the three text
                // lines.
                g.drawImage(trophyImage, centerX, centerY + 10, Graphics.VCENTER | Graphics.HCENTER);
                break;

            case STATE_OUT:
                g.drawString(MainMidlet.getText(65), centerX, 2, Graphics.TOP | Graphics.HCENTER);
                // round has already been advanced when this shows. Out in the groups gives round
                // 3; out in a knockout gives round 4, 5 or 6, which picks texts 66, 67 or 68, the
                // same texts that head the first three bracket columns.
                if (getRound() < 4) {
                    g.drawString(MainMidlet.getText(72) + " " + MainMidlet.getText(73),
                            centerX, 60, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(MainMidlet.getText(44), centerX, 60 + (lineH << 1),
                            Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString(MainMidlet.getText(74) + MainMidlet.getText(66 + (getRound() - 4)).toLowerCase(),
                            centerX, 60, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(MainMidlet.getText(44), centerX, 60 + (lineH << 1),
                            Graphics.TOP | Graphics.HCENTER);
                }
                break;

            case STATE_FIXTURES:
                // Text 81 replaces text 70 as the title once the tournament is finished.
                g.drawString(MainMidlet.getText(this.isFinished() ? 81 : 70), centerX, 2,
                        Graphics.TOP | Graphics.HCENTER);
                // Column headings for the four bracket stages at x 10, 170, 330 and 490, the same
                // columns the boxes use.
                g.drawString(MainMidlet.getText(66), 10, 27, Graphics.TOP | Graphics.LEFT);
                g.drawString(MainMidlet.getText(67), 170, 27, Graphics.TOP | Graphics.LEFT);
                g.drawString(MainMidlet.getText(68), 330, 27, Graphics.TOP | Graphics.LEFT);
                g.drawString(MainMidlet.getText(69), 490, 27, Graphics.TOP | Graphics.LEFT);

                g.setColor(0xffffff);
                // Four quarter-final boxes spaced 2 * lineH + 5 apart, two semi-final boxes, the
                // final box and a one-line winner box; each pair box is two lines high.
                g.fillRect(10, 53, 120, (lineH << 1) + 1);
                g.fillRect(10, 53 + (lineH << 1) + 5, 120, (lineH << 1) + 1);
                g.fillRect(10, 53 + (lineH << 2) + 10, 120, (lineH << 1) + 1);
                g.fillRect(10, 53 + lineH * 6 + 15, 120, (lineH << 1) + 1);

                g.fillRect(170, 55 + (lineH), 120, (lineH << 1) + 1);
                g.fillRect(170, 63 + lineH * 5, 120, (lineH << 1) + 1);
                g.fillRect(330, 60 + 3 * lineH, 120, (lineH << 1) + 1);
                g.fillRect(490, 60 + 3 * lineH + (lineH >> 1), 120, (lineH) + 1);

                g.setColor(0);
                g.drawRect(10, 53, 120, (lineH << 1) + 1);
                g.drawRect(10, 53 + (lineH << 1) + 5, 120, (lineH << 1) + 1);
                g.drawRect(10, 53 + (lineH << 2) + 10, 120, (lineH << 1) + 1);
                g.drawRect(10, 53 + lineH * 6 + 15, 120, (lineH << 1) + 1);

                g.drawRect(170, 55 + (lineH), 120, (lineH << 1) + 1);
                g.drawRect(170, 63 + lineH * 5, 120, (lineH << 1) + 1);
                g.drawRect(330, 60 + 3 * lineH, 120, (lineH << 1) + 1);
                g.drawRect(490, 60 + 3 * lineH + (lineH >> 1), 120, (lineH) + 1);

                // Connector lines join each pair of boxes to the next stage's box.
                g.drawLine(130, 53 + lineH, 150, 53 + lineH);
                g.drawLine(130, 58 + lineH + (lineH << 1), 150, 58 + lineH + (lineH << 1));
                g.drawLine(130, 63 + lineH + (lineH << 1) * 2, 150, 63 + lineH + (lineH << 1) * 2);
                g.drawLine(130, 68 + lineH + (lineH << 1) * 3, 150, 68 + lineH + (lineH << 1) * 3);
                g.drawLine(150, 53 + lineH, 150, 58 + lineH + (lineH << 1));
                g.drawLine(150, 63 + lineH + (lineH << 1) * 2, 150, 68 + lineH + (lineH << 1) * 3);
                g.drawLine(150, 55 + (lineH << 1), 170, 55 + (lineH << 1));
                g.drawLine(150, 63 + lineH * 6, 170, 63 + lineH * 6);
                g.drawLine(290, 55 + (lineH << 1), 310, 55 + (lineH << 1));
                g.drawLine(290, 63 + lineH * 6, 310, 63 + lineH * 6);
                g.drawLine(310, 55 + (lineH << 1), 310, 63 + lineH * 6);
                g.drawLine(310, 60 + (lineH << 2), 330, 60 + (lineH << 2));
                g.drawLine(450, 60 + (lineH << 2), 490, 60 + (lineH << 2));
                // Each later stage also draws all earlier ones.
                switch (this.shownStage + 4) {
                    case 7:
                        g.drawString(MainMidlet.shortenTeamName(this.midlet.getTeamNames()[this.winner]),
                                494, 62 + 3 * lineH + (lineH >> 1), Graphics.TOP | Graphics.LEFT);
                    case 6:
                        g.drawString(MainMidlet.shortenTeamName(this.midlet.getTeamNames()[this.unpackPair(this.finalPair, 0)[0]]),
                                334, 62 + 3 * lineH, Graphics.TOP | Graphics.LEFT);
                        g.drawString(MainMidlet.shortenTeamName(this.midlet.getTeamNames()[this.unpackPair(this.finalPair, 0)[1]]),
                                334, 62 + 4 * lineH, Graphics.TOP | Graphics.LEFT);
                    case 5:
                        g.drawString(MainMidlet.shortenTeamName(this.midlet.getTeamNames()[this.unpackPair(this.semiFinals, 0)[0]]),
                                174, 57 + lineH, Graphics.TOP | Graphics.LEFT);
                        g.drawString(MainMidlet.shortenTeamName(this.midlet.getTeamNames()[this.unpackPair(this.semiFinals, 0)[1]]),
                                174, 57 + (lineH << 1), Graphics.TOP | Graphics.LEFT);
                        g.drawString(MainMidlet.shortenTeamName(this.midlet.getTeamNames()[this.unpackPair(this.semiFinals, 1)[0]]),
                                174, 65 + lineH * 5, Graphics.TOP | Graphics.LEFT);
                        g.drawString(MainMidlet.shortenTeamName(this.midlet.getTeamNames()[this.unpackPair(this.semiFinals, 1)[1]]),
                                174, 65 + lineH * 6, Graphics.TOP | Graphics.LEFT);
                    // quarterFinals holds four pairs, drawn in boxes 2*lineH+5 apart.
                    case 4:
                        for (int i = 0; i < 4; i++) {
                            g.drawString(MainMidlet.shortenTeamName(this.midlet.getTeamNames()[this.unpackPair(this.quarterFinals, i)[0]]),
                                    14, 55 + (i * ((lineH << 1) + 5)), Graphics.TOP | Graphics.LEFT);
                            g.drawString(MainMidlet.shortenTeamName(this.midlet.getTeamNames()[this.unpackPair(this.quarterFinals, i)[1]]),
                                    14, 55 + (lineH) + (i * ((lineH << 1) + 5)), Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    default:
                        break;
                }

                // The hint to play on is shown while the player is still in and the tournament is
                // not over, the same test FIRE uses here.
                if (!this.isEliminated() && !this.isFinished()) {
                    g.drawString(MainMidlet.getText(100), centerX, 295, Graphics.TOP | Graphics.HCENTER);
                }
                break;

            case STATE_KNOCKOUT_REACHED:
                g.drawString(MainMidlet.getText(41), centerX, 2, Graphics.TOP | Graphics.HCENTER);
                g.drawString(MainMidlet.getText(74), centerX, lineH + 2, Graphics.TOP | Graphics.HCENTER);
                g.drawString(MainMidlet.getText(80), centerX, 2 * lineH + 2, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0);
                // Highlight row for the two-item menu, 98 pixels plus one line below the top.
                g.fillRoundRect(centerX - 120, 98 + lineH + lineH * this.selectedIndex, 240, lineH, 5, 5);
                for (int idx = 0; idx < this.menuItems.length; idx++) {
                    if (idx == this.selectedIndex) {
                        g.setColor(0xffffff);
                    }
                    g.drawString(this.menuItems[idx], centerX, 100 + lineH + idx * lineH, Graphics.TOP | Graphics.HCENTER);
                    g.setColor(0);
                }
                break;

            case STATE_LOADING_HELP:
                g.drawString(MainMidlet.getText(82), centerX, centerY - (lineH >> 1),
                        Graphics.TOP | Graphics.HCENTER);
                // Setting the flag during paint lets tick know the loading message has been on
                // screen at least once.
                helpLoadingShown = true;
                break;

            case STATE_CONTROLS:
                g.drawString(MainMidlet.getText(84), centerX, 2, Graphics.TOP | Graphics.HCENTER);
                // Help lines go on rows 0, 1, 3, 5 and 6, leaving rows 2 and 4 blank as spacers.
                g.drawString(MainMidlet.getHelpLines()[0], centerX, 60, Graphics.TOP | Graphics.HCENTER);
                g.drawString(MainMidlet.getHelpLines()[1], centerX, 60 + 1 * lineH, Graphics.TOP | Graphics.HCENTER);
                g.drawString(MainMidlet.getHelpLines()[2], centerX, 60 + 3 * lineH, Graphics.TOP | Graphics.HCENTER);
                g.drawString(MainMidlet.getHelpLines()[3], centerX, 60 + 5 * lineH, Graphics.TOP | Graphics.HCENTER);
                g.drawString(MainMidlet.getHelpLines()[4], centerX, 60 + 6 * lineH, Graphics.TOP | Graphics.HCENTER);
                break;

            case STATE_RESULTS: {
                g.drawString(MainMidlet.getText(85), getWidth() >> 1, 2, Graphics.TOP | Graphics.HCENTER);
                // Rows: 0 and 1 show the two names with their counts, row 2 is blank and row 3 is
                // a heading. Then come the home flag row and its scorers, then the away flag row
                // and its scorers. Example: two home and one away scorer give leftEnd 7, with home
                // scorers on rows 5-6, the away flag on row 7, the away scorer on row 8 and 9 rows
                // in all. That leaves 8 visible and a 2-step scroll bar.
                int sectionCount = ((homeScorers.length > 0) ? 1 : 0) + ((awayScorers.length > 0) ? 1 : 0);
                // At most eight rows are visible.
                int visibleRows = homeScorers.length + awayScorers.length + 4 + sectionCount < 8 ?
                        homeScorers.length + awayScorers.length + 4 + sectionCount : 8;
                int playerIdx = indexOfName(playerName);
                int opponentIdx = indexOfName(opponentName);
                // First row after the home section: the heading rows 0-3, the home flag row when
                // there are home scorers, then one row per home scorer.
                int leftEnd = 4 + ((homeScorers.length > 0) ? 1 : 0) + homeScorers.length;

                // Draws absolute rows from the scroll offset; each row's y is measured from the
                // first visible row.
                for (int row = this.selectedIndex; row < this.selectedIndex + visibleRows; row++) {
                    int rowH;
                    int top;

                    // Rows are 2 pixels taller while the view is at the top and the row is one of
                    // the first three.
                    if (row < 3 && (this.selectedIndex < 3)) {
                        rowH = MainMidlet.FONT_LARGE.getHeight() + 4;
                        top = 35;
                    } else {
                        rowH = MainMidlet.FONT_LARGE.getHeight() + 2;
                        top = 35;
                    }

                    if (row == 0) {
                        g.setClip(235, top + rowH * (row - this.selectedIndex), 28, 18);
                        g.drawImage(MainMidlet.IMAGE_SMALL_FLAGS, 235 - (playerIdx % 4) * 28, top + rowH * (row - this.selectedIndex)
                                        - (playerIdx / 4) * 18,
                                Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, getWidth(), getHeight());
                        g.drawRect(234, top - 1 + rowH * (row - this.selectedIndex), 29, 19);
                        g.drawString(playerName + " " + homeScorers.length, 270, top + rowH * (row - this.selectedIndex), Graphics.TOP | Graphics.LEFT);
                    } else if (row == 1) {
                        g.setClip(235, top + rowH * (row - this.selectedIndex), 28, 18);
                        g.drawImage(MainMidlet.IMAGE_SMALL_FLAGS, 235 - (opponentIdx % 4) * 28, top + rowH * (row - this.selectedIndex)
                                        - (opponentIdx / 4) * 18,
                                Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, getWidth(), getHeight());
                        g.drawRect(234, top - 1 + rowH * (row - this.selectedIndex), 29, 19);
                        g.drawString(opponentName + " " + awayScorers.length, 270, top + rowH * (row - this.selectedIndex), Graphics.TOP | Graphics.LEFT);
                    } else if ((homeScorers.length + awayScorers.length == 0) || row == 2) {
                        continue;
                    } else if (row == 3) {
                        g.drawString(MainMidlet.getText(86), centerX,
                                top + rowH * (row - this.selectedIndex), Graphics.TOP | Graphics.HCENTER);
                    } else if (row == 4 && homeScorers.length > 0) {
                        g.setClip(238, top + rowH * (row - this.selectedIndex), 28, 18);
                        g.drawImage(MainMidlet.IMAGE_SMALL_FLAGS, 238 - (playerIdx % 4) * 28, top + rowH * (row - this.selectedIndex)
                                        - (playerIdx / 4) * 18,
                                Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, getWidth(), getHeight());
                        g.drawRect(237, top - 1 + rowH * (row - this.selectedIndex), 29, 19);
                    } else if (awayScorers.length > 0 && row == leftEnd) {
                        g.setClip(238, top + rowH * (row - this.selectedIndex), 28, 18);
                        g.drawImage(MainMidlet.IMAGE_SMALL_FLAGS, 238 - (opponentIdx % 4) * 28, top + rowH * (row - this.selectedIndex)
                                        - (opponentIdx / 4) * 18,
                                Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, getWidth(), getHeight());
                        g.drawRect(237, top - 1 + rowH * (row - this.selectedIndex), 29, 19);
                    } else if (homeScorers.length > 0 && row < leftEnd) {
                        // Home scorers start at row 5, so row 5 shows homeScorers[0].
                        g.drawString(homeScorers[row - 5], 237, top + rowH * (row - this.selectedIndex), Graphics.TOP | Graphics.LEFT);
                    } else if (awayScorers.length > 0) {
                        // Away scorers start one row after the away flag at leftEnd.
                        g.drawString(awayScorers[row - (leftEnd + 1)], 237, top + rowH * (row - this.selectedIndex),
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (homeScorers.length + awayScorers.length + 4 + sectionCount > 8) {
                    // The bar has total - 8 + 1 steps, one per scroll position. Example: 9 rows
                    // give 2 steps, matching the key handler's limit of selectedIndex 1.
                    drawScrollBar(g, homeScorers.length + awayScorers.length + 4 + sectionCount - 8 + 1, this.selectedIndex, false);
                }
                break;
            }

            case STATE_TWO_PLAYER:
                drawTitle(g, 87);
                break;

            case STATE_CONNECTING:
                // Centred by hand from the string width and drawn with LEFT | TOP anchors.
                g.drawString(MainMidlet.getText(87),
                        centerX - (g.getFont().stringWidth(MainMidlet.getText(87)) >> 1), 2,
                        Graphics.LEFT | Graphics.TOP);
                // The line flashes on even ticks, but not while text 93 is the status.
                if (this.midlet.isClient() && this.animTick % 2 == 0
                        && (this.statusText == null || !this.statusText.equals(MainMidlet.getText(93)))) {
                    g.drawString(MainMidlet.getText(91), centerX -
                                    (g.getFont().stringWidth(MainMidlet.getText(91)) >> 1),
                            (getHeight() >> 1) - (g.getFont().getHeight() >> 1) - 25, Graphics.LEFT | Graphics.TOP);
                }
                if (statusText != null) {
                    // Drawn 17 pixels below the flashing line.
                    g.drawString(statusText, centerX - (g.getFont().stringWidth(statusText) >> 1), (getHeight() >> 1) - (g.getFont().getHeight() >> 1) - 8, Graphics.LEFT | Graphics.TOP);
                }
                break;

            case STATE_WAITING:
                g.drawString(MainMidlet.getText(87),
                        centerX - (g.getFont().stringWidth(MainMidlet.getText(87)) >> 1), 2,
                        Graphics.LEFT | Graphics.TOP);
                // Fixed waiting text, centred just above the middle of the screen.
                g.drawString(MainMidlet.getText(94), centerX -
                                (g.getFont().stringWidth(MainMidlet.getText(94)) >> 1),
                        (getHeight() >> 1) - (g.getFont().getHeight() >> 1) - 8, Graphics.LEFT | Graphics.TOP);
                break;

            case STATE_CHOOSE_OPPONENT:
                g.drawString(MainMidlet.getText(96), centerX, 2, Graphics.TOP | Graphics.HCENTER);
                // Up to eight items: the highlight sits on pageTop directly. More than eight:
                // circular window as in STATE_SUBSTITUTION.
                if (this.menuItems.length <= 8) {
                    g.setColor(0);
                    g.fillRoundRect(centerX - 140, 33 + (lineH) * pageTop, 280, lineH, 5, 5);
                    for (int idx = 0; idx < this.menuItems.length; idx++) {
                        if (idx == pageTop) {
                            g.setColor(0xffffff);
                        }
                        g.drawString(this.menuItems[idx], getWidth() >> 1, 35 + idx * (2 + MainMidlet.FONT_LARGE.getHeight()), Graphics.TOP | Graphics.HCENTER);
                        g.setColor(0);
                    }
                    break;
                }

                g.setColor(0);
                g.fillRoundRect(centerX - 140, 33 + lineH * this.selectedIndex, 280, lineH, 5, 5);
                for (int idx = 0; idx < 8; idx++) {

                    if (idx == this.selectedIndex) {
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(0);
                    }

                    // Same circular window as the substitution list, with pageTop as the entry
                    // shown on the highlighted row.
                    int row = this.pageTop + idx - this.selectedIndex;
                    if (row >= this.menuItems.length) {
                        row -= this.menuItems.length;
                    } else if (row < 0) {
                        row = this.menuItems.length + row;
                    }

                    g.drawString(this.menuItems[row], centerX, 35 + idx * (2 + MainMidlet.FONT_LARGE.getHeight()), Graphics.TOP | Graphics.HCENTER);
                }
                drawScrollBar(g, this.menuItems.length, this.pageTop, true);
                break;

            default:
                break;
        }
    }

    /**
     * Linear search of getTeamNames; returns -1 when absent. name must not be null, since equals
     * is called on it.
     */
    public int indexOfName(String name) {
        for (int idx = 0; idx < midlet.getTeamNames().length; idx++) {
            if (name.equals(midlet.getTeamNames()[idx])) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Title at the top, then the menu items from y 60 with the highlight drawn first so the
     * selected label shows white on it.
     */
    private void drawTitle(Graphics g, int textId) {
        g.drawString(MainMidlet.getText(textId), getWidth() >> 1, 2, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0);
        g.fillRoundRect((getWidth() >> 1) - 140,
                58 + (MainMidlet.FONT_LARGE.getHeight() + 2) * selectedIndex, 280,
                MainMidlet.FONT_LARGE.getHeight() + 2, 5, 5);
        for (int row = 0; row < menuItems.length; row++) {
            if (row == this.selectedIndex) {
                g.setColor(0xffffff);
            }
            g.drawString(this.menuItems[row], getWidth() >> 1, 60 + row *
                            (MainMidlet.FONT_LARGE.getHeight() + 2),
                    Graphics.TOP | Graphics.HCENTER);
            g.setColor(0);
        }
    }

    /**
     * Ignored while hidden and during the intro. Throughout, FIRE or keyCode -6 confirms and
     * keyCode -7 or action 9 goes back. The repaint is only requested here; the next tick services
     * it.
     */
    public void onKeyPressed(int keyCode, int action) {
        if (isShown() && state != 0) {
            switch (state) {
                case 1:
                    if (action == Canvas.FIRE || keyCode == -6) {
                        try {
                            bannerImage = Image.createImage("/17");
                        } catch (Exception ex) {
                        }

                        // A saved match leads to the continue menu, otherwise to the main menu.
                        setState(midlet.hasSavedMatch() ? STATE_CONTINUE_MENU : STATE_MAIN_MENU);
                        menuItems = buildMenuItems();
                        animTick = 0;
                        midlet.stopSound();
                    }
                    break;

                case STATE_MAIN_MENU:
                case STATE_CONTINUE_MENU:
                case STATE_PAUSE_MENU:
                case STATE_FORMATIONS:
                    // Back is tested first, and the UP, DOWN and FIRE checks below still run
                    // against whatever state and menuItems it leaves.
                    if (keyCode == -7 || action == 9) {
                        // Back leads from the formations to the main menu and from the pause menu
                        // to the continue menu. From the main or continue menu it quits.
                        if (state == STATE_FORMATIONS) {
                            showMainMenu();
                        } else if (state == STATE_PAUSE_MENU) {
                            setState(STATE_CONTINUE_MENU);
                        } else {
                            midlet.quitGame();
                        }
                    }

                    // UP and DOWN wrap around the current menu.
                    if (action == Canvas.UP && --selectedIndex < 0) {
                        selectedIndex = menuItems.length - 1;
                    } else if (action == Canvas.DOWN && ++selectedIndex >= menuItems.length) {
                        selectedIndex = 0;
                    } else if (action == Canvas.FIRE || keyCode == -6) {
                        // Routing by label: each branch compares the highlighted label with one
                        // text, so a text shared by two menus triggers the same action from both.
                        if (menuItems[selectedIndex].equals(MainMidlet.getText(22))) {
                            midlet.continueMatch();
                        } else if (menuItems[selectedIndex].equals(MainMidlet.getText(23))) {
                            setState(STATE_FORMATIONS);
                        } else if (menuItems[selectedIndex].equals(MainMidlet.getText(51))) {
                            // The list starts at the first unit with step 0.
                            scrollIndex = 0;
                            substitutionStep = 0;
                            // With three or more substitutions made there is no list to show, so
                            // substitutionStep 2 shows only a message.
                            if (midlet.getTeam(false).substitutionsMade() >= 3) {
                                substitutionStep = 2;
                            }
                            setState(STATE_SUBSTITUTION);
                        } else if (menuItems[selectedIndex].equals(MainMidlet.getText(10))) {
                            // Options are entered by assigning state directly, because page 1
                            // builds its own three labels through setOptionLabels instead of
                            // buildMenuItems.
                            optionsPage = 1;
                            menuItems = new String[3];
                            MainMidlet.setOptionLabels(menuItems);
                            // The toggles and game length are copied here and written back only
                            // when the player leaves page 1.
                            toggleStates = new boolean[]{midlet.isSoundEnabled(), midlet.isVibrationEnabled()};
                            gameLength = midlet.getGameLength();
                            menuCursor = 0;
                            selectedIndex = 0;
                            state = STATE_OPTIONS;
                        } else if (menuItems[selectedIndex].equals(MainMidlet.getText(11))) {
                            setState(STATE_HELP);
                        } else if (menuItems[selectedIndex].equals(MainMidlet.getText(19))) {
                            midlet.quitGame();
                        } else if (menuItems[selectedIndex].equals(MainMidlet.getText(29))) {
                            setState(STATE_NEW_GAME);
                        } else if (menuItems[selectedIndex].equals(MainMidlet.getText(30))) {
                            // After loading, a player already placed in the quarter-finals goes to
                            // the bracket; everyone else goes to their group table.
                            midlet.loadTournament();
                            playerName = midlet.getTeamName();
                            if (getRound() >= 3 && isQualified()) {
                                showKnockoutStage();
                                setState(STATE_FIXTURES);
                            } else {
                                showPlayerGroup();
                                setState(STATE_STANDINGS);
                            }
                        } else {
                            // Only the state-8 items reach this point, so selectedIndex is the
                            // index passed to setFormation.
                            if (state == STATE_FORMATIONS) {
                                midlet.setFormation(selectedIndex);
                                setState(STATE_PAUSE_MENU);
                            }
                            selectedIndex = 0;
                        }
                    }
                    break;

                case STATE_SELECT_TEAM:
                case STATE_SELECT_OPPONENT:
                    // Back on the opponent choice rebuilds the full list through showTeamSelect,
                    // restoring the team removed after the first pick.
                    if (state == STATE_SELECT_OPPONENT && (keyCode == -7 || action == 9)) {
                        showTeamSelect();
                    } else if (action == Canvas.FIRE || keyCode == -6) {
                        if (state == STATE_SELECT_TEAM) {
                            if (twoPlayer) {
                                // Waits in STATE_WAITING, where tick polls for the remote side's
                                // choice.
                                state = STATE_WAITING;
                                // playerName is set before waiting, so tick can use it or swap it
                                // once the remote choice arrives.
                                playerName = (String) teamList.elementAt(selectedIndex);
                                midlet.sendInt(selectedIndex);
                            } else if (tournament) {
                                playerName = (String) teamList.elementAt(selectedIndex);
                                // startTournament is expected to place the player before
                                // STATE_STANDINGS is painted, since standings read groups and
                                // order.
                                midlet.startTournament(playerName);
                                setState(STATE_STANDINGS);
                            } else {
                                playerName = (String) teamList.elementAt(selectedIndex);
                                // The first choice is removed so it cannot also be picked as the
                                // second. moveMode 1 sends the runner out so it returns in the
                                // colours of the new selection.
                                teamList.removeElementAt(selectedIndex);
                                selectedIndex = 0;
                                moveMode = 1;
                                // The opponent preview starts at list index 0, looked up by name
                                // because the list is now one shorter than getTeamNames.
                                selectedTeam = midlet.indexOfName((String) teamList.elementAt(selectedIndex));
                                state = STATE_SELECT_OPPONENT;
                            }
                        } else {
                            opponentName = (String) teamList.elementAt(selectedIndex);
                            // The opponent is removed as well, so both names are gone until
                            // showTeamSelect rebuilds the list.
                            teamList.removeElementAt(selectedIndex);
                            selectedIndex = 0;
                            state = STATE_VERSUS;
                            midlet.startFriendly(playerName, opponentName);
                        }
                    } else if (keyCode == -7 || action == 9) {
                        // Back from the team choice returns to the new game menu.
                        setState(STATE_NEW_GAME);
                    } else if (action == Canvas.LEFT) {
                        // LEFT and RIGHT wrap around teamList. moveMode 1 sends the runner out so
                        // it comes back in the newly chosen team's colours.
                        if (--selectedIndex < 0) {
                            selectedIndex = teamList.size() - 1;
                        }
                        selectedTeam = midlet.indexOfName((String) teamList.elementAt(selectedIndex));
                        moveMode = 1;
                    } else if (action == Canvas.RIGHT) {
                        if (++selectedIndex >= teamList.size()) {
                            selectedIndex = 0;
                        }
                        selectedTeam = midlet.indexOfName((String) teamList.elementAt(selectedIndex));
                        moveMode = 1;
                    }
                    break;

                case STATE_SUBSTITUTION:
                    if (action == Canvas.DOWN) {
                        // The highlight stops at the last visible row while scrollIndex wraps over
                        // all 11 entries (substitutionStep 0) or all substitutes.
                        if (this.selectedIndex + 1 < (this.substitutionStep == 0 ? 8 : 5 - this.midlet.getTeam(false).substitutionsMade())) {
                            this.selectedIndex++;
                        }
                        // Example: after one substitution there are four substitutes, so
                        // scrollIndex wraps after 3 and matches the four rows drawn.
                        if (++this.scrollIndex > (this.substitutionStep == 0 ? 10 : 4 - this.midlet.getTeam(false).substitutionsMade())) {
                            this.scrollIndex = 0;
                        }
                    } else if (action == Canvas.UP) {
                        if (this.selectedIndex > 0) {
                            this.selectedIndex--;
                        }
                        if (--this.scrollIndex < 0) {
                            this.scrollIndex = this.substitutionStep == 0 ? 10 : 4 - this.midlet.getTeam(false).substitutionsMade();
                        }
                    } else if (action == Canvas.FIRE || keyCode == -6) {
                        if (this.substitutionStep == 0) {
                            // A sent-off unit cannot be chosen; FIRE on it does nothing.
                            if (!midlet.getTeam(false).getUnit(this.scrollIndex).isSentOff()) {
                                this.playerOff = this.scrollIndex;
                                this.substitutionStep = 1;
                                this.selectedIndex = 0;
                                this.scrollIndex = 0;
                            }
                        } else if (this.substitutionStep == 1) {
                            // The substitute index is the one on the highlighted row in step 1.
                            midlet.substitute(this.playerOff, this.scrollIndex);
                        }
                    } else if (keyCode == -7 || action == 9) {
                        showMainMenu();
                    }
                    break;

                case STATE_OPTIONS:
                    if (action == Canvas.DOWN) {
                        switch (this.optionsPage) {
                            case 2:
                                // On pages 2 and 3 the cursor stops at the last of eight rows
                                // while pageTop wraps over the whole list.
                                if (this.menuCursor + 1 < 8) {
                                    this.menuCursor++;
                                }
                                if (++this.pageTop == teamNames.length) {
                                    this.pageTop = 0;
                                }
                                break;
                            case 3:
                                if (this.menuCursor + 1 < 8) {
                                    this.menuCursor++;
                                }
                                if (++this.pageTop == 16) {
                                    this.pageTop = 0;
                                }
                                break;
                            default:
                                // Page 1 wraps the cursor over its three rows.
                                if (++this.menuCursor == menuItems.length) {
                                    this.menuCursor = 0;
                                }
                                break;
                        }
                    } else if (action == Canvas.UP) {
                        switch (this.optionsPage) {
                            case 2:
                                if (this.menuCursor > 0) {
                                    this.menuCursor--;
                                }
                                if (--this.pageTop < 0) {
                                    this.pageTop = teamNames.length - 1;
                                }
                                break;
                            case 3:
                                if (this.menuCursor > 0) {
                                    this.menuCursor--;
                                }
                                if (--this.pageTop < 0) {
                                    this.pageTop = 15;
                                }
                                break;
                            default:
                                if (--this.menuCursor < 0) {
                                    this.menuCursor = menuItems.length - 1;
                                }
                                break;
                        }
                    } else if (action == Canvas.FIRE || keyCode == -6) {
                        selectOption();
                    } else if (keyCode == -7 || action == 9) {
                        // Back from page 1 saves the settings and frees the option data; from a
                        // deeper page it goes back one page and, on reaching page 1, rebuilds that
                        // page's labels.
                        if (isFirstOptionsPage()) {
                            midlet.saveSettings(toggleStates[0], toggleStates[1], gameLength);
                            toggleStates = null;
                            editedSquad = null;
                            showMainMenu();
                        } else {
                            menuCursor = 0;
                            optionsPage--;
                            pageTop = 0;
                            menuCursor = 0;
                            if (optionsPage == 1) {
                                menuItems = new String[3];
                                MainMidlet.setOptionLabels(menuItems);
                            }
                        }
                    }
                    break;

                case STATE_HELP:
                    if ((action == Canvas.FIRE || keyCode == -6)
                            && menuItems[selectedIndex].equals(MainMidlet.getText(83))) {
                        // FIRE on text 83 shows the loading message, and tick continues only after
                        // that message has been painted.
                        helpLoadingShown = false;
                        // helpLoadingShown is cleared so tick waits for STATE_LOADING_HELP to be
                        // painted before moving on.
                        state = STATE_LOADING_HELP;
                    } else if ((action == Canvas.FIRE || keyCode == -6)
                            && menuItems[selectedIndex].equals(MainMidlet.getText(84))) {
                        // FIRE on text 84 shows the controls screen without rebuilding menuItems,
                        // so returning to help keeps its list and highlight.
                        state = STATE_CONTROLS;
                    } else if (keyCode == -7 || action == 9) {
                        showMainMenu();
                    } else if (action == Canvas.UP && --selectedIndex < 0) {
                        selectedIndex = menuItems.length - 1;
                    } else if (action == Canvas.DOWN && ++selectedIndex >= menuItems.length) {
                        selectedIndex = 0;
                    }
                    break;

                case STATE_STANDINGS:
                    if (action == Canvas.DOWN) {
                        // Example: from group 3 the pre-increment gives 4, and % 4 wraps it to 0.
                        shownGroup = (byte) (++shownGroup % 4);
                    } else if (action == Canvas.UP && --shownGroup < 0) {
                        shownGroup = 3;
                    }

                    // Both keys leave statOffset at 0, so the seven columns keep showing stats
                    // 0-6.
                    if (keyCode == -3 || keyCode == Canvas.KEY_NUM4) {
                        if (--statOffset < 0) {
                            statOffset = 0;
                        }
                    } else if (keyCode == -4 || keyCode == Canvas.KEY_NUM6) {
                        if (++statOffset >= 0) {
                            statOffset = 0;
                        }
                    } else if (keyCode == -6 || action == Canvas.FIRE) {
                        // FIRE does nothing once the group stage has produced a knockout or the
                        // tournament is decided.
                        if ((getRound() >= 3 && isQualified()) || isEliminated() || this.isFinished()) {
                            break;
                        }
                        // Assigned directly; the opponent comes from the current round's fixtures
                        // for the player's group.
                        state = STATE_VERSUS;
                        opponentName = getNextOpponent();
                        // playerName can be null after a tournament was loaded in another session,
                        // so it is taken from the midlet.
                        if (playerName == null) {
                            playerName = midlet.getTeamName();
                        }
                        midlet.startTournamentMatch(playerName, opponentName);
                    } else if (keyCode == -7 || action == 9) {
                        // Back from standings goes to the knockout menu once the player has
                        // qualified, otherwise to the main menu.
                        if (getRound() >= 3 && isQualified()) {
                            setState(STATE_KNOCKOUT_REACHED);
                        } else {
                            showMainMenu();
                        }
                    }
                    break;

                case STATE_NEW_GAME:
                    // UP and DOWN wrap over the two or three items of this menu.
                    if (action == Canvas.DOWN) {
                        if (++selectedIndex >= menuItems.length) {
                            selectedIndex = 0;
                        }
                    } else if (action == Canvas.UP) {
                        if (--selectedIndex < 0) {
                            selectedIndex = menuItems.length - 1;
                        }
                    } else if (keyCode == -7 || action == 9) {
                        showMainMenu();
                    } else if ((action == Canvas.FIRE || keyCode == -6)
                            && menuItems[selectedIndex].equals(MainMidlet.getText(87))) {
                        selectedIndex = 0;
                        // menuItems are rebuilt for the two-player menu after the state is
                        // assigned, since buildMenuItems reads state.
                        twoPlayer = true;
                        state = STATE_TWO_PLAYER;
                        menuItems = buildMenuItems();
                    } else if ((action == Canvas.FIRE || keyCode == -6)
                            && (menuItems[selectedIndex].equals(MainMidlet.getText(7))
                            || menuItems[selectedIndex].equals(MainMidlet.getText(9)))) {
                        // Text 7 starts a friendly and text 9 a tournament; both then go to the
                        // team choice.
                        twoPlayer = false;
                        if (menuItems[selectedIndex].equals(MainMidlet.getText(7))) {
                            tournament = false;
                        } else {
                            tournament = true;
                            // An existing record is warned about first. return skips
                            // showTeamSelect until the warning is accepted.
                            if (midlet.hasTournament()) {
                                state = STATE_OVERWRITE_WARNING;
                                return;
                            }
                        }
                        showTeamSelect();
                    }
                    break;

                case STATE_OVERWRITE_WARNING:
                    // Accepting the warning keeps tournament true and goes on to the team choice.
                    if (action == Canvas.FIRE || keyCode == -6) {
                        showTeamSelect();
                    } else if (keyCode == -7 || action == 9) {
                        showMainMenu();
                    }
                    break;

                case STATE_WON:
                    if (action == Canvas.FIRE || keyCode == -6) {
                        // The bracket after winning shows all stages, since round is then 6.
                        showKnockoutStage();
                        setState(STATE_FIXTURES);
                    }
                    break;

                case STATE_OUT:
                    if (keyCode == -6 || action == Canvas.FIRE || action == 9) {
                        // A player who qualified was knocked out in a knockout round;
                        // finishTournament runs before the bracket is shown. Anyone else is shown
                        // their group.
                        if (isQualified()) {
                            midlet.finishTournament();
                            showKnockoutStage();
                            setState(STATE_FIXTURES);
                        } else {
                            showPlayerGroup();
                            setState(STATE_STANDINGS);
                        }
                    }
                    break;

                case STATE_FIXTURES:
                    if (action == Canvas.FIRE || keyCode == -6) {
                        // FIRE starts the next knockout match only while the player is still in.
                        if (!isEliminated() && !this.isFinished()) {
                            state = STATE_VERSUS;
                            opponentName = getNextOpponent();
                            if (playerName == null) {
                                playerName = midlet.getTeamName();
                            }
                            midlet.startTournamentMatch(playerName, opponentName);
                        }
                    } else if (keyCode == -7 || action == 9) {
                        showMainMenu();
                    }
                    break;

                case STATE_KNOCKOUT_REACHED:
                    // Text 49 shows the group tables and text 22 the bracket.
                    if (action == Canvas.UP && --selectedIndex < 0) {
                        selectedIndex = menuItems.length - 1;
                    } else if (action == Canvas.DOWN && ++selectedIndex >= menuItems.length) {
                        selectedIndex = 0;
                    } else if ((action == Canvas.FIRE || keyCode == -6)
                            && menuItems[selectedIndex].equals(MainMidlet.getText(49))) {
                        showPlayerGroup();
                        state = STATE_STANDINGS;
                    } else if ((action == Canvas.FIRE || keyCode == -6)
                            && menuItems[selectedIndex].equals(MainMidlet.getText(22))) {
                        showKnockoutStage();
                        setState(STATE_FIXTURES);
                    }
                    break;

                case STATE_CONTROLS:
                    if (keyCode == -7 || action == 9) {
                        // Returns to help with its menuItems and highlight unchanged.
                        state = STATE_HELP;
                    }
                    break;

                case STATE_RESULTS:
                    if (action == Canvas.FIRE || keyCode == -6) {
                        // Routes by progress: eliminated to STATE_OUT, finished to STATE_WON,
                        // round 3 to STATE_KNOCKOUT_REACHED, group rounds to STATE_STANDINGS,
                        // later knockout rounds to STATE_FIXTURES.
                        if (midlet.isTournamentMatch()) {
                            // Elimination is checked before finishing and before the round number,
                            // so a lost final shows STATE_OUT and not STATE_WON.
                            if (isEliminated()) {
                                setState(STATE_OUT);
                            } else if (this.isFinished()) {
                                setState(STATE_WON);
                            } else if (getRound() == 3) {
                                setState(STATE_KNOCKOUT_REACHED);
                            } else if (getRound() < 3) {
                                showPlayerGroup();
                                setState(STATE_STANDINGS);
                            } else if (getRound() > 3) {
                                showKnockoutStage();
                                setState(STATE_FIXTURES);
                            }
                        } else {
                            showMainMenu();
                        }

                        // The scorers are needed only to draw the results, so they are released on
                        // leaving them.
                        awayScorers = null;
                        homeScorers = null;
                        Runtime.getRuntime().gc();

                    } else if (action == Canvas.DOWN) {
                        // Total rows on the results screen, the same count the paint code uses.
                        int count = ((homeScorers.length > 0) ? 1 : 0) +
                                ((awayScorers.length > 0) ? 1 : 0) + homeScorers.length + awayScorers.length + 4;
                        // Scrolling stops at count - 8, so the last row ends on the bottom visible
                        // line.
                        if (count > 8 && (this.selectedIndex + 1) <= (count - 8)) {
                            this.selectedIndex++;
                        }
                    } else if (action == Canvas.UP && --this.selectedIndex < 0) {
                        this.selectedIndex = 0;
                    }
                    break;

                case STATE_TWO_PLAYER:
                    if (action == Canvas.DOWN) {
                        if (++selectedIndex >= menuItems.length) {
                            selectedIndex = 0;
                        }
                    } else if (action == Canvas.UP) {
                        if (--selectedIndex < 0) {
                            selectedIndex = menuItems.length - 1;
                        }
                    } else if ((action == Canvas.FIRE || keyCode == -6)
                            && menuItems[selectedIndex].equals(MainMidlet.getText(88))) {
                        // Text 88 joins a game and text 89 creates one; both wait on the
                        // connecting screen.
                        selectedIndex = 0;
                        state = STATE_CONNECTING;
                        midlet.joinGame();
                    } else if ((action == Canvas.FIRE || keyCode == -6)
                            && menuItems[selectedIndex].equals(MainMidlet.getText(89))) {
                        selectedIndex = 0;
                        state = STATE_CONNECTING;
                        midlet.createGame();
                    } else if (keyCode == -7 || action == 9) {
                        selectedIndex = 0;
                        state = STATE_NEW_GAME;
                        menuItems = buildMenuItems();
                    }
                    break;

                case STATE_CONNECTING:
                    if (keyCode == -7 || action == 9) {
                        selectedIndex = 0;
                        // The connection is cancelled before returning to the two-player menu.
                        midlet.cancelConnection();
                        state = STATE_TWO_PLAYER;
                        menuItems = buildMenuItems();
                    }
                    break;

                case STATE_CHOOSE_OPPONENT:
                    if (action == Canvas.DOWN) {
                        // pageTop always moves and wraps; selectedIndex only moves in the circular
                        // layout used for more than eight devices.
                        if (this.menuItems.length > 8 && this.selectedIndex + 1 < 8) {
                            this.selectedIndex++;
                        }
                        if (++this.pageTop == this.menuItems.length) {
                            this.pageTop = 0;
                        }
                    } else if (action == Canvas.UP) {
                        if (this.menuItems.length > 8 && this.selectedIndex > 0) {
                            --this.selectedIndex;
                        }
                        if (--this.pageTop < 0) {
                            this.pageTop = this.menuItems.length - 1;
                        }
                    } else if (keyCode == -7 || action == 9) {
                        // Back leaves the device list for the new game menu.
                        setState(STATE_NEW_GAME);
                    } else if (action == Canvas.FIRE) {
                        // pageTop is the highlighted item in both layouts of STATE_CHOOSE_OPPONENT.
                        midlet.connectTo(this.menuItems[pageTop]);
                    }
                    break;

                default:
                    break;
            }
            requestRepaint();
        }
    }

    /**
     * Starts the runner 10 pixels past the right edge at y 50, flying in leftwards.
     */
    private void resetRunner() {
        this.moveMode = 0;
        this.runnerTeam = this.selectedTeam;
        // The ball starts at the runner's x and y and is repositioned on the first tick.
        this.runnerX = ballX = this.getWidth() + 10;
        this.ballY = 50;
        this.runnerY = 50;
        this.direction = 6;
        this.runnerAngle = Vehicle.directionToAngle(this.direction);
    }

    public int getSelectedTeam() {
        return selectedTeam;
    }

    /**
     * On options page 3 this is the squad entry 0-15 being renamed: 0-10 are units and 11-15
     * substitutes.
     */
    public int getEditedSlot() {
        return pageTop;
    }

    public void setEditedSquad(Squad squad) {
        this.editedSquad = squad;
    }

    /**
     * Splits a 280-pixel track into menuLen equal parts and draws a thumb at position; menuLen
     * must be positive or the division fails. Example: menuLen 11 gives parts of 25, so position 3
     * starts 76 pixels below the font height.
     */
    public void drawScrollBar(Graphics g, int menuLen, int position, boolean numbered) {
        g.setColor(0);

        if (numbered) {
            // When numbered, the 1-based position is drawn at the top right.
            g.drawString("" + (position + 1), this.getWidth() - 2, 2, Graphics.RIGHT | Graphics.TOP);
        }

        int value = 280 / menuLen;
        int top = MainMidlet.FONT_LARGE.getHeight();
        int sy = top + 1 + position * value;
        g.drawLine(this.getWidth() - 6, top, this.getWidth() - 6, top + 3 + value * menuLen);
        g.drawLine(this.getWidth() - 7, top, this.getWidth() - 7, top + 3 + value * menuLen);
        g.drawRect(this.getWidth() - 7, sy, 2, value);
        g.drawRect(this.getWidth() - 8, sy - 1, 4, value + 2);
        g.setColor(0xffffff);
        g.drawLine(this.getWidth() - 6, sy, this.getWidth() - 6, sy + value);
    }

    public void selectOption() {
        switch (this.optionsPage) {
            case 1:
                // The row labelled with text 34 changes the game length instead of toggling a
                // flag.
                if (menuItems[this.menuCursor].equals(MainMidlet.getText(34))) {
                    // Cycles through the game lengths 2, 3 and 5.
                    switch (gameLength) {
                        case 2:
                            gameLength = 3;
                            break;

                        case 3:
                            gameLength = 5;
                            break;

                        case 5:
                            gameLength = 2;
                            break;

                        // Any game length other than 2, 3 or 5 stays as it is.
                        default:
                            break;
                    }
                    return;
                }
                // Text 50 opens the team list on page 2 with a fresh copy of the team names.
                if (this.menuItems[this.menuCursor].equals(MainMidlet.getText(50))) {
                    this.optionsPage = 2;
                    this.menuCursor = 0;
                    teamNames = this.midlet.getTeamNames();
                    break;
                }
                // Only rows 0 and 1 have flags; other rows do nothing here.
                if (this.menuCursor < toggleStates.length) {
                    this.toggleStates[this.menuCursor] = !this.toggleStates[this.menuCursor];
                }
                break;

            case 2:
                // The highlighted team is pageTop, which becomes selectedTeam for loadEditedSquad.
                this.selectedTeam = this.pageTop;
                this.optionsPage = 3;
                this.pageTop = 0;
                this.menuCursor = 0;
                this.loadEditedSquad();
                break;

            case 3:
                // Entries 0-10 are units and 11-15 are substitutes.
                if (this.pageTop < 11) {
                    // Opens the name box with the entry's current name; getEditedSlot tells which
                    // entry pageTop refers to.
                    this.midlet.showNameBox(this.editedSquad.getUnit(this.pageTop).getName());
                } else {
                    this.midlet.showNameBox(this.editedSquad.getSubstitute(this.pageTop - 11));
                }
                break;

            default:
                break;
        }
    }

    public boolean isFirstOptionsPage() {
        return this.optionsPage == 1;
    }

    /**
     * Returns a team name when optionsPage is 5, the highlighted item when it is 10, and otherwise
     * a new empty string.
     */
    public String getSelectedText() {
        switch (this.optionsPage) {
            case 5:
                return this.teamNames[this.pageTop];

            case 10:
                return this.menuItems[this.menuCursor];

            default:
                return new String();
        }
    }

    private void loadEditedSquad() {
        // The squad is looked up by the team's name from the snapshot taken when page 2 opened.
        Squad rec = this.midlet.loadSquad(this.teamNames[this.selectedTeam], 4, false, false);
        this.editedSquad = rec;
    }

    public boolean isReady() {
        return this.ready;
    }

    public void newTournament() {
        resetTournament();
    }

    /**
     * Each group g takes round 0's fixtures 2g and 2g+1, which fill groups[g][0..1] and
     * groups[g][2..3]. Example: group 2 uses fixtures 4 and 5, both from fixtures[1]. order starts
     * as the identity 0-3 and all counters start at zero. The knockout pairs are cleared because
     * later rounds OR into them.
     */
    private void resetTournament() {
        this.round = 0;
        this.eliminated = false;
        this.finished = false;
        this.quarterFinals = 0;
        this.semiFinals = 0;
        this.finalPair = 0;
        this.table = new short[4][4];
        this.goalsFor = new short[4][4];
        this.goalsAgainst = new short[4][4];
        this.order = new byte[4][4];
        this.groups = new byte[4][4];

        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < this.order[0].length; col++) {
                this.order[row][col] = (byte) col;
            }
            this.groups[row][0] = (byte) fixture(HOME, row * 2)[0];
            this.groups[row][1] = (byte) fixture(HOME, row * 2)[1];
            this.groups[row][2] = (byte) fixture(HOME, row * 2 + 1)[0];
            this.groups[row][3] = (byte) fixture(HOME, row * 2 + 1)[1];

            for (int col = 0; col < this.table.length; col++) {
                this.setPlayed(row, col, (short) 0);
                this.setWon(row, col, (short) 0);
                this.setDrawn(row, col, (short) 0);
                this.setLost(row, col, (short) 0);
                this.setPoints(row, col, (short) 0);
            }

        }
        // With every counter at zero, only the name pass can reorder, so each group starts sorted
        // by the first two letters of its names.
        this.sortTables();
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isEliminated() {
        return eliminated;
    }

    public int getRound() {
        return this.round;
    }

    /**
     * Searches round 0's fixtures only, the initial grouping. Each group holds two pairs, so
     * position / 2 is the group. Returns -1 when the team appears in no pair.
     */
    private int findGroupOf(int team) {
        for (int pos = 0; pos < 8; pos++) {
            int[] pair = this.fixture(HOME, pos);
            if (pair[HOME] == team || pair[AWAY] == team) {
                // Example: position 5 is the second pair of group 2.
                return pos / 2;
            }
        }
        return -1;
    }

    /**
     * An unknown name gives team -1 and group -1. The arrays are rebuilt after the team is
     * chosen. ready becomes true only here.
     */
    public void startTournament(String name) {
        this.eliminated = false;
        this.finished = false;
        // The group is found before resetTournament, which keeps playerTeam and playerGroup and
        // only rebuilds the tables.
        this.playerTeam = this.findTeamIndex(name);
        this.playerGroup = (byte) findGroupOf(playerTeam);
        this.shownGroup = playerGroup;
        resetTournament();
        this.ready = true;
    }

    /**
     * Fails with an index error while playerTeam is -1.
     */
    public String getPlayerTeamName() {
        return midlet.getTeamNames()[this.playerTeam];
    }

    /**
     * Bits 0-2 hold the played count, 0-7.
     */
    protected int getPlayed(int row, int col) {
        return (this.table[row][col] & 0x7);
    }

    /**
     * Clears the field, then ORs c in. c must fit in three bits: 8 would set the won field's
     * lowest bit.
     */
    protected void setPlayed(int row, int col, short c) {
        this.table[row][col] = (short) (this.table[row][col] & 0xFFF8);
        this.table[row][col] = (short) (this.table[row][col] | c);
    }

    /**
     * Bits 3-5 hold wins, 0-7.
     */
    protected int getWon(int row, int column) {
        return ((this.table[row][column] & 0x38) >>> 3);
    }

    protected void setWon(int row, int column, short c) {
        this.table[row][column] = (short) (this.table[row][column] & 0xFFC7);
        this.table[row][column] = (short) (this.table[row][column] | (c << 3));
    }

    /**
     * Bits 6-8 hold draws, 0-7.
     */
    protected int getDrawn(int row, int column) {
        return ((this.table[row][column] & 0x1C0) >>> 6);
    }

    protected void setDrawn(int row, int column, short c) {
        this.table[row][column] = (short) (this.table[row][column] & 0xFE3F);
        this.table[row][column] = (short) (this.table[row][column] | (c << 6));
    }

    /**
     * Bits 9-11 hold losses, 0-7.
     */
    protected int getLost(int row, int column) {
        return ((this.table[row][column] & 0xE00) >>> 9);
    }

    protected void setLost(int row, int column, short c) {
        // After the short cast the mask is 0xF1FF, which clears bits 9-11 and keeps the rest.
        this.table[row][column] = (short) (this.table[row][column] & 0x1F1FF);
        this.table[row][column] = (short) (this.table[row][column] | (c << 9));
    }

    /**
     * table values are shorts and sign-extend to int, but the 0xF000 mask drops the extended bits,
     * so the result is 0-15.
     */
    protected int getPoints(int row, int column) {
        return ((this.table[row][column] & 0xF000) >>> 12);
    }

    /**
     * Points take four bits, 0-15. With +3 for a higher score, five such results reach 15.
     */
    protected void setPoints(int row, int column, short c) {
        this.table[row][column] = (short) (this.table[row][column] & 0x0FFF);
        // Bits of c << 12 past 15 are lost in the short cast, so points above 15 wrap.
        this.table[row][column] = (short) (this.table[row][column] | (c << 12));
    }

    /**
     * Four stable insertion passes per group. Pass 1 sorts by points, descending. Each later pass
     * moves an entry only past neighbours equal on all earlier keys, so earlier orderings survive.
     * Pass 2 sorts by goal difference, pass 3 by goalsFor, and pass 4 by the first two
     * characters of the name, ascending.
     */
    public void sortTables() {
        for (int row = 0; row < 4; row++) {

            for (int col = 1; col < this.order[row].length; col++) {
                // order holds column indices, so current is a column in table, goalsFor and
                // goalsAgainst, not a team number.
                int current = this.order[row][col];
                int k = col;

                // Pass 1 moves an entry up past every entry with fewer points.
                for (k = col - 1; k >= 0 && (getPoints(row, order[row][k]) < getPoints(row, current)); k--) {
                    this.order[row][k + 1] = this.order[row][k];
                }
                this.order[row][k + 1] = (byte) current;
            }

            for (int col = 1; col < this.order[row].length; col++) {
                int current = this.order[row][col];
                int k = col;

                // Pass 2 moves up only past neighbours with equal points and a lower goal
                // difference.
                for (k = col - 1; k >= 0 && (getPoints(row, order[row][k]) == (getPoints(row, current)) &&
                        (this.goalsFor[row][order[row][k]] - this.goalsAgainst[row][order[row][k]] <
                                this.goalsFor[row][current] - this.goalsAgainst[row][current])); k--) {
                    this.order[row][k + 1] = order[row][k];
                }
                this.order[row][k + 1] = (byte) current;
            }

            for (int col = 1; col < this.order[row].length; col++) {
                int current = this.order[row][col];
                int k = col;

                // Pass 3 moves up only past neighbours equal in points and goal difference but
                // with fewer goals for.
                for (k = col - 1; k >= 0 && (getPoints(row, order[row][k]) == (getPoints(row, current)) &&
                        (this.goalsFor[row][order[row][k]] - this.goalsAgainst[row][order[row][k]] ==
                                this.goalsFor[row][current] - this.goalsAgainst[row][current]) &&
                        (this.goalsFor[row][order[row][k]] < this.goalsFor[row][current])); k--) {
                    this.order[row][k + 1] = order[row][k];
                }
                this.order[row][k + 1] = (byte) current;
            }

            // order.length is 4, the same as order[row].length, so this pass also covers all four
            // columns.
            for (int col = 1; col < this.order.length; col++) {
                int current = this.order[row][col];
                int k = col;

                // The name test reads charAt(1) when the first letters tie, so names with equal
                // first letters must have at least two characters.
                for (k = col - 1; k >= 0 && (getPoints(row, order[row][k]) == (getPoints(row, current)) &&
                        (this.goalsFor[row][order[row][k]] == this.goalsFor[row][current]) &&
                        (this.goalsFor[row][order[row][k]] - this.goalsAgainst[row][order[row][k]] == this.goalsFor[row][current] -
                                this.goalsAgainst[row][current]) &&
                        ((midlet.getTeamNames()[this.groups[row][this.order[row][k]]].charAt(0) > midlet.getTeamNames()[this.groups[row][current]].charAt(0)) ||
                                (midlet.getTeamNames()[this.groups[row][this.order[row][k]]].charAt(0) == midlet.getTeamNames()[this.groups[row][current]].charAt(0)) &&
                                        (midlet.getTeamNames()[this.groups[row][this.order[row][k]]].charAt(1)) > midlet.getTeamNames()[this.groups[row][current]].charAt(1))); k--) {
                    this.order[row][k + 1] = order[row][k];
                }
                this.order[row][k + 1] = (byte) current;
            }
        }
    }

    /**
     * Adds a goal to the first side on a tie, so the first side wins every drawn random knockout.
     */
    private int[] randomKnockoutScore(int i1, int i2) {
        int[] values = randomScore(i1, i2);
        if (values[HOME] == values[AWAY]) {
            values[HOME]++;
        }
        return values;
    }

    /**
     * Both sides start from the same base of 0-3. With equal ratings each side adds -1, 0 or +1;
     * otherwise each adds 0 or 1 plus its rating lead or deficit. Negative scores are raised to 0.
     */
    private int[] randomScore(int i1, int i2) {
        int base = Math.abs(random.nextInt()) % 4;

        if (i1 == i2) {
            int x = base + randomSign();
            int y = base + randomSign();
            if (x < 0) {
                x = 0;
            }
            if (y < 0) {
                y = 0;
            }
            return new int[]{x, y};
        }

        // Example: ratings 3 and 1 with base 2 give a first score of 4 or 5 and a second of 0 or
        // 1.
        int first = (Math.abs(random.nextInt()) % 2) + base + (i1 - i2);
        if (first < 0) {
            first = 0;
        }

        int second = (Math.abs(random.nextInt()) % 2) + base + (i2 - i1);
        if (second < 0) {
            second = 0;
        }

        return new int[]{first, second};
    }

    /**
     * Returns -1, 0 or 1 from the sign of one random int.
     */
    private int randomSign() {
        int nextInt = this.random.nextInt();
        if (nextInt < 0) {
            return -1;
        }
        if (nextInt > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Each fixtures int holds four pairs, one per byte: the low nibble is the home team and the
     * high nibble the away team. Round s uses fixtures[2s] for positions 0-3 and fixtures[2s+1] for
     * positions 4-7. For pos > 3 the shift is pos*8 ≥ 32, and Java masks int shift counts to five
     * bits, so pos 5 shifts by 40 & 31 = 8. That reads byte 1 of the second int, the same as pos 1
     * of the first.
     */
    private int[] fixture(int set, int pos) {
        if (pos > 3) {
            return new int[]{(fixtures[set * 2 + 1] &
                    (15 << (pos * 8))) >>> (pos * 8),
                    (fixtures[(set * 2) + 1] &
                            (15 << ((pos * 8) + 4))) >>> ((pos * 8) + 4)};
        }

        // Example: position 2 reads the home team from bits 16-19 and the away team from bits
        // 20-23.
        return new int[]{(fixtures[set * 2] & (15 << (pos * 8))) >>> (pos * 8),
                (fixtures[set * 2] & (15 << ((pos * 8) + 4))) >>> ((pos * 8) + 4)};
    }

    /**
     * pos must be 0-3. Example: a packed value of 0x7300 gives pair 1 = home 3, away 7. The
     * unsigned shift keeps a team of 8-15 in the top nibble positive.
     */
    private int[] unpackPair(int packed, int pos) {
        return new int[]{(packed & (15 << (pos * 8))) >>> (pos * 8),
                (packed & (15 << ((pos * 8) + 4))) >>> ((pos * 8) + 4)};
    }

    /**
     * Rounds 0-2 search only the player's own group (playerGroup) in that round's fixtures. Rounds
     * 3, 4 and 5 search 4, 2 and 1 packed pairs. The result is the player's opponent, or -1 when
     * the player has no pairing. Any other round gives a count of 0 and so returns -1.
     */
    private int findNextOpponent() {
        if (this.round < 3) {
            for (int i = 0; i < 2; i++) {
                // The player's group owns positions playerGroup * 2 and playerGroup * 2 + 1 of
                // each round.
                int[] pair = fixture(this.round, playerGroup * 2 + i);
                if (pair[HOME] == playerTeam) {
                    return pair[AWAY];
                }
                if (pair[AWAY] == playerTeam) {
                    return pair[HOME];
                }
            }
            return -1;
        }

        int count = 0;
        int packed = 0;
        if (this.round == 3) {
            count = 4;
            packed = quarterFinals;
        } else if (round == 4) {
            count = 2;
            packed = semiFinals;
        } else if (round == 5) {
            count = 1;
            packed = finalPair;
        }

        for (int p = 0; p < count; p++) {
            int[] pair = unpackPair(packed, p);
            if (pair[HOME] == playerTeam) {
                return pair[AWAY];
            }
            if (pair[AWAY] == playerTeam) {
                return pair[HOME];
            }
        }
        return -1;
    }

    /**
     * Returns the name of the player's opponent in the current round.
     */
    public String getNextOpponent() {
        // The byte cast keeps -1 as -1, which is not a valid array index. Call this only while the
        // player has a pairing this round.
        return midlet.getTeamNames()[(byte) findNextOpponent()];
    }

    /**
     * first and second are team indices. Their group is taken from first, so both must share the
     * group. Every result adds 1 to played of both. A higher score adds 3 to points and 1 to won
     * of the higher side and 1 to lost of the other. Equal scores add 1 to points and drawn of
     * both.
     */
    private void recordGroupMatch(int first, int second, int scoreFirst, int scoreSecond) {
        int colA = findColumnOf(first);
        int colB = findColumnOf(second);
        // The group comes from round 0's fixtures, where the teams were first placed.
        int row = findGroupOf(first);

        // Goals are added to both sides so pass 2 and pass 3 of sortTables see each side's totals.
        this.goalsFor[row][colA] += scoreFirst;
        this.goalsAgainst[row][colA] += scoreSecond;
        this.goalsFor[row][colB] += scoreSecond;
        this.goalsAgainst[row][colB] += scoreFirst;

        this.setPlayed(row, colA, (short) (this.getPlayed(row, colA) + 1));
        setPlayed(row, colB, (short) (getPlayed(row, colB) + 1));

        if (scoreFirst > scoreSecond) {
            setPoints(row, colA, (short) (getPoints(row, colA) + 3));
            setWon(row, colA, (short) (getWon(row, colA) + 1));
            setLost(row, colB, (short) (getLost(row, colB) + 1));
        } else if (scoreSecond > scoreFirst) {
            setPoints(row, colB, (short) (getPoints(row, colB) + 3));
            setWon(row, colB, (short) (getWon(row, colB) + 1));
            setLost(row, colA, (short) (getLost(row, colA) + 1));
        } else {
            setPoints(row, colA, (short) (getPoints(row, colA) + 1));
            setPoints(row, colB, (short) (getPoints(row, colB) + 1));
            setDrawn(row, colA, (short) (getDrawn(row, colA) + 1));
            setDrawn(row, colB, (short) (getDrawn(row, colB) + 1));
        }
    }

    /**
     * Each pass scores the player's knockout as a tie, so the opponent advances. The loop ends only
     * once a round-5 pass sets finished.
     */
    public void playOutKnockouts() {
        while (!this.isFinished()) {
            playKnockoutRound(0, 0);
            // Each pass advances the round, so rounds 3, 4 and 5 each run once before finished
            // stops the loop.
            this.round++;
        }
    }

    /**
     * During rounds 0-2 the player's match is scored from the caller's values.
     * playOtherGroupMatches skips it, so it is not counted twice. From round 3 on, scored <=
     * conceded eliminates the player, as the opponent advances, but playKnockoutRound still runs
     * so the bracket completes.
     */
    public void recordResult(int scored, int conceded) {
        if (round < 3) {
            // The opponent is taken before the round is advanced, so it is the one the player just
            // met.
            this.recordGroupMatch(playerTeam, (byte) findNextOpponent(), scored, conceded);
            playOtherGroupMatches();
        } else {
            if (scored <= conceded) {
                this.eliminated = true;
            }
            playKnockoutRound(scored, conceded);
        }
        // The round is advanced before the round-3 check, so drawQuarterFinals runs right after the
        // third group round has been scored and sorted.
        this.round++;

        if (this.round == 3) {
            drawQuarterFinals();

            // If the player is not among the eight teams drawn from the top two of each group,
            // there is no knockout for it and the player is eliminated.
            if (!isQualified()) {
                this.eliminated = true;
            }
        }
    }

    /**
     * True when the player appears in any of the four quarter-final pairs.
     */
    private boolean isQualified() {
        for (int slot = 0; slot < 4; slot++) {
            int[] pair = unpackPair(quarterFinals, slot);
            if (pair[HOME] == playerTeam || pair[AWAY] == playerTeam) {
                return true;
            }
        }
        return false;
    }

    /**
     * The top team of each group (order[group][0]) meets the second of a neighbouring group: 0
     * with 1, 2 with 3, 1 with 0, 3 with 2. Shift steps 0-7 put pair k in byte k, as unpackPair
     * expects. The values are ORed in, so quarterFinals must be zero first, and every team must fit
     * in four bits (0-15).
     */
    private void drawQuarterFinals() {
        int shift = 0;
        // Example: groups[0]'s leader goes in nibble 0 and groups[1]'s runner-up in nibble 1,
        // forming pair 0.
        this.quarterFinals |= (this.groups[0][this.order[0][0]] << (4 * (shift++)));
        this.quarterFinals |= (this.groups[1][this.order[1][1]] << (4 * (shift++)));
        this.quarterFinals |= (this.groups[2][this.order[2][0]] << (4 * (shift++)));
        this.quarterFinals |= (this.groups[3][this.order[3][1]] << (4 * (shift++)));
        this.quarterFinals |= (this.groups[1][this.order[1][0]] << (4 * (shift++)));
        this.quarterFinals |= (this.groups[0][this.order[0][1]] << (4 * (shift++)));
        this.quarterFinals |= (this.groups[3][this.order[3][0]] << (4 * (shift++)));
        this.quarterFinals |= (this.groups[2][this.order[2][1]] << (4 * (shift++)));
    }

    /**
     * Round 3 reduces the four pairs in quarterFinals to four winners in semiFinals, which form two
     * pairs. Round 4 reduces those to two winners in finalPair. Round 5 picks the winner. The
     * winners of pairs 0 and 1 become the next pair 0, so bracket order is kept. The pairs are
     * ORed into, so they must start at zero.
     */
    private void playKnockoutRound(int scored, int conceded) {
        // shift counts the advancing teams, so winners fill consecutive nibbles in bracket order.
        int shift = 0;
        if (this.round == 3) {
            for (int k = 0; k < 4; k++) {
                int[] pair = unpackPair(quarterFinals, k);
                if (pair[HOME] != playerTeam && pair[AWAY] != playerTeam) {
                    // randomKnockoutScore never returns equal values, so exactly one team of a pair
                    // without the player advances.
                    int[] ranked = randomKnockoutScore(midlet.getRating(pair[HOME]),
                            midlet.getRating(pair[AWAY]));
                    if (ranked[HOME] > ranked[AWAY]) {
                        semiFinals |= (pair[HOME] << (4 * shift++));
                    } else {
                        semiFinals |= (pair[AWAY] << (4 * shift++));
                    }
                } else {
                    // The player advances only when scored > conceded. A tie or a loss advances
                    // the opponent instead.
                    if (scored > conceded) {
                        semiFinals |= (playerTeam << (4 * shift++));
                    } else {
                        // findNextOpponent reads the current round's pairs, so this is the
                        // player's opponent in this same pair.
                        semiFinals |= (findNextOpponent() << (4 * shift++));
                    }
                }
            }
            return;
        }

        // Round 4 reduces the two semi-final pairs to the two teams of the final.
        if (this.round == 4) {
            for (int k = 0; k < 2; k++) {
                int[] pair = unpackPair(semiFinals, k);
                if (pair[HOME] != playerTeam && pair[AWAY] != playerTeam) {
                    int[] ranked = randomKnockoutScore(midlet.getRating(pair[HOME]),
                            midlet.getRating(pair[AWAY]));
                    if (ranked[HOME] > ranked[AWAY]) {
                        finalPair |= (pair[HOME] << (4 * shift++));
                    } else {
                        finalPair |= (pair[AWAY] << (4 * shift++));
                    }
                } else {
                    if (scored > conceded) {
                        finalPair |= (playerTeam << (4 * shift++));
                    } else {
                        finalPair |= (findNextOpponent() << (4 * shift++));
                    }
                }
            }
            return;
        }

        // The final has one pair and one winner.
        if (this.round == 5) {
            int[] pair = this.unpackPair(this.finalPair, 0);

            if (pair[HOME] != this.playerTeam && pair[AWAY] != this.playerTeam) {
                int[] ranked = this.randomKnockoutScore(this.midlet.getRating(pair[HOME]), this.midlet.getRating(pair[AWAY]));
                if (ranked[HOME] > ranked[AWAY]) {
                    this.winner = (byte) pair[HOME];
                } else {
                    this.winner = (byte) pair[AWAY];
                }
            } else if (scored > conceded) {
                this.winner = playerTeam;
            } else {
                // A tie or a loss in the final gives the title to the opponent.
                this.winner = (byte) findNextOpponent();
            }
            // Only the round-5 pass sets finished, so playOutKnockouts stops after it and the final
            // pair yields a single winner.
            this.finished = true;
        }
    }

    /**
     * Returns the column in the first group that holds the team, or -1. The group must be found
     * separately with findGroupOf.
     */
    private int findColumnOf(int team) {
        for (int row = 0; row < 4; row++) {
            // groups.length is 4, the number of columns in each group.
            for (int col = 0; col < this.groups.length; col++) {
                if (this.groups[row][col] == team) {
                    return col;
                }
            }
        }
        return -1;
    }

    /**
     * Simulates every fixture of this round except the player's, with random scores biased by
     * rating, then re-sorts each group.
     */
    private void playOtherGroupMatches() {
        for (int slot = 0; slot < 4; slot++) {
            for (int half = 0; half < 2; half++) {
                // slot * 2 + half covers all eight positions of the round, two per group.
                int[] pair = this.fixture(this.round, slot * 2 + half);
                // The player's match is skipped here; recordResult scores it from the real result.
                if (pair[HOME] != playerTeam && pair[AWAY] != playerTeam) {
                    int[] ranked = this.randomScore(midlet.getRating(pair[HOME]),
                            midlet.getRating(pair[AWAY]));
                    this.recordGroupMatch(pair[HOME], pair[AWAY], ranked[HOME], ranked[AWAY]);
                }
            }
        }
        this.sortTables();
    }

    /**
     * Returns -1 for an unknown name. The byte cast only works while there are at most 127 teams.
     */
    private byte findTeamIndex(String name) {
        for (int idx = 0; idx < midlet.getTeamNames().length; idx++) {
            if (midlet.getTeamNames()[idx].equals(name)) {
                return (byte) idx;
            }
        }
        return -1;
    }

    /**
     * Layout: playerTeam, playerGroup and round as bytes; the three knockout pairs as ints; winner
     * as a byte; finished and eliminated as booleans. Then 16 records in row-major order, each with
     * three shorts and two bytes. That is 18 + 16*8 = 146 bytes. deserialize must read in exactly
     * this order.
     */
    public byte[] serialize() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // One byte per field, so playerTeam, playerGroup, round and winner must fit in a byte.
            out.writeByte(this.playerTeam);
            out.writeByte(this.playerGroup);
            out.writeByte(this.round);
            out.writeInt(this.quarterFinals);
            out.writeInt(this.semiFinals);
            out.writeInt(this.finalPair);
            out.writeByte(this.winner);
            out.writeBoolean(this.finished);
            out.writeBoolean(this.eliminated);

            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 4; col++) {
                    out.writeShort(this.table[row][col]);
                    out.writeShort(this.goalsFor[row][col]);
                    out.writeShort(this.goalsAgainst[row][col]);
                    out.writeByte(this.order[row][col]);
                    out.writeByte(this.groups[row][col]);
                }
            }
        } catch (IOException ignored) {

        }
        // The array holds what was written before any exception.
        return bytes.toByteArray();
    }

    /**
     * Writes into the existing arrays, so resetTournament or startTournament must have created
     * them first.
     * Short input stops at the end-of-stream exception and leaves the fields read so far
     * overwritten.
     */
    public void deserialize(byte[] data) {
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(bytes);
        try {
            // Fields are read in the order serialize writes them; a different order would mix the
            // values up.
            this.playerTeam = input.readByte();
            this.playerGroup = input.readByte();
            this.round = input.readByte();
            this.quarterFinals = input.readInt();
            this.semiFinals = input.readInt();
            this.finalPair = input.readInt();
            this.winner = input.readByte();
            this.finished = input.readBoolean();
            this.eliminated = input.readBoolean();

            // Rows and columns are read in the same row-major order they were written.
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 4; col++) {
                    this.table[row][col] = input.readShort();
                    this.goalsFor[row][col] = input.readShort();
                    this.goalsAgainst[row][col] = input.readShort();
                    this.order[row][col] = input.readByte();
                    this.groups[row][col] = input.readByte();
                }
            }
        } catch (IOException ignored) {

        }
    }

    /**
     * stat 0-3 are played, won, drawn and lost, 4 and 5 are goalsFor and goalsAgainst, and 6 is
     * points. Any other stat returns -1.
     */
    public int getStat(int row, int stat, int pos) {
        // stat 0-6 also match the column labels from MainMidlet.getStatLabel on the standings
        // screen.
        switch (stat) {
            case 0:
                return getPlayed(row, pos);
            case 1:
                return getWon(row, pos);
            case 2:
                return getDrawn(row, pos);
            case 3:
                return getLost(row, pos);
            case 4:
                return goalsFor[row][pos];
            case 5:
                return goalsAgainst[row][pos];
            case 6:
                return getPoints(row, pos);
            default:
                return -1;
        }
    }

    /**
     * Resets the columns to the first stat and shows the player's own group.
     */
    public void showPlayerGroup() {
        statOffset = 0;
        shownGroup = playerGroup;
    }

    /**
     * Round 3 gives 0, which draws only the first knockout stage, and round 6 gives 3, which also
     * draws the winner.
     */
    public void showKnockoutStage() {
        this.shownStage = (byte) (this.getRound() - 3);
    }

    /**
     * Key release and repeat have no effect on this scene; all key handling is in onKeyPressed.
     */
    public void onKeyReleased(int keyCode, int action) {
    }

    public void onKeyRepeated(int keyCode, int action) {
    }

    /**
     * All drawing happens in paintBackground; the foreground and overlay passes draw nothing here.
     */
    public void paintForeground(Graphics g) {
    }

    public void paintOverlay(Graphics g) {
    }

    /**
     * Only queues a repaint; the paint happens later on the UI thread.
     */
    public void requestRepaint() {
        this.sceneCanvas.repaint();
    }

    public void flushRepaints() {
        // serviceRepaints blocks until any queued paint has run, which is why tick paints
        // synchronously.
        this.sceneCanvas.serviceRepaints();
    }

    /**
     * selectedTeam 0 matches list element 0, since the list copies the names in index order.
     */
    public void showTeamSelect() {
        selectedTeam = 0;
        selectedIndex = 0;
        // The list is rebuilt each time, so names removed after an earlier pick come back.
        teamList = new Vector(midlet.getTeamNames().length);
        for (int i = 0; i < midlet.getTeamNames().length; i++) {
            teamList.addElement(midlet.getTeamNames()[i]);
        }
        // Assigned directly: the team screen does not use menuItems.
        state = STATE_SELECT_TEAM;

        // The runner starts off screen and flies in with selectedTeam's colours.
        resetRunner();
    }

    /**
     * Shown in STATE_CONNECTING. Text 93 there also stops the flashing line.
     */
    public void setStatusText(String text) {
        // Painted only while the state is STATE_CONNECTING; null hides the line.
        this.statusText = text;
    }
}
