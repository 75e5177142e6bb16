package se.synenia.media.reader.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.google.firebase.FirebaseApp;

import kotlin.Unit;

import org.koin.android.ext.koin.KoinExtKt;
import org.koin.core.KoinApplication;
import org.koin.core.context.DefaultContextExtKt;
import org.koin.java.KoinJavaComponent;
import org.koin.ksp.generated.AppKoinModuleGense_synenia_media_reader_di_moduleKtKt;

import se.synenia.media.reader.appupdatemanager.AppUpdateManager;
import se.synenia.media.reader.di.module.AppKoinModule;

/**
 * The app's Application; other parts reach the application context through its statics. It gives
 * WorkManager its configuration, so WorkManager starts when first asked for where no startup
 * provider has started it.
 */
public class SyneniaReaderApplication extends Application implements Configuration.Provider {

    public static SyneniaReaderApplication instance;
    public static Context context;
    /** The activity the user sees, as the app's screens set it on resume; null when none is. */
    public static Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // These are set before startKoin, so eager singletons can already read these statics.
        instance = this;
        context = getApplicationContext();
        // Firebase's init provider has done this before onCreate where the host runs providers;
        // then this returns the app it made.
        FirebaseApp.initializeApp(this);
        startKoin();
    }

    /**
     * Starts Koin with the app's modules; their eager singletons (analytics, consent, titles,
     * push ...) start with it. Then stored data is brought up to date if the app was updated.
     */
    protected void startKoin() {
        // startKoin may run only once per process. A second call fails because Koin is already
        // started.
        DefaultContextExtKt.startKoin(koin -> configureKoin(this, koin));
        // Runs after Koin is up, because AppUpdateManager is resolved from it.
        KoinJavaComponent.<AppUpdateManager>get(AppUpdateManager.class).migrateIfNeeded();
    }

    /**
     * Returns Unit.INSTANCE because it backs a Kotlin lambda that must return Unit.
     */
    static Unit configureKoin(SyneniaReaderApplication application, KoinApplication koin) {
        KoinExtKt.androidContext(koin, application);
        koin.modules(AppKoinModuleGense_synenia_media_reader_di_moduleKtKt.getModule(new AppKoinModule()));
        return Unit.INSTANCE;
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // WorkManager asks for this configuration when it first initialises; these are the default
        // settings.
        return new Configuration.Builder().build();
    }

    public static SyneniaReaderApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
