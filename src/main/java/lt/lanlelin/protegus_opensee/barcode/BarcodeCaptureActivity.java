/*
 * Shows a live camera preview and scans each preview frame for a QR code. It finishes with the
 * text of the first code it decodes, or with an error when the camera can't be opened or started.
 * The camera and the preview surface become ready in either order. openCamera (run from onResume,
 * or after the permission is granted) and surfaceChanged each call startPreview, and only the call
 * that finds both present starts the preview. onPause releases the camera, and the next onResume
 * opens it again.
 */
package lt.lanlelin.protegus_opensee.barcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import lt.lanlelin.protegus_opensee.R;

/**
 * Shows the camera preview and reads its frames for a QR code. The first one found comes back
 * with CommonStatusCodes.SUCCESS and the Barcode under "Barcode"; back returns without data, and a
 * camera that can't be had returns CommonStatusCodes.ERROR.
 */
public class BarcodeCaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Only a permission result carrying this code is handled; any other code is ignored.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 107;

    /**
     * One decoder is reused for every frame.
     */
    private final QRCodeReader reader = new QRCodeReader();
    /**
     * Null whenever no camera is held: before opening, after a failed open, and after onPause
     * releases it.
     */
    private Camera camera;
    /**
     * Set by surfaceChanged and cleared by surfaceDestroyed, so startPreview never draws into a
     * surface that is gone.
     */
    private SurfaceHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_capture);
        ((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Below API 23 the permission is granted at install time, so the camera opens at once.
        // Returning here leaves the opening to onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
            return;
        }
        openCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != CAMERA_PERMISSION_REQUEST) {
            return;
        }
        // An empty grantResults array, as when the request is cancelled, counts as a denial and
        // ends the screen with ERROR.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            setResult(CommonStatusCodes.ERROR);
            finish();
        }
    }

    private void openCamera() {
        try {
            // Camera.open() returns null when the device has no back-facing camera and throws a
            // RuntimeException when the camera is busy; both end in the ERROR result below.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            setResult(CommonStatusCodes.ERROR);
            finish();
            return;
        }
        // If the surface is not ready yet this does nothing, and surfaceChanged starts the preview
        // later.
        startPreview();
    }

    private void startPreview() {
        // Whichever of the camera and the surface arrives second gets past this check.
        if (camera == null || holder == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            setResult(CommonStatusCodes.ERROR);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The frame callback is removed before release, so onPreviewFrame never sees a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.holder = holder;
        if (camera != null) {
            // The preview is stopped before startPreview sets the display again for the new
            // surface size.
            camera.stopPreview();
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.holder = null;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /** Frames come in the camera's default NV21 format, whose first plane is the luminance. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // For a 640x480 preview, the first 640*480 = 307200 bytes of data are the luminance plane
        // the source reads; the crop rectangle covers the whole frame.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        Result result;
        try {
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // No code was found in this frame, so the scan waits for the next one.
            return;
        }
        // The decoded text is wrapped in a Play services Barcode, marked as QR text, so the caller
        // reads the same extra type whatever decoder produced it.
        Barcode barcode = new Barcode();
        barcode.format = Barcode.QR_CODE;
        barcode.valueFormat = Barcode.TEXT;
        barcode.rawValue = result.getText();
        barcode.displayValue = result.getText();
        setResult(CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", barcode));
        finish();
    }
}
