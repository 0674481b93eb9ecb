/*
 * Draws the current month as one bitmap for a home-screen widget and keeps it current. Update
 * broadcasts, date changes and boot all lead to updateAppWidget. That method loads the widget's
 * stored background and text colours into the shared color state. getBitmapToSet then runs
 * initData to fill the shared data from DateHelper, sizes the grid, and has draw paint the week
 * bar and one cell per day through drawItem. Data, colours and paints are static and shared by
 * every widget instance, so each instance must be drawn fully before the next one overwrites that
 * state.
 */
package com.solrabex.calendar.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.SparseIntArray;
import android.widget.RemoteViews;

import com.solrabex.calendar.R;
import com.solrabex.calendar.client.MainActivity;

import java.util.ArrayList;

/**
 * Implementation of App Widget functionality.
 */
public class CalendarAppWidget extends AppWidgetProvider {

	/**
	 * Colour given to holidays and statutory holidays in initData, replacing the Color defaults.
	 */
	static int themeColor = 0xFFF38282;
	/**
	 * Colour given to solar terms in initData; statutoryWorkPaint also reads it through
	 * color.termColor, so it colours the 班 marker too.
	 */
	static int termColor = 0xFF2A95ED;

	/**
	 * Base text size in pixels; initPaint derives the day-number size (fontSize + 15, i.e. 55) and
	 * the marker size (fontSize - 7, i.e. 33) from it.
	 */
	static int fontSize = 40;
	/**
	 * Cell and week-bar sizes in pixels are computed in getBitmapToSet and read by draw, drawItem
	 * and drawWeekBar, so they must be set before any drawing.
	 */
	static int itemHeight;
	static int itemWidth;
	static int weekBarHeight;
	private static Data data = new Data();
	private static Color color = new Color();
	private static Paint paint = new Paint();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
	    for (int appWidgetId : appWidgetIds) {
		    updateAppWidget(context, appWidgetManager, appWidgetId);
	    }
    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            BiggerCalendarWidgetConfigureActivity.deleteThemePref(context, appWidgetId);
        }
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		// Date changes and boot are caught here to redraw every instance with the new month and
		// today mark; super.onReceive still dispatches the standard widget broadcasts to onUpdate
		// and onDeleted.
		if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED) ||
				intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			Context applicationContext = context.getApplicationContext();
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(applicationContext
			);
			int[] appWidgetIds  = appWidgetManager
					.getAppWidgetIds(new ComponentName(applicationContext, CalendarAppWidget.class));
			for (int appWidgetId : appWidgetIds) {
				updateAppWidget(context, appWidgetManager, appWidgetId);
			}
		}
		super.onReceive(context, intent);
	}

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_calendar_app);
        // Per-widget colours are written into the shared color state before drawing, because
        // initPaint reads only that state.
        int backgroundColor = BiggerCalendarWidgetConfigureActivity
        .loadBackgroundPref(context, appWidgetId);
        setBackgroundColor(backgroundColor, context);
		int fontColor = BiggerCalendarWidgetConfigureActivity.loadTextPref(context, appWidgetId);
		setFontColor(fontColor, context);

	    // The whole calendar is one image, so a tap anywhere on it opens MainActivity.
	    views.setOnClickPendingIntent(R.id.appwidget_text, getPendingIntent(context));
	    views.setImageViewBitmap(R.id.appwidget_text, getBitmapToSet(context));

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
	
    private static Bitmap getBitmapToSet(Context context) {
	    initData(context);

	    /* 行数由起始索引与当月天数决定 */
	    int row = (data.startIndex + data.lunarList.length - 1) / 7 + 1;
	    // Rows cover the leading blank cells plus the days. For example, startIndex 3 with 31 days
	    // gives (3 + 31 - 1) / 7 + 1 = 5 rows, while startIndex 0 with 28 days gives exactly 4.
	    int width = PixelHelper.dip2px(context, 500);
	    int height = PixelHelper.dip2px(context, 336);
	    // Integer division can drop a few pixels, so the bitmap is built from itemWidth * 7 and
	    // row * itemHeight rather than from the raw 500 and 336 dp sizes.
	    itemWidth = width / 7; 
	    itemHeight = height / row;
	    
	    weekBarHeight = PixelHelper.dip2px(context, 24);
	    // The week bar sits above the grid and adds its height on top of the rows.
	    int finalHeight = row * itemHeight + weekBarHeight;
	    
	    Bitmap bitmap = Bitmap.createBitmap(itemWidth * 7, finalHeight, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    draw(canvas, context);
	    canvas.save();
	    return bitmap;
    }
	
    protected static void draw(Canvas canvas, Context context) {
    	initPaint();
    	int offset = PixelHelper.dip2px(context, 2);
    	// The background fills the whole bitmap with rounded corners of 2 dp radius, in the
    	// widget's background colour.
    	canvas.drawRoundRect(0, 0, canvas.getWidth(), canvas.getHeight(), offset, offset, paint.backgroundPaint);
    	/* 全局索引 index 与 (row, col) 的对应关系:
    	 *          row = index / 7; 左上角为索引0
    	 *          col = index % 7; 向右递增
    	 * */
    	int endIndex = data.lunarList.length + data.startIndex;
    	drawWeekBar(canvas, context, Settings.getSundayFirst(context));
    	// Cells run from startIndex up to one past the last day. With startIndex 3, index 10 is
    	// row 1, column 3 and shows day 10 - 3 + 1 = 8. Each rect is pushed down by the week bar
    	// and shifted right and down by the 2 dp offset.
    	for (int i = data.startIndex; i < endIndex; ++i) {
    		int row = i / 7;
    		int col = i % 7;
    		Rect rect = new Rect(col * itemWidth + offset, row * itemHeight + weekBarHeight + offset,
    				(col + 1) * itemWidth + offset, (row + 1) * itemHeight + weekBarHeight + offset);
    		int day = i - data.startIndex + 1;
    		CalendarAppWidget.drawItem(canvas, rect, day, context);
    	}
    }

    /**
     * Paints one day cell: the number in the upper third and the lunar text lower down, then an
     * event underline and rest or work markers, each read from bit day - 1 of the month's
     * bitmasks.
     */
    private static void drawItem(Canvas canvas, Rect rect, int day, Context context) {
        float padding = PixelHelper.dip2px(context, 3);
        float radius = PixelHelper.dip2px(context, 4);
        float x = rect.centerX();
        // The day number's baseline is one third of the way down the cell plus the paint's
        // descent.
        float y = rect.top + (rect.bottom - rect.top) / 3 + paint.textPaint.descent();
        android.graphics.Paint lunarPaint = paint.lunarPaint;
        android.graphics.Paint dayPaint = paint.textPaint;
        android.graphics.Paint eventPaint = paint.alertPaint;
        android.graphics.Paint holidayPaint = paint.statutoryHolidayPaint;
        android.graphics.Paint workPaint = paint.statutoryWorkPaint;
        boolean sel = false;
        // A selected day swaps each paint for its selected variant and fills a rounded rect in the
        // background colour; selDay starts at -1, which no day matches.
        if (data.selDay == day) {
            dayPaint = paint.selTextPaint;
            lunarPaint = paint.selLunarPaint;
            eventPaint = paint.selEventPaint;
            holidayPaint = paint.selStatutoryHolidayPaint;
            workPaint = paint.selStatutoryHolidayPaint;
            sel = true;
            if (day == data.selDay) {
                canvas.drawRoundRect(rect.left + padding, rect.top + padding, rect.right - padding,
                        rect.bottom - padding, radius, radius, paint.selItemPaint);
            }
        } else {
            // 节日优先于节气
            android.graphics.Paint termOrLunarPaint = data.termList.get(day - 1) ? paint.termPaint : lunarPaint;
            // Lunar text colour puts holiday over solar term over plain. Both lists are indexed by
            // day - 1, so they need one entry for every day of the month.
            lunarPaint = data.holidayList.get(day - 1) ? paint.holidayPaint : termOrLunarPaint;
            // Today, when not selected, gets a 5 px stroked outline in ltGray, inset by 3 dp,
            // instead of a fill.
            if (data.today == day) {
                canvas.drawRoundRect(rect.left + padding, rect.top + padding, rect.right - padding,
                        rect.bottom - padding, radius, radius, paint.todayItemPaint);
            }
        }

        canvas.drawText("" + day, x, y, dayPaint);

        // The lunar baseline sits two thirds of the way down the cell; a null lunarList entry is
        // drawn as empty text.
        float lunarY = rect.top + (rect.bottom - rect.top) * 2 / 3 + lunarPaint.descent();
        String lunar = data.lunarList[day - 1];
        canvas.drawText(lunar != null ? lunar : "", x, lunarY, lunarPaint);

        // Bit day - 1 flags an event. Day 5, for example, tests 1 << 4, i.e. 0x10; an int has room
        // up to day 31 at bit 30.
        if (data.alertLocation != 0
                && (data.alertLocation & 1 << ((day - 1))) != 0) {
            if (!sel) {
                // Unselected days take their event colour from colorList and then remove that
                // entry. SparseIntArray.get returns 0 for a missing key, and initPaint resets
                // alertPaint to ltGray on every draw.
                if (data.colorList != null && data.colorList.size() > 0) {
                    eventPaint.setColor(data.colorList.get(day - 1));
                    data.colorList.delete(day - 1);
                }
            }
            // The event mark is a 20 px line centred under the lunar text, 20 px below its
            // baseline.
            canvas.drawLine(x - 10, lunarY + 20, x + 10, lunarY + 20, eventPaint);
        }
        // Statutory rest days get 休 and working days get 班, right-aligned near the top-right
        // corner and read from the same bit-per-day encoding.
        if (data.statutoryHolidayList != 0 &&
                (data.statutoryHolidayList & 1 << ((day - 1))) != 0) {
            float holidayY = holidayPaint.descent();
            canvas.drawText("休", rect.right - padding - 10,
                    rect.top + 2 * padding + holidayY + 20, holidayPaint);
        }
        if (data.statutoryWorkList != 0 &&
                (data.statutoryWorkList & 1 << ((day - 1))) != 0) {
            // The work marker's baseline reuses holidayPaint's descent; both paints have the
            // fontSize - 7 size, so the two markers line up.
            float workY = holidayPaint.descent();
            canvas.drawText("班", rect.right - padding - 10,
                    rect.top + 2 * padding + workY + 20, workPaint);
        }
    }

    /**
     * Weekday labels start on Sunday or Monday; draw and initData read the same
     * Settings.getSundayFirst value that also sets startIndex.
     */
    private static void drawWeekBar(Canvas canvas, Context context, boolean sundayFirst) {
    	String[] weekList = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
    	if (!sundayFirst) {
    		weekList = new String[]{"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
        }
    	int offset = PixelHelper.dip2px(context, 5);
    	for (int i = 0; i < weekList.length; ++i) {
    		// Each label is centred on its column by lunarPaint's CENTER alignment and shifted 5
    		// dp right; its baseline is 20 px above the bar's bottom plus 5 dp.
    		int wordX = i * itemWidth + itemWidth / 2  + offset;
    		int wordY = weekBarHeight - 20 + offset;
    		canvas.drawText(weekList[i], wordX, wordY, paint.lunarPaint);
    	}
    }

    /**
     * Rebuilds the shared data for the current month on every redraw, so the bitmap follows
     * today's date. terms, holidayMark and colorList are handed to DateHelper empty and stored as
     * they come back.
     */
    private static void initData(Context context) {
        Date date = new Date().setDateNow();
        int year = date.getYear();
        int month = date.getMonth();
        setToday(date.getDay());

        ArrayList<Boolean> terms = new ArrayList<>();
        ArrayList<Boolean> holidayMark = new ArrayList<>();
        String[] lunarStr = DateHelper.initLunarList(year, month, terms, holidayMark);
        setLunarList(lunarStr);
        // startIndex is the grid index of day 1, so both the row count and the cell positions
        // depend on it.
        setStartIndex(DateHelper.calculateStartIndex(year, month, Settings.getSundayFirst(context)));
        setYear(year);
        setMonth(month);
        setTermList(terms);
        setFontSize(fontSize);

        setStatutoryWorkList(DateHelper.initStatutoryWorkList(year, month));
        // Holiday and statutory-holiday colours both take themeColor, replacing what Color held.
        setStatutoryHolidayColor(themeColor);
        setHolidayColor(themeColor);
        setTermColor(termColor);
        setHolidayList(holidayMark);

        SparseIntArray colorList = new SparseIntArray();
        setAlertLocation(DateHelper.initEventLocationAndColorList(year, month, colorList));
        setColorList(colorList);

        setStatutoryHolidayList(DateHelper.initStatutoryHolidayList(year, month));
    }
    
    /**
     * Reconfigures each paint from the current color and fontSize on every draw, so colours loaded
     * in updateAppWidget take effect.
     */
    private static void initPaint() {
        android.graphics.Paint.Style style = android.graphics.Paint.Style.FILL;
        android.graphics.Paint.Align align = android.graphics.Paint.Align.CENTER;

        paint.statutoryWorkPaint.setColor(color.termColor);
        paint.statutoryWorkPaint.setTextSize(fontSize - 7);
        paint.statutoryWorkPaint.setTextAlign(android.graphics.Paint.Align.RIGHT);

        paint.textPaint.setColor(color.fontColor);
        paint.textPaint.setTextSize(fontSize  + 15);
        paint.textPaint.setStyle(style);
        paint.textPaint.setTextAlign(align);

        paint.lunarPaint.setColor(color.fontColor);
        paint.lunarPaint.setTextSize(fontSize);
        paint.lunarPaint.setTextAlign(align);

        paint.holidayPaint.setColor(color.holidayColor);
        paint.holidayPaint.setTextSize(fontSize);
        paint.holidayPaint.setTextAlign(align);
        
        paint.statutoryHolidayPaint.setColor(color.statutoryHolidayColor);
        paint.statutoryHolidayPaint.setTextSize(fontSize - 7);
        paint.statutoryHolidayPaint.setTextAlign(android.graphics.Paint.Align.RIGHT);
        
        paint.selStatutoryHolidayPaint.setColor(color.selFontColor);
        paint.selStatutoryHolidayPaint.setTextSize(fontSize - 7);
        paint.selStatutoryHolidayPaint.setTextAlign(android.graphics.Paint.Align.RIGHT);

        paint.termPaint.setColor(color.termColor);
        paint.termPaint.setTextSize(fontSize);
        paint.termPaint.setTextAlign(align);

        paint.eventPaint.setColor(color.fontColor);
        paint.eventPaint.setStyle(style);

        paint.todayItemPaint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.todayItemPaint.setColor(color.ltGray);
        paint.todayItemPaint.setStrokeWidth(5);

        paint.selItemPaint.setColor(color.backgroundColor);
        paint.selItemPaint.setStyle(style);

        paint.selTextPaint.setColor(color.selFontColor);
        // The selected cell is filled with the background colour, so a day number in that same
        // colour would vanish; white is used instead.
        if (color.backgroundColor == color.selFontColor) {
            paint.selTextPaint.setColor(android.graphics.Color.WHITE);
        }
        paint.selTextPaint.setTextAlign(align);
        paint.selTextPaint.setTextSize(fontSize + 15);
        paint.selTextPaint.setStyle(style);

        paint.selLunarPaint.setColor(color.selFontColor);
        paint.selLunarPaint.setTextAlign(align);
        paint.selLunarPaint.setTextSize(fontSize);
        paint.selLunarPaint.setStyle(style);

        paint.selEventPaint.setColor(color.selFontColor);
        paint.selEventPaint.setTextAlign(align);
        paint.selEventPaint.setStyle(style);

        paint.alertPaint.setColor(color.ltGray);
        paint.alertPaint.setStyle(style);

        paint.backgroundPaint.setColor(color.backgroundColor);
        paint.backgroundPaint.setStyle(style);
    }
    
    /**
     * With request code 0 and no flags, every widget gets an equal PendingIntent for MainActivity.
     */
    private static PendingIntent getPendingIntent(Context context) {
    	Intent intent = new Intent(context, MainActivity.class);
    	return PendingIntent.getActivity(context, 0, intent, 0);
    }

    /**
     * Reusable anti-aliased paints, one per drawn element plus selected variants; initPaint sets
     * their colours, sizes and alignment before each draw.
     */
    static class Paint {
        private android.graphics.Paint statutoryWorkPaint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        private android.graphics.Paint textPaint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        private android.graphics.Paint todayItemPaint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        private android.graphics.Paint selItemPaint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        private android.graphics.Paint selTextPaint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        private android.graphics.Paint selLunarPaint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        private android.graphics.Paint selEventPaint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        private android.graphics.Paint eventPaint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        private android.graphics.Paint holidayPaint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        private android.graphics.Paint statutoryHolidayPaint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        private android.graphics.Paint selStatutoryHolidayPaint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        private android.graphics.Paint termPaint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        private android.graphics.Paint lunarPaint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        private android.graphics.Paint alertPaint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        private android.graphics.Paint backgroundPaint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        
    }

    /**
     * Default palette. backgroundColor and fontColor are replaced per widget from preferences, and
     * the term and holiday colours are replaced in initData.
     */
    static class Color {
        protected int fontColor = 0xFFFCFCFC;
        protected int selFontColor = 0xFFFCFCFC;
        protected int termColor = 0xFFD1D1D1;
        protected int statutoryHolidayColor = 0xFFD1D1D1;
        protected int holidayColor = 0xFFD1D1D1;
        protected int backgroundColor = 0xFF79CDCD;
        protected int ltGray = 0xFFCCCCCC;
    }

    /**
     * Month state read by drawItem. selDay and today use -1 for none. statutoryHolidayList,
     * statutoryWorkList and alertLocation are bitmasks with bit day - 1 for each day, and
     * lunarList, holidayList and termList are indexed by day - 1.
     */
    static class Data {
        private int selDay = -1;
        private int today = -1;
        private int startIndex = 0;
        private String[] lunarList = null;
        private ArrayList<Boolean> holidayList = null;
        private ArrayList<Boolean> termList = null;
        private int statutoryHolidayList = 0;
        private int statutoryWorkList = 0;
        private SparseIntArray colorList = null;
        private int alertLocation = 0;
        private int year;
        private int month;
    }

	protected static void setToday(int today) {
		data.today = today;
	}

	protected static void setStartIndex(int startIndex) {
		data.startIndex = startIndex;
	}

	protected static void setLunarList(String[] lunarList) {
		data.lunarList = lunarList;
	}

	protected static void setHolidayList(ArrayList<Boolean> holidayList) {
		data.holidayList = holidayList;
	}

	protected static void setTermList(ArrayList<Boolean> termList) {
		data.termList = termList;
	}

	protected static void setStatutoryHolidayList(int statutoryHolidayList) {
		data.statutoryHolidayList = statutoryHolidayList;
	}

	protected static void setStatutoryWorkList(int statutoryWorkList) {
		data.statutoryWorkList = statutoryWorkList;
	}

	protected static void setAlertLocation(int alertLocation) {
		data.alertLocation = alertLocation;
	}
	
	private static void setColorList(SparseIntArray colorList) {
	    data.colorList = colorList;
    }

	protected static void setYear(int year) {
		data.year = year;
	}

	protected static void setMonth(int month) {
		data.month = month;
	}

	/**
	 * context is not used; only the shared colour changes, and that affects every widget drawn
	 * afterwards.
	 */
	protected static void setBackgroundColor(int backgroundColor, Context context) {
		color.backgroundColor = backgroundColor;
	}

	protected static void setFontColor(int fontColor, Context context) {
		color.fontColor = fontColor;
	}

	protected static void setFontSize(int fontSize) {
		CalendarAppWidget.fontSize = fontSize;
	}

	protected static void setTermColor(int termColor) {
		color.termColor = termColor;
	}

	protected static void setHolidayColor(int holidayColor) {
		color.holidayColor = holidayColor;
	}

	protected static void setStatutoryHolidayColor(int statutoryHolidayColor) {
		color.statutoryHolidayColor = statutoryHolidayColor;
	}

}
