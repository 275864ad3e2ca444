/*
 * Converts between the raw data area of an NFC logger tag and NfcTagInfo. parseInfo reads 48
 * blocks from address 0 and decodes a 28-byte header (settings, start time, limits, record count,
 * flags) plus GB2312 text fields at offsets 28 to 191. Writing takes two steps. writeData1 reads
 * the same area and writes the text fields from block 7. Only if that succeeds does it call
 * writeData, which rewrites the header at block 0 and copies several read bytes back unchanged.
 * The read returns null and the write returns -1 when anything throws.
 */
package cn.elbetor.jcnfcscan.util;

import android.nfc.Tag;

import cn.elbetor.jcnfcscan.vo.DataDevice;
import cn.elbetor.jcnfcscan.vo.NfcTagInfo;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 字节数据解析工具
 */
public class ByteDataUtil {
    /**
     * All text fields on the tag are decoded and encoded with this charset, so each Chinese
     * character takes two bytes.
     */
    private static String charsetName = "GB2312";

    /**
     * 直接解析nfc标签的数据区域的原始数据为NfcTagInfo实体，失败时返回null
     */
    public static NfcTagInfo parseInfo(Tag tag) {
        NfcTagInfo nfcTagInfo = null;
        try {
            DataDevice dataDevice = new DataDevice();
            NFCCommand.getNFCDeviceInfo(tag, dataDevice);
            byte[] startAddress = new byte[]{0x00, 0x00};
            // 0x30 is 48 blocks; writeData1 expects 193 response bytes for this same read, one
            // leading status byte plus 192 data bytes, which is 4 bytes per block.
            byte[] bNbOfBlockToRead = new byte[]{0x00, 0x30};
            byte[] response = NFCCommand.SendReadMultipleBlockCommandCustom2(tag, startAddress, bNbOfBlockToRead, dataDevice);
            // Drops the leading status byte so that datas[i] is data offset i; a response too
            // short for the offsets below throws and the method returns null.
            byte[] datas = new byte[response.length - 1];
            System.arraycopy(response, 1, datas, 0, response.length - 1);
            nfcTagInfo = new NfcTagInfo();
            nfcTagInfo.setUid(dataDevice.getUid().replaceAll(" ", ""));
            nfcTagInfo.setRead_time(new Date());
            nfcTagInfo.setIstemplate(0);
            //采集间隔时间
            byte[] b_interval_time = new byte[]{0x00, datas[1]};
            int interval_time = Helper.Convert2bytesHexaFormatToInt(b_interval_time);
            nfcTagInfo.setInterval_time(interval_time);

            //延时记录
            byte[] b_delay_time = new byte[]{0x00, datas[2]};
            int delay_time = Helper.Convert2bytesHexaFormatToInt(b_delay_time);
            nfcTagInfo.setDelay_time(delay_time);

            // Byte 3 packs two flags: a high nibble of 1 sets is_circle and a low nibble of 1 sets
            // is_readstop, matching how writeData encodes them. Values other than 0x00, 0x01, 0x10
            // and 0x11 leave both flags at 0.
            byte ccdt = datas[3];
            nfcTagInfo.setIs_circle(0);
            nfcTagInfo.setIs_readstop(0);
            if (ccdt == 0x11) {
                //停止记录/禁止循环
                nfcTagInfo.setIs_circle(1);
                nfcTagInfo.setIs_readstop(1);
            }
            if (ccdt == 0x10) {
                //禁止循环
                nfcTagInfo.setIs_circle(1);
            }
            if (ccdt == 0x01) {
                //停止记录
                nfcTagInfo.setIs_readstop(1);
            }
            //记录数
            byte[] b_record_num = new byte[4];
            // Bytes 22, 21 and 20 are always used, and byte 16 (1, 2 or 3) picks 19, 18 or 17 as
            // the last one. For any other value of byte 16 the array stays all zeros.
            if (datas[16] == 0x01) {
                b_record_num[0] = datas[22];
                b_record_num[1] = datas[21];
                b_record_num[2] = datas[20];
                b_record_num[3] = datas[19];
            } else if (datas[16] == 0x02) {
                b_record_num[0] = datas[22];
                b_record_num[1] = datas[21];
                b_record_num[2] = datas[20];
                b_record_num[3] = datas[18];
            } else if (datas[16] == 0x03) {
                b_record_num[0] = datas[22];
                b_record_num[1] = datas[21];
                b_record_num[2] = datas[20];
                b_record_num[3] = datas[17];
            }
            int record_num = Helper.Convertbyte(b_record_num);
            nfcTagInfo.setRecord_num(record_num);
            byte b_is_stop_flag = datas[10];
            if (b_is_stop_flag == 0x01) {
                nfcTagInfo.setIs_stop_flag(1);
            } else {
                nfcTagInfo.setIs_stop_flag(0);
            }
            // Raw write-control byte; WriteNFCTagTask tests it for 0x55, and writeData1 tests it
            // for 0x00 and 0x45 when choosing the serial number.
            nfcTagInfo.setIs_write(datas[24]);

            //设备类型
            byte tag_type = datas[11];
            nfcTagInfo.setTag_type("other");
            nfcTagInfo.setTag_type_value(tag_type);
            nfcTagInfo.setDeviceType(tag_type);
            // 0x31 and 0x32 are temperature and 0x33 and 0x34 humidity, with 0x31 and 0x33
            // single-use and the others multi-use; any other type stays "other" and gets no label.
            if (tag_type == 0x31 || tag_type == 0x32) {
                nfcTagInfo.setTag_type("temp");
                if (tag_type == 0x31) {
                    nfcTagInfo.setTemp_tagType("单次");
                } else {
                    nfcTagInfo.setTemp_tagType("多次");
                }
            }
            if (tag_type == 0x33 || tag_type == 0x34) {
                nfcTagInfo.setTag_type("hum");
                if (tag_type == 0x33) {
                    nfcTagInfo.setTemp_tagType("单次");
                } else {
                    nfcTagInfo.setTemp_tagType("多次");
                }
            }

            String second = Helper.getDateStr(datas[4], "s");
            String minute = Helper.getDateStr(datas[5], "m");
            String hour = Helper.getDateStr(datas[6], "h");
            String date = Helper.getDateStr(datas[7], "d");
            String month = Helper.getDateStr(datas[8], "mm");
            String year = Helper.getDateStr(datas[9], "y");
            // Pads the year digits to four with a leading "2": "" gives 2000, "5" gives 2005 and
            // "24" gives 2024, while more than four characters gives 2999. writeData stores year %
            // 2000, so 2024 goes on the tag as 24.
            int yearLen = year.length();
            if (yearLen == 0) {
                year = "2000";
            } else if (yearLen == 1) {
                year = "200" + year;
            } else if (yearLen == 2) {
                year = "20" + year;
            } else if (yearLen == 3) {
                year = "2" + year;
            } else if (yearLen != 4) {
                year = "2999";
            }
            String dateStr = year + "-" + month + "-" + date + " " + hour + ":" + minute + ":" + second;
            Date date1 = DateUtil.StrToDate1(dateStr);
            // Once the count passes the capacity used here (4000 for temperature, 2000 for
            // humidity), the start moves forward by the overflow. With a 5-minute interval and
            // 4100 records it shifts by 100 × 5 = 500 minutes.
            if (nfcTagInfo.getTag_type().equals("temp")) {
                if (record_num > 4000) {
                    date1 = DateUtil.getStartDate(date1, interval_time, record_num - 4000);
                }
            } else if (nfcTagInfo.getTag_type().equals("hum")) {
                if (record_num > 2000) {
                    date1 = DateUtil.getStartDate(date1, interval_time, record_num - 2000);
                }
            }
            nfcTagInfo.setStart_time(date1);
            byte[] b_temp_lower_limit = new byte[2];
            b_temp_lower_limit[0] = 0;
            b_temp_lower_limit[1] = datas[12];
            // Each limit is one byte with the high byte forced to 0, and getFS then maps 128..255
            // to negative values.
            int temp_lower_limit = Helper.Convert2bytesHexaFormatToIntNew(b_temp_lower_limit);
            nfcTagInfo.setTemp_lower_limit(getFS(temp_lower_limit));

            byte[] b_temp_upper_limit = new byte[2];
            b_temp_upper_limit[0] = 0;
            b_temp_upper_limit[1] = datas[13];
            int temp_upper_limit = Helper.Convert2bytesHexaFormatToIntNew(b_temp_upper_limit);
            nfcTagInfo.setTemp_upper_limit(getFS(temp_upper_limit));
            if ("hum".equals(nfcTagInfo.getTag_type())) {
                byte[] b_hum_lower_limit = new byte[]{0x00, datas[14]};
                int hum_lower_limit = Helper.Convert2bytesHexaFormatToIntNew(b_hum_lower_limit);
                nfcTagInfo.setHum_lower_limit(getFS(hum_lower_limit));

                byte[] b_hum_upper_limit = new byte[]{0x00, datas[15]};
                int hum_upper_limit = Helper.Convert2bytesHexaFormatToIntNew(b_hum_upper_limit);
                nfcTagInfo.setHum_upper_limit(getFS(hum_upper_limit));
            }
            //电量
            int battery = datas[23];
            if (battery < 0) {
                battery = 4;
            }
            nfcTagInfo.setBattery(battery);
            //时区
            nfcTagInfo.setTimeZone(TimeZoneUtil.getNameById(datas[26]));
            //生产厂家
            byte[] b_firm = new byte[31];
            System.arraycopy(datas, 28, b_firm, 0, b_firm.length);
            String firm = Helper.ConvertHexByteArrayToString(b_firm);
            nfcTagInfo.setFirm(new String(Helper.ConvertStringToHexBytesArray(firm), charsetName).trim());
            //品牌
            byte[] b_brand = new byte[32];
            System.arraycopy(datas, 60, b_brand, 0, b_brand.length);
            String brand = Helper.ConvertHexByteArrayToString(b_brand);
            nfcTagInfo.setBrand(new String(Helper.ConvertStringToHexBytesArray(brand), charsetName).trim());
            //产地
            byte[] b_origin = new byte[48];
            System.arraycopy(datas, 92, b_origin, 0, b_origin.length);
            String origin = Helper.ConvertHexByteArrayToString(b_origin);
            nfcTagInfo.setOrigin(new String(Helper.ConvertStringToHexBytesArray(origin), charsetName).trim());
            //自编码
            byte[] b_serial_no = new byte[20];
            System.arraycopy(datas, 140, b_serial_no, 0, b_serial_no.length);
            String serial_no = Helper.ConvertHexByteArrayToString(b_serial_no);
            // The serial number occupies offsets 140..159 and is trimmed with StrUtil.strTrim
            // instead of String.trim.
            nfcTagInfo.setSerial_no(strTrim(new String(Helper.ConvertStringToHexBytesArray(serial_no), charsetName)));
            //备注
            byte[] b_remark = new byte[32];
            System.arraycopy(datas, 160, b_remark, 0, b_remark.length);
            String remark = Helper.ConvertHexByteArrayToString(b_remark);
            nfcTagInfo.setRemark(new String(Helper.ConvertStringToHexBytesArray(remark), charsetName).trim());
            //完成时间
            if("hum".equals(nfcTagInfo.getTag_type())){
                // The stop time is the start plus (records - 1) intervals, capped at 1999
                // intervals for humidity and 3999 otherwise. For example, 10 records at 5 minutes
                // end 45 minutes after the start. With 0 records num is -1, which getEndDate
                // ignores, so stop equals start.
                nfcTagInfo.setStop_time(DateUtil.getEndDate(nfcTagInfo.getStart_time(), nfcTagInfo.getInterval_time(), nfcTagInfo.getRecord_num() > 2000 ? 1999 : nfcTagInfo.getRecord_num() - 1));
            }else{
                nfcTagInfo.setStop_time(DateUtil.getEndDate(nfcTagInfo.getStart_time(), nfcTagInfo.getInterval_time(), nfcTagInfo.getRecord_num() > 4000 ? 3999 : nfcTagInfo.getRecord_num() - 1));
            }
            return nfcTagInfo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reinterprets 0..255 as a signed byte. For 128..255 (value >> 7 is 1) it computes |~(value -
     * 1)| - 256, which equals value - 256, so 200 becomes -56; values below 128 pass through.
     */
    private static int getFS(int value) {
        if (Math.abs(value >> 7) == 1) {
            value = value - 1;
            value = Math.abs(~value) - 256;
        }
        return value;
    }

    /**
     * Truncates toward zero; for a negative int ~|v| + 1 equals v, so -5.7 gives -5. The caller's
     * (byte) cast stores it in two's complement, so -5 becomes 0xFB.
     */
    private static int setFS(float value1) {
        int value = (int) value1;
        if (value < 0) {
            value = ~Math.abs(value) + 1;
        }
        return value;
    }

    private static String strTrim(String srcStr) {
        return StrUtil.strTrim(srcStr);
    }

    /**
     * A null string counts as empty. Longer strings are cut to fixlength characters, and shorter
     * ones get two spaces per missing character, so "AB" with fixlength 5 becomes "AB" plus six
     * spaces. Passing the string's own length returns it unchanged.
     */
    public static String getFixLenStr(String str, int fixlength) {
        if (str == null) {
            str = "";
        }
        int len = str.length();
        if (len > fixlength) {
            str = str.substring(0, fixlength);
        } else {
            len = fixlength - len;
            for (int i = 0; i < len; i++) {
                str += "  ";
            }
        }
        return str;
    }


    /**
     * 写入NfcTagInfo信息到NFC标签
     */
    public static int writeNfcTagInfo(Tag tag, NfcTagInfo nfcTagInfo, DataDevice dataDevice,NfcTagInfo readNfcTagInfo) {
        // Returns -1 on failure and otherwise the status byte of the final header write.
        return writeData1(tag, nfcTagInfo, dataDevice,readNfcTagInfo);

    }

    private static int writeData(Tag tag, NfcTagInfo nfcTagInfo, DataDevice dataDevice, byte[] datas_read, byte[] startAddress) {
        int result = -1;
        if (nfcTagInfo == null) {
            return -1;
        }
        try {
            // These are the 28 header bytes written from block 0, at the offsets parseInfo reads.
            // Bytes 0, 11, 16, 23, 24, 25 and 27 are copied from the read data, so they survive
            // the write. Bytes 10 and 17..22, which parseInfo reads as the stop flag and record
            // count, are reset to 0.
            byte[] datas = new byte[28];
            //是否作为模板
            datas[0] = datas_read[0];
            //采集时间
            datas[1] = (byte) nfcTagInfo.getInterval_time();
            //延时时间
            datas[2] = (byte) nfcTagInfo.getDelay_time();
            //停止记录和循环的逻辑
            byte readstop_circle = 0x00;
            if (nfcTagInfo.getIs_readstop() == 1 && nfcTagInfo.getIs_circle() == 1) {
                //停止记录/禁止循环
                readstop_circle = 0x11;
            }
            if (nfcTagInfo.getIs_readstop() == 1 && nfcTagInfo.getIs_circle() == 0) {
                //停止记录
                readstop_circle = 0x01;
            }
            if (nfcTagInfo.getIs_readstop() == 0 && nfcTagInfo.getIs_circle() == 1) {
                //禁止循环
                readstop_circle = 0x10;
            }
            datas[3] = readstop_circle;
            Calendar calendar = Calendar.getInstance();
            Date d = calendar.getTime();

            // Both zone names go through TimeZoneUtil's id mapping first. The current time is
            // shifted by the tag zone's raw offset minus the device zone's, then read in the
            // device zone, so the stored fields are the wall-clock time in the tag's zone. For
            // example, a tag at UTC+8 read on a UTC device adds 8 hours.
            d = DateUtil.changeTimeZone(d, TimeZone.getTimeZone(TimeZoneUtil.getNameById(TimeZoneUtil.getTimeZoneID(nfcTagInfo.getTimeZone()))), TimeZone.getTimeZone(TimeZoneUtil.getNameById(TimeZoneUtil.getTimeZoneID(TimeZone.getDefault().getID()))));
            calendar.setTime(d);
            datas[4] = (byte) calendar.get(Calendar.SECOND);
            datas[5] = (byte) calendar.get(Calendar.MINUTE);
            datas[6] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
            datas[7] = (byte) calendar.get(Calendar.DATE);
            datas[8] = (byte) (calendar.get(Calendar.MONTH) + 1);
            datas[9] = (byte) (calendar.get(Calendar.YEAR) % 2000);
            datas[10] = 0x00;
            //设备类型
            datas[11] = datas_read[11];
            //温度下限
            datas[12] = (byte) setFS(PreferenceUtil.getInt("unit", 0) == 0 ? nfcTagInfo.getTemp_lower_limit() : (nfcTagInfo.getTemp_lower_limit() - 32f) / 1.8f);

            //温度上限
            datas[13] = (byte) setFS(PreferenceUtil.getInt("unit", 0) == 0 ? nfcTagInfo.getTemp_upper_limit() : (nfcTagInfo.getTemp_upper_limit() - 32f) / 1.8f);
            //湿度下限
            datas[14] = (byte) setFS(nfcTagInfo.getHum_lower_limit());
            //湿度上限
            datas[15] = (byte) setFS(nfcTagInfo.getHum_upper_limit());
            datas[16] = datas_read[16];
            datas[17] = 0;
            datas[18] = 0;
            datas[19] = 0;
            datas[20] = 0;
            datas[21] = 0;
            datas[22] = 0;
            //電量 上次記錄
            datas[23] = datas_read[23];
            //写入标志
            datas[24] = datas_read[24];
            //模板编号
            datas[25] = datas_read[25];
            //时区
            datas[26] = (byte) TimeZoneUtil.getTimeZoneID(nfcTagInfo.getTimeZone());
            //读写控制
            datas[27] = datas_read[27];
            // response[0] is returned as the result; writeData1 and the task treat only -1 as
            // failure.
            byte[] response = NFCCommand.SendWriteMultipleBlockCommand(tag, startAddress, datas, dataDevice);
            return response[0];
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

    }

    private static int writeData1(Tag tag, NfcTagInfo nfcTagInfo, DataDevice dataDevice,NfcTagInfo readNfcTagInfo) {
        int result = -1;
        if (nfcTagInfo == null) {
            return -1;
        }
        byte[] startAddress = new byte[]{0x00, 0x00};
        byte[] bNbOfBlockToRead = new byte[]{0x00, 0x30};
        byte[] response = NFCCommand.SendReadMultipleBlockCommandCustom2(tag, startAddress, bNbOfBlockToRead, dataDevice);
        // 193 is one status byte plus 48 blocks × 4 bytes; any other length aborts before anything
        // is written.
        if (response.length != 193) {
            return -1;
        }
        byte[] datas_read = new byte[response.length - 1];
        System.arraycopy(response, 1, datas_read, 0, response.length - 1);
        //生产厂家 品牌 产地 自编码 备注 从第7块开始写入
        byte[] infoStartAddress = new byte[]{0x00, 0x07};
        // 168 bytes are written from block 7, which is data offset 28. Each offset below plus 28
        // is where parseInfo reads the field: firm 28, brand 60, origin 92, serial 140, remark
        // 160.
        byte[] datas = new byte[24 * 7];
        try {
            // Firm, brand, origin and remark are written unpadded in GB2312, which keeps each
            // within its slot (the form allows 32, 32, 48 and 32 bytes). Null fields throw and
            // return -1.
            byte[] b_value = getFixLenStr(nfcTagInfo.getFirm(), nfcTagInfo.getFirm().length()).getBytes(charsetName);
            System.arraycopy(b_value, 0, datas, 0, b_value.length);
            b_value = getFixLenStr(nfcTagInfo.getBrand(), nfcTagInfo.getBrand().length()).getBytes(charsetName);
            System.arraycopy(b_value, 0, datas, 32, b_value.length);
            b_value = getFixLenStr(nfcTagInfo.getOrigin(), nfcTagInfo.getOrigin().length()).getBytes(charsetName);
            System.arraycopy(b_value, 0, datas, 64, b_value.length);
            // Write-control byte 0x00 writes the new serial number, and 0x45 rewrites the serial
            // already on the tag, padded toward 20 characters. Any other value leaves the serial
            // area as zeros.
            if (datas_read[24] == 0x00) {
                b_value = getFixLenStr(nfcTagInfo.getSerial_no(), 20).getBytes(charsetName);
                System.arraycopy(b_value, 0, datas, 112, b_value.length);
            } else if (datas_read[24] == 0x45) {
                b_value = getFixLenStr(readNfcTagInfo.getSerial_no(), 20).getBytes(charsetName);
                System.arraycopy(b_value, 0, datas, 112, b_value.length);
            }
            b_value = getFixLenStr(nfcTagInfo.getRemark(), nfcTagInfo.getRemark().length()).getBytes(charsetName);
            System.arraycopy(b_value, 0, datas, 132, b_value.length);
            // The header is written only after the text blocks succeed; a -1 here skips it and is
            // returned.
            byte[] res = NFCCommand.SendWriteMultipleBlockCommand(tag, infoStartAddress, datas, dataDevice);
            if (res[0] != -1) {
                return writeData(tag, nfcTagInfo, dataDevice, datas_read, startAddress);
            } else {
                return res[0];
            }

        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

    }


}
