package com.bravano.vvportal.stub;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;

import java.sql.SQLException;

/**
 * STAND-IN for the billing service, which is not rebuilt here. It answers unpaid. Only a test's
 * own call to setPaidForTest makes it pay: then it records the purchase (payed 2) and sends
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
                    // Item type 1 is a book; a series (type 2) has no row of its own to mark.
                    if (type == 1) BookStoreAndSetDAO.getInstance().setBookPayed(id);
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
