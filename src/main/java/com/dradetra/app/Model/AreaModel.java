package com.dradetra.app.Model;

/**
 * A province (system.php/area/0) or a city of a province (system.php/area/{provinceid}).
 */
public class AreaModel {

    private int areaid;
    private String areaname;

    public int getAreaid() {
        return areaid;
    }

    public String getAreaname() {
        return areaname;
    }
}
