/*
 * Defines the devices table's contract: column names, their SQLite types, the CREATE and DROP
 * statements built from them, and the content URI and MIME types for the device collection. Each
 * column pairs a name constant with a TYPE constant, and CREATE_STATEMENT joins the pairs in its
 * own order. Adding a column therefore means adding both constants and appending the pair to that
 * statement. DatabaseHelper runs CREATE_STATEMENT on creation and DESTROY_STATEMENT before
 * recreating the table on upgrade. Group supplies names for a grouped view under the same URI.
 */
package nl.ralmevio.android.deviceprofiler.content;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Implementing BaseColumns supplies the _ID constant, so the primary key column gets the _id name
 * that Android cursor adapters expect.
 */
public class DeviceEntity implements BaseColumns
{

	public static final String TABLE = "devices";
	public static final String DEVICE = "devicedescriptions";
	public static final String QUERY_ID = "id";
	public static final String NAME = "NAME";
	/**
	 * NOCASE collation makes comparisons and ORDER BY on NAME ignore ASCII letter case, so nexus
	 * and Nexus compare equal.
	 */
	static final String NAME_TYPE = "TEXT COLLATE NOCASE";
	public static final String MANUFACTURER = "MANUFACURER";
	static final String MANUFACTURER_TYPE = "TEXT";
	public static final String WEBLINK = "WEBLINK";
	static final String WEBLINK_TYPE = "TEXT";
	public static final String PRODUCTNAME = "PRODUCTNAME";
	static final String PRODUCTNAME_TYPE = "TEXT";
	public static final String KEYBOARD = "KEYBOARD";
	static final String KEYBOARD_TYPE = "TEXT";
	public static final String KEYBOARDMODE = "KEYBOARDMODE";
	static final String KEYBOARDMODE_TYPE = "TEXT";
	public static final String ORIENTATION = "ORIENTATION";
	static final String ORIENTATION_TYPE = "TEXT";
	public static final String SCREENSIZE = "SCREENSIZE";
	static final String SCREENSIZE_TYPE = "TEXT";
	public static final String SCREENDPI = "SCREENDPI";
	static final String SCREENDPI_TYPE = "TEXT";
	public static final String WIDTH = "WIDTH";
	static final String WIDTH_TYPE = "INTEGER";
	public static final String HEIGHT = "HEIGHT";
	static final String HEIGHT_TYPE = "INTEGER";
	public static final String RELEASEVERSION = "RELEASEVERSION";
	static final String RELEASEVERSION_TYPE = "TEXT";
	public static final String SDKVERSION = "SDKVERSION";
	static final String SDKVERSION_TYPE = "INTEGER";
	public static final String WORKINGMEMORY = "WORKINGMEMORY";
	static final String WORKINGMEMORY_TYPE = "INTEGER";
	public static final String CPUINFO = "CPUINFO";
	static final String CPUINFO_TYPE = "TEXT";
	public static final String CPUSET = "CPUSET";
	static final String CPUSET_TYPE = "TEXT";
	public static final String XDPI = "XDPI";
	static final String XDPI_TYPE = "INTEGER";
	public static final String YDPI = "YDPI";
	static final String YDPI_TYPE = "INTEGER";
	public static final String DPWIDTH = "DPWIDTH";
	static final String DPWIDTH_TYPE = "INTEGER";
	public static final String DPHEIGHT = "DPHEIGHT";
	static final String DPHEIGHT_TYPE = "INTEGER";
	public static final String CREATED = "CREATED";
	public static final String CREATED_TYPE = "INTEGER";
	public static final String LASTUPDATE_TIME = "LASTUPDATE_TIME";
	static final String LASTUPDATE_TIME_TYPE = "INTEGER";
	public static final String UPDATED = "UPDATED";
	public static final String UPDATED_TYPE = "INTEGER";
	public static final String IS_CURRENT_DEVICE = "IS_CURRENT_DEVICE";
	/**
	 * SQLite has no true BOOLEAN type; this declaration gets NUMERIC affinity, so values are
	 * stored as numbers such as 0 and 1.
	 */
	public static final String IS_CURRENT_DEVICE_TYPE = "BOOLEAN";
	public static final Uri CONTENT_URI = Uri
			.parse("content://nl.ralmevio.android.deviceprofiler.content/" + TABLE);
	/**
	 * The dir prefix labels a cursor over many rows and the item prefix a single row, following
	 * Android's MIME convention for content URIs.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nl.ralmevio.android.deviceprofiler.content.device";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nl.ralmevio.android.deviceprofiler.content.device";

	/**
	 * AUTOINCREMENT stops SQLite from reusing ids of deleted rows, because each new id exceeds the
	 * largest one ever assigned.
	 */
	static final String _ID_TYPE = "INTEGER PRIMARY KEY AUTOINCREMENT";

	/**
	 * Columns follow their own order, not the declaration order above: _ID comes first and HEIGHT
	 * precedes WIDTH. Each entry except the last ends with a comma, so a column appended after
	 * IS_CURRENT_DEVICE needs a comma added before it.
	 */
	static final String CREATE_STATEMENT = "CREATE TABLE " + TABLE
			+ "( "
			+ _ID + " " + _ID_TYPE + ", "
			+ KEYBOARD + " " + KEYBOARD_TYPE + ", "
			+ KEYBOARDMODE + " " + KEYBOARDMODE_TYPE + ", "
			+ ORIENTATION + " " + ORIENTATION_TYPE + ", "
			+ SCREENSIZE + " " + SCREENSIZE_TYPE + ", "
			+ SCREENDPI + " " + SCREENDPI_TYPE + ", "
			+ CPUINFO + " " + CPUINFO_TYPE + ", "
			+ HEIGHT + " " + HEIGHT_TYPE + ", "
			+ WIDTH + " " + WIDTH_TYPE + ", "
			+ RELEASEVERSION + " " + RELEASEVERSION_TYPE + ", "
			+ SDKVERSION + " " + SDKVERSION_TYPE + ", "
			+ WORKINGMEMORY + " " + WORKINGMEMORY_TYPE + ", "
			+ LASTUPDATE_TIME + " " + LASTUPDATE_TIME_TYPE + ", "
			+ NAME + " " + NAME_TYPE + ", "
			+ WEBLINK + " " + WEBLINK_TYPE + ", "
			+ MANUFACTURER + " " + MANUFACTURER_TYPE + ", "
			+ CPUSET + " " + CPUSET_TYPE + ", "
			+ XDPI + " " + XDPI_TYPE + ", "
			+ YDPI + " " + YDPI_TYPE + ", "
			+ DPHEIGHT + " " + DPHEIGHT_TYPE + ", "
			+ DPWIDTH + " " + DPWIDTH_TYPE + ", "
			+ CREATED + " " + CREATED_TYPE + ", "
			+ UPDATED + " " + UPDATED_TYPE + ", "
			+ PRODUCTNAME + " " + PRODUCTNAME_TYPE + ", "
			+ IS_CURRENT_DEVICE + " " + IS_CURRENT_DEVICE_TYPE
			+ ");";

	/**
	 * Without IF EXISTS this throws SQLiteException when the table is missing, which
	 * DatabaseHelper catches.
	 */
	static final String DESTROY_STATEMENT = "DROP TABLE " + TABLE + ";";

	/**
	 * Declares only column names and a URI, with no CREATE statement, so TITLE and COUNT name
	 * columns of a query result rather than of a stored table.
	 */
	public static class Group
	{
		public static final String GROUP = "devicegroups";
		public static final String TITLE = "TITLE";
		public static final String COUNT = "COUNT";
		/**
		 * Built once at class load as the devices URI with a trailing devicegroups path segment.
		 */
		public static final Uri CONTENT_URI = DeviceEntity.CONTENT_URI.buildUpon().appendPath(GROUP).build();
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nl.ralmevio.android.deviceprofiler.content.devicegroup";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nl.ralmevio.android.deviceprofiler.content.devicegroup";
	}
}
