/*
 * Shows the signed-in user's contacts as an expandable list of named groups with member rows, a
 * search box, and a floating group header that stays pinned while the list scrolls. The server's
 * getAllUserFriend.action reply goes to two local stores: the stored User (as JSON text in
 * userIds) and the UserFriendDao table. initData rebuilds groupData and childData from those
 * stores, and ExpandableAdapter renders them. The search box swaps the adapter's child list for a
 * filtered copy built by filterFriendsByName. The expand, collapse and scroll callbacks share
 * the_group_expand_position, ids, count_expand and indicatorGroupHeight to decide what the
 * floating header shows and where it sits.
 */
package com.garlalia.medical.patient.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.GarlaliaApp;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserFriend;
import com.garlalia.medical.patient.dao.UserDao;
import com.garlalia.medical.patient.dao.UserFriendDao;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.SysUtils;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通讯录列表
 *
 */
@SuppressLint("ResourceAsColor")
public class AddressBookActivity extends BaseActivity implements AbsListView.OnScrollListener {

    ExpandableListView address_book_list;
    ExpandableAdapter expandAdapter;
    /**
     * One map per group, with the keys group_text and group_number. The adapter holds this same
     * list object, so it is cleared and refilled in place, never replaced.
     */
    List<Map<String, String>> groupData = new ArrayList<>();
    /**
     * Per-group lists of member maps with the keys realName, userId, headHttpUrl and userType. The
     * adapter uses this exact list as its unfiltered child source.
     */
    List<List<Map<String, String>>> childData = new ArrayList<>();
    private EditText address_book_search;
    private Button address_book_add_friend;
    /**
     * Member JSON objects appended by initData for each member row it builds.
     */
    private final ArrayList<JSONObject> friends = new ArrayList<>();
    /**
     * Group that the floating header refers to. It is -1 until a group is expanded, and the header
     * offset code in onScroll runs only once it is not -1.
     */
    private int the_group_expand_position = -1;
    private int count_expand = 0;//展开组的个数
    /**
     * Currently expanded group positions, keyed and valued by the position, so its size is the
     * number of open groups.
     */
    private final Map<Integer, Integer> ids = new HashMap<>();
    /**
     * Reassigned each time getChildView inflates a new child row.
     */
    LinearLayout linear;
    //title_bar
    private ImageView address_book_go_myself;
    private ImageView tubiao;
    private LinearLayout address_book_no;
    /**
     * The floating header (topGroup) laid over the list; group_content, group_number and tubiao
     * are its text and icon views.
     */
    private LinearLayout view_flotage = null;
    private TextView group_content = null;
    private TextView group_number = null;
    private LinearLayout title_bar = null;
    /**
     * Final, so finish always reports this code.
     */
    private final int result = RESULT_CANCELED;
    /**
     * Height of the last group row measured at the top of the list. It stays zero until one is
     * measured, and onScroll returns early while it is zero.
     */
    private int indicatorGroupHeight;

    @Override
    public int getLayoutId() {
        return R.layout.address_book;
    }

    /**
     * Binds the views, may request a fresh friend list, fills the lists from local storage, then
     * builds the adapter and wires the header, context menu and search box. initData runs before
     * expandAdapter exists, so its notify step is skipped; the adapter is then built over the
     * already filled lists.
     */
    @Override
    public void initControl() {
        address_book_search = (EditText) findViewById(R.id.address_book_search);
        address_book_list = (ExpandableListView) findViewById(R.id.address_book_list);
        view_flotage = (LinearLayout) findViewById(R.id.topGroup);

        //当没有联系人时显示no,通过查询好友接口回调更改设置为然之可见
        address_book_no = (LinearLayout) findViewById(R.id.address_book_no);
        address_book_no.setVisibility(LinearLayout.GONE);
        // The request is sent only when the global refresh flag is set. The flag is cleared right
        // after posting, not when the reply arrives, so later creations show stored data until
        // something sets the flag again.
        if (GarlaliaApp.getInstance().getGlobalStatus().AdressBookNeedRefresh) {
            GarlaliaApp mGarlaliaApp = (GarlaliaApp) getApplication();
            User user = mGarlaliaApp.getCurrentUser();

            Map<String, String> mp = new HashMap<String, String>();
            mp.put("userId", user.getUserId());
            // The reply arrives asynchronously in mRequestCallBack, which refreshes local storage
            // and calls initData again. Until then the list shows what was stored before.
            NetAccess.post("getAllUserFriend.action", mp, mRequestCallBack);
            GarlaliaApp.getInstance().getGlobalStatus().AdressBookNeedRefresh = false;
        }

        initData();

        expandAdapter = new ExpandableAdapter(this, groupData, childData);
        // The blank header view takes flat position 0, so group and child rows start at flat
        // position 1; onScroll hides the floating header whenever position 0 is the first visible
        // item. It is added before setAdapter, which older platform versions require for header
        // views.
        View v = new View(this);
        address_book_list.addHeaderView(v);
        address_book_list.setAdapter(expandAdapter);
        // Removes the default expand arrow; getGroupView draws its own icon from the expansion
        // state.
        address_book_list.setGroupIndicator(null);
        address_book_list.setTextFilterEnabled(true);
        initView();
        registerForContextMenu(address_book_list);

        //title_bar

        title_bar = (LinearLayout) findViewById(R.id.my_address_book);
        title_bar.bringToFront();
        address_book_go_myself = (ImageView) findViewById(R.id.address_book_go_myself);
        address_book_go_myself.setOnClickListener(mOnClickListener);
        address_book_add_friend = (Button) findViewById(R.id.address_book_add_friend);
        address_book_add_friend.setOnClickListener(mOnClickListener);
        // Each edit reruns filterData with the whole current text. The other two callbacks do
        // nothing.
        address_book_search.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
                expandAdapter.filterData(address_book_search.getText().toString());
            }
        });
    }

    /**
     * Expects a JSON array of group objects, each with a members array. It stores the array text
     * in the current user's userIds and saves that user to both the app and UserDao. It then
     * replaces every UserFriend row with the parsed members and rebuilds the list through
     * initData.
     */
    private final NetAccess.NetCallBack<String> mRequestCallBack = new NetAccess.NetCallBack<String>() {
        @Override
        public void onSuccess(String response) {
            Gson gson = new Gson();
            try {
                User user = getGarlaliaApplication().getCurrentUser();
                JSONArray friendArry = new JSONArray(response);
                // toString re-serialises the parsed array, so userIds receives normalised JSON for
                // the same groups.
                user.setUserIds(friendArry.toString());
                getGarlaliaApplication().setUser(user);

                UserDao userDao = new UserDao(AddressBookActivity.this);
                try {
                    userDao.updateUserInfo(user);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                List<UserFriend> list = new ArrayList<UserFriend>();
                // An empty array skips replacing the table, so stored UserFriend rows stay as they
                // were. initData still runs and, reading the now empty userIds, shows the
                // no-contacts view.
                if (friendArry != null && friendArry.length() > 0) {
                    for (int i = 0; i < friendArry.length(); i++) {
                        // A group whose members are missing or malformed is skipped silently.
                        // Members parsed before the failure in that group are still kept.
                        try {
                            JSONArray members = friendArry.getJSONObject(i).getJSONArray("members");
                            for (int j = 0; j < members.length(); j++) {
                                UserFriend uf = gson.fromJson(members.getJSONObject(j).toString(),
                                        UserFriend.class);
                                list.add(uf);
                            }
                        } catch (Exception e) {
                        }
                    }
                    UserFriendDao userFriendDao = new UserFriendDao(AddressBookActivity.this);
                    // Deletes all stored friends before saving, so the table holds only this
                    // reply's members.
                    userFriendDao.delUserFriend();
                    userFriendDao.saveUserFriend(list);
                }
                initData();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(HttpException error, String msg) {
        }
    };

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every child screen is started with request code 1001, so any successful return reloads
        // the friend list from the server.
        if (requestCode == 1001 && RESULT_OK == resultCode) {

            GarlaliaApp mGarlaliaApp = (GarlaliaApp) getApplication();
            User user = mGarlaliaApp.getCurrentUser();
            Map<String, String> mp = new HashMap<String, String>();
            mp.put("userId", user.getUserId());
            NetAccess.post("getAllUserFriend.action", mp, mRequestCallBack);
        } else
            Log.e("aaaaaaaaaaa", "bbbbbbbbbb2222b");
    }

    /**
     * 处理通讯录数据 从本地取数据更新界面
     *
     */
    private void initData() {
        // The user is taken from the app first and then replaced by the copy read from UserDao. If
        // that read throws, the app's copy is used, so the list reflects what onSuccess saved
        // through updateUserInfo.
        GarlaliaApp mGarlaliaApp = (GarlaliaApp) getApplication();
        User user = mGarlaliaApp.getCurrentUser();

        UserDao dao = new UserDao(this);
        try {
            user = dao.getUserInfo();
        } catch (DbException e1) {
            e1.printStackTrace();
        }

        JSONArray jay = null;
        // Cleared in place because the adapter holds these same list objects; assigning new lists
        // would leave the adapter showing the old ones.
        groupData.clear();
        childData.clear();
        // Example: userIds of [{"groupName":"A","members":[{"userId":"7","realName":"Li"}]}] gives
        // one group "A" with group_number "1" and one child row for userId 7.
        try {
            jay = new JSONArray(user.getUserIds());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jay != null) {
            for (int i = 0; i < jay.length(); i++) {
                try {
                    JSONObject obj = jay.getJSONObject(i);
                    JSONArray members = obj.getJSONArray("members");
                    Map<String, String> curGroupMap = new HashMap<String, String>();
                    List<Map<String, String>> children = new ArrayList<Map<String, String>>();
                    // groupData and childData are matched by index: the list at index i in
                    // childData holds the members of group i. Both are added before the members
                    // are read, so a member that fails leaves the group with those read so far.
                    groupData.add(curGroupMap);
                    childData.add(children);
                    curGroupMap.put("group_text", obj.getString("groupName"));
                    // group_number is the members array length as text. The floating header shows
                    // this value, while group rows show the size of the child list.
                    curGroupMap.put("group_number", members != null ? String.valueOf(members.length()) : "0");
                    for (int j = 0; j < members.length(); j++) {
                        JSONObject member = members.getJSONObject(j);
                        Map<String, String> curChildMap = new HashMap<String, String>();
                        // The stored UserFriend supplies the avatar URL and user type; realName
                        // and userId come from the group JSON itself.
                        UserFriendDao userFriendDao = new UserFriendDao(this);
                        UserFriend uf = userFriendDao.getUserFriendById(member.getString("userId"));

                        // Both branches store the same keys. getChildView later uses userType to
                        // show or hide the fram_docter image.
                        if (uf.getUserType().equals("1")) {
                            curChildMap.put("realName", member.getString("realName"));
                            curChildMap.put("userId", member.getString("userId"));
                            curChildMap.put("headHttpUrl", uf.getHead());
                            curChildMap.put("userType", uf.getUserType());
                            children.add(curChildMap);
                            friends.add(member);
                        } else {
                            curChildMap.put("realName", member.getString("realName"));
                            curChildMap.put("userId", member.getString("userId"));
                            curChildMap.put("headHttpUrl", uf.getHead());
                            curChildMap.put("userType", uf.getUserType());
                            children.add(curChildMap);
                            friends.add(member);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs after every group, whether or not it loaded fully, once the adapter
                    // exists.
                    if (expandAdapter != null) {
                        expandAdapter.notifyDataSetChanged();
                    }
                }
            }
            // An empty group array hides the search box, the list and the floating header, and
            // shows the "no contacts" view; any other array shows the search box and the list. If
            // userIds is not a JSON array, jay stays null and nothing here changes.
            if (jay.length() == 0) {
                address_book_search.setVisibility(View.GONE);
                address_book_list.setVisibility(View.GONE);
                view_flotage.setVisibility(View.GONE);
                address_book_no.setVisibility(View.VISIBLE);
            } else {
                address_book_search.setVisibility(View.VISIBLE);
                address_book_list.setVisibility(View.VISIBLE);
                address_book_no.setVisibility(View.GONE);
            }
        }


    }

    /**
     * Tracks which groups are open so onScroll knows whether the floating header may appear. It
     * also binds the header's views and makes this activity the list's scroll listener.
     */
    public void initView() {
        address_book_list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            public void onGroupExpand(int groupPosition) {
                // The latest expanded group becomes the header's target. Putting the same key
                // twice keeps one entry, so repeated expands do not raise count_expand.
                the_group_expand_position = groupPosition;
                ids.put(groupPosition, groupPosition);
                count_expand = ids.size();
            }
        });

        address_book_list.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            public void onGroupCollapse(int groupPosition) {
                // Drops the group from the open set, selects its row so the list scrolls to it,
                // and recounts the open groups.
                ids.remove(Integer.valueOf(groupPosition));
                address_book_list.setSelectedGroup(groupPosition);
                count_expand = ids.size();
            }
        });

        // Tapping the floating header hides it, collapses the group it stands for, and scrolls
        // back to that group's row.
        view_flotage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                view_flotage.setVisibility(View.GONE);
                address_book_list.collapseGroup(the_group_expand_position);
                address_book_list.setSelectedGroup(the_group_expand_position);
            }
        });

        group_content = (TextView) findViewById(R.id.content_001);
        group_number = (TextView) findViewById(R.id.content_002);
        tubiao = (ImageView) findViewById(R.id.tubiao);
        // The header icon is set once to the drawable that getGroupView uses for expanded groups.
        tubiao.setBackgroundResource(R.drawable.btn_browser2);

        address_book_list.setOnScrollListener(this);
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Sets the floating header's visibility and vertical offset from the row under the list's
     * top-left pixel. The header shows only while some group is open and the top row's group is
     * expanded. Example of the offset: with a measured height of 48 and the next group row's top
     * at 30, getHeight returns 30, so topMargin becomes -18 and the incoming row pushes the header
     * up.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem == 0) {
            view_flotage.setVisibility(View.GONE);
        }

        // Flat position at the list's top edge; it counts the blank header view as position 0.
        int npos = view.pointToPosition(0, 0);
        if (npos != AdapterView.INVALID_POSITION) {
            long pos = address_book_list.getExpandableListPosition(npos);

            int childPos = ExpandableListView.getPackedPositionChild(pos);
            int groupPos = ExpandableListView.getPackedPositionGroup(pos);
            // A child index of -1 means the top row is not a child, so its height is measured
            // again here. While child rows are on top, the last measured height is kept.
            if (childPos == AdapterView.INVALID_POSITION) {
                // getChildAt takes an index among the visible views, hence the subtraction of the
                // first visible position.
                View groupView = address_book_list.getChildAt(npos - address_book_list.getFirstVisiblePosition());
                indicatorGroupHeight = groupView.getHeight();
            }

            if (indicatorGroupHeight == 0) {
                return;
            }

            // After this assignment the header describes the top row's group, and it is made
            // visible only while that group is expanded.
            if (count_expand > 0) {
                the_group_expand_position = groupPos;
                group_content.setText(groupData.get(the_group_expand_position).get("group_text"));
                group_number.setText(groupData.get(the_group_expand_position).get("group_number"));

                if (the_group_expand_position == groupPos && address_book_list.isGroupExpanded(groupPos)) {
                    view_flotage.setVisibility(View.VISIBLE);
                } else {
                    view_flotage.setVisibility(View.GONE);
                }
            }
            if (count_expand == 0) {
                view_flotage.setVisibility(View.GONE);
            }
        }

        // The offset is applied on every scroll once any group has been targeted, even while the
        // header is hidden.
        if (the_group_expand_position != -1) {
            int showHeight = getHeight();
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view_flotage.getLayoutParams();
            layoutParams.topMargin = -(indicatorGroupHeight - showHeight);
            view_flotage.setLayoutParams(layoutParams);
        }
    }

    /**
     * Returns how much of the floating header should stay visible. This is the full measured group
     * height, unless the row at that depth belongs to a different group; then it is that row's top
     * y, for example 30 when the next group's row starts 30 px down.
     */
    private int getHeight() {
        int showHeight = indicatorGroupHeight;
        int nEndPos = address_book_list.pointToPosition(0, indicatorGroupHeight);
        if (nEndPos != AdapterView.INVALID_POSITION) {
            long pos = address_book_list.getExpandableListPosition(nEndPos);
            int groupPos = ExpandableListView.getPackedPositionGroup(pos);
            if (groupPos != the_group_expand_position) {
                View viewNext = address_book_list.getChildAt(nEndPos - address_book_list.getFirstVisiblePosition());
                showHeight = viewNext.getTop();
            }
        }
        return showHeight;
    }

    /**
     * A long press on a group row offers one item with id 1 for group management. Child rows get a
     * menu with no items.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            menu.setHeaderTitle("请选择");
            menu.add(0, 1, Menu.NONE, "分组管理");
        }
    }

    /**
     * Item 1 on a group opens AddOrDelActivity with code 1001, so a successful return reloads
     * friends through onActivityResult. Anything else returns false and leaves default handling to
     * run.
     */
    public boolean onContextItemSelected(MenuItem item) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            switch (item.getItemId()) {
                case 1:
                    Intent intent = new Intent(AddressBookActivity.this, AddOrDelActivity.class);
                    startActivityForResult(intent, 1001);
                    return true;
            }
        }
        return false;
    }

    /**
     * Draws group rows from adapterGroupData and child rows from adapterChildData. filterData
     * swaps the child source between childData and a filtered copy that has the same group count
     * and order, so group positions stay aligned with groupData.
     */
    public class ExpandableAdapter extends BaseExpandableListAdapter {
        private final List<Map<String, String>> adapterGroupData;
        /**
         * Not final because filterData replaces it.
         */
        private List<List<Map<String, String>>> adapterChildData;
        /**
         * Set only by hideGroup.
         */
        private int mHideGroupPos = -1;
        AddressBookActivity activity;

        public ExpandableAdapter(AddressBookActivity address_Book, List<Map<String, String>> group,
                                 List<List<Map<String, String>>> child) {
            activity = address_Book;
            this.adapterGroupData = group;
            this.adapterChildData = child;
        }

        public Object getChild(int groupPosition, int childPosition) {
            return adapterChildData.get(groupPosition).get(childPosition);
        }

        /**
         * Ids are plain positions within the group.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public int getChildrenCount(int groupPosition) {
            return adapterChildData.get(groupPosition).size();
        }

        /**
         * Reuses the Holder of a recycled view. On each bind it sets the name and attaches a click
         * listener that picks a detail screen from the friend's stored type. It then toggles
         * fram_docter by userType and loads the avatar from headHttpUrl; when that is empty,
         * SysUtils.setImageByLastName sets the image from realName instead.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                holder = new Holder();
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.friend_child_layout, null);
                holder.title = (TextView) convertView.findViewById(R.id.child_text);
                holder.child_image = (ImageView) convertView.findViewById(R.id.child_image);
                linear = (LinearLayout) convertView.findViewById(R.id.childlayout);
                holder.fram_docter = (ImageView) convertView.findViewById(R.id.fram_docter);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            holder.title.setText(adapterChildData.get(groupPosition).get(childPosition).get("realName").toString());
            final String id = adapterChildData.get(groupPosition).get(childPosition).get("userId");
            String headHttpUrl = adapterChildData.get(groupPosition).get(childPosition).get("headHttpUrl");
            String userType = adapterChildData.get(groupPosition).get(childPosition).get("userType");
            LinearLayout linear = (LinearLayout) convertView.findViewById(R.id.childlayout);
            // Recreated on every bind so it captures this row's userId. Type "0" opens
            // PersonalDataPatActivity and "1" opens PersonalDataDocActivity, both with the id as
            // extra "id" and code 1001; other types open nothing.
            linear.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.childlayout:
                            UserFriendDao userFriendDao = new UserFriendDao(AddressBookActivity.this);
                            UserFriend uf = userFriendDao.getUserFriendById(id);
                            if (uf.getUserType().equals("0")) {
                                Intent intent = new Intent(AddressBookActivity.this, PersonalDataPatActivity.class);
                                intent.putExtra("id", id);
                                startActivityForResult(intent, 1001);
                            }
                            if (uf.getUserType().equals("1")) {
                                Intent intent = new Intent(AddressBookActivity.this, PersonalDataDocActivity.class);
                                intent.putExtra("id", id);
                                startActivityForResult(intent, 1001);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            // A null userType throws at the first equals, so both the badge and avatar steps are
            // skipped for that row.
            try {
                if (userType.equals("0"))
                    holder.fram_docter.setVisibility(View.GONE);
                else if (userType.equals("1"))
                    holder.fram_docter.setVisibility(View.VISIBLE);

                if (headHttpUrl != null && !headHttpUrl.equals(""))
                    BitmapHelper.setAsyncBitmap(AddressBookActivity.this, holder.child_image, headHttpUrl);
                else
                    SysUtils.setImageByLastName(
                            adapterChildData.get(groupPosition).get(childPosition).get("realName").toString(),
                            holder.child_image);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * Shows the group name and the current child count, which after filtering is the number of
         * matches. The icon is btn_browser2 when expanded and btn_browser when collapsed.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.friend_group_layout, null);
            }

            TextView title = (TextView) view.findViewById(R.id.content_001);
            title.setText(getGroup(groupPosition).toString());

            TextView count = (TextView) view.findViewById(R.id.content_002);
            count.setText(getCount(groupPosition).toString());

            ImageView image = (ImageView) view.findViewById(R.id.tubiao);
            System.out.println("isExpanded----->" + isExpanded);
            if (isExpanded)
                image.setBackgroundResource(R.drawable.btn_browser2);
            else
                image.setBackgroundResource(R.drawable.btn_browser);

            return view;
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public Object getGroup(int groupPosition) {
            return adapterGroupData.get(groupPosition).get("group_text").toString();
        }

        /**
         * Size of the child list currently in use, so it follows filtering.
         */
        public Object getCount(int groupPosition) {
            return adapterChildData.get(groupPosition).size();
        }

        public int getGroupCount() {
            return adapterGroupData.size();
        }

        public boolean hasStableIds() {
            return true;
        }

        /**
         * Taps are handled by the click listener on each row's childlayout, not by the list's
         * child click callback.
         */
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        public void hideGroup(int groupPos) {
            mHideGroupPos = groupPos;
        }

        public class Holder {
            private TextView title;
            private ImageView child_image;
            private ImageView fram_docter;
        }

        /**
         * 根据用户名过滤用户列表
         *
         */
        public void filterData(String name) {
            // Text that is not blank filters the lists; null or whitespace-only text restores the
            // full childData. Every group is then expanded so matches are visible, and each
            // expandGroup call reaches onGroupExpand, which records the group as open. For
            // example, typing "Li" shows each group with only members whose realName contains
            // "Li"; groups with no match still appear, empty.
            if (null != name && !name.trim().equals("")) {
                adapterChildData = filterFriendsByName(name);
            } else {
                adapterChildData = childData;
            }
            notifyDataSetChanged();
            for (int i = 0; i < adapterGroupData.size(); i++) {
                address_book_list.expandGroup(i);
            }
        }
    }

    private MyFilter mFilter;

    /**
     * performFiltering returns null and publishResults does nothing; name search is done by
     * filterFriendsByName.
     */
    private class MyFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            return null;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
        }
    }

    /**
     * Builds one list per group, in childData order, holding the members whose realName contains
     * the text as a case-sensitive substring. Groups with no match get an empty list so indexes
     * still line up with groupData. The original member maps are reused, not copied.
     */
    private List<List<Map<String, String>>> filterFriendsByName(CharSequence constraint) {
        List<List<Map<String, String>>> result = new ArrayList<>();
        for (List<Map<String, String>> members : childData) {
            List<Map<String, String>> childResult = new ArrayList<>();
            for (Map<String, String> member : members) {
                if (member.get("realName").contains(constraint)) {
                    childResult.add(member);
                }
            }
            result.add(childResult);
        }
        return result;
    }

    @Override
    public void finish() {
        // Always returns RESULT_CANCELED to the caller.
        setResult(result);
        super.finish();
    }

    /**
     * Closes the screen through finish, which reports RESULT_CANCELED.
     */
    public void goAddressBookActivity() {
        this.finish();
    }

    /**
     * Opens SearchFriendActivity with code 1001, so a successful return reloads the friend list.
     */
    public void goSearchFriendActivity() {
        Intent intent = new Intent(AddressBookActivity.this, SearchFriendActivity.class);
        startActivityForResult(intent, 1001);
    }

    /**
     * Shared click handler for the title bar's back image and add-friend button, chosen by view
     * id.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.address_book_go_myself:
                    goAddressBookActivity();
                    break;
                case R.id.address_book_add_friend:
                    goSearchFriendActivity();
                    break;
                default:
                    break;
            }
        }
    };

}
