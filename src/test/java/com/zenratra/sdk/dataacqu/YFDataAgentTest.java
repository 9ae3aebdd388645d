/*
 * Follows user_add records through YFDataAgent into DBV3Adapter and out to the upload payload.
 * When read back, the records are merged and numeric values are summed. Reading for upload returns
 * JSON compressed with gzip and encoded in Base64, holding a "u" array of user records and an "e"
 * array, and it empties the tables. The Robolectric clock is advanced to check the event time that
 * is rebuilt at read time.
 */
package com.zenratra.sdk.dataacqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.zenratra.sdk.dataacqu.data.DBV3Adapter;
import com.zenratra.sdk.dataacqu.utils.TimeUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class YFDataAgentTest {

    /**
     * Pairs alternating keys and values into a map; keys must be Strings, and an odd number of
     * arguments would fail on the last i + 1.
     */
    private static Map<String, Object> props(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void userAddRecordsMergeAndUploadDrainsTheTables() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        YFDataAgent.init(app);
        DBV3Adapter adapter = DBV3Adapter.getInstance(app);
        YFDataAgent.trackUserAdd(props("ad_count_all", 1, "ad_count_interstitial", 1));
        YFDataAgent.trackUserAdd(props("ad_count_all", 1, "ad_count_video", 1));
        // Advancing the clock 4 s puts the two records in the past, which the event-time check
        // below relies on.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));

        JSONArray users = adapter.getUserDatas();
        assertEquals(1, users.length());
        JSONObject user = users.getJSONObject(0);
        assertEquals(app.getPackageName(), user.getString("__appid"));
        assertEquals("user_add", user.getString("__data_type"));
        JSONObject merged = user.getJSONObject("props");
        // These assertions pin exact types: keys from the second record come back as text ("2",
        // "1"), while the key found only in the first keeps its Integer 1.
        assertEquals("2", merged.get("ad_count_all"));
        assertEquals(1, merged.get("ad_count_interstitial"));
        assertEquals("1", merged.get("ad_count_video"));
        // The time is rebuilt from the calibrated clock: the records were made 4 s ago.
        assertEquals(3, user.getInt("__data_status"));
        // Calibrated now minus 4000 ms; the elapsed-time field used for this is dropped from the
        // record sent on.
        assertEquals(TimeUtils.getInstance().getTime() - 4000, user.getLong("__event_ms"));
        assertEquals(AppProps.getInstance(app.getPackageName()).__first_start_time, user.getLong("__first_start_time"));
        assertTrue(user.getLong("__first_start_time") > 0);
        assertFalse(user.has("elapsed_real_time"));

        // This add comes after the read; the payload's single user record carries only its value
        // of 1, not a sum with the two earlier adds.
        YFDataAgent.trackUserAdd(props("ad_count_all", 1));
        JSONObject payload = new JSONObject(decode(adapter.getEventDatas()));
        assertEquals(1, payload.getJSONArray("u").length());
        assertEquals(0, payload.getJSONArray("e").length());
        assertEquals(1, payload.getJSONArray("u").getJSONObject(0).getJSONObject("props").get("ad_count_all"));
        // The upload read emptied the tables, so a second read with nothing new returns null.
        assertNull(adapter.getEventDatas());
    }

    @Test
    public void userAddSumsNumbersAndLeavesOtherValuesOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        YFDataAgent.init(app);
        // The sum traces as 1.5 plus 3 giving "4.5"; "level" keeps "a" because "b" is text, and
        // "name" only ever had a text value, so it is left out.
        YFDataAgent.trackUserAdd(props("coins", 1.5, "level", "a"));
        // Arabic-Indic digits count as numbers; a text value neither adds nor replaces.
        YFDataAgent.trackUserAdd(props("coins", "\u0663", "level", "b", "name", "x"));

        JSONObject merged = DBV3Adapter.getInstance(app).getUserDatas().getJSONObject(0).getJSONObject("props");
        assertEquals("4.5", merged.get("coins"));
        assertEquals("a", merged.get("level"));
        assertFalse(merged.has("name"));
    }

    /**
     * Reverses the upload encoding: Base64 without line breaks, then gzip, then UTF-8 text; read
     * returns -1 at the end, which stops the loop.
     */
    private static String decode(String encoded) throws Exception {
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.NO_WRAP)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
