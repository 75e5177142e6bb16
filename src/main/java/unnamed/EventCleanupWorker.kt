/*
 * Long-running suspend lambda that purges old events, then loops: it waits, loads a batch of
 * stored events, sends it, uploads the sent batch and reacts to the upload outcome. label records
 * which of nine suspending calls to resume after, and the local step picks where the loop goes on:
 * 0 waits for readiness, 1 delays, 2 loads, 3 sends, 4 takes the sent batch and 5 handles the
 * outcome. The scope, the combined state flow and, during an upload, the batch and its settings
 * are copied into fields before each suspension, because locals are lost when invokeSuspend
 * returns.
 */
package unnamed

class EventCleanupWorker(
    val owner: AnalyticsDispatcher,
    completion: CoroutineContinuation?,
) : CoroutineLambdaBase(2, completion), BinaryFunction {
    /**
     * Combined state flow built from the event count and the pending uploads; written before each
     * suspension and read back on resume.
     */
    var configFlow: StateFlowHandle? = null
    /**
     * Batch of an upload in progress: set only before the label 7 suspension and cleared at the
     * other suspension points, so a resume at label 7 can handle the outcome.
     */
    var batch: SentBatch? = null
    /**
     * Settings captured for that upload; passed to AwaitConfigTask when it fails for a missing
     * config.
     */
    var batchConfig: BatchSettings? = null
    var label = 0
    /**
     * First lambda argument, the coroutine scope; create stores it and every resume branch casts
     * it back.
     */
    var event: Any? = null

    override fun create(value: Any?, completion: CoroutineContinuation): CoroutineContinuation {
        val worker = EventCleanupWorker(this.owner, completion)
        worker.event = value
        return worker
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p1 as CoroutineScopeHandle, p2 as CoroutineContinuation) as EventCleanupWorker).invokeSuspend(UnitResult.INSTANCE)
    }

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = SuspensionState.COROUTINE_SUSPENDED
        val done = UnitResult.INSTANCE
        var flow: StateFlowHandle? = null
        var scope: CoroutineScopeHandle? = null
        var sent: SentBatch? = null
        var outcome: Any? = null
        var config: BatchSettings? = null
        var savedFlow: StateFlowHandle? = null
        var sentScope: CoroutineScopeHandle? = null
        var sendResult: Any? = null
        var loadResult: Any? = null
        var loopScope: CoroutineScopeHandle? = null
        // -1 means the combined state flow still has to be built
        var step = -1
        when (label) {
            // First entry: the purge runs on the store's dispatcher and resumes at label 1. If it
            // completes without suspending, control falls through with step still -1.
            0 -> {
                RuntimeHelpers.throwOnFailure(result)
                scope = event as CoroutineScopeHandle?
                val store = owner.eventStore
                event = scope
                label = 1
                val localStore = store as LocalEventStore
                val logger = localStore.logger
                val tag = logger.tag
                val level = LogLevel.Debug
                // Logs only when the logger's minimum level is Debug or lower.
                if ((logger.config as LoggerConfig).minLevel.compareTo(level) <= 0) {
                    logger.log(level, tag, "Remove old events from the storage", null)
                }
                if (CoroutineHelpers.withContext(this, localStore.dispatcher, PurgeOldEventsTask(localStore, null)) === suspended) {
                    return suspended
                }
            }

            1 -> {
                // Purge finished; step stays -1, so the combined flow is built next.
                scope = event as CoroutineScopeHandle?
                RuntimeHelpers.throwOnFailure(result)
            }

            2 -> {
                scope = event as CoroutineScopeHandle?
                RuntimeHelpers.throwOnFailure(result)
                // A resumed stateIn delivers the combined state flow itself as the result.
                flow = result as StateFlowHandle?
                step = 0
            }

            3 -> {
                // Labels 3 to 6 resume inside the loop, restoring the flow and scope into the
                // loop-local variables those steps use.
                savedFlow = configFlow
                loopScope = event as CoroutineScopeHandle?
                RuntimeHelpers.throwOnFailure(result)
                step = 1
            }

            4 -> {
                savedFlow = configFlow
                loopScope = event as CoroutineScopeHandle?
                RuntimeHelpers.throwOnFailure(result)
                step = 2
            }

            5 -> {
                savedFlow = configFlow
                loopScope = event as CoroutineScopeHandle?
                RuntimeHelpers.throwOnFailure(result)
                loadResult = result
                step = 3
            }

            6 -> {
                savedFlow = configFlow
                sentScope = event as CoroutineScopeHandle?
                RuntimeHelpers.throwOnFailure(result)
                sendResult = result
                step = 4
            }

            7 -> {
                // Resume after the upload: restore the batch, its settings and the flow, then go
                // straight to outcome handling at step 5.
                config = batchConfig
                sent = batch
                flow = configFlow
                scope = event as CoroutineScopeHandle?
                RuntimeHelpers.throwOnFailure(result)
                outcome = result
                step = 5
            }

            8 -> {
                // After a deletion (label 8) or a config wait (label 9), the loop restarts at step
                // 0.
                flow = configFlow
                scope = event as CoroutineScopeHandle?
                RuntimeHelpers.throwOnFailure(result)
                step = 0
            }

            9 -> {
                flow = configFlow
                scope = event as CoroutineScopeHandle?
                RuntimeHelpers.throwOnFailure(result)
                step = 0
            }

            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        if (step == -1) {
            val store = owner.eventStore as LocalEventStore
            val queries = (store.database as EventDatabase).eventQueries
            // Count query over the event table, run as a flow on the store's dispatcher. Its
            // mapped value and the uploader's pending flow are combined and turned into a state
            // flow in the scope, suspending at label 2.
            val countQuery = QueryFactory.createQuery(
                -1666331394, arrayOf("event"), queries.driver, "event.sq", "count",
                "SELECT COUNT(*) FROM event", RowMapper(13)
            )
            val emitBlock = QueryEmitBlock(countQuery, null)
            val queryFlow = BlockFlow(emitBlock)
            val context = store.dispatcher
            val countFlow = ContextFlow(queryFlow, context, 0)
            val flows = arrayOf<FlowLike>(
                MappingFlow(countFlow, 5),
                (owner.uploader.pendingSource as PendingTracker).pendingFlow
            )
            val combined = CombinedFlow(flows, 1)
            event = scope
            label = 2
            val combinedState = SharedHelpers.stateIn(combined, scope, this)
            if (combinedState === suspended) {
                return suspended
            }
            flow = combinedState as StateFlowHandle?
            step = 0
        }
        while (true) {
            when (step) {
                0 -> {
                    // The loop ends, returning Unit, once the scope is no longer active. Otherwise
                    // it suspends at label 3 while collectFlow runs the mapLatest flow, driven by
                    // the combined state, with the predicate block.
                    if (CoroutineHelpers.isActive(scope)) {
                        val intervals = SharedHelpers.mapLatest(IntervalBlock(owner, null), flow)
                        val untilReady = PredicateBlock(2, null)
                        event = scope
                        configFlow = flow
                        batch = null
                        batchConfig = null
                        label = 3
                        if (SharedHelpers.collectFlow(intervals, untilReady, this) === suspended) {
                            return suspended
                        }
                        loopScope = scope
                        savedFlow = flow
                        step = 1
                        continue
                    }
                    return done
                }

                1 -> {
                    val logger = owner.logger
                    val tag = logger.tag
                    val level = LogLevel.Debug
                    if ((logger.config as LoggerConfig).minLevel.compareTo(level) <= 0) {
                        logger.log(level, tag, "Prenlytics is waiting for the next sending interval", null)
                    }
                    // Read from the current settings on every pass, so a changed send interval
                    // applies from the next wait.
                    val interval = ((owner.settings as SettingsHolder).store.state.getValue() as AnalyticsSettings).sendInterval.duration
                    event = loopScope
                    configFlow = savedFlow
                    label = 4
                    if (DelayHelpers.delay(DelayHelpers.toMillis(interval), this) === suspended) {
                        return suspended
                    }
                    step = 2
                    continue
                }

                2 -> {
                    val store = owner.eventStore
                    // The batch size limit is read at load time; the load runs on the store's
                    // dispatcher and resumes at label 5.
                    val maxSize = ((owner.settings as SettingsHolder).store.state.getValue() as AnalyticsSettings).batch.maxSize
                    event = loopScope
                    configFlow = savedFlow
                    label = 5
                    val localStore = store as LocalEventStore
                    val loadTask = LoadBatchTask(maxSize, localStore, null)
                    loadResult = CoroutineHelpers.withContext(this, localStore.dispatcher, loadTask)
                    if (loadResult === suspended) {
                        return suspended
                    }
                    step = 3
                    continue
                }

                3 -> {
                    // A null batch means there is nothing to send. sent becomes null, so the check
                    // after the when skips the upload and the loop returns to step 0.
                    val loaded = loadResult as EventBatch?
                    if (loaded != null) {
                        val sender = owner.eventSender
                        event = loopScope
                        configFlow = savedFlow
                        label = 6
                        sendResult = (sender as RemoteEventSender).send(loaded, this)
                        if (sendResult === suspended) {
                            return suspended
                        }
                        // Send finished without suspending: keep the scope and continue at step 4,
                        // as the resumed path does.
                        sentScope = loopScope
                        step = 4
                        continue
                    }
                    sent = null
                    flow = savedFlow
                    scope = loopScope
                }

                4 -> {
                    sent = sendResult as SentBatch?
                    flow = savedFlow
                    scope = sentScope
                }

                else -> {
                    // Step 5 handles the outcome. UploadSuccess deletes the sent events,
                    // UploadFailure with MissingConfigReason waits for a new configuration, any
                    // other UploadFailure returns to step 0, and any other outcome throws.
                    val uploadOutcome = outcome as UploadOutcome?
                    if (uploadOutcome is UploadSuccess) {
                        // sent is non-null here because step 5 is reached only after a non-null
                        // batch was uploaded, either directly or through the label 7 restore. Ids
                        // go into a HashSet, so a repeated id is passed once; the deletion runs on
                        // the io dispatcher and resumes at label 8.
                        val events = sent!!.events as Iterable<SentEvent>
                        val ids = HashSet<Any?>()
                        for (sentEvent in events) {
                            ids.add(sentEvent.id)
                        }
                        val io = DispatcherProvider.io
                        val deleteTask = DeleteSentEventsTask(owner, ids, null)
                        event = scope
                        configFlow = flow
                        batch = null
                        batchConfig = null
                        label = 8
                        if (CoroutineHelpers.withContext(this, io, deleteTask) === suspended) {
                            return suspended
                        }
                        step = 0
                        continue
                    }
                    if (uploadOutcome !is UploadFailure) {
                        throw UnexpectedBranchError(11, 0)
                    }
                    if (uploadOutcome.reason == MissingConfigReason.INSTANCE) {
                        val dispatcher = owner
                        event = scope
                        configFlow = flow
                        batch = null
                        batchConfig = null
                        label = 9
                        // The wait for a new configuration gets the batch settings of the failed
                        // upload and is bounded by a 5-minute timeout. After it finishes, directly
                        // or on resume at label 9, the loop returns to step 0.
                        val timeout = DurationHelpers.toDuration(5, DurationUnitKind.MINUTES)
                        val logger = dispatcher.logger
                        val tag = logger.tag
                        val level = LogLevel.Debug
                        if ((logger.config as LoggerConfig).minLevel.compareTo(level) <= 0) {
                            logger.log(level, tag, "Prenlytics is waiting for a new server configuration", null)
                        }
                        val awaitConfig = AwaitConfigTask(dispatcher, config, null)
                        if (SharedHelpers.withTimeout(DelayHelpers.toMillis(timeout), awaitConfig, this) === suspended) {
                            return suspended
                        }
                        step = 0
                        continue
                    }
                    step = 0
                    continue
                }
            }
            // Upload path: ensureActive stops here if the scope was cancelled. The batch settings
            // are read now and stored in fields together with the batch, because the upload
            // suspends at label 7.
            if (sent != null) {
                CoroutineHelpers.ensureActive(scope)
                config = ((owner.settings as SettingsHolder).store.state.getValue() as AnalyticsSettings).batch
                val uploader = owner.uploader
                event = scope
                configFlow = flow
                batch = sent
                batchConfig = config
                label = 7
                outcome = uploader.upload(sent, this)
                if (outcome === suspended) {
                    return suspended
                }
                step = 5
                continue
            }
            // No batch was sent, so the loop waits again from step 0.
            step = 0
        }
    }
}
