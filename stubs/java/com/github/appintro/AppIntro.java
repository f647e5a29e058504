/*
 * Stand-in for the AppIntro library (com.github.appintro), written for this project because no
 * registry serves it: the activity that apps extend to show their intro slides.
 */
package com.github.appintro;

public abstract class AppIntro extends AppIntroBase {
}
