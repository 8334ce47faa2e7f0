/*
 * Lazily creates one shared Gson that parses AppConfig through AppConfigDeserializer; the model
 * classes use it for toString as well.
 */
package app.json;

import app.config.model.AppConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonProvider {

    private final Gson gson;

    private static volatile GsonProvider instance = null;

    /**
     * Creates the provider on first use and returns the same instance afterwards.
     */
    public static GsonProvider getInstance() {
        if(null == instance) {
            instance = new GsonProvider();
        }
        return instance;
    }

    private GsonProvider() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Attaches the custom parsing rules for AppConfig; other types use default reflection.
        gsonBuilder.registerTypeAdapter(AppConfig.class, new AppConfig.AppConfigDeserializer());
        gson = gsonBuilder.create();
    }

    public Gson getGson() {
        return gson;
    }


}
