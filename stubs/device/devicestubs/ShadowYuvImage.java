// Stand-in for the device's native YUV to JPEG encoder (YuvImage.nativeCompressToJpeg, which
// Robolectric lacks), as a Robolectric shadow registered in robolectric.properties. It turns the
// NV21 frame into colours and compresses them with Bitmap.compress.
package devicestubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(YuvImage.class)
public class ShadowYuvImage {

    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets,
            int[] strides, int quality, OutputStream stream, byte[] tempStorage) {
        int[] colors = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = yuv[offsets[0] + y * strides[0] + x] & 0xff;
                int vu = offsets[1] + (y / 2) * strides[1] + (x / 2) * 2;
                // format is ignored and NV21 assumed, unlike YuvImage, which also takes YUY2.
                int v = (yuv[vu] & 0xff) - 128;
                int u = (yuv[vu + 1] & 0xff) - 128;
                colors[y * width + x] = Color.rgb(clamp(luma + 1.402f * v), clamp(luma - 0.344f * u - 0.714f * v),
                        clamp(luma + 1.772f * u));
            }
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
