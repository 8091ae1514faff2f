/*
 * Checks APIService calls against WebServiceStandIn. Most tests send one request through a Result,
 * await it, then assert on the answer, on the parameters the server last received, or on its
 * in-memory maps. Bookmark tests also go through DbUtil to check the local table. Signing in is
 * just storing an auth_token preference, and the server keys each user's lists by that token.
 */
package com.callavia.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.callavia.android.ServiceTestBase;
import com.callavia.android.db.Prefs;
import com.callavia.android.db.model.Bookmark;
import com.callavia.android.sections.DbUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class APIServiceTest extends ServiceTestBase {

    /**
     * Leaves the preview and media URLs null. Because Bookmark equality is by id only, a copy
     * built here matches a stored row with the same id inside sets and indexOf.
     */
    private static Bookmark bookmark(String id, String type, boolean synced) {
        Bookmark bookmark = new Bookmark();
        bookmark.id = id;
        bookmark.title = "title " + id;
        bookmark.date = "2026-12-15";
        bookmark.contentType = type;
        bookmark.synced = synced;
        return bookmark;
    }

    /**
     * Writes the preference that UserProfile reads, so isLoggedIn becomes true, under the same
     * token that serverList looks up.
     */
    private static void signIn() {
        prefs().edit().putString("auth_token", "user-token").apply();
    }

    private Set<String> serverList(String name) {
        // Assumes an assetlist request for this token has already reached the server; otherwise
        // the outer get returns null and the chained get throws.
        return standIn.listsByUser.get("user-token").get(name);
    }

    /**
     * Installs the set under the server's lock and returns that same object, so the caller later
     * sees the server's own edits to it.
     */
    private Set<String> topicsWith(String token, String... topics) {
        synchronized (standIn) {
            standIn.topicsByToken.put(token, new LinkedHashSet<>(Arrays.asList(topics)));
            return standIn.topicsByToken.get(token);
        }
    }

    @Test
    public void getArticle_answersTheAsset_andAnUnknownIdFails() throws Exception {
        Result found = new Result();
        APIService.getArticle("a2", found);
        assertEquals("video", await(found).json().getString("type"));

        Result missing = new Result();
        APIService.getArticle("nope", missing);
        await(missing);
        // An unknown id makes the server's find throw, and its handler turns that into a 404 with
        // a JSON error body, so the failure callback gets status 404.
        assertTrue(missing.failed);
        assertEquals(404, missing.status);
    }

    @Test
    public void search_capsAt25AndLeavesOutEEditionAssets() throws Exception {
        RequestParams params = new RequestParams();
        params.put("q", "council");
        // Asks for 100 results; the test expects APIService to lower the limit to 25 before
        // sending, which it checks through lastParams.
        params.put("l", "100");
        Result result = new Result();
        APIService.search(params, result);
        JSONArray results = await(result).json().getJSONArray("results");
        assertEquals(1, results.length());
        assertEquals("a1", results.getJSONObject(0).getString("id"));
        assertEquals("25", standIn.lastParams.get("l"));
    }

    @Test
    public void registerADeviceToFirebase_registersTheToken() throws Exception {
        Result result = new Result();
        APIService.registerADeviceToFirebase("device-1", result);
        await(result);
        // The register action creates an empty topic set for a new token, so the key appearing is
        // enough.
        assertTrue(standIn.topicsByToken.containsKey("device-1"));
    }

    @Test
    public void subscribeUnSubscribeTopics_changesTheTokensTopics() throws Exception {
        // Keeps the server's own set so the last assertion reads its state after both calls.
        Set<String> topics = topicsWith("device-1", "sports");
        Result subscribed = new Result();
        APIService.subscribeUnSubscribeTopics("subscribe", "device-1", "weather", subscribed);
        await(subscribed);
        Result unsubscribed = new Result();
        APIService.subscribeUnSubscribeTopics("unsubscribe", "device-1", "sports", unsubscribed);
        // The unsubscribe answer lists the topics left: weather was added and sports removed,
        // leaving one.
        assertEquals(1, await(unsubscribed).json().getJSONArray("topics").length());
        assertEquals(Set.of("weather"), topics);
    }

    @Test
    public void getSubscribedTopics_clearsRemovalOfConfigTopicsAndDatesFirstSightingOfOthers() throws Exception {
        // The test takes Sports to be a topic in the config and old-topic not. It expects the list
        // call to clear Sports' pending time (1000 becomes 0) and to stamp old-topic with the
        // current time, while leaving old-topic subscribed for now.
        topicsWith("device-1", "Sports", "old-topic");
        Prefs.saveUnsubscribeTopicTime("Sports", 1000L);
        long before = System.currentTimeMillis();
        Result result = new Result();
        APIService.getSubscribedTopics("list", "device-1", result);
        assertEquals(2, await(result).json().getJSONArray("topics").length());
        assertEquals(0L, Prefs.getUnsubscribeTopicTime("Sports"));
        assertTrue(Prefs.getUnsubscribeTopicTime("old-topic") >= before);
        assertTrue(standIn.topicsByToken.get("device-1").contains("old-topic"));
    }

    @Test
    public void getSubscribedTopics_unsubscribesATopicGoneFromTheConfigOnlyAfter24h() throws Exception {
        prefs().edit().putString("firebase_token", "device-1").apply();
        Set<String> topics = topicsWith("device-1", "gone-a-day", "gone-an-hour");
        long now = System.currentTimeMillis();
        // 86_400_000 ms is 24 hours, so this topic went missing exactly a day ago and is due for
        // removal; 3_600_000 ms is one hour, so the other is not.
        Prefs.saveUnsubscribeTopicTime("gone-a-day", now - 86_400_000L);
        Prefs.saveUnsubscribeTopicTime("gone-an-hour", now - 3_600_000L);
        APIService.getSubscribedTopics("list", "device-1", new Result());
        // The removal is a follow-up request with no Result to await, so the test waits on the
        // server's set instead.
        waitFor(() -> !topics.contains("gone-a-day"));
        assertEquals(0L, Prefs.getUnsubscribeTopicTime("gone-a-day"));
        // The hour-old time must stay as it was, neither reset to 0 nor replaced with now.
        assertEquals(now - 3_600_000L, Prefs.getUnsubscribeTopicTime("gone-an-hour"));
        assertTrue(topics.contains("gone-an-hour"));
    }

    @Test
    public void getForYouItem_sendsSavedSectionsForRecommendedAndOtherIdsAsTheyAre() throws Exception {
        prefs().edit().putString("for_you_sections", "sports,community").apply();
        Result recommended = new Result();
        // The mixed case checks that the recommended id is matched without regard to case; for it
        // the test expects the saved sections to be sent as c[] along with recommend=true.
        APIService.getForYouItem("ReCommended", 0, 10, recommended);
        assertEquals(3, await(recommended).json().getInt("total"));
        // The comma list reaches the server as one c[] value, which the server's isIn splits
        // again.
        assertEquals("sports,community", standIn.lastParams.get("c[]"));
        assertEquals("true", standIn.lastParams.get("recommend"));

        Result section = new Result();
        APIService.getForYouItem("news", 1, 1, section);
        JSONObject answer = await(section).json();
        assertEquals("a3", answer.getJSONArray("results").getJSONObject(0).getString("id"));
        // Any other id is expected to be sent unchanged as c[], with no recommend parameter at
        // all.
        assertEquals("news", standIn.lastParams.get("c[]"));
        assertNull(standIn.lastParams.get("recommend"));
    }

    @Test
    public void getListPublications_answersThePublications() throws Exception {
        Result result = new Result();
        APIService.getListPublications(result);
        assertEquals("daily", ((JSONArray) await(result).body).getJSONObject(0).getString("id"));
    }

    @Test
    public void getListEditions_removesAmpersandsAndSpacesFromTheId() throws Exception {
        Result result = new Result();
        // Expects "da ily&" to arrive as pub_id "daily" once the spaces and ampersands are
        // stripped.
        APIService.getListEditions("da ily&", result);
        assertEquals(2, ((JSONArray) await(result).body).length());
        assertEquals("daily", standIn.lastParams.get("pub_id"));
    }

    @Test
    public void setVideoMarker_storesTheUsersPosition() throws Exception {
        signIn();
        Result result = new Result();
        APIService.setVideoMarker("a2", 42, result);
        await(result);
        // The server keys markers by auth token and asset id, so this also confirms that the
        // signed-in token was sent.
        assertEquals(Long.valueOf(42), standIn.markers.get("user-token/a2"));
    }

    @Test
    public void getPageList_answersTheEditionsPages() throws Exception {
        Result result = new Result();
        APIService.getPageList("e1", result);
        assertEquals(2, await(result).json().getJSONArray("pages").length());
    }

    @Test
    public void getPageData_answersThePage() throws Exception {
        Result result = new Result();
        APIService.getPageData("p2", result);
        assertEquals(2, await(result).json().getInt("number"));
    }

    @Test
    public void getPDFData_answersTheMergedPdf() throws Exception {
        Result result = new Result();
        APIService.getPDFData("e2", result);
        // The server builds this URL from the request's Host header and the edition id it resolves
        // from uuid.
        assertTrue(await(result).json().getString("url").endsWith("/e2.pdf"));
    }

    @Test
    public void addBookmark_addsToTheTypesListAndMarksTheRowSynced() throws Exception {
        signIn();
        Bookmark article = bookmark("a1", "article", false);
        Bookmark html = bookmark("a4", "html", false);
        // Saving with sync false keeps DbUtil from calling the server, so only the explicit
        // addBookmark calls below reach it.
        DbUtil.saveBookmark(article, false);
        DbUtil.saveBookmark(html, false);
        Result first = new Result();
        Result second = new Result();
        APIService.addBookmark(article, first);
        APIService.addBookmark(html, second);
        await(first);
        await(second);
        // Each content type goes to its own server list: article to articles, html to html.
        assertEquals(Set.of("a1"), serverList("articles"));
        assertEquals(Set.of("a4"), serverList("html"));
        // Both local rows must be marked synced once their adds succeed.
        assertTrue(DbUtil.getUnsyncedBookmarks().isEmpty());
    }

    @Test
    public void removeBookmark_removesFromTheTypesList() throws Exception {
        signIn();
        Result added = new Result();
        APIService.addBookmark(bookmark("a2", "video", false), added);
        await(added);
        // removeBookmark takes no handler, so the only sign that it finished is the server's list
        // emptying.
        APIService.removeBookmark(bookmark("a2", "video", true));
        waitFor(() -> serverList("videos").isEmpty());
    }

    @Test
    public void bookmarkCalls_signedOut_sendNothingAndNeverAnswer() throws Exception {
        Result result = new Result();
        APIService.addBookmark(bookmark("a1", "article", false), result);
        APIService.removeBookmark(bookmark("a1", "article", true));
        APIService.updateBookmarks(result);
        // Sleeping and then idling once gives any request sent by mistake time to arrive and any
        // callback a chance to run; lastParams stays null only if no request reached the server.
        Thread.sleep(300);
        waitFor(() -> true);
        assertFalse(result.done);
        assertNull(standIn.lastParams);
    }

    @Test
    public void updateBookmarks_pushesUnsyncedRowsThenMergesTheServerLists() throws Exception {
        signIn();
        // At the start, a1 is unsynced locally, a3 is marked synced locally but is on no server
        // list, and a2 is only on the server. Afterwards a1 should be on the server and synced, a2
        // pulled in with its media URL, and a3 dropped.
        DbUtil.saveBookmark(bookmark("a1", "article", false), false);
        DbUtil.saveBookmark(bookmark("a3", "collection", true), false);
        synchronized (standIn) {
            standIn.listsByUser.put("user-token", new HashMap<>(Map.of("videos", Set.of("a2"))));
        }
        Result result = new Result();
        APIService.updateBookmarks(result);
        await(result);
        assertEquals(Set.of("a1"), serverList("articles"));
        List<Bookmark> local = DbUtil.getBookmarks();
        // Set equality here compares ids only, so the synced state is checked by the next
        // assertion instead.
        assertEquals(Set.of(bookmark("a1", "article", true), bookmark("a2", "video", true)), new HashSet<>(local));
        assertTrue(DbUtil.getUnsyncedBookmarks().isEmpty());
        assertEquals("https://media.example.com/a2.mp4", local.get(local.indexOf(bookmark("a2", "video", true))).mediaUrl);
    }

    @Test
    public void updateBookmarks_keepsRowsWhosePushOrListFetchFailed() throws Exception {
        signIn();
        // The server doesn't know "gone", so pushing it fails, and the articles list that names it
        // fails to load. gone therefore stays unsynced and a1 is kept as it was, while the videos
        // list still loads and brings in a2.
        DbUtil.saveBookmark(bookmark("gone", "video", false), false);
        DbUtil.saveBookmark(bookmark("a1", "article", true), false);
        synchronized (standIn) {
            standIn.listsByUser.put("user-token", new HashMap<>(Map.of("videos", Set.of("a2"), "articles", Set.of("a1", "gone"))));
        }
        Result result = new Result();
        APIService.updateBookmarks(result);
        await(result);
        assertEquals(Set.of(bookmark("gone", "video", false), bookmark("a1", "article", true), bookmark("a2", "video", true)),
                new HashSet<>(DbUtil.getBookmarks()));
        // List equality means exactly one unsynced row may remain.
        assertEquals(List.of(bookmark("gone", "video", false)), DbUtil.getUnsyncedBookmarks());
    }

    @Test
    public void getUPublicUserInfo_answersTheProfile() throws Exception {
        Result result = new Result();
        APIService.getUPublicUserInfo("u2", result);
        assertEquals("Tom Okafor", await(result).json().getString("full_name"));
    }

    @Test
    public void getAssetsForAuthor_answersUpTo8OfTheAuthorsAssets() throws Exception {
        Result result = new Result();
        APIService.getAssetsForAuthor("u1", result);
        JSONArray results = await(result).json().getJSONArray("results");
        assertEquals(4, results.length());
        assertEquals("u1", results.getJSONObject(3).getString("author"));
        // The test expects APIService to send l=8; the four results are all the assets that u1
        // has.
        assertEquals("8", standIn.lastParams.get("l"));
    }
}
