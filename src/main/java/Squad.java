/*
 * Holds one side's eleven Vehicle units with the side's name, palette, bench, scorers and goal
 * count, and drives those units each frame. init sets the fields and colors, and then addUnit must
 * fill all eleven slots before the selection, search, movement and drawing methods run, because
 * they index slots directly. tick, or moveUnits, steps units toward their targets. For squads with
 * AI, the inner AiController picks the selected unit and sets aiState. paint and drawUnits draw
 * units from playerSprite, a PNG strip whose palette loadRecoloredSprite rewrites with the squad
 * colors, and save and load write and read the match fields and units in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Side is handled as 0 or 4. changeEnds only produces those two values, and the searches, layout
 * and AI branch on side == 4 versus side == 0.
 */
public class Squad {
    /**
     * Unit states compared with Vehicle.getState. aiState reuses the same numbers, so
     * STATE_SENT_OFF there is the kick-off hold that tick counts down, not a unit being sent off.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_MOVING = 1;
    public static final int STATE_ATTACKING = 2;
    public static final int STATE_SENT_OFF = 3;
    public static final int STATE_RETREAT = 4;

    /**
     * Only MODE_FAST is read here, compared with MainMidlet.shirtNumber to choose the keeper image
     * over the player strip when drawing.
     */
    public static final int MODE_PLAIN = 0;
    public static final int MODE_FAST = 1;
    public static final int MODE_HEAVY = 2;

    private String name;
    private int teamIndex;
    private int side;
    private int rating;
    /**
     * Five 3-bit indexes for getPaletteColor, lowest bits first. altPaletteBits is the set
     * reloadPalette may switch to.
     */
    private short paletteBits;
    private short altPaletteBits;
    private boolean aiEnabled;
    private boolean showHint;

    /**
     * Slot of the controlled unit. Most per-unit loops skip it, and paint draws it last so it sits
     * on top.
     */
    private int selectedIndex;
    private final int lastSelectedIndex = -1;
    /**
     * A value of 2 makes units use their attacking targets in retarget and arriveAtTarget, and
     * makes isAttacking true. AiController has its own field of this name.
     */
    private int phase;

    private Vehicle[] units;
    /**
     * Next slot for addUnit, so addUnit may be called at most 11 times per init.
     */
    private int unitCount;
    /**
     * Counts the ticks of the kick-off hold. It is reset by holdAtKickOff and when the hold ends.
     */
    private int tickCounter;

    /**
     * Bench names. substitutionsMade assumes the bench starts with five.
     */
    private Vector substitutes;
    /**
     * Scorer strings in the form addScorer builds, such as a name followed by the minute.
     */
    private Vector scorers;
    private int goals;
    private AiController ai;
    /**
     * Written by the inner AiController and by setAiState. STATE_SENT_OFF pauses tick.
     */
    private int aiState;
    private int formation;

    private String lastPlayer;

    /**
     * Replacement colors for the five key colors in the player PNG palette. loadRecoloredSprite
     * maps the keys 0xFF00FF, 0x0000FF, 0xFF0000, 0xFFFF33 and 0x00CC00 to these fields in that
     * order.
     */
    private int colorMagenta;
    private int colorBlue;
    private int colorRed;
    private int colorYellow;
    private int colorGreen;

    private int darkMagenta;
    private int darkBlue;
    private int darkRed;
    private int darkYellow;
    private int darkGreen;

    /**
     * A horizontal strip of 30-pixel-wide player frames, shown one frame at a time through a 30 by
     * 34 clip.
     */
    private Image playerSprite;
    private Image arrowSprite;
    private Image keeperSprite;

    /**
     * lastPlayer starts empty, so findLastPlayer and addScorer have a string to use before the
     * first setLastPlayer.
     */
    public Squad() {
        substitutes = new Vector(5);
        scorers = new Vector();
        lastPlayer = "";
    }

    /**
     * Resets match state but leaves every unit slot null, so addUnit must then run once per slot.
     * The substitutes and scorers Vectors are not cleared.
     */
    public void init(String name, int teamIndex, int side, byte rating,
            short paletteBits, short altPaletteBits, boolean aiEnabled, boolean showHint) {
        this.name = name;
        this.teamIndex = teamIndex;
        this.side = side;
        // Slot 9 starts selected. It is one of the two units layoutFormation places 14 px from its
        // anchor.
        this.selectedIndex = 9;
        this.rating = rating;
        this.paletteBits = paletteBits;
        this.altPaletteBits = altPaletteBits;
        this.aiEnabled = aiEnabled;
        this.phase = 0;
        this.aiState = 0;
        this.goals = 0;
        this.unitCount = 0;
        this.showHint = showHint;
        this.formation = 0;
        // Fixed at 11 slots. Unit 0 is the keeper, whom most loops skip.
        this.units = new Vehicle[11];

        // each 3-bit group of the palette bits selects one color slot
        colorMagenta = getPaletteColor(paletteBits & 7, true);
        darkMagenta = getPaletteColor(paletteBits & 7, false);
        // Example: paletteBits 0x0A, binary 001 010, gives magenta index 2 and blue index 1.
        colorBlue = getPaletteColor(paletteBits >> 3 & 7, true);
        darkBlue = getPaletteColor(paletteBits >> 3 & 7, false);
        colorRed = getPaletteColor(paletteBits >> 6 & 7, true);
        darkRed = getPaletteColor(paletteBits >> 6 & 7, false);
        colorYellow = getPaletteColor(paletteBits >> 9 & 7, true);
        darkYellow = getPaletteColor(paletteBits >> 9 & 7, false);
        colorGreen = getPaletteColor(paletteBits >> 12 & 7, true);
        darkGreen = getPaletteColor(paletteBits >> 12 & 7, false);

        // Only squads with AI get a controller. tick calls ai.update only when aiEnabled is true,
        // so ai stays null otherwise.
        if (aiEnabled) {
            ai = new AiController();
        }

        // Loads only the keeper and arrow images. Player clips need a midlet for the CRC and are
        // loaded later.
        loadImages(null, false);
    }

    public void setLastPlayer(String s) {
        lastPlayer = s;
    }

    public String getLastPlayer() {
        return lastPlayer;
    }

    /**
     * Searches from the last unit down and falls back to selectedIndex when no name matches
     * lastPlayer.
     */
    public int findLastPlayer() {
        // The search covers every slot, including the keeper and sent-off units. Example: if units
        // 3 and 7 both match lastPlayer, the downward search returns 7. A null slot throws here.
        int retval = selectedIndex;
        for (int i = units.length - 1; i >= 0; i--) {
            if (lastPlayer.equals(units[i].getName())) {
                retval = i;
                break;
            }
        }
        return retval;
    }

    public void onEnter() {
    }

    public void drawKeeper(Graphics g, int cameraX, int cameraY) {
        // Draws at unit 0's position, 4 px right, converted to screen space by subtracting the
        // camera.
        g.drawImage(keeperSprite, units[0].getScreenX() - cameraX + 4,
                units[0].getScreenY() - cameraY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Load failures are swallowed, leaving the sprite null. arrowSprite loads only for squads
     * without AI. playerSprite loads once and is kept until releaseImages.
     */
    public void loadImages(MainMidlet midlet, boolean unitClipsToo) {
        // One try block covers all three loads, so a failed keeper load also skips the arrow and
        // player strip.
        try {
            // The keeper image depends on side. changeEnds repeats this choice after swapping
            // ends.
            keeperSprite = Image.createImage(getSide() == 0 ? "/14" : "/13");
            if (!aiEnabled) {
                arrowSprite = Image.createImage("/01");
            }

            // Because of the null check, a palette change only reaches the strip through
            // reloadPalette, which rebuilds it unconditionally.
            if (unitClipsToo) {
                if (playerSprite == null) {
                    playerSprite = Image.createImage(
                            loadRecoloredSprite(midlet, "/18", MainMidlet.PLAYER_STRIP_LENGTH),
                            0, MainMidlet.PLAYER_STRIP_LENGTH);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only drops the references. loadImages must run again before any drawing, or drawImage
     * receives null.
     */
    public void releaseImages() {
        playerSprite = null;
        arrowSprite = null;
        keeperSprite = null;
    }

    /**
     * Appends in array order without clearing the bench first.
     */
    public void addSubstitutes(String[] s) {
        for (int i = 0; i < s.length; i++) {
            substitutes.addElement(s[i]);
        }
    }

    public String getSubstitute(int i) {
        return (String) substitutes.elementAt(i);
    }

    public void setSubstitute(String s, int i) {
        substitutes.setElementAt(s, i);
    }

    /**
     * Vector removal shifts later indexes down by one, so an index held by a caller must be
     * fetched again.
     */
    public void removeSubstitute(int i) {
        substitutes.removeElementAt(i);
    }

    /**
     * The bench holds 5. The result goes negative if addSubstitutes has added more than that.
     */
    public int substitutionsMade() {
        // Example: two removals from a full bench leave 3, which gives 2.
        return 5 - substitutes.size();
    }

    /**
     * Any side other than 4 becomes 4. Units move straight to their targets, and the keeper image
     * is reloaded to match.
     */
    public void changeEnds() {
        // Example: side 4 becomes 0, and side 0 becomes 4.
        side = (side == 4) ? 0 : 4;
        // Each unit takes the new side before computeTarget runs, so its non-attacking target is
        // computed for the new end. computeTarget is called twice per unit, once for X and once
        // for Y.
        for (int i = 0; i < units.length; i++) {
            units[i].setSide(side);
            units[i].setX(units[i].computeTarget(false)[0]);
            units[i].setY(units[i].computeTarget(false)[1]);
        }
        // If the load fails, the previous keeper image stays.
        try {
            keeperSprite = Image.createImage(getSide() == 0 ? "/14" : "/13");
        } catch (IOException e) {
        }
    }

    public Vehicle getSelectedUnit() {
        return units[selectedIndex];
    }

    public int getTeamIndex() {
        return teamIndex;
    }

    public Vehicle getNearestUnit(int x, int y) {
        // findNearestIndex skips slot 0, so this never returns the keeper.
        return units[findNearestIndex(x, y)];
    }

    public void resetUnits() {
        // Every slot, keeper included, is set moving and loses the ball. Each unit retargets for
        // attack when phase is 2.
        for (int i = 0; i < units.length; i++) {
            units[i].setState(STATE_MOVING);
            units[i].retarget(phase == 2);
            units[i].setHasBall(false);
        }
    }

    public int getSide() {
        return side;
    }

    public void selectNearest(int x, int y, boolean orderSelectable) {
        // With true, the search covers slots 1 to 10 and may return the current unit. With false,
        // it covers all slots except the current one, keeper included. In that case, if no other
        // unit qualifies, findNearestAlive gives -1 and the array access throws.
        if (orderSelectable) {
            selectedIndex = findNearestIndex(x, y);
        } else {
            selectedIndex = findNearestAlive(x, y);
        }

        units[selectedIndex].turnToward(x, y);
    }

    /**
     * Walks downward from i to the first unit that is not STATE_SENT_OFF, wrapping from -1 to 10.
     * At least one unit must be on the field, or the recursion never stops.
     */
    public void selectUnit(int i) {
        // Example: selectUnit(1) with unit 1 sent off tries slot 0, and if that is also sent off,
        // -1 wraps to 10.
        if (i < 0) {
            i = 10;
        }

        if (units[i].getState() != STATE_SENT_OFF) {
            this.selectedIndex = i;
        } else {
            selectUnit(i - 1);
        }
    }

    public int countSentOff() {
        int sentOff = 0;
        // Counts over all 11 slots, keeper included.
        for (int i = units.length - 1; i >= 0; i--) {
            if (units[i].getState() == STATE_SENT_OFF) {
                sentOff++;
            }
        }

        return sentOff;
    }

    /**
     * Skips unit 0 and sent-off units. Returns 1 when every candidate is sent off.
     */
    public int findNearestIndex(int x, int y) {
        int bestIndex = 1;
        // A bestDist of -1 marks that no candidate has been found yet, so the first live unit
        // always becomes best.
        int bestDist = -1;
        for (int i = 1; i < units.length; i++) {
            int dist = distance(x, units[i].getSpriteCenterX(),
                    y, units[i].getSpriteCenterY());
            // Both tests must pass, so a sent-off unit never becomes best and never sets bestDist.
            if ((dist < bestDist || bestDist == -1) && units[i].getState() != STATE_SENT_OFF) {
                bestDist = dist;
                bestIndex = i;
            }
        }

        return bestIndex;
    }

    public int getShotAngle() {
        // Aims from the selected unit at the unit findForwardUnit picks. The Y difference is
        // negated before atan2Fixed, as in getPassAngle and layoutFormation, because screen Y
        // grows downward.
        int dirSign = side == 4 ? 1 : 0;
        int forward = findForwardUnit(
                units[selectedIndex].getSpriteCenterX(),
                units[selectedIndex].getSpriteCenterY());
        // A result of -1 means no live unit is in range for this side, so the unit keeps its
        // current facing.
        if (forward == -1) {
            return units[selectedIndex].getAngle();
        } else {
            return MainMidlet.atan2Fixed(
                    MainMidlet.toFixed(getUnit(forward).getSpriteCenterX() - units[selectedIndex].getSpriteCenterX()),
                    -MainMidlet.toFixed(getUnit(forward).getSpriteCenterY() - units[selectedIndex].getSpriteCenterY()));
        }
    }

    /**
     * Aims at the nearest other live unit, shifted 10 px up for side 4 and 15 px down otherwise,
     * or gives the unit's own angle when there is none.
     */
    public int getPassAngle() {
        int sideFactor = side == 4 ? 1 : 0;
        int nearest = findNearestAlive(
                units[selectedIndex].getSpriteCenterX(),
                units[selectedIndex].getSpriteCenterY());
        if (nearest == -1) {
            return units[selectedIndex].getAngle();
        }
        // Example: side 4, team-mate centre Y 200, selected centre Y 250. The Y argument is the
        // negated toFixed of 200 - 10 - 250, that is of -60.
        return MainMidlet.atan2Fixed(
                MainMidlet.toFixed(getUnit(nearest).getSpriteCenterX() - units[selectedIndex].getSpriteCenterX()),
                -MainMidlet.toFixed((getUnit(nearest).getSpriteCenterY()
                        + (sideFactor != 0 ? -10 : 15))
                        - units[selectedIndex].getSpriteCenterY()));
    }

    public int findForwardUnit(int x, int y) {
        // Distances are measured from the selected unit's centre. The keeper can be chosen.
        int sx = units[selectedIndex].getSpriteCenterX();
        int sy = units[selectedIndex].getSpriteCenterY();
        int retval = -1;
        int bestDist = -1;
        for (int i = units.length - 1; i >= 0; i--) {
            int ay = units[i].getSpriteCenterY();
            if (i == selectedIndex) {
                continue;
            }

            // only units ahead of the selected one, in the side's direction
            if (side != 4 || ay >= sy + 90) {
                if (side != 0 || ay <= sy - 90) {
                    continue;
                }

            }
            // A unit gets here only after passing the range test. For side 4 its Y must be below
            // sy + 90, and for side 0 above sy - 90. For any other side no unit gets here and the
            // result is -1. Example: side 4 with sy 500 keeps Y 589 but not Y 590.
            if (units[i].getState() != STATE_SENT_OFF) {
                int dist = distance(sx, units[i].getSpriteCenterX(), sy, ay);
                if (dist < bestDist || bestDist < 0) {
                    bestDist = dist;
                    retval = i;
                }
            }
        }

        return retval;
    }

    /**
     * Skips the selected unit and sent-off units but includes unit 0. Returns -1 when none qualify.
     */
    public int findNearestAlive(int x, int y) {
        int bestIndex = -1;
        int bestDist = -1;
        // The loop starts at slot 0, so the keeper counts here.
        for (int i = bestIndex + 1; i < units.length; i++) {
            if (i == selectedIndex || units[i].getState() == STATE_SENT_OFF) {
                continue;
            }
            int dist = distance(x, units[i].getSpriteCenterX(),
                    y, units[i].getSpriteCenterY());
            if (dist < bestDist || bestDist == -1) {
                bestDist = dist;
                bestIndex = i;
            }
        }

        return bestIndex;
    }

    public int pickTarget(int x, int y) {
        // Keeps the selected unit unless another unit is more than 8 closer to (x, y), so
        // near-equal distances leave the selection as it is. Example: selected unit at 30 and
        // nearest at 20 gives 28 < 30 and switches. Nearest at 25 gives 33, and the selected unit
        // stays.
        int nearIdx = findNearestIndex(x, y);
        int selfDist = distance(x, units[selectedIndex].getSpriteCenterX(),
                y, units[selectedIndex].getSpriteCenterY());
        int nearDist = distance(x, units[nearIdx].getSpriteCenterX(),
                y, units[nearIdx].getSpriteCenterY());
        if (nearDist + 8 < selfDist) {
            return nearIdx;
        }
        return selectedIndex;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public Vehicle getUnit(int i) {
        return units[i];
    }

    public int distance(int a, int b, int c, int d) {
        // Argument order is x1, x2, y1, y2, not two points. The squared Euclidean distance goes to
        // MainMidlet.fixedSqrt; for example, distance(0, 3, 0, 4) passes 25. The sum overflows int
        // once both offsets reach 32768.
        return MainMidlet.fixedSqrt(Math.abs(a - b) * Math.abs(a - b) + Math.abs(c - d) * Math.abs(c - d));
    }

    /**
     * While aiState is STATE_SENT_OFF, set by holdAtKickOff, the squad sits out 10 ticks. Ticks 1
     * to 9 return early, and the 10th resets to STATE_IDLE and runs.
     */
    public void tick(int ballX, int ballY, int cameraX, int cameraY, int opponentX, int opponentY,
            boolean opponentHasBall) {
        if (aiState == STATE_SENT_OFF) {
            tickCounter++;
            if (tickCounter < 10) {
                return;
            }
            aiState = STATE_IDLE;
            tickCounter = 0;
        }

        // AI runs before units move, so a selection change made by ai.update already decides which
        // unit this tick's loop skips.
        if (aiEnabled) {
            ai.update(ballX, ballY, opponentX, opponentY, opponentHasBall);
        }

        // Covers slots 10 down to 1, so the keeper in slot 0 is never moved here.
        for (int i = units.length - 1; i > 0; i--) {
            // arriveAtTarget is called first, and update runs only if it returns false. The
            // selected unit is not moved here.
            if (i != selectedIndex && !units[i].arriveAtTarget(phase == 2)) {
                units[i].update();
            }

            // Every non-selected field unit ends the tick in STATE_MOVING, overwriting whatever
            // state it had.
            if (i != selectedIndex) {
                units[i].setState(STATE_MOVING);
            }
        }
    }

    public void moveUnits() {
        // Steps units the same way as tick, but includes the selected unit and skips the AI, the
        // state changes and the kick-off hold.
        for (int i = units.length - 1; i > 0; i--) {
            if (!units[i].arriveAtTarget(phase == 2)) {
                units[i].update();
            }
        }
    }

    public void gatherAtScorer() {
        // Field units more than 15 px from the selected unit on either axis turn toward it and
        // step once per call. Units within 15 px on both axes stand still.
        int px = units[selectedIndex].getSpriteCenterX();
        int py = units[selectedIndex].getSpriteCenterY();
        for (int i = units.length - 1; i > 0; i--) {
            if (i == selectedIndex || i == 0) {
                continue;
            }
            if (Math.abs(units[i].getSpriteCenterX() - px) <= 15 && Math.abs(units[i].getSpriteCenterY() - py) <= 15) {
                continue;
            }
            units[i].turnToward(px, py);
            units[i].update();
        }
    }

    public void layoutFormation(int sx, int sy) {
        int centerX = 384;
        int centerY = side == 4 ? 1024 : 0;
        int heading = MainMidlet.atan2Fixed(MainMidlet.toFixed(centerX - sx), -MainMidlet.toFixed(centerY - sy));
        int fx = sx + MainMidlet.fixedToInt(
                MainMidlet.fixedMul(MainMidlet.toFixed(80), MainMidlet.sinFixed(heading)));
        int fy = sy - MainMidlet.fixedToInt(
                MainMidlet.fixedMul(MainMidlet.toFixed(80), MainMidlet.cosFixed(heading)));
        // Pushing runs before placement, so units 7 to 10 still end at their line positions even
        // if the push moved them.
        pushNearbyUnits(fx, fy);

        // Adding 90 degrees to the heading gives the perpendicular along which the line is laid.
        int perpSin = MainMidlet.sinFixed(heading + MainMidlet.wrapAngle(MainMidlet.toFixed(90)));
        int perpCos = MainMidlet.cosFixed(heading + MainMidlet.wrapAngle(MainMidlet.toFixed(90)));

        int colX = fx + MainMidlet.fixedToInt(MainMidlet.fixedMul(MainMidlet.toFixed(14), perpSin));
        int colY = fy - MainMidlet.fixedToInt(MainMidlet.fixedMul(MainMidlet.toFixed(14), perpCos));
        units[9].placeWithHeading(colX, colY, heading);
        colX = fx + MainMidlet.fixedToInt(MainMidlet.fixedMul(MainMidlet.toFixed(42), perpSin));
        colY = fy - MainMidlet.fixedToInt(MainMidlet.fixedMul(MainMidlet.toFixed(42), perpCos));
        units[7].placeWithHeading(colX, colY, heading);
        colX = fx - MainMidlet.fixedToInt(MainMidlet.fixedMul(MainMidlet.toFixed(14), perpSin));
        colY = fy + MainMidlet.fixedToInt(MainMidlet.fixedMul(MainMidlet.toFixed(14), perpCos));
        units[10].placeWithHeading(colX, colY, heading);
        colX = fx - MainMidlet.fixedToInt(MainMidlet.fixedMul(MainMidlet.toFixed(42), perpSin));
        colY = fy + MainMidlet.fixedToInt(MainMidlet.fixedMul(MainMidlet.toFixed(42), perpCos));
        units[8].placeWithHeading(colX, colY, heading);
    }

    public void pushNearbyUnits(int x, int y) {
        // Moves every field unit within 50 of (x, y) to x + 100, and to y + 150 for side 4 or y -
        // 150 otherwise. The keeper is never moved.
        for (int i = units.length - 1; i > 0; i--) {
            if (distance(x, units[i].getSpriteCenterX(), y, units[i].getSpriteCenterY()) < 50) {
                units[i].setX(x + 100);
                units[i].setY(y + (side == 4 ? 150 : -150));
            }
        }
    }

    public boolean isAttacking() {
        return phase == 2;
    }

    public void addUnit(String name) {
        // Builds the Vehicle for slot unitCount from this squad's side, AI flag and rating, so
        // init must have set these first.
        units[unitCount] = new Vehicle();
        units[unitCount].setup(name, side, unitCount, false, aiEnabled, rating, this);
        unitCount++;
    }

    /**
     * Reads FORMATION_POSITIONS[i][formation], using columns 0 and 1 when attacking and 2 and 3
     * otherwise. For side 0 the Y value is mirrored as 954 - y, so 500 becomes 454.
     */
    public int[] getFormationPosition(int i, boolean attacking) {
        // FORMATION_POSITIONS is indexed as [unit][formation][column].
        int[] retval = new int[]{
            MainMidlet.FORMATION_POSITIONS[i][formation][(attacking ? 0 : 2)],
            MainMidlet.FORMATION_POSITIONS[i][formation][(attacking ? 1 : 3)]};
        if (side == 0) {
            retval[1] = 512 - (retval[1] - 442);
        }
        return retval;
    }

    public String getName() {
        return name;
    }

    public int getShirtColor() {
        // Returns the color that replaces the magenta key, which may be the alternate color after
        // reloadPalette.
        return colorMagenta;
    }

    public int getSecondColor() {
        return colorBlue;
    }

    /**
     * Switches to altPaletteBits only when both flags are true. The player sprite is rebuilt either
     * way, so midlet must not be null.
     */
    public void reloadPalette(MainMidlet midlet, boolean colorsMatch, boolean mayChange) {
        if (colorsMatch && mayChange) {
            colorMagenta = getPaletteColor(altPaletteBits & 7, true);
            darkMagenta = getPaletteColor(altPaletteBits & 7, false);
            colorBlue = getPaletteColor(altPaletteBits >> 3 & 7, true);
            darkBlue = getPaletteColor(altPaletteBits >> 3 & 7, false);
            colorRed = getPaletteColor(altPaletteBits >> 6 & 7, true);
            darkRed = getPaletteColor(altPaletteBits >> 6 & 7, false);
            colorYellow = getPaletteColor(altPaletteBits >> 9 & 7, true);
            darkYellow = getPaletteColor(altPaletteBits >> 9 & 7, false);
            colorGreen = getPaletteColor(altPaletteBits >> 12 & 7, true);
            darkGreen = getPaletteColor(altPaletteBits >> 12 & 7, false);
        }
        // The strip is rebuilt even when the colors did not change. Exceptions from createImage
        // are not caught here and reach the caller.
        playerSprite = Image.createImage(loadRecoloredSprite(midlet, "/18", MainMidlet.PLAYER_STRIP_LENGTH), 0, MainMidlet.PLAYER_STRIP_LENGTH);
    }

    public void copyScorers(String[] s) {
        // Vector.copyInto needs an array at least as long as the scorer list.
        scorers.copyInto(s);
    }

    public void setScorers(String[] s) {
        // Replaces the whole list. goals is left as it is.
        scorers = new Vector(s.length);
        for (int i = 0; i < s.length; i++) {
            scorers.addElement(s[i]);
        }
    }

    /**
     * Counts the goal. addScorer lists the scorer without counting the goal.
     */
    public void addGoal(int minute, boolean ownGoal, String name) {
        goals++;
        addScorer(minute, ownGoal, name);
    }

    public void addScorer(int minute, boolean ownGoal, String name) {
        // Own goals record the given name with an (og) tag. Other goals ignore name and credit
        // lastPlayer. Example: minute 34 gives name + " (og) 34" or lastPlayer + " 34".
        if (ownGoal) {
            scorers.addElement(name + " " + "(og) " + minute);
        } else {
            scorers.addElement(lastPlayer + " " + minute);
        }
    }

    public int getGoals() {
        return goals;
    }

    public void setGoals(int i) {
        goals = i;
    }

    public void setPhase(int i) {
        phase = i;
    }

    public int getAiState() {
        return aiState;
    }

    public void setAiState(int i) {
        aiState = i;
    }

    public void setFormation(int i) {
        formation = i;
    }

    public int getFormation() {
        return formation;
    }

    public Vehicle getKeeper() {
        return units[0];
    }

    public void holdAtKickOff() {
        // Restarts the count even if a hold is already running.
        aiState = STATE_SENT_OFF;
        tickCounter = 0;
    }

    public void save(DataOutputStream out) throws IOException {
        // Field order must match what the caller reads before load and what load then reads. Units
        // are written from slot 10 down to 0.
        out.writeUTF(name);
        out.writeInt(teamIndex);
        out.writeInt(side);
        out.writeByte(rating);
        out.writeShort(paletteBits);
        out.writeShort(altPaletteBits);
        out.writeBoolean(aiEnabled);
        out.writeBoolean(showHint);

        out.writeInt(selectedIndex);
        out.writeInt(phase);
        out.writeInt(unitCount);
        out.writeInt(tickCounter);
        out.writeInt(goals);
        out.writeInt(aiState);
        out.writeInt(formation);

        // Each list is written as a count followed by that many UTF strings.
        out.writeInt(substitutes.size());
        for (int i = 0; i < substitutes.size(); i++) {
            out.writeUTF((String) substitutes.elementAt(i));
        }

        out.writeInt(scorers.size());
        for (int i = 0; i < scorers.size(); i++) {
            out.writeUTF((String) scorers.elementAt(i));
        }

        for (int i = units.length - 1; i >= 0; i--) {
            units[i].save(out);
        }
    }

    /**
     * Reading starts at selectedIndex. The fields save writes before it are not read here, so the
     * stream must already be past them. init must have set side, aiEnabled and rating, which
     * addUnit uses.
     */
    public void load(DataInputStream in) throws IOException {
        selectedIndex = in.readInt();
        phase = in.readInt();
        unitCount = in.readInt();
        tickCounter = in.readInt();
        goals = in.readInt();
        aiState = in.readInt();
        formation = in.readInt();

        // Read as a count followed by that many strings, mirroring save.
        String[] s = new String[in.readInt()];
        for (int i = 0; i < s.length; i++) {
            s[i] = in.readUTF();
        }
        // Appends to whatever substitutes are already held.
        addSubstitutes(s);

        // goals only sets the Vector's capacity. The stored list length decides the
        // contents.
        scorers = new Vector(goals);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            scorers.addElement(in.readUTF());
        }

        // The new controller gets fresh random and tick state, which save never writes.
        if (aiEnabled) {
            ai = new AiController();
        }

        // Every slot is rebuilt from 10 down to 0, matching the order save wrote. unitCount is set
        // to i so addUnit fills slot i, which leaves unitCount at 1 after the loop, whatever value
        // was read.
        units = new Vehicle[11];
        for (int i = units.length - 1; i >= 0; i--) {
            unitCount = i;
            addUnit("");
            units[i].load(in);
        }
    }

    public void drawUnits(Graphics g, int cameraX, int cameraY) {
        // Draws every visible unit that is not sent off, except the selected one, which paint
        // draws. Example: frame 2 with sprite index 3 shifts the strip 150 px left, so the sixth
        // 30 px frame shows through the clip.
        for (int i = 0; i < units.length; i++) {
            if (i != selectedIndex) {
                if (units[i].isOnScreen(cameraX, cameraY) && units[i].getState() != STATE_SENT_OFF) {
                    if (MainMidlet.shirtNumber(i) == MODE_FAST) {
                        drawKeeper(g, cameraX, cameraY);
                    } else {
                        g.setClip(units[i].getScreenX() - cameraX,
                                units[i].getScreenY() - cameraY, 30, 34);
                        g.drawImage(playerSprite,
                                units[i].getScreenX() - (units[i].computeFrame()
                                + units[i].getSpriteIndex()) * 30 - cameraX,
                                units[i].getScreenY() - cameraY,
                                Graphics.TOP | Graphics.LEFT);
                        // Restores the full 640 by 320 clip so later drawing is not cut off.
                        g.setClip(0, 0, 640, 320);
                    }
                }
            }
        }
    }

    public int getUnitCount() {
        // Returns the slot count, 11, not unitCount.
        return units.length;
    }

    public void paint(Graphics g, int cameraX, int cameraY) {
        // The marker is drawn before the unit, so the unit is painted over it.
        if (showHint) {
            int screenX = units[selectedIndex].getScreenX();
            int screenY = units[selectedIndex].getScreenY();

            // marker above the unit, or an edge arrow pointing to it when off screen
            if (isOnScreen(screenX + 4 - cameraX, screenY - 20 - cameraY)) {
                g.setClip(screenX + 10 - cameraX, screenY - 16 - cameraY, 16, 20);
                g.drawImage(arrowSprite, screenX - 134 - cameraX, screenY - 16 - cameraY,
                        Graphics.TOP | Graphics.LEFT);
            } else if (screenX < cameraX && screenY < cameraY) {
                g.setClip(5, 30, 18, 18);
                g.drawImage(arrowSprite, -11, 30, Graphics.TOP | Graphics.LEFT);
            } else if (screenX > cameraX + 640 && screenY < cameraY) {
                g.setClip(610, 30, 18, 18);
                g.drawImage(arrowSprite, 484, 30, Graphics.TOP | Graphics.LEFT);
            } else if (screenX < cameraX && screenY > cameraY + 320) {
                g.setClip(5, 266, 18, 18);
                g.drawImage(arrowSprite, -49, 266, Graphics.TOP | Graphics.LEFT);
            } else if (screenX > cameraX + 640 && screenY > cameraY + 320) {
                g.setClip(614, 296, 18, 18);
                g.drawImage(arrowSprite, 525, 296, Graphics.TOP | Graphics.LEFT);
            } else if (screenX < cameraX) {
                g.setClip(5, screenY - cameraY, 20, 20);
                g.drawImage(arrowSprite, -29, screenY - cameraY, Graphics.TOP | Graphics.LEFT);
            } else if (screenX > cameraX + 640) {
                g.setClip(614, screenY - cameraY, 20, 20);
                g.drawImage(arrowSprite, 508, screenY - cameraY, Graphics.TOP | Graphics.LEFT);
            } else if (screenY < cameraY) {
                g.setClip(screenX - cameraX, 5, 16, 20);
                g.drawImage(arrowSprite, screenX - cameraX, 5, Graphics.TOP | Graphics.LEFT);
            } else if (screenY > cameraY + 320) {
                g.setClip(screenX - cameraX, 296, 16, 20);
                g.drawImage(arrowSprite, screenX - cameraX - 72, 296, Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(0, 0, 640, 320);
        }

        // Drawn last, so the selected unit sits on top. The keeper image path uses a larger 38 by
        // 48 clip.
        if (units[selectedIndex].isOnScreen(cameraX, cameraY)) {
            if (MainMidlet.shirtNumber(selectedIndex) == MODE_FAST) {
                g.setClip(units[selectedIndex].getScreenX() - cameraX,
                        units[selectedIndex].getScreenY() - cameraY, 38, 48);
                drawKeeper(g, cameraX, cameraY);
            } else {
                g.setClip(units[selectedIndex].getScreenX() - cameraX,
                        units[selectedIndex].getScreenY() - cameraY, 30, 34);
                g.drawImage(playerSprite,
                        units[selectedIndex].getScreenX() - (units[selectedIndex].computeFrame()
                        + units[selectedIndex].getSpriteIndex()) * 30 - cameraX,
                        units[selectedIndex].getScreenY() - cameraY,
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setClip(0, 0, 640, 320);
    }

    private boolean isOnScreen(int x, int y) {
        // The whole 16 by 20 marker box must lie strictly inside the 640 by 320 screen, so
        // touching an edge counts as off screen.
        return x > 0 && x + 16 < 640
                && y > 0 && y + 20 < 320;
    }

    public static int getPaletteColor(int index, boolean bright) {
        // Index 7 and any value outside 0 to 6 take the default case. bright false gives the
        // darker variant.
        switch (index) {
            case 0:
                return bright ? 0xFFFFFF : 0xEFEFEF;
            case 1:
                return bright ? 0xFF0000 : 0xEF0000;
            case 2:
                return bright ? 0x101010 : 0x000000;
            case 3:
                return bright ? 0x0000FF : 0x0000EF;
            case 4:
                return bright ? 0x308050 : 0x2C5C3F;
            case 5:
                return bright ? 0xF08030 : 0xC77134;
            case 6:
                return bright ? 0x900030 : 0x650827;
            default:
                return bright ? 0xFFFF00 : 0xEFEF00;
        }
    }

    // Replaces the key colors in the PNG's PLTE chunk and rewrites the chunk CRC.
    private byte[] loadRecoloredSprite(MainMidlet midlet, String path, int expectedLength) {
        // palStart and palLength stay 0 until the PLTE type is found, so no bytes are recolored
        // before it.
        int palStart = 0;
        int palLength = 0;
        int[] bytes = new int[expectedLength];

        // A short or missing resource is not reported, and any bytes not read stay 0.
        try {
            InputStream in = getClass().getResourceAsStream(path);
            DataInputStream ds = new DataInputStream(in);
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = ds.readUnsignedByte();
            }

            in.close();
        } catch (Exception e) {
        }

        for (int i = 0; i < bytes.length; i++) {
            // "PLTE" chunk type; the byte before it is the low byte of the chunk length
            if (bytes[i] == 80 && bytes[i + 1] == 76 && bytes[i + 2] == 84 && bytes[i + 3] == 69) {
                palStart = i;
                palLength = bytes[i - 1];
            } else if (i >= palStart + 4 && i < palStart + 4 + palLength && (i - palStart - 4) % 3 == 0) {
                // The first matching key wins. Entries that match no key are left unchanged.
                if (matchesColor(bytes[i], bytes[i + 1], bytes[i + 2], 0xFF00FF)) {
                    bytes[i] = (colorMagenta & 0xFF0000) >> 16;
                    bytes[i + 1] = (colorMagenta & 0xFF00) >> 8;
                    bytes[i + 2] = colorMagenta & 0xFF;
                } else if (matchesColor(bytes[i], bytes[i + 1], bytes[i + 2], 0xFF)) {
                    bytes[i] = (colorBlue & 0xFF0000) >> 16;
                    bytes[i + 1] = (colorBlue & 0xFF00) >> 8;
                    bytes[i + 2] = colorBlue & 0xFF;
                } else if (matchesColor(bytes[i], bytes[i + 1], bytes[i + 2], 0xFF0000)) {
                    bytes[i] = (colorRed & 0xFF0000) >> 16;
                    bytes[i + 1] = (colorRed & 0xFF00) >> 8;
                    bytes[i + 2] = colorRed & 0xFF;
                } else if (matchesColor(bytes[i], bytes[i + 1], bytes[i + 2], 0xFFFF33)) {
                    bytes[i] = (colorYellow & 0xFF0000) >> 16;
                    bytes[i + 1] = (colorYellow & 0xFF00) >> 8;
                    bytes[i + 2] = colorYellow & 0xFF;
                } else if (matchesColor(bytes[i], bytes[i + 1], bytes[i + 2], 0x00CC00)) {
                    bytes[i] = (colorGreen & 0xFF0000) >> 16;
                    bytes[i + 1] = (colorGreen & 0xFF00) >> 8;
                    bytes[i + 2] = colorGreen & 0xFF;
                }
            }
        }

        // The PNG CRC covers the chunk type and data, which are exactly the palLength + 4 bytes
        // starting at palStart. Example: palLength 48 gives 52 bytes, and the CRC is written at
        // palStart + 52.
        int[] chunk = new int[palLength + 4];
        System.arraycopy(bytes, palStart, chunk, 0, chunk.length);
        long checksum = midlet.crc32(chunk, chunk.length);

        int[] check = new int[4];

        // The CRC is written big-endian, high byte first, as PNG requires.
        check[0] = (int) ((-16777216L & checksum) >> 24);
        check[1] = (int) ((16711680L & checksum) >> 16);
        check[2] = (int) ((65280L & checksum) >> 8);
        check[3] = (int) (255L & checksum);

        System.arraycopy(check, 0, bytes, palStart + chunk.length, check.length);

        check = null;
        // Each int holds 0 to 255, so the byte cast keeps the bits.
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) bytes[i];
        }

        return result;
    }

    private boolean matchesColor(int r, int g, int b, int rgb) {
        // Compares one palette entry, split into R, G and B, with a key in 0xRRGGBB form.
        return r == (rgb & 0xFF0000) >> 16
                && g == (rgb & 0xFF00) >> 8
                && b == (rgb & 0xFF);
    }

    /**
     * As an inner class, units, selectedIndex, rating, side and aiState here are the enclosing
     * Squad's fields. phase is this controller's own field and shadows Squad.phase.
     */
    class AiController {
        private Random random = new Random();
        private int phase;
        private int idleTicks = 0;

        public void update(int ballX, int ballY, int opponentX, int opponentY, boolean opponentHasBall) {
            // With the ball, the controlled unit either reacts to a nearby opponent or steers
            // toward the goal. Without the ball, selection moves to the unit nearest the ball.
            if (units[selectedIndex].hasBall()) {
                idleTicks++;
                // The inner branch needs the opponent within 40 and idleTicks above 5. Otherwise
                // the else branch runs and resets idleTicks to 0.
                if (distance(units[selectedIndex].getSpriteCenterX(), opponentX,
                        units[selectedIndex].getSpriteCenterY(), opponentY) < 40
                        && idleTicks > 5) {
                    // random.nextInt() can be negative, but a remainder of 0 still comes up about
                    // once in 20 - rating calls, so a higher rating makes STATE_ATTACKING more
                    // likely. rating must stay below 6 for the second divisor to be positive.
                    if (!(random.nextInt() % (20 - rating) == 0
                            || units[selectedIndex].isTimedOut())) {
                        if (random.nextInt() % (6 - rating) == 0) {
                            aiState = STATE_RETREAT;
                            phase = 1;
                        }
                    } else {
                        aiState = STATE_ATTACKING;
                        phase = 0;
                    }
                } else {
                    idleTicks = 0;
                    // In the goal zone the state becomes STATE_MOVING. Otherwise the unit turns
                    // toward (384, 0) when side is 4 and Y is below 280, or toward (384, 1024)
                    // when side is 0 and Y is above 744, or else faces its side's default
                    // direction.
                    if (MatchScreen.inGoalZone(side,
                            units[selectedIndex].getSpriteCenterX(),
                            units[selectedIndex].getSpriteCenterY())) {
                        aiState = STATE_MOVING;
                    } else if (side == 4
                            && units[selectedIndex].getSpriteCenterY() < 280) {
                        units[selectedIndex].turnToward(384, 0);
                    } else if (side == 0
                            && units[selectedIndex].getSpriteCenterY() > 744) {
                        units[selectedIndex].turnToward(384, 1024);
                    } else {
                        units[selectedIndex].setHeading(
                                Vehicle.directionToAngle(side));
                    }
                }
            } else {
                // Without the ball, the unit nearest the ball becomes selected.
                // findNearestIndex never returns unit 0.
                selectNearest(ballX, ballY, true);
                // A moving unit that isHit reports at the ball switches to STATE_ATTACKING, but
                // only while the opponent holds the ball.
                if (opponentHasBall && units[selectedIndex].isHit(ballX, ballY)
                        && units[selectedIndex].getState() == STATE_MOVING) {
                    units[selectedIndex].setState(STATE_ATTACKING);
                }
            }
        }
    }
}
