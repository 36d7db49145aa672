/*
 * Drives the feedback form opened from the sixth drawer entry. A filled-in form is mailed and then
 * read back over IMAP from the local GreenMail server. Empty fields produce field errors, and an
 * unreachable SMTP port produces a failure toast. openFeedback signs in and builds a new
 * DrawerActivity each time, so each test starts with the form empty in R.id.frame.
 */
package com.melreTia.marketplacequicklister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

@RunWith(RobolectricTestRunner.class)
public class FeedBackTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private View openFeedback() {
        Stand.signIn(context);
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        ((ListView) drawer.findViewById(R.id.left_drawer)).performItemClick(null, 5, 5);
        Stand.idle();
        return drawer.getSupportFragmentManager().findFragmentById(R.id.frame).getView();
    }

    private static EditText field(View view, int id) {
        return view.findViewById(id);
    }

    /** The messages GreenMail holds for the support address, read over IMAP. */
    private static String supportMail(String subject) throws Exception {
        // Logs in with the same value as user and password, and closes the store in finally even
        // when nothing matches. It returns null when no subject matches; otherwise it returns the
        // first sender, a space, and the trimmed body.
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", 3143, "support@company.example", "support@company.example");
        try {
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            for (Message message : inbox.getMessages()) {
                if (subject.equals(message.getSubject())) {
                    return message.getFrom()[0] + " " + message.getContent().toString().trim();
                }
            }
            return null;
        } finally {
            store.close();
        }
    }

    @Test
    public void feedbackIsMailedToSupport() throws Exception {
        View feedback = openFeedback();
        // System.nanoTime makes the subject unique, so a message left in the mailbox by an earlier
        // run is never matched.
        String title = "Feedback " + System.nanoTime();
        field(feedback, R.id.etFeedback).setText(title);
        field(feedback, R.id.etFeedbackBody).setText("The scanner works well.");
        feedback.findViewById(R.id.btnFeedbackSubmit).performClick();

        // Success shows in three places: the toast, both fields being emptied, and a mail found
        // under the unique subject from the expected sender.
        assertEquals("Query Submitted Successfully .", ShadowToast.getTextOfLatestToast());
        assertEquals("", field(feedback, R.id.etFeedback).getText().toString());
        assertEquals("", field(feedback, R.id.etFeedbackBody).getText().toString());
        assertEquals("feedback.sender@mail.example The scanner works well.", supportMail(title));
    }

    @Test
    public void emptyFieldsAndAMissingServerAreReported() {
        View feedback = openFeedback();
        // Validation checks the title first. With both fields empty, only the title error is
        // asserted; the body error is asserted once a title is filled in.
        feedback.findViewById(R.id.btnFeedbackSubmit).performClick();
        assertEquals("Please Enter Feedback Title", field(feedback, R.id.etFeedback).getError().toString());
        field(feedback, R.id.etFeedback).setText("A title");
        feedback.findViewById(R.id.btnFeedbackSubmit).performClick();
        assertEquals("Please Enter Feedback Query", field(feedback, R.id.etFeedbackBody).getError().toString());

        String port = System.getProperty("mail.smtp.port");
        // Port 1 makes the SMTP connection fail. The previous value is put back in finally, so
        // later tests send to the working port again.
        System.setProperty("mail.smtp.port", "1");
        try {
            field(feedback, R.id.etFeedbackBody).setText("Is anyone there?");
            feedback.findViewById(R.id.btnFeedbackSubmit).performClick();
        } finally {
            System.setProperty("mail.smtp.port", port);
        }
        assertEquals("There was a problem sending the email.", ShadowToast.getTextOfLatestToast());
        // After a failed send the body text is kept as typed.
        assertTrue(field(feedback, R.id.etFeedbackBody).getText().toString().equals("Is anyone there?"));
    }
}
