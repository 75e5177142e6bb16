/*
 * Multiplexes unrelated roles through one class. These are consent sources kept in an enum map and
 * encoded as a string, session start on foreground or resume, log routing to severity channels,
 * and protobuf field writing through an output encoder. The class also blocks on a one-shot latch
 * released by task callbacks and serves navigation, inset, overlay and swipe-dismiss view
 * callbacks. Each constructor fixes the tag and stores the delegate its role needs, and these two
 * fields are the only state. Methods that switch on the tag pick a branch per role; the rest cast
 * the delegate directly, so each method must only be called on an instance built with the matching
 * delegate type.
 */
package unnamed;

import android.app.ActivityManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOverlay;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.navigationrail.NavigationRailView;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;

import se.synenia.media.reader.screens.startpage.StartPageTabsController;

// The tag selects the role this instance plays; the type of the delegate depends on it.
public final class TaggedHandler implements TaskSuccessListener, ProtoWriter, EventInterceptor, TaskCanceledListener, TaskFailureListener, ViewCommand, AnalyticsEventListener, InsetsListener, OverlayCallback, MenuCallback {
   /**
    * Fixed by the constructor and read only by runOnForeground, setCollectionEnabled, toString,
    * getSerializedSize, onNavigationItemSelected, onApplyWindowInsets and removeDrawable; each
    * sends every value it does not list to its default branch.
    */
   public int tag;
   /**
    * Untyped so one field can hold whichever object the role needs, such as a latch, a consent
    * map, an output encoder, a session manager or a view overlay; it stays null after the int
    * constructor with tag 19.
    */
   public Object delegate;

   /**
    * The latch starts at a count of one: the first call to onSuccess, onComplete or onFailure
    * releases every thread blocked in runOnForeground's default branch, and later calls change
    * nothing.
    */
   public TaggedHandler() {
      this.tag = 13;
      this.delegate = new CountDownLatch(1);
   }

   /**
    * Except for tag 19, starts with an empty consent map, so toString on a tag 6 instance built
    * here writes UNSET's code for every type.
    */
   public TaggedHandler(int tag) {
      this.tag = tag;
      if (tag != 19) {
         this.delegate = new EnumMap<>(ConsentType.class);
      }
   }

   /**
    * Stores the toggle group under tag 16; no switch in this class has a case for 16.
    */
   public TaggedHandler(MaterialButtonToggleGroup group) {
      this(group, 16);
   }

   public TaggedHandler(Object delegate, int tag) {
      this.tag = tag;
      this.delegate = delegate;
   }

   /**
    * Links both ways: the handler writes through the encoder, and the encoder's writer field
    * points back here, which writeMessage and writeGroup pass to the schema for nested fields. A
    * null encoder throws before anything is stored.
    */
   public TaggedHandler(OutputEncoder output) {
      this.tag = 3;
      Charset charset = ProtoInternal.CHARSET;
      if (output == null) {
         throw new NullPointerException("output");
      } else {
         this.delegate = output;
         output.writer = this;
      }
   }

   public TaggedHandler(ServiceContext context) {
      this.tag = 8;
      Checks.checkNotNull(context);
      this.delegate = context;
   }

   /**
    * The proxy is the target of onEvent, which turns its remote failures into unchecked
    * exceptions.
    */
   public TaggedHandler(EventProxy proxy) {
      this.tag = 12;
      this.delegate = proxy;
   }

   /**
    * Keeps only the group's overlay, which the default branch of removeDrawable removes drawables
    * from.
    */
   public TaggedHandler(ViewGroup group) {
      this.tag = 23;
      this.delegate = group.getOverlay();
   }

   /**
    * A null behavior fails at getClass before any assignment. Both constants are clamped into 0 to
    * 1, so they stay 0.1 and 0.6, and e is set to 0, the value onViewSwiped compares against.
    */
   public TaggedHandler(SwipeDismissBehavior behavior) {
      this.tag = 29;
      behavior.getClass();
      behavior.g = Math.min(Math.max(0.0F, 0.1F), 1.0F);
      behavior.h = Math.min(Math.max(0.0F, 0.6F), 1.0F);
      behavior.e = 0;
   }

   /**
    * Copies the entries into a fresh map so later setConsent or setConsentFromCode calls leave the
    * caller's map untouched.
    */
   public TaggedHandler(EnumMap<ConsentType, ConsentSource> sources) {
      this.tag = 6;
      EnumMap copy = new EnumMap(ConsentType.class);
      this.delegate = copy;
      copy.putAll(sources);
   }

   /**
    * Tag 11 may start a session; every other tag blocks until the latch is released, and an
    * InterruptedException escapes unchecked through rethrow.
    */
   public final void runOnForeground() {
      switch (this.tag) {
         case 11:
            ((SessionManager)this.delegate).checkOnWorkerThread();
            MeasurementPrefs prefs = ((SessionManager)this.delegate).getPrefs();
            ((Clock)((SessionManager)this.delegate).getClock()).getClass();
            // Nothing happens unless the stored session has expired at the current wall-clock
            // time; the session is then marked pending even when the app is in the background, so
            // a later onActivityResumed starts it.
            if (prefs.isSessionExpired(System.currentTimeMillis())) {
               ((SessionManager)this.delegate).getPrefs().sessionPending.set(true);
               ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
               ActivityManager.getMyMemoryState(processInfo);
               // 100 is RunningAppProcessInfo.IMPORTANCE_FOREGROUND; only then is the pending
               // session started at once instead of waiting for a resume.
               if (processInfo.importance == 100) {
                  ((SessionManager)this.delegate).getLogger().verbose.log("Detected application was in foreground");
                  ((Clock)((SessionManager)this.delegate).getClock()).getClass();
                  this.startSession(System.currentTimeMillis());
               }
            }

            return;
         default:
            try {
               ((CountDownLatch)this.delegate).await();
            } catch (InterruptedException e) {
               throw rethrow(e);
            }
      }
   }

   /**
    * Does nothing while the host is disabled, which leaves the pending flag set. Otherwise it
    * records the activity time, stores a new session id, clears the pending flag and logs the
    * session-start event, with a second event when a session reason is stored.
    */
   public final void startSession(long timestamp) {
      ((SessionManager)this.delegate).checkOnWorkerThread();
      if (((MeasurementHost)((SessionManager)this.delegate).host).isEnabled()) {
         ((SessionManager)this.delegate).getPrefs().lastActivity.set(timestamp);
         ((Clock)((SessionManager)this.delegate).getClock()).getClass();
         // Monotonic time feeds only the log line; every stored value and event uses the caller's
         // timestamp.
         long elapsedRealtime = SystemClock.elapsedRealtime();
         ((SessionManager)this.delegate).getLogger().verbose.logValue(elapsedRealtime, "Session started, time");
         // The id is the timestamp in whole seconds: 5250 ms gives 5, and any two starts within
         // the same second, such as 5000 and 5999 ms, share an id.
         Long sessionId = timestamp / 1000L;
         ((SessionManager)this.delegate).getRecorder().setUserProperty("auto", "_sid", sessionId, timestamp);
         ((SessionManager)this.delegate).getPrefs().sessionId.set(sessionId);
         ((SessionManager)this.delegate).getPrefs().sessionPending.set(false);
         Bundle params = new Bundle();
         params.putLong("_sid", sessionId.longValue());
         ((SessionManager)this.delegate).getRecorder().logEvent("auto", "_s", timestamp, params);
         String reason = ((SessionManager)this.delegate).getPrefs().sessionReason.get();
         // A null or empty reason skips the extra event.
         if (!TextUtils.isEmpty(reason)) {
            Bundle reasonParams = new Bundle();
            reasonParams.putString("_ffr", reason);
            ((SessionManager)this.delegate).getRecorder().logEvent("auto", "_ssr", timestamp, reasonParams);
         }
      }
   }

   /**
    * Tag 1 applies the flag synchronously together with the settings' current state; any other tag
    * only posts a task, so the change takes effect when the scheduler runs it.
    */
   public final void setCollectionEnabled(boolean enabled) {
      switch (this.tag) {
         case 1:
            CollectionSettings settings = (CollectionSettings)this.delegate;
            settings.apply(enabled, settings.state);
            return;
         default:
            WorkerScheduler scheduler = (WorkerScheduler)this.delegate;
            scheduler.getClass();
            scheduler.post(new SetEnabledTask(scheduler, enabled));
      }
   }

   /**
    * Expiry is checked before lastActivity is overwritten with this timestamp, and lastActivity is
    * updated even when no session starts.
    */
   public final void onActivityResumed(long timestamp, boolean isForeground) {
      ((SessionManager)this.delegate).checkOnWorkerThread();
      ((SessionManager)this.delegate).checkInitialized();
      if (((SessionManager)this.delegate).getPrefs().isSessionExpired(timestamp)) {
         ((SessionManager)this.delegate).getPrefs().sessionPending.set(true);
         ((SessionManager)this.delegate).getActivityTracker().onSessionExpired();
      }

      ((SessionManager)this.delegate).getPrefs().lastActivity.set(timestamp);
      // The flag may also be left over from runOnForeground or from a startSession call that did
      // nothing because the host was disabled.
      if (((SessionManager)this.delegate).getPrefs().sessionPending.get()) {
         this.startSession(timestamp);
      }

   }

   /**
    * Unlisted codes map to UNSET, and both 0 and -20 map to API. Example: code -10 stores MANIFEST
    * for the type, replacing any earlier source.
    */
   public final void setConsentFromCode(ConsentType type, int code) {
      ConsentSource source = ConsentSource.UNSET;
      switch (code) {
         case -30:
            source = ConsentSource.TCF;
            break;
         case -20:
            source = ConsentSource.API;
            break;
         case -10:
            source = ConsentSource.MANIFEST;
            break;
         case 0:
            source = ConsentSource.API;
            break;
         case 30:
            source = ConsentSource.INITIALIZATION;
            break;
         default:
            source = ConsentSource.UNSET;
      }

      ((EnumMap)this.delegate).put(type, source);
   }

   /**
    * The isEmpty and length checks together accept exactly one character; null, empty or longer
    * strings give UNINITIALIZED. The status is wrapped under tag 7, which no switch here names.
    */
   public static TaggedHandler parse(String value) {
      ConsentStatus status = ConsentStatus.UNINITIALIZED;
      if (!TextUtils.isEmpty(value) && value.length() <= 1) {
         char code = value.charAt(0);
         status = ConsentCodes.statusFromCode(code);
      }

      return new TaggedHandler(status, 7);
   }

   public final void setConsent(ConsentType type, ConsentSource source) {
      ((EnumMap)this.delegate).put(type, source);
   }

   @Override
   public final String toString() {
      switch (this.tag) {
         case 6:
            // Output is the marker 1 followed by one code per consent type in enum order, with
            // absent types written as UNSET's code; fromEncodedMap reads this layout back.
            StringBuilder builder = new StringBuilder("1");

            for (ConsentType type : ConsentType.values()) {
               ConsentSource source = (ConsentSource)((EnumMap)this.delegate).get(type);
               if (source == null) {
                  source = ConsentSource.UNSET;
               }

               builder.append(ConsentSource.toCode(source));
            }

            return builder.toString();
         default:
            return super.toString();
      }
   }

   /**
    * Accepts only a string longer than the number of consent types whose first character is 1;
    * anything else yields an empty tag 6 map, and a null string throws. Example: with three types,
    * a five-character string starting with 1 reads characters 1 to 3 and ignores the fifth.
    */
   public static TaggedHandler fromEncodedMap(String encoded) {
      EnumMap sources = new EnumMap(ConsentType.class);
      if (encoded.length() > ConsentType.values().length && encoded.charAt(0) == '1') {
         int position = 1;
         ConsentType[] types = ConsentType.values();
         int length = types.length;

         for (int index = 0; index < length; index++) {
            sources.put(types[index], ConsentSource.fromCode(encoded.charAt(position)));
            position++;
         }

         return new TaggedHandler(sources);
      } else {
         return new TaggedHandler(6);
      }
   }

   @Override
   public final void onSuccess(Object result) {
      ((CountDownLatch)this.delegate).countDown();
   }

   /**
    * Internal takes precedence over monitored, so an internal warning goes to the internal channel
    * whatever monitored says; any level not listed uses the info channel.
    */
   public final void logWithLevel(LogLevel level, String message, List<Object> args, boolean internal, boolean monitored) {
      LogChannel channel;
      switch (level) {
         case DEBUG:
            channel = ((LoggingComponent)this.delegate).getLogger().debug;
            break;
         case WARN:
            MeasurementLogger warningLogger = ((LoggingComponent)this.delegate).getLogger();
            if (internal) {
               channel = warningLogger.warningInternal;
            } else if (!monitored) {
               channel = warningLogger.warningUnmonitored;
            } else {
               channel = warningLogger.warning;
            }
            break;
         case ERROR:
            MeasurementLogger errorLogger = ((LoggingComponent)this.delegate).getLogger();
            if (internal) {
               channel = errorLogger.errorInternal;
            } else if (!monitored) {
               channel = errorLogger.errorUnmonitored;
            } else {
               channel = errorLogger.error;
            }
            break;
         case VERBOSE:
            channel = ((LoggingComponent)this.delegate).getLogger().verbose;
            break;
         default:
            channel = ((LoggingComponent)this.delegate).getLogger().info;
      }

      // At most three arguments are forwarded; with four or more the message is logged alone and
      // the arguments are dropped.
      switch (args.size()) {
         case 0:
            channel.log(message);
            break;
         case 1:
            channel.logValue(args.get(0), message);
            break;
         case 2:
            channel.logPair(message, args.get(0), args.get(1));
            break;
         case 3:
            channel.logTriple(message, args.get(0), args.get(1), args.get(2));
            break;
         default:
            channel.log(message);
      }
   }

   @Override
   public final void onComplete() {
      ((CountDownLatch)this.delegate).countDown();
   }

   /**
    * Only a null or empty origin gets past this check; the event is then recorded under origin
    * auto at the current wall-clock time. The discarded getClass calls act only as null checks.
    */
   @Override
   public final void logEvent(String origin, String name, Bundle params) {
      if (!TextUtils.isEmpty(origin)) {
         ((MeasurementHost)((EventRecorder)this.delegate).host).getClass();
         throw new IllegalStateException("Unexpected call on client side");
      }
      EventRecorder recorder = (EventRecorder)this.delegate;
      ((Clock)recorder.getClock()).getClass();
      recorder.logEventInternal("auto", name, params, true, true, System.currentTimeMillis());
   }

   /**
    * Wraps the checked RemoteException in an IllegalStateException, keeping it as the cause.
    */
   @Override
   public final void onEvent(String origin, String name, long timestamp, Bundle params) {
      try {
         ((EventProxy)this.delegate).onEvent(origin, name, timestamp, params);
      } catch (RemoteException e) {
         throw new IllegalStateException(e);
      }
   }

   public final void writeFixed32(int fieldNumber, int value) {
      ((OutputEncoder)this.delegate).writeFixed32(fieldNumber, value);
   }

   public final void writeUInt64(int fieldNumber, long value) {
      ((OutputEncoder)this.delegate).writeUInt64(fieldNumber, value);
   }

   /**
    * Writes the IEEE 754 bit pattern as a fixed64 field; the raw conversion keeps NaN payloads
    * unchanged.
    */
   public final void writeDouble(int fieldNumber, double value) {
      OutputEncoder encoder = (OutputEncoder)this.delegate;
      encoder.getClass();
      encoder.writeFixed64(fieldNumber, Double.doubleToRawLongBits(value));
   }

   public final void writeFloat(int fieldNumber, float value) {
      OutputEncoder encoder = (OutputEncoder)this.delegate;
      encoder.getClass();
      encoder.writeFixed32(fieldNumber, Float.floatToRawIntBits(value));
   }

   public final void writeEnum(int fieldNumber, int value) {
      ((OutputEncoder)this.delegate).writeInt32(fieldNumber, value);
   }

   public final void writeFixed64(int fieldNumber, long value) {
      ((OutputEncoder)this.delegate).writeFixed64(fieldNumber, value);
   }

   /**
    * Length-delimited layout, wire type 2: the tag, then the message size, then its fields. The
    * size is written first, so getSerializedSize must match what schema.writeTo emits; the fields
    * go through encoder.writer, which the OutputEncoder constructor points at this handler.
    */
   public final void writeMessage(int fieldNumber, FieldSchema schema, Object value) {
      OutputEncoder encoder = (OutputEncoder)this.delegate;
      ProtoMessage message = (ProtoMessage)value;
      encoder.writeTag(fieldNumber, 2);
      encoder.writeUInt32NoTag(((ListHelper)message).getSerializedSize(schema));
      schema.writeTo(message, encoder.writer);
   }

   /**
    * Framed with wire type 2 like writeMessage; the payload itself is written by writeBytesNoTag.
    */
   public final void writeBytes(int fieldNumber, ByteData value) {
      OutputEncoder encoder = (OutputEncoder)this.delegate;
      encoder.writeTag(fieldNumber, 2);
      encoder.writeBytesNoTag(value);
   }

   public final void writeInt32(int fieldNumber, int value) {
      ((OutputEncoder)this.delegate).writeInt32(fieldNumber, value);
   }

   /**
    * sfixed64 and fixed64 share the same eight-byte layout, so the signed variant passes the value
    * unchanged.
    */
   public final void writeSFixed64(int fieldNumber, long value) {
      ((OutputEncoder)this.delegate).writeFixed64(fieldNumber, value);
   }

   public final void writeSFixed32(int fieldNumber, int value) {
      ((OutputEncoder)this.delegate).writeFixed32(fieldNumber, value);
   }

   /**
    * ZigZag maps signed to unsigned so small magnitudes stay short: 0 gives 0, -1 gives 1, 1 gives
    * 2, -2 gives 3. The arithmetic shift by 63 yields all ones for negatives and zero otherwise.
    */
   public final void writeSInt64(int fieldNumber, long value) {
      ((OutputEncoder)this.delegate).writeUInt64(fieldNumber, value >> 63 ^ value << 1);
   }

   /**
    * Same ZigZag mapping on 32 bits; for example -3 becomes 5.
    */
   public final void writeSInt32(int fieldNumber, int value) {
      ((OutputEncoder)this.delegate).writeUInt32(fieldNumber, value >> 31 ^ value << 1);
   }

   /**
    * Varint field, wire type 0, whose value is the single byte 0 or 1, which is the full varint
    * encoding of either value.
    */
   public final void writeBool(int fieldNumber, boolean value) {
      OutputEncoder encoder = (OutputEncoder)this.delegate;
      encoder.writeTag(fieldNumber, 0);
      encoder.writeByte((byte)(value ? 1 : 0));
   }

   /**
    * Group encoding: a start-group tag (wire type 3), the fields, then an end-group tag (wire type
    * 4) with the same field number; unlike writeMessage, no length is written.
    */
   public final void writeGroup(int fieldNumber, FieldSchema schema, Object value) {
      OutputEncoder encoder = (OutputEncoder)this.delegate;
      ProtoMessage message = (ProtoMessage)value;
      encoder.writeTag(fieldNumber, 3);
      schema.writeTo(message, encoder.writer);
      encoder.writeTag(fieldNumber, 4);
   }

   /**
    * int64 and uint64 share the varint of the two's-complement bits, so a negative value goes out
    * as a large unsigned one.
    */
   public final void writeInt64(int fieldNumber, long value) {
      ((OutputEncoder)this.delegate).writeUInt64(fieldNumber, value);
   }

   public final void writeUInt32(int fieldNumber, int value) {
      ((OutputEncoder)this.delegate).writeUInt32(fieldNumber, value);
   }

   /**
    * Outside tag 3 the delegate must be byte data, and its size is returned.
    */
   public final int getSerializedSize() {
      switch (this.tag) {
         case 3:
            return 1;
         default:
            return ((ByteData)this.delegate).size();
      }
   }

   @Override
   public final void onFailure(Exception exception) {
      ((CountDownLatch)this.delegate).countDown();
   }

   /**
    * Tag 24: selecting the already selected item calls the reselect handler when one is set and
    * returns true. Otherwise the result is true only when a select listener exists and the
    * controller's selectTabOrMore returns false. Any other tag returns false without acting.
    */
   @Override
   public final boolean onNavigationItemSelected(MenuModel menu, MenuItem item) {
      switch (this.tag) {
         case 24:
            boolean handled = true;
            ReselectListener reselectListener = ((NavigationBarView)this.delegate).f;
            if (reselectListener != null && item.getItemId() == ((NavigationBarView)this.delegate).getSelectedItemId()) {
               StartPageTabsController.handleItemReselected((StartPageTabsController)((TabListenerAdapter)((NavigationBarView)this.delegate).f).controller, item);
            } else {
               SelectListener selectListener = ((NavigationBarView)this.delegate).e;
               if (selectListener == null || StartPageTabsController.selectTabOrMore((StartPageTabsController)((TabListenerAdapter)selectListener).controller, item)) {
                  handled = false;
               }
            }

            return handled;
         default:
            ((NavigationView)this.delegate).getClass();
            return false;
      }
   }

   @Override
   public final InsetsSnapshot onApplyWindowInsets(View view, InsetsSnapshot insets, PaddingState padding) {
      switch (this.tag) {
         case 15: {
            // Tag 15 adds the bottom inset and maps left and right insets to start and end by
            // direction: left 10 and right 20 add 10 to start and 20 to end in left-to-right
            // layout, and the reverse in right-to-left.
            padding.bottom = padding.bottom + insets.bottomInset();
            WeakHashMap viewMap = ViewAccessibilityDelegates.viewMap;
            boolean rtl = view.getLayoutDirection() == 1;
            int left = insets.leftInset();
            int right = insets.rightInset();
            padding.start = padding.start + (rtl ? right : left);
            padding.end = padding.end + (rtl ? left : right);
            view.setPaddingRelative(padding.start, padding.top, padding.end, padding.bottom);
            return insets;
         }
         default: {
            // For the rail, top, bottom and start each get the matching system-bar inset when the
            // rail's i, j or k value is true, or, when that value is null, when the rail fits
            // system windows; end padding is never changed here.
            InsetValues systemBars = insets.impl.getInsets(7);
            if (((NavigationRailView)this.delegate).i != null) {
               if (((NavigationRailView)this.delegate).i == true) {
                  padding.top = padding.top + systemBars.top;
               }
            } else {
               WeakHashMap viewMap = ViewAccessibilityDelegates.viewMap;
               if (((NavigationRailView)this.delegate).getFitsSystemWindows()) {
                  padding.top = padding.top + systemBars.top;
               }
            }

            if (((NavigationRailView)this.delegate).j != null) {
               if (((NavigationRailView)this.delegate).j == true) {
                  padding.bottom = padding.bottom + systemBars.bottom;
               }
            } else {
               WeakHashMap viewMap = ViewAccessibilityDelegates.viewMap;
               if (((NavigationRailView)this.delegate).getFitsSystemWindows()) {
                  padding.bottom = padding.bottom + systemBars.bottom;
               }
            }

            if (((NavigationRailView)this.delegate).k != null) {
               if (((NavigationRailView)this.delegate).k == true) {
                  // Start takes the right inset in right-to-left layout and the left inset
                  // otherwise.
                  padding.start = padding.start + (ViewHelpers.isLayoutRtl(view) ? systemBars.right : systemBars.left);
               }
            } else {
               WeakHashMap viewMap = ViewAccessibilityDelegates.viewMap;
               if (((NavigationRailView)this.delegate).getFitsSystemWindows()) {
                  padding.start = padding.start + (ViewHelpers.isLayoutRtl(view) ? systemBars.right : systemBars.left);
               }
            }

            WeakHashMap viewMap = ViewAccessibilityDelegates.viewMap;
            view.setPaddingRelative(padding.start, padding.top, padding.end, padding.bottom);
            return insets;
         }
      }
   }

   /**
    * Tag 22 removes the drawable from the host's own list, redraws the area it covered and clears
    * its callback; other tags pass it to the stored ViewOverlay.
    */
   public final void removeDrawable(Drawable drawable) {
      switch (this.tag) {
         case 22:
            OverlayHostView host = (OverlayHostView)this.delegate;
            if (host.drawables != null) {
               host.drawables.remove(drawable);
               host.invalidate(drawable.getBounds());
               drawable.setCallback(null);
               if (host.getChildCount() == 0
                  && (host.drawables == null || host.drawables.size() == 0)) {
                  host.disposed = true;
                  // Reaching this point always fails with a NullPointerException.
                  throw null;
               }
            }
            break;
         default:
            ((ViewOverlay)this.delegate).remove(drawable);
      }
   }

   /**
    * Maps column 0 to column 1 for each row; a null cursor or zero rows gives an empty map, and a
    * later row with a duplicate key overwrites the earlier one.
    */
   public final Object readCursorToMap() {
      Object result;
      ConfigQuery query = (ConfigQuery)this.delegate;
      Cursor cursor = query.resolver.query(query.uri, ConfigQuery.COLUMNS, null, null, null);
      if (cursor == null) {
         result = Collections.emptyMap();
      } else {
         try {
            int count = cursor.getCount();
            if (count == 0) {
               return Collections.emptyMap();
            }

            Object map;
            // Up to 256 rows use an array map sized to the row count. Larger results use a HashMap
            // with load factor 1, whose table rounds the capacity up to a power of two, so all
            // rows fit without a resize: 300 rows get a 512-slot table.
            if (count <= 256) {
               map = new ArrayMap(count);
            } else {
               map = new HashMap(count, 1.0F);
            }

            while (cursor.moveToNext()) {
               ((Map)map).put(cursor.getString(0), cursor.getString(1));
            }

            result = map;
         } finally {
            // Runs on every exit from the try, including the early return for zero rows and any
            // exception while reading.
            cursor.close();
         }
      }

      return result;
   }

   /**
    * Menu state changes are ignored.
    */
   @Override
   public final void onStateChanged(MenuModel menu) {
   }

   /**
    * Returns false without moving the view when the behavior's w check fails. Otherwise the view
    * is offset by its full width, negatively when e is 0 in right-to-left layout or 1 in
    * left-to-right, so a 300-wide view moves by -300 or +300. It then becomes transparent and is
    * passed to the behavior's b handler if one is set.
    */
   @Override
   public final boolean onViewSwiped(View view) {
      boolean swipeable = ((SwipeDismissBehavior)this.delegate).w(view);
      boolean towardStart = false;
      if (swipeable) {
         WeakHashMap viewMap = ViewAccessibilityDelegates.viewMap;
         boolean rtl = view.getLayoutDirection() == 1;
         if (((SwipeDismissBehavior)this.delegate).e == 0 && rtl
            || ((SwipeDismissBehavior)this.delegate).e == 1 && !rtl) {
            towardStart = true;
         }

         ViewAccessibilityDelegates.offsetLeftAndRight(towardStart ? -view.getWidth() : view.getWidth(), view);
         view.setAlpha(0.0F);
         TaggedHandler listener = ((SwipeDismissBehavior)this.delegate).b;
         if (listener != null) {
            listener.hideView(view);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * The view is hidden with GONE only while it has a parent, but the dismiss target is told to
    * dismiss with argument 0 in every case.
    */
   public final void hideView(View view) {
      if (view.getParent() != null) {
         view.setVisibility(8);
      }

      ((DismissTarget)this.delegate).dismiss(0);
   }

   // Throws a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // T is inferred as RuntimeException at the call site and the cast is erased, so the original
      // exception is thrown as is; callers write throw rethrow(e) so the compiler sees the branch
      // end.
      throw (T)thrown;
   }
}
