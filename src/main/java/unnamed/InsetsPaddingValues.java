/*
 * Exposes an insets provider as padding values: each side asks the provider for its raw inset
 * using the stored density, then converts that number through the same density's toDp. Left and
 * right also pass the layout direction to the provider, which lets it choose which edge applies.
 */
package unnamed;

public final class InsetsPaddingValues implements PaddingValues {
    public final InsetsProvider insets;
    public final DensityScale density;

    public InsetsPaddingValues(InsetsProvider insetsProvider, DensityValues densityValues) {
        this.insets = insetsProvider;
        this.density = densityValues;
    }

    @Override
    public final float calculateTop() {
        return this.density.toDp(this.insets.getTop(this.density));
    }

    @Override
    public final float calculateRight(LayoutDirection layoutDirection) {
        return this.density.toDp(this.insets.getRight(this.density, layoutDirection));
    }

    @Override
    public final float calculateLeft(LayoutDirection layoutDirection) {
        return this.density.toDp(this.insets.getLeft(this.density, layoutDirection));
    }

    @Override
    public final float calculateBottom() {
        return this.density.toDp(this.insets.getBottom(this.density));
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InsetsPaddingValues)) {
            return false;
        }
        InsetsPaddingValues insetsPaddingValues = (InsetsPaddingValues) obj;
        // Equality covers both the provider and the density, matching hashCode, which combines the
        // same two fields as insets hash × 31 + density hash.
        return Intrinsics.areEqual(this.insets, insetsPaddingValues.insets) && Intrinsics.areEqual(this.density, insetsPaddingValues.density);
    }

    @Override
    public final int hashCode() {
        return this.density.hashCode() + (this.insets.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "InsetsPaddingValues(insets=" + this.insets + ", density=" + this.density + ')';
    }
}
