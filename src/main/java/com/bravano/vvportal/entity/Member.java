package com.bravano.vvportal.entity;

/**
 * The signed-in member. A member of type 2 only gets the trial of a book free for members.
 */
public class Member {
    public int id;
    public int type;
}
