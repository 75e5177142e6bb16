package se.synenia.media.reader.consentmanagement

import android.app.Application
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import se.synenia.prenly.domain.consentmanagement.Cmp
import se.synenia.prenly.domain.consentmanagement.FeatureByPurpose
import se.synenia.prenly.domain.consentmanagement.NoCmp
import se.synenia.prenly.domain.consentmanagement.PrenlyCmp

/** Consent for tests of the features that ask for it: allowAll lets every feature run, refuseAll none. */
object TestConsent {
    /**
     * With NoCmp nothing is asked and every feature may run.
     */
    val allowAll = NoCmp(FeatureByPurpose(), "allow")
    /**
     * Recognised only by equality, in matchesConfiguration and in the factory below.
     */
    val refuseAll = PrenlyCmp(FeatureByPurpose(), "refuse-all", PrenlyCmp.Config(PrenlyCmp.Config.Texts(emptyList()), 0, 0))

    private val refusing = object : ConsentManagementModule by NoCmpModule {
        override fun hasConsentFor(feature: Cmp.Feature, purposes: List<Cmp.Purpose>) = false
        // The holder keeps this module only while refuseAll is the configured CMP.
        override fun <C : Cmp?> matchesConfiguration(config: C) = config == refuseAll
    }

    /** Koin definitions the consent holder needs; call ConsentManagementModuleHolder.updateCmpModule after. */
    fun load(application: Application) = loadKoinModules(module {
        single<Application> { application }
        // The factory receives the CMP as a parameter: refuseAll gets the refusing module, and any
        // other CMP gets NoCmpModule.
        factory<ConsentManagementModule> { params -> if (params.getOrNull<Cmp>() == refuseAll) refusing else NoCmpModule }
    })
}
