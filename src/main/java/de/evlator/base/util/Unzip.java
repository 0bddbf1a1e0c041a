/*
 * Walks the archive's entries in order, creating directories and streaming each file into place
 * through StreamUtil.pump, and reports progress after every entry. Any IOException ends the walk,
 * is logged and gives false. The ZipFile is closed in every case.
 */
package de.evlator.base.util;

import de.evlator.base.net.download.IDownloadTask;
import de.evlator.engine.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a zip archive file into a directory.
 */
public final class Unzip {

  private Unzip() {
  }

  /**
   * Extracts every entry of zip below dir, reporting the share of entries done to the task's
   * unzip progress when a task is given.
   * @return false when the archive cannot be read, an entry would land outside dir, or a file
   *         cannot be written; what was extracted so far stays in dir
   */
  public static boolean unzip(final File zip, final File dir, final IDownloadTask task) {
    try {
      final ZipFile zipFile = new ZipFile(zip);
      try {
        // Canonical paths resolve "..", so the comparison below sees where an entry really lands.
        final String base = dir.getCanonicalPath();
        final int count = zipFile.size();
        int done = 0;
        final Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
          final ZipEntry entry = entries.nextElement();
          final File target = new File(dir, entry.getName());
          final String path = target.getCanonicalPath();
          // With dir /a/b, entry ../c resolves to /a/c and fails both tests. The separator stops
          // /a/bc from passing as if it were inside /a/b. An entry that resolves to dir itself is
          // allowed.
          if (!path.equals(base) && !path.startsWith(base + File.separator)) {
            throw new IOException("invalid entry path " + entry.getName());
          }
          if (entry.isDirectory()) {
            if (!FileManager.mkdir(target)) {
              throw new IOException("failed to create " + target);
            }
          }
          else {
            // Archives may leave out directory entries, so each file's parent is created first.
            if (!FileManager.mkdir(target.getParentFile())) {
              throw new IOException("failed to create " + target.getParentFile());
            }
            final InputStream in = zipFile.getInputStream(entry);
            try {
              // An existing file of the same name is overwritten.
              final FileOutputStream out = new FileOutputStream(target);
              try {
                StreamUtil.pump(in, out);
              }
              finally {
                // The streams are closed in nested finally blocks, so each one is closed even when
                // the copy throws.
                out.close();
              }
            }
            finally {
              in.close();
            }
          }
          done++;
          if (task != null) {
            // The share counts entries, not bytes: 3 of 8 entries done gives 37 after integer
            // division. count is at least 1 here, since the loop runs only when the archive has
            // entries.
            task.setUnZipProgressPercent(done * 100 / count);
          }
        }
        // Reached only after every entry has been written.
        return true;
      }
      finally {
        zipFile.close();
      }
    }
    catch (final IOException e) {
      Log.e(Unzip.class, e);
      return false;
    }
  }

}
