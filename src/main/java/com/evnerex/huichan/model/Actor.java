/*
 * Pairs a display name with a drawable name and turns that drawable name into a resource id on
 * demand, using the app's own package.
 */
package com.evnerex.huichan.model;

import android.content.Context;

import java.io.Serializable;

public class Actor implements Serializable{

    private static final long serialVersionUID = 1L;

    private String name;
    String picName;
	
	public Actor(String name, String picName) {
		super();
		this.setName(name);
		this.picName = picName;
	}

    /**
     * getIdentifier yields 0 when no drawable has that name, while -1 comes back only if the
     * lookup throws, so callers should treat both 0 and -1 as a missing image.
     */
    public int getImageResourceId(Context context) {
        int resId = -1;
        try {
            resId = context.getResources().getIdentifier(picName, "drawable", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            resId = -1;
        }
        return resId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
