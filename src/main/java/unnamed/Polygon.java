package unnamed;

/**
 * Convex polygon (or circle) used as a rigid body in the simulation.
 *
 * <p>At most 12 vertices are accepted.
 * Vertices are transformed into the output buffer passed to {@link #translate}.
 */

public class Polygon {

	/** Edge table: pairs of {@code (vertex, previous vertex)} indices, padded with -1. */
	int[] neighbors;
	int neighborCount = 0;

	/** Bounding radius of the polygon (fixed point). */
	int maxRadius;

	/** Largest projection range on any edge normal. */
	int extentMax;

	/** Polygon area from cross products. */
	private long area;

	/** Scale factor (4096 = 1.0). */
	int scale;

	/** 68719476736 / scale, at least 1. */
	long invScale;

	/** Moment of inertia. */
	long inertia;

	/** Inverse inertia. */
	long invInertia;

	/** Selected index (-1 = none). */
	int selectedIndex;

	/** Bounding radius, integer part. */
	private int maxRadiusBits;

	/** Smallest projection range on any edge normal. */
	private int secondaryExtent;

	/** Centroid of the polygon, computed with the mass. */
	protected Point centroid;

	/** Elasticity read from the stream. */
	protected int elasticity;

	/** Friction read from the stream (default 1024). */
	protected int friction;

	/** Vertex array; left null when more than 12 vertices are given. */
	protected Point[] vertices;

	protected Polygon() {
		elasticity     = 0;
		friction       = 1024;
		scale          = 4096;
		// 68719476736 / 4096 = 16777216, the inverse of the default scale.
		invScale       = 16777216L;
		inertia        = scale;
		invInertia     = 16777216L;
		selectedIndex  = -1;
		centroid       = new Point();
	}

	/**
	 * Takes up to 12 vertices, builds the edge table and computes mass.
	 * @param initialVertices vertex array
	 */
	public Polygon(Point[] initialVertices) {
		elasticity = 0;
		friction = 1024;
		scale = 4096;
		invScale = 16777216L;
		inertia = scale;
		invInertia = 16777216L;
		selectedIndex = -1;
		centroid = new Point();
		// With more than 12 vertices nothing is stored, so vertices stays null and no edge table
		// or mass is built.
		if (initialVertices.length <= 12) {
			vertices = initialVertices;
			buildNeighborTable();
			setScale(4096);
		}
	}

	/**
	 * Deserialises a Polygon from the stream.
	 *
	 * @param reader   binary stream reader
	 * @param visitor  unused
	 */
	public static Polygon read(ResourceReader reader, Context visitor) {
		int version = reader.getHeader();
		// Streams of version 512 or lower carry one extra leading byte, which is read and
		// discarded.
		boolean hasExtraByte = version <= 512;
		if (hasExtraByte)
			reader.readByte();
		int vertexCount = reader.readByte();
		Point[] vertexArray = new Point[vertexCount];
		for (int i = 0; i < vertexCount; i++)
			vertexArray[i] = reader.readPoint();
		Polygon polygon = new Polygon(vertexArray);
		polygon.elasticity    = reader.readCountInt();
		polygon.friction      = reader.readCountInt();
		// Scale is read only from version 1280 on; older streams keep 4096.
		if (version >= 1280)
			polygon.setScale(reader.readCountInt());
		if (reader.getHeader() > 1536)
			reader.readString();
		return polygon;
	}

	/**
	 * Recomputes area, centroid, and inertia from the current vertex array.
	 * Called at init and whenever scale changes.
	 */
	private void recomputeMass() {
		area = 0L;
		inertia = 0L;

		// A single vertex is a circle of radius maxRadius, so buildNeighborTable must set
		// maxRadius before this runs.
		if (vertices.length == 1) {
			// circle: area = π·r²
			area = (52707178L * ((int)(((long) maxRadius * (long) maxRadius) >> 24)) >> 12);
			inertia = ((int)(((long) (scale / 2) * (long) maxRadius * (long) maxRadius) >> 24));
		} else if (vertices.length > 2) {
			for (int i = 0; i < vertices.length; i++) {
				Point vNext = vertices[i];
				Point vPrev = vertices[i + 1 >= vertices.length ? 0 : i + 1];
				// Signed doubled triangle area of the edge with the origin; its sign follows the
				// vertex winding.
				long cross = ((long) vPrev.x * (long) vNext.y - (long) vPrev.y * (long) vNext.x) >> 12;
				area += cross / 2L;
				inertia += cross * (
						(long) (int)(((long) vNext.x * vNext.x + (long) vNext.x * vPrev.x + (long) vPrev.x * vPrev.x) / 12L >> 12) +
						(int)(((long) vNext.y * vNext.y + (long) vNext.y * vPrev.y + (long) vPrev.y * vPrev.y) / 12L >> 12)
				) >> 12;
			}
			// Divides by area to get inertia per unit area, then multiplies by scale as the mass.
			// A zero area is left to the fallback in setScale.
			if (area != 0L)
				inertia = scale * ((inertia << 12) / area) >> 12;
		}

		if (area > 0L) {
			long x = 0L;
			long y = 0L;

			// j trails i and starts at the last vertex, so the closing edge is included.
			int j = vertices.length - 1;
			for (int i = 0; i < vertices.length; i++) {
				long cross = ((long) vertices[i].x * (long) vertices[j].y - (long) vertices[i].y * (long) vertices[j].x) >> 12;
				x += ((vertices[i].x + vertices[j].x) * cross) >> 12;
				y += ((vertices[j].y + vertices[i].y) * cross) >> 12;
				j = i;
			}

			// Centroid is the sum of (xi + xj)·cross over 6·area; the shift by 12 keeps the
			// fixed-point scale.
			centroid.setXY((int) ((x << 12) / (area * 6L)), (int) ((y << 12) / (area * 6L)));
		} else {
			centroid.setXY(0, 0);
		}

		// Parallel axis term: adds mass times the squared centroid distance, so inertia is about
		// the body origin.
		inertia += ((long) scale * centroid.lengthSquared()) >> 12;
		// Zero inertia gets the largest int as inverse instead of a division by zero.
		if (inertia == 0L)
			invInertia = Integer.MAX_VALUE;
		else
			invInertia = 68719476736L / inertia;
	}

	/** Returns the selected index, or -1. */
	public final int getSelectedIndex() {
		return selectedIndex;
	}


	/**
	 * Applies rotation + translation to every vertex and writes into {@code out}.
	 * @param offset translation
	 * @param rotation rotation matrix
	 * @param out output buffer; written only if at least as long as the vertex array
	 */
	protected final void translate(Point offset, Matrix2 rotation, Point[] out) {
		// A shorter buffer is left untouched without notice.
		if (out.length >= vertices.length)
			for (int i = 0; i < vertices.length; i++) {
				rotation.transformInto(vertices[i], out[i]);
				out[i].x += offset.x;
				out[i].y += offset.y;
			}
	}

	/**
	 * Sets the elasticity to 40; the argument is ignored.
	 *
	 * @param limit ignored
	 */
	public final void setSpeedLimit(int limit) {
		elasticity = 40;
	}


	/**
	 * Applies a new scale factor and recomputes mass.
	 *
	 * @param newScale fixed-point scale (4096 = no scale)
	 */
	public final void setScale(int newScale) {
		// with zero area, fixed fallback values are used and the scale is kept
		if (area == 0L) {
			inertia = 16777217L;
			invScale = 1L;
			invInertia = 1L;
		} else {
			scale = newScale;
			// For example, scale 8192 gives invScale 8388608; the result is kept at least 1.
			invScale = 68719476736L / scale;
			if (invScale == 0L) invScale = 1L;
			recomputeMass();
		}
	}

	/**
	 * Builds the edge table, the bounding radius, the mass and the projection extents.
	 */
	protected final void buildNeighborTable() {
		if (vertices.length == 1) {
			neighbors = new int[0];
			neighborCount = 0;
		} else {
			// Two ints per edge: the vertex and its previous vertex.
			neighbors = new int[vertices.length << 1];
			java.util.Vector edges = new java.util.Vector();
			int vPrev = vertices.length - 1;

			for (int i = 0; i < vertices.length; i++) {
				Point edge = new Point(vertices[i]);
				edge.subtract(vertices[vPrev]);
				edge.normalize();

				int m = 0;
				for (; m < edges.size(); m++) {
					Point existing = (Point) edges.elementAt(m);
					if (Math.abs((long) edge.x * (long) existing.x + (long) edge.y * (long) existing.y >> 12) > 4088L)
						break;
				}
				neighbors[edges.size() << 1] = i;
				neighbors[(edges.size() << 1) + 1] = vPrev;
				edges.addElement(edge);

				vPrev = i;
			}

			neighborCount = edges.size() << 1;
			for (int i = edges.size() << 1; i < neighbors.length; i++)
				neighbors[i] = -1;
		}

		maxRadiusBits = 0;
		for (int i = 0; i < vertices.length; i++) {
			Point v = vertices[i];
			int len2 = v.scaledLengthSquared();
			if (len2 > maxRadiusBits * maxRadiusBits)
				maxRadiusBits = v.length() >> 12;
		}

		// maxRadius keeps only whole units; the low 12 bits are zero.
		maxRadius = maxRadiusBits << 12;
		// Must follow the maxRadius update, because the circle case reads it.
		recomputeMass();
		// Both extents start at the diameter; a circle has no edges, so it keeps these values.
		extentMax = secondaryExtent = maxRadius << 1;

		// Stops at the first -1 padding entry.
		for (int m = 0; m < neighbors.length && neighbors[m] >= 0; m += 2) {
			Point edge = new Point(vertices[neighbors[m]]);
			edge.subtract(vertices[neighbors[m + 1]]);
			edge.normalize();

			// Cross product with the unit edge gives the projection on the edge normal; bias
			// tracks the minimum, extent the maximum.
			long bias = (long) vertices[0].x * (long) edge.y - (long) vertices[0].y * (long) edge.x >> 12;
			long extent = bias;

			for (int i = 1; i < vertices.length; i++) {
				long projection = (long) vertices[i].x * (long) edge.y - (long) vertices[i].y * (long) edge.x >> 12;
				if (projection < bias)
					bias = projection;
				else if (projection > extent)
					extent = projection;
			}

			if (extentMax < extent - bias)
				extentMax = (int)(extent - bias);
			if (secondaryExtent > extent - bias)
				secondaryExtent = (int)(extent - bias);
		}
	}
}
