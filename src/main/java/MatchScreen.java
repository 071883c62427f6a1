/*
 * Runs one football match on a 768 x 1024 pitch seen through a scrolling camera. A Timer calls
 * tick, or tickSynced in linked play, every TICK_MS. Each call advances a state machine held in
 * gameState, moves both Squads and the ball, and decides goals, fouls, restarts and the clock; the
 * paint methods then draw from the same fields. Stoppages pass through STATE_OUT_OF_PLAY, whose
 * countdown calls enterNextState to run the matching setup method. In linked play the two devices
 * swap values by position over data streams, and the client decides ball contacts and goals.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Match Screen class.
 */
public class MatchScreen implements Scene, Runnable {
	/**
	 * Values for gameState, nextState, previousState and returnState. stateName turns them into
	 * the labels passed with network reads and writes, and paintOverlay's switch uses several of
	 * them as bare numbers.
	 */
	private static final int STATE_INIT = 0;
	private static final int STATE_PAUSE = 1;
	private static final int STATE_WAIT = 2;
	private static final int STATE_PLAY = 3;
	private static final int STATE_OUT_OF_PLAY = 4;
	private static final int STATE_HALF_TIME = 5;
	private static final int STATE_FULL_TIME = 6;
	private static final int STATE_THROW_IN = 7;
	private static final int STATE_GOAL_KICK = 8;
	private static final int STATE_CORNER = 9;
	private static final int STATE_FREE_KICK = 10;
	private static final int STATE_PENALTY = 11;
	private static final int STATE_KICK_OFF = 12;
	private static final int STATE_KEEPER_HAS_BALL = 13;
	private static final int STATE_AWARD_CARD = 14;
	private static final int STATE_SHOW_INJURY = 15;
	private static final int STATE_PENALTY_SHOOTOUT = 16;
	private static final int STATE_SUBSTITUTION = 17;
	private static final int STATE_CELEBRATION = 18;
	private static final int STATE_LINK_LOST = 19;
	private static final int STATE_MENU_COMMAND = 20;
	private static final int STATE_OPPONENT_MENU_COMMAND = 21;
	private final int slotA0 = 0;
	private final int slotA1 = 1;
	private final int slotA2 = 2;
	private final int slotC0 = 3;
	/**
	 * activeSide holds one of these two values and names the side that last had the ball;
	 * throw-ins, goal kicks, corners and the flags passed to addGoal read it.
	 */
	private final byte homeSide = 0;
	private final byte aiSide = 1;
	/**
	 * KEY_PRESS_MS and ACTION_MS are compared with tickCount * TICK_MS, so 750 ms is passed on the
	 * 8th tick and 1250 ms is reached on the 13th.
	 */
	public static final int TICK_MS = 100;
	public static final int KEY_PRESS_MS = 750;
	public static final int ACTION_MS = 1250;
	public static final int MAX_KICKS = 3;
	private MainMidlet midlet;
	private SceneCanvas canvas;
	private Squad team;
	private Squad aiTeam;
	private Timer timer;
	private Thread worker;
	private Image aimMarkerImage;
	private Image celebrationImage;
	private Image powerBar;
	private Image goalImage;
	private Image refereeImage;
	private Image cornerFlag;
	private Image nameBanner;
	/**
	 * Text for the banner at the top of the overlay; an empty string hides it. paintForeground
	 * compares it with text 5, the message set when a goal is scored, to decide whether to redraw
	 * the keepers.
	 */
	private String message;
	private String playerOn;
	private String playerOff;
	private String pendingText;
	private Random random;
	/**
	 * Set by show and cleared by hide; onKeyPressed ignores keys while it is false.
	 */
	private boolean shown;
	/**
	 * True when the opposing squad takes the current restart or kick. In linked play it is from
	 * this device's point of view, so the host inverts the client's value in syncState.
	 */
	private boolean aiTurn;
	private boolean halfTimeDone;
	/**
	 * client marks the device that decides ball contacts, goals and restarts in linked play; the
	 * other device applies what it is sent.
	 */
	private boolean client;
	/**
	 * Set once the pass marker has settled on the chosen teammate in aimPass. Arrow keys and FIRE
	 * in a goal kick or keeper restart only act when it is true, and each arrow move clears it
	 * again.
	 */
	private boolean targetInPlace;
	private boolean knockout;
	/**
	 * Set when extra time starts at 90 minutes. From then on a goal ends the match at once, and
	 * the 105 and 120 minute checks apply.
	 */
	private boolean overtime;
	private boolean showAiName;
	private boolean nearGoal;
	/**
	 * Host side of linked play: a kick taken on this device is not played locally. It waits here,
	 * with its power in savedKickPower, until the next PLAY tick sends it to the client.
	 */
	private boolean opponentKicked;
	boolean linked;
	private boolean redCard;
	/**
	 * Cleared before each stream read and set after it succeeds, so it is false after a failed
	 * read.
	 */
	private boolean readOk;
	/**
	 * camX and camY are the field coordinates shown at the screen's top-left corner. Every draw
	 * call subtracts them.
	 */
	private int camX;
	private int camY;
	/**
	 * Field position of the aiming marker's top-left corner for restarts and keeper passes.
	 */
	private int markerX;
	private int markerY;
	/**
	 * refereeX and refereeY place the card-giver icon. refereeFrame alternates 0 and 1,
	 * refereeSide (6 or 2) sets the walking direction, and refereePhase is 0 while walking and 1
	 * while the card is shown.
	 */
	private int refereeX;
	private int refereeY;
	private int refereeFrame;
	private int refereeSide;
	private int refereePhase;
	private int gameState;
	private int nextState;
	/**
	 * The held key as a Canvas game action, with 0 for none. FIRE runs the power gauge, LEFT and
	 * RIGHT curve the ball after a kick, and arrows move the marker during restarts.
	 */
	private int keyState;
	/**
	 * 0 means no kick effect, 1 follows a player kick, 2 follows an AI kick and 3 means the player
	 * is curving the ball. Values 1 to 3 expire after ACTION_MS.
	 */
	private int effectState;
	/**
	 * A general counter that each state reuses for its own timing. Most transitions reset it to 0,
	 * and offline it also doubles as the kick power while FIRE is held.
	 */
	private int tickCount;
	private int minute;
	/**
	 * Index of the teammate the pass marker aims at during goal kicks and keeper restarts; it is
	 * reset to 2 whenever one begins.
	 */
	private int passIndex;
	/**
	 * Milliseconds of play for 45 game minutes, since one minute lasts matchDuration / 45 ms.
	 * Linked play fixes it at 90000, which gives 2000 ms per minute, so each half lasts 90
	 * seconds.
	 */
	private int matchDuration;
	/**
	 * Ticks counted within the current game minute; getClockText also turns it into the seconds
	 * display.
	 */
	private int clockTicks;
	/**
	 * Aim direction in the fixed-point angle units of MainMidlet, set by the setup methods and by
	 * FIRE during restarts.
	 */
	private int angle;
	/**
	 * The state left by the last enterNextState, or the restart type stored by a setup before it
	 * switches to WAIT. getAiKickPower and performKick read it.
	 */
	private int previousState;
	private int savedKickPower;
	/**
	 * The state to restore after a pause or after the opponent's menu closes.
	 */
	private int stateBeforePause;
	private byte activeSide;
	/**
	 * Ticks since the last key press in PLAY. A press within KEY_PRESS_MS (8 ticks) of the
	 * previous one selects the other form of the handleInput call.
	 */
	private int idleTicks;
	/**
	 * Client ticks since the last kick. A pickup needs more than 3, so the kicker cannot regain
	 * the ball on the ticks just after the kick.
	 */
	private int clientTicks;
	private int spare;
	/**
	 * Vertical positions and falling speeds of the four celebration image slices. setupCelebration
	 * starts them and the CELEBRATION tick bounces them.
	 */
	private int rowY0;
	private int rowY1;
	private int rowY2;
	private int rowY3;
	private int rowSpeed0;
	private int rowSpeed1;
	private int rowSpeed2;
	private int rowSpeed3;
	/**
	 * Time of the last synced tick. isLinkAlive compares it against a 3 second limit.
	 */
	private long lastActivity;
	/**
	 * The state a substitution notice returns to after its 25 ticks.
	 */
	private int returnState;
	private DataInputStream in = null;
	private DataOutputStream out = null;
	/**
	 * Linked play: a pause key sets it, and the next tickSynced sends it to the peer before
	 * pausing, so both devices stop on the same tick.
	 */
	private boolean pauseRequested;
	/**
	 * Linked play: set by FIRE at kick-off; tickSynced then moves to PLAY and tells the peer.
	 */
	private boolean readyToPlay;
	/**
	 * Linked play: set when a restart kick is taken on key release or FIRE; the next tickSynced
	 * moves to PLAY and sends that state.
	 */
	private boolean resumeFlag;
	/**
	 * Kick power from 0 to 7 in linked play, counted once per synced tick while FIRE is held.
	 * Offline play counts the same thing in tickCount.
	 */
	private int power;
	/**
	 * Number of shootout kicks taken in the current series. Even values are home kicks and odd
	 * values are AI kicks; in sudden death it counts within one pair.
	 */
	private int roundIndex;
	private boolean shootout;
	private boolean suddenDeath;
	/**
	 * Scored flags for up to five kicks per side. Sudden death reuses slot 0 only.
	 */
	private boolean[] homeKicks;
	private boolean[] awayKicks;
	/**
	 * decayRates is indexed by decayIndex and ballSizes by heightClass. ballOffsets gives the row
	 * of each size in ballImage.
	 */
	private final int[] decayRates;
	private final int[] ballSizes;
	private final int[] ballOffsets;
	private Image ballImage;
	/**
	 * ballX and ballY are the ball centre in field pixels, and ballZ its height. ballDrawX and
	 * ballDrawY are the top-left of the frame last drawn.
	 */
	private int ballX;
	private int ballY;
	private int ballZ;
	private int ballDrawX;
	private int ballDrawY;
	/**
	 * Fixed-point heading, elevation, speed and vertical lift. flightTime is the time since the
	 * last bounce, and decayStep is the speed lost on the last tick.
	 */
	private int ballHeading;
	private int ballElevation;
	private int ballSpeed;
	private int ballLift;
	private int decayStep;
	private int animFrame;
	private int flightTime;
	/**
	 * Size of the visible area; drawBall restores this clip, and isInView tests against it.
	 */
	private int boxWidth;
	private int boxHeight;
	private boolean ballHeld;
	/**
	 * Base sprite sizes. The ball sizes and the hud sizes below are derived from them.
	 */
	protected static final int LINE_HEIGHT = 12;
	protected static final int LINE_WIDTH = 16;
	/**
	 * 16 x 12 is 192, so these hold 64, 96 and 128.
	 */
	private final int hudSizeA;
	private final int hudSizeB;
	private final int hudSizeC;
	/**
	 * Counts minimap paints; a unit holding the ball is drawn only on odd counts, so it blinks.
	 */
	private int blinkCounter;
	/**
	 * Minimap colours. refreshTeams chooses them so that the two are never the same shirt colour
	 * unless both second colours also clash.
	 */
	private int homeColor;
	private int awayColor;
	/**
	 * Stadium surroundings, built once in loadImages by rotating or flipping shared pixel buffers.
	 */
	private Image[] stadiumSides;
	private Image[] stadiumCorners;
	private Image[] sideStrips;
	private Image[] sideShadows;

	/**
	 * Class constructor.
	 */
	public MatchScreen() {
		// Only the arrays and fixed values are set here. The midlet, canvas and squads arrive
		// through the two start methods, so nothing may read the screen size before them.
		random = new Random();
		shootout = false;
		suddenDeath = false;
		homeKicks = new boolean[5];
		awayKicks = new boolean[5];
		// Decay speed a = 0.01, b = 0.05, c = 0.1, d = 0.5.
		decayRates = new int[]{MainMidlet.parseFixed("0.01"), MainMidlet.parseFixed("0.05"), MainMidlet.parseFixed("0.1"), MainMidlet.parseFixed("0.5")};
		// Ball size a = 16, b = 20, c = 24.
		ballSizes = new int[]{LINE_WIDTH, LINE_WIDTH + 4, LINE_WIDTH + 8};
		// Row tops in ballImage per height class: 0, 16 and 36, the running sum of ballSizes.
		ballOffsets = new int[]{0, LINE_WIDTH, LINE_WIDTH * 2 + 4};
		hudSizeA = LINE_WIDTH * LINE_HEIGHT / 3;
		hudSizeB = LINE_WIDTH * LINE_HEIGHT / 2;
		hudSizeC = LINE_WIDTH * LINE_HEIGHT * 2 / 3;
		blinkCounter = 0;
	}

	/**
	 * Init the Scene object.
	 *
	 * @param midlet      Reference to the main midlet of the MIDP application
	 * @param canvas      Reference to the game canvas
	 * @param matchLen    Duration of a match
	 * @param knockout    Whether a draw goes to extra time and penalties
	 */
	public void start(MainMidlet midlet, SceneCanvas canvas, int matchLen, boolean knockout) {
		// First stage of setup: it keeps the references and loads the images. On a first call team
		// and aiTeam are still null, so loadImages skips their images; the squads come from the
		// second start method, which needs midlet from this one.
		this.midlet = midlet;
		this.canvas = canvas;
		this.matchDuration = matchLen;
		this.knockout = knockout;
		gameState = STATE_INIT;
		keyState = STATE_INIT;
		effectState = STATE_INIT;
		// Text 0 is what the overlay banner shows until a state replaces it.
		message = MainMidlet.getText(0);
		pauseRequested = false;
		loadImages();
	}

	/**
	 * Load basic screen sprites and images.
	 */
	private void loadImages() {
		// Every resource loads inside one try. Any failure stops loading at that point, leaves the
		// later images null and gives no report.
		try {
			goalImage = Image.createImage("/08");
			aimMarkerImage = Image.createImage("/23");
			celebrationImage = Image.createImage("/07");
			refereeImage = Image.createImage("/19");
			powerBar = Image.createImage("/20");
			cornerFlag = Image.createImage("/03");
			nameBanner = Image.createImage("/25");
			// Draw and rotate in RGB444 format.
			short[] pixels = new short[50432];
			// 197 x 256 is 50432 pixels. The one buffer feeds all four side images, each drawn
			// with a different manipulation.
			MastermindScreen.loadPixels(pixels, "/27", 197, 256, 0, false);
			stadiumSides = new Image[4];
			stadiumSides[0] = Image.createImage(197, 256);
			// In Nokia DirectGraphics.drawPixels the ninth argument is the manipulation (180, 0,
			// 90 and 270 are rotations) and 4444 is the 16-bit 4444 ARGB format. A 90 or 270
			// degree rotation swaps width and height, hence the 256 x 197 targets.
			DirectUtils.getDirectGraphics(stadiumSides[0].getGraphics()).drawPixels(pixels, false, 0, 197, 0, 0, 197, 256, 180, 4444);
			stadiumSides[1] = Image.createImage(197, 256);
			DirectUtils.getDirectGraphics(stadiumSides[1].getGraphics()).drawPixels(pixels, false, 0, 197, 0, 0, 197, 256, 0, 4444);
			stadiumSides[2] = Image.createImage(256, 197);
			DirectUtils.getDirectGraphics(stadiumSides[2].getGraphics()).drawPixels(pixels, false, 0, 197, 0, 0, 197, 256, 90, 4444);
			stadiumSides[3] = Image.createImage(256, 197);
			DirectUtils.getDirectGraphics(stadiumSides[3].getGraphics()).drawPixels(pixels, false, 0, 197, 0, 0, 197, 256, 270, 4444);
			// Dropping the buffer and collecting before the next allocation keeps only one pixel
			// buffer alive at a time.
			pixels = null;
			Runtime.getRuntime().gc();
			// Load field corners.
			pixels = new short[19200];
			// 192 x 100 is 19200 pixels for the corner picture.
			MastermindScreen.loadPixels(pixels, "/28", 192, 100, 0, false);
			stadiumCorners = new Image[4];
			stadiumCorners[0] = Image.createImage(192, 100);
			DirectUtils.getDirectGraphics(stadiumCorners[0].getGraphics()).drawPixels(pixels, false, 0, 192, 0, 0, 192, 100, 180, 4444);
			stadiumCorners[1] = Image.createImage(192, 100);
			// 16384 and 8192 are the library's vertical and horizontal flip flags. Together with
			// 180 and 0 they give four mirrored corner pieces from one picture.
			DirectUtils.getDirectGraphics(stadiumCorners[1].getGraphics()).drawPixels(pixels, false, 0, 192, 0, 0, 192, 100, 16384, 4444);
			stadiumCorners[2] = Image.createImage(192, 100);
			DirectUtils.getDirectGraphics(stadiumCorners[2].getGraphics()).drawPixels(pixels, false, 0, 192, 0, 0, 192, 100, 8192, 4444);
			stadiumCorners[3] = Image.createImage(192, 100);
			DirectUtils.getDirectGraphics(stadiumCorners[3].getGraphics()).drawPixels(pixels, false, 0, 192, 0, 0, 192, 100, 0, 4444);
			pixels = null;
			Runtime.getRuntime().gc();
			// Load field side strips.
			sideStrips = new Image[2];
			// 21 x 126 is 2646 pixels; the strip and shadow pictures share that size.
			pixels = new short[2646];
			MastermindScreen.loadPixels(pixels, "/30", 21, 126, 0, false);
			sideStrips[0] = Image.createImage(21, 126);
			DirectUtils.getDirectGraphics(sideStrips[0].getGraphics()).drawPixels(pixels, false, 0, 21, 0, 0, 21, 126, 180, 4444);
			sideStrips[1] = Image.createImage(21, 126);
			DirectUtils.getDirectGraphics(sideStrips[1].getGraphics()).drawPixels(pixels, false, 0, 21, 0, 0, 21, 126, 0, 4444);
			pixels = null;
			Runtime.getRuntime().gc();
			// Load field side shadows.
			sideShadows = new Image[2];
			pixels = new short[2646];
			MastermindScreen.loadPixels(pixels, "/29", 21, 126, 0, false);
			sideShadows[0] = Image.createImage(21, 126);
			DirectUtils.getDirectGraphics(sideShadows[0].getGraphics()).drawPixels(pixels, false, 0, 21, 0, 0, 21, 126, 180, 4444);
			sideShadows[1] = Image.createImage(21, 126);
			DirectUtils.getDirectGraphics(sideShadows[1].getGraphics()).drawPixels(pixels, false, 0, 21, 0, 0, 21, 126, 0, 4444);
			pixels = null;
			Runtime.getRuntime().gc();
			// Load teams.
			if (team != null) {
				team.loadImages(midlet, true);
			}
			if (aiTeam != null) {
				aiTeam.loadImages(midlet, true);
			}
			ballImage = Image.createImage("/02");
		} catch (Exception ex) {
		}
	}

	/**
	 * Release complete memory block for all images.
	 */
	public void close() {
		// Drops all references so the images can be collected. Both image arrays must still be set
		// and both squads must exist, or the loops and releaseImages calls fail.
		cornerFlag = null;
		nameBanner = null;
		powerBar = null;
		celebrationImage = null;
		aimMarkerImage = null;
		goalImage = null;
		ballImage = null;
		refereeImage = null;
		// One loop clears both arrays, which relies on stadiumSides and stadiumCorners both having
		// 4 entries; the two side arrays both have 2.
		for (int idx = 0; idx < stadiumSides.length; idx++) {
			stadiumSides[idx] = null;
			stadiumCorners[idx] = null;
		}
		stadiumCorners = null;
		stadiumSides = null;
		for (int idx = 0; idx < sideStrips.length; idx++) {
			sideStrips[idx] = null;
			sideShadows[idx] = null;
		}
		sideShadows = null;
		sideStrips = null;
		team.releaseImages();
		aiTeam.releaseImages();
		Runtime.getRuntime().gc();
	}

	/**
	 * Tell the opponent that the connection went down.
	 */
	public void release() {
		// Sends STATE_LINK_LOST as a single flushed int. The peer reads it wherever it expects an
		// int; a peer waiting on the menu treats that value as a lost link.
		if (linked) {
			sendInt(STATE_LINK_LOST, true, "link lost");
		}
	}

	/**
	 * Start timers.
	 */
	private void startTimers() {
		// The first tick comes 100 ms after scheduling and then every TICK_MS. The watcher thread
		// runs only in linked play, and lastActivity is reset first so that isLinkAlive does not
		// fail on a stale time.
		timer = new Timer();
		timer.schedule(new MatchScreenTimerTask(this), 100, TICK_MS);
		if (linked) {
			lastActivity = System.currentTimeMillis();
			worker = new Thread(this);
			worker.start();
		}
	}

	/**
	 * Stop timers.
	 */
	private void stopTimers() {
		// Clearing worker is what ends run's loop, after at most one more sleep. A later
		// startTimers creates a fresh thread.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (linked) {
			worker = null;
		}
	}

	/**
	 * Setup match conditions.
	 *
	 * @param text1      My team code
	 * @param text2      Opponent team code
	 * @param client     Determines if I am the client
	 * @param linked     Networked play?
	 */
	public void start(String text1, String text2, boolean client,
						   boolean linked) {
		// Second stage of setup, after the first start. In loadSquad the client passes 4 for its
		// own squad and 0 for the opponent, and the host the reverse, so both devices give each
		// squad opposite values.
		this.client = client;
		this.linked = linked;
		// The side that is not the client kicks off. Offline, client is false, so the AI kicks off
		// first.
		aiTurn = !client;
		team = midlet.loadSquad(text1, client ? 4 : 0, false, true);
		aiTeam = midlet.loadSquad(text2, client ? 0 : 4, !linked, false);
		refreshTeams();
		halfTimeDone = false;
		clockTicks = 0;
		minute = 0;
		// The ball starts on the selected unit with the clip box set to the canvas size, and the
		// camera centres on it.
		setBall(team.getSelectedUnit().getDrawX(), team.getSelectedUnit().getDrawY(), 0, true, getWidth(), getHeight());
		camX = getBallX() - (getWidth() >> 1);
		camY = getBallY() - (getHeight() >> 1);
		// setupKickOff lays out the kick-off, and the state is then overridden. Offline play and
		// the client start in PAUSE, waiting for FIRE; the linked host starts in WAIT with text 94
		// until the client sends PLAY.
		setupKickOff();
		gameState = STATE_PAUSE;
		if (this.linked && !client) {
			message = MainMidlet.getText(94);
			gameState = STATE_WAIT;
		}
		if (this.linked) {
			// Linked play ignores the chosen length: 90000 gives 2000 ms per game minute.
			this.matchDuration = 90000;
		}
	}

	/**
	 * Check team colors.
	 */
	public void refreshTeams() {
		// Any overlap between the two shirt and second colours counts as a clash for
		// reloadPalette. The minimap colours are then chosen so the two sides differ.
		boolean colorsMatch = team.getShirtColor() == aiTeam.getShirtColor()
				|| team.getShirtColor() == aiTeam.getSecondColor()
				|| team.getSecondColor() == aiTeam.getShirtColor()
				|| team.getSecondColor() == aiTeam.getSecondColor();
		// Offline, the last argument is false for the player's squad and true for the AI's.
		// Linked, the host's own squad gets true and the client's own squad false, so both devices
		// treat the same squad alike.
		team.reloadPalette(midlet, colorsMatch, linked ? !client : false);
		aiTeam.reloadPalette(midlet, colorsMatch, linked ? client : true);
		homeColor = team.getShirtColor();
		awayColor = aiTeam.getShirtColor();
		// Example: home shirt A and second B, away shirt A and second C. Home shirt A does not
		// match away second C, so away takes C on the minimap.
		if (homeColor == awayColor) {
			// If shirts are of same color, switch one side to its second color.
			if (team.getShirtColor() == aiTeam.getSecondColor()) {
				homeColor = team.getSecondColor();
			} else {
				awayColor = aiTeam.getSecondColor();
			}
		}
	}

	/**
	 * Keep track of the network streams.
	 *
	 * @param dis   Data input stream
	 * @param dos   Data output stream
	 */
	public void attachStreams(DataInputStream dis, DataOutputStream dos) {
		in = dis;
		// Both streams must be attached before any linked tick, because every send and read helper
		// uses them directly.
		out = dos;
	}

	/**
	 * Setup kick-off.
	 */
	public void setupKickOff() {
		// Puts both squads in phase 1 with reset units and puts the ball on the centre spot (384,
		// 512, half of 768 and 1024). Only after a half-time break is aiTurn reassigned here;
		// otherwise the caller's value, such as the one set after a goal, decides who kicks off.
		readyToPlay = false;
		tickCount = 0;
		if (previousState == STATE_HALF_TIME) {
			if (linked) {
				// Linked, the client's opponent kicks off every half that follows a break.
				// Offline, halfTimeDone is true after the first half, so the AI kicks off the
				// second half and the player kicks off the first half of extra time.
				aiTurn = client;
			} else {
				aiTurn = halfTimeDone;
			}
		}
		activeSide = aiTurn ? aiSide : homeSide;
		keyState = STATE_INIT;
		effectState = STATE_INIT;
		team.setPhase(1);
		team.resetUnits();
		aiTeam.setPhase(1);
		aiTeam.resetUnits();
		setBallX(384);
		setBallY(512);
		setBallZ(0);
		setBallHeld(true);
		if (aiTurn) {
			// Every setup's AI branch stores the restart type in previousState before switching to
			// WAIT; getAiKickPower and the WAIT tick read it there.
			previousState = gameState;
			gameState = STATE_WAIT;
			// Unit 9 takes the kick-off. placeWithOffset puts it beside the ball, and it is marked
			// as holding the ball.
			aiTeam.selectUnit(9);
			aiTeam.setAiState(2);
			aiTeam.getSelectedUnit().placeWithOffset(getBallX(), getBallY(), 2);
			aiTeam.getSelectedUnit().setHasBall(true);
		} else {
			team.selectUnit(9);
			team.getSelectedUnit().placeWithOffset(getBallX(), getBallY(), 2);
			team.getSelectedUnit().setHasBall(true);
		}
		// The camera centres on the ball: half the screen size subtracted from its position.
		camX = getBallX() - (getWidth() >> 1);
		camY = getBallY() - (getHeight() >> 1);
	}

	/**
	 * Setup throw-in.
	 */
	public void setupThrowIn() {
		// The side that did not last have the ball takes the throw. activeSide 0, home last, gives
		// the AI the throw, and activeSide is then updated to the thrower.
		tickCount = 0;
		aiTurn = activeSide == 0;
		activeSide = aiTurn ? aiSide : homeSide;
		// The ball is clamped to the touchline it crossed, and the angle points into the field: 90
		// from the left line, 270 from the right. A ball still inside the lines keeps x and the
		// old angle.
		if (getBallX() < 0) {
			setBallX(0);
			angle = MainMidlet.wrapAngle(MainMidlet.toFixed(90));
		} else if (getBallX() > getFieldWidth()) {
			setBallX(getFieldWidth());
			angle = MainMidlet.wrapAngle(MainMidlet.toFixed(270));
		}
		// The ball is raised to 20 and, after the thrower is placed from the unmoved position,
		// moved 20 px up the screen.
		setBallZ(20);
		team.setPhase(aiTurn ? 1 : 2);
		team.resetUnits();
		aiTeam.setPhase(aiTurn ? 2 : 1);
		aiTeam.resetUnits();
		camX = getBallX() - (getWidth() >> 1);
		camY = getBallY() - (getHeight() >> 1);
		if (aiTurn) {
			previousState = gameState;
			gameState = STATE_WAIT;
			// Unit 5 takes the throw in both branches.
			aiTeam.selectUnit(5);
			aiTeam.getSelectedUnit().placeWithOffset(getBallX(), getBallY(), aiTeam.getSide());
			aiTeam.getSelectedUnit().setHasBall(true);
			aiTeam.getSelectedUnit().setHeading(aiTeam.getPassAngle());
		} else {
			team.selectUnit(5);
			team.getSelectedUnit().placeWithOffset(getBallX(), getBallY(), team.getSide());
			team.getSelectedUnit().setHasBall(true);
			// The marker starts 16 px left of the thrower's centre, 80 px above it for side 4 and
			// 40 px below otherwise.
			markerX = team.getSelectedUnit().getSpriteCenterX() - 16;
			markerY = team.getSelectedUnit().getSpriteCenterY() + (team.getSide() == 4 ? -80 : 40);
		}
		setBallY(getBallY() - 20);
	}

	/**
	 * Setup a free kick.
	 */
	public void setupFreeKick() {
		// The foul spot is read before any unit moves. aiTurn is not changed here because the foul
		// code set it before the stoppage.
		int x = getBallX();
		int y = getBallY();
		tickCount = 0;
		// The kick starts aimed along the kicking squad's direction from directionToAngle.
		angle = Vehicle.directionToAngle(aiTurn ? aiTeam.getSide() : team.getSide());
		activeSide = aiTurn ? aiSide : homeSide;
		team.setPhase(aiTurn ? 1 : 2);
		team.resetUnits();
		aiTeam.setPhase(aiTurn ? 2 : 1);
		aiTeam.resetUnits();
		// Both squads first move units near the spot. When the spot is within isInGoalRange of the
		// kicker's side, the other squad is then laid out around it with layoutFormation.
		aiTeam.pushNearbyUnits(x, y);
		team.pushNearbyUnits(x, y);
		if (aiTurn) {
			if (isInGoalRange(aiTeam.getSide(), x, y)) {
				team.layoutFormation(x, y);
			}
			previousState = gameState;
			gameState = STATE_WAIT;
			aiTeam.getSelectedUnit().placeWithOffset(x, y, aiTeam.getSide());
			aiTeam.getSelectedUnit().setHasBall(true);
			// Within 300 px of the goal line it attacks, the AI aims at x 340 on that line, and
			// nearGoal raises its kick power to 12 in getAiKickPower.
			if (aiTeam.getSide() == 4 && y < 300) {
				aiTeam.getSelectedUnit().turnToward(340, 0);
				nearGoal = true;
			} else if (aiTeam.getSide() == 0 && y > getFieldHeight() - 300) {
				aiTeam.getSelectedUnit().turnToward(340, getFieldHeight());
				nearGoal = true;
			} else {
				aiTeam.getSelectedUnit().setHeading(aiTeam.getPassAngle());
				nearGoal = false;
			}
		} else {
			if (isInGoalRange(team.getSide(), x, y)) {
				aiTeam.layoutFormation(x, y);
			}
			// The player's kick: the marker starts ahead of the kicker as for a throw-in, and the
			// camera centres on the ball.
			team.getSelectedUnit().placeWithOffset(x, y, team.getSide());
			team.getSelectedUnit().setHasBall(true);
			markerX = team.getSelectedUnit().getSpriteCenterX() - 16;
			markerY = team.getSelectedUnit().getSpriteCenterY() + (team.getSide() == 4 ? -80 : 40);
			camX = getBallX() - (getWidth() >> 1);
			camY = getBallY() - (getHeight() >> 1);
		}
	}

	/**
	 * Setup a celebration sequence.
	 */
	public void setupCelebration() {
		// The four image slices start above the screen at -20 to -50 and fall 6 px per tick; the
		// CELEBRATION tick bounces them. After a goal aiTurn names the side that conceded, so
		// !aiTurn means the AI scored, and the scoring squad selects its findLastPlayer unit for
		// gatherAtScorer.
		tickCount = 0;
		rowY0 = -20;
		rowY1 = -30;
		rowY2 = -40;
		rowY3 = -50;
		rowSpeed3 = 6;
		rowSpeed2 = 6;
		rowSpeed1 = 6;
		rowSpeed0 = 6;
		if (!aiTurn) {
			aiTeam.selectUnit(aiTeam.findLastPlayer());
		} else {
			team.selectUnit(team.findLastPlayer());
		}
	}

	/**
	 * Setup a penalty kick.
	 */
	public void setupPenalty() {
		// In a shootout even roundIndex values are home kicks, matching recordPenalty's
		// bookkeeping.
		if (shootout) {
			aiTurn = roundIndex % 2 == 1;
		}
		tickCount = 0;
		// The kicker's squad goes to phase 2 and the other to phase 1.
		angle = Vehicle.directionToAngle(aiTurn ? aiTeam.getSide() : team.getSide());
		activeSide = aiTurn ? aiSide : homeSide;
		team.setPhase(aiTurn ? 1 : 2);
		team.resetUnits();
		aiTeam.setPhase(aiTurn ? 2 : 1);
		aiTeam.resetUnits();
		// The ball goes on a penalty spot: 384 with 96 or 928. These are the centres of the 8 px
		// spots drawn at 380,92 and 380,924 in drawField.
		setBallX(384);
		if (aiTurn && aiTeam.getSide() == 4 || !aiTurn && team.getSide() == 4) {
			setBallY(96);
		} else {
			setBallY(928);
		}
		setBallZ(0);
		if (aiTurn) {
			aiTeam.getSelectedUnit().setHasBall(true);
			// Unit 0 of the defending squad, which the catch code also treats as the keeper, is
			// moved to y -28 or to the field height minus 28, on the line being attacked.
			team.selectUnit(0);
			team.getSelectedUnit().setY(aiTeam.getSide() == 4 ? -28 : getFieldHeight() - 28);
		} else {
			team.getSelectedUnit().setHasBall(true);
			aiTeam.selectUnit(0);
			aiTeam.getSelectedUnit().setY(team.getSide() == 4 ? -28 : getFieldHeight() - 28);
		}
		if (aiTurn) {
			previousState = gameState;
			gameState = STATE_WAIT;
			aiTeam.getSelectedUnit().placeWithOffset(getBallX(), getBallY(), aiTeam.getSide());
			aiTeam.getSelectedUnit().setHeading(angle);
			// The marker starts on that goal line, centred on the kicker's x; the camera then
			// centres on the marker rather than the ball.
			markerX = aiTeam.getSelectedUnit().getSpriteCenterX() - (aimMarkerImage.getWidth() >> 1);
			markerY = aiTeam.getSide() == 4 ? -(aimMarkerImage.getHeight() >> 1) : getFieldHeight()
					- aimMarkerImage.getHeight();
		} else {
			team.getSelectedUnit().placeWithOffset(getBallX(), getBallY(), team.getSide());
			markerX = team.getSelectedUnit().getSpriteCenterX() - (aimMarkerImage.getWidth() >> 1);
			markerY = team.getSide() == 4 ? -(aimMarkerImage.getHeight() >> 1) : getFieldHeight() - aimMarkerImage.getHeight();
		}
		camX = markerX - (getWidth() >> 1) + (aimMarkerImage.getWidth() >> 1);
		camY = markerY - (getHeight() >> 1) + (aimMarkerImage.getHeight() >> 1);
	}

	/**
	 * Setup a goal kick.
	 */
	public void setupGoalKick() {
		// As with throw-ins, the side that did not last have the ball takes it, and activeSide is
		// updated.
		tickCount = 0;
		aiTurn = activeSide == 0;
		activeSide = aiTurn ? aiSide : homeSide;
		angle = Vehicle.directionToAngle(aiTurn ? aiTeam.getSide() : team.getSide());
		team.setPhase(aiTurn ? 1 : 2);
		team.resetUnits();
		aiTeam.setPhase(aiTurn ? 2 : 1);
		aiTeam.resetUnits();
		// The pass target starts at unit 2, and aimPass moves it from there.
		passIndex = 2;
		// The ball goes on a corner of the small box, whose lines run from x 288 to 480 and to y
		// 64 or 960: x 448 on the right half and 320 on the left. Its y depends on which side
		// kicks.
		if (getBallX() > getFieldWidth() >> 1) {
			setBallX(448);
		} else {
			setBallX(320);
		}
		if (aiTurn && aiTeam.getSide() == 4 || !aiTurn && team.getSide() == 4) {
			setBallY(960);
		} else {
			setBallY(64);
		}
		setBallZ(0);
		if (aiTurn) {
			// Unit 0 takes the goal kick.
			aiTeam.selectUnit(0);
		} else {
			team.selectUnit(0);
		}
		camX = getBallX() - (getWidth() >> 1);
		camY = getBallY() - (getHeight() >> 1);
		if (aiTurn) {
			previousState = gameState;
			gameState = STATE_WAIT;
			aiTeam.getSelectedUnit().placeWithOffset(getBallX(), getBallY(), aiTeam.getSide());
			aiTeam.getSelectedUnit().setHasBall(true);
			aiTeam.getSelectedUnit().setHeading(angle);
		} else {
			team.getSelectedUnit().placeWithOffset(getBallX(), getBallY(), team.getSide());
			team.getSelectedUnit().setHasBall(true);
			markerX = team.getSelectedUnit().getSpriteCenterX() - 16;
			markerY = team.getSelectedUnit().getSpriteCenterY() + (team.getSide() == 4 ? -80 : 40);
		}
	}

	/**
	 * Setup a corner kick.
	 */
	public void setupCorner() {
		// The side that did not last have the ball takes the corner. The ball goes to the corner
		// of the half and end where it went out: x 0 or 768 and y 0 or 1024.
		tickCount = 0;
		aiTurn = activeSide == 0;
		activeSide = aiTurn ? aiSide : homeSide;
		team.setPhase(aiTurn ? 1 : 2);
		team.resetUnits();
		aiTeam.setPhase(aiTurn ? 2 : 1);
		aiTeam.resetUnits();
		if (getBallX() > getFieldWidth() >> 1) {
			setBallX(768);
		} else {
			setBallX(0);
		}
		if (aiTurn && aiTeam.getSide() == 4 || !aiTurn && team.getSide() == 4) {
			setBallY(0);
		} else {
			setBallY(1024);
		}
		setBallZ(0);
		camX = getBallX() - (getWidth() >> 1);
		camY = getBallY() - (getHeight() >> 1);
		if (aiTurn) {
			previousState = gameState;
			gameState = STATE_WAIT;
			aiTeam.selectUnit(8);
			aiTeam.getSelectedUnit().placeWithOffset(getBallX(), getBallY(), aiTeam.getSide());
			aiTeam.getSelectedUnit().setHasBall(true);
			aiTeam.getSelectedUnit().setHeading(aiTeam.getPassAngle());
		} else {
			// Select specific angle based on ball position.
			if (getBallX() == 0 && getBallY() == 0) {
				// The degrees before conversion are 270, 450, 90 and 630, one per corner, passed
				// through toFixed and wrapAngle. They only hold until FIRE sets angle from the
				// marker.
				angle = 270;
			} else if (getBallX() == 768 && getBallY() == 0) {
				angle = 450;
			} else if (getBallX() == 0 && getBallY() == 1024) {
				angle = 90;
			} else if (getBallX() == 768 && getBallY() == 1024) {
				angle = 630;
			}
			angle = MainMidlet.wrapAngle(MainMidlet.toFixed(angle));
			// Unit 8 takes the corner in both branches.
			team.selectUnit(8);
			team.getSelectedUnit().placeWithOffset(getBallX(), getBallY(), team.getSide());
			team.getSelectedUnit().setHasBall(true);
			markerX = team.getSelectedUnit().getSpriteCenterX() - 16;
			// The marker offset is the reverse of throw-ins: 80 px below the kicker for side 4 and
			// 40 px above otherwise.
			markerY = team.getSelectedUnit().getSpriteCenterY() + (team.getSide() == 4 ? 80 : -40);
		}
	}

	/**
	 * Set the formation of the player's team.
	 *
	 * @param formation   The chosen formation
	 */
	public void setFormation(int formation) {
		// Only the player's squad changes here. In linked play the opponent's formation arrives
		// with the message that ends the menu wait.
		team.setFormation(formation);
	}

	/**
	 * Start the match.
	 */
	public void beginPlay() {
		// power and tickCount are set to 1, so performKick(false) takes a gentle pass. In PAUSE or
		// KICK_OFF the power is at most 3, so outside the goal zone it uses team.getShotAngle(),
		// with speed 80 + 35 / 7 = 85.
		power = 1;
		tickCount = power;
		idleTicks = 0;
		// The AI squad is held in place for the kick-off and the player's squad is put in phase 2
		// before the ball moves.
		aiTeam.holdAtKickOff();
		team.setPhase(2);
		performKick(false);
		message = "";
		midlet.playSound(1);
	}

	/**
	 * Paint game background.
	 */
	public void paintBackground(Graphics g) {
		// Draws in layers: the white fill, the tiled field, the top goal, the minimap and the
		// aiming marker. Units and the overlay are painted afterwards by the other paint methods.
		g.setFont(MainMidlet.FONT_SMALL);
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());

		// Draw field.
		drawField(g);
		// Render the goal mouth on the field.
		g.setClip(318 - camX, -58 - camY, 136, 62);
		// The clip shows the first 136 x 62 pixels of goalImage. It sits from y -58 to y 4, so it
		// just overlaps the goal line at y 0.
		g.drawImage(goalImage, 318 - camX, -58 - camY, 20);
		g.setClip(0, 0, getWidth(), getHeight());
		// Render minimap.
		drawMinimap(g);
		// In goal kicks and keeper restarts the marker appears only after ACTION_MS (13 ticks),
		// while it slides onto its target. The other restarts show it at once; in all cases it
		// shows only on the player's turn.
		if (gameState == STATE_KEEPER_HAS_BALL || gameState == STATE_GOAL_KICK) {
			if (tickCount * TICK_MS > ACTION_MS && !aiTurn) {
				// Render arrow.
				g.drawImage(aimMarkerImage, markerX - camX, markerY - camY, 20);
			}
		} else if (gameState == STATE_FREE_KICK || gameState == STATE_THROW_IN
				|| gameState == STATE_CORNER || gameState == STATE_PENALTY) {
			if (!aiTurn) {
				// Render arrow.
				g.drawImage(aimMarkerImage, markerX - camX, markerY - camY, 20);
			}
		}
	}

	/**
	 * Paint screen objects.
	 */
	public void paintForeground(Graphics g) {
		// Every unit is drawn first, then each squad's selected unit through paint, with the ball
		// layered around the unit holding it.
		aiTeam.drawUnits(g, camX, camY);
		team.drawUnits(g, camX, camY);
		// The side holding the ball is painted around the ball.
		if (aiTeam.getSelectedUnit().hasBall()) {
			team.paint(g, camX, camY);
			// A unit facing left is drawn after the ball, so the unit covers it; otherwise the
			// ball is drawn on top.
			if (aiTeam.getSelectedUnit().isFacingLeft()) {
				drawBall(g, camX, camY);
				aiTeam.paint(g, camX, camY);
			} else {
				aiTeam.paint(g, camX, camY);
				drawBall(g, camX, camY);
			}
		} else {
			aiTeam.paint(g, camX, camY);
			if (team.getSelectedUnit().isFacingLeft()) {
				drawBall(g, camX, camY);
				team.paint(g, camX, camY);
			} else {
				team.paint(g, camX, camY);
				drawBall(g, camX, camY);
			}
		}
		if (gameState == STATE_AWARD_CARD) {
			// The referee sheet holds 28 x 32 frames side by side; the clip shows one frame at the
			// icon's position.
			g.setClip(refereeX - camX, refereeY - camY, 28, 32);
			// refereeImage frames are 28 px wide; refereeSide 6 uses frames 2 and 3.
			g.drawImage(refereeImage, refereeX - camX - (refereeFrame + (refereeSide == 6 ? 2 : 0)) * 28, refereeY - camY, 20);
			g.setClip(0, 0, getWidth(), getHeight());
			// Show the card above the offender.
			if (refereePhase == 1) {
				if (aiTurn) {
					if (!redCard) {
						g.setColor(0xffff00);
					} else {
						g.setColor(0xff0000);
					}
					// The card is a 12 x 20 block above the offender. aiTurn true means the home
					// side fouled, so the home selected unit gets it.
					g.fillRect(team.getSelectedUnit().getSpriteCenterX() - 4
									- camX, team.getSelectedUnit().getScreenY() - 24 - camY,
							12, 20);
				} else {
					if (!redCard) {
						g.setColor(0xffff00);
					} else {
						g.setColor(0xff0000);
					}
					g.fillRect(aiTeam.getSelectedUnit().getSpriteCenterX() - 4
									- camX, aiTeam.getSelectedUnit().getScreenY() - 24 - camY,
							12, 20);
				}
				g.setColor(0xffffff);
			}
		} else if (gameState == STATE_SHOW_INJURY) {
			if (aiTurn) {
				drawInjury(g, false, aiTeam.getSelectedUnit().getScreenX() - camX, aiTeam.getSelectedUnit()
						.getScreenY() - camY);
			} else {
				drawInjury(g, false, team.getSelectedUnit().getScreenX() - camX, team.getSelectedUnit()
						.getScreenY() - camY);
			}
		}
		// While the goal message is showing, both keepers are drawn again on top of everything
		// else.
		if (message.equals(MainMidlet.getText(5))) {
			team.drawKeeper(g, camX, camY);
			aiTeam.drawKeeper(g, camX, camY);
		}
	}

	/**
	 * Paint overlay, including clock and scorecard.
	 */
	public void paintOverlay(Graphics g) {
		// The bottom goal uses a 132 x 62 window of goalImage, drawn 132 px left of its clip, so
		// it shows the part that starts 132 px into the image.
		int m = getWidth() >> 1;
		g.setClip(322 - camX, 1004 - camY, 132, 62);
		g.drawImage(goalImage, 190 - camX, 1004 - camY, 20);
		g.setClip(0, 0, getWidth(), getHeight());
		// l is the pixel width of the score text, and the left badge frame is placed l + 84 px
		// from the right edge.
		int l = MainMidlet.textWidth(new StringBuffer().append(team.getGoals()).append(" - ")
				.append(aiTeam.getGoals()).toString());
		MainMidlet.drawText(g, getClockText(), 4, 4);
		g.setColor(0x000000);
		// The linked host swaps badges and score, so both devices show the client's squad first.
		if (linked && !client) {
			g.drawRect(getWidth() - l - 84, 3, 31, 21);
			g.drawRect(getWidth() - l - 83, 4, 29, 19);
			g.setClip(getWidth() - l - 82, 5, 28, 18);
			// Badges are 28 x 18 cells, four per row, in IMAGE_SMALL_FLAGS; team 5 is column 1, row
			// 1, so the image is drawn shifted by -28, -18.
			g.drawImage(MainMidlet.IMAGE_SMALL_FLAGS, getWidth() - l - 82 - aiTeam.getTeamIndex() % 4 * 28,
					5 - aiTeam.getTeamIndex() / 4 * 18, 20);
			g.setClip(0, 0, getWidth(), getHeight());
			g.drawRect(getWidth() - 36, 3, 31, 21);
			g.drawRect(getWidth() - 35, 4, 29, 19);
			g.setClip(getWidth() - 34, 5, 28, 18);
			g.drawImage(MainMidlet.IMAGE_SMALL_FLAGS, getWidth() - 34 - team.getTeamIndex() % 4 * 28,
					5 - team.getTeamIndex() / 4 * 18, 20);
			MainMidlet.drawText(g, new StringBuffer().append(aiTeam.getGoals()).append(" - ")
					.append(team.getGoals()).toString(), getWidth() - l - 44, 4);
		} else {
			g.drawRect(getWidth() - l - 84, 3, 31, 21);
			g.drawRect(getWidth() - l - 83, 4, 29, 19);
			g.setClip(getWidth() - l - 82, 5, 28, 18);
			g.drawImage(MainMidlet.IMAGE_SMALL_FLAGS, getWidth() - l - 82 - team.getTeamIndex() % 4 * 28,
					5 - team.getTeamIndex() / 4 * 18, 20);
			g.setClip(0, 0, getWidth(), getHeight());
			g.drawRect(getWidth() - 36, 3, 31, 21);
			g.drawRect(getWidth() - 35, 4, 29, 19);
			g.setClip(getWidth() - 34, 5, 28, 18);
			g.drawImage(MainMidlet.IMAGE_SMALL_FLAGS, getWidth() - 34 - aiTeam.getTeamIndex() % 4 * 28,
					5 - aiTeam.getTeamIndex() / 4 * 18, 20);
			MainMidlet.drawText(g, new StringBuffer().append(team.getGoals()).append(" - ")
					.append(aiTeam.getGoals()).toString(), getWidth() - l - 44, 4);
		}

		switch (gameState) {
			// No break: after the opponent-menu banner, the case falls into everything the playing
			// states draw.
			case STATE_OPPONENT_MENU_COMMAND:
				{
					int w = g.getFont().stringWidth(MainMidlet.getText(98));
					g.setColor(0x5f6666);
					g.fillRect((getWidth() >> 1) - (w >> 1) - 3, 20, w + 4, g.getFont().getHeight() + 2);
					g.setColor(0xbabdbd);
					g.drawRect((getWidth() >> 1) - (w >> 1) - 3, 20, w + 4, g.getFont().getHeight() + 2);
					g.setColor(0xffffff);
					g.drawString(MainMidlet.getText(98), m, 23, 17);
				}
			// The bare numbers are WAIT, PLAY, THROW_IN, GOAL_KICK, CORNER, FREE_KICK, PENALTY,
			// KICK_OFF, KEEPER_HAS_BALL, PENALTY_SHOOTOUT and CELEBRATION.
			case 2:
			case 3:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 16:
			case 18:
				// Draw selected unit name.
				g.drawImage(nameBanner, 4, getHeight() - 34, 20);
				// The banner names the player's selected unit, with a yellow block if isBooked and
				// the HUD cross if isInjured.
				g.drawString(team.getSelectedUnit().getLabel(), 10, getHeight() - 28, 20);
				if (team.getSelectedUnit().isBooked()) {
					g.setColor(0xffff00);
					g.fillRect(180, getHeight() - 16, 16, 10);
					g.setColor(0xffffff);
				}
				if (team.getSelectedUnit().isInjured()) {
					drawInjury(g, true, 180, getHeight() - 30);
				}
				// Draw kick power gauge.
				if ((gameState != STATE_WAIT || !aiTurn) && keyState == Canvas.FIRE) {
					g.setColor(0x000000);
					// Each power step reveals one seventh of powerBar's height from the bottom, so
					// power 7 shows it all, and 0 shows nothing.
					int h = powerBar.getHeight() / 7 * (linked ? power : tickCount);
					g.setClip(getWidth() - 42 - 96, getHeight() - 122 + (powerBar.getHeight() - h), 22, h);
					g.drawImage(powerBar, getWidth() - 43 - 96, getHeight() - 11, 36);
					g.setClip(0, 0, getWidth(), getHeight());
					g.drawRect(getWidth() - 44 - 96, getHeight() - 124, 24, 114);
					g.drawRect(getWidth() - 43 - 96, getHeight() - 123, 22, 112);
				}
				if (gameState == STATE_PENALTY_SHOOTOUT) {
					drawPenaltyBoard(g);
				} else if (gameState == STATE_CELEBRATION) {
					// Each clip is a different 58 or 60 px wide slice of celebrationImage, all
					// drawn from x 202. Each slice then falls at its own rowY.
					g.setClip(202, rowY0, 58, 38);
					g.drawImage(celebrationImage, 202, rowY0, 20);
					g.setClip(260, rowY1, 60, 38);
					g.drawImage(celebrationImage, 202, rowY1, 20);
					g.setClip(320, rowY2, 60, 38);
					g.drawImage(celebrationImage, 202, rowY2, 20);
					g.setClip(380, rowY3, 58, 38);
					g.drawImage(celebrationImage, 202, rowY3, 20);
				}
				break;
			// 4 is STATE_OUT_OF_PLAY, when the shootout board stays up between kicks.
			case 4:
				if (shootout) {
					drawPenaltyBoard(g);
				}
				break;
			// 17 is STATE_SUBSTITUTION. The box names the squad and both players; showAiName picks
			// which squad's name.
			case 17:
				g.setColor(0x5f6666);
				g.fillRect((getWidth() >> 1) - 80, 76, 160, 110);
				g.setColor(0xbabdbd);
				// Draw inner border.
				g.drawRect((getWidth() >> 1) - 80, 76, 160, 110);
				// Draw outer border.
				g.drawRect((getWidth() >> 1) - 81, 75, 162, 112);
				g.setColor(0xffffff);
				g.drawString(showAiName ? aiTeam.getName() : team.getName(), m, 80, 17);
				g.drawString(MainMidlet.getText(51), m, 106, 17);
				g.drawString(new StringBuffer().append(MainMidlet.getText(61))
						.append(": ").append(playerOff).toString(), m, 132, 17);
				g.drawString(new StringBuffer().append(MainMidlet.getText(62))
						.append(": ").append(playerOn).toString(), m, 158, 17);
				break;
			default:
				break;
		}
		// The banner is hidden during substitutions and the opponent menu. The goal message (text
		// 5) appears only during shootouts; otherwise the keepers are redrawn instead.
		String s = message;
		if (s != null && s.length() > 0
				&& gameState != STATE_SUBSTITUTION && gameState != STATE_OPPONENT_MENU_COMMAND
				&& (!s.equals(MainMidlet.getText(5)) || shootout)) {
			l = g.getFont().stringWidth(s);
			g.setColor(0x5f6666);
			g.fillRect((getWidth() >> 1) - (l >> 1) - 4, 19, l + 8, g.getFont().getHeight() + 5);
			g.setColor(0xbabdbd);
			g.drawRect((getWidth() >> 1) - (l >> 1) - 4, 19, l + 8, g.getFont().getHeight() + 5);
			g.drawRect((getWidth() >> 1) - (l >> 1) - 5, 18, l + 10, g.getFont().getHeight() + 7);
			g.setColor(0xffffff);
			g.drawString(s, m, 23, 17);
		}
	}

	/**
	 * Get a game state name as a string object.
	 *
	 * @return Returns the state name as string
	 */
	private String stateName(int type) {
		// Labels only: the network helpers take these strings but do not write them to the stream.
		switch (type) {
			case STATE_INIT:
				return "INIT";
			case STATE_PAUSE:
				return "PAUSE";
			case STATE_WAIT:
				return "WAIT";
			case STATE_PLAY:
				return "PLAY";
			case STATE_OUT_OF_PLAY:
				return "OUT_OF_PLAY";
			case STATE_HALF_TIME:
				return "HALF_TIME";
			case STATE_FULL_TIME:
				return "FULL_TIME";
			case STATE_THROW_IN:
				return "THROW_IN";
			case STATE_GOAL_KICK:
				return "GOAL_KICK";
			case STATE_CORNER:
				return "CORNER";
			case STATE_FREE_KICK:
				return "FREE_KICK";
			case STATE_PENALTY:
				return "PENALTY";
			case STATE_KICK_OFF:
				return "KICK_OFF";
			case STATE_KEEPER_HAS_BALL:
				return "KEEPER_HAS_BALL";
			case STATE_AWARD_CARD:
				return "AWARD_CARD";
			case STATE_SHOW_INJURY:
				return "SHOW_INJURY";
			case STATE_PENALTY_SHOOTOUT:
				return "PENALTY_SHOOTOUT";
			case STATE_SUBSTITUTION:
				return "SUBSTITUTION";
			case STATE_CELEBRATION:
				return "CELEBRATION";
			case STATE_LINK_LOST:
				return "LINK_LOST";
			case STATE_MENU_COMMAND:
				return "MENU_COMMAND";
			case STATE_OPPONENT_MENU_COMMAND:
				return "OPPONENT_MENU_COMMAND";
			default:
				return Integer.toString(gameState);
		}
	}

	/**
	 * Draw penalty shoot-out display.
	 */
	private void drawPenaltyBoard(Graphics g) {
		// In sudden death the clip keeps only the flags and the first kick column, from x 160 to
		// 280, since only slot 0 is used.
		if (suddenDeath) {
			g.setClip(160, 52, 120, 104);
		}
		g.setColor(0xffffff);
		g.fillRect(163, 54, 315, 100);

		g.setColor(0x000000);
		g.drawRect(163, 54, 315, 100);
		g.drawRect(162, 53, 317, 102);
		g.fillRect(163, 104, 315, 2);
		// Five 50 px columns. Completed pairs show both marks; with an odd roundIndex the home
		// mark of the pair in progress also shows. Example: roundIndex 5 fills columns 0 and 1 and
		// shows the home mark in column 2.
		for (int idx = 0; idx < 5; idx++) {
			g.fillRect(228 + 50 * idx, 54, 2, 100);
			if (idx < roundIndex / 2) {
				drawPenaltyMark(g, awayKicks[idx], 243 + 50 * idx, 120);
				drawPenaltyMark(g, homeKicks[idx], 243 + 50 * idx, 68);
			} else if (roundIndex % 2 == 1 && idx == roundIndex / 2) {
				drawPenaltyMark(g, homeKicks[idx], 243 + 50 * idx, 68);
			}
		}
		g.setClip(0, 0, getWidth(), getHeight());
		g.drawRect(166, 60, 59, 39);
		g.drawRect(167, 61, 57, 37);
		g.setClip(168, 62, 56, 36);
		// IMAGE_LARGE_FLAGS holds 56 x 36 badge cells, four per row. The image is shifted so the
		// clip shows the squad's cell.
		g.drawImage(MainMidlet.IMAGE_LARGE_FLAGS, 168 - team.getTeamIndex() % 4 * 56, 62 - team.getTeamIndex() / 4 * 36, 20);
		g.setClip(0, 0, getWidth(), getHeight());
		g.drawRect(166, 110, 59, 39);
		g.drawRect(167, 111, 57, 37);
		g.setClip(168, 112, 56, 36);
		g.drawImage(MainMidlet.IMAGE_LARGE_FLAGS, 168 - aiTeam.getTeamIndex() % 4 * 56, 112 - aiTeam.getTeamIndex() / 4 * 36, 20);
		g.setClip(0, 0, getWidth(), getHeight());
	}

	/**
	 * Show a failed/scored penalty kick on the penalty shootout board.
	 *
	 * @param scored Determines if the goal was scored or not
	 * @param x      Current X coordinate for drawing
	 * @param y      Current Y coordinate for drawing
	 */
	private void drawPenaltyMark(Graphics g, boolean scored, int x, int y) {
		// A scored kick is a two-pixel tick in a 20 x 21 box; a miss is a two-pixel cross in the
		// same box.
		g.setColor(0x000000);
		if (scored) {
			g.drawLine(x, y + 15, x + 5, y + 20);
			g.drawLine(x, y + 16, x + 5, y + 21);
			g.drawLine(x + 5, y + 20, x + 20, y);
			g.drawLine(x + 5, y + 21, x + 20, y + 1);
		} else {
			g.drawLine(x, y, x + 20, y + 20);
			g.drawLine(x, y + 1, x + 20, y + 21);
			g.drawLine(x, y + 20, x + 20, y);
			g.drawLine(x, y + 21, x + 20, y + 1);
		}
	}

	/**
	 * Keep track of shootout goals made.
	 *
	 * @param scored The goal status
	 */
	private void recordPenalty(boolean scored) {
		// Even roundIndex values are home kicks (index 1), which matches setupPenalty setting
		// aiTurn on odd values.
		int index = roundIndex % 2 == 0 ? 1 : 0;
		if (!suddenDeath) {
			if (index != 0) {
				homeKicks[roundIndex / 2] = scored;
			} else {
				awayKicks[roundIndex / 2] = scored;
			}
			// Unfilled slots are still false, so these totals count only the kicks taken so far.
			int homeGoals = 0;
			int awayGoals = 0;
			for (int idx = 0; idx < homeKicks.length; idx++) {
				if (homeKicks[idx]) {
					homeGoals++;
				}
				if (awayKicks[idx]) {
					awayGoals++;
				}
			}
			roundIndex++;
			// After ten kicks the winner is credited one extra goal through addGoal, with a null
			// scorer, so the final score names a winner.
			if (roundIndex == 10) {
				if (homeGoals != awayGoals) {
					if (homeGoals > awayGoals) {
						team.addGoal(minute, false, null);
					} else {
						aiTeam.addGoal(minute, false, null);
					}
					tickCount = 0;
					gameState = STATE_OUT_OF_PLAY;
					nextState = STATE_FULL_TIME;
					message = MainMidlet.getText(3);
					return;
				}
				// Go for sudden death if both teams have equal amount of goals.
				suddenDeath = true;
				awayKicks[0] = homeKicks[0] = false;
				roundIndex = 0;
			} else if (homeGoals < awayGoals) {
				// Home kicks still to come: after roundIndex 6 home has taken 3, so 5 - 3 = 2
				// remain; after 7 it has taken 4, so 4 - 3 = 1 remains.
				int homeKicksLeft = roundIndex % 2 == 0 ? 5 - roundIndex / 2 : 4 - roundIndex / 2;
				// If the away lead exceeds the home kicks left, home cannot catch up and the
				// series ends early.
				if (awayGoals - homeGoals > homeKicksLeft) {
					aiTeam.addGoal(minute, false, null);
					tickCount = 0;
					gameState = STATE_OUT_OF_PLAY;
					nextState = STATE_FULL_TIME;
					message = MainMidlet.getText(3);
					return;
				}
			} else if (homeGoals - awayGoals > 5 - roundIndex / 2) {
				team.addGoal(minute, false, null);
				tickCount = 0;
				gameState = STATE_OUT_OF_PLAY;
				nextState = STATE_FULL_TIME;
				message = MainMidlet.getText(3);
				return;
			}
		} else {
			// Sudden death plays one pair at a time in slot 0, and is decided when a pair differs.
			if (index != 0) {
				homeKicks[0] = scored;
			} else {
				awayKicks[0] = scored;
			}
			roundIndex++;
			if (roundIndex == 2) {
				if (homeKicks[0] != awayKicks[0]) {
					if (homeKicks[0]) {
						team.addGoal(minute, false, null);
					} else {
						aiTeam.addGoal(minute, false, null);
					}
					tickCount = 0;
					gameState = STATE_OUT_OF_PLAY;
					nextState = STATE_FULL_TIME;
					message = MainMidlet.getText(3);
					return;
				}
				// Repeat kicks till there is a clear winner.
				awayKicks[0] = homeKicks[0] = false;
				roundIndex = 0;
			}
		}
		// Otherwise the next kick follows after the 15-tick OUT_OF_PLAY pause.
		tickCount = 0;
		gameState = STATE_OUT_OF_PLAY;
		nextState = STATE_PENALTY_SHOOTOUT;
		// Text 76 opens each sudden-death pair; otherwise text 5 shows for a goal and text 75 for
		// a miss.
		if (suddenDeath && roundIndex == 0) {
			message = MainMidlet.getText(76);
		} else {
			message = MainMidlet.getText(scored ? 5 : 75);
		}
	}

	/**
	 * Draws a cross indicator, either in the HUD or above a unit.
	 *
	 * @param inHud   Draw the HUD variant when true
	 * @param x       Current X coordinate for drawing
	 * @param y       Current Y coordinate for drawing
	 */
	private void drawInjury(Graphics g, boolean inHud, int x, int y) {
		// The HUD variant is a 16 x 10 white block with a red cross. The in-field variant is an 8
		// x 8 cross offset 18, 40 from the unit's top-left.
		if (inHud) {
			g.setColor(0xffffff);
			g.fillRect(x, y, 16, 10);
			g.setColor(0xff0000);
			g.fillRect(x, y + 4, 16, 2);
			g.fillRect(x + 7, y, 2, 10);
		} else {
			g.setColor(0xffffff);
			g.fillRect(x + 18, y + 40, 8, 8);
			g.setColor(0xff0000);
			g.fillRect(x + 21, y + 41, 2, 6);
			g.fillRect(x + 19, y + 43, 6, 2);
		}
	}

	/**
	 * Generate the clock text display.
	 *
	 * @return Returns clock display string
	 */
	private String getClockText() {
		// Minutes come from the minute field and seconds from clockTicks * 3 mod 60. With
		// matchDuration 90000 a minute is 20 ticks, so the seconds run 00 to 57 in steps of 3.
		String clockDisplay = new String();
		clockDisplay = new StringBuffer().append(clockDisplay)
				.append(minute < 10 ? "0" : "").append(Integer.toString(minute)).toString();
		clockDisplay = new StringBuffer().append(clockDisplay).append(" : ").toString();
		clockDisplay = new StringBuffer().append(clockDisplay)
				.append(clockTicks * 3 % 60 < 10 ? "0" : "").append(
						Integer.toString(clockTicks * 3 % 60)).toString();
		return clockDisplay;
	}

	/**
	 * Timer handler.
	 */
	public synchronized void tick() {
		// Offline timer step, synchronized with tickSynced and the other synchronized members.
		// Each case advances one state; the early returns for fouls and keeper catches skip the
		// repaint for that tick.
		switch (gameState) {
			case STATE_WAIT:
				// The AI takes its restart after 10 ticks (1 s). The setup methods stored the
				// restart type in previousState, which getAiKickPower reads.
				if (++tickCount == 10) {
					// The kick-off whistle sound plays only when the stored restart type is
					// STATE_KICK_OFF.
					if (previousState == STATE_KICK_OFF) {
						midlet.playSound(1);
					}
					performKick(true);
					gameState = STATE_PLAY;
				}
				break;
			case STATE_PLAY: {
				idleTicks++;
				// Update game clock.
				if (!shootout && ++clockTicks * 100 >= matchDuration / 45) {
					clockTicks = 0;
					// Periods end at 45 and 90. With knockout and a level score they also end at
					// 105 and 120 in extra time; halfTimeDone is cleared at 90 so that the 105
					// break can fire.
					if (++minute >= 45 && !overtime && !halfTimeDone) {
						tickCount = 0;
						gameState = STATE_HALF_TIME;
						nextState = STATE_KICK_OFF;
						halfTimeDone = true;
						message = MainMidlet.getText(2);
						break;
					}
					// At 90 minutes a level knockout match goes to an extra-time break instead of
					// full time.
					if (minute >= 90 && !overtime) {
						tickCount = 0;
						gameState = STATE_OUT_OF_PLAY;
						if (knockout && aiTeam.getGoals() == team.getGoals()) {
							overtime = true;
							halfTimeDone = false;
							gameState = STATE_HALF_TIME;
							nextState = STATE_KICK_OFF;
							message = MainMidlet.getText(53);
							break;
						}
						nextState = STATE_FULL_TIME;
						message = MainMidlet.getText(3);
						break;
					}
					if (minute >= 105 && overtime && !halfTimeDone) {
						tickCount = 0;
						gameState = STATE_HALF_TIME;
						nextState = STATE_KICK_OFF;
						halfTimeDone = true;
						message = MainMidlet.getText(2);
						break;
					}
					// At 120 minutes a level knockout match sets up a shootout, with home kicking
					// first.
					if (minute >= 120) {
						// Match must continue to shoot-out if score is tied.
						if (knockout && aiTeam.getGoals() == team.getGoals()) {
							tickCount = 0;
							gameState = STATE_OUT_OF_PLAY;
							aiTurn = false;
							nextState = STATE_PENALTY_SHOOTOUT;
							message = MainMidlet.getText(54);
							roundIndex = 0;
							break;
						}
						nextState = STATE_FULL_TIME;
						message = MainMidlet.getText(3);
						break;
					}
				}
				// Time-step all teams.
				team.tick(getBallX(), getBallY(), camX, camY, 0, 0, aiTeam.getSelectedUnit().hasBall());
				aiTeam.tick(getBallX(), getBallY(), camX, camY, team.getSelectedUnit().getSpriteCenterX(), team
						.getSelectedUnit().getSpriteCenterY(), team.getSelectedUnit().hasBall());
				// Selected units move only when they are not in slot 0 and their squad's AI state
				// is not 3. A shootout freezes them.
				if (!shootout && team.getSelectedUnit().getSlot() != 0 && team.getAiState() != 3) {
					team.getSelectedUnit().update();
				}
				if (!shootout && aiTeam.getSelectedUnit().getSlot() != 0 && aiTeam.getAiState() != 3) {
					aiTeam.getSelectedUnit().update();
				}
				// In AI state 4 the holder turns toward its attack direction when within 20 px of
				// a touchline; otherwise it steers at the home selected unit. The state then
				// returns to 0.
				if (aiTeam.getAiState() == 4) {
					if (aiTeam.getSelectedUnit().getSpriteCenterX() < 20) {
						aiTeam.getSelectedUnit().setHeading(aiTeam.getSide());
					} else if (aiTeam.getSelectedUnit().getSpriteCenterX() > getFieldWidth() - 20) {
						aiTeam.getSelectedUnit().setHeading(aiTeam.getSide());
					} else {
						aiTeam.getSelectedUnit().steerTowards(
								team.getSelectedUnit().getSpriteCenterX(),
								team.getSelectedUnit().getSpriteCenterY(),
								Math.abs(random.nextInt()));
					}
					aiTeam.setAiState(0);
				} else if (aiTeam.getAiState() == 1 || aiTeam.getAiState() == 2) {
					performKick(true);
					aiTeam.setAiState(0);
				}
				// The step is 100 / 1000, a tenth of a second in fixed point, which is one tick.
				updateBall(MainMidlet.fixedDiv(MainMidlet.toFixed(100), MainMidlet.toFixed(1000)));
				// A held ball follows its holder's draw point.
				if (team.getSelectedUnit().hasBall()) {
					setBallX(team.getSelectedUnit().getDrawX());
					setBallY(team.getSelectedUnit().getDrawY());
				} else if (aiTeam.getSelectedUnit().hasBall()) {
					setBallX(aiTeam.getSelectedUnit().getDrawX());
					setBallY(aiTeam.getSelectedUnit().getDrawY());
				}
				int x = getBallX();
				int y = getBallY();
				// A loose ball goes to the nearest home unit first. It needs to touch the ball at
				// height class below 2 (z 15 or less) with energy above 5, and a home pickup
				// clears the player's key and kick-effect states.
				if (!isBallHeld()) {
					Vehicle nearest = team.getNearestUnit(x, y);
					if (nearest.isHit(x, y) && heightClass(getBallZ()) < 2 && nearest.getEnergy() > 5) {
						team.selectNearest(x, y, true);
						team.getSelectedUnit().setHasBall(true);
						team.getSelectedUnit().setHeading(Vehicle.directionToAngle(team.getSide()));
						setBallHeld(true);
						effectState = 0;
						keyState = 0;
					} else if (aiTeam.getSelectedUnit().isHit(x, y)
							&& aiTeam.getSelectedUnit().getEnergy() > 5
							&& heightClass(getBallZ()) < 2) {
						aiTeam.getSelectedUnit().setHasBall(true);
						aiTeam.getSelectedUnit().setHeading(Vehicle.directionToAngle(aiTeam.getSide()));
						setBallHeld(true);
					}
				} else if (aiTeam.getSelectedUnit().hasBall()) {
					if (team.getSelectedUnit().getState() == 2) {
						if (team.getSelectedUnit().isHit(getBallX(), getBallY())) {
							team.getSelectedUnit().setHasBall(true);
							team.getSelectedUnit().setState(1);
							aiTeam.getSelectedUnit().setHasBall(false);
							aiTeam.getSelectedUnit().setState(0);
						} else if (team.getSelectedUnit().isHit(
								aiTeam.getSelectedUnit().getSpriteCenterX(),
								aiTeam.getSelectedUnit().getSpriteCenterY())
								&& random.nextInt() % 3 == 0) {
							midlet.vibrate();
							// aiTurn true hands the restart to the AI. isInGoalArea then chooses a
							// penalty or a free kick.
							aiTurn = true;
							if (isInGoalArea()) {
								tickCount = 0;
								gameState = STATE_OUT_OF_PLAY;
								nextState = STATE_PENALTY;
								message = MainMidlet.getText(17);
							} else {
								tickCount = 0;
								gameState = STATE_OUT_OF_PLAY;
								nextState = STATE_FREE_KICK;
								message = MainMidlet.getText(16);
							}
							// nextInt() % 10 == 5 needs a positive value ending in 5, about one
							// time in twenty; that is the sendOff branch, which sets redCard in
							// linked play. Otherwise book() follows about one time in three.
							// Neither applies once countSentOff() reaches 4 or to the unit in
							// slot 10.
							if (random.nextInt() % 10 == 5
									&& team.countSentOff() < 4
									&& team.getSelectedUnit().getSlot() != 10) {
								team.getSelectedUnit().sendOff();
								gameState = STATE_AWARD_CARD;
								team.getSelectedUnit().setState(0);
								aiTeam.getSelectedUnit().setState(0);
								// The offender is moved 60 px right and down from the fouled unit.
								// In the left half, refereeSide 6 starts the icon just off the
								// right screen edge moving left; refereeSide 2 starts it off the
								// left edge.
								team.getSelectedUnit().setX(aiTeam.getSelectedUnit().getScreenX() + 60);
								team.getSelectedUnit().setY(aiTeam.getSelectedUnit().getScreenY() + 60);
								refereeSide = team.getSelectedUnit().getSpriteCenterX() < getFieldWidth() >> 1 ? 6 : 2;
								refereeY = team.getSelectedUnit().getScreenY();
							} else if (random.nextInt() % 3 == 0
									&& team.countSentOff() < 4
									&& team.getSelectedUnit().getSlot() != 10) {
								team.getSelectedUnit().book();
								gameState = STATE_AWARD_CARD;
								team.getSelectedUnit().setState(0);
								aiTeam.getSelectedUnit().setState(0);
								team.getSelectedUnit().setX(aiTeam.getSelectedUnit().getScreenX() + 60);
								team.getSelectedUnit().setY(aiTeam.getSelectedUnit().getScreenY() + 60);
								refereeSide = team.getSelectedUnit().getSpriteCenterX() < getFieldWidth() >> 1 ? 6 : 2;
								refereeY = team.getSelectedUnit().getScreenY();
							}
							// The camera centres on the offender. The referee starts 10 px beyond
							// the right screen edge or 30 px left of the left edge, matching
							// refereeSide.
							camX = team.getSelectedUnit().getSpriteCenterX() - (getWidth() >> 1);
							camY = team.getSelectedUnit().getSpriteCenterY() - (getHeight() >> 1);
							refereeX = refereeSide == 6 ? camX + getWidth() + 10 : camX - 30;
							tickCount = 0;
							// A foul ends the tick here, without the repaint.
							return;
						}
					}
				} else if (aiTeam.getSelectedUnit().getState() == 2) {
					if (aiTeam.getSelectedUnit().isHit(getBallX(), getBallY())) {
						aiTeam.getSelectedUnit().setHasBall(true);
						aiTeam.getSelectedUnit().setState(1);
						team.getSelectedUnit().setHasBall(false);
						team.getSelectedUnit().setState(0);
						keyState = 0;
						effectState = 0;
					} else if (aiTeam.getSelectedUnit().isHit(
							team.getSelectedUnit().getSpriteCenterX(),
							team.getSelectedUnit().getSpriteCenterY())
							&& random.nextInt() % 3 == 0) {
						midlet.vibrate();
						aiTurn = false;
						if (isInGoalArea()) {
							tickCount = 0;
							gameState = STATE_OUT_OF_PLAY;
							nextState = STATE_PENALTY;
							message = MainMidlet.getText(17);
						} else {
							tickCount = 0;
							gameState = STATE_OUT_OF_PLAY;
							nextState = STATE_FREE_KICK;
							message = MainMidlet.getText(16);
						}
						if (random.nextInt() % 10 == 5
								&& aiTeam.countSentOff() < 4
								&& aiTeam.getSelectedUnit().getSlot() != 10) {
							aiTeam.getSelectedUnit().sendOff();
							gameState = STATE_AWARD_CARD;
							team.getSelectedUnit().setState(0);
							aiTeam.getSelectedUnit().setState(0);
							aiTeam.getSelectedUnit().setX(team.getSelectedUnit().getScreenX() + 60);
							aiTeam.getSelectedUnit().setY(team.getSelectedUnit().getScreenY() + 60);
							refereeSide = aiTeam.getSelectedUnit().getSpriteCenterX() < getFieldWidth() >> 1 ? 6 : 2;
							refereeY = aiTeam.getSelectedUnit().getScreenY();
						} else if (random.nextInt() % 3 == 0
								&& aiTeam.countSentOff() < 4
								&& aiTeam.getSelectedUnit().getSlot() != 10) {
							aiTeam.getSelectedUnit().book();
							gameState = STATE_AWARD_CARD;
							team.getSelectedUnit().setState(0);
							aiTeam.getSelectedUnit().setState(0);
							aiTeam.getSelectedUnit().setX(team.getSelectedUnit().getScreenX() + 60);
							aiTeam.getSelectedUnit().setY(team.getSelectedUnit().getScreenY() + 60);
							refereeSide = aiTeam.getSelectedUnit().getSpriteCenterX() < getFieldWidth() >> 1 ? 6 : 2;
							refereeY = aiTeam.getSelectedUnit().getScreenY();
						}
						camX = aiTeam.getSelectedUnit().getSpriteCenterX() - (getWidth() >> 1);
						camY = aiTeam.getSelectedUnit().getSpriteCenterY() - (getHeight() >> 1);
						refereeX = refereeSide == 6 ? camX + getWidth() + 10 : camX - 30;
						tickCount = 0;
						keyState = 0;
						effectState = 0;
						return;
					}
				}
				// Squad phases and activeSide follow possession; the home check runs second, so it
				// wins if both hold.
				if (aiTeam.getSelectedUnit().hasBall()) {
					aiTeam.setPhase(2);
					team.setPhase(1);
					activeSide = 1;
				}
				if (team.getSelectedUnit().hasBall()) {
					aiTeam.setPhase(1);
					team.setPhase(2);
					activeSide = 0;
				} else if (team.findNearestIndex(x, y) != team.getSelectedIndex() || team.getSelectedIndex() == 0) {
					team.selectNearest(x, y, true);
					team.getSelectedUnit().setState(0);
				}
				// Keeper play runs only while neither keeper holds the ball; the else branch below
				// turns a keeper's hold into STATE_KEEPER_HAS_BALL.
				if (!team.getKeeper().hasBall() && !aiTeam.getKeeper().hasBall()
						|| gameState == STATE_KEEPER_HAS_BALL) {
					// The ball is within 70 px of the home keeper in both axes. A touch is a
					// catch, or a save recorded as a miss in a shootout; otherwise the keeper
					// turns toward the ball unless the player's own kick (effect 1 or 3) is in
					// flight.
					if (Math.abs(x - team.getKeeper().getSpriteCenterX()) < 70
							&& Math.abs(y - team.getKeeper().getSpriteCenterY()) < 70
							&& !team.getSelectedUnit().hasBall()) {
						if (team.getKeeper().isHit(x, y)) {
							if (shootout) {
								recordPenalty(false);
							} else {
								team.selectUnit(0);
								team.getSelectedUnit().setHasBall(true);
								aiTeam.getSelectedUnit().setHasBall(false);
								team.getSelectedUnit().setHeading(Vehicle.directionToAngle(team.getSide()));
								setBallHeld(true);
								setBallX(team.getKeeper().getDrawX());
								setBallY(team.getKeeper().getDrawY());
								tickCount = 0;
								// A catch starts a keeper restart: pass target 2, marker on the
								// keeper, and targetInPlace false until aimPass settles it.
								this.passIndex = 2;
								gameState = STATE_KEEPER_HAS_BALL;
								activeSide = 0;
								targetInPlace = false;
								markerX = team.getSelectedUnit().getSpriteCenterX() - (aimMarkerImage.getWidth() >> 1);
								markerY = team.getSelectedUnit().getSpriteCenterY() - (aimMarkerImage.getHeight() >> 1);
								team.setPhase(2);
								aiTeam.setPhase(1);
							}
							return;
						}
						if (effectState != 1 && effectState != 3) {
							team.getKeeper().turnToward(x, y);
							team.getKeeper().update();
						}
					} else if (!team.getKeeper().reachedTarget()) {
						team.getKeeper().update();
					} else if (Math.abs(x - aiTeam.getKeeper().getSpriteCenterX()) < 70
							&& Math.abs(y - aiTeam.getKeeper().getSpriteCenterY()) < 70
							&& !aiTeam.getSelectedUnit().hasBall()) {
						if (aiTeam.getKeeper().isHit(x, y)) {
							if (shootout) {
								recordPenalty(false);
							} else {
								aiTeam.selectUnit(0);
								aiTeam.getSelectedUnit().setHasBall(true);
								team.getSelectedUnit().setHasBall(false);
								aiTeam.getSelectedUnit().setHeading(Vehicle.directionToAngle(aiTeam.getSide()));
								setBallHeld(true);
								setBallX(aiTeam.getKeeper().getDrawX());
								setBallY(aiTeam.getKeeper().getDrawY());
								tickCount = 0;
								gameState = STATE_KEEPER_HAS_BALL;
								activeSide = 1;
								team.setPhase(1);
								aiTeam.setPhase(2);
							}
							return;
						}
						if (effectState != 2) {
							aiTeam.getKeeper().turnToward(x, y);
							aiTeam.getKeeper().update();
						}
					} else if (!aiTeam.getKeeper().reachedTarget()) {
						aiTeam.getKeeper().update();
					}
					// The camera follows the ball every tick.
					camX = x - (getWidth() >> 1);
					camY = y - (getHeight() >> 1);
					if (x >= 0 && x <= getFieldWidth()) {
						// isNearBall tests an open 16 x 16 box around the ball. Near a post, at x
						// 326 and 448 on y 0 or x 324 and 448 on y 1024, the ball deflects.
						if (!isNearBall(326, 0) && !isNearBall(448, 0)) {
							if (!isNearBall(324, getFieldHeight()) && !isNearBall(448, getFieldHeight())) {
								// Crossing y 0 between the posts is a goal for the side-4 squad.
								// addGoal gets isActiveSide for the other squad, which is true
								// when the conceding side had the ball last.
								if (y < 0 && x > 326 && x < 448) {
									// A goal was scored.
									if (shootout) {
										recordPenalty(true);
									} else {
										tickCount = 0;
										gameState = STATE_OUT_OF_PLAY;
										nextState = STATE_CELEBRATION;
										message = MainMidlet.getText(5);
										if (team.getSide() == 4) {
											team.addGoal(minute, isActiveSide(false), aiTeam.getLastPlayer());
											aiTurn = true;
										} else {
											aiTeam.addGoal(minute, isActiveSide(true), team.getLastPlayer());
											aiTurn = false;
										}
										// In extra time a goal ends the match at once, with text
										// 52.
										if (overtime) {
											nextState = STATE_FULL_TIME;
											message = MainMidlet.getText(52);
										}
									}
								} else if (y > getFieldHeight() && x > 324 && x < 448) {
									if (shootout) {
										recordPenalty(true);
									} else {
										tickCount = 0;
										gameState = STATE_OUT_OF_PLAY;
										nextState = STATE_CELEBRATION;
										message = MainMidlet.getText(5);
										if (team.getSide() == 0) {
											team.addGoal(minute, isActiveSide(false), aiTeam.getLastPlayer());
											aiTurn = true;
										} else {
											aiTeam.addGoal(minute, isActiveSide(true), team.getLastPlayer());
											aiTurn = false;
										}
										if (overtime) {
											nextState = STATE_FULL_TIME;
											message = MainMidlet.getText(52);
										}
									}
								} else if (getBallY() < 0) {
									tickCount = 0;
									gameState = STATE_OUT_OF_PLAY;
									if (shootout) {
										recordPenalty(false);
									} else if (activeSide == 1 && aiTeam.getSide() == 0 || activeSide == 0 && team.getSide() == 0) {
										nextState = STATE_CORNER;
										message = MainMidlet.getText(21);
									} else {
										nextState = STATE_GOAL_KICK;
										message = MainMidlet.getText(6);
										this.passIndex = 2;
									}
								} else if (getBallY() > getFieldHeight()) {
									tickCount = 0;
									gameState = STATE_OUT_OF_PLAY;
									if (shootout) {
										recordPenalty(false);
									} else if (activeSide == 1 && aiTeam.getSide() == 4 || activeSide == 0 && team.getSide() == 4) {
										nextState = STATE_CORNER;
										message = MainMidlet.getText(21);
									} else {
										nextState = STATE_GOAL_KICK;
										message = MainMidlet.getText(6);
										this.passIndex = 2;
									}
								}
							} else {
								// The ball hit a post.
								midlet.vibrate();
								deflectBall();
								effectState = 0;
								keyState = 0;
							}
						} else {
							// The top posts deflect the ball too; in a shootout that counts as a
							// miss.
							midlet.vibrate();
							deflectBall();
							if (shootout) {
								recordPenalty(false);
							} else {
								effectState = 0;
								keyState = 0;
							}
						}
					} else {
						tickCount = 0;
						gameState = STATE_OUT_OF_PLAY;
						nextState = STATE_THROW_IN;
						message = MainMidlet.getText(4);
					}
					// Holding FIRE past 7 ticks kicks automatically at full power, so the gauge
					// cannot overrun.
					if (keyState == Canvas.FIRE && ++tickCount > 7) {
						performKick(false);
					}
					// A kick effect lasts ACTION_MS (13 ticks); while it is 3 the ball curves 5
					// degrees per tick toward the held key.
					if (effectState == 1 || effectState == 3 || effectState == 2) {
						if (++tickCount * TICK_MS >= ACTION_MS) {
							effectState = 0;
							keyState = 0;
						} else if (effectState == 3) {
							curveBall(keyState);
						}
					}
					// In a shootout a ball that is held or has stopped counts as a miss.
					if (shootout && (isBallHeld() || isBallStill())) {
						recordPenalty(false);
					}
					break;
				}
				// Reached when a keeper already holds the ball, so the keeper restart begins.
				gameState = STATE_KEEPER_HAS_BALL;
				this.passIndex = 2;
				tickCount = 0;
				return;
			}
			case STATE_OUT_OF_PLAY:
				// The stoppage lasts 15 ticks, or only 5 before a celebration; then the banner
				// clears and enterNextState runs the setup.
				if (++tickCount != 15 && (tickCount != 5 || nextState != STATE_CELEBRATION)) {
					break;
				}
				message = "";
				enterNextState();
				break;
			case STATE_HALF_TIME:
				// After 15 ticks both squads change ends before the kick-off setup.
				if (++tickCount == 15) {
					team.changeEnds();
					aiTeam.changeEnds();
					enterNextState();
					message = "";
				}
				break;
			// midlet.finishMatch runs on every tick spent in this state.
			case STATE_FULL_TIME:
				message = MainMidlet.getText(3);
				midlet.finishMatch();
				break;
			case STATE_THROW_IN:
			case STATE_CORNER:
			case STATE_FREE_KICK:
			case STATE_PENALTY:
				// The held arrow moves the marker each tick. FIRE held more than 7 ticks kicks at
				// full power and switches to PLAY.
				moveMarker();
				if (keyState == Canvas.FIRE && ++tickCount > 7) {
					gameState = STATE_PLAY;
					performKick(false);
				}
				break;
			case STATE_GOAL_KICK:
			case STATE_KEEPER_HAS_BALL:
				// aiTurn is recomputed from possession every tick in these states.
				aiTurn = aiTeam.getSelectedUnit().hasBall();
				team.moveUnits();
				aiTeam.moveUnits();
				if (aiTurn && ++tickCount == 15) {
					aiTeam.getKeeper().hasBall();
					// The AI kicks after 15 ticks with a heading of nextInt % 45 degrees, which
					// lies between -44 and 44, turned by 180 for side 0. The ball then moves once
					// in the same tick.
					int heading = MainMidlet.wrapAngle(MainMidlet.toFixed(random.nextInt() % 45));
					if (aiTeam.getSide() == 0) {
						heading += MainMidlet.wrapAngle(MainMidlet.toFixed(180));
					}
					aiTeam.getKeeper().setHeading(heading);
					gameState = STATE_PLAY;
					tickCount = 6;
					performKick(aiTurn);
					updateBall(MainMidlet.fixedDiv(MainMidlet.toFixed(100), MainMidlet.toFixed(1000)));
					break;
				}
				// The player aims with aimPass; FIRE held past 7 ticks passes at full power.
				if (!aiTurn) {
					aimPass();
					if (keyState == Canvas.FIRE && ++tickCount > 7) {
						performKick(false);
						gameState = STATE_PLAY;
					}
				}
				break;
			case STATE_AWARD_CARD:
				// The icon waits ACTION_MS (13 ticks), then slides 8 px per tick, alternating
				// frames 0 and 1. Within 48 px of the offender, refereePhase 1 shows the card and
				// its message.
				if (refereePhase == 0 && ++tickCount * TICK_MS > ACTION_MS) {
					if (refereeSide == 6) {
						refereeX -= 8;
					} else {
						refereeX += 8;
					}
					if (++refereeFrame > 1) {
						refereeFrame = 0;
					}
					if (aiTurn && Math.abs(refereeX - team.getSelectedUnit().getSpriteCenterX()) < 48) {
						refereePhase = 1;
						tickCount = 0;
						message = new StringBuffer().append(MainMidlet.getText(team
								.getSelectedUnit().isBooked() ? 55 : 56)).append(": ")
								.append(team.getSelectedUnit().getName()).toString();
						break;
					}
					if (!aiTurn && Math.abs(refereeX - aiTeam.getSelectedUnit().getSpriteCenterX()) < 48) {
						refereePhase = 1;
						tickCount = 0;
						message = new StringBuffer().append(MainMidlet.getText(aiTeam
								.getSelectedUnit().isBooked() ? 55 : 56)).append(": ")
								.append(aiTeam.getSelectedUnit().getName()).toString();
					}
					break;
				}
				// After 25 more ticks a sent-off unit hands control to unit 6. nextInt() % 5 == 1
				// holds only for positive values, about one time in ten; the fouled unit is then
				// injured for 1 or 2, shown as an injury state; otherwise the restart setup runs.
				if (++tickCount > 25) {
					if (aiTurn && team.getSelectedUnit().isSentOff()) {
						team.selectUnit(6);
					} else if (!aiTurn && aiTeam.getSelectedUnit().isSentOff()) {
						aiTeam.selectUnit(6);
					}
					if (random.nextInt() % 5 == 1) {
						gameState = STATE_SHOW_INJURY;
						if (aiTurn) {
							aiTeam.getSelectedUnit().injure(Math.abs(random.nextInt() % 2) + 1);
							camX = aiTeam.getSelectedUnit().getSpriteCenterX() - (getWidth() >> 1);
							camY = aiTeam.getSelectedUnit().getSpriteCenterY() - (getHeight() >> 1);
							message = new StringBuffer().append(MainMidlet.getText(57)).append(": ")
									.append(aiTeam.getSelectedUnit().getName()).toString();
						} else {
							team.getSelectedUnit().injure(Math.abs(random.nextInt() % 2) + 1);
							camX = team.getSelectedUnit().getSpriteCenterX() - (getWidth() >> 1);
							camY = team.getSelectedUnit().getSpriteCenterY() - (getHeight() >> 1);
							message = new StringBuffer().append(MainMidlet.getText(57)).append(": ")
									.append(team.getSelectedUnit().getName()).toString();
						}
					} else {
						enterNextState();
						message = "";
					}
					refereePhase = 0;
					tickCount = 0;
				}
				break;
			case STATE_SHOW_INJURY:
				// The injury notice lasts 25 ticks, then the pending restart begins.
				if (++tickCount > 25) {
					enterNextState();
					tickCount = 0;
					message = "";
				}
				break;
			case STATE_PENALTY_SHOOTOUT:
				// The shootout board stays up for 15 ticks unless FIRE skips it; then the next
				// penalty is set up.
				if (keyState != Canvas.FIRE && ++tickCount <= 15) {
					break;
				}
				keyState = 0;
				gameState = STATE_PENALTY;
				setupPenalty();
				break;
			case STATE_SUBSTITUTION:
				// The substitution notice lasts 25 ticks, then play returns to the saved state.
				if (++tickCount > 25) {
					gameState = returnState;
					tickCount = 0;
				}
				break;
			case STATE_CELEBRATION:
				if (aiTurn) {
					team.gatherAtScorer();
					camX = team.getSelectedUnit().getSpriteCenterX() - (getWidth() >> 1);
					camY = team.getSelectedUnit().getSpriteCenterY() - (getHeight() >> 1);
				} else {
					aiTeam.gatherAtScorer();
					camX = aiTeam.getSelectedUnit().getSpriteCenterX() - (getWidth() >> 1);
					camY = aiTeam.getSelectedUnit().getSpriteCenterY() - (getHeight() >> 1);
				}
				// Each slice falls until it passes 50, then loses 2 speed and restarts 3 times its
				// new speed above 50. Example: rowY0 reaches 52 on tick 12, restarts at 38 with
				// speed 4, next bounces to 44 with speed 2, then settles at 50 with speed 0.
				if ((rowY0 += rowSpeed0) > 50) {
					rowSpeed0 -= 2;
					rowY0 = 50 - rowSpeed0 * 3;
				}
				if ((rowY1 += rowSpeed1) > 50) {
					rowSpeed1 -= 2;
					rowY1 = 50 - rowSpeed1 * 3;
				}
				if ((rowY2 += rowSpeed2) > 50) {
					rowSpeed2 -= 2;
					rowY2 = 50 - rowSpeed2 * 3;
				}
				if ((rowY3 += rowSpeed3) > 50) {
					rowSpeed3 -= 2;
					rowY3 = 50 - rowSpeed3 * 3;
				}
				// After 50 ticks the celebration ends with a kick-off, which setupKickOff gives to
				// the side in aiTurn, the one that conceded.
				if (++tickCount > 50) {
					nextState = STATE_KICK_OFF;
					message = "";
					enterNextState();
				}
				break;
			default:
				break;
		}
		// The repaint is requested and serviced at once, so the frame matches this tick.
		requestRepaint();
		flushRepaints();
	}

	/**
	 * Synchronize match state between client and host in network mode.
	 */
	private void syncState() {
		// The client writes and the host reads. Values are matched by position only, so each write
		// on one device must line up with a read on the other in count, type and order, including
		// the state-dependent extras.
		if (linked) {
			if (client) {
				sendInt(gameState, false, "gState");
				sendInt(nextState, false, "nextState");
				sendInt(tickCount, false, "tickCount");
				// aiTurn is sent as the client sees it; the host inverts it on reading because its
				// squads are swapped.
				sendBool(aiTurn, false, "cpuKick");
				sendString(message, false, "output");
				sendBool(team.isAttacking(), false, "team.isAttack");
				sendBool(aiTeam.isAttacking(), false, "aiTeam.isAttack");
				// A goal tick (OUT_OF_PLAY toward CELEBRATION with tickCount 0) adds scores and
				// the flag passed to addGoal; a card adds red or yellow; keeper restarts send the
				// ball and pass target instead.
				if (gameState != STATE_KEEPER_HAS_BALL && gameState != STATE_GOAL_KICK) {
					// A goal was scored.
					if (gameState == STATE_OUT_OF_PLAY && nextState == STATE_CELEBRATION && tickCount == 0) {
						sendInt(team.getGoals(), false, "team goals");
						sendInt(aiTeam.getGoals(), false, "aiTeam goals");
						sendBool(isActiveSide(!aiTurn), false, "is own goal");
					} else if (gameState == STATE_AWARD_CARD) {
						sendBool(redCard, false, "is red card?");
					}
				} else {
					sendBool(targetInPlace, false, "isTargetInPlace");
					sendInt(getBallX(), false, "getBallX");
					sendInt(getBallY(), false, "getBallY");
					sendInt(getBallZ(), false, "getBallZ");
					sendInt(passIndex, false, "passIndex");
				}
				sendInt(team.getKeeper().getScreenX(), false, "keeper x");
				sendInt(team.getKeeper().getScreenY(), false, "keeper y");
				sendInt(aiTeam.getKeeper().getScreenX(), false, "ai keeper x");
				// Only the final write flushes, so the whole block leaves as one burst.
				sendInt(aiTeam.getKeeper().getScreenY(), true, "ai keeper y");
			} else {
				// The host takes the client's state, timing and message as its own.
				gameState = readInt("gState");
				nextState = readInt("nextState");
				tickCount = readInt("tickCount");
				aiTurn = !readBool("cpuKick");
				message = readString("output");
				aiTeam.setPhase(readBool("ai team style") ? 2 : 1);
				team.setPhase(readBool("team style") ? 2 : 1);
				if (gameState != STATE_KEEPER_HAS_BALL && gameState != STATE_GOAL_KICK) {
					// On a goal tick the host adopts both scores and records the scorer entry
					// without counting the goal again.
					if (gameState == STATE_OUT_OF_PLAY && nextState == STATE_CELEBRATION && tickCount == 0) {
						aiTeam.setGoals(readInt("aiteam goals"));
						team.setGoals(readInt("team goals"));
						boolean ownGoal = readBool("is own goal");
						if (aiTurn) {
							team.addScorer(minute, ownGoal, ownGoal ? aiTeam.getLastPlayer() : "");
						} else {
							aiTeam.addScorer(minute, ownGoal, ownGoal ? team.getLastPlayer() : "");
						}
					} else if (gameState == STATE_AWARD_CARD) {
						// On a card the host repeats the booking or sending off locally, with the
						// same offender placement and referee start as the client.
						refereePhase = 0;
						tickCount = 0;
						redCard = readBool("is red card");
						team.getSelectedUnit().setState(0);
						aiTeam.getSelectedUnit().setState(0);
						if (aiTurn) {
							if (redCard) {
								team.getSelectedUnit().sendOff();
							} else {
								team.getSelectedUnit().book();
							}
							team.getSelectedUnit().setX(aiTeam.getSelectedUnit().getScreenX() + 60);
							team.getSelectedUnit().setY(aiTeam.getSelectedUnit().getScreenY() + 60);
							refereeSide = team.getSelectedUnit().getSpriteCenterX() < getFieldWidth() >> 1 ? 6 : 2;
							refereeY = team.getSelectedUnit().getScreenY();
							camX = team.getSelectedUnit().getSpriteCenterX() - (getWidth() >> 1);
							camY = team.getSelectedUnit().getSpriteCenterY() - (getHeight() >> 1);
							refereeX = refereeSide == 6 ? camX + getWidth() + 10 : camX - 30;
						} else {
							if (redCard) {
								aiTeam.getSelectedUnit().sendOff();
							} else {
								aiTeam.getSelectedUnit().book();
							}
							aiTeam.getSelectedUnit().setX(team.getSelectedUnit().getScreenX() + 60);
							aiTeam.getSelectedUnit().setY(team.getSelectedUnit().getScreenY() + 60);
							refereeSide = aiTeam.getSelectedUnit().getSpriteCenterX() < getFieldWidth() >> 1 ? 6 : 2;
							refereeY = aiTeam.getSelectedUnit().getScreenY();
							camX = aiTeam.getSelectedUnit().getSpriteCenterX() - (getWidth() >> 1);
							camY = aiTeam.getSelectedUnit().getSpriteCenterY() - (getHeight() >> 1);
							refereeX = refereeSide == 6 ? camX + getWidth() + 10 : camX - 30;
						}
					}
				} else {
					targetInPlace = readBool("is target in place");
					setBallX(readInt("ball x"));
					setBallY(readInt("ball y"));
					setBallZ(readInt("ball z"));
					int receivedPass = readInt("passindex");
					// The received pass index is used only if it is a valid unit index for the
					// squad.
					if (receivedPass >= 0 && receivedPass < team.getUnitCount()) {
						passIndex = receivedPass;
					}
					// When the restart is this device's, unit 0 is selected and the marker centred
					// on it.
					if (!aiTurn) {
						team.selectUnit(0);
						markerX = team.getSelectedUnit().getSpriteCenterX() - (aimMarkerImage.getWidth() >> 1);
						markerY = team.getSelectedUnit().getSpriteCenterY() - (aimMarkerImage.getHeight() >> 1);
					}
				}
				aiTeam.getKeeper().setX(readInt("ai keeper x"));
				aiTeam.getKeeper().setY(readInt("ai keeper y"));
				team.getKeeper().setX(readInt("keeper x"));
				team.getKeeper().setY(readInt("keeper y"));
			}
		}
	}

	/**
	 * Watch the network link while a networked match runs.
	 */
	public void run() {
		// Linked watchdog, about every 100 ms until stopTimers clears worker.
		while (worker != null) {
			if (gameState == STATE_LINK_LOST) {
				// After 30 loops in STATE_LINK_LOST, about 3 seconds, the match ends.
				if (++tickCount == 30) {
					midlet.finishMatch();
				}
			} else if (!isLinkAlive() && gameState == STATE_PLAY) {
				gameState = STATE_LINK_LOST;
				message = MainMidlet.getText(97);
				tickCount = 0;
				requestRepaint();
			}
			try {
				// sleep is Thread's static method, called through the instance.
				worker.sleep(100);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Check if the link is alive.
	 */
	public boolean isLinkAlive() {
		// True if a synced tick ran within the last 3000 ms.
		return System.currentTimeMillis() - lastActivity < 3000;
	}

	/**
	 * Resume a networked match and send packets to remote side.
	 */
	public void resume() {
		// Restores the paused state and sends a flushed false, then waits for one boolean from the
		// peer. It then sends the state and formation; the formation write flushes them, for the
		// peer waiting in STATE_OPPONENT_MENU_COMMAND.
		lastActivity = System.currentTimeMillis();
		gameState = stateBeforePause;
		sendBool(false, true, "unpause 1");
		readBool("unpause read");
		sendInt(gameState, false, "unpause gState");
		sendInt(team.getFormation(), true, "formation");
	}

	/**
	 * Timer handler for network games.
	 */
	public synchronized void tickSynced() {
		// Each synced tick refreshes lastActivity. The pause flags are swapped first; the read
		// blocks until the peer's flag arrives, which keeps both devices stepping together.
		lastActivity = System.currentTimeMillis();
		boolean kicked = false;
		// Both flags are copied at entry, so a key handled during the exchange affects the next
		// tick.
		boolean pausing = this.pauseRequested;
		boolean flag = resumeFlag;
		sendBool(pausing, true, "user softkey pressed");
		// If the peer paused, this side waits in STATE_OPPONENT_MENU_COMMAND and does nothing else
		// this tick.
		if (readBool("soft key pressed")) {
			stateBeforePause = gameState;
			gameState = STATE_OPPONENT_MENU_COMMAND;
			requestRepaint();
			return;
		}
		// Am I pausing the game?
		if (pausing) {
			stateBeforePause = gameState;
			hide();
			midlet.pauseMatch();
			this.pauseRequested = false;
			return;
		}
		switch (gameState) {
			// The side that kicks off sends its state each tick, and FIRE (readyToPlay) turns it
			// into PLAY; the other side waits in WAIT, reading one int per tick.
			case STATE_PAUSE:
			case STATE_KICK_OFF:
				if (!aiTurn) {
					if (readyToPlay) {
						gameState = STATE_PLAY;
					}
					sendInt(gameState, true, new StringBuffer().append("gState from ")
							.append(stateName(gameState)).toString());
				}
				break;
			case STATE_WAIT:
				// One int is read per tick; any value other than STATE_PLAY leaves this side
				// waiting.
				if (readInt("waiting for opponent from WAIT") == STATE_PLAY) {
					lastActivity = System.currentTimeMillis();
					gameState = STATE_PLAY;
					message = "";
				}
				break;
			case STATE_PLAY: {
				idleTicks++;
				// Update game clock.
				if (!shootout && ++clockTicks * 100 >= matchDuration / 45) {
					clockTicks = 0;
					if (++minute >= 45 && !overtime && !halfTimeDone) {
						tickCount = 0;
						gameState = STATE_HALF_TIME;
						nextState = STATE_KICK_OFF;
						halfTimeDone = true;
						message = MainMidlet.getText(2);
						kicked = true;
					} else if (minute >= 90 && !overtime) {
						tickCount = 0;
						gameState = STATE_OUT_OF_PLAY;
						if (knockout && aiTeam.getGoals() == team.getGoals()) {
							overtime = true;
							halfTimeDone = false;
							gameState = STATE_HALF_TIME;
							nextState = STATE_KICK_OFF;
							kicked = true;
							message = MainMidlet.getText(53);
						} else {
							nextState = STATE_FULL_TIME;
							message = MainMidlet.getText(3);
							kicked = true;
						}
					} else if (minute >= 105 && overtime && !halfTimeDone) {
						tickCount = 0;
						gameState = STATE_HALF_TIME;
						nextState = STATE_KICK_OFF;
						halfTimeDone = true;
						message = MainMidlet.getText(2);
						kicked = true;
					} else if (minute >= 120) {
						// Match must continue to shoot-out if score is tied.
						if (knockout && aiTeam.getGoals() == team.getGoals()) {
							tickCount = 0;
							gameState = STATE_OUT_OF_PLAY;
							aiTurn = false;
							nextState = STATE_PENALTY_SHOOTOUT;
							message = MainMidlet.getText(54);
							roundIndex = 0;
						} else {
							nextState = STATE_FULL_TIME;
							message = MainMidlet.getText(3);
						}
						kicked = true;
					}
				}
				team.tick(getBallX(), getBallY(), camX, camY, 0, 0, aiTeam.getSelectedUnit().hasBall());
				aiTeam.tick(getBallX(), getBallY(), camX, camY, team.getSelectedUnit().getSpriteCenterX(),
						team.getSelectedUnit().getSpriteCenterY(), team.getSelectedUnit().hasBall());
				// Exchange the active units with the opponent.
				sendInt(team.getSelectedIndex(), false, "active player index");
				sendInt(team.getSelectedUnit().getPixelX(), false, "active player x");
				sendInt(team.getSelectedUnit().getPixelY(), false, "active player y");
				sendInt(team.getSelectedUnit().getHeading(), false, "active player angle");
				sendInt(team.getSelectedUnit().getState(), false, "active player current action");
				sendInt(team.getSelectedUnit().getSpriteIndex(), true, "active player frame");
				int activeIndex = readInt("ai active player");
				// The received index is used only when it is a valid unit index for aiTeam.
				if (activeIndex >= 0 && activeIndex < aiTeam.getUnitCount()) {
					aiTeam.selectUnit(activeIndex);
				}
				aiTeam.getSelectedUnit().setPixelX(readInt("ai active player x"));
				aiTeam.getSelectedUnit().setPixelY(readInt("ai active player y"));
				aiTeam.getSelectedUnit().setHeading(readInt("ai active player angle"));
				aiTeam.getSelectedUnit().setState(readInt("ai active player action"));
				aiTeam.getSelectedUnit().setAnimFrame(readInt("ai active player frame"));
				// The client plays any kick the host stored, as an AI kick with the host's power;
				// the host sends its stored kick and then clears it.
				if (client) {
					clientTicks++;
					if (readBool("opponent kicked ball?")) {
						power = readInt("kickPower");
						performKick(true);
						kicked = true;
					}
				} else {
					sendBool(opponentKicked, true, "opponent kicked ball");
					if (opponentKicked) {
						sendInt(savedKickPower, true, "ballKickPower");
						opponentKicked = false;
					}
				}
				// Only the home selected unit is moved here; the opponent's comes over the link.
				if (team.getSelectedUnit().getSlot() != 0 && team.getAiState() != 3) {
					team.getSelectedUnit().update();
				}
				updateBall(MainMidlet.fixedDiv(MainMidlet.toFixed(100), MainMidlet.toFixed(1000)));
				if (team.getSelectedUnit().hasBall()) {
					setBallX(team.getSelectedUnit().getDrawX());
					setBallY(team.getSelectedUnit().getDrawY());
				} else if (aiTeam.getSelectedUnit().hasBall()) {
					setBallX(aiTeam.getSelectedUnit().getDrawX());
					setBallY(aiTeam.getSelectedUnit().getDrawY());
				}
				int x = getBallX();
				int y = getBallY();
				// Only the client judges pickups and challenges, and not on a tick when a kick
				// just came in. clientTicks above 3 stops the kicker from regaining the ball at
				// once.
				if (client && !kicked) {
					if (!isBallHeld()) {
						if (team.getNearestUnit(x, y).isHit(x, y) && heightClass(getBallZ()) < 2 && clientTicks > 3) {
							team.selectNearest(x, y, true);
							team.getSelectedUnit().setHasBall(true);
							team.getSelectedUnit().setHeading(Vehicle.directionToAngle(team.getSide()));
							setBallHeld(true);
							effectState = 0;
							keyState = 0;
						} else if (aiTeam.getSelectedUnit().isHit(x, y)
								&& heightClass(getBallZ()) < 2 && clientTicks > 3) {
							aiTeam.getSelectedUnit().setHasBall(true);
							aiTeam.getSelectedUnit().setHeading(Vehicle.directionToAngle(aiTeam.getSide()));
							setBallHeld(true);
						}
					} else if (aiTeam.getSelectedUnit().hasBall()) {
						if (team.getSelectedUnit().getState() == 2) {
							if (team.getSelectedUnit().isHit(getBallX(), getBallY())) {
								team.getSelectedUnit().setHasBall(true);
								team.getSelectedUnit().setState(1);
								aiTeam.getSelectedUnit().setHasBall(false);
								aiTeam.getSelectedUnit().setState(0);
							} else if (team.getSelectedUnit().isHit(aiTeam.getSelectedUnit().getSpriteCenterX(),
									aiTeam.getSelectedUnit().getSpriteCenterY()) && random.nextInt() % 3 == 0) {
								midlet.vibrate();
								aiTurn = true;
								tickCount = 0;
								if (isInGoalArea()) {
									gameState = STATE_OUT_OF_PLAY;
									nextState = STATE_PENALTY;
									message = MainMidlet.getText(17);
								} else {
									gameState = STATE_OUT_OF_PLAY;
									nextState = STATE_FREE_KICK;
									message = MainMidlet.getText(16);
								}
								if (random.nextInt() % 10 == 5 && team.countSentOff() < 4
										&& team.getSelectedUnit().getSlot() != 10) {
									team.getSelectedUnit().sendOff();
									// In linked play redCard is set so the host can repeat the
									// card; a booking also sets it when the unit ends up sent off.
									this.redCard = true;
									gameState = STATE_AWARD_CARD;
									team.getSelectedUnit().setState(0);
									aiTeam.getSelectedUnit().setState(0);
									team.getSelectedUnit().setX(aiTeam.getSelectedUnit().getScreenX() + 60);
									team.getSelectedUnit().setY(aiTeam.getSelectedUnit().getScreenY() + 60);
									refereeSide = team.getSelectedUnit().getSpriteCenterX() < getFieldWidth() >> 1 ? 6 : 2;
									refereeY = team.getSelectedUnit().getScreenY();
								} else if (random.nextInt() % 3 == 0 && team.countSentOff() < 4
										&& team.getSelectedUnit().getSlot() != 10) {
									team.getSelectedUnit().book();
									this.redCard = team.getSelectedUnit().isSentOff();
									gameState = STATE_AWARD_CARD;
									team.getSelectedUnit().setState(0);
									aiTeam.getSelectedUnit().setState(0);
									team.getSelectedUnit().setX(aiTeam.getSelectedUnit().getScreenX() + 60);
									team.getSelectedUnit().setY(aiTeam.getSelectedUnit().getScreenY() + 60);
									refereeSide = team.getSelectedUnit().getSpriteCenterX() < getFieldWidth() >> 1 ? 6 : 2;
									refereeY = team.getSelectedUnit().getScreenY();
								}
								camX = team.getSelectedUnit().getSpriteCenterX() - (getWidth() >> 1);
								camY = team.getSelectedUnit().getSpriteCenterY() - (getHeight() >> 1);
								refereeX = refereeSide == 6 ? camX + getWidth() + 10 : camX - 30;
								tickCount = 0;
								kicked = true;
							}
						}
					} else if (aiTeam.getSelectedUnit().getState() == 2) {
						if (aiTeam.getSelectedUnit().isHit(getBallX(), getBallY())) {
							aiTeam.getSelectedUnit().setHasBall(true);
							aiTeam.getSelectedUnit().setState(1);
							team.getSelectedUnit().setHasBall(false);
							team.getSelectedUnit().setState(0);
							keyState = 0;
							effectState = 0;
						} else if (aiTeam.getSelectedUnit().isHit(team.getSelectedUnit().getSpriteCenterX(),
								team.getSelectedUnit().getSpriteCenterY()) && random.nextInt() % 3 == 0) {
							midlet.vibrate();
							aiTurn = false;
							tickCount = 0;
							if (isInGoalArea()) {
								gameState = STATE_OUT_OF_PLAY;
								nextState = STATE_PENALTY;
								message = MainMidlet.getText(17);
							} else {
								gameState = STATE_OUT_OF_PLAY;
								nextState = STATE_FREE_KICK;
								message = MainMidlet.getText(16);
							}
							if (random.nextInt() % 10 == 5 && aiTeam.countSentOff() < 4
									&& aiTeam.getSelectedUnit().getSlot() != 10) {
								aiTeam.getSelectedUnit().sendOff();
								this.redCard = true;
								gameState = STATE_AWARD_CARD;
								team.getSelectedUnit().setState(0);
								aiTeam.getSelectedUnit().setState(0);
								aiTeam.getSelectedUnit().setX(team.getSelectedUnit().getScreenX() + 60);
								aiTeam.getSelectedUnit().setY(team.getSelectedUnit().getScreenY() + 60);
								refereeSide = aiTeam.getSelectedUnit().getSpriteCenterX() < getFieldWidth() >> 1 ? 6 : 2;
								refereeY = aiTeam.getSelectedUnit().getScreenY();
							} else if (random.nextInt() % 3 == 0 && aiTeam.countSentOff() < 4
									&& aiTeam.getSelectedUnit().getSlot() != 10) {
								aiTeam.getSelectedUnit().book();
								this.redCard = aiTeam.getSelectedUnit().isSentOff();
								gameState = STATE_AWARD_CARD;
								team.getSelectedUnit().setState(0);
								aiTeam.getSelectedUnit().setState(0);
								aiTeam.getSelectedUnit().setX(team.getSelectedUnit().getScreenX() + 60);
								aiTeam.getSelectedUnit().setY(team.getSelectedUnit().getScreenY() + 60);
								refereeSide = aiTeam.getSelectedUnit().getSpriteCenterX() < getFieldWidth() >> 1 ? 6 : 2;
								refereeY = aiTeam.getSelectedUnit().getScreenY();
							}
							camX = aiTeam.getSelectedUnit().getSpriteCenterX() - (getWidth() >> 1);
							camY = aiTeam.getSelectedUnit().getSpriteCenterY() - (getHeight() >> 1);
							refereeX = refereeSide == 6 ? camX + getWidth() + 10 : camX - 30;
							tickCount = 0;
							keyState = 0;
							effectState = 0;
							kicked = true;
						}
					}
				}
				if (aiTeam.getSelectedUnit().hasBall()) {
					aiTeam.setPhase(2);
					team.setPhase(1);
					activeSide = 1;
				}
				if (team.getSelectedUnit().hasBall()) {
					aiTeam.setPhase(1);
					team.setPhase(2);
					activeSide = 0;
				} else if (!kicked && (team.findNearestIndex(x, y) != team.getSelectedIndex() || team.getSelectedIndex() == 0)) {
					team.selectNearest(x, y, true);
					team.getSelectedUnit().setState(0);
				}
				// The client sends possession and ball state; the host applies them, updating
				// possession only where it differs.
				if (client) {
					sendBool(team.getSelectedUnit().hasBall(), false, "team has ball");
					sendBool(aiTeam.getSelectedUnit().hasBall(), false, "ai has ball");
					sendInt(getBallX(), false, "ball x");
					sendInt(getBallY(), false, "ball y");
					sendInt(getBallZ(), false, "ball z");
					sendInt(getAnimFrame(), true, "ball frame");
				} else {
					boolean aiHolds;
					if ((aiHolds = readBool("ai hasBall")) != aiTeam.getSelectedUnit().hasBall()) {
						aiTeam.getSelectedUnit().setHasBall(aiHolds);
					}
					boolean hasBall;
					if ((hasBall = readBool("hasBall")) != team.getSelectedUnit().hasBall()) {
						team.getSelectedUnit().setHasBall(hasBall);
					}
					setBallX(readInt("ball x"));
					setBallY(readInt("ball y"));
					setBallZ(readInt("ball z"));
					setAnimFrame(readInt("ball frame"));
				}
				// Client-only keeper logic, as in tick; a keeper already holding starts
				// STATE_KEEPER_HAS_BALL.
				if (client && !kicked) {
					if (!team.getKeeper().hasBall() && !aiTeam.getKeeper().hasBall()
							|| gameState == STATE_KEEPER_HAS_BALL) {
						if (Math.abs(x - team.getKeeper().getSpriteCenterX()) < 70
								&& Math.abs(y - team.getKeeper().getSpriteCenterY()) < 70
								&& !team.getSelectedUnit().hasBall()) {
							if (team.getKeeper().isHit(x, y)) {
								team.selectUnit(0);
								team.getSelectedUnit().setHasBall(true);
								aiTeam.getSelectedUnit().setHasBall(false);
								team.getSelectedUnit().setHeading(Vehicle.directionToAngle(team.getSide()));
								setBallHeld(true);
								setBallX(team.getKeeper().getDrawX());
								setBallY(team.getKeeper().getDrawY());
								tickCount = 0;
								this.passIndex = 2;
								gameState = STATE_KEEPER_HAS_BALL;
								activeSide = 0;
								aiTurn = false;
								targetInPlace = false;
								markerX = team.getSelectedUnit().getSpriteCenterX() - (aimMarkerImage.getWidth() >> 1);
								markerY = team.getSelectedUnit().getSpriteCenterY() - (aimMarkerImage.getHeight() >> 1);
								team.setPhase(2);
								aiTeam.setPhase(1);
								kicked = true;
							} else if (effectState != 1 && effectState != 3) {
								team.getKeeper().turnToward(x, y);
								team.getKeeper().update();
							}
						} else if (!team.getKeeper().reachedTarget()) {
							team.getKeeper().update();
						} else if (Math.abs(x - aiTeam.getKeeper().getSpriteCenterX()) < 70
								&& Math.abs(y - aiTeam.getKeeper().getSpriteCenterY()) < 70
								&& !aiTeam.getSelectedUnit().hasBall()) {
							if (aiTeam.getKeeper().isHit(x, y)) {
								aiTeam.selectUnit(0);
								aiTeam.getSelectedUnit().setHasBall(true);
								team.getSelectedUnit().setHasBall(false);
								aiTeam.getSelectedUnit().setHeading(Vehicle.directionToAngle(aiTeam.getSide()));
								setBallHeld(true);
								setBallX(aiTeam.getKeeper().getDrawX());
								setBallY(aiTeam.getKeeper().getDrawY());
								tickCount = 0;
								this.passIndex = 2;
								gameState = STATE_KEEPER_HAS_BALL;
								aiTurn = true;
								activeSide = 1;
								team.setPhase(1);
								aiTeam.setPhase(2);
								kicked = true;
							} else if (effectState != 2) {
								aiTeam.getKeeper().turnToward(x, y);
								aiTeam.getKeeper().update();
							}
						} else if (!aiTeam.getKeeper().reachedTarget()) {
							aiTeam.getKeeper().update();
						}
					} else {
						gameState = STATE_KEEPER_HAS_BALL;
						this.passIndex = 2;
						tickCount = 0;
						kicked = true;
					}
				}
				// The camera follows the ball on both devices.
				camX = x - (getWidth() >> 1);
				camY = y - (getHeight() >> 1);
				// Only the client decides goals, posts and balls out of play; the host learns of
				// them through syncState.
				if (client && !kicked) {
					if (x >= 0 && x <= getFieldWidth()) {
						if (!isNearBall(326, 0) && !isNearBall(448, 0)) {
							if (!isNearBall(324, getFieldHeight()) && !isNearBall(448, getFieldHeight())) {
								if (y < 0 && x > 326 && x < 448) {
									// A goal was scored.
									kicked = true;
									if (shootout) {
										recordPenalty(true);
									} else {
										tickCount = 0;
										gameState = STATE_OUT_OF_PLAY;
										nextState = STATE_CELEBRATION;
										message = MainMidlet.getText(5);
										if (team.getSide() == 4) {
											team.addGoal(minute, isActiveSide(false), aiTeam.getLastPlayer());
											aiTurn = true;
										} else {
											aiTeam.addGoal(minute, isActiveSide(true), team.getLastPlayer());
											aiTurn = false;
										}
										if (overtime) {
											nextState = STATE_FULL_TIME;
											message = MainMidlet.getText(52);
										}
									}
								} else if (y > getFieldHeight() && x > 324 && x < 448) {
									kicked = true;
									tickCount = 0;
									gameState = STATE_OUT_OF_PLAY;
									nextState = STATE_CELEBRATION;
									message = MainMidlet.getText(5);
									if (team.getSide() == 0) {
										team.addGoal(minute, isActiveSide(false), aiTeam.getLastPlayer());
										aiTurn = true;
									} else {
										aiTeam.addGoal(minute, isActiveSide(true), team.getLastPlayer());
										aiTurn = false;
									}
									if (overtime) {
										nextState = STATE_FULL_TIME;
										message = MainMidlet.getText(52);
									}
								} else if (getBallY() < 0) {
									kicked = true;
									tickCount = 0;
									gameState = STATE_OUT_OF_PLAY;
									if (shootout) {
										recordPenalty(false);
									} else if (activeSide == 1 && aiTeam.getSide() == 0 || activeSide == 0 && team.getSide() == 0) {
										nextState = STATE_CORNER;
										message = MainMidlet.getText(21);
									} else {
										nextState = STATE_GOAL_KICK;
										message = MainMidlet.getText(6);
										this.passIndex = 2;
									}
								} else if (getBallY() > getFieldHeight()) {
									kicked = true;
									tickCount = 0;
									gameState = STATE_OUT_OF_PLAY;
									if (activeSide == 1 && aiTeam.getSide() == 4 || activeSide == 0 && team.getSide() == 4) {
										nextState = STATE_CORNER;
										message = MainMidlet.getText(21);
									} else {
										nextState = STATE_GOAL_KICK;
										message = MainMidlet.getText(6);
										this.passIndex = 2;
									}
								}
							} else {
								// The ball hit a post.
								midlet.vibrate();
								deflectBall();
								effectState = 0;
								keyState = 0;
								kicked = true;
							}
						} else {
							midlet.vibrate();
							deflectBall();
							if (shootout) {
								recordPenalty(false);
							} else {
								effectState = 0;
								keyState = 0;
							}
							kicked = true;
						}
					} else {
						tickCount = 0;
						gameState = STATE_OUT_OF_PLAY;
						nextState = STATE_THROW_IN;
						message = MainMidlet.getText(4);
						kicked = true;
					}
				}
				// Linked power counts here, one step per synced tick while FIRE is held, and
				// auto-kicks past 7.
				if (keyState == Canvas.FIRE && !kicked && ++power > 7) {
					performKick(false);
				}
				// The host sends its kick effect and key each tick. The client then curves the
				// host's kick with the host's key when the host is in state 3.
				int receivedState = 0;
				int receivedKeyState = 0;
				if (client) {
					receivedState = readInt("client effect state");
					receivedKeyState = readInt("client key state");
				} else {
					sendInt(effectState, false, "effectState");
					sendInt(keyState, true, "keyState");
				}
				if ((effectState == 1 || effectState == 3 || effectState == 2 || receivedState == 3) && !kicked) {
					if (++tickCount * TICK_MS >= ACTION_MS) {
						effectState = 0;
						keyState = 0;
					} else if (effectState == 3 || receivedState == 3) {
						curveBall(receivedState == 3 ? receivedKeyState : keyState);
					}
				}
				// Update network data.
				syncState();
				break;
			}
			// The same stoppage countdown as offline; both devices count it alone.
			case STATE_OUT_OF_PLAY:
				if (++tickCount != 15 && (tickCount != 5 || nextState != STATE_CELEBRATION)) {
					break;
				}
				message = "";
				enterNextState();
				break;
			case STATE_HALF_TIME:
				if (++tickCount == 15) {
					team.changeEnds();
					aiTeam.changeEnds();
					enterNextState();
					message = "";
				}
				break;
			case STATE_FULL_TIME:
				message = MainMidlet.getText(3);
				midlet.finishMatch();
				break;
			// resumeFlag, copied into flag, or a full-power FIRE moves the restart to PLAY. The
			// state is sent every tick so the peer, waiting in this state, can follow.
			case STATE_THROW_IN:
			case STATE_CORNER:
			case STATE_FREE_KICK:
			case STATE_PENALTY:
				moveMarker();
				if (keyState == Canvas.FIRE && ++power > 7) {
					gameState = STATE_PLAY;
					flag = true;
					performKick(false);
				}
				if (flag) {
					gameState = STATE_PLAY;
					resumeFlag = false;
				}
				sendInt(gameState, true, new StringBuffer().append("gState from ").append(stateName(gameState)).toString());
				break;
			case STATE_GOAL_KICK:
			case STATE_KEEPER_HAS_BALL:
				team.moveUnits();
				aiTeam.moveUnits();
				// The side taking the goal kick or keeper restart aims and sends its state; the
				// other side reads and follows when PLAY arrives.
				if (!aiTurn) {
					if (flag) {
						gameState = STATE_PLAY;
						resumeFlag = false;
					} else {
						aimPass();
					}
					sendInt(gameState, true, new StringBuffer().append("gState from ").append(stateName(gameState)).toString());
					break;
				}
				if (readInt(new StringBuffer().append("waiting in state = ").append(stateName(gameState)).toString()) == STATE_PLAY) {
					gameState = STATE_PLAY;
				}
				break;
			// The linked card sequence: the referee starts after KEY_PRESS_MS (8 ticks), moves 6
			// px per tick, and never leads to an injury.
			case STATE_AWARD_CARD:
				tickCount++;
				if (refereePhase == 0 && tickCount * TICK_MS > KEY_PRESS_MS) {
					if (refereeSide == 6) {
						refereeX -= 6;
					} else {
						refereeX += 6;
					}
					if (++refereeFrame > 1) {
						refereeFrame = 0;
					}
					if (aiTurn && Math.abs(refereeX - team.getSelectedUnit().getSpriteCenterX()) < 48) {
						refereePhase = 1;
						tickCount = 0;
						message = new StringBuffer().append(MainMidlet.getText(team
								.getSelectedUnit().isBooked() ? 55 : 56)).append(": ")
								.append(team.getSelectedUnit().getName()).toString();
						break;
					}
					if (!aiTurn && Math.abs(refereeX - aiTeam.getSelectedUnit().getSpriteCenterX()) < 48) {
						refereePhase = 1;
						tickCount = 0;
						message = new StringBuffer().append(MainMidlet.getText(aiTeam
								.getSelectedUnit().isBooked() ? 55 : 56)).append(": ")
								.append(aiTeam.getSelectedUnit().getName()).toString();
					}
					break;
				}
				if (refereePhase == 1 && tickCount > 25) {
					if (aiTurn && team.getSelectedUnit().isSentOff()) {
						team.selectUnit(6);
					} else if (!aiTurn && aiTeam.getSelectedUnit().isSentOff()) {
						aiTeam.selectUnit(6);
					}
					enterNextState();
					message = "";
					refereePhase = 0;
					tickCount = 0;
				}
				break;
			case STATE_PENALTY_SHOOTOUT:
				if (keyState != Canvas.FIRE && ++tickCount <= 15) {
					break;
				}
				keyState = 0;
				gameState = STATE_PENALTY;
				setupPenalty();
				break;
			case STATE_CELEBRATION:
				if (aiTurn) {
					team.gatherAtScorer();
					camX = team.getSelectedUnit().getSpriteCenterX() - (getWidth() >> 1);
					camY = team.getSelectedUnit().getSpriteCenterY() - (getHeight() >> 1);
				} else {
					aiTeam.gatherAtScorer();
					camX = aiTeam.getSelectedUnit().getSpriteCenterX() - (getWidth() >> 1);
					camY = aiTeam.getSelectedUnit().getSpriteCenterY() - (getHeight() >> 1);
				}
				if ((rowY0 += rowSpeed0) > 50) {
					rowSpeed0 -= 2;
					rowY0 = 50 - rowSpeed0 * 3;
				}
				if ((rowY1 += rowSpeed1) > 50) {
					rowSpeed1 -= 2;
					rowY1 = 50 - rowSpeed1 * 3;
				}
				if ((rowY2 += rowSpeed2) > 50) {
					rowSpeed2 -= 2;
					rowY2 = 50 - rowSpeed2 * 3;
				}
				if ((rowY3 += rowSpeed3) > 50) {
					rowSpeed3 -= 2;
					rowY3 = 50 - rowSpeed3 * 3;
				}
				if (++tickCount > 50) {
					nextState = STATE_KICK_OFF;
					message = "";
					enterNextState();
				}
				break;
			case STATE_OPPONENT_MENU_COMMAND: {
				// Wait for the opponent to leave the options menu.
				int etest = readInt("waiting for opponent from menu");
				// A failed read returns -1, which is treated like a lost link. Otherwise the
				// peer's new formation follows and play returns to the saved state.
				if (etest != STATE_LINK_LOST && etest != -1) {
					aiTeam.setFormation(readInt("ai team formation"));
					lastActivity = System.currentTimeMillis();
					gameState = stateBeforePause;
					break;
				}
				gameState = STATE_LINK_LOST;
				message = MainMidlet.getText(97);
				tickCount = 0;
				break;
			}
			default:
				break;
		}
		// Repaint the scene.
		requestRepaint();
		flushRepaints();
	}

	/**
	 * Determine if it's team's turn to kick ball.
	 *
	 * @param home Flag for the home team
	 * @return Returns the status of team's turn
	 */
	private boolean isActiveSide(boolean home) {
		// True when activeSide names the asked-for squad: 0 for home and 1 for the AI.
		return home && activeSide == 0 || !home && activeSide == 1;
	}

	/**
	 * Update marker used for performing free kicks and corners.
	 */
	private void moveMarker() {
		// The held arrow moves the marker 16 px per tick, with the camera, while it stays within
		// -10 to 758 across and -20 to 1004 down.
		if (keyState == Canvas.LEFT) {
			if (markerX - 16 >= -10) {
				camX -= 16;
				markerX -= 16;
			}
		} else if (keyState == Canvas.RIGHT) {
			if (markerX + 16 <= getFieldWidth() - 10) {
				camX += 16;
				markerX += 16;
			}
		} else if (keyState == Canvas.UP) {
			if (markerY - 16 >= -20) {
				camY -= 16;
				markerY -= 16;
			}
		} else if (keyState == Canvas.DOWN && markerY + 16 <= getFieldHeight() - 20) {
			camY += 16;
			markerY += 16;
		}
	}

	/**
	 * Move the pass marker between teammates.
	 */
	private void aimPass() {
		// Passes move over a fixed layout of units 1 to 10. Keys act only once the marker has
		// settled, and each move clears targetInPlace and the key. Example: from 2, forward (UP
		// for side 4, DOWN for side 0) goes to 5 and then to 9.
		if (keyState == Canvas.LEFT && targetInPlace) {
			targetInPlace = false;
			switch (passIndex) {
				case 2:
				case 3:
				case 4:
				case 6:
				case 10:
					passIndex--;
					break;
				case 5:
					passIndex = 7;
					break;
				case 8:
					passIndex = 6;
					break;
				default:
					break;
			}
			keyState = 0;
		} else if (keyState == Canvas.RIGHT && targetInPlace) {
			targetInPlace = false;
			switch (passIndex) {
				case 1:
				case 2:
				case 3:
				case 5:
				case 9:
					passIndex++;
					break;
				case 6:
					passIndex = 8;
					break;
				case 7:
					passIndex = 5;
					break;
				default:
					break;
			}
			keyState = 0;
		} else if ((keyState == Canvas.UP && team.getSide() == 4
				|| keyState == Canvas.DOWN && team.getSide() == 0) && targetInPlace) {
			targetInPlace = false;
			switch (passIndex) {
				case 1:
					passIndex = 7;
					break;
				case 2:
					passIndex = 5;
					break;
				case 3:
					passIndex = 6;
					break;
				case 4:
					passIndex = 8;
					break;
				case 5:
				case 7:
					passIndex = 9;
					break;
				case 6:
				case 8:
					passIndex = 10;
					break;
				default:
					break;
			}
			keyState = 0;
		} else if ((keyState == Canvas.DOWN && team.getSide() == 4
				|| keyState == Canvas.UP && team.getSide() == 0) && targetInPlace) {
			targetInPlace = false;
			switch (passIndex) {
				case 5:
					passIndex = 2;
					break;
				case 6:
					passIndex = 3;
					break;
				case 7:
					passIndex = 1;
					break;
				case 8:
					passIndex = 4;
					break;
				case 9:
					passIndex = 5;
					break;
				case 10:
					passIndex = 6;
					break;
				default:
					break;
			}
			keyState = 0;
		}
		// After ACTION_MS (13 ticks) the marker slides 2 * 15 = 30 px per tick toward the target.
		// Within 34 px on both axes it snaps onto the target, the camera follows, and
		// targetInPlace is set.
		if (++tickCount * TICK_MS > ACTION_MS) {
			if (Math.abs(markerX - team.getUnit(passIndex).getSpriteCenterX()) < 34
					&& Math.abs(markerY - team.getUnit(passIndex).getSpriteCenterY()) < 34) {
				markerX = team.getUnit(passIndex).getSpriteCenterX() - (aimMarkerImage.getWidth() >> 1);
				markerY = team.getUnit(passIndex).getSpriteCenterY() - (aimMarkerImage.getHeight() >> 1);
				camX = markerX - (getWidth() >> 1);
				camY = markerY - (getHeight() >> 1);
				targetInPlace = true;
			} else {
				// Slide the marker towards the selected teammate.
				int angle = MainMidlet.atan2Fixed(
						MainMidlet.toFixed(markerX - team.getUnit(passIndex).getSpriteCenterX()
								+ (aimMarkerImage.getWidth() >> 1)),
						-MainMidlet.toFixed(markerY - team.getUnit(passIndex).getSpriteCenterY()
								+ (aimMarkerImage.getHeight() >> 1)));
				// The angle is taken from the teammate toward the marker, so the step is
				// subtracted to move back toward the teammate.
				markerX -= 2 * MainMidlet.fixedToInt(MainMidlet.fixedMul(MainMidlet.toFixed(15),
						MainMidlet.sinFixed(angle)));
				markerY += 2 * MainMidlet.fixedToInt(MainMidlet.fixedMul(MainMidlet.toFixed(15),
						MainMidlet.cosFixed(angle)));
				camX = markerX - (getWidth() >> 1);
				camY = markerY - (getHeight() >> 1);
			}
		}
	}

	/**
	 * Update parameters for entering a new game state.
	 */
	private void enterNextState() {
		// previousState is set before the setup runs, because setupKickOff and getAiKickPower
		// read it.
		previousState = gameState;
		gameState = nextState;
		// Only stoppages that need a layout call a setup; other states just take nextState.
		switch (gameState) {
			case STATE_THROW_IN:
				setupThrowIn();
				break;
			case STATE_GOAL_KICK:
				setupGoalKick();
				break;
			case STATE_CORNER:
				setupCorner();
				break;
			case STATE_FREE_KICK:
				setupFreeKick();
				break;
			// The first entry starts the shootout by switching ends and setting shootout, then
			// falls through into setupPenalty for the first kick.
			case STATE_PENALTY_SHOOTOUT:
				aiTeam.changeEnds();
				team.changeEnds();
				if (!shootout) {
					shootout = true;
				}
				tickCount = 0;
			case STATE_PENALTY:
				setupPenalty();
				break;
			case STATE_KICK_OFF:
				setupKickOff();
				break;
			case STATE_CELEBRATION:
				setupCelebration();
				break;
			default:
				break;
		}
	}

	/**
	 * Determine if a foul happened inside the penalty area.
	 *
	 * @return Returns true if it's in goal area, false otherwise
	 */
	private boolean isInGoalArea() {
		// The squad holding the ball is taken as fouled. Its selected unit must be inside x 224 to
		// 544 and y 840 to 1024 for side 0, or y 0 to 160 for side 4.
		boolean holdsBall = aiTeam.getSelectedUnit().hasBall();
		int side = holdsBall ? aiTeam.getSide() : team.getSide();
		if (side == 0) {
			if (!holdsBall
					&& team.getSelectedUnit().getSpriteCenterX() > 224
					&& team.getSelectedUnit().getSpriteCenterX() < 544
					&& team.getSelectedUnit().getSpriteCenterY() > 840
					&& team.getSelectedUnit().getSpriteCenterY() < 1024) {
				return true;
			}
			if (holdsBall
					&& aiTeam.getSelectedUnit().getSpriteCenterX() > 224
					&& aiTeam.getSelectedUnit().getSpriteCenterX() < 544
					&& aiTeam.getSelectedUnit().getSpriteCenterY() > 840
					&& aiTeam.getSelectedUnit().getSpriteCenterY() < 1024) {
				return true;
			}
		} else if (side == 4) {
			if (!holdsBall
					&& team.getSelectedUnit().getSpriteCenterX() > 224
					&& team.getSelectedUnit().getSpriteCenterX() < 544
					&& team.getSelectedUnit().getSpriteCenterY() > 0
					&& team.getSelectedUnit().getSpriteCenterY() < 160) {
				return true;
			}
			if (holdsBall
					&& aiTeam.getSelectedUnit().getSpriteCenterX() > 224
					&& aiTeam.getSelectedUnit().getSpriteCenterX() < 544
					&& aiTeam.getSelectedUnit().getSpriteCenterY() > 0
					&& aiTeam.getSelectedUnit().getSpriteCenterY() < 160) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unused key event.
	 *
	 * @param keyCode Device keypad code
	 * @param type    Key event type
	 */
	public void onKeyRepeated(int keyCode, int type) {
	}

	/**
	 * Respond to player key input.
	 *
	 * @param keyCode Device keypad code
	 * @param type    Key event type
	 */
	public void onKeyPressed(int keyCode, int type) {
		// Keys are ignored while the scene is hidden.
		if (!isShown()) {
			return;
		}
		switch (gameState) {
			case STATE_PAUSE:
			case STATE_KICK_OFF:
				// FIRE starts play. In linked play it only sets readyToPlay, and tickSynced makes
				// the switch and tells the peer.
				if (type == Canvas.FIRE) {
					message = "";
					beginPlay();
					if (linked) {
						readyToPlay = true;
						break;
					}
					gameState = STATE_PLAY;
				}
				break;
			case STATE_PLAY:
				// Steer the ball right after a kick.
				if (effectState == 1) {
					if (keyCode != Canvas.KEY_NUM4 && type != Canvas.LEFT) {
						if (keyCode == Canvas.KEY_NUM6 || type == Canvas.RIGHT) {
							effectState = 3;
							keyState = Canvas.RIGHT;
						}
					} else {
						effectState = 3;
						keyState = Canvas.LEFT;
					}
				}
				// FIRE with the ball starts the power gauge from 0; the kick happens on release or
				// after 7 steps.
				if (keyState == 0 && type == Canvas.FIRE && team.getSelectedUnit().hasBall()) {
					// Start kick power gauge.
					keyState = Canvas.FIRE;
					power = 0;
					tickCount = 0;
					break;
				}
				// Key 0 moves control to the unit nearest the ball when the player's unit does not
				// hold it.
				if (keyCode == Canvas.KEY_NUM0 && !team.getSelectedUnit().hasBall()) {
					team.selectNearest(getBallX(), getBallY(), false);
					break;
				}
				if (idleTicks * TICK_MS < KEY_PRESS_MS) {
					team.getSelectedUnit().handleInput(keyCode, type, true, midlet.isReady());
				} else {
					team.getSelectedUnit().handleInput(keyCode, type, false, false);
				}
				idleTicks = 0;
				break;
			case STATE_THROW_IN:
			case STATE_CORNER:
			case STATE_FREE_KICK:
			case STATE_PENALTY:
			case STATE_PENALTY_SHOOTOUT:
				// Arrows are stored in keyState for moveMarker. FIRE on the player's turn starts
				// the gauge and aims from the ball to the marker's centre, 16 px in from its
				// corner.
				if (type != Canvas.LEFT && type != Canvas.RIGHT && type != Canvas.UP && type != Canvas.DOWN) {
					if (type == Canvas.FIRE && !aiTurn) {
						if (gameState != STATE_KEEPER_HAS_BALL && gameState != STATE_GOAL_KICK || targetInPlace) {
							// Trigger power gauge.
							power = 0;
							tickCount = 0;
							keyState = Canvas.FIRE;
							camX = getBallX() - (getWidth() >> 1);
							camY = getBallY() - (getHeight() >> 1);
							angle = MainMidlet.atan2Fixed(MainMidlet.toFixed(markerX + 16 - getBallX()),
									-MainMidlet.toFixed(markerY + 16 - getBallY()));
							team.getSelectedUnit().setHeading(angle);
							message = "";
							break;
						}
						return;
					}
					break;
				}
				keyState = type;
				break;
			case STATE_GOAL_KICK:
			case STATE_KEEPER_HAS_BALL:
				if (type != Canvas.LEFT && type != Canvas.RIGHT && type != Canvas.UP && type != Canvas.DOWN) {
					// FIRE on a settled target passes at once at full power (7) toward unit
					// passIndex. In linked play the switch to PLAY waits for tickSynced through
					// resumeFlag.
					if (type == Canvas.FIRE && targetInPlace && !aiTurn) {
						power = 7;
						tickCount = 7;
						camX = getBallX() - (getWidth() >> 1);
						camY = getBallY() - (getHeight() >> 1);
						angle = MainMidlet.atan2Fixed(
								MainMidlet.toFixed(team.getUnit(passIndex).getSpriteCenterX()
										- team.getSelectedUnit().getSpriteCenterX()),
								-MainMidlet.toFixed(team.getUnit(passIndex).getScreenY()
										- team.getSelectedUnit().getSpriteCenterY()));
						team.getSelectedUnit().setHeading(angle);
						message = "";
						performKick(false);
						if (linked) {
							resumeFlag = true;
							break;
						}
						gameState = STATE_PLAY;
					}
					break;
				}
				keyState = type;
				break;
			default:
				break;
		}
		// Freeze and return to menu.
		if ((keyCode == -6 || keyCode == -7 || type == Canvas.GAME_A)
				&& gameState != STATE_OPPONENT_MENU_COMMAND) {
			if (linked) {
				pauseRequested = true;
			} else {
				hide();
				midlet.pauseMatch();
			}
		}
	}

	/**
	 * Handle key release.
	 *
	 * @param keyCode Device keypad code
	 * @param type    Key event type
	 */
	public void onKeyReleased(int keyCode, int type) {
		// Releasing a key ends curving; releasing FIRE in PLAY with the gauge running kicks at the
		// power reached.
		if (gameState == STATE_PLAY && effectState == 3) {
			keyState = 0;
			effectState = 0;
		} else if (gameState == STATE_PLAY && keyState == Canvas.FIRE
				&& type == Canvas.FIRE && team.getSelectedUnit().hasBall()) {
			performKick(false);
		} else if (gameState != STATE_GOAL_KICK && gameState != STATE_KEEPER_HAS_BALL) {
			if (gameState == STATE_FREE_KICK || gameState == STATE_THROW_IN
					|| gameState == STATE_PENALTY || gameState == STATE_CORNER) {
				// During a restart, a FIRE release kicks on the player's turn. In a shootout the
				// gauge must have been started first; any other release just clears the held key.
				if (shootout && keyState == 0 || type != Canvas.FIRE || aiTurn) {
					keyState = 0;
				} else {
					performKick(false);
					if (linked) {
						resumeFlag = true;
					} else {
						gameState = STATE_PLAY;
					}
				}
			}
		} else {
			keyState = 0;
		}
	}

	/**
	 * Handle kick event.
	 *
	 * @param cpu Determines if it's AI or player
	 */
	public void performKick(boolean cpu) {
		// Every kick clears the held key and sets the kick effect: 2 for the AI and 1 for the
		// player.
		keyState = 0;
		effectState = cpu ? 2 : 1;
		if (cpu) {
			// A kick received from the host: power 3 or less uses the AI squad's shot angle,
			// anything higher the unit's heading.
			if (linked) {
				if (power <= 3) {
					setKick(aiTeam.getShotAngle(), MainMidlet.wrapAngle(MainMidlet.toFixed(45)), power);
				} else {
					setKick(aiTeam.getSelectedUnit().getHeading(), MainMidlet.wrapAngle(MainMidlet.toFixed(45)), power);
				}
			} else if (aiTeam.getSelectedUnit().getSlot() == 0) {
				setKick(Vehicle.directionToAngle(aiTeam.getSide()), MainMidlet
						.wrapAngle(MainMidlet.toFixed(45)), getAiKickPower());
			} else if (gameState == STATE_PLAY) {
				if (aiTeam.getAiState() == 2) {
					setKick(aiTeam.getShotAngle(), MainMidlet.wrapAngle(MainMidlet.toFixed(45)), getAiKickPower());
				} else {
					// An open-play AI kick not in state 2 aims at a random x from 300 to 467 on
					// the goal line it attacks.
					aiTeam.getSelectedUnit().turnToward(300 + Math.abs(random.nextInt()) % 168,
							aiTeam.getSide() == 4 ? 0 : 1024);
					setKick(aiTeam.getSelectedUnit().getHeading(),
							MainMidlet.wrapAngle(MainMidlet.toFixed(45)), getAiKickPower());
				}
			} else if (previousState != STATE_PENALTY && previousState != STATE_PENALTY_SHOOTOUT) {
				setKick(aiTeam.getSelectedUnit().getHeading(),
						MainMidlet.wrapAngle(MainMidlet.toFixed(45)), getAiKickPower());
			} else {
				// An AI penalty aims at x 340 or 430, plus nextInt() % 10 (from -9 to 9), on the
				// goal line.
				int side = Math.abs(random.nextInt() % 2) == 1 ? 1 : 0;
				int variation = random.nextInt() % 10;
				aiTeam.getSelectedUnit().turnToward(340 + (side != 0 ? 0 : 90) + variation,
						aiTeam.getSide() == 4 ? 0 : 1024);
				setKick(aiTeam.getSelectedUnit().getHeading(),
						MainMidlet.wrapAngle(MainMidlet.toFixed(45)), getAiKickPower());
			}
			aiTeam.getSelectedUnit().setHasBall(false);
			aiTeam.getSelectedUnit().drainEnergy();
		} else if (linked && !client) {
			opponentKicked = true;
			savedKickPower = power;
		} else {
			// A soft kick (power 3 or less) in open play outside inGoalZone goes along the squad's
			// shot angle. Restarts and harder kicks follow the unit's heading.
			if (gameState != STATE_FREE_KICK && gameState != STATE_PENALTY
					&& gameState != STATE_THROW_IN && gameState != STATE_GOAL_KICK
					&& gameState != STATE_CORNER
					&& gameState != STATE_KEEPER_HAS_BALL
					&& (linked ? power : tickCount) <= 3
					&& !inGoalZone(team.getSide(), team.getSelectedUnit().getSpriteCenterX(),
					team.getSelectedUnit().getSpriteCenterY())) {
				setKick(team.getShotAngle(), MainMidlet.wrapAngle(MainMidlet.toFixed(45)),
						linked ? power : tickCount);
			} else {
				setKick(team.getSelectedUnit().getHeading(),
						MainMidlet.wrapAngle(MainMidlet.toFixed(45)),
						linked ? power : tickCount);
			}
			team.getSelectedUnit().drainEnergy();
			team.getSelectedUnit().setHasBall(false);
		}
		// Power and the counter reset, so the next gauge starts from 0.
		power = 0;
		tickCount = 0;
		// After a restart kick the kicker's unit state is cleared; open-play kicks leave it alone.
		if (gameState != STATE_PLAY) {
			if (cpu) {
				aiTeam.getSelectedUnit().setState(0);
			} else {
				team.getSelectedUnit().setState(0);
			}
		}
		// Restarts the client's pickup delay.
		if (linked) {
			clientTicks = 0;
		}
	}

	/**
	 * Determine the AI kick strength for the current situation.
	 *
	 * @return The kick power
	 */
	private int getAiKickPower() {
		// AI kick power by situation. Waiting restarts: goal kick 10, free kick near goal 12,
		// penalties 12, kick-off 0, corner 6, throw-in 5, others 3. Through computePower, 10 gives
		// speed 130 and 12 gives 140.
		if (gameState == STATE_WAIT) {
			if (previousState == STATE_GOAL_KICK) {
				return 10;
			}
			if (previousState == STATE_FREE_KICK && nearGoal) {
				return 12;
			}
			if (previousState != STATE_PENALTY && previousState != STATE_PENALTY_SHOOTOUT) {
				if (previousState == STATE_KICK_OFF) {
					return 0;
				}
				if (previousState == STATE_CORNER) {
					return 6;
				}
				if (previousState == STATE_THROW_IN) {
					return 5;
				}
				return 3;
			}
			return 12;
		}
		// In open play AI state 2 kicks at 3, speed 95; other kicks use 8, speed 120.
		if (aiTeam.getAiState() == 2) {
			return 3;
		}
		return 8;
	}

	/**
	 * Determine if scene is painted.
	 *
	 * @return Returns true if scene is painted, false otherwise
	 */
	public boolean isShown() {
		return shown;
	}

	/**
	 * Query the width of scene content.
	 *
	 * @return Returns the scene width
	 */
	public int getWidth() {
		// The scene always fills the canvas, so its size is the canvas size.
		return canvas.getWidth();
	}

	/**
	 * Query the height of scene content.
	 *
	 * @return Returns the scene height
	 */
	public int getHeight() {
		return canvas.getHeight();
	}

	/**
	 * Hide scene.
	 */
	public void hide() {
		// Stops the timer and watcher and keeps the state for resuming.
		stopTimers();
		shown = false;
		stateBeforePause = gameState;
	}

	/**
	 * Show scene.
	 */
	public void show() {
		// The timers start only if none are running, so repeated show calls do not stack timers.
		if (timer == null) {
			startTimers();
		}
		shown = true;
	}

	/**
	 * Determine if a position is inside the zone in front of a goal.
	 *
	 * @param side Determines side of field
	 * @param x    Current X coordinate
	 * @param y    Current Y coordinate
	 * @return Returns true if the position is in zone, false otherwise
	 */
	public static boolean inGoalZone(int side, int x, int y) {
		switch (side) {
			case 0:
				// A trapezoid in front of the goal. Its width is 128 at the goal line and
				// grows 1 px per 2 px outward, centred on x 384. "768 - width >> 1" means (768 -
				// width) / 2, because minus binds tighter than the shift. At y 1024, x must be 321
				// to 447; at y 833, width is 223 and x is 273 to 494.
				if (y > 832) {
					int width = (1024 - y) / 2 + 128;
					if (x > 768 - width >> 1 && x < (768 - width >> 1) + width) {
						return true;
					}
				}
				break;
			case 4:
				// Mirror of case 0 for the top goal. The width is y / 2 + 128 for y below 192, so
				// at y 0 x must be 321 to 447.
				if (y < 192) {
					int width = y / 2 + 128;
					if (x > 768 - width >> 1 && x < (768 - width >> 1) + width) {
						return true;
					}
				}
				break;
			default:
				break;
		}
		return false;
	}

	/**
	 * Retrieve team name.
	 *
	 * @param ai Determines when AI's name is requested
	 * @return Returns the team name
	 */
	public String getTeamName(boolean ai) {
		return ai ? aiTeam.getName() : team.getName();
	}

	/**
	 * Query if scene is client or server.
	 *
	 * @return Returns true if client, false otherwise
	 */
	public boolean isClient() {
		return client;
	}

	/**
	 * Determine if a position lies in the band in front of a goal.
	 *
	 * @param side Determines side of field
	 * @param x    Current X coordinate
	 * @param y    Current Y coordinate
	 * @return Returns true if in range, false otherwise
	 */
	private boolean isInGoalRange(int side, int x, int y) {
		switch (side) {
			case 0:
				// Bands 240 px deep, starting 80 px from the goal line: y 704 to 944 for side 0
				// and 80 to 320 for side 4. The test ignores x.
				if (y > 704 && y < 944) {
					return true;
				}
				break;
			case 4:
				if (y > 80 && y < 320) {
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	/**
	 * Get a team instance.
	 *
	 * @param ai Determines when AI's team is requested
	 * @return Returns the teams instance
	 */
	public Squad getSquad(boolean ai) {
		return ai ? aiTeam : team;
	}

	/**
	 * Save screen state to record store.
	 *
	 * @return Returns a byte array with screen data
	 */
	public byte[] serialize() {
		// Writes a fixed field order that load reads back one for one. The substitution names are
		// written only in STATE_SUBSTITUTION, and any exception gives null.
		byte[] buffer = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(gameState);
			dos.writeInt(nextState);
			dos.writeInt(returnState);
			dos.writeInt(keyState);
			dos.writeInt(effectState);
			dos.writeInt(tickCount);
			dos.writeInt(minute);
			dos.writeInt(matchDuration);
			dos.writeInt(clockTicks);
			dos.writeInt(angle);
			dos.writeInt(previousState);
			dos.writeInt(idleTicks);
			dos.writeInt(camX);
			dos.writeInt(camY);
			dos.writeInt(markerX);
			dos.writeInt(markerY);
			dos.writeByte(activeSide);
			dos.writeBoolean(aiTurn);
			dos.writeBoolean(halfTimeDone);
			dos.writeBoolean(client);
			dos.writeBoolean(knockout);
			// The tournament flag is saved with the match, and load passes it back to the midlet.
			dos.writeBoolean(midlet.isTournamentMatch());
			dos.writeUTF(message);
			if (gameState == STATE_SUBSTITUTION) {
				dos.writeUTF(playerOn);
				dos.writeUTF(playerOff);
			}
			dos.writeInt(roundIndex);
			dos.writeBoolean(shootout);
			dos.writeBoolean(suddenDeath);
			for (int idx = 0; idx < homeKicks.length; idx++) {
				dos.writeBoolean(homeKicks[idx]);
				dos.writeBoolean(awayKicks[idx]);
			}
			// Each squad writes its own block; load rebuilds the squads from these blocks in the
			// same order.
			team.save(dos);
			aiTeam.save(dos);
			// The ball state comes last, after both squads.
			dos.writeInt(ballX);
			dos.writeInt(ballY);
			dos.writeInt(ballZ);
			dos.writeInt(ballDrawX);
			dos.writeInt(ballDrawY);
			dos.writeInt(ballHeading);
			dos.writeInt(ballElevation);
			dos.writeInt(ballSpeed);
			dos.writeInt(ballLift);
			dos.writeInt(decayStep);
			dos.writeInt(animFrame);
			dos.writeInt(flightTime);
			dos.writeBoolean(ballHeld);
			buffer = baos.toByteArray();
			baos.close();
			dos = null;
			baos = null;
			return buffer;
		} catch (Exception ex) {
		}
		return buffer;
	}

	/**
	 * Show substitution notification.
	 *
	 * @param ai    If AI is issuing the substitution
	 * @param subId The unit going off
	 * @param newID The substitute coming on
	 */
	public void substitute(boolean ai, int subId, int newID) {
		tickCount = 0;
		// The current state is kept so the 25-tick notice can return to it.
		returnState = gameState;
		gameState = STATE_SUBSTITUTION;
		showAiName = ai;
		// This local squad shadows the field. playerOn must be read before removeSubstitute drops it
		// from the list.
		Squad team = ai ? aiTeam : this.team;
		playerOff = team.getUnit(subId).getName();
		playerOn = team.getSubstitute(newID);
		team.removeSubstitute(newID);
		// The replaced unit keeps its slot and takes the substitute's name with fresh counters.
		team.getUnit(subId).setName(playerOn);
		team.getUnit(subId).resetCounters();
		team = null;
	}

	/**
	 * Load screen state from record store.
	 *
	 * @param buffer A byte array with screen data
	 */
	public void load(byte[] buffer) {
		// Reads in exactly serialize's order. An exception stops reading and leaves the fields
		// read so far in place.
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			DataInputStream dis = new DataInputStream(bais);
			gameState = dis.readInt();
			nextState = dis.readInt();
			returnState = dis.readInt();
			keyState = dis.readInt();
			effectState = dis.readInt();
			tickCount = dis.readInt();
			minute = dis.readInt();
			matchDuration = dis.readInt();
			clockTicks = dis.readInt();
			angle = dis.readInt();
			previousState = dis.readInt();
			idleTicks = dis.readInt();
			camX = dis.readInt();
			camY = dis.readInt();
			markerX = dis.readInt();
			markerY = dis.readInt();
			activeSide = dis.readByte();
			aiTurn = dis.readBoolean();
			halfTimeDone = dis.readBoolean();
			client = dis.readBoolean();
			knockout = dis.readBoolean();
			midlet.setTournamentMatch(dis.readBoolean());
			message = dis.readUTF();
			// The two names are present only when the saved state was STATE_SUBSTITUTION,
			// mirroring serialize.
			if (gameState == STATE_SUBSTITUTION) {
				playerOn = dis.readUTF();
				playerOff = dis.readUTF();
			}
			roundIndex = dis.readInt();
			shootout = dis.readBoolean();
			suddenDeath = dis.readBoolean();
			for (int idx = 0; idx < homeKicks.length; idx++) {
				homeKicks[idx] = dis.readBoolean();
				awayKicks[idx] = dis.readBoolean();
			}
			// Fresh squads are built from the stream instead of reusing the current ones.
			team = new Squad();
			aiTeam = new Squad();
			// Java evaluates arguments left to right, so these reads happen in the order listed.
			team.init(dis.readUTF(), dis.readInt(), dis.readInt(), dis.readByte(),
					dis.readShort(), dis.readShort(), dis.readBoolean(), dis.readBoolean());
			team.load(dis);
			aiTeam.init(dis.readUTF(), dis.readInt(), dis.readInt(), dis.readByte(),
					dis.readShort(), dis.readShort(), dis.readBoolean(), dis.readBoolean());
			aiTeam.load(dis);
			// refreshTeams needs midlet, so load must follow the first start method.
			refreshTeams();
			// setBall resets the clip box to the canvas and clears animFrame; the saved ball
			// fields then overwrite the rest.
			setBall(0, 0, 0, false, getWidth(), getHeight());
			ballX = dis.readInt();
			ballY = dis.readInt();
			ballZ = dis.readInt();
			ballDrawX = dis.readInt();
			ballDrawY = dis.readInt();
			ballHeading = dis.readInt();
			ballElevation = dis.readInt();
			ballSpeed = dis.readInt();
			ballLift = dis.readInt();
			decayStep = dis.readInt();
			animFrame = dis.readInt();
			flightTime = dis.readInt();
			ballHeld = dis.readBoolean();
			bais.close();
			bais = null;
			dis = null;
		} catch (Exception ex) {
		}
	}

	/**
	 * Set up the ball.
	 *
	 * @param x           Ball X position
	 * @param y           Ball Y position
	 * @param z           Ball height
	 * @param isPossessed Whether a unit holds the ball
	 * @param width       Visible area width
	 * @param height      Visible area height
	 */
	public void setBall(int x, int y, int z, boolean isPossessed, int width, int height) {
		// boxWidth and boxHeight become the clip that drawBall restores, and isInView's view size.
		ballX = x;
		ballY = y;
		ballZ = z;
		boxWidth = width;
		boxHeight = height;
		setBallHeld(isPossessed);
		animFrame = 0;
	}

	public void setBallX(int x) {
		ballX = x;
	}

	public void setBallY(int y) {
		ballY = y;
	}

	public void setBallZ(int z) {
		ballZ = z;
	}

	public int getBallX() {
		return ballX;
	}

	public int getBallY() {
		return ballY;
	}

	public int getBallZ() {
		return ballZ;
	}

	public int getAnimFrame() {
		return animFrame;
	}

	public void setAnimFrame(int frame) {
		animFrame = frame;
	}

	public int getBallLeft() {
		return getBallX() - (getBallWidth() >> 1);
	}

	public int getBallTop() {
		return getBallY() - (getBallHeight() >> 1);
	}

	public boolean isBallHeld() {
		return ballHeld;
	}

	public void setBallHeld(boolean held) {
		// A held ball gets speed 1, so it keeps its rolling animation. Height always drops to 0.
		ballHeld = held;
		if (ballHeld) {
			ballSpeed = 1;
		}
		ballZ = 0;
	}

	public void updateBall(int delta) {
		// Animate ball rolling.
		if (ballSpeed > 0 && ++animFrame > 4) {
			// animFrame cycles 0 to 4, one per frame column of ballImage.
			animFrame = 0;
		}
		// Only a loose, moving ball travels. The fixed-point step is doubled, so a speed of 115
		// moves about 23 px per tick.
		if (!isBallHeld() && ballSpeed > 0) {
			flightTime += delta;
			ballX += 2 * MainMidlet.fixedToInt(MainMidlet.fixedMul(MainMidlet
							.fixedMul(ballSpeed, MainMidlet.sinFixed(ballHeading)),
					delta));
			ballY -= 2 * MainMidlet.fixedToInt(MainMidlet.fixedMul(MainMidlet
							.fixedMul(ballSpeed,
									MainMidlet.cosFixed(ballHeading)), delta));
			// Height follows z = ballLift * t - 150 * t * t, with t advanced by delta each tick.
			// A kick of 115 peaks near t 0.38 at about 22 and lands near t 0.77, about 8 ticks
			// later. Each landing halves ballLift, so the next hop starts from 57.
			ballZ = MainMidlet.fixedToInt(MainMidlet.fixedMul(ballLift, flightTime)
					- MainMidlet.fixedMul(MainMidlet.toFixed(150),
					MainMidlet.square(flightTime)));
			if (ballZ <= 0) {
				ballLift >>= 1;
				flightTime = 0;
			}
			// Speed decays by its own rate band each tick. Example: at 115 the rate is 0.01, so it
			// loses about 1.15.
			decayStep = MainMidlet.fixedMul(ballSpeed, decayRates[decayIndex()]);
			ballSpeed -= decayStep;
			// Below 20 the ball stops dead.
			if (ballSpeed < MainMidlet.toFixed(20)) {
				ballSpeed = 0;
			}
		}
	}

	/**
	 * Determine the ball decay rate index from its speed.
	 *
	 * @return The decay rate index
	 */
	private int decayIndex() {
		// Above 100 the rate band is 0, above 80 it is 1, above 40 it is 2, and otherwise 3, where
		// half the speed goes each tick. Example: 30 drops to 15 and then stops.
		if (ballSpeed > MainMidlet.toFixed(100)) {
			return 0;
		}
		if (ballSpeed > MainMidlet.toFixed(80)) {
			return 1;
		}
		if (ballSpeed > MainMidlet.toFixed(40)) {
			// Side effect: once speed is 80 or less, ballLift is cleared and the ball gets no
			// further lift.
			ballLift = 0;
			return 2;
		}
		return 3;
	}

	/**
	 * Determine ball height class from a specified Z coordinate.
	 *
	 * @param index the z coordinate of the ball
	 * @return height class
	 */
	private int heightClass(int index) {
		// Heights of 2 or less are class 0, up to 15 are class 1, and higher are class 2. The
		// classes pick ball sizes 16, 20 and 24, and pickups need a class below 2.
		if (index <= 2) {
			return 0;
		}
		if (index <= 15) {
			return 1;
		}
		return 2;
	}

	/**
	 * Perform standard kick.
	 *
	 * @param x     Kick direction
	 * @param y     Kick elevation
	 * @param power Desired kick power
	 */
	public void setKick(int x, int y, int power) {
		// The speed comes from computePower. The lift starts equal to it, so harder kicks also
		// rise higher; the elevation is stored, but the height formula does not use it.
		ballHeading = x;
		ballSpeed = computePower(power);
		ballLift = ballSpeed;
		ballElevation = y;
		flightTime = 0;
		// setBallHeld(false) also drops the height to 0, so each kick starts on the ground.
		setBallHeld(false);
	}

	public void setBallHeading(int x) {
		ballHeading = x;
	}

	/**
	 * Curve the ball direction.
	 *
	 * @param dir Steering direction
	 */
	public void curveBall(int dir) {
		// LEFT normally subtracts 5 degrees, but adds them while the heading lies between 90 and
		// 270. Since updateBall moves x by the sine of the heading, both cases curve toward screen
		// left; RIGHT is the mirror.
		if (dir == Canvas.LEFT) {
			if (ballHeading > MainMidlet.wrapAngle(MainMidlet.toFixed(90))
					&& ballHeading < MainMidlet.wrapAngle(MainMidlet.toFixed(270))) {
				ballHeading += MainMidlet.wrapAngle(MainMidlet.toFixed(5));
			} else {
				ballHeading -= MainMidlet.wrapAngle(MainMidlet.toFixed(5));
			}
		} else if (dir == Canvas.RIGHT) {
			if (ballHeading > MainMidlet.wrapAngle(MainMidlet.toFixed(90))
					&& ballHeading < MainMidlet.wrapAngle(MainMidlet.toFixed(270))) {
				ballHeading -= MainMidlet.wrapAngle(MainMidlet.toFixed(5));
			} else {
				ballHeading += MainMidlet.wrapAngle(MainMidlet.toFixed(5));
			}
		}
	}

	/**
	 * Check if a steering direction is allowed for the current ball direction.
	 *
	 * @param keyCode Steering direction
	 */
	public boolean isLegalSide(int keyCode) {
		// False only for LEFT or RIGHT while the heading lies between 90 and 270; every other key
		// is allowed.
		if (keyCode == Canvas.LEFT
				&& ballHeading > MainMidlet.wrapAngle(MainMidlet.toFixed(90))
				&& ballHeading < MainMidlet.wrapAngle(MainMidlet.toFixed(270))
				|| keyCode == Canvas.RIGHT
				&& ballHeading > MainMidlet.wrapAngle(MainMidlet.toFixed(90))
				&& ballHeading < MainMidlet.wrapAngle(MainMidlet.toFixed(270))) {
			return false;
		}
		return true;
	}

	/**
	 * Determine ball speed from kick power.
	 *
	 * @param desired kick power
	 * @return Returns the computed speed
	 */
	private int computePower(int desired) {
		// Speed is 80 + 35 * desired / 7 in fixed point: power 0 gives 80, 3 gives 95 and 7 gives
		// 115.
		int pwr = MainMidlet.fixedDiv(MainMidlet.toFixed(desired), MainMidlet.toFixed(7));
		return MainMidlet.toFixed(80) + MainMidlet.fixedMul(MainMidlet.toFixed(35), pwr);
	}

	/**
	 * Paint ball to screen.
	 *
	 * @param g Device graphics object
	 * @param x Current X coordinate of the camera
	 * @param y Current Y coordinate of the camera
	 */
	public void drawBall(Graphics g, int x, int y) {
		// The frame is clipped to one ball-size square at the ball's draw position.
		int heightClass = heightClass(ballZ);
		// Each height class has its own row in ballImage. ballOffsets gives the row tops 0, 16
		// and 36 (the running sum of the sizes 16 and 20), and frames sit side by side at ballSize
		// spacing.
		ballDrawX = ballX - (ballSizes[heightClass] >> 1);
		ballDrawY = ballY - (ballSizes[heightClass] >> 1);
		g.setClip(ballDrawX - x, ballDrawY - y,
				ballSizes[heightClass], ballSizes[heightClass]);
		g.drawImage(ballImage,
				ballDrawX - animFrame * ballSizes[heightClass] - x,
				ballDrawY - ballOffsets[heightClass] - y, 20);
		g.setClip(0, 0, boxWidth, boxHeight);
		// An airborne ball gets a 4 x 4 shadow, dropped 4 px further for each height class.
		if (heightClass > 0) {
			// Draw the ball shadow.
			g.setColor(0x000000);
			g.fillRect(ballDrawX - x + 9, ballDrawY - y + 20 + heightClass * 4, 4, 4);
			g.setColor(0xffffff);
		}
	}

	/**
	 * Determine if ball is near a specified position.
	 *
	 * @param dx Desired X position
	 * @param dy Desired Y position
	 */
	public boolean isNearBall(int dx, int dy) {
		// An open box: each coordinate must be less than 8 px from the point.
		return ballX - 8 < dx
				&& ballX + 8 > dx
				&& ballY - 8 < dy
				&& ballY + 8 > dy;
	}

	public boolean isBallStill() {
		return ballSpeed == 0;
	}

	public void deflectBall() {
		ballHeading += 12868;
		// The speed keeps two thirds, so 90 becomes 60.
		ballSpeed = ballSpeed * 2 / 3;
	}

	public int getBallWidth() {
		return ballSizes[heightClass(ballZ)];
	}

	public int getBallHeight() {
		return ballSizes[heightClass(ballZ)];
	}

	/**
	 * Render the play-field background.
	 *
	 * @param g Device graphics object
	 */
	public void drawField(Graphics g) {
		// Draw tiled background.
		int mapX = camX % 256;
		int mapY = camY % 256;
		// 256 px grass tiles start one tile earlier when the camera offset is negative, since
		// Java's remainder keeps the sign. Example: camX -100 gives mapX -100, so the tile at -156
		// covers the gap.
		for (int row = mapX < 0 ? -1 : 0; row < 4; row++) {
			for (int col = mapY < 0 ? -1 : 0; col < 3; col++) {
				g.drawImage(MainMidlet.IMAGE_GRASS, row * 256 - mapX, col * 256 - mapY, 20);
			}
		}
		// Draw field lines.
		g.setColor(0xffffff);
		// The outer lines and halfway line run at y 511. The penalty boxes span x 224 to 544 and
		// 160 deep, and the goal areas x 288 to 480 and 64 deep.
		g.fillRect(-camX, -camY, 768, 2);
		g.fillRect(-camX, -camY, 2, 1024);
		g.fillRect(767 - camX, -camY, 2, 1024);
		g.fillRect(-camX, 511 - camY, 768, 2);
		g.fillRect(-camX, 1023 - camY, 768, 2);
		g.fillRect(224 - camX, -camY, 2, 160);
		g.fillRect(543 - camX, -camY, 2, 160);
		g.fillRect(224 - camX, 159 - camY, 320, 2);
		g.fillRect(224 - camX, 864 - camY, 320, 2);
		g.fillRect(224 - camX, 864 - camY, 2, 160);
		g.fillRect(543 - camX, 864 - camY, 2, 160);
		g.fillRect(288 - camX, -camY, 2, 64);
		g.fillRect(479 - camX, -camY, 2, 64);
		g.fillRect(288 - camX, 63 - camY, 192, 2);
		g.fillRect(288 - camX, 960 - camY, 192, 2);
		g.fillRect(288 - camX, 960 - camY, 2, 64);
		g.fillRect(479 - camX, 960 - camY, 2, 64);
		// The centre circle has a 128 px diameter around 384, 512; the half arcs sit on the
		// penalty box edges.
		g.drawArc(320 - camX, 448 - camY, 128, 128, 0, 360);
		g.drawArc(320 - camX, 96 - camY, 128, 128, 180, 180);
		g.drawArc(320 - camX, 800 - camY, 128, 128, 0, 180);
		// Draw the centre spot or one of the penalty spots.
		if (isInView(380, 508, camX, camY)) {
			g.fillArc(380 - camX, 508 - camY, 8, 8, 0, 360);
		} else if (isInView(380, 92, camX, camY)) {
			g.fillArc(380 - camX, 92 - camY, 8, 8, 0, 360);
		} else if (isInView(380, 924, camX, camY)) {
			g.fillArc(380 - camX, 924 - camY, 8, 8, 0, 360);
		}
		// Draw corner flags.
		if (isInView(-1, -24, camX, camY)) {
			g.drawImage(cornerFlag, -1 - camX, -24 - camY, 20);
		} else if (isInView(766, -24, camX, camY)) {
			g.drawImage(cornerFlag, 766 - camX, -24 - camY, 20);
		} else if (isInView(-1, 1000, camX, camY)) {
			g.drawImage(cornerFlag, -1 - camX, 1000 - camY, 20);
		} else if (isInView(766, 1000, camX, camY)) {
			g.drawImage(cornerFlag, 766 - camX, 1000 - camY, 20);
		}
		// Draw the surroundings left or right of the field.
		if (camX < -128) {
			int offset = camY % 256;
			for (int row = offset < 0 ? -1 : 0; row < 3; row++) {
				g.drawImage(stadiumSides[0], -128 - camX, row * 256 - offset, 24);
				g.drawImage(sideStrips[0], -129 - camX, row * 256 - offset + 1, 24);
				g.drawImage(sideShadows[0], -129 - camX, row * 256 - offset + 129, 24);
			}
		} else if (camX > 256) {
			int offset = camY % 256;
			for (int row = offset < 0 ? -1 : 0; row < 3; row++) {
				g.drawImage(stadiumSides[1], 896 - camX, row * 256 - offset, 20);
				g.drawImage(sideStrips[1], 897 - camX, row * 256 - offset + 1, 20);
				g.drawImage(sideShadows[1], 897 - camX, row * 256 - offset + 129, 20);
			}
		}
		// Draw the surroundings above or below the field.
		if (camY < -128) {
			int offset = camX % 256;
			for (int col = offset < 0 ? -1 : 0; col < 4; col++) {
				g.drawImage(stadiumSides[2], col * 256 - offset, -128 - camY, 36);
			}
		} else if (camY > 832) {
			int offset = camX % 256;
			for (int col = offset < 0 ? -1 : 0; col < 4; col++) {
				g.drawImage(stadiumSides[3], col * 256 - offset, 1152 - camY, 20);
			}
		}
		// Draw the outer corner pieces.
		if (camX < -128 && camY < -128) {
			g.drawImage(stadiumCorners[0], -128 - camX, -128 - camY, 40);
		} else if (camX > 256 && camY < -128) {
			g.drawImage(stadiumCorners[1], 896 - camX, -128 - camY, 36);
		} else if (camX < -128 && camY > 832) {
			g.drawImage(stadiumCorners[2], -128 - camX, 1152 - camY, 24);
		} else if (camX > 256 && camY > 832) {
			g.drawImage(stadiumCorners[3], 896 - camX, 1152 - camY, 20);
		}
	}

	/**
	 * Paint the minimap to the screen.
	 *
	 * @param g Device graphics object
	 */
	private void drawMinimap(Graphics g) {
		// Draw empty minimap.
		g.setColor(0xffffff);
		// The 96 x 128 box sits 10 px from the bottom-right corner. It is the field scaled by 1/8,
		// so the halfway line falls at 64.
		int minimapX = getWidth() - 10 - 96;
		int minimapY = getHeight() - 10 - 128;
		g.drawRect(minimapX, minimapY, 96, 128);
		g.drawLine(minimapX, minimapY + 64, minimapX + 96, minimapY + 64);
		// The penalty boxes are 320/8 = 40 by 160/8 = 20 at x 224/8 = 28; the goal areas 24 by 8
		// at x 36.
		g.drawRect(minimapX + 28, minimapY, 40, 20);
		g.drawRect(minimapX + 28, minimapY + 128 - 20, 40, 20);
		g.drawRect(minimapX + 36, minimapY, 24, 8);
		g.drawRect(minimapX + 36, minimapY + 128 - 8, 24, 8);
		// Draw home units.
		g.setColor(homeColor);
		blinkCounter++;
		// Shifting by 3 divides by 8, mapping the 768 x 1024 field onto the 96 x 128 box. Units
		// with isSentOff() are left out, and a unit on the ball blinks on alternate paints.
		for (int idx = 0; idx < team.getUnitCount(); idx++) {
			if (!team.getUnit(idx).isSentOff() && (!team.getUnit(idx).hasBall() || blinkCounter % 2 != 0)) {
				// The player's selected unit is a 5 x 5 square; other units are 3 x 3.
				if (idx == team.getSelectedIndex()) {
					g.fillRect(minimapX + (team.getUnit(idx).getSpriteCenterX() >> 3),
							-2 + minimapY + (team.getUnit(idx).getSpriteCenterY() >> 3), 5, 5);
				} else {
					g.fillRect(minimapX + (team.getUnit(idx).getSpriteCenterX() >> 3),
							-1 + minimapY + (team.getUnit(idx).getSpriteCenterY() >> 3), 3, 3);
				}
			}
		}
		// Draw away units.
		g.setColor(awayColor);
		for (int idx = 0; idx < aiTeam.getUnitCount(); idx++) {
			if (!aiTeam.getUnit(idx).isSentOff() && (!aiTeam.getUnit(idx).hasBall() || blinkCounter % 2 != 0)) {
				g.fillRect(minimapX + (aiTeam.getUnit(idx).getSpriteCenterX() >> 3),
						-1 + minimapY + (aiTeam.getUnit(idx).getSpriteCenterY() >> 3), 3, 3);
			}
		}
	}

	/**
	 * Expand each 4-bit channel of a 16-bit color into 8 bits.
	 *
	 * @param temp The packed 4444 color
	 * @return Returns the expanded 8888 color
	 */
	private int expandNibbles(int temp) {
		// Each 4-bit channel is repeated into both nibbles of its byte, which multiplies it by 17.
		// Example: 0x1234 becomes 0x11223344.
		int dest = 0;
		dest += ((temp >> 12) & 0xf) << 28;
		dest += ((temp >> 12) & 0xf) << 24;
		dest += ((temp >> 8) & 0xf) << 20;
		dest += ((temp >> 8) & 0xf) << 16;
		dest += ((temp >> 4) & 0xf) << 12;
		dest += ((temp >> 4) & 0xf) << 8;
		dest += ((temp & 0xf) << 4);
		dest += (temp & 0xf);
		return dest;
	}

	/**
	 * Check if a given point is in view.
	 *
	 * @param x       Point X position
	 * @param y       Point Y position
	 * @param cameraX Current camera X position
	 * @param cameraY Current camera Y position
	 * @return Returns true if point in view, false otherwise
	 */
	private boolean isInView(int x, int y, int cameraX, int cameraY) {
		// Inclusive bounds against the clip box set in setBall.
		return x >= cameraX && x <= cameraX + boxWidth && y >= cameraY
				&& y <= cameraY + boxHeight;
	}

	/**
	 * Query the height of the play-field.
	 *
	 * @return The field height
	 */
	public int getFieldHeight() {
		return 1024;
	}

	/**
	 * Query the width of the play-field.
	 *
	 * @return The field width
	 */
	public int getFieldWidth() {
		return 768;
	}

	public void requestRepaint() {
		canvas.repaint();
	}

	public void flushRepaints() {
		canvas.serviceRepaints();
	}

	private int readInt(String s) {
		// Returns -1 on any failure. A sent -1 looks the same, and only readOk tells the two
		// apart.
		try {
			readOk = false;
			int received = in.readInt();
			readOk = true;
			return received;
		} catch (Exception e) {
			return -1;
		}
	}

	private void sendInt(int intToSend, boolean flush, String s) {
		// Failures are swallowed. Unflushed values wait in the stream, so a group of writes goes
		// out with the last one's flush.
		try {
			out.writeInt(intToSend);
			if (flush) {
				out.flush();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns false on failure, so a dead link reads as no pause and no kick.
	 */
	private boolean readBool(String s) {
		try {
			readOk = false;
			boolean received = in.readBoolean();
			readOk = true;
			return received;
		} catch (Exception e) {
			return false;
		}
	}

	private void sendBool(boolean boolToSend, boolean flush, String s) {
		try {
			out.writeBoolean(boolToSend);
			if (flush) {
				out.flush();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns an empty string on failure, which hides the banner.
	 */
	private String readString(String s) {
		try {
			readOk = false;
			String received = in.readUTF();
			readOk = true;
			return received;
		} catch (Exception e) {
			return "";
		}
	}

	private void sendString(String stringToSend, boolean flush, String s) {
		try {
			out.writeUTF(stringToSend);
			if (flush) {
				out.flush();
			}
		} catch (Exception e) {
		}
	}
}
