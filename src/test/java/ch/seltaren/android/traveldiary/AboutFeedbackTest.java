/*
 * Robolectric tests of the About screen, opened from the menu, and of the feedback menu item,
 * starting from the main activity that AppTestCase sets up. The feedback test clicks the same item
 * twice. First, with no app handling mailto, it expects a chooser wrapping a send intent. Then,
 * after it registers a fake mail activity for SENDTO with the mailto scheme, it expects a direct
 * mailto intent.
 */
package ch.seltaren.android.traveldiary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.MailTo;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The About screen and the feedback mail. */
public class AboutFeedbackTest extends AppTestCase {

    @Test
    public void aboutShowsNameAndVersionAndUpCloses() {
        clickMenu(main, R.id.menu_about);
        // Builds the intent that main started into a real activity, so its layout can be
        // inspected.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The content frame's first child is the inflated layout root, and the root's first child
        // is expected to be the app name TextView.
        ViewGroup content = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("TravelDiary", ((TextView) content.getChildAt(0)).getText().toString());
        // Expects the version label and the versionName joined by a space, so the build's
        // versionName must be 1.0.
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
        clickMenu(about, android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void feedbackOpensChooserWithoutMailAppElseMailto() {
        clickMenu(main, R.id.menu_sendfeedback);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send feedback using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { "feedback@example.com" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("TravelDiary feedback", send.getStringExtra(Intent.EXTRA_SUBJECT));

        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addDataScheme("mailto");
        // Before the second click, the mail activity must both be known to the package manager and
        // have the filter, or the chooser path is taken again.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(mailApp, filter);
        clickMenu(main, R.id.menu_sendfeedback);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // MailTo parses the address and the subject back out of the intent's data URI.
        MailTo mailTo = MailTo.parse(mail.getDataString());
        assertEquals("feedback@example.com", mailTo.getTo());
        assertEquals("TravelDiary feedback", mailTo.getSubject());
    }
}
