/*
 * Tree-node contract pairing child add, remove and move with can-checks, plus leaf status and root
 * lookup.
 */
package unnamed;

public interface TreeNode
{
    public boolean isLeaf();

    public void addChild(ChildNode child);

    public void removeChild(ChildNode child);

    public boolean canAddChild(ChildNode child);

    public boolean canRemoveChild(ChildNode child);

    public boolean canMoveChild(ChildNode child);

    public TreeNode getRoot();
}
