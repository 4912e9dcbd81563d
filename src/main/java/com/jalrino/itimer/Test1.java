/*
 * Shows the string passed as extra "he" in the cvLogo text view, which stays empty when the extra
 * is missing.
 */
package com.jalrino.itimer;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class Test1 extends LocalizedActivity {
    int logoSize;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_tcv);

        Intent intent = getIntent();
        Bundle extras = null;
        if(intent != null)  extras = intent.getExtras();
        String idInput = null;

        if(extras != null) idInput = extras.getString("he");

        TextView cvLogo = findViewById(R.id.cvLogo);
        cvLogo.setText(idInput);
        // The top padding is logoSize divided by 3.8 and truncated; for example, 38 gives 10.
        cvLogo.setPadding(10, (int)(logoSize/3.8), 0, 0);
    }
}
