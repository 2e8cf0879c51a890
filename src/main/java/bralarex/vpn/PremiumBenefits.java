/*
 * Shows the premium benefits layout. Tapping the close image finishes the activity and returns to
 * the screen below it.
 */
package bralarex.vpn;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class PremiumBenefits extends AppCompatActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_benefits);

        ImageView knobIcon = findViewById(R.id.close_btn);
        knobIcon.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                finish();
            }
        });
    }
}
