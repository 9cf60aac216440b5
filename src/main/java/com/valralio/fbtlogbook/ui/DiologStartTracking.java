/*
 * Shows a dialog that collects an employee id and a Business or Private trip type before a trip
 * starts. Back presses and outside taps do nothing, so only the two buttons close it. Pressing
 * start checks both inputs, writes the trip's starting values into shared preferences, calls the
 * owning Main2Activity's startTrip and closes. EndTripUtil later reads the same preference keys to
 * build the trip record.
 */
package com.valralio.fbtlogbook.ui;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.valralio.fbtlogbook.R;
import com.valralio.fbtlogbook.utils.PreferencesUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DiologStartTracking extends Dialog {

    private Button btnStartTrip, btnCancel;
    EditText etEmpId, etStartOdo;
    private final RadioButton rdBusiness;
    private final RadioButton rdPrivate;

    /**
     * Typed as Main2Activity rather than a plain Context so the start handler can call startTrip
     * on it.
     */
    private Main2Activity mContext;

    public DiologStartTracking(Main2Activity context) {
        super(context);
        // The no-title feature must be requested before setContentView, or the window rejects the
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_start_tracking);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mContext = context;

        etEmpId = (EditText) findViewById(R.id.etEmpId);
        rdPrivate = (RadioButton) findViewById(R.id.rdPrivate);
        rdBusiness = (RadioButton) findViewById(R.id.rdBusiness);
        btnStartTrip = (Button) findViewById(R.id.btnStartTrip);
        btnStartTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an exactly empty field is rejected; a value made of spaces passes and is
                // stored as typed.
                if (etEmpId.getText().toString().equals("")) {
                    etEmpId.setError("Required");
                } else if (!rdBusiness.isChecked() && !rdPrivate.isChecked()) {
                    Toast.makeText(context, "Select Trip type", Toast.LENGTH_SHORT).show();
                } else {
                    PreferencesUtil.putString(mContext, "empId", etEmpId.getText().toString());
                    // The start odometer preference is set to "0" on every start.
                    PreferencesUtil.putString(mContext, "startOdo", "0");
                    // The start time is UTC in the same layout EndTripUtil uses for the end time.
                    // Its inner comma makes it fill two comma-separated fields in the trip record.
                    PreferencesUtil.putString(mContext, "startDateTime", getCurrentTimeWithUTCOffset());
                    PreferencesUtil.putString(mContext, "tripType", rdBusiness.isChecked() ? "Business" : "Private");
                    // The preferences are written first, so they are already in place when
                    // startTrip runs.
                    mContext.startTrip();
                    dismiss();
                }
            }
        });
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Returns UTC time as "yyyy-MM-dd,HH:mm:ss" with "+00" appended.
     */
    private static String getCurrentTimeWithUTCOffset() {
        Calendar now = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss", Locale.US);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        sdf.setTimeZone(tz);
        String utcTime = sdf.format(now.getTime());
        return utcTime + "+00";
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
