/*
 * Groups a focus transaction: a callback vector, a dirty flag and an insertion-ordered map from
 * nodes to pending focus states. Cancel runs each callback and then clears all three. Commit
 * writes each node's pending state, found through that node's owner, onto the node and then clears
 * all three without running callbacks.
 */
package unnamed;

import java.util.Iterator;
import java.util.LinkedHashMap;

public final class FocusTransaction {
   public final CallbackVector callbacks = new CallbackVector(new ActionCallback[16]);
   public boolean dirty;
   public final LinkedHashMap pendingNodes = new LinkedHashMap();

   // Invokes every registered callback, then drops all pending node states.
   public static final void cancelTransaction(FocusTransaction transaction) {
      CallbackVector callbacks = transaction.callbacks;
      int size = callbacks.size;
      // The size check keeps the do-while from reading slot 0 of an empty vector; array slots at
      // or beyond size are never read.
      if (size > 0) {
         Object[] content = callbacks.content;
         int index = 0;

         do {
            ((ActionCallback)content[index]).invoke();
            ++index;
         } while(index < size);
      }

      callbacks.clear();
      transaction.pendingNodes.clear();
      transaction.dirty = false;
   }

   // Copies each pending state from the owner's transaction onto its node.
   public static final void commitTransaction(FocusTransaction transaction) {
      LinkedHashMap pendingNodes = transaction.pendingNodes;
      // LinkedHashMap iterates in insertion order, so nodes receive their states in the order they
      // were first added.
      Iterator iterator = pendingNodes.keySet().iterator();

      while(iterator.hasNext()) {
         FocusNode node = (FocusNode)iterator.next();
         FocusStateValue state = (FocusStateValue)((FocusOwnerHost)NodeOwners.requireOwner(node).getFocusOwner()).transactionManager.pendingNodes.get(node);
         // A missing state throws mid-loop, leaving earlier nodes already updated and the
         // callbacks, map and dirty flag not cleared.
         if (state == null) {
            throw new IllegalStateException("committing a node that was not updated in the current transaction".toString());
         }

         node.focusState = state;
      }

      // Commit drops the callbacks without invoking them; only cancel invokes them.
      transaction.callbacks.clear();
      pendingNodes.clear();
      transaction.dirty = false;
   }
}
