/*
 * Provides one shared ValueEncoder for the clientMetrics field. Its encode method first passes the
 * object to DefinitionFactory.verify and then throws.
 */
package unnamed;

public final class ClientMetricsEncoder implements ValueEncoder {
    public static final ClientMetricsEncoder INSTANCE = new ClientMetricsEncoder();

    static {
        // Runs once on class load, before INSTANCE is first used.
        FieldDescriptors.of("clientMetrics");
    }

    @Override
    public final void encode(Object object, Object dataEncoderContext) {
        DefinitionFactory.verify(object);
        EncoderContext ctx = (EncoderContext) dataEncoderContext;
        // Encoding always fails with a NullPointerException.
        throw null;
    }
}
