/*
 * Callback that receives an entered PIN together with its PinField.
 */
package lt.lanlelin.protegus_opensee;

public interface PinEntryListener {
    public void onPinEntered(PinField field, String pin);

}
