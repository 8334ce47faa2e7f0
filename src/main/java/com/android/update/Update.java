/*
 * Keeps the running application object in a static field from onCreate, so static helpers can
 * reach it through getInstance.
 */
package com.android.update;

import android.app.Application;

public class Update extends Application {
    private static volatile Update instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Update getInstance() {
        return instance;
    }

}
