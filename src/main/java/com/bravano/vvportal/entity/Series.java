/*
 * Serializable record of a series; buySuccess in the readers compares a bought item against its
 * id.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

public class Series implements Serializable {
    public int id;
    public String name;
    public String companyIdentifier;
    public String identifier;
    public int companyId;
    public String cover;
}
