/*
 * Robolectric tests drive AboutActivity from launch through permission checks, the choice of
 * network, the data-file download and unpack, and the handling of what the scanner returns. setUp
 * grants storage and camera and reports Wi-Fi, so by default each test takes the path where the
 * download starts at once. Tests that need another path deny permissions or change the network
 * before they build the activity. The download finishes on the main looper, so tests poll
 * app.downloadTask while idling that looper instead of waiting on a result. The static helpers are
 * shared with LibraryTest, WordsListActivityTest and StartApp.
 */
package pl.elnefen.sins;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import pl.elnefen.dictionary.R;
import pl.elnefen.sins.db.DbFile;
import pl.elnefen.sins.smpak.Storage;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

  /**
   * The application Robolectric builds for this test, whose preferences and lang field the tests
   * set before launching the activity.
   */
  private MyApp app;

  @Before
  public void setUp() {
    app = (MyApp) RuntimeEnvironment.getApplication();
    // Granting both permissions here lets setup() go straight to the download; the refusal tests
    // deny them again before they build the activity.
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    // On Wi-Fi the download starts without asking, while otherNetworkAsksAndNoCloses shows that a
    // mobile network asks first.
    setNetwork(ConnectivityManager.TYPE_WIFI);
  }

  /**
   * A negative type leaves no active network, which is how noNetworkSaysSoAndCloses passes -1; any
   * other type is reported as a connected network of that type.
   */
  static void setNetwork(int type) {
    ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
  }

  /** Runs the main looper until the download task has ended and reported. */
  static void awaitDownload(MyApp app) throws InterruptedException {
    // Stops after 500 rounds of 20 ms, about 10 s, so a download that never ends fails the later
    // assertions instead of hanging the run; the loop ends early once downloadTask is null.
    for (int i = 0; i < 500 && app.downloadTask != null; i++) {
      // The task's completion callbacks run on the paused main looper, which runs queued work only
      // when it is idled.
      shadowOf(getMainLooper()).idle();
      Thread.sleep(20);
    }
    // One more idle after the task is gone lets anything its end queued, such as a dialog, run
    // before the caller asserts.
    shadowOf(getMainLooper()).idle();
  }

  /** Puts the data server's data file in place as a finished download leaves it. */
  static void installDataFile(MyApp app) throws Exception {
    // init comes first so that Storage's folders and the data-file path are set up before the copy
    // writes there.
    app.init();
    // Storage.getFile ignores its argument and always returns the single data-file path from
    // MyApp, so "es" only names the language in use.
    Files.copy(new File("target/www/slownik_extreme_es.dat").toPath(),
        Storage.getFile("es").toPath());
    // The recorded size is what a later launch compares with the file on disk; it is stored as an
    // int preference, hence the cast.
    app.prefsPut(DownloadDatFileTask.SIZE, (int) Storage.getFileSize("es"));
    // The unpack must succeed before DbFile.init, so that DbFile.getInstance has a database for
    // the tests to query.
    assertTrue(app.unpackDb());
    DbFile.init(app);
  }

  /**
   * Reads the message of the most recent dialog, which must be an AlertDialog or the cast fails;
   * valueOf turns a null message into "null".
   */
  static String message() {
    return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
  }

  /**
   * Idling after the click lets the button's listener and whatever it posts, such as finishing or
   * starting an activity, run before the next assertion.
   */
  static void click(int button) {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    shadowOf(getMainLooper()).idle();
  }

  @Test
  public void splashShowsVersionOnceAllowed() {
    // setup() runs create, start and resume, and with both permissions granted the version text is
    // already filled in.
    AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
    assertEquals("version: 1.0", ((TextView) about.findViewById(R.id.tVersion)).getText().toString());
  }

  @Test
  public void refusedPermissionCloses() {
    // Only camera is missing, and the rationale flag makes the activity explain first, so the
    // positive button of that dialog leads to the permission request checked next.
    shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
        Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
    AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
    click(DialogInterface.BUTTON_POSITIVE);
    assertEquals(Manifest.permission.CAMERA, shadowOf(about).getLastRequestedPermission().requestedPermissions[0]);
    // The answer arrives under the storage request code even though it is about camera, and a
    // single denial finishes the activity.
    about.onRequestPermissionsResult(AboutActivity.MY_PERMISSIONS_REQUEST_WRITE_STORAGE,
        new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(about.isFinishing());
  }

  @Test
  public void cameraRefusedWithStorageAllowedCloses() {
    // With both denied, setup asks for both; the results below assume storage was asked first and
    // camera second, so storage is granted and camera refused.
    shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
    about.onRequestPermissionsResult(AboutActivity.MY_PERMISSIONS_REQUEST_WRITE_STORAGE,
        shadowOf(about).getLastRequestedPermission().requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
    assertTrue(about.isFinishing());
  }

  @Test
  public void downloadsOnWifiUnpacksAndScans() throws Exception {
    // With Wi-Fi and both permissions, setup starts the download from the data server.
    AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
    awaitDownload(app);
    // After the download, the stored size equals the file on disk, and the database has been
    // unpacked and opened.
    assertEquals(Storage.getFileSize("es"), app.prefsGetInt(DownloadDatFileTask.SIZE));
    assertTrue(new File(app.getDatabasePath()).exists());
    assertNotNull(DbFile.getInstance());
    // Once the data is ready, tapping the splash starts the scanner for a result.
    about.findViewById(R.id.ImgSplash).performClick();
    Intent scan = shadowOf(about).getNextStartedActivityForResult().intent;
    assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
  }

  @Test
  public void otherNetworkAsksAndNoCloses() {
    // On a mobile network the activity asks before downloading; answering no closes it and leaves
    // no data file behind.
    setNetwork(ConnectivityManager.TYPE_MOBILE);
    AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
    assertEquals(app.getString(R.string.request_additional_data), message());
    click(DialogInterface.BUTTON_NEGATIVE);
    assertTrue(about.isFinishing());
    assertFalse(Storage.isExist("es"));
  }

  @Test
  public void noNetworkSaysSoAndCloses() {
    // -1 clears the active network, so the activity only says there is no internet and closes on
    // OK.
    setNetwork(-1);
    AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
    assertEquals(app.getString(R.string.no_internet), message());
    click(DialogInterface.BUTTON_POSITIVE);
    assertTrue(about.isFinishing());
  }

  @Test
  public void failedDownloadShowsErrorAndDeletesFile() throws Exception {
    // No file is served for "de", so the download fails; the message names the requested file, and
    // the partial data file is deleted.
    app.lang = "de";
    AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
    awaitDownload(app);
    String msg = message();
    assertTrue(msg, msg.startsWith("Download failed: ") && msg.contains("slownik_extreme_de.dat"));
    assertFalse(Storage.isExist("de"));
    click(DialogInterface.BUTTON_POSITIVE);
    assertTrue(about.isFinishing());
  }

  @Test
  public void downloadWithoutLengthEndsWithTheStream() throws Exception {
    app.lang = "en";
    // The file goes only into the chunked subfolder, which DataServer serves without a
    // Content-Length, so the download has to read until the stream ends.
    File served = new File("target/www/chunked/slownik_extreme_en.dat");
    served.getParentFile().mkdirs();
    Files.copy(new File("target/www/slownik_extreme_es.dat").toPath(), served.toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    Robolectric.buildActivity(AboutActivity.class).setup();
    awaitDownload(app);
    // Both the data file and the recorded size must equal the served length even though no length
    // was announced.
    assertEquals(served.length(), Storage.getFileSize("en"));
    assertEquals(served.length(), app.prefsGetInt(DownloadDatFileTask.SIZE));
    assertTrue(new File(app.getDatabasePath()).exists());
  }

  @Test
  public void downloadFailingWhilePausedShowsError() throws Exception {
    app.lang = "de";
    PausedExecutorService background = new PausedExecutorService();
    // Replacing AsyncTask's executor keeps the download's background work from running until
    // runAll.
    ShadowPausedAsyncTask.overrideExecutor(background);
    ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
    // The activity is paused before the download runs and fails, and its error dialog must still
    // appear.
    about.pause();
    background.runAll();
    awaitDownload(app);
    String msg = message();
    assertTrue(msg, msg.startsWith("Download failed: "));
  }

  @Test
  public void dataFileThatIsNoArchiveFailsToUnpack() throws Exception {
    app.lang = "xx";
    // The served "xx" file is plain text, so the download succeeds but unpacking it as an archive
    // fails and error_unpack_failed is shown.
    Files.write(new File("target/www/slownik_extreme_xx.dat").toPath(), "no archive".getBytes());
    AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
    awaitDownload(app);
    assertEquals(app.getString(R.string.error_unpack_failed), message());
    click(DialogInterface.BUTTON_POSITIVE);
    assertTrue(about.isFinishing());
  }

  @Test
  public void fileOfWrongSizeIsFetchedAgain() throws Exception {
    app.init();
    // A 7-byte file with 1000 recorded as its size counts as an unfinished download, so launch
    // fetches it again; afterwards file and record both equal the served length.
    FileOutputStream out = new FileOutputStream(Storage.getFile("es"));
    out.write("partial".getBytes());
    out.close();
    app.prefsPut(DownloadDatFileTask.SIZE, 1000);
    Robolectric.buildActivity(AboutActivity.class).setup();
    awaitDownload(app);
    long size = new File("target/www/slownik_extreme_es.dat").length();
    assertEquals(size, Storage.getFileSize("es"));
    assertEquals(size, app.prefsGetInt(DownloadDatFileTask.SIZE));
  }

  /**
   * With the data already installed, 2 s of looper time is enough for the activity to start the
   * scanner without a tap; the scanner intent is passed out through scan[0] so the caller can
   * answer it.
   */
  private AboutActivity scanner(Intent[] scan) throws Exception {
    installDataFile(app);
    AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
    shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(2000));
    scan[0] = shadowOf(about).getNextStartedActivityForResult().intent;
    assertEquals(CaptureActivity.class.getName(), scan[0].getComponent().getClassName());
    return about;
  }

  static Intent scanned(String text) {
    // Builds the scanner's answer as CaptureActivity does, with the text under SCAN_RESULT.
    return new Intent().putExtra("SCAN_RESULT", text);
  }

  @Test
  public void scannedCodeOpensWordsList() throws Exception {
    Intent[] scan = new Intent[1];
    AboutActivity about = scanner(scan);
    // A code the data knows opens WordsListActivity with the code unchanged and finishes this
    // activity.
    shadowOf(about).receiveResult(scan[0], Activity.RESULT_OK, scanned("sins_en_012"));
    Intent words = shadowOf(about).getNextStartedActivity();
    assertEquals(WordsListActivity.class.getName(), words.getComponent().getClassName());
    assertEquals("sins_en_012", words.getStringExtra("code"));
    assertTrue(about.isFinishing());
  }

  @Test
  public void scannedAddressIsOfferedToBrowser() throws Exception {
    Intent[] scan = new Intent[1];
    AboutActivity about = scanner(scan);
    // A scanned address asks whether to open it, and yes hands it to an ACTION_VIEW intent.
    shadowOf(about).receiveResult(scan[0], Activity.RESULT_OK, scanned("http://example.org/"));
    click(DialogInterface.BUTTON_POSITIVE);
    Intent view = shadowOf(about).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("http://example.org/", view.getDataString());

    shadowOf(about).receiveResult(scan[0], Activity.RESULT_OK, scanned("http://example.org/"));
    // No scans again and keeps the activity open.
    click(DialogInterface.BUTTON_NEGATIVE);
    assertEquals(CaptureActivity.class.getName(),
        shadowOf(about).getNextStartedActivityForResult().intent.getComponent().getClassName());
    assertFalse(about.isFinishing());

    // A cancelled scan closes the activity.
    shadowOf(about).receiveResult(scan[0], Activity.RESULT_CANCELED, null);
    assertTrue(about.isFinishing());
  }
}
