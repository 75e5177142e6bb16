package se.synenia.media.reader.billing.exception

/** The backend did not validate a store purchase; cause is the HttpError or the failure on the way. */
class PurchaseValidationException(message: String, cause: Throwable?) : Exception(message, cause)
