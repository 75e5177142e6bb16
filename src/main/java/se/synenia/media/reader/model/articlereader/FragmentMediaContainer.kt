package se.synenia.media.reader.model.articlereader

/** A container of media (pictures, video) with their captions; presentation says where it shows. */
abstract class FragmentMediaContainer(
    paragraphIndex: Int,
    children: List<DocumentFragment>,
    val presentation: Presentation,
) : FragmentContainer(paragraphIndex, children)
