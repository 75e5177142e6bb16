/*
 * Wraps one Bundle for Parcel transport, written as field 1 inside a header and rebuilt through
 * the shared CREATOR factory.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Arbitrary Bundle wrapper providing {@link Parcelable} implementation.
 *
 * Parcel structure:
 * - Bundle
 */
public final class BundleParcelable extends BaseParcelable {

	public final Bundle bundle;

	public BundleParcelable(Bundle bundle) {
		this.bundle = bundle;

	}

	@Override
	public final void writeToParcel(Parcel parcel, int flags) {
		// endHeader needs this returned position, so every field write goes between the two calls.
		int sizePosition = ParcelWriter.beginHeader(parcel, 20293);
		ParcelWriter.writeBundle(parcel, 1, bundle);
		ParcelWriter.endHeader(parcel, sizePosition);
	}

	public static final Parcelable.Creator<BundleParcelable> CREATOR = new ParcelableCreatorFactory(11);
}
