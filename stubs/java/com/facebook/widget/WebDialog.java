/*
 * Stand-in for the Facebook Android SDK 3.x WebDialog and its RequestsDialogBuilder: a plain
 * dialog showing the request message with "Send" and "Cancel". Send (or send() from a test)
 * records the app request in the stand-in's graph (LocalGraph), to all the local account's
 * friends, and completes with a Bundle holding "request" (the request id) and "to[i]" (the
 * friends' ids). Cancel, or sending without an open session, completes with a
 * FacebookException. The listener is told once.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.LocalGraph;
import com.facebook.Session;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class RequestsDialogBuilder {
		private final Context context;
		private final Session session;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
			this.session = session;
			this.parameters = parameters == null ? new Bundle() : parameters;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, session, parameters, listener);
		}
	}

	private final Session session;
	private final String message;
	private final OnCompleteListener listener;
	private boolean completed;

	WebDialog(Context context, Session session, Bundle parameters, OnCompleteListener listener) {
		super(context);
		this.session = session;
		// Only "message" is read from the parameters; the SDK's requests dialog also honours "to",
		// "title", "data" and "filters", which are ignored here, so the request always goes to
		// every friend.
		this.message = parameters.getString("message");
		this.listener = listener;

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(24, 24, 24, 24);
		TextView text = new TextView(context);
		text.setText(message);
		layout.addView(text);
		Button send = new Button(context);
		send.setText("Send");
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		layout.addView(send);
		Button cancel = new Button(context);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		layout.addView(cancel);
		setContentView(layout);

		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// The SDK reports a cancel with FacebookOperationCanceledException, a subclass
				// this stub lacks, so here a cancel tells apart from a failed send only by its
				// message.
				complete(new Bundle(), new FacebookException("The request was cancelled"));
			}
		});
	}

	/** Sends the request, as the Send button does. */
	public void send() {
		Bundle values = new Bundle();
		FacebookException error = null;
		try {
			JSONObject request = LocalGraph.sendAppRequest(session, message);
			values.putString("request", request.getString("request"));
			JSONArray to = request.getJSONArray("to");
			for (int i = 0; i < to.length(); i++) {
				values.putString("to[" + i + "]", to.getString(i));
			}
		} catch (FacebookException e) {
			error = e;
		} catch (org.json.JSONException e) {
			error = new FacebookException(e.toString());
		}
		dismiss();
		complete(values, error);
	}

	private void complete(Bundle values, FacebookException error) {
		if (completed) {
			return;
		}
		completed = true;
		if (listener != null) {
			listener.onComplete(values, error);
		}
	}
}
