/*
 * Runs a live camera screen that previews through an OpenGL ES 2 filter renderer, lets the user
 * pick a beauty level, texture filter or face decorations, and captures photos that are rotated,
 * processed and saved as JPEG. onCreate and onResume each defer their work by 500 ms on one
 * Handler, so the setup that builds the GL view, camera controller and views runs before the
 * camera is opened. The bottom bars share openPanel, so at most one is open. A shot goes through
 * takePhoto, savePhoto, then processAndSave on a worker thread; filterNames, filterIndex and
 * beautyLevel drive both applyFilter and that save path.
 */
package com.prinotra.android.BestieCam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.beauty.CameraController;
import app.beauty.Edge;
import app.beauty.FilterAdapter;
import app.beauty.FilterClickListener;
import app.beauty.FilterFactory;
import app.beauty.FilterPreview;
import app.beauty.MediaScanTask;
import app.beauty.SnapshotTask;
import app.beauty.SoundPlayer;
import app.beauty.StickerAdapter;
import app.camera.CameraCallbacks;
import app.gpu.FilterGroup;
import app.gpu.FilterRenderer;
import app.gpu.ImageFilter;
import app.ui.Animation;
import app.util.AppUtils;
import app.util.BitmapUtils;
import app.util.PrefsHelper;
import app.util.RawResourceReader;
import app.util.ToastHelper;

import com.beautycamera.facebeauty.pridatia.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class CameraMain extends Activity
{
/**
 * Grid overlay; initViews shows its grid only when the saved Camera_Grid_Lines value is above
 * zero.
 */
public LinesView linesView;

	/**
	 * Empty hook called at the start of many tap handlers (switch, help, panels, beauty levels,
	 * tabs), so anything added here runs on each of those taps.
	 */
	public void onTapFeedback()
	{
	}

	//****************************************************************
	public ViewGroup cameraLayout;
	/**
	 * Holds glView full size; updateCameraControls sets its aspect ratio from the preview size
	 * after every camera setup.
	 */
	public AspectLayout previewLayout;

	public GLSurfaceView glView;
	/**
	 * Owns the GL renderer; setFilter on it swaps the live preview filter, which applyFilter and
	 * exitCamera rely on.
	 */
	public CameraCallbacks renderer;
	public CameraController cameraController;

	public ViewGroup beautyPanel, beautyBar, filterBar, stickerBar;
	/**
	 * The one bottom bar currently open, or null; its tag holds the view that opened it, and the
	 * back key closes it before exiting.
	 */
	public ViewGroup openPanel = null;

	public ImageView beautyLevelIcon, filterIcon;
	public ImageButton stickerButton, galleryButton;
	public ImageButton motionButton;
	public ImageButton switchButton, flashButton, soundButton, timerButton;
	public TextView messageView, filterLabel;

	/**
	 * Static so it outlives the activity; loadGalleryThumbnail recycles the old bitmap only once a
	 * new one has been made.
	 */
	public static Bitmap thumbnail = null;

	public static Activity activity;
	/**
	 * Both statics are set in the deferred onCreate setup; the many callbacks that pass instance
	 * as a Context depend on that setup having run first.
	 */
	public static CameraMain instance;

	/**
	 * Static flag set to true in beauty mode at startup and by applyFilter when no filter applies,
	 * false when a texture filter is used alone.
	 */
	public static boolean filterDisabled;
	public SoundPlayer soundPlayer;

	public TimerView timerView;

	/**
	 * Created on the main thread with the activity; onCreate and onResume post their delayed work
	 * here and onDestroy clears it.
	 */
	public Handler handler = new Handler();

	/**
	 * True unless the launching intent's CamMode extra is BEAUTY; it picks the sticker and motion
	 * UI versus beauty levels and the filter asset folders.
	 */
	public boolean effectMode = true;
	/**
	 * applyFilter does nothing while livePreview is zero or less; filterIndex indexes filterNames
	 * with 0 meaning no filter; beautyLevel runs 0 to 4.
	 */
	public int livePreview = 1, filterIndex = 0, beautyLevel = 0;
	/**
	 * timerSeconds of 0 means the capture button shoots at once; a positive timerRepeat restarts
	 * the countdown after each timed shot.
	 */
	public int gridEnabled = 0, timerRepeat = 0, timerSeconds = 0;

	public SharedPreferences prefs;

	public final TimerView.TimerListener timerListener = new TimerView.TimerListener()
	{
		@Override
		public void onTick(int secondsLeft)
		{
			// The sound button's tag doubles as the sound setting, so muting the shutter also
			// mutes the countdown; initViews sets the tag to ON before any countdown can start.
			if (!((String) soundButton.getTag()).equals("ON"))
					return;
			// With a 5 second timer, ticks 5 and 4 are silent, 3 and 2 play the increment sound
			// and 1 plays the completion sound.
			if (secondsLeft == 1)
			{
				soundPlayer.play(R.raw.timer_complete, 0.6f);
				return;
			}
			if (secondsLeft == 2 || secondsLeft == 3)
			{
				soundPlayer.play(R.raw.timer_increment, 0.6f);
			}
		}

		@Override
		public void onFinished()
		{
			messageView.setText("Taking...");
			Animation.showBriefly(messageView, 2000);
			takePhoto();
			// timerRepeat is only tested here, not decremented, so each finish schedules the same
			// countdown again 2000 ms later, after the Taking message has faded.
			if (timerRepeat > 0)
			{
				new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						CameraMain.this.messageView.setText("Continue...");
						Animation.showBriefly(CameraMain.this.messageView, 1000);
						CameraMain.this.timerView.start(CameraMain.this.timerSeconds);
					}
				}, 2000);
			}
		}
	};

	/**
	 * Shared by the motion and sticker buttons, which both use stickerBar: the motion button shows
	 * only the last face tab, the sticker button the first four, and opening the bar selects tab 4
	 * or tab 0 to match.
	 */
	public void togglePanel(ImageButton imageButton, boolean isMotionButton)
	{
		for (int i = 0; i < facyTabs.size(); i++)
		{
			try
			{
				Button tab = facyTabs.get(i);
				tab.setVisibility(View.GONE);
				if (isMotionButton && i == facyTabs.size() - 1)
				{
					tab.setVisibility(View.VISIBLE);
				}
				else if (!isMotionButton && i < facyTabs.size() - 1)
				{
					tab.setVisibility(View.VISIBLE);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				// A failure here returns before the panel is touched, so the bar stays as it was.
				return;
			}
		}
		if (openPanel != null)
		{
			View btn = (View) openPanel.getTag();
			// If the other button opened the sticker bar, it is hidden here so the next check
			// reopens it with this button's tabs; the same button falls through and closes it.
			if (openPanel != stickerBar || btn != imageButton)
			{
				openPanel.setVisibility(View.GONE);
				Animation.slideOut(openPanel, 500, Edge.BOTTOM);
				openPanel = null;
			}
		}

		if (stickerBar.getVisibility() == View.GONE)
		{
			stickerBar.setVisibility(View.VISIBLE);
			quickGrid.setVisibility(View.VISIBLE);
			quickTabButton.setImageResource(R.drawable.btn_hidetab);
			imageButton.setBackgroundResource(R.drawable.icon_selected);
			Animation.slideIn(stickerBar, 500, Edge.BOTTOM);
			openPanel = stickerBar;
			openPanel.setTag(imageButton);
			if (!isMotionButton)
			{
				selectFacyTab(facyTabs.get(0));
			}
			else
			{
				// Index 4 is the last tab only because initFacyPanel adds exactly five tabs.
				selectFacyTab(facyTabs.get(4));
			}
		}
		else
		{
			stickerBar.setVisibility(View.GONE);
			openPanel = null;
		}
	}

	/**
	 * Runs once from the deferred onCreate setup and reads effectMode, gridEnabled, timerSeconds
	 * and beautyLevel, so those must be loaded before it is called.
	 */
	public void initViews()
	{
		ViewGroup vMainBar = findViewById(R.id.vMainBar);
		filterBar = findViewById(R.id.vFilterBar);
		beautyBar = findViewById(R.id.vBeautyBar);
		stickerBar = findViewById(R.id.vStickerBar);

		beautyPanel = findViewById(R.id.vBeauty);
		beautyLevelIcon = findViewById(R.id.ivBeauty);
		filterLabel = findViewById(R.id.tvFilter);
		filterIcon = findViewById(R.id.ivFilter);
		messageView = findViewById(R.id.tvMessage);
		if (effectMode)
		{
			filterIcon.setImageResource(R.drawable.ic_cam_effect1);
		}
		else
		{
			filterIcon.setImageResource(R.drawable.ic_cam_filter1);
		}
		linesView = findViewById(R.id.linesView);
		if (gridEnabled > 0)
		{
			linesView.setShowGrid(true);
		}
		else
		{
			linesView.setShowGrid(false);
		}

		timerView = findViewById(R.id.timerView);
		timerView.setTimerListener(timerListener);

		soundPlayer = new SoundPlayer(this);
		soundPlayer.load(R.raw.timer_complete);
		soundPlayer.load(R.raw.timer_increment);

		this.switchButton = findViewById(R.id.btSwitch);
		// Switching is offered only when both a front and a back camera exist.
		boolean swEnable = CameraController.hasCameraFacing(CameraInfo.CAMERA_FACING_FRONT) && CameraController.hasCameraFacing(CameraInfo.CAMERA_FACING_BACK);
		if (!swEnable)
		{
			this.switchButton.setVisibility(View.GONE);
		}
		else
		{
			this.switchButton.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					onTapFeedback();

					CameraController controller = cameraController;
					// The old camera is released before the next id is opened; ids wrap modulo the
					// camera count, so with 2 cameras id 1 goes to 0.
					controller.releaseCamera();
					controller.cameraId = (controller.cameraId + 1) % Camera.getNumberOfCameras();
					controller.setUpCamera();
					// Refreshes flash, sound and aspect ratio for the newly opened camera.
					updateCameraControls();
				}
			});
		}

		this.flashButton = findViewById(R.id.btFlash);
		this.flashButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View paramView)
			{
				// Reads cameraController.camera at tap time, so after a switch it acts on the new
				// camera.
				cycleFlash(cameraController.camera);
			}
		});

		this.soundButton = findViewById(R.id.btSound);
		this.soundButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View paramView)
			{
				try
				{
					// If the device refuses to change the shutter sound, the exception skips the
					// tag update and a toast is shown, so the tag keeps matching the camera.
					if (((String) soundButton.getTag()).equals("ON"))
					{
						cameraController.enableShutterSound(false);
						soundButton.setImageResource(R.drawable.ic_sound_off1);
						soundButton.setTag("OFF");
						return;
					}
					cameraController.enableShutterSound(true);
					soundButton.setImageResource(R.drawable.ic_sound_on);
					soundButton.setTag("ON");
				} catch (Exception e)
				{
					Toast.makeText(instance, "Device dont support disable shutter sound!", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});
		// Must be set before updateCameraControls or the timer listener read the tag.
		this.soundButton.setTag("ON");


		this.timerButton = findViewById(R.id.btTimer);
		this.timerButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View paramView)
			{
				try
				{
					// Cycles OFF, 5S, 10S, 20S and back to OFF; leaving 20S cancels any countdown
					// in progress, and the new seconds are saved at once.
					String tag = (String) timerButton.getTag();
					if (tag.equals("OFF"))
					{
						timerButton.setImageResource(R.drawable.ic_camtimer_5s1);
						timerButton.setTag("5S");
						timerSeconds = 5;
					} else if (tag.equals("5S"))
					{
						timerButton.setImageResource(R.drawable.ic_camtimer_10s1);
						timerButton.setTag("10S");
						timerSeconds = 10;
					} else if (tag.equals("10S"))
					{
						timerButton.setImageResource(R.drawable.ic_camtimer_20s1);
						timerButton.setTag("20S");
						timerSeconds = 20;
					} else if (tag.equals("20S"))
					{
						timerButton.setImageResource(R.drawable.ic_camtimer_off1);
						timerButton.setTag("OFF");
						if (timerSeconds > 0) timerView.cancel();
						timerSeconds = 0;
					}
					PrefsHelper.setIntPref("Camera_Timer_Value", timerSeconds);
					if (timerSeconds == 0)
						messageView.setText("Timer: OFF");
					else
						messageView.setText("Timer: " + timerSeconds + "s");
					Animation.showBriefly(messageView, 2000);
				} catch (Exception e)
				{
					Toast.makeText(instance, "Error occurred!", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});
		// Restores icon and tag from the saved seconds so the tap cycle continues from that step.
		if (timerSeconds == 0)
		{
			timerButton.setImageResource(R.drawable.ic_camtimer_off);
			timerButton.setTag("OFF");
		}
		else if (timerSeconds == 5)
		{
			timerButton.setImageResource(R.drawable.ic_camtimer_5s);
			timerButton.setTag("5S");
		}
		else if (timerSeconds == 10)
		{
			timerButton.setImageResource(R.drawable.ic_camtimer_10s);
			timerButton.setTag("10S");
		}
		else if (timerSeconds == 20)
		{
			timerButton.setImageResource(R.drawable.ic_camtimer_20s);
			timerButton.setTag("20S");
		}

		findViewById(R.id.btHelp).setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				onTapFeedback();
				showHelpDialog();
			}
		});


		this.galleryButton = findViewById(R.id.btGallery);
		this.galleryButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View paramView)
			{
				startActivity(new Intent(instance, AlbumsGallery.class));
			}
		});

		// Shows the newest saved photo as soon as the views exist.
		loadGalleryThumbnail();


		beautyPanel.setOnClickListener(new OnClickListener()
		{
			public void onClick(View paramView)
			{
				onTapFeedback();

				// Any other open bar is closed first, keeping a single bar open.
				if (openPanel != null && openPanel != beautyBar)
				{
					openPanel.setVisibility(View.GONE);
					Animation.slideOut(openPanel, 500, Edge.BOTTOM);
					openPanel = null;
				}
				if (beautyBar.getVisibility() == View.GONE)
				{
					beautyBar.setVisibility(View.VISIBLE);
					beautyPanel.setBackgroundResource(R.drawable.icon_selected);
					Animation.slideIn(beautyBar, 500, Edge.BOTTOM);
					openPanel = beautyBar;
					openPanel.setTag(beautyPanel);
				}
				else
				{
					beautyBar.setVisibility(View.GONE);
					openPanel = null;
				}
			}
		});


		filterIcon.setOnClickListener(new OnClickListener()
		{
			public void onClick(View paramView)
			{
				onTapFeedback();

				if (openPanel != null && openPanel != filterBar)
				{
					openPanel.setVisibility(View.GONE);
					Animation.slideOut(openPanel, 500, Edge.BOTTOM);
					openPanel = null;
				}
				if (filterBar.getVisibility() == View.GONE)
				{
					filterBar.setVisibility(View.VISIBLE);
					filterIcon.setBackgroundResource(R.drawable.icon_selected);
					Animation.slideIn(filterBar, 500, Edge.BOTTOM);
					openPanel = filterBar;
					openPanel.setTag(filterIcon);
				}
				else
				{
					filterBar.setVisibility(View.GONE);
					Animation.slideOut(filterBar, 500, Edge.BOTTOM);
					openPanel = null;
				}
			}
		});


		motionButton = findViewById(R.id.btMotion);
		motionButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View paramView)
			{
				togglePanel(motionButton, true);
			}
		});

		stickerButton = findViewById(R.id.btSticker);
		stickerButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View paramView)
			{
				onTapFeedback();
				togglePanel(stickerButton, false);
			}
		});

		// Effect mode offers motion and stickers; beauty mode offers the beauty levels instead.
		if (effectMode)
		{
			motionButton.setVisibility(View.VISIBLE);
			stickerButton.setVisibility(View.VISIBLE);
			beautyPanel.setVisibility(View.GONE);
		}
		else
		{
			motionButton.setVisibility(View.GONE);
			stickerButton.setVisibility(View.GONE);
			beautyPanel.setVisibility(View.VISIBLE);
		}

		ImageButton btCapture = findViewById(R.id.btCapture);
		btCapture.setOnClickListener(new OnClickListener()
		{
			public void onClick(View paramView)
			{
				// Any open bar is closed before shooting; with a timer set, the countdown's
				// onFinished takes the photo instead.
				BeautyEditor.editorActive = false;
				if (openPanel != null)
				{
					openPanel.setVisibility(View.GONE);
					Animation.slideOut(openPanel, 500, Edge.BOTTOM);
					openPanel = null;
				}
				if (timerSeconds > 0) timerView.start(timerSeconds); else takePhoto();
			}
		});

		// Face tabs are built only in effect mode, so facyTabs stays empty in beauty mode.
		if (effectMode)
			initFacyPanel(); else initBeautyLevels();
		// Loads filter names in the background; applyFilter runs only after they arrive.
		loadFilterList();
	}

	/**
	 * Called when the GL surface changes size; only effect mode posts a SnapshotTask to the UI
	 * thread.
	 */
	public void refreshEffects()
	{
		if (effectMode)
			runOnUiThread(new SnapshotTask(this));
	}

	/**
	 * Runs after each camera open (resume and switch) and pushes the saved sound choice onto the
	 * new camera, since the released camera kept no settings.
	 */
	public void updateCameraControls()
	{
		try
		{
			if (cameraController.canDisableShutterSound())
			{
				soundButton.setVisibility(View.VISIBLE);
				if (((String) soundButton.getTag()).equals("ON"))
				{
					cameraController.enableShutterSound(true);
					soundButton.setImageResource(R.drawable.ic_sound_on);
				}
				else
				{
					cameraController.enableShutterSound(false);
					soundButton.setImageResource(R.drawable.ic_sound_off);
				}
			}
			else
			{
				soundButton.setVisibility(View.GONE);
			}

			if (cameraController.hasFlash())
			{
				flashButton.setVisibility(View.VISIBLE);
				// Only off, on and auto change the icon; any other flash mode leaves it as it was.
				String flashMode = cameraController.camera.getParameters().getFlashMode();
				if (flashMode.equals("off"))
				{
					flashButton.setImageResource(R.drawable.ic_camflash_off);
				}
				else if (flashMode.equals("on"))
				{
					flashButton.setImageResource(R.drawable.ic_camflash_on);
				}
				else if (flashMode.equals("auto"))
				{
					flashButton.setImageResource(R.drawable.ic_camflash_auto);
				}
			}
			else
			{
				flashButton.setVisibility(View.GONE);
			}

			// Ratio is height over width; a 1280 by 720 preview gives 720 / 1280 = 0.5625.
			previewLayout.setAspectRatio(((double)cameraController.previewSize.height)/((double)cameraController.previewSize.width));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Both volume keys act as a shutter that bypasses the timer; down and up events are both
	 * consumed, and a photo is taken only on the down event.
	 */
	public boolean dispatchKeyEvent(KeyEvent keyEvent)
	{
		try
		{
			int action = keyEvent.getAction();
			int keyCode = keyEvent.getKeyCode();
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_VOLUME_UP:
					if (action == KeyEvent.ACTION_DOWN)
					{
						takePhoto();
					}
					return true;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					if (action == KeyEvent.ACTION_DOWN)
					{
						takePhoto();
					}
					return true;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return super.dispatchKeyEvent(keyEvent);
	}

	/**
	 * Called from initViews on the UI thread and from processAndSave on a worker thread; posting
	 * to the UI thread lets both update the button.
	 */
	public void loadGalleryThumbnail()
	{
		instance.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					Bitmap bmp = AppMain.makeRoundThumbnail(80, 3, 1);
					// When no thumbnail can be made, the previous one stays on the button.
					if (bmp != null)
					{
						if (thumbnail != null)
							thumbnail.recycle();
						thumbnail = bmp;
						galleryButton.setImageBitmap(thumbnail);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	public void takePhoto()
	{
		try
		{
			// Names resolve to the second, so two shots within one second get the same path.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmmss'.jpg'");
			String photoName = "Photo_" + simpleDateFormat.format(new Date());
			// cameraDir is joined without a separator, so it must already end with one.
			String photoPath = AppMain.cameraDir + photoName;

			// The raw callback is null; only the JPEG callback saves, and a failure from
			// takePicture, for example while a capture is still in progress, is only logged.
			cameraController.camera.takePicture(new ShutterCallback()
			{
				public void onShutter()
				{
				}
			}, null, new PictureCallback()
			{
				public void onPictureTaken(byte[] jpegData, Camera camera)
				{
					// isFrontFacing is read when the picture arrives and decides rotation and
					// mirroring.
					savePhoto(photoPath, jpegData, cameraController.isFrontFacing());
				}
			});

		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds five beauty level buttons, 0 to 4; beautyLevelIcon's tag holds the selected level
	 * view, so tapping the selected level again does nothing.
	 */
	public void initBeautyLevels()
	{
		int[] levelIds = new int[]{
				R.id.ivBeLevel0,
				R.id.ivBeLevel1,
				R.id.ivBeLevel2,
				R.id.ivBeLevel3,
				R.id.ivBeLevel4
		};
		final int[] levelIcons = new int[]{
				R.drawable.ic_beauty_num0,
				R.drawable.ic_beauty_num1,
				R.drawable.ic_beauty_num2,
				R.drawable.ic_beauty_num3,
				R.drawable.ic_beauty_num4
		};

		// Cleared so a stale selection from an earlier call is not kept.
		beautyLevelIcon.setTag(null);
		for (int i = 0; i < levelIds.length; i++)
		{
			View levelView = findViewById(levelIds[i]);
			final int finalI = i;
			levelView.setOnClickListener(new OnClickListener()
			{
				public void onClick(View paramView)
				{
					onTapFeedback();

					View tag = (View) beautyLevelIcon.getTag();
					if (tag != levelView)
					{
						if (tag != null) tag.setBackgroundDrawable(null);
						beautyLevelIcon.setTag(levelView);
						levelView.setBackgroundResource(R.drawable.ic_num_bg);
						beautyLevelIcon.setImageResource(levelIcons[finalI]);
						if (finalI == 0)
							messageView.setText("None");
						else
							messageView.setText("Beauty " + finalI);
						Animation.showBriefly(messageView, 2000);

						// The level is saved and applied at once; processAndSave reads the same
						// field for the full-size photo.
						beautyLevel = finalI;

						PrefsHelper.setIntPref("Camera_Beauty_Level", beautyLevel);
						applyFilter();
					}
				}
			});
			// Marks the saved level; a level outside 0 to 4 leaves no button selected.
			if (beautyLevel == i)
			{
				beautyLevelIcon.setTag(levelView);
				levelView.setBackgroundResource(R.drawable.ic_num_bg);
				beautyLevelIcon.setImageResource(levelIcons[i]);
			}
		}
	}

	/**
	 * Builds the face decoration panel: a FilterPreview that composites ear, nose and eye layers,
	 * a grid of items, and five tabs whose tags are their category numbers. Any failure is only
	 * logged and leaves the panel partly built.
	 */
	public void initFacyPanel()
	{
		try
		{
			facyManager = new FilterPreview();
			quickAdapter = new StickerAdapter(instance);
			quickAdapter.fullSize = true;
			quickTabButton = findViewById(R.id.btQckTab);
			quickTabButton.setOnClickListener(new OnClickListener()
			{
				public void onClick(View paramView)
				{
					onTapFeedback();

					if (quickGrid.getVisibility() == View.VISIBLE)
					{
						quickGrid.setVisibility(View.GONE);
						quickTabButton.setImageResource(R.drawable.btn_hidetab_up);
					}
					else
					{
						quickGrid.setVisibility(View.VISIBLE);
						quickTabButton.setImageResource(R.drawable.btn_hidetab);
					}
				}
			});

			quickGrid = findViewById(R.id.vQckGrid);
			quickGrid.setAdapter(quickAdapter);
			quickGrid.setOnItemClickListener(new OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> adapterView, View paramView, int position, long paramLong)
				{
					onFacyGridItemClick(position);
				}
			});

			int[] tabIds = new int[]{
					R.id.btTab01,
					R.id.btTab02,
					R.id.btTab03,
					R.id.btTab04,
					R.id.btTab05
			};
			String[] tabLabels = new String[]{
					"Face Anim",
					"   Ears   ",
					"  Noses  ",
					"  Eyes  ",
					" Foreground scene "
			};
			for (int i = 0; i < tabIds.length; i++)
			{
				Button tab = findViewById(tabIds[i]);
				// The tag is read back by selectFacyTab as the category 0 to 4.
				tab.setTag(Integer.valueOf(i));
				tab.setText(tabLabels[i]);
				tab.setVisibility(View.VISIBLE);
				tab.setOnClickListener(new OnClickListener()
				{
					public void onClick(View paramView)
					{
						selectFacyTab(tab);
					}
				});
				// List order must match tabIds, since togglePanel treats the last entry as the
				// motion tab.
				facyTabs.add(tab);
			}

			ViewGroup.LayoutParams gridLayoutParams = quickGrid.getLayoutParams();
			gridLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			// Room for two rows plus 10 dp; with an item height of 100 px at density 2 this gives
			// 100 * 2 + 20 = 220 px.
			gridLayoutParams.height = quickAdapter.itemHeight * 2 + AppUtils.dpToPx(10);
			quickGrid.setLayoutParams(gridLayoutParams);

			// Restores the last decoration set, or A02.png on first use.
			String savedDeco = PrefsHelper.getStringPref("Camera_Facy_Deco");
			if (savedDeco != null)
			{
				loadFacyDeco(savedDeco);
			}
			else
			{
				loadFacyDeco("A02.png");
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void loadFilterList()
	{
		new FilterListLoader().execute();
	}

	/**
	 * The filter list loader; FilterClickListener reaches the activity through owner.
	 */
	public class FilterListLoader extends AsyncTask
	{
		public final CameraMain owner = CameraMain.this;

			/**
			 * Lists the asset folder for the current mode and trims each entry to a display name,
			 * for example texfilter_camera_ics/01-Sunny.png becomes 01-Sunny.png, then 01-Sunny,
			 * then Sunny.
			 */
			protected Object doInBackground(Object[] objArr)
			{
				try
				{
					ArrayList<String> tmp = new ArrayList<>();

					if (effectMode)
						RawResourceReader.listEntries("texfilter_camera_ics", tmp);
					else
						RawResourceReader.listEntries("texfilter_beauty1_ics", tmp);

					String imgName;
					int idxStart;
					int idxEnd;

					for (int i = 0; i < tmp.size(); i++)
					{
						imgName = tmp.get(i);
						idxStart = imgName.lastIndexOf('/');
						imgName = imgName.substring(idxStart + 1);
						idxEnd = imgName.lastIndexOf('.');
						// Requiring a dot past index 0 keeps a name that starts with a dot whole.
						if (idxEnd > 0)
						{
							imgName = imgName.substring(0, idxEnd);
						}
						// A name shorter than 3 characters throws here; the catch then ends the
						// loop, so later entries are skipped.
						if (imgName.charAt(2) == '-')
						{
							imgName = imgName.substring(3);
						}
						// Appends without clearing, so entries from earlier loads stay until
						// releaseBitmaps clears the list.
						filterNames.add(imgName);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}

				return Boolean.valueOf(true);
			}

			/**
			 * Runs on the UI thread: binds the adapter with filterIndex preselected and its base
			 * path set to the same folder as the list.
			 */
			protected void onPostExecute(Object paramObject)
			{
				super.onPostExecute(paramObject);
				final HListView listView = findViewById(R.id.lvFilters);
				final FilterAdapter adapter = new FilterAdapter(instance, filterNames, filterIndex);
				if (effectMode)
					adapter.basePath = "texfilter_camera_ics";
				else
					adapter.basePath = "texfilter_beauty1_ics";
				listView.setAdapter(adapter);

				listView.performClick();
				listView.setOnItemClickListener(new FilterClickListener(this, adapter));

				// Only now can applyFilter look up filterNames by index; earlier calls throw and
				// are caught with no filter change.
				applyFilter();
			}

			protected void onPreExecute()
			{
				super.onPreExecute();
			}
	}

	/**
	 * Order sets meaning for filterIndex; index 0 is treated as no filter.
	 */
	public List<String> filterNames = new ArrayList<>();
	public List<Bitmap> bitmaps = new ArrayList<>();

	/**
	 * Recycles the bitmaps and clears both lists; a failure on one bitmap returns before the
	 * clears, leaving both lists as they were.
	 */
	public void releaseBitmaps()
	{
		for (int i = 0; i < bitmaps.size(); i++)
		{
			try
			{
				Bitmap bitmap = bitmaps.get(i);
				bitmap.recycle();
			} catch (Exception e)
			{
				e.printStackTrace();
				return;
			}
		}
		bitmaps.clear();
		filterNames.clear();
	}

	/**
	 * Resets the live filter, releases the camera and finishes, in that order; an exception at any
	 * step skips the rest, including finish.
	 */
	public void exitCamera()
	{
		try
		{
			renderer.setFilter(new ImageFilter());
			cameraController.releaseCamera();
			finish();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Help rows for flash and shutter sound are hidden when the current camera lacks them,
	 * matching updateCameraControls, and the dialog sits near the top right.
	 */
	public void showHelpDialog()
	{
		Dialog helpDialog = new Dialog(this, R.style.dialog_style);
		helpDialog.setContentView(R.layout.camera_help_dialog);
		helpDialog.setCanceledOnTouchOutside(true);

		ViewGroup vHelpFlash = helpDialog.findViewById(R.id.vHelpFlash);
		if (cameraController.hasFlash()) vHelpFlash.setVisibility(View.VISIBLE); else vHelpFlash.setVisibility(View.GONE);
		ViewGroup vHelpSound = helpDialog.findViewById(R.id.vHelpSound);
		if (cameraController.canDisableShutterSound()) vHelpSound.setVisibility(View.VISIBLE); else vHelpSound.setVisibility(View.GONE);
		ImageView ivHelpFilter = helpDialog.findViewById(R.id.ivHelpFilter);
		if (effectMode)
			ivHelpFilter.setImageResource(R.drawable.ic_cam_effect);
		else
			ivHelpFilter.setImageResource(R.drawable.ic_cam_filter);

		android.view.WindowManager.LayoutParams layoutParams = helpDialog.getWindow().getAttributes();
		layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
		layoutParams.x = AppUtils.dpToPx(5);
		layoutParams.y = AppUtils.dpToPx(50);

		helpDialog.show();
	}

	/**
	 * Only the layout is set at once; all fields, the GL view and the controller are built 500 ms
	 * later, so until then they are null.
	 */
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.camera_main);

		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				CameraMain.this.instance = CameraMain.this;
				BeautyEditor.editorActive = false;
				CameraMain.this.activity = CameraMain.this;
				AppUtils.setBrightness(CameraMain.this.instance, 0.6f);
				CameraMain.this.prefs = CameraMain.this.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

				glView = new GLSurfaceView(CameraMain.this.instance); // place gl surfaceview here
				renderer = new CameraCallbacks(CameraMain.this.instance);

				final CameraCallbacks cb = CameraMain.this.renderer;
				GLSurfaceView glSurface = CameraMain.this.glView;
				cb.surfaceView = glSurface;
				// OpenGL ES 2 with 8 bits per color channel, 16-bit depth and no stencil; frames
				// are drawn only on requestRender.
				cb.surfaceView.setEGLContextClientVersion(2);
				cb.surfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
				cb.surfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
				cb.surfaceView.setRenderer(cb.filterRenderer);
				cb.surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
				cb.surfaceView.requestRender();

				// A size change of the GL surface triggers refreshEffects.
				renderer.filterRenderer.sizeListener = new FilterRenderer.SizeListener()
				{
					public void onSizeChanged(int width, int height)
					{
						refreshEffects();
					}
				};

				// The controller is created here but the camera is opened only by onResume's
				// delayed task.
				cameraController = new CameraController(CameraMain.this.instance, renderer);
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				cameraLayout = findViewById(R.id.cameraLayout);
				previewLayout = findViewById(R.id.previewLayout);
				previewLayout.addView(glView, layoutParams);

				Intent intent = CameraMain.this.getIntent();
				String camMode = (String) intent.getExtras().get("CamMode");
				// Only the exact value BEAUTY selects beauty mode; any other or missing value
				// gives effect mode.
				if (camMode != null && camMode.equals("BEAUTY"))
				{
					effectMode = false;
				}
				else
				{
					effectMode = true;
				}
				// Each mode keeps its own saved filter index; effect mode leaves beautyLevel at 0,
				// so no beauty effect is added there.
				if (effectMode)
				{
					filterIndex = PrefsHelper.getIntPref("Camera_Facy_Filter", 0);
				}
				else
				{
					beautyLevel = PrefsHelper.getIntPref("Camera_Beauty_Level", 2);
					filterIndex = PrefsHelper.getIntPref("Camera_Beauty_Filter", 0);
					filterDisabled = true;
				}
				livePreview = PrefsHelper.getIntPref("Camera_Live_Preview", 5);
				gridEnabled = PrefsHelper.getIntPref("Camera_Grid_Lines", 0);
				timerRepeat = PrefsHelper.getIntPref("Camera_Timer_Repeat", 0);
				timerSeconds = PrefsHelper.getIntPref("Camera_Timer_Value", 0);
				// Runs last because it reads every value loaded above.
				initViews();
			}
		}, 500);


	}

	public void onDestroy()
	{
		super.onDestroy();
		// Left within the 500 ms, the delayed setup and onResume's camera start are dropped.
		handler.removeCallbacksAndMessages(null);
		// All cleanup shares one try, so an exception in one step skips the steps after it.
		try
		{
			releaseBitmaps();
			timerView.cancel();
			soundPlayer.unload(R.raw.timer_complete);
			soundPlayer.unload(R.raw.timer_increment);
			soundPlayer.soundPool.release();
			if (facyManager != null)
			{
				facyManager.release();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Back closes the open bar first and exits only when none is open; the event is always
	 * consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
	{
		if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, keyEvent);
		if (openPanel != null)
		{
			openPanel.setVisibility(View.GONE);
			Animation.slideOut(openPanel, 500, Edge.BOTTOM);
			openPanel = null;
		}
		else
		{
			this.exitCamera();
		}
		return true;
	}

	public void onPause()
	{
		super.onPause();
		// Left within the 500 ms setup of onCreate, there is no controller yet.
		if (cameraController != null) cameraController.releaseCamera();
	}

	/**
	 * This delay matches onCreate's, and the Handler runs equal-time messages in posting order, so
	 * the setup that creates cameraController runs before this; each resume reopens the camera
	 * released in onPause.
	 */
	public void onResume()
	{
		super.onResume();
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				cameraController.setUpCamera();
				updateCameraControls();
			}
		}, 500);
	}

	/**
	 * Steps off to on, on to auto or to off when auto is missing, and auto to off, each only if
	 * the target mode is supported; with just off and on supported it toggles between them.
	 */
	public void cycleFlash(Camera camera)
	{
		try
		{
			if (camera.getParameters() != null && camera.getParameters().getSupportedFlashModes() != null)
			{
				Camera.Parameters parameters = camera.getParameters();
				String flashMode = parameters.getFlashMode();
				List<String> flashModes = parameters.getSupportedFlashModes();

				if (flashMode.equals("off") && flashModes.contains("on"))
				{
					parameters.setFlashMode("on");
					camera.setParameters(parameters);
					flashButton.setImageResource(R.drawable.ic_camflash_on1);
					messageView.setText("Flash ON");
				}
				else if (flashMode.equals("on"))
				{
					if (flashModes.contains("auto"))
					{
						parameters.setFlashMode("auto");
						flashButton.setImageResource(R.drawable.ic_camflash_auto1);
						camera.setParameters(parameters);
						messageView.setText("Flash AUTO");
					}
					else if (flashModes.contains("off"))
					{
						parameters.setFlashMode("off");
						flashButton.setImageResource(R.drawable.ic_camflash_off1);
						camera.setParameters(parameters);
						messageView.setText("Flash OFF");
					}
				}
				else if (flashMode.equals("auto") && flashModes.contains("off"))
				{
					parameters.setFlashMode("off");
					camera.setParameters(parameters);
					flashButton.setImageResource(R.drawable.ic_camflash_off1);
					messageView.setText("Flash OFF");
				}
				// Shown even when no mode changed, in which case the previous message repeats.
				Animation.showBriefly(messageView, 2000);
			}
			else
			{
				Toast.makeText(instance, "Camera dont support Flash!", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public StickerAdapter quickAdapter = null;
	/**
	 * Its tag holds the active face tab button so selectFacyTab can restore that tab's look.
	 */
	public GridView quickGrid = null;
	public ImageButton quickTabButton;

	public void setFacyDeco(Bitmap deco)
	{
		if (deco != null)
		{
			int width = deco.getWidth();
			int height = deco.getHeight();
			int[] pixels = new int[width * height];
			deco.getPixels(pixels, 0, width, 0, 0, width, height);
		}
	}

	public void copyPixels(Bitmap target)
	{
		try
		{
			int width = target.getWidth();
			int height = target.getHeight();
			int[] pixels = new int[width * height];

			target.getPixels(pixels, 0, width, 0, 0, width, height);
			target.setPixels(pixels, 0, width, 0, 0, width, height);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Applies the tapped grid item for the current tab: ears set the source layer, noses the label
	 * layer, eyes the title bitmap, a set loads a matching ear and nose pair, and the video tab
	 * stores a key in preferences. Position 0 is the none item and clears the layer.
	 */
	public void onFacyGridItemClick(final int position)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					String path = facyItems.get(position);
					ToastHelper.showToast("Item: " + path);
					if (facyCategory != 4)
					{
						Bitmap bitmap = null;
						// Position 0 leaves bitmap null, so the chosen layer is cleared.
						if (position > 0)
						{
							bitmap = RawResourceReader.getBitmap(path, 1);
						}

						if (facyCategory == 0)
						{
							// A set entry's file name picks matching ear and nose files, for
							// example A02.png loads facy_ears/Ear_A02.png and
							// facy_nose/Nose_A02.png.
							loadFacyDeco(path.substring(path.lastIndexOf('/') + 1));
							if (position == 0)
							{
								facyManager.setSourceBitmap(bitmap, path.indexOf("Ear_B0") == -1);
								facyManager.setLabelBitmap(bitmap);
							}
						}
						else if (facyCategory == 1)
						{
							facyManager.setSourceBitmap(bitmap, path.indexOf("Ear_B0") == -1);
						}
						else if (facyCategory == 2)
						{
							facyManager.setLabelBitmap(bitmap);
						}
						else
						if (facyCategory == 3)
						{
							// The old eye bitmap is recycled before the new one replaces it.
							FilterPreview preview = facyManager;
							Bitmap bitmap1;

							bitmap1 = preview.titleBitmap;
							if (bitmap1 != null)
							{
								bitmap1.recycle();
								preview.titleBitmap = null;
							}
							preview.titleBitmap = bitmap;

						}

						setFacyDeco(facyManager.render());
					}
					else if (position == 0)
					{
						PrefsHelper.setStringPref("Camera_Facy_Video", "NONE");
					}
					else
					{
						// Cuts at the first dot, so clip.v2.mp4 gives clip and the stored key is
						// the MD5 of clip.avi.
						String fileName = path.substring(path.lastIndexOf('/') + 1);
						int dotPos = fileName.indexOf('.');
						if (dotPos > 0) // strip the extension
						{
							fileName = fileName.substring(0, dotPos);
						}
						path = AppUtils.md5(fileName + ".avi");
						PrefsHelper.setStringPref("Camera_Facy_Video", path);
					}

					// Choosing the first item in any category also resets the video choice to
					// NONE.
					if (position == 0)
					{
						PrefsHelper.setStringPref("Camera_Facy_Video", "NONE");
					}

				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Created in initFacyPanel, so it stays null in beauty mode; onDestroy releases it only when
	 * present.
	 */
	public FilterPreview facyManager = null;
	/**
	 * Set from the selected tab's tag, 0 sets, 1 ears, 2 noses, 3 eyes, 4 videos;
	 * onFacyGridItemClick branches on it.
	 */
	public int facyCategory = 0;
	/**
	 * Refilled by selectFacyTab and read by position in onFacyGridItemClick.
	 */
	public List<String> facyItems = new ArrayList<>();
	public List<Button> facyTabs = new ArrayList<>();

	/**
	 * Loads the ear and nose images for one set name, renders the preview and saves the name; any
	 * failure skips the save, so the stored set is always one that loaded.
	 */
	public void loadFacyDeco(String deco)
	{
		try
		{
			String path = "facy_ears/Ear_" + deco;
			Bitmap earBitmap = RawResourceReader.getBitmap(path, 1);
			// The flag is false only for ear paths containing Ear_B0.
			boolean fix = path.indexOf("Ear_B0") == -1;
			FilterPreview manager = facyManager;
			manager.setSourceBitmap(earBitmap, fix);
			manager.setLabelBitmap(RawResourceReader.getBitmap("facy_nose/Nose_" + deco, 1));
			setFacyDeco(facyManager.render());
			PrefsHelper.setStringPref("Camera_Facy_Deco", deco);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * First updates the UI: moves the active tab highlight, shows the grid and a loading
	 * indicator; then lists the tab's asset folder into facyItems in the background; finally hides
	 * the loading indicator and hands the items to the adapter.
	 */
	public void selectFacyTab(final Button tab)
	{
		new AsyncTask()
		{
			@SuppressLint("WrongThread")
			protected Object doInBackground(Object[] objArr)
			{
				try
				{
					facyCategory = ((Integer) tab.getTag()).intValue();

					facyItems.clear();
					if (facyCategory == 0)
					{
						RawResourceReader.listEntries("facy_set_ics", facyItems);
					}
					else if (facyCategory == 1)
					{
						RawResourceReader.listEntries("facy_ears", facyItems);
					}
					else if (facyCategory == 2)
					{
						RawResourceReader.listEntries("facy_nose", facyItems);
					}
					else if (facyCategory == 3)
					{
						RawResourceReader.listEntries("facy_eyes", facyItems);
					}
					else if (facyCategory == 4)
					{
						RawResourceReader.listEntries("facy_videos_ics", facyItems);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				return Boolean.valueOf(true);
			}

			protected void onPostExecute(Object paramObject)
			{
				super.onPostExecute(paramObject);

				AppUtils.hideLoading();
				// Categories 0 and 4 pass 1 to the adapter, the others 2.
				quickAdapter.setItems(facyItems, facyCategory == 0 || facyCategory == 4 ? 1 : 2);
			}

			protected void onPreExecute()
			{
				super.onPreExecute();
				Button activeFacyTab = (Button) quickGrid.getTag();
				if (activeFacyTab != null)
					activeFacyTab.setBackgroundResource(R.drawable.tab_normal);
				tab.setBackgroundResource(R.drawable.tab_active);
				quickGrid.setTag(tab);
				if (quickGrid.getVisibility() == View.GONE)
				{
					quickGrid.setVisibility(View.VISIBLE);
					quickTabButton.setImageResource(R.drawable.btn_hidetab);
				}
				AppUtils.showLoading(instance);
			}
		}.execute(new Void[0]);
	}

	/**
	 * Builds the texture filter for a name, for example Sunny loads texfilter_beauty1/Sunny.png in
	 * beauty mode and texfilter_beauty2/Sunny.png in effect mode.
	 */
	public final ImageFilter getFilterTexture(String filter)
	{
		if (effectMode)
			return FilterFactory.createTextureFilter(String.format("%s/%s.png", "texfilter_beauty2", filter));
		return FilterFactory.createTextureFilter(String.format("%s/%s.png", "texfilter_beauty1", filter));
	}

	/**
	 * Chooses the live filter: beauty effect plus texture when both are set, one of them alone
	 * otherwise, or an empty filter. For beautyLevel 2 and filterIndex 3 it sets a group of the
	 * level 2 effect followed by the texture for filterNames[3].
	 */
	public void applyFilter()
	{
		if (livePreview  <=  0)
		{
			// live preview filters are off
		}
		else
		{
			try
			{
				String filterName;
				LinkedList<ImageFilter> list;

				// Throws when the names are not loaded or the index is out of range; the catch
				// then leaves the filter and label unchanged.
				filterName = filterNames.get(filterIndex);

				if (filterIndex <= 0)
				{
					if (effectMode)
					{
						filterLabel.setText("Effects");
					}
					else
					{
						filterLabel.setText("Filters");
					}
				}
				else
				{
					filterLabel.setText(filterName);
				}

				// The combined case leaves filterDisabled as it was.
				if (filterIndex > 0 && beautyLevel > 0)
				{
					list = new LinkedList<>();
					list.add(FilterFactory.createEffectFlagged(beautyLevel, false));
					list.add(getFilterTexture(filterName));


					renderer.setFilter(new FilterGroup(list));
				}
				else
				{
					if (beautyLevel > 0)
					{
						renderer.setFilter(FilterFactory.createEffectFlagged(beautyLevel, false));
					}
					else if (filterIndex > 0)
					{
						filterDisabled = false;
						renderer.setFilter(getFilterTexture(filterName));
					}
					else
					{
						filterDisabled = true;
						renderer.setFilter(new ImageFilter()); // empty filter
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Saving runs on a new thread while the preview restarts after 1000 ms whether or not the save
	 * has finished.
	 */
	public void savePhoto(final String path, final byte[] photo, final boolean flipped)
	{
		Toast.makeText(instance, "Saving...", Toast.LENGTH_SHORT).show();
		glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		new Thread()
		{
			public void run()
			{
				processAndSave(path, photo, flipped);
			}
		}.start();
		cameraController.restartPreviewDelayed(1000);
	}

	/**
	 * Decodes the JPEG sampled to fit 1280 by 1600, turns it upright, applies beauty processing in
	 * beauty mode, adds the chosen texture filter, saves, then starts a media scan and a thumbnail
	 * refresh. Returns false when any step throws.
	 */
	public boolean processAndSave(String photoPath, byte[] photo, boolean flipped)
	{
		try
		{
			int viewWidth = 1280;
			int viewHeight = 1600;

			Bitmap preBitmap = BitmapUtils.decodeBytesSampled(photo, viewWidth, viewHeight);

			// rotate upright; the front camera turns the other way
			Matrix matrix = new Matrix();
			if (flipped)
			{
				matrix.postRotate(-90);
			}
			else
			{
				matrix.postRotate(90);
			}
			// createBitmap can return the source itself, so the source is recycled only when a new
			// bitmap came back.
			Bitmap postBitmap = Bitmap.createBitmap(preBitmap, 0, 0, preBitmap.getWidth(), preBitmap.getHeight(), matrix, true);
			if (postBitmap != preBitmap)
			{
				preBitmap.recycle();
			}
			// Front photos are also mirrored left to right after rotation.
			if (flipped) BitmapUtils.flipHorizontal(postBitmap);

			if (effectMode)
			{
				copyPixels(postBitmap);
			}
			else
			{
				// The saved photo uses createEffect with level minus one, while the live preview
				// uses createEffectFlagged with the level itself.
				if (beautyLevel > 0)
				{
					BeautyEditor.initNativePhoto(postBitmap);
					NativeFunc.procBeautySkin(0, 0, 30);
					BeautyEditor.getNativeLayer(postBitmap, 1);

					ImageFilter filter = FilterFactory.createEffect(beautyLevel - 1);
					FilterFactory.applyFilter(filter, postBitmap);
				}
				else
				{
					// Skin mode 0 is used when a texture filter follows, 1 when none does.
					int skinMode = filterIndex > 0 ? 0 : 1;
					BeautyEditor.initNativePhoto(postBitmap);
					NativeFunc.procBeautySkin(0, skinMode, 40);
					BeautyEditor.getNativeLayer(postBitmap, 1);
				}
			}

			if (filterIndex > 0)
			{
				ImageFilter imageFilter = getFilterTexture(filterNames.get(filterIndex));
				if (imageFilter != null)
				{
					FilterFactory.applyFilter(imageFilter, postBitmap);
				}
			}

			BitmapUtils.saveAsJpeg(postBitmap, photoPath);

			postBitmap.recycle();
			System.gc();
			// Posted to the UI thread because this method runs on the worker thread.
			runOnUiThread(new MediaScanTask(this, photoPath, false));

			loadGalleryThumbnail();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
} // class end
