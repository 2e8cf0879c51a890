/*
 * Shared parent activity whose onCreate only passes through to AppCompatActivity.
 */
package bralarex.vpn;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
