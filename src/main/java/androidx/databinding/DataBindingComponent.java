package androidx.databinding;

/**
 * What the data-binding compiler writes for an app: the component interface with one getter per
 * binding-adapter class that has instance methods. The app has none, so it is empty.
 */
public interface DataBindingComponent {
}
