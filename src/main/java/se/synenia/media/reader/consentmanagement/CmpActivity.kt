package se.synenia.media.reader.consentmanagement

/** Marks an activity that hosts the consent dialogs. */
interface CmpActivity
