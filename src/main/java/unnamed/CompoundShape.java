/*
 * Merges several already loaded Polygon parts into one polygon whose vertex array is the parts'
 * vertices laid end to end. read takes part indices from the stream and looks each one up in the
 * shared shape list. It then builds the compound, which shifts each part's neighbor pairs by where
 * that part's vertices start and records where each part's edges begin. The compound's scale is
 * the sum of the part scales.
 */
package unnamed;

import java.util.Vector;

public final class CompoundShape extends Polygon {
    protected int[] cumulativeCounts;
    protected Polygon[] parts;
    protected int[] segmentOffsets;

    private CompoundShape(Vector shapes) {
        this.parts = new Polygon[shapes.size()];
        // Both tables get one extra slot, so entry i+1 minus entry i is part i's count: parts of 4
        // and 3 vertices give offsets 0, 4, 7.
        this.segmentOffsets = new int[shapes.size() + 1];
        this.cumulativeCounts = new int[shapes.size() + 1];
        int vcount = 0;
        int scales = 0;

        for(int i = 0; i < shapes.size(); ++i) {
            this.parts[i] = (Polygon)shapes.elementAt(i);
            this.segmentOffsets[i] = vcount;
            vcount += this.parts[i].vertices.length;
            scales += this.parts[i].scale;
        }

        this.segmentOffsets[shapes.size()] = vcount;
        this.vertices = new Point[vcount];
        int idx = 0;

        for(int i = 0; i < shapes.size(); ++i) {
            for(int j = 0; j < this.parts[i].vertices.length; ++j) {
                this.vertices[idx++] = this.parts[i].vertices[j];
            }
        }

        this.buildNeighborTable();
        // Each part keeps its own edges, so no edge joins one part's last vertex to the next
        // part's first; cumulativeCounts[i] is where part i's normals start.
        int edges = 0;

        for(int i = 0; i < this.parts.length; ++i) {
            this.cumulativeCounts[i] = edges;

            for(int k = 0; k < this.parts[i].neighborCount; ++k) {
                // neighbors holds two entries per edge, so part i's pairs start at edges*2, and
                // each index gains segmentOffsets[i] to point into the merged vertex array.
                this.neighbors[(edges << 1) + k] = this.parts[i].neighbors[k] + this.segmentOffsets[i];
            }

            edges += this.parts[i].neighborCount >> 1;
        }

        this.cumulativeCounts[this.parts.length] = edges;
        this.neighborCount = edges << 1;
        // Slots past the copied pairs are marked -1.
        java.util.Arrays.fill(this.neighbors, this.neighborCount, this.neighbors.length, -1);
        this.setScale(scales);
    }

    public static CompoundShape read(ResourceReader dis, Context ctx, Vector allShapes) {
        int numParts = dis.readByte();
        Vector parts = new Vector();

        for(int i = 0; i < numParts; ++i) {
            // Each byte indexes allShapes directly, so the same shape may appear more than once as
            // a part.
            parts.addElement(allShapes.elementAt(dis.readByte()));
        }

        CompoundShape cp = new CompoundShape(parts);
        // the trailing string is read and discarded
        dis.readString();
        return cp;
    }

    public final int getPartCount() {
        return this.parts.length;
    }
}
