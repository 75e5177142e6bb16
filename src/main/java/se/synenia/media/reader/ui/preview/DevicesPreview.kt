package se.synenia.media.reader.ui.preview

/** Marks a composable preview for the phone and tablet sizes (the preview tooling is not in this build). */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION)
annotation class DevicesPreview
