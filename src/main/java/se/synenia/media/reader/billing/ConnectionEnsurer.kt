/*
 * Lets many Rx subscribers wait for a single billing connection. subscribe completes at once when
 * the client is connected and fails when it is closed. While a connection is pending it queues the
 * emitter, and only a DISCONNECTED client gets a startConnection call. The setup callback then
 * drains the queue, completing every live emitter or failing each with the same exception.
 */
package se.synenia.media.reader.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

import io.reactivex.rxjava3.core.CompletableEmitter
import io.reactivex.rxjava3.core.CompletableOnSubscribe

import java.util.concurrent.ConcurrentLinkedQueue

import unnamed.Logger

class ConnectionEnsurer(private val client: BillingClient) : CompletableOnSubscribe,
    BillingClientStateListener {

    /**
     * Emitters waiting for the current connection attempt. Each one is removed when it is
     * notified.
     */
    private val emitters: ConcurrentLinkedQueue<CompletableEmitter> = ConcurrentLinkedQueue()

    override fun onBillingServiceDisconnected() {
        Logger.info()
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        if (result.isOK) {
            dispatchConnected()
        } else {
            dispatchError(result.asException())
        }
    }

    /**
     * A second subscriber that arrives while CONNECTING joins the queue without starting another
     * connection.
     */
    override fun subscribe(emitter: CompletableEmitter) {
        when (client.connectionState) {
            BillingClient.ConnectionState.DISCONNECTED -> {
                emitters.add(emitter)
                client.startConnection(this)
            }
            BillingClient.ConnectionState.CONNECTING -> emitters.add(emitter)
            BillingClient.ConnectionState.CONNECTED ->
                emitter.onComplete()
            BillingClient.ConnectionState.CLOSED -> {
                val error: Exception = IllegalStateException("BillingClient is closed and cannot be reused")
                emitter.onError(error)
            }
            else -> {}
        }
    }

    /**
     * Drains the queue. Disposed emitters are skipped, and an exception from one emitter is logged
     * so the remaining ones are still notified.
     */
    private fun dispatchConnected() {
        while (true) {
            val disposable = emitters.poll() ?: break
            if (disposable.isDisposed) {
                // Subscriber has already disposed.
                continue
            }
            try {
                disposable.onComplete()
            } catch (ex: Exception) {
                Logger.logException(ex)
            }
        }
    }

    private fun dispatchError(exception: Exception) {
        while (true) {
            val disposable = emitters.poll() ?: break
            if (disposable.isDisposed) {
                // Subscriber has already disposed.
                continue
            }
            try {
                disposable.onError(exception)
            } catch (ex: Exception) {
                // The setup error is attached to the logged exception, so both can be seen
                // together.
                ex.addSuppressed(exception)
                Logger.logException(ex)
            }
        }
    }
}
