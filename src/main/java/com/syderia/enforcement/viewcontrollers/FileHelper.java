/*
 * Helpers for formatting byte counts, locating a media folder under external storage, and decoding
 * images downsampled to fit a view or a target size. loadImageViewBitmap reads its file twice: a
 * bounds-only pass to learn the width, then a sampled decode, turning wider-than-tall bitmaps by
 * 90 degrees before display. scale does the same two-pass decode on a byte array and then resizes
 * to exactly the original size divided by the chosen sample size. scaleAndRotate feeds scale with
 * width and height swapped and rotates the result.
 */
package com.syderia.enforcement.viewcontrollers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileHelper {

    /**
     * Folder name under external storage used by both media-dir methods; it is public, static and
     * not final, so a change affects every path built afterwards.
     */
    public static String Key = "Syderia";

    /**
     * Uses decimal units, and exactly 1000000 bytes still formats as KB: 1000000 gives
     * "1000.00KB", 2500000 gives "2.50MB". String.format uses the default locale, so the decimal
     * separator can vary.
     */
    public static String getByteString(long bytes) {
        if (bytes > 1000000) {
            return String.format("%1.2fMB", (bytes / 1000000f));
        }
        return String.format("%1.2fKB", (bytes / 1000f));
    }

    /**
     * Today's folder, e.g. <external>/Syderia/20240131, is built from the device's local date
     * at call time.
     */
    public static File getMediaDirWithSubDir() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        File dcimDirectory = Environment.getExternalStorageDirectory();
        return new File(dcimDirectory, String.format("%s%s%s", Key, File.separator, sdf.format(new Date())));
    }

    /**
     * loadImageViewBitmap looks files up here, in the flat folder, not in the dated subfolder.
     */
    public static File getMediaDirWithoutSubDir() {
        File dcimDirectory = Environment.getExternalStorageDirectory();
        return new File(dcimDirectory, Key);
    }

    public static void loadImageViewBitmap(ImageView imageView, String fileName) {
        File payloadImage = new File(getMediaDirWithoutSubDir(), fileName);

        // A missing file leaves the view unchanged.
        if (payloadImage.exists()) {
            FileInputStream in;

            int width = 0;

            try {
                in = new FileInputStream(payloadImage);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only decode allocates no pixels; if it throws, width stays 0, the sample
                // size below becomes 0, and BitmapFactory treats any value of 1 or less as 1.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, options);
                width = options.outWidth;

                in.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }


            // A fresh Options object is needed because the first one still has inJustDecodeBounds
            // set.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Integer division: a 3000px image in a 700px view gives 4. A view not yet laid out
            // has width 0 and is decoded at full size.
            options.inSampleSize = imageView.getWidth() > 0 ? width / imageView.getWidth() : 1;

            try {
                in = new FileInputStream(payloadImage);

                Bitmap bmp = BitmapFactory.decodeStream(in, null, options);

                // Only strictly wider bitmaps are turned, so a square image is shown as decoded
                // and the view always gets a bitmap at least as tall as it is wide.
                if (bmp.getWidth() > bmp.getHeight()) {
                    imageView.setImageBitmap(rotate(bmp, 90f));
                }
                else {
                    imageView.setImageBitmap(bmp);
                }

                in.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static Bitmap rotate(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // createBitmap with a matrix returns a new bitmap, so a 90-degree turn swaps width and
        // height; true enables filtering while transforming.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        return bitmap;
    }

    public static Bitmap scale(byte[] imageBytes, int width, int height) {
        // Get the dimensions of the bitmap
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, opt);

        int imgWidth = width;
        int imgHeight = height;

        if (width > opt.outWidth) {
            imgWidth = opt.outWidth;
        }

        if (height > opt.outHeight) {
            imgHeight = opt.outHeight;
        }

        // The clamps above keep these ratios at least 1 when the image is smaller than the target
        // on an axis.
        int nResWidth = opt.outWidth / imgWidth;
        int nResHeight = opt.outHeight / imgHeight;

        // The axis with the larger ratio sets the sample size, and 1 is added when the integer
        // ratio would still leave that axis over the bound. Example: 2500 wide into 1000 gives
        // ratio 2, 2500/2 = 1250 > 1000, so the sample size is 3.
        if (nResWidth > nResHeight) {
            if ((opt.outWidth / (opt.outWidth / imgWidth )) > width) {
                opt.inSampleSize = (opt.outWidth / imgWidth) + 1;
            }
            else {
                opt.inSampleSize = (opt.outWidth / imgWidth);
            }
        }
        else {
            if ((opt.outHeight / (opt.outHeight / imgHeight)) > height) {
                opt.inSampleSize = (opt.outHeight / imgHeight) + 1;
            }
            else {
                opt.inSampleSize = (opt.outHeight / imgHeight);
            }
        }

        int originalWidth = opt.outWidth;
        int originalHeight = opt.outHeight;

        // Decode the bitmap with inSampleSize set
        opt.inJustDecodeBounds = false;
        Bitmap bmpImageScale = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, opt);
        // The decoder may round the sample size down to a power of two (3 becomes 2), so this
        // resize enforces exactly original/inSampleSize, e.g. 2500/3 = 833.
        bmpImageScale = Bitmap.createScaledBitmap(bmpImageScale, (originalWidth / opt.inSampleSize), (originalHeight / opt.inSampleSize), true);

        return bmpImageScale;
    }

    public static Bitmap scaleAndRotate(byte[] imageBytes, int width, int height, float angle) {
        // height is passed as scale's width bound and width as its height bound, so the bounds are
        // applied before rotation.
        return rotate(scale(imageBytes, height, width), angle);
    }
}
