package lt.lanlelin.protegus_opensee;

import android.support.v7.app.AppCompatActivity;

public class AreaWidgetConfigureActivity extends AppCompatActivity {
}
