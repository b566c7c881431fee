package com.bravano.vvportal.viewer.activity;

import android.view.View;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.viewer.ViewerBaseState;

/**
 * What the PDF and EPUB viewers share: the buy action shown while in trial, the refresh after
 * sign-in or purchase, and quitting.
 */
public abstract class ReaderBaseActivity extends ViewerBaseActivity implements View.OnClickListener {
    private View btnBuy;

    /** Call after setContentView. */
    protected void initBuyButton() {
        btnBuy = findViewById(R.id.btn_reader_buy);
        btnBuy.setOnClickListener(this);
        if (getBookState().shidu) {
            bookRefreshViewBuyStatus();
        } else {
            bookRefreshViewReadState();
        }
    }

    @Override
    public void onClick(View v) {
        pdfEpubBuyBook(getBookState());
    }

    @Override
    protected void loginSuccess() {
        new BookLoginSuccessTask().executeOnExecutor(MyApplication.instance.executorService);
    }

    /** Only a purchase of this book, or of its series, reads it again. */
    @Override
    protected void buySuccess(int itemId) {
        ViewerBaseState state = getBookState();
        if (itemId == state.bookId || (state.series != null && itemId == state.series.id)) {
            new BookLoginSuccessTask().executeOnExecutor(MyApplication.instance.executorService);
        }
    }

    /** The reader leaves the trial. */
    @Override
    protected void bookRefreshViewReadState() {
        getBookState().shidu = false;
        btnBuy.setVisibility(View.GONE);
    }

    @Override
    protected void bookRefreshViewBuyStatus() {
        btnBuy.setVisibility(View.VISIBLE);
    }

    /** Only the course players read the book again this way. */
    @Override
    public void multiMediaGetNewBook(Book book) {
    }

    @Override
    public void onBackPressed() {
        DownloadManager.getInstance().stopDownloadWhileExitViewer(getBookState().bookId);
        sendQuitViewerBroadcast();
        super.onBackPressed();
    }
}
