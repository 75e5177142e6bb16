/*
 * Supplies the user ids that each Firebase event carries.
 */
package unnamed

interface FirebaseStatisticsProvider {
    fun getGlobalEventData(): EventData
}
