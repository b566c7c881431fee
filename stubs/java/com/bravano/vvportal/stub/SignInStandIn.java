package com.bravano.vvportal.stub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.tools.BroadcastTool;

/**
 * STAND-IN for the sign-in service, which is not rebuilt here. It asks the user to confirm; on
 * confirm it signs in one plain member (id 1, type 1) and sends "viewer_login_success".
 */
public class SignInStandIn {
    public static final int MEMBER_ID = 1;

    public static AlertDialog showLoginDialog(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle("Sign in (stand-in)")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Member member = new Member();
                        member.id = MEMBER_ID;
                        member.type = 1;
                        MyApplication.instance.member = member;
                        BroadcastTool.sendLocalBroadcast(new Intent("viewer_login_success"));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
