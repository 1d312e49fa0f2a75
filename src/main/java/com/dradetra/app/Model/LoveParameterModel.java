package com.dradetra.app.Model;

/**
 * One option of a profile list (system.php/loveparamter/{id}).
 */
public class LoveParameterModel {

    private int typeId;
    private String typeName;

    public int getTypeId() {
        return typeId;
    }

    public String getTypeName() {
        return typeName;
    }
}
