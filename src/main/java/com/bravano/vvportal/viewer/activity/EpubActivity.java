/*
 * EPUB viewer screen that takes the current section from the shared ViewerEpubState, has
 * EpubParserManager read its text, and shows it with the saved size, colours and font beside a
 * section counter.
 */
package com.bravano.vvportal.viewer.activity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.epub.parserepub.EpubParserManager;
import com.bravano.vvportal.viewer.epub.variables.ViewerEpubState;

import java.io.File;

/**
 * The EPUB viewer: shows the text of the section readSection in the reader's font, size and colours.
 */
public class EpubActivity extends ReaderBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epub);
        ViewerEpubState es = ViewerEpubState.getInstance();

        TextView tvText = findViewById(R.id.tv_epub_text);
        tvText.setText(EpubParserManager.getInstance().readSectionText(es.readSection));
        // fontSize is applied as raw pixels, not scaled points.
        tvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, es.fontSize);
        tvText.setTextColor(Color.parseColor(es.fontColor));
        tvText.setBackgroundColor(Color.parseColor(es.pageColor));
        // The file is checked first, so a missing font file keeps the default typeface.
        if (new File(es.epubFontPath).exists()) {
            tvText.setTypeface(Typeface.createFromFile(es.epubFontPath));
        }
        ((TextView) findViewById(R.id.tv_epub_section)).setText(es.readSection + " / " + es.totalSection);
        // Runs last, because it looks up the buy button in the layout set above.
        initBuyButton();
    }
}
