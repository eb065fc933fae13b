/*
 * Fetches a text on a worker thread through the overridable read(url) and shows it when the
 * handler receives it, hiding the progress bar in either case. ReadOnlineEpub overrides only read,
 * so the layout, the threading and the failure toast are shared.
 */
package com.belvoro.capitallib.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.BelvoroRoboApplication;
import com.belvoro.capitallib.util.JsonParser;

/**
 * Reads a TXT book's abstract online: the text of the page "url" names, under the "title".
 */
public class ReadOnlineTxt extends Activity {

	private TextView tvContent;
	private ProgressBar pbWait;

	/**
	 * Created with the activity on the UI thread, so handleMessage runs there; a null obj, from
	 * read returning null, shows the failure toast instead of text.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pbWait.setVisibility(View.GONE);
			if (msg.obj == null) {
				Toast.makeText(ReadOnlineTxt.this, "获取数据失败", Toast.LENGTH_SHORT).show();
			} else {
				tvContent.setText((String) msg.obj);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.readonlietxt);
		// The toolbar background is the resource that the application's IWebViewer supplies, not
		// one fixed in the layout.
		findViewById(R.id.readonlineToolBar).setBackgroundResource(
				((BelvoroRoboApplication) getApplication()).getIWebViewer().getTopToolBarBackgroudRes());
		((TextView) findViewById(R.id.tvtitle)).setText(getIntent().getStringExtra("title"));
		tvContent = (TextView) findViewById(R.id.content);
		pbWait = (ProgressBar) findViewById(R.id.readonlineWait);
		findViewById(R.id.btnonlineBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final String url = getIntent().getStringExtra("url");
		new Thread() {
			public void run() {
				// read is called on this worker thread, and whatever it returns, null included,
				// becomes the message's obj.
				handler.obtainMessage(0, read(url)).sendToTarget();
			}
		}.start();
	}

	/**
	 * The text at url, or null when there is none.
	 */
	protected String read(String url) {
		// ReadOnlineEpub overrides this; here the page is read through getsearchresult.
		return JsonParser.getsearchresult(url).getContent();
	}
}
