/*
 * Closes as soon as it is created, without showing anything.
 */
package jade.hosted;

import android.app.Activity;
import android.os.Bundle;

public final class PayReturnActivity extends Activity {
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        finish();
    }
}
