/*
 * Serializable holder for a response: a getOrPost flag, an int status, a String-to-String header
 * map and the raw content bytes. The constructor and setters keep the map and array references
 * they are given, and the getters return those same objects, so a change made through one
 * reference is seen by every holder of it.
 */
package com.framework.winsland.common.bean;

import java.io.Serializable;
import java.util.HashMap;

public class ResponseEntity implements Serializable {

    private boolean getOrPost;
    private int status;
    private HashMap<String, String> hearders;
    private byte[] contentbuf;

    public ResponseEntity(boolean getOrPost, int status, HashMap<String, String> hearders, byte[] contentbuf) {
        this.getOrPost = getOrPost;
        this.status = status;
        this.hearders = hearders;
        this.contentbuf = contentbuf;
    }

    public boolean isGetOrPost() {
        return getOrPost;
    }

    public void setGetOrPost(boolean getOrPost) {
        this.getOrPost = getOrPost;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public HashMap<String, String> getHearders() {
        return hearders;
    }

    public void setHearders(HashMap<String, String> hearders) {
        this.hearders = hearders;
    }

    public byte[] getContentbuf() {
        return contentbuf;
    }

    public void setContentbuf(byte[] contentbuf) {
        this.contentbuf = contentbuf;
    }

}
