/*
 * Keeps a local SQLite table of six-character device IDs with object names, shows it as a
 * single-choice list, and can return the chosen device ID to the caller. Tapping a row stores that
 * row's database id and device id in selectIDBD. The delete button asks for confirmation and then
 * removes the row by that id. The select button finishes with result code 2 and the device id.
 * After every change ShowBD rereads the whole table into spsBD and sets a new adapter. DBHelper is
 * opened and closed around each read or write.
 */
package ru.obdarex.spsclientandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class List_ID extends Activity implements View.OnClickListener{
	ImageButton ibAddSps, ibDelBD, ibMenuBD, ibZapIDbd;
	EditText etID,etObject;

	ListView lvIDsps;

	ViewGroup.LayoutParams imageParams;
	DBHelper dbHelper;

	final String LOG_TAG = "myLogs";
	LinearLayout llBDMenu;
	// [0] - row id in the database, [1] - device id of the selected entry
	String selectIDBD[] = new String[2];
	/**
	 * The activity itself, kept so the anonymous dialog listeners can build an AlertDialog.
	 */
	private final Context context; 
	/**
	 * Backing list shared with SpsBDAdapter; ShowBD clears and refills it in place, so the adapter
	 * always reads this same list.
	 */
	private final List<SpsBD> spsBD;


	public List_ID() {
		this.context = this;
		spsBD = new ArrayList<SpsBD>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_id_bd);

		ibAddSps = (ImageButton) findViewById(R.id.ibAddSps);
		ibAddSps.setOnClickListener(this);
		ibDelBD = (ImageButton) findViewById(R.id.ibDelBD);
		ibDelBD.setOnClickListener(this);

		ibZapIDbd  =(ImageButton) findViewById(R.id.ibZapIDbd);
		ibZapIDbd.setOnClickListener(this);

		ibMenuBD = (ImageButton) findViewById(R.id.ibMenuBD);
		ibMenuBD.setOnClickListener(this);

		etID = (EditText) findViewById(R.id.etID);
		etObject = (EditText) findViewById(R.id.etObject);

		lvIDsps = (ListView) findViewById(R.id.lvIDsps);
		// Single choice, so at most one row is marked at a time; selectIDBD follows the last tap.
		lvIDsps.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		dbHelper = new DBHelper(this);

		ShowBD();

		lvIDsps.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick (AdapterView<?> parent, View view,int position, long id) {
				// The item is an SpsBD whose toString returns the row id, so this slot receives
				// the primary key that the delete branch uses.
				selectIDBD[0] = parent.getItemAtPosition(position).toString();
				selectIDBD[1] = ((TextView)view.findViewById(R.id.tvIdSPSListAdapter)).getText().toString();

			}
		});	
	}
	/**
	 * Every branch falls through to the ShowBD call at the end, so the list is reloaded after each
	 * button press.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.ibAddSps:
			ContentValues cv = new ContentValues();
			String idsps = etID.getText().toString();
			String object = etObject.getText().toString();
			// Insert only when the ID has exactly six characters: "123456" is stored, "12345" is
			// dropped, and the fields are cleared in both cases.
			if(idsps.length()==6){
				SQLiteDatabase db = dbHelper.getWritableDatabase();			
				cv.put("idsps", idsps);
				cv.put("namobject",object);
				// The id column autoincrements, so only the two text columns are supplied.
				db.insert("listsps", null, cv);	
				dbHelper.close();

			}
			etID.setText("");
			etObject.setText("");
			break;

		case R.id.ibDelBD:	
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setMessage("Вы хотите удалить "+selectIDBD[1]+"?");
			builder.setCancelable(false);

			builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					// The WHERE clause is built from the stored row id.
					db.delete("listsps", "id = "+selectIDBD[0], null);					
					dbHelper.close();
					Toast.makeText(getApplicationContext(), selectIDBD[1] +"Удален", Toast.LENGTH_SHORT).show();
					// A reload is needed here because the ShowBD at the end of onClick runs as
					// soon as the dialog appears, before the user answers.
					ShowBD();

				}
			});

			builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			// show() returns at once; with setCancelable(false), only the two buttons can close
			// the dialog.
			builder.show();	
			break;
		case R.id.ibZapIDbd:		

			Intent intentSelect = new Intent();
			intentSelect.putExtra("selectIDBD", selectIDBD[1]);
			// Result code 2 is the value the caller checks for before reading the "selectIDBD"
			// extra.
			setResult(2,intentSelect);
			finish();
			break;
		case R.id.ibMenuBD:
			// Toggles the menu layout between shown and gone on each press.
			if( findViewById(R.id.llBDMenu).getVisibility()==LinearLayout.VISIBLE ){
				findViewById(R.id.llBDMenu).setVisibility(LinearLayout.GONE);	
				
			}else{
				findViewById(R.id.llBDMenu).setVisibility(LinearLayout.VISIBLE);
			}
			break;
		}
		ShowBD();
	}

	/**
	 * Cursor columns come back in table order (id, idsps, namobject). On an empty table
	 * moveToFirst leaves the cursor after the last row, so the loop is skipped and the list stays
	 * empty.
	 */
	public void ShowBD(){		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT  * FROM listsps",null);	
		spsBD.clear();
		c.moveToFirst();

		if (!c.isAfterLast()) {
			do {
				spsBD.add(new SpsBD(c.getString(0), c.getString(1), c.getString(2)));
			} while (c.moveToNext());
		}
		c.close();
		dbHelper.close();

		// A new adapter is created on each reload rather than notifying the old one.
		ArrayAdapter<SpsBD> adapter = new SpsBDAdapter(this);
		lvIDsps.setAdapter(adapter);	
	}
	private class SpsBDAdapter extends ArrayAdapter<SpsBD> {

		public SpsBDAdapter(Context context) {
			super(context, R.layout.list_id_name_adapter ,spsBD);
		}

		@Override
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			final SpsBD spsSBD = getItem(position);

			// Reuses a recycled row view when given one and inflates a new one only when there is
			// none.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_id_name_adapter, null);
			}

			((TextView)convertView.findViewById(R.id.tvIdSPSListAdapter)).setText(spsSBD.idSps);    			
			((TextView)convertView.findViewById(R.id.tvNameSPSListAdapter)).setText(spsSBD.nameSps);

			return convertView;
		}
	}	
	/**
	 * Opens database "spsDB" at version 1. onCreate runs only when the database file does not yet
	 * exist.
	 */
	class DBHelper extends SQLiteOpenHelper {
		public DBHelper(Context context) {
			super(context, "spsDB", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table listsps ("
					+ "id integer primary key autoincrement,"
					+ "idsps text,"
					+ "namobject text" + ");");
		}

		/**
		 * Does nothing, so raising the version number would keep the old table unchanged.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
	/**
	 * One table row. toString returns the row id, which the item-click listener relies on.
	 */
	private class SpsBD {
		public final String idBD;
		public final String idSps;
		public final String nameSps;
		public SpsBD(String idBD, String idSps, String nameSps) {
			this.idBD = idBD;
			this.idSps = idSps;
			this.nameSps = nameSps;			
		}
		@Override
		public String toString() {
			return idBD;
		}
	}
}
