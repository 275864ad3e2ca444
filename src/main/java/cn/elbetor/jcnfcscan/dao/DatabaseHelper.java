/*
 * ORMLite helper for the app's SQLite database, which holds the tag-info and record tables.
 * getHelper keeps one shared instance tied to the application context. Building that instance also
 * stores the database directory in DATABASE_PATH and copies the two help PDFs from assets into it,
 * so they can be opened from a real file path. Tables are created on the first open, and version 1
 * has no upgrade steps.
 */
package cn.elbetor.jcnfcscan.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.elbetor.jcnfcscan.vo.NfcTagData;
import cn.elbetor.jcnfcscan.vo.NfcTagInfo;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * 数据库：标签信息 NfcTagInfo 和记录 NfcTagData；数据库目录中同时放有帮助文档
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "jcnfcscan.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * 数据库所在目录，帮助文档 help_zh.pdf、help_en.pdf 也在这里
     */
    public static String DATABASE_PATH;

    private static DatabaseHelper instance;
    private final Context context;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        File dir = context.getDatabasePath(DATABASE_NAME).getParentFile();
        // The directory may not exist before the database is first opened, yet the PDFs are copied
        // into it straight away.
        dir.mkdirs();
        DATABASE_PATH = dir.getAbsolutePath();
        copyHelpDocs(context, dir);
    }

    public static synchronized DatabaseHelper getHelper(Context context) {
        // One helper per application: a new application (as in each test) opens its own database.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, NfcTagInfo.class);
            TableUtils.createTable(connectionSource, NfcTagData.class);
        } catch (SQLException e) {
            // The callback cannot throw SQLException, so it is rethrown unchecked and the open
            // fails.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    private static void copyHelpDocs(Context context, File dir) {
        for (String name : new String[]{"help_zh.pdf", "help_en.pdf"}) {
            File file = new File(dir, name);
            // A file already present is never overwritten, so each PDF is copied only once per
            // install.
            if (file.exists()) {
                continue;
            }
            try (InputStream in = context.getAssets().open(name); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
