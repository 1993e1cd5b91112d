package ru.obdarex.spsclientandroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Adapter of lvImag: one row a record in ZapBDOne's column order (urlimage, date_load, bat, csq,
 * nsmod, balans); the picture is loaded from urlimage off the main thread.
 */
public class LIAdapter extends ArrayAdapter<String[]> {

	public LIAdapter(Context context, String[][] zap) {
		super(context, R.layout.li_adapter, zap);
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every record must hold at least six values, as indexes 0 to 5 are read below.
		final String[] zap = getItem(position);

		if (convertView == null) {
			// Inflating without a parent drops the layout attributes of the row's root view; the
			// lint warning for that is suppressed above.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.li_adapter, null);
		}

		ImageView ivImag = (ImageView) convertView.findViewById(R.id.ivImag);
		// The placeholder shows until the picture arrives; the tag keeps a reused row from
		// taking the picture of the record it showed before.
		ivImag.setImageResource(R.drawable.foto);
		ivImag.setTag(zap[0]);
		// A download starts on every call, even when a row is redrawn for the same record. The
		// thread pool lets rows load at the same time instead of one after another.
		new LoadImag(ivImag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, zap[0]);

		((TextView)convertView.findViewById(R.id.tvZap)).setText("Дата: " + zap[1] + "\nБатарея: " + zap[2]
				+ "\nСигнал: " + zap[3] + "\nМодем: " + zap[4] + "\nБаланс: " + zap[5]);

		return convertView;
	}

	class LoadImag extends AsyncTask<String, Void, Bitmap> {
		private final ImageView ivImag;
		private String urlimage;

		LoadImag(ImageView ivImag) {
			this.ivImag = ivImag;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Kept so onPostExecute can tell whether the view still shows this record.
			urlimage = params[0];
			try (InputStream in = new URL(urlimage).openStream()) {
				return BitmapFactory.decodeStream(in);
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A failed fetch or decode gives null and leaves the placeholder. A view whose tag has
			// since changed to another URL is left alone.
			if (bitmap != null && urlimage.equals(ivImag.getTag())) {
				ivImag.setImageBitmap(bitmap);
			}
		}
	}
}
