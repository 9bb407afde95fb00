/*
 * An Application subclass that adds only a shared static key string, empty at start.
 */
package com.pelrizo.scgx2;

import android.app.Application;

public class MyApp  extends Application {

    public static String key = "";

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
