package com.seltaren.officespin.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * SurfaceView that registers itself as its own surface callback. Once a mask is set, it draws that
 * mask with DST_IN blending.
 */
public class CameraReplay extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder mHolder;
    private int mWidth;
    private int mHeight;

    private Bitmap mask = null;

    Paint paint = new Paint();
    Paint mPaintImage = new Paint();

    public CameraReplay(Context context) {
        super(context);
        init(context);
    }

    /**
     * The size passed here is applied to the layout params only in surfaceCreated. The
     * one-argument constructor gives none, and the view keeps its layout's size.
     */
    public CameraReplay(Context mContext, int mWidth, int mHeight) {
        super(mContext);
        this.mWidth = mWidth;
        this.mHeight = mHeight;
        init(mContext);
    }

    public void init(Context mContext) {

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        mPaintImage.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // A SurfaceView skips onDraw unless told otherwise, and onDraw draws the mask.
        setWillNotDraw(false);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // Apply the requested size once the surface exists.
        if (mWidth != 0 || mHeight != 0) {
            getLayoutParams().width = mWidth;
            getLayoutParams().height = mHeight;
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (mHolder.getSurface() == null) {
            // If there is no surface, do nothing
            return;
        }

    }

    protected void onDraw(Canvas canvas) {
        if (mask != null) {
            canvas.drawColor(0);
            canvas.save();
            // DST_IN keeps what is already on the canvas only where the mask is opaque.
            canvas.drawBitmap(mask, 0, 0, mPaintImage);
            canvas.restore();
        }
        super.onDraw(canvas);
    }

    /**
     * Setting the mask does not request a redraw, so it shows on the next onDraw.
     */
    public void setMask(Bitmap mask) {
        this.mask = mask;
    }
}
