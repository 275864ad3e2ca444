/*
 * Reads the logged records from an NFC tag whose info is already known, turns them into NfcTagData
 * rows with over-limit flags and a mean kinetic temperature (MKT), and stores the rows and the
 * updated info through the two DAOs. When the info asks for it, it also writes a stop block back
 * to the tag. The constructor builds the DAOs and a non-cancelable dialog, and onPreExecute shows
 * that dialog. doInBackground does all tag I/O and storage off the UI thread. onPostExecute
 * dismisses the dialog and hands the Message to the activity with code 2: arg1 is 1 with obj set
 * to the info on success, or 0 if any step threw.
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
import cn.elbetor.jcnfcscan.util.DateUtil;
import cn.elbetor.jcnfcscan.util.Helper;
import cn.elbetor.jcnfcscan.util.NFCCommand;
import cn.elbetor.jcnfcscan.vo.DataDevice;
import cn.elbetor.jcnfcscan.vo.NfcTagData;
import cn.elbetor.jcnfcscan.vo.NfcTagInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReadNFCDataTask extends AsyncTask<Tag, Void, Message> {

    private NFCActivity context;
    private ProgressDialog progressDialog;
    private NfcTagInfo nfcTagInfo;
    private NfcTagDataDao nfcTagDataDao;
    private NfcTagInfoDao nfcTagInfoDao;

    public ReadNFCDataTask(NFCActivity context, NfcTagInfo nfcTagInfo) {
        super();
        this.context = context;
        this.nfcTagInfo = nfcTagInfo;
        nfcTagDataDao = new NfcTagDataDao(context);
        nfcTagInfoDao = new NfcTagInfoDao(context);
        progressDialog = new ProgressDialog(context, R.style.dialognew);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(context.getString(R.string.dialog_title));
        progressDialog.setMessage(context.getString(R.string.dialog_nfc_read_data));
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
        // arg1 becomes 1 only after the read, the storage and the optional write have all
        // finished, so any exception leaves 0 and obj null.
        message.arg1 = 0;
        try {
            Tag tag = params[0];
            //获取设备信息
            DataDevice dataDevice = new DataDevice();
            // Fills dataDevice with the tag details that every later read and write command takes
            // as an argument.
            NFCCommand.getNFCDeviceInfo(tag, dataDevice);
            //记录条数
            int record_num = nfcTagInfo.getRecord_num();
            //获得要读取的数值起始地址
            byte[] startAddress = new byte[]{0x00, 0x30};//起始地址
            //读取数据长度
            int addressSiteNum = record_num * 2; //记录总地址位数
            // Each record takes 2 bytes and each block holds 4, so this is the ceiling of bytes/4;
            // e.g. 5 records give 10 bytes, 10/4 = 2 with remainder 2, so 3 blocks.
            int blockNum = addressSiteNum / 4;//记录总块数
            if (addressSiteNum % 4 != 0) { //不能整除块数加1
                blockNum++;
            }
            // The block count goes to hex text, is forced to four digits by Helper and is
            // converted to the byte form the read command takes; e.g. 3 blocks gives "3".
            String blockNumHex = Integer.toHexString(blockNum);//数据区域块数(4位)
            //转16进制字节
            byte[] b_blockNum = Helper.ConvertStringToHexBytesArray(Helper.StringForceDigit(blockNumHex, 4));
            //读取数据
            byte[] response = NFCCommand.Send_several_ReadSingleBlockCommands_NbBlocks(tag, startAddress, b_blockNum, dataDevice);
            // The first response byte is skipped, so only the bytes after it are parsed as
            // records.
            byte[] datas = new byte[response.length - 1];
            System.arraycopy(response, 1, datas, 0, response.length - 1);
            //处理数据
            insertDataItem(datas, nfcTagInfo);

            // The 4-byte stop block at address 0x0007 holds the start day of month, month 1-12,
            // Date.getYear() (years since 1900) cast to a byte, and 0x02.
            if (nfcTagInfo.getIs_readstop() == 1) {
                //写标签为停止记录
                //获得要写入的起始地址
                startAddress = new byte[]{0x00, 0x07};
                //数据
                byte[] b_new_value = new byte[4];
                Date date = nfcTagInfo.getStart_time();
                b_new_value[0] = (byte) date.getDate();
                b_new_value[1] = (byte) (date.getMonth() + 1);
                b_new_value[2] = (byte) date.getYear();
                b_new_value[3] = 0x02;
                //写数据
                NFCCommand.SendWriteSingleBlockCommand(tag, startAddress, b_new_value, dataDevice);
            }

            message.arg1 = 1;
            message.obj = nfcTagInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * 保存数据
     */
    private void insertDataItem(byte[] datas, NfcTagInfo nfcTagInfo) {
        int len = datas.length;
        // Only type "temp" is parsed as 2-byte temperature records; every other type is read as
        // 4-byte records (temperature then humidity).
        boolean iswd = "temp".equals(nfcTagInfo.getTag_type());
        List<NfcTagData> list = new ArrayList<NfcTagData>();
        double mkt = 0, mkt2 = 0;
        int tempGZCount = 0;
        int humGZCount = 0;
        int record_index = 0;
        // The loop advances by 2 or 4 bytes per record and stops after the tag's record count
        // (the last block may hold padding); a record that can't be parsed ends the loop.
        for (int index = 0; index < len && record_index < nfcTagInfo.getRecord_num(); ) {
            try {
                // The stored value is low byte first, so the two bytes are swapped to put the high
                // byte in temp[0].
                byte[] temp = new byte[2];
                temp[0] = datas[index + 1];
                temp[1] = datas[index];
                boolean isfs = false;
                // temp[0] is a signed byte, so >>7 gives -1 when the top bit is set and 0
                // otherwise, and abs turns that into 1; the bit is a sign flag, e.g. high byte
                // 0x81 becomes 0x01 with isfs set.
                if (Math.abs(temp[0] >> 7) == 1) {
                    temp[0] ^= 0x80;
                    isfs = true;
                }
                float result = Helper.Convert2bytesHexaFormatToInt(temp);
                NfcTagData nfcTagData = new NfcTagData();
                nfcTagData.setRead_time(new Date());
                nfcTagData.setTag_info_id(nfcTagInfo.getId());
                nfcTagData.setTag_uid(nfcTagInfo.getUid());
                // Record time is derived from the tag's start time, its interval and the record's
                // position.
                nfcTagData.setRecord_time(DateUtil.getGapDate(nfcTagInfo.getStart_time(), nfcTagInfo.getInterval_time(), record_index));
                nfcTagData.setTag_serial_no(nfcTagInfo.getSerial_no());
                if (isfs) {
                    // Values are stored in tenths, e.g. a raw 253 gives 25.3, negated when the
                    // sign bit was set.
                    nfcTagData.setData_value(0 - result / 10);
                } else {
                    nfcTagData.setData_value(result / 10);
                }
                nfcTagData.setTempOverType(0);
                //判断温度是否超上下限
                if (nfcTagData.getData_value() > nfcTagInfo.getTemp_upper_limit()) {
                    nfcTagData.setTempOverType(1);
                }
                // Checked after the upper limit, so if both tests hold the record ends up with
                // type 2.
                if (nfcTagData.getData_value() < nfcTagInfo.getTemp_lower_limit()) {
                    nfcTagData.setTempOverType(2);
                }
                // Any out-of-range record marks the whole info, and here tempGZCount counts
                // over-limit records.
                if (nfcTagData.getTempOverType() > 0) {
                    nfcTagInfo.setTempOverType(1);
                    tempGZCount++;
                }
                // Every reading goes into the exponential sum of the mean kinetic temperature.
                mkt += Math.exp(-10000 / (nfcTagData.getData_value() + 273.1));
                if (iswd) {
                    nfcTagData.setTag_type("temp");
                    index += 2;
                } else {
                    nfcTagData.setTag_type("hum");
                    // Humidity comes from the next two bytes in the same low-byte-first order,
                    // with no sign handling, also divided by 10.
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
                        humGZCount++;
                    }
                }
                list.add(nfcTagData);
                // record_index is both the position used for record times and the divisor of the
                // MKT average.
                record_index++;
            } catch (Exception e) {
                e.printStackTrace();
                // A read past the end of datas (e.g. a 4-byte record that only partly fits) stops
                // parsing and keeps the records already parsed.
                break;
            }
        }
        if (iswd) {
            // The sum is averaged over the readings; with none, the result is not finite and
            // Math.round gives 0.
            mkt = -Math.log(mkt / record_index);
            // MKT = 10000 / (-ln(mean of exp(-10000/(t+273.1)))) - 273.1, rounded to a whole
            // degree; e.g. every reading at 25.0 gives 298.1 back and so 25. Results of 300 or
            // more, or -200 or less, are saved as 0.
            mkt = Math.round(10000 / mkt - 273.1);
            if (mkt >= 300 || mkt <= -200) {
                mkt2 = 0.0;
            } else {
                mkt2 = mkt;
            }
        }
        // mkt2 stays 0 for non-"temp" tags.
        nfcTagInfo.setMkt(mkt2);
        nfcTagInfo.setTempGZCount(tempGZCount);
        nfcTagInfo.setHumGZCount(humGZCount);
        nfcTagDataDao.patchAddItems1(list, nfcTagInfo.getId());
        // setMMAA runs after the records are stored and before editItem so the saved info row
        // carries its values.
        nfcTagDataDao.setMMAA(nfcTagInfo);//设置MMAA
        nfcTagInfoDao.editItem(nfcTagInfo);
    }

    @Override
    protected void onPostExecute(Message message) {
        super.onPostExecute(message);
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
        // Code 2 tells the activity's callback that this task produced the message.
        context.onPostExecute(message, 2);
    }
}
