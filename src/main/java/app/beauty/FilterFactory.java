/*
 * Builds GPU image filters by name and renders one onto a Bitmap off screen. createFilter picks a
 * filter class from a fixed set of names and loads that filter's texture images from filterDir
 * into the shared static bitmaps list, which it empties at the start of each call. applyFilter
 * creates a temporary EGL pbuffer and OpenGL ES 2 context on the calling thread, lets a
 * FilterRenderer draw the bitmap through the filter, reads the pixels back and writes them over
 * the same bitmap. It then tears the context down. The remaining factories build intensity filters
 * and a single-texture filter.
 */
package app.beauty;

import android.graphics.Bitmap;

import app.util.RawResourceReader;

import app.gpu.BitmapInput;
import app.gpu.FilterRenderer;
import app.gpu.FilterRenderer.FilterBinding;
import app.gpu.FrameOutput;
import app.gpu.ImageFilter;
import app.gpu.TextureFilter;
import app.gpu.tone.AntiqueFilter;
import app.gpu.tone.CoolFilter;
import app.gpu.tone.IntensityFilter;
import app.gpu.tone.LatteFilter;
import app.gpu.tone.NostalgiaFilter;
import app.gpu.tone.ReverseIntensityFilter;
import app.gpu.tone.RomanceFilter;
import app.gpu.preset.AmaroFilter;
import app.gpu.preset.BrannanFilter;
import app.gpu.preset.BrooklynFilter;
import app.gpu.preset.CalmFilter;
import app.gpu.preset.EarlyBirdFilter;
import app.gpu.preset.FreudFilter;
import app.gpu.preset.HealthyFilter;
import app.gpu.preset.HefeFilter;
import app.gpu.preset.HudsonFilter;
import app.gpu.preset.InkwellFilter;
import app.gpu.preset.LordKelvinFilter;
import app.gpu.preset.LomoFilter;
import app.gpu.preset.N1977Filter;
import app.gpu.preset.NashvilleFilter;
import app.gpu.preset.PixarFilter;
import app.gpu.preset.RiseFilter;
import app.gpu.preset.SierraFilter;
import app.gpu.preset.SunriseFilter;
import app.gpu.preset.SunsetFilter;
import app.gpu.preset.SutroFilter;
import app.gpu.preset.SweetsFilter;
import app.gpu.preset.TenderFilter;
import app.gpu.preset.ToasterFilter;
import app.gpu.preset.ValenciaFilter;
import app.gpu.preset.WaldenFilter;
import app.gpu.preset.WarmFilter;
import app.gpu.preset.XproIIFilter;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class FilterFactory{

    public static FilterFactory instance = null;
    /**
     * Entries are kept in load order, and that is the order each filter constructor receives them
     * in.
     */
    public static List<Bitmap> bitmaps = new ArrayList<Bitmap>();
    /**
     * Folder holding the filter textures. createFilter appends a slash and a file name to it, so
     * it must be set before any textured filter is created. createTextureFilter does not use it.
     */
    public static String filterDir = "";

    public static void clearBitmaps(){
        //release memory when change filter
        // Clearing the list also empties the one held by the previous filter, so only one image
        // filter built here can be in use at a time.
        bitmaps.clear();
    }

    /**
     * Decodes one image from a full path with no caching. A file shared by several filters, such
     * as vignette_map.png, is decoded again each time.
     */
    public static Bitmap loadBitmap(String s)
    {
        return RawResourceReader.getBitmap(s, 1);
    }

    /**
     * Name matching is exact and case-sensitive through String.equals, and a null name throws
     * NullPointerException once the list has been cleared. Original and the tone filters load no
     * textures and return with bitmaps left empty.
     */
    public static ImageFilter createFilter(String str) {
        // Clearing happens before matching, so even the branches that load no textures drop the
        // previous filter's images.
        clearBitmaps(); //release current bitmaps

        if (str.equals("Original")) {
            return new ImageFilter();
        } else if (str.equals("Antique")) {
            return new AntiqueFilter();
        } else if (str.equals("Cool")) {
            return new CoolFilter();
        } else if (str.equals("Latte")) {
            return new LatteFilter();
        } else if (str.equals("Nostalgia")) {
            return new NostalgiaFilter();
        } else if (str.equals("Romance")) {
            return new RomanceFilter();
        } else if (str.equals("N1977")) {
            // Example: when the N1977 constructor runs, the list holds map_1977 at index 0 and
            // blowout_1977 at index 1.
            bitmaps.add(loadBitmap(filterDir + "/map_1977.png"));
            bitmaps.add(loadBitmap(filterDir + "/blowout_1977.png"));
            return new N1977Filter(bitmaps);
        } else if (str.equals("Amaro")) {
            // Amaro and Rise load the same first two textures, blackboard and overlay_map, and
            // differ only in the third map.
            bitmaps.add(loadBitmap(filterDir + "/blackboard.png"));
            bitmaps.add(loadBitmap(filterDir + "/overlay_map.png"));
            bitmaps.add(loadBitmap(filterDir + "/amaro_map.png"));
            // Every filter here that takes a second constructor argument is given the same 1.0f.
            return new AmaroFilter(bitmaps, 1.0f);
        } else if (str.equals("Brannan")) {
            bitmaps.add(loadBitmap(filterDir + "/brannan_process.png"));
            bitmaps.add(loadBitmap(filterDir + "/brannan_blowout.png"));
            bitmaps.add(loadBitmap(filterDir + "/brannan_contrast.png"));
            bitmaps.add(loadBitmap(filterDir + "/brannan_luma.png"));
            bitmaps.add(loadBitmap(filterDir + "/brannan_screen.png"));
            return new BrannanFilter(bitmaps, 1.0f);
        } else if (str.equals("EarlyBird")) {
            // EarlyBird puts the shared vignette_map at index 2, while Lomo, Walden and XproII
            // load it at index 1, so the position depends on the filter.
            bitmaps.add(loadBitmap(filterDir + "/ebird_curves.png"));
            bitmaps.add(loadBitmap(filterDir + "/ebird_overlay.png"));
            bitmaps.add(loadBitmap(filterDir + "/vignette_map.png"));
            bitmaps.add(loadBitmap(filterDir + "/ebird_blowout.png"));
            bitmaps.add(loadBitmap(filterDir + "/earlybird_map.png"));
            return new EarlyBirdFilter(bitmaps);
        } else if (str.equals("Hefe")) {
            bitmaps.add(loadBitmap(filterDir + "/edge_burn.png"));
            bitmaps.add(loadBitmap(filterDir + "/hefe_map.png"));
            bitmaps.add(loadBitmap(filterDir + "/hefe_metal.png"));
            bitmaps.add(loadBitmap(filterDir + "/hefe_softlight.png"));
            return new HefeFilter(bitmaps, 1.0f);
        } else if (str.equals("Hudson")) {
            bitmaps.add(loadBitmap(filterDir + "/hudson_bkg.png"));
            bitmaps.add(loadBitmap(filterDir + "/overlay_map.png"));
            bitmaps.add(loadBitmap(filterDir + "/hudson_map.png"));
            return new HudsonFilter(bitmaps, 1.0f);
        } else if (str.equals("Inkwell")) {
            bitmaps.add(loadBitmap(filterDir + "/inkwell_map.png"));
            return new InkwellFilter(bitmaps);
        } else if (str.equals("Lomo")) {
            bitmaps.add(loadBitmap(filterDir + "/lomo_map.png"));
            bitmaps.add(loadBitmap(filterDir + "/vignette_map.png"));
            return new LomoFilter(bitmaps, 1.0f);
        } else if (str.equals("LordKelvin")) {
            bitmaps.add(loadBitmap(filterDir + "/kelvin_map.png"));
            return new LordKelvinFilter(bitmaps);
        } else if (str.equals("Nashville")) {
            bitmaps.add(loadBitmap(filterDir + "/nashville_map.png"));
            return new NashvilleFilter(bitmaps);
        } else if (str.equals("Rise")) {
            bitmaps.add(loadBitmap(filterDir + "/blackboard.png"));
            bitmaps.add(loadBitmap(filterDir + "/overlay_map.png"));
            bitmaps.add(loadBitmap(filterDir + "/rise_map.png"));
            return new RiseFilter(bitmaps, 1.0f);
        } else if (str.equals("Sierra")) {
            bitmaps.add(loadBitmap(filterDir + "/sierra_vignette.png"));
            bitmaps.add(loadBitmap(filterDir + "/overlay_map.png"));
            bitmaps.add(loadBitmap(filterDir + "/sierra_map.png"));
            return new SierraFilter(bitmaps, 1.0f);
        } else if (str.equals("Sutro")) {
            bitmaps.add(loadBitmap(filterDir + "/vignette_map.png"));
            bitmaps.add(loadBitmap(filterDir + "/sutro_metal.png"));
            bitmaps.add(loadBitmap(filterDir + "/soft_light.png"));
            bitmaps.add(loadBitmap(filterDir + "/sutro_edge.png"));
            bitmaps.add(loadBitmap(filterDir + "/sutro_curves.png"));
            return new SutroFilter(bitmaps, 1.0f);
        } else if (str.equals("Toaster")) {
            bitmaps.add(loadBitmap(filterDir + "/toaster_metal.png"));
            bitmaps.add(loadBitmap(filterDir + "/toaster_soft.png"));
            bitmaps.add(loadBitmap(filterDir + "/toaster_curves.png"));
            bitmaps.add(loadBitmap(filterDir + "/toaster_overlay.png"));
            bitmaps.add(loadBitmap(filterDir + "/toaster_shift.png"));
            return new ToasterFilter(bitmaps);
        } else if (str.equals("Valencia")) {
            bitmaps.add(loadBitmap(filterDir + "/valencia_map.png"));
            bitmaps.add(loadBitmap(filterDir + "/valencia_gradient.png"));
            return new ValenciaFilter(bitmaps);
        } else if (str.equals("Walden")) {
            bitmaps.add(loadBitmap(filterDir + "/walden_map.png"));
            bitmaps.add(loadBitmap(filterDir + "/vignette_map.png"));
            return new WaldenFilter(bitmaps, 1.0f);
        } else if (str.equals("XproII")) {
            bitmaps.add(loadBitmap(filterDir + "/xpro_map.png"));
            bitmaps.add(loadBitmap(filterDir + "/vignette_map.png"));
            return new XproIIFilter(bitmaps, 1.0f);
        } else if (str.equals("Brooklyn")) {
            bitmaps.add(loadBitmap(filterDir + "/brooklynCurves1.png"));
            bitmaps.add(loadBitmap(filterDir + "/filter_map_first.png"));
            bitmaps.add(loadBitmap(filterDir + "/brooklynCurves2.png"));
            return new BrooklynFilter(bitmaps, 1.0f);
        } else if (str.equals("Calm")) {
            // From Calm onward, several filters load .jpg masks instead of .png. loadBitmap uses
            // the path exactly as built, so each extension must match the file.
            bitmaps.add(loadBitmap(filterDir + "/calm_mask1.jpg"));
            bitmaps.add(loadBitmap(filterDir + "/calm_mask2.jpg"));
            return new CalmFilter(bitmaps);
        } else if (str.equals("Freud")) {
            bitmaps.add(loadBitmap(filterDir + "/freud_rand.png"));
            return new FreudFilter(bitmaps, 1.0f);
        } else if (str.equals("Healthy")) {
            bitmaps.add(loadBitmap(filterDir + "/healthy_mask_1.jpg"));
            return new HealthyFilter(bitmaps);
        } else if (str.equals("Pixar")) {
            bitmaps.add(loadBitmap(filterDir + "/pixar_curves.png"));
            return new PixarFilter(bitmaps, 1.0f);
        } else if (str.equals("Sunrise")) {
            bitmaps.add(loadBitmap(filterDir + "/amaro_mask1.jpg"));
            bitmaps.add(loadBitmap(filterDir + "/amaro_mask2.jpg"));
            bitmaps.add(loadBitmap(filterDir + "/toy_mask1.jpg"));
            return new SunriseFilter(bitmaps);
        } else if (str.equals("Sunset")) {
            bitmaps.add(loadBitmap(filterDir + "/rise_mask1.jpg"));
            bitmaps.add(loadBitmap(filterDir + "/rise_mask2.jpg"));
            return new SunsetFilter(bitmaps);
        } else if (str.equals("Sweets")) {
            // Sweets reuses rise_mask2.jpg, Sunset's second mask, as its only texture.
            bitmaps.add(loadBitmap(filterDir + "/rise_mask2.jpg"));
            return new SweetsFilter(bitmaps, 1.0f);
        } else if (str.equals("Tender")) {
            bitmaps.add(loadBitmap(filterDir + "/bluevintage_mask1.jpg"));
            return new TenderFilter(bitmaps);
        } else if (str.equals("Warm")) {
            bitmaps.add(loadBitmap(filterDir + "/warm_layer1.jpg"));
            // Warm and Tender share bluevintage_mask1.jpg: it is Warm's second entry and Tender's
            // first.
            bitmaps.add(loadBitmap(filterDir + "/bluevintage_mask1.jpg"));
            return new WarmFilter(bitmaps);
        } else {
            // Unknown names, including misspellings, fall back to the same plain ImageFilter
            // returned for Original.
            return new ImageFilter();
        }
    }

    /**
     * The bitmap is both input and output, and its pixels are replaced by the filtered result. A
     * context already current on the calling thread is replaced here and is not restored, because
     * the thread is left with no current context at the end.
     */
    public static boolean applyFilter(final ImageFilter filter, final Bitmap bitmap) {
        final FilterRenderer renderer = new FilterRenderer();
        // Both tasks go to runOnDraw before any GL context exists. Texture upload and filter setup
        // need the context created below, so they are handed over for draw time instead of being
        // run now.
        renderer.runOnDraw(new BitmapInput(renderer, bitmap, false));
        //input bitmap as texture
        renderer.runOnDraw(new FilterBinding(renderer, filter));

        // The pbuffer takes the bitmap's size, so the glReadPixels call below covers exactly one
        // value per bitmap pixel.
        final int imageW = bitmap.getWidth();
        final int imageH = bitmap.getHeight();
        // eglInitialize writes the EGL major and minor version into this array.
        int[] version = new int[2];
        final int[] attribList = new int[] {
                EGL10.EGL_WIDTH, imageW,
                EGL10.EGL_HEIGHT, imageH,
                EGL10.EGL_NONE
        };
        final EGL10 egl = (EGL10) EGLContext.getEGL();
        final EGLDisplay eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(eglDisplay, version);

        final int EGL_OPENGL_ES2_BIT = 0x0004;  // not defined in EGL10
        final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;  // not defined in EGL10

        // Choose the first of any matching configs
        final int[] attrs = {
                EGL10.EGL_DEPTH_SIZE, 0,
                EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        final int[] num_config = new int[1];
        // This is a two-pass query: the call with a null array only reports how many configs
        // match, and the second call fills an array of that size. With no match, configs[0] throws
        // ArrayIndexOutOfBoundsException, which is not caught here.
        egl.eglChooseConfig(eglDisplay, attrs, null, 0, num_config);
        final int numConfigs = num_config[0];
        EGLConfig[] configs = new EGLConfig[numConfigs];
        egl.eglChooseConfig(eglDisplay, attrs, configs, numConfigs, num_config);
        final EGLConfig eglConfig = configs[0];

        // Client version 2 requests an OpenGL ES 2.0 context, matching the ES2 renderable bit
        // required of the config. No context is shared.
        final EGLContext context = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT,
                new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});

        final EGLSurface surface = egl.eglCreatePbufferSurface(eglDisplay, eglConfig, attribList);
        // This binds the context and pbuffer to the calling thread, so every renderer call below
        // has to stay on this thread.
        egl.eglMakeCurrent(eglDisplay, surface, surface, context);
        final GL10 gl = (GL10) context.getGL();

        final String threadName = Thread.currentThread().getName();
        if(Thread.currentThread().getName().equals(threadName)) {
            // The renderer is set up and given the image size, in that order, before any
            // onDrawFrame call.
            renderer.onSurfaceCreated(gl, eglConfig);
            renderer.onSurfaceChanged(gl, imageW, imageH);
        }

        try {
            if(Thread.currentThread().getName().equals(threadName)) {
                if (bitmap.getWidth() == imageW && bitmap.getHeight() == imageH) {
                    // call onDrawFrame() to make texture updated
                    renderer.onDrawFrame(gl);
                    renderer.onDrawFrame(gl);

                    // GL_RGBA with GL_UNSIGNED_BYTE writes four bytes per pixel, so one int holds
                    // one pixel. Example: a 640 by 480 bitmap needs 307200 ints.
                    final IntBuffer pixelBuffer = IntBuffer.allocate(imageW * imageH);
                    gl.glReadPixels(0, 0, imageW, imageH, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);

                    // flip the image vertically
                    int pixel, temp, pixelOpposite;
                    // GL returns rows bottom-up while Bitmap rows run top-down, so row j is
                    // swapped with row imageH - j - 1. Example: with imageH of 5, rows 0 and 4
                    // swap, then rows 1 and 3; the loop stops before j reaches 2, so row 2 stays
                    // in place.
                    for (int j = 0; j < imageH / 2; j++) {
                        for (int k = 0; k < imageW; k++) {
                            pixel = pixelBuffer.get(imageW * j + k);
                            pixelOpposite = (imageH - j - 1) * imageW + k;
                            temp = pixelBuffer.get(pixelOpposite);
                            pixelBuffer.put(pixelOpposite, pixel);
                            pixelBuffer.put(imageW * j + k, temp);
                        }
                    }

                    // Only indexed get and put were used, so the buffer position is still 0 and
                    // the whole buffer is copied into the bitmap.
                    bitmap.copyPixelsFromBuffer(pixelBuffer);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        renderer.runOnDraw(new FrameOutput(renderer));

        renderer.onDrawFrame(gl);
        renderer.onDrawFrame(gl);

        // The surface and context are unbound from this thread before they are destroyed, so the
        // destroy and terminate calls act on objects that are no longer current.
        egl.eglMakeCurrent(eglDisplay, egl.EGL_NO_SURFACE, egl.EGL_NO_SURFACE, egl.EGL_NO_CONTEXT);
        egl.eglDestroySurface(eglDisplay, surface);
        egl.eglDestroyContext(eglDisplay, context);
        egl.eglTerminate(eglDisplay);

        return true;
    }

    /**
     * Leaves bitmaps untouched, so the textures from the last createFilter call stay in the list.
     */
    public static ImageFilter createEffect(int level)
    {
        return new IntensityFilter(level);
    }

    /**
     * enhanceflag picks the direction: true gives the same IntensityFilter as createEffect, and
     * false gives a ReverseIntensityFilter at the same level.
     */
    public static ImageFilter createEffectFlagged(int level, boolean enhanceflag)
    {
        if (enhanceflag)
            return new IntensityFilter(level);
        else
            return new ReverseIntensityFilter(level);
    }

    /**
     * name is used as a full path and is not prefixed with filterDir. Only the single bitmap at
     * index 0 goes to the filter, not the list.
     */
    public static ImageFilter createTextureFilter(String name)
    {
        clearBitmaps();
        bitmaps.add(loadBitmap(name));
        return new TextureFilter(bitmaps.get(0), 1.0F);
    }
}
