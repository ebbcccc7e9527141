/*
 * Holds one banner entry built from a JSON object by parse and carried between Android components
 * as a Parcelable; it is also Serializable. parse turns relative image paths into absolute ones
 * using the shared IndexPageData.imgDomain, so that domain must be set before parse runs.
 * writeToParcel and the private Parcel constructor must stay in step field by field.
 */
package com.brivovia.gamecenter.model.parcel.index;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONObject;

public class Banner implements Parcelable, Serializable{
	private static final long serialVersionUID = 1L;
	public int bid;
	public String imageurl;
	public String datasource;
	
	public int type;
	public String adkey;
	public String title;
	
	public String getTitle() {
		return title;
	}
	
	public Banner() {
		
	}

	public static Banner parse(JSONObject jsonObject) {
		if(jsonObject == null){
			return null;
		}
		Banner entity = new Banner();
		// A missing bid or type falls back to -1 rather than 0; for example {"title":"x"} gives
		// bid -1 and type -1.
		entity.bid = jsonObject.optInt("bid",-1);
		entity.adkey = jsonObject.optString("adkey");
		entity.datasource = jsonObject.optString("datasource");
		entity.type = jsonObject.optInt("type",-1);
		entity.imageurl = jsonObject.optString("imageurl");
		//给相对路径加上域名地址
		if(entity.imageurl.startsWith("/")){
			entity.imageurl =IndexPageData.imgDomain + entity.imageurl;
		}
		
		entity.title = jsonObject.optString("title");
		
		return entity;
	}
	public int getBid() {
		return bid;
	}
	public String getDatasource() {
		return datasource;
	}
	public int getType() {
		return type;
	}
	public String getAdkey() {
		return adkey;
	}
	public String getImageurl() {
		return imageurl;
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// 写入，读出顺序需要一致
		dest.writeInt(bid);
		dest.writeString(imageurl);
		dest.writeString(datasource);
		dest.writeInt(type);
		dest.writeString(adkey);
		dest.writeString(title);
	}
	
	public static final Parcelable.Creator<Banner> CREATOR = new Parcelable.Creator<Banner>() {
        public Banner createFromParcel(Parcel in) {
            return new Banner(in);
        }

        public Banner[] newArray(int size) {
            return new Banner[size];
        }
    };
    
    private Banner(Parcel in) {
    	// 写入，读出顺序需要一致
    	bid = in.readInt();
		imageurl = in.readString();
		datasource = in.readString();
		type = in.readInt();
		adkey = in.readString();
		title = in.readString();
    }

}
