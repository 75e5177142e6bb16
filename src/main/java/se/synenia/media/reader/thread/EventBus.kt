package se.synenia.media.reader.thread

import android.os.Handler
import android.os.Looper
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import se.synenia.media.reader.event.net.NoInternetConnectionEvent
import se.synenia.media.reader.utils.RepositoryEventBusProvider
import timber.log.Timber

/**
 * Publish/subscribe between parts of the app. A subscriber declares public one-argument methods
 * named onEvent (called on the posting thread) or onEventMainThread (called on the main thread);
 * each receives the events whose class is assignable to its parameter.
 */
class EventBus : RepositoryEventBusProvider {
    private val subscribers = CopyOnWriteArrayList<Any>()
    private val stickyEvents = ConcurrentHashMap<Class<*>, Any>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** A new subscriber also receives the last sticky event of each class it handles. */
    fun register(subscriber: Any) {
        // addIfAbsent makes a second register a no-op, so sticky events are not delivered again.
        if (subscribers.addIfAbsent(subscriber)) {
            stickyEvents.values.forEach { deliver(subscriber, it) }
        }
    }

    fun unregister(subscriber: Any) {
        subscribers.remove(subscriber)
    }

    fun isRegistered(subscriber: Any): Boolean = subscribers.contains(subscriber)

    /** Forgets a sticky event, so later subscribers do not receive it. */
    fun removeStickyEvent(event: Any) {
        // The two-argument remove forgets the event only if it equals the one kept for its class;
        // a newer sticky event of that class stays.
        stickyEvents.remove(event.javaClass, event)
    }

    fun post(event: Any) {
        subscribers.forEach { deliver(it, event) }
    }

    /** Posts the event and keeps it as the last one of its class for later subscribers. */
    fun postSticky(event: Any) {
        // Kept before posting, so a subscriber registering meanwhile still receives it.
        stickyEvents[event.javaClass] = event
        post(event)
    }

    override fun postNoInternetConnection() {
        post(NoInternetConnectionEvent())
    }

    fun hasSubscriberForEvent(eventClass: Class<*>): Boolean =
        subscribers.any { handlers(it.javaClass, eventClass).isNotEmpty() }

    private fun deliver(subscriber: Any, event: Any) {
        // Every matching method gets the event, so a subscriber with both methods, or overloads
        // matching a supertype, is called more than once.
        for (method in handlers(subscriber.javaClass, event.javaClass)) {
            // onEventMainThread posted from another thread is queued; on the main thread it runs
            // at once, like onEvent.
            if (method.name == MAIN_THREAD && Looper.myLooper() != Looper.getMainLooper()) {
                mainHandler.post { invoke(method, subscriber, event) }
            } else {
                invoke(method, subscriber, event)
            }
        }
    }

    private fun invoke(method: Method, subscriber: Any, event: Any) {
        // An unregistered subscriber gets nothing that was still queued for the main thread.
        if (!isRegistered(subscriber)) return
        try {
            method.invoke(subscriber, event)
        } catch (e: InvocationTargetException) {
            // A subscriber's exception is logged and swallowed, and delivery goes on.
            Timber.e(e.cause, "%s failed on %s", method, event)
        }
    }

    /**
     * Only public methods, inherited ones included, looked up by reflection on every delivery.
     */
    private fun handlers(subscriberClass: Class<*>, eventClass: Class<*>): List<Method> =
        subscriberClass.methods.filter {
            (it.name == POSTING_THREAD || it.name == MAIN_THREAD) &&
                it.parameterTypes.size == 1 && it.parameterTypes[0].isAssignableFrom(eventClass)
        }

    companion object {
        private const val POSTING_THREAD = "onEvent"
        private const val MAIN_THREAD = "onEventMainThread"
        private val default = EventBus()
        private val named = ConcurrentHashMap<String, EventBus>()

        @JvmStatic
        fun getDefault(): EventBus = default

        /** A bus of its own for each name, apart from the default one. */
        @JvmStatic
        fun get(name: String): EventBus = named.getOrPut(name) { EventBus() }
    }
}
