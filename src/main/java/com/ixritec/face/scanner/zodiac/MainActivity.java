/*
 * Runs a single-screen face-scanning game. Camera preview frames are sampled about ten times a
 * second, turned into bitmaps and passed to the platform face detector, and a found face is framed
 * with white corner brackets. Tapping the photo button crops the face and plays a five-second
 * analysis with a progress ring, then shows a random result text and image that can be shared,
 * saved or posted. A gallery photo can stand in for the camera, and it is rotated and mirrored
 * until a face is found. Shared flags such as needScan and uploadPhoto, read by handlers, timers
 * and camera callbacks, decide which stage runs; a remote JSON config drives an occasional promo
 * dialog, and ads and analytics wrap each step.
 */
package com.ixritec.face.scanner.zodiac;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.FaceDetector;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKCaptchaDialog;
import com.vk.sdk.dialogs.VKShareDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own surface callback, preview-frame receiver and accelerometer listener, so
 * the camera in surfaceCreated and the sensor in onCreate and onResume are registered with this
 * instance directly.
 */
public class MainActivity extends ActionBarActivity implements SurfaceHolder.Callback,
        Camera.PreviewCallback, Camera.AutoFocusCallback, SensorEventListener {

    /**
     * Request code given to startActivityForResult for the gallery picker and matched again in
     * onActivityResult.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    /**
     * Permissions requested from VK on every authorize call, both on a first share and when a
     * token has expired.
     */
    private static final String[] sMyScope = new String[]{
            "wall",
            "photos",
            "nohttps",
    };


    /**
     * These strings are filled from resources or the locale in onCreate; LIST_URL is the base of
     * the config request, FOLDER the subfolder of Pictures that saved images go to, and MY_LANG
     * the language sent with the request.
     */
    private String TAG = "";
    private String VK_ID = "";
    private String FOLDER = "";
    private String LIST_URL = "";
    private String MY_LANG = "";
    private final int BANNER_SIZE = 115;
    /**
     * Length of the fake analysis in milliseconds: the progress ring steps every WAITING/100 ms
     * and the result is revealed WAITING+200 ms after the photo tap.
     */
    private final int WAITING = 5000;
    /**
     * After this delay the loading cover is hidden even if no ad has loaded; a tenth of it, 500
     * ms, delays the interstitial tried when returning to the menu.
     */
    private final int AD_WAITING = 5000;
    /**
     * Delay between a finished result and the promo dialog.
     */
    private final int DIALOG_WAITING = 2000;


    /**
     * Latest processed camera frame, scaled to the surface view's pixel size; the face coordinates
     * from setFace and the crop on the photo tap both refer to this bitmap.
     */
    private Bitmap cam_bmp;
    /**
     * photo_bmp is the gallery photo in the orientation where a face was found; photo_bmp_temp
     * keeps the decoded original, which every rotation attempt starts from.
     */
    private Bitmap photo_bmp;
    private Bitmap photo_bmp_temp;
    /**
     * Snapshot of the result view taken by shotUpdater; the share, save and Instagram buttons read
     * it and do nothing while it is null.
     */
    private Bitmap bitmap = null;
    private Bitmap bbitmap = null;
    /**
     * watchdog is bumped by every preview frame; the watchdog runnable compares it with
     * old_watchdog to tell whether frames have stopped.
     */
    private long watchdog = 0;
    private long old_watchdog = 0;
    private boolean camInited = false;
    private MediaPlayer end;
    private MediaPlayer camera_click;

    private String vk_text = "";
    private String vk_title = "";
    private String vk_link = "";
    private Bitmap vk_bitmap;
    private File imageFile;

    /**
     * Face midpoints from the last detection; only index 0 is used because at most one face is
     * kept. distance is 1.5 times the eye spacing and sets both the bracket size and the crop
     * size.
     */
    private int[] fpx = null, fpy = null, fpx_eye = null, fpy_eye = null;
    private float distance = 0, eyesdist = 0;

    /**
     * Faces found by the last detection, clamped to 1; the photo button needs it above 0.
     */
    private int count = 0;
    private int h, w;
    /**
     * True while the camera stage is live; it gates face detection, the photo button, the tilt
     * hint and the watchdog restart.
     */
    private boolean needScan = false;

    /**
     * Ratio of menu width to mask size used in makeScreen; with 1.1 the margin works out to 5% of
     * the mask size.
     */
    private final float KS = 1.1f;
    /**
     * Capacity passed to FaceDetector, so each search returns at most one face.
     */
    private final int MAX_FACES = 1;
    private Camera mCam;
    private SurfaceHolder mCamSH;
    private SurfaceView mCamSV;
    private int state = 0, screen = 0;
    private boolean needStart = false;
    /**
     * screenshot is raised every 100 ms by findUpdater and cleared by the next preview frame,
     * which caps detection at roughly ten frames a second; checkPhoto limits the shutter sound to
     * once per capture.
     */
    private boolean startFlg = true, screenshot = false, checkPhoto = true;
    private RelativeLayout.LayoutParams lp = null;
    private float ox = 0, oy = 0;
    private int DELTA = 20;
    /**
     * Decode options for preview frames; onCreate sets RGB_565, the bitmap config the platform
     * FaceDetector works on.
     */
    BitmapFactory.Options options = new BitmapFactory.Options();
    /**
     * Camera id opened in onResume and switched between 0 and 1 by the camera button;
     * onPreviewFrame mirrors frames for any id other than 0.
     */
    private int currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;

    private String result_str = "";

    ProgressDialog progressD;
    /**
     * results holds the result texts and rImages the matching drawable ids in resource order;
     * names that do not resolve are skipped, so later images shift down one index against their
     * texts.
     */
    private String[] results;
    private ArrayList<Integer> rImages;
    /**
     * Rotations tried in this order on a gallery photo: 0, 90, -90, then 180 degrees.
     */
    ArrayList<Integer> degrees;

    private Sensor senAccelerometer;
    private SensorManager senSensorManager;

    /**
     * The ring is stepped to 100 by the analysis timer; timer is replaced on each photo tap and
     * cancelled on reaching 100, in shotUpdater and in repeat.
     */
    DonutProgress donutProgress;
    Timer timer;

    // reset if blocked
    private Handler watchdogHdl = new Handler();
    /**
     * Runs every 500 ms while the activity is resumed. If scanning is on and no preview frame has
     * arrived since the last run, it calls surfaceCreated again to reattach the callback and
     * restart the preview. old_watchdog only advances while scanning, so the first check after
     * scanning resumes compares against a stale value, sees a difference and does not restart.
     */
    private Runnable watchdogRun = new Runnable() {
        @Override
        public void run() {
            if (needScan && watchdog == old_watchdog && mCamSH != null) {
                Log.d(TAG, "watchdog");
                surfaceCreated(mCamSH);
            }
            if (needScan) {
                old_watchdog = watchdog;
            }
            // Reposts itself; onPause removes it and onResume posts it again.
            watchdogHdl.postDelayed(watchdogRun, 500);
        }
    };

    private SharedPreferences sPref;
    ImageView start_scan;

    final Handler shotHdl = new Handler();
    /**
     * Runs WAITING+200 ms after a photo tap to end the analysis and reveal the result.
     */
    final Runnable shotUpdater = new Runnable() {
        public void run() {
            findViewById(R.id.anal).setVisibility(View.INVISIBLE);
            // Stops the ring timer in case it has not yet reached 100.
            timer.cancel();

            // Pausing and rewinding first makes the sound restart from the start even if the last
            // play is still running.
            if (end.isPlaying()) {
                end.pause();
            }
            end.seekTo(0);
            end.start();


            // The result area gets the solid background only for the capture, so the saved image
            // is not transparent, and is set back to transparent afterwards.
            ColorDrawable color_sharebg = (ColorDrawable) getResources().getDrawable(R.drawable.color_background);
            findViewById(R.id.mask2).setBackgroundDrawable(color_sharebg);
            findViewById(R.id.mask2).setDrawingCacheEnabled(true);
            // The drawing cache is copied before it is disabled, since disabling releases it.
            bitmap = Bitmap.createBitmap(findViewById(R.id.mask2).getDrawingCache());
            findViewById(R.id.mask2).setDrawingCacheEnabled(false);
            findViewById(R.id.mask2).setBackgroundColor(Color.TRANSPARENT);

            Animation animBounce_cutface = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_scale);
            Animation animBounce_re = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_scale);
            Animation animBounce_vk = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_scale);
            Animation animBounce_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_scale);
            Animation animBounce_sv = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_scale);
            Animation animBounce_sh = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_scale);

            // Offsets stagger the buttons 200 ms apart, starting 400 ms after the face crop, which
            // bounces at once.
            animBounce_re.setStartOffset(400);
            animBounce_sv.setStartOffset(600);
            animBounce_vk.setStartOffset(800);
            animBounce_in.setStartOffset(1000);
            animBounce_sh.setStartOffset(1200);


            findViewById(R.id.mask2).startAnimation(animBounce_cutface);
            findViewById(R.id.repeat).startAnimation(animBounce_re);
            findViewById(R.id.gal).startAnimation(animBounce_sv);
            findViewById(R.id.vk).startAnimation(animBounce_vk);
            findViewById(R.id.in).startAnimation(animBounce_in);
            findViewById(R.id.share).startAnimation(animBounce_sh);


            // счетчик сканирования
            String sscanCnt = getVar("scanCnt");
            // Persisted count of finished scans; a missing or unreadable value counts as 0.
            // Example: stored "3" saves "4", and since 4 is even the promo dialog can be queued;
            // stored "" saves "1" and queues nothing.
            int scanCnt = 0;
            try {
                scanCnt = Integer.parseInt(sscanCnt);
            } catch (Exception e) {

            }
            setVar("scanCnt", String.valueOf(scanCnt + 1));
            Log.d(TAG, "scanCnt = " + String.valueOf(scanCnt));
            // news_counter below 2 caps the promo at two showings per activity instance; the
            // dialog also needs a text and a link left over after the config filter.
            if (((scanCnt + 1) % 2 == 0) && (news_counter < 2)) {
                //every second show or get status of App and show info
                Log.d("windowText", windowText);
                Log.d("windowLink", windowLink);
                if (!windowText.equals("") && !windowLink.equals("")) {
                    dialogHdl.postDelayed(dialogUpdater, DIALOG_WAITING);
                }

            }
        }
    };

    final Handler findHdl = new Handler();
    final Runnable findUpdater = new Runnable() {
        public void run() {
            // Sets the frame-capture flag and reposts itself every 100 ms for the life of the
            // activity; onDestroy removes it.
            screenshot = true;
            findHdl.postDelayed(findUpdater, 100);
        }
    };

    /**
     * Loaded in onCreate, shown once on its first load and again on returning to the menu or
     * leaving the app.
     */
    public InterstitialAd interstitial;
    /**
     * Promo dialog content filled by RequestTask; text and link are emptied there when they
     * contain none, which blocks the dialog.
     */
    private String windowLink = "";
    private String windowText = "";
    private String imageLink = "";
    private String windowButtonYes = "";
    private String windowButtonNo = "";
    /**
     * Number of promo dialogs shown so far, raised by dialogUpdater.
     */
    private int news_counter = 0;
    /**
     * Lets the first loaded interstitial show straight away, one time only.
     */
    private boolean startAD = true;
    public Tracker newTracker;

    AlertDialog windowDialog;

    boolean previewing = false;
    boolean uploadPhoto = false;
    boolean imageUploaded = false;


    /**
     * Reacts to VK SDK auth events. A new token resumes the pending wall post after 200 ms through
     * vkRunnable, so a share tap that first had to log in still completes; an expired token starts
     * a new authorization.
     */
    private final VKSdkListener sdkListener = new VKSdkListener() {
        @Override
        public void onCaptchaError(VKError captchaError) {
            new VKCaptchaDialog(captchaError).show();
        }

        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
            VKSdk.authorize(sMyScope);
        }

        @Override
        public void onAccessDenied(VKError authorizationError) {
        }

        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {
            vkHandler.postDelayed(vkRunnable, 200);
        }

        @Override
        public void onAcceptUserToken(VKAccessToken token) {
        }
    };


    private Handler vkHandler = new Handler();
    private Runnable vkRunnable = new Runnable() {
        @Override
        public void run() {
            postVKWall();

        }
    };


    private Handler imageUploadedHdl = new Handler();
    /**
     * Posted from onResume once the picker has returned a decoded photo. It blocks the screen with
     * a progress dialog that cannot be cancelled, hides the camera and overlay, switches to
     * gallery mode and starts SearchFace with false so the rotation search runs.
     */
    private Runnable imageUploadedRun = new Runnable() {
        @Override
        public void run() {
            Log.d("imageUploaded", String.valueOf(imageUploaded));
            if (imageUploaded) {

                progressD = new ProgressDialog(MainActivity.this);
                progressD.setMessage(getString(R.string.loading));
                progressD.show();
                progressD.setCancelable(false);

                findViewById(R.id.iv).setVisibility(View.INVISIBLE);
                findViewById(R.id.surface_camera).setVisibility(View.INVISIBLE);
                boolean facedetect = false;
                uploadPhoto = true;
                new SearchFace().execute(facedetect);

            }
        }
    };

    final Handler dialogHdl = new Handler();
    /**
     * Shows the promo dialog built by DownloadImageTask and styles its two buttons afterwards,
     * since an AlertDialog only creates its buttons when shown.
     */
    final Runnable dialogUpdater = new Runnable() {
        public void run() {
            news_counter++;
            newTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Dialog Window")
                    .setAction("Show dialog")
                    .setLabel(String.valueOf(news_counter))
                    .build());
            windowDialog.show();

            Button b = windowDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            Button b2 = windowDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (b != null) {
                b.setBackgroundColor(Color.parseColor("#ff796a"));
            }
            b.setTextColor(Color.parseColor("#ffffff"));
            b.setTypeface(null, Typeface.BOLD);
            b.setTextSize(20);
            if (b2 != null) {
                b2.setBackgroundColor(Color.parseColor("#95dc72"));
            }
            b2.setTextColor(Color.parseColor("#ffffff"));
            b2.setTypeface(null, Typeface.BOLD);
            b2.setTextSize(20);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full-screen flags are set before the layout is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        // Picks a random tip now; repeat picks a new one each round.
        setTip();

        TAG = getResources().getString(R.string.log_tag);
        VK_ID = getResources().getString(R.string.vk_id);
        FOLDER = getResources().getString(R.string.folder);
        MY_LANG = Locale.getDefault().getLanguage();

        LIST_URL = getResources().getString(R.string.web);
        // Fetches the promo config for this language and package; RequestTask then chains to
        // DownloadImageTask, which builds windowDialog.
        new RequestTask().execute(LIST_URL + "tip.php?lang=" + MY_LANG + "&package=" + getPackageName());
        // Starts the camera watchdog; onResume posts it too.
        watchdogHdl.postDelayed(watchdogRun, 100);


        senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        senSensorManager.registerListener(this, senAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);


        VKUIHelper.onCreate(this);
        VKSdk.initialize(sdkListener, VK_ID);
        vk_link = "https://play.google.com/store/apps/details?id=" + getPackageName();

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.banner_inter));

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // Every listed test device id is added to both the interstitial and the banner request.
        final String[] testers = getResources().getStringArray(R.array.testersId);

        for (int i = 0; i < testers.length; i++) {
            adRequestBuilder.addTestDevice(testers[i]);
        }
        final AdRequest adRequest = adRequestBuilder.build();

        // Closing an interstitial loads the next one so a later show has an ad ready; the first
        // successful load also hides the loading cover.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitial.loadAd(adRequest);
            }

            @Override
            public void onAdLoaded() {
                hideLoad();
                if (startAD) {
                    interstitial.show();
                    startAD = false;
                }
            }

        });
        interstitial.loadAd(adRequest);


        AdView adView = (AdView) findViewById(R.id.adVi);
        AdRequest.Builder adRequestBannerBuilder = new AdRequest.Builder();

        for (int i = 0; i < testers.length; i++) {
            adRequestBannerBuilder.addTestDevice(testers[i]);
        }
        AdRequest adRequestBanner = adRequestBannerBuilder.build();
        adView.loadAd(adRequestBanner);

        Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/MYRIADPROCOND.OTF");
        ((TextView) findViewById(R.id.menu_start_button)).setTypeface(tf);
        ((TextView) findViewById(R.id.menu_more_button)).setTypeface(tf);
        ((TextView) findViewById(R.id.loading_text)).setTypeface(tf);
        ((TextView) findViewById(R.id.topbar_text)).setTypeface(tf);
        ((TextView) findViewById(R.id.start_anal_text)).setTypeface(tf);
        ((TextView) findViewById(R.id.stop_anal_text)).setTypeface(tf);
        ((TextView) findViewById(R.id.tip)).setTypeface(tf);
        ((TextView) findViewById(R.id.portrait_text)).setTypeface(tf);
        ((TextView) findViewById(R.id.tresult1)).setTypeface(tf);
        ((TextView) findViewById(R.id.tresult)).setTypeface(tf);

        // Fallback that hides the loading cover after AD_WAITING when no ad has loaded; hideLoad
        // can safely run twice.
        final Handler adHdl = new Handler();
        adHdl.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLoad();
            }
        }, AD_WAITING);


        // analytics
        GoogleAnalyticsApp application = (GoogleAnalyticsApp) getApplication();
        newTracker = application.getTracker(
                GoogleAnalyticsApp.TrackerName.APP_TRACKER);
        newTracker.send(new HitBuilders.AppViewBuilder().build());

        // Starts the 100 ms frame-sampling loop.
        findHdl.post(findUpdater);

        end = MediaPlayer.create(this, R.raw.ok);
        camera_click = MediaPlayer.create(this, R.raw.camera_click);

        // Pulses the analyzing label between half and full opacity forever, one second each way.
        AlphaAnimation aa = new AlphaAnimation(0.5f, 1.0f);
        aa.setRepeatCount(Animation.INFINITE);
        aa.setRepeatMode(Animation.REVERSE);
        aa.setDuration(1000);
        findViewById(R.id.analyzing).startAnimation(aa);

        donutProgress = (DonutProgress) findViewById(R.id.donut_progress);

        results = getResources().getStringArray(R.array.q);
        rImages = new ArrayList<>();
        // Looks up each drawable by name; unknown names give 0 and are dropped.
        String[] res_images = getResources().getStringArray(R.array.res_images);
        for (int i = 0; i < res_images.length; i++) {
            int result = this.getResources().getIdentifier(res_images[i], "drawable", this.getPackageName());
            if (result != 0) {
                rImages.add(result);
            }
        }


        degrees = new ArrayList<>();
        degrees.add(0);
        degrees.add(90);
        degrees.add(-90);
        degrees.add(180);

        // An empty listener makes the loading cover take taps, so the controls beneath it do not
        // react.
        findViewById(R.id.loading).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });
        // Tries the store app first and falls back to the web store page when no activity handles
        // the market URI.
        findViewById(R.id.rate_menu).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                newTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Click button")
                        .setAction("Rate app")
                        .build());
            }
        });
        findViewById(R.id.gallery).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                newTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Click button")
                        .setAction("Choose from gallery")
                        .setLabel(windowLink)
                        .build());
                // The picked image comes back in onActivityResult under RESULT_LOAD_IMAGE.
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), RESULT_LOAD_IMAGE);
            }
        });
        findViewById(R.id.photo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Acts only while scanning with a face found; setFace and SearchFace set the alpha
                // to exactly 1 when a face is present and 0.5 otherwise, so alpha works as the
                // enabled flag. needScan is cleared at once so detection stops overwriting fpx,
                // fpy and distance.
                if (needScan && count > 0 && findViewById(R.id.photo).getAlpha() == 1) {
                    needScan = false;
                    if (checkPhoto) {
                        if (camera_click.isPlaying()) {
                            camera_click.pause();
                        }
                        camera_click.seekTo(0);
                        camera_click.start();
                        checkPhoto = false;
                    }
                    // The index is drawn from the text array; the bounds checks keep a shorter
                    // image list from throwing.
                    Random r = new Random();
                    int a = r.nextInt(results.length);

                    if (rImages.size() > a) {
                        ((ImageView) findViewById(R.id.catimg)).setImageResource(rImages.get(a));
                    }
                    if (results.length > a) {
                        ((TextView) findViewById(R.id.tresult)).setText(results[a]);
                    }
                    Bitmap cutface;
                    if (!uploadPhoto) {
                        // Crops a square 3 × distance wide, centred horizontally on the face, with
                        // its top 1.2 × distance above the midpoint. Example: midpoint (200, 300)
                        // with distance 60 gives a 180 × 180 crop at left 110, top 228. Edges are
                        // clamped to the bitmap, which can make the crop narrower or shorter than
                        // square.
                        float aspect = 3;
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(1, 1);
                        lp.topMargin = (int) (fpy[0] - distance * 0.8 * aspect / 2);
                        lp.leftMargin = (int) (fpx[0] - distance * aspect / 2);
                        lp.height = (int) (distance * aspect);
                        lp.width = (int) (distance * aspect);
                        if (lp.topMargin < 0) lp.topMargin = 0;
                        if (lp.leftMargin < 0) lp.leftMargin = 0;
                        if (lp.topMargin + lp.height > cam_bmp.getHeight()) lp.height = cam_bmp.getHeight() - lp.topMargin;
                        if (lp.leftMargin + lp.width > cam_bmp.getWidth()) lp.width = cam_bmp.getWidth() - lp.leftMargin;
                        cutface = Bitmap.createBitmap(cam_bmp, lp.leftMargin, lp.topMargin, lp.width, lp.height);
                    } else {
                        // Same crop, applied to the gallery photo in the orientation where the
                        // face was found.
                        float aspect = 3;
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(1, 1);
                        lp.topMargin = (int) (fpy[0] - distance * 0.8 * aspect / 2);
                        lp.leftMargin = (int) (fpx[0] - distance * aspect / 2);
                        lp.height = (int) (distance * aspect);
                        lp.width = (int) (distance * aspect);
                        if (lp.topMargin < 0) lp.topMargin = 0;
                        if (lp.leftMargin < 0) lp.leftMargin = 0;
                        if (lp.topMargin + lp.height > photo_bmp.getHeight()) lp.height = photo_bmp.getHeight() - lp.topMargin;
                        if (lp.leftMargin + lp.width > photo_bmp.getWidth()) lp.width = photo_bmp.getWidth() - lp.leftMargin;
                        cutface = Bitmap.createBitmap(photo_bmp, lp.leftMargin, lp.topMargin, lp.width, lp.height);
                    }
                    start_scan = (ImageView) findViewById(R.id.cutface_anal);
                    start_scan.setImageBitmap(cutface);

                    // Sizes the analysis container to the crop view's current measured size.
                    int ssh = start_scan.getHeight();
                    int ssw = start_scan.getWidth();
                    findViewById(R.id.linear_anal).requestLayout();
                    findViewById(R.id.linear_anal).getLayoutParams().height = ssh;
                    findViewById(R.id.linear_anal).getLayoutParams().width = ssw;
                    findViewById(R.id.adLayout).setBackgroundResource(0);
                    findViewById(R.id.anal).setVisibility(View.VISIBLE);
                    checkPhoto = true;

                    // Ticks every WAITING/100 = 50 ms after a 100 ms start, so the ring reaches
                    // 100 after about 5.05 s, just before shotUpdater fires at 5.2 s; each tick is
                    // applied on the UI thread.
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    donutProgress.setProgress(donutProgress.getProgress() + 1);
                                    if (donutProgress.getProgress() == 100) {
                                        timer.cancel();
                                    }
                                }
                            });
                        }
                    }, 100, WAITING / 100);

                    ((ImageView) findViewById(R.id.cutface)).setImageBitmap(cutface);
                    findViewById(R.id.mask).setVisibility(View.VISIBLE);
                    findViewById(R.id.iv).setVisibility(View.INVISIBLE);

                    // The reveal waits until the ring has had time to fill.
                    shotHdl.postDelayed(shotUpdater, WAITING+200);
                }
            }
        });
        findViewById(R.id.menu_start).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Starting turns scanning on and shows the face overlay; makeScreen sizes the
                // result masks from the menu width measured at this moment.
                needScan = true;
                findViewById(R.id.menu).setVisibility(View.INVISIBLE);
                findViewById(R.id.menu_inner).setVisibility(View.INVISIBLE);
                findViewById(R.id.iv).setVisibility(View.VISIBLE);
                screen = 0;
                state = 1;
                findViewById(R.id.adLayout).setBackgroundResource(R.drawable.down);

                makeScreen();

                newTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Click button")
                        .setAction("Start game")
                        .build());
            }
        });

        ImageView useOtherCamera = (ImageView) findViewById(R.id.useOtherCamera);

        // только одна камера
        if (Camera.getNumberOfCameras() == 1) {
            Log.d(TAG, "Just one camera :((");
            useOtherCamera.setVisibility(View.INVISIBLE);
        } else {
            // With more than one camera, id 1 is opened first. Each tap releases the open camera
            // before opening the other id, since only one can be held; a failed open leaves mCam
            // null and surfaceCreated then only stores the holder.
            currentCameraId = 1;
            useOtherCamera.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    newTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Click button")
                            .setAction("Change camera")
                            .build());
                    if (mCam != null) {
                        mCam.setPreviewCallback(null);
                        mCam.stopPreview();
                        mCam.release();
                        mCam = null;
                    }
                    if (currentCameraId == 0) {
                        currentCameraId = 1;
                    } else {
                        currentCameraId = 0;
                    }
                    try {
                        mCam = Camera.open(currentCameraId);
                    } catch (Exception e) {
                    }

                    surfaceCreated(mCamSH);
                }
            });
        }

        mCamSV = (SurfaceView) findViewById(R.id.surface_camera);
        mCamSH = mCamSV.getHolder();
        mCamSH.addCallback(this);
        mCamSH.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);


        // increase speed of preview
        options.inPreferredConfig = Bitmap.Config.RGB_565;


        //share area
        ImageView vk = (ImageView) findViewById(R.id.vk);
        vk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Posts the last result snapshot; before any result vk_bitmap is null and
                // postVKWall attaches no image.
                vk_bitmap = bitmap;

                vk_text = getString(R.string.post_desc);
                vk_title = getString(R.string.post_title);
                postVKWall();

                newTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Click button")
                        .setAction("VK share")
                        .build());
            }
        });

        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (bitmap != null) {
                    newTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Click button")
                            .setAction("Share")
                            .build());

                    // Writes the result as JPEG at quality 80 to a timestamped file under
                    // Pictures/FOLDER, creating the folder when missing; the Instagram and gallery
                    // buttons repeat this save. Write errors are only logged, and then no share
                    // starts.
                    File wallpaperDirectory = new File(
                            Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES) + "/" + FOLDER + "/");
                    wallpaperDirectory.mkdirs();

                    String mPath = "s" + "_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                    imageFile = new File(wallpaperDirectory, mPath);
                    try {
                        OutputStream fout = new FileOutputStream(imageFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
                        fout.flush();
                        fout.close();
                        createShareIntent(Uri.fromFile(imageFile), getString(R.string.post_title) + " " + getString(R.string.post_desc) + " " + getString(R.string.applink));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        //bonus area

        findViewById(R.id.vk_menu).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                vk_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                vk_text = getString(R.string.post_text_vk);
                vk_title = getString(R.string.app_name);
                postVKWall();

                newTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Click button")
                        .setAction("VK menu share")
                        .build());
            }
        });


        findViewById(R.id.fb_menu).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                newTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Click button")
                        .setAction("FB menu share")
                        .build());
                // Shares only the store link as text, aimed at the first installed activity whose
                // package starts with the Facebook app's name; without one the web sharer opens
                // with the link.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, vk_link);

                boolean sel = false;

                //if facebook app is installed, this'll choose the facebook app.
                List<ResolveInfo> matches = getPackageManager().queryIntentActivities(share, 0);
                // Checks the match list in the order the package manager returned it and stops at
                // the first hit.
                for (ResolveInfo info : matches) {
                    if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                        share.setPackage(info.activityInfo.packageName);
                        sel = true;
                        break;
                    }
                }
                if (!sel) {
                    // Facebook is not installed. In this case we open facebook
                    // website to publish the link.
                    String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + vk_link;
                    share = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
                    startActivity(share);
                } else {
                    //we found the facebook app, lets start the share intent.
                    startActivity(share);
                }
            }
        });


        findViewById(R.id.in).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (bitmap != null) {
                    newTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Click button")
                            .setAction("INSTA share")
                            .build());

                    // Same save as the share button, then the file is handed to Instagram or a
                    // chooser.
                    File wallpaperDirectory = new File(
                            Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES) + "/" + FOLDER + "/");
                    wallpaperDirectory.mkdirs();

                    String mPath = "s" + "_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                    imageFile = new File(wallpaperDirectory, mPath);
                    try {
                        OutputStream fout = new FileOutputStream(imageFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
                        fout.flush();
                        fout.close();
                        createInstagramIntent(Uri.fromFile(imageFile), getString(R.string.post_desc) + " " + getString(R.string.applink));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        findViewById(R.id.tw_menu).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                newTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Click button")
                        .setAction("TW menu share")
                        .build());
                // Only text is sent; the result image is not attached.
                createTwitterIntentText(getString(R.string.twitter_desc));
            }
        });
        findViewById(R.id.gal).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (bitmap != null) {
                    newTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Click button")
                            .setAction("Save to gallery")
                            .build());

                    // Same save as the share button, followed by a media scan and a confirmation
                    // dialog.
                    File wallpaperDirectory = new File(
                            Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES) + "/" + FOLDER + "/");
                    wallpaperDirectory.mkdirs();

                    String mPath = "s" + "_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                    imageFile = new File(wallpaperDirectory, mPath);
                    try {
                        OutputStream fout = new FileOutputStream(imageFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
                        fout.flush();
                        fout.close();
                        createGalleryIntent(Uri.fromFile(imageFile), getString(R.string.post_desc));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // swallow touches on the analysis overlay
        findViewById(R.id.anal).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });

        findViewById(R.id.repeat).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                repeat();
            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Returns to the menu without running repeat; scanning stops, gallery mode is
                // cleared and an interstitial is tried 500 ms later if one is loaded.
                findViewById(R.id.menu).setVisibility(View.VISIBLE);
                findViewById(R.id.menu_inner).setVisibility(View.VISIBLE);
                findViewById(R.id.adLayout).setBackgroundResource(0);

                uploadPhoto=false;
                imageUploaded=false;
                final Handler ad1Hdl = new Handler();
                ad1Hdl.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (interstitial != null && interstitial.isLoaded()) {
                            interstitial.show();
                        }
                    }
                }, AD_WAITING / 10);

                needScan = false;
            }
        });

        findViewById(R.id.back2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                repeat();
            }
        });


        findViewById(R.id.menu_more).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                moreTests();
                newTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Click button")
                        .setAction("More tests")
                        .build());
            }
        });
        // end share area


    }


    // Create mask area
    private void makeScreen() {
        // local variables

        int size = (int) ((float) findViewById(R.id.menu).getWidth() / KS);
        // Example: a 1100 px wide menu gives size 1000 and margin 50, and mask3 then starts 1050
        // px plus the back2 height from the top. Relies on measured sizes, which are 0 before the
        // first layout.
        int margin = (int) (size * (KS - 1) / 2);
        RelativeLayout.LayoutParams lpmask2 = (RelativeLayout.LayoutParams) findViewById(R.id.mask2).getLayoutParams();
        lpmask2.width = size;
        lpmask2.height = size;
        findViewById(R.id.mask2).setLayoutParams(lpmask2);


        RelativeLayout.LayoutParams lpmask1 = (RelativeLayout.LayoutParams) findViewById(R.id.mask1).getLayoutParams();
        lpmask1.width = size;
        lpmask1.height = size;
        lpmask1.topMargin = 0;
        findViewById(R.id.mask1).setLayoutParams(lpmask1);

        RelativeLayout.LayoutParams lpmask3 = (RelativeLayout.LayoutParams) findViewById(R.id.mask3).getLayoutParams();
        lpmask3.topMargin = lpmask1.topMargin + lpmask1.height + margin + findViewById(R.id.back2).getHeight();
        findViewById(R.id.mask3).setLayoutParams(lpmask3);

    }

    /**
     * Opens the publisher's store listing, falling back from the store app to the web page.
     */
    private void moreTests() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:IxriTec")));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:IxriTec")));
        }
    }

    // read variable
    private String getVar(String key) {
        // Any failure returns an empty string, which callers treat as unset.
        String s = "";
        try {
            sPref = getSharedPreferences("var_" + getPackageName(), MODE_PRIVATE);
            s = sPref.getString(key, "");
        } catch (Exception e) {
        }
        return s;
    }

    // save variable
    private void setVar(String key, String val) {
        // commit writes synchronously; failures are ignored.
        try {
            sPref = getSharedPreferences("var_" + getPackageName(), MODE_PRIVATE);
            SharedPreferences.Editor ed = sPref.edit();
            ed.putString(key, val);
            ed.commit();
        } catch (Exception e) {
        }
    }


    @Override
    protected void onStart() {
        Log.d(TAG, "onStart()");
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop()");
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops the watchdog and sensor and releases the camera so other apps can open it; the
        // preview callback is detached first so no frame arrives during release.
        watchdogHdl.removeCallbacks(watchdogRun);
        senSensorManager.unregisterListener(this);

        if (mCam != null) {
            mCam.setPreviewCallback(null);
            mCam.stopPreview();
            mCam.release();
            mCam = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        VKUIHelper.onResume(this);
        senSensorManager.registerListener(this, senAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        try {
            // Reopens the saved camera id; the preview starts the next time surfaceCreated runs,
            // from the surface callback or the watchdog. A failed open leaves mCam null.
            mCam = Camera.open(currentCameraId);
        } catch (Exception e) {
        }
        watchdogHdl.removeCallbacks(watchdogRun);
        watchdogHdl.postDelayed(watchdogRun, 500);
        Log.d(TAG, "onResume()");
        // A gallery pick decoded in onActivityResult, which runs before onResume, is processed 500
        // ms after the activity is back.
        if (imageUploaded) {
            imageUploadedHdl.postDelayed(imageUploadedRun, 500);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        VKUIHelper.onDestroy(this);
        // Stops the sampling loop and frees both sound players.
        findHdl.removeCallbacks(findUpdater);
        end.release();
        camera_click.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // swallow the menu key
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key is consumed and does nothing.
            return true;
        }
        return (super.onKeyDown(keyCode, event));
    }

    @Override
    public void onBackPressed() {
        // Back steps out one level: from a result or running analysis through repeat, from the
        // camera stage to the menu with a reset, and from the menu it finishes as usual and tries
        // an interstitial.
        if (findViewById(R.id.mask).getVisibility() == View.VISIBLE) {
            repeat();
        } else {
            if (findViewById(R.id.menu).getVisibility() == View.INVISIBLE) {
                findViewById(R.id.menu).setVisibility(View.VISIBLE);
                findViewById(R.id.menu_inner).setVisibility(View.VISIBLE);

                newTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Click button")
                        .setAction("Repeat game")
                        .build());


                // Resets the ring and gallery mode here, since repeat is not called on this path.
                donutProgress.setProgress(0);
                uploadPhoto = false;
                imageUploaded = false;

                final Handler ad2Hdl = new Handler();
                ad2Hdl.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (interstitial != null && interstitial.isLoaded()) {
                            interstitial.show();
                        }
                    }
                }, AD_WAITING / 10);

                findViewById(R.id.surface_camera).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.image_gallery)).setImageResource(0);
                findViewById(R.id.image_gallery).setVisibility(View.INVISIBLE);
                findViewById(R.id.adLayout).setBackgroundResource(0);
                return;
            }
            super.onBackPressed();
            if (interstitial != null && interstitial.isLoaded()) {
                interstitial.show();
            }
        }
    }

    //check rotate device
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Shows the reset hint during camera scanning when |x| exceeds 5 m/s², that is when
        // gravity along the screen's x axis passes about half of 9.81, a sideways tilt of roughly
        // 30 degrees. Outside scanning the hint is hidden; in gallery mode it is left as it is.
        Sensor mySensor = sensorEvent.sensor;
        if (!uploadPhoto) {
            if (needScan) {
                if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    float x = sensorEvent.values[0];
                    float y = sensorEvent.values[1];
                    float z = sensorEvent.values[2];
                    Log.d(TAG, String.valueOf(x) + "," + String.valueOf(y) + "," + String.valueOf(z));

                    if ((Math.abs(x) > 5)) {
                        findViewById(R.id.reset).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.reset).setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                findViewById(R.id.reset).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }


    /**
     * Returns from the result screen, or from a running analysis, which it stops, to the menu.
     * It clears the gallery photo and upload flags, restores the camera view and re-enables
     * scanning. It tries an interstitial 500 ms later and scrolls the result view back to the top
     * after the layout pass.
     */
    private void repeat() {

        newTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Click button")
                .setAction("Repeat game")
                .build());

        // Cancels a pending result reveal so it cannot pop up after returning to the menu.
        shotHdl.removeCallbacks(shotUpdater);
        timer.cancel();
        findViewById(R.id.anal).setVisibility(View.INVISIBLE);
        donutProgress.setProgress(0);
        findViewById(R.id.adLayout).setBackgroundResource(0);
        findViewById(R.id.surface_camera).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.image_gallery)).setImageResource(0);
        findViewById(R.id.image_gallery).setVisibility(View.INVISIBLE);
        setTip();
        uploadPhoto = false;
        imageUploaded = false;

        findViewById(R.id.mask).setVisibility(View.INVISIBLE);
        // Disables the photo button until setFace sees a face again.
        findViewById(R.id.photo).setAlpha(0.5f);


        findViewById(R.id.menu).setVisibility(View.VISIBLE);
        findViewById(R.id.menu_inner).setVisibility(View.VISIBLE);

        final Handler ad0Hdl = new Handler();
        ad0Hdl.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (interstitial != null && interstitial.isLoaded()) {
                    interstitial.show();
                }
            }
        }, AD_WAITING / 10);

        // Scanning is turned back on while the menu is showing, so detection keeps running behind
        // it.
        needScan = true;
        final ScrollView scroll = (ScrollView) findViewById(R.id.mask);
        scroll.postDelayed(new Runnable() {
            public void run() {
                scroll.fullScroll(ScrollView.FOCUS_UP);
            }
        }, 10);
    }

    private void setTip() {
        // Picks a random entry from the tips array; the array must not be empty for nextInt to
        // work.
        Random rnd = new Random();
        String[] tips = getResources().getStringArray(R.array.tips);
        ((TextView) findViewById(R.id.tip)).setText(tips[rnd.nextInt(tips.length)]);
    }

    /**
     * Sends the image and caption to the first installed activity whose package starts with the
     * Instagram app's name, or to a chooser over every app that accepts images.
     */
    private void createInstagramIntent(Uri uri, String caption) {
        // Create the new Intent using the 'Send' action.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_TEXT, caption);
        boolean sel = false;
        List<ResolveInfo> matches = getPackageManager().queryIntentActivities(share, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.instagram.android")) {
                share.setPackage(info.activityInfo.packageName);
                sel = true;
                break;
            }
        }

        if (!sel) {
            // Instagram is not installed. In this case we let the user
            // choose another app to share with.
            startActivity(Intent.createChooser(share, "Share to"));
        } else {
            //we found the instagram app, lets start the share intent.
            startActivity(share);
        }
    }


    /**
     * Starts the send intent without a chooser, so the system resolves the target.
     */
    private void createShareIntent(Uri uri, String caption) {
        // Create the new Intent using the 'Send' action.
        Intent share = new Intent(Intent.ACTION_SEND);

        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_TEXT, caption);

        startActivity(share);
    }


    /**
     * Targets the Twitter app when it is installed; otherwise it opens the web tweet form with the
     * post_text resource, and neither the image nor the caption is passed on.
     */
    private void createTwitterIntent(Uri uri, String caption) {
        // Create the new Intent using the 'Send' action.
        Intent share = new Intent(Intent.ACTION_SEND);

        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_TEXT, caption);
        boolean sel = false;
        List<ResolveInfo> matches = getPackageManager().queryIntentActivities(share, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android")) {
                share.setPackage(info.activityInfo.packageName);
                sel = true;
                break;
            }
        }

        if (!sel) {
            // Twitter is not installed. In this case we open twitter
            // website to publish the link.
            String s = "https://twitter.com/intent/tweet?text=" + getString(R.string.post_text);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s)));
        } else {
            //we found the twitter app, lets start the share intent.
            startActivity(share);
        }

    }


    /**
     * Same selection as createTwitterIntent with text only; this intent has no MIME type, and the
     * web fallback again uses post_text instead of caption.
     */
    private void createTwitterIntentText(String caption) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, caption);
        boolean sel = false;
        List<ResolveInfo> matches = getPackageManager().queryIntentActivities(share, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android")) {
                share.setPackage(info.activityInfo.packageName);
                sel = true;
                break;
            }
        }

        if (!sel) {
            // Twitter is not installed. In this case we open twitter
            // website to publish the link.
            String s = "https://twitter.com/intent/tweet?text=" + getString(R.string.post_text);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s)));
        } else {
            //we found the twitter app, lets start the share intent.
            startActivity(share);
        }
    }

    private void createGalleryIntent(Uri uri, String caption) {

        // The media scan makes the saved file show up in gallery apps before the confirmation
        // appears.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(uri);
        sendBroadcast(mediaScanIntent);

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage(getString(R.string.saved));
        builder1.setCancelable(true);

        builder1.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * wakeUpSession restores a stored session; without one it starts authorization and returns,
     * and sdkListener calls this method again once a token arrives. The dialog attaches vk_bitmap
     * as PNG when set, plus vk_text and a link titled vk_title pointing at vk_link.
     */
    private void postVKWall()

    {
        if (!VKSdk.wakeUpSession()) {
            VKSdk.authorize(sMyScope);
            return;
        }

        VKShareDialog sh = new VKShareDialog();
        if (vk_bitmap != null) {
            sh.setAttachmentImages(new VKUploadImage[]{
                    new VKUploadImage(vk_bitmap, VKImageParameters.pngImage())
            });
        }
        sh.setText(vk_text)
                .setAttachmentLink(vk_title, vk_link)
                .setShareDialogListener(new VKShareDialog.VKShareDialogListener() {
                    public void onVkShareComplete(int postId) {

                    }

                    public void onVkShareCancel() {

                    }
                })
                .show(getSupportFragmentManager(), "VK_SHARE_DIALOG");
    }


    /**
     * VK gets the result first so its login flow can finish. A gallery pick is resolved to a file
     * path through the DATA column and decoded as RGB_565 for FaceDetector, and onResume picks it
     * up. Any other result, including a cancelled pick, restores the camera view and ends gallery
     * mode.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        VKUIHelper.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            String picturePath = null;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    picturePath = cursor.getString(columnIndex);
                }
                cursor.close();
            }

            Log.d("selectedImage", String.valueOf(selectedImage));

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            photo_bmp_temp = BitmapFactory.decodeFile(picturePath, opts);
            // True only when decoding produced a bitmap.
            imageUploaded = photo_bmp_temp != null;

        } else {
            findViewById(R.id.surface_camera).setVisibility(View.VISIBLE);
            uploadPhoto=false;
            imageUploaded=false;
        }

        Log.d("imageuploaded", "imageuploaded");

    }

    /**
     * Hides the loading cover and shows the menu; called from the ad load and from the AD_WAITING
     * fallback, whichever comes first.
     */
    public void hideLoad() {
        View loading = findViewById(R.id.loading);
        if (loading != null) {
            loading.setVisibility(View.INVISIBLE);
            findViewById(R.id.menu_inner).setVisibility(View.VISIBLE);
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Also called by the watchdog and the camera switch to restart a stalled or new camera. With
     * no camera open it only keeps the holder. Otherwise it attaches display and callback and
     * sizes the surface to the preview aspect: a 640 × 480 preview (1.333) on a 720 px wide
     * portrait surface gives 720 × 960, shown rotated 90 degrees; in landscape the height is kept
     * and the width is scaled.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCam == null) {
            mCamSH = holder;
        } else {
            try {
                mCam.setPreviewDisplay(holder);
                mCam.setPreviewCallback(this);
            } catch (IOException e) {
                e.printStackTrace();
            }

            Camera.Size previewSize = mCam.getParameters().getPreviewSize();
            float aspect = (float) previewSize.width / previewSize.height;
            int previewSurfaceWidth = mCamSV.getWidth();
            int previewSurfaceHeight = mCamSV.getHeight();
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                try {
                    mCam.setDisplayOrientation(90);
                } catch (Exception e) {
                }
                w = previewSurfaceWidth;
                h = (int) (previewSurfaceWidth * aspect);
            } else {

                try {
                    mCam.setDisplayOrientation(0);
                } catch (Exception e) {
                }

                w = (int) (previewSurfaceHeight * aspect);
                h = previewSurfaceHeight;
            }


            lp = new RelativeLayout.LayoutParams(w, h);
            // Places the preview just below the top bar.
            int top = findViewById(R.id.topbar).getHeight();

            lp.topMargin = top;

            findViewById(R.id.surface_camera).setLayoutParams(lp);
            mCam.startPreview();
            camInited = true;
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    public void onAutoFocus(boolean success, Camera camera) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {


        // The counter rises on every frame, processed or not, which is what the watchdog checks.
        watchdog++;
        // Handles only frames flagged by findUpdater and only in camera mode. The NV21 frame is
        // compressed to JPEG at quality 90 and decoded with the RGB_565 options to get a bitmap
        // the detector accepts.
        if (screenshot && !uploadPhoto) {
            screenshot = false;
            Camera.Parameters parameters = camera.getParameters();
            int width = parameters.getPreviewSize().width;
            int height = parameters.getPreviewSize().height;
            ByteArrayOutputStream outstr = new ByteArrayOutputStream();
            Rect rect = new Rect(0, 0, width, height);
            YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, width, height, null);
            yuvimage.compressToJpeg(rect, 90, outstr);
            // In portrait the sensor image is turned 90 degrees to match the screen, and for any
            // camera id other than 0 it is also mirrored.
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {

                if (currentCameraId == 0) {

                    cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options), 90, false);
                } else {

                    cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options), 90, true);
                }
            } else {
                cam_bmp = BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options);
            }

            // Scales to the surface view's size so face coordinates line up with the overlay on
            // screen; until the view has been laid out no detection runs.
            if (mCamSV.getWidth() > 0 && mCamSV.getHeight() > 0) {
                cam_bmp = Bitmap.createScaledBitmap(cam_bmp, mCamSV.getWidth(), mCamSV.getHeight(), false);
                setFace();
            }
        }
    }

    /**
     * preScale puts the mirror before the rotation, so a flipped image is mirrored left to right
     * in its source orientation and then turned. Filtering smooths the result, and the source
     * bitmap is left as it is.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle, boolean flip) {
        Matrix matrix = new Matrix();
        if (flip) {
            matrix.preScale(-1, 1);
        }
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * While scanning, detects at most one face in cam_bmp. With a face it enables the photo
     * button, stores the midpoint and distance for the crop, and draws eight white lines forming
     * corner brackets of a square 2 × distance wide around the midpoint on a transparent overlay
     * the size of the frame. Without one it hides the overlay, dims the button and moves ox, oy
     * off-screen to -1000.
     */
    public void setFace() {
        if( needScan ) {
            FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
            PointF midpoint = new PointF();
            Canvas canvas;
            Paint paint;
            Bitmap bmOverlay;
            int width, height;

            width = cam_bmp.getWidth();
            height = cam_bmp.getHeight();
            count = 0;
            try {
                // A new detector is built per frame because its size is fixed at construction; if
                // detection throws, the method returns with count at 0 and the photo button keeps
                // its state.
                FaceDetector fd = new FaceDetector(width, height, MAX_FACES);
                count = fd.findFaces(cam_bmp, faces);
            } catch (Exception e) {
                Log.e("face", "setFace(): " + e.toString());
                return;
            }
            Log.d(TAG, "face cnt " + String.valueOf(count));
            if (count > 0) {
                findViewById(R.id.photo).setAlpha(1);

                // Clamped to 1 so the arrays and the loop cover the single stored face.
                count = 1;

                fpx = new int[count];
                fpy = new int[count];

                fpx_eye = new int[count * 2];
                fpy_eye = new int[count * 2];

                bmOverlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bmOverlay);
                paint = new Paint();
                paint.setColor(Color.WHITE);
                for (int i = 0; i < count; i++) {
                    try {
                        faces[i].getMidPoint(midpoint);
                        fpx[i] = (int) midpoint.x;
                        fpy[i] = (int) midpoint.y;

                        ox = fpx[i];
                        oy = fpy[i];
                        distance = faces[i].eyesDistance() * 1.5f;

                        // corner brackets around the face
                        paint.setStrokeWidth(4);
                        // Example: midpoint (200, 300) with distance 60 frames the box (140, 240)
                        // to (260, 360), each bracket arm 30 px long.
                        canvas.drawLine(
                                fpx[i] - distance, fpy[i] - distance,
                                fpx[i] - distance / 2.0f, fpy[i] - distance,
                                paint);
                        canvas.drawLine(
                                fpx[i] + distance / 2.0f, fpy[i] - distance,
                                fpx[i] + distance, fpy[i] - distance,
                                paint);
                        canvas.drawLine(
                                fpx[i] - distance, fpy[i] - distance,
                                fpx[i] - distance, fpy[i] - distance / 2.0f,
                                paint);
                        canvas.drawLine(
                                fpx[i] - distance, fpy[i] + distance / 2.0f,
                                fpx[i] - distance, fpy[i] + distance,
                                paint);
                        canvas.drawLine(
                                fpx[i] + distance, fpy[i] - distance,
                                fpx[i] + distance, fpy[i] - distance / 2.0f,
                                paint);
                        canvas.drawLine(
                                fpx[i] + distance, fpy[i] + distance / 2.0f,
                                fpx[i] + distance, fpy[i] + distance,
                                paint);
                        canvas.drawLine(
                                fpx[i] - distance, fpy[i] + distance,
                                fpx[i] - distance / 2.0f, fpy[i] + distance,
                                paint);
                        canvas.drawLine(
                                fpx[i] + distance / 2.0f, fpy[i] + distance,
                                fpx[i] + distance, fpy[i] + distance,
                                paint);

                        Log.d(TAG, "face " + String.valueOf(fpx[i]) + ", " + String.valueOf(fpy[i]));
                    } catch (Exception e) {
                        Log.e(TAG, "setFace(): face " + i + ": " + e.toString());
                    }
                }

                ((ImageView) findViewById(R.id.iv)).setImageBitmap(bmOverlay);
                findViewById(R.id.iv).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.iv).setVisibility(View.INVISIBLE);
                findViewById(R.id.photo).setAlpha(0.5f);

                ox = -1000;
                oy = -1000;
            }
        }
    }

    /**
     * Same detection as setFace on photo_bmp, without drawing; it runs on the SearchFace worker
     * thread and only updates fields. Returns true when a face was found.
     */
    public boolean setFacePhoto() {
        boolean facedetect=false;
        FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
        PointF midpoint = new PointF();
        int width, height;

        width = photo_bmp.getWidth();
        height = photo_bmp.getHeight();
        count = 0;
        try {
            FaceDetector fd = new FaceDetector(width, height, MAX_FACES);
            count = fd.findFaces(photo_bmp, faces);
        } catch (Exception e) {
            Log.e("face", "setFace(): " + e.toString());
            return facedetect;
        }
        Log.d(TAG, "face cnt photo " + String.valueOf(count));
        if (count > 0) {
            count = 1;
            fpx = new int[count];
            fpy = new int[count];

            for (int i = 0; i < count; i++) {
                try {
                    faces[i].getMidPoint(midpoint);
                    fpx[i] = (int) midpoint.x;
                    fpy[i] = (int) midpoint.y;

                    ox = fpx[i];
                    oy = fpy[i];

                    distance = faces[i].eyesDistance() * 1.5f;

                    Log.d(TAG, "face " + String.valueOf(fpx[i]) + ", " + String.valueOf(fpy[i]));
                } catch (Exception e) {
                    Log.e(TAG, "setFace(): face " + i + ": " + e.toString());
                }
            }
            facedetect = true;
        } else {
            ox = -1000;
            oy = -1000;
            facedetect = false;
        }

        return facedetect;
    }

    /**
     * Draws 10 px circles on a copy of myBitmap at two points one eye spacing apart, half on each
     * side of each face's midpoint, and shows the copy in the cutface_anal view. The point arrays
     * are sized from the count field left by the last detection.
     */
    public void detecFaceBitmap(Bitmap myBitmap) {

        FaceDetector.Face[] myFace = new FaceDetector.Face[MAX_FACES];
        FaceDetector myFaceDetect = new FaceDetector(myBitmap.getWidth(), myBitmap.getHeight(), MAX_FACES);
        int numberOfFaceDetected = myFaceDetect.findFaces(myBitmap, myFace);
        PointF myMidPoint = new PointF();

        Bitmap bmOverlayFace = Bitmap.createBitmap(myBitmap.getWidth(), myBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvasFace = new Canvas(bmOverlayFace);
        canvasFace.drawBitmap(myBitmap, 0, 0, null);
        Paint myPaint = new Paint();
        myPaint.setColor(Color.WHITE);

        myPaint.setStrokeWidth(2);

        fpx_eye = new int[count * 2];
        fpy_eye = new int[count * 2];

        Log.d("numberOfFaceDetected", String.valueOf(numberOfFaceDetected));
        for (int i = 0; i < numberOfFaceDetected; i++) {

            myFace[i].getMidPoint(myMidPoint);
            eyesdist = myFace[i].eyesDistance();
            fpx_eye[i * 2] = (int) (myMidPoint.x - eyesdist / 2);
            fpy_eye[i * 2] = (int) myMidPoint.y;
            fpx_eye[i * 2 + 1] = (int) (myMidPoint.x + eyesdist / 2);
            fpy_eye[i * 2 + 1] = (int) myMidPoint.y;

            Log.d("eye_x", String.valueOf(fpx_eye[i * 2]));
            Log.d("eye_y", String.valueOf(fpy_eye[i * 2 + 1]));

            canvasFace.drawCircle(fpx_eye[i * 2], fpy_eye[i * 2], 10, myPaint);
            canvasFace.drawCircle(fpx_eye[i * 2 + 1], fpy_eye[i * 2 + 1], 10, myPaint);
        }

        ((ImageView) findViewById(R.id.cutface_anal)).setImageBitmap(bmOverlayFace);
    }


    /**
     * Tries up to eight orientations of the gallery photo: the four angles in degrees unmirrored,
     * then the same four mirrored, stopping at the first one where setFacePhoto finds a face.
     * photo_bmp keeps the last orientation tried. Passing true skips the search and returns true.
     */
    private class SearchFace extends AsyncTask<Boolean, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean facedetect = params[0];

            // определение лица на фото
            if (!facedetect) {
                for (Integer degree : degrees) {
                    photo_bmp = RotateBitmap(photo_bmp_temp, degree, false);
                    facedetect=setFacePhoto();
                    if (facedetect) break;
                }
            }

            if (!facedetect) {
                for (Integer degree : degrees) {
                    photo_bmp = RotateBitmap(photo_bmp_temp, degree, true);
                    facedetect=setFacePhoto();
                    if (facedetect) break;
                }
            }

            return facedetect;
        }

        @Override
        protected void onPostExecute(Boolean facedetect) {
            progressD.dismiss();

            imageUploaded = false;
            if (facedetect) {
                findViewById(R.id.image_gallery).setVisibility(View.VISIBLE);

                AlertDialog.Builder builder4 = new AlertDialog.Builder(MainActivity.this);
                builder4.setMessage(getString(R.string.found));
                builder4.setCancelable(true);

                builder4.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                findViewById(R.id.photo).performClick();
                            }
                        });
                AlertDialog alert14 = builder4.create();
                alert14.show();
                findViewById(R.id.photo).setAlpha(1);
                ((ImageView) findViewById(R.id.image_gallery)).setImageBitmap(photo_bmp);
            } else {

                AlertDialog.Builder builder2 = new AlertDialog.Builder(MainActivity.this);
                builder2.setMessage(getString(R.string.notfound));
                builder2.setCancelable(true);

                builder2.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert12 = builder2.create();
                alert12.show();
                findViewById(R.id.photo).setAlpha(0.5f);
                ((ImageView) findViewById(R.id.image_gallery)).setImageResource(0);
                findViewById(R.id.image_gallery).setVisibility(View.INVISIBLE);
                findViewById(R.id.surface_camera).setVisibility(View.VISIBLE);
                uploadPhoto=false;
            }
        }
    }


    //partner app loader
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {


        /**
         * Downloads the promo icon from the given URL; any failure returns null.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new java.net.URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon11;
        }

        /**
         * Builds windowDialog without showing it; dialogUpdater shows it after a later result.
         * Both buttons fetch the config again, so the next dialog reflects the server's current
         * entry, and the positive one also opens windowLink.
         */
        protected void onPostExecute(Bitmap result) {
            BitmapDrawable dialogIcon = new BitmapDrawable(result);
            AlertDialog.Builder windowDialogBuilder = new AlertDialog.Builder(
                    MainActivity.this);
            LayoutInflater inflater = getLayoutInflater();
            View linearlayout = inflater.inflate(R.layout.alert_dialog, null);
            windowDialogBuilder.setView(linearlayout);

            ImageView dialogIcons = (ImageView) linearlayout.findViewById(R.id.alert_image);
            dialogIcons.setImageDrawable(dialogIcon);
            TextView dialogText = (TextView) linearlayout.findViewById(R.id.alert_text);
            dialogText.setText(windowText);

            windowDialogBuilder.setPositiveButton(windowButtonYes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(windowLink)));
                    new RequestTask().execute(LIST_URL + "tip.php?lang=" + MY_LANG + "&package=" + getPackageName());

                    newTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Dialog Window")
                            .setAction("Download App")
                            .setLabel(windowLink)
                            .build());
                }
            })
                    .setNegativeButton(windowButtonNo, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            new RequestTask().execute(LIST_URL + "tip.php?lang=" + MY_LANG + "&package=" + getPackageName());
                        }
                    });


            windowDialog = windowDialogBuilder.create();
        }
    }

    /**
     * Returns the response body for HTTP 200 and an empty string for any other status or network
     * error.
     */
    class RequestTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            String responseString = "";
            try {
                response = httpclient.execute(new HttpGet(uri[0]));
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    responseString = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                } else {
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Only the first array element is read. An empty or invalid body leaves the
                // previous values, and the icon download runs either way.
                JSONArray array = new JSONArray(result);

                JSONObject jObject = array.getJSONObject(0);
                windowLink = jObject.getString("link");
                windowText = jObject.getString("text");
                imageLink = jObject.getString("image");
                windowButtonYes = jObject.getString("button_yes");
                windowButtonNo = jObject.getString("button_no");

                // A text or link that contains none, in any letter case, counts as absent, which
                // keeps the promo from being queued.
                if (windowText.toLowerCase().contains("none")) {
                    windowText = "";
                }
                if (windowLink.toLowerCase().contains("none")) {
                    windowLink = "";
                }


            } catch (JSONException e) {
            }
            new DownloadImageTask().execute(imageLink);
        }
    }


}
