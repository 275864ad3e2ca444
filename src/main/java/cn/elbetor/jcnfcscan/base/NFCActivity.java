/*
 * Base for screens that receive NFC tags. While the screen is resumed, the adapter routes each
 * discovered tag back to this same activity instance. onNewIntent then passes any tag it finds to
 * readNFCTag, which subclasses override.
 */
package cn.elbetor.jcnfcscan.base;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

/**
 * 接收NFC标签的界面：在前台时通过NfcAdapter前台分发接收标签，交给readNFCTag处理
 */
public class NFCActivity extends BaseActivity {

	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A device without NFC has no adapter; the screen still works without tag reads.
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// SINGLE_TOP delivers the tag intent to the running instance through onNewIntent instead
		// of starting a new copy. The intent is mutable so the system can add the tag extras. The
		// null filters in onResume accept any tag.
		pendingIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (nfcAdapter != null) {
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag != null) {
			readNFCTag(tag);
		}
	}

	/**
	 * 读到标签，子类处理
	 */
	public void readNFCTag(Tag tag) {
	}
}
