/*
 * Renders the current month as one bitmap for a home-screen widget and pushes it to the launcher
 * through RemoteViews. updateAppWidget reads this widget's colors from the configure activity's
 * preferences into the shared Color holder. getBitmapToSet then calls initData, which fills the
 * shared Data holder from DateHelper, and sizes the cells. draw calls initPaint and then paints
 * the week bar and each day cell. All of this state lives in static fields shared by every widget
 * instance, so the colors must be set before initPaint runs and initData must run before the grid
 * is sized. onUpdate and onReceive (on date change or boot) redraw widgets, and onDeleted removes
 * their stored colors.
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

public class BiggerCalendarWidget extends AppWidgetProvider {

    /**
     * Base text size in pixels from which initPaint derives every text size: day numbers use 55
     * (fontSize + 15), lunar, holiday and term labels use 40, and the rest and work markers use 33
     * (fontSize - 7).
     */
    static int fontSize = 40;
    /**
     * Cell width, cell height and week-bar height in pixels, recomputed by getBitmapToSet on every
     * render and read by draw, drawWeekBar and drawItem.
     */
    static int itemWidth;
    static int itemHeight;
    static int weekBarHeight;
    /**
     * initData copies this into the Color holder as both the holiday color and the
     * statutory-holiday color on every render.
     */
    static int themeColor = 0xFFF38282;
    static int termColor = 0xFF2A95ED;
    /**
     * These three holders are static, so each render overwrites what the previous widget left in
     * them.
     */
    private static Paint paint = new Paint();
    private static Data data = new Data();
    private static Color color = new Color();

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_calendar_app);
        int backgroundColor = BiggerCalendarWidgetConfigureActivity.loadBackgroundPref(context, appWidgetId);
        int fontColor = BiggerCalendarWidgetConfigureActivity.loadTextPref(context, appWidgetId);
        // Both colors must be stored before getBitmapToSet, because draw calls initPaint, which
        // reads them into the paints.
        setBackgroundColor(backgroundColor, context);
        setFontColor(fontColor, context);
        // Tapping the rendered image launches MainActivity.
        views.setOnClickPendingIntent(R.id.appwidget_text, getPendingIntent(context));
        views.setImageViewBitmap(R.id.appwidget_text, getBitmapToSet(context));
        //instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Copies the current Color values and fontSize into the shared paints; draw calls this on
     * every render so each widget's own colors take effect. The work-day marker paint takes
     * termColor, not the holiday color.
     */
    private static void initPaint(){
        paint.statutoryWorkPaint.setColor(color.termColor);
        paint.statutoryWorkPaint.setTextSize(fontSize - 7);
        paint.statutoryWorkPaint.setTextAlign(android.graphics.Paint.Align.RIGHT);

        paint.textPaint.setColor(color.fontColor);
        paint.textPaint.setTextSize(fontSize + 15);
        paint.textPaint.setStyle(android.graphics.Paint.Style.FILL);
        paint.textPaint.setTextAlign(android.graphics.Paint.Align.CENTER);

        paint.lunarPaint.setColor(color.fontColor);
        paint.lunarPaint.setTextSize(fontSize);
        paint.lunarPaint.setTextAlign(android.graphics.Paint.Align.CENTER);

        paint.holidayPaint.setColor(color.holidayColor);
        paint.holidayPaint.setTextSize(fontSize);
        paint.holidayPaint.setTextAlign(android.graphics.Paint.Align.CENTER);

        paint.statutoryHolidayPaint.setColor(color.statutoryHolidayColor);
        paint.statutoryHolidayPaint.setTextSize(fontSize - 7);
        paint.statutoryHolidayPaint.setTextAlign(android.graphics.Paint.Align.RIGHT);

        paint.selStatutoryHolidayPaint.setColor(color.selFontColor);
        paint.selStatutoryHolidayPaint.setTextSize(fontSize - 7);
        paint.selStatutoryHolidayPaint.setTextAlign(android.graphics.Paint.Align.RIGHT);

        paint.termPaint.setColor(color.termColor);
        paint.termPaint.setTextSize(fontSize);
        paint.termPaint.setTextAlign(android.graphics.Paint.Align.CENTER);

        paint.eventPaint.setColor(color.fontColor);
        paint.eventPaint.setStyle(android.graphics.Paint.Style.FILL);

        paint.todayItemPaint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.todayItemPaint.setColor(color.ltGray);
        paint.todayItemPaint.setStrokeWidth(5);

        paint.selItemPaint.setColor(color.backgroundColor);
        paint.selItemPaint.setStyle(android.graphics.Paint.Style.FILL);

        paint.selTextPaint.setColor(color.selFontColor);
        // The selected cell is filled with backgroundColor (selItemPaint), so if the selected text
        // color matches it, the day number would vanish; white is used instead.
        if (color.backgroundColor == color.selFontColor){
            paint.selTextPaint.setColor(android.graphics.Color.WHITE);
        }
        paint.selTextPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        paint.selTextPaint.setTextSize(fontSize + 15);
        paint.selTextPaint.setStyle(android.graphics.Paint.Style.FILL);

        paint.selLunarPaint.setColor(color.selFontColor);
        paint.selLunarPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        paint.selLunarPaint.setTextSize(fontSize);
        paint.selLunarPaint.setStyle(android.graphics.Paint.Style.FILL);

        paint.selEventPaint.setColor(color.selFontColor);
        paint.selEventPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        paint.selEventPaint.setStyle(android.graphics.Paint.Style.FILL);

        paint.alertPaint.setColor(color.ltGray);
        paint.alertPaint.setStyle(android.graphics.Paint.Style.FILL);

        paint.backgroundPaint.setColor(color.backgroundColor);
        paint.backgroundPaint.setStyle(android.graphics.Paint.Style.FILL);
    }

    /**
     * Builds the model for the current month. initLunarList returns one label per day and fills
     * termList and holidayList as out-parameters; the length of that array is what getBitmapToSet
     * and draw use as the month's day count.
     */
    private static void initData(Context context) {
        Date today = new Date().setDateNow();
        int year = today.getYear();
        int month = today.getMonth();

        setToday(today.getDay());
        ArrayList<Boolean> termList = new ArrayList<>(), holidayList = new ArrayList<>();
        String[] lunarList = DateHelper.initLunarList(year, month, termList, holidayList);
        setLunarList(lunarList);

        // startIndex is the grid cell of day 1. draw places day d at cell startIndex + d - 1, so
        // it depends on the same Sunday-first setting that drawWeekBar uses for its labels.
        setStartIndex(DateHelper.calculateStartIndex(year, month, Settings.getSundayFirst(context)));

        setYear(year);
        setMonth(month);
        setTermList(termList);
        setFontSize(fontSize);

        setStatutoryWorkList(DateHelper.initStatutoryWorkList(year, month));
        setStatutoryHolidayColor(themeColor);
        setHolidayColor(themeColor);
        setTermColor(termColor);

        setHolidayList(holidayList);

        // Filled by initEventLocationAndColorList as an out-parameter keyed by zero-based day. The
        // returned int is a bitmask with bit d-1 set for each day d that has events.
        SparseIntArray colorList = new SparseIntArray();

        setAlertLocation(DateHelper.initEventLocationAndColorList(year, month, colorList));
        setColorList(colorList);

        setStatutoryHolidayList(DateHelper.initStatutoryHolidayList(year, month));
    }

    /**
     * drawItem deletes entries from this map as it draws them, so initData must build a fresh one
     * before every render.
     */
    private static void setColorList(SparseIntArray intArray) {
        BiggerCalendarWidget.data.colorList = intArray;
    }

    /**
     * Returns a new bitmap sized for the month. It calls initData itself, so the Data holder
     * always reflects today before drawing.
     */
    private static Bitmap getBitmapToSet(Context context) {
        initData(context);
        // number of week rows needed to show every day of the month
        int rows = (data.lunarList.length + data.startIndex - 1) / 7 + 1;
        // The grid targets 500dp by 476dp plus a 24dp week bar. Integer division can make the
        // bitmap width (itemWidth * 7) a few pixels under 500dp.
        itemWidth = PixelHelper.dip2px(context, 500) / 7;
        itemHeight = PixelHelper.dip2px(context, 476) / rows;
        weekBarHeight = PixelHelper.dip2px(context, 24);

        //Instantiate an image and render onto it
        Bitmap myBitmap = Bitmap.createBitmap(itemWidth * 7, itemHeight * rows + weekBarHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(myBitmap);

        draw(canvas, context);

        canvas.save();
        return myBitmap;
    }

    /**
     * Paints the rounded background, the week bar, then one cell per day. The loop walks grid
     * index and day number together. With startIndex 3, day 1 sits at row 0, column 3, and day 5
     * (index 7) wraps to row 1, column 0.
     */
    protected static void draw(Canvas canvas, Context context) {
        initPaint();
        int space = PixelHelper.dip2px(context, 2);
        canvas.drawRoundRect(0, 0, canvas.getWidth(), canvas.getHeight(), space, space, paint.backgroundPaint);
        // One past the last grid index: the number of days plus the leading empty cells.
        int max = data.lunarList.length + data.startIndex;

        drawWeekBar(canvas, context, Settings.getSundayFirst(context));

        for (int index = data.startIndex, i = 1; index < max; index++, i++) {
            int row = index / 7, col = index % 7;
            // Every cell is shifted right and down by space (2dp) from its grid position.
            Rect itemRect = new Rect(itemWidth * col + space, row * itemHeight + weekBarHeight + space, (col + 1) * itemWidth + space, (row + 1) * itemHeight + weekBarHeight + space);
            drawItem(canvas, itemRect, i, context);
        }
    }

    /**
     * Draws seven weekday labels, one centered over each column, in either Sunday-first or
     * Monday-first order. The order must match how startIndex was computed, or the labels would
     * not line up with the days.
     */
    private static void drawWeekBar(Canvas canvas, Context context, boolean isSundayFirst) {
        String[] weekList = new String[]{"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
        if (!isSundayFirst) {
            weekList = new String[]{"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
        }

        int space = PixelHelper.dip2px(context, 5);
        for(int i = 0; i < 7; i++){
            // Each label is centered at the column middle plus 5dp, to line up with the cells,
            // which are also shifted right.
            canvas.drawText(weekList[i], itemWidth / 2 + itemWidth * i + space, weekBarHeight  - 20 + space, paint.lunarPaint);
        }
    }

    /**
     * Draws one day: the number at one third of the cell height, the lunar label at two thirds,
     * then an optional event line and rest or work marker. date is 1-based, so every per-day list
     * and bit is looked up at date - 1.
     */
    private static void drawItem(Canvas canvas, Rect rect, int date, Context context) {
        float space = PixelHelper.dip2px(context, 3);
        float corner = PixelHelper.dip2px(context, 4);
        float centerX = rect.centerX();
        float baselineY = rect.top + (rect.bottom - rect.top) / 3 + paint.textPaint.descent();
        android.graphics.Paint tempLunarPaint = paint.lunarPaint, tempTextPaint = paint.textPaint,
                tempEventPaint = paint.alertPaint, tempStatutoryHolidayPaint = paint.statutoryHolidayPaint, tempStatutoryWorkPaint = paint.statutoryWorkPaint;
        boolean isSel = false;
        // selDay starts at -1, so this branch is taken only after selDay is set to a real day.
        if (data.selDay == date) {
            isSel = true;
            tempTextPaint = paint.selTextPaint;
            tempLunarPaint = paint.selLunarPaint;
            tempEventPaint = paint.selEventPaint;
            tempStatutoryHolidayPaint = paint.selStatutoryHolidayPaint;
            tempStatutoryWorkPaint = paint.selStatutoryHolidayPaint;
            if (date == data.selDay) canvas.drawRoundRect(rect.left + space, rect.top + space, rect.right - space, rect.bottom - space, corner, corner, paint.selItemPaint);
        } else {
            if (data.termList.get(date - 1)) tempLunarPaint = paint.termPaint;
            // This is checked after the term check, so a day that is both a term and a holiday
            // gets the holiday paint.
            if (data.holidayList.get(date - 1)) tempLunarPaint = paint.holidayPaint;
            // draw today rect
            if (data.today == date) canvas.drawRoundRect(rect.left + space, rect.top + space, rect.right - space, rect.bottom - space, corner, corner, paint.todayItemPaint);
        }

        //draw big text
        canvas.drawText(date + "", centerX, baselineY, tempTextPaint);

        //draw small text
        baselineY = rect.top + (rect.bottom - rect.top) * 2 / 3  + tempLunarPaint.descent();
        String lunar = data.lunarList[date - 1];
        // A missing label is drawn as an empty string, so the cell keeps its layout.
        if (lunar == null) lunar = "";
        canvas.drawText(lunar, centerX, baselineY, tempLunarPaint);

        //draw event line
        if (data.alertLocation != 0 && (data.alertLocation & (1 << (date - 1))) != 0) {
            // For unselected days the line takes that day's color from colorList. tempEventPaint
            // is then the shared alertPaint, so the color it sets stays until another day changes
            // it or initPaint runs again.
            if (!isSel && data.colorList != null && data.colorList.size() > 0) {
                tempEventPaint.setColor(data.colorList.get(date - 1));
                // The entry is removed once used, which is why colorList has to be rebuilt before
                // each render.
                data.colorList.delete(date - 1);
            }
            // The event line is 20px wide and sits 20px below the lunar baseline.
            baselineY += 20;
            canvas.drawLine(centerX - 10, baselineY, centerX + 10, baselineY, tempEventPaint);
        }

        //draw 休
        if (data.statutoryHolidayList != 0 && (data.statutoryHolidayList & (1 << (date - 1))) != 0) {
            // The marker is right-aligned near the cell's top-right corner, with its baseline at
            // two spacings plus the paint descent plus 20px below the top.
            baselineY =  rect.top + space * 2 + tempStatutoryHolidayPaint.descent();
            canvas.drawText("休", rect.right - space - 10, baselineY + 20, tempStatutoryHolidayPaint);
        }

        //draw 班
        if (data.statutoryWorkList != 0 && (data.statutoryWorkList & (1 << (date - 1))) != 0) {
            // Positioned with the holiday paint's descent; both marker paints share the same text
            // size, so a work marker lands exactly where a rest marker would.
            baselineY =  rect.top + space * 2 + tempStatutoryHolidayPaint.descent();
            canvas.drawText("班", rect.right - space - 10, baselineY + 20, tempStatutoryWorkPaint);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // When the user deletes the widget, delete the preference associated with it.
        for (int appWidgetId : appWidgetIds) {
            // Removes both the text-color and background-color keys for each deleted widget.
            BiggerCalendarWidgetConfigureActivity.deleteThemePref(context, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {

    }

    @Override
    public void onDisabled(Context context) {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // On a date change or after boot, every instance of this provider is redrawn so the today
        // outline and the month move forward.
        if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED) || intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
            Context widgetContext = context.getApplicationContext();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(widgetContext);
            //Get all ids
            ComponentName thisWidget = new ComponentName(widgetContext, BiggerCalendarWidget.class);
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            for (int widgetId : allWidgetIds) {
                updateAppWidget(context, appWidgetManager, widgetId);
            }
        }
        // The base class still handles the standard widget broadcasts and routes them to onUpdate
        // and onDeleted.
        super.onReceive(context, intent);
    }

    private static PendingIntent getPendingIntent(Context context) {
        Intent configIntent = new Intent(context, MainActivity.class);
        return PendingIntent.getActivity(context, 0, configIntent, 0);
    }

    protected static void setToday(int today) {
        BiggerCalendarWidget.data.today = today;
    }

    protected static void setStartIndex(int startIndex) {
        BiggerCalendarWidget.data.startIndex = startIndex;
    }

    protected static void setLunarList(String[] lunarList) {
        BiggerCalendarWidget.data.lunarList = lunarList;
    }

    protected static void setHolidayList(ArrayList<Boolean> holidayList) {
        BiggerCalendarWidget.data.holidayList = holidayList;
    }

    protected static void setTermList(ArrayList<Boolean> termList) {
        BiggerCalendarWidget.data.termList = termList;
    }

    /**
     * A bitmask with bit d-1 set for each statutory rest day d; the work-day and alert setters
     * below use the same layout.
     */
    protected static void setStatutoryHolidayList(int statutoryHolidayList) {
        BiggerCalendarWidget.data.statutoryHolidayList = statutoryHolidayList;
    }

    protected static void setStatutoryWorkList(int statutoryWorkList) {
        BiggerCalendarWidget.data.statutoryWorkList = statutoryWorkList;
    }

    protected static void setAlertLocation(int alertLocation) {
        BiggerCalendarWidget.data.alertLocation = alertLocation;
    }

    protected static void setYear(int year) {
        BiggerCalendarWidget.data.year = year;
    }

    protected static void setMonth(int month) {
        BiggerCalendarWidget.data.month = month;
    }

    protected static void setFontSize(int fontSize) {
        BiggerCalendarWidget.fontSize = fontSize;
    }

    protected static void setBackgroundColor(int color, Context context) {
        BiggerCalendarWidget.color.backgroundColor = color;
    }

    protected static void setFontColor(int color, Context context) {
        BiggerCalendarWidget.color.fontColor = color;
    }
    protected static void setTermColor(int color) { BiggerCalendarWidget.color.termColor = color; }
    protected static void setStatutoryHolidayColor(int color) { BiggerCalendarWidget.color.statutoryHolidayColor = color; }
    protected static void setHolidayColor(int color) { BiggerCalendarWidget.color.holidayColor = color; }

    /**
     * This nested class shadows android.graphics.Paint inside this file, which is why its fields
     * spell out the full name. initPaint configures all of them.
     */
    static class Paint {
        private android.graphics.Paint statutoryWorkPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private android.graphics.Paint textPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private android.graphics.Paint todayItemPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private android.graphics.Paint selItemPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private android.graphics.Paint selTextPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private android.graphics.Paint selLunarPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private android.graphics.Paint selEventPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private android.graphics.Paint eventPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private android.graphics.Paint holidayPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private android.graphics.Paint statutoryHolidayPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private android.graphics.Paint selStatutoryHolidayPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private android.graphics.Paint termPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private android.graphics.Paint lunarPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private android.graphics.Paint alertPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private android.graphics.Paint backgroundPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Per-month model. A today or selDay of -1 matches no day, and each bitmask of 0 means no day
     * is marked.
     */
    static class Data {
        private int year;
        private int month;
        private int selDay = -1;
        private int today = -1;
        private int startIndex = 0;
        private String[] lunarList = null;
        private ArrayList<Boolean> holidayList = null;
        private ArrayList<Boolean> termList = null;
        private SparseIntArray colorList = null;
        private int statutoryHolidayList = 0;
        private int statutoryWorkList = 0;
        private int alertLocation = 0;
    }

    /**
     * Default colors. updateAppWidget overwrites the background and font colors, and initData
     * overwrites the term and holiday colors; selFontColor and ltGray are never reassigned.
     */
    static class Color {
        protected int fontColor = 0xFFFCFCFC;
        protected int selFontColor = 0xFFFCFCFC;
        protected int termColor =  0xFFD1D1D1;
        protected int statutoryHolidayColor = 0xFFD1D1D1;
        protected int holidayColor = 0xFFD1D1D1;
        protected int backgroundColor = 0xFF79CDCD;
        protected int ltGray = 0xFFCCCCCC;
    }

}
