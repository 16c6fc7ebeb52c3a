/*
 * EditText for a numeric, masked PIN with a Done action key. Any editor action, not only Done,
 * sends the current text together with the field itself to the listener given to
 * setPinEntryListener.
 */
package lt.lanlelin.protegus_opensee;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A field for an area's PIN. When the keyboard's action key is pressed it reports the PIN, with
 * itself, to its PinEntryListener.
 */
public class PinField extends EditText {

    private PinEntryListener listener;

    public PinField(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                if (listener != null) {
                    listener.onPinEntered(PinField.this, getText().toString());
                }
                // Returning true marks the action as handled, even with no listener, so the
                // keyboard's default handling never runs.
                return true;
            }
        });
    }

    public void setPinEntryListener(PinEntryListener listener) {
        this.listener = listener;
    }
}
