/*
 * One-argument function returning its ViewEvent argument unchanged; null fails the non-null check,
 * and other types fail the cast.
 */
package unnamed;

public final class IdentityFunction extends FunctionBase implements Function {

	public static final IdentityFunction identity = new IdentityFunction(1);

	public IdentityFunction(int arity) {
		super(arity);

	}

	@Override
	public final Object invoke(Object o) {
		ViewEvent it = (ViewEvent) o;
		Intrinsics.checkNotNullParameter(it, "it");
		return it;
	}

}
