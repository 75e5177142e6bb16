/*
 * Ends the owner's grace period and then runs its fragment collection, in that order.
 */
package unnamed;

public final class FragmentGcRunnable implements Runnable {
    public final cj2 owner;

    public FragmentGcRunnable(cj2 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.mIsInGracePeriod = false;
        this.owner.gcFragments();
    }
}
