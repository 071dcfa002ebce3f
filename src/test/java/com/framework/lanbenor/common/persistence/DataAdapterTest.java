/*
 * Checks DataAdapter on a Note bean table under Robolectric: the Date field survives storage, a
 * column-restricted query fills the chosen columns, and writes report success. Each test starts
 * from a fresh adapter that has stored one row, id 1 with text "a".
 */
package com.framework.lanbenor.common.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.framework.winsland.common.persistence.PrimaryKey;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Beans of one class stored in their own table. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataAdapterTest {
	public static class Note {
		@PrimaryKey
		int id;
		String text;
		Date day;

		public Note() {}

		Note(int id, String text, Date day) {
			this.id = id;
			this.text = text;
			this.day = day;
		}
	}

	/**
	 * A fixed instant, so equality checks the exact milliseconds after a round trip.
	 */
	private final Date day = new Date(1700000000000L);
	private DataAdapter notes;

	@Before
	public void adapter() {
		notes = new DataAdapter(RuntimeEnvironment.getApplication(), Note.class);
		// Every test relies on this row existing, with id 1, text "a" and the fixed day.
		assertTrue(notes.InsertBean(new Note(1, "a", day)));
	}

	@Test
	public void aDateReadsBackAsStored() {
		List<Note> all = notes.QueryBeans();
		// QueryBeanByPrimaryKey takes the key as a string, "1", for the int id.
		assertEquals(day, all.get(0).day);
		Note one = notes.QueryBeanByPrimaryKey("1");
		assertEquals(day, one.day);
	}

	@Test
	public void aQueryForSomeColumnsFillsThem() {
		// The bean with id 1 is the condition, "id" the column it is matched on, and only "text"
		// is read back.
		List<Note> found = notes.QueryBeans(new Note(1, null, null), new String[] {"text"}, new String[] {"id"});
		assertEquals("a", found.get(0).text);
	}

	@Test
	public void writesReportWhatHappened() {
		// The same primary key again is refused, so the insert reports false.
		assertFalse(notes.InsertBean(new Note(1, "b", day)));
		// The table is named after the class with dots turned to underscores, for example
		// com_framework_lanbenor_common_persistence_DataAdapterTest$Note.
		assertTrue(notes.Execute("UPDATE " + Note.class.getName().replace('.', '_') + " SET text = 'c'"));
		// DeleteBeans with no condition clears the table and reports true.
		assertTrue(notes.DeleteBeans());
	}
}
