package antistatic.spinnerwheel;

/**
 * Stand-in for the android-spinnerwheel library (not served by any registry): told when a
 * wheel's current item changes.
 */
public interface OnWheelChangedListener {

    void onChanged(AbstractWheel wheel, int oldValue, int newValue);
}
