/*
 * Holds one path step: a kind code with two coordinates, one coordinate or none, plus an extra
 * value.
 */
package unnamed;

public final class PathCommand {
    public int pointX;
    public int pointY;
    public int extra;
    public int kind;

    /**
     * Kinds 1 to 3 store x and y, kinds 4 to 6 store only x, and any other kind leaves both at
     * zero; extra is always stored.
     */
    protected PathCommand(int type, int px, int py, int val) {
        this.kind = type;
        switch(type) {
            case 1:
            case 2:
            case 3:
                this.pointX = px;
                this.pointY = py;
                break;
            case 4:
            case 5:
            case 6:
                this.pointX = px;
        }

        this.extra = val;
    }

    PathCommand(PathCommand original) {
        this.kind = original.kind;
        this.pointX = original.pointX;
        this.pointY = original.pointY;
        this.extra = original.extra;
    }
}
