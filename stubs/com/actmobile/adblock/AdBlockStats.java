// Stand-in for the vendor SDK's ad block statistics screen: the blocked total and a list of blocked hosts from AdBlocker.
package com.actmobile.adblock;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdBlockStats extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getIntent().getIntExtra("layout", 0));
        AdBlocker blocker = AdBlocker.getInstance();
        TextView total = findViewById(id("adblock_total"));
        total.setText(blocker.isAdBlockInit() ? blocker.getBlockedCount() + " ads blocked" : "Ad Block not ready");
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map.Entry<String, Integer> e : blocker.getBlockedHosts().entrySet()) {
            Map<String, String> row = new HashMap<>();
            row.put("host", e.getKey());
            row.put("count", String.valueOf(e.getValue()));
            rows.add(row);
        }
        ListView list = findViewById(id("adblock_list"));
        list.setAdapter(new SimpleAdapter(this, rows, getIntent().getIntExtra("adlist_item", 0),
                new String[]{"host", "count"}, new int[]{id("ad_host"), id("ad_count")}));
    }

    private int id(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }
}
