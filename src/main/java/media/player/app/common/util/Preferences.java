/*
 * Keeps one cached SharedPreferences wrapper per application context. Reads return 0.5 for
 * brightness and 1.0 for speed when nothing was saved. Writes use apply, which updates the
 * in-memory values at once and writes the file in the background.
 */
package media.player.app.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's settings, kept in SharedPreferences so that they last from one screen to the
 * next: brightness as a 0..1 window brightness, speed as a playback speed (1.0 is normal) and
 * the lock state.
 */
public class Preferences {

    private static Preferences instance;
    private final Context context;
    private final SharedPreferences sharedPreferences;

    private Preferences(Context context) {
        this.context = context;
        this.sharedPreferences = context.getSharedPreferences("player_preferences", Context.MODE_PRIVATE);
    }

    // One instance for the application; a new application gets a new one.
    public static Preferences getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        // The check compares against the application context rather than the caller's, so every
        // Activity of one application shares an instance, while a different application object
        // replaces it.
        if (instance == null || instance.context != applicationContext) {
            instance = new Preferences(applicationContext);
        }
        return instance;
    }

    public float getBrightness() {
        return this.sharedPreferences.getFloat("brightness", 0.5f);
    }

    public void setBrightness(float brightness) {
        this.sharedPreferences.edit().putFloat("brightness", brightness).apply();
    }

    public float getSpeed() {
        return this.sharedPreferences.getFloat("speed", 1.0f);
    }

    public void setSpeed(float speed) {
        this.sharedPreferences.edit().putFloat("speed", speed).apply();
    }

    public void setLocked(boolean locked) {
        this.sharedPreferences.edit().putBoolean("locked", locked).apply();
    }
}
