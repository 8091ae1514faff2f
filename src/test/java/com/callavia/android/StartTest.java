package com.callavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.callavia.android.services.APIService;

import org.junit.Test;

/**
 * The start: Robolectric creates the app from its manifest, then one call goes through APIService.
 * README: mvn -q test -Dtest=StartTest
 */
public class StartTest extends ServiceTestBase {

    @Test
    public void appStartsFromItsManifestAndCallsTheWebService() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CallaviaApplication);
        Result result = new Result();
        APIService.getArticle("a1", result);
        await(result);
        System.out.println("getArticle(a1) -> " + result.body);
        assertEquals("Council passes the city budget", result.json().getString("title"));
    }
}
