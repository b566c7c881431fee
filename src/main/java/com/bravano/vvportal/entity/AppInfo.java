package com.bravano.vvportal.entity;

public class AppInfo {
    /** In app type 4 a book of a series is bought as its series. */
    public int appType;
}
