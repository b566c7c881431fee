/*
 * Dialog that shows a book's name and intro and, from its button, sends the name, intro and cover
 * URL as plain text through the system chooser. newInstance stores the three strings in the
 * arguments bundle, and both onCreateView and onClick read them back, so the dialog has to be
 * built through newInstance.
 */
package com.bravano.vvportal.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.TextTool;

/**
 * Shows what is shared, the book's name and intro, and hands on to the system share sheet.
 */
public class ShareDialogFragment extends VVPBaseDialogFragment implements View.OnClickListener {

    public static ShareDialogFragment newInstance(String coverUrl, String intro, String name) {
        ShareDialogFragment fragment = new ShareDialogFragment();
        Bundle args = new Bundle();
        args.putString("cover", coverUrl);
        args.putString("intro", intro);
        args.putString("name", name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_share, container, false);
        TextTool.setText(view.findViewById(R.id.tv_share_name), getArguments().getString("name"));
        TextTool.setText(view.findViewById(R.id.tv_share_intro), getArguments().getString("intro"));
        view.findViewById(R.id.btn_share).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        Bundle args = getArguments();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, args.getString("name"));
        // Each value goes on its own line; a missing argument shows up here as the text null,
        // whereas on screen TextTool shows it as empty.
        send.putExtra(Intent.EXTRA_TEXT, args.getString("name") + "\n" + args.getString("intro") + "\n" + args.getString("cover"));
        startActivity(Intent.createChooser(send, getString(R.string.share)));
        // The dismiss is committed even if the activity's state has already been saved, which can
        // happen while the chooser is in front.
        dismissAllowingStateLoss();
    }
}
