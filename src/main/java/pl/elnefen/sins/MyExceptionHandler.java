package pl.elnefen.sins;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes an uncaught exception to crash_<time>.txt in the data folder, then hands it on to the
 * handler that was the default before.
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

  private final Thread.UncaughtExceptionHandler previous;
  private final String dataDir;

  public MyExceptionHandler(Context context, String dataDir) {
    this.previous = Thread.getDefaultUncaughtExceptionHandler();
    this.dataDir = dataDir;
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    File log = new File(dataDir, String.format("crash_%d.txt", System.currentTimeMillis()));
    try {
      PrintWriter out = new PrintWriter(new FileWriter(log));
      ex.printStackTrace(out);
      out.close();
    } catch (IOException e) {
    }
    if (previous != null) {
      previous.uncaughtException(thread, ex);
    }
  }
}
