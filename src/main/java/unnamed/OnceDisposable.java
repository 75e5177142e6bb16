/*
 * Disposable handle that uses its own AtomicBoolean value as the disposed flag and removes itself
 * from the owning subject when disposed.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

public final class OnceDisposable extends AtomicBoolean implements DisposableResource {
   public final EventObserver subscription;
   public final EventSubject owner;

   public OnceDisposable(EventObserver subscription, EventSubject owner) {
      this.subscription = subscription;
      this.owner = owner;
   }

   @Override
   public final void dispose() {
      // compareAndSet lets only the first of any repeated or concurrent dispose calls remove this
      // from the owner.
      if (this.compareAndSet(false, true)) {
         this.owner.remove(this);
      }

   }

   @Override
   public final boolean isDisposed() {
      return this.get();
   }
}
