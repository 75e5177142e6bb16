/*
 * A one-argument function object whose behavior is fixed by the kind number given at construction,
 * with payload as the value it captured. invoke(Any?) sends each kind to a private handler. Kinds
 * 7, 8, 12, 14, 15, 18 and 19 go to the Throwable overload, kinds 23 and 26 go to isMappedClass,
 * and every unlisted kind, such as 11, goes to seamF. Each handler casts both payload and the
 * argument to the types its kind expects, so a mismatched kind and payload pair fails with
 * ClassCastException. Handlers declared as returning nothing make invoke return Unit.
 */
package unnamed

import android.content.res.Configuration
import java.lang.reflect.Method
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Lambda

class SwitchLambda(
    val payload: Any?,
    val kind: Int
) : Lambda<Any?>(1), (Any?) -> Any? {

    override fun invoke(p: Any?): Any? = when (kind) {
        0 -> seam0(p)
        1 -> seam1(p)
        2 -> seam2(p)
        3 -> seam3(p)
        4 -> seam4(p)
        5 -> seam5(p)
        6 -> seam6(p)
        9 -> seam9(p)
        10 -> seam10(p)
        13 -> seam13(p)
        16 -> seam16(p)
        17 -> seam17(p)
        20 -> seam20(p)
        21 -> seam21(p)
        22 -> seam22(p)
        24 -> seam24(p)
        25 -> seam25(p)
        27 -> seam27(p)
        28 -> seam28(p)
        // The cast accepts null, and Unit is returned because the overload produces no value.
        7, 8, 12, 14, 15, 18, 19 -> { invoke(p as Throwable?); Unit }
        23, 26 -> isMappedClass(p as CallableMember)
        else -> seamF(p)
    }

    /**
     * Kind 23 tests kf; any other kind, which is 26 when reached from invoke, looks up the
     * signature of payload rather than kf.
     */
    fun isMappedClass(kf: CallableMember): Boolean = when (kind) {
        23 -> kf.memberKind() == MemberKind.DECLARATION &&
              JavaClassMap.mappedNames.containsKey(
                  DescriptorNames.fqNameOf(kf.containingDeclaration() as ClassDescriptor)
              )
        else -> SpecialSignatures.names.containsKey(Signatures.of(payload as FunctionMember))
    }

    /**
     * t is null on normal completion; kind 19 reaches the else branch and resumes the held
     * continuation only when t is non-null.
     */
    operator fun invoke(t: Throwable?) {
        when (kind) {
            7 -> {
                val store = payload as FileStore
                // The failure is recorded only when t is non-null, but the path is removed from
                // activeFiles in both cases, under the lock shared with other users of that map.
                if (t != null) store.state.update(FinalState(t))
                synchronized(FileStore.activeFilesLock) { FileStore.activeFiles.remove(store.file().absolutePath) }
            }
            12 -> {
                if (t != null) {
                    val client = payload as WebClient
                    ContextCancel.cancel(client.context, null)
                }
            }
            8 -> {
                val bridge = payload as FutureBridge
                // On success the future must already be done, or "Failed requirement." is thrown;
                // cancellation becomes cancel(true), and other failures unwrap one level of cause.
                if (t == null) require(bridge.future.isDone) { "Failed requirement." }
                else if (t is CancellationException) bridge.future.cancel(true)
                else bridge.future.setException(t.cause ?: t)
            }
            // A null payload makes this a no-op.
            14 -> (payload as ClosableResource?)?.close()
            15 -> (payload as CancelableCall).cancel()
            18 -> (payload as EventChannel).closeWith(t)
            else -> t?.let { (payload as ContinuationHolder).continuation.resumeWith(Result.failure(it)) }
        }
    }

    private fun seam0(p: Any?) {
        val input = p as ObservedInput
        val node = payload as ObservingNode
        // When the node is not attached, the flag records that observation is still pending.
        if (node.layoutNode.isAttached()) {
            NodeOwners.requireOwner(node.layoutNode).snapshotObserver
                .observeReads(node, ObserverCallbacks.onChanged, ObserveBlock(10, node, input))
            node.needsObservation = false
        } else node.needsObservation = true
    }

    private fun seam1(p: Any?) {
        // The configuration is copied, so the stored value does not share the caller's instance.
        val configuration = p as Configuration
        (payload as MutableValue).setValue(Configuration(configuration))
    }

    private fun seam2(p: Any?): EffectDisposer {
        // The argument is only type-checked; the disposer is built from payload alone.
        p as EffectScope
        return EffectDisposer(payload as EffectTarget, 3)
    }

    private fun seam3(p: Any?) {
        // The flag lives on a shared object, so across all instances only the first call completes
        // a signal.
        if (OneShotFlag.triggered.compareAndSet(false, true)) (payload as PendingSignal).complete(Unit)
    }

    private fun seam4(p: Any?) {
        PropertySetters.assign(p as PropertyReceiver, (payload as PropertyValue).value)
    }

    private fun seam5(p: Any?): Any? {
        // The request is rebuilt with its first field set to null and the other four kept, and the
        // value of the resolved result is returned.
        val request = p as FontRequest
        val resolver = payload as FontResolver
        return resolver.resolve(
            FontRequest(null, request.weight, request.style, request.synthesis, request.loaderKey)
        ).value
    }

    private fun seam6(p: Any?): Nothing {
        Failures.raise(p)
        throw NullPointerException()
    }

    private fun seam9(p: Any?) {
        (payload as NameCollector).names.add(p as String)
    }

    private fun seam10(p: Any?) {
        (payload as MutableSet<String>).add(p as String)
    }

    private fun seam13(p: Any?) {
        val client = p as WebClient
        // computeIfAbsent creates the installed-plugin map on first use.
        val installed = client.attributes.computeIfAbsent(PluginKeys.installedPlugins, NewAttributes.INSTANCE) as AttributeMap
        val plugin = payload as ClientPlugin
        // The !! throws when no config is registered under the plugin's key; the plugin is
        // recorded only after install returns.
        val prepared = plugin.prepare(client.config.pluginConfigs[plugin.key]!! as (Any?) -> Unit)
        plugin.install(prepared, client)
        installed.put(plugin.key, prepared)
    }

    private fun seam16(p: Any?) {
        val validatorConfig = p as ValidatorConfig
        val clientConfig = payload as ClientConfig
        validatorConfig.expectSuccess = clientConfig.expectSuccess
        validatorConfig.validators.add(SuccessValidator(2, null))
    }

    private fun seam17(p: Any?) {
        // The number is truncated to a byte, so 300 becomes 44 before encoding.
        val byteValue = (p as Number).toByte()
        (payload as StringBuilder).append(ByteEncoding.encode(byteValue))
    }

    private fun seam20(p: Any?): String {
        val collection = payload as BaseCollection<*>
        // The identity check keeps a collection that contains itself from recursing without end.
        return if (p === collection) "(this Collection)" else p.toString()
    }

    private fun seam21(p: Any?): String {
        val me = p as Map.Entry<*, *>
        val map = payload as BaseMap<*, *>
        // For example, key "a" with the map itself as value renders as "a=(this Map)".
        val k = me.key.let { if (it === map) "(this Map)" else it.toString() }
        val v = me.value.let { if (it === map) "(this Map)" else it.toString() }
        return "$k=$v"
    }

    private fun seam22(p: Any?): String {
        val projection = p as TypeProjection
        val variance = projection.variance
        // A null variance stands for a star projection.
        if (variance == null) return "*"
        val type = projection.type
        val text = (type as? TypeReference)?.asString(true) ?: type.toString()
        val prefix = when (variance) {
            Variance.INVARIANT -> ""
            Variance.IN -> "in "
            Variance.OUT -> "out "
        }
        return "$prefix$text"
    }

    private fun seam24(p: Any?): Any? {
        val module = p as ModuleInfo
        val builtIns = module.builtIns()
        // The array type is built from the module's builtIns, using payload's element type with an
        // invariant projection.
        return builtIns.arrayType((payload as BuiltIns).elementType(), ProjectionKind.INVARIANT)
    }

    private fun seam25(p: Any?): Boolean {
        val m = p as Method
        // Synthetic methods are rejected; on enums, values() with no parameters and
        // valueOf(String) are also rejected, and everything else is kept.
        return if (!m.isSynthetic) {
            val cls = (payload as ReflectClass).jClass
            if (cls.isEnum) when (m.name) {
                "values" -> m.parameterTypes.isNotEmpty()
                "valueOf" -> !m.parameterTypes.contentEquals(arrayOf(String::class.java))
                else -> true
            } else true
        } else false
    }

    private fun seam27(p: Any?): Any? {
        val key = p as QualifiedName
        val map = (payload as PackageTable).values
        // entries registered for the name itself or for its parent
        val filtered = map.entries.filter {
            val mKey = it.key as QualifiedName
            key == mKey ||
            (if (key.isRoot()) null else key.parent()) == mKey
        }
        val result: MutableMap<QualifiedName, Any?> = LinkedHashMap()
        for (entry in filtered) { result[entry.key as QualifiedName] = entry.value }
        if (result.isEmpty()) return null
        // The entry with the shortest tail path string wins; LinkedHashMap keeps the filter order,
        // so minByOrNull picks the first on a tie.
        return result.entries.minByOrNull {
            ResolveUtils.tail(it.key, key).pathString().length
        }?.value
    }

    private fun seam28(p: Any?): Any? {
        val annotation = p as JavaAnnotation
        val owner = payload as AnnotationOwner
        return AnnotationMapper.map(owner.resolution, annotation, owner.source)
    }

    private fun seamF(p: Any?): Any? {
        val md = p as JavaTypeParameter
        val entry = payload as TypeParameterResolver
        // Parameters absent from indices yield null.
        val seen = entry.indices[md] ?: return null
        val extra = seen as Int
        val context = entry.resolveContext
        // The child context reuses the parent's components and qualifiers, with entry as its
        // resolver.
        val childContext = ResolveContext(
            context.components as ResolveComponents,
            entry,
            context.qualifiers as TypeQualifiers
        )
        val declaration = entry.declaration
        val annotatedContext = ResolveUtils.withAnnotations(childContext, declaration.annotations)
        // The index is offset plus the stored position, so offset 2 and position 1 give 3.
        return LazyTypeParameter(annotatedContext, md, entry.offset + extra, declaration)
    }
}
