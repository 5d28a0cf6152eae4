/*
 * Joins two vehicles at a local point on each (restA, restB) and, when stretchable, also holds
 * their relative heading at the value captured on load. transform computes the rotated lever arms,
 * a 2x2 matrix from arms, grip limits and drag, then inverts it into integrator and derives a
 * position-gap bias in offset. test takes the relative velocity of the two anchor points, removes
 * the bias, multiplies by integrator and applies the result equally and oppositely to both ends,
 * repeating until the impulse is under 16.
 */
package unnamed;

import java.util.Vector;

public final class Rope implements Operation {
   /**
    * Relative heading captured at load, not a distance.
    */
   private int restLength;
   private boolean stretchable;
   private Vehicle endA;
   private Vehicle endB;
   private Point restA;
   private Point restB;
   private static Point scratchA = new Point();
   private static Point scratchB = new Point();
   private Matrix2 integrator = new Matrix2();
   private Point strainA = new Point();
   private Point strainB = new Point();
   private Point offset = new Point();
   private int torque = 0;
   /**
    * Sum of the two grip limits from the last transform; zero disables the angular correction in
    * test.
    */
   private long lastLength;
   private Point impulse = new Point();
   private Context snapshot = null;

   private Rope() {
   }

   /**
    * Only ends, anchors, flag, rest angle and snapshot are copied; matrix, bias and impulse are
    * rebuilt by the next transform.
    */
   private Rope( Rope source, Vehicle[] vehiclesByIndex ) {
      if( vehiclesByIndex == null ) {
         this.endA = source.endA;
         this.endB = source.endB;
      } else {
         this.endA = vehiclesByIndex[source.endA.sectorIndex];
         this.endB = vehiclesByIndex[source.endB.sectorIndex];
      }

      this.restA = new Point( source.restA );
      this.restB = new Point( source.restB );
      this.stretchable = source.stretchable;
      this.restLength = source.restLength;
      if( source.snapshot != null ) {
         this.snapshot = source.snapshot.copy();
      }

   }

   public static Rope readRope( ResourceReader reader, Vector vehicles, Context context ) {
      Rope rope = new Rope();
      rope.endA = ( Vehicle )vehicles.elementAt( reader.readByte() );
      rope.restA = reader.readPoint();
      rope.endB = ( Vehicle )vehicles.elementAt( reader.readByte() );
      rope.restB = reader.readPoint();
      rope.stretchable = reader.readByte() > 0;
      // The heading difference at load becomes the angle the stretchable mode maintains.
      rope.restLength = FixedPointMath.normalizeAngle( rope.endA.heading - rope.endB.heading );
      if( reader.getHeader() > 1792 ) {
         reader.readString();
         if( context != null ) {
            rope.snapshot = context.create();
         }
      }

      return rope;
   }

   public final boolean test( long step ) {
      if( this.stretchable && this.lastLength != 0L ) {
         // Relative spin minus the torque bias, shifted up 12 bits and divided by the grip sum;
         // the two ends get opposite signs.
         int brake = ( int )( ( ( ( long )( this.endA.angularVelocity - this.endB.angularVelocity ) - this.torque ) << 12 ) / this.lastLength );
         this.endA.applyBrake( brake );
         this.endB.applyBrake( -brake );
      }

      // relative velocity of the two anchor points
      Point relative = scratchB;
      // Each anchor's velocity is the body velocity minus its arm times angular velocity, shifted
      // down 24 bits.
      int relativeX = this.endA.velocity.x - (int)((long)this.strainA.x * (long)this.endA.angularVelocity >> 24) - this.endB.velocity.x - (int)((long)this.strainB.x * (long)this.endB.angularVelocity >> 24);
      int relativeY = this.endA.velocity.y - (int)((long)this.strainA.y * (long)this.endA.angularVelocity >> 24) - this.endB.velocity.y - (int)((long)this.strainB.y * (long)this.endB.angularVelocity >> 24);
      relative.setXY( relativeX, relativeY );
      relative.subtract( this.offset );
      relative.negate( -1 );
      // integrator already holds the inverted matrix, so one multiply turns the velocity error
      // into an impulse.
      this.integrator.transformInto( relative, scratchA );
      Point correction = scratchA;
      this.endA.applyVelocityChange( correction );
      // The angular share of the impulse is its dot product with each lever arm, shifted down 12
      // bits.
      int spinA = ( int )( ( long )correction.x * ( long )this.strainA.x >> 12 ) + ( int )( ( long )correction.y * ( long )this.strainA.y >> 12 );
      this.endA.applyBrake( spinA );
      this.endB.applyBrake( ( int )( ( long )correction.x * ( long )this.strainB.x >> 12 ) + ( int )( ( long )correction.y * ( long )this.strainB.y >> 12 ) );
      // Sign is flipped for endB and flipped back so impulse stores endA's value.
      correction.negate( -1 );
      this.endB.applyVelocityChange( correction );
      correction.negate( -1 );
      this.impulse.x = correction.x;
      this.impulse.y = correction.y;
      return correction.approxLength() < 16;
   }

   public final boolean visit( Vehicle vehicle ) {
      // Matches only the two end vehicles, by identity.
      return this.endA == vehicle || this.endB == vehicle;
   }

   public final Operation split( Vehicle[] vehiclesByIndex ) {
      return new Rope( this, vehiclesByIndex );
   }

   public final int depth() {
      return this.impulse.length();
   }

   public final void transform( long step ) {
      int dragA = ( int )this.endA.getDrag();
      int dragB = ( int )this.endB.getDrag();
      long gripA = this.endA.getGripLimit();
      long gripB = this.endB.getGripLimit();
      // Combined drag shifted down 9 bits is added to both diagonal terms.
      int damping = dragA + dragB >> 9;
      // Arms are the anchor offsets turned a quarter turn, (-y, x) for A and (y, -x) for B, then
      // rotated into world orientation.
      this.endA.getRotationMatrix().transformInto( -this.restA.y, this.restA.x, this.strainA );
      this.endB.getRotationMatrix().transformInto( this.restB.y, -this.restB.x, this.strainB );
      Point armA = this.strainA;
      Point armB = this.strainB;
      // Arm products shifted down 12 bits, weighted by grip limit and shifted down 21; the matrix
      // is symmetric, so m01 copies m10.
      this.integrator.m00 = damping + ( int )( ( ( ( long )armA.x * ( long )armA.x >> 12 ) * gripA + ( ( long )armB.x * ( long )armB.x >> 12 ) * gripB ) >> 21 );
      this.integrator.m10 = ( int )( ( ( ( long )armA.x * ( long )armA.y >> 12 ) * gripA + ( ( long )armB.x * ( long )armB.y >> 12 ) * gripB ) >> 21 );
      this.integrator.m01 = this.integrator.m10;
      this.integrator.m11 = damping + ( int )( ( ( ( long )armA.y * ( long )armA.y >> 12 ) * gripA + ( ( long )armB.y * ( long )armB.y >> 12 ) * gripB ) >> 21 );
      this.integrator.invert();
      this.endA.transformPoint( this.restA, scratchA );
      this.endB.transformPoint( this.restB, scratchB );
      // Gap from A's anchor to B's in world space, scaled by step and 1024 into a velocity bias.
      this.offset.setDifference( scratchB, scratchA );
      this.offset.scale( step );
      this.offset.scale( 1024L );
      if( this.stretchable ) {
         this.lastLength = gripA + gripB;
         // Angle error times step, shifted down 12 bits, then three quarters of it (3072/4096); an
         // error of 4096 at step 4096 gives 3072.
         this.torque = ( int )( ( long )( FixedPointMath.angleDifference( this.restLength, FixedPointMath.normalizeAngle( this.endA.heading - this.endB.heading ) ) * step >> 12 ) * 3072L >> 12 );
      }

   }
}
