/*
 * Computes contact points, normals and depths between vehicle shapes, and between a vehicle and a
 * sweep-line edge, using separating-axis tests on 12-bit fixed-point vectors where each dot
 * product is shifted right by 12. The entry points choose a routine by vertex count. A shape or
 * part with one vertex is a ball of maxRadius, and one with several is a polygon whose axes come
 * from getWheelPoints. Each routine reuses or pools a WheelContact and hands off to finishPair or
 * finishQuad to place the anchors. Every routine works through the static scratch points,
 * firstNormals/secondNormals, cycle and oddEven, so calls must not overlap, and each routine sets
 * those fields before the helpers read them. projectOffset and intersectPoint return one of the
 * shared points, which the next call overwrites.
 */
package unnamed;

/**
 * Static contact computation between shapes using separating axes
 * in 12-bit fixed point. Found contacts are written into recycled
 * contact objects where possible.
 */

public final class PathSolver {

	private static Point delta = new Point(); // difference between shape centers
	private static Point reflrdA = new Point(); // anchor or probe point
	private static Point alpha = new Point(); // second center or intersection output
	private static Point omega = new Point(); // distance vector to an intersection
	private static Point scratch = new Point(); // center difference and corner distances
	private static Point ref = new Point(); // normal of the reference edge
	private static Point refrdB = new Point(); // best separating axis found so far
	private static Point search = new Point(); // contact normal handed to the contact
	private static Point closest = new Point(); // direction to the closest corner
	private static Point deBias = new Point(); // relative velocity of both shapes
	private static boolean oddEven = false; // whether the best axis came from the first shape
	/**
	 * Integer.MIN_VALUE means no axis has been tested yet. The finishing helpers use this value as
	 * the contact depth, minCornerDistances uses it as a tolerance, and determineOffset scales its
	 * probe by it.
	 */
	private static int cycle = 0; // depth along the best axis
	
	private static Point[] searchFull = new Point[2]; // extreme points of the first shape
	private static Point[] searchMid = new Point[2]; // extreme points of the second shape
	
	/**
	 * Projection offsets of the first shape's extreme points, filled by minCornerDistances. Entry
	 * 0 is 0 and entry 1 is how far the second point lies behind the deepest one. finishQuad
	 * subtracts these offsets from each anchor depth.
	 */
	private static int[] fur = new int[2];
	/**
	 * Same offsets as fur, for the second shape's extreme points held in searchMid.
	 */
	private static int[] mid = new int[2];
	
	private static Point[] refs = new Point[2]; // end points of the reference edge
	private static Point[] zeroNormals; // stand-in normals for a plain edge
	/**
	 * Per-point vectors read by the penetration helpers at the same index as each point. Each
	 * solver points these at transformedPoints or zeroNormals before testing.
	 */
	private static Point[] firstNormals;
	private static Point[] secondNormals;
	
	static {
		// Two entries cover an edge range, whose indices are 0 and 1, as well as index 0, which
		// projectOffset uses for a bare probe point.
		zeroNormals = new Point[2];
		zeroNormals[0] = new Point();
		zeroNormals[1] = new Point();
	}
	
	/**
	 * Casts a ray from the given point along the contact axis and returns the
	 * signed distance to the nearest crossed edge. Returns the current depth
	 * when the axis belongs to the other shape, and 0 when no edge is crossed.
	 */
	private static final int determineOffset(Point point,
			boolean reversed, Point[] edges, int fur, int refr) {
		
		// Ray casting happens only for points of the side that matches oddEven. Points of the
		// other side get the plain depth returned at the end.
		if(oddEven == reversed) {
			
			reflrdA.set(point);
			Point direction = reversed ? search : refrdB;
			// The probe segment runs from the point along its own side's direction, scaled by
			// cycle*1000, so that it reaches across the other shape.
			reflrdA.addScaled(direction, cycle*1000);
			
			int minorDis = -1;
			int offset = 0;
			
			// ed trails k by one and starts at the last index, so every edge of the closed range
			// is tested, including the wrap from the last point back to fur.
			for(int ed = refr-1, k=fur;k<refr;ed = k++) {
				if(Point.intersectSegments(edges[k],edges[ed],point,reflrdA,alpha)) {
					
					omega.set(point);
					omega.subtract(alpha);
					
					int distance = omega.length();
					// Only the nearest crossing is kept; a minorDis of -1 marks that none has been
					// found.
					if(minorDis == -1 || minorDis > distance) {
						// omega points from the crossing back to the point. A crossing ahead along
						// the direction therefore gives a positive offset, and one behind gives a
						// negative offset: a crossing 300 units ahead gives 300.
						offset = ((long)direction.x*omega.x+(long)direction.y*omega.y)>>12 > 0 ? -distance : distance;
						minorDis = distance;
					}
				}
			}
			
			if(minorDis == -1) return 0;
			else return offset;
		}
		
		return cycle;
	}
	
	/**
	 * Finds the point of the range with the smallest projection on the given
	 * axis, and the second smallest one if it lies close enough to the first.
	 * Returns how many points were stored.
	 */
	private static int minCornerDistances(Point[] glo, int fur, int refr,
		Point search, Point[] vees, int[] mid
	) {
		
		// The smallest and second-smallest projections are seeded from the first two points, so
		// the range must hold at least two points.
		long compare0 = ((long)glo[fur].x*search.x+(long)glo[fur].y*search.y)>>12;
		long compare1 = ((long)glo[fur+1].x*search.x+(long)glo[fur+1].y*search.y)>>12;
		
		long temp;
		
		int effLit;
		int cheap;
		
		if(compare1 < compare0) {
			cheap = fur+1;
			effLit = fur;
			temp = compare0;
			compare0 = compare1;
			compare1 = temp;
		}else{
			cheap = fur;
			effLit = fur+1;
		}
		
		// A new minimum pushes the old minimum into second place; otherwise the point can only
		// replace the runner-up.
		for(int q=fur+2;q<refr;q++) {
			
			long compare2 = ((long)glo[q].x*search.x+(long)glo[q].y*search.y)>>12;
			
			if(compare2 < compare0) {
				compare1 = compare0;
				effLit = cheap;
				compare0 = compare2;
				cheap = q;
			}
			else if(compare2 < compare1) {
				compare1 = compare2;
				effLit = q;
			}
			
		}
		
		// When only one point is returned, only the first slot of mid is written.
		mid[0] = 0;
		vees[0] = glo[cheap];
		
		// The runner-up counts as a second contact point when it lies within the larger of 1<<14
		// and the current depth. For example, projections 100 and 5000 with a small depth give 2,
		// with mid[1] set to 4900.
		if(compare1 < (int)compare0+Math.max(1<<14, cycle)) {
			mid[1] = (int)(compare1-compare0);
			vees[1] = glo[effLit];
			return 2;
		}
		return 1;
	}
	
	/**
	 * Projects a range of points and a circle onto the given axis and returns
	 * the negated overlap, or Integer.MIN_VALUE when the axis is ruled out.
	 */
	private static long penetrationBetweenSingle(Point[] given, int fur, int refr,
			Point dock,int radius, int fue, Point origin) {
		
		// Slack from the per-point vectors: clampAn comes from a negative vector at the lowest
		// point, and clampAs from a positive one at the highest point.
		long clampAn = 0;
		long clampAs = 0;
		
		long one = (long)given[fur].x*origin.x+(long)given[fur].y*origin.y >> 12;
		long other = one;
		
		// On the first pass the first point ties with one, so its vector can set clampAn. A point
		// reaches the max branch only when it did not tie or beat the minimum.
		for(int i=fur;i<refr;i++) {
			
			long ring = (long)given[i].x*origin.x+(long)given[i].y*origin.y >> 12;
			long left = (long)firstNormals[i].x*origin.x+(long)firstNormals[i].y*origin.y >> 12;
			
			if(ring <= one) {
				one = ring;
				if(left < 0) clampAn = left;
			}
			else if(ring >= other) {
				other = ring;
				if(left > 0) clampAs = left;
			}
		}
		
		// The circle covers its centre's projection plus and minus the radius on the axis.
		long low = ((long)dock.x*origin.x+(long)dock.y*origin.y>>12)-radius;
		long high = ((long)dock.x*origin.x+(long)dock.y*origin.y>>12)+radius;
		
		// The circle's own vector at index fue gives slack on one side only, chosen by the sign of
		// its projection.
		long htCk = (long)secondNormals[fue].x*origin.x+(long)secondNormals[fue].y*origin.y>>12;
		long clampRip;
		long clampUp;
		if(htCk < 0) {
			clampRip = htCk;
			clampUp = 0;
		}else {
			clampRip = 0;
			clampUp = htCk;
		}
		
		// minim is the gap when the range lies below the circle, and maxim the gap when it lies
		// above; both are negative when the intervals overlap.
		long minim = one-high;
		long maxim = low-other;
		
		// A positive gap is still accepted up to the slack, so the result can be negative.
		// Otherwise the smaller overlap is returned: range 0..10 against circle 12±5 gives minim
		// -17 and maxim -3, so the result is 3.
		if(minim <= -Math.min(clampAn, -clampUp) && maxim <= -Math.min(clampRip, -clampAs)) {
			return minim > maxim ? -minim : -maxim;
		}
		return Integer.MIN_VALUE;
	}
	
	/**
	 * Projects two ranges of points onto the given axis and returns the
	 * negated overlap, or Integer.MIN_VALUE when the axis is ruled out.
	 */
	private static long penetrationBetweenBoth(Point[] firstPoints, int firstStart, int firstEnd,
			Point[] secondPoints, int secondStart, int secondEnd, Point axis) {
		
		// Same test as penetrationBetweenSingle, with a second point range in place of the circle.
		// Slack comes from firstNormals and secondNormals at each point's own index.
		long firstMinNormal = 0;
		long secondMinNormal = 0;
		long firstMaxNormal = 0;
		long secondMaxNormal = 0;
		long firstMin;
		long firstMax = firstMin = (long)firstPoints[firstStart].x*axis.x + (long)firstPoints[firstStart].y*axis.y >> 12;
		
		for(int i=firstStart;i<firstEnd;i++) {
			
			long projection = (long)firstPoints[i].x*axis.x+(long)firstPoints[i].y*axis.y >> 12;
			long normalProjection = (long)firstNormals[i].x*axis.x+(long)firstNormals[i].y*axis.y >> 12;
			
			if(projection <= firstMin) {
				firstMin = projection;
				firstMinNormal = normalProjection < 0 ? normalProjection : firstMinNormal;
			}
			else if(projection >= firstMax) {
				firstMax = projection;
				firstMaxNormal = normalProjection > 0 ? normalProjection : firstMaxNormal; 
			}
			
		}
		
		long secondMin;
		long secondMax = secondMin = (long)secondPoints[secondStart].x*axis.x+(long)secondPoints[secondStart].y*axis.y>>12;
		
		for(int i=secondStart;i<secondEnd;i++) {
			
			long projection = (long)secondPoints[i].x*axis.x+(long)secondPoints[i].y*axis.y >> 12;
			long normalProjection = (long)secondNormals[i].x*axis.x+(long)secondNormals[i].y*axis.y >> 12;
			
			if(projection <= secondMin) {
				secondMin = projection;
				secondMinNormal = normalProjection < 0 ? normalProjection : secondMinNormal;
			}
			else if(projection >= secondMax) {
				secondMax = projection;
				secondMaxNormal = normalProjection > 0 ? normalProjection : secondMaxNormal;
			}
			
		}
		
		// Each gap's slack takes the stronger of the vectors found at the two facing ends, which
		// are the low end of one range and the high end of the other.
		long slack0 = Math.min(firstMinNormal, -secondMaxNormal);
		long slack1 = Math.min(secondMinNormal, -firstMaxNormal);
		long gap0 = firstMin-secondMax;
		long gap1 = secondMin-firstMax;
		
		// For example, a first range of 0..10 and a second of 8..20 give gaps of -20 and -2, so
		// the method returns an overlap of 2.
		return (gap0 <= -slack0 && gap1 <= -slack1) ?

				( gap0 > gap1 ? -gap0 : -gap1 )

			: Integer.MIN_VALUE;
		
	}
	
	/**
	 * Helper function for the pairwise contact search
	 * of balls.
	 */
	private static WheelContact solveSingle(Vehicle before,
			int lap, Vehicle after, int park, WheelContact karting) {
		
		// scratch runs from the second centre to the first.
		scratch.x = before.position.x; scratch.y = before.position.y;
		scratch.subtract(after.position);
		
		Polygon beforeStation;
		int start;
		if(before.surface instanceof CompoundShape) {
			beforeStation = ((CompoundShape) before.surface).parts[lap];
			start = ((CompoundShape) before.surface).segmentOffsets[lap];
		}else {
			beforeStation = before.surface;
			start = 0;
		}
		
		Polygon afterBull;
		int kney;
		if(after.surface instanceof CompoundShape) {
			afterBull = ((CompoundShape) after.surface).parts[park];
			kney = ((CompoundShape) after.surface).segmentOffsets[park];
		}else {
			afterBull = after.surface;
			kney = 0;
		}
		
		// The per-point vectors of both balls are projected on the centre line and used to widen
		// the allowed gap below.
		long impactOnto = ((long)before.transformedPoints[start].x*scratch.x+(long)before.transformedPoints[start].y*scratch.y)>>12;
		long impulseFrom = ((long)after.transformedPoints[kney].y*scratch.y+(long)after.transformedPoints[kney].x*scratch.x)>>12;
		
		int length = scratch.length();
		// Coincident centres give no normal, so no contact is made.
		if(length == 0) return null;
		
		// threat is the gap between the two circles, and a negative value means overlap: centres
		// 10 apart with radii 6 and 5 give -1.
		int threat = length-beforeStation.maxRadius-afterBull.maxRadius;
		
		// A positive gap is tolerated up to the difference of the two projections, rescaled by the
		// centre distance and never below 0.
		if(threat > Math.max(((impulseFrom-impactOnto)<<12)/length,0L)) {
			return null;
		}
		
		// After normalising, the anchor sits on the first circle's surface on the side facing the
		// second centre, and the contact depth is the negated gap.
		scratch.divideBy(length);
		reflrdA.set(before.position);
		reflrdA.addScaled(scratch, -beforeStation.maxRadius);
		
		WheelContact kneesHeart = obtainResult(karting,scratch,before,
				lap,after,park);
		kneesHeart.setAnchorA(reflrdA, -threat, true);
		
		return kneesHeart;
	}	
	
	/**
	 * Finds the contact between a ball and a single edge given by its
	 * two end points.
	 */
	private static WheelContact solvePair(Vehicle before, int lap, Vehicle after, int curSeat, Point leftPoint, Point rightPoint, short dist,
		 WheelContact contact) {
		    
	        int vIndex;
	        int minIndex;
	        Polygon poly;
	       
	        // The edge is treated as a two-point range whose per-point vectors are zero, and the
	        // vehicle is treated as a ball.
	        refs[0] = leftPoint; refs[1] = rightPoint;
	       
	        ref.set(rightPoint); ref.subtract(leftPoint); ref.normalize();
	        ref.rotate90();
	       
	        firstNormals = zeroNormals;
	        secondNormals = before.transformedPoints;
	       
	        // With dist 0, the normal is flipped when the ball centre is not left of the edge. Any
	        // other weight decides the side alone, and only weight 1 flips it.
	        if(dist == 0 ? !before.position.isLeftOf(leftPoint, rightPoint) : dist == 1) ref.negate(-1);
	       
	        if(before.surface instanceof CompoundShape) {
	        	poly = ((CompoundShape)before.surface).parts[lap];
	        	vIndex = ((CompoundShape)before.surface).segmentOffsets[lap];
	        }else {
	            poly = before.surface;
	            vIndex = 0;
	        }
	           
	        cycle = Integer.MIN_VALUE;
	       
	        // Both end points project equally onto the edge normal, so the range 0..1 holding only
	        // the left point is enough.
	        long depth = penetrationBetweenSingle(refs, 0, 1, before.position, poly.maxRadius, vIndex, ref);
	       
	        if(depth == Integer.MIN_VALUE) return null;
	       
	        refrdB.set(ref); cycle = (int)depth;
	       
			minIndex=-1;
			int nearest = Integer.MAX_VALUE;
			
	        // the nearer end point may give a better axis than the edge normal
	        for(int i=0;i<refs.length;i++) {
	                scratch.setDifference(refs[i], before.position);
	                int distance = scratch.length();
	                if(distance < nearest) {
	                        nearest = distance;
	                        closest.set(scratch);
	                        minIndex = i;
	                }
	        }
	       
	        if(minIndex != -1) {
	                closest.normalize();
	                // The two end points project differently onto the end-point axis, so both are
	                // used.
	                long closeDepth = penetrationBetweenSingle(refs, 0, 2, before.position, poly.maxRadius, vIndex, closest);
	                if(closeDepth == Integer.MIN_VALUE) return null;
	                // The end-point axis wins unless it is at least 256 deeper than the edge
	                // normal, which favours corner contact near the edge's ends.
	                if(closeDepth < cycle+256 || cycle == Integer.MIN_VALUE) {
	                        refrdB.set(closest);
	                        cycle = (int) closeDepth;
	                }
	        }
	       
	        search.x = refrdB.x; search.y = refrdB.y;
	       
	        // The line's context is passed as the first body and the ball's vehicle as the second.
	        WheelContact kneesHeart = obtainResult(contact, search, after, curSeat, before, lap);
	        // The number of edge points nearest along the axis decides, in finishPair, between a
	        // corner anchor and a ball-surface anchor.
	        return finishPair(kneesHeart, before, poly, refrdB, minCornerDistances(refs, 0, 2, refrdB, searchFull, fur));

	}

	/**
	 * Finishing code for the ball searches, which is unified to promote
	 * checker code reuse.
	 */
	private static WheelContact finishPair(WheelContact kneesHeart, Vehicle before,
		Polygon poly, Point refrdB, int distinct
	) {
		
		// One extreme point anchors the contact at that corner with the stored depth. Two extreme
		// points mean a flat side faces the ball, so the anchor moves to the ball's surface: its
		// centre offset by the radius along the axis. refrdB is negated in place here.
		switch(distinct) {
		
		case 1:
			kneesHeart.setAnchorA(searchFull[0], cycle, true);
			break;
		case 2:
			refrdB.negate(-1);
			reflrdA.set(before.position);
			reflrdA.addScaled(refrdB, -poly.maxRadius);
			kneesHeart.setAnchorA(reflrdA, cycle, false);
			break;
		default:
			return null;
		
		}
		
		return kneesHeart;
	}
	
	/**
	 * Finishing code for the searches between two point ranges, which
	 * is unified to promote checker code reuse.
	 */
	private static WheelContact finishQuad(WheelContact kneesHeart, Point refrdB,
		int cui, int shove, Point[] refl, int mean, int dread, 
		Point[] proxy, int tender, int temper
	) {
		
		// One extreme point on one side against two on the other is a corner touching a face,
		// anchored at the lone corner. The flag tells which side the corner came from.
		if(cui == 1 && shove == 2) {
			kneesHeart.setAnchorA(searchFull[0], cycle, true);
		}
		else if(cui == 2 && shove == 1) {
			kneesHeart.setAnchorA(searchMid[0], cycle, false);
		}
		else if(cui == 2 && shove == 2) {
			
			int bufY = 0;
			int tighten = 0;
			
			// as and rip are the tangential coordinates of the first side's two points, taken as
			// cross products with the axis and reordered so that as is the larger. bufY ends up
			// indexing the smaller point and 1-bufY the larger.
			long as = (long)searchFull[0].x*refrdB.y-(long)searchFull[0].y*refrdB.x>>12;
			long rip = (long)searchFull[1].x*refrdB.y-(long)searchFull[1].y*refrdB.x>>12;
					
			if(as > rip) {
				bufY = 1;
			}
			else if(as < rip) {
				long far = as;
				as = rip;
				rip = far;
			}else {
				rip = as;
			}
					
			// Same ordering for the second side: bloodmoon is the larger coordinate and tighten
			// indexes the smaller point.
			long bloodmoon = (long)searchMid[0].x*refrdB.y-(long)searchMid[0].y*refrdB.x>>12;
			long gives = (long)searchMid[1].x*refrdB.y-(long)searchMid[1].y*refrdB.x>>12;

			if(bloodmoon > gives) {
				tighten = 1;
			}
			else if(bloodmoon < gives) {
				long mun = bloodmoon;
				bloodmoon = gives;
				gives = mun;
			}
			else {
				gives = bloodmoon;
			}
			
			
			// Face against face: the overlap along the tangent runs from the larger lower end to
			// the smaller upper end, and each anchor is the point that sets one of those ends.
			if(as < bloodmoon) {
				int grr = (int)(1-bufY);
				// A point's depth is the ray-cast offset, or the current depth, minus how far that
				// point lay behind the deepest one. For example, a depth of 400 with fur[1] at 100
				// gives 300.
				int kv = (int) (determineOffset(searchFull[grr],true,proxy,tender,temper)-fur[grr]);
				kneesHeart.setAnchorA(searchFull[grr],kv,true);
			}else {
				int grr = (int)(1-tighten);
				int kv = (int) (determineOffset(searchMid[grr],false,refl,mean,dread)-mid[grr]);
				kneesHeart.setAnchorA(searchMid[grr],kv,false);
			}
			
			// The lower end comes from whichever side's lower point lies further along the
			// tangent.
			if(rip < gives) {
				int kv = (int) (determineOffset(searchMid[tighten],false,refl,mean,dread)-mid[tighten]);
				kneesHeart.setAnchorB(searchMid[tighten],kv,false);
			}
			else {
				int kv = (int) (determineOffset(searchFull[bufY],true,proxy,tender,temper)-fur[bufY]);
				kneesHeart.setAnchorB(searchFull[bufY],kv,true);
			}
	
		}
		else {
			// Any other count pair gives no contact; callers handle the one-against-one case
			// themselves.
			return null;
		}
		
		return kneesHeart;
	}
	
	/**
	 * Helper function for easy static contact recycling.
	 */
	private static WheelContact obtainResult(WheelContact kneesHeart, 
			Point refrdB,Vehicle before,int lap,Vehicle after,int curSeat) {
		// A contact already on record for this pair is reset and refilled in place.
		if(kneesHeart != null) {
			kneesHeart.reset();
			kneesHeart.reinitialize(refrdB,before,lap,after,curSeat);
			return kneesHeart;
		}else {
			// Otherwise a contact is popped from the top of the shared pool and its slot is
			// cleared; a new one is built when the pool is empty.
			if(ContactSolver.instanceCount <= 0) return new WheelContact(refrdB,before,lap,
					after,curSeat);
			else {
				kneesHeart = ContactSolver.contactPool[--ContactSolver.instanceCount];
				ContactSolver.contactPool[ContactSolver.instanceCount] = null;
				kneesHeart.clearState();
				kneesHeart.reinitialize(refrdB, before, lap, after, curSeat);
				return kneesHeart;
			}
		}
	}
	
	/**
	 * Tests the polygon part of before against the ball of after, on each polygon axis and on the
	 * axis towards the nearest corner, keeping the shallowest overlap. It returns null as soon as
	 * any axis separates. solve swaps the roles when only the second shape has several points, so
	 * the polygon always comes first.
	 */
	private static WheelContact solveLeftMulti(Vehicle before,int lap,Vehicle after,int curSeat,WheelContact kneesHeart) {
		
		Point[] beforeVector = before.getWorldPoints();
		Point[] beforeVertices = before.getWheelPoints();
		
		// Polygon points take their per-point vectors by point index, while the ball's vector is
		// read at index bance.
		firstNormals = before.transformedPoints;
		secondNormals = after.transformedPoints;
		
		int beforeTon = 0;
		Polygon beforeStation;
		Polygon afterBull;
		int kney;
		int bance;
		int start;
		int threat;
		
		// For a compound shape, the part's points span segmentOffsets[lap] to
		// segmentOffsets[lap+1] and its axes span cumulativeCounts[lap] to
		// cumulativeCounts[lap+1]; a plain shape uses all of them.
		if(before.surface instanceof CompoundShape) {
			beforeStation = ((CompoundShape) before.surface).parts[lap];
			start = ((CompoundShape) before.surface).segmentOffsets[lap];
			kney = ((CompoundShape) before.surface).segmentOffsets[lap+1];
			beforeTon = ((CompoundShape) before.surface).cumulativeCounts[lap];
		    threat = ((CompoundShape) before.surface).cumulativeCounts[lap+1];
		}
		else {
			beforeStation = before.surface;
			start = 0;
			kney = beforeStation.vertices.length;
			threat = beforeVertices.length;
		}
		
		if(after.surface instanceof CompoundShape) {
			afterBull = ((CompoundShape) after.surface).parts[curSeat];
			bance = ((CompoundShape) after.surface).segmentOffsets[curSeat];
		}else {
			afterBull = after.surface;
			bance = 0;
		}
		
		cycle = Integer.MIN_VALUE;
		
		for(int lastCycle=beforeTon;lastCycle<threat;lastCycle++) {
			
			long depth = penetrationBetweenSingle(beforeVector,start,kney,after.position, 
					afterBull.maxRadius,bance, beforeVertices[lastCycle]);

			if(depth == Integer.MIN_VALUE) return null;
			
			if(depth < cycle || cycle == Integer.MIN_VALUE) {
				refrdB.set(beforeVertices[lastCycle]);
				cycle = (int) depth;	
			}
			
		}

		boolean hand = false;
		// Only corners closer than the summed extents can supply the corner axis.
		int brag = after.surface.extentMax+before.surface.extentMax;
		
		// the axis towards the closest corner may beat the edge normals
		for(int trans=start;trans<kney;trans++) {
			scratch.setDifference(beforeVector[trans], after.position);
			int flow = scratch.length();
			if(flow < brag) {
				brag = flow;
				hand = true;
				closest.set(scratch);
			}
		}
		
		if(hand) {
			
			closest.normalize();
			
			long cornerDepth = penetrationBetweenSingle(beforeVector,start,kney,after.position, 
					afterBull.maxRadius,bance, closest);

			if(cornerDepth == Integer.MIN_VALUE) return null;
			
			// As in solvePair, the corner axis wins unless it is at least 256 deeper than the best
			// edge axis.
			if(cornerDepth < cycle+256 || cycle == Integer.MIN_VALUE) {
				refrdB.set(closest);
				cycle = (int) cornerDepth;
			}
			
		}
		
		// The axis is turned so that it points from the ball's centroid towards the polygon's.
		// minCornerDistances then picks the polygon points that reach furthest towards the ball.
		reflrdA.set(before.toWorld(beforeStation.centroid));
		alpha.set(after.toWorld(afterBull.centroid));
		delta.setDifference(alpha, reflrdA);
		
		long grr = ((long)refrdB.x*delta.x+(long)refrdB.y*delta.y)>>12;
		if(grr > 0) {
			refrdB.negate(-1);
		}
		
		search.x = refrdB.x; search.y = refrdB.y;
		
		kneesHeart = obtainResult(kneesHeart,search,before,lap,after,curSeat);
		
		return finishPair(kneesHeart, after, afterBull, refrdB, minCornerDistances(beforeVector, start, kney,
				refrdB, searchFull, fur));
		
	}
	
	/**
	 * Tests the polygon part of before against a single edge given by its end points, on the
	 * polygon's axes and the edge normal, using penetrationBetweenBoth.
	 */
	private static WheelContact solvePairLeft(Vehicle before,int lap,Vehicle after,int curSeat,
			Point leftPoint,Point rightPoint,short dist,WheelContact kneesHeart) {
		
		Point[] beforeVector = before.getWorldPoints();
		
		refs[0] = leftPoint; refs[1]=rightPoint;
		Point[] before2 = before.getWheelPoints();
		ref.set(rightPoint); ref.subtract(leftPoint); ref.normalize();
		ref.rotate90();
		
		// The edge uses zeroNormals, so only the polygon's vectors give slack.
		firstNormals = before.transformedPoints;
		secondNormals = zeroNormals;
		
		int beforeTon = 0;
		Polygon beforeStation;
		int bance;
		int kney;
		int lastCycle;
		
		if(before.surface instanceof CompoundShape) {
			beforeStation = ((CompoundShape) before.surface).parts[lap];
			bance = ((CompoundShape) before.surface).segmentOffsets[lap];
			kney = ((CompoundShape) before.surface).segmentOffsets[lap+1];
			beforeTon = ((CompoundShape) before.surface).cumulativeCounts[lap];
			lastCycle = ((CompoundShape) before.surface).cumulativeCounts[lap+1];
			
		}
		else {
			beforeStation = before.surface;
			bance = 0;
			kney = beforeStation.vertices.length;
			lastCycle = before2.length;
		}
		
		// Same side rule as solvePair, except that weight 2, not 1, flips the normal.
		if(dist == 0 ? !before.position.isLeftOf(leftPoint, rightPoint) : dist == 2) ref.negate(-1);
		
		cycle = Integer.MIN_VALUE;
		
		for(int brag=beforeTon;brag<lastCycle;brag++) {
			
			long fills = penetrationBetweenBoth(beforeVector, bance, kney, refs, 0, 2, 
					before2[brag]);
			
			if(fills == Integer.MIN_VALUE) return null;
			
			// oddEven records that the best axis so far came from the polygon.
			if(fills < cycle || cycle == Integer.MIN_VALUE) {
				refrdB.set(before2[brag]);
				cycle = (int) fills;
				oddEven = true;
			}
		}
		
		// The edge normal needs only one end point, and it must be strictly shallower to replace a
		// polygon axis.
		long fork = penetrationBetweenBoth(beforeVector, bance, kney, refs, 0, 1, ref);
		
		if(fork == Integer.MIN_VALUE) return null;
		if(fork < cycle) {
			refrdB.set(ref);
			cycle = (int) fork;
			oddEven = false;
		}
		
		// With dist 0, the axis is made to point from the edge midpoint towards the polygon
		// centroid. With 1 or 2, it is kept on the same side as the edge normal.
		switch(dist) {
		
		case 0:
			reflrdA.set(leftPoint);
			reflrdA.x += rightPoint.x; reflrdA.y += rightPoint.y;
			reflrdA.halve(2);
			alpha.set(before.toWorld(beforeStation.centroid));
			delta.setDifference(reflrdA, alpha);
			if((((long)refrdB.x*delta.x+(long)refrdB.y*delta.y)>>12) > 0) {
				refrdB.negate(-1);
			}
			break;
		case 1:
		case 2:
			if((((long)refrdB.x*ref.x+(long)refrdB.y*ref.y)>>12) <= 0) {
				refrdB.negate(-1);
			}
			break;
		}

		// Polygon points deepest towards the edge go into searchFull; the axis is then flipped to
		// collect the edge's points into searchMid.
		int brag = minCornerDistances(beforeVector, bance, kney,
				refrdB, searchFull, fur);
		refrdB.negate(-1);
		int dude = minCornerDistances(refs, 0, 2, refrdB, searchMid, mid);
		// Corner against corner builds a fresh two-point contact instead of refilling the recycled
		// one.
		if(brag == 1 && dude == 1) {
			kneesHeart = new WheelContact(searchFull[0],searchMid[0],before,after);
			return kneesHeart;
		}
		// search receives the axis as it was before the flip above.
		search.x = refrdB.x; search.y = refrdB.y;
		search.negate(-1);
		kneesHeart = obtainResult(kneesHeart,search,before,lap,after,curSeat);
		return finishQuad(kneesHeart, refrdB, brag, dude, beforeVector, bance, kney,
				refs, 0, 2);
	}
	
	/**
	 * Tests two polygon parts on every axis of both, returning null at the first separating axis;
	 * finishQuad places the anchors.
	 */
	private static WheelContact solveBothMulti(Vehicle before,int lap,Vehicle after,int curSeat,WheelContact kneesHeart) {
		
		Point[] beforeVector = before.getWorldPoints();
		Point[] afterVector = after.getWorldPoints();
		
		Point[] beforeVertices = before.getWheelPoints();
		Point[] afterVertices = after.getWheelPoints();
		
		firstNormals = before.transformedPoints;
		secondNormals = after.transformedPoints;
		
		int beforeTon = 0;
		int rolling;
		Polygon beforeStation;
		Polygon afterBull;
		int kney;
		int start;
		int bance;
		int boths;
		int afterTon;
		int threat;
		
		if(before.surface instanceof CompoundShape) {
			beforeStation = ((CompoundShape) before.surface).parts[lap];
			start = ((CompoundShape) before.surface).segmentOffsets[lap];
			kney = ((CompoundShape) before.surface).segmentOffsets[lap+1];
			beforeTon = ((CompoundShape) before.surface).cumulativeCounts[lap];
			rolling = ((CompoundShape) before.surface).cumulativeCounts[lap+1];
		}
		else {
			beforeStation = before.surface;
			start = 0;
			kney = beforeStation.vertices.length;
			rolling = beforeVertices.length;
		}
		
		if(after.surface instanceof CompoundShape) {
			afterBull = ((CompoundShape) after.surface).parts[curSeat];
			bance = ((CompoundShape) after.surface).segmentOffsets[curSeat];
			boths = ((CompoundShape) after.surface).segmentOffsets[curSeat+1];
		    afterTon = ((CompoundShape) after.surface).cumulativeCounts[curSeat];
		    threat = ((CompoundShape) after.surface).cumulativeCounts[curSeat+1];
		}
		else {
			afterBull = after.surface;
			bance = 0;
			boths = afterBull.vertices.length;
			afterTon = 0;
			threat = afterVertices.length;
		}
		
		cycle = Integer.MIN_VALUE;
		
		// Relative velocity of the two bodies, crossed with each shallow axis below.
		deBias.setDifference(before.velocity, after.velocity);
		
		for(int ball=beforeTon;ball<rolling;ball++) {
			
			long bounce = penetrationBetweenBoth(beforeVector,start,kney,afterVector, 
					bance,boths, beforeVertices[ball]);
			
			if(bounce == Integer.MIN_VALUE) return null;
			
			// axes below 320 are taken even when they are not the best so far
			if(bounce < cycle || cycle == Integer.MIN_VALUE || bounce < 320) {
				// As a result, the last axis under 320 replaces an earlier, shallower one: depths
				// of 100 and then 300 leave 300.
				if(bounce < 320) {
					long man = Math.abs((long)beforeVertices[ball].x*deBias.y-(long)beforeVertices[ball].y*deBias.x>>12);
					if(man < 0) continue;
				}
				refrdB.set(beforeVertices[ball]);
				cycle = (int) bounce;
				oddEven = true;
			}
			
		}
		
		// The second polygon's axes are tested after the first polygon's. A depth equal to the
		// best keeps the earlier axis unless it is below 320.
		for(int ball=afterTon;ball<threat;ball++) {
			
			long bounce = penetrationBetweenBoth(beforeVector,start,kney,afterVector, 
					bance,boths, afterVertices[ball]);
			
			if(bounce == Integer.MIN_VALUE) return null;
			
			if(bounce < cycle || bounce < 320) {
				if(bounce < 320) {
					long man = Math.abs((long)afterVertices[ball].x*deBias.y-(long)afterVertices[ball].y*deBias.x>>12);
					if(man < 0) continue;
				}
				refrdB.set(afterVertices[ball]);
				cycle = (int) bounce;
				oddEven = false;
			}
			
		}

		// The axis is turned so it points away from the second centroid. The first polygon's
		// minimum corners then face the second polygon, and after the flip the second polygon's
		// corners face the first.
		reflrdA.set(before.toWorld(beforeStation.centroid));
		alpha.set(after.toWorld(afterBull.centroid));
		delta.setDifference(alpha, reflrdA);
		
		long grr = ((long)refrdB.x*delta.x+(long)refrdB.y*delta.y)>>12;
		if(grr > 0) {
			refrdB.negate(-1);
		}
		
		int cui = minCornerDistances(beforeVector, start, kney, refrdB, searchFull, fur);
		refrdB.negate(-1);
		
		int shove = minCornerDistances(afterVector, bance, boths, 
				refrdB, searchMid, mid);
		
		if(cui == 1&&shove == 1) {
			kneesHeart = new WheelContact(searchFull[0],searchMid[0],before,after);
			return kneesHeart;
		}
		
		search.x = refrdB.x; search.y = refrdB.y;
		search.negate(-1);
		kneesHeart = obtainResult(kneesHeart,search,before,lap,after,curSeat);
		
		return finishQuad(kneesHeart,refrdB,cui,shove,beforeVector,start,kney,afterVector,bance,boths);
		
	}
	
	/**
	 * Solves one part pair. A pair already on record is reused unless it is dirty, in which case
	 * null is returned without testing. Parts with one vertex are balls; when only the second part
	 * has several vertices, the arguments are swapped so the polygon comes first.
	 */
	public static WheelContact solve(Vehicle before,int lap,Vehicle after,int curSeat) {	
			
		WheelContact kneesHeart = before.findContact(lap, after, curSeat);
		
		if(kneesHeart!=null) {
			if(kneesHeart.dirty) {
				return null;
			}
		}

		boolean beforeMulti;
		
		if(before.surface instanceof CompoundShape) {
			beforeMulti = ((CompoundShape)before.surface).parts[lap].vertices.length > 1;
		}
		else {
			beforeMulti = before.surface.vertices.length > 1;
		}
		
		boolean afterMulti;
		
		if(after.surface instanceof CompoundShape) {
			afterMulti = ((CompoundShape)after.surface).parts[curSeat].vertices.length > 1;
		}
		else {
			afterMulti = after.surface.vertices.length > 1;
		}
		
		if(beforeMulti) {
			if(afterMulti) {
				return solveBothMulti(before,lap,after,curSeat,kneesHeart);
			}else {
				return solveLeftMulti(before,lap,after,curSeat,kneesHeart);
			}
		}else if(afterMulti){
			return solveLeftMulti(after,curSeat,before,lap,kneesHeart);
		}else {
			return solveSingle(before,lap,after,curSeat,kneesHeart);
		}
	}
	
	/**
	 * Same dispatch for whole shapes, always using part 0 and looking up the pair with
	 * findContactWith.
	 */
	public static WheelContact solveBest(Vehicle before,Vehicle after) {
		WheelContact kneesHeart = before.findContactWith(after);
		if(kneesHeart!=null) {
			if(kneesHeart.dirty) {
				return null;
			}
		}
		if(before.surface.vertices.length > 1) {
			if(after.surface.vertices.length > 1) {
				return solveBothMulti(before,0,after,0,kneesHeart);
			}else {
				return solveLeftMulti(before,0,after,0,kneesHeart);
			}
		}else if(after.surface.vertices.length > 1){
			return solveLeftMulti(after,0,before,0,kneesHeart);
		}else{
			return solveSingle(before,0,after,0,kneesHeart);
		}
	}
	
	/**
	 * Solves part lap of a vehicle against edge curSeat of the sweep line, using that edge's end
	 * points and weight, with the line's context as the other body.
	 */
	protected static WheelContact solveAgainst(Vehicle before,int lap,SweepLine map,int curSeat) {
		WheelContact kneesHeart = map.findIntersection(before, lap, curSeat);
		
		if(kneesHeart!=null) {
			if(kneesHeart.dirty) return null;
		}
		
		boolean beforeMulti;
		if(before.surface instanceof CompoundShape) {
			beforeMulti = ((CompoundShape)before.surface).parts[lap].vertices.length > 1;
		}
		else {
			beforeMulti = before.surface.vertices.length > 1;
		}
		
		WheelContact kaLTA;
				
		if(beforeMulti) {
			kaLTA = solvePairLeft(before,lap,map.getContext(),curSeat,map.leftPoints[curSeat],
					map.rightPoints[curSeat],map.weights[curSeat],
					kneesHeart);
		}else {
			kaLTA = solvePair(before,lap,map.getContext(),curSeat,map.leftPoints[curSeat],
					map.rightPoints[curSeat],map.weights[curSeat],
					kneesHeart);
		}
		
		// A contact other than the one found earlier is registered with the line.
		if(kaLTA!=kneesHeart) {
			map.addIntersection(kaLTA);
		}
		
		// When no contact remains, the dirty flag of the earlier contact is cleared.
		if(kaLTA == null){
			if(kneesHeart != null) {
				kneesHeart.dirty = false;
			}
			return kaLTA;
		}
		
		return kaLTA;
		
	}
	
	/**
	 * Same as solveAgainst, but for a whole vehicle using part 0.
	 */
	protected static WheelContact solveAgainstSelf(Vehicle before,SweepLine map,int curSeat) {
		WheelContact kneesHeart = map.findIntersection(before, 0, curSeat);
		
		if(kneesHeart!=null) {
			if(kneesHeart.dirty) return null;
		}
		
		boolean beforeMulti = before.surface.vertices.length > 1;
		
		WheelContact kaLTA;
				
		if(beforeMulti) {
			kaLTA = solvePairLeft(before,0,map.getContext(),curSeat,map.leftPoints[curSeat],
					map.rightPoints[curSeat],map.weights[curSeat],
					kneesHeart);
		}else {
			kaLTA = solvePair(before,0,map.getContext(),curSeat,map.leftPoints[curSeat],
					map.rightPoints[curSeat],map.weights[curSeat],
					kneesHeart);
		}
		
		if(kaLTA!=kneesHeart) {
			map.addIntersection(kaLTA);
		}
		
		if(kaLTA == null){
			if(kneesHeart != null) {
				kneesHeart.dirty = false;
			}
			return kaLTA;
		}
		
		return kaLTA;
		
	}
	
	/**
	 * Returns the push-out vector for the point (x, y) inside a vehicle, or null when the point is
	 * outside.
	 */
	protected static Point projectOffset(Vehicle before,int x,int y) {
		
	    if(before.surface.vertices.length > 1) {
		
	    	Point[] beforeVector = before.getWorldPoints();
			Point[] beforeVertices = before.getWheelPoints();
			
			firstNormals = before.transformedPoints;
			secondNormals = zeroNormals;
	
			reflrdA.setXY(x,y);
			
			cycle = Integer.MIN_VALUE;
			
			for(int evA=0;evA<beforeVertices.length;evA++) {
				
				// A zero radius and index 0 of zeroNormals make the point a bare probe with no
				// slack of its own.
				long gla = penetrationBetweenSingle(beforeVector,0,beforeVector.length,reflrdA, 
						0,0, beforeVertices[evA]);
				
				// Any negative result, including the Integer.MIN_VALUE separation result, means
				// the point is outside.
				if(gla < 0) return null;
				
				if(gla < cycle || cycle == Integer.MIN_VALUE) {
					refrdB.set(beforeVertices[evA]);
					cycle = (int) gla;	
				}
				
			}
			
			alpha.set(before.toWorld(before.surface.centroid));
			delta.setDifference(reflrdA, alpha);
			
			// The axis is turned to point from (x, y) towards the centroid, then scaled by cycle,
			// the shallowest depth; for example, depths of 50 and 20 scale it by 20.
			long grr = ((long)refrdB.x*delta.x+(long)refrdB.y*delta.y)>>12;
			if(grr > 0) {
				refrdB.negate(-1);
			}
	
			refrdB.scale((long)cycle);
			// The returned point is the shared refrdB, which the next call overwrites.
			return refrdB;

		}else {
			
			// Ball case: scratch runs from the point to the centre and is returned unnormalised
			// when the point lies within the radius. A point exactly at the centre gives null.
			scratch.x = before.position.x;
			scratch.y = before.position.y;
			scratch.x -= x;
			scratch.y -= y;
			
			int potential = scratch.length();
			if(potential - before.surface.maxRadius <= 0 && potential != 0) return scratch;
			
			return null;
		}
		
	}
	
	/**
	 * Tests the move from (x0, y0) to (x1, y1) against edge evA of the line. It returns the edge's
	 * unit normal scaled by the start's signed distance from the edge, or null.
	 */
	protected static Point intersectPoint(SweepLine lineShift,int evA,
			int x0, int y0, int x1, int y1) {
		
		refs[0] = lineShift.leftPoints[evA]; refs[1] = lineShift.rightPoints[evA];
		ref.set(refs[1]); ref.subtract(refs[0]); ref.normalize();
		ref.rotate90();
		
		reflrdA.setXY(x0,y0);
		alpha.setXY(x1,y1);
		
		cycle = Integer.MIN_VALUE;
		
		// Cross products with the normal give coordinates along the edge, and the start's
		// coordinate is subtracted from both end points' coordinates.
		long ssp = ((long)ref.x*reflrdA.y-(long)ref.y*reflrdA.x)>>12;
		
		long ss0 = ((long)ref.x*refs[0].y-(long)ref.y*refs[0].x)>>12; 
		long ss1 = ((long)ref.x*refs[1].y-(long)ref.y*refs[1].x)>>12;
		
	    ss0 -= ssp; ss1 -= ssp;
	    
	    // the edge end points must lie on opposite sides of the start point
	    if(!(ss0 > 0 && ss1 < 0) && !(ss0 < 0 && ss1 > 0)) {
	    	return null;
	    }else {
	    	
	    	// These are the normal distances of the start and end from the edge line. The start
	    	// must lie on one side and the end more than 32 past the other: 100 and -50 pass, but
	    	// 100 and -20 do not.
	    	long z0 = ((long)ref.x*refs[0].x+(long)ref.y*refs[0].y)>>12;
	    	
	    	long pp0 = ((long)ref.x*reflrdA.x+(long)ref.y*reflrdA.y)>>12;
	    	pp0 -= z0;
	    	
	    	long pp1 = ((long)ref.x*alpha.x+(long)ref.y*alpha.y)>>12;
	    	pp1 -= z0;
	    	
	    	if(!(pp0 > 0 && pp1 < -32) && !(pp0 < 0 && pp1 > 32)) {
	    		return null;
	    	}else {
	    		ref.scale(pp0);
	    		// The returned point is the shared ref, which the next call overwrites.
	    		return ref;
	    	}
	    	
	    }
		
	}

}
