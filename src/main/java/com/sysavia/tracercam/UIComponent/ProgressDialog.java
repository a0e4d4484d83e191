/*
 * Shows a modal progress dialog with a title, a progress bar built in code, and up to three
 * optional buttons. Constructors and setters only record settings in fields. onCreate runs on the
 * first show() and reads those fields to pick the bar style, lay the bar out beside or below the
 * title, and show or hide each button. So setButton, setProgressStyle and setIndeterminate take
 * effect only if called before the first show(), while setMessage also updates a title that
 * already exists. setProgress needs the bar, which exists only after onCreate.
 */
package com.sysavia.tracercam.UIComponent;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.sysavia.tracercam.R;

public class ProgressDialog extends AlertDialog {
    /**
     * The only style value setProgressStyle acts on; it selects a horizontal bar.
     */
    public static final int STYLE_HORIZONTAL = 1;

    private Context mContext;
    private Activity mActivity;
    private TextView mTitle;
    private Button mPostiveBtn;
    private Button mNeutralBtn;
    private Button mNegativeBtn;
    private boolean mPositiveBtnEnable = false;
    private boolean mNeutralBtnEnable = false;
    private boolean mNegativeBtnEnable = false;
    private CharSequence mCharTitle;
    private CharSequence mPositiveBtnStr = "";
    private CharSequence mNeutralBtnStr = "";
    private CharSequence mNegativeBtnStr = "";
    private ProgressBar pb;
    private View.OnClickListener mPositiveBtnListener = null;
    private View.OnClickListener mNeutralBtnListener = null;
    private View.OnClickListener mNegativeBtnListener = null;

    /**
     * Holds a theme attribute, not a size: the large spinner by default, or the horizontal bar.
     * onCreate passes it as the ProgressBar's default style attribute.
     */
    private int mDialogStyle = android.R.attr.progressBarStyleLargeInverse;

    /**
     * The context must be an Activity, since it is cast here and its window manager is used in
     * onCreate. Dialogs built this way cannot be cancelled.
     */
    public ProgressDialog(@NonNull Context context) {
        super(context);
        mContext = context;
        mActivity = (Activity) context;
        setCancelable(false);
    }

    /**
     * The second title is a fallback: ("", "Loading") shows Loading, while ("Saving", "Loading")
     * shows Saving.
     */
    public ProgressDialog(@NonNull Context context, CharSequence charTitle, CharSequence charTitle2) {
        super(context);
        mContext = context;
        mActivity = (Activity) context;
        if (charTitle == null || charTitle.toString().isEmpty()) {
            mCharTitle = charTitle2;
        } else mCharTitle = charTitle;
        setCancelable(false);
    }

    public ProgressDialog(@NonNull Context context, CharSequence charTitle, CharSequence charTitle2, boolean indeterminate, boolean cancelable) {
        super(context);
        mContext = context;
        mActivity = (Activity) context;
        if (charTitle == null || charTitle.toString().isEmpty()) {
            mCharTitle = charTitle2;
        } else mCharTitle = charTitle;
        // A true indeterminate value keeps the spinner; false selects the horizontal bar that
        // setProgress values fill.
        if (indeterminate) {
            mDialogStyle = android.R.attr.progressBarStyleLargeInverse;
        } else mDialogStyle = android.R.attr.progressBarStyleHorizontal;
        setCancelable(cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_dialog);
        mTitle = findViewById(R.id.progress_dialog_title);
        RelativeLayout root = findViewById(R.id.progress_dialog);
        mPostiveBtn = findViewById(R.id.progress_dialog_Positive);
        mNeutralBtn = findViewById(R.id.progress_dialog_Neutral);
        mNegativeBtn = findViewById(R.id.progress_dialog_Negative);
        mTitle.setText(mCharTitle);
        Point point = new Point();
        mActivity.getWindowManager().getDefaultDisplay().getSize(point);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        // Centres the dialog and sets the dim amount to 0, so the screen behind it is not
        // darkened.
        lp.gravity = Gravity.CENTER;
        lp.dimAmount = 0.0f;
        getWindow().setAttributes(lp);
        pb = new ProgressBar(mContext, null, mDialogStyle);
        // A generated id lets the title be placed relative to the bar in the spinner layout.
        pb.setId(View.generateViewId());
        RelativeLayout.LayoutParams tTvParams = new RelativeLayout.LayoutParams(mTitle.getLayoutParams());
        RelativeLayout.LayoutParams tPbParams;
        // A horizontal bar spans the full width under the title. A spinner keeps its natural size
        // above the button row, with the title to its right.
        if (mDialogStyle == android.R.attr.progressBarStyleHorizontal) {
            tPbParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tPbParams.addRule(RelativeLayout.BELOW, R.id.progress_dialog_title);
        } else {
            tPbParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tPbParams.addRule(RelativeLayout.RIGHT_OF, R.id.progress_dialog_root);
            tPbParams.addRule(RelativeLayout.ABOVE, R.id.progress_dialog_button_layout);
            tTvParams.addRule(RelativeLayout.RIGHT_OF, pb.getId());
        }
        pb.setLayoutParams(tPbParams);
        mTitle.setLayoutParams(tTvParams);
        // Tints the bar's indeterminate drawable with a fixed colour.
        pb.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FF47B5F0"), PorterDuff.Mode.SRC_IN);
        // The bar is added only when the layout contains the progress_dialog container.
        if (root != null) {
            root.addView(pb);
        }
        // Each button set through setButton is shown with its text and listener; the others are
        // removed from the layout with GONE.
        if (mPositiveBtnEnable) {
            mPostiveBtn.setVisibility(View.VISIBLE);
            mPostiveBtn.setText(mPositiveBtnStr);
            mPostiveBtn.setOnClickListener(mPositiveBtnListener);
        } else mPostiveBtn.setVisibility(View.GONE);
        if (mNeutralBtnEnable) {
            mNeutralBtn.setVisibility(View.VISIBLE);
            mNeutralBtn.setText(mNeutralBtnStr);
            mNeutralBtn.setOnClickListener(mNeutralBtnListener);
        } else mNeutralBtn.setVisibility(View.GONE);
        if (mNegativeBtnEnable) {
            mNegativeBtn.setVisibility(View.VISIBLE);
            mNegativeBtn.setText(mNegativeBtnStr);
            mNegativeBtn.setOnClickListener(mNegativeBtnListener);
        } else mNegativeBtn.setVisibility(View.GONE);
        // With all three buttons present, their text shrinks to 8 sp so the row fits.
        if (mPositiveBtnEnable && mNeutralBtnEnable && mNegativeBtnEnable) {
            mPostiveBtn.setTextSize(8);
            mNeutralBtn.setTextSize(8);
            mNegativeBtn.setTextSize(8);
        }
    }

    @Override
    public void setMessage(CharSequence charTitle) {
        mCharTitle = charTitle;
        if (mTitle != null) mTitle.setText(mCharTitle);
    }

    /**
     * Accepts the DialogInterface button constants and ignores any other value. A second call for
     * the same button replaces its text and listener. Buttons appear only if set before the first
     * show().
     */
    public void setButton(int whichButton, CharSequence text, View.OnClickListener listener) {
        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                mPositiveBtnEnable = true;
                mPositiveBtnStr = text;
                mPositiveBtnListener = listener;
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                mNeutralBtnEnable = true;
                mNeutralBtnStr = text;
                mNeutralBtnListener = listener;
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                mNegativeBtnEnable = true;
                mNegativeBtnStr = text;
                mNegativeBtnListener = listener;
                break;
        }
    }

    /**
     * Builds and shows in one step, so buttons cannot be added to a dialog made this way.
     */
    public static ProgressDialog show(Context context, CharSequence charTitle, CharSequence charTitle2, boolean indeterminate, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context, charTitle, charTitle2, indeterminate, cancelable);
        dialog.show();
        return dialog;
    }

    public static ProgressDialog show(Context context, CharSequence message, CharSequence charTitle2) {
        ProgressDialog dialog = new ProgressDialog(context, message, charTitle2);
        dialog.show();
        return dialog;
    }

    /**
     * Only STYLE_HORIZONTAL changes the style; any other value leaves it as is. The change applies
     * only before onCreate.
     */
    public void setProgressStyle(int style) {
        if (style == STYLE_HORIZONTAL) {
            mDialogStyle = android.R.attr.progressBarStyleHorizontal;
        }
    }

    /**
     * The bar is created in onCreate, so this works only after the dialog is shown; the values
     * appear on the horizontal bar.
     */
    public void setProgress(int sec) {
        pb.setProgress(sec);
    }

    /**
     * Uses the same mapping as the five-argument constructor and has no effect once the dialog has
     * been created.
     */
    public void setIndeterminate(boolean indeterminate) {
        if (indeterminate) {
            mDialogStyle = android.R.attr.progressBarStyleLargeInverse;
        } else mDialogStyle = android.R.attr.progressBarStyleHorizontal;
    }
}
