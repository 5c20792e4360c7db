package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

/**
 * One track: its path (a URL or a file), title, description and type.
 */
public class AudioItem {
    public final String path;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
