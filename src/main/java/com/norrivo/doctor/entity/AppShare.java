package com.norrivo.doctor.entity;

/**
 * 分享APP: link and picurl are relative to SERVER_URL.
 */
public class AppShare {
    private String title;
    private String link;
    private String description;
    private String picurl;
    private String text;

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    public String getPicurl() {
        return picurl;
    }

    public String getText() {
        return text;
    }
}
