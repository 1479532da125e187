/*
 * Static helpers for Ok and Yes/No dialogs titled with the app name, for creating the data
 * directory, for splitting and joining path strings, and for copying a stream into a file.
 */
package pl.elnefen.sins;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pl.elnefen.dictionary.R;
import pl.elnefen.sins.smpak.Storage;

public class Utils {
  
  public static void MsgBox(Context context, String msg, OnClickListener onClick) {
    new AlertDialog.Builder(context)
    .setPositiveButton("Ok", onClick)
    .setTitle(R.string.app_name).setMessage(msg).show();
  }
  
  public static void MsgBox(Context context, int msg, OnClickListener onClick) {
    new AlertDialog.Builder(context)
    .setPositiveButton("Ok", onClick)
    .setTitle(R.string.app_name).setMessage(msg).show();
  }
  
  public static void MsgBoxYesNo(Context context, String msg, OnClickListener onYes, OnClickListener onNo) {
    new AlertDialog.Builder(context)
    .setPositiveButton(R.string.yes, onYes)
    .setNegativeButton(R.string.no, onNo)
    .setTitle(R.string.app_name).setMessage(msg).show();
  }
  
  public static boolean createDataDir() {
    File dataDir = new File(Storage.getDataDir());
    // True only when the directory was newly created; false both when it already existed and when
    // mkdirs failed.
    return dataDir.exists() ? false : dataDir.mkdirs();
  }

  /**
   * Return value after last dot Sample: for p=/home/user/dict.dat return "dat"
   */
  public static String getExtension(String fullPath) {
    // Without a dot lastIndexOf gives -1, so the whole path comes back unchanged.
    int dot = fullPath.lastIndexOf(".");
    return fullPath.substring(dot + 1);
  }
  
  // return directory part of full-path file name
  public static String getDirectoryName(String path) {
    // Gives null for a bare file name with no directory part.
    return new File(path).getParent();
  }
  
  public static String getFileNameWithoutExtension(String fileName) {
    File file = new File(fileName);
    int index = file.getName().lastIndexOf('.');
    // The dot must be neither the first nor the last character: "dict.dat" gives "dict", while
    // ".hidden", "name." and "name" all give "".
    return (index > 0 && index <= file.getName().length() - 2) ? file.getName().substring(0,
        index) : "";
  }
  
  public static String pathCombine(String path, String fileName) {
    // Adds a slash only when one is missing: "/data" and "/data/" both give "/data/x.db".
    String format = path.endsWith("/") ? "%s%s" : "%s/%s";
    return String.format(format, path, fileName);
  }
  
  public static String getFileName(String fileName) {
    return new File(fileName).getName();
  }
  
  /**
   * Copies until read returns 0 or less; the result is true only when the writes and both closes
   * succeed, and false on any I/O error.
   */
  public static boolean copyStreamToFile(InputStream input, File outFile) {
    boolean success = false;
    byte[] buf = new byte[0x10000];
    try {
      OutputStream out = new FileOutputStream(outFile);
      int read = input.read(buf);
      while (read > 0) {
        out.write(buf, 0, read);
        read = input.read(buf);
      }
      input.close();
      out.close();
      success = true;
    } catch (FileNotFoundException e) {
    } catch (IOException e) {
    }
    return success;
  }
}
