/*
 * Builds a dialog from an integer id. getDialogById switches on the id and hands off to one
 * private builder per id, which passes the id itself into the dialog's constructor. For six of the
 * eight dialogs the builder also passes ints read from the Bundle. Each call creates a new
 * instance, and nothing is cached or shared between calls; ids not listed yield null.
 */
package com.sysarex.gonnago.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.sysarex.gonnago.dialogs.AddFriendDialog;
import com.sysarex.gonnago.dialogs.AddTripDialog;
import com.sysarex.gonnago.dialogs.FriendsTravellingWithDialog;
import com.sysarex.gonnago.dialogs.MatchingFriendsDialog;
import com.sysarex.gonnago.dialogs.SocialSharingDialog;
import com.sysarex.gonnago.dialogs.TravellingWithDialog;
import com.sysarex.gonnago.dialogs.TutorialDialog;
import com.sysarex.gonnago.dialogs.UpdateHometownDialog;

public class DialogFactory {

	/**
	 * Ids run from 20 to 27 with no gaps; each must stay distinct because the switch in
	 * getDialogById picks the builder by value.
	 */
	public static final int ADD_TRIP_DLG_ID = 20;
	public static final int TRAVELLING_WITH_DLG_ID = 21;
	public static final int ADD_FRIEND_DLG_ID = 22;
	public static final int FRIENDS_TRAVELLING_WITH_DLG_ID = 23;
	public static final int SHARE_DLG_ID = 24;
	public static final int MATCHING_FRIENDS_DLG_ID = 25;
	public static final int TUTORIAL_DLG_ID = 26;
	public static final int UPDATE_HOMETOWN_DLG_ID = 27;
	
	/**
	 * Protected rather than public, so outside the package only a subclass can create an instance;
	 * every member is static anyway.
	 */
	protected DialogFactory() {  }
	
	/**
	 * Returns null for an unknown id. For the tutorial and hometown ids args is never read and may
	 * be null; for the rest it must not be, since their builders call getInt on it. A missing
	 * "trip_id" or "card_id" key reads as 0.
	 */
	public static Dialog getDialogById( final int id, final Context context, final Bundle args ) {
		Dialog dialog = null;
		switch( id ) {
		case ADD_TRIP_DLG_ID:
			dialog = createAddTripDialog( context, args );
			break;
		case TRAVELLING_WITH_DLG_ID:
			dialog = createTrawellingWithDialog( context, args );
			break;
		case ADD_FRIEND_DLG_ID:
			dialog = createAddFriendDialog( context, args );
			break;
		case FRIENDS_TRAVELLING_WITH_DLG_ID:
			dialog = createFriendsTrawellingWithDialog( context, args );
			break;
		case SHARE_DLG_ID:
			dialog = createShareDialog( context, args );
			break;
		case MATCHING_FRIENDS_DLG_ID:
			dialog = createMatchingFriendsDialog( context, args );
			break;
		case TUTORIAL_DLG_ID:
			dialog = createTutorialDialog( context );
			break;
		case UPDATE_HOMETOWN_DLG_ID:
			dialog = createUpdateHometownDialog( context );
			break;
		}
		
		return dialog;
	}
	
	private static Dialog createAddFriendDialog( final Context context, final Bundle args ) {
		Dialog dialog = new AddFriendDialog( context, ADD_FRIEND_DLG_ID
												, args.getInt( "trip_id" )
												, args.getInt( "card_id" ) );
		return dialog;
	}

	private static Dialog createTrawellingWithDialog( final Context context, final Bundle args ) {
		Dialog dialog = new TravellingWithDialog( context, TRAVELLING_WITH_DLG_ID
													, args.getInt( "trip_id" )
													, args.getInt( "card_id" ) );
		return dialog;
	}
	
	private static Dialog createFriendsTrawellingWithDialog( final Context context, final Bundle args ) {
		Dialog dialog = new FriendsTravellingWithDialog( context
														, FRIENDS_TRAVELLING_WITH_DLG_ID
														, args.getInt( "trip_id" )
														, args.getInt( "card_id" ) );
		return dialog;
	}

	/**
	 * Only the trip id is read here; a card id in args is ignored.
	 */
	private static Dialog createAddTripDialog( final Context context, final Bundle args ) {
		Dialog dialog = new AddTripDialog( context
											, ADD_TRIP_DLG_ID
											, args.getInt( "trip_id" ) );
		return dialog;
	}
	
	private static Dialog createShareDialog( final Context context, final Bundle args ) {
		Dialog dialog = new SocialSharingDialog( context
												, SHARE_DLG_ID
												, args.getInt( "trip_id" )
												, args.getInt( "card_id" ) );
		return dialog;
	}
	
	private static Dialog createMatchingFriendsDialog( final Context context, final Bundle args ) {
		Dialog dialog = new MatchingFriendsDialog( context
												, MATCHING_FRIENDS_DLG_ID
												, args.getInt( "trip_id" )
												, args.getInt( "card_id" ) );
		return dialog;
	}
	
	/**
	 * Takes no Bundle, so no arguments reach the tutorial or hometown dialogs.
	 */
	private static Dialog createTutorialDialog( final Context context ) {
		Dialog dialog = new TutorialDialog( context
											, TUTORIAL_DLG_ID );
		return dialog;
	}
	
	private static Dialog createUpdateHometownDialog( final Context context ) {
		Dialog dialog = new UpdateHometownDialog( context
											, UPDATE_HOMETOWN_DLG_ID );
		return dialog;
	}
}
