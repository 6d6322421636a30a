package cn.lanronia.langzu;

import android.app.Application;

import androidx.work.Configuration;

/**
 * Initialises WorkManager on demand (no manifest merger adds its startup provider here).
 */
public class LangZuApp extends Application implements Configuration.Provider {

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
