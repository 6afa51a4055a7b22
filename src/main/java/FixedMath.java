/**
 * Fixed-point arithmetic in 16.16 format, with the fraction in the low 16 bits: multiply, divide,
 * square root, polynomial trigonometry and 2D geometry tests. Angles are radians in the same
 * format, with 205887 as pi. segmentIntersect returns its crossing point through intersectX and
 * intersectY, which a caller must read before the next call overwrites them.
 */
final class FixedMath {

    private static int toFixed(int val) {
        // Overflows for values outside -32768..32767, since only 16 integer bits remain.
        return val << 16;
    }
    /**
     * Written only by segmentIntersect on a true result and left unchanged otherwise.
     */
    public static int intersectX;
    public static int intersectY;
    public final static int ONE = toFixed(1);

    public static int mul(int a, int b) {
        // The long product keeps all bits before the shift: mul(2.0, 3.0) is 131072 * 196608 >> 16
        // = 393216, or 6.0.
        return (int) ((long) a * b >> 16);
    }

    public static int div(int a, int b) {
        // div(ONE, 2 * ONE) is 2^48 / 2^17 = 2^31, shifted down to 32768, or 0.5; a zero b throws
        // ArithmeticException.
        return (int) (((long) a << 32) / b >> 16);
    }

    public static int sqrt(int a) {
        // Eight Newton steps run from (a + ONE) / 2 with no convergence test; for 4.0 the guesses
        // go 2.5, 2.05, then toward 2.0.
        int result = (a + ONE) >> 1;
        for (int i = 0; i < 8; i++) {
            result = (result + div(a, result)) >> 1;
        }
        return result;
    }
    // 205887 is PI in 16.16 fixed point
    public final static int DEG_TO_RAD = div(205887, toFixed(180));

    public static int sin(int rad) {
        // Each quadrant of 0..411774 folds onto 0..102943 before the odd polynomial; at 102943
        // this traces a = 161701, b = 41716 and a result of 65527, just under ONE.
        if (rad == 0 || rad == 205887) {
            return 0;
        }
        int sign = 1;
        if (rad > 102943 && rad <= 205887) {
            rad = 205887 - rad;
        } else if (rad > 205887 && rad <= 308830) {
            rad = rad - 205887;
            sign = -1;
        } else {
            if (rad > 308830) {
                rad = 411774 - rad;
                sign = -1;
            }
        }

        int a = mul(rad, rad);
        final int[] c = {498, -10882};
        int b = 0;
        for (int i = 0; i < c.length; i++) {
            b = mul(c[i] + b, a);
        }
        b += ONE;

        return sign * mul(b, rad);
    }

    public static int cos(int rad) {
        if (rad == 102943) {
            return 0;
        }
        int sign = 1;
        if (rad > 102943 && rad <= 205887) {
            rad = 205887 - rad;
            sign = -1;
        } else if (rad > 102943 && rad <= 308830) {
            rad = rad - 205887;
            sign = -1;
        } else {
            if (rad > 308830) {
                rad = 411774 - rad;
            }
        }

        int a = mul(rad, rad);
        final int[] c = {2328, -32551};
        int b = 0;
        for (int i = 0; i < c.length; i++) {
            b = mul(c[i] + b, a);
        }
        // The even polynomial needs no final multiply by rad, so cos(0) is exactly ONE.
        b += ONE;

        return sign * b;
    }

    public static int tan(int rad) {
        // No folding is done, so rad goes straight into the polynomial.
        int a = mul(rad, rad);
        final int[] c = {1365, -5579, 11805, -21646};

        int b = 0;
        for (int i = 0; i < c.length; i++) {
            b = mul(c[i] + b, a);
        }
        b += 65527;

        return mul(b, rad);
    }

    /**
     * Arctangent of a ratio in [0, ONE], in radians 16.16 from 0 to pi/4 (51472): pi/4 * x plus
     * 0.273 * x * (1 - x), within 0.004 rad and rising over the whole range.
     */
    public static int atan(int ratio) {
        return mul(51472, ratio) + mul(mul(17891, ratio), ONE - ratio);
    }

    public final static boolean segmentIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        int denominator = (mul((y4 - y3), (x2 - x1)) - mul((x4 - x3), (y2 - y1)));
        if (denominator == 0) { // lines are parallel
            return false;
        }

        int ua_nominator = mul((x4 - x3), (y1 - y3)) - mul((y4 - y3), (x1 - x3));
        // ua must lie in 0..1, which is checked by magnitude and sign without dividing; ub gets
        // the same test.
        if (Math.abs(ua_nominator) > Math.abs(denominator) || (ua_nominator > 0 && denominator < 0) || (ua_nominator < 0 && denominator > 0)) {
            return false;
        }

        int ub_nominator = mul((x2 - x1), (y1 - y3)) - mul((y2 - y1), (x1 - x3));
        if (Math.abs(ub_nominator) > Math.abs(denominator) || (ub_nominator > 0 && denominator < 0) || (ub_nominator < 0 && denominator > 0)) {
            return false;
        }

        int ua = div(ua_nominator, denominator);

        // The point is placed along the first segment, starting from (x1, y1).
        intersectX = x1 + mul(ua, (x2 - x1));
        intersectY = y1 + mul(ua, (y2 - y1));

        return true;
    }

    public final static int orientation(int p1x, int p1y, int p2x, int p2y, int qx, int qy) {
        int cross = (mul((p1x - qx), (p2y - qy)) - mul((p1y - qy), (p2x - qx)));
        if (cross > 0) {
            return 1; // semi plane
        } else if (cross < 0) {
            return -1; // semi plane
        }
        return 0; // on line
    }

    public final static boolean insideQuad(int[][] quad, int x, int y) {
        for (int i = 0; i < 4; i++) {
            // (i + 1) & 3 wraps the fourth corner back to the first; a point on an edge counts as
            // inside, and the corners must follow the winding that keeps every cross product
            // non-negative.
            if (mul(quad[i][0] - x, quad[(i + 1) & 3][1] - y) - mul(quad[i][1] - y, quad[(i + 1) & 3][0] - x) < 0) {
                return false; // outside
            }
        }
        return true; // inside
    }
}
