/*
 * Keeps pending write-back tasks in one SQLite table as JSON text keyed by pk_id. getInstance
 * hands out a single helper bound to the application context; insertBatchTask stores or replaces a
 * task, deleteBatchTaskByPKId removes one when it is done, and selectAllBatchStack reads every
 * stored task back as a JSONArray.
 */
package cn.calmero.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地缓存池：等待上送平台的批次（回写）记录
 */
public class CacheDB extends SQLiteOpenHelper {
    private static final String TAG = "CacheDB";
    private static final String DB_NAME = "smartpos_cache.db";
    private static final String TABLE_BATCH_TASK = "batch_task";

    private static CacheDB instance;
    private final Context context;

    private CacheDB(Context context) {
        super(context, DB_NAME, null, 1);
        this.context = context;
    }

    /**
     * @return 该 Context 的缓存库；换了 Context 则重新打开
     */
    public static synchronized CacheDB getInstance(Context ctx) {
        Context appContext = ctx.getApplicationContext();
        // Comparing application contexts rather than the caller's lets activities and services
        // share one helper, while a different application context gets a fresh one.
        if (instance == null || instance.context != appContext) {
            instance = new CacheDB(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_BATCH_TASK + " (pk_id TEXT PRIMARY KEY, data TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 保存一条记录，pk_id 相同则覆盖
     */
    public void insertBatchTask(JSONObject task) {
        ContentValues values = new ContentValues();
        values.put("pk_id", task.optString("pk_id"));
        values.put("data", task.toString());
        // CONFLICT_REPLACE makes a second insert with the same pk_id overwrite the first instead
        // of failing.
        getWritableDatabase().insertWithOnConflict(TABLE_BATCH_TASK, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteBatchTaskByPKId(String pkId) {
        getWritableDatabase().delete(TABLE_BATCH_TASK, "pk_id = ?", new String[]{pkId});
    }

    /**
     * @return 所有待上送的记录
     */
    public JSONArray selectAllBatchStack() {
        JSONArray tasks = new JSONArray();
        Cursor cursor = getReadableDatabase().query(TABLE_BATCH_TASK, new String[]{"data"}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                tasks.put(new JSONObject(cursor.getString(0)));
            }
        } catch (JSONException e) {
            Log.e(TAG, "unreadable batch task: " + e);
        } finally {
            cursor.close();
        }
        return tasks;
    }
}
