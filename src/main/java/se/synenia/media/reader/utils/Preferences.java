/*
 * Stores the reader app's settings and state as static getters and setters over one
 * SharedPreferences file named after the package. Every read goes through getPreferences, which
 * yields null while the application instance is absent. Many getters then return a fixed default,
 * while others call it directly and assume the application is running. Most writers go through
 * small put helpers that open an editor and apply each change, so a read made right after a write
 * sees the new value. Lists, maps and the user object are kept as JSON strings via
 * kotlinx.serialization, integer sets as string sets, and the archive status filter as the id of a
 * StatusFilter constant.
 */
package se.synenia.media.reader.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.joda.time.LocalDate;

import se.synenia.media.reader.AppVariantConfigHolder;
import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.billing.model.PendingPurchaseValidation;
import se.synenia.media.reader.config.ColorStringValueWithDefaultColorResourceKt;
import se.synenia.prenly.domain.model.IssueIdentifier;
import se.synenia.prenly.domain.model.User;

import kotlin.jvm.internal.BooleanCompanionObject;
import kotlin.jvm.internal.IntCompanionObject;
import kotlin.jvm.internal.StringCompanionObject;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.json.Json;

/**
 * Holds no instance state: every member is static, and each call fetches the SharedPreferences
 * again instead of keeping a reference in this class.
 */
public class Preferences {

    /**
     * These key strings are what gets written to storage, so renaming one leaves any value saved
     * under the old key unread.
     */
    private static final String PREF_TOPBAR_COLOR = "topbar_color";
    private static final String PREF_TOPBAR_TEXT_COLOR = "topbar_text_color";
    private static final String PREF_APP_STARTED_BEFORE = "started_before";
    private static final String PREF_APP_MIGRATION_VERSION = "pref_app_migration_nr";
    public static final String PREF_FAVORITE_TITLES = "favorite_titles";
    private static final String PREF_ARCHIVE_FILTER_SELECTED = "archive_status_filter_selected";
    private static final String PREF_ARCHIVE_FILTER_TITLES = "selected_archive_titles";
    private static final String PREF_AUTO_DELETE_DAYS = "auto_delete_days";
    private static final String PREF_USER = "user";
    private static final String PREF_USER_CHECK_DATE = "user_check_date";
    private static final String PREF_APP_VERSION = "appVersion";
    private static final String PREF_REG_ID = "registration_fcm_id";
    @Deprecated
    private static final String PREF_TTS_SPEED = "tts_speed";
    private static final String PREF_TTS_SPEED_VALUE = "tts_speed_value";
    private static final String PREF_AUTHORIZATION_METHOD = "authorization_method";
    private static final String PREF_TOKEN = "token";
    private static final String PREF_SILENT_NOTIFICATIONS_ACTIVATED =
            "silent_notifications_activated";
    private static final String PREF_FROM_HOUR = "from_hour";
    private static final String PREF_FROM_MINUTE = "from_minute";
    private static final String PREF_TO_HOUR = "to_hour";
    private static final String PREF_TO_MINUTE = "to_minute";
    private static final String PREF_ARCHIVE_FILTER_FROM_DATE = "archive_filter_from_date";
    private static final String PREF_ARCHIVE_FILTER_TO_DATE = "archive_filter_to_date";
    private static final String PREF_SAVED_ISSUES_MAX = "saved_issues_max";
    private static final String PREF_SHARING_ENABLED = "sharing_enabled";
    private static final String PREF_AUTOMATIC_DOWNLOAD = "download_automatically";
    private static final String PREF_DOWNLOAD_OFFLINE_TITLES = "download_offline_titles";
    private static final String PREF_USER_SET_OFFLINE_TITLES = "user_set_offline_titles";
    private static final String PREF_PUSH_DOWNLOAD_PROGRESS = "push_download_progress";
    private static final String PREF_ONLY_WIFI = "auto_download_wifi_only";
    private static final String PREF_NOTIFICATIONS_ACTIVATED_BY_USER = "notifications_activated";
    private static final String PREF_FIREBASE_INSTANCE_ID = "firebase_instance_id";
    private static final String PREF_DOWNLOADED_PUSH_TITLES = "downloaded_push_titles";
    private static final String PREF_BACKGROUND_DOWNLOAD_PROGRESS = "background_download_progress";
    private static final String PREF_TITLES = "titles";
    private static final String PREF_USER_INFO_CHECK_APP_VERSION = "user_info_check_app_version";
    private static final String PREF_ALLOW_NEWSFLASH = "allow_newsflash";
    private static final String PREF_PENDING_TITLE_ID = "pending_title_id";
    private static final String PREF_PENDING_ISSUE_ID = "pending_issue_id";
    private static final String PREF_PURCHASE_PENDING_VALIDATIONS =
            "purchase_pending_validations";
    private static final String PREF_NOTIFICATION_PERMISSION_RATIONALE_DECLINED =
            "notification_permission_rationale_declined";
    public static final String PREF_SHOW_TRANSFER_FAVORITES = "show_transfer_favorites";
    private static final String CMP_SETTINGS_DATA = "cmp_settings";
    private static final String FONT_INDEX = "font_index";

    /**
     * Under this single preference key the global event data is kept as one JSON object of string
     * pairs.
     */
    private static final String PREF_GLOBAL_EVENT_DATA = "global_event_data";
    /**
     * This and the next constant are keys inside that JSON map, not preference keys of their own.
     */
    private static final String GLOBAL_EVENT_DATA_USER_ID = "user_id";
    private static final String GLOBAL_EVENT_DATA_CUSTOMER_NUMBER = "customer_number";

    /**
     * Returns null while SyneniaReaderApplication has no instance, so every caller must check for
     * null or be certain the application is running. Mode 0 is MODE_PRIVATE.
     */
    public static SharedPreferences getPreferences() {
        // Passing the package name as the file name makes every method here share the same
        // preferences file.
        Context context = SyneniaReaderApplication.getInstance();
        return context == null
                ? null
                : context.getSharedPreferences(context.getPackageName(), 0);
    }

    public static boolean hasAppStartedBefore() {
        // Yields false when preferences are unavailable, so a missing application instance reads
        // the same as a first start.
        return getPreferences() != null && getPreferences().getBoolean(PREF_APP_STARTED_BEFORE,
                false);
    }

    public static String getFirebaseInstanceId() {
        return getPreferences() == null ? "" : getPreferences().getString(
                PREF_FIREBASE_INSTANCE_ID, "");
    }

    /** Sharing is on unless it has been turned off. */
    public static boolean isSharingEnabled() {
        return getPreferences() == null || getPreferences().getBoolean(PREF_SHARING_ENABLED, true);
    }

    public static void setSharingEnabled(boolean sharingEnabled) {
        putBoolean(PREF_SHARING_ENABLED, sharingEnabled);
    }

    public static void setShowTransferFavorites(boolean showTransferFavorites) {
        putBoolean(PREF_SHOW_TRANSFER_FAVORITES, showTransferFavorites);
    }

    public static void setAppStartedBefore(boolean value) {
        putBoolean(PREF_APP_STARTED_BEFORE, value);
    }

    public static int getAppMigrationVersion() {
        // Integer.MIN_VALUE is returned both when nothing is stored and when preferences are
        // unavailable, so any real stored version compares greater than it.
        return getPreferences() == null ? Integer.MIN_VALUE : getPreferences().getInt(
                PREF_APP_MIGRATION_VERSION,
                Integer.MIN_VALUE);
    }

    public static void setAppMigrationVersion(int version) {
        putInt(PREF_APP_MIGRATION_VERSION, version);
    }

    public static void setFirebaseInstanceId(String token) {
        putString(PREF_FIREBASE_INSTANCE_ID, token);
    }

    public static List<Integer> getFavoriteTitles() {
        // getIntSet returns a HashSet, so the order of this list is unspecified and holds no
        // duplicates.
        if (getPreferences() != null) {
            return new ArrayList<Integer>(getIntSet(PREF_FAVORITE_TITLES));
        }

        return new ArrayList<Integer>();
    }

    public static void setPendingIssueIdentifier(IssueIdentifier identifier) {
        // A null identifier clears both halves of the pending pair.
        if (identifier == null) {
            // Both removals share one editor, so a single apply drops them together.
            SharedPreferences.Editor editor = getEditor();
            editor.remove(PREF_PENDING_TITLE_ID);
            editor.remove(PREF_PENDING_ISSUE_ID);
            editor.apply();
        } else {
            // The non-null branch writes the two values through separate editors, each applied on
            // its own.
            putInt(PREF_PENDING_TITLE_ID, identifier.getTitleId());
            putString(PREF_PENDING_ISSUE_ID, identifier.getIssueId());
        }
    }

    public static IssueIdentifier getPendingIssueIdentifier() {
        // -1 means no title id is stored
        int titleId = getPreferences().getInt(PREF_PENDING_TITLE_ID, -1);
        String issueId = getPreferences().getString(PREF_PENDING_ISSUE_ID, null);

        // The identifier is rebuilt only when both the title id and the issue id are present; if
        // either is missing the result is null.
        return titleId == -1 || issueId == null ? null
                : new IssueIdentifier(titleId, issueId);
    }

    public static List<PendingPurchaseValidation> getPendingPurchaseValidations() {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) return Collections.emptyList();
        // Null when nothing is stored; TextUtils.isEmpty also treats an empty string as nothing
        // stored.
        String savedPurchases = preferences.getString(PREF_PURCHASE_PENDING_VALIDATIONS, null);
        if (TextUtils.isEmpty(savedPurchases)) return Collections.emptyList();

        // The stored value is a JSON array of PendingPurchaseValidation; malformed JSON makes
        // decodeFromString throw rather than return an empty list.
        List<PendingPurchaseValidation> purchases = (List<PendingPurchaseValidation>) Json.Default.decodeFromString(
                BuiltinSerializersKt.ListSerializer(
                        PendingPurchaseValidation.Companion.serializer()),
                savedPurchases);
        if (purchases == null) {
            return Collections.emptyList();
        }

        return purchases;
    }

    private static void savePendingPurchaseValidations(
            List<PendingPurchaseValidation> purchases) {
        // An empty list removes the stored value
        putString(PREF_PURCHASE_PENDING_VALIDATIONS, purchases.isEmpty()
                ? null
                : Json.Default.encodeToString(
                        BuiltinSerializersKt.ListSerializer(
                                PendingPurchaseValidation.Companion.serializer()),
                        purchases));
    }

    /**
     * Reads the stored list, removes the given entry and writes back only if something was
     * actually removed; when nothing is stored, remove on the empty list finds nothing and storage
     * is left untouched.
     */
    public static void removePendingPurchaseValidations(
            PendingPurchaseValidation purchase) {
        List<PendingPurchaseValidation> purchases = getPendingPurchaseValidations();
        // Matching uses the equals method of PendingPurchaseValidation.
        if (purchases.remove(purchase)) {
            savePendingPurchaseValidations(purchases);
        }
    }

    public static void addPendingPurchaseValidations(
            PendingPurchaseValidation purchase) {
        List<PendingPurchaseValidation> purchases = getPendingPurchaseValidations();

        // An entry equal to one already stored is ignored, so the same purchase is never queued
        // twice.
        if (purchases.contains(purchase)) {
            return;
        }

        // The empty case can be the immutable Collections.emptyList from the getter, which would
        // throw on add, so a fresh mutable list replaces it.
        if (purchases.isEmpty()) {
            purchases = new ArrayList<>();
        }
        purchases.add(purchase);
        savePendingPurchaseValidations(purchases);
    }

    public static Set<String> getTitles() {
        if (getPreferences() != null) {
            // Falls back to an empty TreeSet when the key is absent.
            return getPreferences().getStringSet(PREF_TITLES, new TreeSet<String>());
        }

        return new TreeSet<String>();
    }

    public static List<Integer> getDownloadedTitles() {
        // The "[]" default decodes to an empty list, so a missing key reads the same as an empty
        // stored list. This method calls getPreferences directly and assumes the application is
        // running.
        String stringList = getPreferences().getString(PREF_DOWNLOADED_PUSH_TITLES, "[]");
        List<Integer> myTitleList = (List<Integer>) Json.Default.decodeFromString(
                BuiltinSerializersKt.ListSerializer(BuiltinSerializersKt.serializer(IntCompanionObject.INSTANCE)),
                stringList);
        return myTitleList;
    }

    public static void setDownloadedTitles(int titleId) {
        // -1 stores an empty list
        List<Integer> downloadedTitles = new ArrayList<>();
        // Any other id is appended to the stored list with no duplicate check: stored [2] with
        // titleId 5 becomes [2,5], and calling again with 5 gives [2,5,5].
        if (titleId != -1) {
            downloadedTitles = getDownloadedTitles();
            downloadedTitles.add(titleId);
        }
        putString(PREF_DOWNLOADED_PUSH_TITLES, Json.Default.encodeToString(
                BuiltinSerializersKt.ListSerializer(BuiltinSerializersKt.serializer(IntCompanionObject.INSTANCE)),
                downloadedTitles));
    }

    public static List<Integer> getOfflineTitles() {
        // Same JSON integer list format and "[]" default as the downloaded titles list, kept under
        // its own key.
        String stringList = getPreferences().getString(PREF_DOWNLOAD_OFFLINE_TITLES, "[]");
        List<Integer> myTitleList = (List<Integer>) Json.Default.decodeFromString(
                BuiltinSerializersKt.ListSerializer(BuiltinSerializersKt.serializer(IntCompanionObject.INSTANCE)),
                stringList);
        return myTitleList;
    }

    /**
     * Even an empty list is written as "[]", which makes hasDownloadOfflineTitles return true
     * afterwards.
     */
    public static void setDownloadOfflineTitles(List<Integer> titleId) {
        putString(PREF_DOWNLOAD_OFFLINE_TITLES, Json.Default.encodeToString(
                BuiltinSerializersKt.ListSerializer(BuiltinSerializersKt.serializer(IntCompanionObject.INSTANCE)),
                titleId));
    }

    /**
     * Returns the stored log of strings in insertion order, oldest first; an absent key yields an
     * empty list.
     */
    public static List<String> getPushRecived() {
        String stringList = getPreferences().getString(PREF_PUSH_DOWNLOAD_PROGRESS, "[]");
        List<String> myTitleList = (List<String>) Json.Default.decodeFromString(
                BuiltinSerializersKt.ListSerializer(BuiltinSerializersKt.serializer(StringCompanionObject.INSTANCE)),
                stringList);
        return myTitleList;
    }

    public static void setPushReceived(String message) {
        // Keeps only the latest 10 entries
        List<String> myTitleList = getPushRecived();
        // With 10 entries stored, index 0, the oldest, is dropped and the new message is appended,
        // leaving 10; with 3 stored, nothing is dropped and the list grows to 4.
        if (myTitleList.size() >= 10) {
            myTitleList.remove(0);
        }

        myTitleList.add(message);
        putString(PREF_PUSH_DOWNLOAD_PROGRESS, Json.Default.encodeToString(
                BuiltinSerializersKt.ListSerializer(BuiltinSerializersKt.serializer(StringCompanionObject.INSTANCE)),
                myTitleList));
    }

    public static List<String> getBackgroundDownloadProgressLog() {
        String stringList =
                getPreferences().getString(PREF_BACKGROUND_DOWNLOAD_PROGRESS, "[]");
        List<String> myTitleList = (List<String>) Json.Default.decodeFromString(
                BuiltinSerializersKt.ListSerializer(BuiltinSerializersKt.serializer(StringCompanionObject.INSTANCE)),
                stringList);
        return myTitleList;
    }

    public static void setBackgroundDownloadProgressLog(String message) {
        // Keeps only the latest 10 entries
        List<String> myTitleList = getBackgroundDownloadProgressLog();
        // Same rotation as the push log: at 10 entries the oldest is dropped before the new
        // message is appended.
        if (myTitleList.size() >= 10) {
            myTitleList.remove(0);
        }

        myTitleList.add(message);
        putString(PREF_BACKGROUND_DOWNLOAD_PROGRESS, Json.Default.encodeToString(
                BuiltinSerializersKt.ListSerializer(BuiltinSerializersKt.serializer(StringCompanionObject.INSTANCE)),
                myTitleList));
    }

    public static int getAppVersion() {
        // Integer.MIN_VALUE stands for no version recorded, so any real version code is larger.
        return getPreferences() == null ? Integer.MIN_VALUE
                : getPreferences().getInt(PREF_APP_VERSION, Integer.MIN_VALUE);
    }

    public static void setAppVersion(int version) {
        putInt(PREF_APP_VERSION, version);
    }

    public static StatusFilter getArchiveFilterSelected() {
        if (getPreferences() == null) return StatusFilter.ALL;

        // The -1 default matches none of the ids 1 to 5, so an absent value falls through to ALL;
        // a stored 3 selects READ.
        int selected = getPreferences().getInt(PREF_ARCHIVE_FILTER_SELECTED, -1);
        StatusFilter found = StatusFilter.ALL;

        for (StatusFilter value : StatusFilter.values()) {
            // Matching by id rather than ordinal keeps stored selections stable if the constants
            // are reordered.
            if (StatusFilter.getId(value) == selected) {
                found = value;
                break;
            }
        }
        return found;
    }

    public static void setArchiveFilterSelected(StatusFilter filter) {
        // Stores the id of the constant, which getArchiveFilterSelected maps back to it.
        putInt(PREF_ARCHIVE_FILTER_SELECTED, StatusFilter.getId(filter));
    }

    public static void setArchiveFilterTitles(Set<String> titles) {
        // Writes through getPreferences directly, so this needs the application to be running.
        getPreferences().edit().putStringSet(PREF_ARCHIVE_FILTER_TITLES, titles).apply();
    }

    public static Set<String> getArchiveFilterTitles() {
        return getPreferences().getStringSet(PREF_ARCHIVE_FILTER_TITLES, new HashSet<String>());
    }

    public static void clearArchiveFilterTitles() {
        getPreferences().edit().remove(PREF_ARCHIVE_FILTER_TITLES).apply();
    }

    public static boolean hasArchiveFilterTitles() {
        // Tests only that the key exists, so a stored empty set still counts;
        // clearArchiveFilterTitles is what makes this false again.
        return getPreferences().contains(PREF_ARCHIVE_FILTER_TITLES);
    }

    public static boolean hasDownloadOfflineTitles() {
        // True as soon as setDownloadOfflineTitles has run once, even with an empty list.
        return getPreferences().contains(PREF_DOWNLOAD_OFFLINE_TITLES);
    }


    public static boolean isAutomaticDownload() {
        // Off by default, and off when preferences are unavailable.
        return getPreferences() != null && getPreferences().getBoolean(PREF_AUTOMATIC_DOWNLOAD,
                false);
    }

    public static void setAutomaticDownload(boolean automaticDownload) {
        putBoolean(PREF_AUTOMATIC_DOWNLOAD, automaticDownload);
    }

    public static boolean isOnlyWifi() {
        return getPreferences() != null && getPreferences().getBoolean(PREF_ONLY_WIFI, false);
    }

    public static void setOnlyWifi(boolean onlyWifi) {
        putBoolean(PREF_ONLY_WIFI, onlyWifi);
    }

    public static boolean notificationsActivatedByUser() {
        // The stored default is true, yet the result is false when preferences are unavailable,
        // the opposite of getAllowNewsFlash.
        return getPreferences() != null && getPreferences().getBoolean(
                PREF_NOTIFICATIONS_ACTIVATED_BY_USER, true);
    }

    public static boolean getAllowNewsFlash() {
        // True both when nothing is stored and when preferences are unavailable.
        return getPreferences() == null || getPreferences().getBoolean(PREF_ALLOW_NEWSFLASH,
                true);
    }

    public static void setNotificationsActivatedByUser(boolean activated) {
        putBoolean(PREF_NOTIFICATIONS_ACTIVATED_BY_USER, activated);
    }

    public static int getAutoDeleteDays() {
        // Seven days is the default both when nothing is stored and when preferences are
        // unavailable.
        return getPreferences() == null
                ? 7
                : getPreferences().getInt(PREF_AUTO_DELETE_DAYS, 7);
    }

    public static void setAutoDeleteDays(int autoDeleteDays) {
        putInt(PREF_AUTO_DELETE_DAYS, autoDeleteDays);
    }

    /**
     * An absent or empty stored string yields a fresh default User rather than null.
     */
    public static User getUser() {
        String json = getPreferences() != null ? getPreferences().getString(PREF_USER, "") : "";
        if (json.isEmpty()) {
            return new User();
        } else {
            // A stored string that is not valid User JSON makes decodeFromString throw.
            return (User) Json.Default.decodeFromString(
                    User.Companion.serializer()
                    , json);
        }
    }

    public static void setUser(User user) {
        // The whole User is encoded as one JSON string and replaces whatever was stored before.
        putString(PREF_USER, Json.Default.encodeToString(
                User.Companion.serializer(), user));
    }

    public static void setGlobalEventData(
            @NotNull Map<String, String> eventData) {
        // Replaces the entire stored map; keys left out of eventData are not kept.
        putStringMap(PREF_GLOBAL_EVENT_DATA, eventData);
    }

    public static unnamed.EventData getGlobalEventData() {
        Map<String, String> data = getStringMap(PREF_GLOBAL_EVENT_DATA);
        // A key absent from the stored map, or a wholly empty map, gives null for that field.
        String userId = data.get(GLOBAL_EVENT_DATA_USER_ID);
        String customerNumber = data.get(GLOBAL_EVENT_DATA_CUSTOMER_NUMBER);

        return new unnamed.EventData(userId, customerNumber);
    }

    public static int getCachedUserInfoVersionCode() {
        // Zero when nothing is stored, so any real version code differs from it.
        return getPreferences() != null
                ? getPreferences().getInt(PREF_USER_INFO_CHECK_APP_VERSION, 0)
                : 0;
    }

    public static void updatedCachedUserInfoVersionCode() {
        // Records the current build's version code, which getCachedUserInfoVersionCode returns
        // from then on.
        putInt(PREF_USER_INFO_CHECK_APP_VERSION, AppVariantConfigHolder.appVariantConfig.getVersionCode());
    }

    public static org.joda.time.LocalDate getUserCheckDate() {
        // Without a stored date, yesterday is stored and returned
        String s = getPreferences().getString(PREF_USER_CHECK_DATE, "");
        if (s.isEmpty()) {
            // The computed date is saved before it is returned, so later calls return that same
            // stored day and do not move with the clock.
            org.joda.time.LocalDate date = org.joda.time.LocalDate.now().minusDays(1);
            setUserCheckDate(date);
            return date;
        } else {
            // The stored text is the ISO form written by LocalDate.toString in setUserCheckDate,
            // which LocalDate.parse reads back.
            return org.joda.time.LocalDate.parse(s);
        }
    }

    public static void setUserCheckDate(org.joda.time.LocalDate date) {
        putString(PREF_USER_CHECK_DATE, date.toString());
    }

    private static SharedPreferences.Editor getEditor() {
        // Callers of this and of the put helpers must be sure the application is running, since
        // getPreferences is not null-checked here.
        return getPreferences().edit();
    }

    private static void putInt(String key, int value) {
        // apply updates the in-memory values at once and writes to disk in the background.
        getEditor().putInt(key, value).apply();
    }

    private static void putBoolean(String key, Boolean value) {
        getEditor().putBoolean(key, value).apply();
    }

    private static void putString(String key, String value) {
        // A null value is stored as a removal of the key, which is how an empty pending purchase
        // list gets cleared.
        getEditor().putString(key, value).apply();
    }

    private static void putLong(String key, long value) {
        getEditor().putLong(key, value).apply();
    }

    /**
     * Converts the stored string set back to integers; an absent key gives an empty set.
     */
    private static Set<Integer> getIntSet(String s) {
        Set<String> strings = getPreferences().getStringSet(s, new HashSet<String>());
        Set<Integer> ints = new HashSet<>();
        for (String aString : strings) {
            // A member that is not a decimal integer makes Integer.valueOf throw
            // NumberFormatException.
            ints.add(Integer.valueOf(aString));
        }
        return ints;
    }

    private static Map<String, Boolean> getMap(String s) {

        String tmp = "";
        if (getPreferences() != null) {
            tmp = getPreferences().getString(s, "");
        }

        Map<String, Boolean> statusMap;
        if (!tmp.isEmpty()) {
            // Decodes a JSON object of string to boolean; an empty or absent value gives an empty
            // LinkedHashMap instead.
            statusMap = (Map<String, Boolean>) Json.Default.decodeFromString(
                    BuiltinSerializersKt.MapSerializer(BuiltinSerializersKt.serializer(StringCompanionObject.INSTANCE),
                            BuiltinSerializersKt.serializer(BooleanCompanionObject.INSTANCE)),
                    tmp);
        } else {
            statusMap = new LinkedHashMap<>();
        }

        return statusMap;
    }

    private static Map<String, String> getStringMap(String key) {
        String tmp = "";
        if (getPreferences() != null) {
            tmp = getPreferences().getString(key, "");
        }

        if (!tmp.isEmpty()) {
            // Same JSON object form as getMap but with string values; malformed JSON throws
            // instead of falling back to an empty map.
            return (Map<String, String>) Json.Default.decodeFromString(
                    BuiltinSerializersKt.MapSerializer(BuiltinSerializersKt.serializer(StringCompanionObject.INSTANCE),
                            BuiltinSerializersKt.serializer(StringCompanionObject.INSTANCE)),
                    tmp);
        } else {
            return new LinkedHashMap<>();
        }
    }

    private static void putMap(String key, Map<String, Boolean> statusMap) {
        // Writes the map as one JSON object string, in the same format getMap reads.
        putString(key, Json.Default.encodeToString(
                BuiltinSerializersKt.MapSerializer(BuiltinSerializersKt.serializer(StringCompanionObject.INSTANCE),
                        BuiltinSerializersKt.serializer(BooleanCompanionObject.INSTANCE)),
                statusMap));
    }

    private static void putStringMap(String key, Map<String, String> map) {
        // Writes the map as one JSON object string, in the same format getStringMap reads.
        putString(key, Json.Default.encodeToString(
                BuiltinSerializersKt.MapSerializer(BuiltinSerializersKt.serializer(StringCompanionObject.INSTANCE),
                        BuiltinSerializersKt.serializer(StringCompanionObject.INSTANCE)),
                map));
    }

    public static boolean getSilentPushUseMobileData() {
        // Reads and writes the key for silent notifications; off by default and when preferences
        // are unavailable.
        return getPreferences() != null
                && getPreferences().getBoolean(PREF_SILENT_NOTIFICATIONS_ACTIVATED, false);
    }

    public static void setSilentPushUseMobileData(boolean silentPushUseMobileData) {
        putBoolean(PREF_SILENT_NOTIFICATIONS_ACTIVATED, silentPushUseMobileData);
    }

    public static int getFromHour() {
        // The from time defaults to 21:30, later in the day than the default to time of 5:30.
        return getPreferences() != null ? getPreferences().getInt(PREF_FROM_HOUR, 21) : 21;
    }

    public static int getFromMinute() {
        return getPreferences() != null ? getPreferences().getInt(PREF_FROM_MINUTE, 30) : 30;
    }

    public static int getToHour() {
        // The to time defaults to 5:30.
        return getPreferences() != null ? getPreferences().getInt(PREF_TO_HOUR, 5) : 5;
    }

    public static int getToMinute() {
        return getPreferences() != null ? getPreferences().getInt(PREF_TO_MINUTE, 30) : 30;
    }

    public static float getSpeechRate() {
        if (getPreferences() != null) {
            // A rate of 1.0 is returned when nothing is stored or preferences are unavailable.
            return getPreferences().getFloat(PREF_TTS_SPEED_VALUE, 1.0f);
        }
        return 1.0f;
    }

    public static void setSpeechRate(float speechRate) {
        // No float helper exists, so the editor is used directly.
        getEditor().putFloat(PREF_TTS_SPEED_VALUE, speechRate).apply();
    }

    public static String getRegistrationId() {
        return getPreferences() != null ? getPreferences().getString(PREF_REG_ID, "") : "";
    }

    public static void setRegistrationdId(String registrationdId) {
        putString(PREF_REG_ID, registrationdId);
    }

    public static void setFavoriteTitles(List<Integer> favoriteTitles) {
        // Copying into a HashSet removes duplicates: [3,1,3] is stored as the strings "1" and "3".
        putIntSet(PREF_FAVORITE_TITLES, new HashSet<>(favoriteTitles));
    }

    private static void putIntSet(String s, Set<Integer> integers) {
        // SharedPreferences only holds string sets, so each integer is stored as its decimal text
        // and getIntSet parses it back.
        Set<String> strings = new HashSet<>();
        for (Integer anInteger : integers) {
            strings.add(String.valueOf(anInteger.intValue()));
        }
        getEditor().putStringSet(s, strings).apply();
    }

    public static String getPrenlyToken() {
        // An empty string is returned when no token is stored or preferences are unavailable.
        return getPreferences() != null ? getPreferences().getString(PREF_TOKEN, "") : "";
    }

    public static void setPrenlyToken(String token) {
        putString(PREF_TOKEN, token);
    }

    public static void setUserDeclinedNotificationPermissionRationale() {
        putBoolean(PREF_NOTIFICATION_PERMISSION_RATIONALE_DECLINED, true);
    }

    public static boolean hasUserDeclinedNotificationRationale() {
        // Calls getPreferences directly and assumes the application is running; false until the
        // setter above has run.
        return getPreferences().getBoolean(PREF_NOTIFICATION_PERMISSION_RATIONALE_DECLINED,
                false);
    }

    public static void setFontIndex(int index) {
        putInt(FONT_INDEX, index);
    }

    public static int getFontIndex() {
        // The fallback comes from an integer resource, so each app build can choose its own
        // default font.
        int defaultFontIndex =
                SyneniaReaderApplication.getContext().getResources().getInteger(R.integer.default_font_index);
        return getPreferences().getInt(FONT_INDEX, defaultFontIndex);
    }

    @Deprecated
    public static int getTopbarColor(Context context) {
        // A missing, null or unreadable stored color reaches topBarColorWithDefault as null, and
        // the result is resolved against the given context.
        return ColorStringValueWithDefaultColorResourceKt.topBarColorWithDefault(getMigratedStringSafely(PREF_TOPBAR_COLOR))
                .resolveColor(context);
    }

    public static void setTopbarColor(String color){
        putString(PREF_TOPBAR_COLOR, color);
    }

    @Deprecated
    public static int getTopbarTextColor(Context context) {
        return ColorStringValueWithDefaultColorResourceKt.topBarTextColorWithDefault(getMigratedStringSafely(PREF_TOPBAR_TEXT_COLOR))
                .resolveColor(context);
    }

    public static void setTopbarTextColor(String color){
        putString(PREF_TOPBAR_TEXT_COLOR, color);
    }

    // A value that cannot be read as a string is removed
    private static String getMigratedStringSafely(String preferenceKey) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) return null;
        try {
            // SharedPreferences.getString throws ClassCastException when the key holds a value of
            // another type.
            return preferences.getString(preferenceKey, null);
        } catch (Exception ex) {
            // Removing the bad entry lets later reads return null cleanly and later writes store a
            // string.
            preferences.edit().remove(preferenceKey).apply();
            return null;
        }
    }

    public static void resetIssueFilters() {
        // Resets the status filter to ALL, which stores id 1, and removes the title selection so
        // hasArchiveFilterTitles becomes false.
        setArchiveFilterSelected(StatusFilter.ALL);
        clearArchiveFilterTitles();
    }

    public static boolean hasUserSetOfflineTitles() {
        // When the flag has never been written, it is seeded from whether an offline titles list
        // is stored, and that seeded value is returned below.
        if (!isUserSetOfflineTitlesIsConfigured()) {
            setUserSetOfflineTitles(Preferences.hasDownloadOfflineTitles());
        }
        // After seeding the key is present, so the false default applies only if the seeding write
        // has not yet been seen.
        return getPreferences().getBoolean(PREF_USER_SET_OFFLINE_TITLES, false);
    }

    private static boolean isUserSetOfflineTitlesIsConfigured() {
        return getPreferences().contains(PREF_USER_SET_OFFLINE_TITLES);
    }

    public static void setUserSetOfflineTitles(boolean offlineTitlesSet) {
      // Writes through the editor directly; from then on isUserSetOfflineTitlesIsConfigured
      // returns true.
      getPreferences().edit().putBoolean(PREF_USER_SET_OFFLINE_TITLES, offlineTitlesSet).apply();
    }

    public static boolean showTransferFavorites() {
        // Off by default, and off when preferences are unavailable.
        return getPreferences() != null && getPreferences().getBoolean(PREF_SHOW_TRANSFER_FAVORITES,
                false);
    }

    /**
     * Each constant pairs a persisted id with a string resource for its label; the ids must stay
     * unique and unchanged, or stored selections map to the wrong filter or fall back to ALL.
     */
    public enum StatusFilter {
        ALL(1, se.synenia.media.reader.base.R.string.filter_show_all),
        UNREAD(2, se.synenia.media.reader.base.R.string.filter_show_unread),
        READ(3, se.synenia.media.reader.base.R.string.filter_show_read),
        DOWNLOADED(4, se.synenia.media.reader.base.R.string.filter_show_downloaded),
        BOUGHT(5, se.synenia.media.reader.base.R.string.filter_show_bought);

        /**
         * The value saved to preferences, kept apart from the ordinal so the order of the
         * constants can change.
         */
        private final int id;

        /**
         * String resource id used as the display name of the filter.
         */
        public final int filterNameRes;

        /**
         * A static accessor, since the id field is private.
         */
        public static int getId(StatusFilter filter) {
            return filter.id;
        }

        StatusFilter(int id, int filterNameRes) {
            this.id = id;
            this.filterNameRes = filterNameRes;
        }
    }
}
