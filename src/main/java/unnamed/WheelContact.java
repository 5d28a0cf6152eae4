/*
 * Resolves one contact between two Vehicle bodies along a shared normal, with either one anchor
 * point or two. Build the contact, then set anchors: setAnchorA sets the first point, and
 * setAnchorB adds a second point, which switches the contact to two-axis mode. updateDamping reads
 * those anchors to build the effective-mass matrix and the bias terms. After that, isSettled runs
 * velocity iterations and computeSlipStep applies position correction. applyAll re-applies the
 * stored impulse totals, and solveAll marks shallow or separated contacts as skipped. The static
 * scratch Points are shared by every instance, so two contacts can never be processed at the same
 * time.
 */
package unnamed;

public final class WheelContact
{
    Vehicle bodyA;
    Vehicle bodyB;
    int attachA;
    int attachB;
    /**
     * World positions of the two anchors, written by setAnchorA and setAnchorB.
     */
    Point anchorA=new Point(),anchorB=new Point();
    
    boolean dirty;
    
    /**
     * Contact normal and its 90-degree rotation; friction acts along perpendicular.
     */
    private Point direction=new Point(),perpendicular=new Point();
    /**
     * Signed gap along direction at each anchor; the code treats a negative value as penetration.
     */
    private int distanceA=0;
    private int distanceB=0;
    

    
    /**
     * Scratch values shared by all instances; they are only meaningful within the call that writes
     * them.
     */
    private static Point tmpPoint=new Point();
    private static Point axisA=new Point();
    private static Point axisB=new Point();
    private static Point offsetA = new Point();
    private static Point offsetB = new Point();
    private static Point worldA = new Point();
    private static Point worldB = new Point();
    private static Point deltaWorld = new Point();
    private static Point oldVelocity = new Point();
    private static Point deltaVelocity =new Point();
    private static Point impulse=new Point();
    private static Point previousImpulse = new Point();
    private static Point deltaImpulse = new Point();
    
    private static Point frictionImpulse=new Point();
    
    /**
     * Accumulated normal impulse for each anchor (x for the first, y for the second), kept at zero
     * or above and re-applied by applyAll.
     */
    private Point velocity=new Point();
    /**
     * Accumulated friction impulse for each anchor, bounded by combinedFriction times the normal
     * impulse.
     */
    private Point lateralVelocity=new Point();
    /**
     * Restitution bias for each anchor, computed in updateDamping.
     */
    private Point dampingForce=new Point();
    /**
     * Holds the restitution bias while that anchor is penetrating, so it is reused instead of
     * recomputed.
     */
    private Point cachedForce=new Point();
    /**
     * Penetration or limit bias added to the velocity and slide targets; a nonzero value enables
     * computeSlipStep.
     */
    private Point clampOffset=new Point();
    /**
     * Position-correction impulse accumulated by computeSlipStep and cleared in updateLimit.
     */
    private Point accumulatedImpulse=new Point();
   
    /**
     * True while only the first anchor takes part; setAnchorB clears it, and reset or an
     * ill-conditioned block sets it again.
     */
    private boolean oneAxis;
    /**
     * Set by solveAll; makes isSettled return true without doing any work.
     */
    private boolean skipped;
    private Point localAnchorA1;
    private Point localAnchorB1;
    private Point localAnchorA2;
    private Point localAnchorB2;
    /**
     * 2x2 normal mass matrix; blockSolver holds its inverse, used only in two-axis mode.
     */
    private Matrix2 effectiveMass;
    private Matrix2 blockSolver;
    /**
     * Mass along the perpendicular for each anchor, used as the divisor in the friction update.
     */
    private Point invMassSum;
    private int combinedFriction = 0;

    /**
     * The first argument is copied as the contact direction, and the distances stay zero until
     * setAnchorA or setAnchorB sets them.
     */
    protected WheelContact(Point anchor,Vehicle a,int aAttach,Vehicle b,int bAttach)
    {
        effectiveMass=new Matrix2(24);
        localAnchorA1 = new Point();
        localAnchorB1= new Point();
        localAnchorA2 = new Point();
        localAnchorB2 = new Point();
        dirty = true;
        oneAxis=true;
        skipped=false;
        invMassSum=new Point();
        blockSolver=new Matrix2(24);
        bodyA=a;
        bodyB=b;
        attachA=aAttach;
        attachB=bAttach;
        direction.set(anchor);
        perpendicular.set(direction);
        perpendicular.rotate90();
        // Products are shifted right by 12, so 4096 acts as one. For example, frictions of 2048
        // and 2048 combine to 1024.
        combinedFriction = (bodyA.surface.friction*bodyB.surface.friction) >> 12;
    }
    
    /**
     * Derives the normal from B's world anchor toward A's and stores the gap as distanceA.
     * setAnchorA is called with inFront true, so A's anchor lands back on bodyAWorldAnchor.
     */
    protected WheelContact(Point bodyAWorldAnchor,Point bodyBWorldAnchor,Vehicle a,Vehicle b)
    {
        effectiveMass=new Matrix2(24);
        localAnchorA1 = new Point();
        localAnchorB1= new Point();
        localAnchorA2 = new Point();
        localAnchorB2 = new Point();
        dirty = true;
        oneAxis=true;
        skipped=false;
        invMassSum=new Point();
        blockSolver=new Matrix2(24);
        bodyA=a;
        bodyB=b;
        
        direction.set(bodyAWorldAnchor);
        direction.subtract(bodyBWorldAnchor);
        distanceA=direction.length();
        direction.divideBy(distanceA);
        setAnchorA(bodyBWorldAnchor,distanceA,true);
        perpendicular.set(direction);
        perpendicular.rotate90();
        combinedFriction = (bodyA.surface.friction*bodyB.surface.friction) >> 12;
        
       
    }
    public final Vehicle getBodyA()
    {
        return bodyA;
    };

    public final Vehicle getBodyB()
    {
        return bodyB;
    };
    
    /**
     * Restores the per-step flags but keeps the accumulated impulses, so applyAll can still
     * re-apply last step's totals.
     */
    public final void reset()
    {
        dirty=true;
        oneAxis=true;
        skipped=false;
    }
    
    /**
     * Also zeroes every accumulated and bias value, so the contact starts from scratch.
     */
    public final void clearState()
    {
        reset();
        velocity.setXY(0,0);
        lateralVelocity.setXY(0,0);
        dampingForce.setXY(0,0);
        cachedForce.setXY(0,0);
        clampOffset.setXY(0,0);
        accumulatedImpulse.setXY(0,0);
    }
    
    /**
     * Compares references, not contents.
     */
    public final boolean involvesBody(Vehicle o)
    {
        return (bodyA==o || bodyB==o);
    }
    
    public final Point getAnchorA()
    {
        return anchorA;
    }
    
    public final boolean isOneAxis()
    {
        return oneAxis;
    }
    
    /**
     * Builds the normal mass from the summed getDrag values plus each body's getGripLimit weighted
     * by the square of (anchor cross normal). It also sets the restitution and penetration biases.
     * setAnchorA must run first, because the local anchors are read here.
     */
    protected final void updateDamping(long dt)
    {
        long driveA=bodyA.getDrag();
        long driveB=bodyB.getDrag();
        long aGrip=bodyA.getGripLimit();
        long bGrip=bodyB.getGripLimit();
        
        int linearMass=(int)(driveA+driveB);
        
        long tangentA=(((long)localAnchorA1.x*direction.y)-((long)localAnchorA1.y*direction.x))>>12;
        long tangentB=(((long)localAnchorB1.x*direction.y)-((long)localAnchorB1.y*direction.x))>>12;

        long rotMax=(linearMass+(((((tangentA*tangentA)>>12)*aGrip+((tangentB*tangentB)>>12)*bGrip))>>12));
        effectiveMass.m00=rotMax;
        // |r|² minus (r cross n)² equals (r dot n)², which is the lever arm for a push along
        // perpendicular, so this is the friction mass.
        this.invMassSum.x=(int)(linearMass+
                                (((((((long)localAnchorA1.x*localAnchorA1.x+((long)localAnchorA1.y*localAnchorA1.y))>>12)-((tangentA*tangentA)>>12))*aGrip)>>12)+
                                ((((((long)localAnchorB1.x*localAnchorB1.x+((long)localAnchorB1.y*localAnchorB1.y))>>12)-((tangentB*tangentB)>>12))*bGrip)>>12)));
         
        if (!oneAxis) {
            long tangentC=(((long)localAnchorA2.x*direction.y)-((long)localAnchorA2.y*direction.x))>>12;
            long tangentD=(((long)localAnchorB2.x*direction.y)-((long)localAnchorB2.y*direction.x))>>12;

            effectiveMass.m10=(linearMass+(((((tangentA*tangentC)>>12)*aGrip+((tangentB*tangentD)>>12)*bGrip))>>12));
            effectiveMass.m01=(effectiveMass.m10);
            effectiveMass.m11=(linearMass+(((((tangentC*tangentC)>>12)*aGrip+((tangentD*tangentD)>>12)*bGrip))>>12));

            // Fall back to a single axis when the 2x2 block is badly conditioned
            long det=(((long)effectiveMass.m00*effectiveMass.m00)>>24);
            // Compares m00² with 30 times the determinant. Once the determinant falls below about
            // one thirtieth of m00², the second point is dropped and blockSolver is left
            // unchanged.
            long slope=((((long)effectiveMass.m00*effectiveMass.m11)>>24)-(((long)effectiveMass.m01*effectiveMass.m01)>>24))*30L;
            if (det>slope) {
                    oneAxis=true;
            } else {
                blockSolver.set(effectiveMass);
                blockSolver.invert();
            }        
         
            this.invMassSum.y=(int)(linearMass+
                                    (((((((long)localAnchorA2.x*localAnchorA2.x+((long)localAnchorA2.y*localAnchorA2.y))>>12)-((tangentC*tangentC)>>12))*aGrip)>>12)+
                                    ((((((long)localAnchorB2.x*localAnchorB2.x+((long)localAnchorB2.y*localAnchorB2.y))>>12)-((tangentD*tangentD)>>12))*bGrip)>>12)));
          }

        
        // Combined elasticity, scaled the same way as combinedFriction.
        int restitution=(int)((bodyA.surface.elasticity*bodyB.surface.elasticity)>>12);
        
        bodyA.toWorldVelocity(localAnchorA1,worldA);
        bodyB.toWorldVelocity(localAnchorB1,worldB);
        axisA.setDifference(worldA,worldB);

        // Negated relative normal velocity, so a closing motion gives a positive value, and the
        // bias asks for it to bounce back scaled by restitution.
        long vn=-((((long)axisA.x*direction.x)+((long)axisA.y*direction.y))>>12);
        if (cachedForce.x!=0) {
            dampingForce.x=cachedForce.x;
        }   else {
            dampingForce.x=(int)((vn*restitution)>>12);
        }
        // The cached bias survives only while the anchor is penetrating; otherwise it is cleared
        // and recomputed on the next call.
        cachedForce.x=0;
        if (distanceA<0) {
            cachedForce.x=dampingForce.x;
        }
        // Drops small biases. With dt of 4096 the threshold is 256, so a bias of 200 becomes 0.
        // The bias is also dropped for any penetrating anchor.
        if ((dampingForce.x<((256L*dt)>>12))||(distanceA<0)) {
            dampingForce.x=(0);
        }
        if (!oneAxis) {
            bodyA.toWorldVelocity(localAnchorA2,worldA);
            bodyB.toWorldVelocity(localAnchorB2,worldB);
            axisB.setDifference(worldA,worldB);
            vn=-((((long)axisB.x*direction.x)+((long)axisB.y*direction.y))>>12);
            if (cachedForce.y!=0) {
                dampingForce.y=cachedForce.y;
            }   else {
                dampingForce.y=(int)((vn*restitution)>>12);
            }    
            cachedForce.y=0;
            if (distanceB<0) {
                cachedForce.y=dampingForce.y;
            }
            if ((dampingForce.y<((256L*dt)>>12))||(distanceB<0)) {
                dampingForce.y=(0);
            }
        }    

        // Penetration bias grows with depth. For example, distanceA of -1024 and dt of 4096 give
        // (-1024-256)*4096>>12 = -1280.
        if (distanceA<0) {
            clampOffset.x=(int)(((((distanceA-(256))*dt))>>12));
        }  else {
            clampOffset.x=(0);
        }
        if (!oneAxis) 
        {
            if (distanceB<0) {
                clampOffset.y=(int)(((((distanceB-(256))*dt))>>12));
            } else {
                clampOffset.y=(0);
            }
        }
    }

    /**
     * Predicts the gap at each anchor by subtracting the projected relative velocity, after
     * Point.scale by axis, from the stored distance. When the prediction exceeds 256, half the
     * excess times dt becomes clampOffset. For example, a gap of 1280 with dt of 4096 gives 512.
     */
    protected final void updateLimit(int axis,long dt)
    {
        bodyA.toWorldVelocity(localAnchorA1,worldA);
        bodyB.toWorldVelocity(localAnchorB1,worldB);
        deltaWorld.setDifference(worldA,worldB);
        deltaWorld.scale((long)axis);
        
        int vn=distanceA-(int)((long)deltaWorld.x*direction.x+(long)deltaWorld.y*direction.y>>12);
        if (vn>(256)) {
            clampOffset.x=((int)(((long)(vn-256)<<11>>12)*dt>>12));
        } else {
            clampOffset.x = 0;
        }
        if (!oneAxis) {
            bodyA.toWorldVelocity(localAnchorA2,worldA);
            bodyB.toWorldVelocity(localAnchorB2,worldB);
            deltaWorld.setDifference(worldA,worldB);
            deltaWorld.scale((long)axis);
            vn=distanceB-((int)((long)deltaWorld.y*direction.y+(long)deltaWorld.x*direction.x>>12));
            if (vn>(256)) {
                clampOffset.y=((int)(((long)(vn-256)<<11>>12)*dt>>12));
            } else {
                clampOffset.y = 0;
            }
        }

        // Starts the slide accumulation of computeSlipStep from zero for this step.
        accumulatedImpulse.setXY(0,0);
    }
    
    /**
     * Scales the normal n by each anchor's amount: force.x goes to the first anchor and force.y to
     * the second, but only while two-axis. Each body is touched only when its active flag is set.
     */
    private final void applyImpulse(Point force,Point n)
    {
        tmpPoint.setScaled(n,force.x);
        if (bodyA.active) bodyA.applyDrag(tmpPoint,localAnchorA1);
        if (bodyB.active) bodyB.applyImpulse(tmpPoint,localAnchorB1);
        if (!oneAxis) {
            tmpPoint.setScaled(n,force.y);
            if (bodyA.active) bodyA.applyDrag(tmpPoint,localAnchorA2);
            if (bodyB.active) bodyB.applyImpulse(tmpPoint,localAnchorB2);
        }
    }
        
    
    /**
     * Re-applies each contact's stored normal and friction totals to the bodies, for the first n
     * entries only.
     */
    static void applyAll(WheelContact[] array,int n)
    {
        WheelContact c;
        
        for (int i=0;i<n;i++)
        {
            c=array[i];
            c.applyImpulse(c.velocity,c.direction);
            c.applyImpulse(c.lateralVelocity,c.perpendicular);
        }
    }

   
   
   
    // Projects the points and the circle onto the axis; returns the penetration depth, or -1 if separated
    private static long computeOverlap(Point[] worldPoints, int count, Point center, int radius, Point axis)
    {
        if (count == 0) return -1;

        long max, pMax, pMin;
        // Projects each point with p.x*axis.y - p.y*axis.x, which is its coordinate along axis
        // rotated by 90 degrees.
        pMax = pMin = ((long)worldPoints[0].x * axis.y - (long)worldPoints[0].y * axis.x) >> 12;

        for (int i=1; i<count; i++) 
        {
            max=((long)worldPoints[i].x * axis.y - (long)worldPoints[i].y * axis.x) >> 12;

            if (max >= pMin) 
            {
                if (max > pMax) pMax = max;
            }
            else pMin=max;
        }

        max = ((long)center.x * axis.y - (long)center.y * axis.x) >> 12;

        // Both values are nonpositive only when the intervals overlap. For example, points
        // spanning 0..10 and a circle at 12 with radius 5 give pMin -17 and pMax -3, so the method
        // returns 3.
        pMin -= max + radius;
        pMax = max - radius - pMax;

        if (pMax > 0 || pMin > 0) {
            return -1;
        } else {
            if (pMin > pMax) return -pMin;
            else return -pMax;
        }
    }
    private static Point[] sharedPoints = new Point[2];
    /**
     * Tests only penetrating contacts, using a single separating axis: the normalized relative
     * velocity of the first anchors. Bodies with one vertex count as circles of surface.maxRadius,
     * and sweepLine replaces the shared body's points with two endpoints.
     */
    static void solveAll(WheelContact[] array,int n,SweepLine sweepLine)
    {
        long maxSeparation;
        WheelContact c;
        
        Vehicle sharedBody = sweepLine.getContext();
        
        for (int i=0;i<n;i++)
        {
            c=array[i];
            if (c.distanceA<0) {
   

                Vehicle oa = c.bodyA;
                Vehicle ob = c.bodyB;

                // Set worldA to the velocity of worldAnchor of body a
                if (oa.surface.vertices.length == 1) {
                    worldA.x = oa.velocity.x;
                    worldA.y = oa.velocity.y;
                } else {
                    oa.toWorldVelocity(c.localAnchorA1, worldA);
                }

                // Set worldB to the velocity of worldAnchor of body b
                if (ob.surface.vertices.length == 1) {
                    worldB.x = ob.velocity.x;
                    worldB.y = ob.velocity.y;
                } else {
                    ob.toWorldVelocity(c.localAnchorB1, worldB);
                }             

                deltaWorld.setDifference(worldA,worldB);
                deltaWorld.normalize();

                if (oa.surface.vertices.length == 1) {
                    // Only b is a polygon

                    if (ob.surface.vertices.length == 1) {
                        // ignore sphere-sphere
                        continue;
                    } else {
                        Point[] worldPoints = ob.getWorldPoints();

                        if (ob == sharedBody) {
                            // The two-slot sharedPoints array is filled by getEndpoints, so only
                            // those two endpoints are tested.
                            worldPoints = sharedPoints;
                            sweepLine.getEndpoints(worldPoints, c);
                        }

                        // a is a sphere
                        maxSeparation = computeOverlap(worldPoints, worldPoints.length, oa.position, oa.surface.maxRadius, deltaWorld);
                    }
                } else if (ob.surface.vertices.length == 1) {
                    Point[] worldPoints = oa.getWorldPoints();

                    if (oa == sharedBody) {
                        worldPoints = sharedPoints;
                        sweepLine.getEndpoints(worldPoints, c);
                    }

                    // only b is a sphere
                    maxSeparation = computeOverlap(worldPoints, worldPoints.length, ob.position, ob.surface.maxRadius, deltaWorld);
                } else {
                    // Both are non-spheres
                    Point[] listA = oa.getWorldPoints();
                    Point[] listB = ob.getWorldPoints();

                    if (oa == sharedBody) {
                        listA = sharedPoints;
                        sweepLine.getEndpoints(listA, c);
                    } else if (ob == sharedBody) {
                        listB = sharedPoints;
                        sweepLine.getEndpoints(listB, c);
                    }

                    int countA = listA.length;
                    int countB = listB.length;

                    long max, minA, maxA, minB, maxB, d;

                    if (countA == 0 || countB == 0) maxSeparation = -1;
                    else {

                        // Compute overlap along testAxis

                        // Vertices of A
                        d = deltaWorld.y;
                        // Min and max projection of each shape; dx and dy below are the two gaps,
                        // and the less negative one is the overlap depth.
                        minA = maxA = (((long)listA[0].x * d)-((long)listA[0].y*deltaWorld.x))>>12;

                        for (int j=1; j<countA; j++) 
                        {
                            max = (((long)listA[j].x*d) - ((long)listA[j].y*deltaWorld.x))>>12;
                            
                            if (max < minA) minA = max;
                            else if (max > maxA) maxA = max;
                        }

                        minB = maxB = (((long)listB[0].x*d) - ((long)listB[0].y*deltaWorld.x))>>12;

                        for (int j=1; j<countB; j++)
                        {
                            max = (((long)listB[j].x*d) - ((long)listB[j].y*deltaWorld.x))>>12;
                            if (max < minB) minB = max;
                            else if (max > maxB) maxB = max;
                        }
                        

                        long dx,dy;

                        // check for intersection
                        dx = minA - maxB;
                        dy = minB - maxA;

                        if (dx > 0 || dy > 0) maxSeparation = -1;                        
                        else 
                        {
                            if (dx > dy) maxSeparation = -dx;
                            else maxSeparation = -dy;
                        }
                        
                     }
                }

                // Separated or only shallowly overlapping: skip this contact
                if (maxSeparation < 512) { 
                    // skipped is set here and cleared only by reset, so it stays set for the rest
                    // of the step. Sphere-sphere pairs never reach this line.
                    c.skipped = true;
                }
            }
        }
    }
       
    /**
     * One iteration of the normal solve, with friction every fourth pass. Returns true once the
     * normal impulse change in both components is below 16, or at once when skipped.
     */
    protected final boolean isSettled()
    {
        if (skipped) return true;
        
        Point wra=axisA;
        Point wrb=axisB;
        Vehicle oa=bodyA;
        Vehicle ob=bodyB;
        long r;
        
        // Set worldA and worldB to the velocity of worldAnchor 
        oa.toWorldVelocity(localAnchorA1,worldA);
        ob.toWorldVelocity(localAnchorB1,worldB);
        wra.setDifference(worldA,worldB);

        if (!oneAxis) {
            oa.toWorldVelocity(localAnchorA2,worldA);
            ob.toWorldVelocity(localAnchorB2,worldB);
            wrb.setDifference(worldA,worldB);
        }
        
        if (oneAxis) {
            oldVelocity.x=velocity.x;
            // Adds (approach speed + bias) divided by m00 to the total, then clamps the total at
            // zero so the contact can only push. Only the change is applied.
            velocity.x=velocity.x+((int)(((((((long)-wra.x*direction.x)+((long)-wra.y*direction.y))>>12)+dampingForce.x+clampOffset.x)<<24)/effectiveMass.m00));
            velocity.x=Math.max(velocity.x,(0));
            deltaVelocity.x=(velocity.x-oldVelocity.x);
            impulse.setXY(deltaVelocity.x,0);
            applyImpulse(deltaVelocity,direction);
        }  else {
            Point impulseTarget=tmpForce;
            long r0=((((long)wra.x*direction.x)+((long)wra.y*direction.y))>>12);
            long r1=((((long)wrb.x*direction.x)+((long)wrb.y*direction.y))>>12);
            impulseTarget.x=-(int)r0;
            impulseTarget.y=-(int)r1;
            impulseTarget.x+=dampingForce.x;
            impulseTarget.y+=dampingForce.y;
            impulseTarget.x+=clampOffset.x;
            impulseTarget.y+=clampOffset.y;
            effectiveMass.transformInto(velocity,worldA);
            impulseTarget.x+=worldA.x;
            impulseTarget.y+=worldA.y;
            // Solves both points together with the inverse matrix. If either result is negative,
            // it tries the first point alone and checks that the second constraint stays
            // satisfied, then the second alone, and finally uses zero for both.
            blockSolver.transformInto(impulseTarget,deltaVelocity);
            if (deltaVelocity.x<0 || deltaVelocity.y <0)   {
                deltaVelocity.x=((int)(((long)impulseTarget.x<<24)/effectiveMass.m00));
                deltaVelocity.y=((0));
                r0 = (int)(deltaVelocity.x*effectiveMass.m10>>24);
                r0 -= impulseTarget.y;
                if (deltaVelocity.x<0 || r0 <0) {
                    deltaVelocity.x=((0));
                    deltaVelocity.y=((int)(((long)impulseTarget.y<<24)/effectiveMass.m11));
                    r = (int)(deltaVelocity.y*effectiveMass.m01>>24);
                    r -= impulseTarget.x;
                    if (deltaVelocity.y<0 || r <0) {
                        deltaVelocity.x=((0));
                        deltaVelocity.y=((0));
                    }
                }
            }
            // Applies only the difference between the new and old totals, then stores the new
            // totals.
            impulse.setDifference(deltaVelocity,velocity);
            applyImpulse(impulse,direction);
            velocity.x=deltaVelocity.x;
            velocity.y=deltaVelocity.y;
        }

        // RELATIVE Friction Integration
        //
        if ((((ContactSolver.iterationIndex & 3)==2) )&& combinedFriction!=0 && invMassSum.x!=0 ) {
            Point lateral=this.lateralVelocity;
            Point friction = frictionImpulse;
            Point cTPoint=this.deltaWorld;
            
            
            // Coulomb bound: friction may reach combinedFriction times the current normal impulse
            // in either direction.
            cTPoint.setScaled(this.velocity,combinedFriction);
            oldVelocity.x=(lateral.x);
            oldVelocity.y=(lateral.y);

            if (distanceA>=0)   {
                oa.toWorldVelocity(localAnchorA1,worldA);
                ob.toWorldVelocity(localAnchorB1,worldB);
                axisA.setDifference(worldA,worldB);
                // Tangential slip of the first anchors, divided by the friction mass, gives the
                // friction change. The total is clamped to the bound and only the change is
                // applied. A penetrating anchor gets no friction.
                r=((long)wra.x*direction.y-(long)wra.y*direction.x)>>12;
                r<<=24;
                r/=invMassSum.x;
                lateral.x+=(int)-r;

                if (lateral.x<-cTPoint.x) lateral.x=-cTPoint.x;
                if (lateral.x>cTPoint.x) lateral.x=cTPoint.x;
                friction.x=(lateral.x-oldVelocity.x);
            } else {
                lateral.x=(0);
                friction.x=(0);
            }

            if (!oneAxis) {
                if (distanceB>=0)   {
                    oa.toWorldVelocity(localAnchorA2,worldA);
                    ob.toWorldVelocity(localAnchorB2,worldB);
                    wrb.setDifference(worldA,worldB);
                    r=((long)wrb.x*direction.y-(long)direction.x*wrb.y)>>12;
                    r<<=24;
                    r/=invMassSum.y;
                    lateral.y+=(int)(-r);

                    if (lateral.y<-cTPoint.y) lateral.y=-cTPoint.y;
                    if (lateral.y>cTPoint.y) lateral.y=cTPoint.y;
                    friction.y=(lateral.y-oldVelocity.y);
                }   else {
                    lateral.y=(0);
                    friction.y=(0);
                }
            }

            applyImpulse(friction,perpendicular);
        }
       // Only the normal change is measured; friction does not update impulse.
       return Math.abs(impulse.x)<16 && Math.abs(impulse.y)<16;

    }

    /**
     * Position pass that runs only when a clampOffset is nonzero. It uses toWorldSlide velocities
     * and keeps a nonnegative total in accumulatedImpulse, applied through the lateral force
     * calls. Returns the approxLength of this pass's change, or 0 when it does not run.
     */
    protected final int computeSlipStep()
    {
  
        if (clampOffset.x !=0 || (!oneAxis && clampOffset.y!=0)) 
        {
            Point s=previousImpulse;
            Point toff=deltaImpulse;
            Point offset=offsetA;
            Point delta=offsetB;

       
            bodyA.toWorldSlide(localAnchorA1,worldA);
            bodyB.toWorldSlide(localAnchorB1,worldB);
            offset.setDifference(worldA,worldB);

            if (!oneAxis) {
                bodyA.toWorldSlide(localAnchorA2,worldA);
                bodyB.toWorldSlide(localAnchorB2,worldB);
                delta.setDifference(worldA,worldB);
            }

            s.x=accumulatedImpulse.x;
            accumulatedImpulse.x=accumulatedImpulse.x+(int)(((((-(((long)offset.x*direction.x)+((long)offset.y*direction.y))>>12)+clampOffset.x)<<24)/effectiveMass.m00));
            accumulatedImpulse.x=Math.max(accumulatedImpulse.x,(0));
            toff.x=(accumulatedImpulse.x-s.x);
            toff.y=0;

            if (!oneAxis) {
                s.y=accumulatedImpulse.y;
                accumulatedImpulse.y=accumulatedImpulse.y+((int)(((((-(((long)delta.x*direction.x)+((long)delta.y*direction.y))>>12)+clampOffset.y)<<24)/effectiveMass.m11)));
                accumulatedImpulse.y=Math.max(accumulatedImpulse.y,(0));
                toff.y=(accumulatedImpulse.y-s.y);
            }
            
            // Slide impulse
            Point n=direction;
            Point force=tmpPoint;

            force.setScaled(n,toff.x);
            if (bodyA.active) bodyA.applyLateralForce(force,localAnchorA1);
            if (bodyB.active) bodyB.applyLateralReaction(force,localAnchorB1);
            if (!oneAxis) {
                force.setScaled(n,toff.y);
                if (bodyA.active) bodyA.applyLateralForce(force,localAnchorA2);
                if (bodyB.active) bodyB.applyLateralReaction(force,localAnchorB2);
            }

            return toff.approxLength();

        }
        return 0;
    }
    
    
    private static Point tmpForce=new Point();
    private static Point tmpOffset=new Point();
        
    /**
     * With inFront, worldAnchor is B's point and A's point lies distance further along direction;
     * otherwise worldAnchor is A's point and B's lies distance back. Local anchors are plain
     * offsets from each body's position.
     */
    public final void    setAnchorA(Point worldAnchor,int anchorADistance,boolean inFront)
    {
        distanceA = anchorADistance;
        if (inFront)    {
            tmpOffset.set(worldAnchor);
            tmpOffset.addScaled(direction, distanceA);
            anchorA.x=(tmpOffset.x);
            anchorA.y=(tmpOffset.y);
            localAnchorA1.setDifference(tmpOffset,bodyA.position);
            localAnchorB1.setDifference(worldAnchor,bodyB.position);
        }   
        else    {
            anchorA.x=(worldAnchor.x);
            anchorA.y=(worldAnchor.y);
            localAnchorA1.setDifference(anchorA,bodyA.position);
            tmpOffset.set(anchorA);
            tmpOffset.addScaled(direction,-distanceA);
            localAnchorB1.setDifference(tmpOffset,bodyB.position);
        }
    }   
    

    /**
     * Same placement as setAnchorA for the second point, and it switches the contact to two-axis
     * mode.
     */
    public final void    setAnchorB(Point worldAnchor,int anchorBDistance,boolean inFront)
    {
        distanceB=(anchorBDistance);
        if (inFront)    {
            tmpOffset.set(worldAnchor);
            tmpOffset.addScaled(direction,distanceB);
            anchorB.x=(tmpOffset.x);
            anchorB.y=(tmpOffset.y);
            localAnchorA2.setDifference(tmpOffset,bodyA.position);
            localAnchorB2.setDifference(worldAnchor,bodyB.position);
                    
        }
        else    {
            anchorB.x=(worldAnchor.x);
            anchorB.y=(worldAnchor.y);
            localAnchorA2.setDifference(anchorB,bodyA.position);
            tmpOffset.set(anchorB);
            tmpOffset.addScaled(direction,-distanceB);
            localAnchorB2.setDifference(tmpOffset,bodyB.position);
        }
        oneAxis=(false);
    }
            
    /**
     * Reuses this object for a new pair: it replaces the bodies, direction and friction, but
     * leaves the anchors, distances and totals as they were until they are set or cleared.
     */
    public final void reinitialize(Point worldAnchor, Vehicle a, int aAttach, Vehicle b, int bAttach)
    {
        direction.set(worldAnchor);
        perpendicular.set(direction);
        perpendicular.rotate90();  
        this.bodyA = a;
        this.bodyB = b;
        this.attachA = aAttach;
        this.attachB = bAttach;
        combinedFriction = (bodyA.surface.friction*bodyB.surface.friction) >> 12;
    }
    
    
}
