/*
 * Maps an AppLayoutItem to the local Realm content it points to. getAlbum returns one Album and
 * getFolderList the matching Folders, both chosen by the item's layout content type and content
 * item id. Each opens the default Realm in try-with-resources, so the instance is closed on every
 * path, and converts the results with getAlbumObject or getFolderObject while it is still open.
 * System albums and folders are matched by a systemCode computed from BaseInfoParser base ids.
 * getAlbumListIds and getFolderListIds reduce those objects to lists of ids.
 */
package com.bridenia.View.misc;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bridenia.Api.BaseInfoParser;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.ObjectModel.AppLayoutItem;
import com.bridenia.DataModel.ObjectModel.Folder;
import com.bridenia.DataModel.RealmDTO.AlbumRO;
import com.bridenia.DataModel.RealmDTO.FolderRO;

import app.update.AppUtil;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class AppLayoutParser {

    private static final String TAG = "AppLayoutParser";

    /**
     * Returns the album a layout item points to, or null if there is none or loading fails.
     */
    @Nullable
    public static Album getAlbum(AppLayoutItem layoutItem) {
        // Stays null for any content type other than 6, 10 and 11, and when a lookup finds
        // nothing.
        Album targetAlbum = null;
        try (Realm realm = Realm.getDefaultInstance()) {
            AlbumRO targetAlbumRO = null;
            switch (layoutItem.getLayoutContentType()) {
                case 6:// Album
                    targetAlbumRO = realm.where(AlbumRO.class)
                            .equalTo("id", layoutItem.getContentItemId())
                            .findFirst();
                    // An album with an empty media list counts as absent, so type 6 returns null
                    // for it; the favourites and downloads cases below skip this check.
                    if (targetAlbumRO != null && targetAlbumRO.getMediaList().size() > 0)
                        targetAlbum = targetAlbumRO.getAlbumObject();
                    break;
                case 10:// Favorites AlbumRO
                    // Favourites and downloads differ only in the offset added to
                    // userFavoriteAlbumsBaseId: +2 here and +3 for type 11.
                    targetAlbumRO = realm.where(AlbumRO.class)
                            .equalTo("systemCode", BaseInfoParser.userFavoriteAlbumsBaseId + 2)
                            .findFirst();
                    if (targetAlbumRO != null)
                        targetAlbum = targetAlbumRO.getAlbumObject();
                    break;
                case 11:// Downloads AlbumRO
                    targetAlbumRO = realm.where(AlbumRO.class)
                            .equalTo("systemCode", BaseInfoParser.userFavoriteAlbumsBaseId + 3)
                            .findFirst();
                    if (targetAlbumRO != null)
                        targetAlbum = targetAlbumRO.getAlbumObject();
                    break;
                default://Non album content type
                    break;
            }
        } catch (Exception ex) {
            // Any Realm or conversion error gives null, the same result as not found, after the
            // exception is logged and passed to AppUtil.reportException.
            Log.e(TAG, "getAlbum: ", ex);
            AppUtil.reportException(ex);
            return null;
        }
        return targetAlbum;
    }

    @Nullable
    public static List<Folder> getFolderList(AppLayoutItem layoutItem) {
        // Returned even when nothing matches or an error occurs, so callers get an empty list, not
        // null, despite the Nullable annotation.
        List<Folder> folders = new ArrayList<>();
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmResults<FolderRO> folderROList = null;
            switch (layoutItem.getLayoutContentType()) {
                // Type 1 reads folders with the userFavoriteAlbumsBaseId + 3 code that album type
                // 11 uses; type 5 below uses +2, like album type 10.
                case 1:
                    folderROList = realm.where(FolderRO.class)
                            .equalTo("systemCode", BaseInfoParser.userFavoriteAlbumsBaseId + 3)
                            .findAll();
                    break;
                case 2:// All Occasions
                case 7:// Specific Occasion
                    // A non-negative id picks one occasion folder by systemCode =
                    // occasionAlbumsBaseId + id; a negative id picks every folder whose code lies
                    // between occasionAlbumsBaseId and occasionAlbumsBaseId +
                    // virtualAlbumsIdRange. For example, id 4 matches base + 4, while id -1
                    // matches the whole range.
                    if (layoutItem.getContentItemId() >= 0)
                        folderROList = realm.where(FolderRO.class)
                                .equalTo("systemCode", BaseInfoParser.occasionAlbumsBaseId + layoutItem.getContentItemId())
                                .findAll();
                    else
                        folderROList = realm.where(FolderRO.class)
                                .between("systemCode", BaseInfoParser.occasionAlbumsBaseId, BaseInfoParser.occasionAlbumsBaseId + BaseInfoParser.virtualAlbumsIdRange)
                                .findAll();
                    break;
                case 3:// All Speakers
                case 8:// Specific Speaker
                    // Same id rule as the occasion case, using speakerAlbumsBaseId.
                    if (layoutItem.getContentItemId() >= 0)
                        folderROList = realm.where(FolderRO.class)
                                .equalTo("systemCode", BaseInfoParser.speakerAlbumsBaseId + layoutItem.getContentItemId())
                                .findAll();
                    else
                        folderROList = realm.where(FolderRO.class)
                                .between("systemCode", BaseInfoParser.speakerAlbumsBaseId, BaseInfoParser.speakerAlbumsBaseId + BaseInfoParser.virtualAlbumsIdRange)
                                .findAll();
                    break;
                case 4:// All Categories
                case 9:// Specific Category
                    // Same id rule again, using categoryAlbumsBaseId.
                    if (layoutItem.getContentItemId() >= 0)
                        folderROList = realm.where(FolderRO.class)
                                .equalTo("systemCode", BaseInfoParser.categoryAlbumsBaseId + layoutItem.getContentItemId())
                                .findAll();
                    else
                        folderROList = realm.where(FolderRO.class)
                                .between("systemCode", BaseInfoParser.categoryAlbumsBaseId, BaseInfoParser.categoryAlbumsBaseId + BaseInfoParser.virtualAlbumsIdRange)
                                .findAll();
                    break;
                case 5:// Favorites Folder
                    folderROList = realm.where(FolderRO.class)
                            .equalTo("systemCode", BaseInfoParser.userFavoriteAlbumsBaseId + 2)
                            .findAll();
                    break;
                case 12:// specific folder
                    // Type 12 matches the folder's own id, not a systemCode.
                    folderROList = realm.where(FolderRO.class)
                            .equalTo("id", layoutItem.getContentItemId())
                            .findAll();
                    break;
                default:// Non folder content type
                    break;
            }
            // Conversion happens inside the try because the RealmResults can no longer be read
            // once the Realm is closed.
            if (folderROList != null && folderROList.size() > 0) {
                for (FolderRO folderRO : folderROList) {
                    Folder folder = folderRO.getFolderObject();
                    folders.add(folder);
                }
            }
        } catch (Exception ex) {
            // After an error the list keeps any folders added before the failure.
            Log.e(TAG, "getFolderList: ", ex);
            AppUtil.reportException(ex);
        }
        return folders;
    }

    @NonNull
    public static ArrayList<Integer> getAlbumListIds(Folder folder) {
        // Keeps the order of folder.getAlbumList(), duplicates included; an empty album list gives
        // an empty result.
        ArrayList<Integer> albumListIds = new ArrayList<>();
        for (Album album : folder.getAlbumList())
            albumListIds.add(album.getId());
        return albumListIds;
    }

    @NonNull
    public static ArrayList<Integer> getFolderListIds(List<Folder> folders) {
        // One id per folder in input order; an empty input gives an empty list.
        ArrayList<Integer> folderListIds = new ArrayList<>();
        for (Folder folder : folders)
            folderListIds.add(folder.getId());
        return folderListIds;
    }
}
