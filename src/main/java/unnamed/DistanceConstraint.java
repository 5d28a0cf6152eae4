package unnamed;

/**
 * Keeps two anchor points on two {@link Chain} bodies at a rest distance,
 * either as a hard constraint solved iteratively or as a spring.
 */

public final class DistanceConstraint implements Operation {

	// scratch vectors
	private static Vec2 scratchA = new Vec2();
	private static Vec2 scratchB = new Vec2();
	private static Vec2 scratchC = new Vec2();

    /** Linked body A. */
	private Chain bodyA;
    /** Linked body B. */
	private Chain bodyB;
    /** Anchor point in body A's local space. */
	private Vec2 anchorA;
    /** Anchor point in body B's local space.  */
	private Vec2 anchorB;

	/** The distance at which the two bodies are considered at rest. */
	private int  restLength;
    /** Cross product of the axis and body A's rotated anchor. */
	private long velocityA;
    /** Cross product of the axis and body B's rotated anchor. */
	private long velocityB;
    /** Unit direction pointing from A anchor to B anchor in world space. */
	private Vec2 deltaA = new Vec2();
    /** Effective mass denominator; 0 = degenerate. */
	private long effectiveMass;
	private int accumulatedImpulse = 0;

	/** Current distance between the anchors. */
	private int  currentLength;
    /** Spring stiffness (0 = hard constraint, >0 = spring). */
	private int  stiffness = 0;
    /** Optional snapshot created on load. */
	private Snapshot limit = null;

    /** Anchor A rotated by body A's rotation. */
	private Vec2 axisA = new Vec2();
    /** Anchor B rotated by body B's rotation. */
	private Vec2 axisB = new Vec2();


    /** Default constructor. */
	private DistanceConstraint() {
    }

    /**
     * Copy constructor.
     * @param source Original constraint to clone.
     * @param sectorMap Sector assignment map.
     */
	private DistanceConstraint(DistanceConstraint source, Chain[] sectorMap) {
		// A null map keeps the same bodies; otherwise bodies are looked up by sectorIndex in the
		// new array.
		if (sectorMap == null) {
			bodyA = source.bodyA;
			bodyB = source.bodyB;
		} else {
			bodyA = sectorMap[source.bodyA.sectorIndex];
			bodyB = sectorMap[source.bodyB.sectorIndex];
		}
		// Anchors are copied so the clone never shares these vectors with the source.
		anchorA = new Vec2(source.anchorA);
		anchorB = new Vec2(source.anchorB);
		restLength = source.restLength;
		stiffness = source.stiffness;
		if (source.limit != null)
			limit = source.limit.copy();
	}

    /**
     * Deserialises a DistanceConstraint from the stream.
     * @param reader Binary stream reader.
     * @param bodies Vector of all Chain bodies.
     * @param snapshot Snapshot visitor for parameter creation.
     * @return New DistanceConstraint instance.
     */
	public static DistanceConstraint read(Reader reader, java.util.Vector bodies, Snapshot snapshot) {
		DistanceConstraint constraint = new DistanceConstraint();
		constraint.bodyA  = (Chain) bodies.elementAt(reader.readByte());
		constraint.anchorA = reader.readPoint();
		constraint.bodyB  = (Chain) bodies.elementAt(reader.readByte());
		constraint.anchorB = reader.readPoint();
		constraint.restLength   = reader.readCountInt();
		constraint.stiffness = reader.readCountInt();
		// Headers above 1792 add a string that is read and discarded; a snapshot is created only
		// when one is given.
		if (reader.getHeader() > 1792) {
			reader.readString();
			if (snapshot != null)
				constraint.limit = snapshot.create();
		}

		return constraint;
	}


    /**
     * Solves one iteration of the distance constraint.
     * @param dt time step
     * @return false when the correction is still significant, true to mark as done
     */
	public final boolean test(long dt) {
		// effectiveMass stays 0 until transform has seen a nonzero anchor distance.
		if (stiffness > 0 || effectiveMass == 0L)
			// springs and degenerate geometry need no correction here
			return true;

		// resolve relative velocity along the axis
		int impulse = -(int)(((
			(long) bodyA.velocity.x * (long) deltaA.x +
			(long) bodyA.velocity.y * (long) deltaA.y >> 12) -
			(bodyA.angularVelocity * velocityA >> 24) -
			((long) bodyB.velocity.x * (long) deltaA.x +
			 (long) bodyB.velocity.y * (long) deltaA.y >> 12) +
			(bodyB.angularVelocity * velocityB >> 24) +
			((1024L * (restLength - currentLength) >> 12) * dt >> 12) << 24) / effectiveMass);

		// accumulate impulse and apply
		scratchA.x = deltaA.x;
        scratchA.y = deltaA.y;
		scratchA.scale(impulse);
		bodyA.applyDrag(scratchA, axisA);
		scratchA.negate(-1);
		bodyB.applyDrag(scratchA, axisB);

		// The running sum is what depth() reports.
		accumulatedImpulse = accumulatedImpulse + impulse;

		// An impulse under 16 counts as converged; larger ones ask for another iteration.
		if (Math.abs(impulse) < 16)
			return true;
		else
			return false;
	}

    /** {@inheritDoc} */
	public final boolean sharesSector(Chain chain) {
		return bodyA == chain || bodyB == chain;
	}

    /** {@inheritDoc} */
	public final Operation split(Chain[] sectorMap) {
		return new DistanceConstraint(this, sectorMap);
	}

    /** {@inheritDoc} */
	public final int depth() {
        return accumulatedImpulse;
    }

    /**
     * Updates cached geometry (direction, length, mass) and applies the spring force.
     * @param dt time step
     */
	public final void transform(long dt) {
		// The scratch vectors are static and shared by every constraint.
		bodyA.transformPoint(anchorA, scratchB);
		bodyB.transformPoint(anchorB, scratchC);
		deltaA.setDifference(scratchC, scratchB);
		currentLength = deltaA.length();

		// With coincident anchors there is no direction, so the axis, lever terms and
		// effectiveMass keep their previous values.
		if (currentLength != 0) {
			bodyA.getRotationMatrix().transformInto(anchorA, axisA);
			bodyB.getRotationMatrix().transformInto(anchorB, axisB);

			// deltaA becomes the unit direction from A's anchor to B's.
			deltaA.divideBy(currentLength);
			// Lever arm terms: the axis crossed with each rotated anchor, negated.
			velocityA = -((
				(long) deltaA.x * (long) axisA.y -
				(long) deltaA.y * (long) axisA.x) >> 12);
			velocityB = -((
				(long) deltaA.x * (long) axisB.y -
				(long) deltaA.y * (long) axisB.x) >> 12);

			// Each body's getDrag plus its getGripLimit times its squared lever arm.
			effectiveMass =
				(int)(bodyB.getGripLimit() * (velocityB * velocityB >> 12) >> 12) +
				(bodyA.getDrag() + (int)(bodyA.getGripLimit() * (velocityA * velocityA >> 12) >> 12) +
				bodyB.getDrag());

			if (stiffness > 0) {
				// Spring impulse is stiffness times the length error divided by dt, so a smaller
				// dt gives a larger impulse.
				int impulse = -(int)((((long) stiffness * (long) (restLength - currentLength)) << 12) / dt >> 12);
				scratchA.x = deltaA.x;
                scratchA.y = deltaA.y;
				scratchA.scale(impulse);
				bodyA.applyDrag(scratchA, axisA);
				scratchA.negate(-1);
				bodyB.applyDrag(scratchA, axisB);
			}
		}
	}
}
