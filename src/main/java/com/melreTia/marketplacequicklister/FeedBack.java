/*
 * Screen where the user types a feedback title and message and sends them as an email through
 * Mail. The send only happens when a connection is available and both fields are non-empty. The
 * result is reported in a toast, and the fields are cleared only after a successful send.
 */
package com.melreTia.marketplacequicklister;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melreTia.helpers.ConnectionDetector;
import com.melreTia.helpers.Mail;

public class FeedBack extends Fragment {

    EditText edFeedbackTitle, edFeedbackQueries;
    Button btnSubmitFeedback;
    ConnectionDetector detector;
    Mail m;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feedback_activity, container, false);
        // One Mail instance is created per view and reused for every submission; recipients,
        // sender, subject and body are set again on each click.
        m = new Mail("feedback.sender@mail.example", "YOUR_MAIL_PASSWORD",getActivity());
        DefineComponents(view);
        return view;
    }

    //Define all components
    private void DefineComponents(View view){
        detector = new ConnectionDetector(getActivity());
        edFeedbackTitle = (EditText)view.findViewById(R.id.etFeedback);
        edFeedbackQueries = (EditText) view.findViewById(R.id.etFeedbackBody);
        btnSubmitFeedback = (Button)view.findViewById(R.id.btnFeedbackSubmit);
        btnSubmitFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked before validation, so offline the fields are not checked
                // at all.
                if(detector.isConnectingToInternet()){

                    String feedbackTitle = edFeedbackTitle.getText().toString();
                    String feedbackQueries = edFeedbackQueries.getText().toString();
                    // The title is checked before the body, so only the first empty field gets an
                    // error. Text made only of spaces counts as filled.
                    if(feedbackTitle.equals("")){
                        edFeedbackTitle.setError("Please Enter Feedback Title");
                        edFeedbackTitle.setFocusable(true);
                    }
                    else if(feedbackQueries.equals("")){
                        edFeedbackQueries.setError("Please Enter Feedback Query");
                        edFeedbackTitle.setFocusable(true);
                    }
                    else {

                        // The destination is fixed here, and the subject and body come straight
                        // from the two fields.
                        String[] toArr = {"support@company.example"};
                        m.setTo(toArr);
                        m.setFrom("feedback.sender@mail.example");
                        m.setSubject(feedbackTitle);
                        m.setBody(feedbackQueries);

                        try {
                            // send() runs inside the click handler and its boolean decides the
                            // toast: true clears both fields, and false keeps the text so the user
                            // can retry. An exception is logged and reported with a third message,
                            // and the fields are kept.
                            if (m.send()) {
                                Toast.makeText(getActivity(),"Query Submitted Successfully .", Toast.LENGTH_LONG).show();
                                edFeedbackQueries.setText("");
                                edFeedbackTitle.setText("");
                                edFeedbackTitle.setFocusable(true);
                            } else {
                                Toast.makeText(getActivity(), "Please Try again...", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Log.e("SendMail", e.getMessage(), e);
                            Toast.makeText(getActivity(), "There was a problem sending the email.", Toast.LENGTH_LONG).show();

                        }
                    }
                }
                else{
                    Toast.makeText(getActivity(), "Please connect to internet", Toast.LENGTH_SHORT).show();

                }
            }
        });
    }
}
