package com.ralnevan.chujian.db.model;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@DatabaseTable(tableName = "moment")
public class MomentLocalData implements Serializable {

    /**
     * The moment id is the primary key, so saving the same mid replaces that row.
     */
    @DatabaseField(id = true)
    private int mid;

    @DatabaseField
    private String praises_ids;

    @DatabaseField
    private String photo_list;


    @DatabaseField
    private String photo_list_thumbnail;



    public int getMid() {
        return mid;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    public String getPraises_ids() {
        return praises_ids;
    }

    public void setPraises_ids(String praises_ids) {
        this.praises_ids = praises_ids;
    }

    public String getPhoto_list() {
        return photo_list;
    }

    public void setPhoto_list(String photo_list) {
        this.photo_list = photo_list;
    }

    public String getPhoto_list_thumbnail() {
        return photo_list_thumbnail;
    }

    public void setPhoto_list_thumbnail(String photo_list_thumbnail) {
        this.photo_list_thumbnail = photo_list_thumbnail;
    }

    /**
     * Null stays null and empty gives an empty list; otherwise "a.jpg,b.jpg" gives two items in a
     * fixed-size list that cannot grow.
     */
    public List<String> _Photo_list_thumbnail(){
        if (photo_list_thumbnail == null) return null;

        if (TextUtils.isEmpty(photo_list_thumbnail)){
            return new ArrayList<>();
        }

        return  Arrays.asList(photo_list_thumbnail.split(","));
    }

    /**
     * No-argument constructor kept for ORMLite to build rows when reading.
     */
    public MomentLocalData() {
    }

    public MomentLocalData(int mid) {
        this.mid = mid;
    }

    public MomentLocalData(int mid, String photo_list_thumbnail) {
        this.mid = mid;
        this.photo_list_thumbnail = photo_list_thumbnail;
    }


}
