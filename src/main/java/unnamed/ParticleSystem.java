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

	/** Unscaled value of {@code spreadX}. */
	private int alpha = 4096;

	/** Emission amount per update (4096 per particle), scaled by the pool scale. */
	private int spreadX;

	/** Base lifetime of new particles, divided by the time step. */
	private int emitRate = 0;

	/** Random variation of the lifetime of new particles. */
	private int jitter = 0;

	private int lifeMax;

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

	private int angleMin;

	private int angleRange;

	private int speedMin;

	private int speedRange;

	private Vehicle owner;
	private boolean relativeToOwner;

	/** Random source for particle position and velocity sampling. */
	private Random random = new Random();

	/** Random variation of the emission amount, scaled by the pool scale. */
	private int spreadY;

	private int lifeMin = 2048;

	/** Emission accumulator; grows by 4096 per emitted particle. */
	private int emitted = 0;

	private Context shape = null;

	/** Velocity damping; 0 = none. */
	private int gravity = 0;


	private ParticleSystem() {
		lifeMin = 2048;
		lifeMax = 4096;
		gravity = 0;
		angleMin = 4096;
		angleRange = 0;
		speedMin = 0;
		speedRange = 0;
		visible = true;
	}

	private ParticleSystem(int totalParticles) {
		lifeMin = 2048;
		lifeMax = 4096;
		gravity = 0;
		angleMin = 4096;
		angleRange = 0;
		speedMin = 0;
		speedRange = 0;
		visible = true;
		allocate(totalParticles);
	}

	private ParticleSystem(ParticleSystem source) {
		// Allocates fresh arrays of the source's size, so no particles are copied; originA and
		// originB are shared, and shape is copied.
		this(source.count);
		alpha = source.alpha;
		spreadX = source.spreadX;
		drag = source.drag;
		spreadY = source.spreadY;
		emitRate = source.emitRate;
		jitter = source.jitter;
		owner = source.owner;
		originA = source.originA;
		originB = source.originB;
		relativeToOwner = source.relativeToOwner;
		angleMin = source.angleMin;
		angleRange = source.angleRange;
		speedMin = source.speedMin;
		speedRange = source.speedRange;
		lifeMin = source.lifeMin;
		lifeMax = source.lifeMax;
		gravity = source.gravity;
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
	 * Unscaled value of {@code spreadY}.
	 */
	private int drag = 0;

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
		system.speedMin       = reader.readCountInt();
		// The second value is stored as the range itself, not as a difference from the first.
		system.speedRange     = reader.readCountInt();
		system.angleMin        = reader.readCountInt();
		system.angleRange      = reader.readCountInt();
		system.alpha     = reader.readCountInt();
		system.drag = reader.readCountInt();
		int scaledVal = pool.getScale();
		// Scaled by the pool scale, for example scale 8192 and alpha 4096 give 8192, two particles
		// per update.
		system.spreadX    = (int)((long) scaledVal * (long) system.alpha) >> 12;
		system.spreadY    = (int)((long) scaledVal * (long) system.drag) >> 12;
		system.emitRate     = reader.readCountInt();
		system.jitter  = reader.readCountInt();
		int particleCount = reader.readInt();
		// slots are indexed with a short counter in update()
		if (particleCount < 0)
			particleCount = 0;
		else if (particleCount > Short.MAX_VALUE)
			particleCount = Short.MAX_VALUE;
		system.allocate(particleCount);
		system.lifeMin     = reader.readCountInt();
		system.lifeMax = reader.readCountInt();
		system.gravity      = reader.readCountInt();
		if (reader.getHeader() > 1792) {
			reader.readString();
			if (snapshot != null)
				system.shape = snapshot.create();
		}
		return system;
	}

	/**
	 * Adds an acceleration, scaled by dt² and lifeMax, to all live particles.
	 *
	 * @param velocity acceleration vector in world units
	 * @param dt time step
	 */
	public final void addVelocity(Point velocity, int dt) {
		// Factor dt²·lifeMax over 2^24, for example dt 4096 and lifeMax 4096 give 4096.
		int _dt = (int) ((long) dt * (long) dt * (long) lifeMax >> 24);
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
		// Adding the normal part back, reversed and scaled by lifeMin, makes lifeMin act as the
		// bounce factor.
		scratchPoint.scale(lifeMin);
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
		// Emits while the accumulator is below spreadX and a free slot remains; findFree restarts
		// at the slot just filled, which is now live.
		for (int slot =  findFree(0); emitted < spreadX && slot != -1; slot = findFree(slot)) {
			// Lifetime is (emitRate plus up to half of jitter either way) divided by dt; the
			// random term lies in [-2048, 2047].
			lifetimes[slot] = (short)(FixedPointMath.fixedDivide(emitRate + ((int)((long) ((random.nextInt() & 0xfff) - 2048L) * (long) jitter) >> 12), dt) >> 12);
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
			// speedMin and speedRange pick the direction here, and angleMin and angleRange pick
			// the speed.
			int ang = speedMin + (int)(angle * (long) speedRange >> 12);
			// Only non-relative systems turn with the owner's heading.
			if (!relativeToOwner && owner != null)
				ang += owner.heading;
			scratchHandle.setRotation(FixedPointMath.normalizeAngle(ang));
			angle = (random.nextInt() & 0xfff) - 2048;
			scratchHandle.transformInto(angleMin + (int)(angle * (long) angleRange >> 12), 0, scratchPoint);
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
		// The accumulator is reduced by spreadX with random spread and kept at 0 or more before
		// the next update.
		emitted = Math.max(0, emitted - spreadX - ((int)((long) ((random.nextInt() & 0xfff) - 2048L) * (long) spreadY) >> 12));
		// gravity acts as velocity damping: the step keeps (4096 − gravity)/4096 of the motion.
		int drag = 4096 - gravity;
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
