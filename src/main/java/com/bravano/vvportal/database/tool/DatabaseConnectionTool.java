package com.bravano.vvportal.database.tool;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.worker.FileWorker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app database, created from the schema in assets/schema.sql. Screens open and close it in
 * pairs off the main thread; it closes when the last of them closes it. Queries and writes hold the
 * same lock as the close, so a close never cuts one off.
 */
public class DatabaseConnectionTool {
    private static final String DB_NAME = "vvportal.db";
    private static DatabaseConnectionTool instance;

    private final SQLiteOpenHelper helper;
    /** One thread, so opens and closes run in the order they were asked for. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private int openCount;

    private DatabaseConnectionTool(Context context) {
        helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : readAsset("schema.sql").split(";")) {
                    if (!statement.trim().isEmpty()) {
                        db.execSQL(statement);
                    }
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized DatabaseConnectionTool getInstance() {
        if (instance == null) {
            instance = new DatabaseConnectionTool(MyApplication.instance);
        }
        return instance;
    }

    /** Opens the database when it is closed. */
    public synchronized SQLiteDatabase getDatabase() throws SQLException {
        try {
            return helper.getWritableDatabase();
        } catch (SQLiteException e) {
            throw new SQLException(e);
        }
    }

    /** A query whose values are bound as parameters; its cursor is filled before it is handed back. */
    public synchronized Cursor query(String sql, Object... args) throws SQLException {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = String.valueOf(args[i]);
        }
        Cursor cursor = getDatabase().rawQuery(sql, values);
        cursor.getCount();
        return cursor;
    }

    /** A write whose values are bound as parameters. */
    public synchronized void execute(String sql, Object... args) throws SQLException {
        getDatabase().execSQL(sql, args);
    }

    public void openDatabaseConnectionAsync() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (DatabaseConnectionTool.this) {
                    openCount++;
                    try {
                        getDatabase();
                    } catch (SQLException e) {
                        LogTool.error(e);
                    }
                }
            }
        });
    }

    public void closeDatabaseConnectionAsync() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (DatabaseConnectionTool.this) {
                    if (openCount > 0 && --openCount == 0) {
                        helper.close();
                    }
                }
            }
        });
    }

    private static String readAsset(String name) {
        try (InputStream in = MyApplication.instance.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileWorker.copy(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new SQLiteException("cannot read " + name, e);
        }
    }
}
