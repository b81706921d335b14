/*
 * Reads and writes chat messages in the user_chat table for a given userId, mixing raw SQL on the
 * SQLite database with DbUtils selectors. Queries build UserChat objects by hand from cursor
 * columns and close the cursor in finally. Most writes report success as a boolean and print and
 * swallow errors. Status 0 marks unread rows, which getUnreadMessages counts, and the conversation
 * list joins user_friend to add the friend's name, head and mobile.
 */
package com.garlalia.medical.patient.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlalia.medical.patient.bean.UserChat;
import com.garlalia.medical.patient.utils.SysUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserChatDao extends BaseDao {

	public UserChatDao(Context ctx) {
		super(ctx);
		try {
			dbUtils.createTableIfNotExist(UserChat.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
 
	/**
	 * 返回消息未读的用户列表和消息条数 key：friendId，value：消息总数
	 */
	public Map getUnreadMessages(String userId) {
		Cursor cur = null;
		Map map = new HashMap();
		try {
			SQLiteDatabase db = dbUtils.getDatabase();
			String sql = "SELECT count(*),userId,friendId from  user_chat WHERE userId=? and status=0 GROUP BY  userId,friendId";
			cur = db.rawQuery(sql, new String[] { userId });
			if (cur != null && cur.getCount() > 0) {
				while (cur.moveToNext()) {
					// The WHERE clause fixes userId, so grouping yields one row per friend; e.g.
					// three unread rows from friend A give A -> "3", with the count kept as a
					// String.
					map.put(cur.getString(cur.getColumnIndex("friendId")),
							cur.getString(0));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		// The map is empty, never null, when nothing is unread or the query fails.
		return map;
	}

	/**
	 * 获取最近一条消息记录，并排序
	 */
	public List<UserChat> getRecentChatGroupbyUser(String userId) {
		List<UserChat> ucList = null;
		Cursor cur = null;
		try {
			SQLiteDatabase db = dbUtils.getDatabase();
			// In SQLite, bare columns beside a single MAX() take their values from the row holding
			// that maximum id, so each friend's row carries its latest message. ORDER BY
			// MAX(uc.id) puts the conversation whose latest message is oldest first. The LEFT JOIN
			// keeps chats with no user_friend row and leaves columns 9 to 11 null.
			String sql = "SELECT MAX(uc.id),uc.userId,uc.friendId,uc.content,uc.chatTime,uc.ctype,uc.status,uc.nickName,uc.realName,uf.realName,uf.head,uf.mobile "
					+ " FROM user_chat as uc LEFT JOIN user_friend as uf on uc.friendId = uf.userId where uc.userId=? GROUP BY friendId ORDER BY MAX(uc.id)";
			cur = db.rawQuery(sql, new String[] { userId });
			if (cur != null && cur.getCount() > 0) {
				ucList = new ArrayList<UserChat>();
				while (cur.moveToNext()) {
					UserChat uc = new UserChat();
					// Columns are read by position: 0 is MAX(id) and 7 is nickName, and neither is
					// copied; 8 is the chat row's realName and 9 the friend's.
					uc.setUserId(cur.getString(1));
					uc.setFriendId(cur.getString(2));
					uc.setContent(cur.getString(3));
					uc.setChatTime(cur.getString(4));
					uc.setCtype(cur.getString(5));
					uc.setStatus(cur.getString(6));
					uc.setRealName(cur.getString(8));

					uc.setFriendName(cur.getString(9));
					uc.setFriendHead(cur.getString(10));
					uc.setFriendMobile(cur.getString(11));
					ucList.add(uc);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		// Returns null, not an empty list, when there are no rows or the query fails.
		return ucList;
	}

	/**
	 * 根据朋友id查询记录(分页查询)
	 * 
	 * @param firstResult
	 *            起始记录
	 * @param maxResult
	 *            每页记录条数
	 */
	public List<UserChat> getUserChatByFriendId(String userId, String friendId,
			Integer firstResult, Integer maxResult) {
		List<UserChat> ucList = null;
		// Missing paging values default to offset 0 and page size 18; e.g. firstResult 36 with
		// maxResult 18 returns the 37th to 54th newest messages.
		firstResult = firstResult == null ? 0 : firstResult;
		maxResult = maxResult == null ? 18 : maxResult;
		Cursor cur = null;
		try {
			SQLiteDatabase db = dbUtils.getDatabase();
			String sql = "select * from user_chat where userId=? and friendId=? ORDER BY chatTime DESC limit ?,?";
			cur = db.rawQuery(
					sql,
					new String[] { userId, friendId,
							String.valueOf(firstResult),
							String.valueOf(maxResult) });
			if (cur != null && cur.getCount() > 0) {
				ucList = new ArrayList<UserChat>();
				while (cur.moveToNext()) {
					UserChat uc = new UserChat();
					uc.setId(cur.getInt(cur.getColumnIndex("id")));
					uc.setUserId(cur.getString(cur.getColumnIndex("userId")));
					uc.setFriendId(cur.getString(cur.getColumnIndex("friendId")));
					uc.setContent(cur.getString(cur.getColumnIndex("content")));
					uc.setChatTime(cur.getString(cur.getColumnIndex("chatTime")));
					uc.setCtype(cur.getString(cur.getColumnIndex("ctype")));
					uc.setStatus(cur.getString(cur.getColumnIndex("status")));
					ucList.add(uc);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// An error after some rows were read discards them, so callers see null for both an
			// empty and a failed query.
			ucList = null;
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return ucList;
	}

	/**
	 * 根据朋友id查询记录(分页查询)
	 */
	public List<UserChat> getUserChatByFriendId(String userId, String friendId,
			Integer firstResult, Integer maxResult, String chatTime) {
		List<UserChat> ucList = null;
		// Unlike the other overload this one has no defaults: a null firstResult or maxResult
		// returns null without querying.
		if (firstResult != null && maxResult != null) {
			Cursor cur = null;
			try {
				SQLiteDatabase db = dbUtils.getDatabase();
				// chatTime<? keeps only messages earlier than the given time, which are then paged
				// newest first as in the overload above.
				String sql = "select * from user_chat where userId=? and friendId=? and chatTime<? ORDER BY chatTime DESC limit ?,?";
				cur = db.rawQuery(
						sql,
						new String[] { userId, friendId, chatTime,
								String.valueOf(firstResult),
								String.valueOf(maxResult) });
				if (cur != null && cur.getCount() > 0) {
					ucList = new ArrayList<UserChat>();
					while (cur.moveToNext()) {
						UserChat uc = new UserChat();
						uc.setId(cur.getInt(cur.getColumnIndex("id")));
						uc.setUserId(cur.getString(cur.getColumnIndex("userId")));
						uc.setFriendId(cur.getString(cur
								.getColumnIndex("friendId")));
						uc.setContent(cur.getString(cur.getColumnIndex("content")));
						uc.setChatTime(cur.getString(cur
								.getColumnIndex("chatTime")));
						uc.setCtype(cur.getString(cur.getColumnIndex("ctype")));
						uc.setStatus(cur.getString(cur.getColumnIndex("status")));
						ucList.add(uc);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				ucList = null;
			} finally {
				if (cur != null) {
					cur.close();
				}
			}
		}
		return ucList;
	}

	/**
	 * 设置为已读
	 */
	public boolean uptStatusByUserId(String userId, String friendId,
			String status) {
		// status is concatenated into the SQL text instead of being bound, so it must be a SQL
		// literal. A blank value becomes the quoted '1', which marks this friend's messages read.
		if (!SysUtils.IsNotBlank(status)) {
			status = "'1'";
		}

		StringBuffer sql = new StringBuffer("update user_chat set status="
				+ status);
		sql.append(" where friendId=? and userId=?");
		try {
			dbUtils.execNonQuery(new SqlInfo(sql.toString(), friendId, userId));
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean delStatusByUserId(String userId, String friendId,
			String status) {
		// Here status is bound as a parameter, so its default is plain 0, and by default only this
		// friend's unread rows are deleted.
		if (!SysUtils.IsNotBlank(status)) {
			status = "0";
		}
		StringBuffer sql = new StringBuffer("delete from user_chat ");
		sql.append(" where friendId=? and userId=?");
		sql.append(" and status=?");
		try {
			dbUtils.execNonQuery(new SqlInfo(sql.toString(), friendId, userId, status));
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean delUserChatByUserId(String friendId) {
		try {
			// This matches on friendId only, so rows with that friend are removed for every
			// userId.
			dbUtils.delete(UserChat.class,
					WhereBuilder.b("friendId", "=", friendId));
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean saveUserChat(UserChat uc) {
		try {
			dbUtils.save(uc);
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean saveUserChat(List<UserChat> ucList) {
		try {
			// All rows go through one DbUtils call; false means that call threw.
			dbUtils.saveAll(ucList);
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean isChatExist(String userId, String friendId, String chatTime) {
		boolean flag = false;
		long result = 0;
		try {
			// Only the first 19 characters are kept, and LIKE with % on both sides matches them
			// anywhere in the stored chatTime; e.g. a 23-character time is cut to 19 before
			// matching. A null chatTime throws NullPointerException, which the DbException catch
			// does not handle.
			if (chatTime.length() > 19) {
				chatTime = chatTime.substring(0, 19);
			}
			result = dbUtils.count(Selector.from(UserChat.class)
					.where("userId", "=", userId).and("friendId", "=", friendId)
					.and("chatTime", "like", "%" + chatTime + "%"));
			if (result > 0) {
				flag = true;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return flag;
	}

	public void delAllUserChat() {
		try {
			// This clears the whole table for every user, and errors are only printed.
			dbUtils.deleteAll(UserChat.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public List<UserChat> getAllUserChat() {
		List<UserChat> ucList = null;
		try {
			ucList = dbUtils.findAll(UserChat.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Returns null when the read fails.
		return ucList;
	}
}
