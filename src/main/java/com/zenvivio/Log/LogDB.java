/*
 * Stores session log records in one local SQLite table and hands them back in batches. The
 * constructor opens or creates the database file, and creates the table only when the file did not
 * exist before. insertEvent stamps each record with the current time in seconds and writes it as a
 * row of type "session_log". checkEventList and getEventList read every such row into LogPackage
 * objects and delete them all, then deliver the list through the LogCB callback or return it.
 * Public methods synchronize on the database object, and each private SQL helper also takes the
 * ReentrantLock around its single database call.
 */
package com.zenvivio.Log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LogDB {

    /**
     * Public methods return at once while this is false; the constructor sets it once the database
     * is open.
     */
    private boolean opened = false;
    private SQLiteDatabase database = null;
    /**
     * Receives the rows read by checkEventList; when it is null, checkEventList still deletes the
     * rows it read, so they are not delivered anywhere.
     */
    private LogCB callback = null;
    private Lock lock = null;

    /**
     * Only checkEventList calls onRead, and only with success true and a non-empty list.
     */
    public interface LogCB {
        void onRead(boolean success, List<LogPackage> list);
    }

    public LogDB(Context context) {

        // Opens the database, creating the table if the file is new.
        String dbPath = context.getFilesDir().toString() + "/zenvivio_session_log_20191030.db";

        // Whether the file exists must be checked before openOrCreateDatabase, which creates the
        // file; checked afterwards, the table would never be made on a fresh install.
        boolean tableFlag = true;
        File dbfile = new File(dbPath);
        if (dbfile.exists()) {
            tableFlag = false;
        }

        lock = new ReentrantLock();
        database = SQLiteDatabase.openOrCreateDatabase(dbPath, null);

        if (tableFlag) {
            createTable(database);
        }

        opened = true;
    }

    /**
     * Column order is relied on by the read loops, which use positions: 0 _id, 2 app_id, 3 cid, 4
     * connect_time, 5 error_code, 6 p2pType, 7 p2pMode, 8 pingTime, 9 spend_time, 10 timestamp, 11
     * speed_time. Inserting or reordering columns shifts every later field read.
     */
    private void createTable(SQLiteDatabase db) {

        String sql = "create table if not exists " +
                "zenvivio_session_table(_id integer primary key autoincrement," +
                "type text, " +
                "app_id text, " +
                "cid text, " +
                "connect_time int, " +
                "error_code int, " +
                "p2pType int, " +
                "p2pMode int, " +
                "pingTime int, " +
                "spend_time int, " +
                "timestamp dobule, " +
                "speed_time int)";

        // Any exception from execSQL is caught, so unlock is always reached and the lock cannot
        // stay held.
        lock.lock();
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
        lock.unlock();
    }

    private void deleteByType(SQLiteDatabase db, String type) {

        // Removes every row of that type, not just the rows a caller has read; the type is placed
        // inside double quotes in the statement text.
        String sql = "delete from zenvivio_session_table where type = \"" + type + "\"";

        lock.lock();
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
        lock.unlock();
    }

    private void insertRow(SQLiteDatabase db, String type, LogPackage pkg) {

        // Each put is wrapped on its own, so a failing field is skipped and the rest are still
        // written; with a null pkg, only type and pingTime would reach the row.
        ContentValues value = new ContentValues();

        try {value.put("type", type);} catch (Exception e) {};
        try {value.put("app_id", pkg.app_id);} catch (Exception e) {};
        try {value.put("cid", pkg.cid);} catch (Exception e) {};
        try {value.put("connect_time", pkg.connect_time);} catch (Exception e) {};
        try {value.put("error_code", pkg.error_code);} catch (Exception e) {};
        try {value.put("p2pType", pkg.p2pType);} catch (Exception e) {};
        try {value.put("p2pMode", pkg.p2pMode);} catch (Exception e) {};
        // The ping time is taken from PingTool when the row is written, not from the package; the
        // read loops put it back into ping_time.
        try {value.put("pingTime", PingTool.getInstance().getPingTime());} catch (Exception e) {};
        try {value.put("spend_time", pkg.spend_time);} catch (Exception e) {};
        try {value.put("timestamp", pkg.timestamp);} catch (Exception e) {};
        try {value.put("speed_time", pkg.speedTime);} catch (Exception e) {};

        lock.lock();
        try {
            // A failed insert is only printed, so that record is lost.
            db.insert("zenvivio_session_table", null, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        lock.unlock();
    }

    /**
     * Returns null when the query throws, and callers check for that; the lock covers only the
     * query call, not the later walk over the cursor.
     */
    private Cursor queryByType(SQLiteDatabase db, String type) {

        String selection = "type =\"" + type + "\"";

        lock.lock();

        Cursor cursor = null;
        try {
            cursor = db.query("zenvivio_session_table", null, selection, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        lock.unlock();

        return cursor;
    }

    /**
     * Dropping the table's entry in sqlite_sequence restarts the AUTOINCREMENT counter, so once
     * the table is emptied the next row gets _id 1 again.
     */
    private void resetSequence(SQLiteDatabase db) {

        String sql = "delete from sqlite_sequence where name = \"zenvivio_session_table\"";
        lock.lock();
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
        lock.unlock();
    }

    public void checkEventList() {

        if (!opened) {
            return;
        }

        // Holding the database monitor keeps insertEvent out until the read and delete are done,
        // so no row can be added between them and then deleted unread.
        synchronized (database) {
            List<LogPackage> list;
            Cursor cursor;
            list = new ArrayList<>();

            cursor = queryByType(database, "session_log");
            if (null == cursor) {
                return;
            }
            boolean first = true;

            try {
                first = cursor.moveToFirst();
            } catch (Exception e) {
                first = false;
            }

            // moveToFirst is false on an empty result, which skips straight to closing the cursor.
            if (first) {

                int seqId = 0;

                int row = cursor.getPosition();
                int count = cursor.getCount();

                int columnCount = cursor.getColumnCount();

                // moveToNext past the last row leaves the position equal to count, which ends the
                // loop: with 3 rows, positions 0, 1 and 2 are read, then 3 stops it.
                while (row < count) {

                    LogPackage pkg = new LogPackage();

                    try {
                        // Column 1 (type) is not read, since the query already limits rows to
                        // "session_log".
                        if (columnCount > 0) {
                            // After the loop this holds the _id of the last row read, which
                            // decides the sequence reset.
                            seqId = cursor.getInt(0);
                        }

                        if (columnCount > 2) {
                            pkg.app_id = cursor.getString(2);
                        }

                        if (columnCount > 3) {
                            pkg.cid = cursor.getString(3);
                        }

                        if (columnCount > 4) {
                            pkg.connect_time = cursor.getLong(4);
                        }

                        if (columnCount > 5) {
                            pkg.error_code = cursor.getInt(5);
                        }

                        if (columnCount > 6) {
                            pkg.p2pType = cursor.getInt(6);
                        }

                        if (columnCount > 7) {
                            pkg.p2pMode = cursor.getInt(7);
                        }

                        if (columnCount > 8) {
                            pkg.ping_time = cursor.getInt(8);
                        }

                        if (columnCount > 9) {
                            pkg.spend_time = cursor.getInt(9);
                        }

                        if (columnCount > 10) {
                            pkg.timestamp = cursor.getLong(10);
                        }

                        if (columnCount > 11) {
                            pkg.speedTime = cursor.getInt(11);
                        }

                        list.add(pkg);
                    } catch (IllegalStateException e) {
                        Log.e("LogDB", "mdberror " + e.getLocalizedMessage());
                    }

                    try {
                        cursor.moveToNext();
                        row = cursor.getPosition();

                    } catch (Exception e) {
                        break;
                    }
                }

                // Example: when the last row read has _id 10001, the counter is reset; 10000 or
                // lower leaves it alone.
                if (seqId > 10000) {
                    resetSequence(database);
                }

                // Rows are deleted before the callback runs, so a failing callback cannot get them
                // again.
                if (list.size() > 0) {
                    deleteByType(database, "session_log");
                    if (null != callback) {
                        callback.onRead(true, list);
                    }
                }

            }
            cursor.close();
        }
    }

    public void close() {
        // After this database is null and opened stays true.
        database.close();
        database = null;
    }

    /**
     * Drops stored session rows without reading them.
     */
    public void deleteEvent() {

        synchronized (database) {
            deleteByType(database, "session_log");
        }
    }

    /**
     * Same read and delete as checkEventList, but returns the rows instead of calling back.
     * Returns an empty list when nothing is stored.
     */
    public List<LogPackage> getEventList() {
        List<LogPackage> list;
        Cursor cursor;
        list = new ArrayList<>();
        if (!opened) {
            return list;
        }

        synchronized (database) {
        cursor = queryByType(database, "session_log");
        if (null == cursor) {
            return list;
        }
        boolean first = true;

        try {
            first = cursor.moveToFirst();
        } catch (Exception e) {
            first = false;
        }

        if (first) {

            int seqId = 0;

            int row = cursor.getPosition();
            int count = cursor.getCount();

            int columnCount = cursor.getColumnCount();

            while (row < count) {

                LogPackage pkg = new LogPackage();

                try {
                    if (columnCount > 0) {
                        seqId = cursor.getInt(0);
                    }

                    if (columnCount > 2) {
                        pkg.app_id = cursor.getString(2);
                    }

                    if (columnCount > 3) {
                        pkg.cid = cursor.getString(3);
                    }

                    if (columnCount > 4) {
                        pkg.connect_time = cursor.getLong(4);
                    }

                    if (columnCount > 5) {
                        pkg.error_code = cursor.getInt(5);
                    }

                    if (columnCount > 6) {
                        pkg.p2pType = cursor.getInt(6);
                    }

                    if (columnCount > 7) {
                        pkg.p2pMode = cursor.getInt(7);
                    }

                    if (columnCount > 8) {
                        pkg.ping_time = cursor.getInt(8);
                    }

                    if (columnCount > 9) {
                        pkg.spend_time = cursor.getInt(9);
                    }

                    if (columnCount > 10) {
                        pkg.timestamp = cursor.getLong(10);
                    }

                    if (columnCount > 11) {
                        pkg.speedTime = cursor.getInt(11);
                    }

                    list.add(pkg);
                } catch (IllegalStateException e) {
                    Log.e("LogDB", "mdberror " + e.getLocalizedMessage());
                }

                try {
                    cursor.moveToNext();
                    row = cursor.getPosition();

                } catch (Exception e) {
                    break;
                }
            }

            if (seqId > 10000) {
                resetSequence(database);
            }

            // Because the rows are deleted here, a second call with no inserts in between returns
            // an empty list.
            if (list.size() > 0) {
                deleteByType(database, "session_log");
            }

        }
        cursor.close();
        }
        return list;
    }

    public void insertEvent(LogPackage eventPkg) {

        if (!opened) {
            return;
        }

        synchronized (database) {
            // Overwrites the caller's timestamp with seconds since the epoch: 1234567 ms becomes
            // 1234.
            eventPkg.timestamp = System.currentTimeMillis() / 1000;
            insertRow(database, "session_log", eventPkg);
        }
    }

    public void setCB(LogCB c) {
        callback = c;
    }
}
