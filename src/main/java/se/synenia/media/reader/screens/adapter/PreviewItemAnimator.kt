package se.synenia.media.reader.screens.adapter

import androidx.recyclerview.widget.DefaultItemAnimator

// TEMPORARY local stand-in until issue 10 lands; not committed
class PreviewItemAnimator : DefaultItemAnimator()
