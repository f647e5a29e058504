/*
 * Names a proxy cache file after the media id, the IntroId query value of the ClientMedia URL, so
 * the cache holds "<id>" and "<id>.download". Other URLs get a name from their hash.
 */
package app.update;

import com.danikula.videocache.file.FileNameGenerator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CacheFileNameGenerator implements FileNameGenerator {

    private static final Pattern INTRO_ID = Pattern.compile("[?&]IntroId=([0-9]+)");

    @Override
    public String generate(String url) {
        Matcher m = INTRO_ID.matcher(url);
        return m.find() ? m.group(1) : "u" + Integer.toHexString(url.hashCode());
    }
}
