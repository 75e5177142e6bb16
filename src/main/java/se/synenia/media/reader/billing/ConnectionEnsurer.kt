package se.synenia.media.reader.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

import java.util.concurrent.ConcurrentLinkedQueue

import unnamed.ai7
import unnamed.nt0
import unnamed.qt0
import unnamed.zt0

/**
 * Subscribers are queued while a connection is pending, and the queue is drained once setup
 * reports success or failure.
 */
class ConnectionEnsurer(private val client: BillingClient) : zt0,
    BillingClientStateListener {

    private val emitters: ConcurrentLinkedQueue<qt0> = ConcurrentLinkedQueue()

    override fun onBillingServiceDisconnected() {
        // Disconnection does not notify the queued emitters, so they are resolved only by a later
        // setup result.
        ai7.i()
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        if (isOK(result)) {
            dispatchConnected()
        } else {
            dispatchError(asException(result))
        }
    }

    override fun subscribe(emitter: qt0) {
        when (client.connectionState) {
            // The client is disconnected, so the emitter is queued before startConnection. A setup
            // callback that arrives early still finds it.
            0 -> {
                emitters.add(emitter)
                client.startConnection(this)
            }
            // A connection is already in progress, so the emitter only waits for its result.
            1 -> emitters.add(emitter)
            2 ->
                (emitter as nt0).a()
            3 -> {
                val error: Exception = IllegalStateException("BillingClient is closed and cannot be reused")
                (emitter as nt0).b(error)
            }
            else -> {}
        }
    }

    private fun dispatchConnected() {
        var emitter: qt0
        // Each emitter is removed from the queue before it is notified, so it is notified at most
        // once even if setup finishes again.
        while (emitters.poll().also { emitter = it } != null) {
            val disposable = emitter as nt0
            if (disposable.isDisposed) {
                // Subscriber has already disposed.
                continue
            }
            try {
                disposable.a()
            } catch (ex: Exception) {
                ai7.f()
            }
        }
    }

    private fun dispatchError(exception: Exception) {
        var emitter: qt0
        while (emitters.poll().also { emitter = it } != null) {
            val disposable = emitter as nt0
            if (disposable.isDisposed) {
                // Subscriber has already disposed.
                continue
            }
            try {
                disposable.b(exception)
            } catch (ex: Exception) {
                // The setup error is attached to the callback's exception so neither error is
                // lost.
                ex.addSuppressed(exception)
                ai7.f()
            }
        }
    }
}
