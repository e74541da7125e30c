/*
 * Creates and fills the acupoint table in the database named by SplashActivity.DB_NAME. open must
 * run before insert, since insert uses the database it stores. Because index_num is UNIQUE and
 * insert replaces on conflict, loading the same acupoints again keeps one row each.
 */
package sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.developer.cd432rs.eMassage.SplashActivity;

/**
 * The acupoint database: one row of ImageTable per acupoint, keyed by its image name in index_num.
 */
public class ImageDbHelper extends SQLiteOpenHelper {
    private static final int DB_VERSION = 1;
    private static final String TABLE = "ImageTable";

    private SQLiteDatabase mDb;

    public ImageDbHelper(Context context) {
        super(context, SplashActivity.DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, index_num TEXT UNIQUE,"
                + " title TEXT, content TEXT, img1name TEXT, img2name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every row; the table comes back empty, ready to be filled
        // again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void open() {
        mDb = getWritableDatabase();
    }

    public long insert(String index, String title, String content, String img1name, String img2name) {
        ContentValues values = new ContentValues();
        values.put("index_num", index);
        values.put("title", title);
        values.put("content", content);
        values.put("img1name", img1name);
        values.put("img2name", img2name);
        // On a duplicate index_num the old row is deleted and a new one with a new _id is written;
        // returns the new row id, or -1 on failure.
        return mDb.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
