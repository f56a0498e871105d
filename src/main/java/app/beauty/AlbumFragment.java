/*
 * Shows a grid of photo items passed in through the fragment arguments and lets the user act on
 * each one. onCreateView reads the list under the "photos" key and sets a GalleryAdapter over it.
 * A tap opens BeautyEditor on that photo, and a long press opens showShareMenu. The photos list
 * and gridView are shared by both methods. The menu's delete action removes the entry from the
 * list and rebuilds the adapter, so grid positions keep indexing the right item.
 */
package app.beauty;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.util.AppUtils;
import app.util.MediaScanListener;

import com.beautycamera.facebeauty.pridatia.R;
import com.prinotra.android.BestieCam.BeautyEditor;
import com.prinotra.android.BestieCam.PhotoItem;

import java.io.File;
import java.util.ArrayList;

public class AlbumFragment extends Fragment {

    /**
     * Backing list for the grid; positions from grid callbacks index straight into it, so it must
     * stay in step with the adapter. onCreateView replaces it with the list from the arguments.
     */
    public ArrayList<PhotoItem> photos = new ArrayList<>();
    public GridView gridView;

    /**
     * Builds a menu dialog for the photo at pos, anchored at view v, with delete, edit, Instagram,
     * Facebook, more-sharing and close actions. The path is read once here, so every action works
     * on the file chosen at long-press time. Any exception while building the dialog is printed,
     * and no menu appears.
     */
    public void showShareMenu(View v, final int pos) {
        try {
            final Dialog dialog = new Dialog(getContext(), R.style.dialog_style);
            dialog.setContentView(R.layout.menu_share_photo);
            dialog.setCanceledOnTouchOutside(true);
            final String path = photos.get(pos).path;

            dialog.findViewById(R.id.vDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    try {
                        // File.delete returns false rather than throwing when the file cannot be
                        // removed; in that case only a toast is shown and the list is left
                        // unchanged.
                        if (!new File(path).delete()) {
                            Toast.makeText(getContext(), "Error occurred!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            // Asks the media scanner to rescan the now-missing path so the system
                            // media index can drop it; a scan failure is only printed and does not
                            // stop the list update.
                            MediaScannerConnection.scanFile(AppUtils.appContext, new String[]{path}, null,
                                    new MediaScanListener());
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        // The list entry is removed only after the file is deleted. The adapter
                        // is then rebuilt so grid positions match the list again.
                        photos.remove(pos);
                        gridView.setAdapter(new GalleryAdapter(getContext(), photos));
                        Toast.makeText(getContext(), "Deleted", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(getContext(), "Error occurred!", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            View vEdit = dialog.findViewById(R.id.vEdit);
            vEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same extras as a grid tap but without Position, so the editor opens this
                    // file in EXTERNAL mode.
                    Intent intent = new Intent(getContext(), BeautyEditor.class);
                    intent.putExtra("Mode", "EXTERNAL");
                    intent.putExtra("PhotoFile", path);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            vEdit.setVisibility(View.VISIBLE);

            dialog.findViewById(R.id.vInsta).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    AppUtils.shareToInstagram((Activity) getContext(), path);
                }
            });
            View vFb = dialog.findViewById(R.id.vFacebook);
            // This option is made visible, but its click only closes the menu.
            vFb.setVisibility(View.VISIBLE);
            vFb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.findViewById(R.id.vMore).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.shareImage((Activity) getContext(), path);
                    dialog.dismiss();
                }
            });

            ((Button) dialog.findViewById(R.id.btClose)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Anchors the dialog's top-left corner at the long-pressed cell's screen position; a
            // cell at (240, 600) puts the menu's corner there.
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            int[] xy = new int[2];
            v.getLocationOnScreen(xy);
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.x = xy[0];
            lp.y = xy[1];
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_album, null);
        try {
            // The list must arrive as a Serializable under "photos". If the arguments are missing
            // or the cast fails, the exception is caught below and the view is returned with no
            // listeners or adapter.
            photos = (ArrayList<PhotoItem>) getArguments().getSerializable("photos");
            gridView = (GridView) view.findViewById(R.id.gridAlbum);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    PhotoItem item = photos.get(position);
                    Intent intent = new Intent(getContext(), BeautyEditor.class);
                    intent.putExtra("Mode", "EXTERNAL");
                    intent.putExtra("PhotoFile", item.path);
                    // Position is sent as a String, not an int, so reading it as an int extra
                    // would return the default instead.
                    intent.putExtra("Position", String.valueOf(position));
                    startActivity(intent);
                }
            });
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    showShareMenu(view, position);
                    // Returning true consumes the long press so it does not also fire the item
                    // click.
                    return true;
                }
            });
            // The adapter wraps the same list instance that the click listeners index.
            gridView.setAdapter(new GalleryAdapter(getContext(), photos));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }


}
