/*
 * Builds a vertical list of sections from the local Realm database and shows each one as a
 * horizontally scrolling row. Each section pairs a label with either one Album or a List of Album
 * or Folder objects. The constructor calls loadBaseObjects, which fills the albums list in a fixed
 * order from several sources: liked albums, followed occasions, speakers and categories, and user
 * track-list albums. getItemViewType turns each section's label into a row type, and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder then installs a nested
 * adapter, and the getAlbum* accessors let callers look a section up by position after a show-more
 * click.
 */
package com.bridenia.View.adapter;

import static com.bridenia.Api.BaseInfoParser.categoryAlbumsBaseId;
import static com.bridenia.Api.BaseInfoParser.occasionAlbumsBaseId;
import static com.bridenia.Api.BaseInfoParser.speakerAlbumsBaseId;
import static com.bridenia.Api.BaseInfoParser.userFavoriteAlbumsBaseId;
import static com.bridenia.Api.BaseInfoParser.userTrackListAlbumsBaseId;
import static com.bridenia.Api.BaseInfoParser.virtualAlbumsIdRange;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.ObjectModel.Folder;
import com.bridenia.DataModel.RealmDTO.AlbumRO;
import com.bridenia.DataModel.RealmDTO.CategoryRO;
import com.bridenia.DataModel.RealmDTO.FolderRO;
import com.bridenia.DataModel.RealmDTO.OccasionRO;
import com.bridenia.DataModel.RealmDTO.SpeakerRO;
import com.bridenia.R;
import com.bridenia.View.misc.OnItemClickListener;

import app.update.AppUtil;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class BookmarkAdapter extends RecyclerView.Adapter {

    private final static String TAG = "BookmarkAdapter";
    private final Context context;
    private final OnItemClickListener.OnItemClickCallback onItemClickCallback;
    /**
     * Sections in display order. Each key is one of labels, and each value is an Album or a List
     * of Album or Folder. This stays null if loadBaseObjects fails before its first assignment, so
     * getItemCount guards against null.
     */
    private List<AbstractMap.SimpleEntry<String, Object>> albums;
    /**
     * The texts double as section identity, because getItemViewType compares keys to them by
     * equality. The index a section uses here therefore decides its row type, so editing or
     * reordering them changes which layout is used.
     */
    private final static String labels[] = {"آثاری که اخیراً پخش شده", "آثار برگزیده شما", "آلبوم\u200cهای دنبال شده", "مجموعه\u200cهای دنبال شده", "لیست\u200cهای پخش شما"};

    public BookmarkAdapter(Context context, OnItemClickListener.OnItemClickCallback onItemClickCallback) {
        this.context = context;
        this.onItemClickCallback = onItemClickCallback;
        loadBaseObjects();
    }

    /**
     * Returns ids only when the section's value is a non-empty List whose first element is an
     * Album. Only that first element is inspected. Folder sections, single-album sections and
     * out-of-range positions all give an empty list, never null.
     */
    public ArrayList<Integer> getAlbumIds(int pos) {
        if (pos >= 0 && pos < albums.size()) {
            ArrayList<Integer> result = new ArrayList<>();
            final Object values = albums.get(pos).getValue();
            if (values instanceof List) {
                final List<?> albumList = (List) values;
                if ((albumList.size() > 0) && (albumList.get(0) instanceof Album)) {
                    for (Album album : (List<Album>) values) {
                        result.add(album.getId());
                    }
                }
            }

            return result;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns the section's label, or null for a position outside the list.
     */
    public String getAlbumLabel(int pos) {
        if (pos >= 0 && pos < albums.size()) {
            return albums.get(pos).getKey();
        } else {
            return null;
        }
    }

    /**
     * Returns the raw section value, which is an Album or a List, or null when the position is out
     * of range.
     */
    public Object getAlbumObject(int pos) {
        if (pos >= 0 && pos < albums.size()) {
            return albums.get(pos).getValue();
        } else {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        if (albums == null) {
            return 0;
        } else {
            return albums.size();
        }
    }

    /**
     * labels[0] and labels[1] give 4, because their value is a single Album whose media is listed.
     * labels[3] gives 2, for folders. Everything else, including labels[2] and labels[4], gives 3,
     * for album lists. onCreateViewHolder and onBindViewHolder must handle exactly these three
     * values.
     */
    @Override
    public int getItemViewType(int position) {
        String label = albums.get(position).getKey();
        if (labels[0].equals(label)) {
            return 4;
        } else if (labels[1].equals(label)) {
            return 4;
        } else if (labels[3].equals(label)) {
            return 2;
        } else {
            return 3;
        }
    }

    //read data from Realm Db
    public void loadBaseObjects() {
        // try-with-resources closes the Realm instance on every exit, including when an exception
        // is thrown.
        try (Realm db = Realm.getDefaultInstance()) {
            // The list is replaced on every call, so calling this again rebuilds all sections. It
            // is assigned before any query runs, so a failure partway leaves only the sections
            // added so far.
            albums = new ArrayList<>();

            RealmResults<AlbumRO> albumRoList = db.where(AlbumRO.class).equalTo("likeByCurrentUser", true).findAll();
            List<Object> lattest = new ArrayList<>();
            Album bookmarked = null, lastSeen = null;
            for (AlbumRO albumRO : albumRoList) {
                int id = albumRO.getId();
                Album album = albumRO.getAlbumObject();
                // Albums that fail to convert or that have no media never appear in any section.
                if (album == null || albumRO.getMediaList().size() <= 0)
                    continue;
                // Track-list ids, within the inclusive range base to base + virtualAlbumsIdRange,
                // are left out here because the last query collects them separately.
                if ((id >= userTrackListAlbumsBaseId) && (id <= (userTrackListAlbumsBaseId + virtualAlbumsIdRange)))
                    continue;
                // Two reserved ids are recognised. userFavoriteAlbumsBaseId becomes lastSeen and
                // the next id becomes bookmarked. With a base of B, these are ids B and B+1.
                if (id == userFavoriteAlbumsBaseId) {
                    lastSeen = album;
                    continue;
                }
                if (id == (userFavoriteAlbumsBaseId + 1)) {
                    bookmarked = album;
                    continue;
                }
                // Only ids below the favorite base join the general liked list. Ids above B+1 that
                // fall outside the track-list range are dropped.
                if ((id < userFavoriteAlbumsBaseId)) {
                    lattest.add(albumRO.getAlbumObject());
                }
            }
            // The order of these adds fixes the section order: the album held in bookmarked comes
            // first under labels[0], then lastSeen under labels[1], then the liked list.
            if ((bookmarked != null) && (bookmarked.getMediaList().size() > 0)) {
                albums.add(new AbstractMap.SimpleEntry<>(labels[0], bookmarked));
            }
            if (lastSeen != null && lastSeen.getMediaList().size() > 0) {
                albums.add(new AbstractMap.SimpleEntry<>(labels[1], lastSeen));
            }
            if (lattest.size() > 0) {
                albums.add(new AbstractMap.SimpleEntry<>(labels[2], lattest));
            }
            //get other subscribed items
            lattest = new ArrayList<>();
            // A followed occasion maps to the folders whose systemCode is occasionAlbumsBaseId
            // plus its id; for an occasion with id 7 the code is occasionAlbumsBaseId + 7.
            // Speakers and categories below use their own bases. All three feed one shared list.
            RealmResults<OccasionRO> occasions = db.where(OccasionRO.class).equalTo("followByCurrentUser", true).findAll();
            if (occasions != null && occasions.size() > 0) {
                for (OccasionRO occasionRO : occasions) {
                    RealmResults<FolderRO> folderROS = db.where(FolderRO.class).equalTo("systemCode", occasionAlbumsBaseId + occasionRO.getId()).findAll();
                    if ((folderROS != null) && (folderROS.size() > 0)) {
                        for (FolderRO folderRO : folderROS) {
                            lattest.add(folderRO.getFolderObject());
                        }
                    }
                }
            }
            RealmResults<SpeakerRO> speakerROS = db.where(SpeakerRO.class).equalTo("followByCurrentUser", true).findAll();
            if (speakerROS != null && speakerROS.size() > 0) {
                for (SpeakerRO speakerRO : speakerROS) {
                    RealmResults<FolderRO> folderROS = db.where(FolderRO.class).equalTo("systemCode", speakerAlbumsBaseId + speakerRO.getId()).findAll();
                    if ((folderROS != null) && (folderROS.size() > 0)) {
                        for (FolderRO folderRO : folderROS) {
                            lattest.add(folderRO.getFolderObject());
                        }
                    }
                }
            }
            RealmResults<CategoryRO> categories = db.where(CategoryRO.class).equalTo("followByCurrentUser", true).findAll();
            if (categories != null && categories.size() > 0) {
                for (CategoryRO categoryRO : categories) {
                    RealmResults<FolderRO> folderROS = db.where(FolderRO.class).equalTo("systemCode", categoryAlbumsBaseId + categoryRO.getId()).findAll();
                    if ((folderROS != null) && (folderROS.size() > 0)) {
                        for (FolderRO folderRO : folderROS) {
                            lattest.add(folderRO.getFolderObject());
                        }
                    }
                }
            }
            // The merged occasion, speaker and category folders form one section under labels[3],
            // added only when at least one folder was found.
            if (lattest.size() > 0) {
                albums.add(new AbstractMap.SimpleEntry<>(labels[3], lattest));
            }

            // Realm's between is inclusive at both ends. The descending sort puts the highest
            // track-list id first, and albums without media are skipped below.
            RealmResults<AlbumRO> userPlayListSampleRoList = db.where(AlbumRO.class).
                    between("id", userTrackListAlbumsBaseId, userTrackListAlbumsBaseId + virtualAlbumsIdRange).
                    sort("id", Sort.DESCENDING).findAll();
            lattest = new ArrayList<>();
            for (AlbumRO albumRO : userPlayListSampleRoList) {
                if (albumRO.getMediaList().size() > 0) {
                    lattest.add(albumRO.getAlbumObject());
                }
            }
            if (lattest.size() > 0) {
                albums.add(new AbstractMap.SimpleEntry<>(labels[4], lattest));
            }

        } catch (Exception e) {
            // Any failure is logged and reported and is not rethrown. The adapter keeps whatever
            // sections were built before the failure.
            Log.e(TAG, "loadBaseObjects (read db): ", e);
            AppUtil.reportException(e);
        }
    }

    /**
     * A fresh nested adapter is created on every bind. The row is filled only when the value's
     * shape matches the view type.
     */
    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (albums != null && position >= 0 && position < albums.size()) {
            if (albums.get(position).getValue() == null)
                return;
            String label;
            Object subItems;
            label = albums.get(position).getKey();
            subItems = albums.get(position).getValue();

            switch (holder.getItemViewType()) {
                case 2:
                case 3: {
                    AlbumMediaLayoutAdapter.AlbumLayoutViewHolder vh = (AlbumMediaLayoutAdapter.AlbumLayoutViewHolder) holder;
                    vh.label.setText(label);
                    vh.label.setTypeface(vh.label.getTypeface(), Typeface.BOLD);
                    vh.labelShowMore.setTypeface(vh.labelShowMore.getTypeface(), Typeface.BOLD);

                    if (subItems instanceof List) {
                        final List albumList = (List) subItems;
                        if (albumList.size() > 0) {
                            // The first element's class must agree with the row type. A List of
                            // Album needs type 3 and a List of Folder needs type 2, and otherwise
                            // only the label is shown.
                            if (holder.getItemViewType() == 3 && albumList.get(0) instanceof Album) {
                                vh.mAdapter = new AlbumHorizontalListAdapter(context, albumList, onItemClickCallback, false);
                                vh.recyclerView.setAdapter(vh.mAdapter);
                                vh.mAdapter.notifyDataSetChanged();
                            } else if (holder.getItemViewType() == 2 && albumList.get(0) instanceof Folder) {
                                vh.fAdapter = new FolderHorizontalListAdapter(context, albumList, onItemClickCallback, false);
                                vh.recyclerView.setAdapter(vh.fAdapter);
                                vh.fAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    vh.labelShowMore.setTypeface(vh.labelShowMore.getTypeface(), Typeface.BOLD);
                    // The show-more click passes 1 for folder rows and 0 for album rows, together
                    // with the position. The callback can then fetch the section through
                    // getAlbumObject or getAlbumIds.
                    vh.labelShowMore.setOnClickListener(new OnItemClickListener((holder.getItemViewType() == 2) ? 1 : 0, position, onItemClickCallback));
                    break;
                }
                case 4: {
                    AlbumMediaLayoutAdapter.MediaLayoutViewHolder vh = (AlbumMediaLayoutAdapter.MediaLayoutViewHolder) holder;
                    vh.label.setText(label);
                    vh.label.setTypeface(vh.label.getTypeface(), Typeface.BOLD);
                    vh.labelShowMore.setTypeface(vh.labelShowMore.getTypeface(), Typeface.BOLD);

                    vh.labelShowMore.setTypeface(vh.labelShowMore.getTypeface(), Typeface.BOLD);

                    if (subItems instanceof Album) {
                        final Album album = (Album) subItems;
                        vh.mAdapter = new MediaAdapter(context, album, R.layout.item_media_h, onItemClickCallback);
                        vh.recyclerView.setAdapter(vh.mAdapter);
                        vh.mAdapter.notifyDataSetChanged();
                        // For single-album rows, the album id is passed with 0, the album flag, so
                        // "show more" opens that album whatever the row's position.
                        vh.labelShowMore.setOnClickListener(new OnItemClickListener(album.getId(), 0, onItemClickCallback));
                    }
                    break;
                }

            }
            // Marking the holder non-recyclable keeps RecyclerView from reusing it for another
            // position while it holds its nested adapter.
            holder.setIsRecyclable(false);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        AlbumMediaLayoutAdapter.AlbumLayoutViewHolder vh;
        LinearLayoutManager linearLayoutManager;
        // Types 2 and 3 share the item_album layout with a horizontal nested list. Type 4 uses
        // item_single_media.
        switch (viewType) {
            case 2:
            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false);
                vh = new AlbumMediaLayoutAdapter.AlbumLayoutViewHolder(view);
                linearLayoutManager = new LinearLayoutManager(parent.getContext(), LinearLayoutManager.HORIZONTAL, false);
                vh.recyclerView.setLayoutManager(linearLayoutManager);
                vh.recyclerView.setItemAnimator(new DefaultItemAnimator());
                return vh;
            case 4: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_single_media, parent, false);
                AlbumMediaLayoutAdapter.MediaLayoutViewHolder vh0 = new AlbumMediaLayoutAdapter.MediaLayoutViewHolder(view);
                linearLayoutManager = new LinearLayoutManager(parent.getContext(), LinearLayoutManager.HORIZONTAL, false);
                vh0.recyclerView.setLayoutManager(linearLayoutManager);
                vh0.recyclerView.setItemAnimator(new DefaultItemAnimator());
                return vh0;
            }
            default:
                // Reached only if getItemViewType is changed to return a value other than 2, 3 or
                // 4.
                throw new IndexOutOfBoundsException("viewType index in BookmarkAdapter is out of valid index");

        }
    }
}
