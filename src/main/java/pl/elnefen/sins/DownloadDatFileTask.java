/*
 * Downloads the language data file over HTTPS into the file Storage assigns to that language, off
 * the UI thread, and reports progress in kilobytes. Because MyApp keeps the task while activity
 * instances come and go, connectProgressDialog and disconnectProgressDialog let the current
 * activity swap the dialog and success handler. On success onPostExecute beeps, dismisses the
 * dialog and sends an empty message to the handler. On failure it shows the returned error text in
 * a dialog whose OK closes the activity.
 */
package pl.elnefen.sins;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import pl.elnefen.dictionary.R;
import pl.elnefen.sins.smpak.Storage;

class DownloadDatFileTask extends AsyncTask<Void, Long, String> implements DialogInterface.OnClickListener {

  private final Activity activity;
  private Handler smpakDownloadSuccess;
  private ProgressDialog dialog;
  /**
   * Last progress and total, both in kilobytes, kept so connectProgressDialog can bring a newly
   * attached dialog up to date.
   */
  private int current;
  private int max;
  /**
   * Preferences key under which the expected file length is stored for AboutActivity's size check.
   */
  public static final String SIZE = "size";

  public DownloadDatFileTask(Activity activity, Handler smpakDownloadSuccess, ProgressDialog dialog) {
    this.activity = activity;
    this.smpakDownloadSuccess = smpakDownloadSuccess;
    this.dialog = dialog;
    // A placeholder maximum of 1 until the real content length is known.
    dialog.setMax(1);
  }

  public void connectProgressDialog(ProgressDialog newDialog, Handler smpakDownloadSuccess) {
    dialog = newDialog;
    dialog.setMax(max);
    dialog.setProgress(current);
    this.smpakDownloadSuccess = smpakDownloadSuccess;
  }

  public void disconnectProgressDialog() {
    dialog = null;
  }

  @Override
  protected String doInBackground(Void... params) {
    String lang = MyApp.getApp().getLang();
    try {
      URL url = new URL(String.format("https://downloads.example/download/dat_files/slownik_extreme_%s.dat", lang));
      Utils.createDataDir();
      File file = Storage.getFile(lang);
      HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
      connection.setRequestMethod("GET");
      connection.setConnectTimeout(30000);
      connection.setReadTimeout(60000);
      connection.connect();
      int len = connection.getContentLength();
      
      // Saved so AboutActivity can compare it with the file size to spot incomplete files.
      // getContentLength gives -1 when the length is unknown; the length read is saved at the end.
      MyApp.getApp().prefsPut(SIZE,  len);
      // In kilobytes, so 5,242,880 bytes gives 5120; an unknown length of -1 gives 0.
      max = len / 1024;
      if (dialog != null) {
        dialog.setMax(max);
      }
      InputStream input = connection.getInputStream();
      FileOutputStream output = new FileOutputStream(file);
      byte[] buf = new byte[0x20000];
      int pos = 0;
      long begin = System.currentTimeMillis();
      do {
        int read = input.read(buf);
        // Without a content length the file ends with the stream; with one, an early end fails.
        if (read < 0) {
          if (len < 0) {
            break;
          }
          throw new EOFException("Connection closed after " + pos + " of " + len + " bytes");
        }
        pos += read;
        // Progress is pushed at most every 500 ms, and cancellation is checked at the same point
        // as well as in the loop condition.
        if (System.currentTimeMillis() - begin > 500) {
          current = pos / 1024;
          if (dialog != null) {
            dialog.setProgress(current);
          }
          begin = System.currentTimeMillis();
          if (isCancelled()) {
            break;
          }
        }
        output.write(buf, 0, read);
      } while (len != pos && !isCancelled());
      output.flush();
      output.close();
      input.close();
      // When the length was unknown, the byte count actually written is stored instead, so a
      // complete file passes the size check later.
      if (len < 0) {
        MyApp.getApp().prefsPut(SIZE, pos);
      }
      // A cancelled download deletes its partial file, so init will not find a file for that
      // language.
      if (isCancelled()) {
        activity.dismissDialog(AboutActivity.DIALOG_PROGRESS_ID);
        if (file != null) {
          file.delete(); // Delete partially downloaded file
        }
      }
      return null;
    } catch (Exception e) {
      // Any failure removes the partial file and returns the message, or toString when the
      // exception has no message.
      Storage.getFile(lang).delete();
      return e.getMessage() != null ? e.getMessage() : e.toString();
    }
  }
  
  @Override
  protected void onCancelled() {
    // After cancel AsyncTask calls onCancelled instead of onPostExecute, so only the dialog
    // reference is dropped here.
    dialog = null;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    // OK on the download error dialog closes the activity.
    activity.finish();
  }

  @Override
  protected void onPostExecute(String result) {
    super.onPostExecute(result);
    // Cleared first so the next init starts a new download rather than reattaching to this
    // finished one.
    MyApp.getApp().downloadTask = null;
    new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP);
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
    if (result != null) {
      Utils.MsgBox(activity, activity.getText(R.string.error_download_failed) + result, this);
      return;
    }
    smpakDownloadSuccess.sendEmptyMessage(0);
  }
}
