/*
 * Looks up albums, folders and media in the default Realm, decides whether the user may play a
 * media item, and starts the album, album-list and player screens with the matching intent extras.
 * Navigation funnels downward: gotoFolderActivity resolves a folder and passes it to openFolder,
 * which opens one album directly or lists several, while gotoPlayerActivity checks login and
 * profile, reads the media and album, checks access and ends in playMedia. State is shared through
 * the "com.bridenia_preferences" SharedPreferences file (sign-up flag, plan limit and expiry,
 * playing ids and position) and through Realm rows. The remaining helpers format sizes and
 * durations, parse stored lengths, build image and client URLs, and push pending profile and
 * action-log data to the server.
 */
package app.update;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.bridenia.R;
import com.bridenia.Api.ApiService;
import com.bridenia.Api.BaseInfoParser;
import com.bridenia.DataModel.ObjectModel.ActionLog;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.ObjectModel.Folder;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.DataModel.ObjectModel.UserClient;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.DataModel.RealmDTO.AlbumRO;
import com.bridenia.DataModel.RealmDTO.AppLayoutItemRO;
import com.bridenia.DataModel.RealmDTO.FolderRO;
import com.bridenia.DataModel.RealmDTO.MediaRO;
import com.bridenia.DataModel.RealmDTO.TrackListRO;
import com.bridenia.View.activities.AlbumActivity;
import com.bridenia.View.activities.AlbumListActivity;
import com.bridenia.View.activities.LoginActivity;
import com.bridenia.View.activities.MainActivity;
import com.bridenia.View.activities.SalesPlanActivity;
import com.bridenia.View.activities.UserProfileActivity;
import com.bridenia.View.misc.AppLayoutParser;
import com.bridenia.View.player.PlayerActivity;
import com.bridenia.View.player.PlayerBase;

import app.transition.TypedFactory;
import app.carousel.DispatchingRunnable;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds only static methods and is abstract, so it is never instantiated itself.
 */
public abstract class MediaUtil
{
    /**
     * Opens a short-lived Realm and returns the Album built by getAlbumObject while that Realm is
     * still open. Returns null when no row has this id or when the query throws.
     */
    public static Album findAlbumById(int Id)
    {
        try (Realm realm = Realm.getDefaultInstance())
        {
            AlbumRO albumRO = realm.where(AlbumRO.class).equalTo("id", Id).findFirst();
            if (albumRO != null)
            {
                //fetch album
                return albumRO.getAlbumObject();
            }
        } catch (Exception ex)
        {
            Log.e("UtilMedia", "gotoAlbumActivity: ", ex);
            AppUtil.reportException(ex);
        }
        return null;
    }

    /**
     * Uses the caller's Realm and never closes it, so the returned AlbumRO is only usable while
     * that Realm stays open. Albums are scanned in ascending systemCode order, and the first one
     * whose media list holds mediaId wins. For example, if albums with systemCode 2 and 5 both
     * contain the media, the album with 2 is returned. The cost grows with the total number of
     * media across all albums.
     */
    public static AlbumRO findAlbumContainingMedia(int mediaId,
                                                   Realm realm)
    {
        try
        {
            List<AlbumRO> albumRO_list = realm.where(AlbumRO.class)
                                              .sort("systemCode", Sort.ASCENDING)
                                              .findAll();
            for (AlbumRO albumRO : albumRO_list)
            {
                List<MediaRO> mediaRO_list = albumRO.getMediaList();
                for (MediaRO mediaRO : mediaRO_list)
                {
                    if (mediaRO.getId() == mediaId)
                    {
                        //fetch first album
                        return albumRO;
                    }
                }
            }
        } catch (Exception ex)
        {
            Log.e("UtilMedia", "getMediaFirstAlbum: ", ex);
            AppUtil.reportException(ex);
        }
        // Null means no album contains the media, or the query or iteration threw.
        return null;
    }

    /**
     * Only the album id is passed, under the "album" extra. When the caller is a PlayerBase
     * screen, MainThreadPoster.postToActivity is called with it after the new activity is started.
     */
    public static void gotoAlbumActivity(Activity activity,
                                         int Id)
    {
        Intent intent = new Intent(activity, AlbumActivity.class);
        intent.putExtra("album", Id);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.enter_from_right,
                                           R.anim.exit_to_left);
        if (activity instanceof PlayerBase)
        {
            MainThreadPoster.postToActivity(activity);
        }
    }

    /**
     * isSystemCode picks which FolderRO field Id is matched against: systemCode when true, id
     * otherwise. A missing folder or a query error leads to no navigation, only a log entry.
     */
    public static void gotoFolderActivity(Activity activity,
                                          int Id,
                                          boolean isSystemCode)
    {
        try (Realm realm = Realm.getDefaultInstance())
        {
            FolderRO folderRO = realm.where(FolderRO.class)
                                     .equalTo(isSystemCode ? "systemCode" : "id", Id)
                                     .findFirst();
            if (folderRO != null)
            {
                // The Folder object is built while the Realm is still open, before
                // try-with-resources closes it.
                openFolder(activity, folderRO.getFolderObject());
            }
        } catch (Exception ex)
        {
            Log.e("UtilMedia", "gotoFolderActivity: ", ex);
            AppUtil.reportException(ex);
        }
    }

    /**
     * Routes by how many album ids AppLayoutParser.getAlbumListIds yields for the folder. Exactly
     * one goes straight to AlbumActivity through gotoAlbumActivity, more than one opens
     * AlbumListActivity with the ids and the folder title, and zero does nothing. A null folder is
     * ignored.
     */
    public static void openFolder(Activity activity,
                                  Folder folder)
    {
        if (folder != null)
        {

            ArrayList<Integer> albums;
            albums = AppLayoutParser.getAlbumListIds(folder);
            if (albums.size() == 1)
            {
                //fetch album
                gotoAlbumActivity(activity, albums.get(0));
            }
            else if (albums.size() > 1)
            {
                //Start AlbumListActivity
                Intent intent = new Intent(activity, AlbumListActivity.class);

                // Album ids go under "albums", whereas openFolderList sends folder ids to the same
                // activity under "folders".
                intent.putExtra("albums", albums);
                intent.putExtra("title", folder.getTitle());

                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.enter_from_right,
                                                   R.anim.exit_to_left);
                if (activity instanceof PlayerBase)
                {
                    MainThreadPoster.postToActivity(activity);
                }
            }

        }
    }

    /**
     * Applies the same one-versus-many rule one level up. A single folder is opened through
     * openFolder, which may itself jump to one album, and several folders open AlbumListActivity
     * with their ids. Null or empty input does nothing. Unlike openFolder, this path sets no
     * transition and makes no PlayerBase check.
     */
    public static void openFolderList(FragmentActivity activity,
                                      List<Folder> folderList,
                                      String title)
    {
        if (folderList != null)
        {
            if (folderList.size() == 1)
            {
                //get first folder
                openFolder(activity, folderList.get(0));
            }
            else if (folderList.size() > 1)
            {
                //Start AlbumListActivity
                Intent intent = new Intent(activity, AlbumListActivity.class);

                intent.putExtra("folders", AppLayoutParser.getFolderListIds(folderList));
                // The title is optional here; when it is null, no "title" extra is added.
                if (title != null)
                {
                    intent.putExtra("title", title);
                }
                activity.startActivity(intent);
            }
        }
    }

    public static void gotoPlayerActivity(Activity activity,
                                          int mediaId,
                                          int albumId)
    {
        // Requires sign-up, and also a filled profile unless AppConfig.profileOptional is true.
        // When checkLoginAndProfile returns false it has already shown a toast and redirected the
        // user, so nothing else happens here.
        if (checkLoginAndProfile(activity, !AppConfig.profileOptional))
        {
            try (Realm realm = Realm.getDefaultInstance())
            {
                MediaRO mediaRO      = realm.where(MediaRO.class).equalTo("id", mediaId).findFirst();
                AlbumRO albumRO      = realm.where(AlbumRO.class).equalTo("id", albumId).findFirst();
                // When albumId matches no album, this falls back to the first album containing the
                // media. album may still be null, and playback then proceeds without an album
                // extra.
                AlbumRO album        = (albumRO != null) ? albumRO : findAlbumContainingMedia(mediaId, realm);
                if (mediaRO != null)
                {
                    // The row is re-read after the MediaTransaction runs, and playback stops
                    // if the row is then gone.
                    realm.executeTransaction(new MediaTransaction(mediaId, 1));
                    mediaRO = realm.where(MediaRO.class).equalTo("id", mediaId).findFirst();
                    if (mediaRO != null)
                    {
                        Media media = mediaRO.getMediaObject();
                        // Locked media shows a snackbar whose action is wired to a
                        // that opens SalesPlanActivity, instead of opening the player.
                        if (!canAccessMedia(activity, media))
                        {
                            Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), "شما دسترسی به این سخنرانی ندارید. لطفاً طرح (اشتراک) خریداری نمایید.", Snackbar.LENGTH_LONG);
                            snackbar.setAction("خرید طرح", v -> activity.startActivity(new Intent(activity, SalesPlanActivity.class)));
                            snackbar.show();
                        }
                        else
                        {
                            // Passes newTask as false: the caller is an Activity, so
                            // FLAG_ACTIVITY_NEW_TASK is not needed.
                            playMedia(activity, media, (album != null) ? album.getAlbumObject() : null, false);
                        }
                    }
                }
            } catch (Exception ex)
            {
                Log.e("UtilMedia", "gotoPlayerActivity: ", ex);
                AppUtil.reportException(ex);
            }
        }
    }

    /**
     * Access rules apply in order. Null media is refused and free media is allowed. Paid media is
     * allowed when the stored PlanExpiration, compared as epoch milliseconds with the current
     * time, is still in the future and PlanLimit is non-zero. Otherwise it is allowed only when
     * ProxyCacheFactory reports a cache file for the media id.
     */
    public static boolean canAccessMedia(Context context,
                                         Media media)
    {
        if (media != null)
        {
            if (!media.getIsFree())
            {

                final SharedPreferences sharedPref = context.getSharedPreferences
                        ("com.bridenia_preferences", Context.MODE_PRIVATE);

                int  mediaPlanLimit  = sharedPref.getInt("PlanLimit", 0);
                long planExpireDate  = sharedPref.getLong("PlanExpiration", 0);
                long currentDateLong = (new Date()).getTime();
                // Missing keys default to 0, so a user with no stored plan never passes this
                // check. For example, an expiry one hour ahead with PlanLimit 0 still fails here
                // and falls through to the cache-file check.
                if ((planExpireDate > currentDateLong) && (mediaPlanLimit != 0))
                {
                    //User subscribed
                    return true;
                }

                else if (ProxyCacheFactory.isCacheFileExist(context, media.getId()))
                {
                    return true;
                }
            }
            else
            {
                //free
                return true;
            }

        }
        return false;
    }

    /**
     * Returns true only when the user has signed up and, if needFillInfo is set, a UserClient
     * exists with isFillNecessaryInfo true. Each failure shows a long toast and starts
     * LoginActivity or UserProfileActivity, so callers simply stop on false.
     */
    public static boolean checkLoginAndProfile(Context context,
                                               boolean needFillInfo)
    {
        final SharedPreferences sharedPref = context.getSharedPreferences
                ("com.bridenia_preferences", Context.MODE_PRIVATE);
        boolean hasSignedUp = sharedPref.getBoolean("hasSignedUp", false);
        if (!hasSignedUp)
        {
            Toast.makeText(context, "لطفاً برای دسترسی به محتوای اپلیکیشن ابتدا ثبت\u200cنام کنید", Toast.LENGTH_LONG)
                 .show();
            //goto Login Activity
            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);
        }
        else if (needFillInfo)
        {
            UserClient userClient = UserClient.getUserClient(context);
            if ((userClient == null) || !userClient.isFillNecessaryInfo())
            {
                Toast.makeText(context, "لطفاً ابتدا مشخصات الزامی حساب کاربری خود را پر کنید", Toast.LENGTH_LONG)
                     .show();
                //goto profile Activity
                Intent intent = new Intent(context, UserProfileActivity.class);
                context.startActivity(intent);
            }
            else
            {
                return true;
            }
        }
        else
        {
            return true;
        }
        return false;
    }

    /**
     * Zeroes lastDateOfFetchingBaseInfo before requesting, so any later age check on that
     * timestamp sees the stored base info as never fetched. The request is built with a
     * BaseInfoParser and sent through ApiService with the user's phone number, or with null when
     * no user is stored. Nothing happens while offline.
     */
    public static void refreshBaseInfo(ContextWrapper context)
    {
        if (AppUtil.isNetworkConnected(context))
        {
            //clear saved values to fetch from server
            final SharedPreferences       sharedPref = context.getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor    = sharedPref.edit();
            editor.putLong("lastDateOfFetchingBaseInfo", 0);
            editor.apply();
            //fetch data from server
            BaseInfoParser baseInfoRequest = new BaseInfoParser(new TypedFactory(28), context);

            if (AppUtil.isNetworkConnected(context))
            {
                UserClient userClient = UserClient.getUserClient(context);
                String     phone      = (userClient == null) ? null : userClient.getPhoneNumber();
                (new ApiService(context)).getBaseInfo(baseInfoRequest, phone);
            } else
            {
                if (context instanceof Activity)
                {
                    //goto MainActivity to refresh base info
                    context.startActivity(new Intent(context, MainActivity.class));
                }
            }
        }
    }

    public static Media findMediaById(int mediaId)
    {
        // Ids of zero or less return null without opening Realm.
        if (mediaId <= 0)
        {
            return null;
        }
        try (Realm realm = Realm.getDefaultInstance())
        {
            MediaRO mediaRO = realm.where(MediaRO.class).equalTo("id", mediaId).findFirst();
            if (mediaRO != null)
            {
                // Runs a MediaTransaction on the row, then reads the row again before
                // converting it. The returned Media therefore reflects the row as it is after that
                // transaction, and null means no row or an exception.
                realm.executeTransaction(new MediaTransaction(mediaId, 0));
                mediaRO = realm.where(MediaRO.class).equalTo("id", mediaId).findFirst();
                return (mediaRO != null) ? mediaRO.getMediaObject() : null;
            }
        } catch (Exception ex)
        {
            Log.e("UtilMedia", "getMediaById: ", ex);
            AppUtil.reportException(ex);
        }
        return null;
    }

    /**
     * Tries the media's own image first, then the speaker's, then the category's. Any value that
     * is null or the literal text "null" (in any case) is skipped. The first hit is prefixed with
     * AppConfig.imageBaseUrl; for example, a null media image and a speaker image "abc.jpg" give
     * imageBaseUrl + "abc.jpg". Returns null when none qualifies.
     */
    public static String getMediaImageUrl(Media media)
    {
        if (media != null)
        {
            if ((media.getImageUrl() != null) && !media.getImageUrl().equalsIgnoreCase("null"))
            {
                return AppConfig.imageBaseUrl + media.getImageUrl();
            } else if ((media.getSpeaker() != null) && (media.getSpeaker().getImageUrl() != null) && !media.getSpeaker().getImageUrl().equalsIgnoreCase("null"))
            {
                return AppConfig.imageBaseUrl + media.getSpeaker().getImageUrl();
            } else if ((media.getCategory() != null) && (media.getCategory().getImageUrl() != null) && !media.getCategory().getImageUrl().equalsIgnoreCase("null"))
            {
                return AppConfig.imageBaseUrl + media.getCategory().getImageUrl();
            }
        }
        return null;
    }

    public static String buildClientMediaUrl(Context context,
                                              Media media)
    {
        // Needs the media, a stored UserClient and its phone number; otherwise it returns null.
        UserClient userClient = UserClient.getUserClient(context);
        if ((media != null) && (userClient != null) && (userClient.getPhoneNumber() != null))
        {
            try
            {
                // "://test." is replaced by "://" in AppConfig.serverUrl, so the URL never points
                // at a host with that prefix. Only the device id is URL-encoded; the phone number
                // and ids are appended as they are.
                final String baseUrl = AppConfig.serverUrl.replace("://test.", "://");
                return baseUrl + "/api/ClientMedia/?Phone=" + userClient.getPhoneNumber() + "&DevId=" + URLEncoder
                        .encode(AppUtil.getDeviceId(context), "utf-8") + "&IntroId=" + media.getId() + "&Token=" + AppConfig.apiToken;

            } catch (Exception ex)
            {
                // If getImei or the encoding throws, the same URL is built without the DevId
                // parameter and the exception is reported, so a URL is still returned.
                final String baseUrl = AppConfig.serverUrl.replace("://test.", "://");
                String       res     = baseUrl + "/api/ClientMedia/?Phone=" + userClient.getPhoneNumber() + "&IntroId=" + media.getId() + "&Token=" + AppConfig.apiToken;

                AppUtil.reportException(ex);
                return res;
            }
        }
        return null;
    }

    public static Album getPlayingAlbum(ContextWrapper context)
    {
        final SharedPreferences sharedPref = context.getSharedPreferences
                ("com.bridenia_preferences", Context.MODE_PRIVATE);
        // Reads the id written by savePlayingState. The default -1 and any id of zero or less
        // yield null without touching Realm.
        int playingAlbumId = sharedPref.getInt("playingAlbumId", -1);

        if (playingAlbumId > 0)
        {
            try (Realm realm = Realm.getDefaultInstance())
            {
                AlbumRO albumRO = realm.where(AlbumRO.class).equalTo("id", playingAlbumId).findFirst();
                return (albumRO != null) ? albumRO.getAlbumObject() : null;
            } catch (Exception ex)
            {
                Log.e("UtilMedia", "getPlayingAlbum: ", ex);
                AppUtil.reportException(ex);
            }
        }
        return null;
    }

    /**
     * The album of the live player when it has one, else the stored playing album.
     */
    public static Album getPlayingState(ContextWrapper context)
    {
        PlayerBase player = PlayerBase.getInstance();
        return (player != null && player.album != null) ? player.album : getPlayingAlbum(context);
    }

    /**
     * A live player screen that is on this media is brought back as it is; otherwise the player
     * is opened through playMedia.
     */
    public static void openPlayer(ContextWrapper context,
                                  Media media,
                                  Album album,
                                  boolean newTask)
    {
        PlayerBase player = PlayerBase.getInstance();
        if (player != null && media != null && !player.isFinishing() && !player.isDestroyed()
                && context.getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE).getInt("playingMediaId", -1) == media.getId())
        {
            Intent intent = new Intent(context, player.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | (newTask ? Intent.FLAG_ACTIVITY_NEW_TASK : 0));
            context.startActivity(intent);
            return;
        }
        playMedia(context, media, album, newTask);
    }

    public static Media getPlayingMedia(ContextWrapper context)
    {
        final SharedPreferences sharedPref = context.getSharedPreferences
                ("com.bridenia_preferences", Context.MODE_PRIVATE);
        int playingMediaId = sharedPref.getInt("playingMediaId", -1);

        if (playingMediaId > 0)
        {
            // Goes through findMediaById, so the stored media is also run through its
            // MediaTransaction.
            return findMediaById(playingMediaId);
        }
        return null;
    }

    /**
     * Reads from one of two sources. With no media, it returns the stored playingMediaPosition
     * preference, or -1 if that was never written. With a media, it returns that row's
     * lastPlayingPosition from Realm, or 0 when the row is missing or the query throws. Callers
     * therefore see -1 only in the null-media case.
     */
    public static int getPlayingMediaPosition(Activity activity,
                                              Media media)
    {
        if (media == null)
        {
            final SharedPreferences sharedPref = activity.getSharedPreferences
                    ("com.bridenia_preferences", Context.MODE_PRIVATE);
            return sharedPref.getInt("playingMediaPosition", -1);
        }

        try (Realm realm = Realm.getDefaultInstance())
        {
            MediaRO mediaRO = realm.where(MediaRO.class).equalTo("id", media.getId()).findFirst();
            return (mediaRO != null) ? mediaRO.getLastPlayingPosition() : 0;
        } catch (Exception ex)
        {
            Log.e("UtilMedia", "getPlayingMediaPosition: ", ex);
            AppUtil.reportException(ex);
        }
        return 0;
    }

    /**
     * Scales by 10, rounds half up with Math.round, then scales back. For example, 2.345 becomes
     * round(23.45) = 23 and then 2.3. The result is a double, so a whole value prints as 3.0.
     */
    public static double roundToOneDecimal(double value)
    {
        int scale = 1;
        return ((double) Math.round(value * Math.pow(10, scale))) / Math.pow(10, scale);
    }

    /**
     * Uses binary units with thresholds of 1024^3, 1024^2 and 1024, comparing in long arithmetic.
     * For example, 1,572,864 bytes is 1.5 MB, and 1023 bytes prints as "1023 B" with no decimal.
     */
    public static String formatFileSize(long bytes)
    {
        if (bytes >= 1024 * 1024 * 1024L)
        {
            double gb = bytes / (1024.0 * 1024 * 1024);
            return roundToOneDecimal(gb) + " GB";
        } else if (bytes >= 1024 * 1024L)
        {
            double mb = bytes / (1024.0 * 1024);
            return roundToOneDecimal(mb) + " MB";
        } else if (bytes >= 1024L)
        {
            double kb = bytes / 1024.0;
            return roundToOneDecimal(kb) + " KB";
        }
        return bytes + " B";
    }

    /**
     * Tests the same hasSignedUp flag as checkLoginAndProfile, but shows no toast and does no
     * redirect.
     */
    public static boolean isSignedUp(Context context)
    {
        final SharedPreferences sharedPref = context.getSharedPreferences
                ("com.bridenia_preferences", Context.MODE_PRIVATE);

        return sharedPref.getBoolean("hasSignedUp", false);
    }

    /**
     * Splits milliseconds into whole hours, minutes and seconds, dropping any leftover
     * milliseconds. Hours appear only when non-zero. For example, 3,725,000 ms gives "1:02:05".
     */
    public static String formatDuration(long durationMillis)
    {
        int hours   = (int) (durationMillis / (1000 * 60 * 60));
        int minutes = (int) (durationMillis % (1000 * 60 * 60) / (1000 * 60));
        int seconds = (int) (durationMillis % (1000 * 60) / 1000);

        StringBuilder formattedDuration = new StringBuilder();
        if (hours > 0)
        {
            formattedDuration.append(hours).append(":");
        }

        // Seconds below 10 get a leading "0", and so do minutes when hours are shown.
        formattedDuration.append((hours > 0 && minutes < 10) ? "0" + minutes : "" + minutes)
                         .append(":")
                         .append((seconds < 10) ? "0" + seconds : "" + seconds);

        return formattedDuration.toString();
    }

    /**
     * Accepts a plain number, "mm:ss" or "hh:mm:ss" after trimming and converting extended
     * Arabic-Indic digits to ASCII. A null media, a null or blank time length, any other shape, or
     * a part that is not an integer all give 0.
     */
    public static int parseTimeLenMillis(Media media)
    {
        if (media == null || media.getTimeLen() == null)
            return 0;

        String timeLen = media.getTimeLen().trim();
        if (timeLen.isEmpty())
            return 0;

        // Unify Persian digits to Latin
        timeLen = timeLen.replace('\u06f0', '0')
                         .replace('\u06f1', '1')
                         .replace('\u06f2', '2')
                         .replace('\u06f3', '3')
                         .replace('\u06f4', '4')
                         .replace('\u06f5', '5')
                         .replace('\u06f6', '6')
                         .replace('\u06f7', '7')
                         .replace('\u06f8', '8')
                         .replace('\u06f9', '9');

        try
        {
            //  plain number (seconds or ms)
            if (timeLen.matches("\\d+"))
            {
                // A digit string too long for a long throws NumberFormatException and ends as 0.
                long value = Long.parseLong(timeLen);
                //If its number of digits>=6 then its ms
                if (value >= 100_000L)
                    return (int) Math.min(Integer.MAX_VALUE, value);
                else
                    return (int) Math.min(Integer.MAX_VALUE, value * 1000L);
            }

            //  "mm:ss" format
            String[] parts = timeLen.split(":");
            // Each part is trimmed, so " 3 : 15" parses too. For example, "3:15" gives (3*60 + 15)
            // * 1000 = 195,000.
            if (parts.length == 2)
            {
                int minutes = Integer.parseInt(parts[0].trim());
                int seconds = Integer.parseInt(parts[1].trim());
                return (minutes * 60 + seconds) * 1000;
            }

            //  "hh:mm:ss" format
            if (parts.length == 3)
            {
                // For example, "1:02:03" gives (3600 + 120 + 3) * 1000 = 3,723,000.
                int hours   = Integer.parseInt(parts[0].trim());
                int minutes = Integer.parseInt(parts[1].trim());
                int seconds = Integer.parseInt(parts[2].trim());
                return (hours * 3600 + minutes * 60 + seconds) * 1000;
            }
        } catch (NumberFormatException ignored)
        {
            //If the parsing failed, we return 0
        }

        //If all fail , return 0(invalid or broken input)
        return 0;
    }

    /**
     * Re-reads the media by id so the player gets the stored version. Speaker, category and
     * occasion fall back to the passed object's values when the stored copy has none, and when no
     * stored row exists the passed media is used unchanged. newTask adds FLAG_ACTIVITY_NEW_TASK
     * for callers starting from a non-Activity context. Any exception is logged and reported, and
     * nothing is started.
     */
    public static void playMedia(ContextWrapper context,
                                 Media media,
                                 Album album,
                                 boolean newTask)
    {
        if (context != null && media != null)
        {
            try
            {
                //Ensure we use latest DB version of media
                Media real = findMediaById(media.getId());
                if (real != null)
                {
                    //Keep parts from passed object if DB copy lacks them
                    if (real.getSpeaker() == null)
                        real.setSpeaker(media.getSpeaker());
                    if (real.getCategory() == null)
                        real.setCategory(media.getCategory());
                    if (real.getOccasion() == null)
                        real.setOccasion(media.getOccasion());
                    media = real;
                }

                Intent intent = new Intent(context, PlayerActivity.class);
                //Add album id extra
                if (album != null)
                    intent.putExtra("album", album.getId());
                // The whole Media object travels in the "media" extra, while the album is passed
                // only by id.
                intent.putExtra("media", media);
                if (newTask)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception ex)
            {
                Log.e("UtilMedia", "play: ", ex);
                AppUtil.reportException(ex);
            }
        }
    }

    /**
     * True when Realm holds at least one layout item or, failing that, at least one album. An
     * error counts as no cache.
     */
    public static boolean hasCachedBaseInfo()
    {
        try (Realm realm = Realm.getDefaultInstance())
        {
            long layoutCount = realm.where(AppLayoutItemRO.class).count();
            return layoutCount > 0 || realm.where(AlbumRO.class).count() > 0;
        } catch (Exception ex)
        {
            Log.e("UtilMedia", "hasCachedBaseInfo: ", ex);
            AppUtil.reportException(ex);
            return false;
        }
    }

    // =====================================
    // BaseInfo fetch orchestration
    // =====================================
    public static void fetchBaseInfo(Activity activity,
                                     BaseInfoParser baseInfoRequest)
    {
        // Unlike refreshBaseInfo, this leaves lastDateOfFetchingBaseInfo untouched and uses the
        // caller's parser. While offline it returns silently.
        if (!AppUtil.isNetworkConnected(activity)) return;
        UserClient userClient = UserClient.getUserClient(activity);
        String     phone      = (userClient == null) ? null : userClient.getPhoneNumber();
        (new ApiService(activity)).getBaseInfo(baseInfoRequest, phone);
    }

    /**
     * Writes the ids that getPlayingMedia and getPlayingAlbum read back. apply() saves
     * asynchronously, so the values may not yet be on disk when this returns.
     */
    public static void savePlayingState(AppCompatActivity context,
                                        int playingMediaId,
                                        int playingAlbumId)
    {
        final SharedPreferences       sharedPref = context.getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor    = sharedPref.edit();
        editor.putInt("playingMediaId", playingMediaId);
        editor.putInt("playingAlbumId", playingAlbumId);
        editor.apply();
    }

    /**
     * Steps run in order: force a base-info refetch, clear Glide's memory cache, start a
     * DispatchingRunnable on AsyncTask's executor, then sync user data on the calling thread and
     * toast the outcome. The toast reflects only syncUserData, not the base-info request. Finally,
     * MainActivity's fragments are refreshed if an instance exists.
     */
    public static void syncAndRefresh(AppCompatActivity activity)
    {
        if (activity != null)
        {
            refreshBaseInfo(activity);
            Glide.get(activity).clearMemory();
            AsyncTask.execute(new DispatchingRunnable(activity, 18));
            boolean isSuccess = syncUserData(activity);
            Toast.makeText(activity, (isSuccess) ? "همگام\u200cسازی اطلاعات با موفقیت انجام شد" : "مشکلی در پروسه همگام\u200cسازی رخ داد",
                           Toast.LENGTH_SHORT)
                 .show();

            //refresh main activity fragments to show new changes
            if (MainActivity.getInstance() != null)
                MainActivity.getInstance().RefreshFragments(true);
        }
    }

    /**
     * Returns false when no UserClient is stored. Otherwise it sends the profile only if
     * changeUserData is set, then adds track lists to the action log and sends every ActionLogRO
     * not yet sent, oldest eventDate first. The result becomes false if the profile send fails or
     * the log step throws; a later successful log send does not reset a failed profile send.
     */
    public static boolean syncUserData(Activity activity)
    {
        Boolean    result     = true;
        UserClient userClient = UserClient.getUserClient(activity);
        if (userClient != null)
        {
            SharedPreferences sharedPref = activity.getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE);
            if (sharedPref.getBoolean("changeUserData", false))
            {
                //Send UserData
                result = UserClient.sendUserProfile(activity, userClient);
            }
            //Send User Logs:
            try (Realm realm = Realm.getDefaultInstance())
            {
                //Add album list events
                TrackListRO.AddTrackListsToActionLog();
                RealmResults<ActionLogRO> actionLogROList = realm.where(ActionLogRO.class)
                                                                 .equalTo("sendToServer", false)
                                                                 .sort("eventDate", Sort.ASCENDING)
                                                                 .findAll();
                // The unsent rows are handed to ActionLog.sendUserActions while this Realm is
                // still open.
                if (actionLogROList != null) ActionLog.sendUserActions(activity, actionLogROList);
            } catch (Exception ex)
            {
                Log.e("UtilMedia", "syncData: ", ex);
                AppUtil.reportException(ex);
                result = false;
            }
            // Runs after the Realm is closed, whether or not sending succeeded, with null as its
            // second argument.
            ActionLog.loadUserActions(activity, null);
        }
        else
            result = false;


        return result;
    }
}
