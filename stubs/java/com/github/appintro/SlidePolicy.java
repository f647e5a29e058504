/*
 * Stand-in for the AppIntro library (com.github.appintro), written for this project because no
 * registry serves it: a slide that may keep the user from moving on.
 */
package com.github.appintro;

public interface SlidePolicy {

    boolean isPolicyRespected();

    void onUserIllegallyRequestedNextPage();
}
