/*
 * Turns an event type and timestamp into a Ticket. With no listener, nothing is queued.
 */
package unnamed;

public final class EventPoster {

    public EventListener2 listener;

    public EventPoster() {
    }

    public final Ticket enqueue(int eventType, long timestamp) {
        EventListener2 listener = this.listener;
        Ticket result;

        // Without a listener the shared NoOpTicket is returned and nothing is queued.
        if (listener == null) {
            result = NoOpTicket.INSTANCE;
        } else {
            // A set listener is assumed to be a PostingListener, with a pending queue, a scheduled
            // flag and a handler.
            PostingListener postingListener = (PostingListener) listener;
            EventRecord record = new EventRecord(eventType, timestamp);
            postingListener.pendingEvents.add(record);
            // Post the listener only once until it has drained the queue.
            if (!postingListener.scheduled) {
                postingListener.scheduled = true;
                postingListener.handler.post(postingListener);
            }

            // The queued record itself is handed back as the ticket.
            result = record;
        }

        return result;
    }
}
