/*
 * Opens the SQLite store holding the devices table and a SEARCH table of suggestion rows seeded
 * from SuggestEntity.SUGGESTIONS. Both first creation and any version increase rebuild the two
 * tables from scratch. startTransaction and endTransaction bracket a bulk write. Between them,
 * getWritableDatabase returns the same open database, so writers that fetch it through this helper
 * join that one transaction. endTransaction needs a prior startTransaction, since it uses the
 * stored database.
 */
package nl.ralmevio.android.deviceprofiler.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper
{

	/**
	 * Non-null only between startTransaction and endTransaction.
	 */
	private SQLiteDatabase bulkWritableDatabase;

	public DatabaseHelper(Context context)
	{
		// The database file is named after DeviceEntity.DEVICE, not TABLE; raising
		// DATABASE_VERSION triggers onUpgrade, which wipes all stored rows.
		super(context, DeviceEntity.DEVICE, null, DevicesContentProvider.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		database.execSQL(DeviceEntity.CREATE_STATEMENT);
		recreateAndFillSearchDatabase(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (oldVersion < newVersion)
		{
			/**
			 * The SIMPLEST way to migrate from one version to the next.
			 */
			try
			{
				db.execSQL(DeviceEntity.DESTROY_STATEMENT);
			}
			catch (SQLiteException e)
			{
				// fine, we where starting clean
			}
			db.execSQL(DeviceEntity.CREATE_STATEMENT);
			recreateAndFillSearchDatabase(db);
		}
	}

	private void recreateAndFillSearchDatabase(SQLiteDatabase db)
	{
		try
		{
			// The drop, the create and all inserts commit together; if any statement throws,
			// setTransactionSuccessful is skipped and endTransaction rolls everything back.
			db.beginTransaction();
			try
			{
				db.execSQL("DROP TABLE SEARCH;");
			}
			catch (SQLiteException e)
			{
				// fine, we where starting clean
			}
			db.execSQL("CREATE TABLE SEARCH( _id INTEGER PRIMARY KEY AUTOINCREMENT, suggest_text_1 TEXT, suggest_text_2 TEXT, suggest_icon_1 TEXT, suggest_intent_query TEXT)");
			// One array is reused for each row; execSQL binds its current values on each call.
			String[] args = new String[4];
			// SUGGESTIONS is read as flat groups of four (text 1, text 2, icon, intent query); a
			// length of 8 yields two rows, from indices 0–3 and 4–7, so the length must be a
			// multiple of four.
			for (int i = 0; i < SuggestEntity.SUGGESTIONS.length; i += 4)
			{
				args[0] = SuggestEntity.SUGGESTIONS[i];
				args[1] = SuggestEntity.SUGGESTIONS[i + 1];
				args[2] = SuggestEntity.SUGGESTIONS[i + 2];
				args[3] = SuggestEntity.SUGGESTIONS[i + 3];
				db.execSQL(
						"INSERT INTO  SEARCH ( suggest_text_1 , suggest_text_2 , suggest_icon_1, suggest_intent_query ) "+
								" VALUES ( ? , ? , ?, ? ) ", args);
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	public void startTransaction()
	{
		bulkWritableDatabase = super.getWritableDatabase();
		bulkWritableDatabase.beginTransaction();
	}

	public void endTransaction()
	{
		try
		{
			bulkWritableDatabase.setTransactionSuccessful();
		}
		finally
		{
			bulkWritableDatabase.endTransaction();
			bulkWritableDatabase = null;
		}
	}

	@Override
	public SQLiteDatabase getWritableDatabase()
	{
		// Outside a bulk transaction this falls back to the framework's normal writable database.
		return bulkWritableDatabase != null ? bulkWritableDatabase : super.getWritableDatabase();
	}

}
