/*
 * A custom action bar that inflates a shared bar layout and sets its title, icon and button
 * visibility from XML attributes. It routes button taps either to caller-supplied listeners or,
 * for the options button, to opening the slide-out menu. The host must call setActivity before the
 * options button does anything. Each listener setter must run before its button is tapped, because
 * onClick calls the stored listener directly. prepare is called once from the constructor, and the
 * public show/set methods can change the bar afterwards.
 */
package com.sysarex.gonnago.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telveto.android.slideout.SlideoutActivity;
import com.sysarex.gonnago.R;
import com.sysarex.gonnago.account.AccountInfoActivity;
import com.sysarex.gonnago.dashboard.DashboardActivity;
import com.sysarex.gonnago.listeners.OnBackPressedListener;
import com.sysarex.gonnago.listeners.OnEditPressedListener;
import com.sysarex.gonnago.listeners.OnPlusPressedListener;
import com.sysarex.gonnago.listeners.OnSendPressedListener;
import com.sysarex.gonnago.matching.MatchingTripsActivity;
import com.sysarex.gonnago.my.MyTripsActivity;
import com.sysarex.gonnago.slideout.MenuActivity;
import com.sysarex.gonnago.slideout.MenuFragment;

/**
 * Acts as the click listener for all five bar buttons and dispatches on the clicked view's id.
 */
public class AppActionBar extends RelativeLayout implements View.OnClickListener{
    private LayoutInflater mInflater;
    private Context mContext;
    private RelativeLayout mBarView;
    private TextView mTitleView;
    private OptionButton mOptionButton;
    private ImageButton mBackButton, mPlusButton, mEditButton;
    private TextView mSendButton;
    private Activity mActivity;
    public static final int OPTIONS_DLG_ID = 1;
    /**
     * These listener fields are public but are normally set through the matching setter, which
     * also makes the button visible; each one is null until it is set.
     */
    public OnBackPressedListener mBackPressedListener;
    public OnPlusPressedListener mPlusPressedListener;
    public OnEditPressedListener mEditPressedListener;
    public OnSendPressedListener mSendPressedListener;

    /**
     * Has only the attribute-set constructor, so the bar is built from a layout file. It always
     * inflates and attaches the inner bar view, but it looks up children and reads attributes only
     * outside edit mode.
     */
    public AppActionBar(Context context, AttributeSet attrs){
        super(context, attrs);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // The layout is inflated with a null root, so any layout params on the layout's root
        // element are not applied when it is added below.
        mBarView = (RelativeLayout)mInflater.inflate(R.layout.actionbar, null);
        addView(mBarView);
        // In a layout preview the bar shows only the inflated layout, and the child fields stay
        // null.
        if(!isInEditMode()){
            mTitleView = (TextView)mBarView.findViewById(R.id.actionbar_title);
            mOptionButton = (OptionButton) mBarView.findViewById(R.id.options_button);
            mBackButton = (ImageButton) mBarView.findViewById(R.id.back_button);
            mPlusButton = (ImageButton) mBarView.findViewById(R.id.plus_button);
            mEditButton = (ImageButton) mBarView.findViewById(R.id.edit_button);
            mSendButton = (TextView) mBarView.findViewById(R.id.send_button);
            mOptionButton.setOnClickListener(this);
            mBackButton.setOnClickListener(this);
            mPlusButton.setOnClickListener(this);
            mEditButton.setOnClickListener(this);
            mSendButton.setOnClickListener(this);
            // Runs after every child view is found, because prepare calls the show methods on
            // those fields.
            prepare(attrs);
        }
    }

    /**
     * Reads the AppActionBar styleable attributes and applies them once, then recycles the
     * TypedArray.
     */
    private void prepare(AttributeSet attrs){
        // Look up the AttributeSet
        final TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.AppActionBar);

        // Extract the values from the AttributeSet
        final CharSequence title = a.getString(R.styleable.AppActionBar_bar_title);
        // Only the options button is shown by default.
        final boolean show_options = a.getBoolean(R.styleable.AppActionBar_show_options, true);
        // The back, plus, edit and send buttons default to hidden.
        final boolean show_back = a.getBoolean(R.styleable.AppActionBar_show_back, false);
        final boolean show_plus = a.getBoolean(R.styleable.AppActionBar_show_plus, false);
        final boolean show_edit = a.getBoolean(R.styleable.AppActionBar_show_edit, false);
        final boolean show_send = a.getBoolean(R.styleable.AppActionBar_show_send, false);
        // A value of 0 means no left icon was given, and the next check skips it.
        final int drawable_left = a.getResourceId(R.styleable.AppActionBar_image_left, 0);


        // set actionbar fields
        if(title != null){
            // setTitle also makes the title view visible, so a title view hidden in the layout
            // appears only when a title attribute is present.
            setTitle(title);
        }
        if(drawable_left != 0){
            mTitleView.setCompoundDrawablesWithIntrinsicBounds(drawable_left, 0, 0, 0);
        }
        // Order matters here. showBackButton runs after showOptionButton and sets the options
        // button's visibility itself, so show_back=true ends with options gone and show_back=false
        // ends with options visible.
        showOptionButton(show_options);
        showBackButton(show_back);
        showPlusButton(show_plus);
        showEditButton(show_edit);
        showSendButton(show_send);
        // When done with the array, recycle it for reuse
        a.recycle();
    }

    /**
     * Forwards the count to the OptionButton, which shows it.
     */
    public void setNotifications(int value) {
        mOptionButton.setNotification(value);
    }

    public void showOptionButton(boolean show){
        mOptionButton.setVisibility(show? View.VISIBLE: View.GONE);
    }

    public void showPlusButton(boolean show){
        mPlusButton.setVisibility(show? View.VISIBLE: View.GONE);
    }

    public void showEditButton(boolean show){
        mEditButton.setVisibility(show? View.VISIBLE: View.GONE);
    }

    /**
     * Swaps the back and options buttons so that only one of them occupies the bar: true shows
     * back and hides options, and false does the reverse.
     */
    public void showBackButton(boolean show){
        mOptionButton.setVisibility(show? View.GONE: View.VISIBLE);
        mBackButton.setVisibility(show? View.VISIBLE: View.GONE);
    }

    public void showSendButton(boolean show){
        mSendButton.setVisibility(show? View.VISIBLE: View.GONE);
    }

    /**
     * Both overloads make the title visible before setting its text. This one takes literal text
     * and the other takes a string resource id.
     */
    public void setTitle(CharSequence title){
        showTitle();
        mTitleView.setText(title);
    }

    public void setTitle(int id){
        showTitle();
        mTitleView.setText(id);
    }

    private void showTitle(){
        mTitleView.setVisibility(View.VISIBLE);
    }

    /**
     * Unknown ids fall through the switch without effect.
     */
    @Override
    public void onClick(View v) {
        // Logs the back button's id next to the clicked view's id at warning level.
        Log.w("AppActionBar", R.id.back_button+"="+v.getId());
        switch (v.getId()){
            case R.id.options_button:
                openOptionDialog();
                break;
            case R.id.back_button:
                // Expects the listener to have been set through setBackPressedListener; the same
                // holds for the plus, edit and send cases with their setters.
                mBackPressedListener.onEvent();
                break;
            case R.id.plus_button:
                mPlusPressedListener.onEvent();
                break;
            case R.id.edit_button:
                mEditPressedListener.onEvent();
                break;
            case R.id.send_button:
                mSendPressedListener.onEvent();
                break;
        }
    }

    /**
     * Does nothing until setActivity has supplied an activity. It marks the menu entry for the
     * current screen, prepares the slide-out with a 60dp width, then starts MenuActivity.
     */
    private void openOptionDialog() {
        // 60dp in pixels
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        if (mActivity != null) {
            // Sets the static selected index that MenuFragment reads. Dashboard is 0, MyTrips 1,
            // MatchingTrips 2, AccountInfo 3, and any other activity is 5.
            if (mActivity instanceof DashboardActivity) {
                MenuFragment.selected = 0;
            } else if (mActivity instanceof MyTripsActivity) {
                MenuFragment.selected = 1;
            } else if (mActivity instanceof MatchingTripsActivity) {
                MenuFragment.selected = 2;
            } else if (mActivity instanceof AccountInfoActivity) {
                MenuFragment.selected = 3;
            }
            else {
                MenuFragment.selected = 5;
            }
            // Runs before startActivity, and receives the host activity, the inner_content id and
            // the pixel width.
            SlideoutActivity.prepare(mActivity, R.id.inner_content, width);
            mActivity.startActivity(new Intent(mActivity, MenuActivity.class));
            // Passing 0 for both animations disables the default activity transition, so the menu
            // opens without one.
            mActivity.overridePendingTransition( 0, 0 );
        }
    }

    /**
     * The options button needs this activity to open the menu.
     */
    public void setActivity(Activity activity){
        mActivity = activity;
    }

    /**
     * Each listener setter stores the listener and forces its button visible. For back, this does
     * not hide the options button the way showBackButton(true) does.
     */
    public void setBackPressedListener(OnBackPressedListener eventListener){
        mBackPressedListener = eventListener;
        mBackButton.setVisibility(View.VISIBLE);
    }

    public void setPlusPressedListener(OnPlusPressedListener eventListener){
        mPlusPressedListener = eventListener;
        mPlusButton.setVisibility(View.VISIBLE);
    }

    public void setEditPressedListener(OnEditPressedListener eventListener){
        mEditPressedListener = eventListener;
        mEditButton.setVisibility(View.VISIBLE);
    }

    public void setSendPressedListener(OnSendPressedListener eventListener){
        mSendPressedListener = eventListener;
        mSendButton.setVisibility(View.VISIBLE);
    }
}
