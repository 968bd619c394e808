/*
 * Downloads an emoji image pack matched to the screen density and unpacks it into the emoji folder
 * as background work queued through JobIntentService. start() queues the work only while account
 * preferences report the pack as not downloaded, and onHandleWork checks that flag again before
 * doing anything. It then clears the emoji folder, downloads the zip only when no zip file is
 * already present, and extracts it. Extraction stores a download date in account preferences when
 * it succeeds, clears the folder when it fails, and deletes the zip file either way.
 */
package com.zenmevia.android.lib.util;

import android.content.Intent;
import android.util.DisplayMetrics;

import androidx.core.app.JobIntentService;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

public class EmojiDownloadService extends JobIntentService {

    private static final Logger LOGGER = Logger.getLogger(EmojiDownloadService.class);

    /**
     * Removes the emoji folder together with everything inside it; the success flag from
     * deleteFolder is discarded.
     */
    private static void clearEmojiFolder() {
        deleteFolder(EmojiParser.EMOJI_FOLDER);
    }

    /**
     * Deletes depth-first and stops at the first entry that cannot be deleted, returning false and
     * leaving the remaining entries in place. A null folder returns false. When listFiles returns
     * null (for example for a plain file), the method goes straight to folder.delete().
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

    /**
     * Picks the pack for the screen density using the platform constants DENSITY_HIGH (240) and
     * DENSITY_XHIGH (320). For example, 160 dpi gets "hdpi", 280 dpi gets "xhdpi", and 320 dpi or
     * more gets "xxhdpi".
     */
    private void downloadZip() {
        int densityDpi = App.getContext().getResources().getDisplayMetrics().densityDpi;

        String name;

        if (densityDpi < DisplayMetrics.DENSITY_HIGH) {
            name = "hdpi";
        } else if (densityDpi < DisplayMetrics.DENSITY_XHIGH) {
            name = "xhdpi";
        } else {
            name = "xxhdpi";
        }

        // The string resource is a format pattern, and the bucket name fills its placeholder.
        String url = String.format(App.getContext().getString(R.string.emoji_download_url), name);

        try {
            InputStream inputStream = new URL(url).openStream();
            FileOutputStream fileOutputStream = new FileOutputStream(EmojiParser.EMOJI_ZIP);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("downloading emoji pack " + url);
            }

            byte[] buffer = new byte[1024];

            int length;

            // A read of 0 or -1 ends the copy; a failure removes the partial file, so extraction
            // finds nothing and the pack stays marked as not downloaded.
            while ((length = inputStream.read(buffer, 0, buffer.length)) > 0) {
                fileOutputStream.write(buffer, 0, length);
            }

            fileOutputStream.close();
            inputStream.close();
        } catch (Exception e) {
            LOGGER.error("failed to download emoji zip", e);

            EmojiParser.EMOJI_ZIP.delete();
        }
    }

    /**
     * Writes each zip entry as a file under the emoji folder, using the entry name as the relative
     * path. A missing zip makes the FileInputStream constructor throw, which leads to the catch
     * block, so no download date is stored.
     */
    private void extractZip() {
        final int BUFFER = 1024;

        try {
            FileInputStream fileInputStream = new FileInputStream(EmojiParser.EMOJI_ZIP);
            ZipInputStream zipInputStream = new java.util.zip.ZipInputStream(fileInputStream);
            ZipEntry zipEntry;

            // Creates only the last directory level. onHandleWork has already cleared the folder,
            // so extraction starts from an empty directory.
            EmojiParser.EMOJI_FOLDER.mkdir();

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                File outputFile = new File(EmojiParser.EMOJI_FOLDER, zipEntry.getName());

                // zip slip protection
                if (!outputFile.getCanonicalPath().startsWith(EmojiParser.EMOJI_FOLDER.getCanonicalPath())) {
                    // An entry whose canonical path resolves outside the folder, such as "../x",
                    // is skipped without writing and without stopping the rest of the archive.
                    continue;
                }

                FileOutputStream fileOutputStream = new FileOutputStream(outputFile);

                byte[] buffer = new byte[BUFFER];

                int length;

                while ((length = zipInputStream.read(buffer, 0, buffer.length)) > 0) {
                    fileOutputStream.write(buffer, 0, length);
                }

                zipInputStream.closeEntry();

                fileOutputStream.close();
            }

            zipInputStream.close();

            // Reached only when every entry was read without an exception, so a partly extracted
            // pack never gets a download date.
            App.getAccountPreferences().setEmojiDownloadDate(System.currentTimeMillis());
        } catch (Exception e) {
            LOGGER.error("failed to extract emojis", e);

            // Removes partial output so a later run starts again from an empty folder.
            clearEmojiFolder();
        } finally {
            // Runs on success and on failure, so the next run downloads a fresh archive instead of
            // reusing this one.
            EmojiParser.EMOJI_ZIP.delete();
        }
    }

    /**
     * Job id 1 identifies this work to JobIntentService, and every enqueue for this class has to
     * use the same id.
     */
    public static void start() {
        if (!App.getAccountPreferences().isEmojiDownloaded()) {
            JobIntentService.enqueueWork(App.getContext(),
                    EmojiDownloadService.class, 1, new Intent(App.getContext(),
                    EmojiDownloadService.class));
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Checked again because the work may have been queued several times before an earlier run
        // finished.
        if (App.getAccountPreferences().isEmojiDownloaded()) {
            return;
        }

        clearEmojiFolder();

        // If a zip file already exists, it is extracted without downloading.
        if (!EmojiParser.EMOJI_ZIP.exists()) {
            downloadZip();
        }

        extractZip();
    }
}
