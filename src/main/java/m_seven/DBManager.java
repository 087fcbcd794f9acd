package m_seven;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvinix.qihu.R;

/**
 * The game's saved data: a key/value store in the SQLite database named by
 * R.string.sqliteDB_Name. The database file is made by the first save.
 */
public class DBManager {

	private static final String TABLE = "game_data";
	private Context context;
	private String dbName;
	private SQLiteOpenHelper helper;

	public DBManager(Context context) {
		this.context = context;
		this.dbName = context.getString(R.string.sqliteDB_Name);
		this.helper = new SQLiteOpenHelper(context, dbName, null, 1) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (data_key TEXT PRIMARY KEY, data_value TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void insertData(String key, String value) {
		save(helper.getWritableDatabase(), key, value);
	}

	/**
	 * Saves keys[i] = values[i] for every key, all in one transaction.
	 */
	public void insertData(String[] keys, String[] values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (int i = 0; i < keys.length; i++) {
				save(db, keys[i], values[i]);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void save(SQLiteDatabase db, String key, String value) {
		ContentValues row = new ContentValues();
		row.put("data_key", key);
		row.put("data_value", value);
		db.insertWithOnConflict(TABLE, null, row, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Gives the saved value of key, or null when none is saved.
	 */
	public String readData(String key) {
		if (!isDBExist()) {
			return null;
		}
		Cursor c = helper.getReadableDatabase().query(TABLE, new String[] { "data_value" },
				"data_key = ?", new String[] { key }, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	public boolean isDBExist() {
		return context.getDatabasePath(dbName).exists();
	}

	public void closeDB() {
		helper.close();
	}
}
