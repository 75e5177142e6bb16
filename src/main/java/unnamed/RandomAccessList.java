/*
 * Read-only list base marked RandomAccess, so generic code may favour index loops; no members.
 */
package unnamed;

import java.util.RandomAccess;

public abstract class RandomAccessList extends BaseReadOnlyList implements RandomAccess, ReadOnlyList
{
}
