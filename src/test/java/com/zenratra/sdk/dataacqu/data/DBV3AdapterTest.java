/*
 * Inserts four user records straight into the USER table and checks how getUserDatas folds them:
 * one result per data type, with user_set keeping the latest value of each key and user_setonce
 * keeping the first while still adding keys it has not seen.
 */
package com.zenratra.sdk.dataacqu.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBV3AdapterTest {

    @Test
    public void userSetKeepsTheLatestValueAndUserSetOnceTheFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DBV3Adapter adapter = DBV3Adapter.getInstance(app);
        String[][] records = {
                {"user_set", "{\"level\":1,\"name\":\"a\"}"},
                {"user_setonce", "{\"country\":\"US\"}"},
                {"user_set", "{\"level\":2}"},
                {"user_setonce", "{\"country\":\"DE\",\"lang\":\"de\"}"},
        };
        for (String[] record : records) {
            adapter.insertData(DBV3Adapter.USER, new JSONObject()
                    .put("__appid", "app").put("__data_type", record[0]).put("props", new JSONObject(record[1])));
        }

        JSONArray users = adapter.getUserDatas();
        // Four records collapse into two, one per __data_type; the loop accepts them in either
        // order.
        assertEquals(2, users.length());
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            String props = user.getJSONObject("props").toString();
            if ("user_set".equals(user.getString("__data_type"))) {
                // level goes 1 then 2, so 2 is kept; name appears only in the first record and
                // stays.
                assertEquals(new JSONObject("{\"level\":2,\"name\":\"a\"}").toString(), props);
            } else {
                // country keeps US from the first setonce record; lang appears only in the later
                // one, so it is added.
                assertEquals(new JSONObject("{\"country\":\"US\",\"lang\":\"de\"}").toString(), props);
            }
        }
    }
}
