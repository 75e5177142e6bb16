/*
 * Adds nothing to the platform DataSetObservable; subclasses inherit its observer handling.
 */
package unnamed;

import android.database.DataSetObservable;

public abstract class ObservableDataSet extends DataSetObservable {
}
