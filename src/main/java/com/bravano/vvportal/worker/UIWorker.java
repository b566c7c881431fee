package com.bravano.vvportal.worker;

import android.view.View;
import android.widget.ImageView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Member;

public class UIWorker {

    /**
     * What to ask for past the trial: 2 buy (a paid book not bought, or a members' book in its paid
     * trial: payed 1 with a member of type 2), 1 sign in (a book free for members while nobody is
     * signed in), 0 nothing.
     */
    public static int getFreeType(int charge, int payed) {
        Member member = MyApplication.instance.member;
        if ((charge == 3 && payed != 2) || (charge == 2 && member != null && member.type == 2 && payed == 1)) {
            return 2;
        }
        if (charge == 2 && member == null) {
            return 1;
        }
        return 0;
    }

    public static void setShareBtnVisible(View shareBtn) {
        shareBtn.setVisibility(View.VISIBLE);
    }

    public static void setReturnImage(ImageView returnBtn) {
        returnBtn.setImageResource(R.mipmap.btn_return);
    }
}
