/*
 * Moves a rigid body in 2D fixed point, where 4096 stands for 1.0 in dt, angular and decay
 * factors. Pose is position plus heading, and setHeading keeps rotationMatrix in step while
 * marking the cached world vertices and edge normals stale. The impulse methods change velocity
 * and angularVelocity directly, while the lateral methods collect into slideVelocity and
 * spinAccumulator, which resolveSlide applies once and clears. step and updateState compute, for
 * each shape vertex, its displacement over the next dt together with a bounding box of the swept
 * area. Up to eight WheelContact objects are held at a time and go back to ContactSolver's pool in
 * releaseContacts.
 */
package unnamed;

import java.util.Vector;

public final class Vehicle {
   /**
    * Scratch objects shared by every instance; their contents are only valid until the next call
    * that writes them.
    */
   private static Point tempVector;
   private static Matrix2 tempMatrix;
   boolean active;
   boolean stable;
   boolean airborne;
   Point[] transformedPoints;
   int minX;
   int maxX;
   int minY;
   int maxY;
   int laps;
   private Matrix2 rotationMatrix;
   private boolean slipEnabled;
   private Point[] worldPoints;
   private boolean worldPointsValid;
   protected int angularVelocity;
   protected int sectorIndex;
   protected Point position;
   protected int heading;
   protected Polygon surface;
   private Context shadow;
   protected Point velocity;
   private int spinAccumulator;
   private Point slideVelocity;
   private Point[] wheelPoints;
   private boolean wheelsComputed;
   private int contactCount;
   private WheelContact[] contacts;
   private boolean destroyed;

   /**
    * Blank body for read(), which sets the surface and then sizes the arrays.
    */
   private Vehicle() {
      this.position = new Point();
      this.velocity = new Point();
      this.heading = 0;
      this.angularVelocity = 0;
      this.spinAccumulator = 0;
      this.slideVelocity = new Point();
      this.rotationMatrix = Matrix2.fromAngle(0);
      this.slipEnabled = true;
      this.active = true;
      this.stable = true;
      this.airborne = true;
      this.worldPointsValid = false;
      this.wheelsComputed = false;
      this.minX = 0;
      this.maxX = 0;
      this.minY = 0;
      this.maxY = 0;
      this.laps = 0;
      this.contactCount = 0;
      this.contacts = new WheelContact[8];
      this.destroyed = false;
      this.sectorIndex = -1;
      this.shadow = null;
   }

   /**
    * The start coordinates and flag are not read. The body starts at the origin, inactive and
    * flagged destroyed, so no impulse or integration affects it until setHeading clears the flag
    * and active is set.
    */
   public Vehicle(int startX, int startY, Polygon surface, boolean flag) {
      this.position = new Point();
      this.velocity = new Point();
      this.heading = 0;
      this.angularVelocity = 0;
      this.spinAccumulator = 0;
      this.slideVelocity = new Point();
      this.rotationMatrix = Matrix2.fromAngle(0);
      this.slipEnabled = true;
      this.active = true;
      this.stable = true;
      this.airborne = true;
      this.worldPointsValid = false;
      this.wheelsComputed = false;
      this.minX = 0;
      this.maxX = 0;
      this.minY = 0;
      this.maxY = 0;
      this.laps = 0;
      this.contactCount = 0;
      this.contacts = new WheelContact[8];
      this.destroyed = false;
      this.sectorIndex = -1;
      this.shadow = null;
      this.position = new Point(0, 0);
      this.surface = surface;
      this.initArrays();
      this.active = false;
      this.destroyed = true;
   }

   /**
    * Copies pose, motion and flags, but not contacts, slide state or the bounding box. setHeading
    * rebuilds the rotation matrix from the copied heading, and the shadow is duplicated through
    * its own copy().
    */
   private Vehicle(Vehicle other) {
      this.position = new Point();
      this.velocity = new Point();
      this.heading = 0;
      this.angularVelocity = 0;
      this.spinAccumulator = 0;
      this.slideVelocity = new Point();
      this.rotationMatrix = Matrix2.fromAngle(0);
      this.slipEnabled = true;
      this.active = true;
      this.stable = true;
      this.airborne = true;
      this.worldPointsValid = false;
      this.wheelsComputed = false;
      this.minX = 0;
      this.maxX = 0;
      this.minY = 0;
      this.maxY = 0;
      this.laps = 0;
      this.contactCount = 0;
      this.contacts = new WheelContact[8];
      this.destroyed = false;
      this.sectorIndex = -1;
      this.shadow = null;
      this.surface = other.surface;
      this.initArrays();
      this.position = new Point(other.position);
      this.velocity = new Point(other.velocity);
      this.setHeading(other.heading);
      this.angularVelocity = other.angularVelocity;
      this.laps = other.laps;
      this.active = other.active;
      this.slipEnabled = other.slipEnabled;
      this.airborne = other.airborne;
      this.stable = other.stable;
      if (other.shadow != null) {
         this.shadow = other.shadow.copy();
      }

   }

   /**
    * For a part with several vertices, fills transformedPoints with each vertex's displacement:
    * its position under the predicted pose (heading advanced by angularVelocity*dt>>12, position
    * advanced by velocity over dt) minus its current world position. The loop index reuses
    * segment, so the part's vertices occupy slots segment through segment+length-1 in both arrays.
    */
   private final void updateSegment(Polygon poly, int segment, int dt) {
      Point[] points = this.getWorldPoints();
      if (poly.vertices.length > 1) {
         // The heading is reduced, matching the sign used in integrate, so the prediction agrees
         // with the later integration step.
         tempMatrix.setRotation(FixedPointMath.normalizeAngle(this.heading - (int)((long)this.angularVelocity * (long)dt >> 12)));
         Point[] vertices = poly.vertices;
         Point tmp = tempVector;
         tmp.x = this.position.x;
         tmp.y = this.position.y;
         tmp.addScaled(this.velocity, dt);

         for(int k = 0; k < poly.vertices.length; ++k) {
            tempMatrix.transformInto(vertices[k], this.transformedPoints[segment + k]);
            Point point = this.transformedPoints[segment + k];
            point.x += tmp.x;
            point.y += tmp.y;
            this.transformedPoints[segment + k].subtract(points[segment + k]);
         }

         // grow the bounding box to cover both the current and the predicted positions
         for(int end = segment + poly.vertices.length; segment < end; ++segment) {
            if (this.minX > points[segment].x) {
               this.minX = points[segment].x;
            }

            if (this.maxX < points[segment].x) {
               this.maxX = points[segment].x;
            }

            if (this.minY > points[segment].y) {
               this.minY = points[segment].y;
            }

            if (this.maxY < points[segment].y) {
               this.maxY = points[segment].y;
            }

            if (this.minX > points[segment].x + this.transformedPoints[segment].x) {
               this.minX = points[segment].x + this.transformedPoints[segment].x;
            }

            if (this.maxX < points[segment].x + this.transformedPoints[segment].x) {
               this.maxX = points[segment].x + this.transformedPoints[segment].x;
            }

            if (this.minY > points[segment].y + this.transformedPoints[segment].y) {
               this.minY = points[segment].y + this.transformedPoints[segment].y;
            }

            if (this.maxY < points[segment].y + this.transformedPoints[segment].y) {
               this.maxY = points[segment].y + this.transformedPoints[segment].y;
            }
         }

      } else {
         // A one-vertex part is treated as a circle of maxRadius. With velocity.x 4096 and dt
         // 2048, dx is 2048, and the box is widened around both the current and the shifted
         // centre.
         int dx = (int)((long)this.velocity.x * (long)dt >> 12);
         int dy = (int)((long)this.velocity.y * (long)dt >> 12);
         if (this.minX > this.position.x - poly.maxRadius) {
            this.minX = this.position.x - poly.maxRadius;
         }

         if (this.maxX < this.position.x + poly.maxRadius) {
            this.maxX = this.position.x + poly.maxRadius;
         }

         if (this.minY > this.position.y - poly.maxRadius) {
            this.minY = this.position.y - poly.maxRadius;
         }

         if (this.maxY < this.position.y + poly.maxRadius) {
            this.maxY = this.position.y + poly.maxRadius;
         }

         if (this.minX > this.position.x - poly.maxRadius + dx) {
            this.minX = this.position.x - poly.maxRadius + dx;
         }

         if (this.maxX < this.position.x + poly.maxRadius + dx) {
            this.maxX = dx + (this.position.x + poly.maxRadius);
         }

         if (this.minY > this.position.y - poly.maxRadius + dy) {
            this.minY = this.position.y - poly.maxRadius + dy;
         }

         if (this.maxY < this.position.y + poly.maxRadius + dy) {
            this.maxY = this.position.y + poly.maxRadius + dy;
         }

         // The single slot holds the velocity scaled by dt, which serves as the centre's
         // displacement.
         this.transformedPoints[segment].x = this.velocity.x;
         this.transformedPoints[segment].y = this.velocity.y;
         this.transformedPoints[segment].scale((long)dt);
      }
   }

   /**
    * Fields are read in a fixed order that depends on the header. Below 1280 an extra count is
    * skipped, and above 1536 a string is skipped and a shadow created if a context is given. The
    * surface is picked by a byte index into the vector.
    */
   public static Vehicle read(ResourceReader reader, Vector vector, Context context) {
      Vehicle vehicle = new Vehicle();
      if (reader.getHeader() < 1280) {
         reader.readCountInt();
      }

      vehicle.position = reader.readPoint();
      vehicle.velocity = reader.readPoint();
      vehicle.setHeading(reader.readOffsetInt());
      vehicle.angularVelocity = reader.readOffsetInt();
      vehicle.surface = (Polygon)vector.elementAt(reader.readByte());
      int flags = reader.readByte();
      // Bits 1 and 2 set mean active and slip enabled, while bits 4 and 8 are stored inverted, so
      // a clear bit means stable or airborne.
      vehicle.active = (flags & 1) != 0;
      vehicle.slipEnabled = (flags & 2) != 0;
      vehicle.stable = (flags & 4) == 0;
      vehicle.airborne = (flags & 8) == 0;
      vehicle.laps = reader.readInt();
      if (reader.getHeader() > 1536) {
         reader.readString();
         if (context != null) {
            vehicle.shadow = context.create();
         }
      }

      vehicle.initArrays();
      return vehicle;
   }

   /**
    * The torque is the cross product offset x impulse, scaled by invInertia; it is applied only
    * when slip is enabled. The linear change subtracts invScale*impulse>>24, so with invScale 2^24
    * an impulse of 100 lowers velocity by exactly 100. applyDrag is the same with the opposite
    * signs.
    */
   final void applyImpulse(Point impulse, Point offset) {
      if (this.active && !this.destroyed) {
         if (this.slipEnabled) {
            this.angularVelocity += (int)(((long)offset.x * (long)impulse.y - (long)offset.y * (long)impulse.x >> 12) * this.surface.invInertia >> 12);
         }

         this.velocity.x += (int)(-this.surface.invScale * (long)impulse.x >> 24);
         this.velocity.y += (int)(-this.surface.invScale * (long)impulse.y >> 24);
      }
   }

   /**
    * Contacts past the eighth are dropped, which keeps the array packed from index 0 as the find
    * methods expect.
    */
   protected final void addContact(WheelContact contact) {
      if (this.contactCount < 8) {
         this.contacts[this.contactCount] = contact;
         ++this.contactCount;
      }
   }

   public final void applyScaledVelocity(Point direction, int amount) {
      if (this.active && !this.destroyed) {
         this.velocity.addScaled(direction, amount);
      }
   }

   public final void applyVelocityChange(Point impulse) {
      if (this.active && !this.destroyed) {
         this.velocity.x += (int)(this.surface.invScale * (long)impulse.x >> 24);
         this.velocity.y += (int)(this.surface.invScale * (long)impulse.y >> 24);
      }
   }

   public final void applyDrag(Point impulse, Point offset) {
      if (this.active && !this.destroyed) {
         if (this.slipEnabled) {
            this.angularVelocity -= (int)(((long)offset.x * (long)impulse.y - (long)offset.y * (long)impulse.x >> 12) * this.surface.invInertia >> 12);
         }

         this.velocity.x += (int)(this.surface.invScale * (long)impulse.x >> 24);
         this.velocity.y += (int)(this.surface.invScale * (long)impulse.y >> 24);
      }
   }

   /**
    * The brake is scaled by invInertia and always turns the angular velocity downward.
    */
   public final void applyBrake(int brake) {
      if (this.active && this.slipEnabled && !this.destroyed) {
         this.angularVelocity -= (int)(this.surface.invInertia * (long)brake >> 12);
      }
   }

   /**
    * Unlike applyDrag, this accumulates into the separate slide channel, so it has no effect until
    * resolveSlide consumes it.
    */
   public final void applyLateralForce(Point impulse, Point offset) {
      if (this.active && !this.destroyed) {
         if (this.slipEnabled) {
            this.spinAccumulator -= (int)(((long)offset.x * (long)impulse.y - (long)offset.y * (long)impulse.x >> 12) * this.surface.invInertia >> 12);
         }

         this.slideVelocity.x += (int)(this.surface.invScale * (long)impulse.x >> 24);
         this.slideVelocity.y += (int)(this.surface.invScale * (long)impulse.y >> 24);
      }
   }

   final void applyLateralReaction(Point impulse, Point offset) {
      if (this.active && !this.destroyed) {
         if (this.slipEnabled) {
            this.spinAccumulator += (int)(((long)offset.x * (long)impulse.y - (long)offset.y * (long)impulse.x >> 12) * this.surface.invInertia >> 12);
         }

         this.slideVelocity.x += (int)(-this.surface.invScale * (long)impulse.x >> 24);
         this.slideVelocity.y += (int)(-this.surface.invScale * (long)impulse.y >> 24);
      }
   }

   /**
    * The box is seeded with the first world vertex, and each part then widens it. A compound shape
    * is handled one part at a time at its segment offset into the shared vertex arrays.
    */
   protected final void updateState(int dt) {
      Point[] points = this.getWorldPoints();
      this.maxX = this.minX = points[0].x;
      this.maxY = this.minY = points[0].y;
      int k;
      if (this.surface instanceof CompoundShape) {
         CompoundShape compound = (CompoundShape)this.surface;

         for(k = 0; k < compound.parts.length; ++k) {
            this.updateSegment(compound.parts[k], compound.segmentOffsets[k], dt);
         }

      } else {
         this.updateSegment(this.surface, 0, dt);
      }
   }

   public final Vehicle copy() {
      return new Vehicle(this);
   }

   /**
    * A sector index of -1 means unassigned, and two unassigned bodies never count as sharing.
    */
   public final boolean sharesSector(Vehicle other) {
      return other.sectorIndex == this.sectorIndex && this.sectorIndex != -1;
   }

   /**
    * Both caches are cleared first so updateState rebuilds the world vertices from the current
    * pose.
    */
   public final void step(int dt) {
      this.worldPointsValid = false;
      this.wheelsComputed = false;
      this.updateState(dt);
   }

   public final Point toWorld(Point local) {
      Point result = this.rotationMatrix.transform(local);
      result.x += this.position.x;
      result.y += this.position.y;
      return result;
   }

   public final void transformPoint(Point local, Point out) {
      this.rotationMatrix.transformInto(local, out);
      out.x += this.position.x;
      out.y += this.position.y;
   }

   /**
    * Builds a unit normal for each vertex pair listed in surface.neighbors. For the pair at
    * neighbors[2k] and neighbors[2k+1] it takes the difference, normalizes it and rotates it 90
    * degrees. The list ends at the first negative index or when wheelPoints is full, and the
    * result is cached until the pose changes.
    */
   public final Point[] getWheelPoints() {
      if (!this.wheelsComputed) {
         if (!this.worldPointsValid) {
            this.getWorldPoints();
         }

         for(int k = 0; k < this.wheelPoints.length && this.surface.neighbors[k << 1] >= 0; ++k) {
            this.wheelPoints[k].setDifference(this.worldPoints[this.surface.neighbors[k << 1]], this.worldPoints[this.surface.neighbors[(k << 1) + 1]]);
            this.wheelPoints[k].normalize();
            this.wheelPoints[k].rotate90();
         }

         this.wheelsComputed = true;
      }

      return this.wheelPoints;
   }

   /**
    * Matches a contact in either orientation, so a pair stored as (other, this) is found as well
    * as (this, other). The scan stops at the first empty slot.
    */
   protected final WheelContact findContact(int ownAttach, Vehicle other, int otherAttach) {
      for(int k = 0; k < this.contacts.length && this.contacts[k] != null; ++k) {
         if ((this.contacts[k].bodyB == other && this.contacts[k].attachB == otherAttach && this.contacts[k].attachA == ownAttach) || (this.contacts[k].bodyA == other && this.contacts[k].attachA == otherAttach && this.contacts[k].attachB == ownAttach)) {
            return this.contacts[k];
         }
      }

      return null;
   }

   protected final WheelContact findContactWith(Vehicle other) {
      for(int k = 0; k < this.contacts.length && this.contacts[k] != null; ++k) {
         if (this.contacts[k].bodyB == other || this.contacts[k].bodyA == other) {
            return this.contacts[k];
         }
      }

      return null;
   }

   public final WheelContact[] getContacts() {
      return this.contacts;
   }

   /**
    * An inactive body returns 0, and since these values multiply into every response, a zero makes
    * impulses leave it unmoved.
    */
   public final long getGripLimit() {
      return this.active ? this.surface.invInertia : 0L;
   }

   public final long getDrag() {
      return this.active ? this.surface.invScale : 0L;
   }

   public final Matrix2 getRotationMatrix() {
      return this.rotationMatrix;
   }

   /**
    * Rotates the local offset by the angular velocity before adding the linear velocity, giving
    * the velocity of a point on the body.
    */
   public final void toWorldVelocity(Point local, Point out) {
      out.x = local.x;
      out.y = local.y;
      out.rotate((long)this.angularVelocity);
      out.x += this.velocity.x;
      out.y += this.velocity.y;
   }

   /**
    * Recomputed only when marked stale, so callers receive the same array, which later calls
    * overwrite.
    */
   public final Point[] getWorldPoints() {
      if (!this.worldPointsValid) {
         this.surface.translate(this.position, this.rotationMatrix, this.worldPoints);
         this.worldPointsValid = true;
      }

      return this.worldPoints;
   }

   protected final void toWorldSlide(Point local, Point out) {
      out.x = local.x;
      out.y = local.y;
      out.rotate((long)this.spinAccumulator);
      out.x += this.slideVelocity.x;
      out.y += this.slideVelocity.y;
   }

   /**
    * Must run after surface is set, because every array is sized from it. Each pair in neighbors
    * yields one wheel point.
    */
   private void initArrays() {
      this.worldPoints = new Point[this.surface.vertices.length];
      this.transformedPoints = new Point[this.surface.vertices.length];

      int k;
      for(k = 0; k < this.worldPoints.length; ++k) {
         this.worldPoints[k] = new Point();
         this.transformedPoints[k] = new Point();
      }

      this.wheelPoints = new Point[this.surface.neighborCount / 2];

      for(k = 0; k < this.wheelPoints.length; ++k) {
         this.wheelPoints[k] = new Point();
      }

      this.worldPointsValid = false;
      this.wheelsComputed = false;
   }

   /**
    * Heading decreases by angularVelocity*dt>>12, so an angular velocity of 4096 over dt 8192
    * subtracts 8192.
    */
   public final void integrate(int dt) {
      if (this.active && !this.destroyed) {
         this.position.addScaled(this.velocity, dt);
         this.setHeading(this.heading - (int)((long)this.angularVelocity * (long)dt >> 12));
      }
   }

   /**
    * Applies the accumulated slide and spin once and then zeroes them, so each impulse collected
    * by the lateral methods is used a single time.
    */
   public final void resolveSlide(int dt) {
      if (this.active && !this.destroyed) {
         tempVector.x = this.slideVelocity.x;
         tempVector.y = this.slideVelocity.y;
         tempVector.scale((long)dt);
         this.position.x += tempVector.x;
         this.position.y += tempVector.y;
         this.setHeading(this.heading - (int)((long)this.spinAccumulator * (long)dt >> 12));
         this.spinAccumulator = 0;
         this.slideVelocity.setXY(0, 0);
      }
   }

   public final boolean isActive() {
      return this.active;
   }

   public final Point getPosition() {
      return this.position;
   }

   /**
    * Only contacts not already marked dirty go back to the pool, and each is marked dirty once it
    * is there, so it cannot enter the pool twice. Every slot is cleared whether or not there was
    * room in the pool.
    */
   protected final void releaseContacts() {
      for(int k = 0; k < this.contactCount; ++k) {
         // hand contacts back to the shared pool while there is room
         if (!this.contacts[k].dirty && ContactSolver.instanceCount < ContactSolver.contactPool.length) {
            ContactSolver.contactPool[ContactSolver.instanceCount++] = this.contacts[k];
            this.contacts[k].dirty = true;
         }

         this.contacts[k] = null;
      }

      this.contactCount = 0;
   }

   public final int getHeading() {
      return this.heading;
   }

   public final void setPosition(Point p) {
      this.position.x = p.x;
      this.position.y = p.y;
   }

   /**
    * The angle is normalized first, so the stored heading and the matrix always agree. Any change
    * of pose also clears the destroyed flag.
    */
   public final void setHeading(int angle) {
      this.heading = FixedPointMath.normalizeAngle(angle);
      this.rotationMatrix.setRotation(this.heading);
      this.worldPointsValid = false;
      this.wheelsComputed = false;
      this.destroyed = false;
   }

   public final Polygon getSurface() {
      return this.surface;
   }

   /**
    * A factor of 4096 or more means no decay and is skipped. An angular factor of 2048 halves the
    * angular velocity.
    */
   protected final void decay(int linearFactor, int angularFactor) {
      if (linearFactor < 4096) {
         this.velocity.scale((long)linearFactor);
      }

      if (angularFactor < 4096) {
         this.angularVelocity = (int)((long)this.angularVelocity * (long)angularFactor >> 12);
      }

   }

   static {
      tempVector = new Point();
      tempMatrix = new Matrix2();
   }
}
