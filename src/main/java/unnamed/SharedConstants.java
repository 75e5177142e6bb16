/*
 * Shares three ValueKeys built once from DefaultSuppliers values, plus one DescriptorBuilder with
 * all four arguments null.
 */
package unnamed;

public abstract class SharedConstants {

    public static final ValueKey primaryKey = ValueKeys.of(DefaultSuppliers.PRIMARY);
    public static final ValueKey secondaryKey = ValueKeys.of(DefaultSuppliers.SECONDARY);
    public static final ValueKey tertiaryKey = ValueKeys.of(DefaultSuppliers.TERTIARY);
    public static final DescriptorBuilder emptyDescriptor =
        new DescriptorBuilder(null, null, null, null);
}
