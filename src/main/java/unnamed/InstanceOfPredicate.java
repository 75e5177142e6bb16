/*
 * Shared single-argument predicate that returns Boolean true only when the given DeclarationNode
 * is a ClassNode.
 */
package unnamed;

public final class InstanceOfPredicate extends LambdaBase implements OneArgFunction {
   public static final InstanceOfPredicate INSTANCE = new InstanceOfPredicate(1);

   public InstanceOfPredicate(int arity) {
      super(arity);
   }

   @Override
   public final Object invoke(Object value) {
      DeclarationNode node = (DeclarationNode)value;
      // A null argument is rejected here, before the type test.
      ParamChecks.checkNotNull(node, "it");
      return node instanceof ClassNode;
   }
}
