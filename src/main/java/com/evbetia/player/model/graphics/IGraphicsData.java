/*
 * Graphics descriptors report an object type and a serialized object type.
 */
package com.evbetia.player.model.graphics;

public interface IGraphicsData {

    public String getObjectType();

    public String getSerializedObjectType();

}
