/*
 * ActionLog encodes these actions as codes 1 to 7, in the order declared here.
 */
package com.bridenia.DataModel.ObjectModel;

public enum ActionType {
    Open,
    Download,
    Like,
    Follow,
    UserData,
    UnLike,
    UnFollow
}
