/*
 * Holds the body for CommunityClient.addweibo: the post text plus a list of photo URLs, each
 * wrapped in a WeiboPhoto.
 */
package com.dradetra.app.API.Paramter;

import java.util.List;

public class AddWeiboParameter {

    private String content;
    private List<WeiboPhoto> photo;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<WeiboPhoto> getPhoto() {
        return photo;
    }

    public void setPhoto(List<WeiboPhoto> photo) {
        this.photo = photo;
    }

    /**
     * WeiboPhoto is a non-static inner class, so code outside must create one through an instance,
     * as in param.new WeiboPhoto().
     */
    public class WeiboPhoto{

        private String url;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
