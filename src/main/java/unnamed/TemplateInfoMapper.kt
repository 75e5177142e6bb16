/*
 * Turns each template in the answer, in order, into a TemplateInfo that also carries the title id
 * of the issue given at construction; since it holds that identifier, each issue gets its own
 * mapper, and each call returns a new mutable list.
 */
package unnamed

import io.reactivex.rxjava3.functions.Function
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.TemplateInfo
import se.synenia.prenlyapi.api.model.TemplateResponseTO

/** The page templates of the issue's title. */
class TemplateInfoMapper(private val identifier: IssueIdentifier) : Function<TemplateResponseTO, MutableList<TemplateInfo>> {
    override fun apply(response: TemplateResponseTO): MutableList<TemplateInfo> =
        response.templates.mapTo(mutableListOf()) { TemplateInfo(identifier.titleId, it.name, it.template) }
}
