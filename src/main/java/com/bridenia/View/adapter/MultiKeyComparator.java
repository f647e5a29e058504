/*
 * One Comparator class serves three orderings, chosen by kind. Kind 0 orders Files through
 * FileCacheAdapter.compareByTitle. Kind 1 orders Media by the SortType held in source. Any other
 * kind orders MaterialButtons inside the toggle group held in source. The type of source must
 * match kind, or the cast in compare throws ClassCastException.
 */
package com.bridenia.View.adapter;

import android.view.ViewGroup;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.bridenia.DataModel.ObjectModel.Media;

import app.update.DigitNormalizer;
import app.update.SortType;

import java.io.File;
import java.util.Comparator;
import java.util.Date;

public final class MultiKeyComparator implements Comparator {
    /**
     * Selects which branch of compare runs; it is fixed at construction.
     */
    public final int kind;
    /**
     * Holds a FileCacheAdapter, a SortType or a MaterialButtonToggleGroup, depending on kind.
     */
    public final Object source;

    public MultiKeyComparator(Object source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    public final int compare(Object obj, Object obj2) {
        int downloadCount;
        int downloadCount2;
        switch (this.kind) {
            case 0:
                File file = (File) obj;
                File file2 = (File) obj2;
                FileCacheAdapter fileCacheAdapter = (FileCacheAdapter) this.source;
                return fileCacheAdapter.compareFilesByTitle(file, file2);
            case 1:
                Media media = (Media) obj;
                Media media2 = (Media) obj2;
                // Ordinal 1 sorts by title, 2 by speaker, 3 by date with the newest first, 4 by
                // download count and 5 by favorite count, both descending. Any other ordinal
                // returns 0, so every pair counts as equal.
                int ordinal = ((SortType) this.source).ordinal();
                if (ordinal != 1) {
                    if (ordinal != 2) {
                        if (ordinal != 3) {
                            if (ordinal != 4) {
                                if (ordinal != 5) {
                                    return 0;
                                }
                                downloadCount2 = media2.getFavoriteCount();
                                downloadCount = media.getFavoriteCount();
                            } else {
                                downloadCount2 = media2.getDownloadCount();
                                downloadCount = media.getDownloadCount();
                            }
                        } else {
                            // A missing date falls back to the publish date and then to epoch
                            // zero, so items with neither date sort last under the newest-first
                            // order.
                            Date date = media.getDate() != null ? media.getDate() : media.getPublishDate() != null ? media.getPublishDate() : new Date(0);
                            Date date2 = media2.getDate() != null ? media2.getDate() : media2.getPublishDate() != null ? media2.getPublishDate() : new Date(0);
                            // The arguments are reversed to give descending order: a later date on
                            // the second item gives a positive result, which places that item
                            // first.
                            return date2.compareTo(date);
                        }
                        // The operands are reversed to give descending order. With counts 10 for
                        // media and 3 for media2, the result is 3 - 10 = -7, so media comes first.
                        return downloadCount2 - downloadCount;
                    }
                    // A missing speaker is replaced by a fixed placeholder name, so all such items
                    // compare equal to one another.
                    String normalize = DigitNormalizer.normalize(media.getSpeaker() != null ? media.getSpeaker().getSpeakerName() : "ناشناس");
                    String normalize2 = DigitNormalizer.normalize(media2.getSpeaker() != null ? media2.getSpeaker().getSpeakerName() : "ناشناس");
                    return DigitNormalizer.compareNormalized(normalize, normalize2);
                }
                String normalize3 = DigitNormalizer.normalize(media.getTitle());
                String normalize4 = DigitNormalizer.normalize(media2.getTitle());
                return DigitNormalizer.compareNormalized(normalize3, normalize4);
            default:
                MaterialButton materialButton = (MaterialButton) obj;
                MaterialButton materialButton2 = (MaterialButton) obj2;
                ViewGroup materialButtonToggleGroup = (MaterialButtonToggleGroup) this.source;
                // Boolean.compareTo puts false before true, so unchecked buttons come first.
                // Ties are then broken by pressed state and finally by child index.
                int compareTo = Boolean.valueOf(materialButton.isChecked()).compareTo(Boolean.valueOf(materialButton2.isChecked()));
                if (compareTo != 0) {
                    return compareTo;
                }
                int compareTo2 = Boolean.valueOf(materialButton.isPressed()).compareTo(Boolean.valueOf(materialButton2.isPressed()));
                // Example: two buttons that tie on checked and on pressed state, at indices 2 and 0,
                // give a positive result, so the button at index 0 comes first.
                return compareTo2 == 0 ? Integer.compare(materialButtonToggleGroup.indexOfChild(materialButton), materialButtonToggleGroup.indexOfChild(materialButton2)) : compareTo2;
        }
    }
}
