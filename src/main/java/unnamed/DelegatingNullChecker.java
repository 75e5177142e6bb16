/*
 * FailureScope that forwards raise and bind to a delegate and adds helpers for unwrapping options
 * and rejecting null.
 */
package unnamed;

public final class DelegatingNullChecker implements FailureScope {
    public final FailureScope delegate;

    public DelegatingNullChecker(DefaultFailureScope defaultFailureScope) {
        this.delegate = defaultFailureScope;
    }

    public final void forwardVoid(Void value) {
        this.delegate.raise(value);
    }

    public final Object unwrapResult(OptionValue optionValue) {
        NullChecks.checkParameter(optionValue, "<this>");
        if (optionValue instanceof EmptyOption) {
            // The delegate's raise runs first; the TaggedException is thrown afterwards so that
            // execution never continues past an empty option.
            this.delegate.raise(null);
            throw new TaggedException(10, 0);
        }
        // Only EmptyOption and PresentOption are handled; any other OptionValue subtype gets a
        // TaggedException with tag 11.
        if (!(optionValue instanceof PresentOption)) {
            throw new TaggedException(11, 0);
        }
        return ((PresentOption) optionValue).value;
    }

    public final void requireNonNull(Object obj) {
        if (obj == null) {
            this.delegate.raise(null);
            throw new TaggedException(10, 0);
        }
    }

    @Override
    public final Void raise(Object obj) {
        // The argument is cast to Void before it is forwarded, and null is always returned.
        forwardVoid((Void) obj);
        return null;
    }

    @Override
    public final Object bind(EffectResult effectResult) {
        NullChecks.checkParameter(effectResult, "<this>");
        return this.delegate.bind(effectResult);
    }
}
