/*
 * Runs a photo beauty editor screen. It gets a photo from the launching intent or a picker,
 * decodes and orients it off the UI thread, copies its pixels into native layer 0 through
 * NativeFunc, and hands it to a PhotoView for display and touch editing. Tapping a tool calls
 * openEditor, which stores the preview bitmap in native layer 1, starts the native editor for a
 * numeric edit mode and loads that mode's icons in an AsyncTask that refills the shared
 * effectItems list before the preview is told to start editing. closeEditor ends the native edit
 * and on cancel copies layer 1 back into the preview bitmap, while the static instance field and
 * the edited, fileName and savedPath fields tie the bars, the save screen and the background tasks
 * together. Views are wired only 500 ms after onCreate, so handlers that touch them assume
 * initViews has run.
 */
package com.prinotra.android.BestieCam;

import app.ui.Animation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.beauty.BeautyProcessor;
import app.beauty.Edge;
import app.beauty.FaceDetectThread;
import app.beauty.FilterAdapter;
import app.beauty.FilterItemClickListener;
import app.beauty.MatrixImageView;
import app.beauty.PhotoView;
import app.beauty.StickerAdapter;
import app.util.AppUtils;
import app.util.BitmapUtils;
import app.util.RawResourceReader;

import com.beautycamera.facebeauty.pridatia.R;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BeautyEditor extends Activity
{
    /**
     * Set in onCreate to the running editor; background tasks, dialogs and the static
     * showTipsDialog use it as their Context, so it refers to the most recently created editor.
     */
    public static BeautyEditor instance;    // singleton
    public PhotoView previewView = null;
    public ViewGroup mainLayout;
    public ViewGroup editLayout;
    public ViewGroup saveLayout;
    public ViewGroup helpView;
    /**
     * Its tag holds the open tool bar (imageBar, beautyBar or decorBar) or null. Each of those
     * bars carries its icon as tag and each icon carries its label, a chain the main-bar and
     * save-screen handlers follow to grey out the bar being closed.
     */
    public ViewGroup currentBar;
    public ViewGroup imageBar;
    public ViewGroup beautyBar;
    public ViewGroup filterBar;
    public ViewGroup decorBar;
    public ViewGroup photoLayout;
    public ViewGroup stickerBar;
    /**
     * The seek-bar helpers treat "which" 0 as this horizontal bar and any other value as
     * retouchSeekBar.
     */
    public SeekBar beautySeekBar;
    public VSeekBar retouchSeekBar;
    public TextView editTitle;

    /**
     * Null until initQuickGrid runs; it shows stickerNames through quickAdapter, and a tap adds
     * the sticker at the tapped index.
     */
    public GridView quickGrid=null;
    public Button quickTitleButton=null;
    public ImageButton quickTabButton;

    /**
     * Filled by loadStickers on a worker thread and then handed to quickAdapter; the grid's tap
     * handler indexes into it, so its order must match what the adapter shows.
     */
    public List<String> stickerNames = new ArrayList<>();
    public StickerAdapter quickAdapter=null;

    public TextView messageText;
    public ImageButton extraButton;
    public ImageButton extraButton2;
    public ImageView autoRetouchIcon;

    /**
     * Tint of an extra button in its inactive state, applied by setExtraButtonState.
     */
    public final int grayColor = Color.rgb(145, 145, 145);

    /**
     * Row that buildItemViews fills with one column per effect item; its tag holds the highlighted
     * column, or null when none is marked.
     */
    public ViewGroup itemsBox;
    public TextView valueText;
    /**
     * Set by Done in a tool, by added text or decorations, and by the preview callback while a
     * tool is open; savePhoto and saveToFile clear it. Back and the home button ask to save only
     * while it is true.
     */
    public boolean edited=false;
    /**
     * Set by savePhoto to cameraDir plus fileName before the file is written; the Instagram and
     * share buttons pass it on and it stays null until the first save.
     */
    public String savedPath=null;
    /**
     * Shown on the save screen after "File: "; null until the first save.
     */
    public String fileName = null;

    /**
     * -1 while no tool is open, otherwise the mode given to openEditor; loadStickers reads it to
     * pick sticker folders and the preview callback tests it.
     */
    public int editMode=-1;

    /**
     * Static flag cleared by loadEffectItems once its icons are loaded.
     */
    public static boolean busy;
    public static boolean editorActive;
    /**
     * Static, so its value outlives a single editor activity; loadPhoto's onPostExecute tests it
     * to choose between autoRetouch and startFaceDetect.
     */
    public static boolean firstLoad = true;
    public ProgressBar progressBar;

    public List<String> galleryPaths;
    public String comment="";
    /**
     * Face count returned by NativeFunc.facialDetect in autoRetouch; drawFaceThumbnail reads
     * faceRects only when this is above zero.
     */
    public int faceCount=0;
    /**
     * Filled by NativeFunc.facialDetect, which is passed this array and the value 5;
     * drawFaceThumbnail reads indexes 0 to 3 as left, top, right and bottom of the first face.
     */
    public float faceRects[] = new float[20];
    /**
     * Icons of the open tool. The loaders recycle old thumbnails and clear the list before
     * refilling it, and closeEditor empties it, so a thumbnail belongs to this list until then.
     */
    public List<EffectItem> effectItems = new ArrayList<>();
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    public Handler handler = new Handler();

    /**
     * Loads the icon list of a tool. onPreExecute clears the item row and shows a loading
     * indicator, doInBackground rebuilds effectItems from a raw-resource folder chosen by
     * editMode, and onPostExecute builds the item views, sets the seek bar and extra buttons for
     * the mode and lastly calls previewView.startEdit. effectItemIndex is the item to highlight,
     * -1 for none.
     */
    public void loadEffectItems(final int editMode, final int effectItemIndex)
    {
        new AsyncTask(){
            @Override
            public void onPreExecute()
            {
                super.onPreExecute();

                // Removing the item views here, on the UI thread, detaches the ImageViews showing
                // the old thumbnails before doInBackground recycles those bitmaps.
                itemsBox.removeAllViews();
                beautySeekBar.setVisibility(View.GONE);

                AppUtils.showLoading(BeautyEditor.instance);
            }

            @Override
            public Object doInBackground(Object[] params)
            {
                for (int i = 0; i < effectItems.size(); i++) {
                    EffectItem item = effectItems.get(i);
                    Bitmap thumbnail = item.thumbnail;
                    if (thumbnail != null) {
                        thumbnail.recycle();
                    }
                    item.thumbnail = null;
                }
                effectItems.clear();

                ArrayList<String> photoPaths = new ArrayList<>();
                // Chooses the folder: mode 20 has its own set, modes 21 to 26, 4, 7, 8 and 9 share
                // "beauty_help_ics", and the other named modes map to their own folders. A mode
                // with no folder leaves photoPaths empty, so effectItems stays empty.
                if (editMode == 20) {
                    RawResourceReader.listEntries("beauty_retouch_ics", photoPaths);
                } else {
                    if (editMode != 21 && editMode != 22 && editMode != 24 && editMode != 23 && editMode != 25
                            && editMode != 26 && editMode != 4 && editMode != 8 && editMode != 9 && editMode != 7) {
                        if (editMode == 1) {
                            RawResourceReader.listEntries("image_crop_ics", photoPaths);
                        } else if (editMode == 2) {
                            RawResourceReader.listEntries("image_rotate_ics", photoPaths);
                        } else if (editMode == 3) {
                            RawResourceReader.listEntries("image_adjust_ics", photoPaths);
                        } else if (editMode == 5) {
                            RawResourceReader.listEntries("image_focus_ics", photoPaths);
                        } else if (editMode == 60) {
                            RawResourceReader.listEntries("texfilter_beauty1_ics", photoPaths);
                        } else if (editMode == 61) {
                            RawResourceReader.listEntries("texfilter_beauty2_ics", photoPaths);
                        } else if (editMode == 62) {
                            RawResourceReader.listEntries("texfilter_insta_ics", photoPaths);
                        } else if (editMode == 40) {
                            RawResourceReader.listEntries("decor_stickers", photoPaths);
                        } else if (editMode == 45) {
                            RawResourceReader.listEntries("decor_facy", photoPaths);
                        } else if (editMode == 42) {
                            RawResourceReader.listEntries("decor_frames", photoPaths);
                        } else if (editMode == 43) {
                            RawResourceReader.listEntries("decor_scenes", photoPaths);
                        } else {
                            for (int i = 0; i < photoPaths.size(); i++) {
                                String path = photoPaths.get(i);
                                EffectItem item = new EffectItem();
                                item.index = i;
                                item.path = path;
                                item.thumbnail = RawResourceReader.getBitmap(path, 2);
                                if (i == 0 && (PhotoView.usesFaceThumbnail(i) || i == 20)) {
                                    drawFaceThumbnail(item.thumbnail);
                                }
                                String assetName = path.substring(path.lastIndexOf('/') + 1);
                                int dotPos = assetName.lastIndexOf('.');
                                if (dotPos > 0) {
                                    item.label = assetName.substring(0, dotPos);
                                } else {
                                    item.label = assetName;
                                }
                                if (item.label.length() > 2 && item.label.charAt(2) == '-') {
                                    item.label = item.label.substring(3);
                                }
                                effectItems.add(item);
                            }
                        }
                    } else {
                        RawResourceReader.listEntries("beauty_help_ics", photoPaths);
                    }
                }

                // One EffectItem per entry in folder order, with index equal to its position;
                // getBitmap(path, 2) supplies the thumbnail.
                for (int i = 0; i < photoPaths.size(); i++) {
                    String path = photoPaths.get(i);
                    EffectItem item = new EffectItem();
                    item.index = i;
                    item.path = path;
                    item.thumbnail = RawResourceReader.getBitmap(path, 2);
                    // When PhotoView.usesFaceThumbnail is true for the mode, the first icon is
                    // painted with the photo's face area by drawFaceThumbnail.
                    if (i == 0 && (PhotoView.usesFaceThumbnail(editMode) || i == 20)) {
                        drawFaceThumbnail(item.thumbnail);
                    }
                    // The label is the file name without folder and extension, then a
                    // two-character prefix with its dash is cut off: "icons/03-Soft.png" gives
                    // "03-Soft" and then "Soft". A name whose only dot is its first character
                    // stays whole, since dotPos must be above 0.
                    String assetName = path.substring(path.lastIndexOf('/') + 1);
                    int dotPos = assetName.lastIndexOf('.');
                    if (dotPos > 0) {
                        item.label = assetName.substring(0, dotPos);
                    } else {
                        item.label = assetName;
                    }
                    if (item.label.length() > 2 && item.label.charAt(2) == '-') {
                        item.label = item.label.substring(3);
                    }
                    effectItems.add(item);
                }
                return true;
            }

            @Override
            public void onPostExecute(Object isSucceed)
            {
                super.onPostExecute(isSucceed);

                AppUtils.hideLoading();

                // Clears the static busy flag and re-enables CameraMain's filters once loading is
                // done.
                busy = false;
                CameraMain.filterDisabled=false;

                // With no entries no item views are built, but the seek bar, buttons and startEdit
                // below still run.
                if (effectItems.size() > 0) {
                    buildItemViews(editMode, effectItemIndex);
                }

                // Default position 50 before the mode picks its own; showSeekBar sets the value
                // without touching the preview because the bar's listener acts only on user
                // changes. Mode 21 ends at 2 and mode 25 at 60.
                beautySeekBar.setProgress(50);
                if (editMode == 21
                        || editMode == 22
                        || editMode == 23
                        || editMode == 26
                        || editMode == 4) {
                    showSeekBar(0, 2);
                }
                else if (editMode == 24)
                {
                    // Mode 24 gets the first extra button as an undo button in its inactive look;
                    // mode 25 uses the second extra button together with a seek bar.
                    extraButton.setVisibility(View.VISIBLE);
                    extraButton.setImageResource(R.drawable.ic_extra_undo);
                    setExtraButtonState(1, false);
                }
                else if (editMode == 25)
                {
                    showSeekBar(0, 60);
                    extraButton2.setVisibility(View.VISIBLE);
                    extraButton2.setImageResource(R.drawable.ic_extra_undo);
                    setExtraButtonState(2, false);
                }
                else if (editMode == 5
                        || editMode == 7)
                {
                    showSeekBar(0, 50);
                    extraButton2.setVisibility(View.VISIBLE);
                    extraButton2.setImageResource(R.drawable.ic_extra_swap);
                    // Focus and splash get the second extra button as a swap button, shown active
                    // from the start.
                    setExtraButtonState(2, true);
                }
                else if (editMode == 8
                        || editMode == 9
                        || editMode == 43)
                {
                    showSeekBar(0, 50);
                }
                else if ((editMode == 40
                        || editMode == 45)
                        && effectItemIndex >= 0)
                {
                    // Loads the requested sticker group for the sticker modes; buildItemViews also
                    // calls loadStickers(0) for these modes while it builds the row.
                    loadStickers(effectItemIndex);
                }
                // Called after the items, seek bar and buttons are in place for the mode.
                previewView.startEdit(editMode, effectItemIndex);
            }

        }.execute();
    }

    /**
     * Starts the system picker: on KitKat and later the document picker limited to openable
     * images, before that the MediaStore image picker. The result comes back through
     * onActivityResult with requestCode; if no app can take the intent the exception is printed
     * and nothing is shown.
     */
    public void pickImage(int requestCode)
    {
        try
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(intent, requestCode);
            }
            else {
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, requestCode);
            }
        }
        catch(Exception e){ e.printStackTrace(); }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Shows the layout and its progress bar at once and leaves view setup to a runnable 500 ms
        // later, which hides the progress bar, builds the views and then picks the photo source.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.beauty_editor);

        // Stored before any task starts, since tasks and dialogs reach the activity through it.
        instance = this;

        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                progressBar.setVisibility(View.GONE);

                CameraMain.filterDisabled = false;

                initViews();

                AppUtils.setBrightness(instance, 0.6f);

                // With Mode "EXTERNAL" the intent's data URI wins over the PhotoFile extra and the
                // picker is the fallback; any other mode opens the picker at once. galleryPaths is
                // listed only in the EXTERNAL case.
                Intent intent = getIntent();
                Bundle bundle = intent.getExtras();
                String mode = (String)bundle.get("Mode");
                String filePath = (String)bundle.get("PhotoFile");
                if(mode != null && mode.equals("EXTERNAL")){
                    Uri photoUri = intent.getData();
                    if(photoUri != null) {
                        // loadPhoto reads its first argument only when the URI is null, so
                        // "EXTERNAL" is never used as a path.
                        loadPhoto("EXTERNAL", photoUri);
                    }
                    else if(filePath != null) {
                        loadPhoto(filePath, null);
                    }
                    else
                        pickImage(5001);

                    galleryPaths = AppUtils.listFileNames(AppMain.cameraDir);
                }
                else {
                    pickImage(5001);
                }
            }

        }, 500L);
    }

    /**
     * Finds the layouts, creates the PhotoView in code and adds it to photoLayout, wires the top
     * and compare buttons, then runs the bar set-ups. previewView must exist before initEditBar,
     * which passes it the hint view, and the tags set in initMainBar are read later by the save
     * screen's Beauty button.
     */
    public void initViews()
    {
        photoLayout = (ViewGroup)findViewById(R.id.photoLayout);
        mainLayout = (ViewGroup)findViewById(R.id.mainLayout);
        editLayout = (ViewGroup)findViewById(R.id.editLayout);
        saveLayout = (ViewGroup)findViewById(R.id.saveLayout);
        ViewGroup topBar = (ViewGroup)findViewById(R.id.vTopBar);
        currentBar = (ViewGroup)findViewById(R.id.vMainBar);
        beautyBar = (ViewGroup)findViewById(R.id.vBeautyBar);
        imageBar = (ViewGroup)findViewById(R.id.vImageBar);
        decorBar = (ViewGroup)findViewById(R.id.vDecorBar);

        previewView = new PhotoView(instance);
        // Three star images the preview uses for its animation.
        previewView.setAnimBitmaps(new Bitmap[]{ BitmapFactory.decodeResource(getResources(), R.drawable.star2_blue),
                BitmapFactory.decodeResource(getResources(), R.drawable.star2_red),
                BitmapFactory.decodeResource(getResources(), R.drawable.star2_yellow)});
        previewView.setEtMode(0);
        // The start and end callbacks of the change listener are left empty here.
        previewView.setListener(new BeautyEditorCallback() {
            @Override
            public void onChanged() {
                // A photo replaced while a tool is open (crop, rotate, leg) is a change to save.
                if (editMode != -1) {
                    edited = true;
                }
            }

            @Override
            public void onChangeStart() {

            }

            @Override
            public void onChangeEnd() {

            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        photoLayout.addView(previewView, params);

        final ViewGroup homeButton = (ViewGroup)findViewById(R.id.vBack);
        // Home: with unsaved edits the save dialog decides; otherwise the preview is reset and the
        // activity closes.
        homeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();

                if(edited) {
                    showSaveDialog();
                }
                else {
                    previewView.reset();
                    finish();
                }
            }
        });

        ImageButton msgButton = (ImageButton)findViewById(R.id.btShare);
        // Share first saves with action 1 and shares the file from savePhoto's onPostExecute; the
        // save button uses action 0 to show the saved screen.
        msgButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
                savePhoto(1);
            }
        });

        ImageButton saveButton = (ImageButton)findViewById(R.id.btSave);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
                savePhoto(0);
            }
        });

        final Button compareButton = (Button)findViewById(R.id.btCompare);
        // While held, the preview stops its own drawing and shows native layer 0, the photo as
        // copied in by initNativePhoto; on release layer 1 is copied back into the bitmap.
        // Returning true keeps the rest of the gesture coming to this listener.
        compareButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    compareButton.setBackgroundResource(R.drawable.btn_round_on);
                    previewView.setSkipDraw(true);
                    refreshPreview(0);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    compareButton.setBackgroundResource(R.drawable.btn_round_off);
                    previewView.setSkipDraw(false);
                    refreshPreview(1);
                }
                return true;
            }
        });

        initEditBar();
        initMainBar();
        initBeautyBar();
        initImageBar();
        initDecorBar();
        initSaveLayout();
        initQuickGrid();
    }

    /**
     * Wires the edit screen: compare, help, both extra buttons, both seek bars, Cancel and Done.
     * Cancel and Done both go through closeEditor, which decides whether the native result is
     * kept.
     */
    public void initEditBar()
    {
        ViewGroup titleBar = (ViewGroup) findViewById(R.id.vEtTopBar);
        editTitle = (TextView)findViewById(R.id.tvEtTitle);
        ViewGroup itemsBar = (ViewGroup)findViewById(R.id.vItemsBar);
        itemsBox = (ViewGroup)findViewById(R.id.vItemsBox);
        helpView = (ViewGroup)findViewById(R.id.vEtHelp);
        filterBar = (ViewGroup)findViewById(R.id.vEtFilterBar);
        stickerBar = (ViewGroup)findViewById(R.id.vStickerBar);
        valueText = (TextView)findViewById(R.id.tvShowVal);
        messageText = (TextView)findViewById(R.id.tvShowMsg);

        previewView.setHintView((ImageView)findViewById(R.id.ivEtHint));

        final Button compareButton = (Button)findViewById(R.id.btEtCompare);
        // Works like the main compare button, but on release it copies native layer 2 into the
        // preview instead of layer 1.
        compareButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    compareButton.setBackgroundResource(R.drawable.btn_round_on);
                    previewView.setSkipDraw(true);
                    refreshPreview(0);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    compareButton.setBackgroundResource(R.drawable.btn_round_off);
                    previewView.setSkipDraw(false);
                    refreshPreview(2);
                }
                return true;
            }
        });

        // Tapping help only calls previewView.showHelp; in this class only loadFilterItems makes
        // the help view visible.
        helpView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                onButtonClick();
                previewView.showHelp();
            }
        });

        extraButton = (ImageButton)findViewById(R.id.btEtExtra);
        // Both extra buttons pass their number, 1 or 2, to previewView.onExtraButton;
        // loadEffectItems decides which of them is visible.
        extraButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
                previewView.onExtraButton(1);
            }
        });
        extraButton2 = (ImageButton)findViewById(R.id.btEtExtra2);
        extraButton2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
                previewView.onExtraButton(2);
            }
        });

        beautySeekBar = (SeekBar)findViewById(R.id.sbMiVal);
        beautySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags update the number and the preview, so setProgress from
                // showSeekBar does not trigger a preview; the value is committed through
                // applyValue when the finger lifts, and the number is hidden again.
                if(fromUser) {
                    valueText.setText("" + progress);
                    valueText.setVisibility(View.VISIBLE);
                    previewView.previewValue(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                int value = seekBar.getProgress();
                valueText.setVisibility(View.GONE);
                previewView.applyValue(value);
            }
        });

        retouchSeekBar = (VSeekBar)findViewById(R.id.sbRiVal);
        retouchSeekBar.setListener(new SliderListener() {
        });

        ImageButton button = (ImageButton)findViewById(R.id.btEtCancel);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
                closeEditor(false);
            }
        });

        // Done keeps the native result through closeEditor(true), then marks the photo edited so
        // leaving asks to save.
        button = (ImageButton)findViewById(R.id.btEtDone);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
                closeEditor(true);
                edited = true;
                Toast.makeText(instance, "Done", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sets up the three main-bar tabs. Tapping the tab whose bar is open closes that bar;
     * otherwise the open bar is hidden and greyed through the tag chain, and the new bar slides in
     * highlighted and becomes currentBar's tag.
     */
    public void initMainBar()
    {
        final ImageView editIcon = (ImageView)findViewById(R.id.ivMbEdit);
        final TextView editLabel = (TextView)findViewById(R.id.tvMbEdit);
        // These tags must be set before any tab handler runs, since the handlers cast bar.getTag()
        // to ImageView and icon.getTag() to TextView.
        imageBar.setTag(editIcon);
        editIcon.setTag(editLabel);
        final ImageView beautyIcon = (ImageView)findViewById(R.id.ivMbBeauty);
        final TextView beautyLabel = (TextView)findViewById(R.id.tvMbBeauty);
        beautyBar.setTag(beautyIcon);
        beautyIcon.setTag(beautyLabel);
        final ImageView decorIcon = (ImageView)findViewById(R.id.ivMbDecor);
        final TextView decorLabel = (TextView)findViewById(R.id.tvMbDecor);
        decorBar.setTag(decorIcon);
        decorIcon.setTag(decorLabel);

        View button = findViewById(R.id.vMbEdit);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();

                ViewGroup bar = (ViewGroup)currentBar.getTag();
                if(bar == imageBar){
                    bar.setVisibility(View.GONE);
                    editIcon.setColorFilter(new LightingColorFilter(getResources().getColor(R.color.pink),1));
                    editLabel.setTextColor(getResources().getColor(R.color.pink));
                    currentBar.setTag(null);
                    Animation.slideOut(bar, 500L, Edge.BOTTOM);

                    return;
                }

                // Greys out whichever bar was open, reached through its icon tag and that icon's
                // label tag.
                if(bar != null) {
                    bar.setVisibility(View.GONE);
                    ImageView icon = (ImageView)bar.getTag();
                    icon.setColorFilter(new LightingColorFilter(0xFF868686,1));
                    TextView title = (TextView)icon.getTag();
                    title.setTextColor(0xFF868686);
                    Animation.slideOut(bar, 500L, Edge.BOTTOM);
                }

                imageBar.setVisibility(View.VISIBLE);
                editIcon.setColorFilter(new LightingColorFilter(0xFFF66382,1));
                editLabel.setTextColor(0xFFF66382);
                currentBar.setTag(imageBar);
                Animation.slideIn(imageBar, 500L, Edge.BOTTOM);
            }
        });

        button = findViewById(R.id.vMbBeauty);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();

                ViewGroup bar = (ViewGroup)currentBar.getTag();
                if(bar == beautyBar){
                    bar.setVisibility(View.GONE);
                    beautyIcon.setColorFilter(new LightingColorFilter(getResources().getColor(R.color.pink),1));
                    beautyLabel.setTextColor(getResources().getColor(R.color.pink));
                    currentBar.setTag(null);
                    Animation.slideOut(bar, 500L, Edge.BOTTOM);

                    return;
                }

                if(bar != null) {
                    bar.setVisibility(View.GONE);
                    ImageView icon = (ImageView)bar.getTag();
                    icon.setColorFilter(new LightingColorFilter(0xFF868686,1));
                    TextView title = (TextView)icon.getTag();
                    title.setTextColor(0xFF868686);
                    Animation.slideOut(bar, 500L, Edge.BOTTOM);
                }

                beautyBar.setVisibility(View.VISIBLE);
                beautyIcon.setColorFilter(new LightingColorFilter(0xFFF66382,1));
                beautyLabel.setTextColor(0xFFF66382);
                currentBar.setTag(beautyBar);
                Animation.slideIn(beautyBar, 500L, Edge.BOTTOM);
            }
        });

        button = findViewById(R.id.vMbDecor);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();

                ViewGroup bar = (ViewGroup)currentBar.getTag();
                if(bar == decorBar){
                    bar.setVisibility(View.GONE);
                    decorIcon.setColorFilter(new LightingColorFilter(getResources().getColor(R.color.pink),1));
                    decorLabel.setTextColor(getResources().getColor(R.color.pink));
                    currentBar.setTag(null);
                    Animation.slideOut(bar, 500L, Edge.BOTTOM);

                    return;
                }

                if(bar != null) {
                    bar.setVisibility(View.GONE);
                    ImageView icon = (ImageView)bar.getTag();
                    icon.setColorFilter(new LightingColorFilter(0xFF868686,1));
                    TextView title = (TextView)icon.getTag();
                    title.setTextColor(0xFF868686);
                    Animation.slideOut(bar, 500L, Edge.BOTTOM);
                }

                decorBar.setVisibility(View.VISIBLE);
                decorIcon.setColorFilter(new LightingColorFilter(0xFFF66382,1));
                decorLabel.setTextColor(0xFFF66382);
                currentBar.setTag(decorBar);
                Animation.slideIn(decorBar, 500L, Edge.BOTTOM);
            }
        });

        // All three tabs start grey; loadPhoto later highlights the beauty tab.
        editIcon.setColorFilter(new LightingColorFilter(0xFF868686,1));
        beautyIcon.setColorFilter(new LightingColorFilter(0xFF868686,1));
        decorIcon.setColorFilter(new LightingColorFilter(0xFF868686,1));
    }

    /**
     * Builds one clickable column per effect item, icon over a one-line label, 55 dp wide and 55
     * dp tall or 62 dp tall for mode 20, with 10 dp side padding, and adds it to itemsBox. The tag
     * of itemsBox records the highlighted column.
     */
    public void buildItemViews(int editMode, int selectedIndex)
    {
        int itemHeight = AppUtils.dpToPx(55.0f);
        if (editMode == 20) {
            itemHeight = AppUtils.dpToPx(62.0f);
        }
        int itemWidth = AppUtils.dpToPx(55.0f);
        int padding = AppUtils.dpToPx(10.0f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, itemHeight);
        for (int i = 0; i < effectItems.size(); i++) {
            final EffectItem item = effectItems.get(i);
            final LinearLayout itemView = new LinearLayout(instance);
            itemView.setOrientation(LinearLayout.VERTICAL);
            itemView.setGravity(Gravity.CENTER);
            itemView.setLayoutParams(params);
            itemView.setPadding(padding, 0, padding, 0);
            itemView.setClickable(true);
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    onButtonClick();
                    try {
                        // Tapping the highlighted item does nothing; otherwise the highlight moves
                        // to the tapped column and its item goes to previewView.selectItem. Errors
                        // are printed and the tap ignored.
                        ViewGroup selected = (ViewGroup)itemsBox.getTag();
                        if (selected != null) {
                            if (selected == itemView) {
                                return;
                            }
                            selected.setBackgroundDrawable(null);
                            itemsBox.setTag(null);
                        }
                        if (selected != itemView) {
                            itemsBox.setTag(itemView);
                            itemView.setBackgroundResource(R.drawable.icon_selected);
                        }
                        previewView.selectItem(item);
                    } catch (Exception e) { e.printStackTrace(); }
                }
            });
            // Pre-highlights the requested item, so openEditor(3, 0) opens Adjust with the first
            // icon marked; -1 marks none.
            if (selectedIndex == i) {
                itemView.setBackgroundResource(R.drawable.icon_selected);
                itemsBox.setTag(itemView);
            }
            // In both sticker modes the first item is highlighted and its sticker group loaded
            // while the row is built.
            if (editMode == 45 && i == 0) {
                itemView.setBackgroundResource(R.drawable.icon_selected);
                itemsBox.setTag(itemView);
                loadStickers(0);
            }
            else if (editMode == 40 && i == 0) {
                itemView.setBackgroundResource(R.drawable.icon_selected);
                itemsBox.setTag(itemView);
                loadStickers(0);
            }

            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ImageView icon = new ImageView(instance);
            icon.setLayoutParams(iconParams);
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Frame icons after the first get a backing drawable behind the thumbnail.
            if (i > 0 && editMode == 42) {
                icon.setBackgroundResource(R.drawable.decor_bg);
            }
            Bitmap thumbnail = item.thumbnail;
            if (thumbnail != null) {
                icon.setImageBitmap(thumbnail);
            }
            itemView.addView(icon);

            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView label = new TextView(instance);
            label.setLayoutParams(labelParams);
            label.setMaxLines(1);
            label.setTextColor(0xFF868686);
            label.setTextSize(10.0f);
            label.setText(item.label);
            label.setGravity(Gravity.CENTER);
            itemView.addView(label);
            itemsBox.addView(itemView);
        }
    }

    /**
     * Wires the save screen shown after a save: back hides it, Beauty starts a fresh edit, home
     * closes this and the camera screens, and the share buttons act on savedPath.
     */
    public void initSaveLayout()
    {
        ImageButton button = (ImageButton)findViewById(R.id.btSvBack);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
                saveLayout.setVisibility(View.GONE);
            }
        });

        // Clearing fileName and savedPath makes the next save create a new file; the open tool bar
        // is greyed and hidden and the preview reset.
        button = (ImageButton)findViewById(R.id.btSvBeauty);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
                fileName = null;
                savedPath = null;
                saveLayout.setVisibility(View.GONE);
                ViewGroup bar = (ViewGroup)currentBar.getTag();
                if(bar != null) {
                    bar.setVisibility(View.GONE);
                    ImageView icon = (ImageView)bar.getTag();
                    icon.setColorFilter(new LightingColorFilter(0xFF868686,1));
                    TextView title = (TextView)icon.getTag();
                    title.setTextColor(0xFF868686);
                }
                currentBar.setTag(null);
                previewView.reset();
            }
        });

        button = (ImageButton)findViewById(R.id.btSvHome);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
                previewView.reset();

                // Closes the album gallery and the camera activity when they are open, then this
                // one.
                if (AlbumsGallery.instance != null)
                    AlbumsGallery.instance.finish();
                Activity activity = CameraMain.activity;
                if (activity != null)
                    activity.finish();
                finish();
            }
        });


        // Prefilled with the last comment; the Facebook handler stores the typed text in comment,
        // or the app's share text when empty, and does nothing without a network.
        final EditText commentBox = (EditText)findViewById(R.id.etSvComment);
        commentBox.setText(comment);

        Button btnFacebook = (Button)findViewById(R.id.btSvFacebook);
        btnFacebook.setVisibility(View.VISIBLE);
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                if(!AppUtils.isNetworkAvailable()){
                    Toast.makeText(instance,
                            "No Internet connection!", Toast.LENGTH_SHORT).show();
                    return;
                }

                try
                {
                    comment = commentBox.getText().toString();
                    if(comment.length() <= 0)
                        comment = AppUtils.getAppString(R.string.app_share_msg);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        Button btnGPlus = (Button)findViewById(R.id.btSvGPlus);
        btnGPlus.setVisibility(View.GONE);
        btnFacebook = (Button)findViewById(R.id.btSvFacebook);
        btnFacebook.setVisibility(View.GONE);

        // Instagram
        Button btnInsta = (Button)findViewById(R.id.btSvInsta);
        // savedPath is set by the time the save screen is visible, since showSavedDialog shows it
        // only after a successful save.
        btnInsta.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AppUtils.shareToInstagram(instance, savedPath);
            }
        });

        // More share
        ImageView btnMore = (ImageView)findViewById(R.id.btSvShmore);
        btnMore.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AppUtils.shareImage(instance, savedPath);
            }
        });
    }

    /**
     * Each beauty tool button opens its edit mode; the filter tools pass 0 to preselect the first
     * item, the others -1.
     */
    public void initBeautyBar()
    {
        autoRetouchIcon = (ImageView)findViewById(R.id.ivBbAutoRet);
        View button = findViewById(R.id.vBbAutoRet);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
                openEditor(20, -1);
            }
        });
        autoRetouchIcon.setColorFilter(new LightingColorFilter(Color.parseColor("#787878"),1));

        button = findViewById(R.id.vBbSmooth);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
                openEditor(21, -1);
            }
        });

        button = findViewById(R.id.vBbFilter);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
                // Modes 60 and 61 load through loadFilterItems instead of loadEffectItems.
                openEditor(60, 0);
            }
        });
        button = findViewById(R.id.vBbVintage);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
                openEditor(61, 0);
            }
        });

        button = findViewById(R.id.vBbWhiten);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
                openEditor(22, -1);
            }
        });

        button = findViewById(R.id.vBbReshape);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
                openEditor(23, -1);
            }
        });

        button = findViewById(R.id.vBbSlim);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
                openEditor(24, -1);
            }
        });

        button = findViewById(R.id.vBbBlemish);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
                openEditor(25, -1);
            }
        });
        button = findViewById(R.id.vBbTaller);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
                openEditor(26, -1);
            }
        });
    }

    /**
     * Image tools; crop opens with item 1 highlighted, adjust and focus with item 0, the rest with
     * none.
     */
    public void initImageBar()
    {
        View button = findViewById(R.id.vImCrop);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
                openEditor(1, 1);
            }
        });

        button = findViewById(R.id.vImRotate);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
                openEditor(2, -1);
            }
        });

        button = findViewById(R.id.vImAdjust);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
                openEditor(3, 0);
            }
        });

        button = findViewById(R.id.vImExposure);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
                openEditor(4, -1);
            }
        });

        button = findViewById(R.id.vImFocus);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
                openEditor(5, 0);
            }
        });

        button = findViewById(R.id.vImSplash);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
                openEditor(7, -1);
            }
        });

        button = findViewById(R.id.vImWhiten);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
                openEditor(8, -1);
            }
        });

        button = findViewById(R.id.vImBlur);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
                openEditor(9, -1);
            }
        });
    }

    public void initDecorBar()
    {
        // Decoration tools; Facy and Sticker open with item 0 and so load their first sticker
        // group, Frame and Flare with none.
        View button = findViewById(R.id.vDcFacy);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
                openEditor(45, 0);
            }
        });

        button = findViewById(R.id.vDcFrame);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
                openEditor(42, -1);
            }
        });

        button = findViewById(R.id.vDcFlare);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
                openEditor(43, -1);
            }
        });

        button = findViewById(R.id.vDcSticker);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
                openEditor(40, 0);
            }
        });

        button = findViewById(R.id.vDcText);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
            }
        });

        button = findViewById(R.id.vDcDraw);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onButtonClick();
            }
        });
    }

    /**
     * Wires the sticker panel: the title and tab buttons show or toggle the grid, and a grid tap
     * adds the sticker at that index of stickerNames. A failure is printed and leaves the panel
     * partly wired.
     */
    public void initQuickGrid()
    {
        try
        {
            quickTitleButton = (Button)findViewById(R.id.btQckTitle);
            // quickGrid is assigned a few lines below, but this listener reads it only when
            // tapped.
            quickTitleButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    onButtonClick();
                    quickGrid.setVisibility(View.VISIBLE);
                    quickTabButton.setImageResource(R.drawable.btn_hidetab);
                }
            });
            quickTabButton = (ImageButton)findViewById(R.id.btQckTab);
            quickTabButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    onButtonClick();
                    if (quickGrid.getVisibility() == View.VISIBLE) {
                        quickGrid.setVisibility(View.GONE);
                        quickTabButton.setImageResource(R.drawable.btn_hidetab_up);
                    }
                    else {
                        quickGrid.setVisibility(View.VISIBLE);
                        quickTabButton.setImageResource(R.drawable.btn_hidetab);
                    }
                }
            });

            quickAdapter = new StickerAdapter(instance);
            quickGrid = (GridView)findViewById(R.id.vQckGrid);
            quickGrid.setAdapter(quickAdapter);
            quickGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int index, long id)
                {
                    onButtonClick();
                    try {
                        String path = stickerNames.get(index);
                        previewView.addSticker(path);
                    } catch (Exception e) { e.printStackTrace(); }
                }
            });

            ViewGroup.LayoutParams params = quickGrid.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Two rows of stickers plus 10 dp; with itemHeight 150 px on a 3x screen that is 300 +
            // 30 = 330 px.
            params.height = quickAdapter.itemHeight*2 + AppUtils.dpToPx(10.0f);
            quickGrid.setLayoutParams(params);
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Asks whether to save when leaving with edits. Yes saves with action 2, which closes the
     * activity after a successful save; No resets and closes without saving; the two remaining
     * buttons only dismiss. Touching outside does not dismiss it.
     */
    public void showSaveDialog()
    {
        final Dialog dialog = new Dialog(this, R.style.dialog_style);
        dialog.setContentView(R.layout.app_dialog);
        dialog.setCanceledOnTouchOutside(false);

        ((TextView)dialog.findViewById(R.id.tvTitle)).setText("Save change?");
        ((ImageView)dialog.findViewById(R.id.ivIcon)).setImageResource(R.drawable.btn_save);
        ((TextView)dialog.findViewById(R.id.tvMessage)).setText(" Do you want to save the changes? ");

        Button cancelButton = (Button)dialog.findViewById(R.id.btClose);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button yesButton = (Button)dialog.findViewById(R.id.btOK);
        yesButton.setText("Yes");
        yesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
                savePhoto(2);
            }
        });

        Button noButton = (Button)dialog.findViewById(R.id.btNo);
        noButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                previewView.reset();
                dialog.dismiss();
                finish();
            }
        });

        Button breakButton = (Button)dialog.findViewById(R.id.btCancel);
        breakButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Fills the save screen's folder and file text, shows it, and opens a dialog previewing the
     * saved bitmap. Errors are printed and the dialog skipped.
     */
    public void showSavedDialog()
    {
        try {
            TextView folderText = (TextView)findViewById(R.id.tvSvFolder);
            TextView fileText = (TextView)findViewById(R.id.tvSvFile);
            folderText.setText("Saved in: " + AppMain.cameraDir);
            fileText.setText("File: " + fileName);
            saveLayout.setVisibility(View.VISIBLE);

            final Dialog dialog = new Dialog(this, R.style.dialog_style);
            dialog.setContentView(R.layout.app_dialog_ads);
            ImageView logo = (ImageView)dialog.findViewById(R.id.ivLogo);
            logo.setVisibility(View.VISIBLE);
            logo.setImageBitmap(previewView.bitmap);
            ((TextView)dialog.findViewById(R.id.tvMessage)).setText("Your photo was saved.");
            Button doneButton = (Button)dialog.findViewById(R.id.btAct1);
            doneButton.setText("Done");
            doneButton.setVisibility(View.VISIBLE);
            doneButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Detaches the preview and recycles its bitmap; called from onDestroy. Fields still null
     * before initViews throw inside the try and are only printed.
     */
    public void releasePhoto()
    {
        try {
            photoLayout.removeAllViews();
            if (previewView.bitmap != null) {
                previewView.bitmap.recycle();
                previewView.bitmap = null;
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Saves the preview bitmap as PNG off the UI thread and then acts by action: 0 shows the saved
     * screen, 1 shares the file, 2 shows a toast and closes; other values only save. A failure
     * shows an error toast and leaves edited as it was.
     */
    public void savePhoto(final int action)
    {
        new AsyncTask(){
            @Override
            public void onPreExecute()
            {
                super.onPreExecute();
                AppUtils.showLoading(instance);
            }

            @Override
            public Object doInBackground(Object[] params)
            {
                Boolean result;
                try {
                    if (fileName == null) {
                        // The name is created only once per photo, so later saves overwrite the
                        // same file. Choosing "Beauty" on the save screen resets fileName to null.
                        fileName = "Photo_" + new SimpleDateFormat("yyMMddHHmmss'.png'").format(new Date());
                    }
                    // Quoted text in a SimpleDateFormat pattern is copied as is, so the name is
                    // "Photo_", twelve digits from two-digit year to second, then ".png".
                    savedPath = AppMain.cameraDir + fileName;
                    // Format 1 selects PNG; saveToFile catches its own errors and reports them as
                    // false.
                    result = saveToFile(savedPath, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = false;
                }
                return result;
            }

            @Override
            public void onPostExecute(Object result)
            {
                Boolean isSucceed = (Boolean)result;
                super.onPostExecute(isSucceed);

                AppUtils.hideLoading();
                if (isSucceed) {
                    edited = false;
                    previewView.invalidate();
                    // Asks the media scanner to index the file, without inserting a gallery entry.
                    scanMedia(savedPath, false);
                    if (action == 0) {
                        showSavedDialog();
                    }
                    else if (action == 1) {
                        AppUtils.shareImage(instance, savedPath);
                    }
                    else if (action == 2) {
                        Toast.makeText(instance, "Saved Successfully", Toast.LENGTH_SHORT).show();
                        previewView.reset();
                        finish();
                    }
                }
                else {
                    Toast.makeText(instance, "Error occurred", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Switches to the edit screen with the extra buttons, help, filter bar, both seek bars and
     * sticker bar hidden, stores the preview bitmap in native layer 1 and starts the native editor
     * for editMode, then titles the screen and loads its items. Modes 60 and 61 load through
     * loadFilterItems; an unlisted mode shows the edit screen with nothing loaded.
     */
    public void openEditor(int editMode, int itemIndex)
    {
        this.editMode = editMode;
        mainLayout.setVisibility(View.GONE);
        editLayout.setVisibility(View.VISIBLE);
        Animation.fadeIn(editLayout, 1200);
        extraButton.setVisibility(View.GONE);
        extraButton2.setVisibility(View.GONE);
        helpView.setVisibility(View.GONE);
        filterBar.setVisibility(View.GONE);
        beautySeekBar.setVisibility(View.GONE);
        retouchSeekBar.setVisibility(View.GONE);
        stickerBar.setVisibility(View.GONE);
        // Runs before the tool touches the bitmap, so layer 1 keeps the photo as it was when the
        // tool opened; closeEditor copies it back on cancel.
        setNativeLayer(previewView.bitmap, 1);
        NativeFunc.onStartEditor(editMode);
        switch (editMode)
        {
            case 40:
                editTitle.setText("Sticker Decoration");
                loadEffectItems(editMode, itemIndex);
                break;
            case 45:
            {
                editTitle.setText("Facy Decoration");
                loadEffectItems(editMode, itemIndex);
                break;
            }
            case 1:
                editTitle.setText("Image Crop");
                loadEffectItems(editMode, itemIndex);
                break;
            case 2:
                editTitle.setText("Image Rotate/Flip");
                loadEffectItems(editMode, itemIndex);
                break;
            case 3:
                editTitle.setText("Image Adjust");
                loadEffectItems(editMode, itemIndex);
                break;
            case 4:
                editTitle.setText("Image Exposure");
                loadEffectItems(editMode, itemIndex);
                break;
            case 5:
                editTitle.setText("Image Focus");
                loadEffectItems(editMode, itemIndex);
                break;
            case 7:
                editTitle.setText("Image Splash");
                loadEffectItems(editMode, itemIndex);
                break;
            case 8:
                editTitle.setText("Image Whiten");
                loadEffectItems(editMode, itemIndex);
                break;
            case 9:
                editTitle.setText("Image Blurring");
                loadEffectItems(editMode, itemIndex);
                break;
            case 20:
                editTitle.setText("Auto Beauty Retouch");
                loadEffectItems(editMode, itemIndex);
                break;
            case 21:
                editTitle.setText("Beauty Smooth");
                loadEffectItems(editMode, itemIndex);
                break;
            case 22:
                editTitle.setText("Beauty Whitening");
                loadEffectItems(editMode, itemIndex);
                break;
            case 23:
                editTitle.setText("Face Reshape");
                loadEffectItems(editMode, itemIndex);
                break;
            case 24:
                editTitle.setText("Beauty Slimming");
                loadEffectItems(editMode, itemIndex);
                break;
            case 25:
                editTitle.setText("Blemish Removal");
                loadEffectItems(editMode, itemIndex);
                break;
            case 26:
                editTitle.setText("Shape Leg - Taller");
                loadEffectItems(editMode, itemIndex);
                break;
            case 42:
                editTitle.setText("Frame Decoration");
                loadEffectItems(editMode, itemIndex);
                break;
            case 43:
                editTitle.setText("Flare Decoration");
                loadEffectItems(editMode, itemIndex);
                break;
            case 60:
            {
                editTitle.setText("Skin Filters");
                loadFilterItems(editMode, itemIndex);
                break;
            }
            case 61:
                editTitle.setText("Vintage Filters");
                loadFilterItems(editMode, itemIndex);
                break;
            case 62:
                editTitle.setText("Fantasy Filters");
                loadEffectItems(editMode, itemIndex);
                break;
            default:
                break;
        }
    }

    public int getSeekProgress(int which)
    {
        // which 0 reads the horizontal beauty bar; any other value reads the vertical retouch bar.
        return (which == 0 ? beautySeekBar : retouchSeekBar).getProgress();
    }

    /**
     * which 1 selects extraButton and any other value extraButton2; active gives the 0xFF868686
     * tint with the state background, inactive the grayColor tint with the plain one.
     */
    public void setExtraButtonState(int which, boolean active)
    {
        ImageButton button;
        if (which == 1) {
            button = extraButton;
        }
        else {
            button = extraButton2;
        }
        if (active) {
            button.setColorFilter(new LightingColorFilter(0xFF868686, 1));
            button.setBackgroundResource(R.drawable.btn_light_state);
            return;
        }
        button.setColorFilter(new LightingColorFilter(grayColor, 1));
        button.setBackgroundResource(R.drawable.btn_light);
    }

    /**
     * Copies a native layer row by row into the preview bitmap and redraws, posted to the UI
     * thread so background code may call it; the compare buttons use layers 0, 1 and 2.
     */
    public void refreshPreview(final int layerIndex)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    getNativeLayer(previewView.bitmap, layerIndex);
                    previewView.invalidate();
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    /**
     * which 0 is the beauty bar, other values the retouch bar.
     */
    public void setSeekBarVisible(int which, boolean visible)
    {
        if (which == 0) {
            beautySeekBar.setVisibility(!visible ? View.GONE : View.VISIBLE);
            return;
        }
        retouchSeekBar.setVisibility(!visible ? View.GONE : View.VISIBLE);
    }

    // Draws the area around the detected face of the photo onto the given thumbnail.
    public void drawFaceThumbnail(Bitmap bitmap)
    {
        try {
            // Drawing needs a mutable thumbnail; an immutable one makes Canvas throw
            // IllegalStateException, which is printed and leaves the icon unchanged.
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            // SRC_IN keeps the thumbnail's alpha and takes colour from the photo, so the face crop
            // takes the shape of the icon.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // Without a face the source is the top-left square with the photo's shorter edge as
            // side: a 1280 by 960 photo gives 0,0 to 960,960.
            int min = Math.min(previewView.bitmap.getWidth(), previewView.bitmap.getHeight());
            Rect rect = new Rect(0, 0, min, min);
            if (faceCount > 0) {
                // The face box is widened by a third of its width on every side: left 100 and
                // right 220 give a margin of 40, so the source runs from 60 to 260 across and 40
                // beyond the top and bottom.
                int margin = (int) (faceRects[2] - (int) faceRects[0]) / 3;
                rect.set((int) faceRects[0] - margin, (int) faceRects[1] - margin,
                        (int) faceRects[2] + margin, (int) faceRects[3] + margin);
            }
            // The chosen area is scaled to fill the whole thumbnail.
            canvas.drawBitmap(previewView.bitmap, rect, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * which 0 sets the beauty bar with setProgress, which its listener ignores as not from the
     * user; other values set the retouch bar through setNewProgress. The chosen bar is then made
     * visible.
     */
    public void showSeekBar(int which, int value)
    {
        if (which == 0) {
            beautySeekBar.setProgress(value);
            beautySeekBar.setVisibility(View.VISIBLE);
        }
        else {
            retouchSeekBar.setNewProgress(value);
            retouchSeekBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the text briefly, passing 1200 ms to Animation.showBriefly.
     */
    public void showMessage(String message)
    {
        messageText.setText(message);
        Animation.showBriefly((View) messageText, 1200);
    }

    /**
     * Lets the preview prepare its bitmap, writes it as PNG for format 1 or JPEG otherwise, then
     * copies native layer 1 back into the preview bitmap. OutOfMemoryError is caught separately
     * because it is an Error and not an Exception; either failure returns false and leaves edited
     * unchanged.
     */
    public boolean saveToFile(String path, int format)
    {
        try {
            previewView.prepareForSave();
            if (format == 1) {
                BitmapUtils.saveAsPng(previewView.bitmap, path);
            }
            else {
                BitmapUtils.saveAsJpeg(previewView.bitmap, path);
            }
            getNativeLayer(previewView.bitmap, 1);
            edited = false;
            return true;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Filter counterpart of loadEffectItems: it rebuilds effectItems the same way with
     * getBitmap(path, 1) and keeps the labels, then in onPostExecute fills the lvFilters list with
     * a FilterAdapter and a FilterItemClickListener that receives this host. The host's tag
     * becomes the list view, and startEdit runs after the filter bar is shown.
     */
    public void loadFilterItems(final int editMode, final int effectItemIndex)
    {
        new EditorItemHost(){
            // Labels in item order for FilterAdapter; read on the UI thread only after
            // doInBackground has finished.
            public List<String> labels = new ArrayList<>();

            @Override
            public void onPreExecute()
            {
                super.onPreExecute();
                itemsBox.removeAllViews();
                // Shows help for the filter modes; openEditor hides it for every mode first.
                helpView.setVisibility(View.VISIBLE);
                AppUtils.showLoading(instance);
            }

            @Override
            public Object doInBackground(Object[] params)
            {
                // As in loadEffectItems, old thumbnails are recycled after onPreExecute removed
                // the views that showed them.
                for (int i = 0; i < effectItems.size(); i++) {
                    EffectItem item = effectItems.get(i);
                    Bitmap thumbnail = item.thumbnail;
                    if (thumbnail != null) {
                        thumbnail.recycle();
                    }
                    item.thumbnail = null;
                }
                effectItems.clear();

                ArrayList<String> photoPaths = new ArrayList<>();
                if (editMode == 60) {
                    RawResourceReader.listEntries("texfilter_beauty1_ics", photoPaths);
                } else if (editMode == 61) {
                    RawResourceReader.listEntries("texfilter_beauty2_ics", photoPaths);
                } else if (editMode == 62) {
                    RawResourceReader.listEntries("texfilter_insta_ics", photoPaths);
                } else if (editMode == 20) {
                    RawResourceReader.listEntries("beauty_retouch_ics", photoPaths);
                } else if (editMode == 1) {
                    RawResourceReader.listEntries("image_crop_ics", photoPaths);
                } else if (editMode == 2) {
                    RawResourceReader.listEntries("image_rotate_ics", photoPaths);
                } else if (editMode == 3) {
                    RawResourceReader.listEntries("image_adjust_ics", photoPaths);
                } else if (editMode == 5) {
                    RawResourceReader.listEntries("image_focus_ics", photoPaths);
                } else if (editMode == 42) {
                    RawResourceReader.listEntries("decor_frames", photoPaths);
                } else if (editMode == 43) {
                    RawResourceReader.listEntries("decor_scenes", photoPaths);
                }

                for (int i = 0; i < photoPaths.size(); i++) {
                    String path = photoPaths.get(i);
                    EffectItem item = new EffectItem();
                    item.index = i;
                    item.path = path;
                    item.thumbnail = RawResourceReader.getBitmap(path, 1);
                    // As in the icon loader, the face thumbnail test is given the edit mode.
                    if (i == 0 && PhotoView.usesFaceThumbnail(editMode)) {
                        drawFaceThumbnail(item.thumbnail);
                    }
                    String assetName = path.substring(path.lastIndexOf('/') + 1);
                    int dotPos = assetName.lastIndexOf('.');
                    if (dotPos > 0) {
                        item.label = assetName.substring(0, dotPos);
                    } else {
                        item.label = assetName;
                    }
                    if (item.label.length() > 2 && item.label.charAt(2) == '-') {
                        item.label = item.label.substring(3);
                    }
                    effectItems.add(item);
                    labels.add(item.label);
                }
                return true;
            }

            @Override
            public void onPostExecute(Object isSucceed)
            {
                super.onPostExecute(isSucceed);

                AppUtils.hideLoading();
                HListView listView = (HListView) findViewById(R.id.lvFilters);
                tag = listView;
                FilterAdapter adapter = new FilterAdapter(instance, labels, 0);
                // Mode 60 uses the first beauty filter folder; any other mode, 61 included, the
                // second.
                if (editMode == 60) {
                    adapter.basePath = "texfilter_beauty1_ics";
                } else {
                    adapter.basePath = "texfilter_beauty2_ics";
                }
                // The adapter gets the current photo as its cover bitmap.
                adapter.coverBitmap = previewView.bitmap;
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new FilterItemClickListener(this, adapter));
                filterBar.setVisibility(View.VISIBLE);
                if (editMode == 5) {
                    showSeekBar(0, 50);
                    extraButton2.setVisibility(View.VISIBLE);
                    extraButton2.setImageResource(R.drawable.ic_extra_swap);
                    setExtraButtonState(2, true);
                }
                if (editMode == 43) {
                    showSeekBar(0, 50);
                }
                previewView.startEdit(editMode, effectItemIndex);
            }
        }.execute();
    }

    /**
     * Posts to the UI thread and scans the file so galleries see it; with insertToGallery it also
     * adds a MediaStore image when BitmapUtils finds no entry for the file. Errors are printed.
     */
    public void scanMedia(final String path, final boolean insertToGallery)
    {
        instance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    MediaScannerConnection.scanFile(getApplicationContext(), new String[]{ path }, null, null);
                    if (insertToGallery && !BitmapUtils.hasMediaEntry(instance, new File(path))) {
                        MediaStore.Images.Media.insertImage(getContentResolver(), path, "", "");
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    /**
     * With group -1 it only toggles the sticker panel. Otherwise it lists the folder for the
     * current editMode and group on a worker thread, then titles the panel, hands the names to
     * quickAdapter and slides the panel in.
     */
    public void loadStickers(final int group)
    {
        if (group == -1) {
            if (stickerBar.getVisibility() == View.VISIBLE) {
                stickerBar.setVisibility(View.GONE);
                Animation.slideOut(stickerBar, 500L, Edge.BOTTOM);
            }
            else {
                quickGrid.setVisibility(View.VISIBLE);
                stickerBar.setVisibility(View.VISIBLE);
                Animation.slideIn(stickerBar, 500L, Edge.BOTTOM);
            }
            return;
        }

        new AsyncTask(){
            @Override
            public void onPreExecute()
            {
                super.onPreExecute();
                AppUtils.showLoading(instance);
            }

            @Override
            public Object doInBackground(Object[] params)
            {
                try {
                    // Cleared on the worker thread before refilling; quickAdapter gets the list
                    // again in onPostExecute.
                    stickerNames.clear();
                    if (editMode == 40) {
                        if (group == 0) {
                            RawResourceReader.listEntries("sticker_lovely", stickerNames);
                        } else if (group == 1) {
                            RawResourceReader.listEntries("sticker_emoji", stickerNames);
                        } else if (group == 2) {
                            RawResourceReader.listEntries("sticker_funny", stickerNames);
                        } else if (group == 3) {
                            RawResourceReader.listEntries("sticker_hdress", stickerNames);
                        }
                    } else if (editMode == 45) {
                        if (group == 0) {
                            RawResourceReader.listEntries("facy_set_ics", stickerNames);
                            // The first entry of each Facy folder is dropped; an empty folder
                            // makes remove(0) throw, which the catch prints, leaving the list
                            // empty.
                            stickerNames.remove(0);
                        } else if (group == 1) {
                            RawResourceReader.listEntries("facy_eyes", stickerNames);
                            stickerNames.remove(0);
                        }
                    }
                } catch (Exception e) { e.printStackTrace(); }
                return true;
            }

            @Override
            public void onPostExecute(Object isSucceed)
            {
                super.onPostExecute(isSucceed);

                AppUtils.hideLoading();
                if (editMode == 45) {
                    // group picks the title by index: 0 and 1 for Facy, 0 to 3 for stickers,
                    // matching the folders listed above.
                    quickTitleButton.setText((new String[]{"Facy deco", "Eyes deco"})[group]);
                }
                else {
                    quickTitleButton.setText((new String[]{"Lovely stickers", "Emoji stickers", "Funny stickers",
                            "Head-dress stickers"})[group]);
                }
                quickAdapter.setItems(stickerNames, 2);
                quickGrid.setVisibility(View.VISIBLE);
                stickerBar.setVisibility(View.VISIBLE);
                Animation.slideIn(stickerBar, 500L, Edge.BOTTOM);
            }
        }.execute();
    }

    /**
     * Renders text with a font from the app's assets and marks the photo edited only when a bitmap
     * comes back. A missing font or a drawing failure is printed and reported with a toast.
     */
    public void addText(String text, String fontPath, int color, boolean shadow)
    {
        try {
            if (BitmapUtils.drawTextBitmap(text, Typeface.createFromAsset(instance.getAssets(), fontPath), color, shadow) != null) {
                edited = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(instance, "Error occurred", Toast.LENGTH_SHORT).show();
        }
    }

    // When loading photos
    @SuppressLint("StaticFieldLeak")
    public void loadPhoto(final String filePath, final Uri photoUri)
    {
        // Decodes the photo off the UI thread in three steps: find a source for decoding, find a
        // file path for EXIF, then rotate or flip by the EXIF orientation, with decoding sampled
        // against 1280 by 1600. The result is copied into native layer 0 before onPostExecute
        // shows it, opens the beauty bar and starts auto retouch or face detection; a null result
        // shows an error toast.
        new AsyncTask(){
            @Override
            public void onPreExecute()
            {
                super.onPreExecute();
                firstLoad = false;
                AppUtils.showLoading(instance);
            }

            @Override
            public Object doInBackground(Object[] params)
            {
                Uri uri = photoUri;
                Bitmap photo;
                // load bitmap
                if(uri != null) {
                    String photoSource = uri.toString();
                    // For content URIs the Gallery3D authority is rewritten and the MediaStore
                    // DATA column is queried for a local path.
                    if(uri.toString().startsWith("content:")) {
                        String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
                        Uri queryUri;
                        if(uri.toString().startsWith("content://com.android.gallery3d.provider"))
                            queryUri = Uri.parse(uri.toString().replace("com.android.gallery3d","com.google.android.gallery3d"));
                        else
                            queryUri = uri;
                        Cursor cursor = BitmapUtils.appContext.getContentResolver().query(queryUri, projection, null, null, null);
                        cursor.moveToFirst();

                        String uriStr2 = queryUri.toString();
                        // These providers keep the URI string as the source for decodePicasaBitmap
                        // below; other providers use the DATA path when the cursor has that column
                        // and at least one row.
                        if(uriStr2.startsWith("content://com.google.android.gallery3d")
                                || uriStr2.startsWith("content://com.google.android.apps.photos.content")
                                || uriStr2.startsWith("content://com.android.providers.media.documents")) {
                            photoSource = queryUri.toString();
                        }
                        else if (cursor.getCount() > 0 && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0) {
                            photoSource = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                        }
                        cursor.close();
                    }
                    else if(photoSource.startsWith("file://")) {
                        photoSource = photoSource.substring(7);
                    }

                    // An http or https source is fetched twice: the first stream only yields the
                    // sample size and is consumed by it, so a second connection supplies the
                    // bytes. The result is decoded mutable because getNativeLayer later writes
                    // pixels into the preview bitmap.
                    if(photoSource.startsWith("http")) {
                        try {
                            URL newUrl = new URL(photoSource);

                            HttpURLConnection conn = (HttpURLConnection) newUrl.openConnection();
                            conn.setDoInput(true);
                            conn.connect();
                            InputStream inputStream = conn.getInputStream();
                            int sampleSize = BitmapUtils.calcSampleSizeStream(inputStream, 1280, 1600);
                            inputStream.close();
                            conn.disconnect();

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = false;
                            options.inSampleSize = sampleSize;
                            options.inMutable = true;

                            conn = (HttpURLConnection) newUrl.openConnection();
                            conn.setDoInput(true);
                            conn.connect();
                            inputStream = conn.getInputStream();
                            photo = BitmapFactory.decodeStream(inputStream, null, options);
                            try {
                                inputStream.close();
                                conn.disconnect();
                                String sizeStr = "Bitmap size: "+photo.getWidth()+", "+photo.getHeight();
                            } catch (OutOfMemoryError e) {
                                // the decoded photo is kept
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (OutOfMemoryError e) {
                            // Running out of memory or failing to download leaves photo null,
                            // which ends in the error toast.
                            photo = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            photo = null;
                        }

                    } else if(photoSource.startsWith("content://com.google.android.gallery3d")) {
                        photo = BitmapUtils.decodePicasaBitmap(photoSource, 1280, 1600);
                    }
                    else if(photoSource.startsWith("content://com.google.android.apps.photos.content")
                            || photoSource.startsWith("content://com.android.providers.media.documents")) {
                        photo = BitmapUtils.decodePicasaBitmap(photoSource, 1280, 1600);
                    } else {
                        // Anything else is treated as a plain file path.
                        photo = BitmapUtils.decodeSampledFile(photoSource, 1280, 1600);
                    }
                }
                else {
                    photo = BitmapUtils.decodeSampledFile(filePath, 1280, 1600);
                }
                // check photo orientation
                uri = photoUri;
                // The EXIF path is worked out apart from the decode source, since that source may
                // be a URI string that ExifInterface cannot open.
                String photoPath = null;
                if(uri != null) {
                    BeautyEditor context = instance;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                            && DocumentsContract.isDocumentUri(context, uri)) {
                        String docId;
                        // "primary:DCIM/a.jpg" becomes the external storage directory plus
                        // "/DCIM/a.jpg"; other volumes leave the path null.
                        if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                            docId = DocumentsContract.getDocumentId(uri);
                            String[] external = docId.split(":");
                            String volume = external[0];
                            if ("primary".equalsIgnoreCase(volume)) {
                                photoPath = Environment.getExternalStorageDirectory() + "/" + external[1];
                            }
                        } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                            // Downloads document IDs are parsed as numeric row IDs. A non-numeric
                            // ID leaves the path null, so no EXIF correction is applied.
                            String downloadId = DocumentsContract.getDocumentId(uri);
                            if (TextUtils.isDigitsOnly(downloadId)) {
                                Uri uriToCheck = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(downloadId).longValue());
                                photoPath = BitmapUtils.getDataColumn(context, uriToCheck, null, null);
                            }
                        } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                            // "image:42" is looked up in the images table with _id = 42; a type
                            // other than image, video or audio leaves contentUri null for
                            // getDataColumn.
                            docId = DocumentsContract.getDocumentId(uri);
                            String[] split = docId.split(":");
                            String type = split[0];
                            Uri contentUri = null;
                            if ("image".equals(type)) {
                                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            }
                            else if ("video".equals(type)) {
                                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            }
                            else if ("audio".equals(type)) {
                                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            }
                            String selection = "_id=?";
                            String[] selectionArgs = new String[]{ split[1] };
                            photoPath = BitmapUtils.getDataColumn(context, contentUri, selection, selectionArgs);
                        }
                    } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                        String uriAuthority = "com.google.android.apps.photos.content";
                        // For Google Photos content URIs the last path segment is taken as the
                        // path.
                        if(uriAuthority.equals(uri.getAuthority()))
                            photoPath = uri.getLastPathSegment();
                        else
                            photoPath = BitmapUtils.getDataColumn(context, uri, null, null);
                    }
                    else if ("file".equalsIgnoreCase(uri.getScheme())) {
                        photoPath = uri.getPath();
                    }
                }
                else
                    photoPath = filePath;

                // check and update orientation
                if(photoPath != null)
                {
                    try {
                        // Rotations produce a new bitmap and recycle the old one; the two flips
                        // act on photo without replacing it. Other orientations, and any failure
                        // to read the file, leave the photo as decoded.
                        ExifInterface exif = new ExifInterface(photoPath);
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                            Bitmap rotated = BitmapUtils.rotateBitmap(photo, 90.f);
                            photo.recycle();
                            photo = rotated;
                        } else if(orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            Bitmap rotated = BitmapUtils.rotateBitmap(photo, 270.f);
                            photo.recycle();
                            photo = rotated;
                        } else if(orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) {
                            BitmapUtils.flipHorizontal(photo);
                        } else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                            Bitmap rotated = BitmapUtils.rotateBitmap(photo, 180.f);
                            photo.recycle();
                            photo = rotated;
                        } else if(orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) {
                            BitmapUtils.flipVertical(photo);
                        }
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                System.gc();
                if(photo != null) {
                    // Runs after rotation so the native buffers match the final width and height.
                    initNativePhoto(photo);
                }

                return photo;
            }

            @Override
            public void onPostExecute(Object result)
            {
                Bitmap photo = (Bitmap) result;
                super.onPostExecute(photo);

                AppUtils.hideLoading();
                if(photo != null)
                {
                    AppMain.isReady();

                    // Same highlight as tapping the beauty tab, applied directly so the beauty bar
                    // is open when the photo appears.
                    final ImageView imageView = (ImageView)findViewById(R.id.ivMbBeauty);
                    TextView textView = (TextView)findViewById(R.id.tvMbBeauty);
                    beautyBar.setVisibility(View.VISIBLE);
                    imageView.setColorFilter(new LightingColorFilter(0xFFF66382,1));
                    textView.setTextColor(0xFFF66382);
                    currentBar.setTag(beautyBar);
                    Animation.slideIn(beautyBar, 500L, Edge.BOTTOM);
                    // The preview gets the photo before auto retouch or face detection, both of
                    // which report their results to previewView.
                    previewView.setPhoto(photo);
                    if(firstLoad) {
                        autoRetouch(photo);
                        firstLoad = false;
                    }
                    else
                        startFaceDetect();
                }
                else {
                    Toast.makeText(instance, "Error occurred!", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Decodes a decoration from storage when the path starts with AppUtils.externalDataPath,
     * otherwise from raw resources, and marks the photo edited when a bitmap comes back. A null
     * path throws in startsWith and ends in the error toast.
     */
    public void addDecoration(String path)
    {
        try {
            if ((path.startsWith(AppUtils.externalDataPath) ? BitmapUtils.decodeFileSampled(path, 1) : RawResourceReader.getBitmap(path, 1)) != null) {
                edited = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(instance, "Error occurred", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sizes the native buffers with NativeFunc.init and copies the photo into layer 0 one row at a
     * time through a single row-long int array: a 1280-pixel-wide photo needs a 5120-byte buffer
     * instead of about 8 MB for a whole 1280 by 1600 copy. A null bitmap throws inside the try and
     * is only printed.
     */
    public static void initNativePhoto(Bitmap bm)
    {
        try {
            int width = bm.getWidth();
            int height = bm.getHeight();
            NativeFunc.init(width, height);
            int[] pixels = new int[width];
            for (int y = 0; y < height; y++) {
                bm.getPixels(pixels, 0, width, 0, y, width, 1);
                NativeFunc.setRowPixels(0, y, pixels);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the automatic retouch: native face detection fills faceRects and faceCount, then mode
     * 20 is started, the texture filter applied to photo and the native edit ended with 1. The
     * count reaches onPostExecute, which gives the faces to the preview, or none when the count is
     * zero or detection failed, and runs effect 20.
     */
    public void autoRetouch(final Bitmap photo)
    {
        new AsyncTask(){
            @Override
            public void onPreExecute()
            {
                super.onPreExecute();

                AppUtils.showLoading(instance);
            }

            @Override
            public Object doInBackground(Object[] params)
            {
                Integer count;
                try {
                    faceCount = NativeFunc.facialDetect(faceRects, 5);

                    NativeFunc.onStartEditor(20);
                    BeautyProcessor.applyTextureFilter(photo, 2, 30);
                    NativeFunc.onEndEditor(1);
                    count = faceCount;
                } catch (Exception e) {
                    e.printStackTrace();
                    count = 0;
                }

                return count;
            }

            @Override
            public void onPostExecute(Object result)
            {
                Integer count = (Integer)result;
                super.onPostExecute(count);

                AppUtils.hideLoading();
                if(count.intValue() > 0) {
                    previewView.setFaces(faceCount, faceRects);
                }
                else {
                    previewView.setFaces(0, (float[]) null);
                }
                previewView.runEffect(20);
                mainLayout.invalidate();
            }

        }.execute();
    }

    /**
     * Runs face detection on a separate thread that is given this activity.
     */
    public void startFaceDetect()
    {
        FaceDetectThread faceThread = new FaceDetectThread(this);
        faceThread.start();
    }

    /**
     * Returns to the main screen and lets the preview finish the edit. Except in modes 1, 2 and
     * 26, the native editor is ended with 1 for Done or 0 for Cancel, a cancel copies native layer
     * 1 back into the preview bitmap, and the thumbnails are recycled. In every mode editMode
     * returns to -1 and the item row and effectItems are emptied.
     */
    public void closeEditor(boolean isDone)
    {
        try {
            editLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
            Animation.fadeIn(mainLayout, 1200);
            previewView.finishEdit(isDone);
            if (editMode != 26 && editMode != 2 && editMode != 1)
            {
                NativeFunc.onEndEditor(isDone ? 1 : 0);
                if (!isDone) {
                    getNativeLayer(previewView.bitmap, 1);
                }

                editMode = -1;
                itemsBox.removeAllViews();
                for (int i = 0; i < effectItems.size(); i++) {
                    EffectItem item = effectItems.get(i);
                    if (item.thumbnail != null) {
                        item.thumbnail.recycle();
                    }
                    item.thumbnail = null;
                }
                effectItems.clear();
                previewView.invalidate();
                System.gc();
            }

            editMode = -1;
            itemsBox.removeAllViews();
            effectItems.clear();
            previewView.invalidate();
            System.gc();
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * One icon of a tool: index is its position in effectItems, label the shortened file name,
     * path the raw-resource entry, and thumbnail a bitmap recycled when the list is rebuilt or the
     * editor closes.
     */
    public class EffectItem {
        public int index;
        public String label;
        public String path;
        public Bitmap thumbnail;
    }

    /**
     * The filter list loader; FilterItemClickListener reaches the editor through it. tag holds the
     * list view once it is filled.
     */
    public abstract class EditorItemHost extends AsyncTask {
        public final BeautyEditor editor = BeautyEditor.this;
        public Object tag;
    }

    /**
     * Listener of the vertical slider; VSeekBar shows the value in the editor's valueText and
     * hands it to the preview.
     */
    public class SliderListener implements VSeekBar.ProgressListener {
        public final BeautyEditor editor = BeautyEditor.this;
    }

    /**
     * Listener of the preview that is also told when its photo changed.
     */
    public interface BeautyEditorCallback extends MatrixImageView.ChangeListener {
        void onChanged();
    }

    /**
     * Copies a bitmap into a native layer row by row, the reverse of getNativeLayer; openEditor
     * uses layer 1. A null bitmap throws inside the try and is only printed.
     */
    public static void setNativeLayer(Bitmap bitmap, int layerIndex) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width];
            for (int y = 0; y < height; y++) {
                bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
                NativeFunc.setRowPixels(layerIndex, y, pixels);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies a native layer into the bitmap row by row, taking width and height from the bitmap;
     * an immutable bitmap makes setPixels throw IllegalStateException, which is printed here.
     */
    public static void getNativeLayer(Bitmap bitmap, int layerIndex) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width];
            for (int y = 0; y < height; y++) {
                NativeFunc.getRowPixels(layerIndex, y, pixels);
                bitmap.setPixels(pixels, 0, width, 0, y, width, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so any code can show a tip through instance; the title and image go in and either
     * close button dismisses the dialog.
     */
    public static void showTipsDialog(final String title, final int resId)
    {
        final Dialog dialog = new Dialog(instance, R.style.dialog_style);
        dialog.setContentView(R.layout.editor_tips_dialog);

        ImageView image = (ImageView)dialog.findViewById(R.id.ivTips);
        ((TextView)dialog.findViewById(R.id.tvTitle)).setText(title);
        image.setImageResource(resId);

        Button breakButton = (Button)dialog.findViewById(R.id.btTopX);
        breakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        breakButton = (Button)dialog.findViewById(R.id.btClose);
        breakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Handles picker, decoration and text results. A cancelled photo pick closes the activity and
     * a picked image goes to loadPhoto by URI; decoration results pass FilePath to addDecoration.
     * Text results parse Color with Integer.parseInt, so "-65536" gives 0xFFFF0000, and treat
     * Shadow "1" as on; a missing extra throws and is reported by a toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        Bundle bundle;
        String text;
        // request code 64206 is left to the base handling only
        if (requestCode != 64206) {
            switch (requestCode)
            {
                case 5001:
                    if (resultCode != RESULT_OK) {
                        finish();
                    }
                    else
                        loadPhoto(null, intent.getData());
                    break;
                case 5002:
                    if (resultCode == RESULT_OK) {
                        try {
                            bundle = intent.getExtras();
                            String assetType = (String)bundle.get("AssetType");
                            String filePath = (String)bundle.get("FilePath");
                            addDecoration(filePath);
                        }
                        catch (Exception e) {
                            Toast.makeText(instance, "Error occurred!", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case 5003:
                    if (resultCode == RESULT_OK) {
                        try {
                            bundle = intent.getExtras();
                            text = (String)bundle.get("Text");
                            String fontName = (String)bundle.get("Font");
                            String colorStr = (String)bundle.get("Color");
                            String shadowStr = (String)bundle.get("Shadow");
                            // The font name is looked up under "fonts/", so "a.ttf" becomes
                            // "fonts/a.ttf".
                            addText(text, "fonts/" + fontName, Integer.parseInt(colorStr), shadowStr.equals("1"));
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(instance, "Error occurred", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onStart()
    {
        super.onStart();
    }
    @Override
    public void onResume()
    {
        super.onResume();
        handler.postDelayed(new Runnable(){
            public void run(){
                BeautyEditor editor = instance;
            }

        }, 500L);
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the preview bitmap once the activity is destroyed.
        releasePhoto();
    }
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touches reach the preview only while the save screen is hidden; before initViews
        // saveLayout is null and touches go to default handling only.
        if(saveLayout != null) {
            if(saveLayout.getVisibility() == View.GONE) {
                previewView.handleTouch(event);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Back is consumed in every branch; other keys go to default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // Back first cancels an open edit and stays in the editor. Otherwise it closes the
                // save screen or, if the save screen is not shown, asks to save or exits.
                if (editLayout.getVisibility() == View.VISIBLE) {
                    closeEditor(false);
                    return true;
                }

                if (saveLayout.getVisibility() == View.VISIBLE) {
                    saveLayout.setVisibility(View.GONE);
                }
                else {
                    if (edited) {
                        showSaveDialog();
                    }
                    else {
                        previewView.reset();
                        finish();
                    }
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Called on every button press; currently does nothing.
    public void onButtonClick() {}

}
