/*
 * Builds fragment transactions with the platform's fade animations and removes fragments with
 * them.
 */
package com.bravano.vvportal.worker.uiworker;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

public class FragmentWorker {

    /** A transaction whose fragments fade in and out. */
    public static FragmentTransaction getTransactionWithAlphaAnim(FragmentManager fragmentManager) {
        return fragmentManager.beginTransaction()
                .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
    }

    public static void removeFragment(FragmentManager fragmentManager, Fragment fragment) {
        // This removes the fragment even after the state was saved, where commit would throw; the
        // removal may then be lost.
        getTransactionWithAlphaAnim(fragmentManager).remove(fragment).commitAllowingStateLoss();
    }
}
