/*
 * Shows the device's images in an album fragment after a short loading delay. onCreate sets the
 * layout, then half a second later hides the progress bar, publishes this activity through the
 * static fields, queries MediaStore for every image path newest first via loadPhotos, and hands
 * the resulting list to a new AlbumFragment placed in the frame container.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.beauty.AlbumFragment;

import com.beautycamera.facebeauty.pridatia.R;

import java.util.ArrayList;

public class AlbumsGallery extends AppCompatActivity {
    /**
     * Both statics stay null until the delayed start-up runnable has run, so code reading them in
     * the first 500 ms gets null.
     */
    public static Activity activityInstance = null;
    public static AlbumsGallery instance = null;
    public ProgressBar progressBar;


    public Fragment currentFragment;
    public ArrayList<PhotoItem> photos;
    public Handler handler;

    /**
     * The handler is created on the thread building the activity, which is the main thread, so the
     * delayed runnable can touch views.
     */
    public AlbumsGallery() {
        photos = new ArrayList();
        handler = new Handler();
        currentFragment = null;
    }

    /**
     * Queries external image storage for file paths, newest added first, and wraps each path in a
     * PhotoItem with 0 as its second value; an empty store gives an empty list. The query runs on
     * the calling thread, which onCreate makes the main thread.
     */
    public final ArrayList<PhotoItem> loadPhotos(Activity activity) {
        ArrayList<PhotoItem> images = new ArrayList();
        Uri allImagesuri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {"_data", "bucket_display_name"};
        Cursor cursor = activity.getContentResolver().query(allImagesuri, projection, null, null, "date_added desc");
        int column_index_data = cursor.getColumnIndexOrThrow("_data");


        cursor.getColumnIndexOrThrow("bucket_display_name");

        while (cursor.moveToNext()) {
            String absolutePathOfImage = cursor.getString(column_index_data);
            PhotoItem pitem = new PhotoItem(absolutePathOfImage, 0L);
            images.add(pitem);
        }
        cursor.close();

        return images;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.albums_gallery);
        this.progressBar = findViewById(R.id.progressBar);
        handler.postDelayed(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.GONE);
                instance = AlbumsGallery.this;
                AlbumsGallery.activityInstance = AlbumsGallery.this;
                ((ImageView) AlbumsGallery.this.findViewById(R.id.ack)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AlbumsGallery.this.finish();
                    }
                });
                photos = AlbumsGallery.this.loadPhotos(instance);
                try {
                    AlbumsGallery albumsGallery = AlbumsGallery.this;
                    ArrayList arrayList = AlbumsGallery.this.photos;
                    Fragment fragment = new AlbumFragment();
                    try {
                        Bundle args = new Bundle();
                        // The fragment receives the photo list through its arguments under the key
                        // "photos".
                        args.putSerializable("photos", arrayList);
                        fragment.setArguments(args);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    albumsGallery.currentFragment = fragment;
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                FragmentTransaction transaction = AlbumsGallery.this.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.framcontainer, AlbumsGallery.this.currentFragment, null);
                // Left or sent to the background within the 500 ms, the state is already saved.
                transaction.commitAllowingStateLoss();
            }
        }, 500);
    }
}
