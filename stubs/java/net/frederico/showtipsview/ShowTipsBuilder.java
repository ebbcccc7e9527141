/*
 * Stand-in for the outside tips-overlay library (net.frederico.showtipsview): builds a
 * ShowTipsView with only the options the app sets (target, title, mode, delay).
 */
package net.frederico.showtipsview;

import android.app.Activity;
import android.view.View;

public class ShowTipsBuilder {
    private final ShowTipsView mShowTipsView;

    public ShowTipsBuilder(Activity activity) {
        mShowTipsView = new ShowTipsView(activity);
    }

    /**
     * The view the tip points at.
     */
    public ShowTipsBuilder setTarget(View target) {
        mShowTipsView.setTarget(target);
        return this;
    }

    public ShowTipsBuilder setTitle(String title) {
        mShowTipsView.setTitle(title);
        return this;
    }

    /**
     * How the target is marked: ShowTipsView.MODE_RECT (2) a rounded rectangle, for wide targets
     * such as a title; any other value a circle.
     */
    public ShowTipsBuilder setTipsMode(int tipsMode) {
        mShowTipsView.setTipsMode(tipsMode);
        return this;
    }

    /**
     * Milliseconds between show() and the tip appearing, so the target has been laid out.
     */
    public ShowTipsBuilder setDelay(int delay) {
        mShowTipsView.setDelay(delay);
        return this;
    }

    public ShowTipsView build() {
        return mShowTipsView;
    }
}
