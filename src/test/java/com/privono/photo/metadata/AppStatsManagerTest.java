/*
 * Tests a usage statistics manager: after init, recorded events raise named counters that the
 * report text lists, and sendReportIfDue posts the report to a local test server. A report the
 * server answers is not due again for a day, while refused reports stay due and each post must
 * hand back its connection. Both tests set the report URL in the "app" preferences before sending.
 */
package com.privono.photo.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import statsserver.StatsServer;

/** Usage counters and the report posted to the stats-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppStatsManagerTest {

    @Test
    public void countsAndPostsTheDueReportOnce() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        AppStatsManager.init(ctx, "com.privono.lib", "2.1.af");
        AppStatsManager.recordImageViewed();
        AppStatsManager.recordImageViewed();
        AppStatsManager.recordAlbums(7);
        // init alone leaves "ast_1" at 1; the two views leave "aiv_1" at 2.
        assertEquals(1, AppStatsManager.getCounter("ast_1"));
        assertEquals(2, AppStatsManager.getCounter("aiv_1"));
        assertEquals(0, AppStatsManager.getCounter("ashuf_1"));
        // A report line gives the counter name, its count, then the recorded value 7 in brackets.
        assertTrue(AppStatsManager.getReportText().contains("aalb_1: 1 (7)\n"));

        // Port 0 lets the system pick a free port; url() reports it.
        StatsServer server = new StatsServer(0);
        try {
            ctx.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                    .putString(AppStatsManager.URL_PREF, server.url()).commit();
            // The post happens in the background, so the test waits up to 10 s for the first
            // report.
            AppStatsManager.sendReportIfDue(ctx);
            Map<String, String> report = server.awaitReport(1, 10000);
            assertEquals("com.privono.lib", report.get("app_id"));
            assertEquals("2.1.af", report.get("version"));
            assertEquals("2", report.get("aiv_1"));

            // once answered, the next report is not due for a day
            for (int i = 0; i < 100 && AppStatsManager.getDebugSummary().contains("never"); i++) {
                Thread.sleep(50);
            }
            AppStatsManager.sendReportIfDue(ctx);
            // No second report arrives within 500 ms.
            assertNull(server.awaitReport(2, 500));
            assertEquals(1, AppStatsManager.getCounter("anet_1"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aReportTheServerRefusesStaysDueAndHandsBackItsConnection() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        AppStatsManager.init(ctx, "com.privono.lib", "2.1.af");
        StatsServer server = new StatsServer(0);
        try {
            // Every post is refused with 503.
            server.answer(503);
            ctx.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                    .putString(AppStatsManager.URL_PREF, server.url()).commit();
            // the pool holds two connections to a server, so the third post needs one handed back
            for (int i = 1; i <= 3; i++) {
                // Each call posts again, since a refused report stays due.
                AppStatsManager.sendReportIfDue(ctx);
                assertNotNull("post " + i, server.awaitReport(i, 5000));
            }
            assertTrue(AppStatsManager.getDebugSummary().contains("never"));
        } finally {
            server.stop();
        }
    }
}
