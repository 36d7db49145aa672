/*
 * Shows a report passed as the "details" extra: the first three newline-separated lines go to
 * tvReport. When there are five or more lines, each line from the sixth on is split on tabs, and
 * its SKU (field 1) and message (field 4) are added to tvErrors.
 */
package com.melreTia.marketplacequicklister;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class ShowResult extends AppCompatActivity {

    Toolbar toolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.report_activity);
        getActionbarSettings();

        Bundle extras = getIntent().getExtras();
        // The intent must carry a "details" extra with at least three lines, or the header below
        // fails with an index error.
        String details = extras.getString("details");

        TextView tv = (TextView) findViewById(R.id.tvReport);
        TextView tvErrors = (TextView) findViewById(R.id.tvError);

        String delimiter = "\n";
        String[] dataArray = details.split(delimiter);

        // For details "A\nB\nC", tvReport shows A, then B and C each on a new line after a tab.
        tv.setText(dataArray[0] + "\n\t" + dataArray[1] + "\n\t" + dataArray[2]);
        Log.i("Length", String.valueOf(dataArray.length));
        // With exactly five lines, tvErrors stays visible but nothing is appended to it.
        if (dataArray.length > 4){

            for (int i = 0; i < dataArray.length; i++){

                if (i>4){
                    String nDelimiter = "\t";

                    // Each error line needs at least five tab-separated fields, because index 4
                    // holds the message.
                    String[] errorArray = dataArray[i].split(nDelimiter);
                    tvErrors.append("Error at SKU: "+errorArray[1]+"\n");
                    tvErrors.append("Error Message: "+errorArray[4]+"\n");
                }

            }

        }
        else {
            tvErrors.setVisibility(View.GONE);
        }

    }

    private void getActionbarSettings() {

        toolbar = (Toolbar) findViewById(R.id.toolbarReport);

    }


}
