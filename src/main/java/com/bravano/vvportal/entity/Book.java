package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * A book or course of the shelf. type: 0 PDF, 1 EPUB, 2 audio course, 3 video course. charge: 1 free,
 * 2 free for signed-in members, 3 paid. payed: 2 bought, 1 not.
 */
public class Book implements Serializable {
    public int id;
    public String name;
    public String companyIdentifier;
    public String identifier;
    public int companyId;
    public String cover;
    public int type;
    public int payed;
    public int charge;
    public String intro;
    /** Last read page of a PDF, or last read section of an EPUB. */
    public int lastPageNo;
}
