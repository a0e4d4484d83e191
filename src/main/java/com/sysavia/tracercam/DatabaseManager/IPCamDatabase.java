/*
 * Stores camera and recorder entries in a local SQLite database and loads them into two
 * caller-supplied lists of controllers. A nested SQLiteOpenHelper creates the camera table and a
 * Tracer settings table, and migrates older databases step by step up to version 9. The
 * constructor must run first, because it sets the static helper and the two static lists that the
 * other methods use; each call to it replaces them for all instances. Camera rows are loaded into
 * controllers in one pass, while add, update and remove calls write single rows. The Tracer table
 * is read and written as one row of settings through a Hashtable.
 */
package com.sysavia.tracercam.DatabaseManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.obnonor.lib.utils.LogUtil;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.NodeManager.IPCamController;
import com.sysavia.tracercam.NodeManager.NodeController;
import com.sysavia.tracercam.NodeManager.NodeSite;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class IPCamDatabase {
    /**
     * _id is the INTEGER PRIMARY KEY of both tables, so SQLite assigns it on insert; it is the id
     * addIPCam returns and the key that updateIPCam and the remove methods match.
     */
    public static final String _ID = "_id";

    public static final String NAME = "name";
    public static final String IP = "ip";
    public static final String MAC = "mac";
    public static final String PORT = "port";
    public static final String ACCOUNT = "account";
    public static final String PASSWORD = "password";
    public static final String IPCAM = "ipcam";
    public static final String PUSH = "push";
    public static final String STREAM = "stream";
    public static final String VIDEOSERVER = "videoserver";
    public static final String VIDEOSERVERCH = "videoserverch";
    public static final String MAPINDEX = "mapindex";
    public static final String SID = "sid";
    public static final String UID = "uid";
    public static final String SPLITMODE = "splitMode";
    /**
     * The reading and writing code also tries the lower-case form of this name when the mixed-case
     * column is not found in a cursor.
     */
    public static final String NVRCHRESORUATION = "NVRchResoluation";
    public static final String ZENVIVIO_P2P_UID = "Zenvivio_P2P_UID";

    /**
     * Raising this needs a matching case in onUpgrade, because the migration loop runs one step
     * per old version, from oldVersion up to one below this value. New columns must also go into
     * onCreate for fresh installs.
     */
    private static final int DATABASE_VERSION = 9;
    private static final String TABLE_NAME = "camera";

    private static final String DATABASE_NAME = "camera.db";
    //for Tracer
    public static final String SSID1 = "SSID_1";
    public static final String PASSWORD1 = "PASS_1";
    public static final String SSID2 = "SSID_2";
    public static final String PASSWORD2 = "PASS_2";
    public static final String SSID3 = "SSID_3";
    public static final String PASSWORD3 = "PASS_3";
    public static final String SSID4 = "SSID_4";
    public static final String PASSWORD4 = "PASS_4";
    public static final String SSID5 = "SSID_5";
    public static final String PASSWORD5 = "PASS_5";
    public static final String SSID6 = "SSID_6";
    public static final String PASSWORD6 = "PASS_6";
    public static final String SSID7 = "SSID_7";
    public static final String PASSWORD7 = "PASS_7";
    public static final String SSID8 = "SSID_8";
    public static final String PASSWORD8 = "PASS_8";
    public static final String SSID9 = "SSID_9";
    public static final String PASSWORD9 = "PASS_9";
    public static final String SSID10 = "SSID_10";
    public static final String PASSWORD10 = "PASS_10";
    public static final String APN = "APN";
    public static final String USER_4G = "USER_4G";
    public static final String PASSWORD_4G = "PASS_4G";
    public static final String AUTH = "AUTH";
    public static final String PIN_CODE = "PIN_CODE";


    /**
     * Second table, holding the Tracer settings as a single row with _id 1: server address, camera
     * name, ten SSID/password pairs, 4G settings and the P2P UID.
     */
    private static final String TABLE_NAME_TRACER = "Tracer";
    public static final String SERVER_IP = "ServerIP";
    public static final String SERVER_PORT = "ServerPort";
    public static final String CAM_NAME = "CamName";

    /**
     * Shared by all instances and replaced by each constructor call; the methods open a database
     * from it on every call.
     */
    private static DatabaseHelper mOpenHelper;

    private static final String TAG = "IPCamDatabase";
    /**
     * Caller-owned lists filled by initiateIPCamPool. Rows with the IPCAM flag go into the first
     * list and all others into the second.
     */
    private static ArrayList<IPCamController> mIPCamPoolList;
    private static ArrayList<DvrController> mDvrPoolList;

    /**
     * Columns read by initiateIPCamPool. Values are fetched by name through getColumnIndex, so the
     * order here need not match the table.
     */
    private static String[] strArrayColumn = new String[]{_ID,

            NAME,
            IP,
            PORT,
            ACCOUNT,
            PASSWORD,
            IPCAM,
            VIDEOSERVER,
            VIDEOSERVERCH,
            PUSH,
            MAC,
            STREAM,
            SPLITMODE,
            NVRCHRESORUATION,
            UID,
            SID,
            MAPINDEX,
    };

    /**
     * Projection for getTracerCamInfo, covering every Tracer column, including the one added by
     * the version 8 step.
     */
    private static String[] strArrayColumn_tracer = new String[]{_ID,

            SERVER_IP,
            SERVER_PORT,
            CAM_NAME,
            SSID1,
            PASSWORD1,

            SSID2,
            PASSWORD2,

            SSID3,
            PASSWORD3,

            SSID4,
            PASSWORD4,

            SSID5,
            PASSWORD5,

            SSID6,
            PASSWORD6,

            SSID7,
            PASSWORD7,

            SSID8,
            PASSWORD8,

            SSID9,
            PASSWORD9,

            SSID10,
            PASSWORD10,

            APN,
            USER_4G,
            PASSWORD_4G,
            AUTH,
            PIN_CODE,
            ZENVIVIO_P2P_UID,
    };

    /**
     * Opens camera.db at DATABASE_VERSION. The framework calls onCreate for a new file and
     * onUpgrade when the stored version is lower.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            LogUtil.e("DatabaseHelper.onCreate()");
            // Fresh installs get the full version-9 camera schema here directly, so the upgrade
            // steps never run for them.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY,"
                    + NAME + " TEXT,"
                    + IP + " TEXT,"
                    + PORT + " TEXT,"
                    + ACCOUNT + " TEXT,"
                    + PASSWORD + " TEXT,"
                    + IPCAM + " BOOLEAN,"
                    + PUSH + " INTEGER,"
                    + MAC + " TEXT,"
                    + STREAM + " INTEGER,"
                    + VIDEOSERVER + " BOOLEAN,"
                    + VIDEOSERVERCH + " INTEGER,"
                    + UID + " TEXT,"
                    + SID + " INTEGER,"
                    + MAPINDEX + " INTEGER,"
                    + SPLITMODE + " INTEGER,"
                    + NVRCHRESORUATION + " TEXT"
                    + ");");
            // Created with the P2P UID column already present, matching what the version 7 and
            // version 8 upgrade steps produce together.
            db.execSQL("CREATE TABLE " + TABLE_NAME_TRACER + " (" + _ID + " INTEGER PRIMARY KEY,"
                    + SERVER_IP + " TEXT,"
                    + SERVER_PORT + " TEXT,"
                    + CAM_NAME + " TEXT,"
                    + SSID1 + " TEXT,"
                    + PASSWORD1 + " TEXT,"
                    + SSID2 + " TEXT,"
                    + PASSWORD2 + " TEXT,"
                    + SSID3 + " TEXT,"
                    + PASSWORD3 + " TEXT,"
                    + SSID4 + " TEXT,"
                    + PASSWORD4 + " TEXT,"
                    + SSID5 + " TEXT,"
                    + PASSWORD5 + " TEXT,"
                    + SSID6 + " TEXT,"
                    + PASSWORD6 + " TEXT,"
                    + SSID7 + " TEXT,"
                    + PASSWORD7 + " TEXT,"
                    + SSID8 + " TEXT,"
                    + PASSWORD8 + " TEXT,"
                    + SSID9 + " TEXT,"
                    + PASSWORD9 + " TEXT,"
                    + SSID10 + " TEXT,"
                    + PASSWORD10 + " TEXT,"
                    + APN + " TEXT,"
                    + USER_4G + " TEXT,"
                    + PASSWORD_4G + " TEXT,"
                    + AUTH + " TEXT,"
                    + PIN_CODE + " TEXT,"
                    + ZENVIVIO_P2P_UID + " TEXT"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtil.w("Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");

            // Groups all migration steps in one transaction, which is committed only when
            // setTransactionSuccessful is reached below.
            db.beginTransaction();
            boolean transactionSuccessful = false;

            if (newVersion > oldVersion) {
                // Reads the current column names first, so each step can skip columns that already
                // exist. This lets a step rerun on a partly migrated table without a
                // duplicate-column error.
                Cursor old_cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
                String colName[] = old_cursor.getColumnNames();
                old_cursor.close();
                // Starts empty so that, when the Tracer table does not exist yet, the version 8
                // step sees no columns and adds its column to the table the version 7 step has
                // just created.
                String colName_tracer[] = new String[0];
                try {
                    Cursor old_cursor_tracer = db.query(TABLE_NAME_TRACER, null, null, null, null, null, null);
                    colName_tracer = old_cursor_tracer.getColumnNames();
                    old_cursor_tracer.close();
                } catch (SQLiteException e) {
                    // the Tracer table is only created by the version 7 step below
                }

                Log.e(TAG,"oldVersion "+oldVersion);
                List colList = Arrays.asList(colName);
                List colList_tracer = Arrays.asList(colName_tracer);

                // Runs every step from the stored version up to 8. Example: oldVersion 5 runs
                // cases 5, 6, 7 and 8. These add splitMode and NVRchResoluation, then uid, sid and
                // mapindex, then create the Tracer table, then add the P2P UID column. An
                // oldVersion of 8 runs only case 8. Versions with no case, such as 3 or 4, add
                // nothing, and the loop moves on.
                for (int i = oldVersion; i < DATABASE_VERSION; i++) {
                    switch (i) {
                        // Columns added by the step up from version 2. Each ALTER runs only if the
                        // column is absent from the list read before the loop.
                        case 2:
                            if (!colList.contains(PUSH))
                                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + PUSH + " INTEGER");
                            if (!colList.contains(MAC))
                                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + MAC + " TEXT");
                            if (!colList.contains(STREAM))
                                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + STREAM + " INTEGER");
                            if (!colList.contains(VIDEOSERVER))
                                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + VIDEOSERVER + " BOOLEAN");
                            if (!colList.contains(VIDEOSERVERCH))
                                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + VIDEOSERVERCH + " INTEGER");
                            transactionSuccessful = true;
                            break;
                        // Step up from version 5: adds the split mode and the NVRchResoluation
                        // columns.
                        case 5:
                            if(!colList.contains(SPLITMODE))
                                db.execSQL("ALTER TABLE "+TABLE_NAME + " ADD COLUMN "+SPLITMODE+" INTEGER");
                            if(!colList.contains(NVRCHRESORUATION))
                                db.execSQL("ALTER TABLE "+TABLE_NAME + " ADD COLUMN "+NVRCHRESORUATION+" TEXT");
                            transactionSuccessful = true;
                            break;
                        // Step up from version 6: adds the uid, sid and mapindex columns.
                        case 6:
                            if(!colList.contains(UID))
                                db.execSQL("ALTER TABLE "+TABLE_NAME + " ADD COLUMN "+UID+" TEXT");
                            if(!colList.contains(SID))
                                db.execSQL("ALTER TABLE "+TABLE_NAME + " ADD COLUMN "+SID+" INTEGER");
                            if(!colList.contains(MAPINDEX))
                                db.execSQL("ALTER TABLE "+TABLE_NAME + " ADD COLUMN "+MAPINDEX+" INTEGER");
                            transactionSuccessful = true;
                            break;
                        // Creates the Tracer table without the P2P UID column; case 8 adds that
                        // column in the same pass.
                        case 7:

                            db.execSQL("CREATE TABLE " + TABLE_NAME_TRACER + " (" + _ID + " INTEGER PRIMARY KEY,"
                                    + SERVER_IP + " TEXT,"
                                    + SERVER_PORT + " TEXT,"
                                    + CAM_NAME + " TEXT,"

                                    + SSID1 + " TEXT,"
                                    + PASSWORD1 + " TEXT,"

                                    + SSID2 + " TEXT,"
                                    + PASSWORD2 + " TEXT,"

                                    + SSID3 + " TEXT,"
                                    + PASSWORD3 + " TEXT,"

                                    + SSID4 + " TEXT,"
                                    + PASSWORD4 + " TEXT,"

                                    + SSID5 + " TEXT,"
                                    + PASSWORD5 + " TEXT,"

                                    + SSID6 + " TEXT,"
                                    + PASSWORD6 + " TEXT,"

                                    + SSID7 + " TEXT,"
                                    + PASSWORD7 + " TEXT,"

                                    + SSID8 + " TEXT,"
                                    + PASSWORD8 + " TEXT,"

                                    + SSID9 + " TEXT,"
                                    + PASSWORD9 + " TEXT,"

                                    + SSID10 + " TEXT,"
                                    + PASSWORD10 + " TEXT,"

                                    + APN + " TEXT,"
                                    + USER_4G + " TEXT,"
                                    + PASSWORD_4G + " TEXT,"
                                    + AUTH + " TEXT,"
                                    + PIN_CODE + " TEXT"
                                    + ");");

                            transactionSuccessful = true;
                            break;
                        case 8:
                            if (!colList_tracer.contains(ZENVIVIO_P2P_UID))
                                db.execSQL("ALTER TABLE " + TABLE_NAME_TRACER + " ADD COLUMN " + ZENVIVIO_P2P_UID + " TEXT");
                            transactionSuccessful = true;
                            break;
                    }
                }
                // Commits only when at least one case ran; otherwise endTransaction rolls the
                // block back.
                if (transactionSuccessful)
                    db.setTransactionSuccessful();
                db.endTransaction();
            } else  // downgrade
            {
                onCreate(db);
            }
        }
    }

    /**
     * Replaces the static helper and pool lists for every instance. The lists are kept by
     * reference, so initiateIPCamPool fills the caller's own objects.
     */
    public IPCamDatabase(Context context,ArrayList<IPCamController> ipcampoollist,ArrayList<DvrController> dvrpoollist){
        mOpenHelper = new DatabaseHelper(context);
        mIPCamPoolList = ipcampoollist;
        mDvrPoolList = dvrpoollist;
    }

    /**
     * Builds a NodeSite from each camera row and wraps it in an IPCamController or a
     * DvrController. It appends to the pool lists without clearing them first.
     */
    public void initiateIPCamPool(){

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Cursor cursor = db.query(TABLE_NAME, strArrayColumn, null, null, null, null, null);
        // On an empty table moveToFirst leaves the cursor after the last row, so the loop body is
        // skipped and nothing is added.
        cursor.moveToFirst();
        while(cursor.isAfterLast() == false){
            NodeSite node = new NodeSite();
            node.setId(cursor.getInt(cursor.getColumnIndex(_ID)));
            node.setName(cursor.getString(cursor.getColumnIndex(NAME)));
            node.setIp(cursor.getString(cursor.getColumnIndex(IP)));
            node.setPort(cursor.getString(cursor.getColumnIndex(PORT)));
            node.setAccount(cursor.getString(cursor.getColumnIndex(ACCOUNT)));
            node.setPassword(cursor.getString(cursor.getColumnIndex(PASSWORD)));
            node.setIpcam(cursor.getInt(cursor.getColumnIndex(IPCAM)));
            node.setPush(cursor.getInt(cursor.getColumnIndex(PUSH)));
            node.setMac(cursor.getString(cursor.getColumnIndex(MAC)));
            // Only a stored 1 counts as high quality; any other value gives false.
            node.setHighQuality(cursor.getInt(cursor.getColumnIndex(STREAM)) == 1 ? true : false);
            node.setVideoServer(cursor.getInt(cursor.getColumnIndex(VIDEOSERVER)));
            node.setVideoServerCH(cursor.getInt(cursor.getColumnIndex(VIDEOSERVERCH)));
            node.setUid(cursor.getString(cursor.getColumnIndex(UID)));
            node.setSid(cursor.getInt(cursor.getColumnIndex(SID)));
            node.setMapIndex(cursor.getInt(cursor.getColumnIndex(MAPINDEX)));
            node.setSplitMode(cursor.getInt(cursor.getColumnIndex(SPLITMODE)));
            // A result of -1 means the mixed-case name is not in the cursor. In that case the
            // value is read through the lower-case spelling of the column.
            if(cursor.getColumnIndex(NVRCHRESORUATION)==-1)
                node.setNVRchResoluation(cursor.getString(cursor.getColumnIndex(NVRCHRESORUATION.toLowerCase())));
            else
                node.setNVRchResoluation(cursor.getString(cursor.getColumnIndex(NVRCHRESORUATION)));

            // Starts a background lookup of the node's Base64 string. The string is set on this
            // same NodeSite later, after the controller below is already in its list.
            if (node.isIpcam()) {
                new getBase64(node).execute();
            }

            if (!node.isIpcam())
                mDvrPoolList.add(new DvrController(node));
            else
                mIPCamPoolList.add(new IPCamController(node));

            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        LogUtil.d("IPCamPoolList size: " + mIPCamPoolList.size());
        LogUtil.d("DvrPoolList size: " + mDvrPoolList.size());
    }

    /**
     * Inserts one camera row and returns its new _id. It returns -1 when the insert fails, because
     * SQLiteDatabase.insert reports failure as -1 and intValue keeps it.
     */
    public Integer addIPCam(NodeSite node) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Queried only so the spelling check for NVRchResoluation below can see the table's column
        // names; its rows are never read.
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
        ContentValues values = new ContentValues();
        values.put(NAME, node.getName());
        values.put(IP, node.getIp());
        values.put(PORT, node.getPort());
        values.put(ACCOUNT, node.getAccount());
        values.put(PASSWORD, node.getPassword());
        // Booleans go through ContentValues as SQLite integers 1 or 0, which initiateIPCamPool
        // reads back with getInt.
        values.put(IPCAM, node.isIpcam());
        values.put(MAC, node.getMac());
        // PUSH encodes three states: 1 when push is supported and video push is on, 0 when push is
        // supported but off, and -1 when the node cannot push at all.
        if (node.canPush()) {
            if (node.isPushVideoOn())
                values.put(PUSH, 1);
            else
                values.put(PUSH, 0);
        } else {
            values.put(PUSH, -1);
        }
        // STREAM stores the high-quality setting, which initiateIPCamPool turns back into a
        // boolean by comparing it with 1.
        values.put(STREAM, node.getHighQuality());
        values.put(VIDEOSERVER, node.isVideoServer());
        values.put(VIDEOSERVERCH, node.getVideoServerCH());
        values.put(UID, node.getUid());
        values.put(SID, Integer.valueOf(node.getSid()));
        values.put(MAPINDEX, Integer.valueOf(node.getMapIndex()));
        values.put(SPLITMODE, node.getSplitMode());
        // Writes to whichever spelling of the column the table has, matching the read side in
        // initiateIPCamPool.
        if(cursor.getColumnIndex(NVRCHRESORUATION)==-1)
            values.put(NVRCHRESORUATION.toLowerCase(), node.getNVRchResoluation());
        else
            values.put(NVRCHRESORUATION, node.getNVRchResoluation());
        Long lId = db.insert(TABLE_NAME, null, values);

        Integer id = lId.intValue();
        cursor.close();
        db.close();
        return id;
    }

    /**
     * Overwrites every camera column of the row whose _id equals id. It returns true only when a
     * row was changed, so an id with no row gives false.
     */
    public Boolean updateIPCam(Integer id, NodeSite node) {

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
        ContentValues values = new ContentValues();
        values.put(NAME, node.getName());
        values.put(IP, node.getIp());
        values.put(PORT, node.getPort());
        values.put(ACCOUNT, node.getAccount());
        values.put(PASSWORD, node.getPassword());
        values.put(IPCAM, node.isIpcam());
        values.put(MAC, node.getMac());

        if (node.canPush()) {
            if (node.isPushVideoOn()) {
                values.put(PUSH, 1);
            } else
                values.put(PUSH, 0);
        } else
            values.put(PUSH, -1);

        // Since id is an Integer, the WHERE clause is just _id followed by a plain number.
        String where = _ID + "=" + id.toString();

        values.put(STREAM, node.getHighQuality());
        values.put(VIDEOSERVER, node.isVideoServer());
        values.put(VIDEOSERVERCH, node.getVideoServerCH());
        values.put(UID, node.getUid());
        values.put(SID, Integer.valueOf(node.getSid()));
        values.put(MAPINDEX, Integer.valueOf(node.getMapIndex()));
        values.put(SPLITMODE, node.getSplitMode());
        if(cursor.getColumnIndex(NVRCHRESORUATION)==-1)
            values.put(NVRCHRESORUATION.toLowerCase(), node.getNVRchResoluation());
        else
            values.put(NVRCHRESORUATION, node.getNVRchResoluation());

        Integer flag = db.update(TABLE_NAME, values, where, null);
        cursor.close();
        db.close();
        if (flag > 0)
            return true;
        else
            return false;
    }

    /**
     * Deletes the row with this _id from the camera table and returns true when a row was removed.
     */
    public Boolean removeIPCam(Integer id)
    {
        String where = _ID + "=" + id.toString();
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int flag = db.delete(TABLE_NAME, where, null);
        db.close();
        if (flag > 0)
            return true;
        else
            return false;
    }

    /**
     * Identical to removeIPCam. Recorders and cameras share the one camera table and are told
     * apart only by the IPCAM flag, so both methods delete by _id from it.
     */
    public Boolean removeDvr(Integer id){
        String where = _ID + "=" + id.toString();
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int flag = db.delete(TABLE_NAME, where, null);
        db.close();
        if (flag > 0)
            return true;
        else
            return false;
    }

    /**
     * Drops both tables and recreates them empty through onCreate. This erases all cameras and
     * Tracer settings, while the stored version number stays as it is.
     */
    public void cleanHistoryTable() {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_TRACER);
        mOpenHelper.onCreate(db);
        db.close();
    }

    /**
     * Fetches the node's Base64 string off the main thread. It stores the string on the NodeSite
     * in onPostExecute, which AsyncTask runs on the main thread.
     */
    private class getBase64 extends AsyncTask<Void, Void, NodeSite> {
        /**
         * Carries the string from doInBackground to onPostExecute; the AsyncTask result itself is
         * always null.
         */
        String strBase64[] = {""};
        NodeSite mNodeSite;

        public getBase64(NodeSite node) {
            mNodeSite = node;
        }

        protected NodeSite doInBackground(Void[] params) {
            NodeController nodeController = new NodeController(mNodeSite);
            // Runs the controller's hasBase64Encode on the worker thread. mNodeSite is only read
            // here and is changed later, in onPostExecute.
            strBase64[0] = nodeController.hasBase64Encode();
            return null;
        }

        protected void onPostExecute(NodeSite node) {
            mNodeSite.setBase64String(strBase64[0]);
        }
    }

    /**
     * Copies the live camera.db file to a Log folder under the app's external files directory. It
     * returns false if any open, read or write fails.
     */
    public static boolean copyFile(Context context)
    {
        final int bufferSize = 8192;
        byte[] buffer = new byte[bufferSize];
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // The copy goes to the app's own folder, not to shared storage.
            String strDBFile = context.getExternalFilesDir("Log") + "/camera.db";
            File file = new File(strDBFile);
            // Creates the Log folder on the first copy; on later copies FileOutputStream simply
            // overwrites the existing file.
            if (!file.exists())
                file.getParentFile().mkdirs();
            inputStream = new FileInputStream(context.getDatabasePath(DATABASE_NAME));
            outputStream = new FileOutputStream(strDBFile);
            int count = 0;
            // read returns -1 at end of file, which stops the loop. Each pass writes exactly the
            // count bytes just read into the 8192-byte buffer.
            while ((count = inputStream.read(buffer)) > 0)
                outputStream.write(buffer, 0, count);
            // Closed here on success. The finally block closes them again, which covers the path
            // where an exception skips these lines.
            inputStream.close();
            outputStream.close();
        } catch(FileNotFoundException fe) {
            return false;
        } catch(IOException ie) {
            return false;
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }

        return true;
    }

    /**
     * Closes a stream, ignoring null and any IOException, so cleanup in a finally block cannot
     * replace the method's return value.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException e) {
        }
    }

    /**
     * Reads only the first Tracer row into a Hashtable. The table must hold a row, which
     * isTracerTableHasData reports.
     */
    public Hashtable<String, String> getTracerCamInfo(){

        Hashtable<String, String> hashtable = new Hashtable<String, String>();

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Cursor cursor = db.query(TABLE_NAME_TRACER, strArrayColumn_tracer, null, null, null, null, null);
        cursor.moveToFirst();

        // Keys are the column-name constants, so the same Hashtable can be passed back to
        // addTracerCamInfo or updateTracerCamInfo unchanged.
        hashtable.put(SERVER_IP, cursor.getString(cursor.getColumnIndex(SERVER_IP)));
        hashtable.put(SERVER_PORT, cursor.getString(cursor.getColumnIndex(SERVER_PORT)));
        hashtable.put(CAM_NAME, cursor.getString(cursor.getColumnIndex(CAM_NAME)));

        hashtable.put(SSID1, cursor.getString(cursor.getColumnIndex(SSID1)));
        hashtable.put(PASSWORD1, cursor.getString(cursor.getColumnIndex(PASSWORD1)));

        hashtable.put(SSID2, cursor.getString(cursor.getColumnIndex(SSID2)));
        hashtable.put(PASSWORD2, cursor.getString(cursor.getColumnIndex(PASSWORD2)));

        hashtable.put(SSID3, cursor.getString(cursor.getColumnIndex(SSID3)));
        hashtable.put(PASSWORD3, cursor.getString(cursor.getColumnIndex(PASSWORD3)));

        hashtable.put(SSID4, cursor.getString(cursor.getColumnIndex(SSID4)));
        hashtable.put(PASSWORD4, cursor.getString(cursor.getColumnIndex(PASSWORD4)));

        hashtable.put(SSID5, cursor.getString(cursor.getColumnIndex(SSID5)));
        hashtable.put(PASSWORD5, cursor.getString(cursor.getColumnIndex(PASSWORD5)));

        hashtable.put(SSID6, cursor.getString(cursor.getColumnIndex(SSID6)));
        hashtable.put(PASSWORD6, cursor.getString(cursor.getColumnIndex(PASSWORD6)));

        hashtable.put(SSID7, cursor.getString(cursor.getColumnIndex(SSID7)));
        hashtable.put(PASSWORD7, cursor.getString(cursor.getColumnIndex(PASSWORD7)));

        hashtable.put(SSID8, cursor.getString(cursor.getColumnIndex(SSID8)));
        hashtable.put(PASSWORD8, cursor.getString(cursor.getColumnIndex(PASSWORD8)));

        hashtable.put(SSID9, cursor.getString(cursor.getColumnIndex(SSID9)));
        hashtable.put(PASSWORD9, cursor.getString(cursor.getColumnIndex(PASSWORD9)));

        hashtable.put(SSID10, cursor.getString(cursor.getColumnIndex(SSID10)));
        hashtable.put(PASSWORD10, cursor.getString(cursor.getColumnIndex(PASSWORD10)));

        hashtable.put(APN, cursor.getString(cursor.getColumnIndex(APN)));
        hashtable.put(USER_4G, cursor.getString(cursor.getColumnIndex(USER_4G)));
        hashtable.put(PASSWORD_4G, cursor.getString(cursor.getColumnIndex(PASSWORD_4G)));
        hashtable.put(AUTH, cursor.getString(cursor.getColumnIndex(AUTH)));
        hashtable.put(PIN_CODE, cursor.getString(cursor.getColumnIndex(PIN_CODE)));
        // Hashtable rejects null values. A NULL P2P UID, as in rows written before that column
        // existed, is therefore stored as an empty string.
        if(cursor.getString(cursor.getColumnIndex(ZENVIVIO_P2P_UID))!=null){
            hashtable.put(ZENVIVIO_P2P_UID, cursor.getString(cursor.getColumnIndex(ZENVIVIO_P2P_UID)));
        }else {
            hashtable.put(ZENVIVIO_P2P_UID, "");
        }

        cursor.close();
        db.close();

        return  hashtable;
    }

    /**
     * Inserts a new Tracer row from the Hashtable, and keys missing from it become NULL columns.
     * On an empty table SQLite gives this first row _id 1, which is the row updateTracerCamInfo
     * targets.
     */
    public void addTracerCamInfo(Hashtable<String, String> hashtable){
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Cursor cursor = db.query(TABLE_NAME_TRACER, null, null, null, null, null, null);
        ContentValues values = new ContentValues();

        values.put(SERVER_IP, hashtable.get(SERVER_IP));
        values.put(SERVER_PORT, hashtable.get(SERVER_PORT));
        values.put(CAM_NAME, hashtable.get(CAM_NAME));

        values.put(SSID1, hashtable.get(SSID1));
        values.put(PASSWORD1, hashtable.get(PASSWORD1));

        values.put(SSID2, hashtable.get(SSID2));
        values.put(PASSWORD2, hashtable.get(PASSWORD2));

        values.put(SSID3, hashtable.get(SSID3));
        values.put(PASSWORD3, hashtable.get(PASSWORD3));

        values.put(SSID4, hashtable.get(SSID4));
        values.put(PASSWORD4, hashtable.get(PASSWORD4));

        values.put(SSID5, hashtable.get(SSID5));
        values.put(PASSWORD5, hashtable.get(PASSWORD5));

        values.put(SSID6, hashtable.get(SSID6));
        values.put(PASSWORD6, hashtable.get(PASSWORD6));

        values.put(SSID7, hashtable.get(SSID7));
        values.put(PASSWORD7, hashtable.get(PASSWORD7));

        values.put(SSID8, hashtable.get(SSID8));
        values.put(PASSWORD8, hashtable.get(PASSWORD8));

        values.put(SSID9, hashtable.get(SSID9));
        values.put(PASSWORD9, hashtable.get(PASSWORD9));

        values.put(SSID10, hashtable.get(SSID10));
        values.put(PASSWORD10, hashtable.get(PASSWORD10));

        values.put(APN, hashtable.get(APN));
        values.put(USER_4G, hashtable.get(USER_4G));
        values.put(PASSWORD_4G, hashtable.get(PASSWORD_4G));
        values.put(AUTH, hashtable.get(AUTH));
        values.put(PIN_CODE, hashtable.get(PIN_CODE));
        values.put(ZENVIVIO_P2P_UID, hashtable.get(ZENVIVIO_P2P_UID));

        db.insert(TABLE_NAME_TRACER, null, values);

        cursor.close();
        db.close();
    }

    /**
     * Rewrites every Tracer column of the row with _id 1 only. If no such row exists nothing
     * changes, so a row must first have been added by addTracerCamInfo.
     */
    public void updateTracerCamInfo(Hashtable<String, String> hashtable){
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Cursor cursor = db.query(TABLE_NAME_TRACER, null, null, null, null, null, null);
        ContentValues values = new ContentValues();

        values.put(SERVER_IP, hashtable.get(SERVER_IP));
        values.put(SERVER_PORT, hashtable.get(SERVER_PORT));
        values.put(CAM_NAME, hashtable.get(CAM_NAME));

        values.put(SSID1, hashtable.get(SSID1));
        values.put(PASSWORD1, hashtable.get(PASSWORD1));

        values.put(SSID2, hashtable.get(SSID2));
        values.put(PASSWORD2, hashtable.get(PASSWORD2));

        values.put(SSID3, hashtable.get(SSID3));
        values.put(PASSWORD3, hashtable.get(PASSWORD3));

        values.put(SSID4, hashtable.get(SSID4));
        values.put(PASSWORD4, hashtable.get(PASSWORD4));

        values.put(SSID5, hashtable.get(SSID5));
        values.put(PASSWORD5, hashtable.get(PASSWORD5));

        values.put(SSID6, hashtable.get(SSID6));
        values.put(PASSWORD6, hashtable.get(PASSWORD6));

        values.put(SSID7, hashtable.get(SSID7));
        values.put(PASSWORD7, hashtable.get(PASSWORD7));

        values.put(SSID8, hashtable.get(SSID8));
        values.put(PASSWORD8, hashtable.get(PASSWORD8));

        values.put(SSID9, hashtable.get(SSID9));
        values.put(PASSWORD9, hashtable.get(PASSWORD9));

        values.put(SSID10, hashtable.get(SSID10));
        values.put(PASSWORD10, hashtable.get(PASSWORD10));

        values.put(APN, hashtable.get(APN));
        values.put(USER_4G, hashtable.get(USER_4G));
        values.put(PASSWORD_4G, hashtable.get(PASSWORD_4G));
        values.put(AUTH, hashtable.get(AUTH));
        values.put(PIN_CODE, hashtable.get(PIN_CODE));
        values.put(ZENVIVIO_P2P_UID, hashtable.get(ZENVIVIO_P2P_UID));

        String strKey = _ID+"=1";

        db.update(TABLE_NAME_TRACER, values,strKey, null);
        cursor.close();
        db.close();
    }

    /**
     * Reports whether the Tracer table holds at least one row, which getTracerCamInfo needs before
     * it reads.
     */
    public boolean isTracerTableHasData(){

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Cursor cursor = db.query(TABLE_NAME_TRACER, null, null, null, null, null, null);

        if (cursor != null) {
            // The query returns a cursor even for an empty table, so the row count decides the
            // result.
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

}
