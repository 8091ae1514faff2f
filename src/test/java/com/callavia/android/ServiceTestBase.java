/*
 * Base for the Robolectric tests. Before each test it starts a WebServiceStandIn on the port taken
 * from the base_url string, and it stops the server after the test. Tests issue a call with a
 * Result handler and then block in await or waitFor. These loop, running the main looper so
 * handler callbacks can fire, and read the server's state under its lock because its request
 * thread writes that state.
 */
package com.callavia.android;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.callavia.android.utilities.Utility;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import webservice.WebServiceStandIn;

/**
 * Runs the app under Robolectric with the web-service stand-in listening where base_url points.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {

    protected WebServiceStandIn standIn;

    @Before
    public void startStandIn() throws Exception {
        String base = Utility.getBaseUrlWithoutPrefix();
        // Takes the text between the first colon and the trailing slash: for "localhost:8443/"
        // that gives "8443". A base with no colon makes indexOf return -1, so the whole string
        // minus its last character reaches parseInt, which rejects it.
        standIn = new WebServiceStandIn(Integer.parseInt(base.substring(base.indexOf(':') + 1, base.length() - 1)));
    }

    @After
    public void stopStandIn() {
        standIn.stop();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(CallaviaApplication.getContext());
    }

    /**
     * Idles the main looper, where the callbacks arrive, until the condition holds (read under the
     * stand-in's lock), for at most 10 s.
     */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Runs what has been posted to the main looper, so a handler's callback fires on this
            // test thread before the condition is read.
            ShadowLooper.idleMainLooper();
            // Locking the server object pairs with its synchronized handle method, so the
            // condition never reads the server's maps in the middle of a request.
            synchronized (standIn) {
                if (condition.getAsBoolean()) {
                    return;
                }
            }
            // Fails the test rather than looping forever; the deadline is checked only after the
            // condition has had one more try.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Keeps what reached the handler.
     */
    public static class Result extends JsonHttpResponseHandler {
        /**
         * done is volatile and keep sets it last, so a waiter that sees it true also sees the
         * fields written before it.
         */
        public volatile boolean done;
        public boolean failed;
        public int status;
        public Object body;

        private void keep(boolean failed, int status, Object body) {
            this.failed = failed;
            this.status = status;
            this.body = body;
            done = true;
        }

        public JSONObject json() {
            return (JSONObject) body;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            keep(false, statusCode, response);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            keep(false, statusCode, response);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            keep(true, statusCode, errorResponse);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            keep(true, statusCode, errorResponse);
        }
    }

    protected Result await(Result result) throws InterruptedException {
        waitFor(() -> result.done);
        return result;
    }
}
