/*
 * Manages NfcTagInfo rows through an ORMLite Dao from DatabaseHelper, using the istemplate column
 * to keep two sets apart. The template methods work on rows with istemplate 1. The listing, lookup
 * and uid-removal methods work on rows with 0. Most methods print and swallow exceptions and
 * return null, false or 0; removeItem rethrows instead. removeItemByUid also deletes the
 * NfcTagData rows that share the uid.
 */
package cn.elbetor.jcnfcscan.dao;

import android.content.Context;

import cn.elbetor.jcnfcscan.vo.NfcTagInfo;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class NfcTagInfoDao {
    private DatabaseHelper helper;
    private Dao<NfcTagInfo, Integer> dao;
    private Context context;

    public NfcTagInfoDao(Context context) {
        this.context = context;
        try {
            helper = DatabaseHelper.getHelper(context);
            dao = helper.getDao(NfcTagInfo.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void addItem(final NfcTagInfo nfcTagInfo) {
        try {
            dao.create(nfcTagInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public NfcTagInfo getNfcTagInfoTemplate() {
        try {
            QueryBuilder<NfcTagInfo, Integer> queryBuilder = dao.queryBuilder();
            Where<NfcTagInfo, Integer> where = queryBuilder.where();
            where.eq("istemplate", 1);
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public NfcTagInfo getNfcTagInfoTemplateById(int id) {
        try {
            QueryBuilder<NfcTagInfo, Integer> queryBuilder = dao.queryBuilder();
            Where<NfcTagInfo, Integer> where = queryBuilder.where();
            where.eq("istemplate", 1).and().eq("id", id);
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Marks the object as a template, then only updates the row with its id, so no row is ever
     * created. Returns the number of rows updated: 0 when the id matched nothing or on error.
     */
    public int addOrUpdateTagInfoTemplate(final NfcTagInfo nfcTagInfo) {
        try {
            nfcTagInfo.setIstemplate(1);
            return dao.update(nfcTagInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns 1 after a successful insert and 0 when it threw. The passed object's istemplate is
     * set to 1 either way.
     */
    public int addTagInfoTemplate(final NfcTagInfo nfcTagInfo) {
        try {
            nfcTagInfo.setIstemplate(1);
            dao.create(nfcTagInfo);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return 1;
    }

    /**
     * A failed delete is rethrown as IllegalStateException, not just printed, unlike the rest of
     * this class.
     */
    public void removeItem(final NfcTagInfo nfcTagInfo) {
        try {
            dao.delete(nfcTagInfo);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    public void editItem(final NfcTagInfo nfcTagInfo) {
        try {
            dao.update(nfcTagInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists non-template rows only (istemplate 0), most recent read_time first; null on failure.
     */
    public List<NfcTagInfo> getAllItems() {
        try {
            QueryBuilder<NfcTagInfo, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq("istemplate", 0);
            queryBuilder.orderBy("read_time", false);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean checkNfcTagInfoExist(String tag_uid) {
        try {
            // Removes every space, not just those at the ends, so "04 A1 B2" becomes "04A1B2";
            // stored uids must be in that compact form to match. A null uid throws, and the catch
            // returns false.
            tag_uid = tag_uid.trim().replaceAll(" ", "");
            QueryBuilder<NfcTagInfo, Integer> builder = dao.queryBuilder();
            Where<NfcTagInfo, Integer> where = builder.where();
            where.eq("uid", tag_uid)
                    .and()
                    .eq("istemplate", 0);
            NfcTagInfo nfcTagInfo = builder.queryForFirst();
            return nfcTagInfo != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Finds the non-template row that matches the given object's uid, serial_no and start_time and
     * returns that stored row. Returns null when nothing matches or the query fails. Only the
     * local reference is reassigned; the argument object is not modified.
     */
    public NfcTagInfo findStoredNfcTagInfo(NfcTagInfo nfcTagInfo) {
        try {
            QueryBuilder<NfcTagInfo, Integer> builder = dao.queryBuilder();
            Where<NfcTagInfo, Integer> where = builder.where();
            where.eq("uid", nfcTagInfo.getUid())
                    .and()
                    .eq("istemplate", 0)
                    .and()
                    .eq("serial_no", nfcTagInfo.getSerial_no())
                    .and()
                    .eq("start_time", nfcTagInfo.getStart_time());
            nfcTagInfo = builder.queryForFirst();
        } catch (Exception e) {
            e.printStackTrace();
            nfcTagInfo = null;
        }
        return nfcTagInfo;
    }

    public void removeItemByUid(String uid) {
        try {
            // Same space removal as checkNfcTagInfoExist, applied before both deletes.
            uid = uid.trim().replaceAll(" ", "");
            // The two deletes run as separate statements outside a transaction, so if the second
            // fails the info rows are already gone. Template rows with the same uid are kept,
            // while data rows are matched by tag_uid alone.
            dao.updateRaw("delete from NfcTagInfo where uid = ? and istemplate = 0 ", uid);//删除数据
            dao.updateRaw("delete from NfcTagData where tag_uid = ?", uid);//删除数据
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<NfcTagInfo> getAllNfcTagInfoTemplate() {
        try {
            QueryBuilder<NfcTagInfo, Integer> queryBuilder = dao.queryBuilder();
            // Templates only, highest id first; null on failure.
            queryBuilder.orderBy("id", false).where().eq("istemplate", 1);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * First template with this serial number; uid plays no part.
     */
    public NfcTagInfo getNfcTagInfoTemplateByNo(String serial_no) {
        try {
            QueryBuilder<NfcTagInfo, Integer> queryBuilder = dao.queryBuilder();
            Where<NfcTagInfo, Integer> where = queryBuilder.where();
            where.eq("serial_no", serial_no).and().eq("istemplate", 1);
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes only when the row is a template; a non-template row with this id is left alone.
     */
    public void removeItemById(int id) {
        try {
            dao.updateRaw("delete from NfcTagInfo where id = '" + id + "' and istemplate = 1 ");//删除数据
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void updateById(int id) {
        try {
            // Sets isupload to 1 whatever the row's istemplate value; an unknown id changes
            // nothing.
            dao.updateRaw("update NfcTagInfo set isupload=1 where id = '" + id + "'");//标记为已上传
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
