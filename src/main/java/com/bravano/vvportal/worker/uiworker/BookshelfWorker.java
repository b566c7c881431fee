package com.bravano.vvportal.worker.uiworker;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.Book;

public class BookshelfWorker {

    /**
     * True when the book is not in trial, by the viewers' trial rule: not bought, and paid, or free
     * for members with a member of type 2 signed in.
     */
    public static boolean whetherChangeProgress(Book book) {
        if (book.payed == 2) {
            return true;
        }
        boolean trialMember = MyApplication.instance.member != null && MyApplication.instance.member.type == 2;
        return !(book.charge == 3 || (book.charge == 2 && trialMember));
    }
}
