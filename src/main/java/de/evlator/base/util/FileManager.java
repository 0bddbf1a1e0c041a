/*
 * Manages a process-wide scratch directory for temporary files, and offers static helpers to
 * create, read, write, copy, move and delete files and directory trees. prepareInstance uses a
 * "tmp" folder under the external cache directory when storage allows and falls back to the
 * internal cache, wiping any old contents first. getInstance instead makes an instance whose root
 * is created lazily in the default temp location. cleanup deletes the root and is reached from
 * destroy, from finalization and from a shutdown hook.
 */
package de.evlator.base.util;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;

import de.evlator.engine.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Properties;

public final class FileManager {
  /**
   * Shared singleton, read and replaced only inside the class-synchronized static methods.
   */
  private static FileManager instance;

  /**
   * If an instance already exists it is returned unchanged; otherwise the external cache is tried,
   * then the internal cache, and null is returned when neither could be prepared.
   */
  public static synchronized FileManager prepareInstance(final Context context) {
    if (instance == null) {
      boolean success = false;

      try {
        // External storage counts when it is mounted or not removable and the context reports a
        // cache dir there; any exception is logged so the internal fallback is still tried.
        if (("mounted".equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) &&
            (context.getExternalCacheDir() != null))
          success = prepareInstance(context.getExternalCacheDir());
      }
      catch (final Throwable t) {
        Log.e(FileManager.class, t);
      }

      if (!success) {
        try {
          success = prepareInstance(context.getCacheDir());
        }
        catch (final Throwable t) {
          Log.e(FileManager.class, t);
        }
      }

      if (!success)
        new RuntimeException("failed to prepare root tmp directory");
    }
    return instance;
  }

  /**
   * Builds rootDir/tmp as the instance root; returns true without doing anything when an instance
   * already exists.
   */
  private static synchronized boolean prepareInstance(final File rootDir) {
    if (instance == null) {
      final File root = new File(rootDir, "tmp");
      // An existing tmp is reused only after it was fully deleted, which clears files left from an
      // earlier run; a partial delete fails the attempt.
      if (!root.exists() || deleteRecursive(root)) {
        if (mkdir(root)) {
          instance = new FileManager();
          instance.root = root;
        }
        else {
          Log.w(FileManager.class, "failed to prepare root tmp directory");
          return false;
        }
        return true;
      }
      else {
        Log.w(FileManager.class, "failed to prepare root tmp directory");
        return false;
      }
    }
    return true;
  }

  /**
   * An instance made here has no root, so getRoot later creates a random directory in the default
   * temp location.
   */
  public static synchronized FileManager getInstance() {
    if (instance == null)
      instance = new FileManager();
    return instance;
  }

  /**
   * After this, the next getInstance or prepareInstance call builds a new instance.
   */
  public static synchronized void destroy() {
    if (instance != null) {
      instance.cleanup();
      instance = null;
    }
  }

  /**
   * Every instance registers its own shutdown hook, which deletes that instance's root when the
   * runtime exits.
   */
  private FileManager() {
    // This module will be called at the end to remove TMP files
    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
      @Override public void run() {
        cleanup();
      }
    }));
  }

  /* (non-Javadoc)
   * @see java.lang.Object#finalize()
   */
  @Override
  protected void finalize() throws Throwable {
    cleanup();
    super.finalize();
  }

  /**
   * Nulling root makes repeated calls from the hook, the finalizer and destroy harmless; a later
   * getRoot creates a new directory.
   */
  public synchronized void cleanup() {
    if (root != null) {
      deleteRecursive(root);
      root = null;
    }
  }

  private File root;

  public synchronized File getRoot() {
    if (root == null) {
      try {
        // createTempFile reserves a unique name, and the file is then swapped for a directory of
        // that name; the elapsed-time suffix makes the name vary further.
        final File randFile = File.createTempFile("tmp_", "_" + SystemClock.elapsedRealtime());
        if (!randFile.delete() || !randFile.mkdir())
          throw new IOException("failed to prepare root tmp directory");
        root = randFile;
      }
      catch (final IOException e) {
        // On failure root stays null, so callers receive null and the next call tries again.
        Log.e(this, e);
      }
    }
    return root;
  }

  public File createTempFile() {
    return createTempFile("tmp_", "");
  }

  public File createTempFile(final String prefix) {
    return createTempFile(prefix, "");
  }

  public synchronized File createTempFile(final String prefix, final String suffix) {
    final File root = getRoot();
    // mkdir recreates the root if it was deleted after being set, for example by cleanup on
    // another path.
    if (root != null && mkdir(root))
      try {
        return File.createTempFile(prefix, suffix, root);
      }
      catch (final IOException e) {
        Log.e(this, e);
      }
    return null;
  }

  public File createTempDirectory() {
    return createTempDirectory("tmp_", "");
  }

  public File createTempDirectory(final String prefix) {
    return createTempDirectory(prefix, "");
  }

  /**
   * Uses the same reserve-then-replace trick as getRoot, inside the root, and returns null on any
   * failure.
   */
  public synchronized File createTempDirectory(final String prefix, final String suffix) {
    final File root = getRoot();
    if (root != null) {
      try {
        final File randFile = File.createTempFile(prefix, suffix, root);
        if (!randFile.delete() || !randFile.mkdir())
          throw new IOException("failed to prepare root tmp directory");
        return randFile;
      }
      catch (final IOException e) {
        Log.e(FileManager.class, e);
      }
    }
    return null;
  }

  /**
   * Depth-first: children go before their directory, and the first child that fails stops the walk
   * with false, leaving the rest in place. Null gives false; a path that doesn't exist counts as
   * already deleted.
   */
  public static boolean deleteRecursive(final File fileOrDirectory) {
    if (fileOrDirectory == null)
      return false;
    if (!fileOrDirectory.exists())
      return true;
    if (fileOrDirectory.isDirectory()) {
      final File[] children = fileOrDirectory.listFiles();
      // listFiles returns null when the directory can't be listed; then only deleting the
      // directory itself decides the result.
      if (children != null)
        for (final File child : children)
          if (!deleteRecursive(child))
            return false;
    }
    return fileOrDirectory.delete();
  }

  /**
   * Returns true whenever the path already exists, without checking that it is a directory.
   */
  public static boolean mkdir(final File dir) {
    if (!dir.exists()) {
      // remember the topmost missing directory so partially created ones can be removed again
      File topNonExisting = dir;
      File parent = dir.getParentFile();
      // For /a/b/c where only /a exists, the loop stops with topNonExisting at /a/b, so a failed
      // mkdirs removes /a/b and everything created below it.
      while ((parent != null) && !parent.exists()) {
        topNonExisting = parent;
        parent = parent.getParentFile();
      }
      if (!dir.mkdirs()) {
        if (topNonExisting != null)
          deleteRecursive(topNonExisting);
        return false;
      }
    }
    return true;
  }

  /**
   * Reserves a unique name inside parentDir, deletes the placeholder file and makes a directory of
   * that name; I/O errors are swallowed and give null.
   */
  public static File createRandomDirectory(final String prefix, final String suffix, final File parentDir) {
    if (mkdir(parentDir)) {
      try {
        final File randFile = File.createTempFile(prefix, suffix, parentDir);
        final File randDir = new File(randFile.getPath());
        randFile.delete();
        if (randDir.mkdir())
          return randDir;
      }
      catch (final IOException e) {
      }
    }
    return null;
  }

  /**
   * Same reserve-and-delete steps for a plain file; createNewFile returns false, and so null is
   * returned, if something else took the name in between.
   */
  public static File createRandomFile(final String prefix, final String suffix, final File parentDir) {
    if (mkdir(parentDir)) {
      try {
        final File randFile = File.createTempFile(prefix, suffix, parentDir);
        final File newFile = new File(randFile.getPath());
        randFile.delete();
        if (newFile.createNewFile())
          return newFile;
      }
      catch (final IOException e) {
      }
    }
    return null;
  }

  /**
   * The whole file is read through StreamUtil.getContent; the finally closes the input stream even
   * when reading fails.
   */
  public static String getContent(final File file) throws IOException {
    final FileInputStream in = new FileInputStream(file);
    try {
      return StreamUtil.getContent(in);
    }
    finally {
      in.close();
    }
  }

  public static String getContent(final File file, final Charset charset) throws IOException {
    final FileInputStream in = new FileInputStream(file);
    try {
      return StreamUtil.getContent(in, charset);
    }
    finally {
      in.close();
    }
  }

  /**
   * Pumps in to the file after creating its parent directories, and deletes the partly written
   * file if pumping fails. Only out is closed here; the caller still owns in.
   */
  public static boolean putContent(final File file, final InputStream in) {
    if (mkdir(file.getParentFile()))
      try {
        final FileOutputStream out = new FileOutputStream(file);
        try {
          StreamUtil.pump(in, out);
          return true;
        }
        catch (final IOException e) {
          Log.e(FileManager.class, e);
        }
        finally {
          out.close();
        }
        file.delete();
      }
      catch (final IOException e) {
        Log.e(FileManager.class, e);
      }
    return false;
  }

  public static boolean putContent(final File file, final String content) {
    // String.getBytes() encodes with the platform default charset.
    return putContent(file, content.getBytes());
  }

  public static boolean putContent(final File file, final byte[] content) {
    if (mkdir(file.getParentFile()))
      try {
        final FileOutputStream out = new FileOutputStream(file);
        try {
          out.write(content);
          return true;
        }
        catch (final IOException e) {
          Log.e(FileManager.class, e);
        }
        finally {
          out.close();
        }
        file.delete();
      }
      catch (final IOException e) {
        Log.e(FileManager.class, e);
      }
    return false;
  }

  /**
   * Properties.store writes in the ISO 8859-1 properties format; a null comment still leaves the
   * timestamp line.
   */
  public static boolean putContent(final File file, final Properties content) {
    if (mkdir(file.getParentFile()))
      try {
        final FileOutputStream out = new FileOutputStream(file);
        content.store(out, null);
        out.close();
        return true;
      }
      catch (final IOException e) {
        Log.e(FileManager.class, e);
        file.delete();
      }
    return false;
  }

  /**
   * Copies one file or a whole directory tree. A directory copy needs a target that doesn't exist
   * yet and removes the partly built tree when any child fails; a file copy overwrites the target.
   * Anything that is neither file nor directory gives false.
   */
  public static boolean copy(final File source, final File target) {
    if (!source.exists()) {
      Log.d(FileManager.class, ".copy(" + source + ", " + target + ") - source does not exist");
      return false;
    }

    if (source.isDirectory()) {
      if (target.exists()) {
        Log.d(FileManager.class, ".copy(" + source + ", " + target + ") - source is directory and target already exists");
        return false;
      }

      if (!mkdir(target)) {
        Log.d(FileManager.class, ".copy(" + source + ", " + target + ") - failed to create target directory");
        return false;
      }

      for (final File file : source.listFiles()) {
        if (!copy(file, new File(target, file.getName()))) {
          deleteRecursive(target);
          return false;
        }
      }
    }
    else if (source.isFile()) {
      try {
        final FileInputStream in = new FileInputStream(source);
        try {
          final FileOutputStream out = new FileOutputStream(target);
          try {
            StreamUtil.pump(in, out);
          }
          catch (final IOException e) {
            // Closing before delete releases the handle on the file; the finally then closes it a
            // second time, which FileOutputStream allows.
            out.close();
            target.delete();
            throw e;
          }
          finally {
            out.close();
          }
        }
        finally {
          in.close();
        }
      }
      catch (final IOException e) {
        Log.e(FileManager.class, e);
        return false;
      }
    }
    else {
      Log.e(FileManager.class, ".copy(" + source + ", " + target + ") - unknown source type");
      return false;
    }

    return true;
  }

  /**
   * Copies a single file: it creates the parent directory only when the target is missing,
   * overwrites an existing target, and prints stack traces instead of logging.
   */
  public static boolean _copy(final File source, final File target) {
    if (!source.exists())
      return false;

    if (!target.exists() && !mkdir(target.getParentFile()))
      return false;

    try {
      final FileInputStream in = new FileInputStream(source);
      try {
        final FileOutputStream out = new FileOutputStream(target);
        try {
          StreamUtil.pump(in, out);
        }
        catch (final IOException e) {
          e.printStackTrace();
          out.close();
          target.delete();
          return false;
        }
        finally {
          out.close();
        }
      }
      catch (final IOException e) {
        e.printStackTrace();
        return false;
      }
      finally {
        in.close();
      }
    }
    catch (final IOException e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Refuses to overwrite: the target must not exist, and its parent is created first.
   */
  public static boolean move(final File source, final File target) {
    if (!source.exists()) {
      Log.d("FileManager", ".move(" + source + ", " + target + ") - source does not exist");
      return false;
    }

    if (target.exists()) {
      Log.d("FileManager", ".move(" + source + ", " + target + ") - target already exists");
      return false;
    }

    if (!mkdir(target.getParentFile())) {
      Log.d("FileManager", ".move(" + source + ", " + target + ") - failed to create target parent directory");
      return false;
    }

    // rename fails across storage volumes, so fall back to copy and delete
    if (!source.renameTo(target)) {
      if (copy(source, target)) {
        // The copy succeeded, so the source is removed; whether that delete works doesn't change
        // the true result.
        deleteRecursive(source);
        return true;
      }
      Log.d("FileManager", ".move(" + source + ", " + target + ") - move to copy fallback failed");
      return false;
    }
    return true;
  }

  /**
   * Moves a directory's contents into target, which may already exist: plain files are renamed one
   * by one and subdirectories go through move, which fails if that subdirectory's target exists.
   * Items moved before a failure stay moved, and the emptied source directory is left in place.
   */
  public static boolean _move(final File source, final File target) {
    if (!source.isDirectory())
      return source.renameTo(target);

    if (!mkdir(target))
      return false;

    for (final File file : source.listFiles())
      if (file.isDirectory()) {
        if (!move(file, new File(target, file.getName())))
          return false;
      }
      else if (!file.renameTo(new File(target, file.getName())))
        return false;

    return true;
  }

}
