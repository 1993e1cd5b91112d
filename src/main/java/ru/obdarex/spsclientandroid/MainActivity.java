/*
 * Main screen that fetches readings for one device from a remote server and lists them. The device
 * ID field is restored from this activity's preferences on start and saved on destroy. One button
 * opens Period_Data, which returns a date range with result code 1. Another opens List_ID, which
 * returns a device ID with result code 2 and starts a query at once. A third queries directly.
 * ZapBDOne does the HTTP GET in the background, using a single-record endpoint when no range is
 * set and a range endpoint otherwise. It hands the rows, six strings each, to an LIAdapter on
 * lvImag.
 */
package ru.obdarex.spsclientandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.devcolibri.parser.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener {
	JSONParser jsonParser = new JSONParser();
	EditText etIDSkan;
	ImageButton ibBD,ibZap,ibCol;
	ListView lvImag;

	/**
	 * Both stay null until Period_Data returns a range. After that they remain set for the life of
	 * the activity, so every later query uses the range endpoint.
	 */
	String dat1,dat2;
	final String LOG_TAG = "myLogs";
	/**
	 * The response must carry success equal to 1 and an array under "product".
	 */
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_PRODUCT = "product";
	// Product
	private static final String TAG_urlimage = "urlimage";
	private static final String TAG_date_load = "date_load";
	private static final String TAG_bat = "bat";
	private static final String TAG_csq = "csq";
	private static final String TAG_nsmod = "nsmod";
	private static final String TAG_balans = "balans";

	ZapBDOne zapBD;

	String pid;

	SharedPreferences sPref;
	final String SAVED_TEXT = "saved_text";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		etIDSkan = (EditText) findViewById(R.id.etIDSkan);

		ibBD = (ImageButton) findViewById(R.id.ibBD);
		ibBD.setOnClickListener(this);

		ibZap = (ImageButton) findViewById(R.id.ibZapID);
		ibZap.setOnClickListener(this);

		ibCol = (ImageButton) findViewById(R.id.ibCol);
		ibCol.setOnClickListener(this);

		lvImag = (ListView) findViewById(R.id.lvImag);

		loadIDSkan();



	}

	private void loadIDSkan() {
		// getPreferences is private to this activity, so the saved ID is not shared with other
		// activities.
		sPref = getPreferences(MODE_PRIVATE);
		String savedText = sPref.getString(SAVED_TEXT, "");
		etIDSkan.setText(savedText);
	}	
	private void saveText() {
		sPref = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		ed.putString(SAVED_TEXT, etIDSkan.getText().toString());
		// commit writes synchronously before onDestroy continues.
		ed.commit();
	}
	@Override
	public void onClick(View v) {

		switch (v.getId()) {	

		case R.id.ibCol:	
			Intent intentData = new Intent(this, Period_Data.class);
			// Both child activities use request code 1; onActivityResult tells them apart only by
			// result code.
			startActivityForResult(intentData, 1);
			break;

		case R.id.ibBD:
			Intent intentDB = new Intent(this, List_ID.class);
			startActivityForResult(intentDB, 1);
			break;

		case R.id.ibZapID:
			OprosObject();
			break;
		}			
	}

	protected void OprosObject() {

		// The request runs in the background; onPostExecute shows its result.
		zapBD = new ZapBDOne();
		// A new task is created on each call because an AsyncTask instance can be executed only
		// once.
		zapBD.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child closed without a result intent delivers null data and is ignored.
		if (data == null) {return;}		
		if (resultCode == 2){
			etIDSkan.setText(data.getStringExtra("selectIDBD"));
			OprosObject();
		}
		if (resultCode == 1){
			// Date strings in year-month-day form as built by Period_Data.
			dat1 = data.getStringExtra("dat1");
			dat2 = data.getStringExtra("dat2");			
		}		
	}
	@Override
	protected void onDestroy() {		
		saveText();
		super.onDestroy();
	}
	class ZapBDOne extends AsyncTask<Void, Void, String[][]> {

		@Override
		protected void onPreExecute() {			
			super.onPreExecute();	
		}

		@Override
		protected String[][] doInBackground(Void... params) {
			int success;
			String[][] resultZapTime = null;
			String url_zap_product;
			List<NameValuePair> params1 = new ArrayList<NameValuePair>();
			// No range chosen means a query for the single record.
			if(dat1==null && dat2==null){
				url_zap_product = "http://monitor.example/db_get_andr_zap_single.php";

				params1.add(new BasicNameValuePair("pid", etIDSkan.getText().toString()));			

			}else{
				url_zap_product = "http://monitor.example/db_get_andr_zap_gaptime.php";

				// Single quotes are added to each value and the day is widened: a start date D
				// becomes 'D 00:00:00' and an end date becomes 'D 23:59:59', so the last day is
				// covered in full.
				String periodStart="'"+dat1+" 00:00:00'";
				String periodEnd="'"+dat2+" 23:59:59'";			
				params1.add(new BasicNameValuePair("pid", etIDSkan.getText().toString()));
				params1.add(new BasicNameValuePair("dat1", periodStart));
				params1.add(new BasicNameValuePair("dat2", periodEnd));		
			}		
			JSONObject json = jsonParser.makeHttpRequest(url_zap_product, "GET", params1);
			if (json != null) {
				try {				
					success = json.getInt(TAG_SUCCESS);				
					if (success == 1) {	
						if(dat1==null && dat2==null){
							JSONObject product;
							JSONArray productObj = json.getJSONArray(TAG_PRODUCT);							
							// Only the first element is read, and it is placed in row 0.
							product = productObj.getJSONObject(0);									
							resultZapTime = new String[productObj.length()][6];
							resultZapTime[0][0]=product.getString(TAG_urlimage);// urlimage
							resultZapTime[0][1]=product.getString(TAG_date_load);// date_load
							resultZapTime[0][2]=product.getString(TAG_bat);// bat
							resultZapTime[0][3]=product.getString(TAG_csq);// csq
							resultZapTime[0][4]=product.getString(TAG_nsmod);// nsmod
							resultZapTime[0][5]=product.getString(TAG_balans);// balans							
						}else{	
							JSONObject product;
							JSONArray productObj = json.getJSONArray(TAG_PRODUCT);		
							resultZapTime = new String[productObj.length()][6];
							// Element i of the array fills row i, one column per product key.
							for (int i = 0; i < productObj.length(); i++){
								product = productObj.getJSONObject(i);									
								resultZapTime[i][0]=product.getString(TAG_urlimage);// urlimage
								resultZapTime[i][1]=product.getString(TAG_date_load);// date_load
								resultZapTime[i][2]=product.getString(TAG_bat);// bat
								resultZapTime[i][3]=product.getString(TAG_csq);// csq
								resultZapTime[i][4]=product.getString(TAG_nsmod);// nsmod
								resultZapTime[i][5]=product.getString(TAG_balans);// balans	
							}
						}
					}			
				} catch (JSONException e) {
					// A missing key stops parsing at that point, and whatever was allocated is
					// still returned.
					e.printStackTrace();
				}
			}		
			return resultZapTime;
		}
		@Override
		protected void onPostExecute(String[][] URLimag) {
			super.onPostExecute(URLimag);	
			// The list is replaced only when data arrived, but the toast below is shown either
			// way.
			if(URLimag != null){
				if(dat1==null && dat2==null){
					LIAdapter adapter = new LIAdapter(MainActivity.this,URLimag);
					lvImag.setAdapter(adapter);

				}else{

					LIAdapter adapter = new LIAdapter(MainActivity.this,URLimag);
					lvImag.setAdapter(adapter);
				}
			}
			Toast.makeText(getApplicationContext(), "Данные: " + etIDSkan.getText()+" обновлены",Toast.LENGTH_SHORT).show();	
		}
	}
}
