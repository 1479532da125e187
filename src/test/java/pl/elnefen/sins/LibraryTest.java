/*
 * Robolectric tests for the layer below the screens: Utils path and stream helpers, extraction of
 * entries from the data file, DbFile queries, and crash logging through MyExceptionHandler. The
 * storage and database tests first run AboutActivityTest.installDataFile, which puts the served
 * archive in place, unpacks it and opens the database. The other tests need only app.init, which
 * sets up the data folder and installs the crash handler.
 */
package pl.elnefen.sins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import pl.elnefen.sins.db.DataBase;
import pl.elnefen.sins.db.DbFile;
import pl.elnefen.sins.smpak.Storage;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

  private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();

  @Test
  public void fileNameHelpers() {
    assertEquals("dat", Utils.getExtension("/home/user/dict.dat"));
    // Without a dot getExtension returns the whole name, while getFileNameWithoutExtension gives
    // "" for it, as it does for a leading or trailing dot.
    assertEquals("dict", Utils.getExtension("dict"));
    assertEquals("/home/user", Utils.getDirectoryName("/home/user/dict.dat"));
    // A name without a slash has no directory and gives null, not "".
    assertNull(Utils.getDirectoryName("dict.dat"));
    assertEquals("dict", Utils.getFileNameWithoutExtension("/home/user/dict.dat"));
    assertEquals("", Utils.getFileNameWithoutExtension(".dat"));
    assertEquals("", Utils.getFileNameWithoutExtension("dict."));
    assertEquals("", Utils.getFileNameWithoutExtension("dict"));
    // pathCombine adds a slash only when the first part does not already end with one.
    assertEquals("/data/x", Utils.pathCombine("/data/", "x"));
    assertEquals("/data/x", Utils.pathCombine("/data", "x"));
    assertEquals("dict.dat", Utils.getFileName("/home/user/dict.dat"));
  }

  @Test
  public void copyStreamToFile() throws Exception {
    app.init();
    File out = new File(Storage.getDataDir(), "copy");
    assertTrue(Utils.copyStreamToFile(new ByteArrayInputStream("abc".getBytes()), out));
    assertEquals("abc", new String(Files.readAllBytes(out.toPath())));
    // Writing below a regular file as if it were a folder fails, and copyStreamToFile reports that
    // as false instead of throwing.
    assertFalse(Utils.copyStreamToFile(new ByteArrayInputStream("abc".getBytes()), new File(out, "x")));
  }

  @Test
  public void storageExtractsEntriesOfTheDataFile() throws Exception {
    AboutActivityTest.installDataFile(app);
    Storage storage = app.getStorage();
    File out = new File(Storage.getDataDir(), "101.mp3");
    assertTrue(storage.extractFile("words/101.mp3", out));
    // words/101.mp3 in the test archive is 960 bytes.
    assertEquals(960, out.length());
    // A missing entry is refused by the Metadata lookup before the archive is opened;
    // getAsTempFile then deletes its empty temp file and returns "", so the temp folder stays
    // empty.
    assertFalse(storage.extractFile("words/999.mp3", new File(Storage.getDataDir(), "999.mp3")));
    assertEquals("", storage.getAsTempFile("words/999.mp3"));
    assertEquals(0, Storage.getTempDir().list().length);
  }

  @Test
  public void dbFileQueries() throws Exception {
    AboutActivityTest.installDataFile(app);
    DbFile db = DbFile.getInstance();
    assertEquals(1, new DataBase().getLangId("en"));
    // execScalar gives 0 when the query matches no row.
    assertEquals(0, db.execScalar("SELECT Id FROM Language WHERE value=?", new String[] {"XX"}));
    assertEquals(0, db.execScalar("SELECT Id FROM Entry", null));
    Cursor c = db.rawSQL("SELECT COUNT(*) FROM Entry", null);
    assertTrue(c.moveToFirst());
    // The test archive has 4 entries, and the one on page 13 is house.
    assertEquals(4, c.getInt(0));
    c.close();
    c = db.query("Entry", new String[] {"text"}, "pageNum=?", new String[] {"13"});
    assertTrue(c.moveToFirst());
    assertEquals("house", c.getString(0));
    c.close();
  }

  @Test
  public void crashIsLoggedAndHandedOn() throws Exception {
    final Throwable[] handed = new Throwable[1];
    // The default handler is process-wide, so it is saved here and restored in finally to keep it
    // from leaking into later tests.
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    // This recording handler is the default when init runs, so MyExceptionHandler captures it as
    // the previous handler and passes each crash on to it.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed[0] = e);
    try {
      app.init();
      RuntimeException crash = new RuntimeException("boom");
      Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
      assertSame(crash, handed[0]);
      // Exactly one crash_ file is expected, named from the current time in milliseconds and
      // holding the printed stack trace.
      File[] logs = new File(Storage.getDataDir()).listFiles((dir, name) -> name.startsWith("crash_"));
      assertEquals(1, logs.length);
      assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("java.lang.RuntimeException: boom"));
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(before);
    }
  }
}
