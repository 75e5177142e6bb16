/*
 * Fetches the single oldest event created within the last seven days, and registers or removes
 * listeners on the event table.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

public final class FirstInBatchEventQuery extends DatabaseQuery {
    public final BindingSet database;
    public final long retentionSeconds;

    public FirstInBatchEventQuery(BindingSet bindingSet, LambdaDispatcher2 lambdaDispatcher2) {
        super(lambdaDispatcher2);
        this.database = bindingSet;
        // Seven days is 604800 seconds, the bound used for the age check.
        this.retentionSeconds = TimeUnit.DAYS.toSeconds(7L);
    }

    @Override
    public final QueryOutcome createQuery(RowMapper mapper) {
        // Age is the current Unix time in seconds minus created_at, so created_at must hold
        // seconds. Ascending order with LIMIT 1 returns only the oldest row inside the window, or
        // no row at all.
        return ((AndroidDatabaseDriver) this.database.driver).executeQuery(865057477, "SELECT e.id, e.environment_id, e.visit_id, e.user_data_id, e.user_consent_id, e.protocol_version\n    FROM event AS e\n    WHERE CAST((strftime('%s', 'now') - e.created_at) AS INTEGER) < ?\n    ORDER BY e.created_at ASC\n    LIMIT 1", mapper, 1, new LambdaDispatcher(this, 18));
    }

    @Override
    public final void subscribe(QueryListener listener) {
        String[] strArr = {"event"};
        ((AndroidDatabaseDriver) this.database.driver).addListener(strArr, listener);
    }

    @Override
    public final void unsubscribe(QueryListener listener) {
        NullChecks.checkParameter(listener, "listener");
        String[] strArr = {"event"};
        ((AndroidDatabaseDriver) this.database.driver).removeListener(strArr, listener);
    }

    @Override
    public final String toString() {
        return "event.sq:firstInBatchMetadata";
    }
}
