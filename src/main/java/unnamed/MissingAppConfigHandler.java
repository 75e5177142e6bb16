package unnamed;

/**
 * Interface for classes which handle missing appconfig.
 */
public interface MissingAppConfigHandler {

  /** Handles a missing appconfig. */
  void handleMissingAppConfig();
}
