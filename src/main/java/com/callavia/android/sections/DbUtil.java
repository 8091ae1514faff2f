/*
 * Keeps bookmarks in one SQLite table keyed by asset id, through a helper that open must create
 * before any other method runs (CallaviaApplication.onCreate does this). Writes go to the writable
 * database, and all reads go through query, which maps each row back into a Bookmark. The synced
 * column, stored as 0 or 1, marks rows that the server list already holds. saveBookmark and
 * deleteBookmark can also pass the change on to APIService, while updateBookmark and
 * setBookmarkSynced change only the local row.
 */
package com.callavia.android.sections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.callavia.android.db.model.Bookmark;
import com.callavia.android.services.APIService;

import java.util.ArrayList;
import java.util.List;

/**
 * The local bookmarks. A change made with sync set is also sent to the server list.
 */
public class DbUtil {

    private static final String TABLE = "bookmarks";
    private static SQLiteOpenHelper helper;

    public static void open(Context context) {
        // The table is made by onCreate only when the database file doesn't exist yet.
        helper = new SQLiteOpenHelper(context, "callavia.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, title TEXT, date TEXT, "
                        + "content_type TEXT, preview_url TEXT, media_url TEXT, synced INTEGER NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    private static ContentValues toValues(Bookmark bookmark) {
        ContentValues values = new ContentValues();
        values.put("id", bookmark.id);
        values.put("title", bookmark.title);
        values.put("date", bookmark.date);
        values.put("content_type", bookmark.contentType);
        values.put("preview_url", bookmark.previewUrl);
        values.put("media_url", bookmark.mediaUrl);
        // SQLite has no boolean type, so the flag is stored as 1 or 0, and query reads back only 1
        // as true.
        values.put("synced", bookmark.synced ? 1 : 0);
        return values;
    }

    public static void saveBookmark(Bookmark bookmark, boolean sync) {
        // CONFLICT_REPLACE makes a save for an id that already has a row overwrite the whole row,
        // so saving also works as an update.
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, toValues(bookmark),
                SQLiteDatabase.CONFLICT_REPLACE);
        if (sync) {
            // The local row is written before the server call, and with no handler here this
            // method neither waits for the call nor sees its result.
            APIService.addBookmark(bookmark, null);
        }
    }

    public static void updateBookmark(Bookmark bookmark) {
        // Unlike saveBookmark, this inserts nothing for an id with no row; the update then changes
        // zero rows.
        helper.getWritableDatabase().update(TABLE, toValues(bookmark), "id = ?", new String[]{bookmark.id});
    }

    public static void deleteBookmark(Bookmark bookmark, boolean sync) {
        helper.getWritableDatabase().delete(TABLE, "id = ?", new String[]{bookmark.id});
        if (sync) {
            APIService.removeBookmark(bookmark);
        }
    }

    public static boolean isBookmarked(String id) {
        // Because id is the primary key, the list holds at most one row.
        return !query("id = ?", id).isEmpty();
    }

    public static List<Bookmark> getBookmarks() {
        return query(null);
    }

    public static List<Bookmark> getUnsyncedBookmarks() {
        // Selection arguments are bound as text, and SQLite's integer affinity on the synced
        // column makes "0" compare equal to the stored 0.
        return query("synced = ?", "0");
    }

    public static void setBookmarkSynced(Bookmark bookmark) {
        ContentValues values = new ContentValues();
        values.put("synced", 1);
        helper.getWritableDatabase().update(TABLE, values, "id = ?", new String[]{bookmark.id});
        // Also sets the flag on the passed object, so a caller holding it sees the same state as
        // the row.
        bookmark.synced = true;
    }

    private static List<Bookmark> query(String selection, String... args) {
        List<Bookmark> bookmarks = new ArrayList<>();
        // try-with-resources closes the cursor even when getColumnIndexOrThrow throws for a column
        // the table lacks.
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, null, selection, args, null, null, null)) {
            while (cursor.moveToNext()) {
                Bookmark bookmark = new Bookmark();
                bookmark.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                bookmark.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                bookmark.date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                bookmark.contentType = cursor.getString(cursor.getColumnIndexOrThrow("content_type"));
                bookmark.previewUrl = cursor.getString(cursor.getColumnIndexOrThrow("preview_url"));
                bookmark.mediaUrl = cursor.getString(cursor.getColumnIndexOrThrow("media_url"));
                bookmark.synced = cursor.getInt(cursor.getColumnIndexOrThrow("synced")) == 1;
                bookmarks.add(bookmark);
            }
        }
        return bookmarks;
    }
}
