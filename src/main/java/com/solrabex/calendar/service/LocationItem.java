/*
 * Serializable description of a region: an id, a name, an English name and three enclosing levels,
 * with Beijing as the default. Instances come from the no-argument constructor, from an AMap fix
 * or from a Parcel. Every setter returns the object, so values can be chained.
 */
package com.solrabex.calendar.service;

import android.os.Parcel;

import com.amap.api.location.AMapLocation;

import java.io.Serializable;

/**
 * 城区位置类
 *
 *
 */
public class LocationItem implements Serializable {

    /**
     * Kept fixed so stored objects of this class can still be deserialized after compatible
     * changes to it.
     */
    private static final long serialVersionUID = 1226723764478276L;
    /**
     * 区域id
     */
    private String id = "CHBJ000000";
    /**
     * 区域名称
     */
    private String name = "北京";
    /**
     * 区域英文名
     */
    private String en = "Beijing";
    /**
     * 区域上一级
     */
    private String parent1 = "北京";
    /**
     * 区域上上一级
     */
    private String parent2 = "直辖市";
    /**
     * 区域上上上一级
     */
    private String parent3 = "中国";


    public LocationItem() {
    }

    /**
     * Reads six strings in field order: id, name, en, parent1, parent2, parent3. Whatever writes
     * the Parcel must use the same order.
     */
    private LocationItem(Parcel in) {
        id = in.readString();
        name = in.readString();
        en = in.readString();
        parent1 = in.readString();
        parent2 = in.readString();
        parent3 = in.readString();
    }

    /**
     * The AMap area code becomes the id, the city fills both name and parent1, and the province
     * goes one level up; en keeps its default.
     */
    public LocationItem(AMapLocation location) {
        setId(location.getAdCode())
                .setName(location.getCity())
                .setParent1(location.getCity())
                .setParent2(location.getProvince())
                .setParent3("中国");
    }

    public String getId() {
        return id;
    }

    public LocationItem setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public LocationItem setName(String name) {
        this.name = name;
        return this;
    }

    public String getEn() {
        return en;
    }

    public LocationItem setEn(String en) {
        this.en = en;
        return this;
    }

    public String getParent1() {
        return parent1;
    }

    public LocationItem setParent1(String parent1) {
        this.parent1 = parent1;
        return this;
    }


    public String getParent2() {
        return parent2;
    }

    public LocationItem setParent2(String parent2) {
        this.parent2 = parent2;
        return this;
    }


    public String getParent3() {
        return parent3;
    }

    public LocationItem setParent3(String parent3) {
        this.parent3 = parent3;
        return this;
    }

    /**
     * parent2 and parent3 are left out of the text.
     */
    @Override
    public String toString() {
        return
                "id : " + id +
                "        name : " + name +
                "        en : " + en +
                "        parent : " + parent1;
    }
}
