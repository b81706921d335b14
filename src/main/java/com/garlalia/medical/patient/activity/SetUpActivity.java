/*
 * Settings screen whose rows open the password-change and feedback screens, toggle a voice
 * setting, clear cached files and log out. initControl binds every row to one shared click
 * listener. It also restores the checkbox from the app's "sending_voice" rule, which SetVoice
 * writes back on each click as "true" or "false". Clean empties the temp and face folders and then
 * rebuilds those two plus the chat folder through recreateFolder.
 */
package com.garlalia.medical.patient.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.bean.Rule;
import com.garlalia.medical.patient.dao.UserDao;
import com.garlalia.medical.patient.net.Dict;
import com.lidroid.xutils.exception.DbException;

import java.io.File;

public class SetUpActivity extends BaseActivity {

	private CheckBox sending_voice_btn;

	private RelativeLayout set_up_feedback_rela;
	
	private  RelativeLayout RelativeLayout_mima_set_up;
	
	private RelativeLayout RelativeLayout_clean_set_up;
	
	private Button log_off;
	
	
	
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.RelativeLayout_mima_set_up://修改密码
				goPasswordModify();
				break;
			case R.id.sending_voice_btn:
				SetVoice();
				break;
			case R.id.set_up_feedback_rela://进入意见反馈
				goFeedbackActivity();
				break;
			case R.id.RelativeLayout_clean_set_up://删除缓存
				Clean();
				break;
			case R.id.log_off://退出登陆
				try {
					// Log-out clears the in-memory user first, then the stored user record. A
					// database error is only printed, and the startup screen opens either way.
					getGarlaliaApplication().setUser(null);
					UserDao userDao = new UserDao(SetUpActivity.this);
					userDao.deleteUserInfo();
				} catch (DbException e) {
					e.printStackTrace();
				}
				startActivity(new Intent(SetUpActivity.this, StartupActivity.class));
				break;
			default:
				break;
			}
		}
	};

	@Override
	public int getLayoutId() {
		return R.layout.set_up;
	}

	@Override
	public void initControl() {
		
		log_off = (Button)findViewById(R.id.log_off);
		log_off.setOnClickListener(mOnClickListener);
		
		set_up_feedback_rela = (RelativeLayout) findViewById(R.id.set_up_feedback_rela);
		set_up_feedback_rela.setOnClickListener(mOnClickListener);
		
		RelativeLayout_mima_set_up = (RelativeLayout) findViewById(R.id.RelativeLayout_mima_set_up);
		RelativeLayout_mima_set_up.setOnClickListener(mOnClickListener);
		
		RelativeLayout_clean_set_up = (RelativeLayout) findViewById(R.id.RelativeLayout_clean_set_up);
		RelativeLayout_clean_set_up.setOnClickListener(mOnClickListener);
		
		
		sending_voice_btn = (CheckBox) findViewById(R.id.sending_voice_btn);
		sending_voice_btn.setOnClickListener(mOnClickListener);
        // Boolean.parseBoolean returns false for a missing rule or any value other than "true", so
        // the box starts unchecked until the rule is first saved.
        sending_voice_btn
        .setChecked(Boolean.parseBoolean(getGarlaliaApplication()
                .getRule("sending_voice")));
	}

	private void goPasswordModify() {
		startActivityForResult(new Intent(this, PasswordModificationActivity.class), 1001);
	}
	
	/**
	 * Runs after the click has already toggled the box, so isChecked gives the new state to store.
	 */
	protected void  SetVoice() {
		Rule rule = new Rule();
		rule.setRuleName("sending_voice");
		rule.setValue(Boolean.toString(sending_voice_btn.isChecked()));
		getGarlaliaApplication().setRule(rule);
	}
	
	//进入意见反馈
	public void goFeedbackActivity() {
		startActivityForResult(new Intent(this, FeedbackActivity.class), 1001);
	}

	public void finish() {
		super.finish();
	}

	public void set_up_go_myself(View view) {
		finish();
	};
	
	
	/** 
	 * 删除缓存和文件 
	 */  
	public void Clean()
	{
		// Each call also clears USER_FACE, because cleanCustomCache always does; the toast appears
		// before the folders are recreated.
		cleanCustomCache(Dict.FILE_PATH.USER_TMP);
		cleanCustomCache(Dict.FILE_PATH.USER_FACE);
		Toast.makeText(this, "删除成功！", Toast.LENGTH_LONG).show();
		recreateFolder(Dict.FILE_PATH.USER_TMP);
		recreateFolder(Dict.FILE_PATH.USER_FACE);
		recreateFolder(Dict.FILE_PATH.USER_CHAT);
		
	}
	/** 
	 * 按路径清除缓存文件 
	 *  
	 * @param filePath 
	 */
	public static void cleanCustomCache(String filePath) {  
	    // Every call empties filePath and also the USER_FACE folder, whatever filePath is.
	    deleteFilesByDirectory(new File(filePath));  
	    deleteFilesByDirectory(new File(Dict.FILE_PATH.USER_FACE));  
	}
	/** 
	 * 清除目录下的文件 
	 *  
	 * @param directory 
	 */
	private static void deleteFilesByDirectory(File directory) {  
	    // Missing paths and plain files are skipped. Only direct children are deleted, and
	    // File.delete leaves any non-empty subdirectory in place.
	    if (directory != null && directory.exists() && directory.isDirectory()) {  
	        for (File item : directory.listFiles()) {  
	            item.delete();  
	        }  
	    }  
	}
	private boolean recreateFolder(String strFolder)
    {
        boolean   flag;
        
        try  
        {  	          
           File   file   =   new   File(strFolder);           
           // File.delete removes a directory only when it is empty, so a folder that still holds
           // files survives and the method returns true without recreating it.
           if   (file.exists())    
           { file.delete(); }  
        
         if   (   !file.exists())   
         {   
            // mkdirs also creates missing parent folders; false here means the folder could not be
            // made.
            if   (file.mkdirs())  
            {  
                flag   =   true;   
            }  
            else  
                flag   =   false;           
         }   
         else  
         {   
             flag   =   true;   
         }  
           
        }  
        catch   (Exception   e)  
        {  
            // Any exception, such as a security error, makes the result false.
            flag   =   false;   
       }           
   
        return flag;  
    }  
	
}
