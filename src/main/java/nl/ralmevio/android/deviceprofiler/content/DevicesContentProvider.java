/*
 * Exposes the device database through content URIs. A static UriMatcher maps each incoming URI to
 * a match code, and query, insert, bulkInsert, update and delete switch on that code to pick a
 * table or one of three hand-built SQL queries. Grouped and search reads are assembled as raw SQL
 * over the devices table, while writes go through the SQLiteDatabase helpers. Writes queue change
 * notifications through notifyChange, which drops duplicate URIs and delivers them only while no
 * applyBatch call is in progress, so a batch notifies each distinct URI once after it ends. The
 * fields are set in onCreate, which the framework runs before the other methods.
 */
package nl.ralmevio.android.deviceprofiler.content;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

/**
 * ContentProvider to offer access to the on device database
 */
public class DevicesContentProvider extends ContentProvider
{
    public static final int DATABASE_VERSION = 9;
    /**
     * Every path below is registered under this authority, and SuggestEntity builds its content
     * URI from it.
     */
    public static final String AUTHORITY = "nl.ralmevio.android.deviceprofiler.content";
    /**
     * Codes returned by sUriMatcher.match; only their distinctness matters, and NO_MATCH (-1)
     * falls through to each switch's default branch.
     */
    private static final int MATCH_DEVICE = 110;
    private static final int MATCH_DEVICES = 100;
    private static final int MATCH_DEVICE_GROUPS = 120;
    private static final int MATCH_DEVICE_GROUP = 121;
    private static final int MATCH_SEARCH = 130;
    private static final UriMatcher sUriMatcher;
    static
    {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // getPath() starts with "/", which is dropped because addURI takes the path relative to
        // the authority; for a path "/devices" this registers "devices" and "devices/#", where "#"
        // matches one numeric segment such as "devices/42".
        String devicePath = DeviceEntity.CONTENT_URI.getPath().substring(1);
        String deviceIdPath = DeviceEntity.CONTENT_URI.getPath().substring(1) + "/#";
        String groupPath = DeviceEntity.Group.CONTENT_URI.getPath()
                                                         .substring(1);
        String groupIdPath = DeviceEntity.Group.CONTENT_URI.getPath()
                                                           .substring(1) + "/#";

        sUriMatcher.addURI(AUTHORITY, devicePath, MATCH_DEVICES);
        sUriMatcher.addURI(AUTHORITY, deviceIdPath, MATCH_DEVICE);
        sUriMatcher.addURI(AUTHORITY, groupPath, MATCH_DEVICE_GROUPS);
        sUriMatcher.addURI(AUTHORITY, groupIdPath, MATCH_DEVICE_GROUP);
        // Only the bare suggestion path is registered, so the search text is expected in
        // selectionArgs and not as an extra path segment.
        sUriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, MATCH_SEARCH);
    }

    /**
     * The source of every database handle used by the methods below.
     */
    private DatabaseHelper mDbHelper;
    /**
     * Number of applyBatch calls in progress; while it is above zero, notifications stay in
     * mUriNotifyQueue.
     */
    private AtomicInteger isBatchRunning;
    /**
     * Pending notification URIs, kept free of duplicates by notifyChange and drained by
     * batchNotify.
     */
    private ConcurrentLinkedQueue<Uri> mUriNotifyQueue;

    @Override
    public boolean onCreate()
    {
        Timber.d("onCreate()");
        // The guard keeps the existing helper, counter and queue if onCreate runs again, so
        // pending notifications are not lost.
        if (mDbHelper == null)
        {
            mDbHelper = new DatabaseHelper(getContext());
            isBatchRunning = new AtomicInteger(0);
            mUriNotifyQueue = new ConcurrentLinkedQueue<Uri>();
        }
        return true;
    }

    @Override
    public String getType(final @NonNull Uri uri)
    {
        String type;
        // Only the devices directory URI has a MIME type; single-device, group and search URIs all
        // return null.
        switch (sUriMatcher.match(uri))
        {
            case MATCH_DEVICES:
                type = "vnd.android.cursor.dir/vnd.nl.ralmevio.android.deviceprofiler.content.device";
                break;
            default:
                type = null;
                Timber.w("There is not MIME type defined for URI %s", uri);
        }
        return type;
    }

    @Override
    public Cursor query(final @NonNull Uri uri,
                        final String[] projection,
                        final String selection,
                        final String[] selectionArgs,
                        final String sortOrder)
    {
        Cursor result = null;
        // Single-device URIs (MATCH_DEVICE) have no case here and reach default, so they yield a
        // null cursor.
        switch (sUriMatcher.match(uri))
        {
            case MATCH_DEVICES:
            {
                // The caller's projection, selection and sort order are passed through unchanged;
                // a null projection returns all columns.
                SQLiteDatabase database = mDbHelper.getWritableDatabase();
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables(DeviceEntity.TABLE);
                result = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                // Writes to devices notify DeviceEntity.CONTENT_URI, which is how a cursor
                // registered on the request URI learns to requery.
                result.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case MATCH_SEARCH:
            {
                result = buildSpecialSearchQuery(uri, projection, selection, selectionArgs, sortOrder);
                break;
            }
            case MATCH_DEVICE_GROUPS:
            {
                // Repeated parameters are all collected, so "?id=3&id=8" gives ["3", "8"], and no
                // id parameter gives an empty list. The caller's sortOrder is not passed on for
                // this case.
                List<String> values = uri.getQueryParameters("id");

                result = buildSpecialGroupQuery(projection, selection, selectionArgs, values);
                break;
            }
            case MATCH_DEVICE_GROUP:
            {
                // The last segment is the numeric id matched by "/#".
                String id = uri.getLastPathSegment();
                result = buildSpecialGroupIdQuery(projection, id, sortOrder);
                break;
            }
            default:
            {
                // An unmatched URI returns a null cursor rather than throwing.
                Timber.e("Unable to come to an action in the query uri: %s", uri);
            }
        }
        return result;
    }

    /**
     * Returns the stored suggestions that match the caller's selection; when none match, it builds
     * suggestions from device product names instead.
     */
    private Cursor buildSpecialSearchQuery(final @NonNull Uri uri,
                                           final String[] projection,
                                           final String selection,
                                           final String[] selectionArgs,
                                           final String order)
    {
        // The first selection argument is rewritten in place to a contains-pattern, for example
        // "gal" becomes "%gal%". The caller's array is changed as well. With no arguments the
        // pattern "%" matches every product name in the fallback, and the stored suggestions are
        // queried with the caller's own (empty) arguments.
        String[] sargs = selectionArgs;
        if (selectionArgs == null || selectionArgs.length == 0)
        {
            sargs = new String[]{"%"};
        }
        else
        {
            sargs[0] = "%" + sargs[0] + "%";
        }

        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(SuggestEntity.TABLE);
        // The caller's order is not applied to stored suggestions; they are sorted by the id
        // column, descending. The order only reaches the fallback query.
        Cursor c = builder.query(database, projection, selection, selectionArgs, null, null, DeviceEntity._ID + " DESC");

        // The fallback runs only when no stored suggestion row matched.
        if (c.getCount() == 0)
        {
            StringBuilder sql = new StringBuilder();
            // The fallback returns one row per distinct product name, with the smallest device id
            // of that name as _id. SCREEN_ICON is written into the SQL as a quoted literal, so
            // every row carries the same icon, and the device NAME becomes the query sent when the
            // suggestion is picked.
            sql.append(" \n")
               .append(" SELECT DISTINCT ")
               .append("MIN( ")
               .append(DeviceEntity._ID)
               .append(" ) AS ")
               .append(BaseColumns._ID)
               .append(", ")
               .append(DeviceEntity.PRODUCTNAME)
               .append(" AS ")
               .append(SearchManager.SUGGEST_COLUMN_TEXT_1)
               .append(", ")
               .append(DeviceEntity.MANUFACTURER)
               .append(" AS ")
               .append(SearchManager.SUGGEST_COLUMN_TEXT_2)
               .append(", ")
               .append("'")
               .append(SuggestEntity.SCREEN_ICON)
               .append("' AS ")
               .append(SearchManager.SUGGEST_COLUMN_ICON_1)
               .append(", ")
               .append(DeviceEntity.NAME)
               .append(" AS ")
               .append(SearchManager.SUGGEST_COLUMN_QUERY)
               .append(" \n")
               .append(" FROM  ")
               .append(DeviceEntity.TABLE)
               .append(" \n")
               .append(" WHERE  ")
               .append(DeviceEntity.PRODUCTNAME)
               .append(" \n")
               .append(" LIKE ?  ")
               .append("GROUP BY ")
               .append(DeviceEntity.PRODUCTNAME)
               .append(" ")
               .append(" \n");
            // The order string is appended raw after GROUP BY, so it must be valid SQL over the
            // output or source columns.
            if (order != null)
            {
                sql.append("ORDER BY ").append(order);
            }
            // LIMIT has to follow ORDER BY
            sql.append(" limit 50  \n");

            // The empty first cursor is closed before the variable is replaced, so it is not
            // leaked.
            c.close();
            // sargs binds the single "LIKE ?", so with the argument "gal" the fallback matches
            // product names containing "gal".
            c = database.rawQuery(sql.toString(), sargs);
        }
        // Both the stored and the fallback cursor are registered on the request URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    /**
     * Returns every device in the same group as the device with the given id, where a group shares
     * title, screen size and screen dpi. For example, if device 7 has no product name,
     * manufacturer "Acme", name "X1", screen size "normal" and dpi 240, then every device whose
     * title is "Acme X1" with that size and dpi is returned.
     */
    private Cursor buildSpecialGroupIdQuery(final String[] projection,
                                            final String id,
                                            final String sortOrder)
    {
        // A null projection expands to this fixed column list; _id and TITLE are always prepended
        // to whichever list is used.
        String[] projectionIds = projection;
        if (projectionIds == null)
        {
            projectionIds = new String[]{DeviceEntity.KEYBOARD,
                    DeviceEntity.KEYBOARDMODE,
                    DeviceEntity.ORIENTATION,
                    DeviceEntity.SCREENSIZE,
                    DeviceEntity.SCREENDPI,
                    DeviceEntity.CPUINFO,
                    DeviceEntity.HEIGHT,
                    DeviceEntity.WIDTH,
                    DeviceEntity.RELEASEVERSION,
                    DeviceEntity.SDKVERSION,
                    DeviceEntity.WORKINGMEMORY,
                    DeviceEntity.LASTUPDATE_TIME,
                    DeviceEntity.NAME,
                    DeviceEntity.WEBLINK,
                    DeviceEntity.MANUFACTURER,
                    DeviceEntity.CPUSET,
                    DeviceEntity.XDPI,
                    DeviceEntity.YDPI,
                    DeviceEntity.DPHEIGHT,
                    DeviceEntity.DPWIDTH,
                    DeviceEntity.PRODUCTNAME,
                    DeviceEntity.CREATED,
                    DeviceEntity.UPDATED};
        }

        // TITLE names the computed display title in the output, and the GROUP* aliases name the
        // key columns of the subquery.
        String title = "TITLE";
        String groupTitle = "GROUPTITLE";
        String groupSize = "GROUPSIZE";
        String groupDpi = "GROUPDPI";

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ")
           .append(" \n");
        sql.append(DeviceEntity._ID)
           .append(", ");
        // The title is PRODUCTNAME, or MANUFACTURER and NAME joined by a space when it is null.
        // For example, NULL, "Acme" and "X1" give "Acme X1".
        sql.append("CASE WHEN ")
           .append(DeviceEntity.PRODUCTNAME)
           .append(" IS NULL THEN ")
           .append("(")
           .append(DeviceEntity.MANUFACTURER)
           .append(" || ' ' || ")
           .append(DeviceEntity.NAME)
           .append(") ")
           .append("ELSE ")
           .append(DeviceEntity.PRODUCTNAME)
           .append(" END AS ")
           .append(title);
        for (String column : projectionIds)
        {
            sql.append(", ")
               .append(column);
        }
        // The subquery reduces the single row with the bound _id to its group key (title, size,
        // dpi); the GROUP BY leaves at most one key row to join against.
        sql.append("\n")
           .append("FROM ")
           .append(" \n")
           .append(DeviceEntity.TABLE)
           .append(" \n")
           .append("INNER JOIN ( \n")
           .append("SELECT CASE WHEN PRODUCTNAME IS NULL THEN (MANUFACURER || ' ' || NAME) ELSE PRODUCTNAME END ")
           .append(" AS ")
           .append(groupTitle)
           .append(", SCREENSIZE AS ")
           .append(groupSize)
           .append(", SCREENDPI AS ")
           .append(groupDpi)
           .append("\n")
           .append(" FROM devices\n WHERE _id = ? ")
           .append(" \n")
           .append(" GROUP BY ")
           .append(groupTitle)
           .append(", ")
           .append(groupSize)
           .append(", ")
           .append(groupDpi)
           .append(" ) ")
           .append(" \n");
        // Rows join only when all three values are equal; because "=" with NULL is never true, a
        // device whose size or dpi is NULL matches no rows, not even itself.
        sql.append("ON ")
           .append(" \n")
           .append(title)
           .append(" = ")
           .append(groupTitle)
           .append(" AND ")
           .append(DeviceEntity.SCREENSIZE)
           .append(" = ")
           .append(groupSize)
           .append(" AND ")
           .append(DeviceEntity.SCREENDPI)
           .append(" = ")
           .append(groupDpi)
           .append(" \n");
        // The sort order is appended raw; without one, SQLite returns the rows in no guaranteed
        // order.
        if (sortOrder != null)
        {
            sql.append("ORDER BY ")
               .append(sortOrder);
        }
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        // The id is bound to the only placeholder, the one in the subquery's WHERE clause.
        Cursor c = database.rawQuery(sql.toString(), new String[]{id});
        // Registered on the group URI, which every device write notifies, so group views requery
        // after any device change.
        c.setNotificationUri(getContext().getContentResolver(), DeviceEntity.Group.CONTENT_URI);

        return c;
    }

    /**
     * Returns one row per group of title, screen size and screen dpi, with a count of the devices
     * in it. Rows can be narrowed by the caller's selection and by a list of device ids. The
     * ordering is fixed and cannot be changed by the caller.
     */
    private Cursor buildSpecialGroupQuery(final String[] projection,
                                          final String selection,
                                          final String[] selectionArgs,
                                          final List<String> values)
    {
        Cursor cursor;
        String[] projectionIds = projection;
        if (projectionIds == null)
        {
            projectionIds = new String[]{DeviceEntity.KEYBOARD,
                    DeviceEntity.KEYBOARDMODE,
                    DeviceEntity.ORIENTATION,
                    DeviceEntity.SCREENSIZE,
                    DeviceEntity.SCREENDPI,
                    DeviceEntity.CPUINFO,
                    DeviceEntity.HEIGHT,
                    DeviceEntity.WIDTH,
                    DeviceEntity.RELEASEVERSION,
                    DeviceEntity.SDKVERSION,
                    DeviceEntity.WORKINGMEMORY,
                    DeviceEntity.LASTUPDATE_TIME,
                    DeviceEntity.NAME,
                    DeviceEntity.WEBLINK,
                    DeviceEntity.MANUFACTURER,
                    DeviceEntity.CPUSET,
                    DeviceEntity.XDPI,
                    DeviceEntity.YDPI,
                    DeviceEntity.DPHEIGHT,
                    DeviceEntity.DPWIDTH,
                    DeviceEntity.PRODUCTNAME,
                    DeviceEntity.CREATED,
                    DeviceEntity.UPDATED};
        }

        // Aliases for the computed title and the per-group device count in the output.
        String title = "TITLE";
        String count = "COUNT";

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ")
           .append(" \n");
        sql.append(DeviceEntity._ID)
           .append(", ");
        sql.append("CASE WHEN ")
           .append(DeviceEntity.PRODUCTNAME)
           .append(" IS NULL THEN ")
           .append("(")
           .append(DeviceEntity.MANUFACTURER)
           .append(" || ' ' || ")
           .append(DeviceEntity.NAME)
           .append(") ")
           .append("ELSE ")
           .append(DeviceEntity.PRODUCTNAME)
           .append(" END AS ")
           .append(title)
           .append(", ");
        sql.append("count(*) AS ")
           .append(count);
        // The projection columns are not aggregated, so SQLite fills them (and _id) from one row
        // of each group; per-device values such as NAME describe only one member of the group.
        for (String column : projectionIds)
        {
            sql.append(", ")
               .append(column);
        }
        // In SQLite, concatenation with NULL yields NULL, so a device is dropped when its product
        // name is null and either its manufacturer or its name is null too.
        sql.append("\n")
           .append("FROM ")
           .append(" \n")
           .append(DeviceEntity.TABLE)
           .append("\n")
           .append("WHERE ")
           .append(title)
           .append(" IS NOT NULL ")
           .append(" \n");
        // The selection is wrapped in parentheses so that an OR inside it cannot escape the
        // surrounding AND conditions.
        if (selection != null)
        {
            sql.append(" AND ( ")
               .append(selection)
               .append(") \n");
        }
        String[] queryArgs = selectionArgs;
        // With ids, the query adds "_id IN (...)" with one placeholder per id. Without ids, the
        // caller's arguments are used as they are and may be null.
        if (!values.isEmpty())
        {
            sql.append(" AND ( ")
               .append(DeviceEntity._ID)
               .append(" IN (");
            for (String id : values)
            {
                sql.append("?")
                   .append(", ");
            }
            // The loop leaves a trailing ", ". For ids 3 and 8 the text is "?, ?, ", which becomes
            // "?, ?" before the closing "))" is added.
            sql.delete(sql.length() - 2, sql.length())
               .append(")) ")
               .append(" \n");
            // The ids are bound after the arguments of the selection
            List<String> args = new ArrayList<>();
            // Placeholders are bound in the order they appear in the SQL. For the selection
            // "SDKVERSION > ?" with argument "15" and ids 3 and 8, the arguments are ["15", "3",
            // "8"].
            if (selectionArgs != null)
            {
                args.addAll(Arrays.asList(selectionArgs));
            }
            args.addAll(values);
            queryArgs = args.toArray(new String[args.size()]);
        }
        // Grouping matches the key used by buildSpecialGroupIdQuery, so a row here leads to the
        // same set of devices there. The title is sorted case-insensitively.
        sql.append("GROUP BY ")
           .append(" \n")
           .append(title)
           .append(",")
           .append(DeviceEntity.SCREENSIZE)
           .append(",")
           .append(DeviceEntity.SCREENDPI)
           .append(" \n")
           .append("ORDER BY ")
           .append(" \n")
           .append(title)
           .append(" COLLATE NOCASE");
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        cursor = database.rawQuery(sql.toString(), queryArgs);
        cursor.setNotificationUri(getContext().getContentResolver(), DeviceEntity.Group.CONTENT_URI);

        return cursor;
    }

    @Override
    public Uri insert(final @NonNull Uri uri, final ContentValues values)
    {
        Uri resultUri = null;
        String table;
        // Only the devices and search tables accept inserts; single-device and group URIs fall to
        // default and return null.
        switch (sUriMatcher.match(uri))
        {
            case MATCH_DEVICES:
                table = DeviceEntity.TABLE;
                break;
            case MATCH_SEARCH:
                table = SuggestEntity.TABLE;
                break;
            default:
                Timber.e("Unable to come to an action in the insert uri: %s", uri);
                return null;
        }
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        // replace performs INSERT OR REPLACE, so a row that conflicts on a unique key is replaced
        // rather than rejected; it returns the new row id.
        long id = database.replace(table, null, values);

        // A device insert also notifies the group URI, because group cursors are registered there
        // and not on the devices URI.
        if (DeviceEntity.TABLE.equals(table))
        {
            notifyChange(DeviceEntity.Group.CONTENT_URI);
            notifyChange(DeviceEntity.CONTENT_URI);
            resultUri = ContentUris.withAppendedId(DeviceEntity.CONTENT_URI, id);
        }
        else if (SuggestEntity.TABLE.equals(table))
        {
            notifyChange(SuggestEntity.CONTENT_URI);
            resultUri = ContentUris.withAppendedId(SuggestEntity.CONTENT_URI, id);
        }
        return resultUri;
    }

    @Override
    public int bulkInsert(final @NonNull Uri uri, final @NonNull ContentValues[] values)
    {
        Timber.d("BulkInsert %s", uri);
        String table;
        switch (sUriMatcher.match(uri))
        {
            case MATCH_DEVICES:
                table = DeviceEntity.TABLE;
                break;
            default:
                Timber.e("Unable to come to an action in the bulkInsert uri: %s", uri);
                return 0;
        }
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        // The transaction makes the bulk insert all-or-nothing.
        database.beginTransaction();
        int rowsInserted = 0;
        try
        {
            for (ContentValues contentValues : values)
            {
                long rowID = database.replace(table, null, contentValues);
                // A failed replace returns -1. The exception then skips setTransactionSuccessful,
                // so endTransaction rolls back every row inserted so far, nothing is notified, and
                // the exception reaches the caller.
                if (rowID <= 0)
                {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                else
                {
                    rowsInserted++;
                }
            }
            database.setTransactionSuccessful();
            // Notifications are sent once per bulk call rather than once per row.
            notifyChange(DeviceEntity.Group.CONTENT_URI);
            notifyChange(DeviceEntity.CONTENT_URI);
        }
        finally
        {
            database.endTransaction();
        }

        return rowsInserted;
    }

    @Override
    public int update(final @NonNull Uri uri,
                      final ContentValues values,
                      final String selection,
                      final String[] selectionArgs)
    {
        String where = selection;
        String[] args = selectionArgs;
        String table;
        int rowsUpdates;
        switch (sUriMatcher.match(uri))
        {
            case MATCH_DEVICES:
            {
                table = DeviceEntity.TABLE;
                break;
            }
            // The caller's selection and arguments are replaced by a match on the id in the URI,
            // so the update touches at most that one row.
            case MATCH_DEVICE:
            {
                table = DeviceEntity.TABLE;
                where = DeviceEntity._ID + " = ? ";
                args = new String[]{uri.getLastPathSegment()};
                break;
            }
            default:
                Timber.e("Unable to come to an action in the update uri: %s", uri);
                return 0;
        }
        rowsUpdates = mDbHelper.getWritableDatabase()
                               .update(table, values, where, args);
        // Both URIs are notified even when no row changed.
        notifyChange(DeviceEntity.Group.CONTENT_URI);
        notifyChange(DeviceEntity.CONTENT_URI);
        return rowsUpdates;
    }

    @Override
    public int delete(final @NonNull Uri uri, final String selection, final String[] selectionArgs)
    {
        String where = selection;
        String[] args = selectionArgs;
        String table;
        int rowsDeleted;
        switch (sUriMatcher.match(uri))
        {
            case MATCH_DEVICES:
            {
                table = DeviceEntity.TABLE;
                break;
            }
            case MATCH_DEVICE:
            {
                table = DeviceEntity.TABLE;
                where = DeviceEntity._ID + " = ? ";
                args = new String[]{uri.getLastPathSegment()};
                break;
            }
            // Suggestion deletes use the caller's selection; a null selection deletes every stored
            // suggestion.
            case MATCH_SEARCH:
            {
                table = SuggestEntity.TABLE;
                break;
            }
            default:
                Timber.e("Unable to come to an action in the delete uri: %s", uri);
                return 0;
        }
        rowsDeleted = mDbHelper.getWritableDatabase()
                               .delete(table, where, args);
        if (DeviceEntity.TABLE.equals(table))
        {
            notifyChange(DeviceEntity.Group.CONTENT_URI);
            notifyChange(DeviceEntity.CONTENT_URI);
        }
        else if (SuggestEntity.TABLE.equals(table))
        {
            notifyChange(SuggestEntity.CONTENT_URI);
        }
        return rowsDeleted;
    }

    @Override
    public @NonNull ContentProviderResult[] applyBatch(final @NonNull ArrayList<ContentProviderOperation> operations) throws OperationApplicationException
    {
        Timber.d("Execute batch of size %d", operations.size());
        ContentProviderResult[] result;
        // The counter is raised before any operation runs, so notifications from the insert,
        // update and delete calls made by super.applyBatch stay queued.
        isBatchRunning.incrementAndGet();

        try
        {
            // super.applyBatch runs each operation through this provider's own insert, update and
            // delete, bracketed by the helper's startTransaction and endTransaction.
            mDbHelper.startTransaction();
            result = super.applyBatch(operations);
        }
        finally
        {
            // The finally block lowers the counter even when an operation throws; otherwise the
            // counter would stay above zero and hold back all later notifications. batchNotify
            // then flushes the queue, also after a failure.
            mDbHelper.endTransaction();
            isBatchRunning.decrementAndGet();
            Timber.d("Finished batch");
            batchNotify();
        }

        return result;
    }

    private void notifyChange(final Uri uri)
    {
        // Duplicates are skipped, so 50 device inserts in one batch queue the devices and group
        // URIs only once each.
        if (!mUriNotifyQueue.contains(uri))
        {
            mUriNotifyQueue.add(uri);
        }
        // Outside a batch, the URI is delivered immediately.
        batchNotify();
    }

    private void batchNotify()
    {
        // Draining stops as soon as a batch starts, and the remaining URIs wait for that batch to
        // finish.
        while (isBatchRunning.get() == 0 && !mUriNotifyQueue.isEmpty())
        {
            Uri uri = mUriNotifyQueue.poll();
            // poll returns null if another thread emptied the queue between the isEmpty check and
            // this call.
            if (uri != null)
            {
                // A null observer means no observer is excluded from the notification.
                getContext().getContentResolver()
                            .notifyChange(uri, null);
            }
        }
    }
}
