/*
 * Holds a user's open id, nickname and head image URL, and stores them in the private "userInfo"
 * SharedPreferences file. A saved user exists only while the stored open id is non-empty, so
 * blanking that key is how removeSavedUser drops the user. Setters return this so calls can be
 * chained.
 */
package com.solrabex.calendar.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

public class UserInfo{
    private String openId = "";
    private String nickName = "";
    private String headImage = "";

    private Messenger mService = null;

    public static UserInfo getSavedUser(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        String openId = sharedPreferences.getString("openId", "");
        if (openId.length() == 0) {
            return null;
        }

        // A missing nickname or head image falls back to a fixed default; the head image URL is
        // kept under the key "headBitmap".
        return new UserInfo().setOpenId(openId)
                .setHeadImage(sharedPreferences.getString("headBitmap", "http://203.0.113.10/defalut_head_image.jpg"))
                .setNickName(sharedPreferences.getString("nickName", "default"));
    }

    public static void removeSavedUser(Context context){
        Log.e("debug", "removed");
        SharedPreferences sharedPreferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
            sharedPreferences.edit().putString("openId", "").apply();
    }

    public void save(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // commit writes at once and returns whether it succeeded, and that boolean is what gets
        // logged.
        if (sharedPreferences != null)
            Log.e("debug", "status : "  + sharedPreferences
                .edit()
                .putString("openId", openId)
                .putString("nickName", nickName)
                .putString("headBitmap", headImage)
                .commit()
        );
    }

    public String getOpenId() {
        return openId;
    }

    public UserInfo setOpenId(String openId) {
        this.openId = openId;
        return this;
    }

    public String getNickName() {
        return nickName;
    }

    public UserInfo setNickName(String nickName) {
        this.nickName = nickName;

        return this;
    }

    public String getHeadImage() {
        return headImage;
    }

    public UserInfo setHeadImage(String headImage) {
        this.headImage = headImage;

        return this;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };
}
