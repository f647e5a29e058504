/*
 * Builds the home screen from layout items cached in Realm. A single-thread background executor
 * reads the visible items sorted by order. It splits them into list sections, an optional
 * notification card and image slides, then posts the result to the UI thread, where the slider and
 * the RecyclerView adapter are rebuilt. A load runs when the view is created, on pull-to-refresh,
 * from onLoad, and on resume when nothing is shown yet or a refresh is pending. The
 * pendingUiRefresh flag carries a load that could not be shown over to the next onResume.
 */
package com.bridenia.View.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.request.RequestOptions;
import com.glide.slider.library.SliderLayout;
import com.glide.slider.library.animations.DescriptionAnimation;
import com.glide.slider.library.slidertypes.BaseSliderView;
import com.glide.slider.library.slidertypes.TextSliderView;
import com.glide.slider.library.tricks.ViewPagerEx;
import com.google.android.material.card.MaterialCardView;
import com.bridenia.R;
import com.bridenia.Api.ApiService;
import com.bridenia.Api.BaseInfoParser;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.ObjectModel.AppLayoutItem;
import com.bridenia.DataModel.ObjectModel.Folder;
import com.bridenia.DataModel.ObjectModel.UserClient;
import com.bridenia.DataModel.RealmDTO.AppLayoutItemRO;
import com.bridenia.View.activities.MainActivity;
import com.bridenia.View.adapter.AlbumMediaLayoutAdapter;
import com.bridenia.View.misc.AppLayoutParser;
import com.bridenia.View.misc.OnItemClickListener;

import app.update.AppConfig;
import app.update.AppUtil;
import app.update.GraphicUtils;
import util.ImageAlbumEntry;
import app.update.MediaUtil;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class HomeFragment extends Fragment implements ViewPagerEx.OnPageChangeListener, ApiService.OnInfoProcessed {
    private static final String TAG = "HomeFragment";
    private RecyclerView recyclerView;
    private SliderLayout mDemoSlider;
    private TextView mainNotification;
    private MaterialCardView notifCardView;
    public AlbumMediaLayoutAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set when loaded data could not be applied or onLoad asks for a reload; onResume reloads
     * while it is true, and onHomeDataLoaded clears it once the views are updated.
     */
    private volatile boolean pendingUiRefresh;
    private Context context;

    List<AppLayoutItem> appLayouts = new ArrayList<>();
    /**
     * photoSlider and imageAlbum are filled in the same loop with one entry per slide, so index i
     * in one matches index i in the other; imageAlbum holds null where a slide has neither an
     * album nor a folder.
     */
    List<AppLayoutItem> photoSlider = new ArrayList<>();
    List<ImageAlbumEntry> imageAlbum = new ArrayList<>();

    /**
     * Snapshot built on the executor thread and handed over whole, so the fragment's lists are
     * swapped in one step on the UI thread rather than filled while views read them.
     */
    public static class HomeLoadResult {
        List<AppLayoutItem> appLayouts = new ArrayList<>();
        List<AppLayoutItem> photoSlider = new ArrayList<>();
        List<ImageAlbumEntry> imageAlbum = new ArrayList<>();
        boolean showNotification;
        String notificationText;
    }

    public HomeFragment() {
        // Required empty public constructor
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private ExecutorService loadExecutor;

    /**
     * Creates the executor on first use, and creates a new one after onDestroy has shut the old
     * one down, so later loads are not rejected; one thread keeps reads in the order they were
     * queued.
     */
    private ExecutorService getLoadExecutor() {
        if (loadExecutor == null || loadExecutor.isShutdown()) {
            loadExecutor = Executors.newSingleThreadExecutor();
        }
        return loadExecutor;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        context = view.getContext();
        loadLayout(view);

        // Shows the cached layout at once; the base-info fetch below is given this fragment as its
        // callback.
        loadData();

        if (getActivity() != null) {
            MediaUtil.fetchBaseInfo(getActivity(), new BaseInfoParser(this, context));
        }

        return view;
    }

    @Override
    public void onDestroy() {
        if (loadExecutor != null) {
            // shutdownNow interrupts a read that is running and drops any that are queued.
            loadExecutor.shutdownNow();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the reload when something is already shown and no refresh is pending. On the first
        // resume the lists are still empty, so a second read is queued behind the one from
        // onCreateView.
        if (!pendingUiRefresh && (!appLayouts.isEmpty() || !photoSlider.isEmpty())) {
            return;
        }
        loadData();
    }

    private void loadLayout(View view) {
        mDemoSlider = view.findViewById(R.id.image_slider);
        mainNotification = view.findViewById(R.id.tv_main_notification);
        mainNotification.setTypeface(mainNotification.getTypeface(), Typeface.BOLD);
        notifCardView = view.findViewById(R.id.notif_card);
        recyclerView = view.findViewById(R.id.rv_layout_items);

        Context ctx = context.getApplicationContext();
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(ctx);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        RecyclerView.LayoutManager mgr = recyclerView.getLayoutManager();
        if (mgr != null) mgr.setItemPrefetchEnabled(false);

        mSwipeRefreshLayout = view.findViewById(R.id.refresh_layout);
        // A pull gesture runs refresh, which reloads the cache and, when online, also refetches
        // the server data.
        mSwipeRefreshLayout.setOnRefreshListener(this::refresh);
    }

    private void loadData() {
        // The Realm read runs off the UI thread; its result reaches the views only through
        // readAndPostHomeData.
        getLoadExecutor().execute(this::readAndPostHomeData);
    }

    private HomeLoadResult readHomeDataFromRealm() {
        HomeLoadResult r = new HomeLoadResult();
        // try-with-resources closes the Realm instance opened on the executor thread, also when
        // the read throws.
        try (Realm realm = Realm.getDefaultInstance()) {
            // Only items with order 0 or more are read, in ascending order, so an item with a
            // negative order never appears.
            RealmResults<AppLayoutItemRO> realmItemList = realm.where(AppLayoutItemRO.class)
                    .greaterThanOrEqualTo("order", 0)
                    .sort("order")
                    .findAll();
            if (!realmItemList.isEmpty()) {
                for (AppLayoutItemRO item : realmItemList) {
                    Integer layoutType = item.getLayoutType();
                    AppLayoutItem layoutItem = item.getAppLayoutItemObject();
                    // Hidden items are skipped before any branch, so a hidden notification never
                    // shows the card.
                    if (!layoutItem.isVisible()) continue;
                    // Layout type 3 and above goes to the list; type 2 sets the notification, and
                    // if several items qualify the last one in order wins; type 1 makes a slide;
                    // type 0 and below is dropped.
                    if (layoutType >= 3) {
                        r.appLayouts.add(layoutItem);
                    } else if (layoutType == 2) {
                        r.showNotification = true;
                        r.notificationText = layoutItem.getContentLabel();
                    } else if (layoutType == 1) {
                        r.photoSlider.add(layoutItem);
                        // Each slide gets one imageAlbum entry: type 0 with the album id, else
                        // type 1 with the first folder, else null. For example, slides with album
                        // 7, folders 12 and 15, and nothing give (7,0), (12,1) and null.
                        Album album = AppLayoutParser.getAlbum(layoutItem);
                        if (album != null) {
                            r.imageAlbum.add(new ImageAlbumEntry(album.getId(), 0, album.getTitle()));
                        } else {
                            List<Folder> folders = AppLayoutParser.getFolderList(layoutItem);
                            if (!folders.isEmpty()) {
                                r.imageAlbum.add(new ImageAlbumEntry(folders.get(0).getId(), 1, folders.get(0).getTitle()));
                            } else {
                                r.imageAlbum.add(null);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "readHomeDataFromRealm: ", e);
            // Items collected before the failure stay in r, so a partial result can still be
            // shown.
            AppUtil.reportException(e);
        }
        if (r.appLayouts.isEmpty() && r.photoSlider.isEmpty()) {
            Log.w(TAG, "readHomeDataFromRealm: no visible layout items in cache");
        }
        return r;
    }

    public void readAndPostHomeData() {
        HomeLoadResult result = readHomeDataFromRealm();
        // With no activity there is no way to reach the UI thread; the flag makes the next
        // onResume read again.
        if (getActivity() == null) {
            pendingUiRefresh = true;
            return;
        }
        getActivity().runOnUiThread(() -> onHomeDataLoaded(result));
    }

    void onHomeDataLoaded(HomeLoadResult r) {
        // The view may be gone by the time the posted task runs; the data is dropped and the flag
        // is set so resume reloads.
        if (!isAdded() || recyclerView == null) {
            pendingUiRefresh = true;
            return;
        }
        // The lists are replaced, not merged, so both click handlers index into the newest data.
        appLayouts = r.appLayouts;
        photoSlider = r.photoSlider;
        imageAlbum = r.imageAlbum;
        if (notifCardView != null) {
            // The card is hidden when no visible type 2 item exists, so a removed notification
            // disappears on reload.
            notifCardView.setVisibility(r.showNotification ? View.VISIBLE : View.GONE);
            if (r.showNotification && mainNotification != null) {
                notifCardView.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#E0F2F1")));
                mainNotification.setText(r.notificationText);
            }
        }
        setupSlider();
        setupAlbumList();
        pendingUiRefresh = false;
    }

    private void refreshUserCredit() {
        Context ctx = getContext();
        // The credit request is only made while attached; applyUserCredit handles the answer.
        if (ctx == null || !isAdded()) return;
        new ApiService(ctx).getUserCredit(this::applyUserCredit);
    }

    private void setupSlider() {
        // With no slides it returns early and leaves the slider unchanged.
        if (photoSlider.isEmpty() || mDemoSlider == null) return;

        RequestOptions options = new RequestOptions()
                .centerCrop();

        mDemoSlider.removeAllSliders();
        for (int i = 0; i < photoSlider.size(); i++) {
            BaseSliderView textSliderView = new TextSliderView(context);

            String title = "";
            if (imageAlbum.get(i) != null) {
                title = imageAlbum.get(i).title;
            }
            // Keeps only the text between the first and second colon: "Album:Summer" gives
            // "Summer", and "a:b:c" gives "b"; "Album:" stays as it is.
            if (title.contains(":") && title.split(":").length > 1) {
                title = title.split(":")[1];
            }

            // The image URL is the configured base URL followed by the item's content label.
            textSliderView.image(AppConfig.baseUrl + photoSlider.get(i).getContentLabel());
            textSliderView.description(title);
            textSliderView.setRequestOption(options);
            textSliderView.setProgressBarVisible(true);
            textSliderView.setOnSliderClickListener(this::onSliderClicked);

            Bundle bundle = new Bundle();
            // The slide index is kept in the bundle so onSliderClicked can find the matching
            // photoSlider and imageAlbum entries.
            bundle.putInt("imageIndex", i);
            textSliderView.bundle(bundle);

            // Add the slide to the slider's adapter
            mDemoSlider.addSlider(textSliderView);
        }

        mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Default);
        mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        mDemoSlider.setCustomAnimation(new DescriptionAnimation());
        mDemoSlider.setDuration(4000);
        // The slider adds this fragment once only, however often setupSlider runs on a reload.
        mDemoSlider.addOnPageChangeListener(this);
        mDemoSlider.stopCyclingWhenTouch(false);
        mDemoSlider.setClipChildren(true);
        mDemoSlider.setClipToPadding(true);
    }

    /**
     * The page callbacks below are required by the implemented interface and do nothing.
     */
    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void setupAlbumList() {
        // Create new albums list adapter...
        if (mAdapter == null) {
            // The adapter is created only once. Later loads pass the new list to updateList,
            // because appLayouts is a different list object after every load.
            mAdapter = new AlbumMediaLayoutAdapter(context, appLayouts, onItemClickCallback);
            recyclerView.setAdapter(mAdapter);
        } else {
            mAdapter.updateList(appLayouts);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A field, so the adapter always receives the same callback instance.
     */
    private final OnItemClickListener.OnItemClickCallback onItemClickCallback = this::onItemClicked;

    /**
     * Chooses the action by the suffix of the clicked view's resource name (the ids the adapters
     * attach their listeners to). For the album "show more" link, layoutIndex indexes appLayouts.
     * For the other album and folder targets, layoutIndex 0 opens an album and 1 a folder, with
     * position passed on; a media card passes the media and album ids.
     */
    void onItemClicked(View view, int position, int layoutIndex) {
        String viewResName = AppUtil.getViewResourceName(view);

        if (viewResName.endsWith("album_layout_show_more")) {
            AppLayoutItem item = appLayouts.get(layoutIndex);
            List<Folder> folders = AppLayoutParser.getFolderList(item);
            MediaUtil.openFolderList(getActivity(), folders, item.getContentLabel());
        } else if (viewResName.endsWith("media_layout_show_more")) {
            if (layoutIndex == 0) {
                MediaUtil.gotoAlbumActivity(getActivity(), position);
            } else if (layoutIndex == 1) {
                MediaUtil.gotoFolderActivity(getActivity(), position, false);
            }
        } else if (viewResName.endsWith("album_image")) {
            if (layoutIndex == 0) {
                MediaUtil.gotoAlbumActivity(getActivity(), position);
            } else if (layoutIndex == 1) {
                MediaUtil.gotoFolderActivity(getActivity(), position, false);
            }
        } else if (viewResName.endsWith("/container") || viewResName.endsWith("/albumContainer")) {
            if (layoutIndex == 0) {
                MediaUtil.gotoAlbumActivity(getActivity(), position);
            } else if (layoutIndex == 1) {
                MediaUtil.gotoFolderActivity(getActivity(), position, false);
            }
        } else if (viewResName.endsWith("/mediaContainer")) {
            MediaUtil.gotoPlayerActivity(getActivity(), position, layoutIndex);
        }
    }

    private void onSliderClicked(BaseSliderView slider) {
        // A slide can both open its album or folder and open its link, since both blocks run when
        // both apply.
        int index = slider.getBundle().getInt("imageIndex");
        if (index < imageAlbum.size() && imageAlbum.get(index) != null) {
            if (imageAlbum.get(index).type == 0) {
                MediaUtil.gotoAlbumActivity(getActivity(), imageAlbum.get(index).id);
            } else if (imageAlbum.get(index).type == 1) {
                MediaUtil.gotoFolderActivity(getActivity(), imageAlbum.get(index).id, false);
            }
        }

        if (index < photoSlider.size()) {
            String url = photoSlider.get(index).getLink();
            // The text "null" counts as no link, as do null and empty.
            if (url != null && !url.isEmpty() && !url.equalsIgnoreCase("null")) {
                Context context = getActivity();
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // If starting the activity fails, for example because no app can handle the
                    // URI, the error is caught and reported with a toast.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {
                    // Handle any potential errors
                    Toast.makeText(context, "خطا در باز کردن لینک", Toast.LENGTH_SHORT).show();
                    Log.e("BrowserUtils", "Error opening URL", e);
                }
            }
        }
    }

    // Callback on updated user info
    void applyUserCredit(boolean success, JSONObject result) {
        // The answer can arrive after the fragment is detached; nothing is saved or redrawn then.
        if (!isAdded()) return;
        Context context = getContext();
        if (context == null) return;
        if (success) {
            // Credits are saved only on success, but the toolbar is rebuilt either way.
            UserClient.saveUserCredits(context, result);
        }
        if (MainActivity.getInstance() != null) {
            GraphicUtils.setupToolbar(MainActivity.getInstance(), null);
        }
    }

    public void refresh() {
        // When detached, it only stops the spinner.
        if (!isAdded() || getActivity() == null) {
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            return;
        }
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);  // Show refreshing icon
        }
        loadData();

        // Offline, the spinner stops right after the cache reload is queued; online, it stays on
        // until onLoad stops it.
        if (AppUtil.isNetworkConnected(getActivity())) {
            MediaUtil.fetchBaseInfo(getActivity(), new BaseInfoParser(this, context));
            refreshUserCredit();
        } else if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onLoad(boolean success) {
        // The flag keeps a reload pending, so if the fragment is detached when the read finishes,
        // the next onResume reads again.
        pendingUiRefresh = true;
        loadData();
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }
}
