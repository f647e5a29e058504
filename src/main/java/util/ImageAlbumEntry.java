package util;

/**
 * What a home slide opens: an album (type 0) or a folder (type 1) with its id and title.
 */
public class ImageAlbumEntry {
    public final int id;
    public final int type;
    public final String title;

    public ImageAlbumEntry(int id, int type, String title) {
        this.id = id;
        this.type = type;
        this.title = title;
    }
}
