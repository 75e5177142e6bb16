package se.synenia.media.reader.mvi

import android.app.Application

import org.orbitmvi.orbit.ContainerHost

import se.synenia.media.reader.utils.AutoDisposeViewModel

import unnamed.LaunchScope
import unnamed.LogTree
import unnamed.Logging
import unnamed.ViewModelScopes

abstract class MviViewModel<S : Any, E : Any, A : Any> constructor(application: Application) :
    AutoDisposeViewModel(application), ContainerHost<S, E> {

    abstract fun onAction(action: A)

    override fun requestScope(): LaunchScope = ViewModelScopes.scopeOf(this)

    abstract val logTag: String

    fun postAction(action: A) {
        // Tag the following log call on every planted tree
        val tag = logTag
        // The tag is set on every planted tree before the debug call, so that log line carries
        // this view model's logTag.
        Logging.trees.forEach { it.explicitTag.set(tag) }
        action.toString()
        LogTree.debug()
        onAction(action)
    }
}
