/*
 * Keeps two registries of StreamAppInfo keyed by app id: an app list and a pending list, each a
 * HashMap for lookup plus an ArrayList of ids that sets the order used by the index getters and by
 * getAppList. addApp moves an id that is already listed to its new place. addPending replaces the
 * info but keeps the id at its first position. removeApp drops an app and resets the installState
 * of a matching pending entry to 0.
 */
package io.dcloud.appstream;

import android.annotation.SuppressLint;

import io.dcloud.common.util.BaseInfo;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("DefaultLocale")
public class AppInfoStore {

    /**
     * Created lazily by addApp; the map holds the info and appIds holds the display order, so both
     * must be changed together.
     */
    private HashMap<String, StreamAppInfo> appInfos;
    private ArrayList<String> appIds;
    private HashMap<String, StreamAppInfo> pendingInfos = new HashMap<String, StreamAppInfo>();
    private ArrayList<String> pendingIds;
    /**
     * Only stored and returned by the getter and setter below.
     */
    private int index = 0;
    
    public int getIndex(){
    	return index;
    }
    public void setIndex(int i){
    	index = i;
    }
    
    @SuppressLint("DefaultLocale")
	public void addPending(String appid, StreamAppInfo info){
		putPending(appid, info);
    }
    
    /** 添加应用到列表，避免重复添加 */  
    public void addApp(String appid, StreamAppInfo info, String kind){
    	if(appIds == null){
    		appIds = new ArrayList<String>();
    	}
    	if(appInfos == null){
    		appInfos = new HashMap<String, StreamAppInfo>();
    	}
    	// Removing the id first means putAppEntry inserts it exactly once, so a repeat add moves
    	// it instead of duplicating it: with ids [a, b], addApp(b, info, "install") gives [a] and
    	// then [b, a].
    	if(appIds.contains(appid))
    	{
    		appIds.remove(appid);
    	}
    	
    	putApp(appid, info, kind);
    }
    
    public void removeApp(String id){

    	if(appIds != null && appInfos != null){
    		appIds.remove(id);
    		appInfos.remove(id);
    		// The pending entry is kept when the app is removed; only its installState goes back
    		// to 0.
    		if(pendingIds != null && pendingIds.contains(id)){
    			pendingInfos.get(id).installState = 0;
    		}
    	}
    }
    
   
    public StreamAppInfo getPendingByIndex(int i){
    	if(pendingInfos != null){
    		String appid = getPendingId(i);
    		if(appid != null){
    			return pendingInfos.get(appid);
    		}
    	}
    	return null;
    }
    
    public StreamAppInfo getAppByIndex(int i){
    	if(appInfos != null){
    		String appid = appIds.get(i);
    		if(appid != null){
    			return appInfos.get(appid);
    		}
    	}
    	
    	return null;
    }
    
    public StreamAppInfo getPending(String appid){
    	if(pendingInfos != null){
    		return pendingInfos.get(appid);
    	}
    	return null;
    }
    
    public StreamAppInfo getApp(String appid){
    	if(appInfos != null){
    		return appInfos.get(appid);
    	}
    	return null;
    }
    
    /** 清空所有等待集合 */    
    public void clear(){
    	if(pendingInfos != null) {
	    	if(pendingIds != null){
	    		pendingIds.clear();
	    	}
	    	if(pendingInfos != null){
	    		pendingInfos.clear();
	    	}
    	}
    }
    
    /** 获取等待应用列表长度 */    
    public int pendingCount(){
    	// Counts come from the maps, not the id lists.
    	return pendingInfos != null ? pendingInfos.size() : 0;
    }
    
    /** 获取应用列表长度 */    
    public int appCount(){
    	return appInfos != null ? appInfos.size() : 0;
    }
    
    
    public String getPendingId(int i){
    	return pendingIds.get(i);
    }
    
    /**
     * 添加应用到应用列表，按 kind 决定插入位置
     * @param id
     * @param info
     * @param kind
     */
    private void putApp(String id, StreamAppInfo info ,String kind){
    	if(appIds == null){
    		appIds = new ArrayList<String>();
    	}
    	
    	if(appIds.size() == 0){
    		putAppEntry(appIds, id, info, kind);
    	}else{
    		putAppEntry(appIds, id, info, kind);
    	}
    }
    
    /*
     * 添加应用到等待列表
     */
    private void putPending(String id, StreamAppInfo info){
    	if(pendingIds == null){
    		pendingIds = new ArrayList<String>();
    	}
    	if(pendingInfos == null){
    		pendingInfos = new HashMap<String, StreamAppInfo>();
    	}
    	putPendingEntry(pendingIds, id, info);
    }
    
    private void putPendingEntry(ArrayList<String> list, String id, StreamAppInfo info){
    	pendingInfos.put(id, info);
		// A repeated id replaces its info in the map but keeps its original place in the list.
		if (!list.contains(id)) {
			list.add(id);
		}
    }
    
    private void putAppEntry(ArrayList<String> list,String id,StreamAppInfo info,String kind){
    	appInfos.put(id, info);
        // Test apps are also registered in BaseInfo.sAppIsTests with the marker "__am=t".
        if(BaseInfo.checkAppIsTest(id))
        {
            BaseInfo.sAppIsTests.put(id, "__am=t");
        }
    	// "install" puts the id at the front and "read" at the end; with any other kind the info
    	// goes into the map only.
    	if("install".equals(kind)){
    		list.add(0, id);
    	}else if("read".equals(kind)){
    		list.add(id);
    	}
    }
    
    /**
     *获取应用列表的副本，顺序与 appIds 一致
     */
    public ArrayList<StreamAppInfo> getAppList(){
    	// Returns null, not an empty list, until the first addApp; entries follow the appIds
    	// order.
    	if(appIds != null && appInfos != null){
    		ArrayList<StreamAppInfo> list = new ArrayList<StreamAppInfo>(appIds.size());
	    	for(String id : appIds){
	    		list.add(appInfos.get(id));
	    	}
	    	
	    	return list;
    	}
    	
    	return null;
    }
}
