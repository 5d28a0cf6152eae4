/*
 * Holds a simulated scene of bodies, joints, springs linked to bodies, particle emitters and limit
 * rules, and advances it one fixed step at a time. load builds a scene from a sectioned stream,
 * and merge appends copies of another scene's contents. addBody and removeBody keep the body array
 * sorted by minX and prune everything tied to a removed body. Each step applies spring links and
 * gravity, rebuilds contacts with a sweep along x over the sorted bodies, runs the contact, joint
 * and slip passes, then updates emitters and lets limit rules react. Bodies are identified by the
 * sectorIndex that addBody assigns, which merge uses to map source bodies to their copies.
 */
package unnamed;

import java.util.Vector;

public class ContactSolver {
	static int instanceCount = 0;
	static WheelContact[] contactPool = new WheelContact[32];
	/**
	 * Static, so every ContactSolver shares it; step uses it as the counter of both its iteration
	 * loop and its slip loop.
	 */
	static int iterationIndex = 0;
	/**
	 * Receives every shape read in section 1 of load and the surface of each body that addBody
	 * registers.
	 */
	protected Roster constraintTable;
	/**
	 * Holds the Rule objects given to addLimit; step calls updateAll on it only while an observer
	 * is set.
	 */
	private EntityList listenerTable;
	/**
	 * Scratch list for the sweep in detectContacts: bodies seen so far whose maxX may still reach
	 * later bodies, with nulls where dropped entries were.
	 */
	private Vehicle[] pairBuffer = new Vehicle[128];
	/**
	 * highWater and lowWater bound the window that sortBodies computes. Nothing in this class
	 * changes them, so firstActive becomes the first body with maxX above Integer.MIN_VALUE and
	 * activeEnd one past the last body with minX below Integer.MAX_VALUE.
	 */
	private int highWater = Integer.MIN_VALUE;
	private int lowWater = Integer.MAX_VALUE;
	int bodyCount = 0;
	/**
	 * Kept in minX order by sortBodies; only the first bodyCount entries are bodies.
	 */
	Vehicle[] bodies = new Vehicle[128];
	/**
	 * Grows by one per added body and is never decremented, so removeBody frees no id for reuse;
	 * merge sizes its id-to-copy map by it.
	 */
	private int nextBodyId = 0;
	/**
	 * firstActive and activeEnd form the half-open range of bodies that step and detectContacts
	 * process; sortBodies recomputes both.
	 */
	private int firstActive = 0;
	private int activeEnd = this.bodyCount;
	private SweepLine broadphase = new SweepLine();
	int contactCount = 0;
	/**
	 * Rebuilt from scratch by each detectContacts call; removeBody drops entries that involve the
	 * removed body.
	 */
	WheelContact[] contacts = new WheelContact[128];
	int jointCount = 0;
	Operation[] joints = new Operation[32];
	private Vector emitters = new Vector();
	private Vector pendingBodies = new Vector();
	/**
	 * The arrays from springBodies to springLimit are parallel and indexed by link: link i names
	 * springs[springIndex[i]] and body springBodies[i] and carries springForce[i] and
	 * springLimit[i]. A link with a null body is skipped by step and dropped by removeBody.
	 */
	ActionTrack[] springs = new ActionTrack[32];
	int springCount = 0;
	Vehicle[] springBodies = new Vehicle[32];
	int[] springIndex = new int[32];
	int[] springForce = new int[32];
	int[] springLimit = new int[32];
	int springLinkCount = 0;
	private Visitor observer;
	/**
	 * Passed with scale to each active airborne body and to every emitter on each step.
	 */
	private Point gravity = new Point(0, 409600);
	/**
	 * Each is subtracted from 4096 to give the two factors passed to decay near the end of step.
	 */
	private int linearDamping = 0;
	private int angularDamping = 0;
	private int subIterations;
	private int iterations;
	/**
	 * Set to 16777216 / scale; with the default scale 204 that is 82241 after integer division. It
	 * is the value handed to the contact and joint passes.
	 */
	private long inverseStep;
	private int scale;
	private boolean dirty = false;

	public ContactSolver() {
		this.scale = 204;
		this.inverseStep = 16777216 / this.scale;
		this.iterations = 10;
		this.subIterations = 5;
		this.constraintTable = new Roster();
		this.listenerTable = new EntityList();
	}

	/**
	 * Moves the non-null entries of array[0..count) to the front and returns how many there are.
	 * Each hole is filled from the highest live entry and the moved slot is set to null, so order
	 * is not kept: [null, A, B] becomes [B, A, null] and 2 is returned. The final loop backs the
	 * result over trailing nulls, so a count of 0 or a single null entry gives 0.
	 */
	private static int compactRefs(Object[] array, int count) {
		int i = 0;
		int j = count - 1;

		int result;
		for(result = count; i < j; --j) {
			while(array[i] != null && i < j) {
				++i;
			}

			while(array[j] == null && i < j) {
				--j;
			}

			if(i < j) {
				array[i] = array[j];
				array[j] = null;
			}

			if(array[j] == null) {
				result = j;
			}
		}

		while(result > 0 && array[result - 1] == null) {
			--result;
		}

		return result;
	}

	/**
	 * Insertion-sorts the first bodyCount bodies by minX, which costs little when the array is
	 * already close to sorted, then recomputes the window. Bodies with equal minX keep their order
	 * because the inner loop stops at an equal value. If no body has maxX above highWater,
	 * firstActive falls back to 0.
	 */
	private final void sortBodies() {
		int i;
		Vehicle body;
		for(i = 1; i < this.bodyCount; ++i) {
			body = this.bodies[i];

			int j;
			for(j = i - 1; j >= 0 && this.bodies[j].minX > body.minX; --j) {
				this.bodies[j + 1] = this.bodies[j];
			}

			this.bodies[j + 1] = body;
		}

		this.firstActive = -1;
		this.activeEnd = this.bodyCount;

		for(i = 0; i < this.bodyCount; ++i) {
			if(this.firstActive < 0 && this.bodies[i].maxX > this.highWater) {
				this.firstActive = i;
			}

			// Since bodies are in minX order, the last match leaves activeEnd one past the last
			// body that starts left of lowWater.
			if(this.bodies[i].minX < this.lowWater) {
				this.activeEnd = i + 1;
			}
		}

		if(this.firstActive < 0) {
			this.firstActive = 0;
		}

	}

	/**
	 * Returns the same array when index already fits, otherwise a copy 32 slots longer. It grows
	 * only once per call, so callers pass each index in turn: length 32 with index 32 gives 64
	 * slots.
	 */
	static final int[] ensureIntCapacity(int[] array, int index) {
		if(array.length > index) {
			return array;
		} else {
			int[] newArray = new int[array.length + 32];
			System.arraycopy(array, 0, newArray, 0, array.length);
			return newArray;
		}
	}

	/**
	 * Same growth rule as ensureIntCapacity, for body arrays.
	 */
	private static Vehicle[] ensureBodyCapacity(Vehicle[] array, int index) {
		if(array.length > index) {
			return array;
		} else {
			Vehicle[] newArray = new Vehicle[array.length + 32];
			System.arraycopy(array, 0, newArray, 0, array.length);
			return newArray;
		}
	}

	/**
	 * Same growth rule as ensureIntCapacity, for contact arrays.
	 */
	static final WheelContact[] ensureContactCapacity(WheelContact[] array, int index) {
		if(array.length > index) {
			return array;
		} else {
			WheelContact[] newArray = new WheelContact[array.length + 32];
			System.arraycopy(array, 0, newArray, 0, array.length);
			return newArray;
		}
	}

	/**
	 * Same growth rule as ensureIntCapacity, for Point arrays.
	 */
	static final Point[] ensureVecCapacity(Point[] array, int index) {
		if(array.length > index) {
			return array;
		} else {
			Point[] newArray = new Point[array.length + 32];
			System.arraycopy(array, 0, newArray, 0, array.length);
			return newArray;
		}
	}

	/**
	 * Same growth rule as ensureIntCapacity, for short arrays.
	 */
	static final short[] ensureShortCapacity(short[] array, int index) {
		if(array.length > index) {
			return array;
		} else {
			short[] newArray = new short[array.length + 32];
			System.arraycopy(array, 0, newArray, 0, array.length);
			return newArray;
		}
	}

	/**
	 * Same hole filling as compactRefs, with -1 as the empty mark. Callers here ignore the return
	 * value and take the new length from compactRefs on the parallel springBodies array.
	 */
	static final int compactInts(int[] array, int count) {
		int i = 0;
		int j = count - 1;

		int result;
		for(result = count; i < j; --j) {
			while(array[i] != -1 && i < j) {
				++i;
			}

			while(array[j] == -1 && i < j) {
				--j;
			}

			if(i < j) {
				array[i] = array[j];
				array[j] = -1;
				result = j;
			}
		}

		return result;
	}

	/**
	 * Returns null, without closing the reader, when the header's high byte is outside 1..10.
	 * Section numbers arrive one byte at a time, -1 ends the loop, and the switch reads nothing
	 * for an unknown number. Joints, spring links and emitters refer to bodyList as filled so far,
	 * and bodies to boundsTable, so those sections need the ones they refer to read first.
	 */
	public static ContactSolver load(ResourceReader reader) {
		int header = reader.getHeader();
		if((header & 0xff00) >= 256 && (header & 0xff00) <= 2560) {
			ContactSolver simulation = new ContactSolver();
			Vector boundsTable = new Vector();
			Vector bodyList = new Vector();

			// The switch ignores 0, so the first real section is the byte read at the bottom of
			// the loop, or section 1 for high byte 1.
			int section = 0;
			while(section != -1) {
				switch(section) {
				case 1: {
					int count = reader.readByte();

					for(int i = 0; i < count; ++i) {
						boundsTable.addElement(Polygon.read(reader, null));
					}

					// Compares the whole header, not the masked byte. Compound shapes may refer to
					// shapes already in boundsTable.
					if(header > 2048) {
						count = reader.readByte();

						for(int i = 0; i < count; ++i) {
							boundsTable.addElement(CompoundShape.read(reader, null, boundsTable));
						}
					}

					simulation.constraintTable.addAllItems(boundsTable);
					break;
				}
				case 2: {
					int bodyCount = reader.readByte();

					for(int i = 0; i < bodyCount; ++i) {
						Vehicle body = Vehicle.read(reader, boundsTable, null);
						bodyList.addElement(body);
						simulation.addBody(body);
					}
					break;
				}
				case 3: {
					int jointTotal = reader.readByte();

					for(int i = 0; i < jointTotal; ++i) {
						Operation joint;
						// Type bytes 0, 1 and 3 select a joint kind; any other gives null, which
						// addJoint ignores.
						switch(reader.readByte()) {
						case 0:
							joint = Rope.readRope(reader, bodyList, null);
							break;
						case 1:
							joint = DistanceConstraint.read(reader, bodyList, null);
							break;
						case 3:
							joint = Hinge.read(reader, bodyList, null);
							break;
						default:
							joint = null;
							break;
						}

						simulation.addJoint(joint);
					}
					break;
				}
				case 4: {
					int springTotal = reader.readByte();

					for(int i = 0; i < springTotal; ++i) {
						ActionTrack spring = ActionTrack.read(reader);
						simulation.addSpring(spring);
					}

					int linkCount = reader.readByte();
					// A negative link count reads no links.
					if(linkCount < 0) {
						linkCount = 0;
					}

					simulation.springLinkCount = linkCount;

					for(int i = 0; i < simulation.springLinkCount; ++i) {
						simulation.springIndex = ensureIntCapacity(simulation.springIndex, i);
						simulation.springForce = ensureIntCapacity(simulation.springForce, i);
						simulation.springLimit = ensureIntCapacity(simulation.springLimit, i);
						simulation.springBodies = ensureBodyCapacity(simulation.springBodies, i);
						int springRef = reader.readByte();
						int bodyRef;
						// springSlot and bodySlot are read only when bodyRef is a valid body
						// position and springRef is below springTotal. A link that fails either
						// check keeps a null body, so step skips it. springForce and springLimit
						// are not written here.
						if((bodyRef = reader.readByte()) >= 0 && bodyRef < bodyList.size() && springRef < springTotal) {
							int springSlot = reader.readByte();
							int bodySlot = reader.readByte();
							if(springSlot >= 0 && springSlot < simulation.springCount
									&& bodySlot >= 0 && bodySlot < bodyList.size()) {
								simulation.springIndex[i] = springSlot;
								simulation.springBodies[i] = (Vehicle)bodyList.elementAt(bodySlot);
							}
						}
					}
					break;
				}
				case 5: {
					int limitCount = reader.readByte();

					for(int i = 0; i < limitCount; ++i) {
						Rule limit = Rule.read(reader, simulation, null);
						simulation.addLimit(limit);
					}
					break;
				}
				case 6: {
					// Replaces the broadphase created with the solver.
					simulation.broadphase = SweepLine.read(reader);
					break;
				}
				case 7: {
					simulation.gravity = reader.readPoint();
					// Newer headers store two damping values. Older ones store one value v, and
					// both dampings become 4096 - v, so v 4000 gives 96.
					if(reader.getHeader() > 2304) {
						simulation.linearDamping = reader.readInt();
						simulation.angularDamping = reader.readInt();
					} else {
						int damping = 4096 - reader.readInt();
						simulation.linearDamping = damping;
						simulation.angularDamping = damping;
					}

					// Headers above 1792 carry a string, which is read and discarded.
					if(reader.getHeader() > 1792) {
						reader.readString();
					}
					break;
				}
				case 8: {
					int emitterCount = reader.readByte();

					for(int i = 0; i < emitterCount; ++i) {
						ParticleSystem emitter = ParticleSystem.read(reader, simulation, null);
						simulation.addEmitter(emitter);
					}
					break;
				}
				default:
					break;
				}

				// Every high byte except 1 reads the next section number from the stream.
				if((header & 0xff00) != 256) {
					section = reader.readByte();
					continue;
				}

				// headers of this version store sections 1, 2, 3 and 5 in a fixed order
				int next = section + 1;
				if(next == 4) {
					++next;
				}

				if(next > 5) {
					break;
				}

				section = next;
			}

			reader.close();
			return simulation;
		} else {
			return null;
		}
	}

	/**
	 * Ignores null. The body gets the next id, is appended and registered with constraintTable,
	 * and the array is re-sorted so minX order and the window hold before body.step(scale) runs.
	 */
	private void addBody(Vehicle body) {
		if(body != null) {
			body.sectorIndex = this.nextBodyId++;
			this.bodies = ensureBodyCapacity(this.bodies, this.bodyCount);
			this.bodies[this.bodyCount++] = body;
			this.constraintTable.addItem(body.surface);
			this.sortBodies();
			body.step(this.scale);
		}
	}

	/**
	 * Ignores null and grows the array by 32 when it is full.
	 */
	public final void addJoint(Operation constraint) {
		if(constraint != null) {
			Operation[] existingArr = this.joints;
			if(existingArr.length <= this.jointCount) {
				Operation[] newArr = new Operation[existingArr.length + 32];
				System.arraycopy(existingArr, 0, newArr, 0, existingArr.length);
				existingArr = newArr;
			}

			this.joints = existingArr;
			this.joints[this.jointCount++] = constraint;
		}
	}

	private void addLimit(Rule listener) {
		this.listenerTable.addItem(listener);
	}

	private void addEmitter(ParticleSystem emitter) {
		if(emitter != null) {
			this.emitters.addElement(emitter);
		}
	}

	/**
	 * Ignores null and appends in order; merge relies on that order to locate copied springs.
	 */
	private void addSpring(ActionTrack c) {
		if(c != null) {
			ActionTrack[] existingArr = this.springs;
			if(existingArr.length <= this.springCount) {
				ActionTrack[] newArr = new ActionTrack[existingArr.length + 32];
				System.arraycopy(existingArr, 0, newArr, 0, existingArr.length);
				existingArr = newArr;
			}

			this.springs = existingArr;
			this.springs[this.springCount++] = c;
		}
	}

	/**
	 * Appends copies of every body, joint, spring, spring link, emitter, pending Context, limit
	 * rule and broadphase segment of scene. The returned map lets callers find the copy of any
	 * source body by its id. Copies get fresh ids from this solver.
	 */
	public final Vehicle[] merge(ContactSolver scene) {
		// Indexed by the source body's id and holds that body's copy. Joints, emitters and limits
		// are rebuilt through it.
		Vehicle[] bodyMap = new Vehicle[scene.nextBodyId];

		for(int i = 0; i < scene.bodyCount; ++i) {
			Vehicle body = scene.bodies[i].copy();
			this.addBody(body);
			body.updateState(0);
			bodyMap[scene.bodies[i].sectorIndex] = body;
		}

		for(int i = 0; i < scene.jointCount; ++i) {
			// split gets the map to build the joint on the copied bodies; a null result is dropped
			// by addJoint.
			this.addJoint(scene.joints[i].split(bodyMap));
		}

		for(int i = 0; i < scene.springCount; ++i) {
			this.addSpring(new ActionTrack(scene.springs[i]));
		}

		for(int link = 0; link < scene.springLinkCount; ++link) {
			if(scene.springBodies[link] == null) {
				continue;
			}

			// The scene's springs were just appended in order, so its spring j sits at
			// this.springCount - scene.springCount + j. With 3 springs here before and 2 merged, a
			// link to scene spring 1 gives 5 - 2 + 1 = 4.
			ActionTrack spring = this.springs[this.springCount - scene.springCount + scene.springIndex[link]];
			Vehicle body = bodyMap[scene.springBodies[link].sectorIndex];
			this.springBodies = ensureBodyCapacity(this.springBodies, this.springLinkCount);
			this.springIndex = ensureIntCapacity(this.springIndex, this.springLinkCount);
			this.springForce = ensureIntCapacity(this.springForce, this.springLinkCount);
			this.springLimit = ensureIntCapacity(this.springLimit, this.springLinkCount);
			this.springBodies[this.springLinkCount] = body;

			// Looks that spring up by identity and stores its slot as the new link's springIndex.
			for(int i = 0; i < this.springCount; ++i) {
				if(this.springs[i] == spring) {
					this.springIndex[this.springLinkCount] = i;
					break;
				}
			}

			this.springForce[this.springLinkCount] = scene.springForce[link];
			this.springLimit[this.springLinkCount] = scene.springLimit[link];
			++this.springLinkCount;
		}

		for(int i = 0; i < scene.emitters.size(); ++i) {
			ParticleSystem emitter = (ParticleSystem)scene.emitters.elementAt(i);
			this.addEmitter(emitter.copyWith(bodyMap));
		}

		for(int i = 0; i < scene.pendingBodies.size(); ++i) {
			Context snapshot;
			// Context copies that come back null are not added.
			if((snapshot = ((Context)scene.pendingBodies.elementAt(i)).copy()) != null) {
				this.pendingBodies.addElement(snapshot);
			}
		}

		Vector limits = scene.listenerTable.getItems();
		int limitCount = limits.size();

		for(int i = 0; i < limitCount; ++i) {
			this.addLimit(((Rule)limits.elementAt(i)).copyWith(bodyMap));
		}

		SweepLine otherBroadphase = scene.broadphase;

		// End points are copied into new Points and added with the weight alongside.
		for(int i = 0; i < otherBroadphase.segmentCount; ++i) {
			this.broadphase.addSegment(new Point(otherBroadphase.leftPoints[i]),
					new Point(otherBroadphase.rightPoints[i]), otherBroadphase.weights[i]);
		}

		return bodyMap;
	}

	/**
	 * Rebuilds the contact list with a sweep over bodies in minX order. Each body is tested only
	 * against earlier bodies still in pairBuffer, whose minX is no larger, so a held body overlaps
	 * on x when its maxX reaches the current minX. Pairs that also overlap on y, have at least one
	 * active body, share no laps bits and are both stable go to PathSolver.
	 */
	protected void detectContacts() {
		for(int i = 0; i < this.contactCount; ++i) {
			this.contacts[i] = null;
		}

		this.contactCount = 0;
		// contactCount was just reset, so firstNew is 0 and every contact found below counts as
		// new.
		int firstNew = this.contactCount;
		this.broadphase.reset();
		this.sortBodies();
		int liveCount = 0;
		int bufferLength = 0;

		// sweep along x, keeping bodies whose range may still overlap in pairBuffer
		for(int bodyIndex = this.firstActive; bodyIndex < this.activeEnd; ++bodyIndex) {
			int minX = this.bodies[bodyIndex].minX;
			this.broadphase.collectIntersections(this, this.bodies[bodyIndex]);
			int slot = 0;

			while(slot < bufferLength) {
				if(this.pairBuffer[slot] != null) {
					// Later bodies have minX at least this large, so a held body that ends left of
					// it can never overlap again.
					if(this.pairBuffer[slot].maxX < minX) {
						--liveCount;
						this.pairBuffer[slot] = null;
					} else if(this.bodies[bodyIndex].minY <= this.pairBuffer[slot].maxY
							&& this.pairBuffer[slot].minY <= this.bodies[bodyIndex].maxY) {
						Vehicle first = this.bodies[bodyIndex];
						Vehicle second = this.pairBuffer[slot];
						if((first.active || second.active) && (first.laps & second.laps) == 0 && first.stable && second.stable) {
							WheelContact contact;
							// Compound shapes are tested part by part: a 3-part shape against a
							// plain one makes 3 solve calls and up to 3 contacts. Two plain shapes
							// yield at most one contact, from solveBest.
							if(first.surface instanceof CompoundShape || second.surface instanceof CompoundShape) {
								int firstParts = first.surface instanceof CompoundShape ? ((CompoundShape)first.surface).getPartCount() : 1;
								int secondParts = second.surface instanceof CompoundShape ? ((CompoundShape)second.surface).getPartCount() : 1;

								for(int firstPart = 0; firstPart < firstParts; ++firstPart) {
									for(int secondPart = 0; secondPart < secondParts; ++secondPart) {
										if((contact = PathSolver.solve(first, firstPart, second, secondPart)) != null) {
											this.contacts = ensureContactCapacity(this.contacts, this.contactCount);
											this.contacts[this.contactCount] = contact;
											++this.contactCount;
										}
									}
								}
							} else if((contact = PathSolver.solveBest(first, second)) != null) {
								this.contacts = ensureContactCapacity(this.contacts, this.contactCount);
								this.contacts[this.contactCount] = contact;
								++this.contactCount;
							}
						}
					}
				}

				++slot;
			}

			this.pairBuffer = ensureBodyCapacity(this.pairBuffer, bufferLength);
			this.pairBuffer[bufferLength++] = this.bodies[bodyIndex];
			++liveCount;
			// Compacts once more than half of the slots are holes: 9 slots with 4 live bodies
			// triggers it and leaves 4.
			if(bufferLength > liveCount << 1) {
				bufferLength = compactRefs(this.pairBuffer, bufferLength);
			}
		}

		this.broadphase.compact();

		// Old contacts are released from the window bodies only after the sweep; then each new
		// contact is marked not dirty and attached to both of its bodies.
		for(int i = this.firstActive; i < this.activeEnd; ++i) {
			this.bodies[i].releaseContacts();
		}

		WheelContact contact;
		for(int i = firstNew; i < this.contactCount; ++i) {
			contact = this.contacts[i];
			contact.dirty = false;
			contact.bodyA.addContact(contact);
			contact.bodyB.addContact(contact);
		}

	}

	/**
	 * Linear search by sectorIndex; returns null when no body has that id.
	 */
	public final Vehicle findBodyById(int targetId) {
		int i = 0;

		int index;
		while(true) {
			if(i >= this.bodyCount) {
				index = -1;
				break;
			}

			if(this.bodies[i].sectorIndex == targetId) {
				index = i;
				break;
			}

			++i;
		}

		return index < 0 ? null : this.bodies[index];
	}

	/**
	 * Returns the backing array itself, in minX order. Only the first getBodyCount entries are
	 * bodies, and later sorts and removals rearrange it.
	 */
	public final Vehicle[] getBodies() {
		return this.bodies;
	}

	public final int getBodyCount() {
		return this.bodyCount;
	}

	/**
	 * Backing array; slots at and past jointCount hold no joints.
	 */
	public final Operation[] getJoints() {
		return this.joints;
	}

	/**
	 * Copies the body's contacts, up to its first null, into a fresh 8-slot array whose unused
	 * slots stay null.
	 */
	public static WheelContact[] contactsOf(Vehicle body) {
		WheelContact[] result = new WheelContact[8];
		WheelContact[] bodyContacts = body.getContacts();
		int index = 0;

		for(int i = 0; i < bodyContacts.length && bodyContacts[i] != null; ++i) {
			result[index++] = bodyContacts[i];
		}

		return result;
	}

	public final SweepLine getBroadphase() {
		return this.broadphase;
	}

	public final Roster getConstraintTable() {
		return this.constraintTable;
	}

	public final int getScale() {
		return this.scale;
	}

	/**
	 * Does nothing for a body with negative sectorIndex. Otherwise it removes the body and then
	 * drops its spring links, the joints for which visit(body) returns true, the emitters it owns
	 * and the contacts that involve it. The body keeps its sectorIndex.
	 */
	public final void removeBody(Vehicle body) {
		if(body.sectorIndex >= 0) {
			int count;
			for(count = 0; count < this.bodyCount; ++count) {
				if(this.bodies[count] == body) {
					this.bodies[count] = null;
					break;
				}
			}

			// compactRefs fills the hole from the end, so sortBodies must follow to restore minX
			// order and the window.
			this.bodyCount = compactRefs(this.bodies, this.bodyCount);
			this.sortBodies();

			int i;
			// The same index is marked in all four arrays before each array is compacted. Links
			// left with no body are marked too, since compactRefs drops them.
			for(i = 0; i < this.springLinkCount; ++i) {
				if(this.springBodies[i] == body || this.springBodies[i] == null) {
					this.springForce[i] = -1;
					this.springLimit[i] = -1;
					this.springIndex[i] = -1;
					this.springBodies[i] = null;
				}
			}

			compactInts(this.springForce, this.springLinkCount);
			compactInts(this.springLimit, this.springLinkCount);
			compactInts(this.springIndex, this.springLinkCount);
			this.springLinkCount = compactRefs(this.springBodies, this.springLinkCount);

			count = this.jointCount;

			for(i = 0; i < count; ++i) {
				if(this.joints[i].visit(body)) {
					this.joints[i] = null;
				}
			}

			this.jointCount = compactRefs(this.joints, this.jointCount);

			// Walks backwards so that removeElementAt does not shift an unvisited emitter into the
			// current index.
			for(i = this.emitters.size() - 1; i >= 0; --i) {
				if(((ParticleSystem)this.emitters.elementAt(i)).getOwner() == body) {
					this.emitters.removeElementAt(i);
				}
			}

			// Every slot below contactCount is dereferenced, so contacts must be dense here;
			// detectContacts and compactRefs keep them so.
			count = this.contactCount;

			for(i = 0; i < count; ++i) {
				if(this.contacts[i].involvesBody(body)) {
					this.contacts[i] = null;
				}
			}

			this.contactCount = compactRefs(this.contacts, this.contactCount);
		}
	}

	/**
	 * While an observer is set, each step ends with listenerTable updating its rules against this
	 * solver and the observer; null turns that off.
	 */
	public final void setObserver(Visitor listener) {
		this.observer = listener;
	}

	/**
	 * Order per step: spring links, body motion, contact detection and solving, emitters, then the
	 * iteration passes, integration and slip correction.
	 */
	public final void step() {
		Vehicle[] bodyArr = this.bodies;
		Operation[] jointArr = this.joints;

		int i;
		// Only links with a body are applied; the spring receives the link index and this solver.
		for(i = 0; i < this.springLinkCount; ++i) {
			if(this.springBodies[i] != null) {
				this.springs[this.springIndex[i]].apply(i, this);
			}
		}

		for(i = this.firstActive; i < this.activeEnd; ++i) {
			Vehicle body = bodyArr[i];
			// Gravity reaches only active airborne bodies, but every window body gets updateState.
			if(body.active && body.airborne) {
				body.applyScaledVelocity(this.gravity, this.scale);
			}

			body.updateState(this.scale);
		}

		// Contacts are rebuilt after all bodies have moved, then applied and solved against the
		// broadphase.
		this.detectContacts();
		WheelContact.applyAll(this.contacts, this.contactCount);
		WheelContact.solveAll(this.contacts, this.contactCount, this.broadphase);

		int k;
		// Gravity reaches every emitter, visible or not; the particle pass below runs only for
		// visible ones.
		for(k = 0; k < this.emitters.size(); ++k) {
			((ParticleSystem)this.emitters.elementAt(k)).addVelocity(this.gravity, this.scale);
		}

		for(k = 0; k < this.emitters.size(); ++k) {
			ParticleSystem emitter = (ParticleSystem)this.emitters.elementAt(k);
			if(emitter.visible) {
				int particle = 0;

				// The particle cursor only moves forward across bodies: a particle skipped for
				// lying left of one body's minX is not tested against later bodies, whose minX is
				// no smaller. Dead particles are always skipped.
				for(int bodyIndex = this.firstActive; bodyIndex < this.activeEnd; ++bodyIndex) {
					while(particle < emitter.count && (emitter.lifetimes[particle] <= 0
							|| this.bodies[bodyIndex].minX > emitter.posX[particle])) {
						++particle;
					}

					// The scan stops at the first live particle whose posX is at or past this
					// body's maxX. A live particle strictly inside the body's y range, on a stable
					// body, with a non-null projected offset, is moved by integrate.
					for(int p = particle; p < emitter.count && (emitter.lifetimes[p] <= 0
							|| this.bodies[bodyIndex].maxX > emitter.posX[p]); ++p) {
						Point offset;
						if(emitter.lifetimes[p] > 0
								&& this.bodies[bodyIndex].minY < emitter.posY[p]
										&& this.bodies[bodyIndex].maxY > emitter.posY[p]
												&& this.bodies[bodyIndex].stable
												&& (offset = PathSolver.projectOffset(this.bodies[bodyIndex], emitter.posX[p],
														emitter.posY[p])) != null) {
							emitter.integrate(offset, p);
						}
					}
				}

				this.broadphase.computeIntersections(emitter);
			}
		}

		for(k = 0; k < this.contactCount; ++k) {
			this.contacts[k].updateDamping(this.inverseStep);
		}

		// Contact damping and joint transforms are prepared once per step with inverseStep, before
		// the iteration loop.
		for(k = 0; k < this.jointCount; ++k) {
			jointArr[k].transform(this.inverseStep);
		}

		// Each of the 10 default iterations runs every joint's test, then every contact's
		// isSettled; their return values are not used here.
		for(iterationIndex = 0; iterationIndex < this.iterations; ++iterationIndex) {
			for(k = 0; k < this.jointCount; ++k) {
				jointArr[k].test(this.inverseStep);
			}

			for(k = 0; k < this.contactCount; ++k) {
				this.contacts[k].isSettled();
			}
		}

		// Example: with linearDamping 96 the factor is 4000, and with the default 0 it is 4096.
		int dampingX = 4096 - this.linearDamping;
		int dampingY = 4096 - this.angularDamping;

		// Each window body integrates first and then decays by the two damping factors.
		for(i = this.firstActive; i < this.activeEnd; ++i) {
			bodyArr[i].integrate(this.scale);
			bodyArr[i].decay(dampingX, dampingY);
		}

		for(i = 0; i < this.contactCount; ++i) {
			this.contacts[i].updateLimit(this.scale, this.inverseStep);
		}

		long maxSlip = 0L;

		iterationIndex = 0;
		while(iterationIndex < this.subIterations) {
			for(i = 0; i < this.contactCount; ++i) {
				long slip;
				if(maxSlip < (slip = this.contacts[i].computeSlipStep())) {
					maxSlip = slip;
				}
			}

			// maxSlip is not reset between passes, so the early exit can only come after the first
			// pass. If pass one yields 40, every later check sees at least 40 and all 5 passes
			// run; with no contacts, one empty pass exits.
			if(maxSlip < 32L) {
				break;
			}
			iterationIndex++;
		}

		// Slide resolution runs after the slip passes, on window bodies only.
		for(i = this.firstActive; i < this.activeEnd; ++i) {
			bodyArr[i].resolveSlide(this.scale);
		}

		for(i = 0; i < this.emitters.size(); ++i) {
			((ParticleSystem)this.emitters.elementAt(i)).update(this.scale);
		}

		// Limit rules react only after every other part of the step is done.
		if(this.observer != null) {
			this.listenerTable.updateAll(this, this.observer);
		}

	}
}
