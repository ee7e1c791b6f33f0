/*
 * Drives the camera scan and the gallery pick with made-up input and checks what the activity
 * shows. deliver sends NV21 frames with an optional dark square, which the face detector set up
 * for the tests finds as a face; pick answers the gallery chooser with a content Uri whose cursor
 * holds a file path. Accelerometer tilt and switching cameras go through Robolectric's
 * SensorManager and Camera shadows.
 */
package com.ixritec.face.scanner.zodiac;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The camera scan, the capture and analysis, and the gallery photo. */
public class ScanTest extends AppTestBase {
    /**
     * Counts pixels exactly equal to opaque white, so the check after the first delivery fails if
     * the overlay has no white pixel.
     */
    static int whitePixels(Bitmap bitmap) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == Color.WHITE) n++;
            }
        }
        return n;
    }

    @Test
    public void frameWithFaceEnablesPhotoAndDrawsBrackets() {
        startScan();
        // The dark square in the light grey frame is a face, so the photo button turns fully
        // opaque and the overlay iv shows with its drawing.
        deliver(100, 60, 80);
        assertEquals(1f, a.findViewById(R.id.photo).getAlpha(), 0f);
        ImageView iv = a.findViewById(R.id.iv);
        assertEquals(View.VISIBLE, iv.getVisibility());
        assertTrue(whitePixels(((BitmapDrawable) iv.getDrawable()).getBitmap()) > 0);

        // A size of 0 draws no square, so the frame is uniform grey and no face is found; the
        // button dims to 0.5 and iv hides.
        deliver(0, 0, 0);
        assertEquals(0.5f, a.findViewById(R.id.photo).getAlpha(), 0f);
        assertEquals(View.INVISIBLE, iv.getVisibility());
    }

    @Test
    public void landscapeFrameWithFaceEnablesPhoto() {
        // The landscape qualifier is set before launch, so the activity starts in landscape and
        // handles the same frame there.
        RuntimeEnvironment.setQualifiers("+land");
        startScan();
        deliver(100, 60, 80);
        assertEquals(1f, a.findViewById(R.id.photo).getAlpha(), 0f);
    }

    @Test
    public void photoCropsTheFaceAndShowsAPairedResult() {
        startScan();
        deliver(100, 60, 80);
        Bitmap face = capture();
        // A face narrower than the camera surface shows the picture was cropped, not shown whole.
        assertTrue(face.getWidth() > 0 && face.getWidth() < a.findViewById(R.id.surface_camera).getWidth());
        assertResultShown();
        // From an empty start, one completed scan leaves scanCnt at "1".
        assertEquals("1", scanCount());
    }

    @Test
    public void cropIsClampedAtThePicturesEdges() {
        startScan();
        // The frame's top left corner is the scanned picture's bottom right one.
        deliver(0, 0, 60);
        // With the face at the picture's edge the crop box reaches past it, and the cut face must
        // still fit within the surface in both width and height.
        Bitmap face = capture();
        View surface = a.findViewById(R.id.surface_camera);
        assertTrue(face.getWidth() <= surface.getWidth() && face.getHeight() <= surface.getHeight());
        assertResultShown();
    }

    @Test
    public void photoIsIgnoredWhileNoFaceIsFound() {
        startScan();
        deliver(0, 0, 0);
        // Without a face the tap starts nothing: no analysis view, no result, and scanCnt stays
        // unset, read as the empty default.
        a.findViewById(R.id.photo).performClick();
        idle(5300);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.anal).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.mask).getVisibility());
        assertEquals("", scanCount());
    }

    /** A cursor with the DATA column that the app asks the picked Uri for, holding the given rows. */
    static RoboCursor dataCursor(Object[][] rows) {
        // MediaStore DATA is the only column, so each row holds just a file path or null.
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        cursor.setResults(rows);
        return cursor;
    }

    /** Taps gallery, answers the picker with a picture of the given shape and waits for the search. */
    AlertDialog pick(boolean withShape) throws Exception {
        // The detector compares each pixel with the top-left corner's colour; blue differs from
        // the white corner by far more than its threshold of 96, so the 80 by 80 square from (60,
        // 90) is the face, and a plain white picture has none.
        Bitmap picture = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        if (withShape) {
            Paint paint = new Paint();
            paint.setColor(Color.BLUE);
            new Canvas(picture).drawRect(60, 90, 140, 170, paint);
        }
        // The picture goes to a JPEG temp file whose path is the cursor's single DATA value.
        File file = File.createTempFile("picked", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return pick(dataCursor(new Object[][]{{file.getPath()}}));
    }

    /** Taps gallery, answers the picker with a Uri that the given cursor resolves and waits for the search. */
    AlertDialog pick(RoboCursor cursor) throws Exception {
        a.findViewById(R.id.gallery).performClick();
        // Gallery starts a chooser for a result with the pick intent inside; the answer must go to
        // the chooser intent, since that is the one the activity started.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        Uri uri = Uri.parse("content://gallery/images/1");
        // The content resolver returns this cursor, which may be null, when the app queries the
        // picked Uri.
        shadowOf(a.getContentResolver()).setCursor(uri, cursor);

        // Pausing and resuming around receiveResult follows a device, where the result arrives as
        // the activity comes back from the picker.
        controller.pause();
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        controller.resume();
        idle(600);
        // While the search runs a ProgressDialog shows; waiting until the latest dialog is no
        // longer one returns the found or notfound dialog, or null if no dialog was shown.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void galleryPhotoWithAFaceReachesTheResult() throws Exception {
        startScan();
        AlertDialog found = pick(true);
        assertEquals(a.getString(R.string.found), shadowOf(found).getMessage().toString());
        // Yes on the found dialog starts the analysis, and the idle of 5300 ms covers it as in
        // capture.
        found.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(5300);
        assertResultShown();
    }

    @Test
    public void galleryPhotoWithoutAFaceGivesTheCameraBack() throws Exception {
        startScan();
        AlertDialog notFound = pick(false);
        assertEquals(a.getString(R.string.notfound), shadowOf(notFound).getMessage().toString());
        // After no face is found the camera surface shows again and the gallery image hides.
        assertEquals(View.VISIBLE, a.findViewById(R.id.surface_camera).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.image_gallery).getVisibility());
    }

    @Test
    public void galleryPickWithoutAFilePathGivesTheCameraBack() throws Exception {
        startScan();
        // No cursor, a cursor without a row, and a row without a path.
        for (RoboCursor cursor : new RoboCursor[]{null, dataCursor(new Object[0][]), dataCursor(new Object[][]{{null}})}) {
            // None of the three cases may show any dialog, and each gives the camera surface back.
            assertNull(pick(cursor));
            assertEquals(View.VISIBLE, a.findViewById(R.id.surface_camera).getVisibility());
        }
    }

    @Test
    public void sidewaysTiltShowsReset() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before the scan starts, so the activity finds it when the
        // scan begins.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        startScan();
        // An x reading of 6 with y at 0 must show reset, while y at 9 with x at 2 hides it again.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{6, 0, 0}).build());
        assertEquals(View.VISIBLE, a.findViewById(R.id.reset).getVisibility());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{2, 9, 0}).build());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.reset).getVisibility());
    }

    @Test
    public void otherCameraReleasesTheOpenOneAndOpensTheOther() {
        // Two cameras with default info are registered; the scan opens id 1 first.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        startScan();
        Camera first = ReflectionHelpers.getField(a, "mCam");
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        a.findViewById(R.id.useOtherCamera).performClick();
        // The other camera button must release the open camera and then open id 0.
        assertTrue(shadowOf(first).isReleased());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }
}
