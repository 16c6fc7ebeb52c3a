package lt.lanlelin.protegus_opensee;

import android.content.Context;
import android.widget.EditText;

public class PinField extends EditText {

    public PinField(Context context) {
        super(context);
    }
}
