/*
 * Builds a loading dialog from the loading_dialog layout, with the given message and the
 * loading_dialog style. The image already runs loading_animation when the dialog is returned.
 */
package com.beldaza.airConditioner.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldaza.airConditioner.R;

/**
 * Only a static factory. The returned dialog is not shown, so the caller shows and dismisses it.
 */
public class DialogUtil {

	/**
	 * A loading dialog with a turning image and a text, which the back key does not close.
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		tipTextView.setText(msg);
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
		loadingDialog.setCancelable(false);
		// Only the dialog_view layout taken from the inflated view becomes the content, filling
		// the dialog window in both directions.
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		return loadingDialog;
	}
}
