/*
 * Holds one integer id constant, glide_custom_view_target_tag, for use by other code.
 */
package unnamed;

public abstract class ViewTagIds {
    public static final int glide_custom_view_target_tag = 2131427809;
}
