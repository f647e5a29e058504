/*
 * Runs inside a Realm write transaction. It looks up the MediaRO whose id equals mediaId and calls
 * relinkMissingRelations on it with the same Realm.
 */
package app.update;

import com.bridenia.DataModel.RealmDTO.MediaRO;

import io.realm.Realm;

public final class MediaTransaction implements Realm.Transaction {

    public final int action;
    public final int mediaId;

    /**
     * The argument order, mediaId then action, is the reverse of the field order.
     */
    public MediaTransaction(int mediaId, int action) {
        this.action  = action;
        this.mediaId = mediaId;
    }

    @Override
    public final void execute(Realm realm) {
        // Action 0 and every other value run the same lookup and relink. When no row has the id,
        // the transaction changes nothing.
        switch (this.action) {
            case 0: {
                MediaRO media = realm.where(MediaRO.class).equalTo("id", mediaId).findFirst();
                if (media != null) {
                    media.relinkMissingRelations(realm);
                }
                break;
            }
            default: {
                MediaRO media = realm.where(MediaRO.class).equalTo("id", mediaId).findFirst();
                if (media != null) {
                    media.relinkMissingRelations(realm);
                }
                break;
            }
        }
    }
}
