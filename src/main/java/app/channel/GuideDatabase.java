/*
 * Keeps an Android SQLite store of channels and programme contents in two tables, Channel_Table
 * and Contents_Table, and converts between their rows and Channel and Content objects through
 * EpgConverter. Every public method opens its own database handle from the shared static helper
 * and closes it before returning, so no connection is held between calls. Reads go through
 * queryChannels or queryContents, which run a SQLiteQueryBuilder over a projection map and pass
 * the cursor to the mapper field; getChannels and getContents create that mapper first. Writes
 * insert one row at a time with replace-on-conflict, keyed by the unique UNIQUE_VALUE column, and
 * DbHelper drops and recreates both tables whenever the stored schema version differs.
 */
package app.channel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import app.epg.ChannelFilter;
import app.epg.ChannelLcnComparator;
import app.epg.EpgConverter;

import app.channel2.AppLogger;
import app.channel2.Channel;
import app.channel2.Content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GuideDatabase {
    public AppLogger logger;
    public EpgConverter mapper;
    /**
     * Channel_Table columns other than id and UNIQUE_VALUE; channelProjection exposes exactly
     * these plus those two, so a column added to the CREATE statement but not here is never read
     * back.
     */
    public static final String[] channelColumns = {"CHANNEL_Type", "CHANNEL_Name", "CHANNEL_Identifier", "CHANNEL_CRID", "CHANNEL_LCN", "CHANNEL_TIF_Id", "CHANNEL_LogoName", "ChannelONID", "ChannelLogoURL", "ChannelBannerLogoURL"};
    public static final String[] contentColumns = {"CONTENT_MAIN_TITLE", "CONTENT_TYPE", "CONTENT_LCN", "CONTENT_LIVE", "CONTENT_PARENTAL_CONTROL", "CONTENT_SUB", "CONTENT_AD", "CONTENT_SL", "CONTENT_GENRE", "CONTENT_START_TIME", "CONTENT_DURATION", "CONTENT_SERVICE_TITLE", "CONTENT_SECONDARY_TITLE", "CONTENT_MEDIUM_SYNOPSIS", "CONTENT_IMAGE_URL", "CONTENT_CHANNEL_BANNER", "CONTENT_TIF_ID", "CONTENT_SID", "CONTENT_CRID", "CONTENT_CHANNEL_CRID", "CONTENT_CONTENT_URL", "CONTENT_Template_URL"};
    /**
     * Static, so one helper is shared by every GuideDatabase; each constructor call replaces it
     * with a helper bound to the newest logger's context.
     */
    public static DbHelper helper;

    public GuideDatabase(AppLogger logger) {
        this.logger = logger;
        helper = new DbHelper(logger.appContext);
    }

    /**
     * Returns channels matching a raw SQL WHERE clause, or an empty list when none match or
     * anything throws, so callers never get null. CHANNEL_LCN is TEXT, so the SQL order is lexical
     * ("10" before "9"); the comparator sort afterwards sets the final order.
     */
    public List<Channel> getChannels(String channelSelection) {
        try {
            this.logger.log(Log.INFO, "REC_ACTION get OnNow app's channels from db(include OnNow channel itself)");
            // Must be set before queryChannels runs, because that method converts its cursor
            // through this field.
            this.mapper = new EpgConverter(this.logger);
            ChannelFilter filter = new ChannelFilter(this.logger);
            List<Channel> channels = this.queryChannels(null, channelSelection, null, "CHANNEL_LCN");
            // queryChannels returns null when its query failed, so a failed read and an empty
            // table are both reported as no channels.
            if (channels == null || channels.isEmpty()) {
                this.logger.log(Log.ERROR, "Database is not included any channel!");
                return new ArrayList<>();
            }
            channels.sort(new ChannelLcnComparator(filter));
            return channels;
        } catch (Exception e) {
            this.logger.logThrowable(Log.ERROR, "getChannelsFromDB error", e);
            return new ArrayList<>();
        }
    }

    public void deleteChannels(String selection) {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            // Removes the selected channel rows; a null selection removes all.
            db.delete("Channel_Table", selection, null);
            db.close();
        } catch (Exception e) {
            this.logger.logThrowable(Log.ERROR, "Delete channel crash", e);
        }
    }

    /**
     * Unlike deleteChannels, nothing is caught here, so a failure to open or delete reaches the
     * caller.
     */
    public void deleteContents(String where) {
        this.logger.log(Log.DEBUG, "Starting the method");
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("Contents_Table", where, null);
        db.close();
    }

    /**
     * Maps each exposed name to itself, so the builder adds no aliases; with the null projection
     * passed by the query methods, the result holds every value of this map, in HashMap iteration
     * order rather than array order.
     */
    public HashMap<String, String> channelProjection() {
        HashMap<String, String> projectionMap = new HashMap<>();
        projectionMap.put("id", "id");
        projectionMap.put("UNIQUE_VALUE", "UNIQUE_VALUE");
        for (String value : channelColumns) {
            projectionMap.put(value, value);
        }
        return projectionMap;
    }
    public HashMap<String, String> contentProjection() {
        HashMap<String, String> projectionMap = new HashMap<>();
        projectionMap.put("id", "id");
        projectionMap.put("UNIQUE_VALUE", "UNIQUE_VALUE");
        for (String value : contentColumns) {
            projectionMap.put(value, value);
        }
        return projectionMap;
    }

    /**
     * Returns contents ordered by id, which follows insertion order; unlike getChannels, a failure
     * yields null rather than an empty list.
     */
    public List<Content> getContents(String channelSelection) {
        try {
            this.logger.log(Log.DEBUG, "Starting the method");
            this.mapper = new EpgConverter(this.logger);
            return this.queryContents(null, channelSelection, null, "id");
        } catch (Exception e) {
            this.logger.log(Log.DEBUG, String.format("done! , Error , message:%s", e.getMessage()));
            return null;
        }
    }

    /**
     * UNIQUE_VALUE is NOT NULL without a default, so each row must carry it; a row whose
     * UNIQUE_VALUE already exists replaces the stored row, which then gets a fresh id unless the
     * values set one.
     */
    public void insertChannel(ContentValues row) {
        // The try-with-resources closes the handle even when the insert throws.
        try (SQLiteDatabase db = helper.getWritableDatabase()) {
            this.logger.log(Log.DEBUG, "Starting the method");
            // 5 = SQLiteDatabase.CONFLICT_REPLACE
            db.insertWithOnConflict("Channel_Table", null, row, 5);
        } catch (Exception e) {
            this.logger.log(Log.DEBUG, String.format("done! , Error insertChannelToDatabase , message:%s", e.getMessage()));
        }

    }

    public void insertContent(ContentValues row) {
        // Opening sits outside the try, so a failure to open propagates to the caller; the finally
        // closes the handle after every insert attempt.
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            this.logger.log(Log.DEBUG, "Starting the method");
            db.insertWithOnConflict("Contents_Table", null, row, 5);
        } catch (Exception e) {
            this.logger.log(Log.DEBUG, String.format("done! , Error getContentValues , message:%s", e.getMessage()));
        } finally {
            db.close();
        }

    }

    /**
     * Each item goes through insertContent, which opens and closes the database once per row; a
     * null list does nothing, and the first exception ends the loop while rows already written
     * stay stored.
     */
    public void insertContents(List<Content> onNowContents) {
        try {
            this.logger.log(Log.DEBUG, "Starting the method");
            if (onNowContents == null) {
                return;
            }
            EpgConverter converter = new EpgConverter(this.logger);

            for (Content onNowContent : onNowContents) {
                ContentValues contentValues = converter.contentToValues(onNowContent);
                insertContent(contentValues);
            }
        } catch (Exception e) {
            this.logger.log(Log.DEBUG, String.format("done! , Error Database content insert error , message:%s", e.getMessage()));
        }

    }

    /**
     * Runs selection and sortOrder against Channel_Table and returns the converted list, or null
     * if any step throws, including when mapper has not yet been set by getChannels or
     * getContents.
     */
    public List<Channel> queryChannels(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;
        List<Channel> allChannels = null;
        try {
            this.logger.log(Log.DEBUG, "Starting the method");
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            HashMap<String, String> fieldMapper = this.channelProjection();
            queryBuilder.setTables("Channel_Table");
            queryBuilder.setProjectionMap(fieldMapper);
            cursor = queryBuilder.query(db, null, selection, null, null, null, sortOrder);
            allChannels = this.mapper.cursorToChannels(cursor);
        } catch (Exception e) {
            this.logger.log(Log.DEBUG, String.format("done! , Error , message:%s", e.getMessage()));
        } finally {
        // The cursor and handle are closed on both success and failure; on success the mapper has
        // already consumed the cursor by this point.
        if (cursor != null) {
            cursor.close();
        }
        db.close();
    }
        return allChannels;
    }

    /**
     * Same flow as queryChannels over Contents_Table, returning null on any failure so getContents
     * passes that null on.
     */
    public List<Content> queryContents(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;
        List<Content> allContents = null;
        try {
            this.logger.log(Log.DEBUG, "Starting the method");
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            HashMap<String, String> fieldMapper = this.contentProjection();
            queryBuilder.setTables("Contents_Table");
            queryBuilder.setProjectionMap(fieldMapper);
            cursor = queryBuilder.query(db, null, selection, null, null, null, sortOrder);
            allContents = this.mapper.cursorToContents(cursor);
        } catch (Exception e) {
            this.logger.log(Log.DEBUG, String.format("done! , Error , message:%s", e.getMessage()));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return allContents;
    }

    /**
     * Opens FeedReader.db at schema version 5; SQLiteOpenHelper calls onCreate for a new file and
     * onUpgrade or onDowngrade when the stored version differs from it.
     */
    public class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context) {
            super(context, "FeedReader.db", null, 5);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A SQLException here is only logged, so the helper still opens and later reads or
            // writes against the missing tables throw.
            try {
                // Every data column is TEXT NOT NULL DEFAULT 'N/A', so a value left out of
                // ContentValues reads back as N/A rather than null.
                db.execSQL("CREATE TABLE Contents_Table( `id` INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE, 'UNIQUE_VALUE' TEXT NOT NULL UNIQUE,  'CONTENT_MAIN_TITLE' TEXT NOT NULL DEFAULT 'N/A',  'CONTENT_TYPE' TEXT NOT NULL DEFAULT 'N/A',  'CONTENT_LCN' TEXT NOT NULL DEFAULT 'N/A',  'CONTENT_LIVE' TEXT NOT NULL DEFAULT 'N/A',  'CONTENT_PARENTAL_CONTROL' TEXT NOT NULL DEFAULT 'N/A',  'CONTENT_SUB' TEXT NOT NULL DEFAULT 'N/A',  'CONTENT_AD' TEXT NOT NULL DEFAULT 'N/A',  'CONTENT_SL' TEXT NOT NULL DEFAULT 'N/A',  'CONTENT_GENRE' TEXT NOT NULL DEFAULT 'N/A',  'CONTENT_START_TIME' TEXT NOT NULL DEFAULT 'N/A',  'CONTENT_DURATION' TEXT NOT NULL DEFAULT 'N/A',  'CONTENT_SERVICE_TITLE' TEXT NOT NULL DEFAULT 'N/A',  'CONTENT_SECONDARY_TITLE' TEXT NOT NULL DEFAULT 'N/A',  'CONTENT_MEDIUM_SYNOPSIS' TEXT NOT NULL DEFAULT 'N/A',  'CONTENT_IMAGE_URL' TEXT NOT NULL DEFAULT 'N/A',  'CONTENT_CHANNEL_BANNER' TEXT NOT NULL DEFAULT 'N/A',  'CONTENT_TIF_ID' TEXT NOT NULL DEFAULT 'N/A',  'CONTENT_SID' TEXT NOT NULL DEFAULT 'N/A',  'CONTENT_CRID' TEXT NOT NULL DEFAULT 'N/A',  'CONTENT_CHANNEL_CRID' TEXT NOT NULL DEFAULT 'N/A',  'CONTENT_CONTENT_URL' TEXT NOT NULL DEFAULT 'N/A',  'CONTENT_Template_URL' TEXT NOT NULL DEFAULT 'N/A'); ");
                db.execSQL("CREATE TABLE Channel_Table( `id` INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE, 'UNIQUE_VALUE' TEXT NOT NULL UNIQUE,  'CHANNEL_Type' TEXT NOT NULL DEFAULT 'N/A',  'CHANNEL_Name' TEXT NOT NULL DEFAULT 'N/A',  'CHANNEL_Identifier' TEXT NOT NULL DEFAULT 'N/A',  'CHANNEL_CRID' TEXT NOT NULL DEFAULT 'N/A',  'CHANNEL_LCN' TEXT NOT NULL DEFAULT 'N/A',  'CHANNEL_TIF_Id' TEXT NOT NULL DEFAULT 'N/A',  'ChannelONID' TEXT NOT NULL DEFAULT 'N/A',  'ChannelLogoURL' TEXT NOT NULL DEFAULT 'N/A',  'ChannelBannerLogoURL' TEXT NOT NULL DEFAULT 'N/A',  'CHANNEL_LogoName' TEXT NOT NULL DEFAULT 'N/A'); ");
            } catch (SQLException e) {
                GuideDatabase.this.logger.log(Log.ERROR, String.format("Error Create db, message: %s", e.getMessage()));
                GuideDatabase.this.logger.log(Log.DEBUG, String.format("done! , Error, Creating DB, message:%s", e.getMessage()));
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any upgrade discards all stored channels and contents; onCreate then rebuilds both
            // tables empty.
            db.execSQL("DROP TABLE IF EXISTS Channel_Table");
            db.execSQL("DROP TABLE IF EXISTS Contents_Table");
            this.onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Same rebuild for a higher stored version, which SQLiteOpenHelper would otherwise
            // reject by throwing.
            db.execSQL("DROP TABLE IF EXISTS Channel_Table");
            db.execSQL("DROP TABLE IF EXISTS Contents_Table");
            this.onCreate(db);
        }
    }
}
