/*
 * Declares reading custom strings and saving custom content, each as a single String.
 */
package unnamed;

public interface CustomContentStore {
    String getCustomStrings();

    void saveCustomContent(String content);
}
