/*
 * Holds one vehicle to a target motion, either an angular velocity (anchored) or a linear velocity
 * built from (stiffness, offsetY). transform sets the velocity target and direction for the step
 * and re-applies the stored force. test is then called repeatedly, each time adding the clamped
 * change in accumulated force to the vehicle and reporting convergence when that change drops
 * below 16. test reads velocityB and correction, which only transform fills, so transform must run
 * first in each step.
 */
package unnamed;

import java.util.Vector;

public class Hinge implements Operation {
   private Vehicle node;
   private int stiffness;
   private int offsetY;
   private boolean anchored;
   private boolean limited;
   private boolean fixedLength;
   private int maxForce;
   /**
    * Scratch points shared by every Hinge; they hold values only within a single call.
    */
   private static Point tempA = new Point();
   private static Point tempB = new Point();
   private static Point tempC = new Point();
   private Point velocityA = new Point();
   private Point velocityB = new Point();
   private Point correction = new Point();
   private Context snapshot = null;
   private Point force = new Point();

   private Hinge() {
   }

   public Hinge( Vehicle node, int stiffness, int offsetY, int maxForce ) {
      this.node = node;
      this.stiffness = stiffness;
      this.offsetY = offsetY;
      this.anchored = false;
      this.limited = false;
      this.fixedLength = false;
      this.maxForce = maxForce;
   }

   /**
    * With a vehicle array, node is remapped through its sectorIndex; otherwise the same vehicle is
    * shared. Accumulated force and velocity targets start fresh at zero.
    */
   private Hinge( Hinge source, Vehicle[] vehiclesByIndex ) {
      if( vehiclesByIndex != null ) {
         this.node = vehiclesByIndex[source.node.sectorIndex];
      } else {
         this.node = source.node;
      }

      this.stiffness = source.stiffness;
      this.offsetY = source.offsetY;
      this.anchored = source.anchored;
      this.limited = source.limited;
      this.fixedLength = source.fixedLength;
      this.maxForce = source.maxForce;
      if( source.snapshot != null ) {
         this.snapshot = source.snapshot.copy();
      }

   }

   /**
    * Flag bits: 1 anchored, 2 limited, 4 fixedLength; for example flags 5 sets anchored and
    * fixedLength. From header 1792 up, a trailing string is read and discarded.
    */
   public static Hinge read( ResourceReader reader, Vector vehicles, Context context ) {
      Hinge hinge = new Hinge();
      hinge.node = ( Vehicle )vehicles.elementAt( reader.readByte() );
      hinge.stiffness = reader.readCountInt();
      hinge.offsetY = reader.readCountInt();
      hinge.maxForce = reader.readCountInt();
      int flags = reader.readByte();
      hinge.anchored = ( flags & 1 ) > 0;
      hinge.limited = ( flags & 2 ) > 0;
      hinge.fixedLength = ( flags & 4 ) > 0;
      if( reader.getHeader() > 1792 ) {
         reader.readString();
         if( context != null ) {
            hinge.snapshot = context.create();
         }
      }

      return hinge;
   }

   public final boolean test( long step ) {
      if( this.anchored ) {
         // Angular velocity error against stiffness, weighted by the surface inertia and shifted
         // down 24 bits.
         int spin = ( int )( ( this.node.angularVelocity - this.stiffness ) * this.node.surface.inertia >> 24 );
         tempC.x = this.force.x;
         // accumulated force is clamped to [-maxForce, maxForce]
         this.force.x = Math.max( Math.min( spin + this.force.x, this.maxForce ), -this.maxForce );
         // Only the change in the clamped total is applied: with maxForce 100, force.x 90 and spin
         // 30, force.x becomes 100 and applied is 10.
         int applied = this.force.x - tempC.x;
         this.node.applyBrake( applied );
         return Math.abs( applied ) < 16;
      } else {
         this.velocityA.x = this.velocityB.x;
         this.velocityA.y = this.velocityB.y;
         if( this.fixedLength ) {
            // fixedLength subtracts the vehicle's whole velocity from the target.
            this.velocityA.addScaled( this.node.velocity, -4096L );
         } else {
            // Otherwise only the velocity component along the unit direction in correction is
            // removed, using a dot product shifted down 12 bits.
            this.velocityA.addScaled( this.correction, -( ( ( long )this.correction.x * ( long )this.node.velocity.x + ( long )this.correction.y * ( long )this.node.velocity.y ) >> 12 ) );
         }

         this.velocityA.scale( ( long )this.node.surface.scale );
         tempC.set( this.force );
         this.force.x += this.velocityA.x;
         this.force.y += this.velocityA.y;
         // Each component of the accumulated force is kept within [-maxForce, maxForce].
         this.force.minWith( this.maxForce );
         this.force.maxWith( -this.maxForce );
         // tempB is this iteration's increment; it is both applied and used for the convergence
         // test.
         tempB.setDifference( this.force, tempC );
         this.node.applyVelocityChange( tempB );
         return tempB.approxLength() < 16;
      }
   }

   public final boolean visit( Vehicle vehicle ) {
      return vehicle.sharesSector( this.node );
   }

   public final Operation split( Vehicle[] vehiclesByIndex ) {
      return new Hinge( this, vehiclesByIndex );
   }

   /**
    * Magnitude of the accumulated force; type 10 rules compare it with their bounds.
    */
   public final int depth() {
      return this.force.length();
   }

   public void transform( long step ) {
      if( this.anchored ) {
         // Warm start: the torque accumulated so far is re-applied before test iterates.
         this.node.applyBrake( this.force.x );
      } else {
         tempA.setXY( this.stiffness, this.offsetY );
         if( this.limited ) {
            // The target vector is mapped through the inverse of the vehicle's rotation.
            Matrix2 inverse = new Matrix2( this.node.getRotationMatrix() );
            inverse.invert();
            inverse.transformInto( tempA, this.velocityB );
         } else {
            this.velocityB.x = tempA.x;
            this.velocityB.y = tempA.y;
         }

         // The unit direction is needed only in the non-fixedLength branch of test.
         if( !this.fixedLength ) {
            this.correction.x = this.velocityB.x;
            this.correction.y = this.velocityB.y;
            this.correction.normalize();
         }

         this.node.applyVelocityChange( this.force );
      }
   }

   /**
    * Switches the hinge to its linear mode; the argument is ignored.
    */
   protected final void deactivate( boolean unused ) {
      this.anchored = false;
   }
}
