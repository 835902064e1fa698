/*
 * Decodes a picture at a reduced size and encodes it as JPEG into the builder's folder. The first
 * decode reads only the bounds. A power-of-two sample size then decodes the bitmap so both sides
 * fit the builder's limits. When size compression is on, the JPEG is re-encoded at falling quality
 * until it fits the byte limit or quality reaches its floor.
 */
package com.meltara.upload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片压缩: samples the picture down to fit the builder's width and height, then writes it as JPEG.
 */
public class ImageCompress {

    private static final int QUALITY_STEP = 10;

    public static File compressImage(String srcFilePath, CompressBuilder builder) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcFilePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("not a picture: " + srcFilePath);
        }
        int sampleSize = 1;
        // Doubles until both sides fit. Example: 4000x3000 into 1280x720. At 2 the size is
        // 2000x1500, and at 4 it is 1000x750, but 750 > 720, so sampleSize ends at 8, giving
        // 500x375.
        while (options.outWidth / sampleSize > builder.getPicWidth()
                || options.outHeight / sampleSize > builder.getPicHeight()) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(srcFilePath, options);
        if (bitmap == null) {
            throw new IOException("cannot decode: " + srcFilePath);
        }

        int quality = builder.getQuality();
        byte[] data = encode(bitmap, quality);
        // Steps quality down by 10 while the JPEG is over getFileSize bytes and quality is above
        // 10. Example: starting at 80, at most seven re-encodings bring it to 10, and the result
        // may still exceed the limit.
        while (builder.isSizeCompress() && data.length > builder.getFileSize() && quality > QUALITY_STEP) {
            quality -= QUALITY_STEP;
            data = encode(bitmap, quality);
        }
        // Frees the pixel memory once the bytes are held in data.
        bitmap.recycle();

        File destDir = new File(builder.getDestDir());
        destDir.mkdirs();
        // A unique name in destDir; the output is always JPEG, whatever the source format.
        File destFile = File.createTempFile("compress_", ".jpg", destDir);
        FileOutputStream out = new FileOutputStream(destFile);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        return destFile;
    }

    private static byte[] encode(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }
}
