/*
 * Writes attachment content from a URI, a byte array or a stream into a file on external storage,
 * and deletes the cache folder of one attachment. Previews and drafts go into a folder named after
 * the attachment id under BASE_DIR; all other files go into ATTACHMENT_DIR. All three public
 * saveCacheFile overloads choose the file through getTargetFile and then copy the data through the
 * private stream writer. That writer also creates the parent folders and a .nomedia file in
 * BASE_DIR. Callers get a SavedFileInfo, or null when there is no target file or no source.
 */
package com.zenmevia.android.sms.messaging.attachment;

import android.net.Uri;
import android.os.Environment;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.util.ShownFeedbackPreferences;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AttachmentCache
{
	private static final String NOMEDIA = ".nomedia";

	/**
	 * The Android/data/<package of App>/cache folder on external storage; per-attachment folders
	 * are created below it.
	 */
	private static final File BASE_DIR = new File(Environment.getExternalStorageDirectory(), String.format("Android/data/%s/cache", App.class.getPackage().getName()));
	
	// target folder for attachments that are neither previews nor drafts
	public static final File ATTACHMENT_DIR = new File(Environment.getExternalStorageDirectory(), "mysms"); 

	public static class SavedFileInfo
	{
		boolean success = true;
		Uri uri;
		int size;
	}
	
	public static SavedFileInfo saveCacheFile(boolean isPreview, boolean isDraft, long attachmentId, int partId, String filename, Uri uri)
	{
		SavedFileInfo result = null;
		
		File targetFile = getTargetFile(isPreview, isDraft, attachmentId, partId, filename);
		if (targetFile != null && uri != null)
		{
			try
			{
				// A failure to open the stream is logged and the method returns null; it does not
				// throw.
				InputStream is = App.getContext().getContentResolver().openInputStream(uri);
				result = saveCacheFile(targetFile, is);
			}
			catch(Exception e)
			{
				App.error("failed to open stream for uri " + uri, e);
			}
		}
		return result;
	}
	
	public static SavedFileInfo saveCacheFile(boolean isPreview, boolean isDraft, long attachmentId, int partId, String filename, byte[] data)
	{		
		SavedFileInfo result = null;
		
		File targetFile = getTargetFile(isPreview, isDraft, attachmentId, partId, filename);
		if (targetFile != null && data != null)
		{
			// Only this overload writes to the upload log, both when a target is found and when it
			// is not.
			ShownFeedbackPreferences.appendUploadLog("target file: " + targetFile.getAbsolutePath());
			
			InputStream is = new ByteArrayInputStream(data);
			result = saveCacheFile(targetFile, is);
		}
		else
		{
			ShownFeedbackPreferences.appendUploadLog("no target file");
		}
		return result;
	}
	
	public static SavedFileInfo saveCacheFile(boolean isPreview, boolean isDraft, long attachmentId, int partId, String filename, InputStream is)
	{
		SavedFileInfo result = null;
		
		File targetFile = getTargetFile(isPreview, isDraft, attachmentId, partId, filename);
		if (targetFile != null && is != null)
		{
			result = saveCacheFile(targetFile, is);
		}
		return result;
	}

	private static File getTargetFile(boolean isPreview, boolean isDraft, long attachmentId, int partId, String filename) 
	{
		File targetFile = null;
		File baseDir;
		// Previews and drafts need an attachmentId above zero; otherwise getFolder returns null
		// and so does this method. Example: partId 2 with "a.jpg" becomes "2_p_a.jpg" for a
		// preview and "2_a.jpg" for a draft. A negative partId keeps the name unchanged.
		if (isPreview || isDraft)
		{
			baseDir = getFolder(attachmentId);
			if (partId >= 0 && filename != null)
			{
				if (isPreview)
				{
					filename = "p_" + filename;
				}
				filename = partId + "_" + filename;
			}
		}
		else
		{
			baseDir = ATTACHMENT_DIR;
		}							
		
		if (baseDir != null)
		{			
			targetFile = new File(baseDir, filename);
			int i=1;
			// Tries up to 99 suffixed names, inserted before the last extension: "2_a.jpg" becomes
			// "2_a-1.jpg", then "2_a-2.jpg". After the 99th try the last name is used even if that
			// file exists.
			while (targetFile.exists() && i<100)
			{
				String newFileName = filename.replaceFirst("\\.[^\\.]+$", "-" + (i++) + "$0");
				targetFile = new File(baseDir, newFileName);
			}
			
			// Rejects names that resolve outside baseDir, such as one containing "../", by
			// returning null.
			if (!isInsideDir(baseDir, targetFile))
			{
				targetFile = null;
			}
		}
		return targetFile;
	}
	
	private static boolean isInsideDir(File dir, File file)
	{
		try
		{
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The separator is appended so that a folder "/cache/12" does not match the path
			// "/cache/123/x".
			String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
			return filePath.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	private static File getFolder(long attachmentId)
	{
		// Ids of zero or below have no folder, which turns off preview and draft saving and folder
		// deletion for them.
		return attachmentId > 0L ? new File(BASE_DIR, String.valueOf(attachmentId)) : null;
	}
	
	private static void checkNoMediaFile()
	{
		File noMediaFile = new File(BASE_DIR, NOMEDIA);
		if (!noMediaFile.exists())
		{
			try
			{
				noMediaFile.createNewFile();
			}
			catch(Exception ignore)
			{				
			}
		}
	}
	
	public static boolean deleteFolder(long attachmentId)
	{
		boolean result = false;
		
		File folder = getFolder(attachmentId);
		if (folder != null)
		{
			result = deleteFolder(folder);
		}
		return result;
	}
	
	/**
	 * Deletes recursively, children first. It stops at the first entry that cannot be deleted and
	 * returns false, leaving the remaining entries in place. An empty or unreadable listing goes
	 * straight to deleting f itself.
	 */
	private static boolean deleteFolder(File f)
	{
		boolean result = false;
		
		if (f != null)
		{
			File[] entries = f.listFiles();
			if (entries != null && entries.length > 0)
			{
				boolean success = true;
				for (File entry : entries)
				{
					if (entry.isDirectory())
					{						
						success = deleteFolder(entry);
					}
					else
					{
						success = entry.delete();
					}
					
					if (!success)
					{
						return result;
					}
				}
			}
			result = f.delete();
		}
		
		return result;
	}
	
	private static SavedFileInfo saveCacheFile(File targetFile, InputStream is)
	{
		targetFile.getParentFile().mkdirs();
		checkNoMediaFile();

		SavedFileInfo result = new SavedFileInfo();
		// The result starts as a failure and becomes a success only once the copy has written
		// bytes.
		result.size = 0;
		result.success = false;
		
		try
		{
			// Set before the copy, so the URI is filled in even when the save fails.
			result.uri = Uri.parse("file://" + targetFile.getAbsolutePath());
			
			OutputStream os = new FileOutputStream(targetFile);
			byte[] buf = new byte[1024];
			
			int len;
			while((len = is.read(buf)) > 0)
			{
				result.size += len;
				os.write(buf, 0, len);
			}
			
			if (result.size > 0)
			{
				result.success = true;
			}
			
			os.close();
		}
		catch(Exception e)				
		{
			App.error("failed to save file", e);		
			
			ShownFeedbackPreferences.appendUploadLog(String.format("failed to save file: %s: %s", e.getClass().getName(), e.getMessage()));
		}
		
		// Failed or empty writes delete the file, so no zero-byte file is left behind.
		if (!result.success)
		{
			targetFile.delete();
		}
		
		return result;
	}
	
}
