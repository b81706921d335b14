/*
 * Shows a user's profile from a JSON string passed in the launch intent's "JSON" extra. It fills
 * name, age, sex icon, avatar, mobile and city, and shows the add-friend, send-message and
 * delete-friend controls according to the "isFriend" flag. Deleting asks for confirmation, posts
 * the friend id, and on success reloads the friend list, returns RESULT_OK and closes. The id
 * field, set while parsing, is shared by the delete request and by viewClick, which opens the chat
 * or add-friend screen.
 */
package com.garlalia.medical.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bussiness.UserFriendService;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.SysUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tellabex.sweetalert.SweetAlertDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity {

    /**
     * Fields with the xUtils view annotation map to layout ids; user_info_go and
     * user_info_delete_friend have none and are found with findViewById in initControl.
     */
    @ViewInject(R.id.user_info_face)
    private ImageView user_info_face;
    @ViewInject(R.id.user_info_agetxt)
    private TextView user_info_age;
    private ImageView user_info_go;
    private TextView user_info_delete_friend;
    @ViewInject(R.id.user_info_sex)
    private ImageView user_info_sex;

    @ViewInject(R.id.user_info_name)
    private TextView user_info_name;
    @ViewInject(R.id.user_info_mobile_content)
    private TextView user_info_mobile_content;
    @ViewInject(R.id.user_info_education)
    private TextView user_info_education;
    @ViewInject(R.id.user_info_sendmsgbtn)
    private LinearLayout user_info_sendmsgbtn;
    @ViewInject(R.id.user_info_addfriendbtn)
    private LinearLayout user_info_addfriendbtn;
    @ViewInject(R.id.already_friends_title)
    private TextView already_friends_title;
    /**
     * Assigned only in the delete success callback, from the application's current user.
     */
    private User user;
    /**
     * Trimmed "userId" from the JSON body. It stays null if parsing fails before that line.
     */
    private String id;

    @Override
    public int getLayoutId() {
        return R.layout.user_info_user;
    }

    @Override
    public void initControl() {
        Bundle extras = this.getIntent().getExtras();

        // Defaults to true when the extra is absent. It only decides whether a friend's
        // send-message button is shown.
        boolean showSendMsg = extras.getBoolean("ShowSendMsg", true);

        user_info_name = (TextView) this.findViewById(R.id.user_info_name);
        user_info_addfriendbtn = (LinearLayout) this.findViewById(R.id.user_info_addfriendbtn);

        user_info_delete_friend = (TextView) this.findViewById(R.id.user_info_delete_friend);
        user_info_go = (ImageView) this.findViewById(R.id.user_info_go);
        user_info_go.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // All parsing sits in one try block, so a missing "body" or "userId" or bad JSON stops
        // here. The later fields stay unset, no delete listener is attached, and the exception is
        // only printed.
        try {
            final String jsonstr = extras.getString("JSON");
            JSONObject JSON = new JSONObject(jsonstr);
            final JSONObject InfoResult = JSON.getJSONObject("body");
            id = InfoResult.getString("userId").trim();
            // The buttons change only when "isFriend" exists and "title" is not "我的资料"; otherwise
            // they keep their layout state. The flag is compared as a string, so a JSON boolean
            // true and the string "true" both match, and any other value changes nothing.
            if (InfoResult.has("isFriend") && !(InfoResult.has("title") && InfoResult.getString("title").equals("我的资料"))) {
                if (InfoResult.getString("isFriend").equals("true")) {
                    user_info_addfriendbtn.setVisibility(View.GONE);
                    user_info_sendmsgbtn.setVisibility(showSendMsg ? View.VISIBLE : View.GONE);

                    user_info_delete_friend.setVisibility(View.VISIBLE);
                } else if (InfoResult.getString("isFriend").equals("false")) {
                    user_info_sendmsgbtn.setVisibility(View.GONE);

                    // INVISIBLE hides the delete text but keeps its space, unlike the GONE used
                    // for the buttons.
                    user_info_delete_friend.setVisibility(View.INVISIBLE);
                    user_info_addfriendbtn.setVisibility(View.VISIBLE);
                }
            }

            if (InfoResult.has("age")) {
                // An empty age is shown as is; otherwise a suffix is added, so "30" becomes "30岁".
                if (InfoResult.getString("age").equals(""))
                    user_info_age.setText(InfoResult.getString("age"));
                else
                    user_info_age.setText(InfoResult.getString("age") + "岁");
            }

            // Only "1" and "2" set an icon; any other value leaves the background as the layout
            // sets it.
            if (InfoResult.has("sex")) {
                if (InfoResult.getString("sex").equals("1")) {
                    user_info_sex.setBackgroundResource(R.drawable.sex_men);
                }
                if (InfoResult.getString("sex").equals("2")) {
                    user_info_sex.setBackgroundResource(R.drawable.sex_women);
                }
            }
            if (InfoResult.has("realName")) {
                user_info_name.setText(InfoResult.getString("realName").trim());
                // A placeholder face is drawn from the last name first; a non-blank "head" below
                // then loads the real picture asynchronously into the same view.
                SysUtils.setImageByLastName(InfoResult.getString("realName").trim(), user_info_face);
                user_info_face.setTag(InfoResult.getString("realName").trim());
            }

            if (InfoResult.has("head") && SysUtils.IsNotBlank(InfoResult.getString("head"))) {
                BitmapHelper.setAsyncBitmap(this, user_info_face, InfoResult.getString("head").trim());
            }

            if (InfoResult.has("mobile")) {
                user_info_mobile_content.setText(InfoResult.getString("mobile"));
            }

            if (InfoResult.has("city")) {
                user_info_education.setText(InfoResult.getString("city"));
            }

            // InfoResult is captured by this listener, so the dialog title reuses the parsed name;
            // without "realName" the name part is empty.
            user_info_delete_friend.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        new SweetAlertDialog(UserInfoActivity.this, SweetAlertDialog.WARNING_TYPE).setTitleText(
                                "确定要删除" + (InfoResult.has("realName") ? InfoResult.getString("realName").trim() : "") + "好友吗？").setConfirmText("确定").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("friendId", id);
                                NetAccess.post("delUserFriendByUserId.action", map, deletefriendBack);
                                // Clearing the confirm listener before dismissing stops a second
                                // tap from posting the request again.
                                sDialog.setConfirmClickListener(null).dismiss();
                            }
                        }).setCancelText("取消").show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * On success the friend list is fetched again for the current user, then the caller gets
     * RESULT_OK and this screen closes. Failure is ignored, and the screen stays open with no
     * message.
     */
    private final NetAccess.NetCallBack<Map> deletefriendBack = new NetAccess.NetCallBack<Map>() {
        @Override
        public void onSuccess(Map map) {
            UserFriendService ufs = new UserFriendService(UserInfoActivity.this);
            user = UserInfoActivity.this.getGarlaliaApplication().getCurrentUser();
            ufs.getAllFriendFromNet(user.getUserId(), user);
            setResult(RESULT_OK);
            UserInfoActivity.this.finish();
        }

        @Override
        public void onFailure(HttpException error, String msg) {

        }
    };

    /**
     * Both targets receive the same extras ("id" and userType 0) and request code 1001. Clicks on
     * any other view id do nothing.
     */
    public void viewClick(View view) {
        Intent intent = new Intent();
        intent.putExtra("id", id);
        intent.putExtra("userType", 0);
        switch (view.getId()) {
            case R.id.user_info_sendmsgbtn:
                intent.setClass(UserInfoActivity.this, ChatMainActivity.class);
                startActivityForResult(intent, 1001);
                break;
            case R.id.user_info_addfriendbtn:
                intent.setClass(UserInfoActivity.this, NewFriendSendActivity.class);
                startActivityForResult(intent, 1001);
                break;
        }
    }
}
