/*
 * Checks the SQLite key/value store both through JNIProxy2's save, read and exists calls and
 * directly through DBManager.
 */
package m_seven;

import static m_seven.GameHarness.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.telvinix.qihu.R;

import org.cocos2dx.lib.JNIProxy2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedDataTest {

	@Test
	public void gameDataIsSavedReadAndClosedThroughTheBridge() throws Exception {
		startGame();
		assertFalse(JNIProxy2.isDBExist());
		// A read before any save returns null without creating the file, because readData checks
		// isDBExist first.
		assertNull(JNIProxy2.readDataFromSqlite("gold"));
		assertFalse(JNIProxy2.isDBExist());

		JNIProxy2.saveDataToSqlite("gold", "10");
		assertTrue(JNIProxy.getContext().getDatabasePath(JNIProxy.getContext().getString(R.string.sqliteDB_Name)).exists());
		assertTrue(JNIProxy2.isDBExist());
		// Saving the same key again replaces the row, because save uses CONFLICT_REPLACE on the
		// primary key.
		JNIProxy2.saveDataToSqlite("gold", "12");
		assertEquals("12", JNIProxy2.readDataFromSqlite("gold"));

		JNIProxy2.saveDatasToSqlite(new String[] { "gold", "level" }, new String[] { "20", "3" });
		// The array save shows up later, so this loop polls for "level" up to 100 times at 20 ms,
		// about 2 s.
		for (int i = 0; i < 100 && JNIProxy2.readDataFromSqlite("level") == null; i++) {
			Thread.sleep(20);
		}
		assertEquals("3", JNIProxy2.readDataFromSqlite("level"));
		assertEquals("20", JNIProxy2.readDataFromSqlite("gold"));
		assertNull(JNIProxy2.readDataFromSqlite("silver"));

		JNIProxy2.destory();
		// A read after destory still returns the saved value.
		assertEquals("20", JNIProxy2.readDataFromSqlite("gold"));
	}

	@Test
	public void arraySaveIsOneTransaction() {
		DBManager db = new DBManager(startGame());
		// With keys {a, b} and values {1}, "a" is saved and then values[1] throws inside the
		// transaction. setTransactionSuccessful is never reached, so endTransaction rolls back and
		// "a" is missing afterwards.
		assertThrows(ArrayIndexOutOfBoundsException.class,
				() -> db.insertData(new String[] { "a", "b" }, new String[] { "1" }));
		assertNull(db.readData("a"));
	}
}
