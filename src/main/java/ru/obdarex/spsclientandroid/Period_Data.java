/*
 * Lets the user pick a start and an end date and returns them to the caller as "dat1" and "dat2"
 * extras with result code 1.
 */
package ru.obdarex.spsclientandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

public class Period_Data extends Activity implements View.OnClickListener {

	Button btnOkDat;
	DatePicker datePicker1,datePicker2;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.period_data);

		btnOkDat = (Button) findViewById(R.id.btnOkDat);
		btnOkDat.setOnClickListener(this);

		datePicker1 = (DatePicker) findViewById(R.id.datePicker1);
		datePicker2 = (DatePicker) findViewById(R.id.datePicker2);

	}
	@Override
	public void onClick(View v) {	
		Intent intent = new Intent();		
		switch (v.getId()) {
		case R.id.btnOkDat:
			// getMonth is zero-based, hence the +1. No zero padding is added, so a month index of
			// 2 and a day of 5 give "Y-3-5".
			intent.putExtra("dat1", String.valueOf(datePicker1.getYear())+ "-" + String.valueOf(datePicker1.getMonth() + 1) + "-" + String.valueOf(datePicker1.getDayOfMonth()));
			intent.putExtra("dat2", String.valueOf(datePicker2.getYear())+ "-" + String.valueOf(datePicker2.getMonth() + 1) + "-" + String.valueOf(datePicker2.getDayOfMonth()));
			break;
		default:
			break;
		}
		// Any click finishes with code 1. Only the OK button adds the date extras.
		setResult(1, intent);
		finish();
	}
}
