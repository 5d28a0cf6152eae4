/*
 * Provides in-place vector arithmetic, length estimates and segment tests. Products are widened to
 * long and shifted right by 12 to stay in format. intersectSegments and isLeftOf both use the two
 * static scratch points, so concurrent calls share those temporaries.
 */
package unnamed;

// 2D point/vector in 20.12 fixed point
public final class Point {
    public static final Point UNIT_X = new Point(4096, 0);
    private static Point scratch1 = new Point();
    private static Point scratch2 = new Point();
    public int x = 0;
    public int y = 0;

    public Point() {
    }

    public Point(int px, int py) {
        this.x = px;
        this.y = py;
    }

    public Point(Point other) {
        this.x = other.x;
        this.y = other.y;
    }

    /**
     * Returns true and writes the crossing into mid when segments a1-a2 and b1-b2 meet; parallel
     * directions give a zero denom and return false.
     */
    public static boolean intersectSegments(Point a1, Point a2, Point b1, Point b2, Point mid) {
        Point d1 = scratch1;
        Point d2 = scratch2;
        d1.setDifference(a2, a1);
        d2.setDifference(b2, b1);
        long denom = ((long)d2.x * (long)d1.y - (long)d2.y * (long)d1.x) >> 12;
        if (denom == 0L) {
            return false;
        } else {
            // ti and tj are the crossing parameters scaled by denom; the test below accepts only
            // when both lie within plus or minus denom, checked separately for each sign of denom.
            long ti = (((long)a1.x * (long)d1.y - (long)a1.y * (long)d1.x) >> 12) - b1.crossProduct(d1);
            long tj = (((long)a1.x * (long)d2.y - (long)a1.y * (long)d2.x) >> 12) - b1.crossProduct(d2);
            if ((denom <= 0L || ti >= -denom && ti <= denom && tj >= -denom && tj <= denom) && (denom >= 0L || ti <= -denom && ti >= denom && tj <= -denom && tj >= denom)) {
                // average of the intersection point computed from both segments
                mid.x = (a1.x + (int)(d1.x * tj / denom) + (b1.x + (int)(d2.x * ti / denom))) / 2;
                mid.y = (a1.y + (int)(tj * d1.y / denom) + b1.y + (int)(ti * d2.y / denom)) / 2;
                return true;
            } else {
                return false;
            }
        }
    }

    public final void addScaled(Point v, long s) {
        this.x += (int)(((long)v.x * s) >> 12);
        this.y += (int)(((long)v.y * s) >> 12);
    }

    public final void addScaledXY(int vx, int vy, long s) {
        this.x += (int)(((long)vx * s) >> 12);
        this.y += (int)(((long)vy * s) >> 12);
    }

    public final void set(Point other) {
        this.x = other.x;
        this.y = other.y;
    }

    public final void setDifference(Point a, Point b) {
        this.x = a.x - b.x;
        this.y = a.y - b.y;
    }

    public final void setXY(int vx, int vy) {
        this.x = vx;
        this.y = vy;
    }

    public final void setScaled(Point other, long s) {
        this.x = (int)(((long)other.x * s) >> 12);
        this.y = (int)(((long)other.y * s) >> 12);
    }

    private long crossProduct(Point other) {
        return (long)this.x * (long)other.y - (long)this.y * (long)other.x >> 12;
    }

    /**
     * Turns (x,y) into (y,-x) and scales by angle/2^24, so angle 16777216 gives the same result as
     * rotate90.
     */
    public final void rotate(long angle) {
        long tx = (long)this.x;
        this.x = (int)((long)this.y * angle >> 24);
        this.y = -((int)(tx * angle >> 24));
    }

    public final void halve(int unused) {
        this.x /= 2;
        this.y /= 2;
    }

    /**
     * Fixed-point division by d in the same format: x=4096 (1.0) divided by d=8192 (2.0) gives
     * 2048 (0.5).
     */
    public final void divideBy(int d) {
        this.x = (int)(((long)this.x << 12) / (long)d);
        this.y = (int)(((long)this.y << 12) / (long)d);
    }

    public final boolean equals(Object o) {
        if (o instanceof Point) {
            return this.x == ((Point)o).x && this.y == ((Point)o).y;
        } else {
            return false;
        }
    }

    public final int hashCode() {
        return 31 * this.x + this.y;
    }

    /**
     * Estimates length without a square root as about 0.961 of the larger magnitude plus 0.398 of
     * the smaller. For raw (3,4): mx=4, mn=3, t=4, giving 4-0-0+1+0 = 5.
     */
    public final int approxLength() {
        int ax = this.x < 0 ? -this.x : this.x;
        int ay = this.y < 0 ? -this.y : this.y;
        int mx;
        int mn;
        if (ax < ay) {
            // XOR swap puts the larger magnitude in mx and the smaller in mn.
            mx = ax ^ ay;
            mn = mx ^ ay;
            mx ^= mn;
        } else {
            mx = ax;
            mn = ay;
        }

        int t = mn + (mn >> 1);
        return mx - (mx >> 5) - (mx >> 7) + (t >> 2) + (t >> 6);
    }

    /**
     * True when this lies on the positive cross-product side of the line from a to b; collinear
     * points and shifted products below 1 return false.
     */
    public final boolean isLeftOf(Point a, Point b) {
        scratch1.setDifference(b, a);
        scratch2.setDifference(this, a);
        return ((long)scratch1.x * (long)scratch2.y - (long)scratch1.y * (long)scratch2.x) >> 12 > 0L;
    }

    public final int length() {
        int ax = this.x < 0 ? -this.x : this.x;
        int ay = this.y < 0 ? -this.y : this.y;
        int mx;
        int mn;
        if (ax < ay) {
            mx = ax ^ ay;
            mn = mx ^ ay;
            mx ^= mn;
        } else {
            mx = ax;
            mn = ay;
        }

        int t = mn + (mn >> 1);
        int lo = mx - (mx >> 5) - (mx >> 7) + (t >> 2) + (t >> 6);
        // one Newton step on the approximation
        return lo == 0 ? 0 : (int)(lo + (((long)this.x * (long)this.x + (long)this.y * (long)this.y) / (long)lo)) >> 1;
    }

    /**
     * Squared length in whole units: (8192,0), i.e. 2.0, gives 2^26>>24 = 4, while lengthSquared
     * gives 16384, which is 4.0 in fixed point.
     */
    public final int scaledLengthSquared() {
        return (int)(((long)this.x * (long)this.x + (long)this.y * (long)this.y) >> 24);
    }

    public final int lengthSquared() {
        return (int)(((long)this.x * (long)this.x + (long)this.y * (long)this.y) >> 12);
    }

    public final void maxWith(int min) {
        this.x = Math.max(this.x, min);
        this.y = Math.max(this.y, min);
    }

    public final void minWith(int max) {
        this.x = Math.min(this.x, max);
        this.y = Math.min(this.y, max);
    }

    public final void negate(int unused) {
        this.x = -this.x;
        this.y = -this.y;
    }

    public final void scale(long s) {
        this.x = (int)((long)this.x * s >> 12);
        this.y = (int)((long)this.y * s >> 12);
    }

    /**
     * Scales to length 4096 (1.0) using the Newton-refined length; a zero vector is left
     * unchanged.
     */
    public final void normalize() {
        int len = this.length();
        if (len != 0) {
            this.x = (int)(((long)this.x << 12) / (long)len);
            this.y = (int)(((long)this.y << 12) / (long)len);
        }

    }

    /**
     * Same as normalize but divides by the cheaper estimate, so the result is only near unit
     * length.
     */
    public final void normalizeFast() {
        int len = this.approxLength();
        if (len != 0) {
            this.x = (int)(((long)this.x << 12) / (long)len);
            this.y = (int)(((long)this.y << 12) / (long)len);
        }

    }

    public final void subtract(Point other) {
        this.x -= other.x;
        this.y -= other.y;
    }

    public final void rotate90() {
        int tx = this.x;
        this.x = this.y;
        this.y = -tx;
    }

    /**
     * Truncates toward zero: nonnegative values shift down, and negative ones add 4095 first, so
     * -1 gives 0 and -4097 gives -1.
     */
    public final int pixelX() {
        return this.x >= 0 ? this.x >> 12 : this.x + 4096 - 1 >> 12;
    }

    public final int pixelY() {
        return this.y >= 0 ? this.y >> 12 : this.y + 4096 - 1 >> 12;
    }
}
