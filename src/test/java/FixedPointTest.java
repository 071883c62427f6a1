/*
 * Checks MainMidlet's fixed-point helpers against double arithmetic. Results are exact where the
 * raw numbers are known, and elsewhere a tolerance in raw units is allowed. The crc32 check needs
 * a running midlet because crc32 is called on the instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** MainMidlet's 20.12 fixed-point maths (4096 is 1.0, 25736 is 2π) against real values; the sine table is read in whole degrees. */
public class FixedPointTest {

    /**
     * Rounds a real value to its raw 20.12 form, so 0.75 becomes 3072.
     */
    private static int fixed(double value) {
        return (int) Math.round(value * 4096);
    }

    @Test
    public void multiplyDivideAndRoots() {
        // 6144 is 1.5 and 10240 is 2.5, so their product 3.75 is 15360 raw. The sign carries
        // through when one factor is negative.
        assertEquals(15360, MainMidlet.fixedMul(6144, 10240));
        assertEquals(-15360, MainMidlet.fixedMul(-6144, 10240));
        assertEquals(fixed(0.75), MainMidlet.fixedMul(fixed(0.5), fixed(1.5)));
        // 1 / 1.5 is 2730.67 raw, so the quotient is truncated, not rounded.
        assertEquals(2730, MainMidlet.fixedDiv(4096, 6144));
        assertEquals(fixed(-0.75), MainMidlet.fixedDiv(-6144, 8192));
        // A large quotient may be off by up to 40 raw units.
        assertEquals(fixed(1000.0 / 3), MainMidlet.fixedDiv(fixed(1000), fixed(3)), 40);
        // The root is taken of the raw number, since 64 squared is 4096. A negative input gives 0.
        assertEquals(64, MainMidlet.fixedSqrt(4096));
        assertEquals(0, MainMidlet.fixedSqrt(-5));
        try {
            // 1000.5 squared is about 1001000, and 1001000 × 4096 exceeds the int range, so
            // fixedMul must throw ArithmeticException.
            MainMidlet.fixedMul(fixed(1000.5), fixed(1000.5));
            fail("overflow not reported");
        } catch (ArithmeticException expected) {
        }
    }

    @Test
    public void anglesFollowRealTrigonometry() {
        // Every 15 degrees from -180 to 360 must convert to fixed radians within 8 raw units. Sine
        // and cosine must each be within 75 raw units, about 0.018.
        for (int degrees = -180; degrees <= 360; degrees += 15) {
            int angle = MainMidlet.wrapAngle(MainMidlet.toFixed(degrees));
            assertEquals("wrap " + degrees, Math.toRadians(degrees) * 4096, angle, 8);
            assertEquals("sin " + degrees, Math.sin(Math.toRadians(degrees)) * 4096, MainMidlet.sinFixed(angle), 75);
            assertEquals("cos " + degrees, Math.cos(Math.toRadians(degrees)) * 4096, MainMidlet.cosFixed(angle), 75);
        }
        for (int degrees = 5; degrees < 360; degrees += 30) {
            double r = Math.toRadians(degrees);
            int y = fixed(Math.sin(r) * 100);
            int x = fixed(Math.cos(r) * 100);
            // atan2 answers in the range 0 to 2π, so 335 degrees comes back near 5.85 rather than
            // as a negative angle.
            assertEquals("atan2 " + degrees, r * 4096, MainMidlet.atan2Fixed(y, x), 20);
        }
        // Straight down, with y = -1 and x = 0, gives 3π/2.
        assertEquals(fixed(1.5 * Math.PI), MainMidlet.atan2Fixed(-4096, 0), 8);
        // 2048 is 0.5, whose arc cosine is π/3.
        assertEquals(fixed(Math.acos(0.5)), MainMidlet.complementAngle(2048), 20);
    }

    @Test
    public void crc32OfTheCheckString() throws Exception {
        Phone.running();
        int[] check = new int[9];
        for (int i = 0; i < 9; i++) {
            check[i] = "123456789".charAt(i);
        }
        // 0xCBF43926 is the standard CRC-32 check value for the ASCII digits 1 to 9, passed here
        // as one int per byte.
        assertEquals(0xCBF43926L, Phone.midlet.crc32(check, check.length));
    }
}
