package com.valralio.fbtlogbook.ui;

import android.app.Application;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds the app's one EventBus, on which the services take battery and duress events.
 */
public class MainApplication extends Application {

    private static MainApplication instance;

    private EventBus eventBus;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        eventBus = new EventBus();
    }

    public static MainApplication getInstance() {
        return instance;
    }

    public EventBus getEventBus() {
        return eventBus;
    }
}
