/*
 * Wraps one page of browse entries together with the marker needed to fetch the page after it.
 */
package com.i2.dtov2.mode;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a storage browse. marker is the marker of the next page, null on the last page.
 */
public class PageListFileRes {
    private String marker;
    /**
     * Starts as an empty list, so a page with no entries gives [] rather than null, unless
     * setFiles(null) is called.
     */
    private List<ListFileVO> files = new ArrayList<>();

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    public List<ListFileVO> getFiles() {
        return files;
    }

    public void setFiles(List<ListFileVO> files) {
        this.files = files;
    }
}
