package lt.lanlelin.protegus_opensee.activities;

import android.app.Activity;

public class AreaActionActivity extends Activity {
}
