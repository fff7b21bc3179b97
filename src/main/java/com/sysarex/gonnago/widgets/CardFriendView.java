/*
 * A read-only friend card that inflates a horizontal row layout holding a photo and a name. The
 * card can be filled from a Facebook GraphUser or from a Traveler. In both cases the photo URL is
 * built from the Facebook id and passed to the shared image fetcher, and the name goes into the
 * text view. Unlike the check view, it keeps no selection state and no reference to the user it
 * shows.
 */
package com.sysarex.gonnago.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.model.GraphUser;
import com.sysarex.gonnago.R;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.Traveler;
import com.sysarex.gonnago.utils.text.TextFormatters;

public class CardFriendView extends LinearLayout {
    LayoutInflater mInflater;
    private LinearLayout mFriendView;
    private ImageView image;
    private TextView name;
    Context mContext;

    public CardFriendView(Context context){
        super(context);
        mContext = context;
        inflateLayout();
    }

    public CardFriendView(Context context, AttributeSet attrs){
        super(context, attrs);
        mContext = context;
        inflateLayout();
    }

    /**
     * Both constructors go through this path. It inflates with a null root, so the row layout
     * root's params are not applied, and it finds the children before attaching the row.
     */
    private void inflateLayout(){
        mInflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        mFriendView = (LinearLayout)mInflater.inflate(R.layout.card_friend_view, null);
        setViews();
        this.addView(mFriendView);
    }

    private void setViews() {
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
     * Replaces only the field reference, so later setText calls write to the supplied view instead
     * of the one inside this card.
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
     * Uses the graph user's id for the photo and its name for the label. Nothing is stored, so the
     * card cannot report which user it shows.
     */
    public void setGraphUser(GraphUser graphUser) {
        final String imgSrc = TextFormatters.getFacebookImageUrl(graphUser.getId());
        OperativeCache.getImageFetcher().loadImage(imgSrc, image);
        name.setText(graphUser.getName());
    }

    /**
     * Does the same as setGraphUser but reads the Traveler's Facebook id and name.
     */
    public void setFriend(Traveler traveler) {
        final String imgSrc = TextFormatters.getFacebookImageUrl(traveler.getFacebookId());
        OperativeCache.getImageFetcher().loadImage(imgSrc, image);
        name.setText(traveler.getName());
    }
}
