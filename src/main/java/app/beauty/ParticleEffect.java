/*
 * Animates a fixed set of particles inside a rectangle. Each particle sits at a random point while
 * its size grows, shrinks and stops, and it is drawn as a scaled bitmap or a circle. The
 * constructor stores the Context in a static field that dpToPx reads, and setup creates the bounds
 * and particles, so both must run before draw. draw advances the animation at most once per
 * intervalMs and paints the live particles on every call.
 */
package app.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import java.util.Random;

public class ParticleEffect
{
    public class Particle {
        public int bitmapIndex;
        public int x, y;
        public int speed;
        public int radius;
        public int maxSize;
        public int frame, maxFrames;
        public boolean dead;
        /**
         * Let M be dpToPx(20). Then maxSize falls in [M, 3M), the starting radius in [0, M/2) and
         * speed in [dpToPx(1), M/4 + dpToPx(1)). Example at densityDpi 320: M is 40, maxSize 40 to
         * 119, radius 0 to 19, speed 2 to 11. The bounds need a positive width and height for
         * Random.nextInt.
         */
        public void reset() {
            int max_size = dpToPx(20);
            x = bounds.left+random.nextInt(bounds.width());
            y = bounds.top+random.nextInt(bounds.height());
            dead = false;
            bitmapIndex = random.nextInt(bitmaps != null ? bitmaps.length : -1);
            frame = 0;
            // nextInt(1) is always 0, so maxFrames is 1 and a particle dies the first time its
            // radius falls to zero or below.
            maxFrames = 1+random.nextInt(1);
            maxSize = random.nextInt(2*max_size)+max_size;
            radius = random.nextInt(max_size/2);
            speed = random.nextInt(max_size/4)+dpToPx(1);
        }

    }
    public Random random;
    public Rect bounds;
    public Particle[] particles;


    public int count = 15;
    public long lastTick;
    public int intervalMs;
    public Bitmap[] bitmaps = null;
    public static Context context;

    public ParticleEffect( Context c)
    {
        context = c;
        random = new Random(System.currentTimeMillis());
        System.currentTimeMillis();
        // 33 ms between animation steps gives about 30 steps a second.
        intervalMs =33;
        lastTick = 0L;
    }
    public void setup(int count_, RectF bounds) {
        count = count_;
        particles = new Particle[count];
        // Bounds are rounded to whole pixels once here. Particle positions are fixed at reset and
        // never move afterwards.
        this.bounds = new Rect(Math.round(bounds.left), Math.round(bounds.top), Math.round(bounds.right), Math.round(bounds.bottom));
        for(int i=0; i<count; ++i) {
            particles[i] = new Particle();
            particles[i].reset();
        }
    }

    public void draw(Canvas canvas) {

        long now_ms = System.currentTimeMillis();
        // More than intervalMs must have passed since the last step. Because lastTick starts at 0,
        // the first draw always steps.
        if(now_ms > lastTick+intervalMs) {
            lastTick = now_ms;
            System.currentTimeMillis();
            for(int i=0; i<count; ++i) {
                if(particles[i].dead)
                    continue;

                // Each step moves the radius by speed, and reaching maxSize flips the sign of
                // speed so the particle shrinks back.
                particles[i].radius += particles[i].speed;
                if(particles[i].radius <= 0)
                {
                    particles[i].frame++;
                    if(particles[i].frame >= particles[i].maxFrames) {
                        particles[i].dead = true;
                    } else particles[i].speed *= -1;
                }
                if(particles[i].radius >= particles[i].maxSize) {
                    particles[i].speed *= -1;
                }
            }
        }

        for(int i=0; i<count; ++i) {
            if(particles[i].dead)
                continue;
            int radius = particles[i].radius;
            int x = particles[i].x;
            int y = particles[i].y;
            int bmi = particles[i].bitmapIndex;
            if(bmi >= 0) {
                Bitmap bmp = this.bitmaps[bmi];
                canvas.drawBitmap(bmp,
                        new Rect(0, 0,
                                bmp.getWidth(),
                                bmp.getHeight()),
                        new Rect(x - radius / 2,
                                y - radius / 2,
                                x + radius / 2,
                                y + radius / 2),
                        null);

            } else {
                canvas.drawCircle(x, y, radius/2, null);
            }

        }

    }

    public static int dpToPx(float dp)
    {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // densityDpi / 160 gives pixels per dp, with 160 dpi meaning one pixel per dp. Example: at
        // 480 dpi, 20 dp becomes 60 px. The int cast truncates toward zero.
        return (int) (displayMetrics.densityDpi / 160.0F * dp);
    }


}
