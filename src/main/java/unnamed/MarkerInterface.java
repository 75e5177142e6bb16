/*
 * Declares no members of its own and only extends BaseContract.
 */
package unnamed;

public interface MarkerInterface extends BaseContract {
}
