/*
 * Stores downloaded or drafted attachment bytes in one folder per attachment id under the app
 * cache directory, and deletes those folders again. Each save first goes through getTargetFile,
 * which builds the file name from the part id and a preview prefix, adds a numbered suffix so
 * existing files are not overwritten, and refuses names that resolve outside the folder. The
 * private saveCacheFile then copies the stream into that file and reports the file URI, the byte
 * count and whether it worked in a SavedFileInfo. A failed or empty write removes the file it
 * started.
 */
package com.zenmevia.android.lib.messaging.attachment;

import android.net.Uri;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.util.ShownFeedbackPreferences;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class AttachmentCache {
  private static Logger logger = Logger.getLogger(AttachmentCache.class);

  /**
   * The empty .nomedia marker goes in the cache root, not in the attachment folder. If it can't be
   * created, the error is ignored so saving still goes ahead.
   */
  private static void checkNoMediaFile() {
    File file = new File(App.getContext().getCacheDir(), ".nomedia");
    if (!file.exists()) {
      try {
        file.createNewFile();
      } catch (Exception e) {
        // ignore
      }
    }
  }

  public static boolean deleteFolder(long attachmentId) {
    File folder = getFolder(attachmentId);
    return folder != null && deleteFolder(folder);
  }

  /**
   * Ids of zero or below give null, so saves for them return null and deleteFolder(long) returns
   * false.
   */
  private static File getFolder(long attachmentId) {
    if (attachmentId > 0) {
      return new File(App.getContext().getCacheDir(), String.valueOf(attachmentId));
    }
    return null;
  }

  /**
   * Example: preview, part 3, "a.jpg" gives "3_p_a.jpg", and "3_p_a-1.jpg" if that exists. A
   * negative partId or a null fileName leaves the name as given, and a null name gives a null
   * target. The draft flag is only logged.
   */
  private static File getTargetFile(boolean preview, boolean draft, long attachmentId, int partId,
      String fileName) {
    File folder = getFolder(attachmentId);
    String safeFileName = fileName;
    if (partId >= 0 && fileName != null) {
      if (preview) {
        safeFileName = "p_" + safeFileName;
      }
      safeFileName = partId + "_" + safeFileName;
    }
    File targetFile = null;
    if (folder != null && safeFileName != null) {
      targetFile = new File(folder, safeFileName);
      // The regex puts "-i" before the last extension, trying up to "-99". A name with no
      // extension stays the same, so the loop ends on the existing path.
      for (int i = 1; targetFile.exists() && i < 100; i++) {
        targetFile = new File(folder, safeFileName.replaceFirst("\\.[^\\.]+$", "-" + i + "$0"));
      }
      // Names such as "../x" fail here. The separator appended in isInsideFolder stops a sibling
      // folder like "12x" from passing for folder "12".
      if (!isInsideFolder(folder, targetFile)) {
        targetFile = null;
      }
    }
    if (logger.isDebugEnabled()) {
      logger.debug("preview: " + preview + ", draft: " + draft + " => "
          + (targetFile != null ? targetFile.getAbsolutePath() : null));
    }
    return targetFile;
  }

  private static boolean isInsideFolder(File folder, File file) {
    try {
      String base = folder.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(base);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Byte-array variant that also writes the chosen path, or its absence, to the upload log. A null
   * array returns null.
   */
  public static SavedFileInfo saveCacheFile(boolean preview, boolean draft, long attachmentId,
      int partId, String fileName, byte[] data) {
    File targetFile = getTargetFile(preview, draft, attachmentId, partId, fileName);
    if (targetFile != null && data != null) {
      ShownFeedbackPreferences.appendUploadLog("target file: " + targetFile.getAbsolutePath());
      return saveCacheFile(targetFile, new ByteArrayInputStream(data));
    }
    ShownFeedbackPreferences.appendUploadLog("no target file");
    return null;
  }

  /**
   * Depth-first. It stops at the first file or subfolder that can't be deleted and returns false,
   * which leaves the rest in place.
   */
  private static boolean deleteFolder(File folder) {
    if (folder != null) {
      File[] files = folder.listFiles();
      if (files != null && files.length > 0) {
        for (File file : files) {
          if (file.isDirectory()) {
            if (!deleteFolder(file)) {
              return false;
            }
          } else {
            if (!file.delete()) {
              return false;
            }
          }
        }
      }
      return folder.delete();
    }
    return false;
  }

  public static SavedFileInfo saveCacheFile(boolean preview, boolean draft, long attachmentId,
      int partId, String fileName, InputStream inputStream) {
    File targetFile = getTargetFile(preview, draft, attachmentId, partId, fileName);
    if (targetFile != null && inputStream != null) {
      return saveCacheFile(targetFile, inputStream);
    }
    return null;
  }

  /**
   * The caller keeps ownership of inputStream and closes it. The URI encodes the path but keeps
   * "/" unescaped. Copying runs in 1 KB chunks until read returns 0 or -1, and success needs at
   * least one byte.
   */
  private static SavedFileInfo saveCacheFile(File file, InputStream inputStream) {
    file.getParentFile().mkdirs();
    checkNoMediaFile();
    SavedFileInfo savedFileInfo = new SavedFileInfo();
    savedFileInfo.size = 0;
    savedFileInfo.success = false;
    try {
      savedFileInfo.uri = Uri.parse("file://" + Uri.encode(file.getAbsolutePath(), "/"));
      OutputStream outputStream = new FileOutputStream(file);
      byte[] buffer = new byte[1024];
      int read = 0;
      while ((read = inputStream.read(buffer)) > 0) {
        savedFileInfo.size += read;
        outputStream.write(buffer, 0, read);
      }
      if (savedFileInfo.size > 0) {
        savedFileInfo.success = true;
      }
      outputStream.close();
    } catch (Exception e) {
      logger.error("failed to save file", e);
      ShownFeedbackPreferences.appendUploadLog(
          String.format("failed to save file: %s: %s", e.getClass().getName(), e.getMessage()));
    }
    // Removes an empty or partly written file so that no invalid cache entry remains.
    if (!savedFileInfo.success) {
      file.delete();
    }
    return savedFileInfo;
  }

  public static class SavedFileInfo {
    public Uri uri;
    /**
     * The private saveCacheFile overwrites this default with false before writing.
     */
    public boolean success = true;
    public int size;
  }
}
