/*
 * Shows a swipeable month calendar. A ViewPager's adapter maps each page position to a year and
 * month, counting from 1902, and builds a Calendar view for it. That view draws the month grid
 * with lunar text, term and holiday colours, statutory rest and work marks, and event markers, all
 * taken from DateHelper. Attributes and setters keep colours, font size and week start on the
 * outer view, and the adapter copies them into each page as it creates it. Taps and long presses
 * on a page report to CalendarView, which forwards each callback to every registered listener. A
 * selection aimed at a page that does not exist yet is held in the adapter until instantiateItem
 * builds that month.
 */
package com.solrabex.calendar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solrabex.calendar.R;
import com.solrabex.calendar.service.Date;
import com.solrabex.calendar.service.DateHelper;
import com.solrabex.calendar.service.OnCalendarInfoChangeListener;
import com.solrabex.calendar.service.PixelHelper;
import com.solrabex.calendar.service.Settings;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The view is both the transformer applied to its own pages and the listener that every page
 * reports to.
 */
public class CalendarView extends ViewPager implements ViewPager.PageTransformer,OnCalendarInfoChangeListener{
    private static final String TAG="CalendarView";
    /**
     * An incoming page starts at this scale when it sits one full page to the right, at position
     * 1, and grows to 1 as it settles.
     */
    private static final float MIN_SCALE = 0.75f;
    /**
     * Filled by addOnCalendarInfoChangeListener; each callback goes to these listeners in the
     * order they were added.
     */
    private ArrayList<OnCalendarInfoChangeListener>listeners=new ArrayList<>();
    /**
     * Month being shown. setDspDate replaces it, and getDspDate rewrites it from the current page.
     */
    private Date dspDate=new Date().setDateNow();
    private boolean sunDayFirst=false;
    /**
     * Font size in pixels. It is 0 until init reads the attribute, whose default is 18dp converted
     * by PixelHelper.
     */
    private int fontSize=0;
    /**
     * The colours default to opaque black and are copied into each page only when the adapter
     * creates it.
     */
    private int themeColor=0xff000000;
    private int termColor =0xff000000;
    private int holidayColor =0xff000000;
    private int statutoryHolidayColor=0xff000000;
    private CalendarAdapter mAdapter=null;
    public CalendarView(@NonNull Context context) {
        super(context);
        init(context,null);
    }

    public CalendarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    /**
     * The adapter, current page and page transformer are set up with or without attributes;
     * missing attributes take the defaults below.
     */
    private void init(Context context,AttributeSet attributeSet){
            // obtainStyledAttributes accepts a null attribute set and then returns the defaults,
            // so both constructors share this path.
            TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.calendar_view);
            String year = a.getString(R.styleable.calendar_view_year);
            // The shown month is overridden only when both year and month are given; either one
            // alone is ignored.
            if (year != null) {
                String month = a.getString(R.styleable.calendar_view_month);
                if (month != null) {
                    dspDate.setDate(year, month);
                }
            }
            fontSize = a.getDimensionPixelSize(R.styleable.calendar_view_fontSize, PixelHelper.dip2px(context, 18));
            themeColor=a.getColor(R.styleable.calendar_view_themeColor,themeColor);
            termColor=a.getColor(R.styleable.calendar_view_termColor,termColor);
            holidayColor=a.getColor(R.styleable.calendar_view_holidayColor,0xff000000);
            statutoryHolidayColor=a.getColor(R.styleable.calendar_view_statutoryHolidayColor,0xff000000);
            sunDayFirst=a.getBoolean(R.styleable.calendar_view_sunDayFirst,sunDayFirst);
            a.recycle();
            // The adapter must be set before setDspDate, because setDspDate asks mAdapter for the
            // page position.
            mAdapter = new CalendarAdapter();
            setAdapter(mAdapter);
            setDspDate(dspDate);
            // The true flag draws pages from last to first, so the page sliding out to the left is
            // drawn over the next page fading in behind it.
            setPageTransformer(true, this);
    }

    /**
     * Stores the given object itself and moves the pager to its month. The position is
     * (year-1902)*12+month-1, and the day is ignored.
     */
    public CalendarView setDspDate(Date date){
        dspDate=date;
        setCurrentItem(mAdapter.calculatePosition(date.getYear(),date.getMonth()));
        requestLayout();
        return this;
    }
    //刷新日历
    public void refreshCalendar(){
      int position=getCurrentItem();
      // Walks the current page and two on each side. The HashMap returns null for positions with
      // no live page, and those are skipped. Only the event bitmask and colours are recomputed
      // before the redraw.
      for(int i=position-2;i<position+3;i++){
          Calendar item=mAdapter.list.get(i);
          if(item==null)continue;
          SparseIntArray colorList=new SparseIntArray();
          item.setAlertLocation(DateHelper.initEventLocationAndColorList(item.data.year,item.data.month,colorList));
          item.setColorList(colorList);
          item.invalidate();
      }
    }
    //获取显示的年份和月份
    public Date getDspDate(){
        // Overwrites the field with day 1 of the current page's month and returns that same
        // object. A Date passed to setDspDate is therefore changed in place, and earlier returned
        // references see later values.
        dspDate.setDate(mAdapter.getDspDate());
        return dspDate;
    }
    //设置选中的日期
    public CalendarView setSelectDate(Date date){
        Date src=getDspDate();
        int year=date.getYear();
        int month=date.getMonth();
        // The page is switched only when the year or month differs, and then to day 1 of the
        // target month.
        if(year!=src.getYear()||month!=src.getMonth()){
            setDspDate(new Date().setDate(year,month,1));
        }
        // If the current page is live, the day is selected now, which fires onSelectDateChanged.
        // Otherwise the adapter keeps it and applies it when instantiateItem builds that month.
        if(mAdapter.list.get(getCurrentItem())!=null){
            mAdapter.list.get(getCurrentItem()).setSelDay(date.getDay());
        }else {
            mAdapter.setSelDayDelay(date);
        }
        requestLayout();
        return this;
    }
    /**
     * This and the colour and font setters below change only the outer fields; pages already built
     * keep their paints until the adapter recreates them.
     */
    public CalendarView setThemeColor(int color){
        themeColor=color;
        requestLayout();
        return this;
    }
    public CalendarView setFontSize(int size){
        fontSize=size;
        requestLayout();
        return this;
    }
    /**
     * Unlike the colours, sunDayFirst is read directly by each page's onDraw and drawWeekBar, so
     * existing pages pick it up at their next draw.
     */
    public CalendarView setSunDayFirst(boolean sundayFirst){
        sunDayFirst=sundayFirst;
        requestLayout();
        return this;
    }
    public CalendarView setTermColor(int color){
        termColor=color;
        requestLayout();
        return this;
    }
    public CalendarView setHolidayColor(int color){
        holidayColor=color;
        requestLayout();
        return this;
    }
    public CalendarView setStatutoryHolidayColor(int color){
        statutoryHolidayColor=color;
        requestLayout();
        return this;
    }

    /**
     * One month page. The adapter fills its Data through the setters before the first draw, and
     * onDraw recomputes the grid from the measured height on every draw.
     */
    private class Calendar extends View{
        private static final String TAG="Calendar";
        /**
         * Set to CalendarView by instantiateItem; while it is null, selection and long-press
         * callbacks are skipped.
         */
        private OnCalendarInfoChangeListener listener=null;

        public Calendar(Context context) {
            super(context);
            mContext=context;
            setClickable(true);
            initPaint();
        }
        private Context mContext=null;
        /**
         * width and height come from onMeasure. downX and downY hold the last ACTION_DOWN point
         * and are -1 before any touch.
         */
        private int width=0,height=0;
        private int downX=-1,downY=-1;
        private long downTime=-1;
        /**
         * itemHeight is set in onDraw and itemWidth in onMeasure; the touch handlers divide by
         * both to find the cell.
         */
        private int itemHeight=0;
        private int itemWidth=0;
        /**
         * The page's own font size shadows the outer field and stays 0 until setFontSize.
         */
        private int fontSize=0;
        /**
         * Set to fontSize+40 in onDraw; taps whose down point is at or above it are ignored.
         */
        private int weekBarHeight=0;
        public class Constants{
            public static final int LONG_CLICKED=27462743;
            /**
             * Used when the measure spec is UNSPECIFIED.
             */
            public static final int defaultWidth=1000;
            public static final int defaultHeight =600;
        }
        private void onLongClick(){
            // Selects the cell under the down point, then builds that day's cell rectangle. Adding
            // getLeft and getTop puts the rectangle in the parent's coordinates. Example:
            // startIndex 3 and selDay 10 give location 12, row 1, column 5.
            setSelect((downY - weekBarHeight - PixelHelper.dip2px(mContext,5)) / itemHeight, (downX - PixelHelper.dip2px(mContext,5)) / itemWidth);
            Date selDate=new Date().setDate(data.year,data.month,data.selDay);
            int location = data.startIndex + selDate.getDay() - 1;
            int row =location/7;
            int column=location%7;
            int space=PixelHelper.dip2px(mContext,5);
            Rect rect=new Rect(getLeft()+itemWidth*column+space,getTop()+itemHeight*row+weekBarHeight+space,getLeft()+itemWidth*(column+1)+space,getTop()+itemHeight*(row+1)+weekBarHeight+space);
            if(listener!=null){
                listener.onLongPressDate(selDate,rect);
            }
        }
        /**
         * Content of one month. The lists are indexed by day-1, and lunarList's length is the
         * number of days. The three int fields are bitmasks in which bit day-1 marks a day; day 3
         * tests 1<<2 = 4, so days up to 31 fit in bits 0 to 30. selDay and today use -1 for none,
         * and startIndex counts the empty cells before day 1.
         */
        class Data{
            private int month,year;
            private int selDay=-1,today=-1,startIndex=0;
            private String []lunarList=null;
            private ArrayList<Boolean>holidayList=null;
            private ArrayList<Boolean>termList=null;
            private SparseIntArray colorList=null;
            private int statutoryHolidayList=0;
            private int statutoryWorkList=0;
            private int alertLocation=0;
        }
        private Data data=new Data();
        /**
         * Defaults for the page. setThemeColor replaces fontColor, selFontColor,
         * selBackgroundColor and eventColor; the other colours have their own setters.
         */
        class Color{
            protected int eventColor=0xffd1d1d1;
            protected int fontColor=0xff53555b;
            protected int lunarFontColor=0xff53555b;
            protected int selFontColor=0xffffffff;
            protected int termColor=0xffd1d1d1;
            protected int statutoryHolidayColor=0xffd1d1d1;
            protected int holidayColor=0xffd1d1d1;
            protected int selBackgroundColor=0xff79cdcd;
        }
        private Color color=new Color();
        /**
         * Holds one Paint per role, and drawItem picks the normal or selected variant for each
         * cell. alertPaint gets no fixed colour; drawItem sets it from colorList.
         */
        class Paint{
            private android.graphics.Paint textPaint=new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            //今天绘图工具
            private android.graphics.Paint todayItemPaint=new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            //选择绘图工具
            private android.graphics.Paint selItemPaint=new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            //选择的日期文字绘图工具
            private android.graphics.Paint selTextPaint=new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            //选择的日期农历绘图工具
            private android.graphics.Paint selLunarPaint=new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            //选择的日期指示绘图工具
            private android.graphics.Paint selEventPaint=new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            //事件指示绘图工具
            private android.graphics.Paint eventPaint=new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            //假日文字绘图工具
            private android.graphics.Paint holidayPaint=new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            //法定暂用休息文字绘图工具
            private android.graphics.Paint statutoryHolidayPaint=new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            //法定上班文字绘图工具
            private android.graphics.Paint statutoryWorkPaint=new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            //法定暂用休息在选中状态下文字绘图工具
            private android.graphics.Paint selStatutoryHolidayPaint=new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            //节气文字绘图工具
            private android.graphics.Paint termPaint=new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            // 日历信息绘图工具
            private android.graphics.Paint lunarPaint=new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            private android.graphics.Paint alertPaint=new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

        }
        private Paint paint=new Paint();
        /**
         * Rebuilds every paint from the current colours and fontSize, so each setter that changes
         * either calls it again. The constructor's call runs with fontSize 0. Day numbers use
         * fontSize+15 and the rest and work marks use fontSize-7.
         */
        private void initPaint(){
            //初始化画笔
            paint.textPaint.setColor(color.fontColor);
            paint.textPaint.setTextSize(fontSize+15);
            paint.textPaint.setStyle(android.graphics.Paint.Style.FILL);
            paint.textPaint.setTextAlign(android.graphics.Paint.Align.CENTER);

            paint.lunarPaint.setColor(color.lunarFontColor);
            paint.lunarPaint.setTextSize(fontSize);
            paint.lunarPaint.setTextAlign(android.graphics.Paint.Align.CENTER);

            paint.holidayPaint.setColor(color.holidayColor);
            paint.holidayPaint.setTextSize(fontSize);
            paint.holidayPaint.setTextAlign(android.graphics.Paint.Align.CENTER);

            // Work marks share the term colour.
            paint.statutoryWorkPaint.setColor(color.termColor);
            paint.statutoryWorkPaint.setTextSize(fontSize-7);
            paint.statutoryWorkPaint.setTextAlign(android.graphics.Paint.Align.RIGHT);

            paint.statutoryHolidayPaint.setColor(color.statutoryHolidayColor);
            paint.statutoryHolidayPaint.setTextSize(fontSize-7);
            paint.statutoryHolidayPaint.setTextAlign(android.graphics.Paint.Align.RIGHT);

            paint.selStatutoryHolidayPaint.setColor(color.selFontColor);
            paint.selStatutoryHolidayPaint.setTextSize(fontSize-7);
            paint.selStatutoryHolidayPaint.setTextAlign(android.graphics.Paint.Align.RIGHT);

            paint.termPaint.setColor(color.termColor);
            paint.termPaint.setTextSize(fontSize);
            paint.termPaint.setTextAlign(android.graphics.Paint.Align.CENTER);

            paint.eventPaint.setColor(color.fontColor);
            paint.eventPaint.setStyle(android.graphics.Paint.Style.FILL);

            paint.todayItemPaint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.todayItemPaint.setColor(color.eventColor);
            paint.todayItemPaint.setStrokeWidth(4);

            paint.selItemPaint.setColor(color.selBackgroundColor);
            paint.selItemPaint.setStyle(android.graphics.Paint.Style.FILL);

            paint.selTextPaint.setColor(color.selFontColor);
            // When the selection background equals the selected font colour, the number would not
            // show against it, so black is used instead.
            if(color.selBackgroundColor==color.selFontColor)
                paint.selTextPaint.setColor(0xff000000);
            paint.selTextPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
            paint.selTextPaint.setTextSize(fontSize+15);
            paint.selTextPaint.setStyle(android.graphics.Paint.Style.FILL);

            paint.selLunarPaint.setColor(color.selFontColor);
            paint.selLunarPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
            paint.selLunarPaint.setTextSize(fontSize);
            paint.selLunarPaint.setStyle(android.graphics.Paint.Style.FILL);

            paint.selEventPaint.setColor(color.selFontColor);
            paint.selEventPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
            paint.selEventPaint.setStyle(android.graphics.Paint.Style.FILL);
            paint.selEventPaint.setStrokeWidth(6);
            paint.selEventPaint.setStrokeCap(android.graphics.Paint.Cap.ROUND);

            paint.alertPaint.setStyle(android.graphics.Paint.Style.FILL);
            paint.alertPaint.setStrokeWidth(6);
            paint.alertPaint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        }
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            width=getSuggestWidth(widthMeasureSpec);
            height=getSuggestHeight(heightMeasureSpec);
            int space=PixelHelper.dip2px(mContext,5);
            // Seven columns fit inside a 5dp margin on each side. For example, width 1000 with a
            // 15 px margin gives 970/7 = 138 px per column, using integer division.
            itemWidth=(width-space*2)/7;
            setMeasuredDimension(width,height);
        }
        /**
         * AT_MOST and EXACTLY both take the full offered size; UNSPECIFIED falls back to
         * Constants.
         */
        private int getSuggestWidth(int widthMeasure){
            int size=MeasureSpec.getSize(widthMeasure);
            int mode=MeasureSpec.getMode(widthMeasure);
            switch (mode){
                case MeasureSpec.AT_MOST:
                    return size;
                case MeasureSpec.UNSPECIFIED:
                    return Constants.defaultWidth;
                case MeasureSpec.EXACTLY:
                    return size;
                default:
                    return Constants.defaultWidth;
            }
        }
        /**
         * Same rule as getSuggestWidth, applied to the height.
         */
        private int getSuggestHeight(int heightMeasureSpec){
            int size=MeasureSpec.getSize(heightMeasureSpec);
            int mode=MeasureSpec.getMode(heightMeasureSpec);
            switch (mode){
                case MeasureSpec.AT_MOST:
                    return size;
                case MeasureSpec.UNSPECIFIED:
                    return Constants.defaultHeight;
                case MeasureSpec.EXACTLY:
                    return size;
                 default:
                     return Constants.defaultHeight;
            }
        }
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Recomputed on every draw from sunDayFirst, so switching the week start reflows the
            // grid; this overrides any value from setStartIndex.
            data.startIndex= DateHelper.calculateStartIndex(data.year, data.month,sunDayFirst);
            int space=PixelHelper.dip2px(mContext,5);
            // Number of cells from the grid's first cell through the month's last day.
            int totalNum=data.lunarList.length+data.startIndex;
            weekBarHeight=fontSize+40;
            // The row count is the ceiling of totalNum/7. A 31-day month with startIndex 5 gives
            // 36 cells and (35/7)+1 = 6 rows; with startIndex 3 it gives 34 cells and 5 rows. The
            // height left after the week bar and margins is split evenly among the rows.
            itemHeight=(height-weekBarHeight-space*2)/(((totalNum-1)/7)+1);
            drawWeekBar(canvas);
            // Starting at startIndex leaves the leading cells blank; cell i shows day
            // i-startIndex+1.
            for(int i=data.startIndex;i<totalNum;i++){
                int row = i / 7;
                int column = i % 7;
                Rect rect=new Rect(itemWidth*column+space,itemHeight*row+weekBarHeight+space,itemWidth*(column+1)+space,itemHeight*(row+1)+weekBarHeight+space);
                drawItem(canvas,rect,i-data.startIndex+1);
            }
        }
        private void drawWeekBar(Canvas canvas){
            // The label order flips to Monday first when sunDayFirst is false, matching the
            // startIndex that onDraw computes.
            String []title={"周日","周一","周二","周三","周四","周五","周六"};
            if(!sunDayFirst){
                title=new String[]{"周一","周二","周三","周四","周五","周六","周日"};
            }
            int space=PixelHelper.dip2px(mContext,5);
            for(int i=0;i<7;i++){
                // Each label is centred in its column, 20 px above the bottom of the week bar,
                // drawn with the normal lunar paint.
                canvas.drawText(title[i],itemWidth*i+itemWidth/2+space,weekBarHeight-20+space,paint.lunarPaint);
            }
        }
        private void drawItem(Canvas canvas, Rect rect,int day){
            float offset= PixelHelper.dip2px(mContext,3);
            float round=PixelHelper.dip2px(mContext,4);
            float xPosition = rect.centerX();
            // The day number's baseline sits one third of the way down the cell.
            float yPosition = rect.top + (rect.bottom - rect.top) / 3 + paint.textPaint.descent();
            android.graphics.Paint lunarPaint=paint.lunarPaint;
            android.graphics.Paint textPaint=paint.textPaint;
            android.graphics.Paint eventPaint=paint.alertPaint;
            android.graphics.Paint statutoryHolidayPaint=paint.statutoryHolidayPaint;
            android.graphics.Paint statutoryWorkPaint=paint.statutoryWorkPaint;
            boolean isSelected=data.selDay==day;
            // A selected cell switches every paint to its selected variant and gets a filled
            // rounded rectangle; the term and holiday colours and the today outline are not
            // applied to it.
            if(isSelected){
                lunarPaint=paint.selLunarPaint;
                textPaint=paint.selTextPaint;
                eventPaint=paint.selEventPaint;
                statutoryWorkPaint=paint.selStatutoryHolidayPaint;
                statutoryHolidayPaint=paint.selStatutoryHolidayPaint;
                if(day==data.selDay)
                    canvas.drawRoundRect(rect.left+offset,rect.top+offset,rect.right-offset,rect.bottom-offset,round,round,paint.selItemPaint);
            }else{
                // The holiday check comes after the term check, so a day that is both uses the
                // holiday colour.
                boolean isTerm=data.termList.get(day-1);
                if(isTerm)
                    lunarPaint=paint.termPaint;
                boolean isHoliday=data.holidayList.get(day-1);
                if(isHoliday)
                    lunarPaint=paint.holidayPaint;
                if(data.today==day)
                    canvas.drawRoundRect(rect.left+offset,rect.top+offset,rect.right-offset,rect.bottom-offset,round,round,paint.todayItemPaint);
            }
            canvas.drawText(day+"", xPosition, yPosition, textPaint);
            // Lunar text sits two thirds of the way down the cell; a null entry is drawn as an
            // empty string.
            float yLunarPosition = rect.top + (rect.bottom - rect.top) * 2 / 3 + lunarPaint.descent();
            canvas.drawText(data.lunarList[day-1] == null ? "" : data.lunarList[day-1], xPosition, yLunarPosition, lunarPaint);
            //绘制事件指示
            if(data.alertLocation!=0&&(data.alertLocation&(1<<(day-1)))!=0){
                // For an unselected cell the colour comes from colorList; SparseIntArray returns
                // 0, which is fully transparent, for a missing key. setColor changes the shared
                // paint, so each marked day sets it again before drawing. A selected cell keeps
                // selFontColor.
                if(!isSelected&&data.colorList!=null&&data.colorList.size()>0){
                    eventPaint.setColor(data.colorList.get(day-1));
                }
                // Settings decides between a short line and a 5 px dot, drawn 20 px below the
                // lunar text.
                if(Settings.getLineType(mContext))
                    canvas.drawLine(rect.centerX()-10,yLunarPosition+20,rect.centerX()+10,yLunarPosition+20,eventPaint);
                else
                    canvas.drawCircle(rect.centerX(),yLunarPosition+20,5,eventPaint);
            }
            //绘制法定假日或上班
            if(data.statutoryHolidayList!=0&&(data.statutoryHolidayList&(1<<(day-1)))!=0){
                // The rest mark is right-aligned near the cell's top-right corner. The work mark
                // below uses the same baseline, also computed from the holiday paint's descent.
                yPosition = rect.top + offset * 2+statutoryHolidayPaint.descent()+20;
                canvas.drawText("休", rect.right-offset-10, yPosition, statutoryHolidayPaint);
            }
            if(data.statutoryWorkList!=0&&(data.statutoryWorkList&(1<<(day-1)))!=0){
                yPosition = rect.top + offset * 2+statutoryHolidayPaint.descent()+20;
                canvas.drawText("班", rect.right-offset-10, yPosition, statutoryWorkPaint);
            }
        }

        /**
         * Replaces the whole Data object; later setters write into the new one.
         */
        protected void setData(Data data){
            this.data=data;
        }
        protected void setSelDay(int day){
            // Rejects a day of 0 or less, a day past the month's end, and any call made before
            // setLunarList, so lunarList must be set first. An accepted day notifies the listener
            // and redraws.
            if(day<=0||data.lunarList==null||day>data.lunarList.length)return;
            data.selDay=day;
            if(listener!=null)
                listener.onSelectDateChanged(new Date().setDate(data.year,data.month,data.selDay));
            invalidate();
        }
        protected void setToday(int day){
            // A value of -1 means no cell gets the today outline.
            data.today=day;
        }
        protected void setStartIndex(int startIndex){
            // onDraw recomputes startIndex before each draw, so this value lasts only until then.
            data.startIndex=startIndex;
        }
        protected void setLunarList(String[]lunarList){
            data.lunarList=lunarList;
        }
        protected void setHolidayList(ArrayList<Boolean>list){
            data.holidayList=list;
        }

        protected void setTermList(ArrayList<Boolean> termList) {
            data.termList = termList;
        }

        protected void setStatutoryHolidayList(int data) {
            this.data.statutoryHolidayList = data;
        }
        protected void setStatutoryWorkList(int data) {
            this.data.statutoryWorkList = data;
        }

        protected void setAlertLocation(int location){
            this.data.alertLocation=location;
        }
        protected void setYear(int year){
            data.year=year;
        }
        protected void setMonth(int month){
            data.month=month;
        }
        protected void setFontSize(int fontSize){
            // The paints are rebuilt so the new size takes effect.
            this.fontSize=fontSize;
            initPaint();
        }

        protected void setColorList(SparseIntArray colorList){
            this.data.colorList=colorList;
        }

        protected void setThemeColor(int color) {
            // The normal text colour is fixed, and the theme colour becomes both the selection
            // fill and the today outline.
            this.color.fontColor=0xff333333;
            this.color.selFontColor=0xffffffff;
            this.color.selBackgroundColor=color;
            this.color.eventColor=color;
            initPaint();
        }

        protected void setTermColor(int color) {
            this.color.termColor=color;
            initPaint();
        }

        protected void setStatutoryHolidayColor(int color) {
            this.color.statutoryHolidayColor=color;
            initPaint();
        }

        protected void setHolidayColor(int color){
            this.color.holidayColor=color;
            initPaint();
        }
        protected void setOnCalendarInfoChangeListener(OnCalendarInfoChangeListener listener){
            this.listener=listener;
        }
        protected void setSelect(int row,int column){
            // Turns a grid cell into a day number. With startIndex 3, row 1 and column 2 give
            // 7-3+1+2 = 7; cells outside the month are discarded by setSelDay.
            int day=(row*7+column)-data.startIndex+1;
            setSelDay(day);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                // Returning true on down lets the view receive the matching move and up events.
                case MotionEvent.ACTION_DOWN:
                    downX=(int)event.getX();
                    downY=(int)event.getY();
                    return true;
                case MotionEvent.ACTION_UP:
                    // A tap needs its down point below the week bar and less than 20 px of
                    // movement on each axis. The up branch runs even after a long press, so that
                    // day is selected again.
                    if(downY>weekBarHeight&&Math.abs(downY-event.getY())<20&&Math.abs(downX-event.getX())<20){
                        int row = (downY - weekBarHeight - PixelHelper.dip2px(mContext,5)) / itemHeight;
                        int col = (downX - PixelHelper.dip2px(mContext,5)) / itemWidth;
                        setSelect(row, col);
                    }
                    break;
                 // A long press is detected only when a move event arrives at least 500 ms after
                 // the down, still within 20 px; move events are consumed.
                 case MotionEvent.ACTION_MOVE:
                     // downTime marks the press whose long click has fired, so a press opens it once.
                     if(downTime!=event.getDownTime()&&isLongPressed(event)){
                         downTime=event.getDownTime();
                         onLongClick();
                     }
                     return true;
                default:
                    break;
            }
            return super.onTouchEvent(event);
        }
        private boolean isLongPressed( MotionEvent event) {
           // Measures from the recorded down point, with a 500 ms threshold.
           return isLongPressed(downX,downY,event.getX(),event.getY(),event.getDownTime(),event.getEventTime(),500L);
        }
        private boolean isLongPressed(float lastX, float lastY, float thisX,float thisY, long lastDownTime, long thisEventTime,
                                             long longPressTime) {

            final float offsetX = Math.abs(thisX - lastX);
            final float offsetY = Math.abs(thisY - lastY);
            // Both offsets must be 20 px or less, and the elapsed time must be at least
            // longPressTime.
            if (offsetX <= 20 && offsetY <= 20) {
                if (thisEventTime - lastDownTime >= longPressTime) {
                    return true;
                }
            }
            return false;
        }
    }
    private class CalendarAdapter extends PagerAdapter{
        /**
         * 2388 positions: position 0 is month 1 of 1902, and 2387 is month 12 of 1902+198.
         */
        private int count=2388;
        /**
         * Live pages by position, added in instantiateItem and removed in destroyItem;
         * refreshCalendar and setSelectDate look pages up here.
         */
        HashMap<Integer,Calendar> list=new HashMap<>();
        /**
         * Today, captured when the adapter is created; only the matching month gets a today cell.
         */
        private Date date=new Date().setDateNow();
        /**
         * Starts as today, so the current month opens with today selected until setSelDayDelay
         * changes it.
         */
        private Date selDate=new Date().setDateNow();
        public CalendarAdapter setSelDayDelay(Date date){
            selDate.setDate(date);
            return this;
        }
        @Override
        public int getCount() {
            return count;
        }
        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view==object;
        }
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Example: position 25 gives year 1902+25/12 = 1904 and month 25%12+1 = 2.
            int year=position/12+1902;
            int month=position%12+1;
            Context context=container.getContext();
            Calendar calendar=new Calendar(context);
            calendar.setToday(-1);
            if(year==date.getYear()&&month==date.getMonth()){
                calendar.setToday(date.getDay());
            }
            ArrayList<Boolean>holidayList=new ArrayList<>();
            ArrayList<Boolean>termList=new ArrayList<>();
            calendar.setBackground(context.getDrawable(R.drawable.bg_round_corn_rect));
            // lunarList must be set before setSelDay below can accept a day. The term and holiday
            // lists handed to initLunarList are the ones drawItem indexes by day-1.
            calendar.setLunarList(DateHelper.initLunarList(year,month,termList,holidayList));
            calendar.setYear(year);
            calendar.setMonth(month);
            if(selDate!=null&&year==selDate.getYear()&&month==selDate.getMonth()){
                // The listener is not attached yet, so restoring the selection here fires no
                // callback.
                calendar.setSelDay(selDate.getDay());
            }
            calendar.setTermList(termList);
            // The outer font size and colours are copied in now; each of these setters rebuilds
            // the page's paints.
            calendar.setFontSize(fontSize);
            calendar.setThemeColor(themeColor);
            calendar.setStatutoryWorkList(DateHelper.initStatutoryWorkList(year,month));
            calendar.setStatutoryHolidayColor(statutoryHolidayColor);
            calendar.setHolidayColor(holidayColor);
            calendar.setTermColor(termColor);
            calendar.setHolidayList(holidayList);
            SparseIntArray colorList=new SparseIntArray();
            calendar.setAlertLocation(DateHelper.initEventLocationAndColorList(year,month,colorList));
            calendar.setColorList(colorList);
            calendar.setStatutoryHolidayList(DateHelper.initStatutoryHolidayList(year,month));
            // From here on, the page's selection and long-press events reach CalendarView's
            // forwarding methods.
            calendar.setOnCalendarInfoChangeListener(CalendarView.this);
            container.addView(calendar);
            Date shownDate=new Date().setDate(getDspDate());
            // Reports the current item's month, not the new page's, on every page creation, so
            // listeners can receive it several times for one swipe.
            onMonthChanged(shownDate.getYear(),shownDate.getMonth());
            list.put(position,calendar);
            return calendar;
        }
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Detaches the page and drops it from the map, so refreshCalendar and setSelectDate
            // skip that position afterwards.
            container.removeView(list.get(position));
            list.remove(position);
        }
        public Date getDspDate(){
            // Uses the same position-to-month mapping as instantiateItem, always with day 1.
            int position=getCurrentItem();
            int year=position/12+1902;
            int month=position%12+1;
            return new Date().setDate(year,month,1);
        }
        public int calculatePosition(int year,int month){
            // The inverse of the page mapping: year and month give (year-1902)*12+month-1.
            return (year-1902)*12+month-1;
        }
    }
            @Override
            public void transformPage(@NonNull View view, float position) {
            float scale=0.0f;
            int paddingLeft=getPaddingLeft();
            if( position < -1.0f ) {
                view.setScaleX( 1.0f );
                view.setScaleY( 1.0f );
                view.setTranslationX( paddingLeft );
            }
            else if (position <= 0.0f) {
                // The current page, or one moving off to the left, is left untransformed and
                // slides with the gesture.
                view.setAlpha(1);
                // 设置普通页面的位置，不随手势动
                view.setTranslationX(0.0f);
                view.setScaleX(1.0f);
                view.setScaleY(1.0f);
            }
            else if (position <= 1.0f) {
                // Example: at position 0.5 the page has alpha 0.5 and scale 1-0.25*0.5 = 0.875,
                // and it is shifted left by half its width plus the padding.
                view.setAlpha(1.0f - position);
                // 抵消默认的位置变化，保持页面不动
                view.setTranslationX (paddingLeft - view.getWidth() * position);
                // 计算该页面应该设置的缩放大小
                scale = 1.0f - (1.0f - MIN_SCALE) * position;
                view.setScaleX(scale);
                view.setScaleY(scale);
            }
            else {
                view.setScaleX( 1.0f );
                view.setScaleY( 1.0f );
                view.setTranslationX( paddingLeft );
            }
        }

    @Override
    public void onSelectDateChanged(Date date) {
        // Each page reports here, and each event is passed to every registered listener in turn.
        for(OnCalendarInfoChangeListener listener:listeners){
            listener.onSelectDateChanged(date);
        }
    }

    @Override
    public void onMonthChanged(int year,int month) {
        for(OnCalendarInfoChangeListener listener:listeners){
            listener.onMonthChanged(year,month);
        }
    }

    @Override
    public void onLongPressDate(Date date, Rect rect) {
        for(OnCalendarInfoChangeListener listener:listeners){
            listener.onLongPressDate(date,rect);
        }
    }

    public void addOnCalendarInfoChangeListener(OnCalendarInfoChangeListener listener){
        // contains uses equals, so a listener equal to one already registered is not added again.
        if(!listeners.contains(listener))
            listeners.add(listener);
    }
}
