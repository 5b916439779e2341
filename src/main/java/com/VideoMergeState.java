package com;

import java.util.ArrayList;

/**
 * The merge screen's parallel lists: entry i of each belongs to clip i.
 */
public class VideoMergeState {
    public ArrayList<String> clipPaths = new ArrayList<String>();
    public ArrayList<String> tempPaths = new ArrayList<String>();
    public ArrayList<Integer> startTimes = new ArrayList<Integer>();
    public ArrayList<Integer> endTimes = new ArrayList<Integer>();
    public ArrayList<Integer> widths = new ArrayList<Integer>();
    public ArrayList<Integer> heights = new ArrayList<Integer>();
}
