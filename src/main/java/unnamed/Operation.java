/*
 * Interface of five operations taking long values, a Vehicle or a Vehicle array.
 */
package unnamed;

public interface Operation {
    boolean test(long value);

    boolean visit(Vehicle vehicle);

    Operation split(Vehicle[] vehicles);

    int depth();

    void transform(long value);
}
