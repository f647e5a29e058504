/* Stand-in for the videocache library (com.danikula.videocache), written for this project: names the cache file of a URL. */
package com.danikula.videocache.file;

public interface FileNameGenerator {
    String generate(String url);
}
