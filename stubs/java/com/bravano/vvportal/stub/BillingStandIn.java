package com.bravano.vvportal.stub;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.tool.DatabaseConnectionTool;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;

import java.sql.SQLException;

/**
 * STAND-IN for the billing service, which is not rebuilt here. It answers unpaid. Only a test's
 * own call to setPaidForTest makes it pay: then it records the purchase (payed 2: the book, or for
 * a series every book, as in app type 4 every book belongs to the app's one series) and sends
 * "viewer_book_pay_success" with the item id.
 */
public class BillingStandIn {
    private static boolean paid;
    /** The last item asked for, or -1. */
    public static int lastRequestedId = -1;

    public static void setPaidForTest(boolean paidForTest) {
        paid = paidForTest;
    }

    public static void pay(Activity activity, final int id, final int type, int bookType, String name) {
        lastRequestedId = id;
        if (!paid) {
            Toast.makeText(activity, "Not paid: " + name, Toast.LENGTH_SHORT).show();
            return;
        }
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Item type 1 is a book, type 2 a series.
                    if (type == 1) BookStoreAndSetDAO.getInstance().setBookPayed(id);
                    else DatabaseConnectionTool.getInstance().execute("UPDATE book SET payed = 2");
                } catch (SQLException e) {
                    LogTool.error(e);
                }
                Intent intent = new Intent("viewer_book_pay_success");
                intent.putExtra("key_detail_item_id", id);
                BroadcastTool.sendLocalBroadcast(intent);
            }
        });
    }
}
