/*
 * Produces visit records made of a random UUID and the current time, and publishes them.
 * refreshVisitId sends each record into a channel, and the constructor exposes that channel as an
 * eagerly shared state flow that starts at null. The constructor also builds a coroutine scope
 * from the configured context and launches two jobs in it. computeExpiration derives a record's
 * expiry from the configured timeout.
 */
package unnamed;

import j$.time.DateTimeException;
import j$.time.Instant;

import java.util.UUID;

/**
 * Generates visit ids and exposes the latest visit data as shared state.
 */
public final class VisitIdManager implements VisitDataSource, VisitListener {

    public final VisitStore dataSource;
    public final VisitConfig config;

    public final VisitChannel visitFlow;
    public final VisitStateFlow visitState;

    public final Logger logger;

    public VisitIdManager(VisitRepository visitRepository, ConfigSource configSource) {
        this.dataSource = visitRepository;
        this.config = configSource;

        // The context comes from the config value current at construction, and the scope keeps it.
        ConfigState configState = (ConfigState) configSource.state.flow.getValue();
        CoroutineContext capturedContext = configState.context.get();
        CoroutineScope scope = Coroutines.createScope(capturedContext.plus(new CoroutineName("SampleVisitIdManager")));

        this.logger = new Logger(Logger.DEFAULTS.settings, "SampleVisitIdManager");

        this.visitFlow = ParcelWriter.createChannel(null);
        // Latest visit data, shared eagerly in the scope
        this.visitState = ErrorHandling.toStateFlow(
                new VisitFlowAdapter(this.visitFlow, 6),
                scope,
                SharingStarted.Eagerly,
                null
        );

        // Launched after every field is assigned, so the jobs never see this manager half built.
        Coroutines.launch(scope, null, null, new ConfigObserverJob(this, null), 3);
        Coroutines.launch(scope, null, null, new RefreshLoopJob(this, null), 3);

    }

	// Adds the configured timeout to the visit timestamp, clamping on overflow
	public static final Instant2 computeExpiration(VisitIdManager manager, VisitData data) {
		Instant2 timestamp = data.timestamp;
		long timeout = ((ConfigState) ((ConfigSource) manager.config).state.flow.getValue()).timeout.amount;
		// The timeout is split into whole seconds and a nanosecond remainder, which are added one
		// after the other.
		long seconds = TimeSpan.toLong(timeout, TimeSpanUnit.SECONDS);
		int nanos = TimeSpan.nanosecondsPart(timeout);
		Instant2 expiration;
		try {
			Instant instant = timestamp.value.plusSeconds(seconds).plusNanos(nanos);
			Intrinsics.checkNotNullExpressionValue(instant, "plusNanos(...)");
			expiration = new Instant2(instant);
		} catch (Exception e) {
			if (!(e instanceof ArithmeticException) && !(e instanceof DateTimeException)) {
				throw e;
			}
			// Only arithmetic or date-time failures reach here; a positive timeout clamps to MAX
			// and any other to MIN, so a huge timeout on a late timestamp gives MAX.
			expiration = timeout > 0L ? Instant2.MAX : Instant2.MIN;
		}
		return expiration;
	}

    public final void refreshVisitId() {
        UUID randomId = UUID.randomUUID();
        Intrinsics.checkNotNullExpressionValue(randomId, "randomUUID(...)");
        Instant2 now = Clock.now();

		VisitChannel channel = visitFlow;
        VisitData visitId = new VisitData(randomId, now);
		Logger logger = this.logger;
		String tag = logger.tag;
		LogLevel level = LogLevel.Debug;
		if (((LogSettings) logger.settings).minSeverity.compareTo(level) <= 0) {
			logger.log(level, tag, "Refresh visit id data: " + visitId, null);
		}
		channel.send(visitId);
	}

}
