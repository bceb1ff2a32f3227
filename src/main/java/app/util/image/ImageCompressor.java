/*
 * Encodes a bitmap as a full-quality JPEG into a byte array. When asked, it recycles the bitmap
 * only after encoding, so the returned bytes stay valid.
 */
package app.util.image;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageCompressor {
    // 位图按JPEG质量100压缩成字节，recycle为true时回收位图
    public static byte[] toByteArray(Bitmap bmp, boolean recycle) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        if (recycle) {
            bmp.recycle();
        }
        return baos.toByteArray();
    }
}
