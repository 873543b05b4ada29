package oracle.ias.upgrade.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import oracle.ias.upgrade.exception.CopyFileException;

/**
 * Stand-in for the upgrade framework's CopyFile. A file is copied to a file (missing parent
 * directories are made) or into an existing directory under its own name; a directory is copied
 * with its whole tree. The filter, when given, picks the names copied from a directory; keepTimes
 * keeps the files' times.
 */
public class CopyFile {
  public void copyFile(String src, String dest, FilenameFilter filter, boolean keepTimes)
    throws CopyFileException {
    File srcFile = new File(src);
    File destFile = new File(dest);

    try {
      if (!srcFile.exists()) {
        throw new FileNotFoundException(src);
      }
      if (srcFile.isFile() && destFile.isDirectory()) {
        destFile = new File(destFile, srcFile.getName());
      }
      copy(srcFile, destFile, filter, keepTimes);
    }
    catch (IOException ex) {
      throw new CopyFileException("Cannot copy " + src + " to " + dest, ex);
    }
  }

  /**
   * As copyFile, but an existing target is left as it is.
   */
  public void copyFileNotOverwrite(String src, String dest, FilenameFilter filter,
                                   boolean keepTimes) throws CopyFileException {
    if (!new File(dest).exists()) {
      copyFile(src, dest, filter, keepTimes);
    }
  }

  private void copy(File src, File dest, FilenameFilter filter, boolean keepTimes)
    throws IOException {
    if (src.isDirectory()) {
      dest.mkdirs();
      for (String name : src.list(filter)) {
        copy(new File(src, name), new File(dest, name), filter, keepTimes);
      }
      return;
    }
    dest.getAbsoluteFile().getParentFile().mkdirs();
    CopyOption[] options = keepTimes ?
      new CopyOption[] {StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES} :
      new CopyOption[] {StandardCopyOption.REPLACE_EXISTING};
    Files.copy(src.toPath(), dest.toPath(), options);
  }
}
