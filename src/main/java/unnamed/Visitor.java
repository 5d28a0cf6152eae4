/*
 * Single callback interface that receives a Rule.
 */
package unnamed;

public interface Visitor {
    void accept(Rule rule);
}
