package com.landaria.realracer.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.landaria.realracer.R;

public class ToolbarBackgroundDrawable extends Drawable {

    private Paint paint;
    private Context context;
    private Bitmap background;
    private Rect oldBounds = null;

    public ToolbarBackgroundDrawable(Context context) {
        this.context = context;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect rect = getBounds();

        // Rebuild the cached bitmap only when the bounds change; draws at the same size reuse it.
        if (oldBounds == null || !rect.equals(oldBounds)) {
            Canvas map = new Canvas();
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),R.drawable.background2);
            background = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);

            // Work out what the ratio of the width rect.width() to the height rect.height()
            // as the width can't change, scale the content to that and then crop the height.
            float ratio = (float)rect.width() / (float)bmp.getWidth();
            // With bounds 1080x200 and a 540-wide image: ratio is 2, so 100 source rows are
            // needed. The crop takes the bottom 100 rows and scales them by 2.
            int newImageHeight = (int)((float)rect.height() / ratio);
            int croppedHeight =  bmp.getHeight()-newImageHeight;
            Rect cropRect = new Rect(0, croppedHeight, bmp.getWidth(), bmp.getHeight());
            map.setBitmap(background);
            // The cache is drawn with no paint, so alpha and colour filter apply once, when it is
            // drawn to the screen below, whenever they are set.
            map.drawBitmap(bmp, cropRect, rect, null);
            // getBounds() may hand back the live bounds object, so keep a copy.
            oldBounds = new Rect(rect);
        }

        // Source and destination are the same rect, so the cached bitmap is copied without
        // scaling.
        canvas.drawBitmap(background, rect, rect, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public int getOpacity() {
        // Translucent because setAlpha can make it partly transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

}
