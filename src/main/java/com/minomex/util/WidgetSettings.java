/*
 * Stores and reads home-screen widget settings in the private SharedPreferences file
 * "StorageWidgetPrefs". Per-widget values sit under a key name followed by the decimal widget id,
 * so "SHOW_CACHE" for widget 12 becomes "SHOW_CACHE12". Account-level data such as tokens, link
 * flags and cached usernames and quotas uses keys without an id, and all widgets share it. An
 * instance's public fields mirror one widget: load fills them, and store writes them back and sets
 * the WidgetPresent flag that the isShow and getShowDriveString checks need. The load...Info
 * methods turn cached cloud data into StorageNode objects, and toFilterString turns the fields
 * into a comma-separated list of node types.
 */
package com.minomex.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

import com.minomex.storagewidget.R;

import java.util.ArrayList;

/**
 * Most fields have no setter, so callers change the public fields directly and then call store to
 * persist them; a fresh instance holds the initial values below until load overwrites them.
 */
public class WidgetSettings {
	private static final String TAG = WidgetSettings.class.getSimpleName();
	/**
	 * Each show flag maps to one SHOW_ key in load, store and delete, and to one type number in
	 * toFilterString.
	 */
	public boolean showCache = false;
    public boolean showInt = false;
    public boolean showIntData = true;
    public boolean showIntSd;
	public boolean showExt = true;
	public boolean showCustom = false;
	/**
	 * Kept under CUSTOM_STORAGE<id>; storeCustomStorage writes that key without going through this
	 * field.
	 */
	public String customStorage = "";
	public boolean showDropbox = false;
	public boolean showSkydrive = false;
	/**
	 * load copies this from the shared SKYDRIVE_LINK flag rather than from a per-widget key, and
	 * store never writes it back.
	 */
	public boolean skydriveLinked = false;
    public boolean showBox = false;
    /**
     * Comma-separated account names read from SHOW_DRIVE_<id>; store does not write it,
     * storeDriveStateString does, and toFilterString expands it into drive entries.
     */
    public String driveAccounts = "";
	/**
	 * Index into the icon_type_selection string array; load resets it to 0 when it falls outside
	 * that array.
	 */
	public int iconMapId = 0;
	public boolean showIcon = true;
    /**
     * load keeps this within 0 to 5 and falls back to 0.
     */
    public int utilType = 0;
    public boolean showUtil = true;
    public boolean showName = true;
    public boolean showExtra = true;
    /**
     * nextExtraTextType cycles the stored value through 0, 1, 2; load resets anything else to 0.
     */
    public int extraType = 0;
    public boolean useCompact;
    /**
     * Holds a colour value, not an index; it starts as the first palette entry, which is also the
     * fallback in load.
     */
    public int headerTextColor = textColorOptions.get(0);
    /**
     * load keeps this within 0 to 5 and falls back to 1 when the key is missing or out of range.
     */
    public int themeId = 2;
    public boolean showRefresh = false;
    public boolean forceSingleLine = false;
    /**
     * A transparency setting rather than an alpha byte; toAlpha maps it, so the default 80 gives
     * alpha 140 and 100 gives 0.
     */
    public int bgAlpha = 80;
    public int bgColor = Color.WHITE;

    /**
     * Palette indexed by the older HEADER_TEXT_COLOR_ID key; being static, it is set up before
     * headerTextColor's initializer reads entry 0.
     */
    public static final ArrayList<Integer> textColorOptions = new ColorPalette();
    
	/**
	 * Removes every per-widget key for id in one commit, WidgetPresent included, so later isShow
	 * checks for that id return false. Account-wide keys such as tokens and cached quotas stay,
	 * because other widgets share them.
	 */
	public static void delete(Context context, int id) {
		SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
		if (settings == null)
			return;

		SharedPreferences.Editor editor = settings.edit();
		if (editor == null)
			return;
		
		Log.d(TAG, "Deleting prefs, id " + id);
		editor.remove("SHOW_CACHE"+String.valueOf(id));
		editor.remove("SHOW_INT"+String.valueOf(id));
		editor.remove("SHOW_INT_DATA"+String.valueOf(id));
		editor.remove("SHOW_INT_SD"+String.valueOf(id));
		editor.remove("SHOW_EXT"+String.valueOf(id));
		editor.remove("SHOW_CUSTOM"+String.valueOf(id));
		editor.remove("CUSTOM_STORAGE" + String.valueOf(id));
		editor.remove("SHOW_DROPBOX"+String.valueOf(id));
		editor.remove("SHOW_SKYDRIVE"+String.valueOf(id));
		editor.remove("SHOW_BOX"+String.valueOf(id));
		editor.remove("ICON_MAP_ID"+String.valueOf(id));
		editor.remove("SHOW_ICON"+String.valueOf(id));
        editor.remove("UTIL_TYPE"+String.valueOf(id));
        editor.remove("SHOW_UTIL"+String.valueOf(id));
        editor.remove("EXTRA_TYPE"+String.valueOf(id));
        editor.remove("SHOW_EXTRA"+String.valueOf(id));
        editor.remove("HEADER_TEXT_COLOR_ID"+String.valueOf(id));
		editor.remove("HEADER_TEXT_COLOR"+String.valueOf(id));
        editor.remove("THEME_ID"+String.valueOf(id));
        editor.remove("SHOW_NAME"+String.valueOf(id));
        editor.remove("SHOW_REFRESH"+String.valueOf(id));
        editor.remove("USE_COMPACT"+String.valueOf(id));
        editor.remove("FORCE_SINGLE_LINE"+String.valueOf(id));
        editor.remove("BG_ALPHA"+String.valueOf(id));
        editor.remove("BG_COLOR"+String.valueOf(id));

        // Per-account show keys can only be found through the stored account list, which settings
        // still returns because removals apply at commit. Example: id 7 with list "acct1,acct2"
        // removes SHOW_DRIVE_acct17 and SHOW_DRIVE_acct27, then SHOW_DRIVE_7.
        String drive_accounts = settings.getString("SHOW_DRIVE_"+String.valueOf(id),"");
        if(!drive_accounts.equals("")) {
            String split[] = drive_accounts.split(",");
            for(String a : split)
                editor.remove("SHOW_DRIVE_"+a+String.valueOf(id));
        }
        editor.remove("SHOW_DRIVE_"+String.valueOf(id));

		editor.remove("WidgetPresent"+String.valueOf(id));
		// All removals above take effect together here; commit writes synchronously.
		editor.commit();
	}

    /**
     * Reads the flag without a loaded instance and without the WidgetPresent check; a missing key
     * gives false.
     */
    public static boolean isShowRefresh(Context context, int id) {
        SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
        if (settings != null)
            return settings.getBoolean("SHOW_REFRESH"+String.valueOf(id), false);
        else
            return false;
    }

    /**
     * Writes only USE_COMPACT<id> and leaves other keys, including WidgetPresent, as stored; load
     * picks the value up into useCompact.
     */
    public static void setUseCompactLayout(Context context, int id, boolean active) {
        SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("USE_COMPACT"+String.valueOf(id), active);
        editor.commit();
    }
	
	/**
	 * Returns the ACCESS_KEY and ACCESS_SECRET pair only when both are stored, else null.
	 * isShowDropbox treats a stored ACCESS_KEY alone as the linked state.
	 */
	public static String[] getKeys(Context context) {
		SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
		String access_key = settings.getString("ACCESS_KEY", null);
		String access_secret = settings.getString("ACCESS_SECRET", null);
		
		if( access_key != null && access_secret != null )
			return new String[]{ access_key, access_secret };
		else
			return null;
	}
	
	public static void storeKeys(Context context, String key, String secret) {
		SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("ACCESS_KEY", key);
		editor.putString("ACCESS_SECRET", secret);
		editor.commit();
	}
	
	/**
	 * Also drops the cached DROPBOX_ username and quota, so loadDropboxInfo returns null
	 * afterwards and isShowDropbox returns false for every widget.
	 */
	public static void clearKeys(Context context) {
		SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("ACCESS_KEY");
		editor.remove("ACCESS_SECRET");
        editor.remove("DROPBOX_USERNAME");
        editor.remove("DROPBOX_QUOTA_TOTAL");
        editor.remove("DROPBOX_QUOTA_USED");
		editor.commit();
	}

    /**
     * Caches the name and quota figures under account-wide keys; loadDropboxInfo later derives the
     * free amount from total and used.
     */
    public static void storeDropboxInfo(Context context, String username, long total, long used) {
        Log.v(TAG, "Storing dropbox: "+username+", "+total+", "+used);
        SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("DROPBOX_USERNAME", username);
        editor.putLong("DROPBOX_QUOTA_TOTAL", total);
        editor.putLong("DROPBOX_QUOTA_USED", used);
        editor.commit();
    }

    /**
     * Returns null when no username was ever stored, and shows an empty username as "???". The
     * free amount is total minus used: total 2000 and used 500 give 1500.
     */
    public static StorageNode loadDropboxInfo(Context context) {
        SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
        String username = settings.getString("DROPBOX_USERNAME", null);
        long total = settings.getLong("DROPBOX_QUOTA_TOTAL",0);
        long used = settings.getLong("DROPBOX_QUOTA_USED",0);

        StorageNode node = null;
        
        if( username != null ) {
            Log.v(TAG, "Loading dropbox: "+username+", "+total+", "+used);
            if( username.isEmpty() )
                username = "???";
            node = new StorageNode("Dropbox", username, total, total-used, 1);
        }
        
        return node;
    }

    /**
     * isShowBox only checks that this key exists; getBoxKey is the reader of its value.
     */
    public static void storeBoxKey(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("BOX_AUTH_TOKEN_V2", key);
        editor.commit();
    }

    /**
     * Clears the token together with the cached Box info, so loadBoxInfo returns null and
     * isShowBox returns false afterwards.
     */
    public static void clearBoxKey(Context context) {
        SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("BOX_AUTH_TOKEN_V2");
        editor.remove("BOX_USERNAME");
        editor.remove("BOX_QUOTA_TOTAL");
        editor.remove("BOX_QUOTA_USED");
        editor.commit();
    }

    public static String getBoxKey(Context context) {
        SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
        return settings.getString("BOX_AUTH_TOKEN_V2", null);
    }

    /**
     * Same layout as storeDropboxInfo, under BOX_ keys.
     */
    public static void storeBoxInfo(Context context, String username, long total, long used) {
        Log.v(TAG, "Storing box info: "+username+", "+total+", "+used);
        SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("BOX_USERNAME", username);
        editor.putLong("BOX_QUOTA_TOTAL", total);
        editor.putLong("BOX_QUOTA_USED", used);
        editor.commit();
    }

    /**
     * Same rules as loadDropboxInfo, except that an empty username becomes "email".
     */
    public static StorageNode loadBoxInfo(Context context) {
        SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
        String username = settings.getString("BOX_USERNAME", null);
        long total = settings.getLong("BOX_QUOTA_TOTAL",0);
        long used = settings.getLong("BOX_QUOTA_USED",0);

        StorageNode node = null;
        
        if( username != null ) {
            Log.v(TAG, "Loading box: "+username+", "+total+", "+used);
            if( username.isEmpty() )
                username = "email";
            node = new StorageNode("Box", username, total, total-used, 1);
        }
        
        return node;
    }
    
	/**
	 * Stores a plain link flag rather than a token; isSkydriveLinked, isShowSkydrive and load read
	 * it.
	 */
	public static void storeSkydriveKey(Context context, boolean value) {
	    Log.v(TAG, "Remembering skydrive is linked ("+value+")");
		SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("SKYDRIVE_LINK", value);
		editor.commit();
	}
	
	/**
	 * Removes the link flag and cached info together, so loadSkydriveInfo returns null and
	 * isShowSkydrive returns false afterwards.
	 */
	public static void clearSkydriveKeys(Context context) {
		SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("SKYDRIVE_LINK");
        editor.remove("SKYDRIVE_USERNAME");
        editor.remove("SKYDRIVE_QUOTA_TOTAL");
        editor.remove("SKYDRIVE_QUOTA_FREE");
		editor.commit();
	}

    /**
     * Unlike the Dropbox and Box variants, this stores the free amount directly instead of the
     * used amount.
     */
    public static void storeSkydriveInfo(Context context, String username, long total, long free) {
        Log.v(TAG, "Storing skydrive: "+username+", "+total+", "+free);
        SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("SKYDRIVE_USERNAME", username);
        editor.putLong("SKYDRIVE_QUOTA_TOTAL", total);
        editor.putLong("SKYDRIVE_QUOTA_FREE", free);
        editor.commit();
    }

	public static boolean isSkydriveLinked(Context context) {
		SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
		boolean skydriveLinked = (settings != null) ? settings.getBoolean("SKYDRIVE_LINK", false) : false;
		return skydriveLinked;
	}

    /**
     * Builds the node from the stored total and free with no subtraction; returns null when no
     * username is cached.
     */
    public static StorageNode loadSkydriveInfo(Context context) {
        SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
        String username = settings.getString("SKYDRIVE_USERNAME", null);
        long total = settings.getLong("SKYDRIVE_QUOTA_TOTAL",0);
        long free = settings.getLong("SKYDRIVE_QUOTA_FREE",0);

        StorageNode node = null;
        
        if( username != null ) {
            Log.v(TAG, "Loading OneDrive: "+username+", "+total+", "+free);
            if( username.isEmpty() )
                username = "???";
            node = new StorageNode("OneDrive", username, total, free, 1);
        }
        
        return node;
    }
	
    /**
     * Maps the 0 to 100 setting to an alpha byte along an exponential curve, 255 - round(255 *
     * e^(4a/100 - 4)). For a = 100 that is 0, for a = 80 it is 255 - round(114.6) = 140, and for a
     * = 0 it is 255 - round(4.7) = 250, so larger settings give a more transparent background.
     */
    private static int toAlpha(int alpha) {
        return 255 - (int)Math.round(255 * Math.exp(alpha/100.0 * 4.0 - 4.0));
    }

    // cycle to the next extra text type
    public static void nextExtraTextType(Context context, int id) {
        SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
        if (settings == null)
            return;

        int type = settings.getInt("EXTRA_TYPE"+String.valueOf(id), 0);
        type++;
        // Wraps after 2: a stored 2 becomes 3 and is reset to 0, so the cycle runs 0, 1, 2, 0. A
        // missing key reads as 0 and becomes 1. load enforces the same range.
        if( type < 0 || type >= 3 ) {
            type = 0;
        }
        
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("EXTRA_TYPE"+String.valueOf(id), type);
        editor.commit();

        Log.v(TAG, "Widget " + id + " extra type changed to " + type);
    }

    /**
     * Keys carry the account name instead of a widget id, so all widgets share one cached entry
     * per account.
     */
    public static void storeDriveInfo(Context context, String account, String username, long total, long used) {
        Log.v(TAG, "Storing drive: email="+account+", username="+username+", u/t="+used+"/"+total);
        SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("DRIVE_USERNAME_" + account, username);
        editor.putLong("DRIVE_QUOTA_TOTAL_" + account, total);
        editor.putLong("DRIVE_QUOTA_USED_" + account, used);
        editor.commit();
    }

    public static boolean isDriveLinked(Context context, String account) {
        SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
        boolean driveLinked = (settings != null) ? settings.getBoolean("DRIVE_LINK_" + account, false) : false;
        return driveLinked;
    }

    /**
     * Removes the link flag and cached info for one account; the per-widget SHOW_DRIVE_ keys stay
     * until delete removes them.
     */
    public static void clearDriveKeys(Context context, String account) {
        SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("DRIVE_LINK_" + account);
        editor.remove("DRIVE_USERNAME_" + account);
        editor.remove("DRIVE_QUOTA_TOTAL_" + account);
        editor.remove("DRIVE_QUOTA_USED_" + account);
        editor.commit();
    }
    /**
     * The account name becomes part of the DRIVE_LINK_ key that isDriveLinked and clearDriveKeys
     * look up.
     */
    public static void storeDriveKey(Context context, String account) {
        Log.v(TAG, "Remembering drive is linked ("+account+")");
        SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Only ever writes true; unlinking goes through clearDriveKeys, which removes the key.
        editor.putBoolean("DRIVE_LINK_" + account, true);
        editor.commit();
    }

    /**
     * Returns the per-account flag written by storeDriveState, but only for a widget whose
     * WidgetPresent flag store has set. The key is SHOW_DRIVE_ plus account plus id with no
     * separator between them.
     */
    public static boolean isShowDrive(Context context, int id, String account) {
        boolean ret = false;
        SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
        if( settings != null && settings.getBoolean("WidgetPresent"+String.valueOf(id),false) )
            ret = settings.getBoolean("SHOW_DRIVE_"+account+String.valueOf(id), false);
        return ret;
    }

    /**
     * Returns null when no username is cached for the account; the free amount is total minus
     * used.
     */
    public static StorageNode loadDriveInfo(Context context, String account) {
        SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
        String username = settings.getString("DRIVE_USERNAME_" + account, null);
        long total = settings.getLong("DRIVE_QUOTA_TOTAL_" + account,0);
        long used = settings.getLong("DRIVE_QUOTA_USED_" + account,0);

        StorageNode node = null;

        if( username != null ) {
            Log.v(TAG, "Loading drive: email=" + account + ", username=" + username + ", u/t=" + used + "/" + total);
            if( username.isEmpty() )
                username = "???";
            // The node is labelled with the account name, not the stored username.
            node = new StorageNode("Drive", account, total, total-used, 1);
        }

        return node;
    }

    /**
     * Asks AccountManager for accounts of type "com.google" and keeps one node for each account
     * that has cached info. Accounts never passed to storeDriveInfo are skipped, so the list may
     * be empty but is never null.
     */
    public static ArrayList<StorageNode> loadDriveInfo(Context c) {
        AccountManager account_manager = AccountManager.get(c);
        Account[] accounts = account_manager.getAccountsByType("com.google");

        ArrayList<StorageNode> ret = new ArrayList<StorageNode>();
        for(int i=0;i<accounts.length;i++) {
            StorageNode node = loadDriveInfo(c, accounts[i].name);
            if(node != null)
                ret.add(node);
        }

        return ret;
    }

    // set and save custom storage
    public static void storeCustomStorage(Context context, int id, String storage ) {
        // Writes the key directly, bypassing the customStorage field; an instance loaded earlier
        // keeps its old value until load runs again, and a store from that instance writes the old
        // value back.
        Log.v(TAG, "Store custom storage for widget " + id + ": "+ storage);
        SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("CUSTOM_STORAGE" + String.valueOf(id), storage);
        editor.commit();
    }
    
	/**
	 * Fills every field from the keys for id, using defaults for missing keys, and returns the
	 * WidgetPresent flag. The fields are filled even when it returns false, so a widget with
	 * nothing stored starts with these defaults.
	 */
	public boolean load(Context context, int id) {
		boolean widgetExists = false;
		SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
		if (settings != null) {
            Log.d(TAG, "Loading prefs, id " + id);
            showCache = settings.getBoolean("SHOW_CACHE"+String.valueOf(id), false);
			showInt = settings.getBoolean("SHOW_INT"+String.valueOf(id), false);
			showIntData = settings.getBoolean("SHOW_INT_DATA"+String.valueOf(id), true);
			showIntSd = settings.getBoolean("SHOW_INT_SD"+String.valueOf(id), true);
			showExt = settings.getBoolean("SHOW_EXT"+String.valueOf(id), true);
			showCustom = settings.getBoolean("SHOW_CUSTOM"+String.valueOf(id), false);
			customStorage = settings.getString("CUSTOM_STORAGE"+String.valueOf(id), "");
			showDropbox = settings.getBoolean("SHOW_DROPBOX"+String.valueOf(id), false);
			showSkydrive = settings.getBoolean("SHOW_SKYDRIVE"+String.valueOf(id), false);
			skydriveLinked = settings.getBoolean("SKYDRIVE_LINK", false);
            showBox = settings.getBoolean("SHOW_BOX"+String.valueOf(id), false);
            driveAccounts = settings.getString("SHOW_DRIVE_"+String.valueOf(id), "");
			iconMapId = settings.getInt("ICON_MAP_ID"+String.valueOf(id), 0);
			// The upper bound comes from the icon_type_selection array resource, so the valid
			// range follows the size of that array.
			if( iconMapId < 0 || iconMapId >= context.getResources().getStringArray(R.array.icon_type_selection).length )
				iconMapId = 0;
			showIcon = settings.getBoolean("SHOW_ICON"+String.valueOf(id), true);
            utilType = settings.getInt("UTIL_TYPE"+String.valueOf(id), 0);
            if( utilType < 0 || utilType >= 6 )
                utilType = 0;
            showUtil = settings.getBoolean("SHOW_UTIL"+String.valueOf(id), true);
            extraType = settings.getInt("EXTRA_TYPE"+String.valueOf(id), 0);
            if( extraType < 0 || extraType >= 3 )
                extraType = 0;
            showExtra = settings.getBoolean("SHOW_EXTRA"+String.valueOf(id), true);
            // The older HEADER_TEXT_COLOR_ID key holds an index into textColorOptions and wins
            // when present; an out-of-range index such as -1 falls back to entry 0. Otherwise
            // HEADER_TEXT_COLOR holds the colour itself.
            if( settings.contains("HEADER_TEXT_COLOR_ID"+String.valueOf(id)) ) {
                int headerTextColorId = settings.getInt("HEADER_TEXT_COLOR_ID"+String.valueOf(id),0);
                if( headerTextColorId < 0 || headerTextColorId >= textColorOptions.size() )
                    headerTextColorId = 0;
                headerTextColor = textColorOptions.get(headerTextColorId);
            } else {
                headerTextColor = settings.getInt("HEADER_TEXT_COLOR"+String.valueOf(id), textColorOptions.get(0));
            }
            themeId = settings.getInt("THEME_ID"+String.valueOf(id), 1);
            if( themeId < 0 || themeId >= 6 )
                themeId = 1;
            showName = settings.getBoolean("SHOW_NAME"+String.valueOf(id), true);
            showRefresh = settings.getBoolean("SHOW_REFRESH"+String.valueOf(id), false);
            useCompact = settings.getBoolean("USE_COMPACT"+String.valueOf(id), false);
            forceSingleLine = settings.getBoolean("FORCE_SINGLE_LINE"+String.valueOf(id), false);
            bgAlpha = settings.getInt("BG_ALPHA"+String.valueOf(id), 80);
            bgColor = settings.getInt("BG_COLOR"+String.valueOf(id), Color.WHITE);
			// Read last; callers decide from this whether the values belong to an existing widget.
			widgetExists = settings.getBoolean("WidgetPresent"+String.valueOf(id), false);
		}
		return widgetExists;
	}

	/**
	 * Writes every field for id in one commit and marks the widget present. driveAccounts is not
	 * written here; storeDriveStateString keeps that list.
	 */
	public void store(Context context, int id) {
		SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
		if (settings == null)
			return;

		SharedPreferences.Editor editor = settings.edit();
		if (editor == null)
			return;

		Log.d(TAG, "Storing prefs, id " + id);
		editor.putBoolean("SHOW_CACHE"+String.valueOf(id), showCache);
		editor.putBoolean("SHOW_INT"+String.valueOf(id), showInt);
		editor.putBoolean("SHOW_INT_DATA"+String.valueOf(id), showIntData);
		editor.putBoolean("SHOW_INT_SD"+String.valueOf(id), showIntSd);
		editor.putBoolean("SHOW_EXT"+String.valueOf(id), showExt);
		editor.putBoolean("SHOW_CUSTOM"+String.valueOf(id), showCustom);
		editor.putString("CUSTOM_STORAGE" + String.valueOf(id), customStorage);
		editor.putBoolean("SHOW_DROPBOX"+String.valueOf(id), showDropbox);
		editor.putBoolean("SHOW_SKYDRIVE"+String.valueOf(id), showSkydrive);
		editor.putBoolean("SHOW_BOX"+String.valueOf(id), showBox);
		editor.putInt("ICON_MAP_ID"+String.valueOf(id), iconMapId);
		editor.putBoolean("SHOW_ICON"+String.valueOf(id), showIcon);
        editor.putInt("UTIL_TYPE"+String.valueOf(id), utilType);
        editor.putBoolean("SHOW_UTIL"+String.valueOf(id), showUtil);
        editor.putInt("EXTRA_TYPE"+String.valueOf(id), extraType);
        editor.putBoolean("SHOW_EXTRA"+String.valueOf(id), showExtra);
        if( settings.contains("HEADER_TEXT_COLOR_ID"+String.valueOf(id)) ) { // convert old id->color format to color
            editor.remove("HEADER_TEXT_COLOR_ID"+String.valueOf(id));
        }
        // Once the index key is removed, the colour is stored by value, so the next load takes the
        // HEADER_TEXT_COLOR branch.
        editor.putInt("HEADER_TEXT_COLOR"+String.valueOf(id), headerTextColor);
        editor.putInt("THEME_ID"+String.valueOf(id), themeId);
        editor.putBoolean("SHOW_NAME"+String.valueOf(id), showName);
        editor.putBoolean("SHOW_REFRESH"+String.valueOf(id), showRefresh);
        editor.putBoolean("USE_COMPACT"+String.valueOf(id), useCompact);
        editor.putBoolean("FORCE_SINGLE_LINE"+String.valueOf(id), forceSingleLine);
        editor.putInt("BG_ALPHA"+String.valueOf(id), bgAlpha);
        editor.putInt("BG_COLOR"+String.valueOf(id), bgColor);
		// isShowDropbox, isShowBox, isShowSkydrive, isShowDrive and getShowDriveString all require
		// this flag before reading a per-widget key.
		editor.putBoolean("WidgetPresent"+String.valueOf(id), true);
		editor.commit();
	}
	
	/**
	 * Returns true only when the widget is present, an ACCESS_KEY is stored and SHOW_DROPBOX<id>
	 * is set. When the first two hold it also copies the flag into showDropbox; otherwise the
	 * field keeps its current value.
	 */
	public boolean isShowDropbox(Context context, int id) {
		boolean ret = false;
		SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
		if( settings != null ) {
			// only worry about dropbox if the widget is present
			if( settings.getBoolean("WidgetPresent"+String.valueOf(id),false) ) {
				String dropboxLinked = settings.getString("ACCESS_KEY", null);
				if( dropboxLinked != null )
					ret = showDropbox = settings.getBoolean("SHOW_DROPBOX"+String.valueOf(id), false);
			}
		}
		return ret;
	}

    /**
     * Same gating as isShowDropbox, with a stored BOX_AUTH_TOKEN_V2 as the linked condition and
     * showBox as the field it updates.
     */
    public boolean isShowBox(Context context, int id) {
        boolean ret = false;
        SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
        if( settings != null ) {
            // only worry about box if the widget is present
            if( settings.getBoolean("WidgetPresent"+String.valueOf(id),false) ) {
                String boxLinked = settings.getString("BOX_AUTH_TOKEN_V2", null);
                if( boxLinked != null )
                    ret = showBox = settings.getBoolean("SHOW_BOX"+String.valueOf(id), false);
            }
        }
        return ret;
    }

    /**
     * Same gating as isShowDropbox, with the SKYDRIVE_LINK flag as the linked condition and
     * showSkydrive as the field it updates.
     */
    public boolean isShowSkydrive(Context context, int id) {
		boolean ret = false;
		SharedPreferences settings = context.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
		if( settings != null ) {
			// only worry about skydrive if the widget is present
			if( settings.getBoolean("WidgetPresent"+String.valueOf(id),false) ) {
				boolean skydriveLinked = settings.getBoolean("SKYDRIVE_LINK", false);
				if( skydriveLinked )
					ret = showSkydrive = settings.getBoolean("SHOW_SKYDRIVE"+String.valueOf(id), false);
			}
		}
		return ret;
    }
	
	/**
	 * Each set flag appends StorageNode.typeToString of its number plus a comma, in a fixed order,
	 * so the result is empty or ends with a comma. Drive entries append type 6, a colon and the
	 * account name, and empty names from the split, as in "acct1,,acct2", are skipped. Example:
	 * with only showExt set and driveAccounts "acct1", the result is typeToString(3) + "," +
	 * typeToString(6) + ":acct1,".
	 */
	public String toFilterString() {
		String filter = new String();
		if( showCache ) filter += StorageNode.typeToString(1)+",";
		if( showInt ) filter += StorageNode.typeToString(2)+",";
		if( showIntData ) filter += StorageNode.typeToString(8)+",";
		if( showIntSd ) filter += StorageNode.typeToString(11)+",";
		if( showExt ) filter += StorageNode.typeToString(3)+",";
		if( showCustom ) filter += StorageNode.typeToString(10)+",";
		if( showDropbox ) filter += StorageNode.typeToString(4)+",";
		if( showSkydrive ) filter += StorageNode.typeToString(5)+",";
        if( showBox ) filter += StorageNode.typeToString(9)+",";
        if( !driveAccounts.isEmpty() ) {
            for(String a : driveAccounts.split(",")) {
                if( !a.isEmpty() ) filter += StorageNode.typeToString(6)+":"+a+",";
            }
        }
		return filter;
	}

    public int getTextColor() {
        return headerTextColor;
    }

    /**
     * Keeps the red, green and blue of bgColor and replaces its alpha with toAlpha(bgAlpha); the
     * defaults give argb(140, 255, 255, 255).
     */
    public int getBackgroundColor() {
        return Color.argb(toAlpha(bgAlpha), Color.red(bgColor),
                Color.green(bgColor), Color.blue(bgColor));
    }
    /**
     * The same mapped alpha as in getBackgroundColor, for callers that apply it separately.
     */
    public int getBgAlpha() { return toAlpha(bgAlpha); }

    /**
     * Writes the per-account flag that isShowDrive reads. The comma list used by delete, load and
     * toFilterString is stored separately by storeDriveStateString, and delete removes only the
     * flags of accounts named in that list.
     */
    public void storeDriveState(Context c, int id, String account, boolean active) {
        Log.v(TAG, "Drive account to show for widget " + id + ": "+ account + "("+active+")");
        SharedPreferences settings = c.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("SHOW_DRIVE_" + account + String.valueOf(id), active);
        editor.commit();
    }

    /**
     * Replaces the whole comma-separated list for the widget; load reads it into driveAccounts.
     */
    public void storeDriveStateString(Context c, int id, String accounts) {
        Log.v(TAG, "Drive account to show for widget " + id + ": "+ accounts);
        SharedPreferences settings = c.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("SHOW_DRIVE_" + String.valueOf(id), accounts);
        editor.commit();
    }

    /**
     * Returns the list only for a present widget and "" otherwise, so a deleted or never-stored
     * widget looks like one with no accounts.
     */
    public String getShowDriveString(Context c, int id) {
        SharedPreferences settings = c.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
        if (settings != null)
            return settings.getBoolean("WidgetPresent"+String.valueOf(id),false) ? settings.getString("SHOW_DRIVE_" + String.valueOf(id),"") : "";
        else
            return "";
    }
}
