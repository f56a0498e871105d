// Stand-in for Android's media provider: MediaStore's image table (content://media/external/images/media) built from the image files on the device's external storage (folders with .nomedia skipped), rescanned before each call; query, insert by _data and delete. Tests and the start register it with Robolectric.setupContentProvider(MediaProvider.class, "media").
package app.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Keeps one in-memory images table for every URI it is given and rescans external storage on each
 * query, unlike Android's provider, which serves separate tables by URI and is fed by its media
 * scanner.
 */
public class MediaProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT, bucket_display_name TEXT, date_added INTEGER)");
		return true;
	}

	/** Drops the rows whose file is gone and adds the image files not listed yet. */
	private synchronized void rescan() {
		Cursor c = db.query("images", new String[] {"_data"}, null, null, null, null, null);
		while (c.moveToNext())
			if (!new File(c.getString(0)).exists())
				db.delete("images", "_data=?", new String[] {c.getString(0)});
		c.close();
		scan(Environment.getExternalStorageDirectory());
	}

	private void scan(File dir) {
		File[] files = dir.listFiles();
		if (files == null || new File(dir, ".nomedia").exists())
			return;
		for (File f : files) {
			if (f.isDirectory())
				scan(f);
			else if (f.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp|webp)"))
				db.insertWithOnConflict("images", null, row(f), SQLiteDatabase.CONFLICT_IGNORE);
		}
	}

	private static ContentValues row(File f) {
		ContentValues v = new ContentValues();
		v.put("_data", f.getAbsolutePath());
		v.put("_display_name", f.getName());
		v.put("bucket_display_name", f.getParentFile().getName());
		v.put("date_added", f.lastModified() / 1000);
		return v;
	}

	/** The row id of content://media/external/images/media/ID joins the caller's selection. */
	private static String where(Uri uri, String selection) {
		return uri.getPathSegments().size() > 3 ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		return uri.getPathSegments().size() > 3 ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()}) : selectionArgs;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		rescan();
		return db.query("images", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String path = values.getAsString("_data");
		// Only _data is read here; name, bucket and date come from the file itself, unlike
		// Android, which stores the values it is given.
		db.insertWithOnConflict("images", null, row(new File(path)), SQLiteDatabase.CONFLICT_IGNORE);
		return ContentUris.withAppendedId(uri, DatabaseUtils.longForQuery(db, "SELECT _id FROM images WHERE _data=?", new String[] {path}));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("images", where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("images", values, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		return uri.getPathSegments().size() > 3 ? "vnd.android.cursor.item/image" : "vnd.android.cursor.dir/image";
	}
}
