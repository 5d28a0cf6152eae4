package unnamed;

/**
 * Keeps two anchor points on two {@link Vehicle} bodies at a rest distance,
 * either as a hard constraint solved iteratively or as a spring.
 */

public final class DistanceConstraint implements Operation {

	// scratch vectors
	private static Point scratchA = new Point();
	private static Point scratchB = new Point();
	private static Point scratchC = new Point();

    /** Linked body A. */
	private Vehicle bodyA;
    /** Linked body B. */
	private Vehicle bodyB;
    /** Anchor point in body A's local space. */
	private Point anchorA;
    /** Anchor point in body B's local space.  */
	private Point anchorB;

	/** The distance at which the two bodies are considered at rest. */
	private int  restLength;
    /** Cross product of the axis and body A's rotated anchor. */
	private long velocityA;
    /** Cross product of the axis and body B's rotated anchor. */
	private long velocityB;
    /** Unit direction pointing from A anchor to B anchor in world space. */
	private Point deltaA = new Point();
    /** Effective mass denominator; 0 = degenerate. */
	private long effectiveMass;
	private int accumulatedImpulse = 0;

	/** Current distance between the anchors. */
	private int  currentLength;
    /** Spring stiffness (0 = hard constraint, >0 = spring). */
	private int  stiffness = 0;
    /** Optional snapshot created on load. */
	private Context limit = null;

    /** Anchor A rotated by body A's rotation. */
	private Point axisA = new Point();
    /** Anchor B rotated by body B's rotation. */
	private Point axisB = new Point();


    /** Default constructor. */
	private DistanceConstraint() {
    }

    /**
     * Copy constructor.
     * @param source Original constraint to clone.
     * @param sectorMap Sector assignment map.
     */
	private DistanceConstraint(DistanceConstraint source, Vehicle[] sectorMap) {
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
		anchorA = new Point(source.anchorA);
		anchorB = new Point(source.anchorB);
		restLength = source.restLength;
		stiffness = source.stiffness;
		if (source.limit != null)
			limit = source.limit.copy();
	}

    /**
     * Deserialises a DistanceConstraint from the stream.
     * @param reader Binary stream reader.
     * @param bodies Vector of all Vehicle bodies.
     * @param snapshot Context visitor for parameter creation.
     * @return New DistanceConstraint instance.
     */
	public static DistanceConstraint read(ResourceReader reader, java.util.Vector bodies, Context snapshot) {
		DistanceConstraint constraint = new DistanceConstraint();
		constraint.bodyA  = (Vehicle) bodies.elementAt(reader.readByte());
		constraint.anchorA = reader.readPoint();
		constraint.bodyB  = (Vehicle) bodies.elementAt(reader.readByte());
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
		return Math.abs(impulse) < 16;
	}

    /** {@inheritDoc} */
	public final boolean visit(Vehicle chain) {
		return bodyA == chain || bodyB == chain;
	}

    /** {@inheritDoc} */
	public final Operation split(Vehicle[] sectorMap) {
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
