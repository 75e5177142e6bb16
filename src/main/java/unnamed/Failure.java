/*
 * Result that carries a throwable; the shared failure instance carries null.
 */
package unnamed;

public final class Failure extends ResultBase {

    public Failure(Throwable throwable) {
        super(throwable);
    }

    public static final Failure failure = new Failure(null);

}
