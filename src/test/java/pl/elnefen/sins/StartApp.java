/*
 * Walks once through the app under Robolectric and prints what each step shows instead of
 * asserting. Control goes from AboutActivity's download through a CaptureActivity built from the
 * intent AboutActivity started, whose result is handed back, to WordsListActivity and a tap on its
 * first word. The run returns early when no words screen is started or its list has no adapter, so
 * an empty or unknown scan text ends it after the dialog is printed. Setup and waiting reuse the
 * helpers of AboutActivityTest and WordsListActivityTest.
 */
package pl.elnefen.sins;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import pl.elnefen.dictionary.R;
import pl.elnefen.sins.smpak.Storage;

/**
 * The start example: runs the app from AboutActivity as a phone would, against the data server
 * stand-in, and prints what its screens show. The phone's part is done here: permissions granted,
 * Wi-Fi, each activity the app asks for started and its result handed back, the text of the
 * system property "scan" typed into the scanner, and a media decoder.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  /**
   * Only a dialog that is still showing is printed, so one already dismissed is not reported
   * again.
   */
  private static void printDialog() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog instanceof AlertDialog && dialog.isShowing()) {
      System.out.println("message: " + shadowOf((AlertDialog) dialog).getMessage());
    }
  }

  @Test
  public void start() throws Exception {
    MyApp app = (MyApp) RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    AboutActivityTest.setNetwork(ConnectivityManager.TYPE_WIFI);
    // Must run before any MediaPlayer exists so that the create listener records the player read
    // at the end.
    WordsListActivityTest.setUpMediaPlayer();

    AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
    System.out.println("splash: " + ((TextView) about.findViewById(R.id.tVersion)).getText());
    AboutActivityTest.awaitDownload(app);
    System.out.println("data file: " + Storage.getFileSize(app.getLang()) + " bytes");
    printDialog();
    about.findViewById(R.id.ImgSplash).performClick();

    Intent scan = shadowOf(about).getNextStartedActivity();
    // The scanner intent AboutActivity started is built into a real CaptureActivity, whose content
    // view has the EditText as its only child.
    CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
    EditText field = (EditText) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
    field.setText(System.getProperty("scan", ""));
    // IME_ACTION_DONE fires the scanner's editor listener, which sets RESULT_OK with the typed
    // text and finishes.
    field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    System.out.println("scanned: " + field.getText());
    // The scanner's result code and intent go back to AboutActivity as the system would deliver
    // them.
    shadowOf(about).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    printDialog();

    Intent wordsIntent = shadowOf(about).getNextStartedActivity();
    // Without a started activity the scan did not open the words list, so the run ends here.
    if (wordsIntent == null) {
      return;
    }
    WordsListActivity words = Robolectric.buildActivity(WordsListActivity.class, wordsIntent).setup().get();
    printDialog();
    // Without an adapter there are no words to print, so the run stops after the dialog.
    if (((ListView) words.findViewById(R.id.ListView)).getAdapter() == null) {
      return;
    }
    ListView lv = WordsListActivityTest.list(words);
    for (int i = 0; i < lv.getChildCount(); i++) {
      System.out.println("word: " + ((TextView) lv.getChildAt(i).findViewById(R.id.TextView)).getText());
    }
    // The tap extracts the word's sound to the temp folder and starts playing it; awaitPlaying
    // waits up to about 2 s for that.
    lv.performItemClick(lv.getChildAt(0), 0, 0);
    WordsListActivityTest.awaitPlaying();
    File[] temp = Storage.getTempDir().listFiles();
    System.out.println("tap on the first word: " + WordsListActivityTest.player.getState() + ", "
        + (temp.length > 0 ? temp[0].getName() + " (" + temp[0].length() + " bytes)" : "nothing"));
    printDialog();
  }
}
