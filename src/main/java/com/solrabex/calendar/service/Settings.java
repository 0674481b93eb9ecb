/*
 * Persists the app's user options through Android SharedPreferences. Each save opens one named
 * file in private mode, writes its key or keys, and returns the synchronous commit result. Each
 * getter reads with a fixed fallback. The methods share no fields: all state lives in the
 * preference files, so any caller sees the last committed value. Saving a color first pushes the
 * previous color into a recent-colors set. A location is stored as six separate strings and
 * rebuilt through chained setters.
 */
package com.solrabex.calendar.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Static accessors over two preference files. "settings" holds showWeather, lineType, autoSync,
 * keep_alive, serverUrl and weatherUrl. "theme" holds color, recent, new_font_size, sundayFirst and
 * the loc_* keys. With a null context every save returns false and every getter returns its default.
 */
public class Settings {


    /**
     * Pairs with getShowWeather, whose fallback is true, so weather stays shown until false is
     * committed here.
     */
    public static boolean saveShowWeather(Context context, boolean showWeather) {
        SharedPreferences sharedPreferences = null;
        if (context != null) {
            sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        }
        if (sharedPreferences != null) {
            return sharedPreferences.edit()
                    .putBoolean("showWeather", showWeather)
                    .commit();
        }
        return false;
    }


    /**
     * Read back by getLineType, which falls back to false when nothing was stored.
     */
    public static boolean saveLineType(Context context, boolean lineType) {
        SharedPreferences sharedPreferences = null;
        if (context != null) {
            sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        }
        if (sharedPreferences != null) {
            return sharedPreferences.edit()
                    .putBoolean("lineType", lineType)
                    .commit();
        }
        return false;
    }

    /**
     * Read back by getAutoSync, which falls back to false when nothing was stored.
     */
    public static boolean saveAutoSync(Context context, boolean autoSync) {
        SharedPreferences sharedPreferences = null;
        if (context != null) {
            sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        }
        if (sharedPreferences != null) {
            return sharedPreferences.edit()
                    .putBoolean("autoSync", autoSync)
                    .commit();
        }
        return false;
    }

    /**
     * The two writes commit separately. If the second commit fails, the recent set may already
     * hold the old color while the stored color is unchanged.
     */
    public static boolean saveColor(Context context, int color) {
        SharedPreferences sharedPreferences = null;
        if (context != null) {
            sharedPreferences = context.getSharedPreferences("theme", Context.MODE_PRIVATE);
        }
        if (sharedPreferences != null) {
            // Must run before the put below, while getColor still returns the old value (or the
            // default on a first save); so the recent set collects previous choices, not the new
            // one.
            saveLastColor(context, getColor(context));
            return sharedPreferences.edit()
                    .putInt("color", color)
                    .commit();
        }
        return false;
    }

    /**
     * Stored under the key keep_alive; isKeepAlive reads it back with a false fallback.
     */
    public static boolean saveKeepAlive(Context context, boolean keepAlive) {
        SharedPreferences sharedPreferences = null;
        if (context != null) {
            sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        }
        if (sharedPreferences != null) {
            return sharedPreferences.edit()
                    .putBoolean("keep_alive", keepAlive)
                    .commit();
        }
        return false;
    }

    public static boolean isKeepAlive(Context context) {
        SharedPreferences sharedPreferences = null;
        if (context != null) {
            sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        }
        return sharedPreferences != null && sharedPreferences.getBoolean("keep_alive", false);
    }

    /**
     * Stores a size id rather than a size value; getFontSize falls back to id 1.
     */
    public static boolean saveFontSize(Context context, int sizeId) {
        SharedPreferences sharedPreferences = null;
        if (context != null) {
            sharedPreferences = context.getSharedPreferences("theme", Context.MODE_PRIVATE);
        }
        if (sharedPreferences != null) {
            return sharedPreferences.edit()
                    .putInt("new_font_size", sizeId)
                    .commit();
        }
        return false;
    }

    /**
     * 获取保存的字体大小
     *
     * @return 返回保存的字体大小
     */
    public static int getFontSize(Context context) {
        SharedPreferences sharedPreferences = null;
        if (context != null) {
            sharedPreferences = context.getSharedPreferences("theme", Context.MODE_PRIVATE);
        }
        // Id 1 is returned both when the key is absent and when the context is null.
        return sharedPreferences != null ? sharedPreferences.getInt("new_font_size", 1) : 1;
    }

    /**
     * Adds one color as its decimal string, so the int 255 becomes "255". Being a HashSet, it
     * drops duplicates, keeps no order and has no size limit, so it grows with each distinct
     * color.
     */
    private static boolean saveLastColor(Context context, int color) {
        SharedPreferences sharedPreferences = null;
        if (context != null) {
            sharedPreferences = context.getSharedPreferences("theme", Context.MODE_PRIVATE);
        }
        if (sharedPreferences != null) {
            Set<String> recent = getRecentColor(context);
            if (recent != null) {
                // 复制一份，直接修改getStringSet返回的集合不会被写入
                recent = new HashSet<>(recent);
            } else {
                recent = new HashSet<>();
            }
            // A repeated color leaves the set unchanged, but it is still committed again.
            recent.add(color + "");
            return sharedPreferences.edit()
                    .putStringSet("recent", recent)
                    .commit();
        }
        return false;
    }

    /**
     * 删除记录的颜色
     */
    private static void deleteRecent(Context context) {
        SharedPreferences sharedPreferences = null;
        if (context != null) {
            sharedPreferences = context.getSharedPreferences("theme", Context.MODE_PRIVATE);
        }
        if (sharedPreferences != null) {
            Set<String> recent;
            recent = new HashSet<String>();
            sharedPreferences.edit().putStringSet("recent", recent).commit();
        }
    }

    /**
     * Returns null for a null context and when no color was ever recorded, so callers must check
     * for null. A non-null set comes straight from SharedPreferences and must not be modified in
     * place.
     */
    public static Set<String> getRecentColor(Context context) {
        SharedPreferences sharedPreferences = null;
        if (context != null) {
            sharedPreferences = context.getSharedPreferences("theme", Context.MODE_PRIVATE);
        }
        Set<String> set = null;
        if (sharedPreferences != null) {
            set = sharedPreferences.getStringSet("recent", null);
        }
        return set;
    }

    /**
     * 选择周日第一天
     *
     * @return 是否保存成功
     */
    public static boolean saveSundayFirst(Context context, boolean sundayFirst) {
        SharedPreferences sharedPreferences = null;
        if (context != null) {
            sharedPreferences = context.getSharedPreferences("theme", Context.MODE_PRIVATE);
        }
        if (sharedPreferences != null) {
            return sharedPreferences.edit()
                    .putBoolean("sundayFirst", sundayFirst)
                    .commit();
        }
        return false;
    }

    public static boolean getShowWeather(Context context) {
        SharedPreferences sharedPreferences = null;
        if (context != null) {
            sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        }
        // Unlike the other boolean getters, this one defaults to true.
        return sharedPreferences != null ? sharedPreferences.getBoolean("showWeather", true) : true;
    }

    public static boolean getLineType(Context context) {
        SharedPreferences sharedPreferences = null;
        if (context != null) {
            sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        }
        // False when unset or when the context is null.
        return sharedPreferences != null && sharedPreferences.getBoolean("lineType", false);
    }

    public static boolean getAutoSync(Context context) {
        SharedPreferences sharedPreferences = null;
        if (context != null) {
            sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        }
        // False when unset or when the context is null.
        return sharedPreferences != null && sharedPreferences.getBoolean("autoSync", false);
    }

    /**
     * 获取保存的颜色色
     *
     * @return 返回保存的颜色
     */
    public static int getColor(Context context) {
        SharedPreferences sharedPreferences = null;
        if (context != null) {
            sharedPreferences = context.getSharedPreferences("theme", Context.MODE_PRIVATE);
        }
        // The same fallback applies to a missing key and to a null context; the first saveColor
        // puts this fallback into the recent set.
        return sharedPreferences != null ? sharedPreferences.getInt("color", 0xFFF38282) : 0xFFF38282;
    }

    /**
     * 判断是否周日第一天
     *
     * @return 周日第一天返回true
     */
    public static boolean getSundayFirst(Context context) {
        SharedPreferences sharedPreferences = null;
        if (context != null) {
            sharedPreferences = context.getSharedPreferences("theme", Context.MODE_PRIVATE);
        }
        // False when unset or when the context is null.
        return sharedPreferences != null && sharedPreferences.getBoolean("sundayFirst", false);
    }

    /**
     * Base address of the app's server, without a trailing slash; the calls append /download,
     * /login and /event.
     */
    public static boolean saveServerUrl(Context context, String url) {
        SharedPreferences sharedPreferences = null;
        if (context != null) {
            sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        }
        if (sharedPreferences != null) {
            return sharedPreferences.edit()
                    .putString("serverUrl", url)
                    .commit();
        }
        return false;
    }

    public static String getServerUrl(Context context) {
        SharedPreferences sharedPreferences = null;
        if (context != null) {
            sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        }
        // The built-in fallback applies only when the key is absent; a saved empty string is
        // returned as is.
        return sharedPreferences != null ? sharedPreferences.getString("serverUrl", "http://203.0.113.25/calendar02")
                : "http://203.0.113.25/calendar02";
    }

    /**
     * Base address of the weather service, without a trailing slash; WeatherHelper appends
     * /v3/weather/weatherInfo.
     */
    public static boolean saveWeatherUrl(Context context, String url) {
        SharedPreferences sharedPreferences = null;
        if (context != null) {
            sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        }
        if (sharedPreferences != null) {
            return sharedPreferences.edit()
                    .putString("weatherUrl", url)
                    .commit();
        }
        return false;
    }

    public static String getWeatherUrl(Context context) {
        SharedPreferences sharedPreferences = null;
        if (context != null) {
            sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        }
        // As with getServerUrl, only an absent key yields the fallback; a saved value, even an
        // empty one, is returned unchanged.
        return sharedPreferences != null ? sharedPreferences.getString("weatherUrl", "http://restapi.amap.com")
                : "http://restapi.amap.com";
    }

    /**
     * All six fields go through one editor, so a single commit stores them together. When the
     * context is non-null, locationItem must be non-null, or a NullPointerException is thrown.
     */
    public static boolean saveLoc(Context context, LocationItem locationItem) {
        SharedPreferences sharedPreferences = null;
        if (context != null) {
            sharedPreferences = context.getSharedPreferences("theme", Context.MODE_PRIVATE);
        }
        if (sharedPreferences != null) {
            return sharedPreferences.edit()
                    .putString("loc_name", locationItem.getName())
                    .putString("loc_en", locationItem.getEn())
                    .putString("loc_id", locationItem.getId())
                    .putString("loc_parent1", locationItem.getParent1())
                    .putString("loc_parent2", locationItem.getParent2())
                    .putString("loc_parent3", locationItem.getParent3())
                    .commit();
        }
        return false;
    }

    /**
     * Each field falls back separately to the matching field of defaultloc, so any absent key
     * takes its default while the others keep saved values. defaultloc must be non-null when the
     * context is. With a null context, defaultloc is ignored and a fresh LocationItem is returned.
     */
    public static LocationItem getLoc(Context context, LocationItem defaultloc) {
        LocationItem locationItem = new LocationItem();
        SharedPreferences sharedPreferences = null;
        if (context != null) {
            sharedPreferences = context.getSharedPreferences("theme", Context.MODE_PRIVATE);
        }
        if (sharedPreferences != null) {
            return locationItem
                    .setName(sharedPreferences.getString("loc_name", defaultloc.getName()))
                    .setId(sharedPreferences.getString("loc_id", defaultloc.getId()))
                    .setEn(sharedPreferences.getString("loc_en", defaultloc.getEn()))
                    .setParent1(sharedPreferences.getString("loc_parent1", defaultloc.getParent1()))
                    .setParent2(sharedPreferences.getString("loc_parent2", defaultloc.getParent2()))
                    .setParent3(sharedPreferences.getString("loc_parent3", defaultloc.getParent3()));
        }
        return locationItem;
    }

    /**
     * Same reading with null as every fallback, so any field never saved comes back null.
     */
    public static LocationItem getLoc(Context context) {
        LocationItem locationItem = new LocationItem();
        SharedPreferences sharedPreferences = null;
        if (context != null) {
            sharedPreferences = context.getSharedPreferences("theme", Context.MODE_PRIVATE);
        }
        if (sharedPreferences != null) {
            return locationItem
                    .setName(sharedPreferences.getString("loc_name", null))
                    .setId(sharedPreferences.getString("loc_id", null))
                    .setEn(sharedPreferences.getString("loc_en", null))
                    .setParent1(sharedPreferences.getString("loc_parent1", null))
                    .setParent2(sharedPreferences.getString("loc_parent2", null))
                    .setParent3(sharedPreferences.getString("loc_parent3", null));
        }
        return locationItem;
    }
}
