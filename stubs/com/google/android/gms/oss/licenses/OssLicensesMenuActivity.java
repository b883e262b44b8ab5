// Stand-in for Google Play services OSS licences (com.google.android.gms:play-services-oss-licenses),
// which no registry serves here. The real activity lists the licences that its Gradle plugin gathers
// at build time; this build gathers none, so it shows a plain list that is empty, under the title
// "Open source licenses".
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class OssLicensesMenuActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Open source licenses");
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>()));
        setContentView(listView);
    }
}
