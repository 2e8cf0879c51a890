/*
 * Forwards straight to MainActivity, copying every extra from its own launch intent onto the new
 * one. It then finishes, so it does not stay in the back stack.
 */
package bralarex.vpn;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent mainActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
        mainActivityIntent.putExtras(getIntent());
        startActivity(mainActivityIntent);
        finish();
    }
}
