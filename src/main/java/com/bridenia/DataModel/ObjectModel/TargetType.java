/*
 * The kinds of entity an ActionLog entry targets, from Media to Comment.
 */
package com.bridenia.DataModel.ObjectModel;

public enum TargetType {

    Media,
    Album,
    Speaker,
    Category,
    Occasion,
    Tag,
    Application,
    Search,
    TrackList,
    Settings,
    Comment
}
