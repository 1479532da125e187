/*
 * Application singleton holding the language, the download task that outlives activity instances,
 * the shared preferences and a lazily opened data pack. getApp returns the instance registered in
 * onCreate and again in init. init has to run before any preference access or Storage path use,
 * because it sets up the directories, opens the preferences, installs the crash handler and clears
 * temporary files on a background thread.
 */
package pl.elnefen.sins;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;

import pl.elnefen.sins.db.DbFile;
import pl.elnefen.sins.smpak.Metadata;
import pl.elnefen.sins.smpak.Storage;

public class MyApp extends Application {
  
  // Singleton
  private static MyApp thiz = null;
  /**
   * Set by AboutActivity.startsDownload and cleared when the task finishes or the user backs out
   * of the progress dialog.
   */
  public DownloadDatFileTask downloadTask;
  
  public MyApp() {
    // The default constructor fixes the language to "es".
    this("es");
  };
  
  protected String lang = null;
  
  public MyApp(String lang) {
    this.lang = lang;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    thiz = this;
  }
  
  public String applicationVersion() {
    String versionName;
    try {
      PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
      versionName = pi.versionName;
      // If debug 
      if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0) {
        versionName += " (dev)";
      }
    } catch (PackageManager.NameNotFoundException e) {
				versionName = "-";
    }
    return versionName;
	}
  
  public void init() {
    Storage.initDataAndCacheDir(this);
    Utils.createDataDir();
    Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this, Storage.getDataDir()));
    DbFile.init(this);
    thiz = this;
    prefs = getApplicationContext().getSharedPreferences("dictionaryextreme.prefs",
        Context.MODE_PRIVATE);
    new Thread(new Runnable() {
      @Override
      public void run() {
// remove temp files
        String strTmpDir = Storage.getTempDir().getAbsolutePath();
        File tmpDir = new File(strTmpDir);
        if (tmpDir.exists()) {
          String[] files = tmpDir.list();
          for (String f : files) {
            File delme = new File(String.format("%s/%s", strTmpDir, f));
            delme.delete();
          }
        }
      }
    }).start();
  }
  
  public static MyApp getApp() {
    return thiz;
  }
  
  public String getLang() {
    return lang;
  }
  
  public String getSmpakPath() {
    return Storage.getDataDir() + "/sins.dat";
  }
  
  public String getDatabasePath() {
    return Storage.getDataDir() + "/sins.db";
  }
  
  // lazily opened storage
  private Storage currentStorage = null;
  
  /**
   * The pack is opened on first use; any Throwable is logged and null is returned, so a later call
   * tries again.
   */
  public Storage getStorage() {
    if (currentStorage == null) {
      try {
        File smpak = new File(getSmpakPath());
      currentStorage = new Storage(new Metadata(smpak), smpak);
      } catch (Throwable e) {
        Log.e("MyApp", "Error during open SMPAK", e);
        currentStorage = null;
      }
    }
    return currentStorage;
  }

  /**
   * An existing database file counts as already unpacked; otherwise "sins.db" is extracted from
   * the pack, and false means the pack could not be opened or the extraction failed.
   */
  public boolean unpackDb() {
    Utils.createDataDir();
    File outFile = new File(getDatabasePath());
    if (outFile.exists()) {
      return true;
    }
    return getStorage() != null && getStorage().extractFile("sins.db", outFile);
  }
  
  /**
   * Cached by isInternetConnection and read by isWifiConnection, so the two must be called in that
   * order.
   */
  private NetworkInfo ni = null;

  public boolean isInternetConnection() {
    ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    ni = cm.getActiveNetworkInfo();
    return ni != null;
  }

  public boolean isWifiConnection() {
    if (ni != null) {
      return ni.getType() == ConnectivityManager.TYPE_WIFI;
    }
    return false;
  }

  /**
   * Null until init runs; commit writes synchronously.
   */
  private SharedPreferences prefs = null;
  public void prefsPut(String name, int value) {
    SharedPreferences.Editor e = prefs.edit();
    e.putInt(name, value);
    e.commit();
  }
  public void prefsPut(String name, boolean value){
    SharedPreferences.Editor e = prefs.edit();
    e.putBoolean(name, value);
    e.commit();
  }
  public int prefsGetInt(String name) {
    // Missing keys read as 0 and false.
    return prefs.getInt(name, 0);
  }
  public boolean prefsGetBool(String name){
    return prefs.getBoolean(name, false);
  }
}
