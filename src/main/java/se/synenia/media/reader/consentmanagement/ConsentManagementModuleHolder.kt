/*
 * Global entry point for consent management. It starts with a module taken from Koin without
 * parameters and a checker that has empty feature mappings. updateCmpModule swaps in a module
 * built for a given Cmp and rebuilds the checker around it. It also moves the status subscription
 * onto the new module. Statuses from whichever module is current are relayed into one
 * BehaviorSubject. Subscribers therefore keep one stream across swaps and get the latest status as
 * soon as they subscribe. Other calls go to the current module or checker.
 */
package se.synenia.media.reader.consentmanagement

import android.app.Application

import androidx.fragment.app.FragmentActivity

import kotlin.jvm.JvmStatic
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf

import se.synenia.prenly.domain.consentmanagement.Cmp
import se.synenia.prenly.domain.consentmanagement.FeatureByPurpose

import unnamed.ConsentDebugResult
import unnamed.Logger
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.internal.operators.observable.ObservableHide
import io.reactivex.rxjava3.subjects.BehaviorSubject

object ConsentManagementModuleHolder : KoinComponent {

    /**
     * This is resolved when the object is first touched, so Koin must already be started by then.
     */
    private var consentManagementModule: ConsentManagementModule = get()

    private var consentChecker: ConsentChecker = ConsentChecker(FeatureByPurpose(), consentManagementModule)

    private var cmpChangesSubscription: Disposable? = null

    private lateinit var application: Application

    private val cmpUpdatesStream = BehaviorSubject.create<ConsentManagementModule.CmpModuleStatus>()

    @JvmStatic
    fun init(application: Application) {
        this.application = application
    }

    @JvmStatic
    fun shouldDisplayConsentIntroDialog() = consentManagementModule.shouldDisplayConsentIntroDialog()

    @JvmStatic
    fun displayCmpIntroDialog(activity: FragmentActivity) {
        consentManagementModule.displayCmpIntroDialog(activity)
    }

    @JvmStatic
    fun displayCmpSettingsDialog(activity: FragmentActivity) {
        consentManagementModule.displayCmpSettingsDialog(activity)
    }

    @JvmStatic
    fun subscribeForConsentModuleStatusChanges() : Observable<ConsentManagementModule.CmpModuleStatus> {
        return ObservableHide(cmpUpdatesStream)
    }

    @JvmStatic
    fun isCmpEnabled() = consentManagementModule !is NoCmpModule

    @JvmStatic
    fun updateCmpModule(cmp: Cmp?) {
        // The first call always replaces the module, even a matching one, because no subscription
        // exists yet.
        if (cmpChangesSubscription != null && consentManagementModule.matchesConfiguration(cmp)) return
        // The old subscription is disposed so the replaced module can no longer push statuses into
        // the relay.
        cmpChangesSubscription?.dispose()
        consentManagementModule = get { parametersOf(cmp) }
        // ConsentChecker captures its module, so it must be rebuilt after every swap.
        consentChecker = ConsentChecker(cmp?.featureByPurpose ?: FeatureByPurpose(), consentManagementModule)
        // Errors are only logged and never passed on, so the relay subject stays open for current
        // subscribers.
        cmpChangesSubscription = consentManagementModule.subscribeForCmpStatusChanges()
            .subscribe({ cmpUpdatesStream.onNext(it) }, { Logger.error() })
    }

    @JvmStatic
    fun debugConsentForFeature(feature: Cmp.Feature): ConsentDebugResult {
        // Unlike hasConsentForFeature, this catches exceptions and reports them as a denied result
        // carrying the message.
        return try {
            consentChecker.debugConsentForFeature(feature)
        } catch (e: Exception) {
            feature.toString()
            Logger.error()
            ConsentDebugResult(false, "Error: ${e.message}")
        }
    }

    @JvmStatic
    fun hasConsentForFeature(feature: Cmp.Feature) = consentChecker.hasConsentForFeature(feature)

    @JvmStatic
    fun getConsentReport() = consentManagementModule.getConsentReport()
}
