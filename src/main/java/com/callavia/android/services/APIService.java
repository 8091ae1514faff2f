/*
 * Wraps the app's HTTP calls to one web service whose host comes from
 * Utility.getBaseUrlWithoutPrefix(): articles, search, push-notification topics, e-edition
 * publications and pages, video markers, public profiles and per-user bookmark lists. Every
 * request is sent with a fresh AsyncHttpClient from getClient() and answers through a
 * JsonHttpResponseHandler, and most wrappers record failures with Firebase Crashlytics before
 * passing the result on to the caller. The bookmark methods keep local rows (through DbUtil) in
 * step with the server lists: unsynced rows are pushed first, then every list is fetched and
 * merged. The push-then-merge flow counts outstanding requests in the one static field, which both
 * updateBookmarks and loadBookmarks set.
 */
package com.callavia.android.services;

import android.text.format.DateUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.callavia.android.config.NotificationConfig;
import com.callavia.android.config.model.NotificationTopic;
import com.callavia.android.db.Prefs;
import com.callavia.android.db.model.Bookmark;
import com.callavia.android.sections.DbUtil;
import com.callavia.android.user.UserProfile;
import com.callavia.android.utilities.Utility;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIService {

    /**
     * Count of bookmark requests still waiting for an answer. updateBookmarks sets it to the
     * number of unsynced rows, and loadBookmarks then sets it again to the number of lists. Each
     * answer lowers it by one, and the next step runs only when it reaches 0.
     */
    private static int itemsLoading;

    /**
     * Builds a new client on every call, so no headers or state carry over between requests. Each
     * request gets the API-version header and the user-agent string set here.
     */
    private static AsyncHttpClient getClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("X-Callavia-Now-API-Version", "3.0");
        client.setUserAgent(String.format("BLOXNX/%s (%s); Android)", "211.2", "com.example.android"));
        return client;
    }

    /**
     * GETs one editorial asset by id, with app_content=true. The caller's handler receives the raw
     * result, and failures are not recorded in Crashlytics here.
     */
    public static void getArticle(String articleId, final JsonHttpResponseHandler responseHandler) {
        String BASE_URL = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix();
        String articleURL = BASE_URL + "tncms/webservice/v1/editorial/get?id=" + articleId + "&app_content=true";
        // Strip the credentials before logging
        Log.i("URL-->", articleURL.replaceFirst("//[^@/]*@", "//"));
        getClient().get(articleURL, null, responseHandler);
    }

    /**
     * Searches editorial content with the caller's params, which this method also changes.
     */
    public static void search(RequestParams params, final JsonHttpResponseHandler responseHandler) {
        String BASE_URL = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix();
        String url = BASE_URL + "tncms/webservice/v1/editorial/search";
        // Writes l=25 and nsa=eedition into the caller's own RequestParams object, so those keys
        // are still there after the call returns.
        params.put("l", "25");
        params.put("nsa", "eedition");
        getClient().get(url, params, responseHandler);
    }

    /**
     * Registers the Firebase token under the fixed notification profile. The inner handler records
     * failures in Crashlytics and forwards both outcomes unchanged to the caller.
     */
    public static void registerADeviceToFirebase(String firebaseToken, final JsonHttpResponseHandler responseHandler) {
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() +
                "tncms/webservice/v1/app/notification?action=register&token="
                + firebaseToken + "&profile=" + "YOUR_NOTIFICATION_PROFILE_ID";
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }
        });
    }

    /**
     * The action string goes into the URL exactly as given; getSubscribedTopics passes
     * "unsubscribe" here. The token and topic are also concatenated without encoding, so their
     * characters reach the query string as they are.
     */
    public static void subscribeUnSubscribeTopics(String action, String firebaseToken, String topicString, final JsonHttpResponseHandler responseHandler) {
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() +
                "tncms/webservice/v1/app/notification?action=" + action + "&token="
                + firebaseToken + "&profile=" + "YOUR_NOTIFICATION_PROFILE_ID" + "&topic=" + topicString;
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("response", response.toString());
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }
        });
    }

    /**
     * Fetches the topics the server holds for this token. It records each one in
     * NotificationConfig and schedules unsubscribes for topics the local config no longer lists.
     * The caller's onSuccess runs only after that whole loop finishes.
     */
    public static void getSubscribedTopics(String action, String firebaseToken, final JsonHttpResponseHandler responseHandler) {
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() +
                "tncms/webservice/v1/app/notification?action=" + action +
                "&token=" + firebaseToken +
                "&profile=" + "YOUR_NOTIFICATION_PROFILE_ID" +
                "&timestamp=" + System.currentTimeMillis();
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("topicsSubscribed", response.toString());
                try {
                    // If "topics" is missing, the JSONException is caught below and passed to the
                    // caller's onFailure.
                    JSONArray topics = (JSONArray) response.get("topics");
                    List<NotificationTopic> subscribedTopics = new Gson().fromJson(topics.toString(), new TypeToken<List<NotificationTopic>>() {
                    }.getType());
                    // Server topics are matched against this configured list by id, ignoring case,
                    // so "Sports" and "sports" count as the same topic.
                    List<NotificationTopic> configTopics = NotificationConfig.INSTANCE.getNotificationTopics();
                    for (NotificationTopic subscribedTopic : subscribedTopics) {
                        // Every server topic is added here, including those about to be scheduled
                        // for unsubscribe.
                        NotificationConfig.INSTANCE.addSubscribedTopic(subscribedTopic);
                        boolean isFound = false;
                        for (NotificationTopic configTopic : configTopics) {
                            if (subscribedTopic.getId().equalsIgnoreCase(configTopic.getId())) {
                                // A configured topic has its pending-unsubscribe time reset to 0,
                                // which cancels any countdown from an earlier response.
                                Prefs.saveUnsubscribeTopicTime(subscribedTopic.getId(), 0L);
                                isFound = true;
                                break;
                            }
                        }
                        if (!isFound) {
                            // Topics no longer in the config are unsubscribed one day after first seen
                            long unsubscribeTopicTime = Prefs.getUnsubscribeTopicTime(subscribedTopic.getId());
                            // A stored time above 0 means the countdown has started. For example,
                            // first seen at T and fetched again at T+3h: 3h is less than
                            // 86,400,000 ms, so nothing happens. Fetched at T+25h: the time is
                            // reset and an unsubscribe is sent.
                            if (unsubscribeTopicTime > 0) {
                                if (System.currentTimeMillis() - unsubscribeTopicTime >= DateUtils.DAY_IN_MILLIS) {
                                    Prefs.saveUnsubscribeTopicTime(subscribedTopic.getId(), 0L);
                                    // A bare handler is passed, so the outcome of this unsubscribe
                                    // is not acted on here, apart from Crashlytics recording a
                                    // failure inside subscribeUnSubscribeTopics.
                                    APIService.subscribeUnSubscribeTopics("unsubscribe", Prefs.getFirebaseToken(), subscribedTopic.getId(), new JsonHttpResponseHandler());
                                }
                            } else {
                                // First sighting of an unknown topic: the countdown starts now and
                                // no request is sent yet.
                                Prefs.saveUnsubscribeTopicTime(subscribedTopic.getId(), System.currentTimeMillis());
                            }
                        }
                    }
                    responseHandler.onSuccess(statusCode, headers, response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    responseHandler.onFailure(statusCode, headers, e, response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }
        });
    }

    /**
     * Fetches a page of articles, videos and collections for one section. Paging uses offset "o"
     * and limit "l". The id "recommended" (any case) is replaced by the user's saved For You
     * section ids.
     */
    public static void getForYouItem(String sectionId, final int offset, final int limit, final JsonHttpResponseHandler responseHandler) {
        boolean isRecommended = sectionId.equalsIgnoreCase("recommended");
        if (isRecommended) {
            StringBuilder builder = new StringBuilder();
            // Joins the saved ids with commas and then trims the last one: ["12","40"] becomes
            // "12,40,", which becomes "12,40". An empty saved list leaves sectionId as "", which
            // is still sent as c[].
            for (String id : Prefs.getForYouSections()) {
                builder.append(id).append(",");
            }
            sectionId = builder.toString();
            if (sectionId.endsWith(",")) {
                sectionId = sectionId.substring(0, sectionId.length() - 1);
            }
        }
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search/";
        RequestParams params = new RequestParams();
        params.put("c[]", sectionId);
        params.put("l", limit);
        params.put("o", offset);
        // The recommend flag is added only in the "recommended" case. Ordinary section ids are
        // sent without it.
        if (isRecommended) {
            params.put("recommend", "true");
        }
        params.put("t", "article,video,collection");
        getClient().get(url, params, responseHandler);
    }

    /**
     * Lists e-edition publications. A successful body is expected to be a JSON array, which is
     * logged and forwarded.
     */
    public static void getListPublications(final JsonHttpResponseHandler responseHandler) {
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/eedition/list_publications/?app=true";
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Log.d("response", response.toString());
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }


    /**
     * Lists the editions of one publication. Before the id is placed in the URL, every "&" and
     * space is removed, so "News & Co" becomes "NewsCo".
     */
    public static void getListEditions(String pub_id, final JsonHttpResponseHandler responseHandler) {
        pub_id = pub_id.replace("&", "").replace(" ", "");
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() +
                "tncms/webservice/v1/eedition/list_editions/?pub_id=" + pub_id;
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Log.d("response", response.toString());
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * POSTs the playback position in seconds for a video asset, using the logged-in user's auth
     * token. The caller's handler gets the raw result, and nothing is recorded in Crashlytics
     * here.
     */
    public static void setVideoMarker(String assetId, long seconds, final JsonHttpResponseHandler httpResponseHandler) {
        String BASE_URL = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix();
        String url = BASE_URL + "tncms/webservice/v1/video/set_marker/";
        RequestParams params = new RequestParams();
        params.put("authtoken", UserProfile.getAuthToken());
        params.put("asset_id", assetId);
        params.put("seconds", seconds);
        getClient().post(url, params, httpResponseHandler);
    }

    /**
     * Lists the pages of one e-edition issue. Both outcomes pass through, and failures are also
     * sent to Crashlytics.
     */
    public static void getPageList(String issue_id, final JsonHttpResponseHandler responseHandler) {
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix()
                + "tncms/webservice/v1/eedition/list_pages/?edition_id=" + issue_id;
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Fetches the data for one e-edition page, with the same pass-through and failure recording as
     * getPageList.
     */
    public static void getPageData(String page_id, final JsonHttpResponseHandler responseHandler) {
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix()
                + "tncms/webservice/v1/eedition/get_page/?page_id=" + page_id;
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Asks for the merged PDF of an issue by its uuid. Unlike the others, this path is not under
     * webservice/v1.
     */
    public static void getPDFData(String issue_id, final JsonHttpResponseHandler responseHandler) {
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix()
                + "tncms/eedition/mergepdf/?uuid=" + issue_id;
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Adds one bookmark to the user's server list. When logged out it returns without any request
     * and without calling the handler, which may itself be null.
     */
    public static void addBookmark(Bookmark bookmark, JsonHttpResponseHandler handler) {
        if (!UserProfile.isLoggedIn()) {
            return;
        }
        String BASE_URL = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix();
        String url = BASE_URL + "tncms/webservice/v1/assetlist/add_asset/";
        RequestParams params = new RequestParams();
        params.put("authtoken", UserProfile.getAuthToken());
        String type = bookmark.contentType;
        // The list name is the content type with "s" appended, except for "html": "article"
        // becomes "articles", while "html" stays "html". removeBookmark builds the same name.
        if (!type.equals("html")) type += "s";
        params.put("list", type);
        params.put("app", "editorial");
        params.put("asset", bookmark.id);
        getClient().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The local row is marked synced before the caller hears of success, so
                // updateBookmarks will not push it again.
                DbUtil.setBookmarkSynced(bookmark);
                Log.d("Bookmark Saved", bookmark.id);
                if (handler != null) {
                    handler.onSuccess(statusCode, headers, response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
                if (handler != null)
                    handler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Removes one bookmark from the user's server list. The result is only logged or recorded, and
     * local rows are not touched by this method.
     */
    public static void removeBookmark(Bookmark bookmark) {
        if (!UserProfile.isLoggedIn()) {
            return;
        }
        String BASE_URL = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix();
        String url = BASE_URL + "tncms/webservice/v1/assetlist/remove_asset/";
        RequestParams params = new RequestParams();
        params.put("authtoken", UserProfile.getAuthToken());
        String type = bookmark.contentType;
        if (!type.equals("html")) type += "s";
        params.put("list", type);
        params.put("app", "editorial");
        params.put("asset", bookmark.id);
        getClient().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("Bookmark Removed", bookmark.id);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Syncs bookmarks: unsynced local rows are pushed first, then the server lists are loaded and
     * merged. When logged out it returns at once and the handler is never called.
     */
    public static void updateBookmarks(JsonHttpResponseHandler handler) {
        if (!UserProfile.isLoggedIn()) {
            return;
        }
        List<Bookmark> unsynchedBookmarks = DbUtil.getUnsyncedBookmarks();
        if (unsynchedBookmarks.isEmpty()) {
            loadBookmarks(handler);
        } else {
            // With 3 unsynced rows the counter starts at 3. Each answer, whether success or
            // failure, lowers it by one, and the third answer starts loadBookmarks.
            itemsLoading = unsynchedBookmarks.size();
            for (Bookmark bookmark : unsynchedBookmarks) {
                addBookmark(bookmark, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        itemsLoading--;
                        if (itemsLoading == 0) {
                            loadBookmarks(handler);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        FirebaseCrashlytics.getInstance().recordException(throwable);
                        itemsLoading--;
                        if (itemsLoading == 0) {
                            loadBookmarks(handler);
                        }
                    }
                });
            }
        }

    }

    /**
     * Fetches the names of the user's bookmark lists from the "results" array, then fetches each
     * list's assets. When the last list answers, the server bookmarks are merged into the local
     * database and the handler's onSuccess is called with the list-names response.
     */
    private static void loadBookmarks(JsonHttpResponseHandler handler) {
        String BASE_URL = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix();
        String url = BASE_URL + "tncms/webservice/v1/assetlist/get_lists";
        RequestParams params = new RequestParams();
        params.put("authtoken", UserProfile.getAuthToken());

        getClient().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("bookmark_lists", response.toString());
                try {
                    JSONArray lists = response.getJSONArray("results");
                    // With an empty results array the loop never runs; there is nothing to merge
                    // and the handler is told at once.
                    itemsLoading = lists.length();
                    if (itemsLoading == 0 && handler != null) {
                        handler.onSuccess(statusCode, headers, response);
                    }
                    // Results are collected into this shared list as each list answers.
                    List<Bookmark> allBookmarks = new ArrayList<>();
                    // A one-element array gives the lambda a mutable flag, since captured locals
                    // must be effectively final.
                    boolean[] listFailed = {false};

                    for (int i = 0; i < itemsLoading; i++) {
                        // loadBookmarksLists answers exactly once per request, with null on any
                        // error, so the count can reach 0.
                        loadBookmarksLists(lists.getString(i), bookmarks -> {
                            itemsLoading--;
                            if (bookmarks == null) {
                                listFailed[0] = true;
                            } else {
                                allBookmarks.addAll(bookmarks);
                            }
                            if (itemsLoading == 0) {
                                // Bookmarks not yet stored locally are saved; those already stored
                                // are updated with the server's fields.
                                for (Bookmark bookmark : allBookmarks) {
                                    if (!DbUtil.isBookmarked(bookmark.id)) {
                                        DbUtil.saveBookmark(bookmark, false);
                                    } else {
                                        DbUtil.updateBookmark(bookmark);
                                    }
                                }

                                // The server lists are the reference here. Local rows found on
                                // the server are marked synced, and a synced row not equal (by
                                // equals) to a fetched bookmark is deleted locally, unless a list
                                // failed to load. Unsynced rows stay for the next push.
                                List<Bookmark> bookmarksInDB = DbUtil.getBookmarks();
                                for (Bookmark bookmarkDB : bookmarksInDB) {
                                    if (!bookmarkDB.synced && allBookmarks.contains(bookmarkDB))
                                        DbUtil.setBookmarkSynced(bookmarkDB);
                                    if (bookmarkDB.synced && !listFailed[0] && !allBookmarks.contains(bookmarkDB)) {
                                        DbUtil.deleteBookmark(bookmarkDB, false);
                                    }
                                }
                                if (handler != null) {
                                    handler.onSuccess(statusCode, headers, response);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (handler != null)
                        handler.onFailure(statusCode, headers, e, response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                if (handler != null)
                    handler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Fetches every asset in one named server list and turns each one into a Bookmark for the
     * receiver.
     */
    private static void loadBookmarksLists(String list, BookmarkReceiver receiver) {
        if (!UserProfile.isLoggedIn()) {
            return;
        }
        String BASE_URL = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix();
        String url = BASE_URL + "tncms/webservice/v1/assetlist/get_assets";
        RequestParams params = new RequestParams();
        params.put("authtoken", UserProfile.getAuthToken());
        params.put("list", list);

        getClient().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("bookmark_assets", response.toString());
                try {
                    JSONArray results = response.getJSONArray("results");
                    List<Bookmark> bookmarks = new ArrayList<>();
                    // Each entry must have id, title, start_time and type, because getString
                    // throws if any is missing, and that makes the whole list count as failed.
                    // preview_url and media.url are optional and are read only when not null.
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject jsonObject = results.getJSONObject(i);
                        Bookmark bookmark = new Bookmark();
                        bookmark.id = jsonObject.getString("id");
                        bookmark.title = jsonObject.getString("title");
                        bookmark.date = jsonObject.getString("start_time");
                        bookmark.contentType = jsonObject.getString("type");
                        // Fetched bookmarks are marked synced, so loadBookmarks saves them as rows
                        // that match the server.
                        bookmark.synced = true;
                        if (!jsonObject.isNull("preview_url")) {
                            bookmark.previewUrl = jsonObject.getString("preview_url");
                        }
                        if (!jsonObject.isNull("media")) {
                            JSONObject media = jsonObject.getJSONObject("media");
                            if (!media.isNull("url")) {
                                bookmark.mediaUrl = media.getString("url");
                            }
                        }
                        bookmarks.add(bookmark);
                    }
                    receiver.onReceived(bookmarks);
                } catch (Exception e) {
                    // A list that fails to parse counts as failed. The merge in loadBookmarks then
                    // deletes no local bookmarks.
                    receiver.onReceived(null);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
                // A failed list also counts as failed, with the same effect on local rows.
                receiver.onReceived(null);
            }
        });
    }

    /**
     * Receives one list's bookmarks; null stands for an error.
     */
    private interface BookmarkReceiver {
        void onReceived(List<Bookmark> bookmarks);
    }

    /**
     * POSTs a user id to get that user's public profile, and passes the result straight to the
     * caller.
     */
    public static void getUPublicUserInfo(String userID, final JsonHttpResponseHandler httpResponseHandler) {
        String BASE_URL = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix();
        String url = BASE_URL + "tncms/webservice/v1/user/get_public_profile";
        RequestParams params = new RequestParams();
        params.put("user", userID);
        getClient().post(url, params, httpResponseHandler);
    }

    /**
     * Searches editorial content by author id, capped at 8 results with l=8, and passes the result
     * straight to the caller.
     */
    public static void getAssetsForAuthor(String userID, final JsonHttpResponseHandler httpResponseHandler) {
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search/";
        RequestParams params = new RequestParams();
        params.put("a", userID);
        params.put("l", 8);
        getClient().get(url, params, httpResponseHandler);
    }
}
