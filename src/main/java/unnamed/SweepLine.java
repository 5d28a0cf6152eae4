/*
 * Holds static line segments sorted by their left end's x and tests moving things against them.
 * computeIntersections walks the segments and particles together and passes each hit point to the
 * particle system. collectIntersections moves a sweep cursor and an active list across successive
 * vehicle calls and appends contacts to a ContactSolver. The cursor and active list persist until
 * reset, so segments left behind for one vehicle are not revisited for the next. intersections
 * caches WheelContact objects, and compact returns stale ones to a shared pool.
 */
package unnamed;

public final class SweepLine {
    private Vehicle context;
    private Polygon shape;
    /**
     * Index of the next sorted segment that collectIntersections has not yet examined.
     */
    private int sweepIndex;
    /**
     * Indices of active segments, with -1 marking a freed slot; activeLength is the used prefix
     * and activeCount the live entries in it.
     */
    private int[] activeIndices;
    private int activeLength;
    private int activeCount;
    private int edgeCount;
    /**
     * Cached contacts, edgeCount of them, searched by findIntersection and packed by compact.
     */
    private WheelContact[] intersections;
    protected Point[] rightPoints;
    /**
     * Per-segment flag after addSegment's direction adjustment, kept parallel to leftPoints and
     * rightPoints.
     */
    protected short[] weights;
    protected int segmentCount = 0;
    protected Point[] leftPoints;

    public SweepLine() {
        this.leftPoints = new Point[128];
        this.rightPoints = new Point[128];
        this.weights = new short[128];
        this.sweepIndex = 0;
        this.activeIndices = new int[32];
        this.activeLength = 0;
        this.activeCount = 0;
        this.edgeCount = 0;
        this.intersections = new WheelContact[32];
        this.shape = new Polygon(new Point[0]);
        this.context = new Vehicle(0, 0, this.shape, false);
    }

    public static SweepLine read(ResourceReader dis) {
        SweepLine fu = new SweepLine();
        // Stream layout is a segment count, then two points and a flag byte per segment, then a
        // Polygon.
        int n = dis.readInt();

        for(int i = 0; i < n; ++i) {
            Point p1 = dis.readPoint();
            Point p2 = dis.readPoint();
            short flags = (short)dis.readByte();
            fu.addSegment(p1, p2, flags);
        }

        fu.shape = Polygon.read(dis, null);
        // The context vehicle is rebuilt around the loaded shape; collectIntersections tests its
        // laps mask.
        fu.context = new Vehicle(0, 0, fu.shape, false);
        return fu;
    }

    protected final void addIntersection(WheelContact ci) {
        // The helper's result is stored back before indexing at edgeCount.
        this.intersections = ContactSolver.ensureContactCapacity(this.intersections, this.edgeCount);
        this.intersections[this.edgeCount] = ci;
        ++this.edgeCount;
    }

    public final void addSegment(Point p1, Point p2, short flag) {
        Point left = p1.x < p2.x ? p1 : p2;
        Point right = p1.x < p2.x ? p2 : p1;
        // Equal x counts as right-to-left, so a vertical segment has its flag flipped.
        int skip = p2.x <= p1.x ? 1 : 0;
        // a segment given right-to-left gets its nonzero flag flipped (2 becomes 1, others become 2)
        short weight = ((flag != 0 ? 1 : 0) & skip) != 0 ? (short)(flag == 2 ? 1 : 2) : flag;
        this.leftPoints = ContactSolver.ensureVecCapacity(this.leftPoints, this.segmentCount);
        this.rightPoints = ContactSolver.ensureVecCapacity(this.rightPoints, this.segmentCount);
        this.weights = ContactSolver.ensureShortCapacity(this.weights, this.segmentCount);
        this.leftPoints[this.segmentCount] = left;
        this.rightPoints[this.segmentCount] = right;
        this.weights[this.segmentCount] = weight;
        ++this.segmentCount;

        // keep segments sorted by their left x coordinate
        for(int i = 1; i < this.segmentCount; ++i) {
            // The earlier entries are already sorted, so only the newly appended one moves, and it
            // goes after any segments with the same left x.
            Point lx = this.leftPoints[i];
            Point rx = this.rightPoints[i];
            short wx = this.weights[i];

            int j;
            for(j = i - 1; j >= 0 && this.leftPoints[j].x > lx.x; --j) {
                this.leftPoints[j + 1] = this.leftPoints[j];
                this.rightPoints[j + 1] = this.rightPoints[j];
                this.weights[j + 1] = this.weights[j];
            }

            this.leftPoints[j + 1] = lx;
            this.rightPoints[j + 1] = rx;
            this.weights[j + 1] = wx;
        }

    }

    public final void computeIntersections(ParticleSystem particles) {
        int ci = 0;
        int si = 0;

        while(ci < this.segmentCount) {
            // skip particles lying entirely left of this segment
            while(si < particles.count && (particles.lifetimes[si] <= 0 || this.leftPoints[ci].x > particles.posX[si] && this.leftPoints[ci].x > particles.prevX[si])) {
                ++si;
            }

            // Scanning stops at the first live particle whose current and previous x are both at
            // or past the segment's right end.
            for(int ei = si; ei < particles.count && (particles.lifetimes[ei] <= 0 || this.rightPoints[ci].x > particles.posX[ei] || this.rightPoints[ci].x > particles.prevX[ei]); ++ei) {
                Point pt;
                // intersectPoint gets segment ci with the particle's current and previous
                // positions, and a non-null point is handed to integrate with the particle index.
                if (particles.lifetimes[ei] > 0 && (pt = PathSolver.intersectPoint(this, ci, particles.posX[ei], particles.posY[ei], particles.prevX[ei], particles.prevY[ei])) != null) {
                    particles.integrate(pt, ei);
                }
            }

            ++ci;
        }
    }

    protected final void collectIntersections(ContactSolver cs, Vehicle vehicle) {
        // Inactive vehicles and vehicles sharing any laps bit with the context get no contacts.
        if (vehicle.active && (vehicle.laps & this.context.laps) == 0) {
            // drop active segments that ended before the vehicle's left edge
            for(int x = 0; x < this.activeLength; ++x) {
                if (this.activeIndices[x] != -1 && this.rightPoints[this.activeIndices[x]].x < vehicle.minX) {
                    --this.activeCount;
                    this.activeIndices[x] = -1;
                }
            }

            // slot persists through the loop, so each newly activated segment takes the next free
            // -1 slot after the last one filled.
            int slot = 0;

            while(this.sweepIndex < this.segmentCount && this.leftPoints[this.sweepIndex].x < vehicle.maxX) {
                // A segment ending left of the vehicle never enters the active list; the cursor
                // just moves past it.
                if (this.rightPoints[this.sweepIndex].x < vehicle.minX) {
                    ++this.sweepIndex;
                } else {
                    boolean needsAppend = true;

                    for(; slot < this.activeLength; ++slot) {
                        if (this.activeIndices[slot] == -1) {
                            this.activeIndices[slot] = this.sweepIndex;
                            ++this.activeCount;
                            needsAppend = false;
                            break;
                        }
                    }

                    if (needsAppend) {
                        this.activeIndices = ContactSolver.ensureIntCapacity(this.activeIndices, this.activeLength);
                        this.activeIndices[this.activeLength++] = this.sweepIndex;
                        ++this.activeCount;
                    }

                    // Once live entries drop below half the used length, the list goes to
                    // compactInts, and its return value becomes activeLength.
                    if (this.activeLength > this.activeCount << 1) {
                        this.activeLength = ContactSolver.compactInts(this.activeIndices, this.activeLength);
                    }

                    ++this.sweepIndex;
                }
            }

            for(int k = 0; k < this.activeLength; ++k) {
                // Only segments whose y span overlaps the vehicle's minY..maxY range are solved.
                if (this.activeIndices[k] >= 0 && vehicle.minY <= Math.max(this.rightPoints[this.activeIndices[k]].y, this.leftPoints[this.activeIndices[k]].y) && Math.min(this.leftPoints[this.activeIndices[k]].y, this.rightPoints[this.activeIndices[k]].y) <= vehicle.maxY) {
                    int segment = this.activeIndices[k];
                    WheelContact contact;
                    // A compound surface is solved part by part, with at most one contact per
                    // part.
                    if (vehicle.surface instanceof CompoundShape) {
                        int partCount = ((CompoundShape)vehicle.surface).getPartCount();

                        for(int part = 0; part < partCount; ++part) {
                            if ((contact = PathSolver.solveAgainst(vehicle, part, this, segment)) != null) {
                                cs.contacts = ContactSolver.ensureContactCapacity(cs.contacts, cs.contactCount);
                                cs.contacts[cs.contactCount] = contact;
                                ++cs.contactCount;
                            }
                        }
                    } else if ((contact = PathSolver.solveAgainstSelf(vehicle, this, segment)) != null) {
                        cs.contacts = ContactSolver.ensureContactCapacity(cs.contacts, cs.contactCount);
                        cs.contacts[cs.contactCount] = contact;
                        ++cs.contactCount;
                    }
                }
            }
        }

    }

    public final Point getRightPoint(int i) {
        return this.rightPoints[i];
    }

    public final void getEndpoints(Point[] out, WheelContact ci) {
        // The segment index is on whichever side of the contact the context vehicle occupies.
        int i = ci.bodyA == this.context ? ci.attachA : ci.attachB;
        out[0] = this.leftPoints[i];
        out[1] = this.rightPoints[i];
    }

    public final Vehicle getContext() {
        return this.context;
    }

    protected final WheelContact findIntersection(Vehicle vehicle, int a, int b) {
        for(int i = 0; i < this.edgeCount; ++i) {
            WheelContact c;
            // A contact matches with the vehicle on either side, with a and b swapped when it is
            // bodyB; the first match is returned.
            if ((c = this.intersections[i]) != null && (c.bodyA == vehicle && a == c.attachA && b == c.attachB || c.bodyB == vehicle && a == c.attachB && b == c.attachA)) {
                return this.intersections[i];
            }
        }

        return null;
    }

    public final Polygon getShape() {
        return this.shape;
    }

    protected final void reset() {
        // Rewinds the sweep so the next collectIntersections starts from the first segment with a
        // fresh, empty active list.
        this.sweepIndex = 0;
        this.activeIndices = new int[32];
        this.activeLength = 0;
        this.activeCount = 0;
    }

    protected final void compact() {
        // return stale contacts to the pool, then pack the remaining ones to the front
        int i;
        for(i = 0; i < this.edgeCount; ++i) {
            // A contact not marked dirty is returned to the pool if there is room and marked
            // dirty; its slot is cleared either way.
            if (this.intersections[i] != null && !this.intersections[i].dirty) {
                if (ContactSolver.instanceCount < ContactSolver.contactPool.length) {
                    ContactSolver.contactPool[ContactSolver.instanceCount++] = this.intersections[i];
                    this.intersections[i].dirty = true;
                }

                this.intersections[i] = null;
            }
        }

        int ci = this.edgeCount;
        i = 0;

        // i finds the next hole from the front and j the last contact from the back, and each move
        // fills a hole without keeping order: [A,null,B,null,C] becomes [A,C,B,null,null].
        for(int j = this.edgeCount - 1; i < j; --j) {
            while(this.intersections[i] != null && i < j) {
                ++i;
            }

            while(this.intersections[j] == null && i < j) {
                --j;
            }

            if (i < j) {
                this.intersections[i] = this.intersections[j];
                this.intersections[j] = null;
                ci = j;
            }
        }

        // Trims trailing empty slots left by the swap loop, so the example above ends with
        // edgeCount 3.
        while(ci > 0 && this.intersections[ci - 1] == null) {
            --ci;
        }

        this.edgeCount = ci;
    }

    public final int getSegmentCount() {
        return this.segmentCount;
    }

    public final Point getLeftPoint(int i) {
        return this.leftPoints[i];
    }
}
