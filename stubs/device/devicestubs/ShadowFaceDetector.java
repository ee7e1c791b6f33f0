// Stand-in for the device's native face detector (android.media.FaceDetector's natives, which
// Robolectric lacks), as a Robolectric shadow registered in robolectric.properties. Like the
// device, it takes RGB_565 bitmaps only. It finds the box of the pixels that differ clearly from
// the picture's corner colour: none, no face; else one face at the box's centre with an eye
// distance of 2/5 of the box's width.
package devicestubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {
    private static final int DIFFERENCE = 96;

    private float midX, midY, eyesDist;

    @Implementation
    protected int fft_initialize(int width, int height, int maxFaces) {
        return 0;
    }

    @Implementation
    protected int fft_detect(Bitmap bitmap) {
        if (bitmap.getConfig() != Bitmap.Config.RGB_565) {
            throw new IllegalArgumentException("only RGB_565 supported");
        }
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int corner = pixels[0];
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                int d = Math.abs(Color.red(p) - Color.red(corner)) + Math.abs(Color.green(p) - Color.green(corner))
                        + Math.abs(Color.blue(p) - Color.blue(corner));
                if (d > DIFFERENCE) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            return 0;
        }
        midX = (left + right) / 2f;
        midY = (top + bottom) / 2f;
        eyesDist = (right - left + 1) * 0.4f;
        return 1;
    }

    @Implementation
    protected void fft_get_face(FaceDetector.Face face, int i) {
        // The index is ignored and confidence is fixed at 0.5, unlike the device, which reports
        // each face's own values.
        ReflectionHelpers.setField(face, "mConfidence", 0.5f);
        ReflectionHelpers.setField(face, "mMidPointX", midX);
        ReflectionHelpers.setField(face, "mMidPointY", midY);
        ReflectionHelpers.setField(face, "mEyesDist", eyesDist);
    }
}
