/*
 * Runs the QR scan round trip. The page's showQr call makes MainActivity start
 * BarcodeCaptureActivity for a result. The preview surface is then given a size, a generated NV21
 * frame is fed to the camera's preview callback, and the capture screen's result is handed back to
 * MainActivity, which toasts it and passes it to the page. scan() must run before frame() or
 * answer(), since it sets scanIntent and returns the capture screen they work on.
 */
package lt.lanlelin.protegus_opensee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import lt.lanlelin.protegus_opensee.activities.MainActivity;
import lt.lanlelin.protegus_opensee.barcode.BarcodeCaptureActivity;
import lt.lanlelin.protegus_opensee.fragments.MainActivityFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowToast;

/** J14: the web app's QR scan through the capture screen and Robolectric's camera. */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private WebView webView;
    /**
     * Set by scan() and reused by answer(), so receiveResult matches the request the main screen
     * made.
     */
    private Intent scanIntent;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = main.findViewById(R.id.web_view);
    }

    /** The page asks for a scan; returns the capture screen the app opened, its preview running. */
    private ActivityController<BarcodeCaptureActivity> scan() {
        ((MainActivityFragment.WebJsBridge) shadowOf(webView).getJavascriptInterface("jsi")).showQr();
        Host.idle();
        // receiveResult later looks up the request code from this same intent, so only the intent
        // is kept.
        scanIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeCaptureActivity.class.getName(), scanIntent.getComponent().getClassName());
        ActivityController<BarcodeCaptureActivity> capture =
                Robolectric.buildActivity(BarcodeCaptureActivity.class, scanIntent).setup();
        SurfaceView preview = capture.get().findViewById(R.id.preview);
        // Emits a surface change on the preview's holder, as a laid-out surface would. frame()
        // relies on the camera then held in the activity's camera field.
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, 640, 480);
        return capture;
    }

    /** Hands the capture screen's answer back to the main screen, as Android would. */
    private void answer(ActivityController<BarcodeCaptureActivity> capture) {
        ShadowActivity shadow = shadowOf(capture.get());
        // The code and data are whatever the capture screen passed to setResult; idling then lets
        // the main screen's toast and page call run.
        shadowOf(main).receiveResult(scanIntent, shadow.getResultCode(), shadow.getResultIntent());
        Host.idle();
    }

    /** The camera the capture screen opened, Robolectric's. */
    private static Camera camera(ActivityController<BarcodeCaptureActivity> capture) throws Exception {
        Field camera = BarcodeCaptureActivity.class.getDeclaredField("camera");
        camera.setAccessible(true);
        // Read by reflection from the private field; it is null if the screen never opened a
        // camera, and frame() would then throw.
        return (Camera) camera.get(capture.get());
    }

    /** Hands the camera a frame in NV21: the luminance of the image, black where the matrix is set. */
    private static void frame(Camera camera, BitMatrix image) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full-size luminance plane followed by a half-size interleaved chroma plane,
        // hence width times height times 3 / 2. For example, 640 by 480 gives 307200 + 153600 =
        // 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Every byte starts at 0xFF, so the luminance plane is all white; only luminance bytes are
        // overwritten below.
        Arrays.fill(nv21, (byte) 0xFF);
        if (image != null) {
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    // Each matrix cell becomes one pixel, shifted 40 right and 40 down, leaving a
                    // white margin; cell (0,0) lands at index 40 times width plus 40. A 200-cell
                    // matrix needs a preview at least 240 pixels each way, or the writes spill
                    // into the next row or past the plane.
                    nv21[(y + 40) * size.width + x + 40] = image.get(x, y) ? 0 : (byte) 0xFF;
                }
            }
        }
        // Calls the callback the capture screen registered, on this thread, so the decode has
        // already happened when this returns.
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    private static String mainToast() {
        // Throws if no toast was shown or its view has no R.id.text view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void scannedCodeReachesThePage() throws Exception {
        // Granted before scan(), so the capture screen has camera permission when it is set up.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<BarcodeCaptureActivity> capture = scan();
        // A blank frame decodes to nothing, so the capture screen keeps running.
        frame(camera(capture), null);
        assertFalse(capture.get().isFinishing());

        // The decode happens inside frame(), and the screen is finishing as soon as it returns.
        frame(camera(capture), new QRCodeWriter().encode("MODULE-123", BarcodeFormat.QR_CODE, 200, 200));
        assertTrue(capture.get().isFinishing());
        answer(capture);

        assertEquals("MODULE-123", mainToast());
        // The success path plays the shutter sound exactly once.
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
        List<String> urls = Host.loadedUrls(webView);
        // The scanned text reaches the page as a quoted string argument in a javascript: call.
        assertEquals("javascript: window.qrJsi.onQrCodeScanned(\"MODULE-123\");", urls.get(urls.size() - 1));
    }

    @Test
    public void backFromTheScanGivesNoQrData() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<BarcodeCaptureActivity> capture = scan();
        // Back with no frame decoded ends the screen with a result the main screen reports as No
        // QR data.
        capture.get().onBackPressed();
        answer(capture);
        assertEquals("No QR data", mainToast());
    }

    @Test
    public void cameraRefusedGivesQrFailure() {
        ActivityController<BarcodeCaptureActivity> capture = scan();
        // CAMERA was never granted here, so the refusal is handed in directly; -1 is
        // PackageManager.PERMISSION_DENIED, and the screen ends with the result the main screen
        // shows as QR Failure.
        capture.get().onRequestPermissionsResult(107, new String[] {Manifest.permission.CAMERA}, new int[] {-1});
        answer(capture);
        assertEquals("QR Failure", mainToast());
    }
}
