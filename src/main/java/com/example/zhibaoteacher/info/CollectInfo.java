package com.example.zhibaoteacher.info;

/**
 * One picture of a post: its uploaded file ID and the children IDs chosen for it.
 */
public class CollectInfo {
    private String fileid;
    private String childrenids;

    public void setFileid(String fileid) {
        this.fileid = fileid;
    }

    public void setChildrenids(String childrenids) {
        this.childrenids = childrenids;
    }
}
