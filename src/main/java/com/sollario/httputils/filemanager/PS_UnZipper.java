/*
 * Extracts a zip archive into a destination folder on a background AsyncTask and reports progress
 * and errors to a listener. unzip builds the archive path and starts UnZipTask, which handles the
 * entries one at a time. The shared _errored flag is set by any failure; it stops the entry loop
 * and suppresses finishedSuccessfully. The count and byte progress calls run on the background
 * thread, while finishedSuccessfully runs on the UI thread.
 */
package com.sollario.httputils.filemanager;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PS_UnZipper
{
	private static final String TAG = "PS_UnZipper";
	/**
	 * Set by any failure and never cleared, so later runs on the same instance do not report
	 * success.
	 */
	protected boolean _errored;
	private String mFileName;
	private String mFilePath;
	private String mDestinationPath;
	private PS_UnZipListener _listener;

	public PS_UnZipper(String fileName, String filePath, String destinationPath, PS_UnZipListener listener)
	{
		mFileName = fileName;
		mFilePath = filePath;
		mDestinationPath = destinationPath;
		_listener = listener;
	}

	public void unzip()
	{
		// For example, filePath "a" and fileName "b" give "a/b.zip"; the extension is always
		// added.
		String fullPath = mFilePath +"/" + mFileName + ".zip";
		new UnZipTask().execute(fullPath, mDestinationPath);
	}

	public String getFileName()
	{
		return mFileName;
	}

	public String getFilePath()
	{
		return mFilePath;
	}

	public String getDestinationPath()
	{
		return mDestinationPath;
	}
	
	public interface PS_UnZipListener
	{
		public void finishedSuccessfully();

		public void unZipError(Exception e);

		public void setTotal(int total);

		public void setCurrent(int current);
		
		public void progressBarMax(int max);
		
		public void progressBarUpdate(int update);
	}
	
	private class UnZipTask extends AsyncTask<String, Void, Boolean>
	{
		/**
		 * setTotal gets the number of entries, and setCurrent gets the count handled so far after
		 * each entry, including one that failed.
		 */
		@Override
		protected Boolean doInBackground(String... params)
		{
			String filePath = params[0];
			String destinationPath = params[1];

			File archive = new File(filePath);
			try
			{
				ZipFile zipfile = new ZipFile(archive);

				if(_listener != null)
				{
					_listener.setTotal(zipfile.size());
				}
				Enumeration<? extends ZipEntry> entries = zipfile.entries();
				int current = 0;
				while (entries.hasMoreElements())
				{
					ZipEntry entry = entries.nextElement();
					unzipEntry(zipfile, entry, destinationPath);
			        current++;
			        if(_listener != null)
					{
						_listener.setCurrent(current);
					}
			        
			        // unzipEntry handles its own errors, so this flag is the only way an entry's
			        // failure stops the loop.
			        if(_errored)
			        {
			        	break;
			        }
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "Error while extracting file " + archive, e);
				_listener.unZipError(e);
				_errored = true;
				return false;
			}
			return true;
		}

		/**
		 * Success depends on _errored rather than result, because failures inside unzipEntry still
		 * let doInBackground return true.
		 */
		@Override
		protected void onPostExecute(Boolean result)
		{
			if(!_errored){
				_listener.finishedSuccessfully();
			}
		}

		/**
		 * Directory entries only create their folder. File entries first create any missing parent
		 * folders, since zips may list files without their directory entries.
		 */
		private void unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir) throws IOException
		{
			try
			{
				if (entry.isDirectory())
				{
					createDir(resolveEntryFile(outputDir, entry));
					return;
				}

				File outputFile = resolveEntryFile(outputDir, entry);
				if (!outputFile.getParentFile().exists())
				{
					createDir(outputFile.getParentFile());
				}

				BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));

				FileOutputStream outputStream = null;
				int bytesWritten = 0;
				try
				{
					outputStream = new FileOutputStream(outputFile);
					byte[] buffer = new byte[4096];
					int len;
					// ZipEntry.getSize returns -1 when the size is unknown, and that value is
					// passed on as the maximum.
					_listener.progressBarMax((int) entry.getSize());
					while ((len = inputStream.read(buffer)) != -1)
					{
						outputStream.write(buffer, 0, len);
						bytesWritten += len;
						_listener.progressBarUpdate(bytesWritten);
					}

				}
				catch (Exception e)
				{
					_listener.unZipError(e);
					_errored = true;
				}
				finally
				{
					if (outputStream != null)
					{
						outputStream.close();
					}
					inputStream.close();
				}
			}
			catch (Exception e)
			{
				_listener.unZipError(e);
				_errored = true;
			}
		}

		/**
		 * Compares canonical paths so that names containing ".." or links cannot resolve outside
		 * outputDir. For example, with outputDir "/out", "a/b" resolves to "/out/a/b" and passes,
		 * while "../x" resolves to "/x" and throws. The added separator keeps "/outside" from
		 * matching "/out".
		 */
		private File resolveEntryFile(String outputDir, ZipEntry entry) throws IOException
		{
			File outputFile = new File(outputDir, entry.getName());
			String basePath = new File(outputDir, ".").getCanonicalPath();
			String filePath = outputFile.getCanonicalPath();
			String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix))
			{
				throw new IOException("Entry is outside of the target directory: " + entry.getName());
			}
			return outputFile;
		}

		/**
		 * Reports the error and sets the flag before throwing, so the caller's loop stops even
		 * though the exception is caught further up.
		 */
		private void createDir(File dir)
		{
			if (dir.exists())
			{
				return;
			}
			if (!dir.mkdirs())
			{
				RuntimeException runTime = new RuntimeException("Could not create directory: " + dir);
				_errored = true;
				_listener.unZipError(runTime);
				throw runTime;
			}
		}
	}
}
