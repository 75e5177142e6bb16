/*
 * Base view model joining an Orbit ContainerHost for state S and side effect E with an action type
 * A; postAction logs each action and forwards it to the subclass's onAction.
 */
package se.synenia.media.reader.mvi

import android.app.Application

import org.orbitmvi.orbit.ContainerHost

import se.synenia.media.reader.utils.AutoDisposeViewModel

import timber.log.Timber

abstract class MviViewModel<S : Any, E : Any, A : Any> constructor(application: Application) :
    AutoDisposeViewModel(application), ContainerHost<S, E> {

    abstract fun onAction(action: A)

    abstract val logTag: String

    fun postAction(action: A) {
        // The log line carries this view model's logTag.
        Timber.tag(logTag).d(action.toString())
        onAction(action)
    }
}
