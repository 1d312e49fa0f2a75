/*
 * Builds one static xUtils DaoConfig, for dradetra.db at version 1, when the class loads and hands
 * every caller that same object.
 */
package com.dradetra.app.Utils;

import org.xutils.DbManager;

/**
 * The app's one xUtils database configuration.
 */
public class DBHelper {

    private static final DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
            .setDbName("dradetra.db")
            .setDbVersion(1);

    public static DbManager.DaoConfig getDaoConfig() {
        return daoConfig;
    }
}
