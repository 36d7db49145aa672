/*
 * Takes a barcode or keyword, either typed or passed in as the "keyBarcode" argument, and then
 * submits it or opens the scanner. Both buttons first require a connection and user details stored
 * through SettingsHandler. Without those details the host DrawerActivity is switched to
 * SettingFragment. Otherwise Submit hands the text to CollectProductData, and Scan asks the
 * activity to start its scan intent.
 */
package com.melreTia.marketplacequicklister;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melreTia.databases.SettingsHandler;
import com.melreTia.helpers.AmazonUser;
import com.melreTia.helpers.CollectProductData;
import com.melreTia.helpers.ConnectionDetector;

public class PlaceOrderFragment extends Fragment implements View.OnClickListener {

    Fragment fragment;
    Class fragmentClass;
    Button btnScan;
    Button btnSendBarcodeData;
    EditText etBarcode;
    ConnectionDetector detector;
    AmazonUser user;

    public PlaceOrderFragment() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        detector = new ConnectionDetector(getActivity());
        View v = inflater.inflate(R.layout.activity_scan, container, false);
        btnScan = (Button) v.findViewById(R.id.btnScan);
        btnSendBarcodeData = (Button) v.findViewById(R.id.btnSubmitBarcode);
        etBarcode = (EditText) v.findViewById(R.id.etBarcode);
        Bundle bundle = this.getArguments();
        // The field is filled in only when arguments were passed; otherwise it starts empty.
        if (bundle != null) {
            etBarcode.setText(bundle.getString("keyBarcode"));

        }


        btnScan.setOnClickListener(this);
        btnSendBarcodeData.setOnClickListener(this);
        return v;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSubmitBarcode:
                if (detector.isConnectingToInternet()) {
                    String keyWords = etBarcode.getText().toString();
                    // Only the exact empty string is rejected; a value made of spaces passes and
                    // is submitted as it is.
                    if (keyWords.equals("")) {
                        etBarcode.setError("Search field can not be empty");
                    } else {
                        // Details are read on every tap, so anything saved in SettingFragment
                        // takes effect without recreating this fragment.
                        SettingsHandler settingsHandler = new SettingsHandler(getActivity());
                        settingsHandler.open();
                        try {
                            user = settingsHandler.getUserDetails();
                            // A null user means no saved details. The casts to DrawerActivity
                            // assume that activity hosts this fragment; a ClassCastException would
                            // only be printed by the generic catch.
                            if (user == null) {

                                ((DrawerActivity) getActivity()).makeTranSaction(new SettingFragment(), 1);
                                Toast.makeText(getActivity(), "Please Provide All the Details First.", Toast.LENGTH_SHORT).show();

                            } else {
                                CollectProductData collectProductData = new CollectProductData(getActivity(), user);
                                collectProductData.prepairDataforHttpCall(keyWords);
                            }
                        } catch (NullPointerException e) {
                            // A NullPointerException from the settings read or from the data call
                            // becomes a retry toast instead of a crash.
                            Toast.makeText(getActivity(), "Please try again!!", Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "Please connect to internet", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btnScan:
                // The settings screen is created reflectively before any check; if newInstance
                // fails, fragment keeps its previous value, null on the first tap, and that is
                // what makeTranSaction receives.
                fragmentClass = null;
                fragmentClass = SettingFragment.class;

                try {
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                // Checks run in the same order as Submit: connection first, then saved details,
                // and only then the scanner.
                if (detector.isConnectingToInternet()) {
                    SettingsHandler settingsHandler = new SettingsHandler(getActivity());
                    settingsHandler.open();
                    try {
                        user = settingsHandler.getUserDetails();
                        if (user == null) {
                            ((DrawerActivity) getActivity()).makeTranSaction(fragment, 1);
                            Toast.makeText(getActivity(), "Please Provide All the Details First.", Toast.LENGTH_SHORT).show();
                        } else {
                            ((DrawerActivity) getActivity()).callIntent();
                        }

                    } catch (NullPointerException e) {
                        Toast.makeText(getActivity(), "Please try again!!", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    Toast.makeText(getActivity(), "Please connect to internet", Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }
}
