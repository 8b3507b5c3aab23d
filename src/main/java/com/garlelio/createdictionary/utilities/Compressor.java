/*
 * Shrinks a picture given by URI to a JPEG that fits within 612x816. compressImage copies the
 * source to a scratch file and reads its bounds to pick the target size. It then decodes a
 * subsampled bitmap via calculateInSampleSize, draws it scaled to that size, applies the EXIF
 * rotation and writes it at quality 60. Finally it passes the file to the add-word page or loads
 * it into the ImageView.
 */
package com.garlelio.createdictionary.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.main.AddWordActivity;
import com.garlelio.createdictionary.main.PagerAddWord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Compressor {
    /**
     * new Handler() binds to the calling thread's Looper, so the whole job runs later on that same
     * thread rather than in the background; a thread without a Looper makes it throw.
     */
    public static void compressImage(final Uri uri, final Context context, final ImageView imageView) { new Handler().post(() -> {
        String sd = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)+File.separator+"image";
        File tempImage = new File(Utilities.getImagesDirectory(context), "image");

        //Copy the image from the gallery to the private folder so we can delete it afterwards, picture still stays in the gallery
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
             OutputStream outputStream = new FileOutputStream(new File(sd))) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length=inputStream.read(buffer))!=-1) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
        } catch (Exception e) { e.printStackTrace(); return; } // Nothing to decode: the picture stays as it was

        // Getting image size and picture
        Bitmap scaledBitmap = null; BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and returns no
        // pixels.
        options.inJustDecodeBounds = true; Bitmap bmp = BitmapFactory.decodeFile(sd,options);
        int actualHeight = options.outHeight, actualWidth = options.outWidth;
        float imgRatio = (float) actualWidth / actualHeight, maxHeight = 816.0f, maxWidth = 612.0f;
        // Images already inside 612x816 keep their size. Otherwise the ratio 0.75 (612/816) picks
        // the limiting side: 2000x4000 (ratio 0.5) becomes 408x816, 4000x3000 (ratio 1.33) becomes
        // 612x459, and exactly 0.75 becomes 612x816.
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            if (imgRatio < .75f) {
                actualWidth = (int) ((maxHeight / actualHeight) * actualWidth); actualHeight = (int) maxHeight;
            } else if (imgRatio > .75f) {
                actualHeight = (int) ((maxWidth / actualWidth) * actualHeight); actualWidth = (int) maxWidth;
            } else { actualHeight = (int) maxHeight; actualWidth = (int) maxWidth; }
        }

        // Setting inSampleSize value allows to load a scaled down version of the original image
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);
        options.inJustDecodeBounds = false; options.inPurgeable = true; options.inInputShareable = true;
        options.inTempStorage = new byte[16*1024];
        try { bmp = BitmapFactory.decodeFile(sd, options); } catch (OutOfMemoryError exception) { exception.printStackTrace(); }
        try { scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888); }
        catch (OutOfMemoryError exception) { exception.printStackTrace(); }

        // Draw the decoded image scaled into the target bitmap
        float ratioX = actualWidth / (float) options.outWidth; float ratioY = actualHeight / (float) options.outHeight;
        float middleX = actualWidth/2.0f; float middleY = actualHeight/2.0f;
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        // The bitmap is drawn centred and the matrix scales about the same centre, so it fills the
        // target exactly: a 572-wide bitmap on a 612-wide target is drawn at x=20 and scaled by
        // about 1.07 around x=306, spanning 0 to 612.
        canvas.drawBitmap(bmp, middleX - bmp.getWidth()/2, middleY - bmp.getHeight()/2, new Paint(Paint.FILTER_BITMAP_FLAG));

        // If the image is rotated compensate it
        try {
            ExifInterface exif;
            exif = new ExifInterface(sd); int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            // EXIF orientations 6, 3 and 8 rotate by 90, 180 and 270 degrees; any other value,
            // including the default 0, copies the bitmap unrotated.
            Matrix matrix = new Matrix(); if (orientation == 6) matrix.postRotate(90); else if (orientation == 3) matrix.postRotate(180); else if (orientation == 8) matrix.postRotate(270);
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        } catch (IOException e) { e.printStackTrace(); }
        try (FileOutputStream out = new FileOutputStream(tempImage)) { scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 60, out); } catch (IOException e) { e.printStackTrace(); }

        // Without an ImageView, context must be an AddWordActivity whose first fragment is a
        // PagerAddWord, or the casts throw; with one, Glide bypasses both caches so the reused
        // file name still shows the new content.
        if (imageView == null) {
            ((PagerAddWord)((AddWordActivity)context).mFragments[0]).updateImageView(tempImage);
            new File(sd).delete(); // Delete it from the private folder after copying it to the word images folder
        }
        else Glide.with(context).load(tempImage).transform(new CenterCrop()).skipMemoryCache(true).placeholder(ContextCompat.getDrawable(context, R.drawable.image_placeholder)).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
    }); }

    /**
     * Picks the decode subsampling factor as the smaller of the rounded height and width ratios,
     * then raises it until the subsampled pixel count is at most twice the target's. For 4000x3000
     * to 612x459 both ratios round to 7, and 12,000,000/49 = 244,898 is under the cap 561,816, so
     * 7 is returned; images within the target get 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight, width = options.outWidth; int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) inSampleSize = Math.min(Math.round((float) height / (float) reqHeight), Math.round((float) width / (float) reqWidth));
        final float totalPixels = width * height; final float totalReqPixelsCap = reqWidth * reqHeight * 2;
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) { inSampleSize++; }
        return inSampleSize;
    }
}
