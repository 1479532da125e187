package pl.elnefen.sins.smpak;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import pl.elnefen.sins.MyApp;
import pl.elnefen.sins.Utils;

/**
 * Extracts entries of a data file, and knows where the data file, the data folder and the temp
 * folder are.
 */
public class Storage {

  private static String dataDir = null;
  private static File tempDir = null;

  private final Metadata metadata;
  private final File file;

  public Storage(Metadata metadata, File file) {
    this.metadata = metadata;
    this.file = file;
  }

  /**
   * Data goes to the app's folder on external storage, temp files to its cache folder there.
   */
  public static void initDataAndCacheDir(Context context) {
    dataDir = context.getExternalFilesDir(null).getAbsolutePath();
    tempDir = context.getExternalCacheDir();
  }

  public static String getDataDir() {
    return dataDir;
  }

  public static File getTempDir() {
    return tempDir;
  }

  /**
   * The data file of a language. There is one language at a time, so it is the one MyApp opens.
   */
  public static File getFile(String lang) {
    return new File(MyApp.getApp().getSmpakPath());
  }

  public static boolean isExist(String lang) {
    return getFile(lang).exists();
  }

  public static long getFileSize(String lang) {
    return getFile(lang).length();
  }

  /**
   * False when the entry is missing or cannot be written to outFile.
   */
  public boolean extractFile(String name, File outFile) {
    if (!metadata.contains(name)) {
      return false;
    }
    try {
      ZipFile zip = new ZipFile(file);
      try {
        return Utils.copyStreamToFile(zip.getInputStream(zip.getEntry(name)), outFile);
      } finally {
        zip.close();
      }
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Extracts the entry to a new file in the temp folder. Returns its path, or "" on failure.
   */
  public String getAsTempFile(String name) {
    try {
      File tmp = File.createTempFile("snd", "." + Utils.getExtension(name), tempDir);
      if (extractFile(name, tmp)) {
        return tmp.getAbsolutePath();
      }
      tmp.delete();
    } catch (IOException e) {
    }
    return "";
  }
}
