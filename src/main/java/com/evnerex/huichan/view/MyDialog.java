/*
 * Builds a tips dialog from a layout and lets the caller fill its three text lines. The close
 * button dismisses it and passes the string "close" to an optional callback. The views are found
 * in the constructor, so the setters work before or after show.
 */
package com.evnerex.huichan.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.evnerex.huichan.R;

/**
 * A tips dialog: title, a sub line and the content text, closed by its close button.
 */
public class MyDialog extends Dialog {

	public interface Dialogcallback {
		void dialogdo(String string);
	}

	private TextView textTitle;
	private TextView textSubContent;
	private TextView textContent;
	private Dialogcallback dialogcallback;

	public MyDialog(Activity activity) {
		super(activity, R.style.MyDialogStyle);
		// The content must be set before findViewById, which finds nothing until then.
		setContentView(R.layout.dialog_tips);
		textTitle = (TextView) findViewById(R.id.text_title);
		textSubContent = (TextView) findViewById(R.id.text_sub_content);
		textContent = (TextView) findViewById(R.id.text_content);
		findViewById(R.id.opt_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// The callback is optional; without one the button only closes the dialog.
				if (dialogcallback != null) {
					dialogcallback.dialogdo("close");
				}
			}
		});
	}

	public void setTitle(String title) {
		textTitle.setText(title);
	}

	public void setSubContent(String subContent) {
		textSubContent.setText(subContent);
	}

	public void setContent(String content) {
		textContent.setText(content);
	}

	public void setDialogCallback(Dialogcallback dialogcallback) {
		this.dialogcallback = dialogcallback;
	}
}
