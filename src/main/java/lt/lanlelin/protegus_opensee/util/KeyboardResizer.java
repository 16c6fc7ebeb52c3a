/*
 * Resizes an activity's root content view so it stays above the soft keyboard. attach builds an
 * instance whose constructor registers a global layout listener on the first child of the content
 * frame. On each layout pass, resizeContent reads the visible window bottom through
 * computeVisibleHeight and compares it with the first bottom ever measured. It then sets the
 * view's layout height to fit.
 */
package lt.lanlelin.protegus_opensee.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

//This class "attaches" onGlobalLayoutListener to keep track of screen size changes in activity
//When keyboard opens/hides height of an activity is changed, that's why height of content is adjusted accordingly
public class KeyboardResizer {

    private View contentView;
    /**
     * Bottom of the visible frame at the first measurement; 0 means not yet measured.
     */
    private int usableHeight;
    /**
     * Starts at 0, so the first layout pass always applies a height.
     */
    private int lastHeight;
    private FrameLayout.LayoutParams contentParams;

    //Private constructor inits fields and adds onGlobalLayoutListener
    private KeyboardResizer(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        // Needs setContentView to have run before attach, or there is no child here.
        contentView = content.getChildAt(0);

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resizeContent();
            }
        });
        // The parent is a FrameLayout, so this cast holds; resizeContent mutates these params in
        // place.
        contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    //This static method will use private constructor and attach onGlobalLayoutListener
    public static void attach(Activity activity) {
        new KeyboardResizer(activity);
    }

    //Returns current height of the display available to an activity
    private int computeVisibleHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        //if it is first time using method, store full height
        if (this.usableHeight == 0) {
            this.usableHeight = r.bottom;
        }
        return r.bottom;
    }

    //Recalculates content height based on currently visible display height (keyboard on/off)
    private void resizeContent() {
        int heightNow = computeVisibleHeight();

        // Skipping unchanged heights stops requestLayout from re-firing this listener in an
        // endless loop.
        if (heightNow != this.lastHeight) {
            int heightDifference = this.usableHeight - heightNow;
            // With usableHeight 2000 the threshold is 500: a bottom of 1200 gives a difference of
            // 800, so the height becomes 1200, while 1900 gives 100, so the height stays 2000.
            if (heightDifference > (this.usableHeight / 4)) {
                // Keyboard is visible
                this.contentParams.height = this.usableHeight - heightDifference;
            } else {
                // keyboard is NOT visible
                this.contentParams.height = this.usableHeight;
            }

            this.contentView.requestLayout();
            this.lastHeight = heightNow;
        }
    }
}
