/*
 * Shows a full-screen portrait splash screen that, from API 23 on, first asks for storage and
 * camera permissions and then makes sure the language data file is present and of the expected
 * size. A missing or mismatched file is fetched by a DownloadDatFileTask held on MyApp, so a
 * download started by an earlier instance of the activity is reattached rather than restarted.
 * Wi-Fi starts the download at once, while other connections ask the user first. Once the data is
 * ready, a click on the splash (or the delayed auto-click) opens the barcode scanner. A scanned
 * http link is offered for opening; any other scanned text goes to WordsListActivity.
 */
package pl.elnefen.sins;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

import pl.elnefen.dictionary.R;
import pl.elnefen.sins.db.DbFile;
import pl.elnefen.sins.smpak.Storage;

public class AboutActivity extends Activity {

    View splashView;
    private ProgressDialog progressDialog;
    private MyApp myApp;
    /**
     * Delay in milliseconds before closeAbout clicks the splash by itself, so 2000 gives two
     * seconds on screen.
     */
    private final int CLOSE_TIME = 2000;
    /**
     * Id given to showDialog and dismissDialog; onCreateDialog builds the progress dialog for it,
     * and DownloadDatFileTask dismisses it by the same id when cancelled.
     */
    static final int DIALOG_PROGRESS_ID = 1179406167;
    boolean permStorage = false;
    /**
     * One request code covers every permission request here, including the camera, and
     * onRequestPermissionsResult matches on it.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.about);

        splashView = findViewById(R.id.ImgSplash);

        // Runtime permissions only exist from API 23; older systems grant them at install, so init
        // runs straight away.
        if (Build.VERSION.SDK_INT >= 23) {

            int storageCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int cameraCheck = checkSelfPermission(Manifest.permission.CAMERA);

            // The array ends up holding only the missing permissions: both when neither is
            // granted, otherwise just the one still denied, because the later checks overwrite the
            // first assignment.
            if ((storageCheck != PackageManager.PERMISSION_GRANTED) || (cameraCheck != PackageManager.PERMISSION_GRANTED)) {
                String[] perms = {};
                if ((storageCheck !=
                                PackageManager.PERMISSION_GRANTED) || (cameraCheck !=
                                PackageManager.PERMISSION_GRANTED)) {
                    perms = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest
                                          .permission.CAMERA};
                }
                if (storageCheck != PackageManager.PERMISSION_GRANTED && cameraCheck ==
                                PackageManager.PERMISSION_GRANTED) {
                    perms = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                }
                if (cameraCheck != PackageManager.PERMISSION_GRANTED && storageCheck ==
                                PackageManager.PERMISSION_GRANTED) {
                    perms = new String[] {Manifest.permission.CAMERA};
                }

                // Only the storage rationale is checked; when it applies, the request waits until
                // OK is pressed on the explanation dialog.
                if (shouldShowRequestPermissionRationale(Manifest.permission
                                .WRITE_EXTERNAL_STORAGE)) {
                    // Copied into a final local because the anonymous listener cannot capture
                    // perms, which is reassigned above.
                    final String[] finalPerms = perms;
                    showMessageOKCancel(getString(R.string.perm_explain),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(AboutActivity.this, finalPerms,
                                                              MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
                        }
                    });
                } else {
                    requestPermissions(perms,
                                       MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
                }

            }
            // init runs here only when nothing was missing; otherwise onRequestPermissionsResult
            // calls it after the user grants.
            if ((storageCheck == PackageManager.PERMISSION_GRANTED) && (cameraCheck ==
                            PackageManager.PERMISSION_GRANTED)) {
                init();
            }
        } else {
            init();
        }
    }

    private void init() {
        // MyApp.init must come before any Storage or preference call below, since it sets the data
        // directories and opens the preferences that prefsGetInt reads.
        myApp = MyApp.getApp();
        myApp.init();

        TextView txt = findViewById(R.id.tVersion);
        txt.setText(String.format("%s: %s", getString(R.string.version),
                                  MyApp.getApp().applicationVersion()));

        String lang = myApp.getLang();
        if (Storage.isExist(lang)) {
            // A task still held on MyApp means an earlier instance's download is still running, so
            // this one reconnects to it instead of judging the half-written file by its size.
            if (myApp.downloadTask != null) {
                startsDownload();
                return;
            }
            // Compares the file with the length DownloadDatFileTask saved; a file of any other
            // size, for example 3 MB on disk against 5 MB expected, is deleted and so downloaded
            // again below.
            if (Storage.getFileSize(lang) != MyApp.getApp().prefsGetInt(DownloadDatFileTask.SIZE)) {
                Storage.getFile(lang).delete();
            }
        }
        if (!Storage.isExist(myApp.getLang())) {
            // isInternetConnection must run first because it stores the active NetworkInfo that
            // isWifiConnection reads.
            if (myApp.isInternetConnection() || myApp.isWifiConnection()) {
                if (myApp.isWifiConnection()) {
                    startsDownload();
                } else {
                    askUser();
                }
            } else {
                showNoInternetMsg();
            }
        } else {
            // Data already present: arm the scanner click, then let closeAbout trigger it after
            // CLOSE_TIME.
            setExitHandler();
            closeAbout();
        }
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(AboutActivity.this)
        .setMessage(message)
        .setPositiveButton("OK", okListener)
        .create()
        .show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
        case (MY_PERMISSIONS_REQUEST_WRITE_STORAGE): {
            // an interrupted request delivers empty results; at most two permissions are asked,
            // so the first and the last result cover them
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED) {
                permStorage = true;
                init();

            } else {
                permStorage = false;
                // Without both grants the activity does not continue and simply closes.
                finish();
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Created on the UI thread, so the empty message DownloadDatFileTask sends on success is
     * handled there. It unpacks the database from the downloaded pack and reinitialises DbFile, or
     * shows an error whose OK closes the activity; either way the splash click is armed
     * afterwards.
     */
    private final Handler smpakDownloadSuccess = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dismissDialog(DIALOG_PROGRESS_ID);
            if (!myApp.unpackDb()) {
                Utils.MsgBox(AboutActivity.this, R.string.error_unpack_failed,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            } else {
                DbFile.init(myApp);
            }
            setExitHandler();
        }
    };

    /**
     * Request code 0 is the one onActivityResult checks; the SAVE_HISTORY extra turns off the
     * scanner's history.
     */
    private void setExitHandler() {
        splashView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, CaptureActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.setAction("com.google.zxing.client.android.SCAN");
                intent.putExtra("SAVE_HISTORY", false);
                startActivityForResult(intent, 0);
            }
        });
    }

    /**
     * Relies on setExitHandler having run first, because performClick only has an effect once a
     * listener is set.
     */
    private void closeAbout() {
        splashView.postDelayed(new Runnable() {
            public void run() {
                splashView.performClick();
            }
        }, CLOSE_TIME);
    }

    /**
     * Managed dialogs are created once per id, so progressDialog is assigned on the first
     * showDialog and reused afterwards.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_PROGRESS_ID:
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(getString(R.string.downloading_data));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            // Back cancels the task and clears MyApp's reference so a later init starts a fresh
            // download, then closes the activity; returning true consumes the key so the default
            // cancel does not also run.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (myApp.downloadTask != null) {
                            myApp.downloadTask.cancel(true);
                            myApp.downloadTask = null;
                        }
                        finish();
                        return true;
                    }
                    return false;
                }
            });
            return progressDialog;
        default:
            return null;
        }
    }

    /**
     * showDialog must come first, because it is what assigns progressDialog through
     * onCreateDialog, and the task's constructor calls setMax on it. An existing task is handed
     * this instance's dialog and handler so that progress and completion reach the current
     * activity.
     */
    private void startsDownload() {
        showDialog(DIALOG_PROGRESS_ID);
        if (myApp.downloadTask == null) {
            myApp.downloadTask = new DownloadDatFileTask(AboutActivity.this, smpakDownloadSuccess,
                    progressDialog);
            myApp.downloadTask.execute();
        } else {
            myApp.downloadTask.connectProgressDialog(progressDialog, smpakDownloadSuccess);
        }
        if (myApp.downloadTask != null) {
            myApp.downloadTask.connectProgressDialog(progressDialog, smpakDownloadSuccess);
        }
    }

    private void showNoInternetMsg() {
        new AlertDialog.Builder(this)
        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        })
        .setTitle(R.string.app_name).setMessage(R.string.no_internet).show();
    }

    /**
     * Drops the task's dialog reference so background progress no longer updates a dialog
     * belonging to a paused activity; init reconnects it through startsDownload.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (myApp != null) {
            if (myApp.downloadTask != null) {
                myApp.downloadTask.disconnectProgressDialog();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Used for non-Wi-Fi connections: Yes starts the download, No closes the activity.
     */
    private void askUser() {
        new AlertDialog.Builder(this)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startsDownload();
            }
        })
        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { finish();}
        })
        .setTitle(R.string.app_name).setMessage(R.string.request_additional_data).show();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0, the scanner started by setExitHandler or by the No branch below, is
        // handled.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                final String contents = data.getStringExtra("SCAN_RESULT");
                Intent wordsIntent = new Intent(AboutActivity.this, WordsListActivity.class);

                // The http prefix also matches https contents. Yes opens the text with
                // ACTION_VIEW, and No starts the scanner again.
                if (contents.startsWith("http")) {
                    String msg = getString(R.string.request_open_url_question);
                    Utils.MsgBoxYesNo(AboutActivity.this, msg + "\n" + contents + " ?",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                        int which) {
                            Intent myIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(contents));
                            AboutActivity.this.startActivity(myIntent);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                        int which) {
                            Intent intent = new Intent(AboutActivity.this,
                            CaptureActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                            intent.setAction("com.google.zxing.client.android.SCAN");
                            intent.putExtra("SAVE_HISTORY", false);
                            startActivityForResult(intent, 0);
                        }
                    }
                    );
                } else {
                    // Any other scan is passed on as the "code" extra, and finish keeps Back from
                    // returning to the splash.
                    wordsIntent.putExtra("code", contents);
                    startActivity(wordsIntent);
                    finish();
                }
            } else if (resultCode == RESULT_CANCELED) {
                // Leaving the scanner without a result closes the splash as well.
                Log.d("TAG", "RESULT_CANCELED");
                finish();
            }
        }
    }
}
