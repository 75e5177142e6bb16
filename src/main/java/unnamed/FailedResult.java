/*
 * Result marker whose string form is the fixed text "Failed".
 */
package unnamed;

public class FailedResult {

	@Override
	public String toString() {
		return "Failed";
	}

}
