/*
 * Shows a fixed-size warning dialog with two choices and reports the user's choice to a listener.
 * onCreate builds the dialog once: a translucent, untitled 300 by 170 dp window, centered, holding
 * the fragment_warning layout. onCreateDialog hands that prebuilt dialog to the framework. Taps on
 * the "skip" view go to DialogListener.onGoing and taps on "reg" go to onBranch, through the
 * listener given to setDialogListener.
 */
package com.lormebex.sdk.fragment.passport;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lormebex.sdk.utils.ResUtil;

public class WarningFragment extends DialogFragment {
	/**
	 * Built in onCreate and reused; the null check there keeps an existing dialog.
	 */
	private Dialog dialog;

	private DialogListener dialogListener;

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Turns off dialog mode when no dialog has been built, rather than handing back null.
		if (dialog == null) {
			setShowsDialog(false);
		}
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View layout = LayoutInflater.from(getContext()).inflate(ResUtil.getLayoutId(getContext(), "fragment_warning"), null, false);
		layout.findViewById(ResUtil.getId(getContext(), "skip")).setOnClickListener(clickListener);
		layout.findViewById(ResUtil.getId(getContext(), "reg")).setOnClickListener(clickListener);

		if (null == this.dialog) {
			dialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
			Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			// Converts dp to pixels for the screen density; at density 2.0 this gives 600 by 340
			// pixels.
			int dialogWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, dm);
			int dialogHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, dm);
			dialog.getWindow().setLayout(dialogWidth, dialogHeight);
			dialog.getWindow().setGravity(Gravity.CENTER);
			dialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	public void onDestroyView() {
		// For a retained instance, clearing the dismiss message stops the dialog's dismiss message
		// from being sent when only the view is destroyed.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Ids are resolved at runtime through ResUtil, so they are compared with if/else; with
			// no listener set, taps do nothing.
			if (v.getId() == ResUtil.getId(getContext(), "skip")) {
				if (dialogListener != null) {
					dialogListener.onGoing();
				}
			} else if (v.getId() == ResUtil.getId(getContext(), "reg")) {
				if (dialogListener != null) {
					dialogListener.onBranch();
				}
			}
		}
	};

	/**
	 * Must be called before the user taps, or the choice is ignored.
	 */
	public void setDialogListener(DialogListener dialogListener) {
		this.dialogListener = dialogListener;
	}

	public interface DialogListener {
		//continue to do something after the alert dialog
		void onGoing();

		//if the user goes the branch, e.g. Registration
		void onBranch();
	}
}
