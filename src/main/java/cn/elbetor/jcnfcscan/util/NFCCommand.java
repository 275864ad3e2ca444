package cn.elbetor.jcnfcscan.util;

import android.nfc.Tag;
import android.nfc.tech.NfcV;

import cn.elbetor.jcnfcscan.vo.DataDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * ISO 15693 commands over NfcV. Requests use high data rate (0x02) with the protocol extension
 * (0x08), so block numbers go to the tag as 2 bytes, least significant first; callers hand them
 * most significant first. Responses start with the tag's status byte (0 for success); a tag that
 * leaves the field gives a response whose first byte is -1.
 */
public class NFCCommand {

	/**
	 * 0x0A is high data rate (0x02) plus protocol extension (0x08). The address flag is not set,
	 * so each command goes to whichever tag is in the field.
	 */
	private static final byte FLAGS = 0x0A;
	/**
	 * Blocks per READ MULTIPLE BLOCKS request, 128 data bytes, well within a tag's frame size.
	 */
	private static final int BLOCKS_PER_READ = 32;

	/**
	 * This array is shared by every failing call, so callers must not modify it.
	 */
	private static final byte[] LEFT_FIELD = new byte[]{-1};

	/**
	 * GET SYSTEM INFO (0x2B): fills the UID of dataDevice and returns the tag's response.
	 */
	public static byte[] getNFCDeviceInfo(Tag tag, DataDevice dataDevice) {
		byte[] response = transceive(tag, new byte[]{FLAGS, 0x2B});
		// The UID sits in bytes 2..9, least significant first, after the status and info flags, so
		// it is read backwards. A failed or short response leaves the UID as it was.
		if (response[0] == 0 && response.length >= 10) {
			StringBuilder uid = new StringBuilder();
			for (int i = 9; i >= 2; i--) {
				uid.append(String.format("%02X", response[i] & 0xff));
				if (i > 2) {
					uid.append(' ');
				}
			}
			dataDevice.setUid(uid.toString());
		}
		return response;
	}

	/**
	 * READ MULTIPLE BLOCKS (0x23) in chunks: one status byte followed by the data of all blocks,
	 * or the first failing chunk's response.
	 */
	public static byte[] SendReadMultipleBlockCommandCustom2(Tag tag, byte[] startAddress, byte[] nbOfBlocks, DataDevice dataDevice) {
		int block = Helper.Convert2bytesHexaFormatToInt(startAddress);
		int count = Helper.Convert2bytesHexaFormatToInt(nbOfBlocks);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The leading status byte 0 makes the joined data look like one successful response.
		out.write(0);
		NfcV nfcV = NfcV.get(tag);
		try {
			nfcV.connect();
			while (count > 0) {
				// Large reads are split into chunks, e.g. 70 blocks are read as 32, 32 and 6.
				int n = Math.min(count, BLOCKS_PER_READ);
				// The block address goes low byte first. The tag's count field is the number of
				// blocks minus one, so 32 blocks send 31.
				byte[] response = nfcV.transceive(new byte[]{FLAGS, 0x23, (byte) block, (byte) (block >> 8), (byte) (n - 1)});
				if (response[0] != 0) {
					// Data already read from earlier chunks is dropped and only the failing
					// response is returned.
					return response;
				}
				// Each chunk's own status byte is skipped so only block data is appended.
				out.write(response, 1, response.length - 1);
				block += n;
				count -= n;
			}
			return out.toByteArray();
		} catch (IOException e) {
			// Any transport error, such as the tag leaving, maps to the -1 response.
			return LEFT_FIELD;
		} finally {
			close(nfcV);
		}
	}

	/**
	 * READ SINGLE BLOCK (0x20) for each block: one status byte followed by the data.
	 */
	public static byte[] Send_several_ReadSingleBlockCommands_NbBlocks(Tag tag, byte[] startAddress, byte[] nbOfBlocks, DataDevice dataDevice) {
		int block = Helper.Convert2bytesHexaFormatToInt(startAddress);
		int count = Helper.Convert2bytesHexaFormatToInt(nbOfBlocks);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		// Each block opens and closes its own connection through transceive. A count of 0 returns
		// only the status byte.
		for (int i = 0; i < count; i++, block++) {
			byte[] response = transceive(tag, new byte[]{FLAGS, 0x20, (byte) block, (byte) (block >> 8)});
			if (response[0] != 0) {
				return response;
			}
			out.write(response, 1, response.length - 1);
		}
		return out.toByteArray();
	}

	/**
	 * WRITE SINGLE BLOCK (0x21) of 4 bytes; returns the tag's response.
	 */
	public static byte[] SendWriteSingleBlockCommand(Tag tag, byte[] startAddress, byte[] data, DataDevice dataDevice) {
		int block = Helper.Convert2bytesHexaFormatToInt(startAddress);
		// data must hold at least 4 bytes; any extra bytes are ignored.
		return transceive(tag, new byte[]{FLAGS, 0x21, (byte) block, (byte) (block >> 8), data[0], data[1], data[2], data[3]});
	}

	/**
	 * Writes data block by block from startAddress (the last block padded with zeros); returns
	 * the response of the last write, or of the first one that failed.
	 */
	public static byte[] SendWriteMultipleBlockCommand(Tag tag, byte[] startAddress, byte[] data, DataDevice dataDevice) {
		int block = Helper.Convert2bytesHexaFormatToInt(startAddress);
		// With empty data no write is sent and the -1 response comes back.
		byte[] response = LEFT_FIELD;
		NfcV nfcV = NfcV.get(tag);
		try {
			nfcV.connect();
			for (int i = 0; i < data.length; i += 4, block++) {
				byte[] frame = new byte[]{FLAGS, 0x21, (byte) block, (byte) (block >> 8), 0, 0, 0, 0};
				// Example: 10 bytes write 4 bytes to start, 4 to start+1, and 2 bytes plus 2 zeros
				// to start+2.
				System.arraycopy(data, i, frame, 4, Math.min(4, data.length - i));
				response = nfcV.transceive(frame);
				if (response[0] != 0) {
					break;
				}
			}
			return response;
		} catch (IOException e) {
			return LEFT_FIELD;
		} finally {
			close(nfcV);
		}
	}

	/**
	 * Opens and closes a connection for this one frame.
	 */
	private static byte[] transceive(Tag tag, byte[] frame) {
		NfcV nfcV = NfcV.get(tag);
		try {
			nfcV.connect();
			return nfcV.transceive(frame);
		} catch (IOException e) {
			return LEFT_FIELD;
		} finally {
			close(nfcV);
		}
	}

	private static void close(NfcV nfcV) {
		try {
			// A failed close is only logged; the response already read stands.
			nfcV.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
