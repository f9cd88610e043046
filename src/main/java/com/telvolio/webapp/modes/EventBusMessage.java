/*
 * Message passed on the event bus: the public string and integer flags tag the event, and an
 * optional object, list or map carries its data.
 */
package com.telvolio.webapp.modes;

import java.util.List;
import java.util.Map;

public class EventBusMessage {
    public  String flag1;
    public  Integer flage2;
    private Object object;
    /**
     * Raw List and Map types, so readers cast the elements themselves.
     */
    private List args;
    private Map mapData;

    public EventBusMessage(String flag1, Integer flage2) {
        this.flag1 = flag1;
        this.flage2 = flage2;
    }

    public EventBusMessage(String flag1) {
        this.flag1 = flag1;
    }

    public EventBusMessage(Integer flage2) {
        this.flage2 = flage2;
    }

    /**
     * Leaves both flags null; senders such as sendDownloadStatus assign the public fields
     * directly.
     */
    public EventBusMessage() {
    }

    public List getArgs() {
        return args;
    }

    public Map getMapData() {
        return mapData;
    }

    public Object getObject() {
        return object;
    }

    public void setArgs(List args) {
        this.args = args;
    }

    public void setMapData(Map mapData) {
        this.mapData = mapData;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
