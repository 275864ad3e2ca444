/*
 * Reads a tag's info and all of its logged records in one pass, parses them into NfcTagData rows
 * and fills the info with over-limit counts, fault counts, MKT and location.
 * ByteDataUtil.parseInfo supplies the info, which sets record count, type and limits. The data
 * area is then read, rotated if the log has wrapped, and parsed by insertDataItem. After that, a
 * stop block is written back if requested. arg1 carries the outcome: 0 info not parsed, 1 success
 * (obj is the info), 2 type "other", 3 records rejected, 4 exception. onPostExecute turns that
 * into a toast and forwards successes to the activity with code 0.
 */
package cn.elbetor.jcnfcscan.task;

import android.app.ProgressDialog;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Message;

import cn.elbetor.jcnfcscan.R;
import cn.elbetor.jcnfcscan.base.NFCActivity;
import cn.elbetor.jcnfcscan.dao.NfcTagDataDao;
import cn.elbetor.jcnfcscan.dao.NfcTagInfoDao;
import cn.elbetor.jcnfcscan.util.ByteDataUtil;
import cn.elbetor.jcnfcscan.util.DateUtil;
import cn.elbetor.jcnfcscan.util.Helper;
import cn.elbetor.jcnfcscan.util.NFCCommand;
import cn.elbetor.jcnfcscan.util.PreferenceUtil;
import cn.elbetor.jcnfcscan.vo.DataDevice;
import cn.elbetor.jcnfcscan.vo.NfcTagData;
import cn.elbetor.jcnfcscan.vo.NfcTagInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ReadNFCInfoDatasNTask extends AsyncTask<Tag, Void, Message> {

    private NFCActivity context;
    private ProgressDialog progressDialog;
    private NfcTagInfoDao nfcTagInfoDao;
    private NfcTagDataDao nfcTagDataDao;

    public ReadNFCInfoDatasNTask(NFCActivity context) {
        super();
        this.context = context;
        nfcTagInfoDao = new NfcTagInfoDao(context);
        nfcTagDataDao = new NfcTagDataDao(context);
        progressDialog = new ProgressDialog(context, R.style.dialognew);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(context.getString(R.string.dialog_title));
        progressDialog.setMessage(context.getString(R.string.dialog_nfc_read_info_data));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    @Override
    protected Message doInBackground(Tag... params) {
        Message message = new Message();
        List<NfcTagData> list = new ArrayList<>();
        try {
            Tag tag = params[0];
            //获取设备信息
            DataDevice dataDevice = new DataDevice();
            NFCCommand.getNFCDeviceInfo(tag, dataDevice);
            //解析标签信息
            NfcTagInfo nfcTagInfo = ByteDataUtil.parseInfo(tag);
            if (nfcTagInfo != null) {
                // The info records the device's default time-zone ID at read time.
                nfcTagInfo.setReadTimeZone(TimeZone.getDefault().getID());
            }
            if (nfcTagInfo == null) {
                message.arg1 = 0;
            } else {
                if ("other".equals(nfcTagInfo.getTag_type())) {
                    message.arg1 = 2;
                } else {
                    int record_num = nfcTagInfo.getRecord_num();
                    if (record_num != 0) {
                        //获得要读取的数值起始地址
                        byte[] startAddress = new byte[]{0x00, 0x30};//起始地址
                        //读取数据长度
                        int addressSiteNum;
                        // The data area holds at most 8000 bytes: 4000 two-byte temperature
                        // records or 2000 four-byte humidity records; e.g. 1500 humidity records
                        // need 6000 bytes, which is 1500 blocks.
                        if (nfcTagInfo.getTag_type().equals("temp")) {
                            if (record_num <= 4000)
                                addressSiteNum = record_num * 2; //记录总地址位数
                            else addressSiteNum = 8000;
                        } else {
                            if (record_num <= 2000)
                                addressSiteNum = record_num * 4; //记录总地址位数
                            else addressSiteNum = 8000;
                        }
                        int blockNum = addressSiteNum / 4;//记录总块数
                        if (addressSiteNum % 4 != 0) { //不能整除块数加1
                            blockNum++;
                        }
                        String blockNumHex = Integer.toHexString(blockNum);//数据区域块数(4位)
                        //转16进制字节
                        byte[] b_blockNum = Helper.ConvertStringToHexBytesArray(Helper.StringForceDigit(blockNumHex, 4));
                        //读取数据
                        byte[] response = NFCCommand.SendReadMultipleBlockCommandCustom2(tag, startAddress, b_blockNum, dataDevice);
                        byte[] datas = new byte[response.length - 1];
                        if (nfcTagInfo.getTag_type().equals("temp")) {
                            if (record_num > 4000) {
                                // When the count exceeds capacity, datas is rotated so it starts
                                // at the slot for record record_num % 4000. Example: 4100 records
                                // gives offset 200 and startIndex 201. The 7800 bytes from
                                // response[201] go first, then response[1..200] fill the last 200
                                // bytes.
                                int startIndex = record_num % 4000 * 2 + 1;
                                System.arraycopy(response, startIndex, datas, 0, 8000 - record_num % 4000 * 2);
                                System.arraycopy(response, 1, datas, 8000 - record_num % 4000 * 2, startIndex - 1);
                            } else {
                                System.arraycopy(response, 1, datas, 0, response.length - 1);
                            }
                        } else {
                            if (record_num > 2000) {
                                // Same rotation for 4-byte records; e.g. 2100 records gives offset
                                // 400, so 7600 bytes from response[401] go first, then
                                // response[1..400].
                                int startIndex = record_num % 2000 * 4 + 1;
                                System.arraycopy(response, startIndex, datas, 0, 8000 - record_num % 2000 * 4);
                                System.arraycopy(response, 1, datas, 8000 - record_num % 2000 * 4, startIndex - 1);
                            } else {
                                System.arraycopy(response, 1, datas, 0, response.length - 1);
                            }
                        }
                        //处理数据
                        if (insertDataItem(datas, nfcTagInfo) == null) {
                            message.arg1 = 3;
                            return message;
                        }
                    } else {
                        // With zero records the empty array still goes through insertDataItem, so
                        // counts, MKT 0 and location are set on the info.
                        if (insertDataItem(new byte[]{}, nfcTagInfo) == null) {
                            message.arg1 = 3;
                            return message;
                        }
                    }

                    // The stop block at 0x0002 holds the start month 1-12, the full year modulo
                    // 2000 (a year in the 2000s becomes its last two digits), 0x02 and the tag's
                    // type value.
                    if (nfcTagInfo.getIs_readstop() == 1) {
                        //写标签为停止记录
                        //获得要写入的起始地址

                        byte[] startAddress = new byte[]{0x00, 0x02};
                        //数据
                        byte[] b_new_value = new byte[4];
                        Date date = nfcTagInfo.getStart_time();
                        b_new_value[0] = (byte) (date.getMonth() + 1);
                        b_new_value[1] = (byte) ((date.getYear() + 1900) % 2000);
                        b_new_value[2] = 0x02;
                        b_new_value[3] = (byte) nfcTagInfo.getTag_type_value();
                        //写数据
                        NFCCommand.SendWriteMultipleBlockCommand(tag, startAddress, b_new_value, dataDevice);
                    }
                    message.arg1 = 1;
                    message.obj = nfcTagInfo;
                }
            }
        } catch (Exception e) {
            message.arg1 = 4;
            e.printStackTrace();
        }
        return message;
    }

    /**
     * 解析数据
     */
    private List<NfcTagData> insertDataItem(byte[] datas, NfcTagInfo nfcTagInfo) {
        int len = datas.length;
        boolean iswd = "temp".equals(nfcTagInfo.getTag_type());
        List<NfcTagData> list = new ArrayList<NfcTagData>();
        try {
            double mkt = 0, mkt2 = 0;
            int tempGZCount = 0;
            int humGZCount = 0;
            int tempOverCount = 0;
            int humOverCount = 0;
            int record_index = 0;
            boolean isError = false;
            int index = 0;
            if (iswd) {
                // The count is clamped to what datas holds after the rotation above; the clamped
                // value stays on the info that is returned to the caller.
                nfcTagInfo.setRecord_num(nfcTagInfo.getRecord_num() > 4000 ? 4000 : nfcTagInfo.getRecord_num());
            } else {
                nfcTagInfo.setRecord_num(nfcTagInfo.getRecord_num() > 2000 ? 2000 : nfcTagInfo.getRecord_num());
            }
            for (int i = 0; i < nfcTagInfo.getRecord_num(); i++) {
                byte[] temp = new byte[2];
                temp[0] = datas[index + 1];
                temp[1] = datas[index];
                // Both bytes 0xFF means the slot was never written, and the whole parse is
                // rejected rather than returning partial records.
                if (temp[0] == -1 && temp[1] == -1) {
                    return null;
                }
                boolean isfs = false;
                if (Math.abs(temp[0] >> 7) == 1) {
                    temp[0] ^= 0x80;
                    isfs = true;
                }
                float result = Helper.Convert2bytesHexaFormatToInt(temp);
                NfcTagData nfcTagData = new NfcTagData();
                nfcTagData.setRead_time(new Date());
                nfcTagData.setTag_uid(nfcTagInfo.getUid());
                nfcTagData.setRecord_time(DateUtil.getGapDate(nfcTagInfo.getStart_time(), nfcTagInfo.getInterval_time(), i));
                nfcTagData.setTag_serial_no(nfcTagInfo.getSerial_no());
                nfcTagData.setTimeZone(nfcTagInfo.getTimeZone());
                if (isfs) {
                    nfcTagData.setData_value(0 - result / 10);
                } else {
                    nfcTagData.setData_value(result / 10);
                }
                nfcTagData.setTempOverType(0);
                //判断温度是否超上下限
                if (nfcTagData.getData_value() > nfcTagInfo.getTemp_upper_limit()) {
                    nfcTagData.setTempOverType(1);
                }
                if (nfcTagData.getData_value() < nfcTagInfo.getTemp_lower_limit()) {
                    nfcTagData.setTempOverType(2);
                }
                // Unlike the older task, over-limit records go into tempOverCount, while
                // tempGZCount counts only readings whose magnitude is exactly 8000.
                if (nfcTagData.getTempOverType() > 0) {
                    nfcTagInfo.setTempOverType(1);
                    tempOverCount++;
                }
                // result is the magnitude after the sign bit is cleared. A value of 8000 sets the
                // GZ flags and is kept out of the MKT sum, but it is still checked against the
                // limits above.
                if (result == 8000) {
                    nfcTagInfo.setTempGZType(1);
                    nfcTagData.setTempGZTypt(1);
                    tempGZCount++;
                } else {
                    mkt += Math.exp(-10000 / (nfcTagData.getData_value() + 273.1));
                }
                if (iswd) {
                    nfcTagData.setTag_type("temp");
                    index += 2;
                } else {
                    nfcTagData.setTag_type("hum");
                    temp = new byte[2];
                    temp[0] = datas[index + 3];
                    temp[1] = datas[index + 2];
                    result = Helper.Convert2bytesHexaFormatToInt(temp);
                    nfcTagData.setData_value1(result / 10);
                    index += 4;
                    //判断湿度是否超上下限
                    nfcTagData.setHumOverType(0);
                    if (nfcTagData.getData_value1() > nfcTagInfo.getHum_upper_limit()) {
                        nfcTagData.setHumOverType(1);
                    }
                    if (nfcTagData.getData_value1() < nfcTagInfo.getHum_lower_limit()) {
                        nfcTagData.setHumOverType(2);
                    }
                    if (nfcTagData.getHumOverType() > 0) {
                        nfcTagInfo.setHumOverType(1);
                        humOverCount++;
                    }
                    // A humidity value of 4000 sets the humidity GZ flags and count; it is still
                    // checked against the limits above.
                    if (result == 4000) {
                        nfcTagInfo.setHumGZType(1);
                        nfcTagData.setHumGZType(1);
                        humGZCount++;
                    }
                }
                list.add(nfcTagData);
                record_index++;
            }
            // With no reading that is not a fault (no records, or faults only) the MKT stays 0.
            if (nfcTagInfo.getRecord_num() != tempGZCount) {
                // The divisor is the record count minus faulty readings.
                mkt = -Math.log(mkt / (nfcTagInfo.getRecord_num() - tempGZCount));
                mkt = 10000 / mkt - 273.1;
                BigDecimal b = new BigDecimal(mkt);
                // Rounded half-up to one decimal, e.g. 24.96 becomes 25.0.
                mkt = b.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                // The bounds depend on the "unit" preference: 0 uses 300/-200, any other value
                // uses 572/-328, which are 300 and -200 run through C×1.8+32. An MKT at or beyond
                // either bound is saved as 0.
                if (mkt >= (PreferenceUtil.getInt("unit", 0) == 0 ? 300 : 572)
                        || mkt <= (PreferenceUtil.getInt("unit", 0) == 0 ? -200 : -328)) {
                    mkt2 = 0.0;
                } else {
                    mkt2 = mkt;
                }
            }
            if (isError) {
                return null;
            }
            // Location comes from stored preferences and defaults to empty strings.
            nfcTagInfo.setLongitude(PreferenceUtil.getString("Longitude", ""));
            nfcTagInfo.setLatitude(PreferenceUtil.getString("Latitude", ""));
            nfcTagInfo.setMkt(mkt2);
            nfcTagInfo.setTempOverCount(tempOverCount);
            nfcTagInfo.setHumOverCount(humOverCount);
            nfcTagInfo.setTempGZCount(tempGZCount);
            nfcTagInfo.setHumGZCount(humGZCount);
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Message message) {
        super.onPostExecute(message);
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
        // Only code 1 reaches the activity; codes 0, 3 and 4 all show the generic read-error
        // toast.
        switch (message.arg1) {
            case 1:
                context.showToast(context.getString(R.string.read_nfc_success));
                context.onPostExecute(message, 0);
                break;
            case 2:
                context.showToast(context.getString(R.string.read_nfc_error_type));
                break;
            default:
                context.showToast(context.getString(R.string.read_nfc_error));
                break;
        }
    }
}
