/*
 * Robolectric tests of WordsListActivity on the installed test data file: the words of a page,
 * codes with no page, playing word and example sounds, going back to the scanner, and clearing
 * temp files. Each test starts with the archive unpacked and the database open, and with
 * ShadowMediaPlayer set so every sound lasts 100 ms and the created player is kept in a static
 * field. A sound is extracted to a temp file on another thread before it plays, so tests poll the
 * player's state while idling the main looper.
 */
package pl.elnefen.sins;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.elnefen.sins.AboutActivityTest.scanned;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipFile;

import pl.elnefen.dictionary.R;
import pl.elnefen.sins.smpak.Storage;

@RunWith(RobolectricTestRunner.class)
public class WordsListActivityTest {

  private MyApp app;
  /**
   * Static so the create listener and StartApp can reach the last created player; setUpMediaPlayer
   * resets it to null.
   */
  static ShadowMediaPlayer player;

  /** The host's media decoder: every sound lasts 100 ms. */
  static void setUpMediaPlayer() {
    player = null;
    // Every data source reports 100 ms and no preparation delay, so a sound completes after 100 ms
    // of looper time.
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
    ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
  }

  /** Runs the main looper until the sound, loaded on another thread, has started. */
  static void awaitPlaying() throws InterruptedException {
    // Up to 200 rounds of 10 ms, about 2 s; the loop stops as soon as a player exists and is
    // STARTED.
    for (int i = 0; i < 200 && (player == null || player.getState() != ShadowMediaPlayer.State.STARTED); i++) {
      Thread.sleep(10);
      shadowOf(getMainLooper()).idle();
    }
  }

  @Before
  public void setUp() throws Exception {
    app = (MyApp) RuntimeEnvironment.getApplication();
    AboutActivityTest.installDataFile(app);
    setUpMediaPlayer();
  }

  private WordsListActivity open(String code) {
    Intent intent = new Intent(app, WordsListActivity.class).putExtra("code", code);
    return Robolectric.buildActivity(WordsListActivity.class, intent).setup().get();
  }

  static ListView list(Activity words) {
    ListView lv = words.findViewById(R.id.ListView);
    // populateItems lays out the list so that getChildAt returns item views.
    shadowOf(lv).populateItems();
    return lv;
  }

  private static String text(View item, int id) {
    return ((TextView) item.findViewById(id)).getText().toString();
  }

  /** Waits for the sound to start, then checks it is a temp file holding the entry. */
  private File assertPlays(String entry) throws Exception {
    awaitPlaying();
    assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    // Exactly one temp file must exist, it must be the player's data source, and its bytes must
    // equal the entry read straight from the archive.
    File[] temp = Storage.getTempDir().listFiles();
    assertEquals(1, temp.length);
    assertEquals(DataSource.toDataSource(temp[0].getAbsolutePath()), player.getDataSource());
    try (ZipFile zip = new ZipFile(Storage.getFile("es")); InputStream in = zip.getInputStream(zip.getEntry(entry))) {
      assertArrayEquals(in.readAllBytes(), Files.readAllBytes(temp[0].toPath()));
    }
    return temp[0];
  }

  @Test
  public void listsThePageWords() {
    ListView lv = list(open("sins_en_012"));
    // Page sins_en_012 has 3 words, and the first word's example shows "cat" in bold.
    assertEquals(3, lv.getCount());
    assertEquals("cat (n) - gato", text(lv.getChildAt(0), R.id.TextView));
    assertEquals("good morning - buenos días", text(lv.getChildAt(2), R.id.TextView));
    Spanned example = (Spanned) ((TextView) lv.getChildAt(0).findViewById(R.id.textExample1)).getText();
    StyleSpan bold = example.getSpans(0, example.length(), StyleSpan.class)[0];
    assertEquals(Typeface.BOLD, bold.getStyle());
    assertEquals("cat", example.subSequence(example.getSpanStart(bold), example.getSpanEnd(bold)).toString());
    assertEquals("Un gato negro.", text(lv.getChildAt(0), R.id.textExample2Translation));
  }

  @Test
  public void unknownCodesAreNotFound() {
    // Each of these codes shows code_not_found, and OK finishes the activity; the code labels the
    // failing assertion.
    for (String code : new String[] {"sins_en_12", "sins_xx_012", "sins_en_001"}) {
      WordsListActivity words = open(code);
      assertEquals(code, app.getString(R.string.code_not_found), AboutActivityTest.message());
      AboutActivityTest.click(DialogInterface.BUTTON_POSITIVE);
      assertTrue(words.isFinishing());
    }
  }

  @Test
  public void wordTapPlaysItsSoundAndOpensItsExamples() throws Exception {
    ListView lv = list(open("sins_en_012"));
    View first = lv.getChildAt(0);
    View second = lv.getChildAt(1);
    lv.performItemClick(first, 0, 0);
    File played = assertPlays("words/101.mp3");
    assertEquals(View.VISIBLE, first.findViewById(R.id.layoutExamples).getVisibility());

    // once played, the temp file goes
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
    // 200 ms of looper time outlasts the 100 ms sound, after which the played temp file has been
    // deleted.
    assertFalse(played.exists());

    // Tapping the second word hides the first one's examples and resets its background to colour
    // 0, while the second word shows its examples and the gradient.
    lv.performItemClick(second, 1, 1);
    assertPlays("words/102.mp3");
    assertEquals(View.GONE, first.findViewById(R.id.layoutExamples).getVisibility());
    assertEquals(View.VISIBLE, second.findViewById(R.id.layoutExamples).getVisibility());
    assertEquals(0, ((ColorDrawable) first.findViewById(R.id.layoutItem).getBackground()).getColor());
    assertEquals(R.drawable.item_gradient,
        shadowOf(second.findViewById(R.id.layoutItem).getBackground()).getCreatedFromResId());
  }

  @Test
  public void exampleTapPlaysItsSoundAndFlashes() throws Exception {
    View example = list(open("sins_en_012")).getChildAt(1).findViewById(R.id.layoutExample2);
    // An example tap plays its sentence entry and shows the gradient, which returns to
    // background_example after 500 ms.
    example.performClick();
    assertPlays("sentence/204.mp3");
    assertEquals(R.drawable.item_gradient, shadowOf(example.getBackground()).getCreatedFromResId());
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(R.color.background_example, shadowOf(example.getBackground()).getCreatedFromResId());
  }

  @Test
  public void soundWithoutDataFileSaysUnpackFailed() throws Exception {
    ListView lv = list(open("sins_en_012"));
    // The data file is deleted and a new MyApp is created, so the tap finds no archive and the
    // background extraction reports unpack_mp3_failed.
    Storage.getFile("es").delete();
    new MyApp().onCreate(); // a new process, which has not opened the data file yet
    lv.performItemClick(lv.getChildAt(0), 0, 0);
    String failed = app.getString(R.string.unpack_mp3_failed);
    String shown = null;
    // The message appears only after the background extraction fails, so it is polled for up to
    // 100 rounds of 10 ms.
    for (int i = 0; i < 100 && !failed.equals(shown); i++) {
      Thread.sleep(10);
      shadowOf(getMainLooper()).idle();
      shown = AboutActivityTest.message();
    }
    assertEquals(failed, shown);
  }

  @Test
  public void backScansAgain() {
    WordsListActivity words = open("sins_en_012");
    // Back opens the scanner instead of closing, and a new code reloads the list in place; page
    // sins_en_013 has only house.
    words.onBackPressed();
    Intent scan = shadowOf(words).getNextStartedActivityForResult().intent;
    assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
    shadowOf(words).receiveResult(scan, Activity.RESULT_OK, scanned("sins_en_013"));
    ListView lv = list(words);
    assertEquals(1, lv.getCount());
    assertEquals("house (n) - casa", text(lv.getChildAt(0), R.id.TextView));

    words.onBackPressed();
    // A cancelled scan after back closes the activity.
    shadowOf(words).receiveResult(scan, Activity.RESULT_CANCELED, null);
    assertTrue(words.isFinishing());
  }

  @Test
  public void tempFilesGoAtStart() throws Exception {
    // A leftover temp file must be gone after init; the test waits up to about 1 s, so the
    // deletion need not finish before init returns.
    File stale = File.createTempFile("snd", ".mp3", Storage.getTempDir());
    app.init();
    for (int i = 0; i < 100 && stale.exists(); i++) {
      Thread.sleep(10);
    }
    assertFalse(stale.exists());
  }
}
