package unnamed

import io.reactivex.rxjava3.functions.Action

/** Sends the device report with the stored push token; a failed report fails the action. */
class SendReportAction(private val repository: PrenlyRepository) : Action {
    override fun run() {
        // With no stored token the report still goes out; an error is rethrown.
        repository.sendReport(repository.storageUtils.firebaseInstanceId.orEmpty()).error?.let { throw it }
    }
}
