package com.dradetra.app.Model;

/**
 * One entry of community.php/hots: articleType 0 is a diary, otherwise a supply post.
 * createdatetime is in seconds.
 */
public class ArticleModel {

    private int articleType;
    private int articleId;
    private String title;
    private String username;
    private long createdatetime;
    private String content;
    private int lovesort;

    public int getArticleType() {
        return articleType;
    }

    public int getArticleId() {
        return articleId;
    }

    public String getTitle() {
        return title;
    }

    public String getUsername() {
        return username;
    }

    public long getCreatedatetime() {
        return createdatetime;
    }

    public String getContent() {
        return content;
    }

    public int getLovesort() {
        return lovesort;
    }
}
