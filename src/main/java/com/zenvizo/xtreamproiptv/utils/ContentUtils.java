/*
 * refreshContent does all fetching on one background thread. It picks the m3u branch or the API
 * branch by the account's playlist type, collects category and stream rows in memory, and only
 * then hands them to LocalDatabase.replaceContent, so a failure before that point leaves the
 * stored content untouched. Both branches fetch through get, which adds the saved username and
 * password to each request. logout clears the account preferences and LocalDatabase.
 */
package com.zenvizo.xtreamproiptv.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zenvizo.xtreamproiptv.activities.DashboardActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.data.LocalDatabase;
import app.data.UserSession;
import shotime.stream.com.R;

/** Fetches the playlist's content from the saved account's server, and logs out. */
public final class ContentUtils {
    private static final String TYPE_ALL = "all";
    /**
     * The types that "all" expands to; tv_archive is never fetched directly but derived from live.
     */
    private static final List<String> ALL_TYPES = Arrays.asList("live", "movie", "series");
    private static final Pattern GROUP_TITLE = Pattern.compile("group-title=\"([^\"]*)\"");
    /** An #EXTINF line up to the first comma outside quotes; the stream's name follows it. */
    private static final Pattern BEFORE_NAME = Pattern.compile("^(?:[^,\"]|\"[^\"]*\")*,");
    /**
     * One thread, so refreshes run one at a time in call order and their database replacements
     * never overlap.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private ContentUtils() {
    }

    /**
     * Fetches the categories and streams of the type ("all" for live, movie and series) off the
     * main thread and replaces them in LocalDatabase, then runs onDone on the main thread. A failed
     * fetch shows an error toast, keeps the stored content and does not run onDone.
     */
    public static void refreshContent(Context context, String type, Runnable onDone) {
        // The task keeps the application context rather than the caller's, so it holds no
        // reference to a screen that may close while it runs.
        Context appContext = context.getApplicationContext();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        List<String> types = TYPE_ALL.equals(type) ? ALL_TYPES : Collections.singletonList(type);
        EXECUTOR.execute(() -> {
            try {
                List<ContentValues> categories = new ArrayList<>();
                List<ContentValues> streams = new ArrayList<>();
                SharedPreferences account = UserSession.instance.getAccount();
                // Any other playlist type, including none saved, takes the API branch.
                if ("xtream code m3u".equals(account.getString(UserSession.KEY_PLAYLIST_TYPE, null))) {
                    fetchM3u(account, types, categories, streams);
                } else {
                    for (String contentType : types) {
                        fetchFromApi(account, contentType, categories, streams);
                    }
                }
                // tv_archive rows come from live streams, so they are replaced whenever live is;
                // only the API branch writes new ones.
                List<String> replaced = new ArrayList<>(types);
                if (types.contains("live")) {
                    replaced.add("tv_archive");
                }
                new LocalDatabase(appContext).replaceContent(replaced, categories, streams);
                mainHandler.post(onDone);
            } catch (IOException | JSONException e) {
                // Catches network and parse failures only; an HTTP error status arrives here as
                // the IOException that get throws.
                mainHandler.post(() -> ToastHelper.instance.showError(appContext.getString(R.string.content_refresh_failed)));
            }
        });
    }

    /** Forgets the saved account and the stored content, and starts the launcher as a new task. */
    public static void logout(Context context) {
        UserSession.instance.getAccount().edit().clear().apply();
        new LocalDatabase(context).clear();
        Intent intent = new Intent(context, DashboardActivity.class);
        // NEW_TASK lets a non-activity context start it, and CLEAR_TASK removes the old session's
        // screens from that task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    private static void fetchFromApi(SharedPreferences account, String type, List<ContentValues> categories,
                                     List<ContentValues> streams) throws IOException, JSONException {
        // Worked through: live asks for get_live_categories and get_live_streams, movie for
        // get_vod_categories and get_vod_streams, and series for get_series_categories and
        // get_series.
        String prefix = "movie".equals(type) ? "vod" : type;
        String streamsAction = "series".equals(type) ? "get_series" : "get_" + prefix + "_streams";
        JSONArray categoryArray = new JSONArray(get(account, "player_api.php", "action", "get_" + prefix + "_categories"));
        JSONArray streamArray = new JSONArray(get(account, "player_api.php", "action", streamsAction));
        for (int i = 0; i < categoryArray.length(); i++) {
            JSONObject category = categoryArray.getJSONObject(i);
            // getString throws when a category lacks an id or a name, which fails the whole
            // refresh, while the stream fields below use optString and default to empty.
            categories.add(category(category.getString("category_id"), category.getString("category_name"), type));
        }
        Set<String> archiveCategories = new HashSet<>();
        for (int i = 0; i < streamArray.length(); i++) {
            JSONObject stream = streamArray.getJSONObject(i);
            String id = stream.optString("series".equals(type) ? "series_id" : "stream_id");
            String categoryId = stream.optString("category_id");
            streams.add(stream(id, stream.optString("name"), categoryId, type));
            // A live stream with tv_archive 1 is stored twice, once as live and once as
            // tv_archive, and its category is remembered.
            if ("live".equals(type) && stream.optInt("tv_archive") == 1) {
                streams.add(stream(id, stream.optString("name"), categoryId, "tv_archive"));
                archiveCategories.add(categoryId);
            }
        }
        // A second pass, because which categories hold archive streams is known only after all
        // streams are read; only those categories are copied as tv_archive.
        for (int i = 0; i < categoryArray.length(); i++) {
            JSONObject category = categoryArray.getJSONObject(i);
            if (archiveCategories.contains(category.getString("category_id"))) {
                categories.add(category(category.getString("category_id"), category.getString("category_name"), "tv_archive"));
            }
        }
    }

    /** The M3U names each stream's category in group-title; the stream's URL tells its type. */
    private static void fetchM3u(SharedPreferences account, List<String> types, List<ContentValues> categories,
                                 List<ContentValues> streams) throws IOException {
        String[] lines = get(account, "get.php", "type", "m3u_plus").split("\r?\n");
        Set<String> seen = new HashSet<>();
        // Stops one short of the end, so each #EXTINF line has a following line to read as its
        // URL; a final #EXTINF with nothing after it is skipped.
        for (int i = 0; i + 1 < lines.length; i++) {
            if (!lines[i].startsWith("#EXTINF")) {
                continue;
            }
            String url = lines[i + 1].trim();
            // A URL containing /movie/ is a movie, one containing /series/ is a series, and any
            // other is live; types that were not asked for are skipped.
            String type = url.contains("/movie/") ? "movie" : url.contains("/series/") ? "series" : "live";
            if (!types.contains(type)) {
                continue;
            }
            Matcher group = GROUP_TITLE.matcher(lines[i]);
            String categoryName = group.find() ? group.group(1) : "";
            // The key joins type and name, so a News group under both live and movie makes two
            // categories, while repeats within one type are added once.
            if (seen.add(type + "\n" + categoryName)) {
                categories.add(category(categoryName, categoryName, type));
            }
            // Removes everything up to the first comma outside quotes, so #EXTINF:-1 tvg-name="A,
            // B",Channel One gives Channel One. A line with no such comma keeps the whole line as
            // the name.
            String name = BEFORE_NAME.matcher(lines[i]).replaceFirst("").trim();
            streams.add(stream(url, name, categoryName, type));
        }
    }

    private static String get(SharedPreferences account, String path, String key, String value) throws IOException {
        // Built as the server plus "/" plus path, with username, password and the one action or
        // type parameter encoded as query parameters.
        String url = Uri.parse(account.getString(UserSession.KEY_SERVER, "") + "/" + path).buildUpon()
                .appendQueryParameter("username", account.getString(UserSession.KEY_USERNAME, ""))
                .appendQueryParameter("password", account.getString(UserSession.KEY_PASSWORD, ""))
                .appendQueryParameter(key, value)
                .build().toString();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 throws, so refreshContent shows its error instead of
                // parsing an error page.
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + path);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads the whole body into memory in 8 KB chunks and decodes it as UTF-8 only at
                // the end, so a multibyte character split across chunks stays intact.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            connection.disconnect();
        }
    }

    private static ContentValues category(String id, String name, String type) {
        ContentValues values = new ContentValues();
        values.put("category_id", id);
        values.put("name", name);
        values.put("type", type);
        return values;
    }

    private static ContentValues stream(String id, String name, String categoryId, String type) {
        ContentValues values = new ContentValues();
        values.put("stream_id", id);
        values.put("name", name);
        values.put("category_id", categoryId);
        values.put("type", type);
        return values;
    }
}
