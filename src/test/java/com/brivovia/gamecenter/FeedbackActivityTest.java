package com.brivovia.gamecenter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import java.util.concurrent.Callable;

import com.brivovia.gpndbooster.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Feedback, from the action bar's menu on the home screen. */
public class FeedbackActivityTest extends StoreTestCase {

    @Test
    public void feedbackFromTheMenu() {
        MainActivity main = startMain();
        menu(main, "Feedback");
        FeedbackActivity feedback = next(main, FeedbackActivity.class);
        EditText content = (EditText) feedback.findViewById(R.id.feedback_content);
        EditText email = (EditText) feedback.findViewById(R.id.feedback_email);

        // Submit is enabled only with some content.
        assertFalse(feedback.findViewById(R.id.feedback_submit_btn).isEnabled());
        content.setText("Crash on level 3 & 4");
        assertTrue(feedback.findViewById(R.id.feedback_submit_btn).isEnabled());
        content.setText("");
        assertFalse(feedback.findViewById(R.id.feedback_submit_btn).isEnabled());
        content.setText("Crash on level 3 & 4");

        // An invalid e-mail is refused and nothing is sent.
        email.setText("me at example");
        feedback.findViewById(R.id.feedback_submit_btn).performClick();
        waitForToast("Please enter a valid email address");
        assertTrue(StubServer.received("/feedback.html").isEmpty());

        // The feedback goes out gzipped and m9-encoded; the tip dialog's OK closes the screen.
        email.setText("me@example.com");
        feedback.findViewById(R.id.feedback_submit_btn).performClick();
        waitFor("the feedback sent", new Callable<Boolean>() {
            public Boolean call() {
                return !StubServer.received("/feedback.html").isEmpty();
            }
        });
        assertTrue(StubServer.received("/feedback.html").get(0)
                .startsWith("content=Crash on level 3  4&type=1&email=me@example.com&ei="));
        Dialog tip = ShadowDialog.getLatestDialog();
        assertNotNull(findText(tip.getWindow().getDecorView(), "Thank you for your feedback!"));
        tip.findViewById(R.id.tv_confirm).performClick();
        assertFalse(tip.isShowing());
        assertTrue(feedback.isFinishing());

        // With the e-mail blank and no account on the device, the e-mail goes out empty.
        menu(main, "Feedback");
        FeedbackActivity again = next(main, FeedbackActivity.class);
        ((EditText) again.findViewById(R.id.feedback_content)).setText("Slow");
        again.findViewById(R.id.feedback_submit_btn).performClick();
        waitFor("the second feedback", () -> StubServer.received("/feedback.html").size() == 2);
        assertTrue(StubServer.received("/feedback.html").get(1).startsWith("content=Slow&type=1&email=&ei="));
    }
}
