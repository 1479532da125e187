package pl.elnefen.sins.smpak;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The list of entries in a data file, a ZIP archive holding sins.db, words/<recNum>.mp3 and
 * sentence/<recNum>.mp3.
 */
public class Metadata {

  private final Set<String> entries = new HashSet<String>();

  public Metadata(File file) throws IOException {
    ZipFile zip = new ZipFile(file);
    try {
      Enumeration<? extends ZipEntry> e = zip.entries();
      while (e.hasMoreElements()) {
        entries.add(e.nextElement().getName());
      }
    } finally {
      zip.close();
    }
  }

  public boolean contains(String name) {
    return entries.contains(name);
  }
}
