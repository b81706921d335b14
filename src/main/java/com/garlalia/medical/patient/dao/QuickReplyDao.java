/*
 * Stores quick-reply texts in the local database. The constructor makes sure the table exists, and
 * callers then list, add and delete entries. Every database error is printed and swallowed, so
 * callers learn of a failure only through the fallback return values.
 */
package com.garlalia.medical.patient.dao;

import android.content.Context;

import com.garlalia.medical.patient.bean.QuickReply;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public class QuickReplyDao extends BaseDao {

    public QuickReplyDao(Context context) {
        super(context);
        try {
            dbUtils.createTableIfNotExist(QuickReply.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public List<QuickReply> queryAll() {
        try {
            return dbUtils.findAll(QuickReply.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        // On a DbException the caller gets a new empty list instead of an exception.
        return new ArrayList<>();
    }

    public QuickReply add(String content) {
        try {
            QuickReply quickReply = new QuickReply(content);
            dbUtils.save(quickReply);
            return quickReply;
        } catch (DbException e) {
            e.printStackTrace();
        }
        // null here means the save failed; on success the saved object itself is returned.
        return null;
    }

    public void delete(QuickReply quickReply) {
        try {
            dbUtils.delete(quickReply);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}
