/*
 * Keeps process-wide playback and list state in one Application object, so activities and the
 * playback service can share it by casting getApplication() and calling its getters and setters.
 * The values live only in memory for the life of the process and reset to these defaults on
 * restart. onCreate also sets up the shared ImageLoader instance once, before any activity can ask
 * it for images.
 */
package com.evnoto.mobile;

import android.app.Application;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class EvnotoMobile extends Application {

    private boolean songselectedstatus = false;

    private boolean playstatus = false;

    /**
     * Read together with playstatus by the splash screen; when both are true it jumps straight to
     * the song screen instead of reconnecting.
     */
    private boolean servicestatus = false;

    private boolean songloadingstatus = false;

    /**
     * Each index comes in a pair: one for the main list and one for the favourites list, so the
     * two lists keep separate positions.
     */
    private int songindex = 0, songindexfavs = 0;

    private int scrollindex = 0, scrollindexfavs = 0;

    private int buffertotal = 0;

    private int primaryprogress = 0;

    private int duration = 0;

    /**
     * Starts as an empty array rather than null, so a caller reading its length before any set
     * sees zero entries.
     */
    private int[] songlistplaystatus = new int[0];

    private int[] songlistplaystatusfavs = new int[0];

    /**
     * Defaults to the playlist tab until a screen stores another tab name.
     */
    private String selectedtab = "playlisttab";

    /**
     * Starts true, so the first screen that checks it resets its scroll position.
     */
    private boolean resetscrollindex = true;

    @Override public void onCreate(){

        super.onCreate();

        // RGB_565 uses two bytes per pixel instead of four, and integer subsampling decodes large
        // images at reduced size. Resetting the view before loading stops a reused view from
        // showing its old image while the new one loads.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .resetViewBeforeLoading()
                .build();

        // The weak memory cache holds bitmaps through weak references, so the garbage collector
        // can reclaim them under memory pressure; the options above become the default for every
        // display call.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext())
                .memoryCache(new WeakMemoryCache())
                .defaultDisplayImageOptions(options)
                .build();
        // Initialize ImageLoader with created configuration. Do it once.
        ImageLoader.getInstance().init(config);

    }

    public boolean getPlayStatus(){

        return playstatus;
    }

    public void setPlayStatus(boolean playstatus) {

        this.playstatus = playstatus;
    }

    public boolean getServiceStatus(){

        return servicestatus;
    }

    public void setServiceStatus(boolean servicestatus) {

        this.servicestatus = servicestatus;
    }

    public boolean getSongSelectedStatus(){

        return songselectedstatus;
    }

    public void setSongSelectedStatus(boolean songselectedstatus) {

        this.songselectedstatus = songselectedstatus;
    }

    public boolean getSongLoadingStatus(){

        return songloadingstatus;
    }

    public void setSongLoadingStatus(boolean songloadingstatus) {

        this.songloadingstatus = songloadingstatus;
    }

    public int getSongIndex(){

        return songindex;
    }

    public void setSongIndex(int songindex) {

        this.songindex = songindex;
    }

    public int getSongIndexFavs(){

        return songindexfavs;
    }

    public void setSongIndexFavs(int songindexfavs) {

        this.songindexfavs = songindexfavs;
    }

    public int[] getSongListPlayStatus(){

        return songlistplaystatus;
    }

    /**
     * Stores the array reference as given, so later writes by the caller to that array are seen
     * here too.
     */
    public void setSongListPlayStatus(int[] songlistplaystatus) {

        this.songlistplaystatus = songlistplaystatus;
    }

    public int[] getSongListPlayStatusFavs(){

        return songlistplaystatusfavs;
    }

    public void setSongListPlayStatusFavs(int[] songlistplaystatusfavs) {

        this.songlistplaystatusfavs = songlistplaystatusfavs;
    }


    public int getScrollIndex(){

        return scrollindex;
    }

    public void setScrollIndex(int scrollindex) {

        this.scrollindex = scrollindex;
    }

    public int getBufferTotal(){

        return buffertotal;
    }

    public void setBufferTotal(int buffertotal) {

        this.buffertotal = buffertotal;
    }

    public int getScrollIndexFavs(){

        return scrollindexfavs;
    }

    public void setPrimaryProgress(int primaryprogress){

        this.primaryprogress = primaryprogress;
    }

    public int getPrimaryProgress(){

        return primaryprogress;
    }

    public void setDuration(int duration){

        this.duration = duration;
    }

    public int getDuration(){

        return duration;
    }

    public void setScrollIndexFavs(int scrollindexfavs) {

        this.scrollindexfavs = scrollindexfavs;

    }

    public String getSelectedTab(){

        return selectedtab;
    }

    public void setSelectedTab(String selectedtab) {

        this.selectedtab = selectedtab;

    }

    public boolean getResetScrollIndex() {

        return resetscrollindex;

    }

    public void setResetScrollIndex(boolean resetscrollindex){

        this.resetscrollindex = resetscrollindex;
    }

}
