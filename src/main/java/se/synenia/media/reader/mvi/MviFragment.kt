package se.synenia.media.reader.mvi

import android.os.Bundle

import androidx.fragment.app.Fragment

import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider as FragmentScope

abstract class MviFragment<S : Any, E : Any> : Fragment() {

    lateinit var scope: FragmentScope

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The scope is set only after super.onCreate, so reading it before onCreate throws an
        // uninitialized-property error.
        scope = FragmentScope.from(this)
    }

    abstract fun render(state: S)

    abstract fun handleSideEffect(sideEffect: E)
}
