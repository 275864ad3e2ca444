/*
 * Shows the app's stored settings and lets the user change them. configView reads each value from
 * PreferenceUtil into a label, and each click handler opens an AlertDialog whose confirm button
 * writes the new value back and calls configView again, so the labels always match storage. The
 * single-choice dialogs share the selectedIndex field: the handler seeds it from the stored value,
 * row taps overwrite it, and only the confirm button commits it. Other handlers open a help PDF,
 * delete the files in the configured folder, restart the screen after a language change, and send
 * the user to ScanActivity on back.
 */
package cn.elbetor.jcnfcscan.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.elbetor.jcnfcscan.R;
import cn.elbetor.jcnfcscan.base.BaseActivity;
import cn.elbetor.jcnfcscan.dao.DatabaseHelper;
import cn.elbetor.jcnfcscan.util.PreferenceUtil;
import cn.elbetor.jcnfcscan.util.RequestUtil;
import cn.elbetor.jcnfcscan.util.TimeZoneUtil;

import java.io.File;
import java.util.TimeZone;

/**
 * 更多
 * <p>
 * 1.单位设置
 * 2.服务器地址
 * 3.文件地址
 * 4.Mail
 * 5.时间戳
 * 6.更新APP
 */
public class MoreActivity extends BaseActivity {

    /**
     * Fallbacks passed to PreferenceUtil when a key has no stored value. The server pair is
     * replaced from RequestUtil in onCreate before anything reads it.
     */
    private String default_mail = "";
    private String default_server_ip = "";
    private String default_server_port = "";
    /**
     * A folder name, not a full path: clearFiles joins it to the external storage directory, so
     * the default resolves to <external storage>/jcnfc.
     */
    private String default_filepath = "jcnfc";

    /**
     * Label views bound once by initView and rewritten by configView after every committed change.
     */
    private TextView languageTextView;
    private TextView serverTextView;
    private TextView filePathTextView;
    private TextView unitTextView;
    private TextView mailTextView;
    private TextView dateformatTextview;
    private TextView timeformatTextview;
    private TextView recordTextview;
    private TextView timezoneTextview;
    private TextView appVersionTextView;

    /**
     * Zero-based row of the single-choice dialog that is currently open. It is shared by every
     * choice dialog, so each settings handler reseeds it from preferences before showing its list.
     */
    private int selectedIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because findViewById only finds views in the
        // inflated content.
        setContentView(R.layout.activity_more);

        // Loaded before configView, which uses these as the fallbacks for the server label.
        default_server_ip = RequestUtil.default_user_server_ip;
        default_server_port = RequestUtil.default_user_server_port;

        // initView must run first, because configView writes into the fields that initView
        // assigns.
        initView();
        configView();
        // If the package lookup fails, the stack trace is printed and the version label keeps its
        // layout text.
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            appVersionTextView.setText(this.getString(R.string.app_version) + info.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initView(){
        languageTextView = (TextView)findViewById(R.id.language_textview);
        serverTextView = (TextView)findViewById(R.id.server_textview);
        filePathTextView = (TextView)findViewById(R.id.filepath_textview);
        unitTextView = (TextView)findViewById(R.id.unit_textview);
        mailTextView = (TextView)findViewById(R.id.mail_textview);
        dateformatTextview = (TextView)findViewById(R.id.dateformat_textview);
        timeformatTextview = (TextView)findViewById(R.id.timeformat_textview);
        recordTextview = (TextView)findViewById(R.id.record_textview);
        timezoneTextview = (TextView)findViewById(R.id.timezone_textview);
        appVersionTextView = (TextView)findViewById(R.id.appversion);
    }

    /**
     * Integer preferences are zero-based indexes into string-array resources. For example, a
     * stored unit of 1 shows the second entry of units. Stored indexes must stay within each
     * array's bounds.
     */
    private void configView(){
        unitTextView.setText(getResources().getStringArray(R.array.units)[PreferenceUtil.getInt("unit",0)]);
        languageTextView.setText(getResources().getStringArray(R.array.languages)[PreferenceUtil.getInt("language",0)]);
        // Shown as "ip:port" from two separately stored strings, each falling back to the
        // RequestUtil defaults.
        serverTextView.setText(PreferenceUtil.getString("server_ip", default_server_ip)+":"+PreferenceUtil.getString("server_port", default_server_port));
        filePathTextView.setText(PreferenceUtil.getString("filepath_value",default_filepath));
        unitTextView.setText(getResources().getStringArray(R.array.units)[PreferenceUtil.getInt("unit",0)]);
        mailTextView.setText(PreferenceUtil.getString("mail", default_mail));
        dateformatTextview.setText(getResources().getStringArray(R.array.dateformats)[PreferenceUtil.getInt("dateformat",0)]);
        timeformatTextview.setText(getResources().getStringArray(R.array.timeformats)[PreferenceUtil.getInt("timeformat",0)]);
        recordTextview.setText(getResources().getStringArray(R.array.record)[PreferenceUtil.getInt("recordType",0)]);
        // TimeZone is stored one-based, so 1 is subtracted before indexing. A stored 5 shows
        // timeZone[4]. The fallback comes from TimeZoneUtil for the device's default zone ID and
        // is shifted the same way.
        timezoneTextview.setText(getResources().getStringArray(R.array.timeZone)[PreferenceUtil.getInt("TimeZone", TimeZoneUtil.getTimeZoneID(TimeZone.getDefault().getID())) - 1]);
    }

    public void configUnit(View view){
        // Seeding from the stored value keeps the current choice if the user confirms without
        // tapping a row.
        selectedIndex = PreferenceUtil.getInt("unit",0);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_unit).setSingleChoiceItems(R.array.units, selectedIndex,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A tap only records the row. Nothing is stored until the confirm button
                        // is pressed.
                        selectedIndex = which;
                    }
                }).setPositiveButton(R.string.alert_yes_label,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Commits first, then refreshes, so configView reads back the value just
                        // stored.
                        PreferenceUtil.commitInt("unit", selectedIndex);
                        configView();
                    }
                }).setNegativeButton(R.string.alert_no_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel leaves the preference unchanged. Any uncommitted row left in
                        // selectedIndex is overwritten when the next settings dialog seeds it.
                        dialog.dismiss();
                    }
                }).create();
        builder.show();
    }

    public void configMail(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The EditText is prefilled with the stored address. On confirm its text is stored exactly
        // as typed.
        View dialogServer = LayoutInflater.from(this).inflate(R.layout.dialog_mail, null);
        final EditText mail = (EditText) dialogServer.findViewById(R.id.dialog_mail);
        mail.setText(PreferenceUtil.getString("mail", default_mail));

        builder.setTitle(R.string.dialog_title_mail)
                .setView(dialogServer)
                .setPositiveButton(R.string.alert_yes_label,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                PreferenceUtil.commitString("mail", mail.getText().toString());
                                configView();
                            }
                        }).setNegativeButton(R.string.alert_no_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();
        builder.show();
    }

    public void configLanguage(View view) {
        // Row 0 is treated as Chinese and any other row as English, as changeLanguage shows.
        selectedIndex = PreferenceUtil.getInt("language",0);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_language).setSingleChoiceItems(R.array.languages, selectedIndex,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        selectedIndex = which;
                    }
                }).setPositiveButton(R.string.alert_yes_label,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceUtil.commitInt("language", selectedIndex);
                        configView();
                        // The language index is committed first because changeLanguage reads it
                        // back from preferences rather than taking it as an argument.
                        changeLanguage();
                    }
                }).setNegativeButton(R.string.alert_no_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();
        builder.show();
    }

    /**
     * Reads the committed index rather than taking a parameter. Index 0 switches to "zh" and any
     * other value to "en". The activity then finishes and starts a fresh instance of itself, so
     * onCreate runs again and every label is reloaded.
     */
    private void changeLanguage(){
        int languageIndex = PreferenceUtil.getInt("language",0);
        if(languageIndex == 0){
            //中文
            switchLanguage("zh");

        }else{
            //英文
            switchLanguage("en");
        }
        //跳转前重启当前
        finish();
        Intent intent = new Intent(MoreActivity.this, MoreActivity.class);
        startActivity(intent);
    }

    public void configServer(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogServer = LayoutInflater.from(this).inflate(R.layout.dialog_server, null);
        // Address and port are separate fields stored as two string keys. The port stays text and
        // is not parsed here.
        final EditText serverip = (EditText) dialogServer.findViewById(R.id.dialog_server_ip);
        serverip.setText(PreferenceUtil.getString("server_ip", default_server_ip));
        final EditText serverport = (EditText) dialogServer.findViewById(R.id.dialog_server_port);
        serverport.setText(PreferenceUtil.getString("server_port", default_server_port));

        builder.setTitle(R.string.dialog_title_server)
                .setView(dialogServer)
                .setPositiveButton(R.string.alert_yes_label,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                PreferenceUtil.commitString("server_ip", serverip.getText().toString());
                                PreferenceUtil.commitString("server_port", serverport.getText().toString());
                                configView();
                            }
                        }).setNegativeButton(R.string.alert_no_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();
        builder.show();
    }

    public void configFilePath(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogServer = LayoutInflater.from(this).inflate(R.layout.dialog_filepath, null);
        // The value entered here is the folder name that clearFiles appends to the external
        // storage directory.
        final EditText editText = (EditText) dialogServer.findViewById(R.id.dialog_filepath_value);
        editText.setText(PreferenceUtil.getString("filepath_value", default_filepath));

        builder.setTitle(R.string.dialog_title_filepath)
                .setView(dialogServer)
                .setPositiveButton(R.string.alert_yes_label,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                PreferenceUtil.commitString("filepath_value", editText.getText().toString());
                                configView();
                            }
                        }).setNegativeButton(R.string.alert_no_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();
        builder.show();
    }

    public void configDateFormat(View view) {
        selectedIndex = PreferenceUtil.getInt("dateformat", 0);
        // The array is read up front and held in a final local so the confirm listener can look up
        // the chosen entry's text.
        final String[] dateString = getResources().getStringArray(R.array.dateformats);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_dateformat).setSingleChoiceItems(R.array.dateformats, selectedIndex,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        selectedIndex = which;
                    }
                }).setPositiveButton(R.string.alert_yes_label,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceUtil.commitInt("dateformat", selectedIndex);
                        // Both the index, which configView uses, and the entry's text are stored.
                        // Choosing row 2 stores 2 under dateformat and dateformats[2] under
                        // dateString.
                        PreferenceUtil.commitString("dateString", dateString[selectedIndex]);
                        configView();
                    }
                }).setNegativeButton(R.string.alert_no_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();
        builder.show();
    }

    public void configTimeFormat(View view) {
        selectedIndex = PreferenceUtil.getInt("timeformat", 0);
        // Follows the same pattern as the date format: the index goes under timeformat and the
        // entry's text under timeString.
        final String[] timeString = getResources().getStringArray(R.array.timeformats);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_timeformat).setSingleChoiceItems(R.array.timeformats,
                selectedIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        selectedIndex = which;
                    }
                }).setPositiveButton(R.string.alert_yes_label,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceUtil.commitInt("timeformat", selectedIndex);
                        PreferenceUtil.commitString("timeString", timeString[selectedIndex]);
                        configView();
                    }
                }).setNegativeButton(R.string.alert_no_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();
        builder.show();
    }

    public void setRecordType(View view){
        // Stores only the index; configView maps it through the record array.
        selectedIndex = PreferenceUtil.getInt("recordType", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_record).setSingleChoiceItems(R.array.record, selectedIndex,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        selectedIndex = which;
                    }
                }).setPositiveButton(R.string.alert_yes_label,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceUtil.commitInt("recordType", selectedIndex);
                        configView();
                    }
                }).setNegativeButton(R.string.alert_no_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();
        builder.show();
    }

    public void setTimeZone(View view){
        // Converts the one-based stored value to the dialog's zero-based row. A stored 8 checks
        // row 7.
        selectedIndex = PreferenceUtil.getInt("TimeZone", TimeZoneUtil.getTimeZoneID(TimeZone.getDefault().getID())) -1 ;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_timezone).setSingleChoiceItems(R.array.timeZone, selectedIndex,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        selectedIndex = which;
                    }
                }).setPositiveButton(R.string.alert_yes_label,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Converts back to one-based before storing. Picking row 3 stores 4, which
                        // configView later reads as timeZone[3].
                        PreferenceUtil.commitInt("TimeZone", selectedIndex +1);
                        configView();
                    }
                }).setNegativeButton(R.string.alert_no_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();
        builder.show();
    }

    /**
     * There is no confirm button here: tapping a row opens the document at once. Row 0 opens the
     * Chinese file and any other row the English one.
     */
    public void onHelpDoc(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_helpdocformat).setSingleChoiceItems(R.array.helpDocformats, selectedIndex,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == 0){
                            openpdf("zh");
                        }else{
                            openpdf("en");
                        }
                    }
                }).setNegativeButton(R.string.alert_no_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();
        builder.show();
    }

    /**
     * Builds the path from DatabaseHelper.DATABASE_PATH. Type "en" gives DATABASE_PATH +
     * "/help_en.pdf". The file is handed to whatever app handles ACTION_VIEW for application/pdf.
     */
    public void openpdf(String type){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromFile(new File(DatabaseHelper.DATABASE_PATH+"/help_"+type+".pdf"));
        intent.setDataAndType(uri, "application/pdf");
        startActivity(intent);
    }

    /**
     * Asks for confirmation first; clearFiles runs only from the confirm button.
     */
    public void onClearFile(View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_title);
        builder.setMessage(R.string.alert_clear_file);
        builder.setPositiveButton(R.string.alert_yes_label,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        clearFiles();
                    }
                });
        builder.setNegativeButton(R.string.alert_no_label,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create();
        builder.show();
    }

    private void clearFiles(){
        try{
            // Recomputed on every call from the current filepath_value. With the default value
            // this is <external storage>/jcnfc.
            String filePath = Environment.getExternalStorageDirectory()+ File.separator+PreferenceUtil.getString("filepath_value",default_filepath);

            File file = new File(filePath);
            if(!file.exists()){
                showToast(R.string.alert_clear_no_file);
            }else{
                // Only the folder's direct entries that are regular files are deleted. Subfolders
                // and their contents are left in place.
                File [] files=file.listFiles();
                for (File f:files ) {
                    if(f.isFile()){
                        f.delete();
                    }
                }
                // Shown after the loop finishes, whatever each delete call returned.
                showToast(R.string.alert_clear_file_success);
            }
        }catch (Exception e){
            e.printStackTrace();
            showToast(R.string.alert_clear_file_error);
        }
    }



    public void onUpdateApp(View view){
        // Only shows a message; nothing is downloaded or installed here.
        Toast.makeText(this, R.string.toast_update, Toast.LENGTH_SHORT).show();
    }

    /**
     * 功能：处理按键；返回键被按下时跳转到扫描页面
     * 返回值：如果此函数拦截了该按键的处理，则返回true，否则返回false
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 当返回键被按，并且没有重复
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Back goes explicitly to ScanActivity instead of popping the task stack. finish
            // removes this screen, and returning true consumes the key. Any other key, or a
            // repeated back press, returns false without calling the superclass.
            Intent intent = new Intent(MoreActivity.this, ScanActivity.class);
            startActivity(intent);
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void goToBack(View view) {
        // Uses the same exit path as the back key, so leaving by the on-screen control or the
        // hardware key both end at ScanActivity.
        Intent intent = new Intent(MoreActivity.this, ScanActivity.class);
        startActivity(intent);
        finish();
    }
}
