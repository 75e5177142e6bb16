/*
 * An IOException subtype that adds no message or fields.
 */
package unnamed;

import java.io.IOException;

public final class TransferException extends IOException {
}
