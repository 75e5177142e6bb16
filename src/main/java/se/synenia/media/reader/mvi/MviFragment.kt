/*
 * Base fragment for MVI screens: subclasses render state S and handle one-off side effects E, and
 * get an AutoDispose scope bound to their lifecycle once onCreate has run.
 */
package se.synenia.media.reader.mvi

import android.os.Bundle

import androidx.fragment.app.Fragment

import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider

abstract class MviFragment<S : Any, E : Any> : Fragment() {

    lateinit var scope: AndroidLifecycleScopeProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scope = AndroidLifecycleScopeProvider.from(this)
    }

    abstract fun render(state: S)

    abstract fun handleSideEffect(sideEffect: E)
}
