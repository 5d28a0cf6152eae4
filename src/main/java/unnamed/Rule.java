/*
 * Trigger condition read from resources and matched by collect against one body, every body, or
 * joints, calling visitor.accept(this) on each match. type selects the test: 0 position box, 1
 * squared speed, 2 heading, 3 angular velocity, 4 contact side, 5 path to a target vehicle, 6
 * contact direction, 10 joint force depth. With tracking on, visited records what already matched,
 * so the visitor fires once per object until it stops matching and is removed again.
 */
package unnamed;

import java.util.Vector;

public final class Rule {
   int index = -1;
   private int type;
   private int minBound;
   private int maxBound;
   private int maxY;
   private int maxX;
   private Object target;
   private Vehicle node;
   private Polygon owner;
   private Operation constraintRef;
   private boolean tracking = false;
   private static Matrix2 scratchIntegrator = new Matrix2();
   private static Point scratchVecA = new Point();
   private static Point scratchVecB = new Point();
   /**
    * Non-null only while tracking; markVisited and unmarkVisited rely on it.
    */
   private Vector visited = null;
   private Context snapshot = null;

   private Rule( int type ) {
      this.type = type;
   }

   /**
    * Every branch leaves the bounds at zero; the copy constructor fills them in afterwards.
    */
   private Rule( Vehicle node, Polygon owner, Operation constraintRef, int type, int minBoundArg, int maxBoundArg, int maxYArg, int maxXArg, Object target ) {
      this.index = -1;
      this.type = type;
      this.target = target;
      switch( type ) {
      case 1:
         this.minBound = 0;
         this.maxBound = 0;
         break;
      case 2:
      case 3:
         this.minBound = 0;
         this.maxBound = 0;
         break;
      case 6:
         this.minBound = 0;
         this.maxBound = 0;
         break;
      default:
         this.minBound = 0;
         this.maxBound = 0;
         this.maxY = 0;
         this.maxX = 0;
         break;
      }

      this.node = node;
      this.owner = owner;
      this.constraintRef = constraintRef;
   }

   private Rule( Rule source, Vehicle[] vehiclesByIndex ) {
      // node and a Vehicle target with a non-negative sectorIndex are remapped through the array;
      // owner and constraintRef are shared. setTracking starts an empty visited list.
      this( vehiclesByIndex != null && source.node != null ? vehiclesByIndex[source.node.sectorIndex] : source.node, source.owner, source.constraintRef, source.type, 0, 0, 0, 0, source.target == null || !( source.target instanceof Vehicle ) || vehiclesByIndex == null || ( ( Vehicle )source.target ).sectorIndex < 0 ? source.target : vehiclesByIndex[( ( Vehicle )source.target ).sectorIndex] );
      this.minBound = source.minBound;
      this.maxBound = source.maxBound;
      this.maxY = source.maxY;
      this.maxX = source.maxX;
      if( source.snapshot != null ) {
         this.snapshot = source.snapshot.copy();
      }

      this.setTracking( source.tracking );
   }

   private boolean testConstraint( Operation constraint, Visitor visitor ) {
      switch( this.type ) {
      case 10:
         int depth = constraint.depth();
         // Inclusive range: with bounds 0 and 100, depth 50 matches.
         if( this.minBound <= depth && depth <= this.maxBound ) {
            // A tracked match still returns true even when the visitor is not called again.
            if( !this.tracking || this.markVisited( constraint ) ) {
               visitor.accept( this );
            }

            return true;
         } else {
            if( this.tracking ) {
               this.unmarkVisited( constraint );
            }

            return false;
         }
      default:
         return false;
      }
   }

   private boolean testNode( ContactSolver solver, Vehicle body, Visitor visitor ) {
      // With an owner set, only bodies on that surface are tested.
      if( this.owner != null && body.surface != this.owner ) {
         return false;
      } else {
         Object hit = null;
         boolean matched = false;
         switch( this.type ) {
         case 0:
            // x is checked against [minBound, maxY] and y against [maxBound, maxX].
            if( this.minBound <= body.position.x && body.position.x <= this.maxY && this.maxBound <= body.position.y && body.position.y <= this.maxX ) {
               hit = body;
               matched = true;
            }
            break;
         case 1: {
            int speed;
            // Squared length is compared, so the bounds are squared speeds.
            if( this.minBound <= ( speed = body.velocity.lengthSquared() ) && speed <= this.maxBound ) {
               hit = body;
               matched = true;
            }
            break;
         }
         case 2:
            if( this.minBound <= body.heading && body.heading <= this.maxBound ) {
               hit = body;
               matched = true;
            }
            break;
         case 3:
            if( this.minBound <= body.angularVelocity && body.angularVelocity <= this.maxBound ) {
               hit = body;
               matched = true;
            }
            break;
         case 4: {
            WheelContact[] contacts = body.getContacts();

            for( int k = 0; k < contacts.length && contacts[k] != null; ++k ) {
               // Each positive bound enables one side test on a contact's anchorA: below, right
               // of, above, or left of the body; the first contact passing any enabled test is the
               // hit. The loop stops at the first null slot.
               if( this.minBound > 0 && contacts[k].anchorA.y < body.position.y || this.maxBound > 0 && contacts[k].anchorA.x > body.position.x || this.maxY > 0 && contacts[k].anchorA.y > body.position.y || this.maxX > 0 && contacts[k].anchorA.x < body.position.x ) {
                  hit = contacts[k];
                  matched = true;
                  break;
               }
            }
            break;
         }
         case 5:
            if( PathSolver.solveBest( body, ( Vehicle )this.target ) != null ) {
               hit = body;
               matched = true;
            }
            break;
         case 6: {
            // direction at minBound relative to the body's heading
            scratchIntegrator.setRotation(
                  FixedPointMath.normalizeAngle( this.minBound + body.getHeading() ) );
            // Unit direction at angle minBound relative to the body heading.
            scratchIntegrator.transformInto( Point.UNIT_X, scratchVecA );
            WheelContact[] contacts = body.getContacts();

            for( int k = 0; k < contacts.length && contacts[k] != null; ++k ) {
               scratchVecB.setDifference( body.position, contacts[k].anchorA );
               scratchVecB.normalize();

               long projection;
               // Dot product of the two unit directions, shifted down 12 bits, is compared with
               // maxBound as a threshold.
               if( ( projection = ( ( long )scratchVecA.x * ( long )scratchVecB.x + ( long )scratchVecA.y * ( long )scratchVecB.y ) >> 12 ) >= ( long )this.maxBound ) {
                  hit = contacts[k];
                  matched = true;
                  break;
               }

               // Contacts with a second anchor test it as well.
               if( !contacts[k].isOneAxis() ) {
                  scratchVecB.setDifference( body.position, contacts[k].anchorB );
                  scratchVecB.normalize();
                  if( ( projection = ( ( long )scratchVecA.x * ( long )scratchVecB.x + ( long )scratchVecA.y * ( long )scratchVecB.y ) >> 12 ) >= ( long )this.maxBound ) {
                     hit = contacts[k];
                     matched = true;
                     break;
                  }
               }
            }
            break;
         }
         default:
            break;
         }

         if( matched ) {
            if( !this.tracking || this.markVisited( hit ) ) {
               visitor.accept( this );
            }
         } else if( this.tracking ) {
            // Removing the body lets its next match be reported again.
            this.unmarkVisited( body );
         }

         return matched;
      }
   }

   private boolean markVisited( Object item ) {
      if( this.visited.contains( item ) ) {
         return false;
      } else {
         this.visited.addElement( item );
         return true;
      }
   }

   private void unmarkVisited( Object item ) {
      this.visited.removeElement( item );
   }

   public static Rule read( ResourceReader reader, ContactSolver solver, Context context ) {
      int typeCode = reader.readByte();
      int header = reader.getHeader();
      // Formats whose high header byte is below 1024 carry an extra byte that is skipped; newer
      // ones carry the tracking flag instead.
      if( ( header & 0xff00 ) < 1024 ) {
         reader.readByte();
      }

      Rule rule = new Rule( typeCode );
      // newer formats carry the tracking flag
      if( ( header & 0xff00 ) >= 1024 ) {
         rule.setTracking( reader.readByte() > 0 );
      }

      int slot;
      // 255 or a negative value means no slot, leaving node null so collect scans all bodies.
      if( ( slot = reader.readByte() ) >= 0 && slot != 255 ) {
         rule.node = solver.getBodies()[slot];
      }

      if( ( slot = reader.readByte() ) >= 0 && slot != 255 ) {
         rule.owner = ( Polygon )solver.getConstraintTable().getItems().elementAt( slot );
      }

      if( ( header & 0xff00 ) >= 1024 && (slot = reader.readByte()) >= 0 && slot != 255 ) {
         rule.constraintRef = solver.getJoints()[slot];
      }

      rule.minBound = reader.readCountInt();
      rule.maxBound = reader.readCountInt();
      rule.maxY = reader.readCountInt();
      rule.maxX = reader.readCountInt();
      // Type 5 stores its target vehicle inline after the bounds and updates it once with 0.
      if( rule.type == 5 ) {
         rule.target = Vehicle.read( reader, solver.constraintTable.getItems(), context );
         ( ( Vehicle )rule.target ).updateState( 0 );
      }

      if( reader.getHeader() > 1792 ) {
         reader.readString();
         if( context != null ) {
            rule.snapshot = context.create();
         }
      }

      return rule;
   }

   public final boolean collect( ContactSolver solver, Visitor visitor ) {
      if( visitor == null ) {
         return false;
      } else {
         int matched;
         switch( this.type ) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 6:
            if( this.node != null ) {
               return this.testNode( solver, this.node, visitor );
            }

            matched = 0;

            for( int k = 0; k < solver.bodyCount; ++k ) {
               // The OR keeps the loop going so every body is tested and each match reaches the
               // visitor.
               matched |= this.testNode( solver, solver.bodies[k], visitor ) ? 1 : 0;
            }

            return matched != 0;
         case 5:
            if( this.node != null ) {
               return this.testNode( solver, this.node, visitor );
            } else {
               Vehicle[] bodies = solver.bodies;
               Vehicle area = ( Vehicle )this.target;
               matched = 0;

               // only bodies whose bounds overlap the target are tested
               for( int k = 0; k < solver.bodyCount; ++k ) {
                  // Only active bodies whose bounds overlap the target's bounds are path-tested.
                  if( bodies[k].active && bodies[k].minY <= area.maxY && area.minY <= bodies[k].maxY && bodies[k].minX <= area.maxX && area.minX <= bodies[k].maxX ) {
                     matched |= this.testNode( solver, bodies[k], visitor ) ? 1 : 0;
                  }
               }

               return matched != 0;
            }
         case 10:
            if( this.constraintRef != null ) {
               return this.testConstraint( this.constraintRef, visitor );
            } else {
               matched = 0;
               
               // Without a specific joint, every joint in the solver is tested.
               for ( int k = 0; k < solver.jointCount; ++k) {
                  matched |= this.testConstraint( solver.joints[k], visitor ) ? 1 : 0;
               }

               return matched != 0;
            }
         default:
            return false;
         }
      }
   }

   public final Rule copyWith( Vehicle[] vehiclesByIndex ) {
      return new Rule( this, vehiclesByIndex );
   }

   public final int getIndex() {
      return this.index;
   }

   /**
    * A fresh list drops every earlier mark; turning tracking off discards it.
    */
   private void setTracking( boolean tracking ) {
      this.tracking = tracking;
      if( tracking ) {
         this.visited = new Vector();
      } else {
         this.visited = null;
      }

   }

   public final int getType() {
      return this.type;
   }
}
