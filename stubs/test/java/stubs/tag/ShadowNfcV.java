/*
 * Stand-in for the NFC logger tag (a device): routes android.nfc.tech.NfcV to the SimulatedTag
 * with the tag's UID under Robolectric.
 */
package stubs.tag;

import android.nfc.tech.NfcV;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

@Implements(NfcV.class)
public class ShadowNfcV extends ShadowBasicTagTechnology {

    @RealObject
    private NfcV realNfcV;
    private boolean connected;

    private SimulatedTag chip() throws IOException {
        SimulatedTag chip = SimulatedTag.of(realNfcV.getTag());
        if (chip == null) {
            throw new IOException("Tag was lost.");
        }
        chip.checkInField();
        return chip;
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        chip();
        connected = true;
    }

    @Implementation
    @Override
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    @Override
    protected void close() {
        connected = false;
    }

    @Implementation
    protected int getMaxTransceiveLength() {
        return 253;
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        if (!connected) {
            throw new IllegalStateException("Call connect() first!");
        }
        // A lost tag throws a plain IOException here, not Android's TagLostException, and frames
        // over 253 bytes are not refused.
        return chip().answer(data);
    }
}
