/*
 * Creates sessions from a context and config, and offers a reset call.
 */
package unnamed;

public interface ValueFactory {
   Session createSession(SessionContext context, SessionConfig config);

   void reset();
}
