/*
 * Reads a page's glossary entries and language ids through the shared DbFile instance. Each result
 * row becomes an Entry whose example fields carry HTML bold tags in place of square brackets,
 * ready for Html.fromHtml in the list adapter.
 */
package pl.elnefen.sins.db;

import android.database.Cursor;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates a SQLite database for persisting data about the words.
 * 
 */
public class DataBase {

  private DbFile db = null;	
	
	
  public DataBase() {
    this.db = DbFile.getInstance();
  }

	
  /**
   * The inner join with PartOfSpeech drops any entry without a matching part-of-speech row, and
   * rows come back in Entry id order. The method yields null rather than an empty list when
   * nothing matches.
   */
  public List<Entry> getWordsForPage(int pageNum, int langId) {
		List<Entry> ret = null;
		
		final String rawQuery = "SELECT e.text, e.recNum, e.ex1, e.ex1RecNum, e.ex2, e.ex2RecNum, pos.abbrev, e.translation, e.ex1Translation, e.ex2Translation FROM Entry e, PartOfSpeech pos WHERE e.langId=? AND e.pageNum=? AND e.partOfSpeechId=pos.id ORDER BY e.Id";
		String[] args = {Integer.toString(langId), Integer.toString(pageNum)};
		Cursor c = db.rawSQL(rawQuery, args);

                
                if (c.getCount() > 0 && c.moveToFirst()) {
                        ret = new ArrayList<Entry>(10);
			do {
                                Entry e = new Entry();
				e.text = c.getString(0);
				e.recNum = c.getString(1);
				e.example1Num = c.getString(3);
				e.example2Num = c.getString(5);
				e.example1 = format(c.getString(2)); 
				e.example2 = format(c.getString(4)); 
				e.partOfSpeech = c.getString(6);
				e.translation = c.getString(7);
				e.example1translation = format(c.getString(8)); 
				e.example2translation = format(c.getString(9)); 
                                ret.add(e);
			} while (c.moveToNext());
		}
		c.close();
		
		return ret;
	}
	
	/**
	 * "a [cat] sat" becomes "a <b>cat</b> sat". Every bracket is replaced, with no check that they
	 * pair.
	 */
	private static String format(String in) {
		return in.replace("[", "<b>").replace("]", "</b>");
	}
	
	/**
	 * Language values are stored upper-case, so "en" is looked up as "EN". The result is 0 when
	 * there is no single match.
	 */
	public int getLangId(String lang) {
            return db.execScalar(
                "SELECT Id FROM Language WHERE value=?",
                new String[] { lang.toUpperCase() }
            );
	}	

	
	/**
	 * The Spanned fields stay null until the list adapter first renders the entry.
	 */
	public static class Entry {
		public String text;
		public String recNum;
		public String example1Num;
		public String example2Num;
		public String example1;
		public String example2;
		public String partOfSpeech;
		public String translation;
		public String example1translation;
		public String example2translation;
		
		public Spanned cachedText;
		public Spanned cachedExample1;
		public Spanned cachedExample1translation;
		public Spanned cachedExample2;
		public Spanned cachedExample2translation;		
	}
	
}
