/*
 * Keeps one shared map from extension to avatar hash, so callers can tell whether an avatar has
 * changed since the hash was last stored. The signed-in profile's own extension is answered from
 * the profile, not from the map.
 */
package com.zenvavan.glocomgo.pw;

import android.content.Context;

import com.zenvavan.glocomgo.App;

import java.util.concurrent.ConcurrentHashMap;

public class ExtensionsAvatars {

    public static final String TAG = "ExtensionsAvatars";

    private static ExtensionsAvatars instance;

    /**
     * Filled only through setHash; a later call for the same extension replaces the earlier hash.
     */
    private ConcurrentHashMap<String, String> extensionsAvatars = new ConcurrentHashMap<>();

    private ExtensionsAvatars(Context context){

    }

    public static ExtensionsAvatars getInstance(Context context){
        if(instance==null)instance = new ExtensionsAvatars(context);
        return instance;
    }

    public void setHash(String extension, String hash){
        extensionsAvatars.put(extension, hash);
    }

    public String getAvatarFileName(String extension){
        // For any other extension the value returned is whatever setHash stored, or null if
        // nothing was stored.
        if(extension.equals(App.app.profile.getExtension()))return App.app.profile.getAvatarFileName();
        return extensionsAvatars.get(extension);
    }

    public static void refresh(Context context){
        // Dropping the instance also drops its map, so avatarChanged then reports true for every
        // extension until hashes are set again.
        instance = null;
        getInstance(context);
    }

    public boolean
    avatarChanged(String extension, String hash){
        // An extension with no stored hash counts as changed.
        if(extensionsAvatars.get(extension)==null)return true;
        return !extensionsAvatars.get(extension).equals(hash);
    }

}
