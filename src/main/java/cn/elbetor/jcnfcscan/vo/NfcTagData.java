/*
 * ORMLite row for one reading of a tag, stored in the table NfcTagData. tag_info_id is indexed; it
 * links records to their NfcTagInfo row and speeds up per-tag queries. Each row also keeps its own
 * copy of the tag's UID, serial number and type. The class is Serializable, so rows can be put
 * into Intent extras. tempid has no annotation and is never persisted.
 */
package cn.elbetor.jcnfcscan.vo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * 标签的一条记录：温度 data_value，湿度 data_value1（仅温湿度标签）
 */
@DatabaseTable(tableName = "NfcTagData")
public class NfcTagData implements Serializable {

    /**
     * generatedId makes the database assign id on insert, so a new row has id 0 until it is saved.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(index = true)
    private int tag_info_id;
    @DatabaseField
    private String tag_uid;
    @DatabaseField
    private String tag_serial_no;
    @DatabaseField
    private String tag_type;
    @DatabaseField
    private Float data_value;
    /**
     * A boxed Float, so this column can hold null where no humidity value is set.
     */
    @DatabaseField
    private Float data_value1;
    @DatabaseField
    private Date record_time;
    @DatabaseField
    private Date read_time;
    @DatabaseField
    private String timeZone;
    @DatabaseField
    private int tempOverType;
    @DatabaseField
    private int humOverType;
    /**
     * ORMLite names each column after its field, so renaming a field such as tempGZTypt changes
     * the table schema and needs a database upgrade.
     */
    @DatabaseField
    private int tempGZTypt;
    @DatabaseField
    private int humGZType;
    /**
     * 列表中的序号，只用于显示，不保存
     */
    private int tempid;

    public void setTag_info_id(int tag_info_id) {
        this.tag_info_id = tag_info_id;
    }

    public void setTag_uid(String tag_uid) {
        this.tag_uid = tag_uid;
    }

    public void setTag_serial_no(String tag_serial_no) {
        this.tag_serial_no = tag_serial_no;
    }

    public String getTag_type() {
        return tag_type;
    }

    public void setTag_type(String tag_type) {
        this.tag_type = tag_type;
    }

    public Float getData_value() {
        return data_value;
    }

    public void setData_value(Float data_value) {
        this.data_value = data_value;
    }

    public Float getData_value1() {
        return data_value1;
    }

    public void setData_value1(Float data_value1) {
        this.data_value1 = data_value1;
    }

    public Date getRecord_time() {
        return record_time;
    }

    public void setRecord_time(Date record_time) {
        this.record_time = record_time;
    }

    public void setRead_time(Date read_time) {
        this.read_time = read_time;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public int getTempOverType() {
        return tempOverType;
    }

    public void setTempOverType(int tempOverType) {
        this.tempOverType = tempOverType;
    }

    public int getHumOverType() {
        return humOverType;
    }

    public void setHumOverType(int humOverType) {
        this.humOverType = humOverType;
    }

    public void setTempGZTypt(int tempGZTypt) {
        this.tempGZTypt = tempGZTypt;
    }

    public void setHumGZType(int humGZType) {
        this.humGZType = humGZType;
    }

    public int getTempid() {
        return tempid;
    }

    public void setTempid(int tempid) {
        this.tempid = tempid;
    }
}
