/*
 * Stand-in for androidx.appcompat.app.AppCompatActivity, written for this project; only the
 * members the app calls. The app uses nothing beyond ComponentActivity (back dispatch) and the
 * platform Activity, so the action bar comes from the platform theme.
 */
package androidx.appcompat.app;

import androidx.activity.ComponentActivity;

public class AppCompatActivity extends ComponentActivity {
}
