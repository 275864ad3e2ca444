package cn.elbetor.jcnfcscan;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.EditText;

import cn.elbetor.jcnfcscan.activity.RecordActivity;
import cn.elbetor.jcnfcscan.util.PreferenceUtil;
import cn.elbetor.jcnfcscan.util.RequestUtil;
import cn.elbetor.jcnfcscan.vo.NfcTagInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.server.UploadServer;

public class UploadTest extends AppTest {

    static final int TCP_PORT = 12016;
    File folder;
    UploadServer server;

    @Before
    public void server() throws Exception {
        folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "server");
        server = new UploadServer(folder, InetAddress.getLoopbackAddress(), 80, TCP_PORT, RequestUtil.des_key,
                "alice:secret@" + RequestUtil.orgCode);
        server.start();
        PreferenceUtil.commitString("server_ip", "127.0.0.1");
        PreferenceUtil.commitString("server_port", String.valueOf(TCP_PORT));
    }

    @After
    public void stopServer() throws Exception {
        try {
            server.stop();
        } catch (RuntimeException alreadyStopped) {
            // the test stopped it itself
        }
    }

    static void upload(RecordActivity records, String name, String password, int... positions) {
        // Clears the selection left by an earlier call, so only the given positions are uploaded.
        records.recordListAdapter.removeAllSelectedItems();
        RecordsTest.select(records, positions);
        records.onUpLoadDatas(null);
        ((EditText) dialog().findViewById(R.id.dialog_loginname)).setText(name);
        ((EditText) dialog().findViewById(R.id.dialog_loginpwd)).setText(password);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static void awaitToast(int id) throws InterruptedException {
        // The upload finishes later, so this waits until the toast shows the expected text; the
        // assert then reports the actual toast if the wait ended without it.
        idleUntil(() -> string(id).equals(toast()));
        assertEquals(string(id), toast());
    }

    @Test
    public void uploadsTheSelectedRecordsAndMarksThem() throws Exception {
        scanned(1, TagScreensTest.TEMP);
        NfcTagInfo hum = scanned(2, TagScreensTest.HUM);
        RecordActivity records = RecordsTest.records();
        upload(records, "alice", "secret", 1);
        awaitToast(R.string.user_result_code_4);
        upload(records, "alice", "secret", 0);
        // The wait is on row 0's status text rather than on the toast, because the toast already
        // shows the same message from the first upload.
        idleUntil(() -> string(R.string.uploaded).equals(RecordsTest.rowText(records, 0, R.id.update_type)));
        assertEquals(string(R.string.user_result_code_4), toast());
        assertEquals(1, stored().get(0).getIsupload());
        assertEquals(1, stored().get(1).getIsupload());
        File[] kept = folder.listFiles();
        assertEquals(2, kept.length);
        // The server names each file after the tag's uid and its start time, which for HUM gives
        // uid_2026-03-01080000.json; its four baseDeviceRecord entries match HUM's four readings.
        JSONObject record = new JSONObject(new String(Files.readAllBytes(folder.toPath().resolve(
                hum.getUid() + "_2026-03-010800" + "00.json"))));
        assertEquals(4, record.getJSONArray("baseDeviceRecord").length());
        assertEquals("ETAG-4", record.getJSONObject("baseDeviceParam").getString("deviceType"));

        upload(records, "alice", "secret", 1);
        // Sending an already uploaded record again is refused with the data_isupload toast.
        awaitToast(R.string.data_isupload);
    }

    @Test
    public void refusedLoginsAndSelectionsSendNothing() throws Exception {
        scanned(1, TagScreensTest.TEMP);
        RecordActivity records = RecordsTest.records();
        upload(records, "alice", "wrong", 0);
        awaitToast(R.string.user_result_code_2);
        upload(records, "", "secret", 0);
        awaitToast(R.string.user_login_zhanghao_isnull);

        // A record with only a read time set is refused with do_not_upload, and the server folder
        // stays empty.
        NfcTagInfo empty = new NfcTagInfo();
        empty.setRead_time(new Date());
        infoDao().addItem(empty);
        records = RecordsTest.records();
        upload(records, "alice", "secret", 0);
        awaitToast(R.string.do_not_upload);
        assertEquals(0, folder.listFiles().length);

        for (int i = 0; i < 4; i++) {
            infoDao().addItem(empty);
        }
        records = RecordsTest.records();
        // With six records stored, clicking record_select and then uploading gives the
        // select_item_max toast.
        records.findViewById(R.id.record_select).performClick();
        records.onUpLoadDatas(null);
        assertEquals(string(R.string.select_item_max), toast());

        // Once the server is stopped, an upload ends with user_check_error; the stop in stopServer
        // then throws, and that exception is caught there.
        server.stop();
        upload(records, "alice", "secret", 0);
        awaitToast(R.string.user_check_error);
    }
}
