/*
 * Decodes a banner target whose type discriminator is "issue", with optional data that
 * issueIdentifier turns into an IssueIdentifier from its title and issue.
 */
package se.synenia.prenly.domain.model.startpage.banner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import se.synenia.prenly.domain.model.IssueIdentifier

@Serializable
@SerialName(BannerTargetIssue.COMPONENT_NAME)
data class BannerTargetIssue(
    @SerialName("data") val data: BannerTargetIssueData? = null,
) : BannerTarget {

    override val targetName: String get() = COMPONENT_NAME

    /**
     * Requires data to be set: it is null by default when "data" is absent, and then this getter
     * throws.
     */
    val issueIdentifier: IssueIdentifier
        get() = data!!.run {
            IssueIdentifier(title, issue)
        }

    companion object {
        const val COMPONENT_NAME = "issue"
    }
}
