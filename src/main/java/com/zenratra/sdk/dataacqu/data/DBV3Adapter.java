/*
 * Stores analytics records as JSON text in two SQLite tables, user and event, and packages them
 * for sending. insertData appends rows. getData reads rows oldest first and, once the clock is
 * calibrated, fills in time and per-app fields on records flagged with status 1. It then deletes
 * every row up to the last one it read, so each read consumes what it returns. getEventDatas
 * combines merged user rows with a limited batch of event rows into one object and encodes it with
 * HttpUtil; all access goes through one lazily created instance and its DatabaseHelper.
 */
package com.zenratra.sdk.dataacqu.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import com.zenratra.sdk.dataacqu.AppProps;
import com.zenratra.sdk.dataacqu.SystemProps;
import com.zenratra.sdk.dataacqu.utils.HttpUtil;
import com.zenratra.sdk.dataacqu.utils.TimeUtils;
import com.zenratra.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBV3Adapter {
    public static final String EVENT = "event";
    private static final String CREATE_USER_TABLE = "CREATE TABLE user (__id INTEGER PRIMARY KEY AUTOINCREMENT,__data TEXT NOT NULL DEFAULT '')";
    private static final String CREATE_EVENT_TABLE = "CREATE TABLE event (__id INTEGER PRIMARY KEY AUTOINCREMENT,__data TEXT NOT NULL DEFAULT '')";
    private static final String DATABASE_NAME = "easpro_data";
    private static final int DB_VERSION = 1;
    private static DBV3Adapter instance = null;
    public static final String USER = "user";
    private DatabaseHelper mDb;

    /**
     * Creates the instance on the first call only; later calls ignore their context argument.
     */
    public static DBV3Adapter getInstance(Context context) {
        if (instance == null) {
            instance = new DBV3Adapter(context);
        }
        return instance;
    }

    DBV3Adapter(Context app) {
        this.mDb = new DatabaseHelper(app, DATABASE_NAME);
    }

    /**
     * Returns null only when neither table yielded any rows. Both reads delete what they return,
     * so the returned string is the only remaining copy of those rows. If encoding throws
     * IOException, the plain JSON text is returned instead.
     */
    public String getEventDatas() {
        JSONArray userDatas = getUserDatas();
        JSONArray eventDatas = getData(EVENT, SystemProps.limit);
        if ((userDatas == null || userDatas.length() == 0) && (eventDatas == null || eventDatas.length() == 0)) {
            return null;
        }
        JSONObject result = new JSONObject();
        try {
            // Keys u and e hold the user and event arrays, and putOpt skips a null value.
            result.putOpt("u", userDatas);
            result.putOpt("e", eventDatas);
        } catch (JSONException e) {
            LogUtils.e("put error:" + e.getMessage());
        }
        String data = result.toString();
        LogUtils.d("get data:" + data);
        try {
            return HttpUtil.encodeData(data);
        } catch (IOException e) {
            LogUtils.e("encode error:" + e.getMessage());
            return data;
        }
    }

    /**
     * Reads every user row and groups the rows by __appid joined with __data_type. Each later row
     * takes the merged props of the row already held for its key, so each key ends with its newest
     * row. The result's order follows the HashMap, not the row order.
     */
    public JSONArray getUserDatas() {
        JSONArray dataArr = getData(USER, -1);
        Map<String, JSONObject> temp = new HashMap<>();
        for (int i = 0; i < dataArr.length(); i++) {
            JSONObject tempObj = dataArr.optJSONObject(i);
            String uid = tempObj.optString("__appid");
            String type = tempObj.optString("__data_type");
            String key = uid + type;
            if (temp.containsKey(key)) {
                tempObj = mergeUserData(type, temp.get(key), tempObj);
            }
            temp.put(key, tempObj);
        }
        return new JSONArray(temp.values());
    }

    /**
     * Returns the newer record n with its props replaced by old's props updated from n's.
     * user_setonce adds only keys that old lacks, user_set overwrites, and user_add sums numeric
     * values as decimal strings. For any other type, or a non-numeric user_add value, n's values
     * are dropped. Example under user_add: old {score:"5"} and new {score:2.5} give score "7.5".
     */
    private JSONObject mergeUserData(String type, JSONObject old, JSONObject n) {
        JSONObject oldprop = old.optJSONObject("props");
        JSONObject nprop = n.optJSONObject("props");
        if (oldprop == null) {
            oldprop = new JSONObject();
        }
        if (nprop == null) {
            nprop = new JSONObject();
        }
        Iterator<String> itr = nprop.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            try {
                Object value = nprop.opt(key);
                if ("user_setonce".equals(type) && !oldprop.has(key)) {
                    oldprop.put(key, value);
                } else if ("user_set".equals(type)) {
                    oldprop.put(key, value);
                } else if ("user_add".equals(type) && isNumeric(value.toString())) {
                    if (oldprop.has(key)) {
                        String oldValuetemp = String.valueOf(oldprop.get(key));
                        LogUtils.d("当前获取到的值" + oldValuetemp);
                        String oldValue = toNumberValue(oldValuetemp);
                        String newValue = toNumberValue(value.toString());
                        String jiafa = addVal(oldValue, newValue);
                        LogUtils.d("累加后的值：" + jiafa);
                        oldprop.put(key, jiafa);
                    } else if (!isNumeric(value.toString())) {
                        oldprop.put(key, value);
                    } else {
                        oldprop.put(key, toNumberValue(value.toString()));
                    }
                }
            } catch (JSONException e) {
            }
        }
        try {
            n.put("props", oldprop);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return n;
    }

    private String addVala(String oldValue, String newValue) {
        DecimalFormat nf = (DecimalFormat) NumberFormat.getNumberInstance(new Locale("en", "US"));
        nf.applyPattern(".00");
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(new Locale("en", "US"));
        dfs.setDecimalSeparator('.');
        nf.setDecimalFormatSymbols(dfs);
        return nf.format(Float.valueOf(Float.valueOf(toNumberValue(oldValue)).floatValue() + Float.valueOf(newValue).floatValue()));
    }

    /**
     * Sums exactly with BigDecimal, so "0.1" plus "0.2" gives "0.3", and "5" plus "2.5" gives
     * "7.5".
     */
    private String addVal(String oldValue, String newValue) {
        BigDecimal b1 = new BigDecimal(oldValue);
        BigDecimal b2 = new BigDecimal(newValue);
        return String.valueOf(b1.add(b2));
    }

    private String toNumberValuea(String str) {
        try {
            DecimalFormat nf = (DecimalFormat) NumberFormat.getNumberInstance(new Locale("en", "US"));
            nf.applyPattern("0.00");
            return nf.format(nf.parse(str));
        } catch (Exception e) {
            LogUtils.d("" + e.getMessage());
            return str;
        }
    }

    // Converts Arabic-Indic digits (U+0660..U+0669) to ASCII digits
    private String toNumberValue(String str) {
        // Each digit in that range is appended as its int value 0 to 9, and all other characters
        // are copied unchanged, so "3.5" stays "3.5".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char tnum = str.charAt(i);
            if (tnum > 1631 && tnum < 1642) {
                sb.append(tnum - 1632);
            } else {
                sb.append(tnum);
            }
        }
        return sb.toString();
    }

    /**
     * Returns true only when BigDecimal accepts the string and its canonical toString is a plain
     * decimal. "+5" and "1e-2" (printed 0.01) pass, while "1e3" (printed 1E+3) and "abc" fail.
     */
    private boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("-?[0-9]+(\\.[0-9]+)?");
        try {
            BigDecimal bd = new BigDecimal(str);
            String printed = bd.toString();
            if (pattern.matcher(printed).matches()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads up to limit rows of the table oldest first, or all rows when limit is -1. Each
     * parseable __data object is returned with elapsed_real_time removed. Rows whose text is not
     * valid JSON are skipped, but the delete below still covers them.
     */
    public JSONArray getData(String table, int limit) {
        String id = null;
        Cursor c = null;
        JSONArray result = new JSONArray();
        String limitSt = limit == -1 ? "" : " LIMIT " + limit;
        try {
            String sqlSelect = "SELECT * FROM " + table + " ORDER BY __id ASC " + limitSt;
            c = this.mDb.getReadableDatabase().rawQuery(sqlSelect, null);
            while (c != null && c.moveToNext()) {
                if (c.isLast()) {
                    // Only the last row's __id is kept; it bounds the delete in the finally block.
                    id = c.getString(c.getColumnIndex("__id"));
                }
                JSONObject tempDic = null;
                try {
                    int columnIndex = c.getColumnIndex("__data");
                    tempDic = new JSONObject(c.getString(columnIndex));
                    // Only rows flagged 1, and only after TimeUtils is calibrated, get their times
                    // and per-app fields filled in.
                    if (1 == tempDic.optInt("__data_status") && TimeUtils.getInstance().isCalibrated) {
                        // Rebuild the event time from the calibrated clock and the elapsed time stored with the row
                        long elapsedRealTime = tempDic.optLong("elapsed_real_time");
                        long now = SystemClock.elapsedRealtime();
                        if (elapsedRealTime > 0 && elapsedRealTime < now) {
                            long passed = SystemClock.elapsedRealtime() - elapsedRealTime;
                            // Example: a calibrated time of 1,000,000 ms, a stored elapsed value
                            // of 5,000 and a current elapsed value of 8,000 give passed 3,000,
                            // __event_ms 997,000 and __event_time 997. The status moves to 3 only
                            // when the stored elapsed value is positive and earlier than now.
                            long eventMs = TimeUtils.getInstance().getTime() - passed;
                            tempDic.put("__event_time", eventMs / 1000);
                            tempDic.put("__event_ms", eventMs);
                            tempDic.put("__data_status", 3);
                        }
                        if (tempDic.has("__first_start_time") && tempDic.optLong("__first_start_time") <= 0) {
                            // Filled only when the key exists with a value of zero or less.
                            tempDic.put("__first_start_time", AppProps.getInstance(tempDic.optString("__appid")).__first_start_time);
                        }
                        if (EVENT.equals(table)) {
                            // Only event rows get __activite_days.
                            tempDic.put("__activite_days", AppProps.getInstance(tempDic.optString("__appid")).__activite_days);
                        }
                    }
                    tempDic.remove("elapsed_real_time");
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtils.e("parse json error:" + e.getMessage());
                }
                if (tempDic != null) {
                    result.put(tempDic);
                }
            }
        } catch (SQLiteException e) {
            // The rows read so far are still returned
        } finally {
            if (c != null) {
                c.close();
            }
            // Remove every row up to the last one read
            if (id != null) {
                try {
                    // id is set only when the cursor reached its last row, so a query that fails
                    // part way deletes nothing. With a LIMIT, the rows beyond it stay for the next
                    // call.
                    this.mDb.getWritableDatabase().delete(table, "__id <= " + id, null);
                } catch (SQLiteException e) {
                    LogUtils.e("cleanData error:" + e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Stores the object's JSON text as one new row; a failed insert is only logged, and the record
     * is lost.
     */
    public void insertData(String table, JSONObject data) {
        ContentValues values = new ContentValues();
        values.put("__data", data.toString());
        try {
            this.mDb.getWritableDatabase().insert(table, null, values);
        } catch (SQLiteException e) {
            LogUtils.e("insertData error:" + e.getMessage());
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Kept so that deleteDatabase can close the helper and then remove the file itself.
         */
        private final File mDatabaseFile;

        public DatabaseHelper(Context app, String databaseName) {
            super(app, databaseName, null, DB_VERSION);
            this.mDatabaseFile = app.getDatabasePath(databaseName);
        }

        void deleteDatabase() {
            close();
            this.mDatabaseFile.delete();
        }

        @Override // android.database.sqlite.SQLiteOpenHelper
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database is first created, and makes both tables with an
            // autoincrement key and a non-null text column.
            db.execSQL(DBV3Adapter.CREATE_USER_TABLE);
            db.execSQL(DBV3Adapter.CREATE_EVENT_TABLE);
        }

        @Override // android.database.sqlite.SQLiteOpenHelper
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The upgrade drops and recreates both tables.
            db.execSQL("DROP TABLE IF EXISTS " + DBV3Adapter.USER);
            // Every stored record is lost on an upgrade; DB_VERSION is 1, so this runs only after
            // that constant is raised.
            db.execSQL(DBV3Adapter.CREATE_USER_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DBV3Adapter.EVENT);
            db.execSQL(DBV3Adapter.CREATE_EVENT_TABLE);
        }
    }
}
