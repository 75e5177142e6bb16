/*
 * Holds one shared QualifiedName for the experimental coroutines Continuation class.
 */
package unnamed;

public abstract class ContinuationClassIds {
   public static final QualifiedName CONTINUATION_CLASS_ID;

   static {
      CONTINUATION_CLASS_ID = new QualifiedName("kotlin.coroutines.experimental.Continuation");
   }
}
