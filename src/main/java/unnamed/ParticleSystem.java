package unnamed;

import java.util.Random;

/**
 * Emits particles from a segment between two origins, optionally attached to
 * a {@link Vehicle}, and integrates them with Verlet steps.
 */

public final class ParticleSystem {

	/**
	 * Static scratch objects are shared by every particle system.
	 */
	private static Matrix2 scratchHandle = new Matrix2();
	private static Point scratchPoint = new Point();
	private static Point scratchPointB = new Point();

	/** Visibility flag, initially true. */
	boolean visible;

	/** Unscaled value of {@code scaledRate}. */
	private int rate = 4096;

	/** Emission amount per update (4096 per particle), scaled by the pool scale. */
	private int scaledRate;

	/** Base lifetime of new particles, divided by the time step. */
	private int lifetime = 0;

	/** Random variation of the lifetime of new particles. */
	private int lifetimeSpread = 0;

	private int gravityFactor;

	/** Particle buffer size. Determines maximum particles at once. */
	protected int count = 0;

	/** Particle x-coordinates (world space). */
	protected int[] posX;

	/** Particle y-coordinates (world space). */
	protected int[] posY;

	/** Previous-frame x-coordinates, used for Verlet-style integration. */
	protected int[] prevX;

	/** Previous-frame y-coordinates. */
	protected int[] prevY;

	/** Remaining lifetime per particle. When zero the slot is free. */
	protected short[] lifetimes;

	private Point originA;

	private Point originB;

	private int speedMin;

	private int speedRange;

	private int directionMin;

	private int directionRange;

	private Vehicle owner;
	private boolean relativeToOwner;

	/** Random source for particle position and velocity sampling. */
	private Random random = new Random();

	/** Random variation of the emission amount, scaled by the pool scale. */
	private int scaledRateSpread;

	private int bounce = 2048;

	/** Emission accumulator; grows by 4096 per emitted particle. */
	private int emitted = 0;

	private Context shape = null;

	/** Velocity damping; 0 = none. */
	private int damping = 0;


	private ParticleSystem() {
		bounce = 2048;
		gravityFactor = 4096;
		damping = 0;
		speedMin = 4096;
		speedRange = 0;
		directionMin = 0;
		directionRange = 0;
		visible = true;
	}

	private ParticleSystem(int totalParticles) {
		bounce = 2048;
		gravityFactor = 4096;
		damping = 0;
		speedMin = 4096;
		speedRange = 0;
		directionMin = 0;
		directionRange = 0;
		visible = true;
		allocate(totalParticles);
	}

	private ParticleSystem(ParticleSystem source) {
		// Allocates fresh arrays of the source's size, so no particles are copied; originA and
		// originB are shared, and shape is copied.
		this(source.count);
		rate = source.rate;
		scaledRate = source.scaledRate;
		rateSpread = source.rateSpread;
		scaledRateSpread = source.scaledRateSpread;
		lifetime = source.lifetime;
		lifetimeSpread = source.lifetimeSpread;
		owner = source.owner;
		originA = source.originA;
		originB = source.originB;
		relativeToOwner = source.relativeToOwner;
		speedMin = source.speedMin;
		speedRange = source.speedRange;
		directionMin = source.directionMin;
		directionRange = source.directionRange;
		bounce = source.bounce;
		gravityFactor = source.gravityFactor;
		damping = source.damping;
		if (source.shape != null)
			shape = source.shape.copy();
	}

	/**
	 * Finds the index of a free particle slot starting at {@code startIndex}.
	 *
	 * @param startIndex first candidate slot
	 * @return slot index, or -1 when all slots are active
	 */
	private final int findFree(int startIndex) {
		// A lifetime of 0 or less marks a free slot.
		for (int i = startIndex; i < count; i++)
			if (lifetimes[i] <= 0)
				return i;
		return -1;
	}

	/**
	 * Unscaled value of {@code scaledRateSpread}.
	 */
	private int rateSpread = 0;

	/**
	 * Deserialises a ParticleSystem from the stream.
	 *
	 * @param reader binary stream reader
	 * @param pool ContactSolver for body lookup
	 */
	public static ParticleSystem read(ResourceReader reader, ContactSolver pool, Context snapshot) {
		ParticleSystem system = new ParticleSystem();
		// A null owner makes update emit along the segment in world space.
		system.owner = pool.findBodyById(reader.readByte());
		system.relativeToOwner = reader.readByte() != 0;
		system.originA        = reader.readPoint();
		system.originB        = reader.readPoint();
		system.directionMin       = reader.readCountInt();
		// The second value is stored as the range itself, not as a difference from the first.
		system.directionRange     = reader.readCountInt();
		system.speedMin        = reader.readCountInt();
		system.speedRange      = reader.readCountInt();
		system.rate     = reader.readCountInt();
		system.rateSpread = reader.readCountInt();
		int scaledVal = pool.getScale();
		// Scaled by the pool scale, for example scale 8192 and rate 4096 give 8192, two particles
		// per update.
		system.scaledRate    = (int)((long) scaledVal * (long) system.rate) >> 12;
		system.scaledRateSpread    = (int)((long) scaledVal * (long) system.rateSpread) >> 12;
		system.lifetime     = reader.readCountInt();
		system.lifetimeSpread  = reader.readCountInt();
		int particleCount = reader.readInt();
		// slots are indexed with a short counter in update()
		if (particleCount < 0)
			particleCount = 0;
		else if (particleCount > Short.MAX_VALUE)
			particleCount = Short.MAX_VALUE;
		system.allocate(particleCount);
		system.bounce     = reader.readCountInt();
		system.gravityFactor = reader.readCountInt();
		system.damping      = reader.readCountInt();
		if (reader.getHeader() > 1792) {
			reader.readString();
			if (snapshot != null)
				system.shape = snapshot.create();
		}
		return system;
	}

	/**
	 * Adds an acceleration, scaled by dt² and gravityFactor, to all live particles.
	 *
	 * @param velocity acceleration vector in world units
	 * @param dt time step
	 */
	public final void addVelocity(Point velocity, int dt) {
		// Factor dt²·gravityFactor over 2^24, for example dt 4096 and gravityFactor 4096 give 4096.
		int _dt = (int) ((long) dt * (long) dt * (long) gravityFactor >> 24);
		for (int i = 0; i < count; i++)
			if (lifetimes[i] > 0) {
				posX[i] += (int)(_dt * (long) velocity.x) >> 12;
				posY[i] += (int)(_dt * (long) velocity.y) >> 12;
			}
	}

	/**
	 * Moves particle {@code index} back by {@code normal} and bounces its
	 * velocity along the normal direction.
	 *
	 * @param normal collision normal
	 * @param index particle slot
	 */
	protected final void integrate(Point normal, int index) {
		// The whole normal vector is the push-out distance; only after this is it reduced to a
		// direction.
		posX[index] -= normal.x;
		posY[index] -= normal.y;
		prevX[index] -= normal.x;
		prevY[index] -= normal.y;
		normal.normalizeFast();
		// The implied velocity is pos − prev; moving prev by its normal part cancels that part.
		scratchPointB.setXY(posX[index] - prevX[index], posY[index] - prevY[index]);
		scratchPoint.set(normal);
		scratchPoint.scale(((long) scratchPointB.x * (long) normal.x + (long) scratchPointB.y * (long) normal.y) >> 12);
		prevX[index] += scratchPoint.x;
		prevY[index] += scratchPoint.y;
		// Adding the normal part back, reversed and scaled by bounce, makes bounce act as the
		// bounce factor.
		scratchPoint.scale(bounce);
		posX[index] -= scratchPoint.x;
		posY[index] -= scratchPoint.y;
	}

	/**
	 * Clones this particle system with body references updated for sector {@code sectorMap}.
	 *
	 * @param sectorMap sector-to-Vehicle mapping array
	 */
	public final ParticleSystem copyWith(Vehicle[] sectorMap) {
		ParticleSystem copy = new ParticleSystem(this);
		if (owner != null)
			if (sectorMap == null)
				copy.owner = owner;
			else
				copy.owner = sectorMap[owner.sectorIndex];
		return copy;
	}

	/**
	 * Convenience accessor for the owning Vehicle reference.
	 */
	public final Vehicle getOwner() {
		return owner;
	}

	/**
	 * Emits new particles, advances all live particles and sorts them by x.
	 *
	 * @param dt time step
	 */
	public final void update(int dt) {
		// Emits while the accumulator is below scaledRate and a free slot remains; findFree restarts
		// at the slot just filled, which is now live.
		for (int slot =  findFree(0); emitted < scaledRate && slot != -1; slot = findFree(slot)) {
			// Lifetime is (lifetime plus up to half of lifetimeSpread either way) divided by dt; the
			// random term lies in [-2048, 2047].
			lifetimes[slot] = (short)(FixedPointMath.fixedDivide(lifetime + ((int)((long) ((random.nextInt() & 0xfff) - 2048L) * (long) lifetimeSpread) >> 12), dt) >> 12);
			long t = (random.nextInt() & 0xfff);
			// Without an owner the segment is in world space; relativeToOwner only offsets it by
			// the owner position; otherwise it is also rotated by the owner.
			if (owner == null) {
				posX[slot] = originA.x + (int)((t * (originB.x - originA.x)) >> 12);
				posY[slot] = (int)((t * (originB.y - originA.y)) >> 12) + originA.y;
			}
			else if (relativeToOwner) {
				posX[slot] = owner.position.x + originA.x + (int)((t * (originB.x - originA.x)) >> 12);
				posY[slot] = (int)((t * (originB.y - originA.y)) >> 12) + (owner.position.y + originA.y);
			}
			else {
				scratchPoint.setXY(originA.x + (int)((t * (originB.x - originA.x)) >> 12), (int)((t * (originB.y - originA.y)) >> 12) + originA.y);
				owner.getRotationMatrix().transformInto(scratchPoint, scratchPointB);
				posX[slot] = scratchPointB.x + owner.position.x;
				posY[slot] = scratchPointB.y + owner.position.y;
			}
			long angle = (random.nextInt() & 0xfff) - 2048L;
			int ang = directionMin + (int)(angle * (long) directionRange >> 12);
			// Only non-relative systems turn with the owner's heading.
			if (!relativeToOwner && owner != null)
				ang += owner.heading;
			scratchHandle.setRotation(FixedPointMath.normalizeAngle(ang));
			angle = (random.nextInt() & 0xfff) - 2048;
			scratchHandle.transformInto(speedMin + (int)(angle * (long) speedRange >> 12), 0, scratchPoint);
			Point velocity = scratchPoint;
			// New particles inherit the owner's velocity.
			if (owner != null) {
				velocity.x += owner.velocity.x;
				velocity.y += owner.velocity.y;
			}
			velocity.scale((long) dt);
			// Setting prev to pos minus velocity·dt encodes the start velocity for the Verlet
			// step.
			prevX[slot] = posX[slot] - velocity.x;
			prevY[slot] = posY[slot] - velocity.y;
			emitted += 4096;
		}
		// The accumulator is reduced by scaledRate with random spread and kept at 0 or more before
		// the next update.
		emitted = Math.max(0, emitted - scaledRate - ((int)((long) ((random.nextInt() & 0xfff) - 2048L) * (long) scaledRateSpread) >> 12));
		// The step keeps (4096 − damping)/4096 of the motion.
		int drag = 4096 - damping;
		short slot;
		for (slot = 0; slot < count; slot++)
			if (lifetimes[slot] > 0) {
				int x = posX[slot];
				int y = posY[slot];
				// Without damping the exact unscaled step is used.
				if (drag != 4096) {
					posX[slot] += ((int) ((long) drag * (posX[slot] - prevX[slot])) >> 12);
					posY[slot] += ((int) ((long) drag * (posY[slot] - prevY[slot])) >> 12);
				}
				else {
					posX[slot] += posX[slot] - prevX[slot];
					posY[slot] += posY[slot] - prevY[slot];
				}
				prevX[slot] = x;
				prevY[slot] = y;
				// Lifetime counts down once per update; at 0 the slot is free again.
				lifetimes[slot]--;
			}

		// insertion sort particle arrays
		for (int index = 1; index < count; index++) {
			int i;
			if (lifetimes[index] > 0) {
				int x = posX[index];
				int y = posY[index];
				int age = lifetimes[index];
				int pX  = prevX[index];
				int pY  = prevY[index];
				// Free slots count as larger than any live particle, so live particles end packed
				// at the front, ordered by posX.
				for (i = index - 1; i >= 0 && (posX[i] > x || lifetimes[i] <= 0); i--) {
					posX[i + 1] = posX[i];
					posY[i + 1] = posY[i];
					lifetimes[i + 1] = lifetimes[i];
					prevX[i + 1] = prevX[i];
					prevY[i + 1] = prevY[i];
				}
				posX[i + 1] = x;
				posY[i + 1] = y;
				lifetimes[i + 1] = (short)age;
				prevX[i + 1] = pX;
				prevY[i + 1] = pY;
			}
		}
	}

	private void allocate(int size) {
		// Arrays are replaced only when the size changes; with the same size existing particles
		// stay.
		if (count != size) {
			count = size;
			posX = new int[size];
			posY = new int[size];
			prevX = new int[size];
			prevY = new int[size];
			lifetimes = new short[size];
		}
	}
}
