package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.android.pub.dream.AdView;
import com.qq.e.appwall.GdtAppwall;

/** The host app's part: what an app that uses both libraries does. */
public class HostActivity extends Activity {
	LinearLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout = new LinearLayout(this);
		setContentView(layout);
		GdtAppwall.init(this, "demo-key");
		GdtAppwall.showAppwall();
		new AdView(this, layout).DisplayAd();
	}
}
