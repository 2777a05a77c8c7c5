/*
 * Builds the profile and settings menu shown by the dashboard. onViewCreated fills menuItems
 * through buildMenu, writes the user's name and expiry text, wires the account-info arrow, and
 * then hands the list to a MenuAdapter in setupRecyclerView. Each entry carries an integer id, and
 * the adapter's click callback passes that id to onMenuItemSelected. That method closes the
 * dashboard drawer on non-TV devices and starts the matching screen or action. A static instance
 * field, set by Companion.newInstance, lets other code reach the most recently created fragment.
 */
package app.settings.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvizo.xtreamproiptv.activities.AboutActivity;
import com.zenvizo.xtreamproiptv.activities.AccountInfoActivity;
import com.zenvizo.xtreamproiptv.activities.AddedExternalPlayerActivity;
import com.zenvizo.xtreamproiptv.activities.AppLanguageActivity;
import com.zenvizo.xtreamproiptv.activities.BackUpActivity;
import com.zenvizo.xtreamproiptv.activities.DashboardActivity;
import com.zenvizo.xtreamproiptv.activities.EPGActivity;
import com.zenvizo.xtreamproiptv.activities.ParentalControlActivity;
import com.zenvizo.xtreamproiptv.activities.PlayerSelectionActivity;
import com.zenvizo.xtreamproiptv.activities.RecordingActivity;
import com.zenvizo.xtreamproiptv.activities.SettingActivity;
import com.zenvizo.xtreamproiptv.activities.SpeedTestActivity;
import com.zenvizo.xtreamproiptv.activities.StreamWithCatActivity;
import com.zenvizo.xtreamproiptv.activities.ThemeActivity;
import com.zenvizo.xtreamproiptv.models.CategoryModel;
import com.zenvizo.xtreamproiptv.models.MenuItem;
import com.zenvizo.xtreamproiptv.ndplayer.activities.MainActivity;
import com.zenvizo.xtreamproiptv.utils.AppFeatures;
import com.zenvizo.xtreamproiptv.utils.ContentUtils;
import com.zenvizo.xtreamproiptv.utils.CommonUtils;

import app.ViewIds;
import app.adapters.MenuAdapter;
import app.data.AppConfig;
import app.data.LocalDatabase;
import app.data.UserSession;
import app.interfaces.listeners.OnMenuItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProfileFragment extends Fragment {

    /**
     * Null until Companion.newInstance or setInstance stores a fragment. It is replaced each time
     * a new fragment is made through the factory.
     */
    private static @Nullable ProfileFragment instance;
    public static final ProfileFragment.Companion Companion = new ProfileFragment.Companion();
    /**
     * Refilled by buildMenu and handed to the adapter in setupRecyclerView, so it must be built
     * before the adapter is created. The ids stored in it select the branch taken in
     * onMenuItemSelected.
     */
    private ArrayList<MenuItem> menuItems = new ArrayList<>();
    private HashMap _$_findViewCache;

    /**
     * Appends to the end of the list, so the order of calls in buildMenu is the order the entries
     * are shown.
     */
    private final void addMenuItem(int id, String title, Drawable icon) {
        MenuItem item = new MenuItem();
        item.setId(id);
        item.setTitle(title);
        item.setIcon(icon);
        this.menuItems.add(item);
    }

    /**
     * Does nothing on TV. Elsewhere it closes the drawer only when the host activity is a
     * DashboardActivity and leaves any other host untouched.
     */
    private final void closeDashboard() {
        FragmentActivity activity = this.getActivity();
        if (activity != null) {
            if(!CommonUtils.isTv(activity)){
                if (activity instanceof DashboardActivity) {
                    ((DashboardActivity)activity).closeDrawer();
                }
            }

        }

    }

    /**
     * Clears and rebuilds the list from the current device and configuration. Without a context
     * the old list is kept as it is. Example: a phone with recording allowed, a non-xtream
     * playlist and an unrestricted build gets 14 entries with ids 1, 9, 10, 3, 4, 11, 12, 13, 5,
     * 8, 15, 18, 6, 7. A TV with recording blocked, an archived xtream playlist and a restricted
     * build gets 11 entries: 2, 10, 3, 4, 11, 12, 13, 5, 8, 15, 7.
     */
    private final void buildMenu() {
        Context context = this.getContext();
        if (context != null) {
            this.menuItems.clear();
            if (CommonUtils.isTv(context) == false) {
                String localMediaTitle = this.getString(shotime.stream.com.R.string.android_local_media);
                this.addMenuItem(1, localMediaTitle, ContextCompat.getDrawable(context, shotime.stream.com.R.drawable.ic_folder_nav));
            }

            if (!AppConfig.instance.isRecordingBlocked()) {
                String recordingTitle = this.getString(shotime.stream.com.R.string.recording);
                this.addMenuItem(9, recordingTitle, ContextCompat.getDrawable(context, shotime.stream.com.R.drawable.ic_record));
            }

            // catch-up is only offered for xtream code api playlists that have archived channels
            if (Objects.equals(AppConfig.instance.getPlaylistType(), "xtream code api") && (new LocalDatabase(this.getContext())).hasCategory("-1", "tv_archive", "tv_archive")) {
                String catchUpTitle = this.getString(shotime.stream.com.R.string.catch_up);
                this.addMenuItem(2, catchUpTitle, ContextCompat.getDrawable(context, shotime.stream.com.R.drawable.ic_catch_up));
            }

            String playlistTitle = this.getString(shotime.stream.com.R.string.playlist);
            this.addMenuItem(10, playlistTitle, ContextCompat.getDrawable(context, shotime.stream.com.R.drawable.ic_play_playlist_nav));
            String refreshTitle = this.getString(shotime.stream.com.R.string.refresh_movie_data);
            this.addMenuItem(3, refreshTitle, ContextCompat.getDrawable(context, shotime.stream.com.R.drawable.ic_refresh));
            String settingsTitle = this.getString(shotime.stream.com.R.string.settings);
            this.addMenuItem(4, settingsTitle, ContextCompat.getDrawable(context, shotime.stream.com.R.drawable.ic_data_flow));
            String parentalTitle = this.getString(shotime.stream.com.R.string.parental_control);
            this.addMenuItem(11, parentalTitle, ContextCompat.getDrawable(context, shotime.stream.com.R.drawable.ic_password));
            String externalPlayerTitle = this.getString(shotime.stream.com.R.string.external_player);
            this.addMenuItem(12, externalPlayerTitle, ContextCompat.getDrawable(context, shotime.stream.com.R.drawable.ic_play_accent));
            String playerSelectionTitle = this.getString(shotime.stream.com.R.string.player_selection);
            this.addMenuItem(13, playerSelectionTitle, ContextCompat.getDrawable(context, shotime.stream.com.R.drawable.ic_player_setting));
            String themesTitle = this.getString(shotime.stream.com.R.string.app_themes);
            this.addMenuItem(5, themesTitle, ContextCompat.getDrawable(context, shotime.stream.com.R.drawable.ic_theme));
            String languageTitle = this.getString(shotime.stream.com.R.string.app_language);
            this.addMenuItem(8, languageTitle, ContextCompat.getDrawable(context, shotime.stream.com.R.drawable.ic_language));
            String speedTestTitle = this.getString(shotime.stream.com.R.string.speed_test);
            this.addMenuItem(15, speedTestTitle, ContextCompat.getDrawable(context, shotime.stream.com.R.drawable.ic_motor));
            // A restricted build drops both the purchase entry and the about entry. The check is
            // repeated for each one.
            if (AppFeatures.instance.isRestrictedBuild() == false) {
                String purchaseTitle = this.getString(shotime.stream.com.R.string.in_app_purchase);
                this.addMenuItem(18, purchaseTitle, ContextCompat.getDrawable(context, shotime.stream.com.R.drawable.ic_shopping_cart));
            }

            if (AppFeatures.instance.isRestrictedBuild() == false) {
                String aboutTitle = this.getString(shotime.stream.com.R.string.about);
                this.addMenuItem(6, aboutTitle, ContextCompat.getDrawable(context, shotime.stream.com.R.drawable.ic_information_white));
            }

            String logoutTitle = this.getString(shotime.stream.com.R.string.logout);
            this.addMenuItem(7, logoutTitle, ContextCompat.getDrawable(context, shotime.stream.com.R.drawable.ic_logout_gray));
        }

    }

    /**
     * Hands the refresh to ContentUtils with the scope "all". The callback captures the context
     * checked here and runs whenever ContentUtils calls it.
     */
    private final void refreshMovieData() {
        Context context = this.getContext();
        if (context != null) {
            ContentUtils.refreshContent(context, "all", () -> {
                // reopen the dashboard so it shows the refreshed data
                Intent dashboardIntent = new Intent(context, DashboardActivity.class);
                // CLEAR_TASK only works together with NEW_TASK. Together they drop the existing
                // activities in the task, so the old dashboard with stale data is not left on the
                // back stack.
                dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(dashboardIntent);
            });
        }

    }

    private final void setupRecyclerView() {
        Context context = this.getContext();
        if (context != null) {
            RecyclerView recyclerView = (RecyclerView)this._$_findCachedViewById(ViewIds.recyclerView);
            if (recyclerView != null) {
                // phones get a single column list, TVs and tablets a two column grid
                recyclerView.setLayoutManager((!CommonUtils.isTv(context) && !CommonUtils.isTablet(context)) ? new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) : new GridLayoutManager(context, 2));
            }

            // The second lookup hits the cache. The adapter's callback passes the tapped entry's
            // id straight to onMenuItemSelected.
            RecyclerView menuList = (RecyclerView)this._$_findCachedViewById(ViewIds.recyclerView);
            if (menuList != null) {
                MenuAdapter menuAdapter = new MenuAdapter(context, menuItems, new OnMenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(int id) {
                        onMenuItemSelected(id);
                    }


                });
                menuList.setAdapter(menuAdapter);
            }
        }

    }

    /**
     * tvName shows the session name as stored. tvUsername shows a bold white label from the name
     * string resource, followed by the name, or by the username when the name is null or empty.
     * Example: name "" and username "joe" give the label followed by "joe". tvURL then receives
     * the expiry line.
     */
    private final void updateUserInfo() {

        TextView nameView = (TextView)this._$_findCachedViewById(ViewIds.tvName);
        if (nameView != null) {
            nameView.setText(UserSession.instance.getName());
        }

        String displayName;
        boolean nameEmpty;
        String name = UserSession.instance.getName();
        if (name == null || name.length() == 0) {
            nameEmpty = true;
        } else {
            nameEmpty = false;
        }

        if (nameEmpty) {
            displayName = UserSession.instance.getUsername();
        } else {
            displayName = UserSession.instance.getName();
        }

        StringBuilder sb = new StringBuilder();
        sb.append("<font color='#ffffff'><b>");
        sb.append(this.getString(shotime.stream.com.R.string.name));
        sb.append(":</b></font> ");
        // StringBuilder.append(null) would add the text "null", so a missing value becomes an
        // empty string instead.
        if (displayName == null) {
            displayName = "";
        }
        sb.append(displayName);

        TextView usernameView = (TextView)this._$_findCachedViewById(ViewIds.tvUsername);
        if (usernameView != null) {
            usernameView.setText(CommonUtils.toHtml(sb.toString()));
        }

        // For the "xtream code m3u" playlist type the URL view is hidden. The expiry text below is
        // still written into this same view, so for that type it stays invisible.
        if (Objects.equals(AppConfig.instance.getPlaylistType(), "xtream code m3u")) {
            TextView urlView = (TextView)this._$_findCachedViewById(ViewIds.tvURL);
            if (urlView != null) {
                urlView.setVisibility(View.GONE);
            }
        }

        StringBuilder expiryText = new StringBuilder();
        expiryText.append("<font color='#ffffff'><b>");
        expiryText.append(this.getString(shotime.stream.com.R.string.account_expiry_date));
        expiryText.append("</b></font> ");
        // Same null guard as for the name, so a missing expiry date shows only the label.
        String expiryDate = CommonUtils.getExpiryDate(this.getContext());
        if (expiryDate == null) {
            expiryDate = "";
        }
        expiryText.append(expiryDate);


        TextView expiryView = (TextView)this._$_findCachedViewById(ViewIds.tvURL);
        if (expiryView != null) {
            expiryView.setText(CommonUtils.toHtml(expiryText.toString()));
        }

    }

    /**
     * Static access to the same field that the Companion accessors read and write.
     */
    @Nullable
    public static final ProfileFragment getInstance(){
        return instance;
    }

    public static void setInstance(@Nullable ProfileFragment fragment) {
        instance = fragment;
    }

    /**
     * Order matters. The menu is built before setupRecyclerView gives it to the adapter, and the
     * user text and arrow are set up from views looked up through the cache.
     */
    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.buildMenu();
        this.updateUserInfo();
        this.setupManageProfile();
        // INVISIBLE, unlike GONE, keeps the arrow's space, so the header layout does not shift for
        // this playlist type.
        if (Objects.equals(AppConfig.instance.getPlaylistType(), "xtream code m3u")) {
            ImageView nextButton = (ImageView)this._$_findCachedViewById(ViewIds.iv_next);
            if (nextButton != null) {
                nextButton.setVisibility(View.INVISIBLE);
            }
        }

        this.setupRecyclerView();
    }

    /**
     * Ids with no matching case fall through the switch and do nothing. Some branches close the
     * drawer before checking for a context or activity, while others close it only once one is
     * present.
     */
    public final void onMenuItemSelected(int id) {
        Context context;
        FragmentActivity activity;
        switch(id) {
            case 1:
                this.closeDashboard();
                this.startActivity(new Intent(this.getContext(), MainActivity.class));
                break;
            case 2:
                this.closeDashboard();
                // Catch-up opens the category list with id "-1" and type "tv_archive", the same
                // pair buildMenu checks with hasCategory before offering this entry.
                CategoryModel archiveModel = new CategoryModel();
                archiveModel.setName(this.getString(shotime.stream.com.R.string.all));
                archiveModel.setCategoryId("-1");
                archiveModel.setType("tv_archive");
                Intent archiveIntent = new Intent(this.getContext(), StreamWithCatActivity.class);
                archiveIntent.putExtra("model", archiveModel);
                this.startActivity(archiveIntent);
                break;
            case 3:
                this.closeDashboard();
                this.refreshMovieData();
                break;
            case 4:
                this.closeDashboard();
                activity = this.getActivity();
                if (activity != null) {
                    activity.startActivity(new Intent(activity, SettingActivity.class));
                }
                break;
            case 5:
                activity = this.getActivity();
                if (activity != null) {
                    this.closeDashboard();
                    activity.startActivity(new Intent(activity, ThemeActivity.class));
                }
                break;
            case 6:
                activity = this.getActivity();
                if (activity != null) {
                    this.closeDashboard();
                    this.startActivity((new Intent(activity, AboutActivity.class)));
                }
                break;
            case 7:
                this.closeDashboard();
                context = this.getContext();
                if (context != null) {
                    ContentUtils.logout(context);
                }
                break;
            case 8:
                context = this.getContext();
                if (context != null) {
                    this.closeDashboard();
                    Intent languageIntent = new Intent(context, AppLanguageActivity.class);
                    context.startActivity(languageIntent);
                }
                break;
            case 9:
                context = this.getContext();
                if (context != null) {
                    this.closeDashboard();
                    Intent recordingIntent = new Intent(context, RecordingActivity.class);
                    context.startActivity(recordingIntent);
                }
                break;
            case 10:
                context = this.getContext();
                if (context != null) {
                    this.closeDashboard();
                    // Same route as catch-up but with type "playlist". StreamWithCatActivity reads
                    // the model from the "model" extra.
                    CategoryModel playlistModel = new CategoryModel();
                    playlistModel.setName(this.getString(shotime.stream.com.R.string.all));
                    playlistModel.setCategoryId("-1");
                    playlistModel.setType("playlist");
                    Intent playlistIntent = new Intent(this.getContext(), StreamWithCatActivity.class);
                    playlistIntent.putExtra("model", playlistModel);
                    context.startActivity(playlistIntent);
                }
                break;
            case 11:
                context = this.getContext();
                if (context != null) {
                    this.closeDashboard();
                    Intent parentalIntent = new Intent(context, ParentalControlActivity.class);
                    context.startActivity(parentalIntent);
                }
                break;
            case 12:
                context = this.getContext();
                if (context != null) {
                    this.closeDashboard();
                    Intent externalPlayerIntent = new Intent(context, AddedExternalPlayerActivity.class);
                    context.startActivity(externalPlayerIntent);
                }
                break;
            case 13:
                context = this.getContext();
                if (context != null) {
                    this.closeDashboard();
                    Intent playerSelectionIntent = new Intent(context, PlayerSelectionActivity.class);
                    context.startActivity(playerSelectionIntent);
                }
                break;
            case 14:
                context = this.getContext();
                if (context != null) {
                    this.closeDashboard();
                    Intent epgIntent = new Intent(context, EPGActivity.class);
                    context.startActivity(epgIntent);
                }
                break;
            case 15:
                context = this.getContext();
                if (context != null) {
                    this.closeDashboard();
                    Intent speedTestIntent = new Intent(context, SpeedTestActivity.class);
                    context.startActivity(speedTestIntent);
                }
                break;
            case 17:
                context = this.getContext();
                if (context != null) {
                    this.closeDashboard();
                    // The intent carries the action "BackUp" alongside the target class.
                    Intent backUpIntent = (new Intent(context, BackUpActivity.class)).setAction("BackUp");
                    context.startActivity(backUpIntent);
                }

        }

    }

    /**
     * Hides the manage-profile label and makes the arrow open AccountInfoActivity after closing
     * the drawer. It runs from onViewCreated because the arrow is looked up in the current view.
     */
    public final void setupManageProfile() {
        TextView manageProfileView = (TextView)this._$_findCachedViewById(ViewIds.tvManageProfile);
        if (manageProfileView != null) {
            manageProfileView.setVisibility(View.GONE);
        }

        _$_findCachedViewById(ViewIds.iv_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                ProfileFragment.this.closeDashboard();
                ProfileFragment.this.startActivity(new Intent(ProfileFragment.this.getContext(), AccountInfoActivity.class));
            }


        });
    }

    @Override
    @Nullable
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(shotime.stream.com.R.layout.fragment_profile, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing here stops a recreated view from being served views from the destroyed layout.
        this._$_clearFindViewByIdCache();
    }

    public void _$_clearFindViewByIdCache() {
        HashMap viewCache = this._$_findViewCache;
        if (viewCache != null) {
            viewCache.clear();
        }

    }

    /**
     * Same lazy lookup as in the password fragment. A miss searches the current root, and null is
     * returned without caching when there is no view.
     */
    public View _$_findCachedViewById(int viewId) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }

        View view = (View)this._$_findViewCache.get(viewId);
        if (view == null) {
            View root = this.getView();
            if (root == null) {
                return null;
            }

            view = root.findViewById(viewId);
            this._$_findViewCache.put(viewId, view);
        }

        return view;
    }

    public static final class Companion {
        private Companion() {
        }

        @Nullable
        public final ProfileFragment getInstance() {
            return ProfileFragment.instance;
        }

        public final void setInstance(@Nullable ProfileFragment fragment) {
            ProfileFragment.instance = fragment;
        }

        /**
         * Stores the new fragment in the static field and returns it by reading that field back,
         * so the caller gets the fragment just stored unless something replaces the field in
         * between.
         */
        @Nullable
        public final ProfileFragment newInstance() {
            ProfileFragment fragment = new ProfileFragment();
            ProfileFragment.Companion.setInstance(fragment);
            return getInstance();
        }
    }
}
