/*
 * Packs many unrelated small computations behind one no-argument function. The constructor stores
 * an integer variant plus two untyped operands, and invoke casts target and arg to whatever types
 * that variant expects. Variants that only have side effects go from invoke to runAction and
 * answer Unit. The others build and return a value, such as a file path, a database handle, a
 * resolved function descriptor or a list of type projections. The instance holds no mutable state
 * of its own; any changes land in the objects reached through target and arg, and passing operands
 * of the wrong type fails at the first cast.
 */
package unnamed

import android.content.Context
import android.view.accessibility.AccessibilityNodeInfo
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.platform.AbstractComposeView
import java.io.File
import java.util.ArrayList
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import org.koin.core.parameter.ParametersHolder

/**
 * A no-argument function whose behaviour is picked by [variant].
 * Variants that only run an action return [Unit].
 */
class ComputeDispatch(val variant: Int, val target: Any?, val arg: Any?) :
    Lambda<Any?>(0), Function0<Any?>
{
    /**
     * Secondary form for the semantics walk: variant 8 keeps the ref as target and the layout node
     * as arg, matching the casts in runAction's variant 8 branch.
     */
    constructor(layoutNode: LayoutNode, ref: Ref.ObjectRef<Any?>) : this(8, ref, layoutNode)

    /**
     * Splits on variant first: action-only variants run through runAction and yield Unit, and
     * every other variant returns its own value; variants not listed in any branch, 7 for example,
     * fall to the final else branch.
     */
    override fun invoke(): Any? {
        when (variant) {
            // Variant 21 is listed here but has no branch of its own in runAction, so it reaches
            // that method's final else and dispatches an event.
            0, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 16, 17, 20, 21 -> {
                runAction()
                return Unit
            }
            1 -> {
                // Reads the entry held by target's value and the settings held by the factory
                // parent's lazySettings; the binding ties those settings to the entry, and the new
                // instance receives factory, entry and binding together.
                val entry = (target as LazyValue).value as ResolvedEntry
                val factory = arg as EntryFactory
                val settings = factory.parent.lazySettings.value as EntrySettings
                val binding = SettingsBinding(settings, entry)
                return EntryInstance(factory, entry, binding)
            }
            2 -> {
                val rect = target as BoundsRect?
                var result: BoundsRect? = null
                // A supplied rect is returned as it is; only when it is null are bounds derived
                // from the node's layout coordinates, as a rect at the zero offset spanning the
                // coordinates' size, and without coordinates the result stays null.
                if (rect == null) {
                    val coordinates = (arg as BringIntoViewNode).layoutCoordinates()
                    if (coordinates != null) {
                        val size = SizeHelpers.toSize(coordinates.size())
                        result = RectHelpers.rectOf(Offsets.zero, size)
                    }
                } else {
                    result = rect
                }
                return result
            }
            14 -> {
                val context = target as Context
                val name = (arg as PreferenceStoreSpec).name
                // The store name gets the preferences_pb suffix and sits in a datastore folder
                // under the application files directory, so the name settings yields
                // datastore/settings.preferences_pb there; applicationContext makes the path the
                // same whichever context is passed.
                val fileName = "$name.preferences_pb"
                val filesDir = context.applicationContext.filesDir
                return File(filesDir, "datastore/$fileName")
            }
            // Returns whatever ParametersHolder.add gives back after adding the value.
            15 -> return (target as ParametersHolder).add(arg as ParameterValue)
            18 -> {
                val openHelper = (target as DatabaseHolder).openHelper
                var writableDatabase: SqlDatabase?
                if (openHelper != null) {
                    writableDatabase = openHelper.writableDatabase
                    if (writableDatabase != null) {
                        return writableDatabase
                    }
                }
                writableDatabase = arg as SqlDatabase?
                return writableDatabase!!
            }
            19 -> {
                // Compiles the SQL text in arg against the holder's current database and wraps the
                // compiled statement without executing it.
                val statement = (target as DatabaseHolder).database().compileStatement(arg as String)
                return StatementHandle(statement)
            }
            22 -> {
                val context = EmptyRunContext.instance
                val scope = target as RunScope
                val request = arg as RunRequest
                // Runs the request block inside the scope with the empty context and the flag
                // false, then returns the value taken from what Runner.run gives back.
                return Runner.run(context, scope, false, RunRequestBlock(request, null)).value
            }
            23 -> {
                val function = target as ReflectedFunction
                val container = function.container
                val name = arg as String
                val signature = function.signature
                // The special name <init> selects constructors instead of named functions, so
                // constructors are matched by JVM signature the same way as methods.
                val members: Iterable<Any?> =
                    if (name == "<init>") container.constructorDescriptors().toList()
                    else container.functionsNamed(SymbolName.identifier(name))
                val matching = ArrayList<Any?>()
                // Keeps each candidate whose mapped JVM signature string equals the stored
                // signature exactly.
                for (member in members) {
                    if (JvmSignatureMapper.mapSignature(member as FunctionDescriptorHandle).asString() == signature) {
                        matching.add(member)
                    }
                }
                // Exactly one match is required: zero or several both throw, and the message lists
                // every candidate one per line, or says no members found when the container had
                // none.
                if (matching.size != 1) {
                    val allMembers = members.joinToString("\n", transform = MemberRenderers.describeMember)
                    throw ReflectionInternalError(
                        "Function '$name' (JVM signature: $signature) not resolved in $container:" +
                            if (allMembers.isEmpty()) " no members found" else "\n" + allMembers
                    )
                }
                return matching.single() as FunctionDescriptorHandle
            }
            24 -> {
                val type = target as ReflectType
                val arguments = type.kotlinType.typeArguments()
                val result: Any
                // A type without arguments yields an empty list; otherwise each argument becomes
                // one projection at the same position.
                if (arguments.isEmpty()) {
                    result = emptyList<Any?>()
                } else {
                    // One lazy shared by all arguments holds the parameterized type arguments;
                    // PUBLICATION mode lets concurrent callers compute it but keeps only the first
                    // published result.
                    val parameterizedTypeArguments = lazy(LazyThreadSafetyMode.PUBLICATION, ReflectTypeLambda(type, 0))
                    // When computeJavaType is null, the argument types are also built without a
                    // Java type lambda.
                    val computeJavaType = arg as Function0<*>?
                    result = arguments.mapIndexed { i, argument ->
                        val projection = argument as TypeArgumentProjection
                        // Star projections map to the STAR constant and carry no argument type.
                        if (projection.isStarProjection()) {
                            TypeProjection.STAR
                        } else {
                            val argumentType = ReflectType(
                                projection.type,
                                if (computeJavaType == null) null else ArgumentJavaTypeLambda(type, i, parameterizedTypeArguments)
                            )
                            // Variance is copied one to one; any other projection kind throws.
                            when (projection.projectionKind()) {
                                ProjectionVariance.INVARIANT -> TypeProjection(TypeVariance.INVARIANT, argumentType)
                                ProjectionVariance.IN_VARIANCE -> TypeProjection(TypeVariance.IN, argumentType)
                                ProjectionVariance.OUT_VARIANCE -> TypeProjection(TypeVariance.OUT, argumentType)
                                else -> throw BranchError(11, 0)
                            }
                        }
                    }
                }
                return result
            }
            25 -> {
                val annotationClass = target as Class<*>
                val values = arg as Map<*, *>
                // Renders @, then the canonical class name, then the entries in parentheses
                // separated by a comma and a space; the parentheses are written even for an empty
                // map, giving @a.B().
                return buildString {
                    append('@')
                    append(annotationClass.canonicalName)
                    values.entries.joinTo(this, ", ", "(", ")", transform = EntryFormatter.render)
                }
            }
            26 -> {
                val factory = target as CloneableClassFactory
                val computeContainingDeclaration = factory.computeContainingDeclaration
                val moduleDescriptor = factory.moduleDescriptor
                // The containing declaration comes from the factory's function applied to the
                // module, and the synthetic type is an abstract interface whose only supertype is
                // Any from the module's built-ins.
                val containingDeclaration = computeContainingDeclaration.invoke(moduleDescriptor) as DeclarationHandle
                val name = CloneableClassFactory.cloneableName
                val supertypes = SharedHelpers.singletonList(moduleDescriptor.builtIns().anyType()) as Collection<*>
                val storageManager = arg as StorageManagerHandle
                val descriptor = SyntheticClassDescriptor(
                    containingDeclaration, name, ModalityKind.ABSTRACT, ClassKindValue.INTERFACE, supertypes, storageManager
                )
                // Initialisation must follow construction; it attaches a scope bound to the same
                // storage manager and descriptor, with an empty set and null for the remaining
                // parameters.
                descriptor.initialize(CloneableScope(storageManager, descriptor), emptySet<Any>(), null)
                return descriptor
            }
            27 -> {
                val builtIns = target as JvmBuiltInsHandle
                val builtInsModule = builtIns.builtInsModule()
                val storageManager = arg as StorageManagerHandle
                // The customizer takes the built-ins module and storage manager directly, while
                // its settings come from a separate computation over the same built-ins.
                val settingsComputation = BuiltInsLambda(builtIns, 22)
                return BuiltInsCustomizer(builtInsModule, storageManager, settingsComputation)
            }
            28 -> {
                val customizer = target as BuiltInsCustomizer
                // The class id is searched from the owner module across its dependencies, with a
                // not-found handle built from the storage manager and that same module, and the
                // default type of the found class is returned.
                val ownerModule = customizer.settings().ownerModule
                val cloneableClassId = CloneableClassFactory.cloneableClassId
                val storageManager = arg as StorageManagerHandle
                val module = customizer.settings().ownerModule
                return ModuleLookup.findClassAcrossDependencies(
                    ownerModule, cloneableClassId, NotFoundClassesHandle(storageManager, module)
                ).defaultType()
            }
            else -> {
                val descriptor = target as JavaClassDescriptorHandle
                val typeQualifiers = arg as TypeQualifiers
                // Builds a new descriptor for the same Java class and containing declaration that
                // differs only in its type qualifiers and in a context holding rebuilt components.
                val context = descriptor.resolverContext
                val components = context.components as JavaComponents
                // Rebuilds the components from the current ones; one component is not carried over
                val copy = JavaComponents(
                    components.storageManager,
                    components.finder,
                    components.kotlinClassFinder,
                    components.deserializedDescriptorResolver,
                    components.signaturePropagator,
                    components.errorReporter,
                    components.propertyInitializerEvaluator,
                    components.samConversionResolver,
                    components.sourceElementFactory,
                    components.moduleClassResolver,
                    components.packagePartProvider,
                    components.supertypeLoopChecker,
                    components.lookupTracker,
                    components.module,
                    components.reflectionTypes,
                    components.annotationTypeQualifierResolver,
                    components.signatureEnhancement,
                    components.javaClassesTracker,
                    components.settings,
                    components.kotlinTypeChecker,
                    components.typeEnhancementState,
                    components.javaModuleResolver
                )
                // The type parameter resolver and the default qualifiers lazy pass through
                // unchanged, so the new context shares them with the old one.
                val typeParameterResolver = context.typeParameterResolver as TypeParameterResolverHandle
                val defaultTypeQualifiers = context.defaultTypeQualifiers as Lazy<*>
                val newContext = ResolverContext(copy, typeParameterResolver, defaultTypeQualifiers)
                val containingDeclaration = descriptor.containingDeclaration()
                return JavaClassDescriptorHandle(newContext, containingDeclaration, descriptor.jClass, typeQualifiers)
            }
        }
    }

    /**
     * Performs the side effect of the action-only variants listed in invoke; any variant without
     * its own branch here, 21 included, dispatches the payload in arg.
     */
    fun runAction() {
        when (variant) {
            // Stores a new state, created from the producer with the default equality, into the
            // shared ref and replaces what it held.
            0 -> (target as Ref.ObjectRef<Any?>).element = Helpers.stateOf(arg as ValueProducer, DefaultEquality.instance)
            3 -> {
                // Resets the owner, passing null for both extra arguments.
                val owner = target as StateOwner
                arg as StateToken
                StateOwner.reset(owner, null, null)
            }
            4 -> {
                val set = target as IdentitySet
                val composition = arg as CompositionHandle
                // Only the first size entries of the backing array are visited, and each is
                // recorded as written in the composition, in array order.
                val values = set.values
                val size = set.size
                for (index in 0 until size) {
                    val value = values[index] as Any
                    (composition as CompositionRecorder).recordWriteOf(value)
                }
            }
            5 -> {
                target as DeferredTask
                throw NullPointerException()
            }
            // Copies the source's current value into the ref, overwriting the previous element.
            6 -> (target as Ref.ObjectRef<Any?>).element = (arg as ValueSource).currentValue()
            8 -> {
                val nodes = (arg as LayoutNode).nodes
                val ref = target as Ref.ObjectRef<Any?>
                // Walks the chain from tail to head and applies every semantics node
                if ((nodes.head.aggregateChildKindSet and 8) != 0) {
                    var node: ChainNode? = nodes.tail
                    while (node != null) {
                        if ((node.kindSet and 8) != 0) {
                            var current: ChainNode? = node
                            var stack: NodeVector? = null
                            while (current != null) {
                                // A clearing modifier swaps a fresh config into the ref and marks
                                // it clearing, so properties applied by nodes visited earlier stay
                                // in the old config; merging only sets a flag on the config
                                // already in the ref, which must be a config when the walk starts.
                                if (current is SemanticsNodeModifier) {
                                    if (current.shouldClearDescendants()) {
                                        val config = SemanticsConfig()
                                        ref.element = config
                                        config.isClearing = true
                                    }
                                    if (current.shouldMergeDescendants()) {
                                        (ref.element as SemanticsConfig).isMerging = true
                                    }
                                    current.applySemantics(ref.element as SemanticsConfig)
                                } else if ((current.kindSet and 8) != 0 && current is DelegatingChainNode) {
                                    var delegate: ChainNode? = current.delegate
                                    var count = 0
                                    while (delegate != null) {
                                        if ((delegate.kindSet and 8) != 0) {
                                            // With exactly one matching delegate the loop
                                            // continues on it directly, never touching the stack;
                                            // from the second match on, the first match and each
                                            // later one are pushed, so three matches push all
                                            // three to be popped in turn.
                                            if (++count == 1) {
                                                current = delegate
                                            } else {
                                                if (stack == null) {
                                                    // The stack is created lazily with room for 16
                                                    // nodes, so chains without branching delegates never
                                                    // allocate it.
                                                    stack = NodeVector(arrayOfNulls<ChainNode>(16))
                                                }
                                                if (current != null) {
                                                    stack.add(current)
                                                    current = null
                                                }
                                                stack.add(delegate)
                                            }
                                        }
                                        delegate = delegate.child
                                    }
                                    if (count == 1) {
                                        continue
                                    }
                                }
                                // Reached after a modifier, a node that is neither a modifier nor
                                // a matching delegating node, or a delegating node with zero or
                                // several matches; the inner loop ends when the pop yields null.
                                current = Helpers.popNode(stack)
                            }
                        }
                        node = node.parent
                    }
                }
            }
            9 -> {
                val delegate = target as PlaceDelegate
                // Placement uses the scope of the coordinator wrapping the outer one and falls
                // back to the owner's scope when there is none.
                val parent = delegate.outerCoordinator().wrappedBy
                val placementScope = parent?.placementScope
                    ?: Helpers.requireOwner(delegate.layoutNode).placementScope
                val measureDelegate = arg as MeasureDelegate
                val layerBlock = measureDelegate.layerBlock
                val coordinator = delegate.outerCoordinator()
                // Both paths reuse the last position and z index recorded on the measure delegate;
                // a present layer block makes it place with a layer.
                if (layerBlock == null) {
                    placementScope.place(coordinator, measureDelegate.lastPosition, measureDelegate.lastZIndex)
                } else {
                    placementScope.placeWithLayer(coordinator, measureDelegate.lastPosition, measureDelegate.lastZIndex, layerBlock)
                }
            }
            10 -> (target as Coordinator).drawContent(arg as DrawCanvas)
            11 -> {
                val scope = target as ScrollObservation
                val horizontal = scope.horizontalRange
                val vertical = scope.verticalRange
                val oldX = scope.oldX
                val oldY = scope.oldY
                // Each delta is the current range value minus the last one seen and is zero when
                // the range or the old value is missing, so the first observation only records a
                // baseline; with oldX 10 and a current value of 25, deltaX is 15 and the update
                // goes ahead.
                val deltaX = if (horizontal != null && oldX != null) (horizontal.value.invoke() as Number).toFloat() - oldX else 0.0f
                val deltaY = if (vertical != null && oldY != null) (vertical.value.invoke() as Number).toFloat() - oldY else 0.0f
                if (deltaX != 0.0f || deltaY != 0.0f) {
                    val bridge = arg as AccessibilityBridge
                    // The scrolled node's id is translated to the bridge's virtual id, and the
                    // focused entry is looked up by the focused virtual id.
                    val virtualId = bridge.virtualIdOf(scope.nodeId)
                    val focused = bridge.currentNodes().get(bridge.focusedVirtualId) as NodeWithBounds?
                    if (focused != null) {
                        // Refreshes the focused node's screen bounds; an IllegalStateException
                        // here is swallowed so the rest of the update still runs.
                        try {
                            val info: AccessibilityNodeInfo? = bridge.focusedNodeInfo
                            info?.setBoundsInScreen(bridge.boundsInScreen(focused))
                        } catch (e: IllegalStateException) {
                            // Ignored
                        }
                    }
                    bridge.view.invalidate()
                    // Pending scrolls are queued, and the structure change reported, only when the
                    // virtual id still maps to an entry with a layout node.
                    val layoutNode = (bridge.currentNodes().get(virtualId) as NodeWithBounds?)?.semanticsNode?.layoutNode
                    if (layoutNode != null) {
                        if (horizontal != null) {
                            bridge.pendingHorizontalScrolls.put(virtualId, horizontal)
                        }
                        if (vertical != null) {
                            bridge.pendingVerticalScrolls.put(virtualId, vertical)
                        }
                        bridge.notifyStructureChange(layoutNode)
                    }
                }
                // The stored old values are refreshed on every call, whether or not anything
                // changed, so the next delta is measured from this reading.
                if (horizontal != null) {
                    scope.oldX = horizontal.value.invoke() as Float?
                }
                if (vertical != null) {
                    scope.oldY = vertical.value.invoke() as Float?
                }
            }
            12 -> (target as AbstractComposeView).removeOnAttachStateChangeListener(arg as AttachListener)
            13 -> (target as LifecycleHost).removeObserver(arg as LifecycleWatcher)
            16 -> (target as CallbackHost).registry.unregister(arg as HostCallback)
            17 -> {
                val tracker = (target as TrackerController).tracker
                val listener = arg as TrackerListener
                synchronized(tracker.lock) {
                    // Tracking stops only when this call actually removed the listener and left
                    // the list empty; both steps happen while holding the tracker lock.
                    if (tracker.listeners.remove(listener) && tracker.listeners.isEmpty()) {
                        tracker.stopTracking()
                    }
                }
            }
            20 -> {
                val node = target as ImageRequestNode
                val requestBuilder = node.requestBuilder
                val builder = arg as ImageRequestBuilder
                // Launches only while the node still holds an equal builder, so a builder that has
                // been replaced on the node does nothing; the check is run on the condition that
                // no job is set yet.
                if (requestBuilder == builder) {
                    Helpers.checkArgument("", node.currentJob == null)
                    val scope = node.coroutineScope()
                    // The launch uses the node's coroutine context plus the immediate form of the
                    // main dispatcher, and the returned job is stored on the node.
                    val immediate = (MainLoader.dispatcher as MainDispatcher).immediate
                    node.currentJob = Launcher.launch(
                        ContextScopeImpl((scope as ContextScopeImpl).coroutineContext.plus(immediate)),
                        null,
                        null,
                        LoadRequestBlock(node, builder, null),
                        3
                    )
                }
            }
            else -> (target as EventDispatcher).dispatch(arg as EventPayload)
        }
    }
}
