/*
 * Shows a list of albums, or a list of album folders, chosen from Intent extras. An "albums"
 * integer list takes priority, and "folders" is read only when it is absent. Each id is looked up
 * with its own Realm instance, and ids with no record, or whose lookup throws, are left out, so
 * the list can be shorter than the input. Clicking an album opens AlbumActivity with its id, and
 * clicking a folder goes through MediaUtil.gotoFolderActivity.
 */
package com.bridenia.View.activities;

import app.update.AppUtil;
import app.update.MediaUtil;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.ObjectModel.Folder;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.DataModel.RealmDTO.AlbumRO;
import com.bridenia.DataModel.RealmDTO.FolderRO;
import com.bridenia.R;
import com.bridenia.View.adapter.AlbumListAdapter;
import com.bridenia.View.adapter.FolderListAdapter;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class AlbumListActivity extends BaseActivity {

    private static final String TAG = "AlbumListActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_album_list);


        ArrayList<Integer> idAlbumList = getIntent().getIntegerArrayListExtra("albums");
        setActionBarTitle(getIntent().getStringExtra("title"));

        // When neither extra is present, the RecyclerView gets no adapter and no page open is
        // logged.
        if (idAlbumList != null) {
            loadAlbums(idAlbumList);
        } else {
            ArrayList<Integer> idFolderList = getIntent().getIntegerArrayListExtra("folders");
            if (idFolderList != null) {
                loadFolders(idFolderList);
            }
        }
    }

    /**
     * Scans the shown list for the clicked id and keeps the last match. For example, with ids [5,
     * 8] a click on 8 starts AlbumActivity with the extra "album" set to 8; an id not in the list
     * starts nothing.
     */
    private void handleAlbumClick(List<Album> list, View v, int id, int position) {
        Album resultAlbum = null;
        for (Album album : list) {
            if (album.getId() == id)
                resultAlbum = album;
        }

        if (resultAlbum != null) {
            Intent intent = new Intent(this, AlbumActivity.class);
            intent.putExtra("album", resultAlbum.getId());
            startActivity(intent);
        }
    }

    /**
     * Opens the folder by its id alone; no lookup in the loaded list is done here.
     */
    private void handleFolderClick(View v, int id, int position) {
        MediaUtil.gotoFolderActivity(this, id, false);
    }

    /**
     * Opens and closes a Realm per id and keeps the Album from getAlbumObject before that Realm
     * closes. Input order is kept, and a failing id is logged and reported while the loop
     * continues.
     */
    private void loadAlbums(List<Integer> list) {
        ArrayList<Album> albumList = new ArrayList<>();
        for (Integer i : list) {
            try (Realm realm = Realm.getDefaultInstance()) {
                AlbumRO album = realm.where(AlbumRO.class)
                        .equalTo("id", i)
                        .findFirst();

                if (album != null)
                    albumList.add(album.getAlbumObject());
            } catch (Exception ex) {
                Log.e(TAG, "loadAlbums: ", ex);
                AppUtil.reportException(ex);
            }
        }

        // The click lambda captures albumList, so ids are resolved against exactly the albums
        // shown.
        AlbumListAdapter adapter = new AlbumListAdapter(this,
                albumList,
                (v, id, position) -> onAlbumClick(this, albumList, v, id, position),
                false);
        RecyclerView rvAlbum = findViewById(R.id.rv_album_list);
        rvAlbum.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rvAlbum.setAdapter(adapter);

        ActionLogRO.AddOpenPageLog(20, "لیست آلبوم");
    }

    /**
     * Follows loadAlbums for FolderRO records; clicks pass only the id on, so the folder list is
     * not captured.
     */
    private void loadFolders(List<Integer> list) {
        ArrayList<Folder> folderList = new ArrayList<>();
        for (Integer i : list) {
            try (Realm realm = Realm.getDefaultInstance()) {
                FolderRO album = realm.where(FolderRO.class)
                        .equalTo("id", i)
                        .findFirst();

                if (album != null)
                    folderList.add(album.getFolderObject());
            } catch (Exception ex) {
                Log.e(TAG, "loadFolders: ", ex);
                AppUtil.reportException(ex);
            }
        }

        FolderListAdapter adapter = new FolderListAdapter(this,
                folderList,
                (v, id, position) -> onFolderClick(this, v, id, position),
                false);
        RecyclerView rvFolder = findViewById(R.id.rv_album_list);
        rvFolder.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rvFolder.setAdapter(adapter);

        ActionLogRO.AddOpenPageLog(20, "لیست مجموعه آلبوم");
    }

    /**
     * Takes a raw ArrayList and passes it on unchecked as List<Album>; only loadAlbums' album list
     * reaches it.
     */
    public static void onAlbumClick(AlbumListActivity activity, ArrayList list, View v, int id, int position) {
        activity.handleAlbumClick(list, v, id, position);
    }

    public static void onFolderClick(AlbumListActivity activity, View v, int id, int position) {
        activity.handleFolderClick(v, id, position);
    }
}
