package app.update;

import com.bridenia.DataModel.ObjectModel.Media;

// One indexed occurrence of a token: the media, its weight, and where the token stood
public final class SearchHit {

    public final Media item;
    public final double score;
    public final int position;
    public final int tokenCount;
    public final String previousToken;

    public SearchHit(Media item, double score, int position, int tokenCount, String previousToken) {
        this.item = item;
        this.score = score;
        this.position = position;
        this.tokenCount = tokenCount;
        this.previousToken = previousToken;
    }
}
