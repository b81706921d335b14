/*
 * Collects feedback text, either typed or dictated through a speech recognizer dialog, and posts
 * it as "content" to saveFeedback.action. One click listener routes the back, submit and voice
 * controls, and recognized speech is appended to the text field. A successful post shows a
 * thank-you dialog and closes the screen when the dialog is confirmed or after three seconds,
 * whichever comes first. A failure shows a toast and keeps the text in place.
 */
package com.garlalia.medical.patient.activity;

import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.net.NetAccess;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.iflytek.speech.util.JsonParser;
import com.lidroid.xutils.exception.HttpException;
import com.tellabex.sweetalert.SweetAlertDialog;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends BaseActivity implements RecognizerDialogListener {

	private ImageView feedback_go;
	private TextView feedback_submit;
	private EditText feedback_content;
	private Handler mHandler;
	private ImageView feedback_voice;
	private RecognizerDialog voiceDialog;
	
	/**
	 * A single listener is shared by three views and dispatches on the clicked view's id. Views
	 * not listed are ignored.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.feedback_go:
				goSetUpActivity();
				break;
			case R.id.feedback_submit:
				saveFeedback();
				break;
			case R.id.feedback_voice:
				voiceInput();
				break;
			}
			
		}
	};
	@Override
	public int getLayoutId() {
		return R.layout.give_feedback;
	}

	@Override
	public void initControl() {
		feedback_go = (ImageView) this.findViewById(R.id.feedback_go);
		feedback_go.setOnClickListener(mOnClickListener);
		
		feedback_submit = (TextView) this.findViewById(R.id.feedback_submit);
		feedback_submit.setOnClickListener(mOnClickListener);
		
		feedback_content = (EditText) this.findViewById(R.id.feedback_content);
		
		feedback_voice = (ImageView) this.findViewById(R.id.feedback_voice);
		feedback_voice.setOnClickListener(mOnClickListener);
		
		// The dialog is created once with this activity as its result listener, so voiceInput only
		// needs to show it.
		voiceDialog = new RecognizerDialog(this, null);
		voiceDialog.setListener(this);
 
	    
	}
	
	public void goSetUpActivity(){
		this.finish();
	}
	
	protected void voiceInput() {
		voiceDialog.show();
    }
	
	public void saveFeedback(){
		
		// The trimmed length is checked, so whitespace-only input such as "   " is rejected with a
		// toast and nothing is posted.
		if(feedback_content.getText().toString().trim().length()==0){
			
			Toast.makeText(FeedbackActivity.this, "内容不能为空", Toast.LENGTH_LONG).show();
		}
		else{
			
			getGarlaliaApplication().getCurrentUser();
			
			Map<String, String> map = new HashMap<String, String>();
            
			// The untrimmed text is what gets posted, so leading and trailing spaces reach the
			// server.
			map.put("content", feedback_content.getText().toString());
			
			NetAccess.post("saveFeedback.action", map, mRequestCallBack);
		}
		
		
		
	}
	
	private NetAccess.NetCallBack<Map> mRequestCallBack = new NetAccess.NetCallBack<Map>() {

		@Override
		public void onSuccess(Map map) {
			
			new SweetAlertDialog(FeedbackActivity.this, SweetAlertDialog.SUCCESS_TYPE)
			.setTitleText("谢谢您的反馈")
			.setContentText("我们收到您宝贵的意见了！")
			.setConfirmText("返回")
			.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				
				@Override
				public void onClick(SweetAlertDialog sDialog) {
					FeedbackActivity.this.finish();
				}

 
			})
			.show();
			
			
			// The delayed finish runs 3000 ms after success even if the user has not touched the
			// dialog. Confirming the dialog earlier finishes the screen first.
			mHandler = new Handler();
	        mHandler.postDelayed(new Runnable() 
	        {
	            public void run() 
	            {
	            	FeedbackActivity.this.finish();
	            }
	        }, 3000);
			
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			Toast.makeText(FeedbackActivity.this, "保存失败！", Toast.LENGTH_LONG).show();
		}
		
	};

	
	@Override
	public void onResult(RecognizerResult result, boolean isLast) {
		// onResult can be called several times per dictation. Each chunk is parsed and appended to
		// the end of the field, so dictated pieces pile up after any typed text.
		String text = JsonParser.parseIatResult(result.getResultString());
		
		feedback_content.append(text);
	}

	@Override
	public void onError(SpeechError speechError) {
	}

	
}
