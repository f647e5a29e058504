/*
 * Lists the media files held in several on-disk cache folders, one row per cached media id, with
 * its title, speaker, size, length, file date and image, and lets the user select and delete them.
 * Titles and details come from the MediaRO records loaded from Realm into mediaList, and only
 * files whose numeric name matches a known id are shown. loadCacheFiles rebuilds fileList,
 * totalCacheSize and an empty selection, and every removal method calls it again afterwards so the
 * rows and the total match the folders. Selection is kept as a set of media ids, not positions,
 * and the click handlers and onBindViewHolder read it to tint rows.
 */
package com.bridenia.View.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.DataModel.RealmDTO.MediaRO;
import com.bridenia.R;
import com.bridenia.View.misc.OnItemClickListener;

import app.update.AppUtil;
import app.update.DigitNormalizer;
import app.update.MediaUtil;
import app.update.ProxyCacheFactory;

import calendar.JalaliDate;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileCacheAdapter extends RecyclerView.Adapter<FileCacheAdapter.FileViewHolder> {

    private static final String TAG = "FileCacheAdapter";

    /**
     * Always holds files named by the bare numeric id, even when only a .download or .download2
     * descriptor exists, so Integer.parseInt on getName() is valid for every entry.
     */
    private List<File> fileList;
    /**
     * Media details keyed by id, filled only when loadCacheFiles runs with init set; later rescans
     * keep the same map.
     */
    private Map<Integer, Media> mediaList;
    /**
     * Media ids of the selected rows; loadCacheFiles replaces it with an empty set on every scan.
     */
    private HashSet<Integer> selectedItems;
    private OnItemClickListener.OnItemClickCallback onItemClickCallback;
    /**
     * Holds the row views found once in file_item_layout so binding does not look them up again.
     */
    public class FileViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;

        FloatingActionButton delBtn;
        private TextView title;
        private TextView speaker;
        private TextView trackSize;
        private TextView trackLength;
        private TextView createDate;
        public View container;
        public FileViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.file_iv);
            delBtn = view.findViewById(R.id.del_img);
            title = view.findViewById(R.id.file_title_txt);
            speaker = view.findViewById(R.id.file_speaker_txt);
            trackSize = view.findViewById(R.id.file_size_txt);
            trackLength = view.findViewById(R.id.file_length_txt);
            createDate = view.findViewById(R.id.file_create_txt);
            container = view;
        }
    }

    private Context context;

    /**
     * Sum of the sizes recorded for each listed id during the last scan; a descriptor's length is
     * used when one is present.
     */
    private long totalCacheSize;

    /**
     * The first scan runs here with init set, so media details and the file list exist before the
     * adapter is bound.
     */
    public FileCacheAdapter(Context context, OnItemClickListener.OnItemClickCallback callback) {
        this.context = context;
        this.onItemClickCallback = callback;

        // retrieve cache
        loadCacheFiles(true);
    }

    private String getMediaName(String fileName) {
        Media m = null;
        try {
            if(fileName.matches("\\d+") && mediaList.containsKey(Integer.parseInt(fileName))) {
                m = mediaList.get(Integer.parseInt(fileName));
            }
            else if(fileName.matches("\\d+\\.download2?") && mediaList.containsKey(Integer.parseInt(fileName.split("\\.")[0]))) {
                m = mediaList.get(Integer.parseInt(fileName.split("\\.")[0]));
            }

            if(m != null) {
                return m.getTitle();
            }
        } catch (Exception ex) {
            Log.e(TAG, "getMediaName: ", ex);
            AppUtil.reportException(ex);
        }
        return "ZZZ";
    }

    /**
     * Orders two listed files by media title, each passed through DigitNormalizer.normalize and
     * compared with DigitNormalizer.compare; a file whose id has no media entry is compared by its
     * file name instead.
     */
    int compareFilesByTitle(File f1, File f2) {
        Media m1, m2;
        m1 = mediaList.get(Integer.parseInt(f1.getName()));
        m2 = mediaList.get(Integer.parseInt(f2.getName()));

        String f1Name = f1.getName(), f2Name = f2.getName();
        if(m1 != null) {
            f1Name = DigitNormalizer.normalize(m1.getTitle());
        }

        if(m2 != null) {
            f2Name = DigitNormalizer.normalize(m2.getTitle());
        }

        int res = DigitNormalizer.compare(f1Name, f2Name);

        return res;
    }

    /**
     * With init set, the Realm read fills mediaList first; the folder scan below needs it, because
     * files whose id is not in mediaList are skipped.
     */
    private void loadCacheFiles(boolean init) {
        if(init) {
            mediaList = new HashMap<>();
            try (Realm realm = Realm.getDefaultInstance()) {
                // read media details from cache db
                RealmResults<MediaRO> mList = realm.where(MediaRO.class).findAll();
                if (mList.size() > 0) {
                    for (MediaRO m : mList) {
                        mediaList.put(m.getId(), m.getMediaObject());
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG,"loadCacheFiles (read db): ", ex);
                AppUtil.reportException(ex);
            }
        }

        // clear selections
        selectedItems = new HashSet<>();

        // Reset before scanning so a rescan never adds to the previous totals.
        fileList = new ArrayList<>();
        totalCacheSize = 0;
        // read all cache files
        File tmpFiles[] = null;

        // files on root cache folder
        File mainCacheFolder = ProxyCacheFactory.getCacheFilesDir(context);
        if (mainCacheFolder.exists()) {
            tmpFiles = mainCacheFolder.listFiles();
        }

        // files on main files folder
        File mainFileCacheFolder = new File(ProxyCacheFactory.getFilesCacheDirPath(context));
        if (mainFileCacheFolder.exists()) {
            // Each later folder's listing is merged into tmpFiles; tmpFiles stays null only if the
            // first folder is missing and no later folder exists.
            tmpFiles = ProxyCacheFactory.mergeFileArrays(tmpFiles, mainFileCacheFolder.listFiles());
        }

        // files on alternate folder
        File oldAltCacheFolder = ProxyCacheFactory.getAltMediaFolder(context);
        if (oldAltCacheFolder != null && oldAltCacheFolder.exists()) {
            tmpFiles = ProxyCacheFactory.mergeFileArrays(tmpFiles, oldAltCacheFolder.listFiles());
        }

        // files on cache dir path
        File oldFileCacheFolder = new File(ProxyCacheFactory.getCacheDirPath(context));
        if (oldFileCacheFolder.exists()) {
            tmpFiles = ProxyCacheFactory.mergeFileArrays(tmpFiles, oldFileCacheFolder.listFiles());
        }

        Map<Integer, File> fileMap = new LinkedHashMap<>();
        Map<Integer, Long> fileSizeMap = new HashMap<>();
        Set<Integer> cacheSet = new HashSet<>();
        // Builds one entry per id. A numeric file with no non-empty descriptor beside it counts as
        // complete: it always wins, and its id goes into cacheSet so later descriptor entries for
        // that id are ignored. Otherwise the entry is the bare-id path in the same folder, sized
        // from the descriptor. Example: folder A holds 12.download (300 bytes) and folder B holds
        // 12 (1000 bytes, no descriptor); id 12 ends as B/12 with size 1000, whichever is seen
        // first.
        if(tmpFiles != null && tmpFiles.length > 0) {
            for(File f : tmpFiles) {
                // Files of zero length are skipped, so empty leftovers are neither listed nor
                // counted.
                if(f != null && f.length() > 0) {
                    String fName = f.getName();
                    if(fName.matches("\\d+")) {
                        int fileId = Integer.parseInt(fName);
                        if(mediaList.containsKey(fileId)) {
                            File downloadFileDesc = new File(f.getPath()+".download");
                            File downloadFileDesc2 = new File(f.getPath()+".download2");
                            if((downloadFileDesc.exists() && downloadFileDesc.length() > 0) ||
                                    (downloadFileDesc2.exists() && downloadFileDesc2.length() > 0)) {
                                if (!cacheSet.contains(fileId)) {
                                    // replace download desc file with actual one
                                    fileMap.put(fileId, new File(f.getParentFile(), String.valueOf(fileId)));
                                    long fileSize;
                                    // The .download length is preferred over .download2 when both
                                    // are non-empty.
                                    if (downloadFileDesc.exists() && downloadFileDesc.length() > 0) {
                                        fileSize = downloadFileDesc.length();
                                    } else {
                                        fileSize = downloadFileDesc2.length();
                                    }
                                    fileSizeMap.put(fileId, fileSize);
                                }
                            }
                            else {
                                fileMap.put(fileId, f);
                                fileSizeMap.put(fileId, f.length());
                                cacheSet.add(fileId);
                            }
                        }
                    } else if(fName.matches("\\d+\\.download2?")) {
                        int fId = Integer.parseInt(fName.split("\\.")[0]);
                        if(mediaList.containsKey(fId)) {
                            // A descriptor is only recorded if no complete file for the id was
                            // seen; a complete file found later still overwrites it, since put
                            // replaces the entry.
                            if(!cacheSet.contains(fId)) {
                                // replace download desc file with actual one
                                fileMap.put(fId, new File(f.getParentFile(), String.valueOf(fId)));
                                fileSizeMap.put(fId, f.length());
                            }
                        }
                    }
                }
            }
        }

        // The map values already give one file per id, so the list has no duplicate ids.
        fileList = new ArrayList<>(fileMap.values());

        // calc file size
        for(long fSize : fileSizeMap.values()) {
            totalCacheSize += fSize;
        }

        // Sorting after the scan makes the row order follow media titles, not the order the
        // folders were read in.
        Collections.sort(fileList, (first, second) -> compareFilesByTitle(first, second));
    }

    /**
     * Picks the file a row shows: a non-empty .download, else a non-empty .download2, else, only
     * if the base file is missing, any existing descriptor even when empty; otherwise the base
     * file itself.
     */
    private File resolveDisplayedCacheFile(File file) {
        if (file == null) {
            return null;
        }

        File downloadFileDesc = new File(file.getPath() + ".download");
        File downloadFileDesc2 = new File(file.getPath() + ".download2");

        if (downloadFileDesc.exists() && downloadFileDesc.length() > 0) {
            return downloadFileDesc;
        }

        if (downloadFileDesc2.exists() && downloadFileDesc2.length() > 0) {
            return downloadFileDesc2;
        }

        if (!file.exists()) {
            if (downloadFileDesc.exists()) {
                return downloadFileDesc;
            }
            if (downloadFileDesc2.exists()) {
                return downloadFileDesc2;
            }
        }

        return file;
    }

    /**
     * Deletes the cache for every listed id through ProxyCacheFactory and then rescans, which also
     * clears the selection and recomputes the total.
     */
    public void RemoveAll() {
        for(File f : fileList) {
            int fId = Integer.parseInt(f.getName());
            ProxyCacheFactory.releaseAndDeleteCache(context, fId);
        }
        loadCacheFiles(false);
    }

    /**
     * Only when ProxyCacheFactory reports success is the row dropped and its id removed from the
     * selection; on failure the list and total stay as they were and false is returned.
     */
    public boolean RemoveFile(int fId, int pos) {
        boolean ok = ProxyCacheFactory.releaseAndDeleteCache(context, fId);
        if(ok) {
            File mf = fileList.get(pos);
            int mId = Integer.parseInt(mf.getName());

            selectedItems.remove(mId);

            if(!mf.exists()) {
                mf = new File(mf.getPath()+".download");
            }

            if(!mf.exists()) {
                mf = new File(mf.getPath() + ".download2");
            }

            if(mf.exists()) {
                totalCacheSize -= mf.length();
            }
            fileList.remove(pos);

            // The rescan rebuilds fileList and totalCacheSize from the folders, so the list and
            // total end up matching the disk after the removal.
            loadCacheFiles(false);
        }
        return ok;
    }

    /**
     * Returns the positions, in the list as it was before the rescan, of selected rows whose
     * deletion succeeded; e.g. with ids [5, 8, 9] and 8 and 9 selected and deleted, the result is
     * [1, 2].
     */
    public List<Integer> RemoveSelected() {
        List<Integer> deletedFiles = new ArrayList<>();
        for(int i = 0; i < fileList.size(); i++) {
            int fId = Integer.parseInt(fileList.get(i).getName());
            if(selectedItems.contains(fId)) {
                boolean ok = ProxyCacheFactory.releaseAndDeleteCache(context, fId);
                if(ok) {
                    deletedFiles.add(i);
                }
            }
        }

        loadCacheFiles(false);

        return  deletedFiles;
    }

    /**
     * While nothing is selected, a click outside the delete button is passed straight to the
     * callback; otherwise the click toggles the id's selection and tints or clears the row. When a
     * row is deselected the callback gets the id only if the delete button was the target, and 0
     * otherwise.
     */
    void processItemClick(int fId, int position, FileViewHolder holder, View view) {
        boolean clickOnRem = AppUtil.getViewResourceName(view).endsWith("del_img");
        if (selectedItems.size() == 0 && onItemClickCallback != null) {
            if (!clickOnRem) {
                // no selection active: pass the click on
                onItemClickCallback.onItemClicked(view, fId, position);
                return;
            }
        }

        if(selectedItems.contains(fId)) {
            selectedItems.remove(fId);
            holder.itemView.setBackgroundColor(Color.WHITE);
            if (onItemClickCallback != null) {
                onItemClickCallback.onItemClicked(view, (clickOnRem? fId : 0), position);
            }
        }
        else {
            selectedItems.add(fId);
            holder.itemView.setBackgroundColor(Color.parseColor("#CFD8DC"));
            if (onItemClickCallback != null) {
                onItemClickCallback.onItemClicked(view, fId, position);
            }
        }
    }

    /**
     * A long click always selects, never deselects, and returns true so the event is consumed.
     */
    boolean processLongClick(int fId, FileViewHolder holder, int position, View view) {
        selectedItems.add(fId);
        holder.itemView.setBackgroundColor(Color.parseColor("#CFD8DC"));
        if (onItemClickCallback != null) {
            onItemClickCallback.onItemClicked(view, fId, position);
        }

        return true;
    }

    /**
     * Rows are refreshed over the whole range so every background is redrawn from the now empty
     * set.
     */
    public void clearSelection() {
        selectedItems.clear();
        notifyItemRangeChanged(0, fileList.size());
    }

    @Override
    public int getItemCount() {
        return fileList == null ? 0 : fileList.size();
    }

    public int getSelectionCount() {
        return selectedItems.size();
    }

    public long getTotalCacheSize() {
        return totalCacheSize;
    }

    /**
     * Adds every listed id, then refreshes all rows so they show the selected tint.
     */
    public void selectAll() {
        for(File f : fileList) {
            selectedItems.add(Integer.parseInt(f.getName()));
        }
        notifyItemRangeChanged(0, fileList.size());
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        // The displayed file may be a descriptor, but the id always comes from the listed bare-id
        // name.
        File fileObj = resolveDisplayedCacheFile(fileList.get(position));
        Media m = mediaList.get(Integer.parseInt(fileList.get(position).getName()));
        // set title, etc ...
        if (m != null && holder != null && fileObj.exists()) {

            int fId = m.getId();

            // The title color tells apart rows shown through a .download or .download2 descriptor
            // from rows shown through the complete file.
            boolean isDownload = fileObj.getPath().endsWith(".download") || fileObj.getPath().endsWith(".download2");

            // set track title
            holder.title.setText(m.getTitle());
            int txtColor = isDownload ?
                    context.getResources().getColor(R.color.stationCurTextColor) :
                    context.getResources().getColor(R.color.lightBlueColor);
            holder.title.setTextColor(txtColor);

            if (m.getSpeaker() == null) {
                // set default speaker
                holder.speaker.setText(context.getString(R.string.st_no_speaker));
            } else {
                // set speaker name
                holder.speaker.setText(m.getSpeaker().getSpeakerName());
            }

            // set track size
            holder.trackSize.setText(MediaUtil.formatFileSize(fileObj.length()));

            // set track length
            holder.trackLength.setText(m.getTimeLen());

            // set track created date

            // load date values
            Date fileDate = new Date(fileObj.lastModified());
            // The file's last-modified time is converted to a JalaliDate, and all the date parts
            // below are taken from it.
            JalaliDate fileJDate = new JalaliDate(fileDate);

            // format definition values
            final String patterns[] = { "a", "l", "j", "F", "Y", "H", "i", "s", "d", "g", "n", "m",
                                        "t", "w", "y", "z", "A", "L", "X", "C", "E", "P", "Q", "R"};

            // get view
            TextView createDtTxt = holder.createDate;

            // format date
            String weekdays[] = fileJDate.weekdayNames;
            // A four-digit year keeps its last two digits, e.g. 1402 gives "02"; a two-digit year
            // is kept whole.
            String shortYear = ("" + fileJDate.year).length() == 2 ? ("" + fileJDate.year) :
                    ("" + fileJDate.year).length() == 3 ? ("" + fileJDate.year).substring(2, 3) : ("" + fileJDate.year).substring(2,4);
            String amPm = fileJDate.hour < 12 ? "ق.ظ" : "ب.ظ";
            String dayOfWeekName = weekdays[JalaliDate.getDayOfWeek(fileJDate)];
            String dayOfMonth = "" + fileJDate.day;
            String monthName = fileJDate.getMonthName();
            String fullYear = "" + fileJDate.year;
            String tempVar3 = "" + fileJDate.hour;
            String ghouriHours = tempVar3.length() < 2 ? "0" + tempVar3 : tempVar3;
            String tempVar4 = "" + fileJDate.minute;
            String minutes = tempVar4.length() < 2 ? "0" + tempVar4 : tempVar4;
            String tempVar = "" + fileJDate.second;
            String seconds = tempVar.length() < 2 ? "0" + tempVar : tempVar;

            String tempVar2 = "" + fileJDate.day;
            String dayFillZero = tempVar2.length() < 2 ? "0" + tempVar2 : tempVar2;
            String gHours = "" + fileJDate.getHour12();
            String monthNumber = "" + fileJDate.month;

            String tempVar5 = "" + fileJDate.month;
            String monthFillZero = tempVar5.length() < 2 ? "0" + tempVar5 : tempVar5;

            // Months 1 to 6 have 31 days and 7 to 11 have 30; month 12 has 29 in a non-leap year
            // and 30 in a leap year.
            String daysInMonth = (fileJDate.month == 12 && !JalaliDate.isLeapYear(fileJDate.year) ? 29 : (fileJDate.month <= 6 ? 31 : 30)) + "";
            String dayOfWeek = "" + JalaliDate.getDayOfWeek(fileJDate);

            // Calculate day of year
            String dayOfYear = "";
            // Adds the full lengths of the earlier months to the day, e.g. month 8, day 10 gives
            // 6×31 + 30 + 10 = 226.
            int doy = fileJDate.day;
            for (int i_ = 1; i_ < fileJDate.month; i_++) {
                if (i_ <= 6) {
                    doy += 31;
                } else {
                    doy += 30;
                }
            }

            dayOfYear = doy + "";
            String amAlt = fileJDate.hour < 12 ? "قبل از ظهر" : "بعد از ظهر";
            String isLeapYear = JalaliDate.isLeapYear(fileJDate.year) ? "1" : "0";

            String XFormat = fileJDate.formatX();

            String CFormat = fileJDate.formatC();

            String EFormat = fileJDate.formatE();
            String PFormat = fileJDate.formatP();

            String QFormat = fileJDate.qWeekdayNames[JalaliDate.getDayOfWeek(fileJDate)];
            String RFormat = fileJDate.rWeekdayNames[JalaliDate.getDayOfWeek(fileJDate)];
            // Must stay index-aligned with patterns: fValues[j] is the text substituted for
            // patterns[j].
            String fValues[] = { amPm, dayOfWeekName, dayOfMonth, monthName, fullYear, ghouriHours, minutes, seconds,
                    dayFillZero, gHours, monthNumber, monthFillZero, daysInMonth,
                    dayOfWeek, shortYear, dayOfYear, amAlt,
                    isLeapYear, XFormat, CFormat, EFormat, PFormat, QFormat, RFormat };

            String outputPattern = "Y/m/d";

            String result = outputPattern;

            // Each key is replaced in turn, in the order of patterns. With "Y/m/d" and year 1402,
            // month 3, day 5, Y becomes "1402", then d becomes "05", then m becomes "03", giving
            // "1402/03/05". A value holding a later key letter would be replaced again, but these
            // values are digits only.
            for(int j = 0; j < patterns.length; j++) {
                result = result.replace(patterns[j], fValues[j]);
            }

            createDtTxt.setText(result);

            String imageUrl = MediaUtil.getMediaImageUrl(m);

            if (imageUrl != null) {
                // set track image
                Glide.with(context)
                        .load(imageUrl)
                        .centerCrop()
                        .placeholder(R.drawable.holder)
                        .into(holder.imageView);
            }
            else {
                holder.imageView.setImageResource(R.drawable.holder);
            }

            holder.imageView.setClipToOutline(true);

            // set remove listener
            ((FloatingActionButton)(holder).delBtn).setOnClickListener(new OnItemClickListener(fId, position, onItemClickCallback));

            // set item click
            holder.itemView.setBackgroundColor(selectedItems.contains(fId) ? Color.parseColor("#CFD8DC") : Color.WHITE);
            holder.itemView.setOnClickListener(view -> processItemClick(fId, position, holder, view));
            holder.itemView.setOnLongClickListener(view -> processLongClick(fId, holder, position, view));

        }
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.file_item_layout, viewGroup, false);
        return new FileViewHolder(view);
    }
}
