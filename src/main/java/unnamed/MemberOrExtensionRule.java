/*
 * Singleton rule that accepts a function only when it has a dispatch receiver, an extension
 * receiver or both; its failure message goes to EnumTargetBase together with 0 and 0.
 */
package unnamed;

public final class MemberOrExtensionRule extends EnumTargetBase {
    public static final MemberOrExtensionRule INSTANCE = new MemberOrExtensionRule("must be a member or an extension function", 0, 0);

    @Override
    public final boolean check(CallableFunction functionDescriptor) {
        RuntimeChecks.checkParameterNotNull(functionDescriptor, "functionDescriptor");
        // A top-level function with neither receiver returns false.
        return (functionDescriptor.getDispatchReceiver() != null) || (functionDescriptor.getExtensionReceiver() != null);
    }

    public MemberOrExtensionRule(String str, int i, int i1) {
        super(str, i, i1);
    }
}
