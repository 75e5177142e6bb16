/*
 * Extends Node with childAt, which returns the child Node at a given index.
 */
package unnamed;

public interface NodeFactory extends Node {
    Node childAt(int index);
}
