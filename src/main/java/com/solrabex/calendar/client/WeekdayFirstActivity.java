/*
 * Lets the user choose Monday or Sunday as the first weekday with a radio group. The choice is
 * held in sundayFirst until save writes it to Settings; back leaves without saving. Each resume
 * reloads the stored value, so an unsaved choice is dropped when the activity comes back.
 */
package com.solrabex.calendar.client;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.solrabex.calendar.R;
import com.solrabex.calendar.service.Settings;

public class WeekdayFirstActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    private boolean sundayFirst = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weekday_first);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sundayFirst = Settings.getSundayFirst(this);
        findViewById(R.id.title).setBackgroundColor(themeColor);
        init();
    }

    public void init() {
        RadioGroup radioGroup = findViewById(R.id.radio);
        // Checks the radio button for the loaded value before this call attaches a listener, so on
        // first display the selection matches Settings.
        radioGroup.check(sundayFirst ? R.id.sunday : R.id.monday);
        radioGroup.setOnCheckedChangeListener(this);

        View btnSave = findViewById(R.id.btn_save);
        View btnBack = findViewById(R.id.btn_back);

        btnBack.setOnClickListener(this);
        btnSave.setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any other id leaves sundayFirst unchanged.
        switch (checkedId) {
            case R.id.monday:
                sundayFirst = false;
                break;
            case R.id.sunday:
                sundayFirst = true;
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons close the activity; only save writes the choice to Settings first.
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_save:
                Settings.saveSundayFirst(this, sundayFirst);
                finish();
                break;
        }
    }
}
