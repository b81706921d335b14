// Stand-in for iFlytek's recognizer dialog: no speech engine here, so the user types the words (EditText tag
// "speech_input", OK button tag "speech_ok") and they come back as a recognition result JSON.
package com.iflytek.cloud.ui;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;

public class RecognizerDialog extends Dialog {

	private final EditText input;
	private RecognizerDialogListener listener;

	public RecognizerDialog(Context context, InitListener initListener) {
		super(context);
		setTitle("请输入要识别的话");
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		input = new EditText(context);
		input.setTag("speech_input");
		Button ok = new Button(context);
		ok.setTag("speech_ok");
		ok.setText("确定");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deliver(input.getText().toString());
			}
		});
		box.addView(input);
		box.addView(ok);
		setContentView(box);
		if (initListener != null) {
			initListener.onInit(0);
		}
	}

	public void setListener(RecognizerDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public void show() {
		input.setText("");
		super.show();
	}

	private void deliver(String text) {
		dismiss();
		if (listener != null) {
			// There is always exactly one result, marked last, and onError is never called;
			// iFlytek's dialog can deliver several partial results before the last one.
			listener.onResult(new RecognizerResult(toResultJson(text)), true);
		}
	}

	/** The recognizer's result form: {"sn":1,"ls":true,"ws":[{"cw":[{"w":text}]}]}. */
	private static String toResultJson(String text) {
		try {
			JSONObject word = new JSONObject().put("w", text);
			JSONObject ws = new JSONObject().put("cw", new JSONArray().put(word));
			return new JSONObject().put("sn", 1).put("ls", true).put("ws", new JSONArray().put(ws)).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
