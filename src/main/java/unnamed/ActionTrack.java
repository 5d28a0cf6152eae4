package unnamed;

/**
 * Ordered sequence of {@link PathCommand}s applied to a body slot of a
 * {@link ContactSolver}. Supports looping; when the list is exhausted and
 * looping is disabled, the slot's body is cleared.
 */

public final class ActionTrack {

	private java.util.Vector entries;
	/** When true, the track resets to the first command after the last one fires. */
	private boolean          looping = false;

	/**
	 * Each command is copied so the two tracks never share command state.
	 */
	public ActionTrack(ActionTrack original) {
		entries = new java.util.Vector();
		looping = original.looping;
		for (int i = 0; i < original.entries.size(); i++) {
			PathCommand command = (PathCommand) original.entries.elementAt(i);
			entries.addElement(new PathCommand(command));
		}
	}

	private ActionTrack(boolean loop) {
		entries = new java.util.Vector();
		looping = loop;
	}

	/**
	 * Deserialises an ActionTrack from the stream.
	 *
	 * @param reader binary stream reader
	 */
	public static ActionTrack read(ResourceReader reader) {
		// A first byte above 0 marks the track as looping.
		ActionTrack track = new ActionTrack(reader.readByte() > 0);
		int commandCount = reader.readByte();
		for (int i = 0; i < commandCount; i++) {
			track.entries.addElement(new PathCommand(
				reader.readByte(),
				reader.readCountInt(),
				reader.readCountInt(),
				reader.readByte()
			));
		}
		return track;
	}

	/**
	 * Advances this track's state for the given slot, then applies the current
	 * command to the slot's body.
	 *
	 * @param poolIndex index of the pool being controlled
	 * @param pool the simulation contact pool
	 */
	protected final void apply(int poolIndex, ContactSolver pool) {
		// springForce holds the current command index for the slot and springLimit counts the
		// calls spent on it.
		if (pool.springForce[poolIndex] < entries.size()) {
			PathCommand command = (PathCommand) entries.elementAt(pool.springForce[poolIndex]);
			// The track advances once the counter exceeds extra, for example on the fourth
			// increment when extra is 3; an extra of 0 or less never advances.
			if (command.extra > 0) {
				pool.springLimit[poolIndex]++;
				if (pool.springLimit[poolIndex] > command.extra) {
					pool.springForce[poolIndex]++;
					pool.springLimit[poolIndex] = 0;
				}
			}
		} else {
			if (!looping) {
				// Clearing the body ends the track for this slot.
				pool.springBodies[poolIndex] = null;
				return;
			}
			// Restarting applies command 0 in this same call.
			pool.springForce[poolIndex] = 0;
		}

		if (pool.springForce[poolIndex] < entries.size()) {
			PathCommand command = (PathCommand) entries.elementAt(pool.springForce[poolIndex]);
			Vehicle sector = pool.springBodies[poolIndex];

			switch (command.kind) {
				case 1:
					// 1: set position
					sector.position.x = command.pointX;
					sector.position.y = command.pointY;
					break;
				case 2:
					// 2: set linear velocity directly
					sector.velocity.setXY(command.pointX, command.pointY);
					break;
				case 3:
					// 3: add scaled linear velocity
					sector.velocity.addScaledXY(command.pointX, command.pointY, pool.getScale());
					break;
				case 4:
					// 4: set heading
					sector.setHeading(command.pointX);
					break;
				case 5:
					// 5: set angular velocity
					sector.angularVelocity = command.pointX;
					break;
				case 6:
					// 6: add scaled angular velocity
					sector.angularVelocity = sector.angularVelocity + (int)((long) command.pointX * pool.getScale() >> 12);
				break;
			}
		}
	}
}
