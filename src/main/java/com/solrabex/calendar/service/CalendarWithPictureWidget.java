/*
 * Draws a home-screen widget that shows a user-chosen picture above a month calendar grid. Both
 * are composed into one bitmap and pushed through RemoteViews. Framework updates and date-change
 * or boot broadcasts all end in updateAppWidget. That method loads the instance's picture and blur
 * alpha, calls getBitmapToSet, shrinks the result by byte size and sends it. getBitmapToSet gets
 * the grid from getCalendarBitmap, which must run initData before draw: draw's initPaint reads the
 * colours initData stores, and drawing reads the cell sizes getCalendarBitmap computes. Month
 * data, colours, paints and sizes are static fields shared by every instance, and each render
 * overwrites them.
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

public class CalendarWithPictureWidget extends AppWidgetProvider {

    /**
     * Month data for the render in progress; initData rebuilds it before every calendar draw, so
     * nothing in it outlives one render.
     */
    private static Data data = new Data();
    /**
     * Base text size in pixels. Day numbers use it plus 15, lunar and term text use it as is, and
     * corner marks use it minus 7, so at 40 these are 55, 40 and 33.
     */
    static int fontSize = 40;
    /**
     * ARGB colour that initData copies into color.termColor on every render.
     */
    static int termColor = 0xff2a95ed;
    /**
     * ARGB colour that initData gives to both holiday and statutory-holiday text.
     */
    static int themeColor = 0xfff38282;
    private static Color color = new Color();
    private static Paint paint = new Paint();
    /**
     * Cell and week-bar sizes in pixels. getCalendarBitmap writes them and draw, drawWeekBar and
     * drawItem read them, so they are valid only after getCalendarBitmap has run.
     */
    static int weekBarHeight;
    static int itemWidth;
    static int itemHeight;

    /**
     * Builds and sends one instance's view; with no stored picture it sends only the click target
     * on appwidget_text.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Bitmap bitmap = CalendarWithPictureWidgetConfigureActivity.loadImagePref(context,appWidgetId);
        int alpha = CalendarWithPictureWidgetConfigureActivity.loadAlphaPref(context,appWidgetId);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_calendar_with_picture);
        views.setOnClickPendingIntent(R.id.appwidget_text,getPendingIntent(context));
        if(bitmap != null) {
            try {
                Bitmap bmp = getBitmapToSet(context,bitmap,alpha);
                // Scales the byte count so 10,000,000 bytes maps to 1.0. Above that, the
                // percentage handed to BitmapCompress is the inverse: 25,000,000 bytes gives 2.5
                // and (int)(100 / 2.5) = 40.
                float bitmapSize = bmp.getByteCount() / 10000000.0f;
                if (bitmapSize > 1.0f) {
                    bmp = BitmapHelper.BitmapCompress(bmp, (int) (1.0f / bitmapSize * 100.0f));
                }
                views.setImageViewBitmap(R.id.calendar,bmp);
                // Returning here keeps the send at the end of the method from running twice on
                // success.
                appWidgetManager.updateAppWidget(appWidgetId, views);
                return;
            }
            catch(Exception e){// retry with a stricter size limit
                // A fresh RemoteViews, so the first bitmap is not sent again with the smaller one.
                views = new RemoteViews(context.getPackageName(), R.layout.widget_calendar_with_picture);
                views.setOnClickPendingIntent(R.id.appwidget_text,getPendingIntent(context));
                if(bitmap != null) {
                    Bitmap bmp = getBitmapToSet(context,bitmap,alpha);
                    // Halves the threshold to 5,000,000 bytes, so the same image gets a lower
                    // percentage than on the first try: 25,000,000 bytes gives 5.0 and 20. An
                    // exception in this block propagates to the caller.
                    float bitmapSize = bmp.getByteCount() / 5000000.0f;
                    if (bitmapSize > 1.0f) {
                        bmp = BitmapHelper.BitmapCompress(bmp, (int) (1.0f / bitmapSize * 100.0f));
                    }
                    views.setImageViewBitmap(R.id.calendar, bmp);
                }
                // Only this retry path also attaches the launch intent to R.id.item.
                views.setOnClickPendingIntent(R.id.item, getPendingIntent(context));
            }
        }
        // Reached when there is no picture or after the retry has built its views.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id is rendered in turn, and each call rebuilds the shared static state from
        // scratch.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {

    }

    @Override
    public void onDisabled(Context context) {

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Drops the stored preference of every removed instance so its settings do not outlive it.
        for(int appWidgetId : appWidgetIds) {
            CalendarWithPictureWidgetConfigureActivity.deleteThemePref(context, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A date change redraws so the today outline and month label follow the clock; boot
        // redraws every instance after a restart. Other actions go only to the superclass.
        if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED)||
                intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Context applicationContext = context.getApplicationContext();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(applicationContext);
            // These broadcasts carry no widget ids, so every placed instance of this provider is
            // looked up.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(applicationContext,CalendarWithPictureWidget.class));
            for (int appWidgetId : appWidgetIds) {
                updateAppWidget(context,appWidgetManager,appWidgetId);
            }
        }
        // Still forwarded so the standard widget actions reach onUpdate, onDeleted and the other
        // callbacks.
        super.onReceive(context, intent);
    }

    /**
     * Opens MainActivity; request code 0 is shared by every instance and both click targets.
     */
    private static PendingIntent getPendingIntent(Context context){
        Intent intent = new Intent(context, MainActivity.class);
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    /**
     * Reapplies colours and sizes from color and fontSize to the shared paints on every draw, so
     * changes made by the setters or initData show on the next render.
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

        // Today gets an outline only, 5 px wide, not a fill.
        paint.todayItemPaint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.todayItemPaint.setColor(color.ltGray);
        paint.todayItemPaint.setStrokeWidth(5);

        paint.selItemPaint.setColor(color.backgroundColor);
        paint.selItemPaint.setStyle(android.graphics.Paint.Style.FILL);

        paint.selTextPaint.setColor(color.selFontColor);
        // When the selection fill equals the selected text colour the number would vanish, so
        // white is used instead.
        if(color.backgroundColor == color.selFontColor)
            paint.selTextPaint.setColor(android.graphics.Color.WHITE);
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

        // alertPaint draws the event line on unselected days; drawItem recolours it per day from
        // colorList.
        paint.alertPaint.setColor(color.ltGray);
        paint.alertPaint.setStyle(android.graphics.Paint.Style.FILL);

        paint.backgroundPaint.setColor(color.backgroundColor);
        paint.backgroundPaint.setStyle(android.graphics.Paint.Style.FILL);

    }

    /**
     * Gathers what drawItem needs for the current month. initLunarList returns one string per day,
     * and getCalendarBitmap and draw take its length as the day count. drawItem indexes the two
     * lists passed in by day-1, so each must end up with an entry for every day.
     */
    private static void initData(Context context) {
        Date date = (new Date()).setDateNow();
        int year = date.getYear();
        int month = date.getMonth();
        setToday(date.getDay());
        ArrayList<Boolean> termList = new ArrayList<>();
        ArrayList<Boolean> holidayList = new ArrayList<>();
        setLunarList(DateHelper.initLunarList(year, month, termList, holidayList));
        setStartIndex(DateHelper.calculateStartIndex(year, month, Settings.getSundayFirst(context)));
        setYear(year);
        setMonth(month);
        setTermList(termList);
        setFontSize(fontSize);
        setStatutoryWorkList(DateHelper.initStatutoryWorkList(year,month));
        // The theme colour serves both holiday kinds and overwrites the grey defaults in Color.
        setStatutoryHolidayColor(themeColor);
        setHolidayColor(themeColor);
        setTermColor(termColor);
        setHolidayList(holidayList);
        SparseIntArray colorList = new SparseIntArray();
        // colorList is filled as a side effect with day-to-colour pairs for the event marks.
        setAlertLocation(DateHelper.initEventLocationAndColorList(year,month,colorList));
        setColorList(colorList);
        setStatutoryHolidayList(DateHelper.initStatutoryHolidayList(year,month));
    }

    private static void setColorList(SparseIntArray colorList) {
        data.colorList = colorList;
    }

    /**
     * Stacks the picture, scaled to the calendar's width, above the calendar grid in one ARGB_8888
     * bitmap, with a month label on the picture's lower left.
     */
    private static Bitmap getBitmapToSet(Context context,Bitmap bitmap,int alpha){
        Bitmap blurredBitmap = null;
        // With alpha 0 the blurred layer would be invisible, so the blur is skipped.
        if(alpha != 0)
            blurredBitmap = BitmapHelper.blurBitmap(context, bitmap);
        Bitmap calendar = getCalendarBitmap(context);

        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();
        int calendarWidth = calendar.getWidth();
        int calendarHeight = calendar.getHeight();

        // Keeps the picture's aspect ratio at calendar width: a 1000 x 800 image on a 1400 px
        // calendar gets 800 * 1.4 = 1120 px.
        int cutHeight = (int)(imageHeight * ((float)calendarWidth / imageWidth));
        int bitmapHeight = calendarHeight + cutHeight;
        Bitmap bmp = Bitmap.createBitmap(calendarWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0x80EDEDED);
        // Only the alpha of the paint matters for the picture. The sharp picture is drawn fully
        // opaque; an alpha preference of 0 adds no blurred layer. Higher values draw the blurred
        // copy over it with that alpha, as the configure screen's preview shows the two.
        paint.setAlpha(255);
        paint.setTextSize(PixelHelper.sip2px(context,50));

        canvas.drawBitmap(bitmap,new Rect(0,0,imageWidth,imageHeight),
                new Rect(0,0,calendarWidth,cutHeight),paint);
        paint.setAlpha(alpha);
        if(blurredBitmap != null)
            canvas.drawBitmap(blurredBitmap,new Rect(0,0,imageWidth,imageHeight),
                new Rect(0,0,calendarWidth,cutHeight),paint);
        // Restored before the month label and the calendar so those are never faded. The label
        // keeps the RGB of the colour set above.
        paint.setAlpha(255);
        Date today = new Date().setDateNow();
        // The label's baseline is sip2px(30) above the picture's bottom edge and its left edge is
        // sip2px(30) in, at the sip2px(50) size set above.
        canvas.drawText(today.getMonth() + "月",PixelHelper.sip2px(context,30),
                cutHeight - PixelHelper.sip2px(context,30),paint);

        // The calendar is drawn unscaled below the picture, from cutHeight down to the bottom.
        canvas.drawBitmap(calendar,new Rect(0,0,calendarWidth,calendarHeight),
                new Rect(0,cutHeight,calendarWidth,bitmapHeight),paint);
        canvas.save();

        return bmp;
    }

    /**
     * Sizes the grid for the current month and draws it. Rows = (days + startIndex - 1) / 7 + 1. A
     * 31-day month starting at index 5 ends at cell 35, giving 35 / 7 + 1 = 6 rows; starting at
     * index 4 gives 5.
     */
    private static Bitmap getCalendarBitmap(Context context){
        initData(context);
        int row = (data.lunarList.length + data.startIndex - 1) / 7 + 1;
        // 500 dp is split into 7 columns and 280 dp into the rows, so months needing fewer rows
        // get taller cells; the bitmap is itemWidth * 7 wide, so division remainders are dropped.
        itemWidth = PixelHelper.dip2px(context, 500)/7;
        itemHeight = PixelHelper.dip2px(context, 280)/row;
        weekBarHeight = PixelHelper.dip2px(context, 24);
        Bitmap bmp = Bitmap.createBitmap(itemWidth * 7,itemHeight * row + weekBarHeight , Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        draw(canvas,context);
        canvas.save();
        return bmp;
    }

    /**
     * Paints the background, the week bar and one cell per day. Cell i sits at row i / 7, column i
     * % 7 and shows day i - startIndex + 1. With startIndex 3, day 1 is at row 0 column 3 and day
     * 8 at row 1 column 3.
     */
    protected static void draw(Canvas canvas, Context context){
        initPaint();
        int padding = PixelHelper.dip2px(context,2);
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        // The corner radius reuses the 2 dp padding.
        canvas.drawRoundRect(0, 0, canvasWidth, canvasHeight, padding, padding, paint.backgroundPaint);
        int endIndex = data.lunarList.length + data.startIndex;
        drawWeekBar(canvas,context,Settings.getSundayFirst(context));
        for(int i = data.startIndex; i < endIndex; i++){
            int row = i / 7;
            int col = i % 7;
            drawItem(canvas,new Rect(padding + (itemWidth * col),
                    weekBarHeight + (itemHeight * row) + padding,
                    padding + itemWidth * (col + 1),
                    weekBarHeight + (itemHeight * (row + 1)) + padding),
                    i - data.startIndex + 1,context);
        }
    }

    /**
     * Draws seven weekday labels, Sunday first or Monday first, from the same setting initData
     * passes to calculateStartIndex. Each is centred on its column with lunarPaint and shifted
     * right by 5 dp.
     */
    private static void drawWeekBar(Canvas canvas,Context context,boolean sundayFirst){
        String[] weeks = new String[]{"周日","周一","周二","周三","周四","周五","周六"};
        if(!sundayFirst)
            weeks = new String[]{"周一","周二","周三","周四","周五","周六","周日"};
        int space = PixelHelper.dip2px(context,5);
        for(int i = 0; i < 7; i++) {
            canvas.drawText(weeks[i], itemWidth/2 + (itemWidth * i)+space,
                    weekBarHeight - 20 + space, paint.lunarPaint);
        }
    }

    /**
     * Draws one day cell: the number a third of the way down, the lunar string two thirds down, an
     * event line beneath it, and rest or work marks at the top right.
     */
    private static void drawItem(Canvas canvas, Rect rectangle,int day,Context context){
        float roundRectSpace = PixelHelper.dip2px(context,3);
        float roundRectRadius = PixelHelper.dip2px(context,4);
        float x = rectangle.centerX();
        float y = rectangle.top + ((rectangle.bottom - rectangle.top) / 3)
                + paint.textPaint.descent();
        android.graphics.Paint textPaint = paint.textPaint;
        android.graphics.Paint eventPaint = paint.alertPaint;
        android.graphics.Paint statutoryHolidayPaint = paint.statutoryHolidayPaint;
        android.graphics.Paint statutoryWorkPaint = paint.statutoryWorkPaint;
        android.graphics.Paint lunarPaint = paint.lunarPaint;
        boolean isSelDay = false;
        // A day equal to selDay gets the filled highlight and the selection paints; selDay starts
        // at -1, which matches no day.
        if (data.selDay == day) {
            textPaint = paint.selTextPaint;
            lunarPaint = paint.selLunarPaint;
            eventPaint = paint.selEventPaint;
            statutoryHolidayPaint = paint.selStatutoryHolidayPaint;
            statutoryWorkPaint = paint.selStatutoryHolidayPaint;
            if(day == data.selDay) {
                canvas.drawRoundRect(rectangle.left + roundRectSpace, rectangle.top + roundRectSpace,
                        rectangle.right - roundRectSpace, rectangle.bottom - roundRectSpace,
                        roundRectRadius, roundRectRadius, paint.selItemPaint);
            }
            isSelDay = true;
        } else {
            // Holiday is checked after term, so a day flagged in both lists shows the holiday
            // colour.
            if (data.termList.get(day - 1))
                lunarPaint = paint.termPaint;
            if (data.holidayList.get(day - 1))
                lunarPaint = paint.holidayPaint;
            // Only unselected days get the today outline; on the selected day the fill is drawn
            // instead.
            if (data.today == day) {
                canvas.drawRoundRect(rectangle.left + roundRectSpace, rectangle.top + roundRectSpace,
                        rectangle.right - roundRectSpace, rectangle.bottom - roundRectSpace,
                        roundRectRadius, roundRectRadius, paint.todayItemPaint);
            }
        }
        canvas.drawText("" + day, x, y, textPaint);
        y = rectangle.top + ((rectangle.bottom - rectangle.top) * 2) / 3 + lunarPaint.descent();
        String lunarStr = data.lunarList[day - 1];
        // A null entry is drawn as empty text.
        if(lunarStr == null)
            lunarStr = "";
        canvas.drawText(lunarStr, x, y, lunarPaint);

        // Bit day-1 of alertLocation marks an event. Day 3 tests 1 << 2 = 4, and day 31 uses bit
        // 30, so a whole month fits in an int.
        if (data.alertLocation != 0 && (data.alertLocation & (1 << (day - 1))) != 0) {
            if (!isSelDay && data.colorList != null
                    && data.colorList.size() > 0) {
                // colorList is keyed by day-1, as DateHelper fills it. Each entry is removed once
                // used. initData builds a fresh list before every render. The colour set here
                // stays on alertPaint until initPaint resets it.
                eventPaint.setColor(data.colorList.get(day - 1));
                data.colorList.delete(day - 1);
            }
            // A 20 px line centred under the lunar text, 20 px below its baseline.
            canvas.drawLine(x - 10, y + 20, x + 10, y + 20,
                    eventPaint);
        }
        // The rest-day mask uses the same bit layout; the mark is right-aligned 10 px inside the
        // cell's inset edge, near the top.
        if (data.statutoryHolidayList != 0 &&
                (data.statutoryHolidayList & (1 << (day - 1))) != 0) {
            float offY = statutoryHolidayPaint.descent();
            canvas.drawText("休",rectangle.right-roundRectSpace-10,
                    rectangle.top + 2 *roundRectSpace + offY + 20,statutoryHolidayPaint);
        }
        // The work mark uses the same spot, so a day set in both masks shows both characters on
        // top of each other.
        if (data.statutoryWorkList != 0 &&
                (data.statutoryWorkList & (1 << (day - 1))) != 0) {
            float offY = statutoryHolidayPaint.descent();
            canvas.drawText("班",rectangle.right-roundRectSpace-10,
                    rectangle.top + 2 *roundRectSpace + offY + 20,statutoryWorkPaint);
        }
    }

    /**
     * Day of month that gets the today outline; -1 outlines none.
     */
    protected static void setToday(int day) {
        data.today = day;
    }

    /**
     * Grid cell index of day 1, which is its column in the first row.
     */
    protected static void setStartIndex(int index) {
        data.startIndex = index;
    }

    /**
     * One entry per day; its length is taken as the month's day count.
     */
    protected static void setLunarList(String[] lunarList) {
        data.lunarList = lunarList;
    }

    protected static void setHolidayList(ArrayList<Boolean> holidayList) {
        data.holidayList = holidayList;
    }

    protected static void setTermList(ArrayList<Boolean> termList) {
        data.termList = termList;
    }

    /**
     * Bitmask where bit day-1 puts a rest mark on that day.
     */
    protected static void setStatutoryHolidayList(int statutoryHolidayList) {
        data.statutoryHolidayList = statutoryHolidayList;
    }

    /**
     * Bitmask where bit day-1 puts a work mark on that day.
     */
    protected static void setStatutoryWorkList(int statutoryWorkList) {
        data.statutoryWorkList = statutoryWorkList;
    }

    /**
     * Bitmask of days with events, read together with colorList for the line colours.
     */
    protected static void setAlertLocation(int alertLocation) {
        data.alertLocation = alertLocation;
    }

    protected static void setYear(int year) {
        data.year = year;
    }

    protected static void setMonth(int month) {
        data.month = month;
    }

    /**
     * Takes effect on the paints at the next initPaint.
     */
    protected static void setFontSize(int fontSize){
        CalendarWithPictureWidget.fontSize = fontSize;
    }

    /**
     * backgroundColor fills both the widget background and the selected cell, and applies at the
     * next initPaint.
     */
    protected static void setBackgroundColor(int color,Context context) {
        CalendarWithPictureWidget.color.backgroundColor = color;
    }

    /**
     * Colour for day numbers and lunar text on unselected days.
     */
    protected static void setFontColor(int color,Context context) {
        CalendarWithPictureWidget.color.fontColor = color;
    }

    /**
     * initData overwrites this on each render with the termColor field.
     */
    protected static void setTermColor(int color){
        CalendarWithPictureWidget.color.termColor = color;
    }

    /**
     * initData overwrites this and holidayColor on each render with themeColor.
     */
    protected static void setStatutoryHolidayColor(int color){
        CalendarWithPictureWidget.color.statutoryHolidayColor = color;
    }

    protected static void setHolidayColor(int color){
        CalendarWithPictureWidget.color.holidayColor = color;
    }

    /**
     * Per-render month state; the lists and bitmasks are indexed by day-1.
     */
    static class Data {

        /**
         * -1 selects no day.
         */
        private int selDay = -1;

        private int today = -1;

        private int startIndex = 0;

        private int month;

        private int year;

        private String[] lunarList = null;

        private ArrayList<Boolean> holidayList = null;

        private ArrayList<Boolean> termList = null;

        /**
         * Maps day-1 to an event colour; drawItem removes each entry as it is drawn.
         */
        private SparseIntArray colorList = null;

        private int statutoryHolidayList = 0;

        private int statutoryWorkList = 0;

        private int alertLocation = 0;

    }

    /**
     * ARGB colour defaults that initPaint copies into the paints.
     */
    static class Color {

        protected int fontColor = 0xff000000;
        /**
         * Text colour on the selected cell.
         */
        protected int selFontColor = 0xfffcfcfc;
        protected int termColor = 0xffd1d1d1;
        protected int statutoryHolidayColor = 0xffd1d1d1;
        protected int holidayColor = 0xffd1d1d1;
        protected int backgroundColor = 0xffffffff;
        protected int ltGray = 0xffcccccc;

    }

    /**
     * Paints reused across renders; initPaint reconfigures them and drawItem picks among them per
     * day.
     */
    static class Paint{

        private android.graphics.Paint textPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

        private android.graphics.Paint todayItemPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

        private android.graphics.Paint selItemPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

        private android.graphics.Paint selTextPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

        private android.graphics.Paint selLunarPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

        private android.graphics.Paint statutoryWorkPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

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


}
