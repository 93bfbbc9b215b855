/*
 * Keeps each named record store as its own table in a single SQLite file, rms.db, in the
 * activity's files directory, with an rms table that lists the store names. The constructor,
 * reached through open, makes sure the rms table exists and then opens or creates the store's
 * table. Records are rows with an integer primary key id and a binary value. Record methods throw
 * once close has cleared the database. Checked failures leave as unchecked throws through
 * sneakyThrow.
 */
package javax.microedition.rms;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import javax.microedition.midlet.MIDlet;

public final class RecordStore {

	/**
	 * Static and shared by all stores; reset by initBasePath on every open and delete.
	 */
	private static String basePath = null;

	private SQLiteDatabase database = null;
	private String tableName = null;

	/**
	 * A null or empty name throws before any database is opened.
	 */
	private RecordStore(String name, boolean create) {
		try {
			if (name == null || name.length() <= 0)
				throw new Exception();
			RecordStore.initBasePath();
			database = SQLiteDatabase.openOrCreateDatabase(basePath + "/"
					+ "rms.db", null);
			// The quoted form is used in SQL, while the rms table stores the raw name.
			tableName = quoteName(name);
			// a failing query means the table does not exist yet
			try {
				database.rawQuery("SELECT * FROM rms", null);
			} catch (Exception ex) {
				database.execSQL("CREATE TABLE rms (name TEXT)");
			}
			// The same probe for the store's own table: if it is missing and create is false,
			// opening fails; otherwise the table is created and the name is registered in rms.
			try {
				database.rawQuery("SELECT * FROM " + tableName, null);
			} catch (Exception ex) {
				if (!create)
					throw new Exception();
				database.execSQL("CREATE TABLE " + tableName
						+ " (id INTEGER PRIMARY KEY,value COLLATE BINARY)");
				database.execSQL("INSERT INTO rms(name) VALUES(?)",
						new Object[] { name });

			}
		} catch (Exception ex) {
			throw sneakyThrow(ex);
		}
	}

	public static RecordStore open(String name, boolean create) {
		return new RecordStore(name, create);
	}

	/**
	 * Drops the store's table and then removes its name from rms; any failure becomes a new
	 * Exception thrown unchecked, and the database handle is closed either way.
	 */
	public static void delete(String name) {
		RecordStore.initBasePath();
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openOrCreateDatabase(basePath + "/" + "rms.db",
					null);
			try {
				db.execSQL("DROP TABLE " + quoteName(name));
				db.execSQL("DELETE FROM rms WHERE name=?",
						new Object[] { name });
			} catch (Exception ex) {
				throw new Exception();
			}
		} catch (Exception ex) {
			throw sneakyThrow(new Exception());
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * mkdir creates only the last directory level if the files directory is missing.
	 */
	private static void initBasePath() {
		basePath = MIDlet.getActivity().getFilesDir().getPath();
		File file = new File(basePath);
		if (!file.exists())
			file.mkdir();
	}

	// Quotes a record store name for use as an SQL identifier.
	private static String quoteName(String name) {
		// Doubles embedded quotes, for example a"b becomes "a""b".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Returns -1 without inserting when size is zero or negative; when size differs from
	 * data.length only the first size bytes are stored, and a size above the array length makes
	 * the copy throw.
	 */
	public final int addRecord(byte[] data, int size) {
		int id = -1;
		try {
			if (database == null)
				throw new Exception();
			if (size > 0) {
				byte[] recData = data;
				if (size != data.length) {
					recData = new byte[size];
					for (int i = 0; i < size; ++i) {
						recData[i] = data[i + 0];
					}
				}
				ContentValues values = new ContentValues();
				values.put("value", recData);
				Cursor cursor = null;
				try {
					database.insert(tableName, null, values);
					// The new id is read as the id of the last row that the full-table query
					// returns.
					cursor = database.rawQuery("SELECT * FROM " + tableName,
							null);
					try {
						if (cursor.moveToLast()) {
							id = cursor.getInt(cursor.getColumnIndex("id"));
						} else {
							throw new Exception();
						}
					} catch (Exception ex) {
						throw new Exception();
					} finally {
						if (cursor != null)
							cursor.close();
					}
				} catch (Exception ex) {
					throw new Exception();
				} finally {
					if (cursor != null)
						cursor.close();
				}
			}
		} catch (Exception ex) {
			throw sneakyThrow(ex);
		}
		return id;
	}

	/**
	 * Safe to call twice; after it, each record method throws.
	 */
	public final void close() {
		if (database != null) {
			database.close();
			database = null;
		}
	}

	/**
	 * Ids of zero or below throw, while an id with no row returns null.
	 */
	public final byte[] getRecord(int numRecord) {
		Cursor cursor = null;
		byte[] value = null;
		try {
			if (database == null)
				throw new Exception();
			if (numRecord <= 0)
				throw new Exception();
			try {
				cursor = database.rawQuery("SELECT * FROM " + tableName
						+ " WHERE id=" + numRecord, null);
				try {
					if (cursor.moveToFirst())
						value = cursor.getBlob(cursor.getColumnIndex("value"));
				} catch (Exception ex) {
					throw new Exception();
				}
			} catch (Exception ex) {
				throw new Exception();
			} finally {
				if (cursor != null)
					cursor.close();
			}
		} catch (Exception ex) {
			throw sneakyThrow(ex);
		}
		return value;
	}

	/**
	 * The enumerator queries the store on each call, so it sees records added later.
	 */
	public final RecordEnumeration enumerateRecords() {
		return new RecordEnumerator(this);
	}

	/**
	 * Null data or a length of zero or below returns silently; otherwise the whole array replaces
	 * the value of the row whose id is 1, and enterLength only gates the call.
	 */
	public final void setRecord(byte[] data, int enterLength) {
		try {
			if (database == null)
				throw new Exception();
			if (data == null || enterLength <= 0)
				return;
			ContentValues values = new ContentValues();
			values.put("value", data);
			database.update(tableName, values, "id=" + 1, null);
		} catch (Exception ex) {
			throw sneakyThrow(ex);
		}
	}

	/**
	 * An empty table yields 1; a last row with id 5 yields 6.
	 */
	public final int getNextRecordId() {
		Cursor cursor = null;
		int nextId = 1;
		try {
			if (database == null)
				throw new Exception();
			try {
				cursor = database
						.rawQuery("SELECT * FROM " + tableName, null);
				try {
					if (cursor.moveToLast()) {
						// one past the "id" of the last row
						nextId = cursor.getInt(cursor.getColumnIndex("id")) + 1;
					} else {
						if (cursor != null) {
							cursor.close();
							cursor = null;
						}
					}
				} catch (Exception ex) {
					throw new Exception();
				} finally {
					if (cursor != null)
						cursor.close();
				}
			} catch (Exception ex) {
				throw new Exception();
			} finally {
				if (cursor != null)
					cursor.close();
			}
		} catch (Exception ex) {
			throw sneakyThrow(ex);
		}
		return nextId;
	}

	/**
	 * Counts rows through the cursor of a full-table query.
	 */
	public final int getNumRecords() {
		int numId = 0;
		Cursor cursor = null;
		try {
			if (database == null)
				throw new Exception();
			try {
				cursor = database
						.rawQuery("SELECT * FROM " + tableName, null);
				numId = cursor.getCount();
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			} catch (Exception ex) {
				throw new Exception();
			} finally {
				if (cursor != null)
					cursor.close();
			}
		} catch (Exception ex) {
			throw sneakyThrow(ex);
		}
		return numId;
	}

	// Rethrows any exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable, checked or not, propagates
		// unchanged; the return type only lets callers write throw before the call.
		throw (T) thrown;
	}
}
