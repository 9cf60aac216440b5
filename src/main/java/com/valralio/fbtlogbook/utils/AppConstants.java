package com.valralio.fbtlogbook.utils;

public class AppConstants {

    /**
     * Preferences key shared by AppConfig.get, AppConfig.save and ValraLioLogic's record writers.
     */
    public static final String APP_CONFIG= "appConfig";

}
