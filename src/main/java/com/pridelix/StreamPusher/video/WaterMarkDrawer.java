/*
 * Keeps one ARGB overlay bitmap the size of the encoded video frame, holding a clock watermark, a
 * logo watermark, or both, each placed by fractions of the frame width and height. Starting the
 * clock creates a Timer that clears the overlay and redraws the current time, plus any logo, once
 * a second. Adding a logo decodes a file or asset image and draws it scaled into the overlay. A
 * reference count, raised by the start and add calls and lowered by release and removal, decides
 * when the overlay is recycled. The public mutators and each timer tick lock on the drawer.
 */
package com.pridelix.StreamPusher.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;

import com.pridelix.StreamPusher.utils.ALog;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public final class WaterMarkDrawer {
    private Bitmap overlayBitmap = null;
    private Bitmap logoBitmap = null;
    private Bitmap timeBitmap = null;
    private Canvas overlayCanvas = null;
    private Canvas timeCanvas = null;
    private Paint clearPaint;
    private TimerTask timerTask;
    private Timer timer;
    private SimpleDateFormat dateFormat = null;
    private String timeText;
    private float timeWidth;
    private int textColor;
    private float timeHeight;
    private float timeX;
    private float timeY;
    private float logoX;
    private float logoY;
    private float timeScaleX;
    private float timeScaleY;
    private float logoScaleX;
    private float logoScaleY;
    private VideoEncodeConfig settings;
    // number of active watermarks (time and logo) sharing the overlay bitmap
    private AtomicInteger refCount = new AtomicInteger();

    /**
     * The settings supply the frame width and height, and the context used to open asset logos;
     * the reference count starts at zero.
     */
    public WaterMarkDrawer(VideoEncodeConfig setting) {
        settings = setting;
        refCount.set(0);
    }

    /**
     * Returns the live overlay itself, which is null before any watermark is added or after the
     * last one is removed; the timer thread keeps drawing into this same bitmap.
     */
    public
    final Bitmap getOverlayBitmap() {
        return overlayBitmap;
    }

    /**
     * Renders the string as 32 px bold text into timeBitmap, which is created only on the first
     * call and reused afterwards at that first size.
     */
    private void drawTimeText(String timeStr) {
        Paint txtPaint = new Paint();
        txtPaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
        txtPaint.setColor(textColor);
        txtPaint.setTextSize(32);
        txtPaint.setAntiAlias(true);
        txtPaint.setFilterBitmap(true);

        float txtWidth = txtPaint.measureText(timeStr);
        Paint.FontMetrics fontMetrics = txtPaint.getFontMetrics();
        float txtHeight = fontMetrics.descent - fontMetrics.ascent;

        // Rounds the measured size up to whole pixels, e.g. a width of 301.4 becomes 302 and 300.0
        // stays 300.
        int pixelswidth = (txtWidth % 1.0 == 0) ? (int) txtWidth : (int) (txtWidth) + 1;
        int pixelsheight = (txtHeight % 1.0 == 0) ? (int) txtHeight : (int) (txtHeight) + 1;

        if (timeBitmap == null) {
            timeBitmap = Bitmap.createBitmap(pixelswidth, pixelsheight, Bitmap.Config.ARGB_8888);
            timeCanvas = new Canvas(timeBitmap);
        }
        // CLEAR wipes the previous second's text to transparent; SRC then makes the new glyphs
        // replace pixels rather than blend with them.
        txtPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        timeCanvas.drawPaint(txtPaint);
        txtPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        // Centers any rounding slack and puts the baseline at leading minus ascent, which is
        // negative; e.g. ascent -30, descent 8 and leading 0 give a height of 38 and a baseline at
        // 30.
        timeCanvas.drawText(timeStr, 0, (pixelsheight - txtHeight) / 2 + (txtPaint.getFontMetrics().leading - txtPaint.getFontMetrics().ascent), txtPaint);
        timeCanvas.save();
    }

    /**
     * x, y and width are fractions of the frame; e.g. a 1280 wide frame with width 0.25 gives
     * timeWidth 320, and x 0.9 gives 1152, which overflows, so xTime becomes 1280 - 320 - 5 = 955.
     */
    public final synchronized void startTimeWatermark(float x, float y, float width, int textcolor) {
        if (overlayBitmap == null) {
            overlayBitmap = Bitmap.createBitmap(settings.width, settings.height, Bitmap.Config.ARGB_8888);
            overlayCanvas = new Canvas(overlayBitmap);
            clearPaint = new Paint();
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        // The format is created only by the first start, and while it is non-null the tick and
        // removeLogoWatermark treat the clock as running.
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            timeText = dateFormat.format(new Date(System.currentTimeMillis()));
        }

        timeWidth = width * settings.width;
        ALog.e("VideoDrawWaterMark", "string timeStr = " + timeText + " , width = " + timeWidth);

        float xTime = x * settings.width;
        if (xTime + timeWidth > settings.width) {
            xTime = settings.width - timeWidth - 5;
        }

        drawTimeText(timeText);

        // The height keeps the text bitmap's aspect ratio, so both scales are equal; e.g. a 300x38
        // bitmap at timeWidth 320 scales by about 1.067 to a height of about 40.5.
        timeScaleX = (timeWidth / timeBitmap.getWidth());
        timeHeight = (timeWidth * timeBitmap.getHeight() / timeBitmap.getWidth());
        timeScaleY = (timeHeight / timeBitmap.getHeight());

        // Clamps the top so the bottom edge lands exactly on the frame edge, with no margin.
        float yTime = y * settings.height;
        if (yTime + timeHeight > settings.height) {
            yTime = settings.height - timeHeight;
        }

        timeX = xTime;
        timeY = yTime;
        textColor = textcolor;
        ALog.e("VideoDrawWaterMark", "watermarktime mXTime = " + timeX + " , mYTime = " + timeY);

        // A repeated start moves the running clock: its old timer stops and its count is kept.
        if (timer != null)
            timer.cancel();
        else
            refCount.incrementAndGet();

        // Each start gets its own Timer thread, which ticks at once and then every 1000 ms.
        timer = new Timer();
        timerTask = new TimerTask() {
            public void run() {
                // Holds the drawer, so release and removeLogoWatermark wait for a running tick.
                synchronized (WaterMarkDrawer.this) {
                    if (dateFormat != null) {
                        timeText = dateFormat.format(new Date(System.currentTimeMillis()));
                        // The whole overlay is erased each tick, so the logo must be drawn again
                        // after the time or it would vanish.
                        overlayCanvas.drawPaint(clearPaint);

                        drawTimeText(timeText);

                        Matrix matrix = new Matrix();
                        matrix.postScale(timeScaleX, timeScaleY);
                        matrix.postTranslate(timeX, timeY);
                        overlayCanvas.drawBitmap(timeBitmap, matrix, null);

                        if (logoBitmap != null) {
                            Matrix matrixLogo = new Matrix();
                            matrixLogo.postScale(logoScaleX, logoScaleY);
                            matrixLogo.postTranslate(logoX, logoY);
                            overlayCanvas.drawBitmap(logoBitmap, matrixLogo, null);
                        }
                    }
                }
            }
        };
        timer.schedule(timerTask, 0, 1000);
    }

    /**
     * Stops the clock and drops one reference. At zero the overlay and text bitmaps are recycled;
     * otherwise the overlay is repainted with only the logo, erasing the last drawn time.
     */
    public final synchronized void release() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (refCount.decrementAndGet() == 0 && overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
            overlayCanvas = null;
            clearPaint = null;
            if (timeBitmap != null) {
                timeBitmap.recycle();
                timeBitmap = null;
            }
        } else {
            if (logoBitmap != null) {
                overlayCanvas.drawPaint(clearPaint);
                Matrix matrixLogo = new Matrix();
                matrixLogo.postScale(logoScaleX, logoScaleY);
                matrixLogo.postTranslate(logoX, logoY);
                overlayCanvas.drawBitmap(logoBitmap, matrixLogo, null);
            }
        }
        // Clearing the format stops removeLogoWatermark from redrawing the time, and lets the next
        // start build a fresh format and initial text.
        if (dateFormat != null) {
            dateFormat = null;
        }
    }

    public final synchronized void addLogoWatermark(String path, float x, float y, float width, float height) {
        Bitmap decodedLogo = null;
        final String file_prefix = "file://";
        final String asset_prefix = "assets://";

        ALog.e("VideoDrawWaterMark", "logo path = " + path + " display w = " + width);

        if (path.startsWith(file_prefix)) {
            path = path.substring(file_prefix.length());
            decodedLogo = BitmapFactory.decodeFile(path);
        } else if (path.startsWith(asset_prefix)) {
            path = path.substring(asset_prefix.length());
            InputStream is = null;
            try {
                is = settings.context.getAssets().open(path);
                decodedLogo = BitmapFactory.decodeStream(is);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (null != is) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
        if (decodedLogo == null) {
            return;
        }
        // Builds the overlay the same way as the clock does, so whichever watermark comes first
        // creates it.
        if (overlayBitmap == null) {
            overlayBitmap = Bitmap.createBitmap(settings.width, settings.height, Bitmap.Config.ARGB_8888);
            overlayCanvas = new Canvas(overlayBitmap);
            clearPaint = new Paint();
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        // Counted only after a successful decode, so a failed add needs no matching removal.
        refCount.incrementAndGet();

        // Erasing the overlay also drops the current time; a running timer draws it again on its
        // next tick.
        overlayCanvas.drawPaint(clearPaint);
        float xoffset;
        float yoffset;

        xoffset = x * settings.width;
        // e.g. on a 720 high frame, y 0.95 with height 0.1 gives 684 + 72 > 720, so yoffset
        // becomes 720 - 72 - 2 = 646.
        if (xoffset + width * settings.width > settings.width) {
            xoffset = settings.width - width * settings.width - 3;
        }
        yoffset = y * settings.height;
        if (yoffset + height * settings.height > settings.height) {
            yoffset = settings.height - height * settings.height - 2;
        }

        int logoWidth = decodedLogo.getWidth();
        int logoHeight = decodedLogo.getHeight();

        ALog.e("VideoDrawWaterMark", "logo width = " + logoWidth + " , height = " + logoHeight);
        ALog.e("VideoDrawWaterMark", "logo display_width = " + width * settings.width + " , dispalyHeight = " + height * settings.height);

        // The two scales are independent, so the logo is stretched to fill the box exactly; e.g. a
        // 200 px wide logo at width 0.1 of 1280 scales by 128 / 200 = 0.64.
        float XScaleLogo = width * settings.width / logoWidth;
        float YScaleLogo = height * settings.height / logoHeight;

        logoX = xoffset;
        logoY = yoffset;
        logoScaleX = XScaleLogo;
        logoScaleY = YScaleLogo;

        ALog.e("VideoDrawWaterMark", "xoffset = " + logoX + " , yoffset = " + logoY + " , XScaleLogo = " + logoScaleX + " , YScaleLogo" + logoScaleY);

        Matrix matrixLogo = new Matrix();
        matrixLogo.postScale(XScaleLogo, YScaleLogo);
        matrixLogo.postTranslate(logoX, logoY);

        overlayCanvas.drawBitmap(decodedLogo, matrixLogo, null);
        // Kept, with its placement fields, so timer ticks and release can repaint it after
        // clearing.
        logoBitmap = decodedLogo;
    }

    /**
     * Does nothing when no logo is set. Otherwise it recycles the logo and drops a reference; at
     * zero the overlay is freed, and if the clock is still running the overlay is repainted with
     * only the current time.
     */
    public final synchronized void removeLogoWatermark() {
        if (logoBitmap != null) {
            logoBitmap.recycle();
            logoBitmap = null;
            if (overlayBitmap != null) {
                if (refCount.decrementAndGet() == 0) {
                    overlayBitmap.recycle();
                    overlayBitmap = null;
                    overlayCanvas = null;
                    clearPaint = null;
                    return;
                }

                if (dateFormat != null && overlayBitmap != null) {
                    timeText = dateFormat.format(new Date(System.currentTimeMillis()));
                    overlayCanvas.drawPaint(clearPaint);

                    drawTimeText(timeText);

                    Matrix matrix = new Matrix();
                    matrix.postScale(timeScaleX, timeScaleY);
                    matrix.postTranslate(timeX, timeY);
                    overlayCanvas.drawBitmap(timeBitmap, matrix, null);
                }
            }
        }
    }
}
