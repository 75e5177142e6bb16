package se.synenia.media.reader.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/** The app's Application; other parts reach the application context through its statics. */
public class SyneniaReaderApplication extends Application {

    public static SyneniaReaderApplication instance;
    public static Context context;
    /** The activity the user sees, as the app's screens set it on resume; null when none is. */
    public static Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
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
