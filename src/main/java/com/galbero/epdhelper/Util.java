/*
 * Bitmap helpers: save writes a bitmap to a file as PNG, and fitTo stretches and optionally
 * rotates a bitmap into a new ARGB_8888 bitmap of a given size. EinkNoteView uses save for saveTo
 * and fitTo to match backgrounds to the native drawing size.
 */
package com.galbero.epdhelper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;

public class Util {
    private static int ROT_DEGREE = 270;///顺时针旋转
    public static boolean save(Bitmap bitmap, String savePath) {
        boolean noError = false;
        FileOutputStream out = null;

        long start = System.nanoTime();
        File file = new File(savePath);
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 85 is ignored. Any exception, including one
            // from a null bitmap, is caught and makes the method return false; by then the file is
            // already created or truncated.
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
            out.flush();
            out.close();
            System.out.println("save to :" + file.getAbsoluteFile());
            noError = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != out) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        System.out.println("Util.save spend:" + (System.nanoTime() - start));
        return noError;
    }

    public static Bitmap fitTo(Bitmap src, int w, int h, boolean rotated) {
        Paint paint = new Paint();
        Bitmap newb = null;
        // An exact size match returns src itself, not a copy.
        if (src.getHeight() == h && src.getWidth() == w) {
            return src;
        }
        newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(newb);

        // When rotated, the source is scaled to the transposed size and then turned into place.
        // Width and height are scaled separately, so the aspect ratio is not kept.
        int new_w = rotated ? newb.getHeight() : newb.getWidth();
        int new_h = rotated ? newb.getWidth() : newb.getHeight();
        float scale_w = (float)new_w / src.getWidth();
        float scale_h = (float)new_h / src.getHeight();

        // Rotating 270 degrees about the target centre and then shifting both axes by x re-centres
        // the image. For a 600x800 target, the scaled image is 800x600 with centre (400,300);
        // rotating about (300,400) moves that centre to (200,300), and x=100 moves it to
        // (300,400).
        int x = (new_w - new_h) / 2;
        int px = newb.getWidth()/2;
        int py = newb.getHeight()/2;

        Matrix m = new Matrix();
        m.postScale(scale_w, scale_h);
        if(rotated){
            m.postRotate(ROT_DEGREE, px, py);
            m.postTranslate(x, x);
        }

        // Sources in any other config are drawn from an ARGB_8888 copy.
        if(src.getConfig() != Bitmap.Config.ARGB_8888){
            Bitmap b = src.copy(Bitmap.Config.ARGB_8888, false);
            cv.drawBitmap(b, m, paint);
        }else{
            cv.drawBitmap(src, m, paint);
        }

        return newb;
    }
}
