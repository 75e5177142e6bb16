/*
 * Implements many small single-method interfaces in one stateless class, and exposes many static
 * instances of it. The class has no instance fields, so each of those instances behaves the same.
 * The methods cover number conversion, constant null, empty or default results, wall and monotonic
 * clock reads, and buffering an HTTP body. They also register encoders, map proto modalities,
 * build flexible types and hook a compose view's attach and pooling listeners. Nothing here
 * depends on call order, except that ModuleRegistry's static setup calls registerMappings on
 * sharedC.
 */
package unnamed;

import android.os.SystemClock;

import androidx.compose.ui.platform.AbstractComposeView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.synenia.prenly.domain.response.EmptyResponse;

public final class SharedHandlers implements IntToLongMapper, LongToIntMapper, IndexedSource, IndexResolver, ResponseMapper, ResultBuilder, WallClock, BodyConverter, ClassPartsProvider, ValueDescriptor, NeighborProvider, ResourceCallback, MonotonicClock, DisposalStrategy, DeclarationFilter, FlexibleTypeFactory, Lockable {
   public static final SharedHandlers INSTANCE = new SharedHandlers();
   public static final EmptyAnnotationSet EMPTY_LIST_FACTORY = new EmptyAnnotationSet();
   /**
    * ModuleRegistry's static initializer uses this instance to fill its encoder registry.
    */
   public static final SharedHandlers sharedC = new SharedHandlers();
   public static final SharedHandlers sharedD = new SharedHandlers();
   public static final SwitchHandler intSpecZero = new SwitchHandler(0);
   public static final SwitchHandler intSpecFour = new SwitchHandler(4);
   public static final SwitchHandler intSpecThree = new SwitchHandler(3);
   public static final SwitchHandler intSpecFive = new SwitchHandler(5);
   public static final SimpleHandler sharedI = new SimpleHandler();
   public static final SharedHandlers sharedJ = new SharedHandlers();
   public static final SharedHandlers sharedK = new SharedHandlers();
   public static final SharedHandlers sharedL = new SharedHandlers();
   public static final SharedHandlers sharedM = new SharedHandlers();
   public static final SharedHandlers sharedN = new SharedHandlers();
   public static final SharedHandlers sharedO = new SharedHandlers();
   public static final SharedHandlers sharedS = new SharedHandlers();
   public static final SharedHandlers sharedH = new SharedHandlers();
   public static final SharedHandlers sharedLetterL = new SharedHandlers();
   public static final SharedHandlers sharedM2 = new SharedHandlers();
   public static final SharedHandlers sharedQ = new SharedHandlers();
   public static final SharedHandlers sharedX = new SharedHandlers();
   public static final SharedHandlers sharedY = new SharedHandlers();
   public static final SharedHandlers sharedZ = new SharedHandlers();
   public static final SharedHandlers sharedB0 = new SharedHandlers();
   public static final SharedHandlers sharedL0 = new SharedHandlers();
   public static final SharedHandlers sharedM0 = new SharedHandlers();
   public static final SharedHandlers sharedN0 = new SharedHandlers();
   public static final SharedHandlers sharedO0 = new SharedHandlers();
   public static final SharedHandlers sharedP0 = new SharedHandlers();
   public static final SharedHandlers sharedQ0 = new SharedHandlers();
   public static final SharedHandlers sharedR0 = new SharedHandlers();
   public static final SharedHandlers sharedS0 = new SharedHandlers();

   @Override
   public Object longFromInt(Object value) {
      // Widens the boxed int to a boxed Long; for example Integer 7 becomes Long 7.
      return (long)((Number)value).intValue();
   }

   public static AnnotationSet wrapList(List list) {
      // Empty lists share one EMPTY_LIST_FACTORY instance instead of allocating a wrapper.
      return list.isEmpty() ? EMPTY_LIST_FACTORY : new ListAnnotationSet(list, 0);
   }

   // Missing or unmapped modalities fall back to FINAL.
   public static ModalityKind modalityOf(ProtoModality modality) {
      int index;
      if (modality == null) {
         index = -1;
      } else {
         // Indexes the switch-map table by the enum ordinal; index 1 and any value other than 2, 3
         // or 4 reach the FINAL return below.
         index = ProtoModalityMappings.$SwitchMap$unnamed$ProtoModality[modality.ordinal()];
      }

      if (index != 1) {
         if (index == 2) {
            return ModalityKind.OPEN;
         }
         if (index == 3) {
            return ModalityKind.ABSTRACT;
         }
         if (index == 4) {
            return ModalityKind.SEALED;
         }
      }
      return ModalityKind.FINAL;
   }

   @Override
   public Object intFromLong(Object value) {
      // The narrowing cast keeps only the low 32 bits, so 4294967297L becomes 1.
      return (int)((Number)value).longValue();
   }

   @Override
   public Object nullForIndex(int index) {
      // Gives null for every index.
      return null;
   }

   @Override
   public Object toEmptyResponse(Object value) {
      // The value must be a non-null UnitValue, otherwise the cast or the check throws; the value
      // is then ignored.
      ParamChecks.checkNotNull((UnitValue)value, "it");
      return EmptyResponse.INSTANCE;
   }

   /**
    * Meets the Lockable contract without taking any lock; unlock below is likewise empty.
    */
   @Override
   public void lock() {
   }

   @Override
   public int indexOfNone(Object value) {
      // Reports every value as not found.
      return -1;
   }

   @Override
   public BuildResult build(BuildInput input) {
      // Returns the same shared result whatever the input.
      return DefaultBuildResult.INSTANCE;
   }

   @Override
   public long timeMillis() {
      return System.currentTimeMillis();
   }

   public void registerMappings(EncoderConfig config) {
      // config must be an EncoderRegistry, or the cast throws; three classes are mapped, and a
      // later register for the same class goes to the registry's own handling.
      RegistryEncoder encoder = RegistryEncoder.INSTANCE;
      EncoderRegistry registry = (EncoderRegistry)config;
      registry.register(ModuleRegistry.class, encoder);
      registry.register(EventLog.class, EventLogEncoder.INSTANCE);
      registry.register(EventEntry.class, EventEntryEncoder.INSTANCE);
   }

   // Reads the whole body into memory so the original can be closed.
   @Override
   public Object convert(Object value) {
      HttpBody body = (HttpBody)value;
      try {
         DataBuffer buffer = new DataBuffer();
         // The whole source is drained into memory before contentType and contentLength are read;
         // the finally block closes the original body even when reading throws, and the exception
         // still propagates.
         body.source().readAll(buffer);
         ContentType contentType = body.contentType();
         long contentLength = body.contentLength();
         return new BufferedBody(contentType, contentLength, buffer);
      } finally {
         body.close();
      }
   }

   @Override
   public Collection emptyDescriptors(ClassDesc classDescriptor) {
      // Ignores the descriptor and always returns the shared empty collection, as do the other
      // empty-result methods here.
      return EmptyItems.INSTANCE;
   }

   @Override
   public Collection emptyForDescriptor(ClassDesc classDescriptor) {
      ParamChecks.checkNotNull(classDescriptor, "classDescriptor");
      return EmptyItems.INSTANCE;
   }

   @Override
   public boolean shouldSkipAnnotated(ClassDesc classDescriptor, AnnotatedDecl annotated) {
      ParamChecks.checkNotNull(classDescriptor, "classDescriptor");
      // Returns true only when the declaration lacks SKIP_MARKER among its annotations.
      return !annotated.getAnnotations().hasAnnotation(AnnotationNames.SKIP_MARKER);
   }

   @Override
   public Collection emptyForName(MemberName name, ClassDesc classDescriptor) {
      ParamChecks.checkNotNull(name, "name");
      ParamChecks.checkNotNull(classDescriptor, "classDescriptor");
      return EmptyItems.INSTANCE;
   }

   @Override
   public String describeExpectedInt() {
      return "expected an Int value";
   }

   @Override
   public Iterable collectNames(Object value) {
      GraphNode node = (GraphNode)value;
      int defaultValue = ConfigDefaults.DEFAULT_VALUE;
      Collection neighbors = ((GraphNodeImpl)node).neighbors();
      // Presizes the list from the neighbor count, or 10 if sizeOrDefault cannot take it from the
      // collection, then maps each neighbor to its original().
      ArrayList list = new ArrayList<>(CollectionUtils.sizeOrDefault(neighbors, 10));
      for (Object neighbor : neighbors) {
         list.add(((GraphNodeImpl)neighbor).original());
      }

      return list;
   }

   @Override
   public void closeResource(Releasable resource) {
      ((ReleasableHandle)resource).release();
   }

   @Override
   public long elapsedRealtime() {
      // Android's boot-relative monotonic clock, unaffected by wall-clock changes, unlike
      // timeMillis above.
      return SystemClock.elapsedRealtime();
   }

   @Override
   public Collection emptyMembers(ClassDesc classDescriptor) {
      ParamChecks.checkNotNull(classDescriptor, "classDescriptor");
      return EmptyItems.INSTANCE;
   }

   @Override
   public TypeModel createFlexibleType(ProtoType proto, String flexibleId, SimpleTypeModel lowerBound, SimpleTypeModel upperBound) {
      ParamChecks.checkNotNull(proto, "proto");
      ParamChecks.checkNotNull(flexibleId, "flexibleId");
      ParamChecks.checkNotNull(lowerBound, "lowerBound");
      ParamChecks.checkNotNull(upperBound, "upperBound");
      // An id other than kotlin.jvm.PlatformType yields an error type carrying the id and both
      // bounds as text; only a platform type goes on to the raw check.
      if (!ParamChecks.areEqual(flexibleId, "kotlin.jvm.PlatformType")) {
         return ErrorTypes.create(ErrorTypeKind.ERROR_FLEXIBLE_TYPE, flexibleId, lowerBound.toString(), upperBound.toString());
      }
      // Platform types marked with the IS_RAW extension become raw types; all others become
      // ordinary flexible types from the same bounds.
      if (proto.hasExtension(JvmProtoExtensions.IS_RAW)) {
         return new RawTypeModel(lowerBound, upperBound);
      }
      return TypeFactory.flexibleType(lowerBound, upperBound);
   }

   /**
    * Being static synchronized, it acquires and releases the SharedHandlers class monitor, so it
    * waits while another thread holds that monitor.
    */
   public static synchronized void synchronizedNoOp() {
   }

   @Override
   public void unlock() {
   }

   @Override
   public NoArgFunction attachStateListener(AbstractComposeView view) {
      // Registers an attach-state listener on the view and a PoolListener in the view's
      // pooling-container holder, then returns a DisposeAction holding the view and both
      // listeners.
      AttachListener listener = new AttachListener(view, 3);
      view.addOnAttachStateChangeListener(listener);
      PoolListener recomposerHolder = new PoolListener(view);
      int tag = PoolingContainers.HOLDER_TAG;
      PoolingContainers.holderFor(view).listeners.add(recomposerHolder);
      return new DisposeAction(3, view, listener, recomposerHolder);
   }
}
