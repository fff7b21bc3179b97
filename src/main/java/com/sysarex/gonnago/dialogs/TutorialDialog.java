package com.sysarex.gonnago.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.cache.OperativeCache;

/**
 * Walkthrough shown after the first login. Next moves through the steps, and the last one closes
 * the dialog, so it is not shown again.
 */
public class TutorialDialog extends Dialog {

	/** Pictures of the steps, in order, with the indicator of each. */
	private static final int[] STEPS = { R.drawable.ggtut_step1, R.drawable.ggtut_step2,
			R.drawable.ggtut_step3, R.drawable.ggtut_step4 };
	private static final int[] INDICATORS = { R.drawable.indicator_step1, R.drawable.indicator_step2,
			R.drawable.indicator_step3, R.drawable.indicator_step4 };

	/** Контекст, используемый для открытия диалога */
	private Context mContext;

	/** ID диалогового окна. */
	private int mId;

	private int mStep;
	private ImageView mBackground;
	private ImageView mIndicator;

	/**
	 * @param context
	 *            the activity, where dialog was created
	 * @param id
	 *            dialog id
	 */
	public TutorialDialog(Context context, int id) {
		super(context, R.style.WinlessDialog);
		mContext = context;
		mId = id;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tutorial_dialog);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);

		mBackground = (ImageView) findViewById(R.id.tutorial_bg);
		mIndicator = (ImageView) findViewById(R.id.tutorial_indicatior);
		View next = findViewById(R.id.tutorial_next);

		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mStep < STEPS.length - 1) {
					showStep(mStep + 1);
				} else {
					closeDialog();
				}
			}
		});

		showStep(0);
	}

	private void showStep(int step) {
		mStep = step;
		mBackground.setImageResource(STEPS[step]);
		mIndicator.setImageResource(INDICATORS[step]);
	}

	@Override
	public void onBackPressed() {
		closeDialog();
	}

	/**
	 * Close this dialog; the walkthrough counts as seen.
	 */
	protected void closeDialog() {
		OperativeCache.firstLogin = false;
		((Activity) mContext).removeDialog(mId);
	}

}
