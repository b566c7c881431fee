/*
 * Common base for the app's dialogs; it adds nothing to DialogFragment.
 */
package com.bravano.vvportal.fragment;

import android.app.DialogFragment;

public class VVPBaseDialogFragment extends DialogFragment {
}
