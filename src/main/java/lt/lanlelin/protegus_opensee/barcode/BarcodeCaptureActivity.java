package lt.lanlelin.protegus_opensee.barcode;

import android.app.Activity;

public class BarcodeCaptureActivity extends Activity {
}
