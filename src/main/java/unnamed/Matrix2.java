/*
 * Fixed-point 2x2 matrix whose four long entries are scaled by 2^shift, so with shift 15 the value
 * 32768 stands for 1.0. setRotation fills it from FixedPointMath.sineTable, transformInto applies
 * it to points without allocating, and invert replaces it with its inverse in place. The shift
 * travels with the entries through the copy constructor and set(), so every product is scaled back
 * by the matrix's own precision.
 */
package unnamed;

public final class Matrix2 {
   private int shift;
   public long m00 = 0L;
   public long m10 = 0L;
   public long m01 = 0L;
   public long m11 = 0L;

   /**
    * The default precision is 15 fractional bits, which is what fromAngle and every Vehicle
    * rotation matrix use.
    */
   public Matrix2() {
      this.shift = 15;
   }

   /**
    * Uses 24 fractional bits; the argument does not change the result.
    */
   public Matrix2(int precision) {
      this.shift = 24;
   }

   public Matrix2(Matrix2 other) {
      this.m00 = other.m00;
      this.m10 = other.m10;
      this.m01 = other.m01;
      this.m11 = other.m11;
      this.shift = other.shift;
   }

   public static Matrix2 fromAngle(int angle) {
      Matrix2 matrix = new Matrix2();
      matrix.setRotation(angle);
      return matrix;
   }

   public final void set(Matrix2 other) {
      this.m00 = other.m00;
      this.m10 = other.m10;
      this.m01 = other.m01;
      this.m11 = other.m11;
      this.shift = other.shift;
   }

   /**
    * Inverts in place by swapping the diagonal, negating the off-diagonal entries and dividing
    * each by the determinant; the determinant is shifted back to the matrix scale first so the
    * shifted entries divide to the same scale.
    */
   public final void invert() {
      int shift = this.shift;
      long det;
      // A zero determinant, including one that rounds to zero after the shift, leaves the zero
      // matrix instead of dividing by zero.
      if ((det = this.m00 * this.m11 - this.m10 * this.m01 >> shift) == 0L) {
         this.m00 = 0L;
         this.m10 = 0L;
         this.m01 = 0L;
         this.m11 = 0L;
      } else {
         // XOR swap of m00 and m11 without a temporary.
         this.m00 ^= this.m11;
         this.m11 ^= this.m00;
         this.m00 ^= this.m11;
         this.m10 = -this.m10;
         this.m01 = -this.m01;
         this.m00 = (this.m00 << shift) / det;
         this.m10 = (this.m10 << shift) / det;
         this.m01 = (this.m01 << shift) / det;
         this.m11 = (this.m11 << shift) / det;
      }
   }

   public final Point transform(Point p1) {
      Point p2 = new Point();
      int shift = this.shift;
      // Each product is shifted back before the two terms are added, so rounding happens per term.
      p2.x = (int)(this.m00 * (long)p1.x >> shift) + (int)(this.m01 * (long)p1.y >> shift);
      p2.y = (int)(this.m10 * (long)p1.x >> shift) + (int)(this.m11 * (long)p1.y >> shift);
      return p2;
   }

   public final void transformInto(int x, int y, Point out) {
      int shift = this.shift;
      out.x = (int)(this.m00 * (long)x >> shift) + (int)(this.m01 * (long)y >> shift);
      out.y = (int)(this.m11 * (long)y >> shift) + (int)(this.m10 * (long)x >> shift);
   }

   public final void transformInto(Point in, Point out) {
      int shift = this.shift;
      out.x = (int)(this.m00 * (long)in.x >> shift) + (int)(this.m01 * (long)in.y >> shift);
      out.y = (int)(this.m11 * (long)in.y >> shift) + (int)(this.m10 * (long)in.x >> shift);
   }

   public final void setRotation(int angle) {
      // cosine is read from the sine table a quarter turn ahead
      int index;
      if ((index = angle + 26353589 >> 16) > 1608) {
         index -= 1608;
      }

      short cos = FixedPointMath.sineTable[index];
      short sin = FixedPointMath.sineTable[angle >> 16];
      this.m00 = cos;
      this.m01 = -sin;
      this.m10 = sin;
      this.m11 = cos;
   }
}
