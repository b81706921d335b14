/*
 * Runs a one-to-one chat screen between the signed-in user and the friend whose id arrives as the
 * "id" intent extra. History is read from the local chat DAO in pages. Incoming messages arrive
 * over a WebSocket, are decrypted, shown and saved. Outgoing text is posted straight to
 * sendMsg.action, while images and voice clips are first sent to uploadFile.action and then
 * posted. A millisecond-timestamp key called indexPath ties each pending request in chatmap to its
 * on-screen entity in cms until the server echoes the key back. A selection mode lets the user
 * tick messages and turn them into a medical record or a health archive entry. initView must run
 * before initData, which creates the adapter that every later step uses.
 */
package com.garlalia.medical.patient.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.GarlaliaApp;
import com.garlalia.medical.patient.adapter.ChatMsgViewAdapter;
import com.garlalia.medical.patient.base.DeviceLayer;
import com.garlalia.medical.patient.base.DeviceLayerCallback;
import com.garlalia.medical.patient.base.DeviceLayerMediaRecordResult;
import com.garlalia.medical.patient.base.activity.DeviceLayerAudioDialog;
import com.garlalia.medical.patient.bean.ChatMsgEntity;
import com.garlalia.medical.patient.bean.SoundMeter;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserChat;
import com.garlalia.medical.patient.bean.UserFriend;
import com.garlalia.medical.patient.dao.UserChatDao;
import com.garlalia.medical.patient.dao.UserFriendDao;
import com.garlalia.medical.patient.net.Dict;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.net.NetAccess.NetCallBack;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.EDHandle;
import com.garlalia.medical.patient.utils.FaceRelativeLayout;
import com.garlalia.medical.patient.utils.FileUtils;
import com.garlalia.medical.patient.utils.SysUtils;
import com.de.tavendo.autobahn.WebSocketConnection;
import com.de.tavendo.autobahn.WebSocketConnectionHandler;
import com.de.tavendo.autobahn.WebSocketException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.tellabex.sweetalert.SweetAlertDialog;
import com.tellabex.utils.Tool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Header, input-bar and face buttons reach the activity's own onClick; attachment-panel and
 * selection-mode buttons go to the separate mOnClickListener instead.
 */
public class ChatMainActivity extends BaseActivity implements OnClickListener {
    /**
     * Loaded once in initControl from the "id" extra; it supplies the friend's name, head image,
     * user type and mobile.
     */
    private UserFriendDao userFriendDao;
    private UserFriend userFriend;

    /**
     * Paging state for local history: firstResult is the offset and maxResult the page size, both
     * changed by addRefreshData; result only carries RESULT_OK back to the caller in finish.
     */
    private int result = 0, firstResult = 0, maxResult = 18;

    /**
     * Created with the activity and set to null in onDestroy, which is why the heartbeat task
     * checks it for null before use.
     */
    private WebSocketConnection wsC = new WebSocketConnection();
    /**
     * Heartbeat timer; onOpen cancels any earlier one before scheduling a new one, so a reconnect
     * never leaves two timers running.
     */
    private Timer wsTimer;

    private UserChatDao userChatDao;

    private ChatMsgViewAdapter mAdapter;
    private FaceRelativeLayout faceView;
    private ImageButton chat_main_medical_archives;
    private ImageButton chat_main_medical_records, chat_main_remind;
    private User user;
    /**
     * Built once in initControl; the lastTime parameter is the clock value at the moment the
     * screen opened.
     */
    private StringBuffer wsUrl;
    /**
     * id is the friend's id from the intent; firstTime holds the chat time of the last row of the
     * first history page.
     */
    private String id, firstTime;
    private ImageButton btn_add, btn_face;
    private ImageButton takephoto, pickphoto, quickReply;
    private EditText mEditTextContent;
    private Button mBtnSend;
    private TextView mBtnRcd, chat_main_cancel, right_btn;
    private ImageView mBtnBack, chatting_mode_btn, sc_img1;
    private TextView friendName;
    private View rcChat_popup;
    private LinearLayout chat_line, chat_main_msg_layout, chat_main_dis_or_hidden, del_re,
            voice_rcd_hint_rcding, voice_rcd_hint_loading, voice_rcd_hint_tooshort, chat_voice_rcd_volumne_layout;
    private View view_gone_1, view_gone_2;
    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    private ImageView volume;
    private DeviceLayerAudioDialog dialog;
    private SoundMeter mSensor;
    private RelativeLayout rl_bottom;
    private long startVoiceT, endVoiceT;
    private String voiceName;
    /**
     * Backing list shared with the adapter: history pages are inserted at index 0 and new sent or
     * received messages are appended at the end.
     */
    private final List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
    private boolean isShort = false;
    /**
     * True while the hold-to-talk button is showing; onTouchEvent starts a recording only in this
     * mode.
     */
    private boolean btn_voice = false;
    /**
     * Press state for the voice gesture: 3 means pressed and waiting out the 500 ms delay, 2 means
     * the recording dialog is open, 1 means idle.
     */
    private int flag = 1;// 录音动画
    private final Handler mHandler = new Handler();
    /**
     * Maps the first 19 characters of a chat time to the raw content; a later row with the same
     * key and the same content length is treated as a duplicate.
     */
    private final Map<String, String> msgmap = new HashMap<String, String>();
    /**
     * Pending send requests keyed by indexPath; each value holds userId, friendId and a content
     * JSONObject until the network callbacks read it back.
     */
    private final Map<String, Map> chatmap = new HashMap<String, Map>();
    /**
     * Displayed entities keyed by indexPath, so a callback can switch the matching row's status
     * from "0" to "1" once the server accepts it.
     */
    private final Map<String, ChatMsgEntity> cms = new HashMap<String, ChatMsgEntity>();
    /**
     * Number of rows the last addRefreshData call put at the top, used to keep the view on the row
     * that was first before the load.
     */
    private int count = 0;
    private final String photoPath = null;
    /**
     * Delay in milliseconds between amplitude polls by mPollTask.
     */
    private static final int POLL_INTERVAL = 300;
    private static final int PICK_PHOTO_REQUEST_CODE = 2, QUICK_REPLY_REQUEST_CODE = 3,
            REMIND_REQUEST_CODE = 10;
    /**
     * Request code for a child screen whose RESULT_OK closes this chat too.
     */
    private static final int DEL_FRIEND = 1099;

    @Override
    public int getLayoutId() {
        return R.layout.chat_main;
    }

    /**
     * The order here matters: initView binds mListView and mEditTextContent, initData then builds
     * mAdapter around them, and only after that can the adapter fields, the scroll position and
     * the WebSocket callbacks that touch mAdapter be used.
     */
    @Override
    public void initControl() {
        // Keeps the soft keyboard closed when the screen opens; it appears only after the user
        // taps the input field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Registered here and unregistered in onDestroy; the two calls must stay paired or the
        // receiver leaks or unregistering throws.
        registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // The launching intent must carry extras with an "id" string; getExtras() returns null
        // when there are none, and this line would then throw.
        id = getIntent().getExtras().getString("id");
        faceView = (FaceRelativeLayout) findViewById(R.id.ll_facechoose);
        chat_main_dis_or_hidden = (LinearLayout) findViewById(R.id.chat_main_dis_or_hidden);
        chat_main_dis_or_hidden.setVisibility(View.GONE);
        chat_main_remind = (ImageButton) findViewById(R.id.chat_main_remind);
        chat_main_remind.setOnClickListener(this);
        chat_line = (LinearLayout) findViewById(R.id.chat_line);
        chat_main_medical_archives = (ImageButton) findViewById(R.id.chat_main_medical_archives);
        view_gone_1 = findViewById(R.id.view_gone_1);
        view_gone_2 = findViewById(R.id.view_gone_2);
        chat_main_msg_layout = (LinearLayout) findViewById(R.id.chat_main_msg_layout);
        userChatDao = new UserChatDao(this);
        userFriendDao = new UserFriendDao(this);
        // Later code reads userFriend without null checks, so a friend row for this id has to
        // exist locally.
        userFriend = userFriendDao.getUserFriendById(id);
        user = getGarlaliaApplication().getCurrentUser();
        // Query string is userId, mobile, friendId and lastTime, each value appended as it stands.
        wsUrl = new StringBuffer();
        wsUrl.append(NetAccess.CHAT_WS_URL);
        wsUrl.append("?userId=" + user.getUserId());
        wsUrl.append("&mobile=" + user.getMobile());
        wsUrl.append("&friendId=" + id);
        wsUrl.append("&lastTime=" + System.currentTimeMillis());
        try {
            // initView is declared to throw JSONException; it is logged here so the rest of setup
            // still runs.
            initView();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initData();
        wsStart();
        // The adapter only exists after initData, so the friend's type and mobile can only be
        // handed to it at this point.
        mAdapter.userType = userFriend.getUserType();
        mAdapter.Mobile = userFriend.getMobile();
        mAdapter.notifyDataSetChanged();
        // Needs chat_main_medical_records, which initView binds, so it must come after initView.
        visibile();
        mListView.setSelection(mListView.getCount() - 1);
        // When a recording finishes, this callback adds an outgoing voice row at once with status
        // "0" and then uploads the clip; uploadFileCallBack later renames the file and posts the
        // message.
        dialog = new DeviceLayerAudioDialog(this, new DeviceLayerCallback<DeviceLayerMediaRecordResult>() {

            @Override
            public void onSuccess(DeviceLayerMediaRecordResult result) {
                // The duration is shown as the number followed by a double quote, so a time of 5
                // shows as 5".
                long time = result.time;
                voiceName = result.name;
                final ChatMsgEntity entity = new ChatMsgEntity();
                entity.setDate(getDate());
                entity.setName(user.getRealName());
                // false marks a row as sent by this user and true as received; history rows with
                // ctype "0" and "1" map to these values.
                entity.setMsgType(false);
                entity.setTime(time + "\"");
                entity.setText(voiceName);
                entity.setLocVoicePath(Dict.FILE_PATH.USER_CHAT + voiceName);
                entity.setHead(user.getHead());
                entity.setStatus("0");
                mDataArrays.add(entity);
                mAdapter.notifyDataSetChanged();
                mListView.setSelection(mListView.getCount() - 1);
                // The current time in milliseconds serves as the correlation key; it goes to the
                // upload as a form field and is read back from the response's indexPath.
                final String indexPath = String.valueOf(System.currentTimeMillis());
                Map map = new HashMap();
                Map<String, String> parentm = new HashMap<String, String>();
                parentm.put("userId", user.getUserId());
                parentm.put("type", "2");
                parentm.put("indexPath", indexPath);
                // On the wire userId is the recipient (the friend) and friendId is the sender
                // (this user).
                map.put("userId", userFriend.getUserId());
                map.put("friendId", user.getUserId());
                JSONObject sendObj = new JSONObject();
                try {
                    sendObj.put("icon", user.getHead());
                    sendObj.put("time", SysUtils.coverDate(new Date(), "yyyy-MM-dd"));
                    sendObj.put("realName", user.getRealName());
                    sendObj.put("friendId", user.getUserId());
                    // Points at the local recording; after upload the file is renamed to the
                    // server's file name and this field is rewritten.
                    sendObj.put("voicePath", Dict.FILE_PATH.USER_CHAT + voiceName);
                    sendObj.put("voiceTime", time);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                map.put("content", sendObj);
                // Both maps must hold the key before the upload starts, because uploadFileCallBack
                // looks the request and the entity up by it.
                chatmap.put(indexPath, map);
                cms.put(indexPath, entity);
                NetAccess.uploadFile("uploadFile.action", Dict.FILE_PATH.USER_CHAT + voiceName, parentm,
                        uploadFileCallBack);
            }
        });
    }

    /**
     * User type "1" sees the extra action strip; every other type loses the records button and
     * gets the archives button instead, matching the branch in the right_btn handler.
     */
    private void visibile() {
        GarlaliaApp mGarlaliaApp = (GarlaliaApp) getApplication();
        User user = mGarlaliaApp.getCurrentUser();
        if (user.getUserType().equals("1")) {
            chat_line.setVisibility(View.VISIBLE);
        } else {
            chat_line.setVisibility(View.GONE);
            chat_main_medical_records.setVisibility(View.GONE);
            chat_main_medical_archives.setVisibility(View.VISIBLE);
        }
    }

    public void initView() throws JSONException {
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listview);
        // Pulling from the top is the only refresh gesture; it loads older history through
        // mOnRefreshListener.
        mPullToRefreshListView.setMode(Mode.PULL_FROM_START);
        mPullToRefreshListView.setOnRefreshListener(mOnRefreshListener);
        mListView = mPullToRefreshListView.getRefreshableView();
        mBtnSend = (Button) findViewById(R.id.chat_main_btn_send);
        mBtnRcd = (TextView) findViewById(R.id.btn_rcd);
        mBtnSend.setOnClickListener(this);
        mBtnBack = (ImageView) findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(this);
        chatting_mode_btn = (ImageView) findViewById(R.id.ivPopUp);
        chat_voice_rcd_volumne_layout = (LinearLayout) findViewById(R.id.chat_voice_rcd_volumne_layout);
        volume = (ImageView) findViewById(R.id.volume);
        rcChat_popup = findViewById(R.id.rcChat_popup);
        sc_img1 = (ImageView) findViewById(R.id.sc_img1);
        del_re = (LinearLayout) findViewById(R.id.del_re);
        voice_rcd_hint_rcding = (LinearLayout) findViewById(R.id.voice_rcd_hint_rcding);
        voice_rcd_hint_loading = (LinearLayout) findViewById(R.id.voice_rcd_hint_loading);
        voice_rcd_hint_tooshort = (LinearLayout) findViewById(R.id.voice_rcd_hint_tooshort);
        mSensor = new SoundMeter();
        btn_add = (ImageButton) findViewById(R.id.chat_main_btn_add);
        btn_add.setOnClickListener(this);
        mEditTextContent = (EditText) findViewById(R.id.chat_main_et_sendmessage);
        mEditTextContent.setOnClickListener(this);
        // Focusing the input field closes the attachment panel and the face panel so that they do
        // not sit under the keyboard.
        mEditTextContent.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    chat_main_dis_or_hidden.setVisibility(View.GONE);
                    faceView.setVisibility(View.GONE);
                }
            }
        });
        // Exactly one of the send button and the add button is visible: send when the field has
        // text, add when it is empty.
        mEditTextContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mEditTextContent.getText().length() > 0) {
                    mBtnSend.setVisibility(View.VISIBLE);
                    btn_add.setVisibility(View.GONE);
                } else {
                    mBtnSend.setVisibility(View.GONE);
                    btn_add.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Lets the face panel insert its symbols straight into the input field.
        faceView.setEt_sendmessage(mEditTextContent);
        friendName = (TextView) findViewById(R.id.chat_main_friendName);
        friendName.setText(userFriend.getRealName());
        btn_face = (ImageButton) findViewById(R.id.chat_main_btn_face);
        btn_face.setOnClickListener(this);
        // Switches between text input and hold-to-talk: going to text shows the keyboard and
        // closes the panels, going to voice hides the keyboard and the input row.
        chatting_mode_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btn_voice) {
                    mBtnRcd.setVisibility(View.GONE);
                    chat_main_msg_layout.setVisibility(View.VISIBLE);
                    btn_voice = false;
                    chatting_mode_btn.setImageResource(R.drawable.chatting_setmode_voice_btn_pressed);
                    btn_face.setImageResource(R.drawable.ib_face);
                    chat_main_dis_or_hidden.setVisibility(View.GONE);
                    faceView.setVisibility(View.GONE);
                    DeviceLayer.getInstance().showKeyboard(mEditTextContent);
                } else {
                    DeviceLayer.getInstance().hideKeyboard(mEditTextContent);
                    mBtnRcd.setVisibility(View.VISIBLE);
                    faceView.setVisibility(View.GONE);
                    chat_main_msg_layout.setVisibility(View.GONE);
                    chatting_mode_btn.setImageResource(R.drawable.btn_keyboard);
                    btn_voice = true;
                }
            }
        });
        // Returns false and leaves the touch unconsumed; recording is driven by onTouchEvent,
        // which compares the touch with this button's window position.
        mBtnRcd.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        takephoto = (ImageButton) findViewById(R.id.takephoto);
        takephoto.setOnClickListener(mOnClickListener);
        pickphoto = (ImageButton) findViewById(R.id.pickphoto);
        pickphoto.setOnClickListener(mOnClickListener);
        quickReply = (ImageButton) findViewById(R.id.quickReply);
        quickReply.setOnClickListener(mOnClickListener);
        chat_main_medical_records = (ImageButton) findViewById(R.id.chat_main_medical_records);
        chat_main_medical_records.setOnClickListener(mOnClickListener);
        chat_main_medical_archives = (ImageButton) findViewById(R.id.chat_main_medical_archives);
        chat_main_medical_archives.setOnClickListener(mOnClickListener);
        right_btn = (TextView) findViewById(R.id.right_btn);
        right_btn.setOnClickListener(mOnClickListener);
        chat_main_cancel = (TextView) findViewById(R.id.chat_main_cancel);
        chat_main_cancel.setOnClickListener(mOnClickListener);
        rl_bottom = (RelativeLayout) findViewById(R.id.rl_bottom);
    }

    /**
     * In selection mode the back arrow is hidden; onKeyDown treats a GONE back arrow as the sign
     * that selection mode is active.
     */
    protected void setRecordSelectable() {
        mBtnBack.setVisibility(View.GONE);
        chat_main_cancel.setVisibility(View.VISIBLE);
        right_btn.setVisibility(View.VISIBLE);
        faceView.setVisibility(View.GONE);
        rl_bottom.setVisibility(View.GONE);
        chat_main_dis_or_hidden.setVisibility(View.GONE);
        // Invalidating rather than only notifying makes the list rebuild its rows, so checkboxes
        // appear on the rows already on screen.
        mAdapter.showCheckBox(true);
        mAdapter.notifyDataSetInvalidated();
        view_gone_1.setVisibility(View.VISIBLE);
        view_gone_2.setVisibility(View.GONE);
    }

    protected void cancel() {
        mBtnBack.setVisibility(View.VISIBLE);
        chat_main_cancel.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the space of the header button reserved.
        right_btn.setVisibility(View.INVISIBLE);
        rl_bottom.setVisibility(View.VISIBLE);
        mAdapter.showCheckBox(false);
        mAdapter.notifyDataSetInvalidated();
        view_gone_1.setVisibility(View.GONE);
        view_gone_2.setVisibility(View.VISIBLE);
    }

    /**
     * Turns the ticked messages into a medical-record course entry. Rows with an image URL go into
     * the photo list and all other rows go into the text list.
     */
    protected void recoverRecord() {
        pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        List<ChatMsgEntity> records = new ArrayList<ChatMsgEntity>();
        List<String> contentList = new ArrayList<String>();
        List<String> photos = new ArrayList<String>();
        for (ChatMsgEntity record : mDataArrays) {
            // A non-zero selected value means the row's checkbox is ticked.
            if (record.getSelected() != 0) {
                if (record.getImgUrl() != null) {
                    photos.add(record.getImgUrl());
                } else {
                    contentList.add(record.getText());
                }
                records.add(record);
            }
        }
        // With nothing ticked an error dialog is shown and no request is made.
        if (records == null || records.size() < 1) {
            showErrorAlertDialog("选择内容为空");
        } else {
            String diagnosis = "";
            // A single text is used as it is. Otherwise the texts are numbered: texts a and b give
            // "1.a\n2.b" because the pre-increment makes i both the number and the check for a
            // following line. With only photos ticked the text list is empty and diagnosis stays
            // "".
            if (contentList.size() != 1) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < contentList.size();) {
                    sb.append(++i + "." + contentList.get(i - 1) + (i < contentList.size() ? "\n" : ""));
                }
                diagnosis = sb.toString();
            } else {
                diagnosis = contentList.get(0);
            }
            Map param = new HashMap();
            // The patient id is the screen's id when it is not blank, otherwise the friend
            // record's user id.
            if (SysUtils.IsNotBlank(id)) {
                param.put("userId", id);
            } else if (SysUtils.IsNotBlank(userFriend.getUserId())) {
                param.put("userId", userFriend.getUserId());
            }
            param.put("doctorId", user.getUserId());
            param.put("recordsId", "");
            // The course type is always sent as the fixed value 外科.
            param.put("courseType", "外科");
            param.put("diagnosis", diagnosis);
            if (photos.size() > 0) {
                param.put("photo", new JSONArray(photos));
            }
            pDialog.setTitleText("创建病历中... ...");
            pDialog.show();
            // The progress dialog cannot be dismissed by the user; only the success or failure
            // callback closes it, and both also leave selection mode.
            pDialog.setCancelable(false);
            NetAccess.post("saveTorecentRecordsCourse.action", param, new NetCallBack<Map>() {

                @Override
                public void onSuccess(Map map) {
                    pDialog.dismiss();
                    Toast.makeText(ChatMainActivity.this, "创建成功", Toast.LENGTH_SHORT).show();
                    cancel();
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    pDialog.dismiss();
                    cancel();
                    showErrorAlertDialog(msg);
                }
            });
        }
    }

    /**
     * Same collection as recoverRecord, but it posts a health-archive entry for the signed-in user
     * rather than a record for the friend.
     */
    private void createArchives() {
        pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        List<ChatMsgEntity> records = new ArrayList<ChatMsgEntity>();
        List<String> contentList = new ArrayList<String>();
        List<String> photos = new ArrayList<String>();
        for (ChatMsgEntity record : mDataArrays) {
            if (record.getSelected() != 0) {
                if (record.getImgUrl() != null) {
                    photos.add(record.getImgUrl());
                } else {
                    // Each text already ends in a newline here, so texts a and b become
                    // "1.a\n\n2.b\n", and a single text a becomes "a\n".
                    contentList.add(record.getText() + "\n");
                }
                records.add(record);
            }
        }
        if (records.isEmpty()) {
            showErrorAlertDialog("选择内容为空");
        } else {
            String diagnosis = "";
            if (contentList.size() != 1) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < contentList.size();) {
                    sb.append(++i + "." + contentList.get(i - 1) + (i < contentList.size() ? "\n" : ""));
                }
                diagnosis = sb.toString();
            } else {
                diagnosis = contentList.get(0);
            }
            Map param = new HashMap();
            // The archive belongs to the current user's own id, not the friend's.
            param.put("userId", user.getUserId());
            param.put("content", diagnosis.toString());
            if (photos.size() > 0) {
                param.put("photo", new JSONArray(photos));
            }
            pDialog.setTitleText("创建病历中... ...");
            pDialog.show();
            pDialog.setCancelable(false);
            NetAccess.post("saveUserHealthRecords.action", param, new NetCallBack<Map>() {

                @Override
                public void onSuccess(Map map) {
                    pDialog.dismiss();
                    Toast.makeText(ChatMainActivity.this, "创建成功", Toast.LENGTH_LONG).show();
                    cancel();
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    pDialog.dismiss();
                    cancel();
                    showErrorAlertDialog(msg);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed child screens are ignored for every request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case DEL_FRIEND:
                    finish();
                    break;
                case PICK_PHOTO_REQUEST_CODE:
                    // The picked content URI is resolved to a file path through the DATA column
                    // and converted to a JPG before it is sent.
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    Cursor cursor = ChatMainActivity.this.getContentResolver().query(selectedImage, filePathColumn,
                            null, null, null);
                    cursor.moveToFirst();
                    final int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    try {
                        picturePath = BitmapHelper.toJpg(this, picturePath);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If conversion fails nothing is sent.
                        break;
                    }
                    cursor.close();
                    // A blank path after conversion also sends nothing.
                    if (SysUtils.IsNotBlank(picturePath)) {
                        sendPic(picturePath);
                    }
                    break;
                // A quick reply only fills the input field; the user still has to press send.
                case QUICK_REPLY_REQUEST_CODE:
                    if (data != null) {
                        Bundle mBundle = data.getExtras();
                        if (mBundle != null) {
                            String reply = mBundle.getString("QUICKREPLY");
                            if (!StringUtils.isEmpty(reply)) {
                                mEditTextContent.setText(reply);
                            }
                        }
                    }
                    break;
                // DateContent must start with a ten-character yyyy-MM-dd date followed by the
                // reminder text. Characters 5 to 10 become MM月dd, the whole date prefix is removed
                // from the rest, and the result becomes "您好！MM月dd日别忘了：" plus the remaining text,
                // which is sent at once. A value shorter than ten characters makes substring
                // throw.
                case REMIND_REQUEST_CODE:
                    Bundle bl = data.getExtras();
                    String DataContent = bl.getString("DateContent");
                    String datas = DataContent.substring(5, 10).replace("-", "月");
                    String date = DataContent.substring(0, 10);
                    String content = DataContent.replace(date, "");
                    mEditTextContent.setText("您好！" + datas + "日别忘了：" + content);
                    send();
                    break;
            }
        }
    }

    /**
     * Loads the next older page from the DAO and inserts each row at index 0. Walking the list
     * forward while inserting at the front puts the DAO's last row on top, the same order initData
     * produces.
     */
    public void addRefreshData() {
        count = 0;
        List<UserChat> list = userChatDao.getUserChatByFriendId(user.getUserId(), id, firstResult + maxResult,
                maxResult + maxResult);
        if (list != null && list.size() > 0) {
            firstResult = firstResult + maxResult;
            maxResult = maxResult + maxResult;
            for (int i = 0; i < list.size(); i++) {
                try {
                    UserChat uc = list.get(i);
                    // Unlike initData this path records the content for duplicate checks but does
                    // not skip rows already seen.
                    msgmap.put(uc.getChatTime().substring(0, 19), uc.getContent());
                    ChatMsgEntity entity = new ChatMsgEntity();
                    JSONObject jos = new JSONObject(uc.getContent());
                    entity.setDate(uc.getChatTime());
                    // ctype "0" is a row this user sent and gets the user's own name and head; "1"
                    // is a received row, named from the stored JSON and shown with the friend's
                    // head.
                    if (uc.getCtype().equals("0")) {
                        entity.setName(user.getRealName());
                        entity.setMsgType(false);
                        entity.setHead(user.getHead());
                    } else if (uc.getCtype().equals("1")) {
                        entity.setName(jos.getString("realName"));
                        entity.setMsgType(true);
                        entity.setHead(userFriend.getHead());
                    }
                    // The content kind is chosen by key: txt, then imageUrl, then voiceUrl; a row
                    // with none of them shows empty text.
                    if (jos.has("txt")) {
                        entity.setText(jos.getString("txt"));
                    } else if (jos.has("imageUrl")) {
                        entity.setText(jos.getString("imageUrl").trim());
                        entity.setImgUrl(jos.getString("imageUrl").trim());
                        if (jos.has("imagePath") && SysUtils.IsNotBlank(jos.getString("imagePath"))) {
                            entity.setLocImgUrl(jos.getString("imagePath").trim());
                        }
                    } else if (jos.has("voiceUrl")) {
                        try {
                            entity.setText(jos.getString("voiceUrl"));
                            entity.setLocVoicePath(jos.optString("voicePath"));
                            entity.setTime(jos.getString("voiceTime"));
                            String strFile = entity.getText();
                            // The local copy of a voice clip is named after the last path segment
                            // of its URL and stored in the chat folder; the download is started
                            // only when that file is missing, and its result is ignored.
                            strFile = strFile.substring(strFile.lastIndexOf("/") + 1, strFile.length());
                            if (!FileUtils.fileIsExists(Dict.FILE_PATH.USER_CHAT + strFile)) {
                                NetAccess.download(jos.getString("voiceUrl"), Dict.FILE_PATH.USER_CHAT + strFile,
                                        new RequestCallBack<File>() {

                                            @Override
                                            public void onSuccess(ResponseInfo<File> responseInfo) {
                                            }

                                            @Override
                                            public void onFailure(HttpException error, String msg) {
                                            }
                                        });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A voice row whose fields cannot be read is dropped and not counted.
                            continue;
                        }
                    } else {
                        entity.setText("");
                    }
                    mDataArrays.add(0, entity);
                    // count grows only for rows actually inserted; a row that throws in the outer
                    // catches is skipped without being counted.
                    count++;
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mAdapter.notifyDataSetChanged();
        } else {
            Toast.makeText(getApplicationContext(), "本地已没有更多的聊天记录！", Toast.LENGTH_SHORT).show();
            mPullToRefreshListView.setMode(Mode.DISABLED);
        }
    }

    /**
     * Fills mDataArrays with the newest local page and marks that friend's stored messages as
     * read.
     */
    public void initData() {
        try {
            List<UserChat> list = userChatDao.getUserChatByFriendId(user.getUserId(), id, firstResult, maxResult);
            mDataArrays.clear();
            if (list != null && list.size() > 0) {
                // The DAO list's last row is the one stored in firstTime and the first one
                // appended; rows are walked from last to first so the top of the screen matches
                // addRefreshData.
                firstTime = list.get(list.size() - 1).getChatTime();
                for (int i = list.size() - 1; i >= 0; i--) {
                    UserChat uc = list.get(i);
                    // A row is skipped when a row with the same first 19 characters of chat time
                    // and content of the same length was already seen; any difference in length
                    // lets it through.
                    if (SysUtils.IsNotBlank(uc.getChatTime())
                            && msgmap.get(uc.getChatTime().substring(0, 19)) != null
                            && uc.getContent().length() == msgmap.get(uc.getChatTime().substring(0, 19)).length()) {
                        continue;
                    }
                    msgmap.put(uc.getChatTime().substring(0, 19), uc.getContent());
                    ChatMsgEntity entity = new ChatMsgEntity();
                    JSONObject jos = new JSONObject(uc.getContent());
                    entity.setDate(uc.getChatTime());
                    if (uc.getCtype().equals("0")) {
                        entity.setName(user.getRealName());
                        entity.setMsgType(false);
                        entity.setHead(user.getHead());
                    } else if (uc.getCtype().equals("1")) {
                        entity.setName(jos.getString("realName"));
                        entity.setMsgType(true);
                        entity.setHead(userFriend.getHead());
                    }
                    if (jos.has("txt")) {
                        entity.setText(jos.getString("txt"));
                    } else if (jos.has("imageUrl")) {
                        entity.setText(jos.getString("imageUrl").trim());
                        entity.setImgUrl(jos.getString("imageUrl").trim());
                        if (jos.has("imagePath") && SysUtils.IsNotBlank(jos.getString("imagePath"))) {
                            entity.setLocImgUrl(jos.getString("imagePath").trim());
                        }
                    } else if (jos.has("voiceUrl")) {
                        try {
                            entity.setText(jos.getString("voiceUrl"));
                            entity.setLocVoicePath(jos.optString("voicePath"));
                            entity.setTime(jos.getString("voiceTime"));
                            String strFile = entity.getText();
                            strFile = strFile.substring(strFile.lastIndexOf("/") + 1, strFile.length());
                            if (!FileUtils.fileIsExists(Dict.FILE_PATH.USER_CHAT + strFile)) {
                                NetAccess.download(jos.getString("voiceUrl"), Dict.FILE_PATH.USER_CHAT + strFile,
                                        new RequestCallBack<File>() {

                                            @Override
                                            public void onSuccess(ResponseInfo<File> responseInfo) {
                                            }

                                            @Override
                                            public void onFailure(HttpException error, String msg) {
                                            }
                                        });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            continue;
                        }
                    } else {
                        entity.setText("");
                    }
                    mDataArrays.add(entity);
                }
            }
            // After the page is built, all stored chats with this friend are set to status "1"
            // (read).
            userChatDao.uptStatusByUserId(user.getUserId(), id, "1");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The adapter is created outside the try, so it exists even if the history load throws and
        // later calls to mAdapter do not fail.
        mAdapter = new ChatMsgViewAdapter(this, mDataArrays);
        mAdapter.mEditTextContent = mEditTextContent;
        mListView.setAdapter(mAdapter);
    }

    private final OnRefreshListener<ListView> mOnRefreshListener = new OnRefreshListener<ListView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            // The one-second pause runs on a worker thread; the load itself is posted back through
            // mHandler, which was created with the activity on the UI thread, because it touches
            // views and the adapter.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            addRefreshData();
                            mPullToRefreshListView.onRefreshComplete();
                            // After count rows are put on top, the row that was first is now at
                            // index count, so selecting it keeps the view where the user was.
                            mListView.setSelection(count);
                        }
                    });
                }
            }).start();
        }
    };

    private final OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.chat_main_cancel:
                    cancel();
                    break;
                // User type "1" turns the selection into a medical record, every other type into
                // an archive entry; this matches which button visibile shows.
                case R.id.right_btn:
                    GarlaliaApp mGarlaliaApp = (GarlaliaApp) getApplication();
                    User user = mGarlaliaApp.getCurrentUser();
                    if (user.getUserType().equals("1")) {
                        recoverRecord();
                    } else {
                        createArchives();
                    }
                    break;
                case R.id.takephoto:
                    // Taking a photo needs a network connection, since the photo is uploaded
                    // straight away; a captured file is sent only if it exists.
                    if (Tool.isNetworkAvailable(ChatMainActivity.this)) {
                        DeviceLayer.getInstance().camera(new DeviceLayerCallback<String>() {

                            @Override
                            public void onSuccess(String result) {
                                if (FileUtils.fileIsExists(result)) {
                                    sendPic(result);
                                }
                            }

                            @Override
                            public void onFail(String result) {
                            }
                        });
                    } else {
                        Toast.makeText(ChatMainActivity.this, "目前没有网络，请稍后重试！", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.pickphoto: // 选择图片
                    if (Tool.isNetworkAvailable(ChatMainActivity.this)) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            startActivityForResult(intent, PICK_PHOTO_REQUEST_CODE);
                        } catch (ActivityNotFoundException anfe) {

                        }
                    } else {
                        Toast.makeText(ChatMainActivity.this, "目前没有网络，请稍后重试！", Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Both the records and the archives buttons only enter selection mode; the action
                // is chosen later by right_btn from the user type.
                case R.id.chat_main_medical_records:// 选择病历
                    setRecordSelectable();
                    break;
                case R.id.chat_main_medical_archives:// 选择档案
                    setRecordSelectable();
                    break;
                case R.id.quickReply:// 快速回复
                    Intent intent = new Intent(ChatMainActivity.this, QuickReplyActivity.class);
                    startActivityForResult(intent, QUICK_REPLY_REQUEST_CODE);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Shared by recoverRecord and createArchives; each call replaces it with a new progress
     * dialog.
     */
    private SweetAlertDialog pDialog = null;
    /**
     * Final step of every send. The response must echo indexPath and carry the server date; the
     * pending request is turned into a UserChat with ctype "0" and status "1", its content is
     * stored as the JSON text of the content object, the row is saved, and the on-screen entity is
     * marked sent.
     */
    private final NetCallBack<Map> mRequestCallBack = new NetCallBack<Map>() {
        @Override
        public void onSuccess(Map map) {
            try {
                if (SysUtils.IsNotBlank(map.get("indexPath"))) {
                    String indexPath = map.get("indexPath").toString();
                    String chatTime = map.get("date").toString();
                    Map chat = chatmap.get(indexPath);
                    // The JSONObject wraps the pending map, so getString("content") returns the
                    // content object's JSON text.
                    JSONObject jos = new JSONObject(chat);
                    UserChat uc = new UserChat();
                    uc.setChatTime(chatTime);
                    uc.setUserId(user.getUserId());
                    uc.setFriendId(userFriend.getUserId());
                    uc.setCtype("0");
                    uc.setStatus("1");
                    uc.setContent(jos.getString("content"));
                    uc.setRealName(jos.getJSONObject("content").getString("realName"));
                    userChatDao.saveUserChat(uc);
                    cms.get(indexPath).setStatus("1");
                }
                // The list is refreshed even when the response has no indexPath.
                mAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            // On failure the entity stays at status "0" and nothing is saved locally.
            showErrorAlertDialog("发送失败，请稍候再试");
        }
    };

    /**
     * Middle step for images and voice. The response must carry indexPath and imgURL; the file
     * kind is chosen from the URL, the content is completed, and the message is posted to
     * sendMsg.action, which ends in mRequestCallBack.
     */
    private final NetCallBack<Map> uploadFileCallBack = new NetCallBack<Map>() {
        @Override
        public void onSuccess(Map map) {
            try {
                if (SysUtils.IsNotBlank(map.get("indexPath"))) {
                    String indexPath = map.get("indexPath").toString().trim();
                    String httpFile = map.get("imgURL").toString();
                    ChatMsgEntity entity = cms.get(indexPath);
                    Map chat = chatmap.get(indexPath);
                    JSONObject jos = (JSONObject) chat.get("content");
                    // strFile is the last path segment of the server URL, for example "x.aac" from
                    // a URL ending "/x.aac".
                    String strFile = httpFile.substring(httpFile.lastIndexOf("/") + 1, httpFile.length());
                    // A URL ending in .aac is a voice clip: the local recording is renamed to the
                    // server's file name so later history loads find it without downloading.
                    if (httpFile.endsWith(".aac")) {
                        SysUtils.rename(jos.getString("voicePath"), Dict.FILE_PATH.USER_CHAT + strFile);
                        jos.put("voiceUrl", httpFile);
                        jos.put("voicePath", Dict.FILE_PATH.USER_CHAT + strFile);
                    } else if (BitmapHelper.isImagePath(httpFile)) {
                        jos.put("imageUrl", httpFile);
                        entity.setImgUrl(httpFile);
                    }
                    entity.setText(strFile);
                    jos.put("mobile", user.getMobile());
                    chat.put("content", jos);
                    // indexPath is added to the posted map so the sendMsg response can echo it
                    // back.
                    chat.put("indexPath", indexPath);
                    NetAccess.post("sendMsg.action", chat, mRequestCallBack);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            // The dialog is shown through tmpHandler, which was created with the activity, so it
            // is posted to the activity's thread.
            tmpHandler.post(new Runnable() {
                public void run() {
                    showErrorAlertDialog("上传失败，请稍候再试");
                }
            });
        }
    };
    Handler tmpHandler = new Handler();

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.chat_main_btn_add:
                // Opening the attachment panel hides the keyboard and stops the input field taking
                // focus on touch until it is tapped again.
                DeviceLayer.getInstance().hideKeyboard(mEditTextContent);
                chat_main_dis_or_hidden.setVisibility(View.VISIBLE);
                faceView.setVisibility(View.GONE);
                mEditTextContent.setFocusableInTouchMode(false);
                btn_face.setImageResource(R.drawable.ib_face);
                break;
            case R.id.chat_main_btn_send:
                send();
                break;
            // Toggles the face panel: closing it brings the keyboard back and restores the face
            // icon; opening it hides the keyboard and shows the highlighted icon.
            case R.id.chat_main_btn_face:
                DeviceLayer.getInstance().hideKeyboard(mEditTextContent);
                chat_main_dis_or_hidden.setVisibility(View.GONE);
                if (faceView.getVisibility() == View.VISIBLE) {
                    faceView.setVisibility(View.GONE);
                    btn_face.setImageResource(R.drawable.ib_face);
                    DeviceLayer.getInstance().showKeyboard(mEditTextContent);
                } else {
                    DeviceLayer.getInstance().hideKeyboard(mEditTextContent);
                    btn_face.setImageResource(R.drawable.ib_face_blue);
                    faceView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.chat_main_et_sendmessage:
                chat_main_dis_or_hidden.setVisibility(View.GONE);
                faceView.setVisibility(View.GONE);
                // Tapping the field makes it focusable in touch mode again, undoing the add-button
                // handler.
                mEditTextContent.setFocusableInTouchMode(true);
                break;
            case R.id.chat_main_remind:
                Intent intent = new Intent(this, CalendarActivity.class);
                intent.putExtra("id", id);
                // The chosen reminder returns in onActivityResult under REMIND_REQUEST_CODE.
                startActivityForResult(intent, REMIND_REQUEST_CODE);
                break;
        }
    }

    /**
     * Adds an outgoing image row pointing at the local file with status "0", registers it under a
     * new indexPath, and uploads the file; the chain goes on in uploadFileCallBack.
     */
    private void sendPic(final String filePath) {
        final ChatMsgEntity entity = new ChatMsgEntity();
        entity.setDate(getDate());
        entity.setName(user.getRealName());
        entity.setMsgType(false);
        entity.setText(filePath);
        entity.setHead(user.getHead());
        entity.setLocImgUrl(filePath);
        entity.setStatus("0");
        mDataArrays.add(entity);
        mAdapter.notifyDataSetChanged();
        mEditTextContent.setText("");
        mListView.setSelection(mListView.getCount() - 1);
        try {
            // The millisecond timestamp is the key that uploadFileCallBack and mRequestCallBack
            // use to find this request and row.
            String indexPath = String.valueOf(System.currentTimeMillis());
            Map map = new HashMap();
            Map<String, String> parentm = new HashMap<String, String>();
            parentm.put("userId", user.getUserId());
            parentm.put("type", "2");
            parentm.put("indexPath", indexPath);
            map.put("userId", userFriend.getUserId());
            map.put("friendId", user.getUserId());
            JSONObject sendObj = new JSONObject();
            try {
                sendObj.put("icon", user.getHead());
                sendObj.put("time", SysUtils.coverDate(new Date(), "yyyy-MM-dd"));
                sendObj.put("realName", user.getRealName());
                sendObj.put("friendId", user.getUserId());
                sendObj.put("imagePath", filePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            map.put("content", sendObj);
            chatmap.put(indexPath, map);
            cms.put(indexPath, entity);
            NetAccess.uploadFile("uploadFile.action", filePath, parentm, uploadFileCallBack);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends typed text. Nothing happens for an empty field, and without a network only a toast is
     * shown, with the text left in the field.
     */
    private void send() {
        final String contString = mEditTextContent.getText().toString();
        if (Tool.isNetworkAvailable(ChatMainActivity.this)) {
            if (contString.length() > 0) {
                final ChatMsgEntity entity = new ChatMsgEntity();
                entity.setDate(getDate());
                entity.setName(user.getRealName());
                entity.setMsgType(false);
                entity.setText(contString);
                entity.setHead(user.getHead());
                entity.setStatus("0");
                mDataArrays.add(entity);
                // The entity is also stored under its minute-precision display date; the callbacks
                // only look it up under indexPath.
                cms.put(entity.getDate(), entity);
                mAdapter.notifyDataSetChanged();
                mEditTextContent.setText("");
                mListView.setSelection(mListView.getCount() - 1);
                try {
                    Map map = new HashMap();
                    map.put("userId", userFriend.getUserId());
                    map.put("friendId", user.getUserId());
                    String indexPath = String.valueOf(System.currentTimeMillis());
                    // Text needs no upload, so indexPath goes straight into the posted map for the
                    // server to echo.
                    map.put("indexPath", indexPath);
                    JSONObject sendObj = new JSONObject();
                    sendObj.put("icon", user.getHead());
                    sendObj.put("time", SysUtils.coverDate(new Date(), "yyyy-MM-dd"));
                    sendObj.put("realName", user.getRealName());
                    sendObj.put("friendId", user.getUserId());
                    sendObj.put("txt", contString);
                    sendObj.put("mobile", user.getMobile());
                    map.put("content", sendObj);
                    chatmap.put(indexPath, map);
                    cms.put(indexPath, entity);
                    NetAccess.post("sendMsg.action", map, mRequestCallBack);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Toast.makeText(ChatMainActivity.this, "目前没有网络，请稍后重试！", Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("SimpleDateFormat")
    private String getDate() {
        // Minute precision, the format used for the date shown on locally created rows.
        return SysUtils.coverDate(new Date(), "yyyy-MM-dd HH:mm");
    }

    private String getMonthDay() {
        Calendar c = Calendar.getInstance();
        String month = String.valueOf(c.get(Calendar.MONTH));
        String day = String.valueOf(c.get(Calendar.DATE) + 1);
        StringBuffer sbBuffer = new StringBuffer();
        sbBuffer.append(month + "-" + day);
        return sbBuffer.toString();
    }

    /**
     * Drives hold-to-talk from raw touches. A press in voice mode at or below the top of the
     * record button, between its left and right edges, starts a 500 ms wait; if the press is still
     * held (flag still 3) the recording dialog opens and flag becomes 2. Moving above the button
     * cancels an open dialog, and lifting the finger at or below it completes the recording. A tap
     * shorter than 500 ms resets flag to 1 on release, so the delayed task does nothing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 获取位置
        int[] location = new int[2];
        mBtnRcd.getLocationInWindow(location);
        int btn_rc_Y = location[1];
        int btn_rc_X = location[0];
        if (event.getAction() == MotionEvent.ACTION_DOWN && btn_voice && event.getY() >= btn_rc_Y
                && event.getX() >= btn_rc_X && event.getX() <= btn_rc_X + mBtnRcd.getWidth()) {
            flag = 3;
            if (Tool.isNetworkAvailable(ChatMainActivity.this)) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (flag == 3) {
                            flag = 2;
                            dialog.show(getFragmentManager(), "DeviceLayerAudioDialog");
                        }
                    }

                }, 500);
            } else {
                Toast.makeText(ChatMainActivity.this, "目前没有网络，请稍后重试！", Toast.LENGTH_SHORT).show();
            }
        } else if (event.getY() < btn_rc_Y) {
            if (flag == 2) {
                flag = 1;// 更改状态，以便隐藏布局
                dialog.cancel();
            }
            flag = 1;
        } else {
            // Below the button only a release matters; moves there keep the current state.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (flag == 2) {
                    flag = 1;// 更改状态，以便隐藏布局
                    dialog.ok();
                }
                flag = 1;
            }
        }
        // Every touch is reported as handled.
        return true;
    }

    /**
     * mPollTask reschedules itself every POLL_INTERVAL ms until stop removes it.
     */
    private void start(String name) {
        mSensor.start(name);
        // 维护固定时间更新录音动画
        mHandler.postDelayed(mPollTask, POLL_INTERVAL);
    }

    @SuppressWarnings("unused")
    private void stop() {
        // Both pending tasks are removed before the meter stops, so no poll reads a stopped meter.
        mHandler.removeCallbacks(mSleepTask);
        mHandler.removeCallbacks(mPollTask);
        mSensor.stop();
        volume.setImageResource(R.drawable.mic_normal_1);
    }

    private final Runnable mSleepTask = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };
    /**
     * Polls the meter's amplitude, updates the icon and schedules itself again.
     */
    private final Runnable mPollTask = new Runnable() {
        @Override
        public void run() {
            // 传递一个音量的幅度的数值
            final double amp = mSensor.getAmplitude();
            updateDisplay(amp);
            mHandler.postDelayed(mPollTask, POLL_INTERVAL);
        }
    };

    /**
     * UI反应的音量大小
     */
    private void updateDisplay(double signalEMA) {
        // The amplitude is truncated to an integer and each pair of values picks one of eight
        // icons; for example 5.7 becomes 5 and shows icon 3, while 14 or more, or a negative
        // value, shows icon 8.
        switch ((int) signalEMA) {
            case 0:
            case 1:
                volume.setImageResource(R.drawable.mic_normal_1);
                break;
            case 2:
            case 3:
                volume.setImageResource(R.drawable.mic_normal_2);
                break;

            case 4:
            case 5:
                volume.setImageResource(R.drawable.mic_normal_3);
                break;
            case 6:
            case 7:
                volume.setImageResource(R.drawable.mic_normal_4);
                break;
            case 8:
            case 9:
                volume.setImageResource(R.drawable.mic_normal_5);
                break;
            case 10:
            case 11:
                volume.setImageResource(R.drawable.mic_normal_6);
                break;
            case 12:
            case 13:
                volume.setImageResource(R.drawable.mic_normal_7);
                break;
            default:
                volume.setImageResource(R.drawable.mic_normal_8);
                break;
        }
    }

    /**
     * Every way out (back arrow, back key, a deleted friend) ends here: the keyboard is hidden,
     * playback stops and the caller always gets RESULT_OK.
     */
    @Override
    public void finish() {
        DeviceLayer.getInstance().hideKeyboard(mEditTextContent);
        mAdapter.stopPlay();
        result = RESULT_OK;
        setResult(result);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        finish();

    }

    /**
     * Closes the socket and clears wsC; the heartbeat checks for null and cancels itself once the
     * activity is finishing, so no reconnect follows.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (wsC.isConnected()) {
            wsC.disconnect();
        }
        wsC = null;
        mAdapter.releaseMediaPlayer();
        mSensor.release();
        // Pairs with the registerReceiver call in initControl.
        unregisterReceiver(mHomeKeyEventReceiver);
    }

    /**
     * Listens for system-dialog closes and, when the reason is the home key, hides the soft
     * keyboard from this window; the recent-apps reason is ignored.
     */
    private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";
        String SYSTEM_HOME_KEY_LONG = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
                    View view = getWindow().peekDecorView();
                    if (view != null) {
                        InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                } else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
                }
            }
        }
    };

    /**
     * Opens the WebSocket. Incoming text frames are decrypted, parsed as a JSON array and passed
     * to addChatMSG. onClose only logs, so reconnection happens only through the heartbeat.
     */
    private void wsStart() {
        try {
            wsC.connect(wsUrl.toString(), new WebSocketConnectionHandler() {
                @Override
                public void onOpen() {
                    Log.e("WebSocket", "open");
                    // 每次连接只留一个心跳定时器
                    if (wsTimer != null) wsTimer.cancel();
                    wsTimer = new Timer();
                    // The first beat comes 20 s after opening and then every 20 s: an empty text
                    // frame while connected, otherwise a reconnect unless the activity is
                    // finishing, in which case the timer stops.
                    wsTimer.schedule(new TimerTask() {
                        public void run() {
                            try {
                                // 发送空的心跳包给服务器,判断接下来的操作...
                                Log.e("xintiao", "准备发送心跳包");
                                if (wsC != null && wsC.isConnected()) {
                                    Log.e("xintiao", "发送心跳包");
                                    wsC.sendTextMessage("");
                                } else {
                                    if (!isFinishing()) {
                                        wsStart();
                                    } else {
                                        Log.e("xintiao", "关闭");
                                        this.cancel();
                                        return;
                                    }
                                }
                            } catch (Exception e) {
                                // Any error in a beat stops this timer for good; a new one is only
                                // created on the next successful open.
                                this.cancel();
                            }
                        }
                    }, 20 * 1000, 20 * 1000);
                }

                @Override
                public void onTextMessage(String payload) {
                    try {
                        JSONArray jay = new JSONArray(EDHandle.decrypt(payload));
                        Log.e("WebSocket", jay.toString());
                        addChatMSG(jay);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onClose(int code, String reason) {
                    Log.e("WebSocket", "onClose");
                }
            });
        } catch (WebSocketException e) {
            e.printStackTrace();
        }
    };

    /**
     * Handles a batch of received messages. The array is walked from last to first, each element
     * becomes an incoming row plus a UserChat with ctype "1" and status "1", duplicates are
     * skipped, and all accepted rows are saved in one call before the list scrolls to the end.
     */
    private void addChatMSG(JSONArray jay) {
        try {
            List<UserChat> list = new ArrayList<UserChat>();
            for (int i = jay.length() - 1; i >= 0; i--) {
                try {
                    JSONObject jos = jay.getJSONObject(i);
                    ChatMsgEntity entity = new ChatMsgEntity();
                    // Only the first 19 characters of the server date are shown, the same length
                    // used as the duplicate key.
                    entity.setDate(jos.getString("date").substring(0, 19));
                    entity.setName(jos.getString("realName"));
                    entity.setMsgType(true);
                    if (jos.has("txt")) {
                        entity.setText(jos.getString("txt"));
                    } else if (jos.has("voiceUrl")) {
                        entity.setText(jos.getString("voiceUrl"));
                        entity.setLocVoicePath(jos.optString("voicePath"));
                        entity.setTime(jos.getString("voiceTime"));
                        String strFile = entity.getText();
                        strFile = strFile.substring(strFile.lastIndexOf("/") + 1, strFile.length());
                        // The clip is fetched only when the sender's voicePath does not exist on
                        // this device, and it is saved under the URL's last path segment.
                        if (!FileUtils.isFileExist(entity.getLocVoicePath())) {
                            downFile(entity.getText(), Dict.FILE_PATH.USER_CHAT + strFile);
                        }
                    } else if (jos.has("imageUrl")) {
                        entity.setText(jos.getString("imageUrl"));
                        entity.setImgUrl(jos.getString("imageUrl"));
                        entity.setLocImgUrl(jos.optString("imagePath"));
                        entity.setTime("");
                    }
                    entity.setHead(jos.optString("icon"));
                    // The stored content is the whole received object, so history loads later find
                    // txt, imageUrl or voiceUrl in it.
                    UserChat uc = new UserChat(jos);
                    uc.setUserId(user.getUserId());
                    uc.setCtype("1");
                    uc.setStatus("1");
                    uc.setFriendId(id);
                    uc.setContent(jos.toString());
                    if (jos.has("date") && !jos.getString("date").equals("")) {
                        uc.setChatTime(jos.getString("date"));
                    }
                    // Same duplicate rule as initData: a known time key with content of equal
                    // length is neither shown nor saved.
                    if (SysUtils.IsNotBlank(uc.getChatTime())
                            && msgmap.get(uc.getChatTime().substring(0, 19)) != null
                            && uc.getContent().length() == msgmap.get(uc.getChatTime().substring(0, 19)).length()) {
                        continue;
                    }
                    mDataArrays.add(entity);
                    list.add(uc);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            userChatDao.saveUserChat(list);
        } catch (Exception e) {
            e.printStackTrace();

        }
        // Runs even if saving failed, so accepted rows are shown anyway.
        mAdapter.notifyDataSetChanged();
        mListView.setSelection(mListView.getCount() - 1);
    }

    /**
     * Starts a download only when the target file is missing; both callbacks are empty, so
     * playback depends on the file being present later.
     */
    private void downFile(String httpurl, String filePath) {
        if (!FileUtils.fileIsExists(filePath)) {
            NetAccess.download(httpurl, filePath, new RequestCallBack<File>() {

                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // A hidden back arrow means selection mode is active, so back leaves selection mode
        // instead of closing the chat; the key is always consumed.
        if (mBtnBack.getVisibility() == View.GONE) {
            cancel();
        } else {
            finish();
        }
        return true;
    }
}
