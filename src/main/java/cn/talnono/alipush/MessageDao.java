/*
 * Stores push messages in a local SQLite table. Each call opens the database, does one operation,
 * and closes the helper again. Rows are read back ordered by their autoincrement id, so the oldest
 * come first, and the read flag is stored as 0 or 1.
 */
package cn.talnono.alipush;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** 本地保存的推送消息（SQLite），按收到的先后排列 */
public class MessageDao extends SQLiteOpenHelper {

    public MessageDao(Context context) {
        // Schema version 1, and onUpgrade does nothing, so a version bump would leave the table
        // unchanged.
        super(context, "message.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order matters, because getAll reads columns by index, 0 through 4.
        db.execSQL("create table message (id integer primary key autoincrement, title text, content text, createtime text, isread integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** 保存一条新收到的消息 */
    public void add(String title, String content) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("content", content);
        // The time is stored as text at minute precision, using the pattern yyyy/MM/dd HH:mm.
        values.put("createtime", new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA).format(new Date()));
        // Every new row starts unread.
        values.put("isread", 0);
        getWritableDatabase().insert("message", null, values);
        close();
    }

    public ArrayList<MessageEntity> getAll() {
        ArrayList<MessageEntity> list = new ArrayList<MessageEntity>();
        Cursor c = getReadableDatabase().query("message", null, null, null, null, null, "id");
        while (c.moveToNext()) {
            // Any non-zero isread value counts as read.
            list.add(new MessageEntity(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4) != 0));
        }
        c.close();
        close();
        return list;
    }

    public void update(MessageEntity entity) {
        ContentValues values = new ContentValues();
        values.put("isread", entity.isRead() ? 1 : 0);
        // Only the read flag is written here, matched by row id; title and content stay unchanged.
        getWritableDatabase().update("message", values, "id = ?", new String[]{String.valueOf(entity.getId())});
        close();
    }

    public void del(MessageEntity entity) {
        getWritableDatabase().delete("message", "id = ?", new String[]{String.valueOf(entity.getId())});
        close();
    }
}
