/*
 * Callback contract for page-change notifications, which carry a page index, and for dismissal.
 */
package unnamed;

public interface SelectionListener {
    void onPageChanged(int page);
    void onDismiss();
}
