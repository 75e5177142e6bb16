/*
 * Forwards a StaticLayout.Builder and flag to StaticLayoutHelper.setUseLineSpacingFromFallbacks;
 * keeps no state.
 */
package unnamed;

import android.text.StaticLayout;

import org.jetbrains.annotations.NotNull;

public abstract class StaticLayoutBuilderKt {

    @DoNotInline
    public static final void configureBuilder(@NotNull StaticLayout.Builder builder, boolean z) {
        StaticLayoutHelper.setUseLineSpacingFromFallbacks(builder, z);
    }
}
