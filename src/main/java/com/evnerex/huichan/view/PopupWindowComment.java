package com.evnerex.huichan.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RatingBar;

import com.evnerex.huichan.R;

/**
 * The rating box of an order: stars, a text and a send button. Send closes the box and hands the
 * text and the stars to the caller's callback.
 */
public class PopupWindowComment extends PopupWindow {

	public interface Dialogcallback {
		void dialogdo(String msg, RatingBar ratingBar);
	}

	private Dialogcallback dialogcallback;

	public PopupWindowComment(Context context) {
		super(LayoutInflater.from(context).inflate(R.layout.alert_dialog_comment, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		final EditText commentText = (EditText) getContentView().findViewById(R.id.comment_text);
		final RatingBar ratingBar = (RatingBar) getContentView().findViewById(R.id.comment_header_ratestar);
		getContentView().findViewById(R.id.top_rating_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (dialogcallback != null) {
					dialogcallback.dialogdo(commentText.getText().toString(), ratingBar);
				}
			}
		});
		setOutsideTouchable(true);
	}

	public void setDialogCallback(Dialogcallback dialogcallback) {
		this.dialogcallback = dialogcallback;
	}
}
