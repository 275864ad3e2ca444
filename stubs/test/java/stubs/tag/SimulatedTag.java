/*
 * Stand-in for the NFC logger tag (a device): a simulated ISO 15693 tag of 2048 blocks of 4 bytes
 * that answers the app's NfcV frames from its own memory. ShadowNfcV (registered in
 * robolectric.properties) hands it the frames; a run or test creates a tag from a UID and memory
 * bytes, delivers it as Android does, and reads its memory afterwards.
 */
package stubs.tag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.android.controller.ActivityController;

public class SimulatedTag {

    public static final int BLOCKS = 2048;
    public static final int BLOCK_SIZE = 4;

    private static final Map<String, SimulatedTag> TAGS = new HashMap<String, SimulatedTag>();

    private final byte[] uid;
    private final byte[] memory = new byte[BLOCKS * BLOCK_SIZE];
    /**
     * Frames answered before the tag leaves the field; negative while it stays.
     */
    private int framesLeft = -1;

    /**
     * A tag with the given UID (most significant byte first, as a reader shows it) and memory
     * content from block 0; the rest of the memory is 0xFF, as on an erased tag.
     */
    public static SimulatedTag create(byte[] uid, byte[] content) {
        SimulatedTag tag = new SimulatedTag(uid);
        Arrays.fill(tag.memory, (byte) 0xFF);
        System.arraycopy(content, 0, tag.memory, 0, content.length);
        TAGS.put(key(tag.idLsbFirst()), tag);
        return tag;
    }

    static SimulatedTag of(Tag tag) {
        return TAGS.get(key(tag.getId()));
    }

    private SimulatedTag(byte[] uid) {
        this.uid = uid.clone();
    }

    public byte[] memory() {
        return memory;
    }

    /**
     * The tag leaves the field after answering this many more frames.
     */
    public void leaveFieldAfter(int frames) {
        framesLeft = frames;
    }

    /**
     * The Tag Android hands an app for this chip: its id and the NfcV technology.
     */
    public Tag tag() {
        Bundle extras = new Bundle();
        extras.putByte(NfcV.EXTRA_RESP_FLAGS, (byte) 0);
        extras.putByte(NfcV.EXTRA_DSFID, (byte) 0);
        return Tag.createMockTag(idLsbFirst(), new int[]{TagTechnology.NFC_V}, new Bundle[]{extras}, 0);
    }

    /**
     * Touches the phone with the tag: like Android, sends the tag-discovered intent to the
     * activity in front that enabled NFC foreground dispatch.
     */
    public void touch(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        if (shadowOf(NfcAdapter.getDefaultAdapter(activity)).getEnabledActivity() != activity) {
            throw new IllegalStateException("the activity in front has no NFC foreground dispatch");
        }
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag());
        intent.putExtra(NfcAdapter.EXTRA_ID, idLsbFirst());
        controller.newIntent(intent);
    }

    private byte[] idLsbFirst() {
        byte[] id = new byte[uid.length];
        for (int i = 0; i < id.length; i++) {
            id[i] = uid[uid.length - 1 - i];
        }
        return id;
    }

    private static String key(byte[] id) {
        return Arrays.toString(id);
    }

    void checkInField() throws IOException {
        if (framesLeft == 0) {
            throw new IOException("Tag was lost.");
        }
    }

    /**
     * Answers one ISO 15693 request frame (non-addressed; with flag 0x08 block numbers take two
     * bytes, least significant first).
     */
    synchronized byte[] answer(byte[] frame) throws IOException {
        checkInField();
        if (framesLeft > 0) {
            framesLeft--;
        }
        if (frame.length < 2) {
            return error(0x02);
        }
        boolean extended = (frame[0] & 0x08) != 0;
        // Addressed frames are read as non-addressed here; ISO 15693 puts an 8-byte UID after the
        // command.
        int at = 2;
        switch (frame[1]) {
            case 0x2B: {
                byte[] r = new byte[15];
                r[1] = 0x0F;
                System.arraycopy(idLsbFirst(), 0, r, 2, 8);
                // Block count takes two bytes and no IC reference follows, though the flags
                // announce one; ISO 15693 gives one count byte.
                r[12] = (byte) (BLOCKS - 1);
                r[13] = (byte) ((BLOCKS - 1) >> 8);
                r[14] = BLOCK_SIZE - 1;
                return r;
            }
            case 0x20:
            case 0x21:
            case 0x23: {
                if (frame.length < at + (extended ? 2 : 1)) {
                    return error(0x02);
                }
                int block = frame[at] & 0xff;
                if (extended) {
                    block |= (frame[at + 1] & 0xff) << 8;
                }
                at += extended ? 2 : 1;
                int count = frame[1] == 0x23 && frame.length > at ? (frame[at] & 0xff) + 1 : 1;
                if (block + count > BLOCKS) {
                    return error(0x10);
                }
                if (frame[1] == 0x21) {
                    if (frame.length < at + BLOCK_SIZE) {
                        return error(0x02);
                    }
                    System.arraycopy(frame, at, memory, block * BLOCK_SIZE, BLOCK_SIZE);
                    return new byte[]{0};
                }
                // Option flag 0x40 is ignored; ISO 15693 then adds a security byte per block.
                byte[] r = new byte[1 + count * BLOCK_SIZE];
                System.arraycopy(memory, block * BLOCK_SIZE, r, 1, count * BLOCK_SIZE);
                return r;
            }
            default:
                return error(0x01);
        }
    }

    private static byte[] error(int code) {
        return new byte[]{0x01, (byte) code};
    }
}
