/*
 * Reads a sensor tag's header and stored log in the background, turns the log into per-record
 * readings, saves both through the two DAOs and reports the outcome to the NFCActivity.
 * doInBackground parses the header with ByteDataUtil and reads the record area with one
 * multiple-block command. It then rotates that area so the oldest record comes first and hands the
 * bytes to insertDataItem, which decodes them, computes counts and MKT, and saves. The result code
 * travels in Message.arg1 from doInBackground to onPostExecute, which dismisses the dialog shown
 * in onPreExecute and picks a toast.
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

public class ReadNFCInfoDatasTask extends AsyncTask<Tag, Void, Message> {
	private NFCActivity context;
	private NfcTagInfoDao nfcTagInfoDao;
	private NfcTagDataDao nfcTagDataDao;

	private ProgressDialog progressDialog;

	/**
	 * Builds the DAOs and a non-cancelable dialog on the calling thread; onPreExecute shows the
	 * dialog and onPostExecute dismisses it.
	 */
	public ReadNFCInfoDatasTask(NFCActivity context) {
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
		// arg1 codes: 0 means the header was not parsed, 1 success with the info in obj, 2 tag
		// type "other", 3 decoding or saving failed, and 4 an exception during the read.
		Message message = new Message();

		try {
			Tag tag = params[0];

			DataDevice dataDevice = new DataDevice();
			// Fills dataDevice, which the later read and write commands are given.
			NFCCommand.getNFCDeviceInfo(tag, dataDevice);

			NfcTagInfo nfcTagInfo = ByteDataUtil.parseInfo(tag);
			if (nfcTagInfo != null) {
				nfcTagInfo.setReadTimeZone(TimeZone.getDefault().getID());
			}

			if (nfcTagInfo == null) {
				message.arg1 = 0;
			} else if ("other".equals(nfcTagInfo.getTag_type())) {
				message.arg1 = 2;

			} else {
				int record_num = nfcTagInfo.getRecord_num();
				if (record_num != 0) {
					byte[] startAddress = new byte[2];
					startAddress[0] = 0;
					startAddress[1] = 48;

					int addressSiteNum = 0;

					// Temperature records take 2 bytes and temperature-humidity records 4, so both
					// caps give the same 8000-byte area; for example, 3 temperature records need 6
					// bytes.
					if (nfcTagInfo.getTag_type().equals("temp")) {
						if (record_num <= 4000) {
							addressSiteNum = record_num << 1;
						} else {
							addressSiteNum = 8000;
						}
					} else {
						if (record_num <= 2000) {
							addressSiteNum = record_num << 2;
						} else {
							addressSiteNum = 8000;
						}
					}

					// Rounds up to whole 4-byte blocks: 6 bytes give 1 block with remainder 2, so
					// 2 blocks.
					int blockNum = addressSiteNum / 4;
					if (addressSiteNum % 4 != 0) {
						blockNum++;
					}

					// Turns the block count into hex text and then into the byte array that the
					// read command takes as its length argument.
					String blockNumHex = Integer.toHexString(blockNum);
					byte[] b_blockNum = Helper.ConvertStringToHexBytesArray(Helper.StringForceDigit(blockNumHex, 4));

					byte[] response = NFCCommand.SendReadMultipleBlockCommandCustom2(tag, startAddress, b_blockNum, dataDevice);
					// Every copy below starts past response[0], so datas holds only the record
					// area.
					byte[] datas = new byte[response.length - 1];
					int startIndex = 0;
					// The tag stores records in a ring buffer; reorder so the oldest record comes first
					if (nfcTagInfo.getTag_type().equals("temp")) {
						if (record_num > 4000) {

							// Example: 4100 temperature records give startIndex 201 and
							// addressSiteNum1 7800, so response[201..8000] fills datas[0..7799]
							// and response[1..200] fills datas[7800..7999].
							startIndex = (record_num % 4000) * 2 + 1;
							int addressSiteNum1 = 8000 - (record_num % 4000) * 2;
							System.arraycopy(response, startIndex, datas, 0, addressSiteNum1);

							System.arraycopy(response, 1, datas, addressSiteNum1, startIndex - 1);
						} else {
							System.arraycopy(response, 1, datas, 0, response.length - 1);
						}
					} else {
						if (record_num > 2000) {

							startIndex = (record_num % 2000) * 4 + 1;
							int addressSiteNum1 = 8000 - (record_num % 2000) * 4;
							System.arraycopy(response, startIndex, datas, 0, addressSiteNum1);

							System.arraycopy(response, 1, datas, addressSiteNum1, startIndex - 1);
						} else {
							System.arraycopy(response, 1, datas, 0, response.length - 1);
						}
					}

					// insertDataItem returns 0 for an all-0xFF record or an exception while
					// saving; the task then stops before the write-back below.
					if (insertDataItem(datas, nfcTagInfo) == 0) {
						message.arg1 = 3;
						return message;
					}
				} else {
					// With no records, insertDataItem still runs, so the zero counts and MKT are
					// written through editItem.
					if (insertDataItem(new byte[] {}, nfcTagInfo) == 0) {
						message.arg1 = 3;
						return message;
					}
				}

				// When is_readstop is 1, writes four bytes at address {0, 2}: the start month, the
				// two-digit year, the constant 2 and the tag type value.
				if (nfcTagInfo.getIs_readstop() == 1) {
					byte[] start2 = new byte[2];
					start2[0] = 0;
					start2[1] = 2;

					byte[] b_new_value = new byte[4];

					Date date = nfcTagInfo.getStart_time();
					// getMonth() is zero-based, so +1 gives 1 to 12; getYear() counts from 1900,
					// and % 2000 keeps the last two digits for years 2000 to 2099.
					b_new_value[0] = (byte) (date.getMonth() + 1);
					b_new_value[1] = (byte) ((date.getYear() + 1900) % 2000);
					b_new_value[2] = 2;
					b_new_value[3] = (byte) nfcTagInfo.getTag_type_value();

					NFCCommand.SendWriteMultipleBlockCommand(tag, start2, b_new_value, dataDevice);
				}

				message.arg1 = 1;
				message.obj = nfcTagInfo;
			}

		} catch (Exception e) {
			// Any exception from parsing, the NFC commands or the array copies ends here with code
			// 4.
			message.arg1 = 4;
			e.printStackTrace();
		}

		return message;
	}

	/**
	 * Decodes datas into NfcTagData rows, flags over-limit and GZ records, sums terms for MKT,
	 * then saves the info and the rows. It returns 1 on success and 0 on an all-0xFF record or any
	 * exception. It also rewrites record_num on nfcTagInfo to the clamped count.
	 */
	private int insertDataItem(byte[] datas, NfcTagInfo nfcTagInfo) {
		int length = datas.length;

		boolean iswd = false;
		if ("temp".equals(nfcTagInfo.getTag_type())) {
			iswd = true;
		}

		List<NfcTagData> list = new ArrayList<NfcTagData>();

		try {

			int tempGZCount = 0;
			int humGZCount = 0;

			int tempOverCount = 0;
			int humOverCount = 0;

			double mkt = 0;
			double mkt2;
			boolean isError = false;
			int record_index = 0;

			int index = 0;
			byte[] temp;
			if (iswd) {
				// Matches the record count to the 8000-byte area read in doInBackground.
				nfcTagInfo.setRecord_num((nfcTagInfo.getRecord_num() > 4000) ? 4000 : nfcTagInfo.getRecord_num());
			} else {
				nfcTagInfo.setRecord_num((nfcTagInfo.getRecord_num() > 2000) ? 2000 : nfcTagInfo.getRecord_num());
			}
			for (int i = 0; i < nfcTagInfo.getRecord_num(); i++) {
				// Swaps the pair so the later byte in datas becomes temp[0], the byte that the
				// sign test uses.
				temp = new byte[] { datas[index + 1], datas[index] };
				// Two 0xFF bytes make the AND equal -1; the whole insert then fails and nothing is
				// saved.
				if ((temp[0] & temp[1]) == -1) {
					return 0;
				}
				// The high bit marks a negative value
				boolean isfs = false;
				// temp[0] is sign-extended, so >> 7 gives -1 when bit 7 is set and abs turns it
				// into 1; the bit is cleared before conversion.
				if (Math.abs(temp[0] >> 7) == 1) {
					temp[0] = (byte) (temp[0] ^ 1 << 7);
					isfs = true;
				}

				float result = Helper.Convert2bytesHexaFormatToInt(temp);

				NfcTagData nfcTagData = new NfcTagData();
				nfcTagData.setRead_time(new Date());
				nfcTagData.setTag_uid(nfcTagInfo.getUid());
				// Record i is stamped with start_time plus i intervals through
				// DateUtil.getGapDate.
				nfcTagData.setRecord_time(DateUtil.getGapDate(nfcTagInfo.getStart_time(), nfcTagInfo.getInterval_time(), i));
				nfcTagData.setTag_serial_no(nfcTagInfo.getSerial_no());
				nfcTagData.setTimeZone(nfcTagInfo.getTimeZone());

				if (isfs) {
					// Values are in tenths: raw 250 gives 25.0, or -25.0 when the sign bit was
					// set.
					nfcTagData.setData_value(0 - result / 10f);
				} else {
					nfcTagData.setData_value(result / 10f);
				}

				nfcTagData.setTempOverType(0);
				// 1 means above the upper limit and 2 below the lower; the lower check runs
				// second, so it wins if both hold.
				if (nfcTagData.getData_value() > nfcTagInfo.getTemp_upper_limit()) {
					nfcTagData.setTempOverType(1);
				}
				if (nfcTagData.getData_value() < nfcTagInfo.getTemp_lower_limit()) {
					nfcTagData.setTempOverType(2);
				}

				if (nfcTagData.getTempOverType() > 0) {
					nfcTagInfo.setTempOverType(1);
					tempOverCount++;
				}

				// A raw 8000, checked after the sign bit is cleared, counts toward tempGZCount and
				// is left out of the MKT sum.
				if (result == 8000) {
					nfcTagInfo.setTempGZType(1);
					nfcTagData.setTempGZTypt(1);

					tempGZCount++;
				} else {
					// Adds exp(-10000 / (T + 273.1)) for each reading counted; the block after the
					// loop turns the mean back into a temperature.
					mkt += Math.exp(-10000.0 / (nfcTagData.getData_value().floatValue() + 273.1));
				}

				if (iswd) {
					nfcTagData.setTag_type("temp");

					index += 2;
				} else {
					nfcTagData.setTag_type("hum");

					// The second pair of a 4-byte record is humidity, decoded without a sign bit.
					temp = new byte[] { datas[index + 3], datas[index + 2] };

					result = Helper.Convert2bytesHexaFormatToInt(temp);

					nfcTagData.setData_value1(result / 10f);
					index += 4;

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

					// A raw humidity value of 4000 counts toward humGZCount.
					if (result == 4000) {
						nfcTagInfo.setHumGZType(1);
						nfcTagData.setHumGZType(1);
						humGZCount++;
					}
				}

				list.add(nfcTagData);

				record_index++;
			}

			// Only readings that are not faults give an MKT; with none (no records, or faults only)
			// it is 0.
			if (nfcTagInfo.getRecord_num() != tempGZCount) {
				// The divisor is the count of readings that are not faults.
				mkt = mkt / (nfcTagInfo.getRecord_num() - tempGZCount);
				// Inverts the mean: if every reading is 25.0, each term is exp(-10000/298.1), -log
				// gives 10000/298.1, and 10000 divided by that, minus 273.1, returns 25.0.
				mkt = -Math.log(mkt);
				mkt = 10000 / mkt - 273.1;
				BigDecimal b = new BigDecimal(mkt);
				// Rounds half up to one decimal, so 24.96 becomes 25.0.
				mkt = b.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();

				// 计算mkt
				float limit = PreferenceUtil.getInt("unit", 0) == 0 ? 300 : 572;
				float limit1 = PreferenceUtil.getInt("unit", 0) == 0 ? -200 : -328;
				if (mkt >= limit || mkt <= limit1) {
					mkt2 = 0;
				} else {
					mkt2 = mkt;
				}
			} else {
				mkt2 = 0;
			}

			if (isError) {
				return 0;
			} else {
				// Location comes from preferences and is empty when none was saved.
				nfcTagInfo.setLongitude(PreferenceUtil.getString("Longitude", ""));
				nfcTagInfo.setLatitude(PreferenceUtil.getString("Latitude", ""));

				if (nfcTagInfo.getRecord_num() != 0) {
					// Header and rows are inserted only when there is at least one record; the
					// rows are keyed by nfcTagInfo.getId() read after addItem.
					nfcTagInfoDao.addItem(nfcTagInfo);
					nfcTagDataDao.patchAddItems1(list, nfcTagInfo.getId());

				}
				// These totals are set after the insert, passed to setMMAA and then written by
				// editItem.
				nfcTagInfo.setMkt(mkt2);
				nfcTagInfo.setTempOverCount(tempOverCount);
				nfcTagInfo.setHumOverCount(humOverCount);

				nfcTagInfo.setTempGZCount(tempGZCount);
				nfcTagInfo.setHumGZCount(humGZCount);
				nfcTagDataDao.setMMAA(nfcTagInfo);

				nfcTagInfoDao.editItem(nfcTagInfo);
			}
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	protected void onPostExecute(Message message) {
		super.onPostExecute(message);

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// Only state 1 calls back into the activity; codes 0, 3 and 4 share the generic error
		// toast.
		int state = message.arg1;
		if (state == 1) {
			context.showToast(context.getString(R.string.read_nfc_success));
			context.onPostExecute(message, 0);
		} else if (state == 2) {
			context.showToast(context.getString(R.string.read_nfc_error_type));
		} else {
			context.showToast(context.getString(R.string.read_nfc_error));
		}
	}
}
