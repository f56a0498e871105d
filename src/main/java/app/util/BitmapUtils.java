/*
 * Decodes, transforms, saves and indexes bitmaps. Decoding runs in two passes: a bounds-only
 * decode measures the image, computeSampleSize picks a power-of-two factor, and a second decode
 * loads a reduced, mutable bitmap from a file, byte array or content URI. Rotation goes through
 * Bitmap.createBitmap with a matrix, while both flips rewrite the given bitmap in place, row by
 * row. The media-store helpers look images up by file path in the _data column, and getMediaUri
 * inserts a row when the file exists but isn't indexed.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import app.trace.DebugTrace;

public class BitmapUtils {

	public static BitmapUtils instance;
	
	/**
	 * Read only by decodePicasaBitmap, so it must be set before that runs.
	 */
	public static Context appContext;
	
	/**
	 * Picks the smallest power of two that brings both halves below the request, so each side
	 * ends under twice the request: 4000x3000 into 1000x1000 gives 2 while 2000/2 stays at or
	 * above 1000, then 4 ends the loop, so the result is 4.
	 */
	public static int computeSampleSize(int outWidth, int outHeight, int reqWidth, int reqHeight)
	{
		int sampleSize = 1;
		try
		{
			// Images already within the request keep a factor of 1.
			if (outHeight > reqHeight || outWidth > reqWidth) 
			{
	            final int halfHeight = outHeight / 2;
	            final int halfWidth = outWidth / 2;

	            // Requests must be positive: with a zero request the condition stays true while
	            // the factor keeps doubling.
	            while ((halfWidth / sampleSize) >= reqWidth || (halfHeight / sampleSize) >= reqHeight) 
				{ sampleSize *= 2; }
	        }
		}
		catch(Exception e){ e.printStackTrace(); }
		return sampleSize;
	}
	
	public static int calcSampleSizeStream(InputStream data, int reqWidth, int reqHeight)
	{
		int sampleSize = 1;
		BitmapFactory.Options options = null;
		try  
		{
			// First decode with inJustDecodeBounds=true to check dimensions
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// This pass consumes the stream, so the real decode needs a freshly opened stream, as
			// decodePicasaBitmap does.
			BitmapFactory.decodeStream(data, null, options);
			
			// An undecodable image leaves outWidth and outHeight at -1, which stays below any
			// positive request and gives a factor of 1.
			sampleSize = computeSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
		}
		catch(Exception e){ e.printStackTrace(); }
		
		try
		{ String tmes = "Original size: " + options.outWidth + ", " + options.outHeight + ". SampleSize = " + sampleSize;
		} catch(Exception e2){}
		return sampleSize;
	}
	
	public static int calcSampleSizeFile(String file, int reqWidth, int reqHeight)
	{
		int sampleSize = 1;
		BitmapFactory.Options options = null;
		try  
		{
			// First decode with inJustDecodeBounds=true to check dimensions
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// A missing file behaves like an undecodable one and yields a factor of 1.
			BitmapFactory.decodeFile(file, options);
			
			sampleSize = computeSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
		}
		catch(Exception e){ e.printStackTrace(); }
		
		try
		{ String tmes = "Original size: " + options.outWidth + ", " + options.outHeight + ". SampleSize = " + sampleSize;
		} catch(Exception e2){}
		return sampleSize;
	}
	
	public static int calcSampleSizeBytes(byte[] data, int reqWidth, int reqHeight)
	{
		int sampleSize = 1;
		BitmapFactory.Options options = null;
		try  
		{
			// First decode with inJustDecodeBounds=true to check dimensions
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// A null array throws here, and the method returns 1.
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			
			sampleSize = computeSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
		}
		catch(Exception e){ e.printStackTrace(); }
		
		try
		{ String tmes = "Original size: " + options.outWidth + ", " + options.outHeight + ". SampleSize = " + sampleSize;
		} catch(Exception e2){}
		return sampleSize;
	}
	
	public static Bitmap decodeSampledFile(String file, int reqWidth, int reqHeight)
	{
		DebugTrace.b("## decodeBitmapFromFile file = ", file);
    	Bitmap bitmap = null;
		int sampleSize = 1;
		// A non-positive request skips the bounds pass and decodes at full size.
		if (reqWidth > 0 && reqHeight > 0)
		{
			try
			{ sampleSize = calcSampleSizeFile(file, reqWidth, reqHeight); } 
			catch(OutOfMemoryError er){ er.printStackTrace(); return null; }
			catch(Exception e){ e.printStackTrace(); return null; }
		}

		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inJustDecodeBounds = false;			
		o2.inSampleSize = sampleSize;
		// inMutable lets flipHorizontal and flipVertical write into the result with setPixels.
		o2.inMutable = true;
		// decodeFile returns null for a missing or undecodable file, and that null is returned.
		bitmap = BitmapFactory.decodeFile(file, o2);

		try { String tmes = "Bitmap size: " + bitmap.getWidth() + ", " + bitmap.getHeight();
		} catch(OutOfMemoryError er){}
		catch(Exception e2){ e2.printStackTrace(); }

		return bitmap;
	}
	
	/**
	 * Decodes with a caller-chosen factor instead of measuring first; BitmapFactory treats values
	 * of 1 or less as 1 and rounds others down to a power of two.
	 */
	public static Bitmap decodeFileSampled(String file, int sampleSize)
	{
		DebugTrace.b("## decodeBitmapFromFile file = ", file);
    	Bitmap bitmap = null;
		try 
		{
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inJustDecodeBounds = false;			
    		o2.inSampleSize = sampleSize;
    		o2.inMutable = true;
    		bitmap = BitmapFactory.decodeFile(file, o2);

    		try { String tmes = "Bitmap size: " + bitmap.getWidth() + ", " + bitmap.getHeight();
    		} catch(OutOfMemoryError er){}
    		catch(Exception e2){ e2.printStackTrace(); }
		}
		catch(OutOfMemoryError er) { er.printStackTrace(); return null; }
		catch(Exception e){ e.printStackTrace(); return null; }
		
		return bitmap;
	}
	
	public static Bitmap decodeBytesSampled(byte[] srcBytes, int reqWidth, int reqHeight)
    {
		int sampleSize = 1;
    	if (reqWidth > 0 && reqHeight > 0)
		{
			try
			{ sampleSize = calcSampleSizeBytes(srcBytes, reqWidth, reqHeight); } 
			catch(OutOfMemoryError er){ er.printStackTrace(); return null; }
			catch(Exception e){ e.printStackTrace(); return null; }
		}
    	
    	Bitmap bitmap = null;
    	try 
    	{
    		BitmapFactory.Options o2 = new BitmapFactory.Options();
    		o2.inJustDecodeBounds = false;			
    		o2.inSampleSize = sampleSize;
    		o2.inMutable = true;
    		
    		// Forces 32-bit ARGB output, and inScaled set to false turns off density scaling of
    		// the pixels.
    		o2.inPreferredConfig = Bitmap.Config.ARGB_8888;

    		o2.inScaled = false;
    		o2.inDither = false;
    		
    		bitmap = BitmapFactory.decodeByteArray(srcBytes, 0, srcBytes.length, o2);

    		try { String tmes = "Bitmap size: " + bitmap.getWidth() + ", " + bitmap.getHeight();
    		}
    		catch(OutOfMemoryError er){}
    		catch(Exception e2){ e2.printStackTrace(); }
    	}
    	catch(OutOfMemoryError er){ er.printStackTrace(); }
    	catch(Exception e){ e.printStackTrace(); }
    	
    	try
    	{ 
    		String tmes = "Bitmap size: " + bitmap.getWidth() + ", " + bitmap.getHeight();
    	}
    	catch(OutOfMemoryError er){}
    	catch(Exception e2){ e2.printStackTrace(); }
		
		return bitmap;
    }
	
	/**
	 * Rotates through Bitmap.createBitmap with filtering; at 90 degrees a 400x300 bitmap comes out
	 * 300x400. Returns null on failure and leaves the source untouched.
	 */
	public static Bitmap rotateBitmap(Bitmap originBitmap, float angle)
    {
    	Bitmap resultBitmap = null;
    	try 
    	{
    		int width = originBitmap.getWidth();
            int height = originBitmap.getHeight();

            // Create a matrix for the manipulation
            Matrix matrix = new Matrix();
            // Rotate the Bitmap
            matrix.postRotate(angle);

            // Recreate the new Bitmap
            resultBitmap = Bitmap.createBitmap(originBitmap, 0, 0, width, height, matrix, true); 
    	} 
    	catch(OutOfMemoryError oomer){ oomer.printStackTrace(); }
    	catch(Exception e){ e.printStackTrace(); }
    	return resultBitmap;
    }
	
	public static boolean saveAsJpeg(Bitmap bitmap, String fileName)
    {
    	try 
    	{
    		File file = new File(fileName);
    		if (file.exists()) 
    			file.delete();
        	FileOutputStream out = new FileOutputStream(file);
        	// Quality 100 is the highest JPEG quality, and the result is whether compress reported
        	// success.
        	boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        	
        	out.flush();
        	out.close();
        	return written;
    	}
    	catch(Exception e){ e.printStackTrace(); }
    	return false;
    }
	
	/**
	 * Mirrors left to right in place, one row at a time through a single buffer. The bitmap must
	 * be mutable, or setPixels throws and the error is only printed.
	 */
	public static void flipHorizontal(Bitmap bitmapSrc)
    {
    	try 
    	{
    		int width = bitmapSrc.getWidth();
            int height = bitmapSrc.getHeight();
            int pixel;
            
            int[] row1 = new int[width];
            for (int j = 0; j < height; j++)
            {
            	bitmapSrc.getPixels(row1, 0, width, 0, j, width, 1);
            	// Column i swaps with width - i - 1 up to the middle: with width 5, columns 0↔4
            	// and 1↔3 swap and column 2 stays.
            	for (int i = 0; i < width / 2; i++)
            	{
            		int replaceIdx = width - i - 1;
            		pixel = row1[i];
            		row1[i] = row1[replaceIdx];
            		row1[replaceIdx] = pixel;
            	}
            	bitmapSrc.setPixels(row1, 0, width, 0, j, width, 1);
            }
    	}
    	catch(Exception e){ e.printStackTrace(); }
    }
	
	/**
	 * Mirrors top to bottom in place by swapping whole rows, with the same mutability rule as
	 * flipHorizontal.
	 */
	public static void flipVertical(Bitmap bitmapSrc)
	{
    	try 
    	{
    		int width = bitmapSrc.getWidth();
            int height = bitmapSrc.getHeight();
            
            int[] row1 = new int[width], row2 = new int[width];
            // Row j trades with height - j - 1, and an odd height leaves the middle row as it is.
            for (int j = 0; j < height / 2; j++)
            {
            	int replaceIdx = height - j - 1;
            	bitmapSrc.getPixels(row1, 0, width, 0, j, width, 1);
            	bitmapSrc.getPixels(row2, 0, width, 0, replaceIdx, width, 1);
            	
            	// Both rows are read before either is written, so neither is lost.
            	bitmapSrc.setPixels(row2, 0, width, 0, j, width, 1);
            	bitmapSrc.setPixels(row1, 0, width, 0, replaceIdx, width, 1);
            }
    	}
    	catch(Exception e){ e.printStackTrace(); }
	}
	
	public static boolean saveAsPng(Bitmap bitmap, String fileName)
    {
    	try 
    	{
    		File file = new File(fileName);
    		if (file.exists()) 
    			file.delete();
        	FileOutputStream out = new FileOutputStream(file);
        	// PNG is lossless, so the quality value 100 has no effect.
        	boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        	
        	out.flush();
        	out.close();
        	return written;
    	}
    	catch(Exception e){ e.printStackTrace(); }
    	return false;
    }
	
	/**
	 * Draws text at size 60 onto a transparent ARGB bitmap sized from the text's measurements plus
	 * margins and padding, or returns null on failure.
	 */
	public static Bitmap drawTextBitmap(String text, Typeface typeface, int color, boolean hasShadow)
	{
		try
		{
			Paint p = new Paint();
			float textSize = 60;
			p.setTextSize(textSize);
			
			p.setColor(color);
			p.setTextAlign(Paint.Align.LEFT);
			p.setAntiAlias(true);
			if (typeface != null)
				p.setTypeface(typeface);
			
			if (hasShadow)
				p.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
			
			int margin = 10;
			int px = (int)(p.measureText(text) + margin); 
			// ascent is negative, so -ascent is the height above the baseline, and py puts the
			// baseline a 10 px margin lower.
			int py = (int)((-p.ascent() + margin));
			int height = (int)((p.descent() + py + margin));
			
			// Extra padding on both sides of the text
			int padX = px / 8;
			// Example: text measuring 300 with ascent -56 and descent 15 gives px 310, py 66 and
			// height 91. padX 38 and padY 22 then make a 386x135 bitmap.
			int padY = height / 4;
			
			Bitmap bitmap = Bitmap.createBitmap(px + padX * 2, height + padY * 2, Bitmap.Config.ARGB_8888);

	        
	        Canvas canvas = null;
	        try
	        {
	        	canvas = new Canvas(bitmap);
				// Text starts after the left padding and margin, with its baseline py below the
				// top padding.
				float x = padX + margin; 
				float y = py + padY;
				canvas.drawText(text, x, y, p);
	        }
	        catch (OutOfMemoryError err) {} 
	        catch (Exception e) { e.printStackTrace(); }
			
			// If drawing fails, the bitmap is still returned, but blank.
			return bitmap;
		}
		catch (OutOfMemoryError err) { err.printStackTrace(); } 
		catch (Exception e) { e.printStackTrace(); }
		return null;
	}
	
	/**
	 * Returns the content URI for the image at this path, inserting a media store row when the
	 * file exists but isn't indexed. Returns null when neither applies or on error.
	 */
	public static Uri getMediaUri(Context context, File photo)
    {
    	Cursor cursor = null;
    	try
    	{
            String path = photo.getAbsolutePath();
            
            String selection = "_data=? ";
            cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID},
                selection,
                new String[] {path}, 
                null);
            if (cursor != null && cursor.moveToFirst()) 
            {
                // Image already indexed, build its content URI
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
            } 
            else if (photo.exists()) //Put meta data
            {
                ContentValues values = new ContentValues();

                // The new row carries only the DATA path, and insert returns that row's URI.
                values.put(MediaStore.MediaColumns.DATA, path);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
    	}
    	catch(Exception e){ e.printStackTrace(); }
    	finally { if (cursor != null) cursor.close(); }
        return null;
    }
	
	/**
	 * True only when an image row with exactly this path exists; unlike getMediaUri, it never
	 * inserts one.
	 */
	public static boolean hasMediaEntry(Context context, File photo)
    {
    	try
    	{
            String path = photo.getAbsolutePath();
            
            String selection = "_data=? ";
            Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID},
                selection,
                new String[] {path}, 
                null);
            boolean found = cursor != null && cursor.moveToFirst();
            if (cursor != null) cursor.close();
            return found;
    	}
    	catch(Exception e){ e.printStackTrace(); }
        return false;
    }
	
	/**
	 * File path in the _data column of the first row the URI and selection match, or null when
	 * there is no such row or column.
	 */
	public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs)
	{
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA},
				selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst())
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		}
		catch(Exception e){ e.printStackTrace(); }
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return null;
	}
	
	/**
	 * Opens the content URI twice: the first stream measures the image, and the second decodes it
	 * with the chosen factor.
	 */
	public static Bitmap decodePicasaBitmap(String uriPath, int reqWidth, int reqHeight) 
    {
		DebugTrace.b("# decodePicasaMedia ", uriPath);
    	Bitmap bitmap = null;
		int sampleSize = 1;
		InputStream inputStream = null;
		if (reqWidth > 0 && reqHeight > 0)
		{
			try
			{ 
				inputStream = appContext.getContentResolver().openInputStream(Uri.parse(uriPath));
				sampleSize = calcSampleSizeStream(inputStream, reqWidth, reqHeight); 
				inputStream.close();
			}
			catch(Exception e){
				// If the first open or measure fails, the factor falls back to 1 and decoding is
				// still tried.
				sampleSize = 1;
			}
			catch(OutOfMemoryError er){}
		}

		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inJustDecodeBounds = false;
		o2.inSampleSize = sampleSize;
		o2.inMutable = true;
		
		InputStream in = null;
		try 
		{
			in = appContext.getContentResolver().openInputStream(Uri.parse(uriPath));		
		} 
		catch (FileNotFoundException e) 
		{ e.printStackTrace(); }
		
		// A failed open leaves in null, and decodeStream then returns null.
		bitmap = BitmapFactory.decodeStream(in, null, o2);
		
		try {
			// Closing a null stream throws here and is caught, so the null bitmap is still
			// returned.
			in.close();
			String tmes = "Bitmap size: " + bitmap.getWidth() + ", " + bitmap.getHeight();
		} catch(OutOfMemoryError er){}
		catch(Exception e){ e.printStackTrace(); }
		
		return bitmap;
    }
}
