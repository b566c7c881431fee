/*
 * Base for the PDF and EPUB viewer screens: it starts the login and purchase flows, listens for
 * local broadcasts reporting login or payment success, and hands them to subclass hooks. A
 * book-loading task is kept in a data fragment found by tag, so a recreated activity picks up the
 * same task and points it back at itself. After login, BookLoginSuccessTask reloads the book and
 * bookmarks off the main thread, then picks between the read view, the buy view and the pay screen
 * by the book's charge value.
 */
package com.bravano.vvportal.viewer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.VVPTokenActivity;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.viewer.ViewerBaseState;
import com.bravano.vvportal.viewer.epub.variables.ViewerEpubState;
import com.bravano.vvportal.viewer.fragment.data.ViewerDataFragment;
import com.bravano.vvportal.viewer.pdf.variables.ViewerBookState;
import com.bravano.vvportal.viewer.video.MultiMediaGetBookTask;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.DialogFragmentWorker;

public abstract class ViewerBaseActivity extends VVPTokenActivity {

    /* fragment TAG */
    private static final String TAG_FRAG_VIEWER_DATA = "tag_frag_viewer_data";
    /**
     * Looked up or created by initViewerDataFrag; it holds the book task so the task outlives this
     * activity instance.
     */
    private ViewerDataFragment dataFragment;
    /**
     * Mirrors the task held by dataFragment; the lifecycle methods below attach this activity to
     * it or detach it.
     */
    protected MultiMediaGetBookTask getBookTask;

    /* 广播 */
    private UserLoginAndBuyBookReceiver loginAndBuyReceiver;

    public void loginClick(boolean addStatusBarH) {
        showLoginDialog(addStatusBarH);
        // The flag is set only after the dialog is requested, so it marks a login started from the
        // viewer.
        MyApplication.instance.viewerLoginClickFlag = true;
    }

    /**
     * Both references are cleared, so onSaveInstanceState and onRestart stop touching a finished
     * task and a recreated activity does not pick it up from the fragment.
     */
    public void setBookTaskNull() {
        getViewerDataFragment().setGetBookTask(null);
        getBookTask = null;
    }



    /**
     * pdf epub 购买逻辑
     * 系列的购买逻辑
     */
    public void pdfEpubBuyBook(ViewerBaseState bookState) {
        // When appType is 4 and the book belongs to a series, the whole series is bought as type 2
        // with bookType -1; otherwise the single book is bought as type 1 with its own type.
        if (MyApplication.instance.appInfo.appType == 4 && bookState.series != null) {
            buyClick(bookState.series.id, 2, bookState.series.name, bookState.series.companyIdentifier, bookState.series.identifier, bookState.series.companyId, bookState.series.cover, -1, false);

        } else {
            buyClick(bookState.book.id, 1, bookState.book.name, bookState.book.companyIdentifier, bookState.book.identifier, bookState.book.companyId, bookState.book.cover, bookState.book.type, false);
        }
    }

    public void buyClick(int id, int type, String name, String companyIdentifier, String identifier, int companyId, String cover, int bookType, boolean addStatusBarH) {
        // The pay screen and both flags are set only when the network is up; offline, only a toast
        // is shown and the flags keep their old values.
        if (RequestWorker.networkIsAvailable()) {
            showPayFragment(id, type, bookType, name, companyIdentifier, identifier, companyId, cover, addStatusBarH);
            MyApplication.instance.viewerPayClickFlag = true;
            MyApplication.instance.viewerLoginClickFlag = true;
        }
        else {
            networkErrorToast();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The receiver is registered before anything else, so a login or payment broadcast sent
        // while the screen is building still reaches the subclass hooks.
        initLoginAndBuyReceiver();

        // This must run before the next line, because dataFragment is null until
        // initViewerDataFrag sets it.
        initViewerDataFrag();

        // After a recreation the fragment found by tag still holds the running task, and here it
        // gets the new activity as its target.
        getBookTask = dataFragment.getGetBookTask();

        if (getBookTask != null)
            getBookTask.setActivity(this);

    }

    protected ViewerBaseState getBookState(){
        // Each viewer type has its own state singleton; any other subclass gets null, which is why
        // callers check the result.
        if(this instanceof BookActivity)
            return ViewerBookState.getInstance();
        else if(this instanceof EpubActivity)
            return ViewerEpubState.getInstance();
        else
            return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so broadcasts stop reaching a destroyed
        // activity.
        BroadcastTool.unregisterLocalReceiver(loginAndBuyReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Detaching here stops the task, which the data fragment keeps, from calling back into
        // this instance once it is being torn down; onCreate points it at the new instance, and
        // onRestart at this one when it comes back without being recreated.
        if (getBookTask != null) {
            getBookTask.setActivity(null);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (getBookTask != null)
            getBookTask.setActivity(this);
    }

    private void initViewerDataFrag() {
        // Reusing the fragment found by tag, instead of always making a new one, keeps the book
        // task it holds.
        dataFragment = (ViewerDataFragment) fragmentManager.findFragmentByTag(TAG_FRAG_VIEWER_DATA);

        if (dataFragment == null) {
            dataFragment = new ViewerDataFragment();
            // A commit is only scheduled, so the fragment may not be found by tag until the
            // transaction has run; the field holds the instance in the meantime.
            fragmentManager.beginTransaction().add(dataFragment, TAG_FRAG_VIEWER_DATA).commit();
        }
    }

    public ViewerDataFragment getViewerDataFragment() {
        // Builds the fragment on demand, for callers that may run before onCreate has set it.
        if(dataFragment == null)
            initViewerDataFrag();

        return dataFragment;
    }

    protected void initLoginAndBuyReceiver() {
        loginAndBuyReceiver = new UserLoginAndBuyBookReceiver();

        //注册广播
        IntentFilter intentFilter = new IntentFilter();
        // These two action strings must match the cases in UserLoginAndBuyBookReceiver.onReceive.
        intentFilter.addAction("viewer_book_pay_success");
        intentFilter.addAction("viewer_login_success");
        BroadcastTool.registerLocalReceiver(loginAndBuyReceiver, intentFilter);
    }

    //登录并购买书籍 receiver
    class UserLoginAndBuyBookReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            switch (action) {
                //viewer 登录成功
                case "viewer_login_success":
                    loginSuccess();
                    break;
                //购买成功
                case "viewer_book_pay_success":
                    // If the intent has no item id extra, buySuccess gets -1.
                    buySuccess(intent.getIntExtra("key_detail_item_id", -1));
                    break;
            }
        }
    }

    protected abstract void loginSuccess();

    /***
     * 登录成功后重新读取书籍信息并刷新阅读/购买状态
     */
    protected class BookLoginSuccessTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // This runs on a background thread, and the book and bookmarks it loads are
                // written into the shared state singleton that onPostExecute then reads.
                final ViewerBaseState bookState = ViewerBaseActivity.this.getBookState();

                if(bookState != null) {
                    Book book = BookStoreAndSetDAO.getInstance().getMyBookForViewer(bookState.bookId);
                    bookState.book = book;
                    // A payed value of 2 means bought; any other value leaves isBuy false.
                    bookState.isBuy = book.payed == 2;

                    // Book type 1 loads EPUB bookmarks and type 0 loads PDF bookmarks; other types
                    // load none.
                    if (book.type == 1)
                        getEpubBookmark();
                    else if(book.type == 0)
                        getPdfBookmark();
                }
            } catch (Exception e) {
                // If loading fails, the state keeps its earlier book, and onPostExecute still acts
                // on it.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            ViewerBaseState bookState = ViewerBaseActivity.this.getBookState();

            if(bookState != null) {
                DatabaseWorker.viewerCollBook(bookState.bookId);

                // Charge 2 always opens the read view. Charge 3 reads only if the book is bought;
                // otherwise it shows the buy state and opens the pay screen at once. Any other
                // charge value changes no view.
                if (bookState.book.charge == 2)
                    bookRefreshViewReadState();
                else if (bookState.book.charge == 3) {
                    if (bookState.isBuy)
                        //立即阅读
                        bookRefreshViewReadState();
                    else {
                        //立即购买
                        bookRefreshViewBuyStatus();
                        pdfEpubBuyBook(bookState);
                    }
                }
            }
        }
    }

    protected abstract void bookRefreshViewReadState();

    protected abstract void bookRefreshViewBuyStatus();

    protected abstract void buySuccess(int itemId);

    public abstract void multiMediaGetNewBook(Book book);

    private void getEpubBookmark() {
        try {
            // Bookmarks belong to a member, so with no member logged in the earlier bookmark list
            // is kept.
            if (MyApplication.instance.member != null) {
                ViewerEpubState viewerEpubState = ViewerEpubState.getInstance();
                viewerEpubState.epubBookmarks = ViewerDAO.getInstance().getMemberEpubBookmarksByBookId(viewerEpubState.bookId, MyApplication.instance.member.id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getPdfBookmark() {
        try {
            if (MyApplication.instance.member != null) {
                ViewerBookState viewerBookState = ViewerBookState.getInstance();
                viewerBookState.bookmarks = ViewerDAO.getInstance().getMemberBookmarksByBookId(viewerBookState.bookId, MyApplication.instance.member.id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeShareDialog() {
        DialogFragmentWorker.closeShareDialog(fragmentManager);
    }

    public void openShareDialog(Book book, int lessonNo, long serialNo){

        // The last argument asks for cover size 2 on a tablet and 1 otherwise.
        String coverUrl = ImageTool.getBookCoverUrl(book.type, book.companyIdentifier, book.identifier, book.cover, DimensionTool.isPad() ? 2 : 1);
        DialogFragmentWorker.showShareDialog(coverUrl, book.intro, book.name, fragmentManager, book.id, book.companyId, lessonNo, serialNo);
    }
}
