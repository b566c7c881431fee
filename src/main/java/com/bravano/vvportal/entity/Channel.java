/*
 * Holds a channel's series list, which starts empty rather than null.
 */
package com.bravano.vvportal.entity;

import java.util.ArrayList;

public class Channel {
    public ArrayList<Series> seriesList = new ArrayList<>();
}
