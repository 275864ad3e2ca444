/*
 * Reads and writes NfcTagData rows through one ORMLite Dao obtained from DatabaseHelper in the
 * constructor. The statistics methods write into fields of a passed NfcTagInfo instead of
 * returning values. The raw SQL returns one row of strings, which Float.parseFloat turns into
 * numbers. setMaxMinValue and setAVGValue choose calls to getMMValue and getAVGValue by tag type,
 * while setMMAA fills all six figures from a single query. The insert paths put rows in one at a
 * time, as an ORMLite batch, or inside a transaction, and the batch and transaction paths first
 * stamp the owning info id on each row.
 */
package cn.elbetor.jcnfcscan.dao;

import android.content.Context;

import cn.elbetor.jcnfcscan.util.DateUtil;
import cn.elbetor.jcnfcscan.vo.NfcTagData;
import cn.elbetor.jcnfcscan.vo.NfcTagInfo;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO for NfcTagData rows. Every method catches and prints its exceptions, so a failure shows up
 * as null, an unchanged field or no effect; only removeItemsByTagInfoId passes it on to the
 * delete task.
 */
public class NfcTagDataDao {
    private DatabaseHelper helper;
    /**
     * Stays null if the constructor's lookup throws; later calls then fail on it.
     */
    private Dao<NfcTagData, Integer> dao;
    private Context context;

    public NfcTagDataDao(Context context) {
        this.context = context;
        try {
            helper = DatabaseHelper.getHelper(context);
            dao = helper.getDao(NfcTagData.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void addItem(final NfcTagData nfcTagData) {
        try {
            dao.create(nfcTagData);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts max and min of data_value for one tag type and info id into the temperature fields when
     * type is "temp", otherwise into the humidity fields. With no matching rows SQL yields null
     * for both, Float.parseFloat(null) throws, and the catch leaves the fields as they were.
     */
    public void getMMValue(String type, int id, NfcTagInfo nfcTagInfo) {
        GenericRawResults<String[]> rawResults = null;
        try {
            rawResults = dao.queryRaw("select max(data_value),min(data_value) from NfcTagData where tag_type=? and tag_info_id = " + id, type);
            String[] strings = rawResults.getResults().get(0);
            if ("temp".equals(type)) {
                nfcTagInfo.setMax_temp(Float.parseFloat(strings[0]));
                nfcTagInfo.setMin_temp(Float.parseFloat(strings[1]));
            } else {
                nfcTagInfo.setMax_hum(Float.parseFloat(strings[0]));
                nfcTagInfo.setMin_hum(Float.parseFloat(strings[1]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Averages data_value for one type and info id, skipping rows whose value equals miss_value,
     * and stores it in temp_avg or hum_avg. Only "temp" selects the temperature field; any other
     * type writes hum_avg. If no rows remain the average is null, so the field stays unchanged.
     */
    public void getAVGValue(String type, int id, NfcTagInfo nfcTagInfo, int miss_value) {
        GenericRawResults<String[]> rawResults;
        try {
            rawResults = dao.queryRaw("select avg(data_value) from NfcTagData where tag_type=? and tag_info_id = " + id + " and data_value != " + miss_value, type);
            String[] strings = rawResults.getResults().get(0);
            if ("temp".equals(type)) {
                nfcTagInfo.setTemp_avg(Float.parseFloat(strings[0]));
            } else {
                nfcTagInfo.setHum_avg(Float.parseFloat(strings[0]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A "temp" tag gets only temperature figures; any other tag type gets both, from two queries
     * on the same data_value column told apart by tag_type.
     */
    public void setMaxMinValue(NfcTagInfo nfcTagInfo) {
        if ("temp".equals(nfcTagInfo.getTag_type())) {
            getMMValue(nfcTagInfo.getTag_type(), nfcTagInfo.getId(), nfcTagInfo);
        } else {
            getMMValue("temp", nfcTagInfo.getId(), nfcTagInfo);
            getMMValue("hum", nfcTagInfo.getId(), nfcTagInfo);
        }
    }

    /**
     * Same dispatch as setMaxMinValue; the excluded value passed is 8000 for temperature rows and
     * 4000 for humidity rows.
     */
    public void setAVGValue(NfcTagInfo nfcTagInfo) {
        if ("temp".equals(nfcTagInfo.getTag_type())) {
            getAVGValue(nfcTagInfo.getTag_type(), nfcTagInfo.getId(), nfcTagInfo, 8000);
        } else {
            getAVGValue("temp", nfcTagInfo.getId(), nfcTagInfo, 8000);
            getAVGValue("hum", nfcTagInfo.getId(), nfcTagInfo, 4000);
        }
    }

    /**
     * Unlike the per-type methods, reads temperature from data_value and humidity from data_value1
     * of the same rows, with no tag_type filter. Rows whose data_value is 800 are left out of all
     * six figures, humidity included. ifnull turns an empty set into 0, so with no rows all six
     * fields become 0 rather than staying unchanged.
     */
    public void setMMAA(NfcTagInfo nfcTagInfo) {
        GenericRawResults<String[]> rawResults;
        try {
            rawResults = dao.queryRaw("select ifnull(max(data_value),0),ifnull(max(data_value1),0),ifnull(min(data_value),0),ifnull(min(data_value1),0),ifnull(avg(data_value),0),ifnull(avg(data_value1),0) from nfctagdata where data_value !=800 and tag_info_id=" + nfcTagInfo.getId());
            // Result columns follow the select list: max, max, min, min, avg, avg, alternating
            // data_value and data_value1.
            String[] strings = rawResults.getResults().get(0);
            nfcTagInfo.setMax_temp(Float.parseFloat(strings[0]));
            nfcTagInfo.setMax_hum(Float.parseFloat(strings[1]));
            nfcTagInfo.setMin_temp(Float.parseFloat(strings[2]));
            nfcTagInfo.setMin_hum(Float.parseFloat(strings[3]));
            nfcTagInfo.setTemp_avg(Float.parseFloat(strings[4]));
            nfcTagInfo.setHum_avg(Float.parseFloat(strings[5]));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the largest and smallest NfcTagData id among rows of the given infos, as strings; no
     * matching rows gives "0" and "0". On any failure, an empty list included, it returns a
     * two-element array of nulls.
     */
    public String[] getMaxMinId(List<NfcTagInfo> nfcTagInfos) {
        GenericRawResults<String[]> rawResults;
        try {
            String infoIdsStr = "";
            for (NfcTagInfo nfcTagInfo : nfcTagInfos) {
                infoIdsStr += nfcTagInfo.getId() + ",";
            }
            // Drops the trailing comma: ids 3 and 7 build "3,7," and become "3,7". An empty list
            // makes the end index −1, substring throws, and the catch returns the null pair.
            infoIdsStr = infoIdsStr.substring(0, infoIdsStr.length() - 1);
            rawResults = dao.queryRaw("select ifnull(max(id),0),ifnull(min(id),0) from nfctagdata where tag_info_id in (" + infoIdsStr + ")");
            return rawResults.getResults().get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new String[2];
    }

    /**
     * Overwrites each item's tag_info_id with infoId before inserting it, so the caller's objects
     * are changed in place. callBatchTasks runs the loop as one ORMLite batch. A failing insert
     * ends the loop, the exception is only printed, and later items are not inserted.
     */
    public void patchAddItems(final List<NfcTagData> list, final int infoId) {
        try {
            dao.callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    for (NfcTagData data : list) {
                        data.setTag_info_id(infoId);
                        dao.create(data);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same stamping and insert loop, run inside a transaction. The inner catch swallows
     * SQLException, so the callable returns normally and the transaction commits the rows created
     * before the failing one.
     */
    public void patchAddItems1(final List<NfcTagData> list, final int infoId) {
        try {
            TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Void>() {
                public Void call() throws Exception {
                    try {
                        for (NfcTagData data : list) {
                            data.setTag_info_id(infoId);
                            dao.create(data);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void removeItem(final NfcTagData nfcTagData) {
        try {
            dao.delete(nfcTagData);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void removeItemsByTagInfoId(final int tagInfoId) {
        try {
            dao.updateRaw("delete from nfctagdata where tag_info_id = " + tagInfoId);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Deletes by tag_uid as a bound parameter, clearing the data of every info row with that uid
     * at once. The uid is used exactly as given, with no trimming.
     */
    public void removeItemsByUid(final String tagUid) {
        try {
            dao.updateRaw("delete from nfctagdata where tag_uid = ?", tagUid);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns every row of one info with no ordering applied, or null on failure, so callers must
     * check for null.
     */
    public List<NfcTagData> getAllItems(int info_id) {
        try {
            return dao.queryBuilder().where()
                    .eq("tag_info_id", info_id)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Keeps one info's rows with data_value >= tempStatus and record_time >= date, all joined by
     * AND. For any tag type other than "temp" it also requires data_value1 >= humidityStatus.
     * Returns null on failure.
     */
    public List<NfcTagData> onQuery(NfcTagInfo tagInfo, int tempStatus, int humidityStatus, Date date) {
        try {
            if ("temp".equals(tagInfo.getTag_type())) {
                return dao.queryBuilder().where()
                        .eq("tag_info_id", tagInfo.getId())
                        .and()
                        .ge("data_value", tempStatus)
                        .and()
                        .ge("record_time", date)
                        .query();
            } else {
                return dao.queryBuilder().where()
                        .eq("tag_info_id", tagInfo.getId())
                        .and()
                        .ge("data_value", tempStatus)
                        .and()
                        .ge("data_value1", humidityStatus)
                        .and()
                        .ge("record_time", date)
                        .query();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * queryType 1 returns the records that exceed a limit; otherwise the records are
     * filtered by time range and by the given value ranges.
     */
    public List<NfcTagData> onQuery(NfcTagInfo nfcTagInfo, int queryType, String date_start, String date_end, String temp_start, String temp_end, String hum_start, String hum_end) {
        try {
            if (queryType == 1) {
                QueryBuilder<NfcTagData, Integer> queryBuilder = dao.queryBuilder();
                Where<NfcTagData, Integer> where = queryBuilder.where();

                where.or(where.and(where.gt("tempOverType", 0), where.eq("tag_info_id", nfcTagInfo.getId())),
                        where.and(where.gt("humOverType", 0), where.eq("tag_info_id", nfcTagInfo.getId())));
                return queryBuilder.query();
            } else if ("hum".equals(nfcTagInfo.getTag_type())) {
                QueryBuilder<NfcTagData, Integer> queryBuilder = dao.queryBuilder();
                Where<NfcTagData, Integer> where = queryBuilder.where();
                where.eq("tag_info_id", nfcTagInfo.getId())
                        .and()
                        .ge("record_time", DateUtil.StrToDate(date_start))
                        .and()
                        .le("record_time", DateUtil.StrToDate(date_end));
                // A bound that Double.parseDouble cannot read throws NumberFormatException, which
                // the catch turns into a null result.
                if (hum_start != null && !hum_start.equals("")) {
                    where.and()
                            .ge("data_value1", Double.parseDouble(hum_start));
                }
                if (hum_end != null && !hum_end.equals("")) {
                    where.and()
                            .le("data_value1", Double.parseDouble(hum_end));
                }
                if (temp_start != null && !temp_start.equals("")) {
                    where.and()
                            .ge("data_value", Double.parseDouble(temp_start));
                }
                if (temp_end != null && !temp_end.equals("")) {
                    where.and()
                            .le("data_value", Double.parseDouble(temp_end));
                }
                return queryBuilder.query();
            } else {
                // Every tag type other than "hum" ends up here and filters only on temperature;
                // hum_start and hum_end are ignored.
                QueryBuilder<NfcTagData, Integer> queryBuilder = dao.queryBuilder();
                Where<NfcTagData, Integer> where = queryBuilder.where();
                where.eq("tag_info_id", nfcTagInfo.getId())
                        .and()
                        .ge("record_time", DateUtil.StrToDate(date_start))
                        .and()
                        .le("record_time", DateUtil.StrToDate(date_end));
                if (temp_start != null && !temp_start.equals("")) {
                    where.and()
                            .ge("data_value", Double.parseDouble(temp_start));
                }
                if (temp_end != null && !temp_end.equals("")) {
                    where.and()
                            .le("data_value", Double.parseDouble(temp_end));
                }
                return queryBuilder.query();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
