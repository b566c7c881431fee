package com.bravano.vvportal.worker;

import android.view.View;
import android.widget.ImageView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;

public class UIWorker {

    /**
     * What to ask for past the trial: 2 buy (a paid book not bought), 1 sign in (a book free for
     * members while nobody is signed in), 0 nothing.
     */
    public static int getFreeType(int charge, int payed) {
        if (charge == 3 && payed != 2) {
            return 2;
        }
        if (charge == 2 && MyApplication.instance.member == null) {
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
