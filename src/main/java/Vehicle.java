import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

/**
 * A player with a fixed-point position, eight compass directions, a speed that grows on
 * repeated key presses, cards and injuries; save and load persist part of its state.
 */
public class Vehicle {

    public static final int STATE_IDLE = 0;
    public static final int STATE_MOVING = 1;
    public static final int STATE_TACKLING = 2;
    public static final int STATE_SENT_OFF = 3;
    // direction indices, as mapped to angles by directionToAngle
    private static final int DIR_SOUTH = 0;
    private static final int DIR_SOUTHEAST = 1;
    private static final int DIR_EAST = 2;
    private static final int DIR_NORTHEAST = 3;
    private static final int DIR_NORTH = 4;
    private static final int DIR_NORTHWEST = 5;
    private static final int DIR_WEST = 6;
    private static final int DIR_SOUTHWEST = 7;
    /**
     * Ticks on the ball between speed decays in update, and the window in which accelerate raises
     * dribbleSpeed.
     */
    private final int decayTicks = 50;
    protected int x, y;
    protected int direction;
    protected int frame;
    protected int walkFrame;
    protected int animTick;
    protected int heading;
    protected int state;
    private int slot;
    private int number;
    private int side;
    private int injury;
    private int cards;
    private int energy;
    private int speed;
    private int dribbleSpeed;
    private int rating;
    private int lastAction;
    private int tickCount;
    private int cooldown;
    private boolean hasBall;
    private boolean cpuControlled;
    private String name;
    private Squad squad;
    /**
     * Set when a repeated key turned a cardinal direction into a diagonal; the next repeat of that
     * key accelerates instead of turning back.
     */
    private boolean chained = false;

    public Vehicle() {
        // Energy starts at 10, the cap update refills toward.
        resetCounters();
    }

    public void resetCounters() {
        injury = 0;
        cards = 0;
        energy = 10;
    }

    public void setup(String name, int side, int slot, boolean hasBall,
            boolean cpuControlled, int rating, Squad squad) {
        this.name = name;
        this.side = side;
        this.slot = slot;
        number = MainMidlet.shirtNumber(this.slot);
        this.cpuControlled = cpuControlled;
        state = STATE_MOVING;
        this.rating = rating;
        this.squad = squad;
        lastAction = -1;
        // rating must index both SPEEDS and DRIBBLE_SPEEDS; they give the base speeds without and
        // with the ball.
        speed = MainMidlet.parseFixed(MainMidlet.SPEEDS[rating]);
        dribbleSpeed = MainMidlet.parseFixed(MainMidlet.DRIBBLE_SPEEDS[rating]);
        // slot and squad must be set first, because computeTarget reads them; setHasBall runs
        // last, since a setup on the ball calls squad.setLastPlayer.
        setPosition(computeTarget(false)[0], computeTarget(false)[1]);
        setHasBall(hasBall);
    }

    public void setPosition(int px, int py) {
        x = MainMidlet.toFixed(px);
        y = MainMidlet.toFixed(py);
        animTick = 0;
        walkFrame = 0;
        // side is used as a direction index here, so a reposition faces the unit toward the goal
        // it attacks.
        direction = side;
        frame = computeFrame();
        heading = getAngle();
    }

    public void setSide(int side) {
        this.side = side;
    }

    public void setDirection(int value) {
        direction = value;
        // A turn cancels the cooldown and restores the base speed, with or without the ball, so
        // speed built up by accelerate is lost; callers update lastAction only after this check.
        if (lastAction != direction) {
            cooldown = 0;
            if (hasBall()) {
                dribbleSpeed = MainMidlet.parseFixed(MainMidlet.DRIBBLE_SPEEDS[rating]);
            } else {
                speed = MainMidlet.parseFixed(MainMidlet.SPEEDS[rating]);
            }
        }
        // Heading snaps to the exact compass angle of the new direction.
        heading = directionToAngle(direction);
    }

    public void setHeading(int value) {
        heading = value;
        updateDirection();
    }

    public void drainEnergy() {
        energy = 0;
    }

    public int getEnergy() {
        return energy;
    }

    /**
     * Turns the heading toward the given screen point.
     */
    public void turnToward(int targetX, int targetY) {
        // The target is shifted by 14 and 32 pixels first; the second argument is positive when
        // the target is above, matching update, where heading 0 moves up the screen.
        heading = MainMidlet.atan2Fixed(
                MainMidlet.toFixed(targetX - 14) - x,
                y - MainMidlet.toFixed(targetY - 32));
        updateDirection();
    }

    /**
     * Get facing direction of player
     */
    public int getDirection() {
        return direction;
    }

    /**
     * Updates the facing direction and speed from a key event
     *
     * @param keyCode current key press or release
     * @param keyState key action
     * @param repeat is a repeating key
     * @param chain is part of a chained move
     */
    public void handleInput(int keyCode, int keyState, boolean repeat, boolean chain) {

        // Only a held key keeps a chain alive; a fresh press always clears it.
        if (!repeat) {
            chained = false;
        }

        // keyState is the game action; FIRE turns a moving unit without the ball to TACKLING, and
        // any input wakes an IDLE unit.
        if (keyState == Canvas.FIRE && !hasBall && state == STATE_MOVING) {
            setState(STATE_TACKLING);
        } else if (state == Vehicle.STATE_IDLE) {
            setState(Vehicle.STATE_MOVING);
            // set to the starting frame if change from standing to running
            animTick = 0;
        }

        if (keyCode == Canvas.KEY_NUM1) {
            // travel 'northwest'
            setDirection(DIR_NORTHWEST);
            // Diagonal keys accelerate only when the same diagonal is repeated.
            if (repeat && lastAction == DIR_NORTHWEST) {
                accelerate();
            }
            lastAction = DIR_NORTHWEST;
        } else if (keyCode == Canvas.KEY_NUM2 || keyState == Canvas.UP) {
            // While held, UP after EAST or WEST with chain set turns to the diagonal between them;
            // the next repeat accelerates if the cooldown is 0. Otherwise it faces north and
            // accelerates only on a repeated north.
            if (repeat) {
                if (lastAction == DIR_EAST && chain) {
                    setDirection(DIR_NORTHEAST);
                    lastAction = DIR_NORTHEAST;
                    chained = true;
                } else if (lastAction == DIR_WEST && chain) {
                    setDirection(DIR_NORTHWEST);
                    lastAction = DIR_NORTHWEST;
                    chained = true;
                } else if (chained && cooldown == 0 && lastAction == DIR_NORTHEAST) {
                    accelerate();
                    chained = false;
                } else if (chained && cooldown == 0 && lastAction == DIR_NORTHWEST) {
                    accelerate();
                    chained = false;
                } else {
                    setDirection(DIR_NORTH);
                    if (lastAction == DIR_NORTH) {
                        accelerate();
                    }
                    lastAction = DIR_NORTH;
                    chained = false;
                }
            } else {
                setDirection(DIR_NORTH);
                lastAction = DIR_NORTH;
                chained = false;
            }
        } else if (keyCode == Canvas.KEY_NUM3) {
            // travel 'northeast'
            setDirection(DIR_NORTHEAST);
            if (repeat && lastAction == DIR_NORTHEAST) {
                accelerate();
            }
            lastAction = DIR_NORTHEAST;
            chained = false;
        } else if (keyCode == Canvas.KEY_NUM4 || keyState == Canvas.LEFT) {
            if (repeat) {
                if (lastAction == DIR_NORTH && chain) {
                    setDirection(DIR_NORTHWEST);
                    lastAction = DIR_NORTHWEST;
                    chained = true;
                } else if (lastAction == DIR_SOUTH && chain) {
                    setDirection(DIR_SOUTHWEST);
                    lastAction = DIR_SOUTHWEST;
                    chained = true;
                } else if (chained && cooldown == 0 && lastAction == DIR_NORTHWEST) {
                    accelerate();
                    chained = false;
                } else if (chained && cooldown == 0 && lastAction == DIR_SOUTHWEST) {
                    accelerate();
                    chained = false;
                } else {
                    setDirection(DIR_WEST);
                    if (lastAction == DIR_WEST) {
                        accelerate();
                    }
                    lastAction = DIR_WEST;
                    chained = false;
                }
            } else {
                setDirection(DIR_WEST);
                lastAction = DIR_WEST;
                chained = false;
            }
        } else if (keyCode == Canvas.KEY_NUM6 || keyState == Canvas.RIGHT) {
            if (repeat) {
                if (lastAction == DIR_NORTH && chain) {
                    setDirection(DIR_NORTHEAST);
                    lastAction = DIR_NORTHEAST;
                    chained = true;
                } else if (lastAction == DIR_SOUTH && chain) {
                    setDirection(DIR_SOUTHEAST);
                    lastAction = DIR_SOUTHEAST;
                    chained = true;
                } else if (chained && cooldown == 0 && lastAction == DIR_NORTHEAST) {
                    accelerate();
                    chained = false;
                } else if (chained && cooldown == 0 && lastAction == DIR_SOUTHEAST) {
                    accelerate();
                    chained = false;
                } else {
                    setDirection(DIR_EAST);
                    if (lastAction == DIR_EAST) {
                        accelerate();
                    }
                    lastAction = DIR_EAST;
                    chained = false;
                }
            } else {
                setDirection(DIR_EAST);
                lastAction = DIR_EAST;
                chained = false;
            }
        } else if (keyCode == Canvas.KEY_NUM7) {
            // travel 'southwest'
            setDirection(DIR_SOUTHWEST);
            if (repeat && lastAction == DIR_SOUTHWEST) {
                accelerate();
            }
            lastAction = DIR_SOUTHWEST;
            chained = false;
        } else if (keyCode == Canvas.KEY_NUM8 || keyState == Canvas.DOWN) {
            if (repeat) {
                if (lastAction == DIR_EAST && chain) {
                    setDirection(DIR_SOUTHEAST);
                    lastAction = DIR_SOUTHEAST;
                    chained = true;
                } else if (lastAction == DIR_WEST && chain) {
                    setDirection(DIR_SOUTHWEST);
                    lastAction = DIR_SOUTHWEST;
                    chained = true;
                } else if (chained && cooldown == 0 && lastAction == DIR_SOUTHEAST) {
                    accelerate();
                    chained = false;
                } else if (chained && cooldown == 0 && lastAction == DIR_SOUTHWEST) {
                    accelerate();
                    chained = false;
                } else {
                    setDirection(DIR_SOUTH);
                    if (lastAction == DIR_SOUTH) {
                        accelerate();
                    }
                    lastAction = DIR_SOUTH;
                    chained = false;
                }
            } else {
                setDirection(DIR_SOUTH);
                lastAction = DIR_SOUTH;
                chained = false;
            }
        } else if (keyCode == Canvas.KEY_NUM9) {
            // travel 'southeast'
            setDirection(DIR_SOUTHEAST);
            if (repeat && lastAction == DIR_SOUTHEAST) {
                accelerate();
            }
            lastAction = DIR_SOUTHEAST;
            chained = false;
        }
    }

    /**
     * Computes the sprite frame for the current state and direction
     */
    public int computeFrame() {
        // Moving frames are the even numbers 2..16, two per direction; tackling frames are 18..25,
        // one per direction.
        switch (state) {
            case Vehicle.STATE_IDLE:
                return side == 4 ? 1 : 0;
            case Vehicle.STATE_TACKLING:
                return 18 + direction;
            default:
                return 2 + direction * 2;
        }
    }

    /**
     * Updates the internal state of the player
     */
    public synchronized void update() {
        // A sent-off unit is frozen: no energy refill, cooldown count or movement.
        if (state == STATE_SENT_OFF) {
            return;
        }

        if (energy < 10) {
            energy ++;
        }

        // Once accelerate sets cooldown to 1, it counts up each tick until a turn or setHasBall
        // sets it back to 0.
        if (cooldown > 0) {
            cooldown++;
        }

        // tickCount counts only on the ball. Every 50th tick on the ball both speeds drop to two
        // thirds, e.g. 9.0 becomes 6.0, and the unit does not move that tick.
        if (hasBall && ++tickCount % decayTicks == 0) {
            dribbleSpeed = (dribbleSpeed << 1) / 3;
            speed = (speed << 1) / 3;
        } else if (state == STATE_TACKLING) {
            // TACKLING lasts 4 ticks and leads to IDLE; IDLE lasts 8 ticks and leads back to
            // MOVING.
            if (++animTick == 4) {
                setState(STATE_IDLE);
            }
        } else if (state == STATE_IDLE) {
            if (++animTick == 8) {
                setState(STATE_MOVING);
            }
        } else {
            // Screen y grows downward, so the cosine part is subtracted: heading 0 moves up and 90
            // moves right.
            x += MainMidlet.fixedMul(
                    hasBall() ? dribbleSpeed : speed,
                    MainMidlet.sinFixed(heading));
            y -= MainMidlet.fixedMul(
                    hasBall() ? dribbleSpeed : speed,
                    MainMidlet.cosFixed(heading));
            // walkFrame alternates between 0 and 1 every 2 moving ticks.
            if (++animTick >= 2) {
                if (++walkFrame >= 2) {
                    walkFrame = 0;
                }
                animTick = 0;
            }
        }
    }

    /**
     * If key pressed repeatedly, increase player speed
     */
    public void accelerate() {
        // Adds 3.0 in fixed point at most once per cooldown cycle; dribbleSpeed gains only during
        // the first 50 ticks on the ball, otherwise speed gains.
        if (cooldown == 0) {
            if (hasBall && tickCount < decayTicks) {
                dribbleSpeed += MainMidlet.parseFixed("3.0");
            } else {
                speed += MainMidlet.parseFixed("3.0");
            }
            cooldown = 1;
        }
    }

    /**
     * Get centre X-co-ordinate of player
     */
    public int getSpriteCenterX() {
        return (MainMidlet.fixedToInt(x) + 12);
    }

    /**
     * Get centre Y-co-ordinate of player
     */
    public int getSpriteCenterY() {
        return (MainMidlet.fixedToInt(y) + 18);
    }

    /**
     * Gets on-screen X position from logical X position
     */
    public int getScreenX() {
        return MainMidlet.fixedToInt(x);
    }

    /**
     * Gets on-screen Y position from logical Y position
     */
    public int getScreenY() {
        return MainMidlet.fixedToInt(y);
    }

    /**
     * Get X-co-ordinate of player
     */
    public int getPixelX() {
        // Returns the raw fixed-point value, not whole pixels; setPixelX and setPixelY also store
        // their argument unconverted.
        return x;
    }

    /**
     * Get Y-co-ordinate of player
     */
    public int getPixelY() {
        return y;
    }

    /**
     * Set X-co-ordinate of player
     */
    public void setPixelX(int px) {
        x = px;
    }

    /**
     * Set Y-co-ordinate of player
     */
    public void setPixelY(int py) {
        y = py;
    }

    public void setX(int px) {
        x = MainMidlet.toFixed(px);
    }

    public void setY(int py) {
        y = MainMidlet.toFixed(py);
    }

    /**
     * The point is given as the drawing hotspot; the per-direction offsets are subtracted here,
     * and getDrawX and getDrawY add them back.
     */
    public void placeWithOffset(int px, int py, int direction) {
        this.direction = direction;
        heading = directionToAngle(this.direction);
        setX(px - MainMidlet.BALL_OFFSET_X[this.direction]);
        setY(py - MainMidlet.BALL_OFFSET_Y[this.direction]);
    }

    /**
     * Direction and frame are left unchanged until updateDirection runs.
     */
    public void placeWithHeading(int px, int py, int heading) {
        this.heading = heading;
        setX(px);
        setY(py);
    }

    /**
     * Get hotspot position, at the sprite frame's correct rotation centre
     */
    public int getDrawX() {
        return getScreenX() + MainMidlet.BALL_OFFSET_X[direction];
    }

    /**
     * Get hotspot position, at the sprite frame's correct rotation centre
     */
    public int getDrawY() {
        return getScreenY() + MainMidlet.BALL_OFFSET_Y[direction];
    }

    public boolean isFacingLeft() {
        // True for direction indices 3 to 5: northeast, north and northwest.
        return direction >= DIR_NORTHEAST && direction <= DIR_NORTHWEST;
    }

    public boolean hasBall() {
        return hasBall;
    }

    public void setHasBall(boolean value) {
        hasBall = value;
        cooldown = 0;
        animTick = 0;
        // Gaining or losing the ball restarts from that base speed, divided by the injury level, so
        // an injury of 2 halves it; gaining the ball also restarts the 50-tick decay cycle.
        if (hasBall) {
            squad.setLastPlayer(name);
            dribbleSpeed = MainMidlet.parseFixed(MainMidlet.DRIBBLE_SPEEDS[rating]);
            if (injury > 0) {
                dribbleSpeed /= injury;
            }
            tickCount = 0;
            setState(STATE_MOVING);
        } else {
            speed = MainMidlet.parseFixed(MainMidlet.SPEEDS[rating]);
            if (injury > 0) {
                speed /= injury;
            }
        }
    }

    /**
     * Get player's facing direction
     */
    public int getAngle() {
        return directionToAngle(direction);
    }

    public int getHeading() {
        return heading;
    }

    /**
     * Degrees clockwise from north; an unknown index gives 0, north.
     */
    public static int directionToAngle(int direction) {
        int angle = 0;
        switch (direction) {
            case DIR_SOUTH:
                angle = 180;
                break;
            case DIR_SOUTHEAST:
                angle = 135;
                break;
            case DIR_EAST:
                angle = 90;
                break;
            case DIR_NORTHEAST:
                angle = 45;
                break;
            case DIR_NORTH:
                angle = 0;
                break;
            case DIR_NORTHWEST:
                angle = 360 - 45;
                break;
            case DIR_WEST:
                angle = 360 - 90;
                break;
            case DIR_SOUTHWEST:
                angle = 360 - 135;
                break;
        }
        return MainMidlet.wrapAngle(MainMidlet.toFixed(angle));
    }

    /**
     * Get player's name and rank
     */
    public String getLabel() {
        // Example: team 3 and name "Ace" give "3 Ace".
        return new StringBuffer().append(number).append(" ").append(name).toString();
    }

    public int getNumber() {
        return number;
    }

    /**
     * Get player's name
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get player's hotspot
     */
    public boolean isHit(int px, int py) {
        // The bounds are inclusive: x from -6 to +32 and y from +10 to +36 around the screen
        // position.
        return px >= getScreenX() - 6 && px <= getScreenX() + 32
                && py >= getScreenY() + 10 && py <= getScreenY() + 36;
    }

    /**
     * Check if the player's bounding box is on-screen
     */
    public boolean isOnScreen(int px, int py) {
        // The viewport is 640x320 at (px, py) and the sprite box is 26x36.
        return getScreenX() + 26 >= px
                && getScreenX() <= px + 640
                && getScreenY() + 36 >= py
                && getScreenY() <= py + 320;
    }

    /**
     * Call appropriate player animation
     */
    public int getSpriteIndex() {
        switch (number) {
            case 1:
                return side == 4 ? 7 : 2;
            default:
                return state == STATE_TACKLING ? 0 : walkFrame;
        }
    }

    public void setAnimFrame(int frame) {
        this.walkFrame = frame;
    }

    public void updateDirection() {
        int angle;
        // Negative angles are moved into 0..359 before splitting into quadrant i and offset j.
        angle = MainMidlet.fixedToInt(MainMidlet.fromFixedAngle(heading));
        if (angle < 0) {
            angle += 360;
        }
        int i = angle / 90;
        int j = angle % 90;
        // In each quadrant, offsets 0..19 keep the starting cardinal, 20..69 give the diagonal and
        // 70..89 the next cardinal. Example: 100 degrees gives i 1 and j 10, east; 340 gives i 3
        // and j 70, north.
        if (i < 1) {
            if (j < 20) {
                direction = DIR_NORTH;
            } else {
                if (j < 70) {
                    direction = DIR_NORTHEAST;
                } else {
                    direction = DIR_EAST;
                }
            }
        } else if (i < 2) {
            if (j < 20) {
                direction = DIR_EAST;
            } else {
                if (j < 70) {
                    direction = DIR_SOUTHEAST;
                } else {
                    direction = DIR_SOUTH;
                }
            }
        } else if (i < 3) {
            if (j < 20) {
                direction = DIR_SOUTH;
            } else {
                if (j < 70) {
                    direction = DIR_SOUTHWEST;
                } else {
                    direction = DIR_WEST;
                }
            }
        } else {
            if (j < 20) {
                direction = DIR_WEST;
            } else {
                if (j < 70) {
                    direction = DIR_NORTHWEST;
                } else {
                    direction = DIR_NORTH;
                }
            }
        }
        frame = computeFrame();
    }

    /**
     * Get target position for enemy to move towards in each state
     */
    public int[] getTarget() {
        return computeTarget(squad.isAttacking());
    }

    /**
     * Get enemy's target position
     *
     * @param second is move into secondary position
     */
    public int[] computeTarget(boolean second) {
        return squad.getFormationPosition(slot, second);
    }

    public void steerTowards(int targetX, int targetY, int roll) {
        int dir;
        // For non-negative roll, side 4 picks northeast, north or northwest; side 0 picks
        // southeast, south or southwest.
        if (side == 4) {
            dir = 3 + roll % 3;
        } else {
            dir = 1 - roll % 3;
            if (dir < 0) {
                dir = 7;
            }
        }
        setDirection(dir);
    }

    public boolean isTimedOut() {
        // True after more than 50 ticks on the ball, or 24 ticks after the last accelerate, once
        // the cooldown reaches 25.
        return tickCount > decayTicks || (cooldown >= 25);
    }

    public boolean reachedTarget() {
        return arriveAtTarget(squad.isAttacking());
    }

    public boolean arriveAtTarget(boolean second) {
        // Within 6 pixels on both axes counts as arrived; otherwise the heading is aimed at the
        // target again on every call.
        if (Math.abs(getScreenX() - computeTarget(second)[0]) <= 6 && Math.abs(getScreenY() - computeTarget(second)[1]) <= 6) {
            frame = 0;
            return true;
        }
        // (re)align heading
        heading = MainMidlet.atan2Fixed(
                MainMidlet.toFixed(computeTarget(second)[0]) - x,
                y - MainMidlet.toFixed(computeTarget(second)[1]));
        updateDirection();
        return false;
    }

    /**
     * Drops the ball and resets to the target position
     */
    public void retarget(boolean second) {
        // Losing the ball restores the base speed before the unit snaps to the target.
        setHasBall(false);
        setPosition(computeTarget(second)[0], computeTarget(second)[1]);
    }

    public int getSlot() {
        return slot;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        // animTick resets on any real change, even for a sent-off unit, but SENT_OFF is final: no
        // state ever replaces it.
        if (state != this.state) {
            animTick = 0;
        }
        if (this.state != STATE_SENT_OFF) {
            this.state = state;
        }
    }

    public void book() {
       // The second yellow card sends off; isBooked holds only after exactly one.
       if (++cards > 1) {
           setState(STATE_SENT_OFF);
       }
    }

    public void sendOff() {
        // A red card sends off at once; adding 2 makes isSentOff true.
        cards += 2;
        setState(STATE_SENT_OFF);
    }

    public boolean isBooked() {
        return cards == 1;
    }

    public boolean isSentOff() {
        return cards > 1;
    }

    public void injure(int amount) {
        injury += amount;
        // The injury is capped at 2 and divides the base speed in setHasBall.
        if (injury > 2) {
            injury = 2;
        }
    }

    public boolean isInjured() {
        return injury > 0;
    }

    /**
     * The field order must match load exactly. name must be non-null for writeUTF. Injury,
     * cards, energy, tickCount, cooldown, chained and squad are not stored.
     */
    public void save(DataOutputStream dataOS) throws IOException {
        dataOS.writeUTF(name);
        dataOS.writeBoolean(hasBall);
        dataOS.writeBoolean(cpuControlled);
        dataOS.writeInt(x);
        dataOS.writeInt(y);
        dataOS.writeInt(direction);
        dataOS.writeInt(frame);
        dataOS.writeInt(walkFrame);
        dataOS.writeInt(animTick);
        dataOS.writeInt(heading);
        dataOS.writeInt(state);
        dataOS.writeInt(slot);
        dataOS.writeInt(number);
        dataOS.writeInt(side);
        dataOS.writeInt(speed);
        dataOS.writeInt(dribbleSpeed);
        dataOS.writeInt(rating);
        dataOS.writeInt(lastAction);
    }

    public void load(DataInputStream dataIS) throws IOException {
        name = dataIS.readUTF();
        hasBall = dataIS.readBoolean();
        cpuControlled = dataIS.readBoolean();
        x = dataIS.readInt();
        y = dataIS.readInt();
        direction = dataIS.readInt();
        frame = dataIS.readInt();
        walkFrame = dataIS.readInt();
        animTick = dataIS.readInt();
        heading = dataIS.readInt();
        state = dataIS.readInt();
        slot = dataIS.readInt();
        number = dataIS.readInt();
        side = dataIS.readInt();
        speed = dataIS.readInt();
        dribbleSpeed = dataIS.readInt();
        rating = dataIS.readInt();
        lastAction = dataIS.readInt();
    }
}
