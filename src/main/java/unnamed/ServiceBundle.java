/*
 * Builds five ky1 holders that each pair the same owner with a different adapter, and passes that
 * owner to the superclass as well.
 */
package unnamed;

public final class ServiceBundle extends hl7 implements ui5 {
    public final ky1 sessionStore;
    public final ky1 eventLog;
    public final ky1 timerState;
    public final ky1 pageState;
    public final ky1 rateLimiter;

    /**
     * Each adapter goes to exactly one holder, in parameter order.
     */
    public ServiceBundle(ze owner, zs5 sessionAdapter, pk7 eventAdapter, cc7 timerAdapter, gi8 pageAdapter, y27 rateAdapter) {
        super(owner);
        this.sessionStore = new ky1(owner, sessionAdapter);
        this.eventLog = new ky1(owner, eventAdapter);
        this.timerState = new ky1(owner, timerAdapter);
        this.pageState = new ky1(owner, pageAdapter);
        this.rateLimiter = new ky1(owner, rateAdapter);
    }
}
