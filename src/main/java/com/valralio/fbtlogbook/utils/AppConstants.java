package com.valralio.fbtlogbook.utils;

public class AppConstants {

    /**
     * Preferences key under which AppConfig.save stores the settings and every reader finds them.
     */
    public static final String APP_CONFIG= "appConfig";

}
