/*
 * Lets the user create a new calendar event or edit a stored one, keeps it in the local LitePal
 * database and tells the bound BackgroundService about the change. onCreate binds the service, and
 * the first onResume reads the "eventItemId" extra and calls init, which builds the four FSDialog
 * pickers and the DatePicker and fills the form. The dialogs' convert listeners wire up the views
 * each dialog inflates, and their option clicks write into the shared fields alertType,
 * repeatType, day, hour, minute, alertColor and isLunar. The save button reads those fields and
 * the form texts in saveItem, saves the item, then messages the service, broadcasts EVENT_CHANGED
 * and refreshes the list widget before finishing.
 */
package com.solrabex.calendar.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrabex.calendar.R;
import com.solrabex.calendar.service.BackgroundService;
import com.solrabex.calendar.service.Date;
import com.solrabex.calendar.service.EventItem;
import com.solrabex.calendar.service.EventListWidget;
import com.solrabex.calendar.service.OnDatePickerResultListener;
import com.solrabex.calendar.service.Settings;
import com.solrabex.calendar.service.UserInfo;
import com.solrabex.calendar.service.ViewConvertListener;
import com.solrabex.calendar.widget.CircleDrawable;
import com.solrabex.calendar.widget.DatePicker;
import com.solrabex.calendar.widget.FSDialog;
import com.solrabex.calendar.widget.Picker;
import com.solrabex.calendar.widget.RoundCornerDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * Every top-level form control sends its clicks to onClick, and every option inside the alert and
 * repeat dialogs sends them to onDialogClickListener; the DatePicker reports back through
 * onDatePickerResult.
 */
public class AddEventActivity extends BaseActivity implements View.OnClickListener, OnDatePickerResultListener {

    /**
     * Action of the broadcast sent after a successful save, after the service refresh message and
     * before the widget update.
     */
    public static final String EVENT_CHANGED = "com.solrabex.calendar.AddEventActivity.EVENT_CHANGED";
    private final String TAG = AddEventActivity.class.getSimpleName();
    /**
     * Built at the end of init; onResume treats a non-null value as proof that init has already
     * run.
     */
    private DatePicker datePicker = null;
    /**
     * Each dialog is configured in init, and the view it inflates is handed to its own
     * ViewConvertListener below.
     */
    private FSDialog colorPicker = null;
    private FSDialog alertTypePicker = null;
    private FSDialog timePicker = null;
    private FSDialog repeatTypePicker = null;
    /**
     * Root views of the dialog layouts, stored by the convert listeners and init methods;
     * setSelected and setUnSelected look up option views under them, so they must be set before
     * any highlighting call.
     */
    private View alertTypeView = null, repeatTypeView = null, timeIntervalView = null, timeView = null;
    private ArrayList<String> typeList = new ArrayList<>();
    private Messenger mService = null;
    private Picker hourPicker = null, minutePicker = null, dayPicker = null;
    /**
     * Both initTimePicker and initTime assign these two, so they refer to the pickers of whichever
     * layout, time-of-day or alert interval, was converted most recently.
     */
    private Picker timeHourPicker = null, timeMinutePicker = null;
    private EditText textEvent = null;
    private TextView btnType = null, textDate = null;
    private EditText textLoc = null;
    private TextView textTime = null, btnAlertType = null, btnRepeatType = null;
    private View btnBack = null, btnSave = null;
    /**
     * Copied in onClick just before the alert or repeat dialog opens, and written back by that
     * dialog's back button.
     */
    private int preAlertType = 0, preRepeatType = 0;//用来记录上一次选择的状态，避免用户没有选完，但是点击返回键导致的错误
    /**
     * alertType is a bit set: option i (1 to 8) of the alert dialog owns bit ALERT_TYPE[i], and 0
     * means no alert. repeatType is a single index (0 to 4) into both REPEAT_TYPE_ID and
     * REPEAT_TYPE_STRING.
     */
    private int alertType = 1, repeatType = 0;
    /**
     * Custom alert interval. It is filled either by the interval dialog's save button or by
     * decoding a stored alertTime in setAlertTypeTextByTag, and saveItem only reads it when the
     * USER_DEFINED bit is set.
     */
    private int day = 0, hour = 0, minute = 0;
    /**
     * Chooses how date text is parsed: the one-argument Date.setDate for lunar text, and the
     * "yyyy-MM-dd" pattern otherwise.
     */
    private boolean isLunar = false;
    /**
     * Colour int written to the saved item. init replaces it with themeColor for a new event or
     * with the stored colour when editing, and a swatch click in the colour dialog replaces it
     * again.
     */
    private int alertColor = -818558;
    private boolean needSync = false;//是否需要与服务器进行数据同步
    /**
     * Position matters: index 0 is the "no alert" option and index i lines up with
     * EventItem.AlertType.ALERT_TYPE[i], which both setAlertTypeSelectItemByFlag and
     * onDialogClickListener rely on.
     */
    private int[] ALERT_TYPE_ID = {R.id.alert_type_0, R.id.alert_type_1, R.id.alert_type_2, R.id.alert_type_3,
            R.id.alert_type_4, R.id.alert_type_5, R.id.alert_type_6, R.id.alert_type_7, R.id.alert_type_8};
    /**
     * The index of each id is the repeatType value it selects.
     */
    private int[] REPEAT_TYPE_ID = {R.id.repeat_type_0, R.id.repeat_type_1, R.id.repeat_type_2, R.id.repeat_type_3, R.id.repeat_type_4};
    boolean editMode = false;//表示是否是编辑模式
    /**
     * In edit mode this is the record loaded by preId. updateEvent saves onto this same object,
     * and its JSON is what onServiceConnected sends.
     */
    private EventItem preEventItem = null;
    private long preId = 0;


    /**
     * Builds the colour swatches each time the colour dialog converts its layout.
     */
    private ViewConvertListener typeConvertListener = new ViewConvertListener() {
        @Override
        public void convertView(View v, FSDialog dialog) {
            AddEventActivity.this.initColorPicker(v);
        }
    };

    /**
     * One listener serves two layouts, because onDialogClickListener and initTime switch
     * alertTypePicker's layout id between dl_alert_type and dl_time_interval; the root view's id
     * tells them apart.
     */
    private ViewConvertListener alertTypeConvertListener = new ViewConvertListener() {
        @Override
        public void convertView(View v, FSDialog dialog) {
            if (v.getId() == R.id.alert_type) {
                alertTypeView = v;
                initAlertTypePicker(v);
                setAlertTypeSelectItemByFlag(alertType);//将弹出框中的选项设置为初始状态
            } else if (v.getId() == R.id.time_interval) {
                timeIntervalView = v;
                initTime(v);
                // Reloads the interval pickers with the day, hour and minute currently held, so
                // reopening the interval layout shows the last confirmed values.
                setTimeSelectNum(day, hour, minute);
            }
        }
    };

    private ViewConvertListener repeatTypeConvertListener = new ViewConvertListener() {
        @Override
        public void convertView(View v, FSDialog dialog) {
            repeatTypeView = v;
            initRepeatTypePicker(v);
        }
    };

    private ViewConvertListener timeConvertListener = new ViewConvertListener() {
        @Override
        public void convertView(View v, FSDialog dialog) {
            timeView = v;
            initTimePicker(v);
        }
    };

    /**
     * mService stays null until the binding started in onCreate connects, so any send made before
     * then has no Messenger.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            // When auto sync is on and a user is saved, an edited event is pushed to the service
            // on connect. needSync is cleared even without a saved user, so the push is tried once per
            // resume that set it.
            mService = new Messenger(iBinder);
            if (needSync) {
                if (UserInfo.getSavedUser(AddEventActivity.this) != null) {
                    // The message carries preEventItem as JSON under the key "data", with what set
                    // to ACTION_SEND_DELETE.
                    Message msg = new Message();
                    msg.what = BackgroundService.Constants.ACTION_SEND_DELETE;
                    Bundle bundle = new Bundle();
                    bundle.putString("data", preEventItem.toJson());
                    msg.setData(bundle);
                    try {
                        mService.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace(System.err);
                    }

                }
                needSync = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };


    /**
     * The binding started here is the one released in onDestroy. BIND_AUTO_CREATE creates the
     * service if it is not already running.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_event);
        bindService(new Intent(this, BackgroundService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(mConnection);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The "eventItemId" extra selects edit mode; when it is absent, the default -1 means a new
        // event. This runs on the first resume only, so coming back to the screen keeps what the
        // user has entered but not yet saved.
        if (datePicker != null) return;
        preId = getIntent().getLongExtra("eventItemId", -1);
        if (preId == -1) {
            editMode = false;
        } else {
            editMode = true;
            // LitePal lookup by primary key. init reads this object's fields right away in edit
            // mode.
            preEventItem = DataSupport.find(EventItem.class, preId);
        }
        if (editMode) {

            if (Settings.getAutoSync(this))//打开了自动同步功能
                needSync = true;
        }
        init();

    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    /**
     * Order matters: inflateViews must fill the view fields before setListener and the edit-mode
     * block use them. The local date starts as today, edit mode replaces it with the stored date,
     * and a "date" extra overrides both before the DatePicker receives it as its initial
     * selection.
     */
    public void init() {

        findViewById(R.id.title).setBackgroundColor(themeColor);
        colorPicker = new FSDialog(this).setViewConvertListener(typeConvertListener)//颜色选择弹出框
                .setLayoutId(R.layout.dl_color_picker)
                .setMargin(10)
                .setHeight(280).setWidth(0);
        alertTypePicker = new FSDialog(this).setViewConvertListener(alertTypeConvertListener)//提醒类型选择弹出框
                .setLayoutId(R.layout.dl_alert_type)
                .setHeight(280).setShowBottom(true)
                .setWidth(0);
        repeatTypePicker = new FSDialog(this).setViewConvertListener(repeatTypeConvertListener)//重复类型选择弹出框
                .setLayoutId(R.layout.dl_repeat_type)
                .setHeight(280).setShowBottom(true)
                .setWidth(0);
        timePicker = new FSDialog(this).setViewConvertListener(timeConvertListener)//时间选择弹出框
                .setLayoutId(R.layout.dl_time_picker)
                .setHeight(280).setShowBottom(true)
                .setWidth(0);
        inflateViews();
        setListener();
        Date date = new Date().setDateNow();


        if (editMode) {
            // These copies must come before setAlertTypeTextByTag, which reads alertType and
            // preEventItem.
            isLunar = preEventItem.isLunarDate();
            alertType = preEventItem.getAlertType();
            repeatType = preEventItem.getRepeatType();

            textEvent.setText(preEventItem.getEvent());
            alertColor = preEventItem.getColor();

            // Same drawable recipe as inflateViews, but in the stored colour instead of the theme
            // colour.
            RoundCornerDrawable drawable = new RoundCornerDrawable(alertColor);
            drawable.setRadius(20);
            drawable.setIfFill(true, 5);
            btnType.setBackground(drawable);

            textDate.setText(preEventItem.getDate());
            textLoc.setText(preEventItem.getLocation());
            textTime.setText(preEventItem.getTime());
            ((EditText) findViewById(R.id.notes)).setText(preEventItem.getEventType());
            btnRepeatType.setText(EventItem.RepeatType.REPEAT_TYPE_STRING[repeatType]);
            // Passing true makes it decode the stored alertTime back into day, hour and minute
            // when the USER_DEFINED bit is set.
            setAlertTypeTextByTag(true);
            if (isLunar)
                date.setDate(preEventItem.getDate());
            else
                date.setDate(preEventItem.getDate(), "yyyy-MM-dd");

        } else {
            // A new event takes the theme colour, and its date text starts as today's date.
            alertColor = themeColor;
            textDate.setText(new Date().setDateNow().getDate());
        }

        // The extra is always parsed with the solar pattern, and isLunar is left as it was.
        String dateExtra = getIntent().getStringExtra("date");
        if (dateExtra != null) {
            date.setDate(dateExtra, "yyyy-MM-dd");
            ((TextView) findViewById(R.id.date)).setText(dateExtra);
        }
        // Created last, so a failure earlier in init leaves datePicker null and the next onResume
        // runs init again.
        datePicker = new DatePicker(this)   //日期选择器
                .setSelDate(date)
                .setLunar(isLunar)
                .setThemeColor(themeColor)
                .setOnDatePickerResultListener(this);

    }

    /**
     * Sets the alert button label. An alertType equal to exactly one ALERT_TYPE entry shows that
     * entry's string, any other non-zero mix shows "多次提醒", and 0 shows "不提醒".
     */
    public void setAlertTypeTextByTag(boolean isModify) {
        if (alertType != 0) {
            boolean isSingleType = false;
            // When editing an event with a custom interval, its stored alert time (minutes, as
            // calculateAlertTime writes it) is turned back into day, hour and minute. The text is
            // split on "-", so "1-2-30" gives day 1, hour 2, minute 30.
            if ((alertType & EventItem.AlertType.USER_DEFINED) != 0 && isModify && preEventItem != null) {
                int alertTime = preEventItem.getAlertTime();
                // Worked example: an alertTime of 1590 minutes gives 1590 / 1440 = 1 day, 1590 /
                // 60 = 26 and 26 % 24 = 2 hours, and 1590 % 60 = 30 minutes.
                String dayHourMinute = alertTime / (24 * 60) + "-" + alertTime / 60 % 24 + "-" + alertTime % 60;
                String[] items = dayHourMinute.split("-");
                try {
                    day = Integer.parseInt(items[0]);
                    hour = Integer.parseInt(items[1]);
                    minute = Integer.parseInt(items[2]);

                    setTimeSelectNum(day, hour, minute);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
            // After the loop, i is the matching index, or ALERT_TYPE.length when no single entry
            // matched; only the matched case indexes ALERT_TYPE_STRING.
            int i;
            for (i = 0; i < EventItem.AlertType.ALERT_TYPE.length; i++)
                if (alertType - EventItem.AlertType.ALERT_TYPE[i] == 0) {
                    isSingleType = true;
                    break;
                }
            if (isSingleType)
                btnAlertType.setText(EventItem.AlertType.ALERT_TYPE_STRING[i]);
            else
                btnAlertType.setText("多次提醒");

        } else {
            btnAlertType.setText("不提醒");
        }

    }

    /**
     * Requires dayPicker, timeHourPicker and timeMinutePicker to be set already, which happens
     * when initTime converts the interval layout.
     */
    public void setTimeSelectNum(int day, int hour, int minute) {
        dayPicker.setSelectNum(day, true);
        timeHourPicker.setSelectNum(hour, true);
        timeMinutePicker.setSelectNum(minute, true);
    }

    /**
     * Caches the form views that the rest of the class uses. The colour button starts in the theme
     * colour, and init may repaint it with a stored colour.
     */
    public void inflateViews() {
        textEvent = findViewById(R.id.event);
        btnType = findViewById(R.id.btn_color);//选择事件所属类别
        RoundCornerDrawable drawable = new RoundCornerDrawable(themeColor);
        drawable.setRadius(20);
        drawable.setIfFill(true, 5);
        btnType.setBackground(drawable);
        textDate = findViewById(R.id.date);
        textLoc = findViewById(R.id.location);
        textTime = findViewById(R.id.time);//活动时间
        btnAlertType = findViewById(R.id.alert);
        btnRepeatType = findViewById(R.id.repeat);
        btnBack = findViewById(R.id.btn_back);
        btnSave = findViewById(R.id.btn_save);
    }

    /**
     * All seven controls are told apart by view id in onClick.
     */
    public void setListener() {
        btnType.setOnClickListener(this);
        textDate.setOnClickListener(this);
        textTime.setOnClickListener(this);
        btnAlertType.setOnClickListener(this);
        btnRepeatType.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnSave.setOnClickListener(this);
    }

    /**
     * Used for the option views inside the alert and repeat dialogs, which take their own listener
     * rather than this activity's onClick.
     */
    public void setListener(int[] ids, View view) {
        for (int id : ids) {
            view.findViewById(id).setOnClickListener(onDialogClickListener);
        }
    }

    /**
     * Only the target class of the caller's intent is replaced, so any "eventItemId" or "date"
     * extra already on it reaches onResume and init.
     */
    public static void startActivity(Intent intent, Context context) {
        intent.setClass(context, AddEventActivity.class);
        context.startActivity(intent);
    }

    /**
     * Returning false leaves the screen open. onClick finishes the activity only on true.
     */
    private boolean addEvent() {
        if (textEvent.getText().length() == 0) {
            Toast.makeText(this, "请输入事件名称", Toast.LENGTH_SHORT).show();
            return false;
        }
        saveItem(new EventItem());
        return true;
    }

    /**
     * Shared by add and edit: addEvent passes a fresh EventItem, while updateEvent passes the
     * loaded preEventItem so its own record is saved.
     */
    private void saveItem(EventItem item) {
        String dateText = textDate.getText().toString();
        String event = textEvent.getText().toString();
        String location = textLoc.getText().toString();
        String time = textTime.getText().toString();
        String notes = ((EditText) findViewById(R.id.notes)).getText().toString();
        Date date;
        if (isLunar)//是否为阴历
            date = new Date().setDate(dateText);
        else
            date = new Date().setDate(dateText, "yyyy-MM-dd");
        int interval = EventItem.calculateInterval(date, time);//计算距离活动剩余的天数
        int alertTime = 0;
        // When the custom-interval bit is not set, alertTime stays 0, so day, hour and minute left
        // over from an abandoned interval choice are not stored.
        if ((alertType & EventItem.AlertType.USER_DEFINED) != 0)
            alertTime = EventItem.calculateAlertTime(day, hour, minute);

        item.setDate(dateText);
        item.setEvent(event);
        item.setLocation(location);
        item.setLunarDate(isLunar);
        item.setAlertTime(alertTime);
        item.setInterval(interval);
        item.setTime(time);
        item.setColor(alertColor);
        item.setAlertType(alertType);
        item.setRepeatType(repeatType);
        item.setEventType(notes);
        // Everything after this, including the service messages, runs only when LitePal reports
        // that the save succeeded.
        if (item.save()) {
            Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();

            Message msg = Message.obtain();
            msg.what = BackgroundService.Constants.ACTION_REFRESH_EVENT_LIST;
            try {
                mService.send(msg);
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }

            if (Settings.getAutoSync(this)) {
                //保存到本机成功同时如果打开了自动同步功能则，同步到服务器
                if (UserInfo.getSavedUser(this) != null) {
                    // The add message wraps the single item in a list because EventListToJson
                    // takes a list.
                    Message syncMsg = new Message();
                    syncMsg.what = BackgroundService.Constants.ACTION_SEND_ADD;
                    Bundle syncData = new Bundle();
                    List<EventItem> list = new ArrayList<>();
                    list.add(item);
                    syncData.putString("data", EventItem.EventListToJson(list));
                    syncMsg.setData(syncData);
                    try {
                        mService.send(syncMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace(System.err);
                    }
                }
            }
        }
    }

    /**
     * Requires repeatType to be 0 to 4 and repeatTypeView to be set by the repeat dialog's convert
     * listener.
     */
    public void setRepeatTypeSelectedByFlag(int repeatType) {
        setAllUnSelected(REPEAT_TYPE_ID, repeatTypeView);
        setSelected(REPEAT_TYPE_ID[repeatType], repeatTypeView);
    }

    /**
     * With flags 0, only the "no alert" option is highlighted. Otherwise each option 1 to 8 whose
     * bit is set is highlighted; for example, ALERT_TYPE[2] | ALERT_TYPE[5] lights options 2 and
     * 5.
     */
    public void setAlertTypeSelectItemByFlag(int flags) {
        setAllUnSelected(ALERT_TYPE_ID, alertTypeView);
        if (flags == 0) {
            setSelected(ALERT_TYPE_ID[0], alertTypeView);
            return;
        }

        // The bound of 9 matches the nine entries of ALERT_TYPE_ID.
        for (int i = 1; i < 9; i++) {
            boolean unset = (EventItem.AlertType.ALERT_TYPE[i] & flags) == 0;
            if (!unset) {
                setSelected(ALERT_TYPE_ID[i], alertTypeView);
            }
        }

    }

    /**
     * Only changes how the option looks (filled background and white text); the selection fields
     * are changed by the callers.
     */
    public void setSelected(int rid, View root) {
        TextView view = root.findViewById(rid);
        RoundCornerDrawable drawable = new RoundCornerDrawable(themeColor);
        drawable.setIfFill(true, 5);
        drawable.setRadius(20);
        view.setBackground(drawable);
        view.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Outline background with black text, the look of an option that is not chosen.
     */
    public void setUnSelected(int rid, View root) {
        TextView view = root.findViewById(rid);
        RoundCornerDrawable drawable = new RoundCornerDrawable(themeColor);
        drawable.setIfFill(false, 5);
        drawable.setRadius(20);
        view.setBackground(drawable);

        view.setTextColor(Color.BLACK);
    }

    public void setAllUnSelected(int[] rid, View root) {
        for (int id : rid) {
            setUnSelected(id, root);
        }
    }


    /**
     * Reapplies this activity as the result listener and reapplies the theme colour on the
     * existing DatePicker, so it needs init to have run first.
     */
    public void initDatePicker() {
        datePicker.setOnDatePickerResultListener(this)
                .setThemeColor(themeColor);
    }


    /**
     * The palette is sorted by int value and assigned to the grid's children in order, so the grid
     * may hold no more than the palette's 24 entries, or list.get(i) throws.
     */
    private void initColorPicker(View v) {
        TextView btn = v.findViewById(R.id.btn_back);
        btn.setTextColor(themeColor);
        btn.setOnClickListener(new View.OnClickListener() {//选择颜色时点击返回键
            @Override
            public void onClick(View view) {
                colorPicker.cancel();
            }
        });

        ArrayList<Integer> list = new ArrayList<>();

        for (int x : Constants.RECOMMEND_THEME) {
            list.add(x);
        }

        Collections.sort(list);
        GridLayout layout = v.findViewById(R.id.color_list);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            view.setBackground(new CircleDrawable(list.get(i)));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View swatch) {

                    // The colour is read back from the swatch's own drawable, so it is exactly the
                    // value given to it in the loop above.
                    CircleDrawable background = (CircleDrawable) swatch.getBackground();
                    alertColor = background.getColor();
                    RoundCornerDrawable drawable = new RoundCornerDrawable(alertColor);
                    drawable.setRadius(20);
                    drawable.setIfFill(true, 5);
                    btnType.setBackground(drawable);
                    colorPicker.cancel();
                }
            });
        }
    }

    /**
     * The save button relabels with isModify false, so a stored alertTime is not decoded again and
     * the day, hour and minute chosen in this session are kept; the back button restores
     * preAlertType.
     */
    public void initAlertTypePicker(View root) {
        alertTypeView = root;
        setListener(ALERT_TYPE_ID, root);


        TextView btn = root.findViewById(R.id.btn_save);
        btn.setTextColor(themeColor);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAlertTypeTextByTag(false);
                alertTypePicker.cancel();
            }
        });

        btn = root.findViewById(R.id.btn_back);
        btn.setTextColor(themeColor);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertType = preAlertType;
                alertTypePicker.cancel();
            }
        });
        // Starts with only "no alert" highlighted; onClick then calls setAlertTypeSelectItemByFlag
        // to show the real flags.
        setAllUnSelected(ALERT_TYPE_ID, root);
        setSelected(ALERT_TYPE_ID[0], root);

    }

    /**
     * Time-of-day dialog: back closes it without touching textTime, and save writes the picked
     * hour and minute into textTime.
     */
    public void initTimePicker(View root) {
        TextView btn = root.findViewById(R.id.btn_back);
        btn.setTextColor(themeColor);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timePicker.cancel();
            }
        });
        timeHourPicker = root.findViewById(R.id.hour_picker);
        timeMinutePicker = root.findViewById(R.id.minute_picker);
        timeHourPicker.setSelTextColor(themeColor);
        timeMinutePicker.setSelTextColor(themeColor);

        btn = root.findViewById(R.id.btn_save);
        btn.setTextColor(themeColor);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Pads the minute to two digits (9 and 5 become "9:05") but not the hour;
                // setTimePicker splits this text on ":" when the dialog next opens.
                if (timeMinutePicker.getSelectNum() < 10) {
                    textTime.setText(timeHourPicker.getSelectNum() + ":" + "0" + timeMinutePicker.getSelectNum());
                } else
                    textTime.setText(timeHourPicker.getSelectNum() + ":" + timeMinutePicker.getSelectNum());

                timePicker.cancel();
            }
        });
    }

    /**
     * Interval dialog that shares alertTypePicker. Neither button closes the dialog; both set the
     * layout id back to dl_alert_type so the alert layout is used next time.
     */
    public void initTime(View root) {
        timeIntervalView = root;
        TextView btn = root.findViewById(R.id.btn_back);
        btn.setTextColor(themeColor);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keeps only the low seven bits of alertType before the alert options are
                // highlighted again.
                alertType = alertType & 0x7F;
                alertTypePicker.setLayoutId(R.layout.dl_alert_type);
                setAlertTypeSelectItemByFlag(alertType);
            }
        });
        dayPicker = root.findViewById(R.id.day_picker);
        timeHourPicker = root.findViewById(R.id.hour_picker);
        timeMinutePicker = root.findViewById(R.id.minute_picker);

        dayPicker.setSelTextColor(themeColor);
        timeHourPicker.setSelTextColor(themeColor);
        timeMinutePicker.setSelTextColor(themeColor);

        btn = root.findViewById(R.id.btn_save);
        btn.setTextColor(themeColor);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These values reach the saved item only through calculateAlertTime in saveItem,
                // and only while the USER_DEFINED bit is set.
                day = dayPicker.getSelectNum();
                hour = timeHourPicker.getSelectNum();
                minute = timeMinutePicker.getSelectNum();
                alertTypePicker.setLayoutId(R.layout.dl_alert_type);
            }
        });


    }

    /**
     * Repeat options are highlighted as they are clicked through onDialogClickListener, which also
     * sets repeatType at once. Save only relabels the button, and back restores preRepeatType.
     */
    public void initRepeatTypePicker(View root) {

        setListener(REPEAT_TYPE_ID, root);
        setAllUnSelected(REPEAT_TYPE_ID, root);
        setSelected(REPEAT_TYPE_ID[0], root);


        TextView btn = root.findViewById(R.id.btn_save);
        btn.setTextColor(themeColor);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnRepeatType.setText(EventItem.RepeatType.REPEAT_TYPE_STRING[repeatType]);
                repeatTypePicker.cancel();
            }
        });

        btn = root.findViewById(R.id.btn_back);
        btn.setTextColor(themeColor);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                repeatType = preRepeatType;
                repeatTypePicker.cancel();
            }
        });


    }

    /**
     * Validates the same field that textEvent refers to, then saves over the record loaded in
     * onResume.
     */
    private boolean updateEvent() {
        if (((TextView) findViewById(R.id.event)).getText().length() == 0) {
            Toast.makeText(this, "请输入事件名称", Toast.LENGTH_SHORT).show();
            return false;
        }
        saveItem(preEventItem);
        return true;
    }

    /**
     * For the alert and repeat dialogs, the current value is copied to the pre field before the
     * dialog opens, so its back button can undo option clicks; highlighting is then refreshed from
     * that value each time.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_color://类型
                colorPicker.show();
                break;
            case R.id.date://日期
                datePicker.show();
                break;
            case R.id.time:// 时间
                // The layout id is reset and the pickers are preloaded from the current textTime
                // before the dialog shows.
                timePicker.setLayoutId(R.layout.dl_time_picker);
                setTimePicker();
                timePicker.show();
                break;
            case R.id.alert://提醒类型
                preAlertType = alertType;
                alertTypePicker.show();
                setAlertTypeSelectItemByFlag(preAlertType);
                break;
            case R.id.repeat://重复类型
                preRepeatType = repeatType;
                repeatTypePicker.show();
                setRepeatTypeSelectedByFlag(preRepeatType);
                break;
            case R.id.btn_back:
                setResult(RESULT_CANCELED);
                finish();
                break;
            // RESULT_OK is set before validation. When validation fails the activity stays open,
            // and a later back tap replaces the result with RESULT_CANCELED.
            case R.id.btn_save:
                setResult(RESULT_OK);
                if ((editMode ? updateEvent() : addEvent())) {
                    sendMsgToService();
                    sendBroadcast(new Intent(EVENT_CHANGED));
                    EventListWidget.updateWidget(getApplicationContext());
                    finish();
                }
                break;
        }

    }

    /**
     * isLunar changes together with the date text, so saveItem later parses the text with the
     * matching Date.setDate overload.
     */
    @Override
    public void onDatePickerResult(Date date, boolean lunarDate) {
        isLunar = lunarDate;
        if (lunarDate)
            textDate.setText(date.getLunarDate());
        else
            textDate.setText(date.getDate());

    }


    /**
     * Splits the time text on ":". "14:30" gives 14 and 30; empty text makes parseInt throw with
     * both left at 0; "14" sets hour 14 and then fails on items[1], so minute stays 0.
     */
    public void setTimePicker() {
        String[] items = textTime.getText().toString().split(":");
        int hour = 0, minute = 0;
        try {
            hour = Integer.parseInt(items[0]);
            minute = Integer.parseInt(items[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        timeHourPicker.setSelectNum(hour, true);
        timeMinutePicker.setSelectNum(minute, true);
    }

    /**
     * Shared click handler for every option in the alert and repeat dialogs. Alert options 1 to 8
     * toggle their own bit in alertType, and option 0 clears them all. Repeat options are
     * exclusive, so the one held before the click (oldRepeatType) is cleared and the new one is
     * highlighted, which keeps an option tapped again chosen.
     */
    private View.OnClickListener onDialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taken before the switch changes repeatType, so the block at the end can clear the
            // previously highlighted repeat option.
            int oldRepeatType = repeatType;
            int oldAlertType = alertType;
            int repeatOption = 0, alertOption = 0;
            boolean isAlertOption = false;
            switch (view.getId()) {
                case R.id.alert_type_0:
                    isAlertOption = true;
                    alertOption = 0;
                    // Option 0 does its own highlighting here. alertOption stays 0, so the toggle
                    // block below skips it.
                    if ((~EventItem.AlertType.ALERT_TYPE[0] & oldAlertType) != 0) {
                        alertType = 0;
                    }
                    setAllUnSelected(ALERT_TYPE_ID, alertTypeView);
                    setSelected(ALERT_TYPE_ID[alertOption], alertTypeView);
                    break;
                case R.id.alert_type_1:
                    isAlertOption = true;
                    alertOption = 1;
                    break;
                case R.id.alert_type_2:
                    isAlertOption = true;
                    alertOption = 2;
                    break;
                case R.id.alert_type_3:
                    isAlertOption = true;
                    alertOption = 3;
                    break;
                case R.id.alert_type_4:
                    isAlertOption = true;
                    alertOption = 4;
                    break;
                case R.id.alert_type_5:
                    isAlertOption = true;
                    alertOption = 5;
                    break;
                case R.id.alert_type_6:
                    isAlertOption = true;
                    alertOption = 6;
                    break;
                case R.id.alert_type_7:
                    isAlertOption = true;
                    alertOption = 7;
                    break;
                case R.id.alert_type_8:
                    isAlertOption = true;
                    alertOption = 8;
                    break;
                case R.id.repeat_type_0:
                    isAlertOption = false;
                    repeatOption = 0;
                    repeatType = 0;
                    break;
                case R.id.repeat_type_1:
                    isAlertOption = false;
                    repeatOption = 1;
                    repeatType = 1;
                    break;
                case R.id.repeat_type_2:
                    isAlertOption = false;
                    repeatOption = 2;
                    repeatType = 2;
                    break;
                case R.id.repeat_type_3:
                    isAlertOption = false;
                    repeatOption = 3;
                    repeatType = 3;
                    break;
                case R.id.repeat_type_4:
                    isAlertOption = false;
                    repeatOption = 4;
                    repeatType = 4;
                    break;
                default:
                    return;
            }
            if (isAlertOption) {
                if (alertOption > 0) {
                    // Toggle rule: a set bit is cleared and its option unhighlighted. Otherwise
                    // the bit is added and "no alert" is unhighlighted; for example, ALERT_TYPE[1]
                    // plus a tap on option 3 gives ALERT_TYPE[1] | ALERT_TYPE[3], which
                    // setAlertTypeTextByTag labels as a multiple alert.
                    if ((alertType & EventItem.AlertType.ALERT_TYPE[alertOption]) != 0) {
                        alertType = alertType & (~EventItem.AlertType.ALERT_TYPE[alertOption]);
                        setUnSelected(ALERT_TYPE_ID[alertOption], alertTypeView);
                    } else {
                        // Option 8 switches the dialog's layout id to the interval layout, whose
                        // convert branch builds the day, hour and minute pickers.
                        if (alertOption == 8)
                            alertTypePicker.setLayoutId(R.layout.dl_time_interval);

                        setUnSelected(ALERT_TYPE_ID[0], alertTypeView);
                        alertType = alertType | EventItem.AlertType.ALERT_TYPE[alertOption];
                        setSelected(ALERT_TYPE_ID[alertOption], alertTypeView);
                    }
                }
            } else {
                // Tapping the option that is already chosen clears it and then highlights it
                // again, so it stays chosen.
                setUnSelected(REPEAT_TYPE_ID[oldRepeatType], repeatTypeView);
                setSelected(REPEAT_TYPE_ID[repeatOption], repeatTypeView);
            }
        }
    };

    /**
     * Any exception from the send is printed and then ignored, so onClick still broadcasts,
     * updates the widget and finishes.
     */
    private void sendMsgToService() {
        Message msg = Message.obtain(null, BackgroundService.Constants.ACTION_REFRESH_EVENT_LIST);
        try {
            mService.send(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swatch palette for the colour dialog; the order written here does not matter because
     * initColorPicker sorts it.
     */
    static class Constants {
        private static int[] RECOMMEND_THEME = {-3342439,
                -3355393,
                -10053172,
                -13159,
                -103,
                -26164,
                -7457462,
                -474163,
                -3355444,
                -39322,
                -10040116,
                -65485,
                -6736999,
                -3355597,
                -3368653,
                -6697729,
                -6697780,
                -26215,
                -3355495,
                -16751053,
                -6697831,
                -16764058,
                -5517841,
                -13408615

        };
    }


}
