/*
 * Checks FixedMath's 16.16 fixed point, where ONE stands for 1.0. atan, sin and cos are compared
 * with java.lang.Math at sampled inputs. segmentIntersect must return true only where both
 * segments meet, and then leave the crossing in the static fields intersectX and intersectY.
 * orientation and insideQuad must agree on which side of an edge a point lies.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** FixedMath, 16.16 fixed point: what the car physics and hit tests rest on. */
public class MathTest {
    static final int ONE = FixedMath.ONE;

    /**
     * Rounds to the nearest fixed-point step; fx(5) = 327680.
     */
    static int fx(double v) {
        return (int) Math.round(v * ONE);
    }

    @Test
    public void atanRisesFromZeroToAQuarterPiWithinFourThousandths() {
        assertEquals(0, FixedMath.atan(0));
        // 51472 is π/4 × 65536, rounded, with a slack of 2 steps.
        assertEquals(51472, FixedMath.atan(ONE), 2);
        int last = -1;
        // The step is 256, which is 1/256 in fixed point, giving 257 samples from 0 to 1.
        for (int x = 0; x <= ONE; x += 256) {
            int a = FixedMath.atan(x);
            assertTrue("rising at " + x, a >= last);
            assertEquals("atan at " + x, Math.atan(x / (double) ONE), a / (double) ONE, 0.004);
            last = a;
        }
    }

    @Test
    public void sinAndCosFollowTheCircleOverAFullTurn() {
        // 411774 is about 2π × 65536, one full turn; the step of 1024 is about 0.0156 radians.
        for (int r = 0; r <= 411774; r += 1024) {
            double x = r / (double) ONE;
            assertEquals("sin " + r, Math.sin(x), FixedMath.sin(r) / (double) ONE, 0.01);
            assertEquals("cos " + r, Math.cos(x), FixedMath.cos(r) / (double) ONE, 0.01);
        }
    }

    @Test
    public void segmentsCrossOnlyWithinBothAndLeaveThePoint() {
        // The diagonals of a 10 by 10 square cross at (5, 5). intersectX and intersectY are read
        // only after a true return.
        assertTrue(FixedMath.segmentIntersect(0, 0, fx(10), fx(10), 0, fx(10), fx(10), 0));
        assertEquals(fx(5), FixedMath.intersectX, 2);
        assertEquals(fx(5), FixedMath.intersectY, 2);
        assertTrue("touching an end counts", FixedMath.segmentIntersect(0, 0, fx(4), 0, fx(4), -fx(3), fx(4), fx(3)));
        assertEquals(fx(4), FixedMath.intersectX, 2);
        assertFalse("short of the other", FixedMath.segmentIntersect(0, 0, fx(3), 0, fx(4), -fx(3), fx(4), fx(3)));
        // The second segment lies at x = 4 with y from 1 to 3, so it never reaches the first
        // segment's line, y = 0.
        assertFalse("beyond its end", FixedMath.segmentIntersect(0, 0, fx(10), 0, fx(4), fx(1), fx(4), fx(3)));
        assertFalse("parallel", FixedMath.segmentIntersect(0, 0, fx(10), 0, 0, fx(1), fx(10), fx(1)));
    }

    @Test
    public void orientationAndInsideQuadAgreeOnSides() {
        // A point on the negative-y side of the edge gives -1, the positive side gives +1, and a
        // collinear point gives 0.
        assertEquals(-1, FixedMath.orientation(0, 0, fx(10), 0, fx(5), -fx(2)));
        assertEquals("the side a quad's inside lies on", 1, FixedMath.orientation(0, 0, fx(10), 0, fx(5), fx(2)));
        assertEquals(0, FixedMath.orientation(0, 0, fx(10), 0, fx(20), 0));
        // insideQuad includes the edges. A y of -1 is a single 1/65536 step outside the bottom
        // edge, which is enough to fail.
        int[][] q = {{0, 0}, {fx(10), 0}, {fx(10), fx(10)}, {0, fx(10)}};
        assertTrue(FixedMath.insideQuad(q, fx(5), fx(5)));
        assertTrue("an edge is inside", FixedMath.insideQuad(q, fx(10), fx(5)));
        assertFalse(FixedMath.insideQuad(q, fx(11), fx(5)));
        assertFalse(FixedMath.insideQuad(q, fx(5), -1));
    }
}
