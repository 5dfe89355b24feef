/*
 * Builds a password EditText with an eye icon at its end edge. Touching the icon starts a hold
 * that shows the plain text, and moving off it hides the text again. Lifting, cancelling, losing
 * focus, losing window focus or detaching ends the hold and masks the text. While a hold lasts,
 * every touch event is consumed, so the field's own touch handling never sees it.
 */
package uk.pritelor.mickseasyabs;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/** A password field whose eye icon reveals the text only while it is held. */
final class PasswordEditText extends EditText {
    private boolean holding;

    PasswordEditText(Context context) {
        super(context);
        int size = dp(24);
        PlayerIcon icon = new PlayerIcon("Passwort anzeigen", 0xffadbfdf);
        icon.setBounds(0, 0, size, size);
        setCompoundDrawablesRelative(null, null, icon, null);
        setCompoundDrawablePadding(dp(12));
        setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 24dp at density 2.625 is 63 + .5 = 63.5, truncated to 63.
        return (int) (value * getResources().getDisplayMetrics().density + .5f);
    }

    private boolean overEye(float x, float y) {
        // The hit zone is a 36dp band inside the end padding, which sits on the left in
        // right-to-left layouts. At width 300, right padding 16 and density 2, it starts at x 212.
        boolean eye = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                ? x <= getPaddingLeft() + dp(36)
                : x >= getWidth() - getPaddingRight() - dp(36);
        // Points outside the view never count, so dragging the finger off the field hides the
        // text.
        return x >= 0 && x <= getWidth() && y >= 0 && y <= getHeight() && eye;
    }

    private void reveal(boolean visible) {
        // The selection is saved before the transformation is swapped and restored afterwards,
        // clamped to the current length, so the cursor keeps its place.
        int start = getSelectionStart();
        int end = getSelectionEnd();
        setTransformationMethod(visible ? null : PasswordTransformationMethod.getInstance());
        if (start >= 0 && end >= 0) {
            setSelection(Math.min(start, length()), Math.min(end, length()));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && overEye(event.getX(), event.getY())) {
            holding = true;
            // Keeps a scrolling parent from taking over the gesture while the eye is held.
            getParent().requestDisallowInterceptTouchEvent(true);
            reveal(true);
            return true;
        }
        if (holding) {
            if (action == MotionEvent.ACTION_MOVE) {
                reveal(overEye(event.getX(), event.getY()));
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_POINTER_UP) {
                holding = false;
                reveal(false);
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                // Only a full lift counts as a click; a cancel or a second finger lifting just
                // ends the hold.
                if (action == MotionEvent.ACTION_UP) performClick();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previous) {
        super.onFocusChanged(focused, direction, previous);
        if (!focused) {
            holding = false;
            reveal(false);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (!focused) {
            holding = false;
            reveal(false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        holding = false;
        reveal(false);
        super.onDetachedFromWindow();
    }
}
