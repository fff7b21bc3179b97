/*
 * A selectable friend card that inflates a row layout with a photo, a name and a tick icon. The
 * card can be filled from a Facebook friend or from a Traveler, and in both cases the photo is
 * loaded through the shared image fetcher. A checked flag is kept together with the tick's
 * visibility. Only setFBFriend and setFBUser record the FBFriend that getFBUser returns.
 */
package com.sysarex.gonnago.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.FBFriend;
import com.sysarex.gonnago.data.Traveler;
import com.sysarex.gonnago.utils.text.TextFormatters;

public class CardFriendCheckView extends RelativeLayout {
    LayoutInflater mInflater;
    private RelativeLayout mFriendView;
    private ImageView image, checker;
    private TextView name;
    private boolean checked;
    private FBFriend fbUser;
    Context mContext;

    public CardFriendCheckView(Context context){
        super(context);
        mContext = context;
        inflateLayout();
    }

    public CardFriendCheckView(Context context, AttributeSet attrs){
        super(context, attrs);
        mContext = context;
        inflateLayout();
    }

    /**
     * Both constructors share this path. It finds the child views first and then attaches the
     * inflated row.
     */
    private void inflateLayout(){
        mInflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // The null root means layout params from the row layout's root element are not applied.
        mFriendView = (RelativeLayout)mInflater.inflate(R.layout.card_friend_checker_view, null);
        setViews();
        this.addView(mFriendView);
    }

    private void setViews() {
        checker = (ImageView) mFriendView.findViewById(R.id.card_friend_view_tick);
        image = (ImageView) mFriendView.findViewById(R.id.card_friend_view_image);
        name = (TextView) mFriendView.findViewById(R.id.card_friend_view_name);
    }

    public ImageView getImageView() {
        return image;
    }

    public TextView getName() {
        return name;
    }

    /**
     * Only swaps the field reference; the supplied view is not added to this card. Later setText
     * calls write to the new view rather than the displayed one.
     */
    public void setName(TextView name) {
        this.name = name;
    }

    public void setImageResource(int resource){
        image.setImageResource(resource);
    }

    public void setText(String value){
        name.setText(value);
    }

    /**
     * Builds the photo URL from the friend's id, then loads it into the image view and remembers
     * the friend for getFBUser.
     */
    public void setFBFriend(FBFriend graphUser) {
        final String imgSrc = TextFormatters.getFacebookImageUrl(graphUser.getId());
        OperativeCache.getImageFetcher().loadImage(imgSrc, image);
        name.setText(graphUser.getName());
        this.fbUser = graphUser;
    }

    /**
     * Fills the photo and name from a Traveler's Facebook id and name, but leaves fbUser
     * unchanged, so getFBUser can still return an earlier friend.
     */
    public void setFriend(Traveler traveler) {
        final String imgSrc = TextFormatters.getFacebookImageUrl(traveler.getFacebookId());
        OperativeCache.getImageFetcher().loadImage(imgSrc, image);
        name.setText(traveler.getName());
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Shows the tick for true and removes it from layout (GONE) for false, then stores the flag so
     * isChecked matches what is drawn.
     */
    public void setChecked(boolean selected) {
        if(selected)
            checker.setVisibility(VISIBLE);
        else
            checker.setVisibility(GONE);
        checked = selected;
    }

    public FBFriend getFBUser() {
        return fbUser;
    }

    /**
     * Sets the stored friend without touching the displayed photo or name.
     */
    public void setFBUser(FBFriend fbUser) {
        this.fbUser = fbUser;
    }
}
