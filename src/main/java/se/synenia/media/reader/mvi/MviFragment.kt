package se.synenia.media.reader.mvi

import android.os.Bundle

import androidx.fragment.app.j

import unnamed.FragmentScope

abstract class MviFragment<S : Any, E : Any> : j() {

    lateinit var scope: FragmentScope

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The scope is set only after super.onCreate, so reading it before onCreate throws an
        // uninitialized-property error.
        scope = FragmentScope.of(this)
    }

    abstract fun render(state: S)

    abstract fun handleSideEffect(sideEffect: E)
}
