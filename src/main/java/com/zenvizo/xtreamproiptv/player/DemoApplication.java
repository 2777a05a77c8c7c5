/*
 * Keeps itself in a static field from onCreate, so getAppContext gives preference readers
 * elsewhere a context without being passed one. Players get their data sources from
 * buildDataSourceFactory, which wraps the http factory, and the download tracker is made once, on
 * first request.
 */
package com.zenvizo.xtreamproiptv.player;

import android.app.Application;
import android.content.Context;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

/** The application: builds the players' data sources and gives static helpers its context. */
public class DemoApplication extends Application {
    private static DemoApplication application;
    private DownloadTracker downloadTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // getAppContext returns null until this runs.
        application = this;
    }

    public static DemoApplication getInstance(Context context) {
        // The cast holds only when the manifest names this class as the application.
        return (DemoApplication) context.getApplicationContext();
    }

    /** The application context for helpers that are called without one. */
    public static Context getAppContext() {
        return application;
    }

    /** Reads files, content URIs and http(s) URLs. */
    public DataSource.Factory buildDataSourceFactory() {
        return new DefaultDataSourceFactory(this, buildHttpDataSourceFactory());
    }

    public HttpDataSource.Factory buildHttpDataSourceFactory() {
        // The user agent carries the app's package name, and cross-protocol redirects let a
        // request follow a redirect between http and https instead of failing.
        return new DefaultHttpDataSource.Factory()
                .setUserAgent(Util.getUserAgent(this, getPackageName()))
                .setAllowCrossProtocolRedirects(true);
    }

    public synchronized DownloadTracker getDownloadTracker() {
        // Synchronized, so two first calls at the same time still make a single tracker.
        if (downloadTracker == null) {
            downloadTracker = new DownloadTracker(new DefaultDownloadIndex(new ExoDatabaseProvider(this)));
        }
        return downloadTracker;
    }
}
