/*
 * Builds the slide-out menu: four navigation buttons, a badge with the number of matches, and a
 * swipeable notification list. The button named by the static selected index is highlighted, and
 * the badge count is computed off the UI thread from OperativeCache. Taking a button, a
 * notification or the invite action closes and finishes the menu activity, then starts the target
 * activity with no transition animation. The navigated flag stops a second navigation from the
 * same view. Swiping a notification away removes it from the adapter and from the cached list.
 */
package com.sysarex.gonnago.slideout;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.account.AccountInfoActivity;
import com.sysarex.gonnago.account.InviteFriendsActivity;
import com.sysarex.gonnago.adapters.NotificationsListAdapter;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.dashboard.DashboardActivity;
import com.sysarex.gonnago.dashboard.FriendsProfileTripActivity;
import com.sysarex.gonnago.data.NotificaitonItem;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.listeners.OnInviteFriendsPressedListener;
import com.sysarex.gonnago.listeners.SwipeDismissListViewTouchListener;
import com.sysarex.gonnago.matching.MatchingTripsActivity;
import com.sysarex.gonnago.my.MyTripsActivity;
import com.sysarex.gonnago.widgets.MenuButton;

import java.util.ArrayList;

public class MenuFragment extends Fragment implements View.OnClickListener {

    private static String MENU_ITEM = "menuItem";
    /**
     * Static, so it outlives this fragment: 0 dashboard, 1 my trips, 2 matching trips, 3 account
     * info; any other value highlights no button.
     */
    public static int selected;
    /**
     * Id of the last button clicked; a second click on the same button is ignored.
     */
    private int mButtonId;
    private MenuButton mDashboardButton;
    private MenuButton mMyTripsButton;
    private MenuButton mMatchingTripsButton;
    private MenuButton mAccountInfoButton;
    /**
     * Set once a navigation begins and reset only when the view is created again.
     */
    private boolean navigated;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater
                .inflate(R.layout.option_dialog_layout, container, false);
        navigated = false;

        mDashboardButton = (MenuButton) view.findViewById(R.id.menu_dashboard);
        mMyTripsButton = (MenuButton) view.findViewById(R.id.menu_my_trips);
        mMatchingTripsButton = (MenuButton) view.findViewById(R.id.menu_matching_trips);
        mAccountInfoButton = (MenuButton) view.findViewById(R.id.menu_account_info);

        switch (selected) {
            case 0:
                mDashboardButton.setSelected(true);
                mDashboardButton.setTextBold();
                break;
            case 1:
                mMyTripsButton.setSelected(true);
                mMyTripsButton.setTextBold();
                break;
            case 2:
                mMatchingTripsButton.setSelected(true);
                mMatchingTripsButton.setTextBold();
                break;
            case 3:
                mAccountInfoButton.setSelected(true);
                mAccountInfoButton.setTextBold();
                break;
        }

        // list must be assigned before setNotifications, which sets its adapter and listeners.
        list = (ListView) view.findViewById(R.id.menu_list);
        setNotifications();

        mDashboardButton.setOnClickListener(this);
        mMyTripsButton.setOnClickListener(this);
        mMatchingTripsButton.setOnClickListener(this);
        mAccountInfoButton.setOnClickListener(this);

        // Badge = sum of getMatches().size() over the cached matching trips; trips with 3 and 1
        // matches give 4, and a null list gives 0. onPostExecute applies it on the UI thread.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                SystemClock.sleep(100);
                int matchesCount = 0;
                ArrayList<Trip> matches = OperativeCache.getMyMatches();
                if (matches != null) {
                    for (Trip trip : matches) {
                        matchesCount += trip.getMatches().size();
                    }
                }

                return matchesCount;
            }

            @Override
            protected void onPostExecute(Integer result) {
                mMatchingTripsButton.setBadge(result);
            }
        }.execute();

        return view;
    }

    @Override
    public void onClick(View view) {
        // A repeat tap on the current button, or any tap after a navigation has begun, does
        // nothing.
        if (mButtonId == view.getId() || navigated) {
            return;
        }
        mButtonId = view.getId();
        // The menu is closed and finished before the next screen starts; for an id outside the
        // four cases it still closes but nothing is started.
        MenuActivity menu = (MenuActivity) getActivity();
        menu.getSlideoutHelper().close();
        menu.finish();
        switch (mButtonId) {
        case R.id.menu_dashboard:
            navigated = true;
            menu.startActivity(new Intent(menu, DashboardActivity.class));
            break;
        case R.id.menu_my_trips:
            navigated = true;
            menu.startActivity(new Intent(menu, MyTripsActivity.class));
            break;
        case R.id.menu_matching_trips:
            navigated = true;
            menu.startActivity(new Intent(menu, MatchingTripsActivity.class));
            break;
        case R.id.menu_account_info:
            navigated = true;
            menu.startActivity(new Intent(menu, AccountInfoActivity.class));
            break;
        default:
            break;
        }
        menu.overridePendingTransition(0, 0);
    }

    NotificationsListAdapter mAdapter;
    private ListView list;

    private void setNotifications() {
        ArrayList<NotificaitonItem> notificationsOC = OperativeCache.getNotifications();
        ArrayList<NotificaitonItem> notifications = new ArrayList<NotificaitonItem>();
        // Position 0 holds an empty placeholder item ahead of the cached notifications; the click
        // handler skips that position.
        notifications.add(0, new NotificaitonItem());
        // A copy of the cached list, so adapter removals alone do not change the cache; the
        // dismiss callback removes from both.
        notifications.addAll(notificationsOC);
        mAdapter = new NotificationsListAdapter(getActivity(), notifications);
        mAdapter.setmOnInviteFriendsPressedListener(new OnInviteFriendsPressedListener() {
            @Override
            public void onEvent() {
                // Marks navigation as started before leaving for the invite screen, so later taps
                // on the list are ignored.
                navigated = true;
                MenuActivity menu = (MenuActivity) getActivity();
                Intent intent = new Intent(menu, InviteFriendsActivity.class);
                menu.getSlideoutHelper().close();
                menu.finish();
                menu.startActivity(intent);
                menu.overridePendingTransition(0, 0);
            }
        });
        list.setAdapter(mAdapter);

        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        list,
                        new SwipeDismissListViewTouchListener.OnDismissCallback() {
                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                // Positions arrive in descending order, so removing one does not
                                // shift those still to come; for [5, 2], removing 5 first leaves 2
                                // pointing at the same item.
                                for (int position : reverseSortedPositions) {
                                    ArrayList<NotificaitonItem> notificationsOC = OperativeCache.getNotifications();
                                    // Removing from the cache as well keeps the item gone when the
                                    // menu is built again.
                                    if (mAdapter.getItem(position) != null) {
                                        notificationsOC.remove(mAdapter.getItem(position));
                                    }
                                    mAdapter.remove(mAdapter.getItem(position));
                                }
                                // One refresh after all removals instead of one per item.
                                mAdapter.notifyDataSetChanged();
                            }
                        });
        list.setOnTouchListener(touchListener);

        list.setOnScrollListener(touchListener.makeScrollListener());

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                Log.e("", "arg2 " + arg2);
                // Taps on the placeholder row at 0 are ignored, as are items whose trip id is 0,
                // since they have no trip to open.
                if (arg2 > 0) {
                    NotificaitonItem item = mAdapter.getItem(arg2);
                    if (item.getTripId() == 0) {
                        return;
                    }
                    if(navigated) {
                        return;
                    }
                    navigated = true;
                    MenuActivity menu = (MenuActivity) getActivity();
                    Intent intent = new Intent(menu, FriendsProfileTripActivity.class);
                    Bundle extras = new Bundle();
                    // The trip to open is passed as an int extra under "trip_id".
                    extras.putInt("trip_id", item.getTripId());
                    intent.putExtras(extras);
                    menu.getSlideoutHelper().close();
                    menu.finish();
                    menu.startActivity(intent);
                    menu.overridePendingTransition(0, 0);
                }
            }
        });
    }

}
