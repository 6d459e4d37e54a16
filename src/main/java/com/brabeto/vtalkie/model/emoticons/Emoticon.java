/*
 * Holds one emoticon's text code, numeric id and two drawable resource ids, one for a small
 * preview and one for the full image.
 */
package com.brabeto.vtalkie.model.emoticons;

public class Emoticon {
    private String mCode;
    private int mId;
    private int mViewId;
    private int mPreviewId;

    /**
     * Entries built here carry only the view drawable: the code is the literal "Empty", and the id
     * and preview id stay 0.
     */
    public Emoticon(int viewId) {
        this.mCode = "Empty";
        this.mViewId = viewId;
    }

    public Emoticon(int id, String code, int previewId, int viewId) {
        this.mId = id;
        this.mCode = code;
        this.mPreviewId = previewId;
        this.mViewId = viewId;
    }

    public String getCode() {
        return mCode;
    }

    public int getId() {
        return mId;
    }

    public int getPreviewId() {
        return mPreviewId;
    }

    public int getViewId() {
        return mViewId;
    }
}
