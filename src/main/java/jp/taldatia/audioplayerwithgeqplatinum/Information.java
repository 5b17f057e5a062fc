/*
 * Shows an application information screen: a scrolling HTML text with the app name, version,
 * download name, a clickable web link and a help text, followed by a close button. Closing brings
 * the main player activity back to the front and finishes this one.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class Information extends Activity implements View.OnClickListener {
	private final int INFORMATION_END	= 0;

	private final int	buttonHeight = 50;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and its layout is set
		// with setFeatureInt only after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		//Tree
		LinearLayout layout = new LinearLayout(this);
		layout.setBackgroundColor(Color.argb(128, 64, 64, 64));
		layout.setOrientation(LinearLayout.VERTICAL);
		this.setContentView(layout);

		// custom title view
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		//HTMLScrollView
		ScrollView html = new ScrollView(this);
		// The scroll area is the display height less two button heights (100 px), leaving room
		// below it for the close button.
		html.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, getWindowManager().getDefaultDisplay().getHeight() - buttonHeight - buttonHeight));
		layout.addView(html);
		
		String	webPage = getString(R.string.web_page);
		// The body is built as HTML so Html.fromHtml can apply the colours, bold text and the link
		// anchor.
		String	str = "<BR><FONT color=#ffffff>";
		
		str = str + getString(R.string.app_name_tag) + " : <B>" + getString(R.string.app_name) + "</B><BR>";
		str = str + "Version : <B>" + getString(R.string.ap_version) + "</B><BR>";
		str = str + getString(R.string.app_download_name_tag) + " : <B>" + getString(R.string.app_download_name) + "</B><BR>";

		str = str + "Information WEB : ";
		str = str + "</FONT>";

		str = str + "<FONT color=#00aaaa>";
		str = str + "<a href=\"" + webPage + "\"><B>" + webPage + "</B></a>" + "<BR>" + "<BR>";
		str = str + "</FONT>";
		str = str + "<FONT color=#ffffff>";
		str = str + getString(R.string.menu_help_information_str);
		str = str + "</FONT>";

		//HTMLViewer
		TextView txt = new TextView(this);
		txt.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, -51));
		html.addView(txt);
		
		txt.setText(Html.fromHtml(str));
		// Without LinkMovementMethod the anchor would be shown but not respond to taps.
		txt.setMovementMethod(LinkMovementMethod.getInstance());
		
		// close button
		layout.addView(makeButton(INFORMATION_END, R.string.information_close_str));

	}

	public void onClick(View v) {
		switch (v.getId()) {
		// INFORMATION_END is the id that makeButton gives to the close button.
		case INFORMATION_END:
			Intent in = new Intent(getApplicationContext(), AudioPlayerWithGEQplatinum.class);
			// REORDER_TO_FRONT brings a running player activity forward instead of stacking
			// another one on top.
			in.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(in);
			finish();
			break;
		}
	}

	private Button makeButton(int id, int strId) {
		Button button = new Button(this);
		button.setId(id);
		button.setText(strId);
		button.setOnClickListener(this);
		setLLParams(button);
		return button;
	}

	/**
	 * Buttons take only the space their text needs.
	 */
	private static void setLLParams(View view) {
		view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

}
