/*
 * Reads items packed in one raw Android resource: entries lists each item's name, path, byte
 * offset and size inside resource resourceId, and an item is addressed as "name/path". Each access
 * opens the resource anew and skips to the item's offset, then decodes the bytes as a bitmap,
 * unpacks them as a zip archive into a directory, or copies them to a file. context, resourceId
 * and entries must be set up before any lookup; ResourceEntry.readHeader parses one 72-byte entry
 * record.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.trace.DebugTrace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RawResourceReader
{
	public static Context context;
	public static int resourceId;
	/**
	 * Filled by the caller; lookups scan it in order.
	 */
	public static List<ResourceEntry> entries = new ArrayList<ResourceEntry>();
	
	/**
	 * Set by getBitmap to the last entry whose key matched, and used for its decode.
	 */
	public static ResourceEntry currentEntry = null;

	/**
	 * Adds "name/path" for every entry whose name equals entryName, e.g. name "bg" with paths
	 * "a.png" and "b.png" gives "bg/a.png" and "bg/b.png".
	 */
	public static void listEntries(String entryName, List<String> outArray)
	{
		int i;
		for (i = 0; i < entries.size(); i++) 
		{
			ResourceEntry entry = entries.get(i);
			if (entry.name.equals(entryName)) {
				outArray.add(entryName + "/" + entry.path);
			}
		}
	}
	
	/**
	 * Looks up fileName as "name/path" and decodes that entry as a mutable bitmap; sampleSize 2
	 * yields half the width and height.
	 */
	public static Bitmap getBitmap(String fileName, int sampleSize)
	{
		int i;
		for (i = 0; i < entries.size(); i++) 
		{
			ResourceEntry entry = entries.get(i);
			if (fileName.equals(entry.name + "/" + entry.path)) {
				currentEntry = entry;
			}
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		options.inMutable = true;
		String msg = DebugTrace.log("var5.f13321c, var6)::::").append(decodeBitmap(currentEntry.offset, currentEntry.size, options)).toString();
		return decodeBitmap(currentEntry.offset, currentEntry.size, options);
	}

	/**
	 * Reads size bytes starting at offset into memory and decodes them; opts may be null. Returns
	 * null if decoding fails, memory runs out or I/O fails.
	 */
	public static Bitmap decodeBitmap(int offset, int size, BitmapFactory.Options opts)
	{
		Bitmap bitmap = null;
		try {
			InputStream inputStream = context.getResources().openRawResource(resourceId);
			inputStream.skip(offset);
			byte[] buffer = new byte[size];
			inputStream.read(buffer, 0, size);
			inputStream.close();
			if (opts == null) {
				bitmap = BitmapFactory.decodeByteArray(buffer, 0, size);
			} else {
				bitmap = BitmapFactory.decodeByteArray(buffer, 0, size, opts);
			}
			System.gc();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Unpacks the zip archive stored at the entry's offset into destDir. Returns -1 when no entry
	 * matches, 0 if the lookup throws, otherwise the number of zip entries visited, skipped ones
	 * included; after an error it returns the count reached so far.
	 */
	public static int unZipEntries(String entryName, String destDir, boolean replace, boolean hashNames)
	{
		DebugTrace.logPair("## unZipFiles ", entryName);
		int i;
		ResourceEntry ri = null;
		try {
			for (i = 0; i < entries.size(); i++) {
				ri = entries.get(i);
				// On a match the loop breaks with ri set; each miss resets ri, so ri is null after
				// the loop when nothing matched.
				if (entryName.equals(ri.name + "/" + ri.path))
					break;
				// not found yet
				ri = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		if (ri == null)
			return -1;
		InputStream inputStream = context.getResources().openRawResource(resourceId);
		try {
			inputStream.skip(ri.offset);
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] buffer = new byte[1024];
		ZipInputStream zis = new ZipInputStream(inputStream);
		ZipEntry zipEntry = null;
		try {
			zipEntry = zis.getNextEntry();
		} catch (IOException e) {
			e.printStackTrace();
		}
		i = 0;
		while (zipEntry != null) {
			try {
				String zipName = zipEntry.getName();
				String saveName;
				// Hashed names put every file flat in destDir under the md5 of its zip path.
				if (hashNames)
					saveName = AppUtils.md5(zipName);
				else
					saveName = zipName;
				i++;
				File dstFile = new File(destDir + "/" + saveName);
				// Entries whose canonical path leaves destDir, such as "../x", are skipped without
				// writing.
				if (!isInsideDir(dstFile, destDir)) {
					zis.closeEntry();
					zipEntry = zis.getNextEntry();
					continue;
				}
				// An existing file is kept unless replace is true.
				if (!dstFile.exists() || replace) {
					FileOutputStream fos = new FileOutputStream(dstFile);
					while (true) {
						int len = zis.read(buffer, 0, 1024);
						if (len <= -1)
							break;
						fos.write(buffer, 0, len);
					}
					fos.close();
				}
				zis.closeEntry();
				zipEntry = zis.getNextEntry();
			} catch (Exception e) {
				e.printStackTrace();
				return i;
			}
		}
		try {
			zis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return i;
	}

	/**
	 * Copies the entry's raw bytes to destPath and returns true, or returns false when no entry
	 * matches.
	 */
	public static boolean extractEntry(String entryName, String destPath)
	{
		int i;
		ResourceEntry ri = null;
		while (true) {
			try {
				for (i = 0; i < entries.size(); i++) {
					ri = entries.get(i);
					if (entryName.equals(ri.name + "/" + ri.path))
						break;
					// not found yet
					ri = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			break;
		}
		if (ri == null)
			return false;
		byte[] buffer = new byte[4096];
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(destPath));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		InputStream inputStream = context.getResources().openRawResource(resourceId);
		try {
			inputStream.skip(ri.offset);
		} catch (IOException e) {
			e.printStackTrace();
		}
		int len = 0;
		// Copies in chunks of at most 4096 bytes: size 10000 takes 4096, 4096 and 1808.
		for (int offs = 0; offs < ri.size; offs = offs + len) {
			int remains = ri.size - offs;
			if (remains > 4096)
				remains = 4096;
			len = 0;
			try {
				len = inputStream.read(buffer, 0, remains);
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fos.write(buffer, 0, len);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	public static class ResourceEntry
	{
		public String name;
		public String path;
		public int size;
		public int offset;

		/**
		 * Parses one 72-byte record: a 32-byte name and a 32-byte path, each UTF-8 with NUL
		 * padding removed, then size and offset as little-endian 32-bit ints.
		 */
		public void readHeader(InputStream ins)
		{
			int n = 0;
			try {
				byte[] buffer = new byte[128];
				n = ins.read(buffer, 0, 32);
				name = new String(buffer, 0, 32, "UTF-8").replace("\0", "");
				n = ins.read(buffer, 0, 32);
				path = new String(buffer, 0, 32, "UTF-8").replace("\0", "");
				n = ins.read(buffer, 0, 4);
				size = readInt32LE(buffer, 0);
				n = ins.read(buffer, 0, 4);
				offset = readInt32LE(buffer, 0);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public ResourceEntry() {
		}
	}

	/**
	 * Compares canonical paths, with the separator appended to the base so "/data/ab/f" does not
	 * count as inside "/data/a".
	 */
	private static boolean isInsideDir(File file, String dir) throws IOException
	{
		String base = new File(dir + "/").getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Assembles four bytes lowest first, so bytes 00 01 00 00 give 256; masking with 0xFF stops
	 * bytes above 0x7F from sign-extending.
	 */
	public static int readInt32LE(byte[] buffer, int offset)
	{
		return (buffer[offset] & 0xFF) 
				+ ((buffer[offset + 1] & 0xFF) << 8) 
				+ ((buffer[offset + 2] & 0xFF) << 16) 
				+ ((buffer[offset + 3] & 0xFF) << 24);
	}
}
