package com.obdevel.videoeditor.Activity;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.obdevel.videoeditor.R;

/**
 * Stamps the typed text on the video, at the corner picked from the options.
 */
public class WaterMarkVideoActivity extends EditToolActivity {
    EditText watermarkText;
    // drawtext positions of the corners, 10 pixels in from the edges
    String[] positions = {"x=10:y=10", "x=w-tw-10:y=10", "x=10:y=h-th-10", "x=w-tw-10:y=h-th-10"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTool(R.layout.activity_watermark, R.string.title_watermark, "Watermark_", "Corner is : ",
                new String[]{"Top Left", "Top Right", "Bottom Left", "Bottom Right"});
        watermarkText = (EditText) findViewById(R.id.etWatermark);
    }

    @Override
    boolean canRun() {
        if (watermarkText.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, R.string.error_no_watermark_text, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    String[] toolArguments() {
        // A quote would end the filter's quoted text, so the typographic one stands for it.
        String text = watermarkText.getText().toString().replace("'", "\u2019");
        return new String[]{"-vf", "drawtext=expansion=none:text='" + text + "':fontsize=24:fontcolor=white:borderw=2:"
                + positions[selectedIndex], "-c:a", "copy"};
    }
}
