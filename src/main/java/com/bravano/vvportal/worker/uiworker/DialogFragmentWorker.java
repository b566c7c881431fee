/*
 * Shows and closes the share dialog, finding it again by a fixed fragment tag.
 */
package com.bravano.vvportal.worker.uiworker;

import android.app.DialogFragment;
import android.app.FragmentManager;

import com.bravano.vvportal.fragment.ShareDialogFragment;

public class DialogFragmentWorker {
    private static final String TAG_SHARE = "frag_share_dialog";

    public static void showShareDialog(String coverUrl, String intro, String name, FragmentManager fragmentManager,
                                       int bookId, int companyId, int lessonNo, long serialNo) {
        ShareDialogFragment.newInstance(coverUrl, intro, name).show(fragmentManager, TAG_SHARE);
    }

    public static void closeShareDialog(FragmentManager fragmentManager) {
        // Null means no dialog is shown under the tag, and then nothing happens.
        DialogFragment dialog = (DialogFragment) fragmentManager.findFragmentByTag(TAG_SHARE);
        if (dialog != null) {
            // This closes the dialog even after the activity's state was saved, where dismiss
            // would throw.
            dialog.dismissAllowingStateLoss();
        }
    }
}
