/*
 * Runs a live beauty camera: a GLSurfaceView draws the camera preview through a GPU filter, and
 * panels of controls change that filter and the capture settings. Setup waits 500 ms after
 * onCreate, then reads the stored settings, builds the renderer and the camera controller, and
 * wires the views; onResume opens the camera after the same delay. Skin level, whitening and the
 * lookup filter are kept in fields, and buildFilter turns them into a filter for both the preview
 * and the saved photo. A capture comes from the shutter button, the volume keys or the countdown
 * timer. The JPEG is decoded, rendered offscreen through the same filter, saved and scanned on a
 * worker thread while the preview restarts.
 */
package com.pridatia;

import app.ui.Animation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import camera.gl.BaseFilter;
import app.beauty.CameraController;
import camera.gl.FilterRenderer;
import camera.gl.FilterGroup;
import camera.gl.GeometryUtils;
import camera.gl.GpuFilter;
import camera.gl.LookupFilter;
import camera.gl.OffscreenRenderer;
import app.util.AppUtils;
import app.util.BitmapUtils;
import app.beauty.MediaScanTask;
import app.util.PrefsHelper;
import app.util.RawResourceReader;
import app.beauty.Edge;

import com.beautycamera.facebeauty.pridatia.R;
import com.prinotra.android.BestieCam.AlbumsGallery;
import com.prinotra.android.BestieCam.AppMain;
import com.prinotra.android.BestieCam.CameraMain;
import com.prinotra.android.BestieCam.LinesView;
import com.prinotra.android.BestieCam.TimerView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BeautyCamera extends Activity
{
	public GLSurfaceView glView;
	public FilterRenderer renderer;

	public CameraController controller;
	
	public ViewGroup cameraLayout;

	/**
	 * Set in onCreate and used as the Context for toasts, dialog-free views and preference work,
	 * so it refers to the latest created instance.
	 */
	public static BeautyCamera instance;
	public Handler handler = new Handler();
	// Carries only the timer's next repeat, so that leaving the camera can drop it.
	public Handler repeatHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.beauty_camera);

		instance = this;

		// Everything that needs the layout or the stored settings runs here, 500 ms after
		// creation. An exception anywhere in the try block is printed and skips the rest of that
		// block, but initViews still runs.
		handler.postDelayed(new Runnable()
		{
			@Override public void run()
			{
				AppUtils.setBrightness(instance, 0.6f);

				try
				{
					// A "CamMode" extra of "BEAUTY" is the only value that clears notBeautyMode;
					// an absent or different value sets it.
					String camMode = (String) BeautyCamera.this.getIntent().getExtras().get("CamMode");
					if (camMode != null && camMode.equals("BEAUTY"))
						notBeautyMode = false;
					else
						notBeautyMode = true;

					beautyLevel = PrefsHelper.getIntPref("Camera_Beauty_Level", 2);
					filterIndex = PrefsHelper.getIntPref("Camera_Beauty_Filter", 0);
					whitenLevel = PrefsHelper.getIntPref("Camera_Whiten_Value", 10);
					timerSeconds = PrefsHelper.getIntPref("Camera_Timer_Value", 0);
					smoothValue = PrefsHelper.getIntPref("Camera_Smooth_Value", 30);
					timerRepeat = PrefsHelper.getIntPref("Camera_Timer_Repeat", 0);
					// Any stored timer value other than 5, 10 or 20 is reset to 0 and written back
					// to the preferences.
					if (timerSeconds != 5 && timerSeconds != 10 && timerSeconds != 20)
					{
						timerSeconds = 0;
						PrefsHelper.setIntPref("Camera_Timer_Value", timerSeconds);
					}
					gridEnabled = PrefsHelper.getIntPref("Camera_Grid_Lines", 0);

					renderer = new FilterRenderer();
					controller = new CameraController(instance, renderer);

					glView = new GLSurfaceView(BeautyCamera.this);
					// GLES 2.0 context with 8 bits per RGBA channel, a 16-bit depth buffer and no
					// stencil, matching the RGBA_8888 surface format set next.
					glView.setEGLContextClientVersion(2);
					glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
					glView.getHolder().setFormat(PixelFormat.RGBA_8888);
					glView.setRenderer(renderer);

					// Continuous mode redraws every frame without relying on requestRender calls
					// when a new camera frame arrives.
					glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
					glView.requestRender();

					glView.setOnTouchListener(new View.OnTouchListener()
					{
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							switch (event.getAction())
							{
								// Cancel breaks out to the line that clears the bypass flag;
								// ACTION_DOWN sets it and falls through to ACTION_MOVE's return,
								// so only up, cancel and other actions reach the clearing line.
								case MotionEvent.ACTION_CANCEL:
									break;
								case MotionEvent.ACTION_DOWN:
									messageView.setText("Original");
									Animation.showBriefly(messageView, 1000);
									// The bypass flag stays set while the finger is down and
									// moves, and is cleared when it lifts.
									renderer.pipeline.bypass = true;
								case MotionEvent.ACTION_MOVE:
									return true;
							}
							renderer.pipeline.bypass = false;
							return true;
						}
					});

					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					cameraLayout = (ViewGroup) findViewById(R.id.cameraLayout);
					cameraLayout.addView(glView, params);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

				initViews();
			}
		}, 500);
	}

	@Override
	public void onDestroy()
	{
		// The renderer exists once the delayed setup in onCreate has run without an exception;
		// left before it, the setup and onResume's start are dropped. The camera was released in
		// onPause.
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
		if (renderer != null) renderer.release();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back closes the first open panel in the order filter, sticker, beauty, and only exits
		// when none is open. The key is always consumed.
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				{
					if (filterBar.getVisibility() == View.VISIBLE)
					{
						filterBar.setVisibility(View.GONE);
						filterButton.setBackgroundResource(R.drawable.btn_icon_state);
						rightBar.setVisibility(View.GONE);
					}
					else if (stickerBar.getVisibility() == View.VISIBLE)
					{
						stickerBar.setVisibility(View.GONE);
						stickerButton.setBackgroundResource(R.drawable.btn_icon_state);
					}
					else if (beautyBar.getVisibility() == View.VISIBLE)
					{
						beautyBar.setVisibility(View.GONE);
						beautyButton.setBackgroundResource(R.drawable.btn_icon_state);
						rightBar.setVisibility(View.GONE);
					}
					else
					{
						exitCamera();
					}
				}
				return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Left within the 500 ms setup of onCreate, there is no camera yet.
		if (controller == null) return;
		timerView.cancel();
		repeatHandler.removeCallbacksAndMessages(null);
		controller.releaseCamera();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Posted on the same handler as onCreate's setup with the same delay but later, so on
		// first start it runs after the controller has been created.
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				controller.setUpCamera();
			}
		}, 500);
	}

	/**
	 * Set from the launching intent in onCreate.
	 */
	public boolean notBeautyMode;
	/**
	 * Countdown length in seconds; 0 means capture at once. Kept to 0, 5, 10 or 20 by onCreate and
	 * the timer button.
	 */
	public int timerSeconds = 0;
	/**
	 * Read from preferences; any value above 0 makes the timer restart after each timed shot.
	 */
	public int timerRepeat = 0;

	/**
	 * Rebuilds the filter from the current fields and also stores the new BaseFilter and
	 * LookupFilter in fields, so the seek bar can adjust them live. With filterIndex 0 or less
	 * only the skin filter is returned. Otherwise a FilterGroup runs the skin filter and then the
	 * lookup filter; for example filterIndex 3 with intensity 50 loads "texfilter_beauty1/" plus
	 * the fourth loaded name plus ".png" at strength 0.5. filterNames must already be filled by
	 * loadFilters. Any exception yields null.
	 */
	public final GpuFilter buildFilter()
	{
		try
		{
			baseFilter = new BaseFilter(beautyLevel);
			baseFilter.setWhiten(whitenLevel);
			if (filterIndex <= 0)
				return baseFilter;

			FilterGroup group = new FilterGroup();
			group.items.add(baseFilter);

			String filename = String.format("%s/%s.png", "texfilter_beauty1", filterNames.get(filterIndex));
			float intensity = filterIntensity / 100.0f;
			lookupFilter = new LookupFilter(RawResourceReader.getBitmap(filename, 1), intensity);
			group.items.add(lookupFilter);

			return group;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}

	// ================================================================

	public void loadGalleryThumbnail()
	{
		// Posted to the UI thread because processAndSave calls this from its worker thread.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					Bitmap bm = AppMain.makeRoundThumbnail(80, 3, 1);
					if (bm != null)
					{
						// The previous shared thumbnail is recycled only when a new one was made,
						// so a failed build keeps the old image on the button.
						if (CameraMain.thumbnail != null)
							CameraMain.thumbnail.recycle();

						CameraMain.thumbnail = bm;
						galleryButton.setImageBitmap(CameraMain.thumbnail);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}

	public LinesView linesView;

	public ViewGroup beautyBar, filterBar, stickerBar;
	public ViewGroup rightBar;

	public ImageButton galleryButton, soundButton, flashButton;
	public ImageView beautyButton, filterButton, stickerButton;
	public ImageView beautySign;

	public SeekBar whitenSeekBar;
	public ImageView whitenIcon;
	public TextView messageView;
	public TimerView timerView;

	/**
	 * Above 0 shows the grid lines; stored under "Camera_Grid_Lines".
	 */
	public int gridEnabled = 0;

	/**
	 * Looks up the views and attaches every listener; must run after setContentView, and most
	 * handlers also use renderer and controller from onCreate's delayed setup. It ends by building
	 * the beauty controls and starting the background load of filter thumbnails.
	 */
	public void initViews()
	{
		beautyBar = (ViewGroup) findViewById(R.id.vBeautyBar);
		beautyButton = (ImageView) findViewById(R.id.vBeauty);
		beautySign = (ImageView) findViewById(R.id.ivBeSign);

		filterBar = (ViewGroup) findViewById(R.id.vFilterBar);
		filterButton = (ImageView) findViewById(R.id.vFilter);

		stickerBar = (ViewGroup) findViewById(R.id.vStickerBar);
		stickerButton = (ImageView) findViewById(R.id.vSticker);

		rightBar = (ViewGroup) findViewById(R.id.vRightBar);

		messageView = (TextView) findViewById(R.id.tvMessage);

		timerView = (TimerView) findViewById(R.id.timerView);

		galleryButton = (ImageButton) findViewById(R.id.btGallery);

		linesView = (LinesView) findViewById(R.id.linesView);
		if (gridEnabled > 0)
			linesView.setShowGrid(true);
		else
			linesView.setShowGrid(false);

		galleryButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				BeautyCamera.this.startActivity(new Intent(BeautyCamera.this, AlbumsGallery.class));
			}
		});

		loadGalleryThumbnail();

		timerView.setTimerListener(timerListener);

		findViewById(R.id.btSwitch).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onTapFeedback();

				// The camera is released before the id changes, then reopened. The id cycles
				// through all device cameras, e.g. with 2 cameras id 1 becomes (1 + 1) % 2 = 0.
				controller.releaseCamera();
				controller.cameraId = (controller.cameraId + 1) % Camera.getNumberOfCameras();
				controller.setUpCamera();
			}
		});

		flashButton = (ImageButton) findViewById(R.id.btFlash);
		flashButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cycleFlash(controller.camera);
			}
		});

		soundButton = (ImageButton) findViewById(R.id.btSound);
		soundButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// The button's tag holds the current sound state; it starts as "ON" and only
					// changes after enableShutterSound succeeds, so a failure leaves icon and tag
					// as they were.
					String currentSettings = (String) soundButton.getTag();
					if (currentSettings.equals("ON"))
					{
						controller.enableShutterSound(false);

						soundButton.setImageResource(R.drawable.ic_sound_off1);
						soundButton.setTag("OFF");
					}
					else
					{
						controller.enableShutterSound(true);

						soundButton.setImageResource(R.drawable.ic_sound_on);
						soundButton.setTag("ON");
					}
				}
				catch (Exception ex)
				{
					Toast.makeText(instance, "Device dont support disable shutter sound!", Toast.LENGTH_SHORT).show();
					ex.printStackTrace();
				}
			}
		});
		soundButton.setTag("ON");

		final ImageButton timerButton = (ImageButton) findViewById(R.id.btTimer);
		timerButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// The tag drives the cycle OFF, 5S, 10S, 20S and back to OFF; each step stores
					// the new seconds in preferences and shows them in the message view.
					String currentSettings = (String) timerButton.getTag();

					if (currentSettings.equals("OFF"))
					{
						timerButton.setImageResource(R.drawable.ic_camtimer_5s);
						timerButton.setTag("5S");
						timerSeconds = 5;
					}
					else if (currentSettings.equals("5S"))
					{
						timerButton.setImageResource(R.drawable.ic_camtimer_10s);
						timerButton.setTag("10S");
						timerSeconds = 10;
					}
					else if (currentSettings.equals("10S"))
					{
						timerButton.setImageResource(R.drawable.ic_camtimer_20s);
						timerButton.setTag("20S");
						timerSeconds = 20;
					}
					else if (currentSettings.equals("20S"))
					{
						timerButton.setImageResource(R.drawable.ic_camtimer_off1);
						timerButton.setTag("OFF");
						// Switching to OFF also cancels a countdown that may be running.
						if (timerSeconds > 0)
							timerView.cancel();
						timerSeconds = 0;
					}

					PrefsHelper.setIntPref("Camera_Timer_Value", timerSeconds);

					if (timerSeconds == 0)
						messageView.setText("Timer: OFF");
					else
						messageView.setText("Timer: " + timerSeconds + "s");
				}
				catch (Exception ex)
				{
					Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
					ex.printStackTrace();
				}
			}
		});

		// Shows the icon and tag for the stored timer value; onCreate has already limited it to 0,
		// 5, 10 or 20.
		if (timerSeconds == 0)
		{
			timerButton.setImageResource(R.drawable.ic_camtimer_off1);
			timerButton.setTag("OFF");
		}
		else if (timerSeconds == 5)
		{
			timerButton.setImageResource(R.drawable.ic_camtimer_5s1);
			timerButton.setTag("5S");
		}
		else if (timerSeconds == 10)
		{
			timerButton.setImageResource(R.drawable.ic_camtimer_10s1);
			timerButton.setTag("10S");
		}
		else if (timerSeconds == 20)
		{
			timerButton.setImageResource(R.drawable.ic_camtimer_20s);
			timerButton.setTag("20S");
		}

		findViewById(R.id.btCamInfo).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onTapFeedback();
				showHelpDialog();
			}
		});

		findViewById(R.id.btCompare).setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Same touch handling as the preview: down sets bypass and falls through to MOVE's
				// return, while up and cancel reach the line that clears it.
				switch (event.getAction())
				{
					case MotionEvent.ACTION_CANCEL:
						break;
					case MotionEvent.ACTION_DOWN:
						messageView.setText("Original");
						Animation.showBriefly(messageView, 1000);
						renderer.pipeline.bypass = true;
					case MotionEvent.ACTION_MOVE:
						return true;
				}
				renderer.pipeline.bypass = false;
				return true;
			}
		});

		// ================== STICKER - BEAUTY - FILTER =======================

		stickerButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onTapFeedback();
				
				// At most one of the three bars is open. The other open bar is closed first, then
				// the sticker bar toggles.
				if (filterBar.getVisibility() == View.VISIBLE)
					filterBar.setVisibility(View.GONE);
				else if (beautyBar.getVisibility() == View.VISIBLE)
					beautyBar.setVisibility(View.GONE);

				if (stickerBar.getVisibility() == View.GONE)
				{
					stickerBar.setVisibility(View.VISIBLE);
					stickerButton.setBackgroundResource(R.drawable.icon_selected);
					Animation.slideIn(stickerBar, 500, Edge.BOTTOM);
				}
				else
				{
					stickerBar.setVisibility(View.GONE);
				}
			}
		});

		beautyButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onTapFeedback();
				
				if (filterBar.getVisibility() == View.VISIBLE)
					filterBar.setVisibility(View.GONE);
				else if (stickerBar.getVisibility() == View.VISIBLE)
					stickerBar.setVisibility(View.GONE);

				if (beautyBar.getVisibility() == View.GONE)
				{
					beautyBar.setVisibility(View.VISIBLE);
					beautyButton.setBackgroundResource(R.drawable.icon_selected);
					Animation.slideIn(beautyBar, 500, Edge.BOTTOM);

					// The right bar's seek bar is shared: with the beauty bar open it edits
					// whitening, which the seek listener decides by checking the beauty bar's
					// visibility.
					rightBar.setVisibility(View.VISIBLE);
					whitenSeekBar.setProgress(whitenLevel);
					whitenIcon.setImageResource(R.drawable.ic_beauty_whiten);
				}
				else
				{
					beautyBar.setVisibility(View.GONE);
					rightBar.setVisibility(View.GONE);
				}
			}
		});

		filterButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onTapFeedback();
				
				if (beautyBar.getVisibility() == View.VISIBLE)
					beautyBar.setVisibility(View.GONE);
				else if (stickerBar.getVisibility() == View.VISIBLE)
					stickerBar.setVisibility(View.GONE);

				if (filterBar.getVisibility() == View.GONE)
				{
					filterBar.setVisibility(View.VISIBLE);
					filterButton.setBackgroundResource(R.drawable.icon_selected);
					Animation.slideIn(filterBar, 500, Edge.BOTTOM);

					// The intensity bar appears only when a lookup filter is chosen; index 0 is
					// the plain skin filter.
					if (filterIndex > 0)
					{
						rightBar.setVisibility(View.VISIBLE);
						whitenSeekBar.setProgress(filterIntensity);
						whitenIcon.setImageResource(R.drawable.star2_red);
					}
					else
						rightBar.setVisibility(View.GONE);
				}
				else
				{
					filterBar.setVisibility(View.GONE);
					rightBar.setVisibility(View.GONE);
				}
			}
		});

		findViewById(R.id.btCapture).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Closes an open filter or beauty bar; the sticker bar is left as is.
				if (filterBar.getVisibility() == View.VISIBLE)
					filterBar.setVisibility(View.GONE);
				else if (beautyBar.getVisibility() == View.VISIBLE)
					beautyBar.setVisibility(View.GONE);

				// With a timer set the photo is taken by the timer listener's onFinished instead.
				if (timerSeconds > 0)
					timerView.start(timerSeconds);
				else
					takePhoto();
			}
		});

		initWhitenAndBeauty();
		loadFilters();
	}

	// Volume keys act as the shutter button
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		try
		{
			int action = event.getAction();
			int keyCode = event.getKeyCode();
			// Both volume keys are consumed on every action, so the volume never changes here;
			// only the ACTION_DOWN event takes a photo.
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_VOLUME_UP:
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					if (action == KeyEvent.ACTION_DOWN)
						takePhoto();
					return true;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return super.dispatchKeyEvent(event);
	}

	// Called on taps; gives no feedback at present
	public void onTapFeedback()
	{
	}

	public void showHelpDialog()
	{
		final Dialog dialog = new Dialog(this, R.style.dialog_style);
		dialog.setContentView(R.layout.camera_help_dialog);
		dialog.setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
		// With right and top gravity, x and y are offsets from the right and top edges of the
		// screen, placing the dialog near the top-right corner.
		wmlp.gravity = Gravity.RIGHT | Gravity.TOP;
		wmlp.x = AppUtils.dpToPx(5.0f); //x position
		wmlp.y = AppUtils.dpToPx(50.0f); //y position
		dialog.show();
	}

	// ===========================================================

	public final TimerView.TimerListener timerListener =
		new TimerView.TimerListener()
	{
		@Override
		public void onTick(int tickValue)
		{
		}

		@Override
		public void onFinished()
		{
			// Each finished countdown takes a photo; with timerRepeat above 0 it schedules a new
			// countdown 2 s later on repeatHandler, so shots keep repeating until onPause clears
			// that handler or the timer is cancelled.
			takePhoto();

			Animation.showBriefly(messageView, 1000);

			if (timerRepeat > 0)
			{
				repeatHandler.postDelayed(new Runnable()
				{
					public void run()
					{
						messageView.setText("Continue...");
						Animation.showBriefly(messageView, 1000);
						timerView.start(timerSeconds);
					}
				}, 2000);
			}
		}
	};

	// ================== Flash mode ====================

	public void cycleFlash(Camera camera)
	{
		try
		{
			// Any failure here, such as a null camera, is caught and only printed.
			if (camera.getParameters() != null && camera.getParameters().getSupportedFlashModes() != null)
			{
				Camera.Parameters params = camera.getParameters();
				String currentFlash = params.getFlashMode();
				List<String> supportedFlashModes = params.getSupportedFlashModes();

				// Cycles off, on, auto, off, stepping over modes the camera does not list. From
				// "on" without auto it goes to off; any other current mode is left unchanged, but
				// the message view is still shown.
				if (currentFlash.equals("off") && supportedFlashModes.contains("on"))
				{
					params.setFlashMode("on");
					camera.setParameters(params);
					flashButton.setImageResource(R.drawable.ic_camflash_on1);
					messageView.setText("Flash ON");
				}
				else if (currentFlash.equals("on"))
				{
					if (supportedFlashModes.contains("auto"))
					{
						params.setFlashMode("auto");
						flashButton.setImageResource(R.drawable.ic_camflash_auto1);
						camera.setParameters(params);
						messageView.setText("Flash AUTO");
					}
					else if (supportedFlashModes.contains("off"))
					{
						params.setFlashMode("off");
						flashButton.setImageResource(R.drawable.ic_camflash_off1);
						camera.setParameters(params);
						messageView.setText("Flash OFF");
					}
				}
				else if (currentFlash.equals("auto"))
				{
					if (supportedFlashModes.contains("off"))
					{
						params.setFlashMode("off");
						camera.setParameters(params);
						flashButton.setImageResource(R.drawable.ic_camflash_off1);
						messageView.setText("Flash OFF");
					}
				}

				Animation.showBriefly(messageView, 2000);
			}
			else
				Toast.makeText(instance, "Camera dont support Flash!", Toast.LENGTH_SHORT).show();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// =================================

	public void exitCamera()
	{
		try
		{
			// The thumbnail bitmaps are recycled only here, just before finishing, since the
			// filter list's ImageViews draw them until then.
			recycleFilters();

			finish();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// =================================

	public List<Bitmap> filterBitmaps = new ArrayList<Bitmap>();
	public List<String> filterNames = new ArrayList<String>();

	/**
	 * Current filter objects built by buildFilter; the seek bar edits them directly between
	 * rebuilds.
	 */
	public BaseFilter baseFilter = null;
	public LookupFilter lookupFilter = null;

	/**
	 * Selected skin level, 0 to 4, matching the five level views.
	 */
	public int beautyLevel = 0;
	/**
	 * Position in filterNames; 0 selects no lookup filter.
	 */
	public int filterIndex = 0;
	/**
	 * Lookup strength in percent, 0 to 100, divided by 100 before use.
	 */
	public int filterIntensity = 50;

	public int whitenLevel = 0;
	public int smoothValue;

	// =================================

	public void applyFilter()
	{
		// A new filter is built on each call; a null from buildFilter is passed on as it is.
		try
		{
			renderer.setFilter(buildFilter());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Wires the shared seek bar and the five skin level buttons, and marks the stored level as
	 * selected.
	 */
	public void initWhitenAndBeauty()
	{
		whitenIcon = (ImageView) findViewById(R.id.ivWhiten);
		whitenSeekBar = (SeekBar) findViewById(R.id.sbWhiten);
		whitenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				messageView.setVisibility(View.GONE);
				applyFilter();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{ }

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags change settings, so the setProgress calls made when a panel
				// opens have no side effects. Drags update the live filter object at once; the
				// full filter is rebuilt when the finger lifts.
				if (fromUser)
				{
					messageView.setText(progress + "");
					messageView.setVisibility(View.VISIBLE);

					if (beautyBar.getVisibility() == View.VISIBLE)
					{
						whitenLevel = progress;
						PrefsHelper.setIntPref("Camera_Whiten_Value", whitenLevel);

						baseFilter.setWhiten(whitenLevel);
					}
					else
					{
						filterIntensity = progress;
						// No lookup filter exists while filterIndex is 0, so only the percentage
						// is kept.
						if (lookupFilter != null)
							lookupFilter.intensity = filterIntensity / 100.0f;
					}
				}
			}
		});

		whitenSeekBar.setProgress(whitenLevel); //init

		final int[] levelId =
		{
			R.id.ivBeLevel0, R.id.ivBeLevel1, R.id.ivBeLevel2, R.id.ivBeLevel3, R.id.ivBeLevel4
		};
		final int[] levelIcon =
		{
			R.drawable.ic_beauty_num0, R.drawable.ic_beauty_num1, R.drawable.ic_beauty_num2, R.drawable.ic_beauty_num3, R.drawable.ic_beauty_num4
		};

		// The beauty bar's tag holds the selected level view; tapping the selected level again
		// does nothing.
		beautyBar.setTag(null);

		for (int i = 0; i < levelId.length; i++)
		{
			final int level = i;
			final View levelView = findViewById(levelId[i]);
			levelView.setOnClickListener(new View.OnClickListener()
			{
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v)
				{
					onTapFeedback();
					
					View selectedView = (View) beautyBar.getTag();
					if (selectedView != levelView)
					{
						if (selectedView != null)
							selectedView.setBackgroundDrawable(null);

						beautyBar.setTag(levelView);
						levelView.setBackgroundResource(R.drawable.ic_num_bg);

						if (level == 0)
						{
							messageView.setText("None");
							beautySign.setImageDrawable(null);
							beautySign.setBackgroundDrawable(null);
						}
						else
						{
							messageView.setText("Beauty " + level);
							beautySign.setImageResource(levelIcon[level]);
							beautySign.setBackgroundResource(R.drawable.ic_num_bg);
						}

						beautyLevel = level;
						PrefsHelper.setIntPref("Camera_Beauty_Level", beautyLevel);

						applyFilter();
					}
				}
			});
			// Marks the stored level without calling applyFilter; a stored level outside 0 to 4
			// leaves no view selected.
			if (beautyLevel == i)
			{
				beautyBar.setTag(levelView);
				levelView.setBackgroundResource(R.drawable.ic_num_bg);

				if (i == 0)
				{
					beautySign.setImageDrawable(null);
					beautySign.setBackgroundDrawable(null);
				}
				else
				{
					beautySign.setImageResource(levelIcon[i]);
					beautySign.setBackgroundResource(R.drawable.ic_num_bg);
				}
			}
		}
	}

	// ================ Load Tex Filters ========================

	public void loadFilters()
	{
		// Decodes the filter thumbnails off the UI thread, then builds the list and applies the
		// first filter on the UI thread.
		@SuppressWarnings("rawtypes")
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... params)
			{
				try
				{
					ArrayList<String> entries = new ArrayList<String>();
					RawResourceReader.listEntries("texfilter_beauty1_ics", entries);

					for (int i = 0; i < entries.size(); i++)
					{
						String file = entries.get(i);
						Bitmap bitmap = RawResourceReader.getBitmap(file, 1);
						filterBitmaps.add(bitmap);

						// The name drops the folder and extension, then a three-character prefix
						// ending in '-'; for example "dir/07-Warm.png" gives "07-Warm" and then
						// "Warm". A name shorter than three characters makes charAt throw, which
						// ends the loop with the entries loaded so far.
						file = file.substring(file.lastIndexOf('/') + 1);
						int dotIndex = file.lastIndexOf('.');
						if (dotIndex > 0)
							file = file.substring(0, dotIndex);

						if (file.charAt(2) == '-')
							file = file.substring(3);

						filterNames.add(file);
					}

					return true;
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				// The result is true whether or not loading failed; onPostExecute does not check
				// it.
				return true;
			}
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
			}
			@Override
			protected void onPostExecute(Boolean result)
			{
				super.onPostExecute(result);

				// The first applyFilter at startup happens here, so the preview stays without a
				// chosen filter until the thumbnails are loaded.
				populateFilterList();

				if (filterIndex > 0)
					messageView.setText(filterNames.get(filterIndex));

				applyFilter();
			}
		};
		task.execute();
	}

	/**
	 * Adds one 65 dp cell per loaded name, holding a 45 dp thumbnail over a one-line white label,
	 * and marks the stored filter as selected. Must run on the UI thread after loadFilters has
	 * filled both lists, which are read at the same index.
	 */
	public void populateFilterList()
	{
		ViewGroup vFilterBox = (ViewGroup) findViewById(R.id.vFilterBox);
		try
		{
			int iconSize = AppUtils.dpToPx(45.0f);
			int padding = AppUtils.dpToPx(2.0f);

			LinearLayout.LayoutParams params =
				new LinearLayout.LayoutParams(AppUtils.dpToPx(65.0f), AppUtils.dpToPx(65.0f));

			for (int i = 0; i < filterNames.size(); i++)
			{
				final LinearLayout filterItem = new LinearLayout(instance);
				filterItem.setOrientation(LinearLayout.VERTICAL);
				filterItem.setGravity(Gravity.CENTER);
				filterItem.setLayoutParams(params);
				filterItem.setPadding(0, padding, 0, padding);
				filterItem.setClickable(true);

				final int index = i;
				filterItem.setOnClickListener(new View.OnClickListener()
				{
					@SuppressWarnings({ "deprecation", "unchecked" })
					@Override
					public void onClick(View v)
					{						
						onTapFeedback();
						
						try
						{
							// The filter bar's tag holds the selected cell; tapping it again
							// returns at once, so the intensity is not reset.
							ViewGroup selectedItem = (ViewGroup) filterBar.getTag();
							if (selectedItem != null)
							{
								if (selectedItem == filterItem)
									return;
								else
									selectedItem.setBackgroundDrawable(null);
							}

							filterBar.setTag(filterItem);
							filterItem.setBackgroundResource(R.drawable.icon_selected);

							messageView.setText(filterNames.get(index));

							filterIndex = index;
							PrefsHelper.setIntPref("Camera_Beauty_Filter", filterIndex);

							if (filterIndex > 0)
							{
								rightBar.setVisibility(View.VISIBLE);
								// Picking a new filter resets its strength to 50 percent and shows
								// the seek bar for it.
								filterIntensity = 50;
								whitenSeekBar.setProgress(filterIntensity);
								whitenIcon.setImageResource(R.drawable.star2_red);
							}
							else
								rightBar.setVisibility(View.GONE);

							applyFilter();
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				});

				if (filterIndex == i)
				{
					filterBar.setTag(filterItem);
					filterItem.setBackgroundResource(R.drawable.icon_selected);
				}

				LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
				android.widget.ImageView imageView = new android.widget.ImageView(instance);
				imageView.setLayoutParams(iconParams);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				int iconPadding = AppUtils.dpToPx(2.0f);
				imageView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
				imageView.setImageBitmap(filterBitmaps.get(i));
				filterItem.addView(imageView);

				LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				TextView nameView = new TextView(instance);
				nameView.setLayoutParams(nameParams);
				nameView.setMaxLines(1);
				nameView.setTextColor(Color.WHITE);
				nameView.setTextSize(11);
				nameView.setText(filterNames.get(i));
				filterItem.addView(nameView);

				vFilterBox.addView(filterItem);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void recycleFilters() {
		try {
            for (int i = 0; i < filterBitmaps.size(); i++) {
                filterBitmaps.get(i).recycle();
            }
            filterBitmaps.clear();
            filterNames.clear();
        }
        catch (Exception ex) {
                ex.printStackTrace();
        }
	}

	// ++++++++++++++++ TAKING AND SAVING ++++++++++++++++++++

	public void takePhoto()
	{
		// The formatter adds the quoted ".jpg" text, giving "Photo_" plus twelve digits from the
		// two-digit year down to seconds; two shots in the same second get the same name.
		final String fileName = AppMain.cameraDir + "Photo_" + new SimpleDateFormat("yyMMddHHmmss'.jpg'").format(new Date());

		Camera.ShutterCallback shutter = new Camera.ShutterCallback()
		{
			@Override
			public void onShutter()
			{ }
		};
		Camera.PictureCallback raw = new Camera.PictureCallback()
		{
			@Override
			public void onPictureTaken(byte[] data, Camera camera)
			{ }
		};
		Camera.PictureCallback jpeg = new Camera.PictureCallback()
		{
			@Override
			public void onPictureTaken(byte[] data, Camera camera)
			{
				savePictureAsync(fileName, data, camera);
			}
		};
		// Only the JPEG callback does work; the shutter and raw callbacks are empty.
		controller.camera.takePicture(shutter, raw, jpeg);
	}

	/**
	 * Runs on the worker thread from savePictureAsync. It decodes the JPEG sampled against a 1600
	 * by 1600 bound, renders it offscreen with the current filter, saves it, and posts a media
	 * scan and a thumbnail refresh. Returns false only when an exception was caught.
	 */
	public boolean processAndSave(String fileName, byte[] jpeg)
	{
		try
		{	
			Bitmap bitmap = BitmapUtils.decodeBytesSampled(jpeg, 1600, 1600);

			int texRotation = controller.getImageOrientation();
			boolean flipX = controller.isFrontFacing();

			// For 0 or 180 degrees the output keeps the bitmap's size; for 90 or 270 it is
			// swapped, e.g. a 1600x1200 decode rotated 90 gives a 1200x1600 output. The two
			// branches differ only in the setSize arguments.
			if (Math.abs(texRotation) != 90 && Math.abs(texRotation) != 270)
			{
				int outWidth = bitmap.getWidth();
				int outHeight = bitmap.getHeight();

				OffscreenRenderer processor = new OffscreenRenderer();
				processor.setSize(outWidth, outHeight);
				processor.setInput(bitmap, texRotation, flipX, false);
				// The decoded bitmap is recycled right after setInput, so setInput must be done
				// with it by then.
				bitmap.recycle();

				setUpFilter(processor);

				processor.process();
				Bitmap finalImage = processor.getBitmap();
				processor.release();

				BitmapUtils.saveAsJpeg(finalImage, fileName);
				finalImage.recycle();

				AppUtils.activity.runOnUiThread(new MediaScanTask(instance, fileName, false));
				System.gc();
			}
			else
			{
				int outHeight = bitmap.getHeight();
				int outWidth = bitmap.getWidth();

				OffscreenRenderer processor = new OffscreenRenderer();
				processor.setSize(outHeight, outWidth);
				processor.setInput(bitmap, texRotation, flipX, false);
				bitmap.recycle();

				setUpFilter(processor);

				processor.process();
				Bitmap finalImage = processor.getBitmap();
				processor.release();

				BitmapUtils.saveAsJpeg(finalImage, fileName);
				finalImage.recycle();

				AppUtils.activity.runOnUiThread(new MediaScanTask(instance, fileName, false));
				System.gc();
			}

			loadGalleryThumbnail();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Hands the filter built for the current settings to the offscreen renderer and initialises it
	 * at the renderer's output size.
	 */
	public void setUpFilter(OffscreenRenderer processor)
	{
		// A separate filter is built for the offscreen renderer instead of reusing the preview's.
		// When buildFilter returns null the processor's filter is left as it was.
		GpuFilter filter = buildFilter();
		if (filter != null)
		{
			if (filter instanceof FilterGroup)
			{
				FilterGroup group = (FilterGroup) filter;
				// A FilterGroup gets its own vertex buffer holding the quad from buildCoords; the
				// position is reset to 0 because put left it at the end.
				float[] quad = GeometryUtils.buildCoords(0, true, false);
				// 4 bytes per float
				group.vertexBuffer = ByteBuffer.allocateDirect(quad.length * 4)
						.order(ByteOrder.nativeOrder()).asFloatBuffer();
				group.vertexBuffer.put(quad);
				((Buffer) group.vertexBuffer).position(0);
			}
			try
			{
				// Any earlier filter is released before the new one is set and initialised at the
				// output size, which setSize in processAndSave has already fixed.
				if (processor.filter != null)
					processor.filter.release();
				processor.filter = filter;
				processor.filter.init(processor.outWidth, processor.outHeight);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public void savePictureAsync(final String fileName, final byte[] jpeg, Camera camera)
	{
		Toast.makeText(instance, "Saving...", Toast.LENGTH_SHORT).show();

		// Decoding, filtering and saving run on a new thread. The preview restart is scheduled 1 s
		// later whether or not the save has finished.
		new Thread()
		{
			public void run()
			{
				processAndSave(fileName, jpeg);
			}
		}.start();
		controller.restartPreviewDelayed(1000);
	} 
} // BeautyCamera
