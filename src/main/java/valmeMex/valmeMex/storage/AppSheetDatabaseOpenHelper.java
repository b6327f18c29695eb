/*
 * Creates and migrates the SQLite database that holds asset mappings, notification subscriptions,
 * the single-row CurrentUrl table and the CachedFilesForTemplate list that OfflineCache reads and
 * writes. onCreate builds the whole current schema at once. onUpgrade picks its steps from the
 * SchemaVersion table when that table can be read, and otherwise from the framework's oldVersion
 * alone.
 */
package valmeMex.valmeMex.storage;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.util.Util;

public class AppSheetDatabaseOpenHelper extends SQLiteOpenHelper  {
    private static final String DB_NAME = "appsheet";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, passing the stored
     * number as oldVersion.
     */
    private static final int DB_VERSION = 5;

    private Context context;

    public AppSheetDatabaseOpenHelper(Context context){
        super(context, DB_NAME, null, DB_VERSION);

        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS assetmapping (id NVARCHAR(40) PRIMARY KEY, asseturl NVARCHAR(200))");
        db.execSQL("CREATE TABLE IF NOT EXISTS fileassetmapping (id NVARCHAR(40) PRIMARY KEY, fileuri NVARCHAR(200))");
        db.execSQL("CREATE TABLE IF NOT EXISTS AppsSubscribedForNotifications (id INTEGER PRIMARY KEY, galleryId NVARCHAR(40), subscribedAppId NVARCHAR(40))");
        // TemplateId is indexed below because OfflineCache loads rows ordered by it; NOCASE makes
        // comparisons on these columns ignore case.
        db.execSQL("CREATE TABLE CachedFilesForTemplate (Id INTEGER PRIMARY KEY AUTOINCREMENT, TemplateId TEXT COLLATE NOCASE, Url TEXT COLLATE NOCASE, MimeType text TEXT COLLATE NOCASE, FileName TEXT COLLATE NOCASE)");
        db.execSQL("CREATE INDEX TemplateNameIDX ON CachedFilesForTemplate (TemplateId)");
        db.execSQL("CREATE TABLE CurrentUrl (Url TEXT)");
        // Seeds the one CurrentUrl row; the upgrade path runs the same two statements for schema
        // versions below 2.
        db.execSQL("INSERT INTO CurrentUrl (Url) VALUES ('')");
        db.execSQL("DELETE FROM CachedFilesForTemplate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Long dbSchemaVersion = null;

        try {
            // longForQuery throws when SchemaVersion is missing or empty; the exception is
            // swallowed, so dbSchemaVersion stays null and the first branch runs.
            dbSchemaVersion = DatabaseUtils.longForQuery(db, "SELECT Version FROM SchemaVersion", null);
        }
        catch(Exception ignored) {}

        if(dbSchemaVersion == null) {
            if (oldVersion < newVersion) {
                Logger.logDebug(String.format("upgrading from database version %s to version %s", oldVersion, newVersion));

                if(oldVersion < 5){
                    db.execSQL("CREATE TABLE IF NOT EXISTS fileassetmapping (id NVARCHAR(40) PRIMARY KEY, fileuri NVARCHAR(200))");
                }
            }
        }
        else {
            // Same fileassetmapping step as the first branch, since databases below version 5 lack
            // that table however their schema is tracked.
            if(oldVersion < 5){
                db.execSQL("CREATE TABLE IF NOT EXISTS fileassetmapping (id NVARCHAR(40) PRIMARY KEY, fileuri NVARCHAR(200))");
            }

            if (dbSchemaVersion < 2) {
                db.execSQL("CREATE TABLE CurrentUrl (Url TEXT)");
                db.execSQL("INSERT INTO CurrentUrl (Url) VALUES ('')");
                dbSchemaVersion = 2L;
            }

            if (dbSchemaVersion < 3) {
                // Clearing the rows and then the files leaves no row pointing at a deleted file,
                // so OfflineCache will re-add and download every URL.
                db.execSQL("DELETE FROM CachedFilesForTemplate");

                // delete all files in cache
                File fileCacheDirectory = new File(OfflineCache.getOfflineCachePath(context));
                String[] fileNames = fileCacheDirectory.list();
                for(String fileName : fileNames){
                    Logger.logDebug("Deleting " + fileName);

                    // list() gives bare names, so each is joined to the cache path first; a failed
                    // delete returns false and is ignored.
                    File cachedFile = new File(Util.combinePaths(OfflineCache.getOfflineCachePath(context), fileName));
                    cachedFile.delete();
                }

                dbSchemaVersion = 3L;
            }
        }
    }
}
