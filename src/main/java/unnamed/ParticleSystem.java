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
		int speedMin          = reader.readCountInt();
		int speedMax          = reader.readCountInt();
		system.speedMin       = speedMin;
		// The second value is stored as the range itself, not as a difference from the first.
		system.speedRange     = speedMax;
		int angleMin          = reader.readCountInt();
		int angleMax          = reader.readCountInt();
		system.angleMin        = angleMin;
		system.angleRange      = angleMax;
		int alpha    = reader.readCountInt();
		int drag = reader.readCountInt();
		int scaledVal = pool.getScale();
		system.alpha     = alpha;
		// Scaled by the pool scale, for example scale 8192 and alpha 4096 give 8192, two particles
		// per update.
		system.spreadX    = (int)((long) scaledVal * (long) alpha) >> 12;
		system.drag = drag;
		system.spreadY    = (int)((long) scaledVal * (long) drag) >> 12;
		int emitRate    = reader.readCountInt();
		int jitter  = reader.readCountInt();
		system.emitRate     = emitRate;
		system.jitter  = jitter;
		int particleCount = reader.readInt();
		// slots are indexed with a short counter in update()
		if (particleCount < 0)
			particleCount = 0;
		else if (particleCount > Short.MAX_VALUE)
			particleCount = Short.MAX_VALUE;
		system.allocate(particleCount);
		int lifeMin     = reader.readCountInt();
		system.lifeMin     = lifeMin;
		int lifeMax = reader.readCountInt();
		system.lifeMax = lifeMax;
		int gravity      = reader.readCountInt();
		system.gravity      = gravity;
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
		ParticleSystem copyparticleSystemInfo = new ParticleSystem(this);
		if (owner != null)
			if (sectorMap == null)
				copyparticleSystemInfo.owner = owner;
			else
				copyparticleSystemInfo.owner = sectorMap[owner.sectorIndex];
		return copyparticleSystemInfo;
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
		ParticleSystem particleSystem = this;
		// Emits while the accumulator is below spreadX and a free slot remains; findFree restarts
		// at the slot just filled, which is now live.
		for (int slot =  particleSystem.findFree(0); particleSystem.emitted < particleSystem.spreadX && slot != -1; slot = particleSystem.findFree(slot)) {
			// Lifetime is (emitRate plus up to half of jitter either way) divided by dt; the
			// random term lies in [-2048, 2047].
			particleSystem.lifetimes[slot] = (short)(FixedPointMath.fixedDivide(particleSystem.emitRate + ((int)((long) ((particleSystem.random.nextInt() & 0xfff) - 2048L) * (long) particleSystem.jitter) >> 12), dt) >> 12);
			ParticleSystem ps2 = particleSystem;
			int slot2 = slot;
			ParticleSystem ps3 = ps2;
			long t = (ps3.random.nextInt() & 0xfff);
			// Without an owner the segment is in world space; relativeToOwner only offsets it by
			// the owner position; otherwise it is also rotated by the owner.
			if (ps3.owner == null) {
				ps3.posX[slot2] = ps3.originA.x + (int)((t * (ps3.originB.x - ps3.originA.x)) >> 12);
				ps3.posY[slot2] = (int)((t * (ps3.originB.y - ps3.originA.y)) >> 12) + ps3.originA.y;
			}
			else if (ps3.relativeToOwner) {
				ps3.posX[slot2] = ps3.owner.position.x + ps3.originA.x + (int)((t * (ps3.originB.x - ps3.originA.x)) >> 12);
				ps3.posY[slot2] = (int)((t * (ps3.originB.y - ps3.originA.y)) >> 12) + (ps3.owner.position.y + ps3.originA.y);
			}
			else {
				scratchPoint.setXY(ps3.originA.x + (int)((t * (ps3.originB.x - ps3.originA.x)) >> 12), (int)((t * (ps3.originB.y - ps3.originA.y)) >> 12) + ps3.originA.y);
				ps3.owner.getRotationMatrix().transformInto(scratchPoint, scratchPointB);
				ps3.posX[slot2] = scratchPointB.x + ps3.owner.position.x;
				ps3.posY[slot2] = scratchPointB.y + ps3.owner.position.y;
			}
			long angle = (ps2.random.nextInt() & 0xfff) - 2048L;
			// speedMin and speedRange pick the direction here, and angleMin and angleRange pick
			// the speed.
			int ang = ps2.speedMin + (int)(angle * (long) ps2.speedRange >> 12);
			// Only non-relative systems turn with the owner's heading.
			if (!ps2.relativeToOwner && ps2.owner != null)
				ang += ps2.owner.heading;
			scratchHandle.setRotation(FixedPointMath.normalizeAngle(ang));
			angle = (ps2.random.nextInt() & 0xfff) - 2048;
			scratchHandle.transformInto(ps2.angleMin + (int)(angle * (long) ps2.angleRange >> 12), 0, scratchPoint);
			Point velocity = scratchPoint;
			// New particles inherit the owner's velocity.
			if (ps2.owner != null) {
				velocity.x += ps2.owner.velocity.x;
				velocity.y += ps2.owner.velocity.y;
			}
			velocity.scale((long) dt);
			// Setting prev to pos minus velocity·dt encodes the start velocity for the Verlet
			// step.
			ps2.prevX[slot2] = ps2.posX[slot2] - velocity.x;
			ps2.prevY[slot2] = ps2.posY[slot2] - velocity.y;
			particleSystem.emitted += 4096;
		}
		// The accumulator is reduced by spreadX with random spread and kept at 0 or more before
		// the next update.
		particleSystem.emitted = Math.max(0, particleSystem.emitted - particleSystem.spreadX - ((int)((long) ((particleSystem.random.nextInt() & 0xfff) - 2048L) * (long) particleSystem.spreadY) >> 12));
		ParticleSystem ps5 = particleSystem;
		// gravity acts as velocity damping: the step keeps (4096 − gravity)/4096 of the motion.
		int drag = 4096 - ps5.gravity;
		short slot;
		for (slot = 0; slot < ps5.count; slot++)
			if (ps5.lifetimes[slot] > 0) {
				int x = ps5.posX[slot];
				int y = ps5.posY[slot];
				// Without damping the exact unscaled step is used.
				if (drag != 4096) {
					ps5.posX[slot] += ((int) ((long) drag * (ps5.posX[slot] - ps5.prevX[slot])) >> 12);
					ps5.posY[slot] += ((int) ((long) drag * (ps5.posY[slot] - ps5.prevY[slot])) >> 12);
				}
				else {
					ps5.posX[slot] += ps5.posX[slot] - ps5.prevX[slot];
					ps5.posY[slot] += ps5.posY[slot] - ps5.prevY[slot];
				}
				ps5.prevX[slot] = x;
				ps5.prevY[slot] = y;
				// Lifetime counts down once per update; at 0 the slot is free again.
				ps5.lifetimes[slot]--;
			}

		// insertion sort particle arrays
		ParticleSystem ps4 = particleSystem;
		for (int index = 1; index < ps4.count; index++) {
			int i;
			if (ps4.lifetimes[index] > 0) {
				int x = ps4.posX[index];
				int y = ps4.posY[index];
				int age = ps4.lifetimes[index];
				int pX  = ps4.prevX[index];
				int pY  = ps4.prevY[index];
				// Free slots count as larger than any live particle, so live particles end packed
				// at the front, ordered by posX.
				for (i = index - 1; i >= 0 && (ps4.posX[i] > x || ps4.lifetimes[i] <= 0); i--) {
					ps4.posX[i + 1] = ps4.posX[i];
					ps4.posY[i + 1] = ps4.posY[i];
					ps4.lifetimes[i + 1] = ps4.lifetimes[i];
					ps4.prevX[i + 1] = ps4.prevX[i];
					ps4.prevY[i + 1] = ps4.prevY[i];
				}
				ps4.posX[i + 1] = x;
				ps4.posY[i + 1] = y;
				ps4.lifetimes[i + 1] = (short)age;
				ps4.prevX[i + 1] = pX;
				ps4.prevY[i + 1] = pY;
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
