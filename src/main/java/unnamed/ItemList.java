/*
 * A list type that also exposes its items, a summary, single items and a listener.
 */
package unnamed;

import java.util.List;

public interface ItemList extends List {

    List getItems();

    ListSummary getSummary();

    ItemData getItem(int index);

    void setListener(ItemListener listener);
}
