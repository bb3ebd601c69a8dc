/*
 * Loads the stored speech parameters once in onCreate into a checkbox, three radio groups and a
 * second checkbox. In each radio group the stored int is the position of the checked button. Back
 * closes without writing or setting a result, so nothing changes unless save is pressed.
 */
package com.jieli.ai_commonlib.ui.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jieli.ai_commonlib.R;
import com.jieli.ai_commonlib.utils.ParamSettings;
import com.jieli.component.base.Jl_BaseActivity;

/**
 * The parameter page: whether the app's own speech parameters replace the speaker's, the ASR/TTS
 * platform, the TTS voice, the NLP platform and stream play. Saving stores them in ParamSettings
 * and returns RESULT_OK to the opener, which rebuilds the speech stack.
 */
public class ParamSettingActivity extends Jl_BaseActivity {

    private CheckBox cbEnableAppParam;
    private RadioGroup rgAsrTts;
    private RadioGroup rgTtsType;
    private RadioGroup rgNlp;
    private CheckBox cbPlayStream;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_param_setting);
        ((TextView) findViewById(R.id.top_bar_title)).setText(R.string.param_setting);
        findViewById(R.id.top_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        cbEnableAppParam = findViewById(R.id.param_enable_app);
        rgAsrTts = findViewById(R.id.param_asr_tts);
        rgTtsType = findViewById(R.id.param_tts_type);
        rgNlp = findViewById(R.id.param_nlp);
        cbPlayStream = findViewById(R.id.param_play_stream);

        ParamSettings settings = ParamSettings.getInstance();
        cbEnableAppParam.setChecked(settings.isEnableAppParam());
        // Each platform or type value is used as the button position in its group.
        check(rgAsrTts, settings.getAsrAnaTtsPlatform());
        check(rgTtsType, settings.getTtsType());
        check(rgNlp, settings.getNlpPlatform());
        cbPlayStream.setChecked(settings.isPlayStream());

        findViewById(R.id.param_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
                // Set only after save has written every value.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private void save() {
        ParamSettings settings = ParamSettings.getInstance();
        settings.setEnableAppParam(cbEnableAppParam.isChecked());
        // Stores the checked button's position, so the third button stores 2.
        settings.setAsrAnaTtsPlatform(checkedIndex(rgAsrTts));
        settings.setTtsType(checkedIndex(rgTtsType));
        settings.setNlpPlatform(checkedIndex(rgNlp));
        settings.setPlayStream(cbPlayStream.isChecked());
    }

    /** Checks the index-th button of the group; the buttons are in value order. */
    private static void check(RadioGroup group, int index) {
        // A stored value outside the group's button count leaves the group as the layout set it.
        if (index >= 0 && index < group.getChildCount()) {
            ((RadioButton) group.getChildAt(index)).setChecked(true);
        }
    }

    private static int checkedIndex(RadioGroup group) {
        // With nothing checked the id is -1, no view is found and indexOfChild gives -1, so
        // Math.max stores 0.
        return Math.max(0, group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId())));
    }
}
