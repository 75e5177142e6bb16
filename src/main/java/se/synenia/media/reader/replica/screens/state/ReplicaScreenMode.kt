package se.synenia.media.reader.replica.screens.state

import android.content.Context
import android.content.res.Configuration

/** How the replica pager shows an issue: one page at a time, or spreads of facing pages. */
enum class ReplicaScreenMode { Page, Spread }

/** Spreads in landscape, single pages in portrait. */
fun Context.getReplicaScreenMode(): ReplicaScreenMode =
    if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) ReplicaScreenMode.Spread else ReplicaScreenMode.Page
